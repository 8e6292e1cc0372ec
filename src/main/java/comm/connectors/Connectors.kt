/*
 * The contract the comm client uses to read the live entry, replace it through createConnector, or
 * shut it down.
 */
package comm.connectors

import comm.ConnectionTimeouts
import comm.Connector

/**
 * The connectors of a comm client; entry is the one created last and not yet released.
 */
interface Connectors {
    val entry: Connector?

    fun createConnector(timeouts: ConnectionTimeouts): Result<Connector>

    fun shutdown()
}
