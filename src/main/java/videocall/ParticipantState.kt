/*
 * Whether a call participant is still in the call or has left.
 */
package videocall

enum class ParticipantState { CONNECTED, DISCONNECTED }
