/*
 * Checks the accessibility node text and announcements of form cells: switch cells, yes/no rows,
 * the family history checkbox row, its remove button and a screen's add button. The node helper
 * reads whatever delegate the view has installed on itself through ViewCompat, and the !! fails
 * the test if a view has none. Cells come either from inline JSON or from the "FieldViews1" and
 * "AllergyEntry" screens shown through the test helper.
 */
package accessibility.cells

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CheckboxFieldView
import com.gardafen.members.sdk.views.SwitchCellView
import com.gardafen.members.sdk.views.ToggleSwitch
import com.gardafen.members.sdk.views.YesNoFieldView
import form.ViewIds
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.App
import widgets.ActionButton

@RunWith(RobolectricTestRunner::class)
class CellDelegatesTest {
    private fun talkBack(on: Boolean) = App.talkBack(on)

    @After
    fun off() = talkBack(false)

    private fun node(view: View) =
        AccessibilityNodeInfoCompat.obtain().also { ViewCompat.getAccessibilityDelegate(view)!!.onInitializeAccessibilityNodeInfo(view, it) }

    @Test
    fun switchCellAndYesNoRowsSpeakLabelStateAndHint() {
        val activity = App.start()
        talkBack(true)
        val cell = SwitchCellView(activity, FormField(JSONObject("""{"name":"wifi","accessibilityLabel":"Wi-Fi","text":""}"""), null))
        // The toggle is found by its shared id and checked directly, so the description reads the
        // selected state without any click.
        cell.findViewById<ToggleSwitch>(ViewIds.switchId).isChecked = true
        val info = node(cell)
        assertEquals("Wi-Fi. selected.", info.contentDescription)
        assertEquals("switch. Double tap to activate..", info.hintText)
        assertEquals("android.widget.Button", info.className)

        val yesNo = YesNoFieldView(activity, FormField(JSONObject("""{"name":"smoker","accessibilityLabel":"Smoker","text":"Yes"}"""), null))
        // The yes/no row's hint has no role word in front, only the activate phrase.
        assertEquals("Double tap to activate..", node(yesNo).hintText)
    }

    @Test
    fun familyHistoryRowAddsTheSwipeForDetailsHint() {
        val activity = App.start()
        talkBack(true)
        val screen = App.show(activity, "FieldViews1")
        val history = screen.fieldViews["condition_ids"]!!
        val info = node(history)
        // The family history row appends a swipe-right hint after the checkbox role and reports
        // itself with the CheckBox class.
        assertEquals("checkbox. Double tap to activate. Swipe right for details..", info.hintText)
        assertEquals("android.widget.CheckBox", info.className)
    }

    @Test
    fun aTickedCellSaysItsTitle() {
        val activity = App.start()
        talkBack(true)
        val box = App.show(activity, "FieldViews1").fieldViews["smoker_ids"] as CheckboxFieldView
        // Clicking the icon ticks the box; the result is checked on the last announcement event
        // rather than on the node.
        box.icon.performClick()
        val manager = shadowOf(activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        // Robolectric's shadow manager keeps every event sent; the text list's toString gives the
        // bracketed form.
        assertEquals("[Smoker checked]", manager.sentAccessibilityEvents.last { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.text.toString())
    }

    @Test
    fun aFamilyHistoryRemoveButtonSaysWhatItRemoves() {
        val activity = App.start()
        talkBack(true)
        val history = App.show(activity, "FieldViews1").fieldViews["condition_ids"]!!
        // The first visible ActionButton inside the row is taken, skipping any hidden ones.
        val remove = App.views(history, ActionButton::class.java).first { it.visibility == View.VISIBLE }
        // This row's title is empty, so the comma and period stay in place around nothing before
        // the value.
        assertEquals("Remove, . Value asthma.", node(remove).contentDescription)
    }

    @Test
    fun aRetryButtonSpeaksItsTitleAsAButton() {
        val activity = App.start()
        talkBack(true)
        val button = App.show(activity, "AllergyEntry").fieldViews["addButton"]!!
        val info = node(button)
        assertEquals("Add allergy.", info.contentDescription)
        assertEquals("button. Double tap to activate.", info.hintText)
        assertEquals("android.widget.Button", info.className)
    }
}
