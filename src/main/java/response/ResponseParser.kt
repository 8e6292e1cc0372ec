/*
 * Reads a response body once and closes the response, returning text only for a successful one.
 */
package response

import okhttp3.Response

object ResponseParser {
    /** The body of a successful response, or null (error status, empty body). */
    fun bodyOf(response: Response): String? = response.use {
        // A blank body, such as one of only whitespace, also gives null.
        if (it.isSuccessful) it.body?.string()?.takeIf { body -> body.isNotBlank() } else null
    }
}
