/*
 * Bridges an OkHttp callback to a suspended coroutine. The same object both resumes the
 * continuation and, used as the cancellation handler, cancels the call.
 */
package response

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the waiting coroutine with the call's response, or its failure; cancelling the
 * coroutine cancels the call.
 */
open class ResponseCallback(
    private val call: Call,
    protected val continuation: CancellableContinuation<Response>,
) : Callback, (Throwable?) -> Unit {

    override fun onResponse(call: Call, response: Response) {
        // The isActive check keeps a cancelled or finished continuation from being resumed again.
        if (continuation.isActive) continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        // The IOException is rethrown at the coroutine's suspension point.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    /**
     * The cause is ignored; the call is cancelled whatever ended the coroutine.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
