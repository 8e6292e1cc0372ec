/*
 * Adds a static margin helper to ProgressSpinner for the callers that lay the spinner out.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import units.DensityUtils

/** A spinner shown while a field or screen waits; square, [spinnerMargin] on each side. */
class SpinnerField(context: Context) : ProgressSpinner(context) {
    companion object {
        /**
         * Lets Java call it as SpinnerField.spinnerMargin.
         */
        @JvmStatic
        fun spinnerMargin(context: Context): Int = DensityUtils.dpToPx(48)
    }
}
