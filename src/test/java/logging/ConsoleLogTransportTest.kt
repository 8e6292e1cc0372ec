/*
 * Checks how a console transport turns log events into tagged console writes. A fake output
 * channel captures every write into one list, and a fake splitter either keeps each message whole
 * or cuts it into two fixed chunks. With attributes, the message is prefixed by an indented
 * attribute block.
 */
package logging

import logs.LogEvent
import logs.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class ConsoleLogTransportTest {
    private val written = mutableListOf<String>()
    private val channel = object : ConsoleOutputChannel {
        override fun write(tag: String, level: LogLevel, message: String) {
            written += "$tag|$level|$message"
        }
    }

    /**
     * The splitter ignores the message it gets. With split true, every message becomes the chunks
     * "x" and "y", so the expected lines read "chunk 1 of 2:x" and "chunk 2 of 2:y".
     */
    private fun splitter(split: Boolean) = object : LogcatSplitter {
        override fun split(message: String) = listOf("x", "y")
        override fun shouldSplit(message: String) = split
    }

    @Test
    fun formatsAttributesAndSplitsLongMessages() {
        ConsoleLogTransport(splitter(false), channel).log(LogEvent(LogLevel.INFO, "hi", mapOf("a" to "b")))
        ConsoleLogTransport(splitter(false), channel).log(LogEvent(LogLevel.WARN, "hi"))
        ConsoleLogTransport(splitter(true), channel).log(LogEvent(LogLevel.DEBUG, "hi"))
        assertEquals(
            listOf(
                "ConsoleLogTransport|INFO| \nAttributes:[\n\ta: \"b\"]\nMessage: hi",
                "ConsoleLogTransport|WARN|Message: hi",
                "ConsoleLogTransport|DEBUG|chunk 1 of 2:x",
                "ConsoleLogTransport|DEBUG|chunk 2 of 2:y",
            ),
            written,
        )
    }
}
