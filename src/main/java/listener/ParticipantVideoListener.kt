/*
 * A callback pair that reports a participant's video stream being added and removed.
 */
package listener

import videocall.ParticipantStream

interface ParticipantVideoListener {
    fun onParticipantVideoAdded(stream: ParticipantStream)
    fun onParticipantVideoRemoved(stream: ParticipantStream)
}
