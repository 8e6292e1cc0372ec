package accessibility2

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField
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
import testing.App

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
        cell.findViewById<ToggleSwitch>(ViewIds.switchId).isChecked = true
        val info = node(cell)
        assertEquals("Wi-Fi. selected.", info.contentDescription)
        assertEquals("switch. Double tap to activate..", info.hintText)
        assertEquals("android.widget.Button", info.className)

        val yesNo = YesNoFieldView(activity, FormField(JSONObject("""{"name":"smoker","accessibilityLabel":"Smoker","text":"Yes"}"""), null))
        assertEquals("Double tap to activate..", node(yesNo).hintText)
    }

    @Test
    fun familyHistoryRowAddsTheSwipeForDetailsHint() {
        val activity = App.start()
        talkBack(true)
        val screen = App.show(activity, "FieldViews1")
        val history = screen.fieldViews["condition_ids"]!!
        val info = node(history)
        assertEquals("checkbox. Double tap to activate. Swipe right for details..", info.hintText)
        assertEquals("android.widget.CheckBox", info.className)
    }
}
