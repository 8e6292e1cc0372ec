/*
 * A single-method interface, so Kotlin callers can pass a lambda.
 */
package call

fun interface CallEndListener {
    fun onCallEnded()
}
