/*
 * Creates one LinkMovementMethod and returns that same instance on every call, so all labels share
 * it.
 */
package ui

import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod

/**
 * Moves through and taps the action links ("http://gardafen/action/...") of a label; one movement serves all.
 */
object ActionLinkMovement {
    private val movement: MovementMethod = LinkMovementMethod()

    @JvmStatic
    fun getInstance(): MovementMethod = movement
}
