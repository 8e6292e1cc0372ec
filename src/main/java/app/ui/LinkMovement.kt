package app.ui

import android.text.method.LinkMovementMethod

/**
 * Moves through and taps the links of a label or an option's text.
 */
class LinkMovement : LinkMovementMethod()
