/*
 * Emitted by RequestConnector.update; only its FAILED events carry a reason.
 */
package events

/**
 * A change of a connector's status, with the reason when it failed.
 */
data class ConnectorEvent(val status: Status, val reason: String? = null) {
    enum class Status { STARTED, READY, ENDED, TIMED_OUT, FAILED, RELEASED }
}
