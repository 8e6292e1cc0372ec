/*
 * Formats the video session library's publisher and subscriber stats into short strings for logs.
 */
package util

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

/**
 * Arrays print as "[{...}, {...}]", with each entry's timestamp, bytes, packets sent and packets
 * lost inside its own braces.
 */
fun Array<PublisherKit.PublisherAudioStats>.audioStatsString(): String = joinToString(prefix = "[", postfix = "]") {
    "{timeStamp=${it.timeStamp}, bytesSent=${it.audioBytesSent}, packetsSent=${it.audioPacketsSent}, packetsLost=${it.audioPacketsLost}}"
}

fun Array<PublisherKit.PublisherVideoStats>.videoStatsString(): String = joinToString(prefix = "[", postfix = "]") {
    "{timeStamp=${it.timeStamp}, bytesSent=${it.videoBytesSent}, packetsSent=${it.videoPacketsSent}, packetsLost=${it.videoPacketsLost}}"
}

/**
 * Subscriber stats are single objects, so they print without brackets, with lost packets shown
 * next to the received counts.
 */
fun SubscriberKit.SubscriberAudioStats.subscriberAudioStatsString(): String =
    "{timeStamp=$timeStamp, bytesReceived=$audioBytesReceived, packetsReceived=$audioPacketsReceived, packetsLost=$audioPacketsLost}"

fun SubscriberKit.SubscriberVideoStats.subscriberVideoStatsString(): String =
    "{timeStamp=$timeStamp, bytesReceived=$videoBytesReceived, packetsReceived=$videoPacketsReceived, packetsLost=$videoPacketsLost}"
