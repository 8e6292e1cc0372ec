package lc

import comm.ConnectionTimeouts
import comm.Connector

interface ConnectorFactory {
    fun create(timeouts: ConnectionTimeouts): Connector
}
