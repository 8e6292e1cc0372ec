package data

import org.json.JSONObject

/**
 * A body that a connector received from the server.
 */
data class ConnectorData(val body: JSONObject)
