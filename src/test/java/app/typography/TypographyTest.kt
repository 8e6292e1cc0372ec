/*
 * Checks how text styles and layout enums are parsed from JSON. TextTypography can be read either
 * from a raw style object or from a field's parsed layout. Style parsing returns null whenever the
 * font or size is missing or unknown. The enum lookups use exact strings, except Transition, whose
 * lookup also matches a capitalised name.
 */
package app.typography

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.LayoutInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypographyTest {
    @Test
    fun stylesParseFromJsonAndFromTheFieldLayout() {
        assertEquals(TextTypography(FontFamily.EFFRA_MEDIUM, 18.5f, null),
            TextTypography.fromJson(JSONObject("""{"font":"effra-medium","text_size":18.5}""")))
        assertNull(TextTypography.fromJson(JSONObject("""{"font":"effra-medium"}""")))
        assertNull(TextTypography.fromJson(JSONObject("""{"font":"comic","text_size":12}""")))
        val field = FormField(JSONObject("""{"name":"a","layout":{"font":"effra-bold","fontSize":20,"lineHeight":23.5,"textAlign":"center"}}"""), null)
        // The layout's lineHeight of 23.5 becomes 24 in the parsed style.
        assertEquals(TextTypography(FontFamily.EFFRA_BOLD, 20f, 24), TextTypography.fromData(field.layout))
        assertEquals(TextAlign.CENTER, field.layout!!.textAlign)
        assertTrue(FontFamily.matches(field))
        // A layout with a font but no fontSize yields no style.
        assertNull(TextTypography.fromData(LayoutInfo(font = FontFamily.EFFRA_BOLD)))
        assertEquals(LabelTextStyles.captionMedium, LabelTextStyles.captionMediumAlt)
    }

    @Test
    fun layoutEnumsMatchTheirExactStrings() {
        assertEquals(Direction.LEFT, Direction.fromValue("left"))
        // Direction lookup is case-sensitive: "Left" does not match.
        assertNull(Direction.fromValue("Left"))
        assertEquals(ShapeStyle.DIALOG_STICKERSHEET, ShapeStyle.fromValue("dialog-stickersheet"))
        // Unlike Direction, Transition accepts "Slide" even though its stored string is "slide".
        assertEquals(Transition.SLIDE, Transition.fromValue("Slide"))
        assertEquals("slide", Transition.SLIDE.string)
        // A trailing percent sign selects the PERCENT unit, and the number before it becomes the
        // value.
        assertEquals(Dimension(DimensionUnit.PERCENT, 50), Dimension.parse("50%"))
    }
}
