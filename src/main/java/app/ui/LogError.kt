package app.ui

/** Logs an error tagged with the receiver's class (TdLog). */
fun Any.logError(message: String?) = TdLog.logError(this, message)
