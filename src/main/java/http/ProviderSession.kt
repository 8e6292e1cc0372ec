/*
 * Holds one parsed handshake session; its three values are set once and read through the
 * accessors.
 */
package http

/**
 * One session of a waiting-room handshake: the path to poll, its token and its id.
 */
class ProviderSession(private val path: String, private val token: String, private val id: Long) {
    fun path() = path
    fun token() = token
    fun id() = id
}
