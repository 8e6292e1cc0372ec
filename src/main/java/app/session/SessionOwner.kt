/*
 * Told when a session it owns has ended.
 */
package app.session

interface SessionOwner {
    fun onSessionEnded(session: Session)
}
