package app.util

/**
 * Appends the text when there is some; null or empty text leaves the builder as it is.
 */
fun StringBuilder.appendSafely(text: String?): StringBuilder =
    if (text.isNullOrEmpty()) this else append(text)
