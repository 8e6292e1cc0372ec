package comm

import comm.connectors.Connectors

/**
 * Top level client api exposing the connectors.
 */
interface CommClientApi {
    val connectors: Connectors

    /**
     * CommClient forwards this to its connector registry.
     */
    fun shutdown()
}
