/*
 * Resumes a suspended waiting-room ping from OkHttp's callback. It keeps the base class's failure
 * and cancel handling, but turns a non-2xx status into an IOException naming the code, for example
 * "HTTP 404".
 */
package http

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Response
import response.ResponseCallback
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes a waiting-room ping with its response. A status other than 2xx ends the ping with an
 * IOException.
 */
class PingCallback(
    call: Call,
    continuation: CancellableContinuation<Response>,
) : ResponseCallback(call, continuation) {

    override fun onResponse(call: Call, response: Response) {
        // A cancelled or already resumed coroutine takes no second result.
        if (!continuation.isActive) return
        if (response.isSuccessful) {
            continuation.resume(response)
        } else {
            // This is closed here because the failing path never hands the response on to the
            // caller.
            response.close()
            continuation.resumeWithException(IOException("HTTP ${response.code}"))
        }
    }
}
