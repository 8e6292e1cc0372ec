/*
 * Marks up a TextView's text: for each link, the first place its text occurs gets either a bold
 * span or a click span, and the spanned copy then replaces the view's text.
 */
package app.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.screens.ScreenCallbacks
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Link

/**
 * Turns each link's text in the view's text into a link that opens its url through the screen's
 * field actions; a link to "http://bold" makes its text bold instead.
 */
fun TextView.applyLinks(links: List<Link>, controllerActions: ScreenCallbacks) {
    val spannable = SpannableString(text ?: return)
    links.forEach { link ->
        val start = link.string?.takeIf { it.isNotEmpty() }?.let { spannable.indexOf(it) } ?: -1
        if (start < 0) return@forEach
        val end = start + link.string.length
        val span: Any = if (link.url == "http://bold") {
            StyleSpan(Typeface.BOLD)
        } else {
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val action = FieldAction().apply { type = "url"; value = link.url }
                    // A link without its own field gets a new one carrying the url action, so the
                    // handler always receives a field.
                    controllerActions.handleFieldAction(action, link.field ?: FormField().also { it.action = action })
                }
            }
        }
        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
    // Without this movement method the click spans receive no taps.
    movementMethod = LinkMovementMethod.getInstance()
}
