/*
 * Converts a DP Dimension to pixels; any other unit gives null.
 */
package app.util

import units.dpsToPixels
import app.typography.Dimension
import app.typography.DimensionUnit

fun Dimension.toPixelSize(): Int? = if (unit == DimensionUnit.DP) value.dpsToPixels() else null
