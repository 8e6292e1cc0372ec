/*
 * Hears that a call started or failed; a failure carries its exception.
 */
package call

interface CallEventListener {
    fun onCallStarted()
    fun onCallError(error: Exception)
}
