/*
 * Builds and runs a video call screen. Construction inflates the call layout into the given frame,
 * wires the control buttons, creates the call engine with an event proxy and a stats logger,
 * registers every engine listener and then connects at once. From then on, engine callbacks drive
 * all state: the connected flag, this user's preview, the large main view and the thumbnail strip.
 * refresh() and refreshThumbnails() rebuild the main view and thumbnails from the engine's
 * participant list on each change. stopCall() and close() leave the call, and hold back the
 * completion callback until the engine reports the end when the call had started.
 */
package video

import analytics.VideoLogger as CallEvents
import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import app.video.DefaultTokboxFactory
import app.video.SpeakingDetectionData
import call.CallEventListener
import com.gardafen.videocallui.internal.BandwidthWarningLabel
import com.gardafen.videocallui.internal.BottomWarningView
import com.gardafen.videocallui.internal.ControlButtons
import com.gardafen.videocallui.internal.FalseSupplier
import com.gardafen.videocallui.internal.MainPreviewContainer
import com.gardafen.videocallui.internal.ThumbnailsListView
import com.gardafen.videocallui.internal.notification.NotificationControlView
import controls.ControlEvent
import form.R
import listener.ParticipantVideoListener
import logging.LoggerProvider
import model.ComplexId
import model.ConnectCallProperties
import model.ConnectionState
import model.SessionConfig
import model.SessionPayload
import notifications.NotificationType
import strings.StringResolver
import videocall.ParticipantState
import videocall.ParticipantStream
import videocall.SpeakingParticipant
import videocall.VideoType
import java.lang.reflect.Proxy
import app.video.VideoCallController as CallEngine

/**
 * The call screen of a video visit: it joins the consultation's video session through
 * [CallEngine] and shows it in the frame it is given (the main speaker, the thumbnails with
 * this user's own preview, the control buttons, the warnings) above the screen's content.
 */
class VideoCallController private constructor(private val builder: Builder) : app.call.CallController {
    private val context = builder.context
    /**
     * Inflated with the frame as parent only for layout params; it is attached in init.
     */
    private val root = LayoutInflater.from(context).inflate(R.layout.video_call, builder.frameLayout, false)
    private val mainPreview: MainPreviewContainer = root.findViewById(R.id.call_main_preview)
    private val thumbnails: ThumbnailsListView = root.findViewById(R.id.call_thumbnails)
    private val controls: ControlButtons = root.findViewById(R.id.call_controls)
    private val bandwidthWarning: BandwidthWarningLabel = root.findViewById(R.id.call_bandwidth_warning)
    private val bottomWarning: BottomWarningView = root.findViewById(R.id.call_bottom_warning)
    private val notifications: NotificationControlView = root.findViewById(R.id.call_notifications)
    private val spinner: ProgressBar = root.findViewById(R.id.call_spinner)
    private val content: ScrollView = root.findViewById(R.id.call_content)
    /**
     * Without a resolver, the key itself is the text, or the format pattern when arguments are
     * given, so resolve("Low bandwidth") returns "Low bandwidth".
     */
    private val strings = builder.stringResolver ?: StringResolver { key, args -> if (args.isEmpty()) key else String.format(key, *args) }
    private val log = builder.logger
    /**
     * Assigned in init once the views are wired; listen() and connect() then use it.
     */
    private val engine: CallEngine

    /**
     * This user's camera view from the engine; it is listed first among the thumbnails while set
     * and cleared when the call ends.
     */
    private var ownPreview: View? = null
    /**
     * True from onCallStarted until a DISCONNECTED state or the call end; stopCall() uses it to
     * choose between finishing at once and waiting for the end.
     */
    private var connected = false
    /**
     * The completion handed to stopCall() while connected; the call-end listener runs it and
     * clears it.
     */
    private var stopping: Runnable? = null
    private var onClosed: (() -> Unit)? = null
    private var exitClickListener: View.OnClickListener? = null
    private var imageUploadClickListener: View.OnClickListener? = null
    private var consultationHelpClickListener: View.OnClickListener? = null

