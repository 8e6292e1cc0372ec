package ui

import android.content.Context

/** A dimension resource in whole pixels. */
fun Context.dimen(id: Int): Int = resources.getDimensionPixelSize(id)
