/*
 * Unit-tests the base accessibility delegates on a plain View, without starting an activity. The
 * resolver r formats each key with its args, so the spoken text is the unlocalized string itself.
 * The view stores the last text given to announceForAccessibility in said. node() runs a
 * delegate's onInitializeAccessibilityNodeInfo on a fresh node, so each test reads only what that
 * delegate writes.
 */
package app.accessibility

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import strings.StringResolver

@RunWith(RobolectricTestRunner::class)
class AccessibilityDelegatesTest {
    private val r = StringResolver { key, args -> String.format(key, *args) }
    private val context = RuntimeEnvironment.getApplication()
    private var said: CharSequence? = null
    private val view = object : View(context) {
        override fun announceForAccessibility(text: CharSequence?) { said = text }
    }

    private fun node(delegate: androidx.core.view.AccessibilityDelegateCompat) =
        AccessibilityNodeInfoCompat.obtain().also { delegate.onInitializeAccessibilityNodeInfo(view, it) }

    /**
     * Labelled supplies fixed label parts and a fixed on-state lambda, so each case chooses which
     * parts exist and whether the reader counts as on.
     */
    private class Labelled(v: View, r: StringResolver, on: Boolean, val raw: String?, val qualifier: String?, val description: String?) :
        AccessibilityTextDelegate<View>(v, r, { on }) {
        override fun getRawLabel() = raw
        override fun getLabelQualifier() = qualifier
        override fun getDescriptionText() = description
    }

    @Test
    fun textBuilderJoinsPartsAndKeepsNodeWhenTalkBackIsOff() {
        // Label and description are joined as separate sentences, while a qualifier follows the
        // label after a comma; with no parts at all, the description stays null.
        assertEquals("Save. Button.", node(Labelled(view, r, true, "Save", null, "Button")).contentDescription)
        assertEquals("Save, selected.", node(Labelled(view, r, true, "Save", "selected", null)).contentDescription)
        assertNull(node(Labelled(view, r, true, null, null, null)).contentDescription)
        val off = Labelled(view, r, false, "Save", null, null)
        // With the switch off the delegate writes no text, yet listeners still run, so the
        // listener's "kept" survives.
        off.addInfoListener { _, info -> info.contentDescription = "kept" }
        assertEquals("kept", node(off).contentDescription)
    }

    @Test
    fun listenersRunInOrderOncePerRegistration() {
        val delegate = BaseAccessibilityDelegate()
        val calls = ArrayList<String>()
        val first: (View, AccessibilityNodeInfoCompat) -> Unit = { _, _ -> calls.add("a") }
        delegate.addInfoListener(first)
        delegate.addInfoListener { _, _ -> calls.add("b") }
        // Adding the same listener twice keeps both entries, and listeners run in the order they
        // were added.
        delegate.addInfoListener(first)
        node(delegate)
        assertEquals(listOf("a", "b", "a"), calls)
    }

    @Test
    fun buttonDelegateReadsAsButtonAndAnnouncesTitleChanges() {
        val delegate = ButtonDelegate.create(view, r, "Save", "Saves form") { true }!!
        val info = node(delegate)
        assertEquals("android.widget.Button", info.className)
        assertEquals("Save. Saves form.", info.contentDescription)
        assertEquals("Double tap to activate.", info.hintText)
        // A new title is announced as the new description with the hint appended directly after
        // it, with no space between.
        delegate.unlocalizedTitle = "Send"
        assertEquals("Send. Saves form.Double tap to activate.", said.toString())
    }

    @Test
    fun chainedDelegateWrapsButtonDelegateAndRunsListenerAfterIt() {
        val button = ButtonDelegate.createWithTitle(view, r, "Save") { true }!!
        // Nothing is found before a chained delegate has been installed on the view.
        assertNull(ChainedAccessibilityDelegate.findButtonDelegate(view))
        var seen: CharSequence? = null
        // The chained delegate lets findButtonDelegate reach the wrapped ButtonDelegate, and its
        // listener sees the text the button has already written.
        ViewCompat.setAccessibilityDelegate(view, ChainedAccessibilityDelegate(button, null) { _, info -> seen = info.contentDescription })
        assertSame(button, ChainedAccessibilityDelegate.findButtonDelegate(view))
        node(ViewCompat.getAccessibilityDelegate(view)!!)
        assertEquals("Save.", seen)
    }

    @Test
    fun announcementDelegateHasDescriptionOnlyAndAnnouncesItsChanges() {
        val delegate = AnnouncementDelegate.create(view, r, "Loading") { true }
        val info = node(delegate)
        assertEquals("android.widget.Button", info.className)
        assertEquals("Loading.", info.contentDescription)
        // Unlike ButtonDelegate, this delegate sets no hint.
        assertNull(info.hintText)
        delegate.unlocalizedAnnouncement = "Loaded"
        assertEquals("Loaded.", said.toString())
    }
}
