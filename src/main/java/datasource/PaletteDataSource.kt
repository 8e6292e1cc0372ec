/*
 * Maps paletteId to palette in first-insertion order. A replaced palette keeps its original
 * position, and getAll returns a snapshot list.
 */
package datasource

import theme.Palette

/**
 * Keeps the palettes that the app has been given, by id; a palette given again replaces the one kept.
 */
open class PaletteDataSource {
    private val palettes = LinkedHashMap<String, Palette>()

    open fun getAll(): Collection<Palette> = palettes.values.toList()

    open fun update(newPalettes: Collection<Palette>) {
        newPalettes.forEach { palettes[it.paletteId] = it }
    }
}
