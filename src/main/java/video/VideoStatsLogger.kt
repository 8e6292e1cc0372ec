/*
 * Keeps the latest publisher figures and each subscribed stream's received bytes from the call's
 * statistics callbacks. On every publisher video sample and on session disconnect, it sends one
 * record with those values, with received bytes summed over the current streams. Cleanup resets
 * everything, so a later session starts from zero.
 */
package video

import analytics.VideoStatsCollector
import com.opentok.android.PublisherKit
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

/**
 * Sums up a call's statistics and hands them to the sink: one "conference_statistic" record per
 * publisher video sample and when the session ends.
 */
class VideoStatsLogger(private val sink: Sink, private val consultId: Long) : VideoStatsCollector {

    /** Receives each record, e.g. to post it to the server. */
    fun interface Sink {
        fun onStats(stats: HashMap<String, Any>)
    }

    /**
     * Empty in records until onPublisherCreated has run.
     */
    private var publisherName: String? = null
    private var videoBytesSent = 0L
    private var videoPacketsLost = 0L
    private var audioBytesSent = 0L
    /**
     * Maps each stream id to its latest received byte count, in the order streams were added.
     */
    private val subscribers = LinkedHashMap<String, Long>()

    override fun onPublisherCreated(publisher: PublisherKit) {
        publisherName = publisher.name
    }

    override fun onPublisherAudioStats(kit: PublisherKit, stats: Array<PublisherKit.PublisherAudioStats>) {
        // Only the first audio sample is read, and its value replaces the previous one.
        stats.firstOrNull()?.let { audioBytesSent = it.audioBytesSent }
    }

    override fun onPublisherVideoStats(kit: PublisherKit, stats: Array<PublisherKit.PublisherVideoStats>) {
        // An empty array sends nothing; otherwise the figures are replaced, not added to, and a
        // record goes out.
        val sample = stats.firstOrNull() ?: return
        videoBytesSent = sample.videoBytesSent
        videoPacketsLost = sample.videoPacketsLost
        send("sample")
    }

    override fun onSubscriberAdded(subscriber: Subscriber) {
        // Starts at 0 so the stream is counted before its first sample.
        subscribers[subscriber.stream.streamId] = 0L
    }

    override fun onSubscriberAudioStats(kit: SubscriberKit, stats: SubscriberKit.SubscriberAudioStats) = Unit

    override fun onSubscriberVideoStats(kit: SubscriberKit, stats: SubscriberKit.SubscriberVideoStats) {
        // Overwritten with the latest figure; streams at 1000 and 2500 bytes give 3500 in the next
        // record.
        subscribers[kit.stream.streamId] = stats.videoBytesReceived.toLong()
    }

    override fun onStreamRemoved(streamId: String) {
        // The stream's bytes leave the summed total from the next record on.
        subscribers.remove(streamId)
    }

    override fun onSessionDisconnected() = send("end")

    override fun onSessionCleanup() {
        publisherName = null
        videoBytesSent = 0
        videoPacketsLost = 0
        audioBytesSent = 0
        subscribers.clear()
    }

    private fun send(kind: String) {
        sink.onStats(hashMapOf(
            "consult_id" to consultId,
            "conference_statistic" to hashMapOf(
                "kind" to kind,
                "publisher" to publisherName.orEmpty(),
                "video_bytes_sent" to videoBytesSent,
                "video_packets_lost" to videoPacketsLost,
                "audio_bytes_sent" to audioBytesSent,
                "video_bytes_received" to subscribers.values.sum(),
            ),
        ))
    }
}
