package app.ui

import android.content.Context

/** The colour of this name ("#hex" or a colour resource name), as ColorResolver reads it. */
fun Context.resolveColor(colorName: String): Int = ColorResolver.resolveColor(this, colorName)
