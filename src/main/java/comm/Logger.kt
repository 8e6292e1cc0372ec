/*
 * A one-method debug sink; each implementation decides where the text goes.
 */
package comm

/**
 * The logger that the comm client and the polling agent write to.
 */
interface Logger {
    fun debug(message: String)
}
