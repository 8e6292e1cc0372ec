package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view: the base of its labels and of the drop-down selector.
 */
open class TDTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
