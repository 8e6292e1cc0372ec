/*
 * Shows a character count against optional minimum and maximum lengths, styled small with a fixed
 * text colour.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.typography.DefaultTextStyles
import app.util.StyleApplier

internal class CharacterCounterView(
    context: Context,
    private val minLength: Int?, // min length for indication
    private val maxLength: Int? // max length for indication
) : AppCompatTextView(context) {

    init {
        updateCounter()
        applyStyle()
    }

    fun applyStyle() {
        StyleApplier.applyTextStyle(this, DefaultTextStyles.smallRegular)
        setTextColor(-11118761)
    }

    @SuppressLint("SetTextI18n")
    fun updateCounter(charCount: Int = 0) {
        // For 5 characters: max 200 only gives "5/200", min 10 only "5/10 min", both give "5
        // characters (10 min | 200 max)", and neither leaves the text empty.
        text = when {
            minLength == null && maxLength != null -> "$charCount/$maxLength"
            maxLength == null && minLength != null -> "$charCount/$minLength min"
            minLength != null && maxLength != null -> "$charCount characters ($minLength min | $maxLength max)"
            else -> ""
        }
    }
}
