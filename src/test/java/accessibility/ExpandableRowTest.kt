/*
 * Checks under Robolectric what the screen reader hears for an expandable row on a served screen,
 * before and after a tap. Each test starts the app, turns the screen reader on, shows the screen
 * and takes the row by its field name; the reader is turned off after every test.
 */
package accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.rows.ExpandableRow
import form.ViewIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.App

/** The served screen "Rows": a row that a tap expands, spoken by its accessibility delegates. */
@RunWith(RobolectricTestRunner::class)
class ExpandableRowTest {
    @After
    fun off() = App.talkBack(false)

    /**
     * Builds the node that the view's installed accessibility delegate reports; the test fails
     * with a null-pointer error if the view has no delegate.
     */
    private fun node(view: View) =
        AccessibilityNodeInfoCompat.obtain().also { ViewCompat.getAccessibilityDelegate(view)!!.onInitializeAccessibilityNodeInfo(view, it) }

    private fun row(): ExpandableRow {
        val activity = App.start()
        App.talkBack(true)
        val screen = App.show(activity, "Rows")
        return screen.fieldViews["visit"] as ExpandableRow
    }

    @Test
    fun aTappedRowShowsItsDetailsAndSpeaksItsState() {
        val row = row()
        // While collapsed, the row gives no description of its own.
        assertNull(node(row).contentDescription)
        row.performClick()
        // The tap expands the row and shows its details label.
        assertEquals(View.VISIBLE, row.findViewById<TextView>(ViewIds.DETAILS_LABEL).visibility)
        val info = node(row)
        assertEquals("Expanded. Visit. Today.", info.contentDescription)
        assertEquals("row. Double tap to  collapse. Swipe right for details.", info.hintText)
        assertEquals("android.widget.Button", info.className)
    }

    @Test
    fun theRowsTextsSpeakTheirTextAndGestureByTheRowsState() {
        val row = row()
        val details = row.findViewById<TextView>(ViewIds.DETAILS_LABEL)
        // While collapsed, the details text is spoken with an expand hint; once expanded, it loses
        // its description and its hint points to the details gesture.
        assertEquals("3 files.", node(details).contentDescription)
        assertEquals("Double tap to expand..", node(details).hintText)
        row.performClick()
        assertNull(node(details).contentDescription)
        assertEquals("Swipe right for details. Double tap to collapse..", node(details).hintText)
        assertEquals("Swipe right for next. Double tap to collapse..", node(row.getChildAt(0)).hintText)
    }
}
