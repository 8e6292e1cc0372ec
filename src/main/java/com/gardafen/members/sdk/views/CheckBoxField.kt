/*
 * A checkbox whose button tint is rebuilt from two states, checked and default, each time the
 * error flag changes. Only the unchecked colour depends on the flag, so a checked box keeps its
 * active colour while in error.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import androidx.appcompat.widget.AppCompatCheckBox
import colors.ColorManager
import colors.ColorName
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldLayout

/**
 * The box of a checkbox option, tinted from the option's colours: its border colour unchecked, its active
 * colour checked, red while in error.
 */
@SuppressLint("ViewConstructor")
open class CheckBoxField(activity: MainActivity, private val colors: ColorManager, layout: FieldLayout?) :
    AppCompatCheckBox(activity) {
    private var errorStatus = false

    init {
        applyTint()
    }

    fun hasErrorStatus(): Boolean = errorStatus

    fun setErrorStatus(isError: Boolean) {
        errorStatus = isError
        applyTint()
    }

    private fun applyTint() {
        val unchecked = if (errorStatus) ERROR else colors.getColor(ColorName.BORDER)
        // A colour state list takes the first matching entry, so the checked state must come
        // before the empty default set.
        buttonTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(colors.getColor(ColorName.ACTIVE), unchecked)
        )
    }

    private companion object {
        const val ERROR = -0x36cde6
    }
}
