/*
 * Holds one palette's colour strings by property name. As a data class, two palettes with the same
 * id and map are equal, and DEFAULT is one shared instance with no properties.
 */
package theme

/**
 * A named set of colours of the screen definitions ("palettes"): property name -> colour.
 */
data class Palette(val paletteId: String, val properties: Map<String, String>) {
    companion object {
        /** The palette of whatever names none or an unknown one: it sets no colours. */
        @JvmField
        val DEFAULT = Palette("", emptyMap())
    }
}
