package comm.config

/**
 * Supplies settings of the comm client that the app may override.
 */
interface ConfigProvider {
    /** How long the app counts as in the foreground after its last activity stopped, in ms. */
    fun backgroundGraceMs(): Long
}
