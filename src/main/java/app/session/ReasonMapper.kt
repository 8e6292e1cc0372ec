/*
 * Maps the provider's state at a visit's end to the party the session report names.
 */
package app.session

import app.signaling.ProviderState

object ReasonMapper {
    /** The provider ending the visit (done, sent to the survey) is reported as the provider's. */
    fun toReportParty(reason: ProviderState): ReportParty = when (reason) {
        ProviderState.DONE, ProviderState.SURVEY -> ReportParty.PROVIDER
        ProviderState.REMOTE, ProviderState.WAIT -> ReportParty.SYSTEM
    }
}
