/*
 * An indeterminate ProgressBar that spins with no progress value; the class is open so it can be
 * subclassed.
 */
package com.gardafen.members.sdk.views.spinner

import android.content.Context
import android.widget.ProgressBar

/** The app's spinning progress indicator. */
open class ProgressSpinner(context: Context) : ProgressBar(context) {
    init {
        isIndeterminate = true
    }
}
