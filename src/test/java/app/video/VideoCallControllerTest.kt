/*
 * Drives VideoCallController end to end against OpenTok sessions on Robolectric, with every
 * listener, logger and stats callback appending a short string to one shared events list so each
 * test can assert order across all of them. A second Session joined with a provider token plays
 * the other side: it publishes camera, screen and audio-only streams, and its microphone level
 * feeds speaking detection. Outgoing frames come from FrameCapturer, which the factory hands to
 * the controller's publisher, so a test can send or withhold bytes. Main-looper callbacks run only
 * when idle() or idleFor is called, so each step idles before it asserts.
 */
package app.video

import analytics.VideoLogger
import analytics.VideoStatsCollector
import android.content.Context
import android.os.Looper
import app.signaling.TestLogger
import call.CallEventListener
import com.opentok.android.BaseVideoCapturer
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import listener.ParticipantVideoListener
import model.ConnectCallProperties
import model.SessionConfig
import model.SessionPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import videocall.ParticipantStream
import videocall.VideoType
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoCallControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Differs per test instance, so each test joins its own session.
     */
    private val sessionId = "s" + System.nanoTime()

    /** Records every call of an interface as its method name. */
    private inline fun <reified T> recorder(): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, method, _ -> events += method.name; null } as T

    /** A capturer that provides frames of the given size when asked. */
    private class FrameCapturer : BaseVideoCapturer() {
        /**
         * Provides one planar frame whose first plane holds the given number of bytes and whose
         * other two planes are empty; the degraded test uses it to raise the outgoing bitrate.
         */
        fun frame(bytes: Int) = provideBufferFramePlanar(
            ByteBuffer.allocate(bytes), ByteBuffer.allocate(0), ByteBuffer.allocate(0), 1, 1, 1, 1, 1, 1, 1, 1, 0, false
        )
        override fun init() = Unit
        override fun startCapture() = 1
        override fun stopCapture() = 1
        override fun destroy() = Unit
        override fun isCaptureStarted() = true
        override fun getCaptureSettings() = CaptureSettings()
        override fun onPause() = Unit
        override fun onResume() = Unit
    }

    private val capturer = FrameCapturer()
    /**
     * Delegates everything to the default factory except the publisher, which is built on the
     * shared capturer so the tests control what video the controller sends.
     */
    private val factory = object : TokboxFactory by DefaultTokboxFactory(context) {
        override fun createPublisher(publisherName: String, logger: logging.Logger) = Publisher(context, publisherName, capturer)
    }

    /**
     * Each listener turns its callback into a short tagged string, such as "participant Dr A
     * CONNECTED" or "degraded true", which the tests then filter by prefix.
     */
    private fun controller() = VideoCallController(
        recorder<VideoLogger>(), recorder<VideoStatsCollector>(), factory, SpeakingDetectionData(), logger = TestLogger()
    ).apply {
        callEventListener = object : CallEventListener {
            override fun onCallStarted() { events += "started" }
            override fun onCallError(error: Exception) { events += "error ${error.message}" }
        }
        connectionStateListener = listener.ConnectionStateListener { events += "state $it" }
        callEndListener = call.CallEndListener { events += "ended" }
        participantListener = listener.ParticipantListener { events += "participant ${it.name} ${it.state}" }
        participantVideoListener = object : ParticipantVideoListener {
            override fun onParticipantVideoAdded(stream: ParticipantStream) { events += "video+ ${stream.streamType}" }
            override fun onParticipantVideoRemoved(stream: ParticipantStream) { events += "video- ${stream.streamType}" }
        }
        speakingListener = listener.SpeakingListener { events += "speaking ${it.isSpeaking}" }
        videoToggleListener = listener.VideoToggleListener { events += "degraded $it" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The default token gives this side the patient role; idling afterwards lets the session's
     * connect callbacks run before the caller asserts.
     */
    private fun connect(vcc: VideoCallController, token: String = "{\"role\":\"patient\"}") {
        vcc.connect(SessionPayload(SessionConfig("key", sessionId, token)), ConnectCallProperties(true, false), "Pat")
        idle()
    }

    /**
     * Joins the same session id with the provider role, as the remote side whose publishes and
     * unpublishes the controller should see.
     */
    private fun provider(): Session = Session(context, "key", sessionId).apply {
        connect("{\"role\":\"provider\"}")
        idle()
    }

    /**
     * The stream name is JSON, and its label, not its name, is what the participant shows as its
     * name, as the assertions on "Dr A" expect.
     */
    private fun camera(name: String) = Publisher(context, "{\"name\":\"$name\",\"label\":\"Dr A\"}", null)

    @Test
    fun connectsPublishesAndDisconnects() {
        val vcc = controller()
        connect(vcc)
        // logConnection events are filtered out so only the order of the first three others is
        // fixed: started, then CONNECTED, then the session log.
        assertEquals(listOf("started", "state CONNECTED", "logSessionConnected"), events.filter { !it.startsWith("logConnection") }.take(3))
        assertTrue(events.containsAll(listOf("logPublisherStreamCreated", "onPublisherCreated")))
        assertTrue(vcc.isAudioPublishing())
        // Matches ConnectCallProperties(true, false) given in connect().
        assertEquals(false, vcc.isVideoPublishing())

        val other = provider()
        var received: Stream? = null
        other.setSessionListener(object : Session.SessionListener {
            override fun onConnected(session: Session) = Unit
            override fun onDisconnected(session: Session) = Unit
            override fun onStreamReceived(session: Session, stream: Stream) { received = stream }
            override fun onStreamDropped(session: Session, stream: Stream) { received = null }
            override fun onError(session: Session, error: com.opentok.android.OpentokError) = Unit
        })
        // The listener was attached after the provider joined, so reconnecting lets it receive the
        // patient's stream already in the session, named "Pat" as given in connect().
        other.disconnect(); idle()
        other.connect("x"); idle()
        assertEquals("Pat", received?.name)

        events.clear()
        vcc.disconnect()
        idle()
        // Disconnecting the controller drops its published stream on the provider side, which
        // clears received.
        assertEquals(null, received)
        assertEquals(listOf("state DISCONNECTED", "ended"), events.filter { it == "ended" || it.startsWith("state") })
        assertEquals(0, vcc.getParticipants().size)

        events.clear()
        // An empty token makes connect fail: the error, its log, a DISCONNECTED state and the end
        // callback arrive in that order and nothing else is recorded.
        connect(controller(), token = "")
        assertEquals(listOf("error OpentokError exception is null", "logSessionError", "state DISCONNECTED", "ended"), events)
    }

    @Test
    fun remoteStreamsMakeOneParticipantUntilTheLastIsDropped() {
        val vcc = controller()
        connect(vcc)
        val doctor = provider()
        val cam = camera("cam")
        val screen = Publisher.forScreen(context, "{\"name\":\"screen\",\"label\":\"Dr A\"}", null)
        events.clear()
        // Camera and screen share the label "Dr A", so they merge into one participant whose
        // streams keep publish order: VIDEO first, SCREEN_SHARING second.
        doctor.publish(cam); doctor.publish(screen); idle()
        assertEquals(1, vcc.getParticipants().size)
        assertEquals(listOf("participant Dr A CONNECTED", "video+ VIDEO", "video+ SCREEN_SHARING"),
            events.filter { it.startsWith("participant") || it.startsWith("video") })
        val participant = vcc.getParticipants()[0] as Participant
        assertEquals(VideoType.SCREEN_SHARING, participant.streams[1].streamType)

        events.clear()
        doctor.unpublish(screen); idle()
        assertEquals(1, vcc.getParticipants().size)
        doctor.unpublish(cam); idle()
        // drop(1) skips the screen's own removal event, so this checks that the camera's removal
        // comes before the participant leaves.
        assertEquals(listOf("video- VIDEO", "participant Dr A DISCONNECTED"), events.filter { it.startsWith("participant") || it.startsWith("video-") }.drop(1))
        assertEquals(0, vcc.getParticipants().size)

        // Audio only: subscribed, but no stream with video.
        val voice = camera("voice").apply { publishVideo = false }
        doctor.publish(voice); idle()
        // An audio-only publish still creates a participant, but with no video stream and one
        // subscriber stream.
        assertEquals(0, vcc.getParticipants()[0].streams.size)
        assertEquals(1, (vcc.getParticipants()[0] as Participant).subscriberStreams.size)
    }

    @Test
    fun speakingStartsAfterTheStartDelayAndStopsAfterQuiet() {
        val vcc = controller()
        connect(vcc)
        val doctor = provider()
        val cam = camera("cam")
        doctor.publish(cam); idle()
        events.clear()
        // The level is reported, held for 600 ms and reported again; exactly one "speaking true"
        // must follow.
        cam.setMicrophoneLevel(0.4f)
        Thread.sleep(600)
        cam.setMicrophoneLevel(0.4f)
        assertEquals(listOf("speaking true"), events.filter { it.startsWith("speaking") })
        // Silence is held for 600 ms and reported twice more before the single "speaking false" is
        // expected.
        cam.setMicrophoneLevel(0f)
        Thread.sleep(600)
        cam.setMicrophoneLevel(0f)
        cam.setMicrophoneLevel(0f)
        assertEquals(listOf("speaking true", "speaking false"), events.filter { it.startsWith("speaking") })
    }

    @Test
    fun lowOutgoingBitrateLatchesDegradedOnceUntilItRecovers() {
        val vcc = controller()
        connect(vcc)
        // Video output is on, but no frame is provided, so nothing is sent until the loop further
        // down.
        vcc.setVideoOutput(true)
        events.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Twenty seconds of low bitrate report degraded only once: the state latches instead of
        // repeating.
        assertEquals(listOf("degraded true"), events.filter { it.startsWith("degraded") })
        // The five paused seconds must add no second "degraded true".
        vcc.onPause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        vcc.onResume()
        // A 64000-byte frame each second for 25 seconds lifts the bitrate enough for one "degraded
        // false".
        repeat(25) {
            capturer.frame(64_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(listOf("degraded true", "degraded false"), events.filter { it.startsWith("degraded") })
    }
}
