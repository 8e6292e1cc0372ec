/*
 * Declares a poller contract whose one operation stops an ongoing poll.
 */
package polling

interface Poller<T> {
    fun abort()
}
