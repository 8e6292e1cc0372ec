/*
 * Every helper multiplies dp by one density, which is read fresh on each call. The Int forms round
 * to the nearest pixel and the Float forms keep fractions; 5 dp at density 1.5 gives 8 px as an
 * Int and 7.5 as a Float.
 */
package units

import android.content.Context
import android.content.res.Resources
import androidx.annotation.DimenRes
import com.gardafen.members.sdk.GardafenSdk
import kotlin.math.roundToInt

/**
 * Converts dp to pixels with the display density that the app read at start-up (the system's until then),
 * so it needs no Context. The extension and top-level forms below are the same conversion.
 */
object DensityUtils {
    @JvmStatic
    val density: Float
        get() = GardafenSdk.displayDensity.takeIf { it > 0f } ?: Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * density).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * density

    @JvmStatic
    fun dpToPxF(dp: Number): Float = dp.toFloat() * density

    @JvmStatic
    fun dpToPxFloat(dp: Float): Float = dp * density

    @JvmStatic
    fun dpToFloat(dp: Float): Float = dp * density

    @JvmStatic
    fun dp(dp: Int): Int = dpToPx(dp)

    @JvmStatic
    fun dp(dp: Float): Float = dp * density
}

fun dpToPx(dp: Int): Int = DensityUtils.dpToPx(dp)

fun dpToPxFloat(dp: Float): Float = DensityUtils.dpToPxFloat(dp)

val Int.dp: Int get() = DensityUtils.dpToPx(this)

val Float.dp: Float get() = DensityUtils.dpToPxFloat(this)

@JvmName("intDp")
fun Int.dp(): Int = DensityUtils.dpToPx(this)

@JvmName("intDpToPx")
fun Int.dpToPx(): Int = DensityUtils.dpToPx(this)

/**
 * Rounds like dpToPx(Int) but accepts any Number, so 2.5 dp at density 2 gives 5 px.
 */
fun Number.dpsToPixels(): Int = (toFloat() * DensityUtils.density).roundToInt()

/**
 * Reads this context's own density, not the shared value the other helpers use.
 */
fun Context.dpToPixels(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

fun Context.dimenPixels(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

fun Int.toPx(): Int = DensityUtils.dpToPx(this)

fun Int.toPxFloat(): Float = DensityUtils.dpToPxFloat(toFloat())

fun Float.toPxFloat(): Float = DensityUtils.dpToPxFloat(this)
