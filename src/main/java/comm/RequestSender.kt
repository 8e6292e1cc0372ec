/*
 * Implements NetworkManager by turning a url and a string map into an unsent OkHttp POST Call with
 * a JSON object body. It also carries the comm config and the callback dispatcher that connectors
 * read.
 */
package comm

import api.ApiClient
import comm.config.CommClientConfig
import kotlinx.coroutines.CoroutineDispatcher
import network.NetworkManager
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Builds the comm client's JSON POST calls; relative urls are resolved against the app's server.
 * callbackDispatcher is where the connectors deliver their callbacks.
 */
class RequestSender(
    private val logger: Logger,
    val callbackDispatcher: CoroutineDispatcher,
    val commClientConfig: CommClientConfig,
    private val client: OkHttpClient = OkHttpClient(),
) : NetworkManager {

    override fun request(url: String, body: Map<String, String>): Call {
        val resolved = ApiClient.resolveUrl(url)
        logger.debug("POST $resolved")
        val request = Request.Builder()
            .url(resolved)
            .post(JSONObject(body).toString().toRequestBody("application/json".toMediaType()))
            .build()
        // newCall only prepares the call; the caller decides whether to execute or enqueue it.
        return client.newCall(request)
    }
}
