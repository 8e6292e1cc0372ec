/*
 * A read computes the value once, set overrides it, and reset makes the next read compute again.
 */
package app.cache

/**
 * A value computed on first read, that can be replaced, or dropped to be computed again.
 */
interface ResettableLazy<T> {
    val value: T

    fun set(value: T)

    fun reset()
}
