package app.video

import com.opentok.android.PublisherKit
import kotlin.math.roundToInt

/**
 * @constructor Sets default sample size, packets lost, and bitrate
 *
 * The purpose of this class is to collect statistics about the video call
 */
class VideoQualityTracker {

    /**
     * There are 25 slots in a ring buffer. The averages span all slots, including ones not yet
     * overwritten since the last reset.
     */
    private val lossSamples: FloatArray = FloatArray(25)
    private val bitrateSamples: IntArray = IntArray(25)

    /**
     * Sample index
     */
    private var sampleIndex: Int = 0

    /**
     * Last Timestamp received from publisher, divided by 1000
     */
    private var lastTimeStamp: Double = 0.0

    /**
     * Last number of bytes sent, copied from publisher stats
     */
    private var lastBytesSent: Long = 0

    /**
     * Last number of packets sent, copied from publisher stats
     */
    private var lastPacketsSent: Long = 0

    /**
     * Number packets lost at last sample
     */
    private var lastPacketsLost: Long = 0

    /**
     * Latest calculated packet loss
     */
    private var latestLoss: Float = 0.0f

    /**
     * Latest calculated bitrate
     */
    private var latestBitrate: Int = 0

    var averageLoss: Float = 0.0f
        private set

    var averageBitrate: Int = 512
        private set

    /**
     * Function to record samples
     */
    private fun recordSample(): Unit {
        // Writing into the current slot replaces the oldest sample once the buffer has wrapped.
        lossSamples[sampleIndex] = latestLoss
        bitrateSamples[sampleIndex] = latestBitrate
        averageLoss = lossSamples.average().toFloat()
        // Samples are in bits per second, while the average is reported in thousands. For example,
        // after reset with one 256000 sample, (24*512000+256000)/25 = 501760, which gives 502.
        averageBitrate = (bitrateSamples.average() / 1_000f).roundToInt()
        // The index wraps after slot 24, the last of the 25 slots.
        if (sampleIndex == 24) {
            sampleIndex = 0
        } else {
            sampleIndex++
        }
    }

    /**
     * Set default sample size, packets lost, and bitrate
     */
    fun reset(): Unit {
        averageLoss = 0.0f
        averageBitrate = 512
        lossSamples.fill(0f)
        // Bitrate slots are seeded with 512000 so the first averages stay near the default of 512
        // instead of being pulled toward zero.
        bitrateSamples.fill(512_000)
        sampleIndex = 0
        lastTimeStamp = 0.0
        lastBytesSent = 0
        lastPacketsSent = 0
        lastPacketsLost = 0
        latestLoss = 0.0f
        latestBitrate = 0
    }

    /**
     * Function to update if the stats array is not null or empty
     */
    fun update(statsArray: Array<PublisherKit.PublisherVideoStats>?): Unit {
        statsArray ?: return
        if (statsArray.isEmpty()) {
            return
        }
        // Only the first stats entry is used.
        val pubStats = statsArray[0]
        val newTimeStamp = (pubStats.timeStamp / 1_000).toDouble()
        // The first sample sets the baselines that later deltas are measured from.
        if (lastTimeStamp == 0.0) {
            lastTimeStamp = newTimeStamp
            lastBytesSent = pubStats.videoBytesSent
        }
        // Loss is skipped until a previous packet count exists, so the first call leaves
        // latestLoss unchanged.
        if (lastPacketsSent != 0L) {
            val deltaPacketsLost = pubStats.videoPacketsLost - lastPacketsLost
            // Lost packets are added so the ratio is lost / (sent + lost). For example, 90 sent
            // and 10 lost gives 10/100 = 0.1.
            val deltaPacketsSent = pubStats.videoPacketsSent - lastPacketsSent + deltaPacketsLost
            if (deltaPacketsSent > 0L) {
                latestLoss = (deltaPacketsLost.toDouble() / deltaPacketsSent).toFloat()
            }
        }
        lastPacketsLost = pubStats.videoPacketsLost
        lastPacketsSent = pubStats.videoPacketsSent
        val newBytesSent: Long = pubStats.videoBytesSent
        // This is bytes times 8 over the elapsed seconds, since the timestamps were divided by
        // 1000. For example, 64000 bytes over 1 second gives 512000.
        latestBitrate = (8L * (newBytesSent - lastBytesSent) / (newTimeStamp - lastTimeStamp)).toInt()
        lastTimeStamp = newTimeStamp
        lastBytesSent = newBytesSent
        recordSample()
    }

}
