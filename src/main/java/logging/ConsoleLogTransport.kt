/*
 * Formats a log event as an optional attributes block plus "Message: ..." and writes it to the
 * output channel, tagged with this class's simple name, either as one write or, when the splitter
 * says so, as one write per chunk.
 */
package logging

import logs.LogEvent
import logs.LogLevel

/**
 * Implementation of [LogTransport]
 *
 * Responsible for formatting and printing the [LogEvent] to the Android logcat.
 */
public class ConsoleLogTransport(
    private val logcatSplitter: LogcatSplitter,
    private val consoleOutputChannel: ConsoleOutputChannel
) : LogTransport {

    override fun log(logEvent: LogEvent) {
        val eventMessage = formatEvent(logEvent)
        val level = logEvent.level
        if (logcatSplitter.shouldSplit(eventMessage)) {
            writeChunks(level, eventMessage)
        } else {
            writeMessage(level, eventMessage)
        }
    }

    private fun writeChunks(level: LogLevel, message: String) {
        val chunks = logcatSplitter.split(message)
        // Chunks carry one-based labels: three chunks give "chunk 1 of 3:" through "chunk 3 of
        // 3:", joined to the chunk text with no space.
        chunks.forEachIndexed { index, chunk ->
            writeMessage(level, "chunk ${index + 1} of ${chunks.size}:$chunk")
        }
    }

    private fun writeMessage(level: LogLevel, message: String) {
        consoleOutputChannel.write(TAG, level, message)
    }

    private fun formatEvent(logEvent: LogEvent): String {
        val messageBuilder = StringBuilder("")
        messageBuilder.append(describeAttributes(logEvent.attributes))
        messageBuilder.append("Message: ${logEvent.message}")
        return messageBuilder.toString()
    }

    private fun describeAttributes(attributes: Map<String, String>): String = when {
        // The mapped list is appended through its toString, so the entries appear inside brackets
        // and are separated by commas; an empty map adds nothing.
        attributes.isNotEmpty() -> StringBuilder(" \n").apply {
            append("Attributes:")
            append(attributes.map { (attrName, attrValue) ->
                "\n\t$attrName: \"$attrValue\""
            })
            append("\n")
        }.toString()

        else -> ""
    }

    private companion object {
        val TAG: String = ConsoleLogTransport::class.java.simpleName
    }
}
