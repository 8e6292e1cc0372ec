package app.video

/**
 * When the outgoing video counts as degraded: an average bitrate (kbps, see VideoQualityTracker)
 * under minBitrate or an average packet loss over maxPacketLoss.
 */
data class StreamQualityConfig(
    val isEnabled: Boolean = true,
    val minBitrate: Int = 150,
    val maxPacketLoss: Float = 0.1f,
)
