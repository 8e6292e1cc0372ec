/*
 * Takes the first Spanned title from the "condition_ids" checkbox row and applies its TypefaceSpan
 * to hand-made paints. This checks that drawing replaces the paint's typeface with the default
 * font. When the requested style is italic but the new typeface lacks it, the span adds a slant.
 * Measuring a paint that asks for no style leaves it without any slant.
 */
package app.ui

import android.graphics.Typeface
import android.text.Spanned
import android.text.TextPaint
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.App

/** A checkbox row's title on the served screen "FieldViews1" is drawn through its TypefaceSpan. */
@RunWith(RobolectricTestRunner::class)
class TypefaceSpanTest {
    @Test
    fun aTitlesSpanSetsItsTypefaceAndImitatesTheSlantItLacks() {
        val activity = App.start()
        val screen = App.show(activity, "FieldViews1")
        // Only titles that are Spanned carry a span, so the first such text among the row's
        // TextViews is used.
        val title = App.views(screen.fieldViews["condition_ids"]!!, TextView::class.java).map { it.text }.first { it is Spanned } as Spanned
        val span = title.getSpans(0, title.length, TypefaceSpan::class.java)[0]
        // Robolectric keeps no fake-bold flag on a Paint, so the italic half of the rule is what shows.
        val slanted = TextPaint().apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC) }
        span.updateDrawState(slanted)
        assertSame(FontProvider.defaultFont().typeface, slanted.typeface)
        // The missing italic is imitated with a text skew of -0.25.
        assertEquals(-0.25f, slanted.textSkewX, 0f)
        val upright = TextPaint()
        span.updateMeasureState(upright)
        assertEquals(0f, upright.textSkewX, 0f)
    }
}
