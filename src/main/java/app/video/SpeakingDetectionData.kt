package app.video

/**
 * This utility data class represent the setup data for speaking detection.
 */
data class SpeakingDetectionData(
    val speakingThreshold: Double = 0.1,
    val startDetectionDuration: Int = 500,
    val stopDetectionDuration: Int = 500
)
