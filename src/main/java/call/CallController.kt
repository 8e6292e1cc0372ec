/*
 * Defines what a video-call engine offers its screen. A screen connects with a session payload,
 * call properties and the local participant's name. It then toggles publishing, switches the
 * camera, reads the participants and finally disconnects. Events come back through the settable
 * listener properties, each holding one listener at a time, which a new assignment replaces.
 */
package call

import listener.AudioToggleListener
import listener.ConnectionStateListener
import listener.ParticipantAudioListener
import listener.ParticipantListener
import listener.ParticipantVideoListener
import listener.SpeakingListener
import listener.TextureViewListener
import listener.VideoToggleListener
import model.ConnectCallProperties
import model.SessionPayload
import videocall.SpeakingParticipant

/**
 * A video call: connect, publish, and the participants with their events.
 */
interface CallController {
    var connectionStateListener: ConnectionStateListener?
    var callEventListener: CallEventListener?
    var callEndListener: CallEndListener?
    var textureViewListener: TextureViewListener?
    var audioToggleListener: AudioToggleListener?
    var participantListener: ParticipantListener?
    var participantVideoListener: ParticipantVideoListener?
    var participantAudioListener: ParticipantAudioListener?
    var speakingListener: SpeakingListener?
    var videoToggleListener: VideoToggleListener?

    fun connect(sessionPayload: SessionPayload, callProps: ConnectCallProperties, participantName: String)
    fun disconnect()
    fun onPause()
    fun onResume()
    fun setAudioOutput(on: Boolean)
    fun setVideoOutput(on: Boolean)
    fun switchCamera()
    /**
     * The out projection lets an implementation return a list of any subtype, while callers can
     * only read from it.
     */
    fun getParticipants(): ArrayList<out SpeakingParticipant>
    fun isVideoPublishing(): Boolean
    fun isAudioPublishing(): Boolean
}
