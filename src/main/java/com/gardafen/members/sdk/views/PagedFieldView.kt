/*
 * A vertical layout that holds one SwipePagerView and, when there are several pages, a row of page
 * dots. setUpCarousel rebuilds both from createPageViews, and removeAllPages tears them down,
 * calling clearPages first. applyFonts runs after a post so the pager is attached. That happens on
 * attach, on setup while attached, and on refreshFonts.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import app.ui.FieldView
import com.gardafen.members.sdk.data.FormField

/**
 * A field shown as pages that the user swipes through, with page dots below them: the subclass makes
 * the page views.
 */
@SuppressLint("ViewConstructor")
abstract class PagedFieldView(protected val activity: Activity, final override val field: FormField) :
    LinearLayout(activity), FieldView {

    var pager: SwipePagerView? = null
    private val dots = PageDotsView(activity)
    private var pageSwitchedListener: ((Int) -> Unit)? = null

    init {
        orientation = VERTICAL
        field.view = this
    }

    /** The views of the pages, in order. */
    abstract fun createPageViews(): ArrayList<View>

    /** Sets the fonts of the pages and measures them again. */
    open fun applyFonts() {}

    /** Releases what the pages hold before they go. */
    open fun clearPages() {}

    /** Builds the pager over [createPageViews], with a dot for each of pageCount pages when there are several. */
    fun setUpCarousel(pageCount: Int) {
        // Clears any earlier pager first, so a second setup replaces the carousel instead of
        // stacking another.
        removeAllPages()
        val views = createPageViews()
        // The adapter hands back the same list each time it is asked.
        val swipePager = SwipePagerView(activity, false, false) { views }
        // The dot count comes from pageCount, not from the number of views made.
        dots.setPagesCount(pageCount)
        swipePager.setPageIndicator(dots)
        // A listener set before this call is passed on to the new pager.
        pageSwitchedListener?.let { listener -> swipePager.setPageSwitchedListener { listener(it) } }
        addView(swipePager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        if (pageCount > 1) {
            addView(dots)
        }
        pager = swipePager
        // If the view is not yet attached, onAttachedToWindow applies the fonts instead.
        if (isAttachedToWindow) {
            post { applyFonts() }
        }
    }

    /** The pages get their fonts once they are on screen (after the pager is), and again when the fonts change. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { if (pager?.isAttachedToWindow == true) applyFonts() }
    }

    override fun refreshFonts() = applyFonts()

    fun setPageSwitchedListener(listener: (Int) -> Unit) {
        pageSwitchedListener = listener
        // With no pager yet, the listener is kept, and setUpCarousel passes it on.
        pager?.setPageSwitchedListener { listener(it) }
    }

    /** Drops the pager and its pages. */
    fun removeAllPages() {
        if (pager != null) {
            // clearPages runs only while there are pages to release.
            clearPages()
        }
        removeAllViews()
        pager = null
    }

    /**
     * The pages carry no form value: it is always null, and setting one does nothing.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any) {}

    override fun getBottomMargin(): Int = 0
}
