/*
 * Maps six vertical anchor strings to constants; fromValue returns null when no constant's value
 * equals the given text exactly.
 */
package app.typography

enum class VerticalAnchor(val value: String) {
    ABOVE("above"),
    TOP("top"),
    CENTER("center"),
    BASELINE("baseline"),
    BOTTOM("bottom"),
    BELOW("below");

    companion object {
        @JvmStatic
        fun fromValue(value: String): VerticalAnchor? =
            values().firstOrNull { it.value == value }
    }
}
