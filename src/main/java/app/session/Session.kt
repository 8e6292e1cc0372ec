/*
 * Implemented by anything that can be asked to end its session.
 */
package app.session

interface Session {
    fun endSession()
}
