/*
 * Maps six shape style strings to constants; fromValue compares the exact text, so any other
 * spelling or casing returns null.
 */
package app.typography

enum class ShapeStyle(val value: String) {
    DIALOG_STICKERSHEET("dialog-stickersheet"),
    DIALOG_BASE_V1("dialog-base-v1"),
    DASHED_BORDER("dashed-border"),
    DASHED_LINE_VERTICAL("dashed-line-vertical"),
    DASHED_LINE_HORIZONTAL("dashed-line-horizontal"),
    DROP_SHADOW("drop-shadow");

    companion object {
        @JvmStatic
        fun fromValue(value: String): ShapeStyle? =
            values().firstOrNull { it.value == value }
    }
}
