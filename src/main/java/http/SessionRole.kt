package http

/** The roles of a waiting-room handshake's sessions, by their key in the answer. */
enum class SessionRole(val key: String) { PATIENT("patient"), PROVIDER("provider") }
