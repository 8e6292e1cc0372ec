/*
 * A single-method callback that receives a participant whose speaking state changed.
 */
package listener

fun interface SpeakingListener {
    fun onSpeakingChanged(participant: videocall.SpeakingParticipant)
}
