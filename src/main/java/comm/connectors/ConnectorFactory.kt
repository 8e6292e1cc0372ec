/*
 * Makes one connector for each set of timeouts; the registry calls it for every new entry.
 */
package comm.connectors

import comm.ConnectionTimeouts
import comm.Connector

interface ConnectorFactory {
    fun create(timeouts: ConnectionTimeouts): Connector
}
