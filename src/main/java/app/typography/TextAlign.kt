/*
 * Maps three alignment strings to constants; fromValue returns null for any text it does not match
 * exactly.
 */
package app.typography

enum class TextAlign(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): TextAlign? =
            values().firstOrNull { it.value == value }
    }
}
