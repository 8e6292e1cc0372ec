/*
 * Lazily maps a sequence. Each iterator() call opens a new source iterator, and transformer runs
 * once for each next() call with no caching.
 */
package sequence

class TransformSequence<T, R>(
        private val sequence: Sequence<T>, private val transformer: Function1<T, R>
) : Sequence<R> {
    override fun iterator(): Iterator<R> {
        return TransformIterator()
    }

    private inner class TransformIterator : Iterator<R> {
        private val source: Iterator<T> = sequence.iterator()
        override fun hasNext(): Boolean {
            return source.hasNext()
        }

        override operator fun next(): R {
            return transformer(source.next())
        }
    }
}
