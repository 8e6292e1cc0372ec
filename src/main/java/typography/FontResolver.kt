/*
 * Turns a text style into a FontHelper by mapping its font family to a weight and converting its
 * size from sp to pixels.
 */
package typography

import android.content.res.Resources
import android.util.TypedValue
import app.typography.FontFamily
import app.typography.TextTypography
import com.gardafen.members.sdk.data.FontHelper

/**
 * The app font for a text style: its family's weight at its text size (sp).
 */
object FontResolver {
    @JvmStatic
    fun resolve(style: TextTypography): FontHelper {
        val weight = when (style.font) {
            FontFamily.EFFRA_LIGHT -> FontHelper.LIGHT
            FontFamily.EFFRA_REGULAR -> FontHelper.REGULAR
            FontFamily.EFFRA_MEDIUM -> FontHelper.MEDIUM
            FontFamily.EFFRA_BOLD -> FontHelper.BOLD
        }
        // Uses the system display metrics, so the user's font scale applies; 16 sp at density 2
        // and scale 1 gives 32 px.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.textSize, Resources.getSystem().displayMetrics)
        return FontHelper(weight, false, size)
    }
}
