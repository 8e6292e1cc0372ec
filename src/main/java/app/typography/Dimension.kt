/*
 * Parses size text with a regex: digits, then an optional dp or %, with blanks allowed around and
 * between; no unit means dp. Null, signs, decimals or other units give null.
 */
package app.typography

/**
 * A size of the screen definitions: "24" or "24dp" is 24 dp, "50%" is half of the parent.
 */
data class Dimension(val unit: DimensionUnit, val value: Int) {
    companion object {
        @JvmStatic
        fun parse(text: String?): Dimension? {
            val match = Regex("^\\s*(\\d+)\\s*(dp|%)?\\s*$").find(text ?: return null) ?: return null
            val unit = if (match.groupValues[2] == "%") DimensionUnit.PERCENT else DimensionUnit.DP
            return Dimension(unit, match.groupValues[1].toInt())
        }
    }
}
