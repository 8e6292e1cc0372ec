/*
 * Describes a call participant with its identity, state flags, speaking flag and list of streams.
 */
package videocall

/**
 * A participant of a call, as the call UI sees it: its streams with video, and whether it speaks.
 */
interface SpeakingParticipant {
    var id: String
    var name: String
    var state: ParticipantState
    val streams: ArrayList<ParticipantStream>
    var connected: Boolean
    var active: Boolean
    var isSpeaking: Boolean
}
