/*
 * A single-method callback that receives a participant whose audio changed.
 */
package listener

fun interface ParticipantAudioListener {
    fun onParticipantAudioChanged(participant: videocall.SpeakingParticipant)
}
