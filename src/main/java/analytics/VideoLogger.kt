/*
 * One no-argument callback for each session, stream, archive, connection, publisher and subscriber
 * event of a video call, plus video being warned about, disabled and restored. Implementations
 * decide where each event goes, and no method carries event details.
 */
package analytics

/**
 * The call events that are logged for a visit, one method each.
 */
interface VideoLogger {
    fun logSessionConnected()
    fun logSessionDisconnected()
    fun logSessionError()
    fun logStreamReceived()
    fun logStreamDropped()
    fun logReconnecting()
    fun logReconnected()
    fun logArchiveStarted()
    fun logArchiveStopped()
    fun logConnectionCreated()
    fun logConnectionDestroyed()
    fun logPublisherError()
    fun logPublisherStreamCreated()
    fun logPublisherStreamDestroyed()
    fun logSubscriberConnected()
    fun logSubscriberDisconnected()
    fun logSubscriberReconnected()
    fun logSubscriberError()
    fun logVideoDisableWarning()
    fun logVideoDisableWarningLifted()
    fun logVideoDisabled()
    fun logVideoEnabled()
}
