/*
 * A single-method callback fired when audio is toggled; it receives no arguments.
 */
package listener

fun interface AudioToggleListener {
    fun onAudioToggled()
}
