/*
 * Extension helpers that read OkHttp responses as JSON and pick the sessions out of a waiting-room
 * handshake answer.
 */
package http

import okhttp3.Response
import org.json.JSONObject

/** The response's body as JSON, or null when it has none or it is not JSON. */
fun Response.responseJson(): JSONObject? = use {
    // Reading the body consumes the response and, through use, closes it; a body that is not JSON
    // yields null instead of throwing.
    runCatching { it.body?.string()?.let { body -> JSONObject(body) } }.getOrNull()
}

/** The session of the given role in a handshake answer {"sessions": {role: {...}}}. */
fun JSONObject.providerSession(role: SessionRole): ProviderSession? =
    optJSONObject("sessions")?.optJSONObject(role.key)?.let {
        val path = it.optString("path")
        // A session with no path counts as absent; a missing token or id takes the optString or
        // optLong default.
        if (path.isEmpty()) null else ProviderSession(path, it.optString("token"), it.optLong("id"))
    }

/**
 * Either an "error" key or a nonzero error_code marks an error; a missing error_code reads as 0.
 */
fun JSONObject.isErrorResponse(): Boolean = has("error") || optInt("error_code") != 0
