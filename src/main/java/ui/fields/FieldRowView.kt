/*
 * Inflates one row of a field card and exposes the setters FieldLayout calls while building it:
 * title, subtitle and details text views, a leading icon, and a carrot icon for collapsible
 * headers. All child views are looked up once in init, which also sets default regular fonts that
 * later setters may replace. The layout-parameter setters edit the existing params of the inflated
 * children, so the inflated layout decides which constraints they act on.
 */
package ui.fields

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.screens.ScreenCallbacks
import app.ui.FontProvider
import units.dpToPixels
import app.util.applyLinks
import com.gardafen.members.sdk.data.FontHelper
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.views.TDTextView
import form.LayoutIds
import form.ViewIds

/**
 * The ScreenCallbacks passed in are used only to route link clicks from the details text.
 */
internal class FieldRowView(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    private val controllerActions: ScreenCallbacks,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // UI Elements
    private val titleView: TDTextView
    private val subtitleView: TDTextView
    private val detailsView: TDTextView
    private val iconView: ImageView
    private val carrotIconView: ImageView

    init {
        // Inflating with this as the root attaches the row's children directly, so the
        // findViewById lookups below resolve within this row.
        inflate(context, LayoutIds.fieldRow, this)

        titleView = findViewById(ViewIds.titleTdTextView)
        subtitleView = findViewById(ViewIds.subtitleTdTextView)
        detailsView = findViewById(ViewIds.detailsTdTextView)
        iconView = findViewById(ViewIds.iconImageView)
        carrotIconView = findViewById(ViewIds.carrotIconImageView)

        // The title gets the medium body size and the other two the regular one. FieldLayout's
        // bold handling replaces these fonts afterwards, with the subtitle and details getting
        // mediumFont() without a size call.
        setTitleFont(FontProvider.regularFont().withMediumBodySize(context))
        setSubtitleFont(FontProvider.regularFont().withRegularBodySize(context))
        setDetailsFont(FontProvider.regularFont().withRegularBodySize(context))

        // Marks the row itself as important for accessibility, including header rows that carry a
        // click listener.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    // Icon methods

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier returns 0 when no drawable has that name, in which case the current image
        // is kept.
        val resId = resources.getIdentifier(resourceName, "drawable", context.packageName)
        if (resId != 0) {
            iconView.setImageResource(resId)
        }
    }

    fun setIconWidth(width: Int) {
        // The width is given in dp. The params are changed in place without requestLayout, so the
        // change takes effect at the next layout; FieldLayout calls this before adding the row.
        iconView.layoutParams.width = context.dpToPixels(width)
    }

    fun setIconColorFilter(color: Int) {
        iconView.setColorFilter(color)
    }

    fun setIconVisible(visible: Boolean) {
        iconView.visibility = if (visible) VISIBLE else GONE
    }

    // Title methods

    fun setTitle(text: String?) {
        titleView.text = text
    }

    fun setTitleFont(font: FontHelper) {
        FontHelper.setFont(titleView, font)
    }

    fun setTitleVisible(visible: Boolean) {
        titleView.visibility = if (visible) VISIBLE else GONE
    }

    // Subtitle methods

    fun setSubtitle(text: String?) {
        subtitleView.text = text
    }

    fun setSubtitleFont(font: FontHelper) {
        FontHelper.setFont(subtitleView, font)
    }

    fun setSubtitleGravity(gravity: Int) {
        subtitleView.gravity = gravity
    }

    fun setSubtitleTextColor(color: Int) {
        subtitleView.setTextColor(color)
    }

    fun setSubtitleVisible(visible: Boolean) {
        subtitleView.visibility = if (visible) VISIBLE else GONE
    }

    // Details methods

    fun setDetails(text: String?) {
        detailsView.text = text
    }

    fun setDetailsFont(font: FontHelper) {
        FontHelper.setFont(detailsView, font)
    }

    fun setDetailsGravity(gravity: Int) {
        detailsView.gravity = gravity
    }

    fun setDetailsTextColor(color: Int) {
        detailsView.setTextColor(color)
    }

    fun setDetailsVisible(visible: Boolean) {
        detailsView.visibility = if (visible) VISIBLE else GONE
    }

    fun setDetailsLinks(links: List<Link>) {
        detailsView.applyLinks(links, controllerActions = controllerActions)
    }

    // Margins and relative width

    fun setTitleStartMargin(startMargin: Int) {
        // Editing the params in place without reassigning them relies on the call coming before
        // the row is first laid out, as it does in FieldLayout. The same holds for the subtitle
        // margin below.
        val lp = titleView.layoutParams as LayoutParams
        lp.marginStart = startMargin
    }

    fun setSubtitleStartMargin(startMargin: Int) {
        val lp = subtitleView.layoutParams as LayoutParams
        lp.marginStart = startMargin
    }

    fun setSubtitleRelativeWidth(relativeWidth: Float) {
        val lp = subtitleView.layoutParams as LayoutParams
        // Unlike the margin setters, this reassigns the params and requests layout, so it also
        // takes effect on a row already displayed.
        lp.matchConstraintPercentWidth = relativeWidth
        subtitleView.layoutParams = lp
        subtitleView.invalidate()
        subtitleView.requestLayout()
    }

    // Carrot methods

    fun setCarrotIconVisible(visible: Boolean) {
        carrotIconView.visibility = if (visible) VISIBLE else GONE
    }

    fun setCarrotIconColorFilter(color: Int) {
        carrotIconView.setColorFilter(color)
    }

    /**
     * Exposed so the header click transition can target the carrot for its rotation animation.
     */
    fun getCarrotIconView(): View = carrotIconView

    fun rotateCarrotIcon() {
        // Each call adds half a turn modulo 360: 0 becomes 180 and 180 becomes 0, so two calls
        // restore the starting orientation.
        carrotIconView.rotation = (carrotIconView.rotation + 180) % 360
    }
}