    init {
        builder.frameLayout.addView(root)
        // Zero is the Builder's default and means no tint; any other value tints the spinner.
        if (builder.color != 0) spinner.indeterminateTintList = android.content.res.ColorStateList.valueOf(builder.color)
        // Posted so the spinner has been measured; the centre minus half the size gives its
        // corner, so a centre of (540, 960) with a 96 px spinner puts it at (492, 912). With no
        // centre set, the layout's own position stays.
        spinnerCenter?.let { center ->
            spinner.post {
                spinner.x = center.x - spinner.width / 2f
                spinner.y = center.y - spinner.height / 2f
            }
        }
        controls.initialize(strings, FalseSupplier)
        // Both flags start on to match the audio and video enabled in connect() below.
        controls.publishAudio = true
        controls.publishVideo = true
        controls.setEventListener(object : ControlButtons.ControlEventListener {
            override fun onControlEvent(controlEvent: ControlEvent, view: View) = onControl(controlEvent, view)
        })
        notifications.stringResource = strings
        bottomWarning.setText(strings.resolve("Poor connection"))
        bandwidthWarning.text = strings.resolve("Low bandwidth")
        // A tapped thumbnail becomes the large view until the next refresh() chooses the main
        // participant again.
        thumbnails.onItemClick = { item -> showInMain(item) }

        // Stats go to the builder's sink or, without one, to a sink that drops them.
        engine = CallEngine(
            callEvents(),
            VideoStatsLogger(builder.statsSink ?: VideoStatsLogger.Sink {}, builder.consultId),
            DefaultTokboxFactory(context),
            SpeakingDetectionData(),
            logger = LoggerProvider.getFactory().create(),
        )
        // Listeners are registered before connect() so that callbacks from the connection find
        // them in place.
        listen()
        // Runs before connecting, on the thread that builds the controller.
        builder.onConnecting?.run()
        engine.connect(
            SessionPayload(SessionConfig(builder.authDetails.apiKey, builder.authDetails.sessionId, builder.authDetails.token)),
            ConnectCallProperties(audioEnabled = true, videoEnabled = true),
            builder.authDetails.participantName,
        )
    }

    /** Each call event is written to the visit's log and, as {"event": name}, to its stats sink. */
    private fun callEvents(): CallEvents = Proxy.newProxyInstance(
        CallEvents::class.java.classLoader, arrayOf(CallEvents::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "toString" -> "CallEvents"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> {
                // Every method not handled above counts as an event named after the method without
                // a leading "log"; a method logReconnecting would report "Reconnecting". Arguments
                // are ignored.
                val event = method.name.removePrefix("log")
                // This log is the builder's video.VideoLogger, not the CallEvents interface the
                // proxy implements; with no logger, nothing is written.
                log?.log(VideoLogger.Level.INFO, "Video event: $event")
                // The record carries consult_id beside the event, -1 when the Builder was given
                // none; with no sink, nothing is sent.
                builder.statsSink?.onStats(hashMapOf("event" to event, "consult_id" to builder.consultId))
                null
            }
        }
    } as CallEvents

