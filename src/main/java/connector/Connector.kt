package connector

/**
 * Every nested exception extends IllegalStateException, so catching that type also catches each
 * connector state failure below.
 */
interface Connector {
    fun start()
    fun getResult(): Any
    fun addListener(listener: ConnectorListener?)

    /**
     * Thrown when the connector has failed.
     */
    class ConnectorFailedException : IllegalStateException("Connector has failed.")

    /**
     * Thrown when the connector has been aborted.
     */
    class ConnectorAbortedException : IllegalStateException("Connector has been aborted.")

    /**
     * Thrown when the connector has finished.
     */
    class ConnectorFinishedException : IllegalStateException("Connector has finished.")

    /**
     * Thrown when the connector is already running.
     */
    class ConnectorAlreadyRunningException : IllegalStateException("Connector already running.")
}
