/*
 * Names Int values that mean a state rather than an amount.
 */
package app.values

/** Values that stand for something other than a number where an Int is kept. */
enum class SpecialValue(val value: Int) {
    UNSET(-1),
}