    private fun listen() {
        engine.callEventListener = object : CallEventListener {
            // The only place connected becomes true; the spinner goes away and the host's
            // onConnected runs.
            override fun onCallStarted() {
                connected = true
                spinner.visibility = View.GONE
                builder.onConnected?.run()
            }

            // Errors are logged and reported to the host, but connected and the spinner are left
            // as they are.
            override fun onCallError(error: Exception) {
                log?.log(VideoLogger.Level.ERR, "Video call error: ${error.message}")
                builder.onError?.run()
            }
        }
        // Only DISCONNECTED clears the flag; other states leave it, and only onCallStarted sets it
        // again.
        engine.connectionStateListener = listener.ConnectionStateListener { state ->
            if (state == ConnectionState.DISCONNECTED) connected = false
        }
        // The call has ended: the previews are dropped, the thumbnails are rebuilt without this
        // user's tile, and a pending stopCall() completion runs.
        engine.callEndListener = call.CallEndListener {
            connected = false
            ownPreview = null
            mainPreview.clearMainView()
            refreshThumbnails()
            // Cleared before it runs, so the completion runs at most once.
            stopping?.let { stopping = null; it.run() }
        }
        // The engine hands over this user's camera view, shown as the first thumbnail.
        engine.textureViewListener = listener.TextureViewListener { view: TextureView ->
            ownPreview = view
            refreshThumbnails()
        }
        // Participant, audio, speaking and stream changes all lead to a full rebuild of the main
        // view and thumbnails.
        engine.participantListener = listener.ParticipantListener { refresh() }
        engine.participantAudioListener = listener.ParticipantAudioListener { refresh() }
        engine.speakingListener = listener.SpeakingListener { refresh() }
        engine.participantVideoListener = object : ParticipantVideoListener {
            override fun onParticipantVideoAdded(stream: ParticipantStream) = refresh()
            override fun onParticipantVideoRemoved(stream: ParticipantStream) = refresh()
        }
        // Degraded video shows both warnings; recovery hides only the bandwidth label, and the
        // bottom warning is not hidden here.
        engine.videoToggleListener = listener.VideoToggleListener { degraded ->
            if (degraded) {
                bandwidthWarning.show()
                bottomWarning.show()
            } else {
                bandwidthWarning.hide()
            }
        }
        engine.audioToggleListener = listener.AudioToggleListener {
            // The microphone went off without this user's mute: someone else muted it.
            if (!engine.isAudioPublishing() && controls.publishAudio) {
                // The button is turned off as well, so the notification appears once per mute and
                // not again until audio is turned back on from the controls.
                controls.publishAudio = false
                notifications.addNotification(NotificationType.USER_MUTED)
            }
        }
    }

    /**
     * Mute and camera toggle pass the buttons' current flags to the engine; hangup only calls the
     * exit listener and does not itself leave the call.
     */
    private fun onControl(event: ControlEvent, view: View) {
        when (event) {
            ControlEvent.MUTE -> engine.setAudioOutput(controls.publishAudio)
            ControlEvent.CAMERA_TOGGLE -> engine.setVideoOutput(controls.publishVideo)
            ControlEvent.CAMERA_SWAP -> engine.switchCamera()
            ControlEvent.HANGUP -> exitClickListener?.onClick(view)
            ControlEvent.MENU -> showMenu(view)
        }
    }

    private fun showMenu(anchor: View) {
        val menu = PopupMenu(context, anchor)
        // Items exist only for listeners that are set: id 1 for image upload and id 2 for help;
        // with neither set, the menu opens empty.
        imageUploadClickListener?.let { menu.menu.add(0, 1, 0, strings.resolve("Upload an image")) }
        consultationHelpClickListener?.let { menu.menu.add(0, 2, 1, strings.resolve("Help")) }
        menu.setOnMenuItemClickListener { item ->
            (if (item.itemId == 1) imageUploadClickListener else consultationHelpClickListener)?.onClick(anchor)
            true
        }
        menu.show()
    }

