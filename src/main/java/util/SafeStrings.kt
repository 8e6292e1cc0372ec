package util

/** The text, or "" when there is none. */
fun CharSequence?.toSafeString(): String = this?.toString() ?: ""
