/*
 * A single-method callback, so a lambda can stand in for it, that receives a field's finished
 * value.
 */
package app.ui

/**
 * Told when a field's entry is done and its value is to be checked elsewhere (on the server); the
 * field shows its spinner until the check ends.
 */
fun interface AsyncValidationListener {
    fun onValidationNeeded(value: String)
}
