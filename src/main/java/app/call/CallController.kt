/*
 * Lets a caller close a call and register one closed callback, or clear it with null.
 */
package app.call

/**
 * A call that a session can close; the closed listener hears when it has.
 */
interface CallController {
    fun close()

    fun setOnClosedListener(listener: (() -> Unit)?)
}
