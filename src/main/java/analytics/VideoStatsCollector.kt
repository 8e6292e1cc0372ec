/*
 * A callback surface for call statistics. The publisher and each subscriber are announced first,
 * then their audio and video stat callbacks arrive per kit. Stream removal, session disconnect and
 * cleanup close the flow. Publisher stats arrive as arrays and subscriber stats as single objects.
 */
package analytics

import com.opentok.android.PublisherKit
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

/**
 * Gathers the statistics of a call's publisher and subscribers.
 */
interface VideoStatsCollector {
    fun onPublisherCreated(publisher: PublisherKit)
    fun onPublisherAudioStats(kit: PublisherKit, stats: Array<PublisherKit.PublisherAudioStats>)
    fun onPublisherVideoStats(kit: PublisherKit, stats: Array<PublisherKit.PublisherVideoStats>)
    fun onSubscriberAdded(subscriber: Subscriber)
    fun onSubscriberAudioStats(kit: SubscriberKit, stats: SubscriberKit.SubscriberAudioStats)
    fun onSubscriberVideoStats(kit: SubscriberKit, stats: SubscriberKit.SubscriberVideoStats)
    fun onStreamRemoved(streamId: String)
    fun onSessionDisconnected()
    fun onSessionCleanup()
}