    /** The participant speaking, else the first with video, is shown large; all streams as thumbnails. Those who left are not shown. */
    private fun refresh() {
        // Disconnected participants are dropped before choosing. For example, A with a stream, B
        // speaking without one and C speaking with one gives C; with nobody speaking, it gives A.
        val participants = engine.getParticipants().filter { it.state != ParticipantState.DISCONNECTED }
        val main = participants.firstOrNull { it.isSpeaking && it.streams.isNotEmpty() }
            ?: participants.firstOrNull { it.streams.isNotEmpty() }
        val mainStream = main?.streams?.firstOrNull()
        // With no participant that has a stream, or when that stream has no view yet, the main
        // area shows the first remaining participant's name (null when there is none) and the
        // no-video icon.
        if (main == null || mainStream?.view == null) {
            mainPreview.clearMainView()
            mainPreview.setLabel(participants.firstOrNull()?.name)
            mainPreview.setNoVideoIconVisible(true)
            // The muted icon shows only when there is a first participant and it has no audio.
            mainPreview.setNoAudioIconVisible(participants.firstOrNull()?.let { !hasAudio(it) } ?: false)
        } else {
            // The check above ensures the view is non-null here; screen shares are passed with the
            // flag set.
            mainPreview.setMainView(mainStream.view!!, mainStream.streamType == VideoType.SCREEN_SHARING)
            mainPreview.setLabel(main.name)
            mainPreview.setNoVideoIconVisible(false)
            mainPreview.setNoAudioIconVisible(!hasAudio(main))
            mainPreview.setSpeaking(main.isSpeaking)
        }
        // The main stream is remembered and left out of the thumbnails.
        refreshThumbnails(mainStream)
    }

    /**
     * Participants of other types count as having audio, so no muted icon is shown for them.
     */
    private fun hasAudio(participant: SpeakingParticipant) = (participant as? app.video.Participant)?.hasAudio ?: true

    /**
     * The stream currently shown large; refreshThumbnails() leaves it out, and reuses it when
     * called with no argument, as when this user's preview changes.
     */
    private var shownInMain: ParticipantStream? = null

    private fun refreshThumbnails(main: ParticipantStream? = shownInMain) {
        shownInMain = main
        // 96 by 120 dp, which is 192 by 240 px at density 2.
        val size = ThumbnailsListView.ThumbnailLayoutSpecs(itemWidthPx = dp(96), itemHeightPx = dp(120))
        val items = mutableListOf<ThumbnailsListView.ThumbnailItem>()
        // This user's tile comes first, with its audio and video state read from the engine, and
        // is never marked as speaking or screen sharing.
        ownPreview?.let {
            items += ThumbnailsListView.ThumbnailItem(
                ComplexId("self", "self"), builder.authDetails.participantName, engine.isAudioPublishing(),
                engine.isVideoPublishing(), false, false, it, size,
            )
        }
        // Unlike refresh(), this lists every stream of every participant the engine reports,
        // leaving out only the main one, compared by identity; a stream counts as showing video
        // when it is active or already has a view.
        engine.getParticipants().forEach { participant ->
            participant.streams.filter { it !== main }.forEach { stream ->
                items += ThumbnailsListView.ThumbnailItem(
                    ComplexId(participant.id, stream.id), participant.name, hasAudio(participant), stream.videoActive || stream.view != null,
                    stream.streamType == VideoType.SCREEN_SHARING, participant.isSpeaking, stream.view, size,
                )
            }
        }
        thumbnails.setItems(items)
    }

    private fun showInMain(item: ThumbnailsListView.ThumbnailItem) {
        // The tapped item is found by its stream id across all participants; an item with no
        // matching stream does nothing.
        val stream = engine.getParticipants().flatMap { it.streams }.firstOrNull { it.id == item.complexId.mediaStreamId } ?: return
        // For a stream without a view only the label changes, and the previous main view stays.
        stream.view?.let { mainPreview.setMainView(it, stream.streamType == VideoType.SCREEN_SHARING) }
        mainPreview.setLabel(stream.participant.name)
        // The tapped stream leaves the thumbnails and stays large until refresh() chooses again.
        refreshThumbnails(stream)
    }

    /**
     * The result is truncated: 96 dp at density 2.625 gives 252 px, and at 1.5 gives 144.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun isCallInProgress(): Boolean = connected

    /** Leaves the call; onStopped runs once it has ended (at once when it had not started). */
    fun stopCall(onStopped: Runnable) {
        // When not connected, disconnect() is still called, and onStopped runs at once instead of
        // waiting for the end.
        if (!connected) {
            engine.disconnect()
            onStopped.run()
            return
        }
        // Kept for the call-end listener; a second stopCall() before the end replaces the first
        // completion.
        stopping = onStopped
        engine.disconnect()
    }

