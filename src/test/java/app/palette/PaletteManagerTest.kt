/*
 * Checks that PaletteManager loads palettes with a screen and from settings, finds them by id, and
 * falls back to Palette.DEFAULT. Opening "Containers" loads its palettes, so p1 resolves as the
 * header palette while the footer gets the default. An unknown id logs a message and also returns
 * the default.
 */
package app.palette

import com.gardafen.members.sdk.data.FormField
import datasource.PaletteDataSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.App
import theme.Palette

@RunWith(RobolectricTestRunner::class)
class PaletteManagerTest {
    @Test
    fun screenPalettesLoadWithTheScreenAndResolveByPanel() {
        val activity = App.start()
        activity.navigator.openScreen(false, false, "Containers")
        val screen = activity.navigator.controller.formScreen
        val p1 = PaletteManager.getPalette("p1")
        assertEquals(mapOf("background" to "#FFEEEEEE"), p1.properties)
        assertSame(p1, PaletteManager.getHeaderPalette(screen))
        assertSame(Palette.DEFAULT, PaletteManager.getFooterPalette(screen))
        assertSame(Palette.DEFAULT, PaletteManager.getPalette("zz"))
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("No palette found with id=[zz]") })
        // A field finds its palette through data.paletteInfo.paletteId.
        assertSame(p1, FormField(JSONObject("""{"data":{"paletteInfo":{"paletteId":"p1"}}}"""), null).getPalette())

        PaletteManager.loadFromSettings(JSONObject("""{"palettes":{"p3":{"text":"#FF000000"}}}"""))
        // Loading an empty settings object does not remove the p3 palette loaded just before.
        PaletteManager.loadFromSettings(JSONObject("{}"))
        assertEquals("p3", PaletteManager.getPalette("p3").paletteId)
        PaletteManager.init(object : PaletteDataSource() {
            override fun getAll() = listOf(Palette("p2", emptyMap()))
        })
        assertSame(Palette.DEFAULT, PaletteManager.getPalette("p2"))
        // isEmpty can be called on a null Palette and is true there, as it is for a palette with
        // no properties.
        assertTrue((null as Palette?).isEmpty())
        assertTrue(Palette("e", emptyMap()).isEmpty())
    }
}
