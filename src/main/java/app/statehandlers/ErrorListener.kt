/*
 * StateHandlers implements it by pushing each message onto the matching field view.
 */
package app.statehandlers

/**
 * Told of the field errors of a screen's failed request, by field name; an empty map clears them.
 */
interface ErrorListener {
    fun onFieldErrors(errors: Map<String, String>)
}
