/*
 * A single-method callback that receives each new connection state.
 */
package listener

fun interface ConnectionStateListener {
    fun onStateChanged(state: model.ConnectionState)
}
