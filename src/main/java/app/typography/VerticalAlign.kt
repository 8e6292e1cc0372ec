/*
 * Maps three vertical alignment strings to constants, with fromValue giving null when nothing
 * matches exactly.
 */
package app.typography

enum class VerticalAlign(val value: String) {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    companion object {
        @JvmStatic
        fun fromValue(value: String): VerticalAlign? =
            values().firstOrNull { it.value == value }
    }
}
