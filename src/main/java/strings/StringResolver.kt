/*
 * A lambda can implement getString; resolve only forwards to it, spreading params back into
 * varargs.
 */
package strings

/**
 * Localises a text key and formats it with its arguments.
 */
fun interface StringResolver {
    fun getString(key: String, vararg args: Any?): String

    fun resolve(format: String, vararg params: Any?): String = getString(format, *params)
}
