/*
 * Maps five direction strings to constants; fromValue matches the exact text, case included, and
 * returns null otherwise.
 */
package app.typography

enum class Direction(val value: String) {
    LEFTWARD("leftward"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    RIGHTWARD("rightward");

    companion object {
        @JvmStatic
        fun fromValue(value: String): Direction? =
            values().firstOrNull { it.value == value }
    }
}
