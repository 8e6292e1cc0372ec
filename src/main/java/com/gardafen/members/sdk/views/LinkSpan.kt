/*
 * Subclasses supply onClick; drawing keeps ClickableSpan's underline and link colour, swapping in
 * the given colour when one is set.
 */
package com.gardafen.members.sdk.views

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A tappable run of text drawn as a link: underlined, in the given colour or else the text's link colour.
 */
abstract class LinkSpan(private val color: Int? = null) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        color?.let { ds.color = it }
    }
}
