/*
 * Reports who ended a session, together with a text of information.
 */
package app.session

interface SessionReporter {
    fun report(party: ReportParty, info: String)
}
