/*
 * A single-method callback that receives a participant whose state changed.
 */
package listener

fun interface ParticipantListener {
    fun onParticipantChanged(participant: videocall.SpeakingParticipant)
}
