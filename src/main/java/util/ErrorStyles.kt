/*
 * The error mark is the view's activated state, so activated-state drawables and selectors show
 * it.
 */
package util

import android.view.View

/**
 * Marks views whose field is in error, so that screens and accessibility can find them.
 */
object ErrorStyles {
    @JvmStatic
    fun markError(view: View, isError: Boolean) {
        view.isActivated = isError
    }
}
