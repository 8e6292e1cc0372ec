/*
 * Tests the parts the video controller builds on: VideoQualityTracker's averaging of publisher
 * stats, StreamName's parsing of a stream's JSON name, isCameraSupported's check of the device
 * cameras and SDK level, and CameraVideoCapturer against Robolectric's shadow CameraManager.
 * Cameras are added through shadow characteristics, so each test sets exactly what the code reads.
 */
package app.video

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import app.signaling.TestLogger
import com.opentok.android.PublisherKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.os.Build
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class VideoPartsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameras = context.getSystemService(CameraManager::class.java)

    /**
     * A null filter leaves the color filter arrangement unset; facing defaults to front.
     */
    private fun addCamera(id: String, filter: Int?, facing: Int = CameraCharacteristics.LENS_FACING_FRONT) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        filter?.let { shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, it) }
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(cameras).addCamera(id, characteristics)
    }

    /**
     * Builds one publisher stats sample from a timestamp, bytes sent, packets sent and packets
     * lost.
     */
    private fun stats(ts: Double, bytes: Long, sent: Long, lost: Long) = PublisherKit.PublisherVideoStats().apply {
        timeStamp = ts; videoBytesSent = bytes; videoPacketsSent = sent; videoPacketsLost = lost
    }

    @Test
    fun qualityTrackerAveragesLossAndBitrateOverItsWindow() {
        val tracker = VideoQualityTracker()
        tracker.reset()
        // The two samples are 1000 apart, with 64000 bytes, 90 packets sent and 10 lost between
        // them; after reset, the asserted averages rest on that single interval.
        tracker.update(arrayOf(stats(1000.0, 0, 100, 0)))
        tracker.update(arrayOf(stats(2000.0, 64000, 190, 10)))
        assertEquals(0.004f, tracker.averageLoss, 1e-6f)
        assertEquals(492, tracker.averageBitrate)
        // A null or empty stats array is ignored, and the averages stay as they were.
        tracker.update(null)
        tracker.update(emptyArray())
        assertEquals(492, tracker.averageBitrate)
    }

    @Test
    fun streamNameParsesTheStreamsJsonName() {
        val parsed = StreamName.parse("{\"name\":\"cam\",\"label\":\"Dr A\",\"isMain\":true}")!!
        assertEquals("StreamName(name=cam, label=Dr A, isMain=true)", parsed.toString())
        assertEquals(parsed, StreamName.parse("{\"name\":\"cam\",\"label\":\"Dr A\",\"isMain\":true}"))
        // Missing keys fall back to empty strings and false, while text that isn't JSON, or null,
        // gives null.
        assertEquals("StreamName(name=, label=, isMain=false)", StreamName.parse("{}").toString())
        assertNull(StreamName.parse("oops"))
        assertNull(StreamName.parse(null))
    }

    @Test
    fun cameraSupportNeedsANirCamera() {
        // With no cameras at all, the device is unsupported.
        assertFalse(isCameraSupported(context))
        addCamera("0", 3)
        assertFalse(isCameraSupported(context))
        // Only adding the camera with arrangement 6 makes the device supported; arrangement 3
        // alone was not enough.
        addCamera("1", 6)
        assertTrue(isCameraSupported(context))
    }

    @Test
    fun cameraSupportNeedsAndroidQ() {
        addCamera("0", 6)
        // An arrangement-6 camera on SDK 28 is still unsupported; SDK_INT is restored in finally
        // even when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertFalse(isCameraSupported(context))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun capturerOpensTheCameraAndReportsItsSettings() {
        addCamera("0", 3)
        val logger = TestLogger()
        val capturer = CameraVideoCapturer(context, logger)
        // Gives the capturer time, then runs the queued main-looper work, before its camera index
        // is read.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, capturer.getCameraIndex())
        assertEquals(1, capturer.startCapture())
        val settings = capturer.getCaptureSettings()
        assertEquals(listOf(30, 0, 0, 1, 0), listOf(settings.fps, settings.width, settings.height, settings.format, settings.expectedDelay))
        // Capture isn't reported as started even though startCapture returned 1.
        assertFalse(capturer.isCaptureStarted())
        // A usable front camera alone: the cycle skips the missing back camera.
        Shadow.extract<ShadowCameraCharacteristics>(cameras.getCameraCharacteristics("0")).set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        )
        capturer.cycleCamera()
        capturer.destroy()
    }
}
