/*
 * Checks the accessibility delegates of the form views under Robolectric. Each test builds a node
 * the way a delegate reports it and asserts the spoken description, hint, class name and heading
 * flag. Before each test, the SDK gets the test application as its context, a base helper if it
 * has none, and analytics turned off, and the shadow accessibility manager reports the service and
 * touch exploration as on; after each test, both are off again. Tests that need an activity start
 * the app and then switch accessibility on again before building their views.
 */
package accessibility

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.CheckboxFieldView
import com.gardafen.members.sdk.BaseSdkHelper
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FieldAccessibilityTest {
    /**
     * The Robolectric application, used for plain views and for the system accessibility service.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun talkBackOn() {
        GardafenSdk.appContext = context
        // A base helper is created only once and kept across tests.
        if (GardafenSdk.baseHelper == null) GardafenSdk.baseHelper = BaseSdkHelper()
        GardafenSdk.isAnalyticsReady = false
        val manager = shadowOf(context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
    }

    @After
    fun talkBackOff() {
        val manager = shadowOf(context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        manager.setEnabled(false)
        manager.setTouchExplorationEnabled(false)
    }

    /**
     * Runs the given delegate on a fresh node, so a delegate can be tested without being installed
     * on the view.
     */
    private fun node(view: View, delegate: androidx.core.view.AccessibilityDelegateCompat) =
        AccessibilityNodeInfoCompat.obtain().also { delegate.onInitializeAccessibilityNodeInfo(view, it) }

    @Test
    fun fieldDelegateSpeaksTheNameAndMarksActionsAndHeadings() {
        val view = View(context)
        // A plain field is described by its name with a full stop and is not a heading.
        val plain = node(view, FieldAccessibility(view, FormField(JSONObject("""{"name":"zip"}"""), null)))
        assertEquals("zip.", plain.contentDescription)
        assertFalse(plain.isHeading)
        // An action makes the node a button, and the heading option marks it as a heading.
        val field = FormField(JSONObject("""{"name":"go","action":{"type":"screen","value":"home"},"params":["TDFieldOptionHeading"]}"""), null)
        val rich = node(view, FieldAccessibility(view, field))
        assertEquals("android.widget.Button", rich.className)
        assertTrue(rich.isHeading)
    }

    @Test
    fun textViewSpeaksOnlyWhenClickable() {
        val text = TextView(context).apply { setText("Edit") }
        // Without a click listener, the text view gets no description.
        assertNull(node(text, TextViewAccessibility(text)).contentDescription)
        text.setOnClickListener { }
        val info = node(text, TextViewAccessibility(text))
        assertEquals("Edit.", info.contentDescription)
        // Once it is clickable, the text is read with a button hint.
        assertEquals("button. Double tap to activate..", info.hintText)
    }

    @Test
    fun switchAndCheckboxViewsSpeakTheirState() {
        // The switch's installed delegate reads only its checked state, as selected or not
        // selected.
        val toggle = com.gardafen.members.sdk.views.ToggleSwitch(context)
        toggle.isChecked = true
        val on = node(toggle, ViewCompat.getAccessibilityDelegate(toggle)!!)
        assertEquals("selected.", on.contentDescription)
        assertEquals("switch. Double tap to toggle.", on.hintText)
        toggle.isChecked = false
        assertEquals("not selected.", node(toggle, ViewCompat.getAccessibilityDelegate(toggle)!!).contentDescription)

        val activity = testing.App.start()
        talkBackOn()
        // A checkbox field reads its label followed by its state and reports the CheckBox class.
        val box = CheckboxFieldView(activity, FormField(JSONObject("""{"name":"ok","type":"cellWithCheck","title":"I agree","text":"","accessibilityLabel":"I agree"}"""), null))
        val info = node(box, ViewCompat.getAccessibilityDelegate(box)!!)
        assertEquals("I agree. not selected.", info.contentDescription)
        assertEquals("checkbox. Double tap to activate..", info.hintText)
        assertEquals("android.widget.CheckBox", info.className)
    }

    @Test
    fun buttonAndDropDownDelegatesSpeakLabelAndState() {
        val button = com.gardafen.members.sdk.views.RetryButton(context)
        // The call option puts a call phrase and a line break before the label.
        val call = FormField(JSONObject("""{"name":"b","params":["TDFieldOptionButtonCall"],"accessibilityLabel":"Help"}"""), null)
        val info = node(button, ButtonAccessibility(button, call, TextView(context)))
        assertEquals("Call number \n Help.", info.contentDescription)
        assertEquals("button. Double tap to activate.", info.hintText)
        val alert = FormField(JSONObject("""{"name":"b","accessibilityLabel":"Help","action":{"type":"alert"}}"""), null)
        // An alert action gives a dimmed hint instead of the activate gesture.
        assertEquals("button. Dimmed.", node(button, ButtonAccessibility(button, alert, TextView(context))).hintText)

        val activity = testing.App.start()
        talkBackOn()
        val state = FormField(JSONObject("""{"name":"st","accessibilityLabel":"State","text":"Pick"}"""), null)
        val dropDown = com.gardafen.members.sdk.views.DropDownView(activity, state, listOf("CA", "NY"))
        dropDown.text = "CA"
        // The drop-down reads its label, the field's text and the chosen value.
        assertEquals("Dropdown State, Pick. Value CA.", node(dropDown, ViewCompat.getAccessibilityDelegate(dropDown)!!).contentDescription)
    }

    @Test
    fun textBoxReadsMaskedLengthBlankOrSearchState() {
        val activity = testing.App.start()
        talkBackOn()
        val pin = FormField(JSONObject("""{"name":"pin","type":"TdFormField","params":["TDFieldOptionPassword"]}"""), null)
        val input = com.gardafen.members.sdk.views.FormInputView(activity)
        // The delegate is built by hand from a form field view, the input and the field, and is
        // then run against the input.
        val box = TextBoxAccessibility(com.gardafen.members.sdk.views.TdFormField(activity, null, pin), input, pin)
        // An empty password input is read as blank; with text, it gives only the length, six for
        // "secret", and not the text itself.
        assertEquals("pin. Blank.", node(input, box).contentDescription)
        input.setText("secret")
        val info = node(input, box)
        assertEquals("pin. Text masked. Value: 6 characters.", info.contentDescription)
        assertEquals("Input box.", info.hintText)
        val search = FormField(JSONObject("""{"name":"q","params":["TDFieldOptionSearch"]}"""), null)
        val searchBox = TextBoxAccessibility(com.gardafen.members.sdk.views.TdFormField(activity, null, search), input, search)
        // The search option changes the hint to an autocomplete input box.
        assertEquals("Autocomplete input box.", node(input, searchBox).hintText)
    }

    @Test
    fun formFieldReadsItsInputStateAndPrefix() {
        val activity = testing.App.start()
        talkBackOn()
        val field = FormField(JSONObject("""{"name":"zip","type":"TdFormField"}"""), null)
        val view = com.gardafen.members.sdk.views.TdFormField(activity, null, field)
        // The cast fails the test if the field view has a delegate of any other type.
        val delegate = ViewCompat.getAccessibilityDelegate(view) as InputFieldAccessibility
        val info = node(view, delegate)
        assertEquals("field. Swipe right for input..", info.hintText)
        // A value set on the delegate is read right after the field name.
        delegate.setValue("2")
        assertTrue(node(view, delegate).contentDescription.toString().startsWith("zip. 2."))
        view.getErrorView().visibility = View.VISIBLE
        // A visible error view adds an invalid-entry phrase to the description.
        assertTrue(node(view, delegate).contentDescription.toString().contains("Invalid entry."))
    }

    @Test
    fun menuItemAndLinkLabelDelegates() {
        val activity = testing.App.start()
        talkBackOn()
        val menu = com.gardafen.members.sdk.views.MenuButtonView(activity,
            FormField(JSONObject("""{"name":"m","title":"Home","params":["TDFieldOptionNewMessageIndicator"]}"""), null))
        // The indicator's description is read inside the hint, before the gesture.
        menu.newMessageIndicator.contentDescription = "3 new"
        val item = node(menu, ViewCompat.getAccessibilityDelegate(menu)!!)
        assertEquals("Home button..", item.contentDescription)
        assertTrue(item.hintText.toString().contains("3 new Double tap to"))

        // Each of the label's two links names a substring of its text; the delegate keeps the
        // plain text as the description and hints at a long-press links menu.
        val terms = FormField(JSONObject("""{"name":"t","title":"Read terms","params":["TDFieldOptionHTML"],
            "links":[{"string":"terms","url":"http://a"},{"string":"Read","url":"http://b"}]}"""), null)
        val label = com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView(activity, terms)
        label.text = "Read terms"
        // The delegate is installed explicitly from the field before the node is read.
        label.setFormTextLabelAccessibilityDelegate(terms)
        val info = node(label, ViewCompat.getAccessibilityDelegate(label)!!)
        assertEquals("Read terms.", info.contentDescription)
        assertEquals("Double tap and hold for links menu.", info.hintText)
    }
}
