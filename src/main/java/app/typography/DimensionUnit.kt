/*
 * The two units Dimension.parse chooses between, PERCENT only for a % suffix.
 */
package app.typography

enum class DimensionUnit {
    DP,
    PERCENT,
}
