/*
 * Shows a form field's layouts as swipeable carousel pages, one container page per layout, and
 * rebuilds them when an UPDATE_CAROUSEL_PAGES property arrives. Page switches are tracked as
 * carouselPageSwitched events and, when accessibility focus is inside the carousel, move a screen
 * reader to the first field with content. The page count given to setUpCarousel and the page
 * listener are applied again after every rebuild, as handleProperty does.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField
import events.FieldEvent
import events.FieldProperty
import events.FieldProperty.PropertyType
import form.FormFieldApi
import org.json.JSONArray
import app.typography.FieldLayout as ContainerLayoutView
import app.typography.FieldRenderer
import app.ui.FieldFactory
import ui.Logger
import util.FieldActions
import util.findAccessibilityFocused
import util.performAccessibilityClick

internal class CarouselFieldView(
    activity: Activity,
    field: FormField,
    val uiFactory: FieldRenderer
) : PagedFieldView(activity, field), FormFieldApi {

    init {
        setUpCarousel(field.fieldLayouts.size)
        setPageSwitchedListener { position: Int ->
            onPageSwitched(position)
        }
    }

    /**
     * Performs an accessibility click on the first field of the given page that has a title or text.
     *
     * Only runs when an accessibility focused view is found within this instance.
     */
    private fun focusFirstEmptyField(position: Int) {
        if (findAccessibilityFocused(this) == null) return

        val visibleFields = field.fieldLayouts[position].containerFields

        // Picks the first field whose title or text is non-blank; a match that has no view does
        // nothing.
        val firstEmpty = visibleFields.find {
            !(it.title.isBlank() && it.text.isBlank())
        }
        firstEmpty?.view?.let { performAccessibilityClick(it) }
    }

    /**
     * Tracks that a page has been switched in the carousel
     * @param position The position of the page to show
     */
    private fun onPageSwitched(position: Int) {
        // The event carries the new page's layoutId; with no screenController nothing is tracked,
        // but focus still moves.
        val pageSwitchEvent = FieldEvent("carouselPageSwitched", field.fieldLayouts[position].layoutId)
        uiFactory.screenController?.track(pageSwitchEvent, FieldActions.resolveAction(field))
        focusFirstEmptyField(position)
    }

    override fun createPageViews(): ArrayList<View> {
        val pageViews = ArrayList<View>()
        for (formFieldLayout in field.fieldLayouts) {
            // Each page is built from the layout's first container field, so every layout needs at
            // least one.
            val pageView = ContainerLayoutView(activity, formFieldLayout.containerFields[0])
            pageView.constraintSet.clone(pageView)
            FieldRenderer.notifyAttached(activity, field)
            // The page is added before rendering, so a render failure is only logged and the page
            // stays in the carousel.
            pageViews.add(pageView)
            try {
                uiFactory.renderContainer(
                    pageView,
                    field,
                    formFieldLayout.containerFields
                )
            } catch (e: Exception) {
                Logger.logError(this, "setContainerLayout error: ${e.message}")
            }
        }
        return pageViews
    }

    override fun handleProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            PropertyType.UPDATE_CAROUSEL_PAGES -> {
                // A missing or non-array pages value leaves the carousel unchanged, yet the
                // property is still reported as handled.
                val pages = property.data?.opt("pages")
                val pagesArray = if (pages is JSONArray) pages else null
                if (pagesArray != null) {
                    // Old pages and layouts are dropped first so the new page count matches only
                    // the JSON entries.
                    removeAllPages()
                    field.fieldLayouts.clear()
                    for (i in 0 until pagesArray.length()) {
                        FieldFactory.addLayoutFromJson(pagesArray.getJSONObject(i), field)
                    }
                    setUpCarousel(field.fieldLayouts.size)
                    setPageSwitchedListener { position: Int ->
                        onPageSwitched(position)
                    }
                }
                true
            }

            else -> false
        }
    }

    override fun clearPages() {
        val pager = pager ?: return
        // Zeroed before each page is released and measured again, after which a height update is
        // scheduled on the pager.
        pager.maxPageHeight = 0
        for (i in pager.pages.indices) {
            val child = pager.pages[i]
            if (child is ContainerLayoutView)
                child.release()
            pager.measurePage(child)
        }
        pager.scheduleHeightUpdate()
    }

    companion object {
        private var carouselTag = "containerCarousel"

        fun getCarouselTag(): String = carouselTag


        fun createAndAttach(
            activity: Activity,
            root: ViewGroup,
            field: FormField,
            index: Int,
            uiFactory: FieldRenderer
        ): Boolean {
            // Registers the view on the field before attaching it, and always reports success.
            val fieldView = CarouselFieldView(activity, field, uiFactory)
            field.view = fieldView
            FieldRenderer.attachTo(fieldView, root, index)
            FieldRenderer.notifyAttached(activity, field)
            return true
        }
    }
}
