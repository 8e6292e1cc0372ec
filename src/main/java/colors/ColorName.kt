/*
 * Lists the view parts that take a colour, each keyed by its JSON name.
 */
package colors

/**
 * The parts of a view that take a colour of their own; the key is the name in a field's "colors".
 */
enum class ColorName(val key: String) {
    BORDER("border"),
    BACKGROUND("background"),
    ACTIVE("active"),
    ARROW("arrow"),
}
