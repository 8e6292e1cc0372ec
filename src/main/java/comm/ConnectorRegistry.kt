package comm

/**
 * The connectors that the host activity keeps for its screens; they are released with it.
 */
class ConnectorRegistry {
    private val connectors = mutableListOf<Connector>()

    fun register(connector: Connector) {
        if (connector !in connectors) connectors.add(connector)
    }

    fun releaseAll() {
        connectors.forEach { it.release() }
        connectors.clear()
    }
}
