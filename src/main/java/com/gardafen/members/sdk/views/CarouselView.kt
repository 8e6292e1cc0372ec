/*
 * Turns a form field's options into a paged carousel. At construction each option becomes a Page
 * whose text is rendered as markdown, HTML or plain text according to the field's params and whose
 * color comes from the field, and the page count then goes to setUpCarousel. createPageViews
 * inflates one carousel page layout per Page. applyFonts restyles the pager's existing pages with
 * the body font and remeasures them. The companion's show builds the view and attaches it to a
 * root.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.typography.FieldRenderer

import app.ui.AppUtils
import app.ui.ColorResolver
import app.ui.FontProvider

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FontHelper
import com.gardafen.members.sdk.data.FormField

import form.LayoutIds
import form.ViewIds

class CarouselView(activity: Activity, field: FormField) : PagedFieldView(activity, field) {

    private var pages: ArrayList<Page> = ArrayList()

    init {
        // buildPages has to run before setUpCarousel, which is given the number of pages it
        // filled; an empty options list gives zero pages.
        buildPages()
        setUpCarousel(pages.size)

    }

    companion object {

        private var carouselTag = "carousel"

        fun getCarouselTag(): String {
            return carouselTag
        }

        fun show(context: ActivityBase, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = CarouselView(context, field)

            FieldRenderer.attachTo(view, root, index)

            // The bottom-to-keyboard attachment is made only for ConstraintLayout roots; show
            // returns true either way.
            if (root is ConstraintLayout) {
                FieldRenderer.attachBottomToKeyboard(context, field)
            }
            return true
        }
    }

    private fun buildPages() {
        for (option in field.options) {
            val text: CharSequence
            // Markdown is checked first, so a field carrying both the markdown and HTML params
            // renders as markdown; with neither, the option text is used as is.
            if (field.params.contains("TDFieldOptionMarkdown")) {
                text = AppUtils.renderMarkdown(activity, null, option.text)
            }
            else if (field.params.contains("TDFieldOptionHTML")) {
                text = Html.fromHtml(option.text)
            }
            else {
                text = option.text
            }
            // The color is resolved again for each option; an empty textColor falls back to black.
            val color = if (field.textColor.isNotEmpty())
                    ColorResolver.resolve(activity, field.textColor)
                else
                    Color.BLACK

            val page = Page(text, option.value, color)
            pages.add(page)
        }
    }

    override fun createPageViews(): ArrayList<View> {
        val array = ArrayList<View>()
        for (page in pages) {
            val thisPage = activity.layoutInflater.inflate(LayoutIds.carouselPage, null)
            val textView = thisPage.findViewById(ViewIds.carouselText) as TextView
            textView.text = page.text
            textView.setTextColor(page.color)
            textView.setLetterSpacing(AppUtils.getLetterSpacing(context) )

            // With an empty author the author view is set to GONE, so it takes no space on the
            // page.
            if (page.author.isNotEmpty()) {
                val authorView = thisPage.findViewById(ViewIds.carouselAuthor) as TextView
                authorView.text = "-" + page.author
                authorView.setTextColor(page.color)
                authorView.setLetterSpacing(AppUtils.getLetterSpacing(context) )
            }
            else {
                thisPage.findViewById<View>(ViewIds.carouselAuthor).visibility = View.GONE
            }

            array.add(thisPage)
        }
        return array
    }

    /**
     * Override of PagedFieldView's applyFonts()
     */
    override fun applyFonts() {
        // Without a pager there are no pages to restyle, so nothing happens.
        val pagerRef = pager ?: return
        
        // Resetting the maximum to 0 before remeasuring lets the pager's height shrink as well as
        // grow after the font change.
        pagerRef.maxPageHeight = 0
        
        // Apply font to all pages and measure them again
        for (page in pagerRef.pages) {
            val textView = page.findViewById<TextView>(ViewIds.carouselText)
            FontHelper.setFont(textView, FontProvider.bodyFont())
            
            pagerRef.measurePage(page)
        }
        
        pagerRef.scheduleHeightUpdate()
    }

}
