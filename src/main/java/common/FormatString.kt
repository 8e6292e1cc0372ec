package common

import app.util.StringResources

/** This text in the user's language. */
fun String.formatString(): String = StringResources.localize(this)
