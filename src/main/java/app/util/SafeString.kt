package app.util

/** The text, or "" for none. */
fun CharSequence?.toSafeString(): String = this?.toString() ?: ""
