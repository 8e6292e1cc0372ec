/*
 * Checks the spoken text that FormLabelAccessibility and RemoveButtonAccessibility put on an
 * accessibility node, with the screen reader switched on through the test helper before each node
 * is built. Each test starts the activity and builds a FormField from inline JSON. It then calls
 * the delegate's onInitializeAccessibilityNodeInfo directly on a fresh
 * AccessibilityNodeInfoCompat, instead of going through the view.
 */
package accessibility

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.App

@RunWith(RobolectricTestRunner::class)
class LabelDelegateTest {
    private fun talkBack(on: Boolean) = App.talkBack(on)

    /**
     * The reader switch goes off after every test, since JUnit runs this even when an assertion
     * fails, so it cannot stay on for later tests.
     */
    @After
    fun off() = talkBack(false)

    @Test
    fun faxLabelReadsAsAButtonWithItsNumberKind() {
        val activity = App.start()
        talkBack(true)
        // The fax option param and the screen action together should give a description with the
        // number kind first, a newline, then the field name, and a button hint.
        val fax = FormField(JSONObject("""{"name":"fax","params":["TDFieldOptionLabelFax"],"action":{"type":"screen","value":"x"}}"""), null)
        val view = android.view.View(activity)
        val info = AccessibilityNodeInfoCompat.obtain().also { FormLabelAccessibility(view, fax, null).onInitializeAccessibilityNodeInfo(view, it) }
        assertEquals("Fax number\n, fax.", info.contentDescription)
        assertEquals("button. Double tap to activate.", info.hintText)
        // A field with links gets the long-press links hint in place of the double-tap one; the
        // two links match the two words of its title.
        val links = FormField(JSONObject("""{"name":"l","title":"a b","links":[{"string":"a","url":"http://a"},{"string":"b","url":"http://b"}]}"""), null)
        val linked = AccessibilityNodeInfoCompat.obtain().also { FormLabelAccessibility(view, links, null).onInitializeAccessibilityNodeInfo(view, it) }
        assertEquals("Double tap and hold for links menu.", linked.hintText)
    }

    @Test
    fun removeButtonNamesTheRowItRemoves() {
        val activity = App.start()
        talkBack(true)
        val field = FormField(JSONObject("""{"name":"allergy","type":"TdFormField","title":"Allergy","text":"Peanut"}"""), null)
        // The expected description is built from the row's own title and getText, so the assertion
        // does not depend on how TdFormField shows "Allergy" and "Peanut".
        val row = com.gardafen.members.sdk.views.TdFormField(activity, null, field)
        val button = widgets.ActionButton(activity, field)
        val info = AccessibilityNodeInfoCompat.obtain().also { RemoveButtonAccessibility(button, row, "Remove", field).onInitializeAccessibilityNodeInfo(button, it) }
        assertEquals("Remove, ${row.title}. Value ${row.getText()}.", info.contentDescription)
        assertEquals("button. Double tap to activate.", info.hintText)
    }
}
