/*
 * A text view that shows a form field's label, styled from a FieldStyle built in each constructor,
 * with the field's link strings turned into bold, clickable or action spans. Text passes through
 * setText, which uppercases it and appends helper text, keeps the visible form in displayText,
 * hands the result to the TextView, then rebuilds link spans and reapplies the font. getText
 * returns displayText rather than the spanned buffer. Clicks, touches and the context menu choose
 * between the field's click listener, a single link passed to ScreenCallbacks, and a menu of links
 * when the SDK voice-assistant flag is on. TextDecorator draws around the normal text and applies
 * field layouts.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FontHelper
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.views.LinkSpan
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.TdFormField
import com.gardafen.members.sdk.views.calendar.SelectionHeader
import app.typography.DefaultTextStyles
import app.typography.FontFamily
import typography.FontResolver
import app.typography.HeadlineTextStyles
import app.typography.TextAlign
import app.typography.TextStyleApplier
import ui.ActionLinkMovement
import app.ui.AppUtils
import app.ui.ColorResolver
import ui.FieldErrorHandler
import app.ui.FieldLabels
import app.ui.FieldView
import app.ui.FontProvider
import app.ui.LinkMovement
import app.ui.TypefaceSpan
import accessibility.FormTextLabelAccessibility
import app.screens.ScreenCallbacks
import app.util.StringResources
import util.ViewPaddingHelper
import util.toSafeString
import form.Dimens
import form.DrawableRes
import form.ViewIds
import label.FieldStyle
import label.FormTextLabel
import form.FormFieldApi
import decoration.FieldPropertyHandler
import decoration.TextDecorator
import events.FieldProperty
import units.DensityUtils
import java.util.Locale

class FormTextLabelTextView : AppCompatTextView, FieldView, FormFieldApi, FieldErrorHandler,
    FieldPropertyHandler {

    /**
     * Assigned in each constructor only after the superclass constructor returns, which is why
     * setText has to test it against null.
     */
    private val style: FieldStyle
    private var labelField: FormField? = null
    /**
     * With no field given, as in the XML constructor, every read builds a new empty FormField, so
     * callers always get a non-null object but changes to it are not kept.
     */
    override val field: FormField
        get() = labelField ?: FormField()
    private val textDecorator = TextDecorator(this)
    /**
     * Recorded by setErrorStatus and read by hasError; nothing in this view changes its look from
     * it.
     */
    private var errorStatus: Boolean = false
    /**
     * When not blank, setText shows it in parentheses after the text.
     */
    private var helperText: CharSequence? = null
    /**
     * The text as shown after uppercasing but without helper text; the ActivityBase constructor
     * replaces it with the linked text from AppUtils.setLinks, which applyLinkSpans restores for
     * action links.
     */
    private var displayText: CharSequence = ""
    /**
     * Set only by the ActivityBase constructor; link spans, the click listener and the menu items
     * call showMessage on it.
     */
    private var linkHandler: ScreenCallbacks? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = android.R.attr.textViewStyle
    ) : super(context, attrs, defStyle) {
        // A background resource is set only on releases before Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(DrawableRes.TEXT_BACKGROUND)
        }
        // Built without a field, so the style holds its defaults.
        style = FieldStyle(context, null)
        // A text from XML reached setText inside super, before style existed: it is set again.
        text = getFullText()
        setFormTextLabelAccessibilityDelegate(null)
    }

    constructor(context: Context, field: FormField) : super(context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(DrawableRes.TEXT_BACKGROUND)
        }

        this.labelField = field
        // Registers this view on the field so the field can reach its view.
        this.field!!.view = this
        style = FieldStyle(context, field)

        // style is set by now, so this assignment runs the full setText pipeline: uppercasing,
        // helper text, link spans and font.
        text = style.text.toSafeString()
        applyFont()

        gravity = when (style.alignment) {
            TextAlign.LEFT -> Gravity.START
            TextAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            TextAlign.RIGHT -> Gravity.END
        }

        // Footer fields get no horizontal margin; other fields get the side margin on both sides.
        val inset = when (field.isFooter) {
            false -> context.resources.getDimensionPixelSize(Dimens.SIDE_MARGIN)
            else -> 0
        }

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(inset, 0, inset, 0)

        setLayoutParams(layoutParams)
        // For full-width or fixed-width styles this replaces the LinearLayout params just set, and
        // their margins, with RelativeLayout params.
        applyLayoutParams()
        applyMaxLines()
        style.layout?.let {
            applyLayout(it, false)
        }
        style.padding?.let {
            ViewPaddingHelper.apply(this, it)
        }

        // The field's click listener takes precedence; otherwise, in voice-assistant link mode, a
        // field with a title whose single link string equals its text ignoring case has that
        // link's url passed to showMessage. Example: link "Terms" on text "terms" shows the url;
        // two links show nothing.
        setOnClickListener {
            val clickActionListener = field.clickActionListener
            if (clickActionListener != null) {
                clickActionListener.onClick(field)
            } else if (isLinkActionEnabled()) {
                val links = field.links
                if (field.title != null && !links.isNullOrEmpty()) {
                    if (links.size == 1 && links[0].string.equals(field.text.toString(), ignoreCase = true)) {
                        linkHandler!!.showMessage(links[0].url)
                    }
                }
            }
        }

        // Fields with an action type are always focusable
        val action = field.action
        if (action != null || field.clickActionListener != null) {
            if (!action?.type.isNullOrEmpty()) {
                isFocusable = true
                setFormTextLabelAccessibilityDelegate(field)
                // The early return skips the link-based focus rule below; a field with only a
                // click listener and no action type still goes through that rule.
                return
            }
        }
        // Otherwise focusable only when there is at least one enabled, non-bold link
        if (field.title == null || field.links.isNullOrEmpty() || field.links.all { link: Link? ->
                link!!.url == "http://bold" || !FieldLabels.isLinkEnabled(
                    field,
                    link
                )
            }) {
            isFocusable = false
        } else {
            isFocusable = true
        }
        setFormTextLabelAccessibilityDelegate(field)
    }

    constructor(context: ActivityBase, field: FormField, callbacks: ScreenCallbacks) : this(context, field) {
        linkHandler = callbacks
        if (style.isLinkable) {
            // Done after the delegated constructor, so the text that constructor set is not
            // reprocessed; displayText now holds the linked text.
            displayText = AppUtils.setLinks(field, this, -16752388, callbacks, context)
        }
    }

    override fun applyLayout(layout: FieldLayout, forceHide: Boolean) = textDecorator.applyLayout(layout, forceHide)

    override fun setErrorMessage(error: String?) {
        // The qualified super call picks FieldErrorHandler's implementation; this view keeps no
        // error text of its own.
        super<FieldErrorHandler>.setErrorMessage(error)
    }

    override fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
    }

    override fun hasError(): Boolean {
        return errorStatus
    }

    /**
     * Only color and font are reapplied; text and link spans stay as they are.
     */
    override fun refresh() {
        applyFont()
    }

    /**
     * A label holds no value: setting one is ignored and reading one gives null.
     */
    override fun setFieldValue(value: Any) {
        return
    }

    override fun getFieldValue(): String? {
        return null
    }

    /**
     * Only TEXT properties are consumed, returning true; every other type returns false so the
     * caller can handle it elsewhere.
     */
    override fun handleProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.PropertyType.TEXT -> {
                val text = property.value
                // The title is updated first, because the link checks of setText test
                // title.contains on the link string.
                field!!.title = text
                setText(text)
                // The delegate is rebuilt so it sees the updated title.
                ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibility(this, field))
                return true
            }
            else -> {}
        }
        return false
    }

    override fun onReset() {
        // Nothing to do
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(Dimens.BOTTOM_MARGIN)
    }

    /**
     * The custom menu is built only when the voice-assistant flag is on and the field has links;
     * super is called in every case.
     */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            val field = field
            if (field!!.links.size > 0) {
                // The context must be an ActivityBase here, otherwise the cast throws
                // ClassCastException.
                val activity = context as ActivityBase
                activity.contextMenuOpen = true
                activity.onContextMenuOpened()
                menu.clear()
                val options = ArrayList<Link>()
                for (link in field.links) {
                    if (link.url != "http://bold") {
                        options.add(link)
                    }
                }
                if (!options.isEmpty()) {
                    menu.setHeaderTitle(StringResources.localize("Links"))
                    for (link in options) {
                        menu.add(link.string).setOnMenuItemClickListener { menuItem ->
                            handleLinkMenuItem(this, link, menuItem)
                        }
                    }
                    // A Close item is added after the links so the menu can be dismissed from the
                    // list itself.
                    menu.add(
                        StringResources.localize("Close")
                    ).setOnMenuItemClickListener { menuItem ->
                        handleCloseMenuItem(menu, menuItem)
                    }
                }
                // Announced whenever the field has links, even if every link was a bold marker and
                // no items were added.
                announceForAccessibility(StringResources.localize("Links menu open"))
            }
        }
        super.onCreateContextMenu(menu)
    }

    /**
     * Decorator background is drawn under the text and its foreground over it.
     */
    override fun onDraw(canvas: Canvas) {
        textDecorator.drawBackground(canvas)
        super.onDraw(canvas)
        textDecorator.drawForeground(canvas)
    }

    /**
     * Spans are built on the buffer as shown, including uppercasing and helper text, while matches
     * are tested against the title. Example: title "Read terms", link "terms", uppercase style:
     * the title contains "terms", but indexOf on "READ TERMS" gives -1, so no span is set. Links
     * are walked in order, and the first call or screen action link ends the method.
     */
    private fun applyLinkSpans() {
        if (getFullText().isEmpty()) {
            return
        }
        var spannedText = SpannableString(getFullText())
        val field = field
        val links = field?.links
        if (field != null && links != null) {
            for (link in links) {
                val url: String? = link.url
                if (url != null) {
                    // A bold marker switches to LinkMovementMethod and makes the first occurrence
                    // of the link string bold in the default font.
                    if (url == "http://bold" && field.title!!.contains(link.string)) {
                        movementMethod = LinkMovementMethod.getInstance()
                        val start = spannedText.toString().indexOf(link.string)
                        if (start != -1) {
                            val typeface = TypefaceSpan(
                                FontProvider.defaultFont().inBold().typeface
                            )
                            spannedText.setSpan(
                                typeface,
                                start,
                                start + link.string.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    } else if (url.startsWith("http://gardafen/action/call") || url.startsWith("http://gardafen/action/screen")) {
                        // The linked displayText from AppUtils.setLinks is shown instead of any
                        // spans built so far, and later links are not examined.
                        movementMethod = ActionLinkMovement.getInstance()
                        super.setText(displayText, TextView.BufferType.SPANNABLE)
                        return
                    } else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && linkHandler != null && field.links.size == 1) {
                        movementMethod = LinkMovement()
                        // For a sole link with the TDFieldOptionIsLink param, the shown text
                        // becomes only the link string, dropping the rest of the text and any
                        // helper text; the span then covers it from index 0.
                        spannedText = SpannableString(link.string)
                        val clickable = object :
                            LinkSpan(-16752388) {
                            override fun onClick(view: View) {
                                if (!isLinkActionEnabled()) {
                                    linkHandler!!.showMessage(link.url)
                                }
                            }
                        }
                        val startIndex = spannedText.toString().indexOf(link.string)
                        spannedText.setSpan(
                            clickable,
                            startIndex,
                            startIndex + link.string.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } else if (link.field != null && linkHandler != null && field.title!!.contains(link.string)) {
                        movementMethod = LinkMovement()
                        val clickable =
                            object : LinkSpan(style.textColor) {
                                override fun onClick(view: View) {
                                    if (!isLinkActionEnabled()) {
                                        linkHandler!!.showMessage(link.url)
                                    }
                                }
                            }
                        val start = spannedText.toString().indexOf(link.string)
                        if (start != -1) {
                            spannedText.setSpan(
                                clickable,
                                start,
                                start + link.string.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }
        }
        // super.setText skips this class's setText, so displayText is not changed and spans are
        // not rebuilt again.
        super.setText(spannedText, TextView.BufferType.SPANNABLE)
    }

    /**
     * Public so other code can reset the delegate, with null for a view without a field.
     */
    fun setFormTextLabelAccessibilityDelegate(field: FormField?) {
        ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibility(this, field))
    }

    private fun applyMaxLines() {
        // Both the flag and a non-null value are required; the text is then cut at the end with an
        // ellipsis.
        if (style.hasMaxLines()) {
            val maxLines = style.maxLines
            if (maxLines != null) {
                setMaxLines(maxLines.toInt())
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    private fun applyLayoutParams() {
        // Full-width and fixed-width styles use wrap-content RelativeLayout params, anchored to
        // the parent's right edge when isAlignedEnd is set.
        if (style.isFullWidth || style.isFixedWidth) {
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            if (style.isAlignedEnd) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            layoutParams = params
        }
    }

    /**
     * True with a click listener, in voice-assistant link mode, or when the field has links; with
     * no links, true only inside the listed parent types or the two containers with known ids.
     * Example: a plain label in an unrelated LinearLayout returns false, so onTouchEvent passes
     * the touch on.
     */
    private fun hasClickTarget(): Boolean {
        val listener = field?.clickActionListener
        if (listener != null || this.isLinkActionEnabled()) {
            return true
        }
        val links = field?.links
        val linksEmpty = links == null || links.size == 0
        val parent = parent
        if (linksEmpty) {
            return parent is TdFormField || parent is FormFieldView || parent is FormTextLabel || parent is FooterIconButton || parent is SelectionHeader || (parent is RelativeLayout && parent.getId() == ViewIds.RELATIVE_CONTAINER) || (parent is LinearLayout && parent.getId() == ViewIds.LINEAR_CONTAINER)
        }
        return true
    }

    /**
     * Because field is never null, the custom path below runs only for a field without links that
     * has a click listener and is not inside TdFormField, FormFieldView or the relative container;
     * those cases use the default TextView handling.
     */
    public override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) { return false }
        if (!this.hasClickTarget()) { return false }
        val field = field
        if (field != null) {
            if (field.links.size > 0) { return super.onTouchEvent(event) }
            if (field.clickActionListener == null) { return super.onTouchEvent(event) }
        }

        val parent = parent
        if (parent is TdFormField || parent is FormFieldView) { return super.onTouchEvent(event) }
        if (parent is RelativeLayout && parent.id == ViewIds.RELATIVE_CONTAINER) { return super.onTouchEvent(event) }

        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // super.setTextColor is used so style.textColor keeps the unpressed color, which is
            // restored on any other action.
            super.setTextColor(ColorResolver.pressedColor(style.textColor))
        } else {
            super.setTextColor(style.textColor)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // callOnClick runs the listener set in the constructor, which forwards to the field's
            // click listener.
            callOnClick()
        }

        // The parent gets the same event so it can show its own pressed state; the event is then
        // consumed.
        if (parent is FormTextLabel) { parent.handleTouch(event, false) } else if (parent is FooterIconButton) { parent.onTouchEvent(event) }
        return true
    }

    public override fun setTextColor(color: Int) {
        super.setTextColor(color)
        // Kept in the style so applyFont and the touch handling reuse the color later.
        style.textColor = color
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        val field = field
        // Markdown fields ignore layer type changes.
        if (field != null && field.params != null && field.params.contains("TDFieldOptionMarkdown")) {
            return
        }
        super.setLayerType(layerType, paint)
    }

    public override fun setText(text: CharSequence, type: TextView.BufferType) {
        // Inside the superclass constructor style is not yet set; the constructor sets the text again.
        @Suppress("SENSELESS_COMPARISON")
        if (style == null) return super.setText(text, type)
        // Example: uppercase style, text "Name", helper "optional": displayText becomes "NAME" and
        // the view shows "NAME (optional)". Empty text is stored and shown unchanged.
        val intermediate = if (!TextUtils.isEmpty(text)) {
            val upper = if (style.isUppercase) text.toString().uppercase(Locale.getDefault())
                .also { displayText = it } else text
            displayText = upper

            val inclHelperText = if (!helperText.isNullOrBlank()) {
                String.format("%s (%s)", displayText, helperText)
            } else displayText
            inclHelperText

        } else {
            displayText = text
            text
        }

        super.setText(intermediate, type)
        // Spans are rebuilt from the buffer just set, which may replace the shown text.
        applyLinkSpans()
        // Font is applied only for non-blank text.
        if (!intermediate.isBlank()) {
            applyFont()
        }
    }

    override fun getText(): CharSequence {
        // Returns plain text without spans or helper text, so code that reads and sets text again
        // does not duplicate the helper text.
        return displayText.toString()
    }

    private fun getFullText(): CharSequence {
        // The TextView buffer as shown, with helper text and spans.
        return super.getText()
    }

    fun setHelperText(helperText: CharSequence?) {
        this.helperText = helperText
        // Shown text is rebuilt only if there is text; otherwise the helper text appears with the
        // next setText.
        if (!TextUtils.isEmpty(displayText)) {
            text = displayText
        }
    }

    fun getHelperText(): CharSequence? {
        return this.helperText
    }

    fun setBold(bold: Boolean) {
        // Stored in the style so later applyFont calls keep it.
        style.isBold = bold
        applyFont()
    }

    private fun applyFont() {
        // Color comes first because the early return below skips the rest.
        super.setTextColor(style.textColor)

        val layout = field
            ?.takeIf { FontFamily.matches(it) }
            ?.layout
        // A field that FontFamily matches and that has a layout is styled only by
        // TextStyleApplier; bold and the font-scale choice below are skipped.
        if (layout != null) {
            TextStyleApplier.applyTo(this, layout)
            return
        }

        val typography = if (style.isHeadline) HeadlineTextStyles.headlineLarge else DefaultTextStyles.bodyRegular
        typography.lineHeight?.let {
            // Line height is given in dp and converted to pixels.
            TextViewCompat.setLineHeight(this, DensityUtils.dpToPx(it.toInt()))
        }
        var font = FontResolver.resolve(typography)
        if (style.isBold) { font = font.inBold() }
        // Fields for which FontHelper.limitFontScale is true use the setFont overload with 1.2f.
        if (FontHelper.limitFontScale(field)) {
            FontHelper.setFont(this, font, 1.2f)
        } else {
            FontHelper.setFont(this, font)
        }
    }

    // Links are handled through the context menu when the SDK flag is on and the field has links
    fun isLinkActionEnabled(): Boolean {
        // With the flag off this always returns false, whatever links the field has.
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            val links = field?.links
            return links != null && links.size > 0
        }
        return false
    }

    /**
     * Public so callers can rebuild spans, such as after linkHandler or field links change,
     * without setting the text again.
     */
    fun refreshLinks() {
        applyLinkSpans()
    }

    companion object {

        /**
         * Returns true so the menu item click counts as handled; needs linkHandler to be set.
         */
        private fun handleLinkMenuItem(view: FormTextLabelTextView, link: Link, item: MenuItem): Boolean {
            view.linkHandler!!.showMessage(link.url)
            return true
        }

        /**
         * Closes the menu and reports the click as handled.
         */
        private fun handleCloseMenuItem(menu: ContextMenu, item: MenuItem): Boolean{
            menu.close()
            return true
        }
    }
}
