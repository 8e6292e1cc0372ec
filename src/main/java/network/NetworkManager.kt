/*
 * Builds OkHttp calls from a URL and a string-map body; submit defaults to request unless an
 * implementer overrides it.
 */
package network

import okhttp3.Call

/**
 * Makes the JSON POST calls of the waiting room and heartbeat; the caller enqueues them.
 */
interface NetworkManager {
    fun request(url: String, body: Map<String, String>): Call

    fun submit(url: String, body: Map<String, String>): Call = request(url, body)
}
