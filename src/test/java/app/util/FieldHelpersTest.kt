/*
 * Covers extension helpers around forms: action event states on FormField, removal of
 * delete-on-back-pressed views from FormScreen, conversion of dp sizes and margins to pixels, and
 * status dialog options read from FieldStatus. It also checks file size text, attachment icons,
 * and JSON helpers for merging, copying, filtering and parsing field lists. Most tests build
 * objects straight from JSON strings through the field helper. One test shows a real status dialog
 * and advances the main looper to watch it dismiss itself.
 */
package app.util

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.typography.Dimension
import app.typography.DimensionUnit
import android.widget.ImageView
import com.gardafen.members.sdk.data.Attachment
import com.gardafen.members.sdk.data.FieldStatus
import com.gardafen.members.sdk.data.FormField
import form.DrawableRes
import org.robolectric.Shadows.shadowOf
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.FieldPadding
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import units.DensityUtils

@RunWith(RobolectricTestRunner::class)
class FieldHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Fields are built without a parent, the second argument being null.
     */
    private fun field(json: String) = FormField(JSONObject(json), null)

    @Test
    fun actionEventStatesAreReadFromTheLabelsOnceAndCanBeReplaced() {
        val f = field("""{"name":"a","data":{"labels":{"actionEventStatesTags":"a|b",
            "actionEventStates":[1,{"event":"onClick"},{"event":"unknown"}]}}}""")
        // The tags label is split on the pipe character.
        assertEquals(listOf("a", "b"), f.getActionEventStatesTags())
        // Of the three entries only one is kept; the number and the unknown event are left out,
        // leaving the onClick entry.
        assertEquals(1, f.getActionEventStates()!!.size)
        assertTrue(f.hasOnClickEvent())
        f.setActionEventStates(JSONArray())
        // Setting an empty array makes the getter return null, and hasOnClickEvent turns false.
        assertNull(f.getActionEventStates())
        assertFalse(f.hasOnClickEvent())
        f.resetActionEventStates()
        // Reset reads the states from the labels again, so the onClick event returns.
        assertTrue(f.hasOnClickEvent())
    }

    @Test
    fun screenDropsItsDeleteOnBackPressedViews() {
        val screen = FormScreen(JSONObject("""{"name":"s","data":{"screen_data":{"k":1}},
            "fields":[{"name":"x","params":["TDFieldOptionDeleteOnBackPressed"]},{"name":"y"}]}"""))
        val parent = FrameLayout(context)
        screen.fields.forEach { it.view = View(context).also(parent::addView) }
        assertTrue(screen.hasDeleteOnBackPressedView())
        // Only field x carries the TDFieldOptionDeleteOnBackPressed param, so its view is removed
        // from the parent and cleared on the field, and y's view stays.
        screen.removeDeleteOnBackPressedViews()
        assertFalse(screen.hasDeleteOnBackPressedView())
        assertEquals(1, parent.childCount)
        assertNull(screen.fields[0].view)
        assertEquals(1, screen.getScreenData()!!.getInt("k"))
        assertEquals("y", screen.findField("y", false)!!.name)
    }

    @Test
    fun dpSizesAndMarginsBecomePixels() {
        assertEquals(DensityUtils.dpToPx(10), Dimension(DimensionUnit.DP, 10).toPixelSize())
        // A percent size has no fixed pixel value, so it gives null.
        assertNull(Dimension(DimensionUnit.PERCENT, 10).toPixelSize())
        val params = ViewGroup.MarginLayoutParams(0, 0)
        // Each side of the padding is converted from dp and becomes the matching margin.
        params.applyMarginPadding(FieldPadding().apply { left = 1; top = 2; right = 3; bottom = 4 })
        assertEquals(listOf(1, 2, 3, 4).map { DensityUtils.dpToPx(it) },
            listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun statusDialogOptionsReadPositiveDurationsAndNonBlockingFlags() {
        fun status(json: String) = FieldStatus(JSONObject(json), null)
        assertEquals(3000L, status("""{"data":{"autoDismissDuration":3000}}""").parseAutoDismissDuration())
        // A zero duration, or one that is not a number, gives null rather than a value.
        assertNull(status("""{"data":{"autoDismissDuration":0}}""").parseAutoDismissDuration())
        assertNull(status("""{"data":{"autoDismissDuration":"abc"}}""").parseAutoDismissDuration())
        assertTrue(status("""{"data":{"isNonBlocking":true}}""").isNonBlocking())
        // The "dialog-stickersheet" background style makes a status non-blocking even without the
        // isNonBlocking flag.
        assertTrue(status("""{"layout":{"backgroundStyle":"dialog-stickersheet"}}""").isNonBlocking())
        assertFalse(status("{}").isNonBlocking())
    }

    @Test
    fun aStatusDialogWithADurationGoesByItselfAndANonBlockingOneLeavesTheScreenUsable() {
        val activity = testing.App.start()
        val status = FieldStatus(JSONObject("""{"name":"saved","data":{"autoDismissDuration":3000,"isNonBlocking":true},
            "fields":[{"name":"note","type":"TDTextView","title":"Saved"}]}"""), null)
        val dialog = activity.showFormDialog(activity.navigator.controller, status)
        val flags = dialog.window!!.attributes.flags
        // A non-blocking dialog lets touches reach the window behind it and does not dim it.
        assertTrue(flags and android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL != 0)
        assertEquals(0, flags and android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // At 2900 ms the dialog is still shown; 100 ms more reaches the 3000 ms duration and it
        // has closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900))
        assertTrue(dialog.isShowing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun attachmentIconsAndSizes() {
        assertEquals("500 byte", formatFileSize(500))
        assertEquals("1 KB", formatFileSize(1500))
        assertEquals("2.0 MB", formatFileSize(3000000))
        assertEquals(1, field("""{"data":{"labels":{"attachment":{"name":"a"}}}}""").getAttachments()!!.length())
        val icon = ImageView(context)
        // The type "PDF" in upper case still selects the PDF icon, while an unknown type such as
        // "exe" falls back to the default icon.
        icon.setAttachmentIcon(Attachment("a", "PDF"))
        assertEquals(DrawableRes.PDF, shadowOf(icon.drawable).createdFromResId)
        icon.setAttachmentIcon(Attachment("a", "exe"))
        assertEquals(DrawableRes.DEFAULT, shadowOf(icon.drawable).createdFromResId)
        // containsRange is an infix check that the right range lies inside the left one.
        assertTrue((1..10) containsRange (2..5))
    }

    @Test
    fun jsonHelpersMergeCopyAndParseFields() {
        val target = JSONObject("""{"a":{"x":1},"l":[1]}""")
        // Nested objects are merged key by key, arrays are concatenated, and keys found only in
        // the source are added.
        assertEquals("""{"a":{"x":1,"y":2},"l":[1,2],"b":3}""",
            target.deepMerge(JSONObject("""{"a":{"y":2},"l":[2],"b":3}""")).toString())
        val other = JSONObject("""{"k":null,"n":1}""")
        // A null in the source does not overwrite an existing value.
        assertEquals("""{"k":"keep","n":1}""", JSONObject("""{"k":"keep"}""").apply { putAllNonNull(other) }.toString())
        // putIfAbsent keeps the existing object and returns the receiver, so v is still 1.
        assertEquals(1, JSONObject("""{"p":{"v":1}}""").putIfAbsent("p", JSONObject()).getJSONObject("p").getInt("v"))
        assertEquals("""{"n":1}""", other.filter { json, key -> !json.isNull(key) }.toString())
        val appended = JSONArray()
        // Any exception from the call is discarded, so only the resulting length is checked: a
        // single entry.
        runCatching { appended.appendObjects(JSONArray("""[{"a":1},2,{"b":3}]""")) }
        assertEquals(1, appended.length())
        val screen = FormScreen(JSONObject("""{"name":"s"}"""))
        // The non-object entry 7 is skipped, and every parsed field is linked to the given screen.
        val fields = JSONArray("""[{"name":"f1"},7,{"name":"f2"}]""").parseFieldList(false, screen)
        assertEquals(listOf("f1", "f2"), fields.map { it.name })
        assertTrue(fields.all { it.screen === screen })
    }
}
