/*
 * Plain mutable record of one video call participant with no methods; every field starts empty,
 * false or DISCONNECTED until other code sets it.
 */
package app.video

import com.opentok.android.Stream
import videocall.ParticipantState
import videocall.ParticipantStream
import videocall.SpeakingParticipant

/**
 * Representation of a participant of a video call
 */
class Participant: SpeakingParticipant {
    override var id: String = ""
    private var connectionId: String = ""
    override var name: String = ""
    override var state: ParticipantState = ParticipantState.DISCONNECTED
    override val streams: ArrayList<ParticipantStream> = arrayListOf()
    override var connected: Boolean = false
    override var active: Boolean = false
    /**
     * Finds the SubscriberStream for an SDK Stream, with the Stream itself as the HashMap key
     * through its equals and hashCode.
     */
    val subscriberStreams = hashMapOf<Stream, SubscriberStream>()
    override var isSpeaking: Boolean = false
    var hasAudio: Boolean = false
}