    /** The visit's session ends: the call is left, then the closed listener hears it. */
    override fun close() = stopCall { onClosed?.invoke() }

    override fun setOnClosedListener(listener: (() -> Unit)?) {
        onClosed = listener
    }

    fun pauseCall() = engine.onPause()

    fun resumeCall() = engine.onResume()

    /**
     * INVISIBLE keeps the call layout's space, unlike GONE.
     */
    fun setOverlayVisible(visible: Boolean) {
        root.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** The screen's own content, shown under the video. */
    fun addContentLayout(layout: LinearLayout) {
        // Only one content layout is held; a new one replaces the old.
        content.removeAllViews()
        content.addView(layout)
    }

    /** The view that focus moves to from the screen's content: the control buttons. */
    fun getNextFocusId(): Int = controls.id

    /**
     * True when the content cannot scroll further down, which includes content that fits without
     * scrolling.
     */
    fun isScrolledToEnd(): Boolean = !content.canScrollVertically(1)

    fun scrollToEnd() {
        content.fullScroll(View.FOCUS_DOWN)
    }

    fun isAtStart(): Boolean = !content.canScrollVertically(-1)

    fun setExitClickListener(listener: View.OnClickListener) {
        exitClickListener = listener
    }

    fun setImageUploadClickListener(listener: View.OnClickListener) {
        imageUploadClickListener = listener
    }

    fun setConsultationHelpClickListener(listener: View.OnClickListener) {
        consultationHelpClickListener = listener
    }

    /**
     * Collects the call's settings. frameLayout and authDetails must be set before build(),
     * because the constructor reads both at once and an unset lateinit throws.
     */
    class Builder(internal val context: Context) {
        internal lateinit var frameLayout: FrameLayout
        internal lateinit var authDetails: VideoAuthDetails
        internal var color: Int = 0
        internal var statsSink: VideoStatsLogger.Sink? = null
        internal var logger: VideoLogger? = null
        internal var stringResolver: StringResolver? = null
        internal var onError: Runnable? = null
        internal var onConnecting: Runnable? = null
        internal var onConnected: Runnable? = null
        /**
         * Stays -1 when not set and is sent as such in the stats and event records.
         */
        internal var consultId: Long = -1

        fun frameLayout(frameLayout: FrameLayout) = apply { this.frameLayout = frameLayout }
        fun authDetails(authDetails: VideoAuthDetails) = apply { this.authDetails = authDetails }
        fun color(color: Int) = apply { this.color = color }
        fun statsSink(sink: VideoStatsLogger.Sink) = apply { statsSink = sink }
        fun logger(logger: VideoLogger) = apply { this.logger = logger }
        fun stringResolver(resolver: StringResolver) = apply { stringResolver = resolver }
        fun onError(onError: Runnable) = apply { this.onError = onError }

        /** onConnecting runs as the call starts connecting, onConnected once it has. */
        fun onStateChange(onConnecting: Runnable, onConnected: Runnable) = apply {
            this.onConnecting = onConnecting
            this.onConnected = onConnected
        }

        fun consultId(consultId: Long) = apply { this.consultId = consultId }
        /**
         * Building starts the call: during construction the layout is added to the frame and the
         * engine connects.
         */
        fun build() = VideoCallController(this)
    }

    companion object {
        /**
         * Shared by every controller in the process and read only when one is constructed, so it
         * must be set before build() to take effect.
         */
        private var spinnerCenter: Point? = null

        /** Where (in the window) the connecting spinner is to be centred, to follow the one before. */
        @JvmStatic
        fun setSpinnerCenterLocation(center: Point?) {
            spinnerCenter = center
        }
    }
}
