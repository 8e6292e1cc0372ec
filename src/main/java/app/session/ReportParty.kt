package app.session

/** Who ended a session. */
enum class ReportParty { USER, PROVIDER, SYSTEM, ERROR }
