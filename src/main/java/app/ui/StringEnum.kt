/*
 * One read-only property, string, that each implementing constant supplies.
 */
package app.ui

/**
 * An enum constant that stands for a string of the screen definitions.
 */
interface StringEnum {
    val string: String
}
