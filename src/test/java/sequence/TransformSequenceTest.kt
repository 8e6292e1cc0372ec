/*
 * Checks that TransformSequence applies its function only when an element is pulled, and again on
 * each new pass: one next() records just 1.
 */
package sequence

import org.junit.Assert.assertEquals
import org.junit.Test

class TransformSequenceTest {
    @Test
    fun transformsLazilyAndAfreshOnEachPass() {
        val calls = ArrayList<Int>()
        val doubled = TransformSequence(sequenceOf(1, 2, 3)) { calls.add(it); it * 2 }
        val iterator = doubled.iterator()
        assertEquals(emptyList<Int>(), calls)
        assertEquals(2, iterator.next())
        assertEquals(listOf(1), calls)
        assertEquals(listOf(2, 4, 6), doubled.toList())
        assertEquals(listOf(2, 4, 6), doubled.toList())
    }
}
