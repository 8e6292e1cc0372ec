/*
 * Implements ResettableLazy with a flag kept beside the stored value.
 */
package app.cache

class ResettableLazyImpl<T>(private val initializer: () -> T) : ResettableLazy<T> {
    /**
     * The flag is separate from a null check so that a computed null is cached and the initializer
     * is not run again until reset.
     */
    private var computed = false
    private var current: T? = null

    @Suppress("UNCHECKED_CAST")
    override val value: T
        get() {
            if (!computed) set(initializer())
            return current as T
        }

    override fun set(value: T) {
        current = value
        computed = true
    }

    override fun reset() {
        computed = false
        current = null
    }
}
