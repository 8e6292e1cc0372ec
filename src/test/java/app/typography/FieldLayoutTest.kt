/*
 * Exercises FieldLayout, the view that holds a form's child fields, both as built from the served
 * screen "Containers" and as a bare layout filled with fake children. The first test checks how
 * values flow between the layout and its children by field name, and how onConfirm and onDismiss
 * set the visibility of children. The second checks collapsible cards: a header followed by rows
 * that start hidden, a click that reveals them and turns the header's carrot icon, and a card
 * configured to start open. The third checks how TextStyleApplier turns a LayoutInfo's font size,
 * size cap and alignment into a TextView's size and gravity.
 */
package app.typography

import android.content.Context
import android.view.View
import app.ui.FieldView
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.App

@RunWith(RobolectricTestRunner::class)
class FieldLayoutTest {
    private class Child(context: Context, name: String) : View(context), FieldView {
        override val field = FormField().also { it.name = name }
        var value: Any? = null
        override fun getFieldValue() = value
        override fun setFieldValue(value: Any) { this.value = value }
        override fun getBottomMargin() = 0
    }

    @Test
    fun containerRendersItsFieldsAndPassesValuesByName() {
        val activity = App.start()
        activity.navigator.openScreen(false, false, "Containers")
        val screen = activity.navigator.controller.formScreen
        val box = screen.fields[0].view as FieldLayout
        assertEquals(2, box.childCount)
        assertTrue(screen.fields[1].view is FieldLayout)
        // Even though the screen logs that setting a container layout failed, fields[1] is still
        // built as a FieldLayout rather than being dropped.
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("setContainerLayout error") })

        val layout = FieldLayout(activity, FormField(JSONObject("""{"name":"c"}"""), null))
        val a = Child(activity, "a")
        val b = Child(activity, "b").also { it.value = "kept" }
        layout.addView(a)
        layout.addView(b)
        // Only non-null child values are collected, keyed by field name, so "a", still null, is
        // left out of the map.
        assertEquals(mapOf("b" to "kept"), layout.getFieldValue())
        // A map writes only to the children whose names it contains, so b keeps "kept"; the plain
        // string on the next line is not a map and changes nothing.
        layout.setFieldValue(hashMapOf("a" to "x"))
        layout.setFieldValue("not a map")
        assertEquals("x", a.value)
        assertEquals("kept", b.value)
        b.value = null
        a.value = null
        // Once every child's value is null, the layout reports null rather than an empty map.
        assertNull(layout.getFieldValue())

        layout.onConfirm()
        // Only the children from index 2 on are checked, and the test expects exactly two of them;
        // onConfirm makes them visible and onDismiss hides them again.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), (2 until layout.childCount).map { layout.getChildAt(it).visibility })
        layout.onDismiss()
        assertEquals(listOf(View.GONE, View.GONE), (2 until layout.childCount).map { layout.getChildAt(it).visibility })
    }

    @Test
    fun cardRowsCollapseUnderTheirHeader() {
        val activity = App.start()
        activity.navigator.openScreen(false, false, "Containers")
        val card = activity.navigator.controller.formScreen.fields[2].view as android.view.ViewGroup
        // Child 0 is the header and children 1 and 2 are rows; the rows start hidden until the
        // header is clicked.
        assertEquals(3, card.childCount)
        val header = card.getChildAt(0)
        val carrot = header.findViewById<View>(form.ViewIds.carrotIconImageView)
        assertEquals(View.VISIBLE, carrot.visibility)
        assertEquals(listOf(View.GONE, View.GONE), listOf(card.getChildAt(1).visibility, card.getChildAt(2).visibility))
        header.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(card.getChildAt(1).visibility, card.getChildAt(2).visibility))
        // After opening, the carrot is turned 180 degrees.
        assertEquals(180f, carrot.rotation)
        // A card with the not-collapsed option starts open, its carrot turned to match.
        val open = activity.navigator.controller.formScreen.fields[4].view as android.view.ViewGroup
        assertEquals(View.VISIBLE, open.getChildAt(1).visibility)
        assertEquals(180f, open.getChildAt(0).findViewById<View>(form.ViewIds.carrotIconImageView).rotation)
        val subtitle = card.getChildAt(2).findViewById<android.widget.TextView>(form.ViewIds.subtitleTdTextView)
        // The subtitle's gravity is masked with START, so the check passes whatever vertical
        // gravity is also set.
        assertEquals(android.view.Gravity.START, subtitle.gravity and android.view.Gravity.START)
        // A field that names a far-off time to turn on stays off.
        assertTrue(!activity.navigator.controller.formScreen.fields[3].view.isEnabled)
    }

    @Test
    fun textStyleFollowsTheLayout() {
        val activity = App.start()
        val label = android.widget.TextView(activity)
        val metrics = activity.resources.displayMetrics
        // The display metrics are changed globally, so the original values are saved here and
        // restored straight after the call that reads them.
        val (density, scaled) = metrics.density to metrics.scaledDensity
        metrics.density = 2f
        metrics.scaledDensity = 3f
        TextStyleApplier.applyTo(label, com.gardafen.members.sdk.data.LayoutInfo(fontSize = 16f, fontSizeMax = 20f, textAlign = TextAlign.CENTER))
        metrics.density = density
        metrics.scaledDensity = scaled
        // 40 equals the cap fontSizeMax 20 times density 2. That is below the 48 that fontSize 16
        // times scaledDensity 3 would give, so the cap is what sets the size.
        assertEquals(40f, label.textSize)
        assertEquals(android.view.Gravity.CENTER, label.gravity)
        val plain = View(activity)
        TextStyleApplier.applyTo(plain, com.gardafen.members.sdk.data.LayoutInfo(fontSize = 16f))
        // A view that is not a TextView is accepted without error and keeps its visibility.
        assertEquals(View.VISIBLE, plain.visibility)
    }
}
