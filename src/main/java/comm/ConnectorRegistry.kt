/*
 * Holds each registered connector once, passes a call controller to those that are also
 * AdapterHolders, and releases all of them together.
 */
package comm

/**
 * The connectors that the host activity keeps for its screens; they are released with it.
 */
class ConnectorRegistry {
    private val connectors = mutableListOf<Connector>()

    fun register(connector: Connector) {
        // Registering the same connector twice keeps one entry, so releaseAll releases it only
        // once.
        if (connector !in connectors) connectors.add(connector)
    }

    /** The call that a visit started: each connector's session closes it when it ends. */
    fun attachAdapter(adapter: app.call.CallController) {
        connectors.filterIsInstance<app.session.AdapterHolder>().forEach { it.attachAdapter(adapter) }
    }

    /**
     * The list is emptied afterwards, so a later register starts a fresh set.
     */
    fun releaseAll() {
        connectors.forEach { it.release() }
        connectors.clear()
    }
}
