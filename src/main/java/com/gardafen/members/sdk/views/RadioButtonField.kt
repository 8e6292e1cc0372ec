/*
 * A CheckBoxField whose toggle only ever moves from unchecked to checked.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import colors.ColorManager
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldLayout

/**
 * The button of a radio option: a tap checks it, and only choosing another option unchecks it.
 */
@SuppressLint("ViewConstructor")
class RadioButtonField(activity: MainActivity, colors: ColorManager, layout: FieldLayout?) :
    CheckBoxField(activity, colors, layout) {
    override fun toggle() {
        // A checked button drops the call, so tapping it again leaves it checked; an unchecked one
        // runs CheckBoxField's toggle.
        if (!isChecked) {
            super.toggle()
        }
    }
}
