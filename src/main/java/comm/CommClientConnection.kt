/*
 * Null when the connectors have no entry or no connection.
 */
package comm

import comm.connectors.Connection

fun CommClientApi.getConnection(): Connection? = connectors.entry?.connection
