/*
 * A single-method callback for a video toggle, told whether video is degraded.
 */
package listener

fun interface VideoToggleListener {
    fun onVideoToggled(degraded: Boolean)
}
