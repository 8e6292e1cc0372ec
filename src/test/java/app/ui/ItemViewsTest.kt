/*
 * Covers ItemViews' item images and the bottom space that a screen's column ends with. The first
 * test reads these from the served "Rows" screen. The second builds columns by hand to trace how
 * bottomMarginOfLast looks through the last view, or through the last item of an items container.
 * AppUtils.getDrawableId is also shown to normalise a loose icon name into a drawable resource
 * name.
 */
package app.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.gardafen.members.sdk.views.BaselineImageView
import com.gardafen.members.sdk.views.ChatField
import form.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.App

/** Item images and the space below a screen's column (ItemViews), density 1. */
@RunWith(RobolectricTestRunner::class)
class ItemViewsTest {

    @Test
    fun aScreenShowsItsItemImageAndEndsWithTheSpaceItsLastViewAsks() {
        val activity = App.start()
        val screen = App.show(activity, "Rows")
        val row = screen.fieldViews["badge"] as LinearLayout
        assertTrue(row.getChildAt(0) is BaselineImageView)
        // The name " Icon-Checked " is trimmed, lower-cased and has its hyphen turned into an
        // underscore, so it resolves to the drawable icon_checked.
        assertEquals(activity.resources.getIdentifier("icon_checked", "drawable", activity.packageName), AppUtils.getDrawableId(activity, " Icon-Checked "))
        // The retry button comes last: the screen's bottom margin (10 dp).
        assertEquals(10, screen.container.paddingBottom)
    }

    @Test
    fun theSpaceBelowIsTheLastViewsOrThatOfTheLastItemInItsContainer() {
        val activity = App.start()
        val column = LinearLayout(activity)
        // An empty column falls back to the default margin.
        assertEquals(AppUtils.getDefaultMargin(activity), ItemViews.bottomMarginOfLast(column))
        column.addView(View(activity))
        // A plain View asks for no bottom space.
        assertEquals(0, ItemViews.bottomMarginOfLast(column))
        // Tagging a view with itemsContainer makes bottomMarginOfLast look inside it, so the space
        // comes from its last child, here the ChatField's icon margin.
        val items = FrameLayout(activity).apply { setTag(ViewIds.itemsContainer, true) }
        column.addView(items)
        items.addView(ChatField(activity, com.gardafen.members.sdk.data.FormField()))
        assertEquals(ChatField.getIconMargin(), ItemViews.bottomMarginOfLast(column))
        // The space before index 1 is that of the plain View at index 0, which is 0.
        assertEquals(0, ItemViews.bottomMarginBefore(column, 1))
        assertNull(ItemViews.createImageView(activity, "Icon-Missing"))
    }
}
