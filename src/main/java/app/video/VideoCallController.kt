/*
 * Connects the app's call interface to an OpenTok session: it publishes the local camera and
 * microphone, subscribes to remote streams, and reports participants, video, mute, speaking and
 * connection changes to the listener fields. connect creates the session and registers its
 * listeners, and only onConnected starts publishing. Received streams go through addStream and
 * subscribeToStream into the shared participants list, and dropped streams go through
 * removeStream. A disconnect or session error runs handleDisconnect, which detaches SDK listeners
 * and clears that list. Publisher video stats feed the quality tracker, which flips a degraded
 * flag reported through videoToggleListener.
 */
package app.video

import analytics.VideoLogger
import analytics.VideoStatsCollector
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import call.CallController
import call.CallEndListener
import call.CallEventListener
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import kotlin.concurrent.thread
import listener.AudioToggleListener
import listener.ConnectionStateListener
import listener.ParticipantAudioListener
import listener.ParticipantListener
import listener.ParticipantVideoListener
import listener.SpeakingListener
import listener.TextureViewListener
import listener.VideoToggleListener
import logging.Logger
import model.ConnectCallProperties
import model.ConnectionState
import model.SessionConfig
import model.SessionPayload
import org.json.JSONObject
import util.audioStatsString
import util.removeView
import util.subscriberAudioStatsString
import util.subscriberVideoStatsString
import util.videoStatsString
import util.withParticipantId
import util.withSessionId
import util.withTag
import videocall.ParticipantState
import videocall.ParticipantStream
import videocall.SpeakingParticipant
import videocall.VideoType

class VideoCallController(
  private val videoLogger: VideoLogger,
  private val videoStatsCollector: VideoStatsCollector,
  private val tokboxFactory: TokboxFactory,
  private val speakingDetectionData: SpeakingDetectionData,
  private val videoQualityTracker: VideoQualityTracker = VideoQualityTracker(),
  private val streamQualityConfig: StreamQualityConfig = StreamQualityConfig(),
  logger: Logger,
) : CallController {

  /**
   * Reassigned in onConnected so that later log lines carry the session id and the local
   * connection id.
   */
  private var logger = logger.withTag("tokbox")

  /**
   * Assigned right after connect is called and again in onConnected, so disconnect can reach the
   * session before the connection completes.
   */
  private var session: Session? = null
  private var publisher: Publisher? = null
  /**
   * One entry per remote connection, matched by connection id. getParticipants hands out this same
   * list, not a copy.
   */
  private var participants = ArrayList<Participant>()

  /**
   * Set by onPause and onResume. While true, publisher video stats are dropped before they reach
   * the collector or the quality tracker.
   */
  private var paused = false
  /**
   * Holds the last state sent to videoToggleListener, so the listener fires only when quality
   * crosses a threshold, not on every stats sample.
   */
  private var videoDegraded = false

  /**
   * Used by switchCamera to clear cameraSwitching on the main thread after a delay.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Registered on the publisher in startPublishing. Its stats listeners are attached only once the
   * publisher's stream exists.
   */
  private val publisherListener = object : PublisherKit.PublisherListener {
    override fun onError(publisherKit: PublisherKit, error: OpentokError) {
      this@VideoCallController.logger.error("Publisher error code: %s , msg: %s.", error.errorCode, error.message)
      videoLogger.logPublisherError()
    }

    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
      this@VideoCallController.logger.debug("Publisher streamCreated. Publisher name: ${publisherKit.name}.")
      videoLogger.logPublisherStreamCreated()
      videoStatsCollector.onPublisherCreated(publisherKit)
      // The tracker starts empty for each new publisher stream, so bitrate and loss from an
      // earlier stream do not count.
      videoQualityTracker.reset()
      // These stats listeners stay in place until cleanupPublisher sets them to null.
      publisher?.setAudioStatsListener { kit, stats ->
        this@VideoCallController.logger.trace("Audio changed. Publisher name: ${kit.name}, audioStats: ${stats.audioStatsString()}.")
        videoStatsCollector.onPublisherAudioStats(kit, stats)
      }
      publisher?.setVideoStatsListener { kit, stats ->
        this@VideoCallController.logger.trace("Video changed. Publisher name: ${kit.name}, videoStats: ${stats.videoStatsString()}.")
        // Skip stat processing while the call is paused or video is off.
        if (isPaused() || !isVideoPublishingEnabled()) return@setVideoStatsListener
        videoStatsCollector.onPublisherVideoStats(kit, stats)
        videoQualityTracker.update(stats)

        // --- Stream quality control ---
        if (streamQualityConfig.isEnabled) {
          val belowBitrateThreshold = videoQualityTracker.averageBitrate < streamQualityConfig.minBitrate
          val aboveLossThreshold = videoQualityTracker.averageLoss > streamQualityConfig.maxPacketLoss
          if (belowBitrateThreshold || aboveLossThreshold) {
            if (!videoDegraded) {
              videoDegraded = true
              videoToggleListener?.onVideoToggled(true)
            }
          } else {
            if (videoDegraded) {
              videoDegraded = false
              videoToggleListener?.onVideoToggled(false)
            }
          }
          // --- End stream quality control ---
        }
      }
    }

    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
      this@VideoCallController.logger.debug("Publisher streamDestroyed. Publisher name: ${publisherKit.name}.")
      videoLogger.logPublisherStreamDestroyed()
    }
  }

  /**
   * The video listener is attached before session.subscribe so it is in place when the
   * subscription starts. Every stream is recorded in subscriberStreams, but only streams that
   * carry video are added to participant.streams and announced.
   */
  private fun subscribeToStream(
    stream: Stream,
    subscriberStream: SubscriberStream,
    participant: Participant,
  ) {
    val subscriber = tokboxFactory.createSubscriber(stream)
    subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT")

    val subscriberLogger = logger.withParticipantId(participant.id)

    // The stream keeps its subscriber and view so cleanupSubscriber can later detach and
    // unsubscribe it.
    subscriberStream.subscriber = subscriber
    subscriberStream.view = subscriber.view

    attachVideoListener(subscriber, subscriberStream, participant, subscriberLogger)
    session?.subscribe(subscriber)
    attachSubscriberStateListener(subscriber, subscriberLogger)
    attachSubscriberListeners(subscriber, subscriberLogger)
    attachAudioLevelListener(subscriber, participant, subscriberLogger)
    videoStatsCollector.onSubscriberAdded(subscriber)

    // Keyed by the Stream object itself; removeStream looks up the entry with the Stream from
    // onStreamDropped.
    participant.subscriberStreams[stream] = subscriberStream

    if (stream.hasVideo()) {
      participant.streams.add(subscriberStream)
      participantVideoListener?.onParticipantVideoAdded(subscriberStream)
    }
  }

  /**
   * Stops the capturer, detaches every listener and removes the view. It does not unpublish;
   * disconnect does that before the session closes.
   */
  private fun cleanupPublisher(publisher: Publisher?) =
    publisher?.run {
      capturer?.onStop()

      setPublisherListener(null)
      setAudioLevelListener(null)
      setCameraListener(null)
      setAudioStatsListener(null)
      setVideoStatsListener(null)
      view.removeView()
    }

  /**
   * Only detaches the session listeners, so no further session callbacks reach this controller. It
   * does not disconnect the session.
   */
  private fun cleanupSession(session: Session?) =
    session?.run {
      setSessionListener(null)
      setReconnectionListener(null)
      setArchiveListener(null)
      setConnectionListener(null)
    }

  private fun cleanupSubscribers(participants: ArrayList<Participant>) {
    participants.forEach {
      it.subscriberStreams.values.forEach { subscriberStream ->
        cleanupSubscriber(subscriberStream)
      }
    }
  }

  /**
   * Detaches the subscriber's listeners and view, then unsubscribes through the current session.
   * If session is null, the unsubscribe is skipped.
   */
  private fun cleanupSubscriber(subscriberStream: SubscriberStream) {
    subscriberStream.subscriber?.apply {
      setVideoListener(null)
      setSubscriberListener(null)
      setStreamListener(null)
      setVideoStatsListener(null)
      setAudioStatsListener(null)
      setAudioLevelListener(null)
      view.removeView()
      this@VideoCallController.session?.unsubscribe(this)
    }
  }

  /**
   * The session field is not cleared here, so cleanupSubscribers can still unsubscribe each
   * subscriber through it.
   */
  private fun releaseResources() {
    cleanupPublisher(publisher)
    cleanupSession(session)
    cleanupSubscribers(participants)
  }

  override var connectionStateListener: ConnectionStateListener? = null

  override var callEventListener: CallEventListener? = null

  override var callEndListener: CallEndListener? = null

  override var textureViewListener: TextureViewListener? = null

  override var audioToggleListener: AudioToggleListener? = null

  override var participantListener: ParticipantListener? = null

  override var participantVideoListener: ParticipantVideoListener? = null

  override var participantAudioListener: ParticipantAudioListener? = null

  override var speakingListener: SpeakingListener? = null

  override var videoToggleListener: VideoToggleListener? = null

  /**
   * The participant is matched by connection id and the stream by stream id within
   * participant.streams. Audio-only streams never enter that list, so for them the second value is
   * null.
   */
  private fun findParticipantStream(stream: Stream): Pair<Participant?, ParticipantStream?> {
    val participant = participants.find { it.id == stream.connection.connectionId }
    val receivedStream = participant?.streams?.find { it.id == stream.streamId }
    return participant to receivedStream
  }

  /**
   * Runs from both onDisconnected and onError. Listeners hear DISCONNECTED first, then resources
   * are released and the list is emptied, and only then is onCallEnded sent.
   */
  private fun handleDisconnect() {
    connectionStateListener?.onStateChanged(ConnectionState.DISCONNECTED)
    releaseResources()
    clearParticipants()
    callEndListener?.onCallEnded()
  }

  /**
   * Returns the timestamp from which the speaking state is measured, or 0 once it has been reset.
   */
  private fun detectSpeaking(
    audioLevel: Float,
    lastTimestamp: Long,
    participant: SpeakingParticipant,
    hasAudio: Boolean,
  ): Long {
    // Trace with startDetectionDuration 500 and stopDetectionDuration 1000. A loud sample at 10000
    // sets the timestamp to 10000, and a loud sample at 10600 (600 > 500) marks the participant as
    // speaking. While speaking, each loud sample moves the timestamp to now. A quiet sample 100 ms
    // after the last loud one keeps the state, and a quiet sample more than 1000 ms after it
    // clears speaking and returns 0.
    var timestamp = lastTimestamp
    val now = System.currentTimeMillis()
    if (audioLevel > speakingDetectionData.speakingThreshold) {
      if (timestamp == 0L || participant.isSpeaking) {
        timestamp = now
      } else if (now - timestamp > speakingDetectionData.startDetectionDuration) {
        participant.isSpeaking = true
        logger.debug("Participant started speaking.")
        speakingListener?.onSpeakingChanged(participant)
      }
    } else if (now - timestamp > speakingDetectionData.stopDetectionDuration || !hasAudio) {
      if (participant.isSpeaking) {
        participant.isSpeaking = false
        logger.debug("Participant stopped speaking.")
        speakingListener?.onSpeakingChanged(participant)
      }
      timestamp = 0L
    }
    return timestamp
  }

  /**
   * Blocks repeated switchCamera calls until one second after cycleCamera returns.
   */
  private var cameraSwitching = false

  /**
   * Only requests the disconnect. Listener cleanup and participant clearing happen later, when the
   * session reports onDisconnected.
   */
  override fun disconnect() {
    logger.debug("Disconnecting from the call.")
    session?.unpublish(publisher)
    session?.disconnect()
  }

  private var audioOutputOn = false

  override fun setAudioOutput(on: Boolean) {
    logger.debug("switching audio output %s.", if (on) "on" else "off")
    // audioToggleListener is not called here. The publisher's audio level listener notices the new
    // publishAudio value on its next callback.
    publisher?.publishAudio = on
    audioOutputOn = on
  }

  override fun getParticipants(): ArrayList<out SpeakingParticipant> {
    return participants
  }

  override fun setVideoOutput(on: Boolean) {
    logger.debug("switching video output %s.", if (on) "on" else "off")
    publisher?.publishVideo = on
  }

  /**
   * Only the session config is taken from the payload. The rest is used for logging.
   */
  override fun connect(
    sessionPayload: SessionPayload,
    callProps: ConnectCallProperties,
    participantName: String,
  ) {
    logger.debug("Connecting to a call. ParticipantName: $participantName, sessionPayload: $sessionPayload.")
    connectSession(sessionPayload.sessionConfig, callProps, participantName)
  }

  override fun onResume() {
    logger.debug("onResume.")
    setPaused(false)
    session?.onResume()
  }

  /**
   * averageAudioLevel and speakingDetectedTimestamp are captured by the lambda, so each subscriber
   * keeps its own average and speaking timer across callbacks.
   */
  private fun attachAudioLevelListener(
    subscriber: Subscriber,
    participant: Participant,
    subscriberLogger: Logger?,
  ) {
    // Running average of the audio level used for speaking detection.
    var averageAudioLevel = 0f
    var speakingDetectedTimestamp = 0L
    subscriber.setAudioLevelListener { subscriberKit, audioLevel ->
      try {
        // Only camera streams drive mute and speaking state, so audio levels from a screen-share
        // stream are ignored.
        if (subscriberKit.stream.streamVideoType != Stream.StreamVideoType.StreamVideoTypeCamera) {
          return@setAudioLevelListener
        }
        val hasAudio = subscriberKit.stream.hasAudio()
        if (hasAudio != participant.hasAudio) {
          participant.hasAudio = hasAudio
          subscriberLogger?.debug("Participant is muted: ${!participant.hasAudio}.")
          participantAudioListener?.onParticipantAudioChanged(participant)
        }
        // Each sample counts half against the previous average: an average of 0.2 and a sample of
        // 0.6 give 0.4.
        averageAudioLevel = (audioLevel + averageAudioLevel) / 2
        speakingDetectedTimestamp =
          detectSpeaking(averageAudioLevel, speakingDetectedTimestamp, participant, hasAudio)
      } catch (e: Exception) {
        subscriberLogger?.error("Audio level updated error: ${e.message}.")
      }
    }
  }

  /**
   * Called only from onConnected. The initial audio and video state comes from callProps.
   */
  private fun startPublishing(callProps: ConnectCallProperties, participantName: String) {
    publisher = tokboxFactory.createPublisher(participantName, logger).apply {
      setPublisherListener(publisherListener)
      publishAudio = callProps.audioEnabled
      publishVideo = callProps.videoEnabled
      setCameraListener(object : Publisher.CameraListener {
        override fun onCameraChanged(publisher: Publisher, cameraId: Int) {
          logger.debug("Camera changed. Camera id: $cameraId.")
        }

        override fun onCameraError(publisher: Publisher, opentokError: OpentokError) {
          logger.error("Camera accessing error. Error: ${opentokError.message}.")
        }
      })
      view.let {
        // The view goes to textureViewListener only when it is a TextureView and a listener is
        // set. Otherwise a warning is logged, even if the view is a TextureView.
        if (it is TextureView && textureViewListener != null) {
          textureViewListener?.onTextureViewCreated(it)
        } else {
          logger.warn("Unable to obtain TextureView from publisher view. Publisher view: %s.", view::class.java.simpleName)
        }
      }
    }
    // The non-null assertion holds because publisher was assigned just above.
    attachPublisherAudioListener(publisher!!)
    session?.publish(publisher)
  }

  /**
   * Starts as true and only changes when a publisher audio level callback sees a new publishAudio
   * value, so isAudioPublishing can lag behind setAudioOutput until the next callback.
   */
  private var audioPublishing = true

  /**
   * Detects mute changes by comparing publishAudio with the cached value on each audio level
   * callback. onAudioToggled fires once per change and carries no value.
   */
  private fun attachPublisherAudioListener(publisher: Publisher) {
    publisher.setAudioLevelListener { _, _ ->
      try {
        if (publisher.publishAudio != audioPublishing) {
          audioPublishing = publisher.publishAudio
          audioToggleListener?.onAudioToggled()
        }
      } catch (e: Exception) {
      }
    }
  }

  /**
   * All four session listeners are registered before connect, so no callback is missed. The
   * session is stored right after the connect call so disconnect and onPause can reach it early.
   */
  private fun connectSession(
    properties: SessionConfig,
    callProps: ConnectCallProperties,
    participantName: String,
  ) {
    val session = tokboxFactory.createSession(properties.apiKey(), properties.sessionId())
    session.setSessionListener(object : Session.SessionListener {
      override fun onConnected(session: Session?) {
        logger =
          logger.withSessionId(session?.sessionId).withParticipantId(session?.connection?.connectionId)
        logger.debug("Session connected.")
        this@VideoCallController.session = session
        callEventListener?.onCallStarted()
        connectionStateListener?.onStateChanged(ConnectionState.CONNECTED)
        videoLogger.logSessionConnected()
        // Publishing starts only after the session is connected and stored.
        startPublishing(callProps, participantName)
      }

      override fun onDisconnected(session: Session?) {
        logger.debug("Session disconnected.")
        videoLogger.logSessionDisconnected()
        videoStatsCollector.onSessionDisconnected()
        videoStatsCollector.onSessionCleanup()
        handleDisconnect()
      }

      override fun onError(session: Session, error: OpentokError) {
        logger.error("Session error code: %s , msg: %s.", error.errorCode, error.message)
        // If the SDK error carries no exception, a RuntimeException is reported instead, so
        // onCallError always gets a non-null throwable.
        callEventListener?.onCallError(error.exception ?: RuntimeException("OpentokError exception is null"))
        videoLogger.logSessionError()
        // A session error ends the call exactly like a normal disconnect.
        handleDisconnect()
      }

      override fun onStreamDropped(session: Session, stream: Stream) {
        logger.debug("Session streamDropped.")
        removeStream(stream)
        videoLogger.logStreamDropped()
      }

      override fun onStreamReceived(session: Session, stream: Stream) {
        logger.debug("Session streamReceived.")
        addStream(stream)
        videoLogger.logStreamReceived()
      }
    })
    session.setReconnectionListener(object : Session.ReconnectionListener {
      override fun onReconnected(session: Session?) {
        logger.debug("Session onReconnected.")
        videoLogger.logReconnected()
      }

      override fun onReconnecting(session: Session?) {
        logger.debug("Session onReconnecting.")
        videoLogger.logReconnecting()
      }
    })
    session.setArchiveListener(object : Session.ArchiveListener {
      override fun onArchiveStarted(
        session: Session?,
        archiveId: String?,
        archiveName: String?,
      ) {
        logger.debug("Session onArchiveStarted.")
        videoLogger.logArchiveStarted()
      }

      override fun onArchiveStopped(session: Session?, archiveId: String?) {
        logger.debug("Session onArchiveStopped.")
        videoLogger.logArchiveStopped()
      }
    })

    session.setConnectionListener(object : Session.ConnectionListener {
      override fun onConnectionCreated(session: Session?, connection: Connection?) {
        logger.debug("Session onConnectionCreated.")
        videoLogger.logConnectionCreated()
      }

      override fun onConnectionDestroyed(session: Session?, connection: Connection?) {
        logger.debug("Session onConnectionDestroyed.")
        videoLogger.logConnectionDestroyed()
      }
    })
    session.connect(properties.token())
    this.session = session
  }

  /**
   * These listeners only log and forward stats. They do not change participant or stream state.
   */
  private fun attachSubscriberListeners(
    subscriber: Subscriber,
    subscriberLogger: Logger?,
  ) {
    subscriber.setStreamListener(object : SubscriberKit.StreamListener {
      override fun onDisconnected(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber Stream onDisconnected.")
        videoLogger.logSubscriberDisconnected()
      }

      override fun onReconnected(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber Stream onReconnected.")
        videoLogger.logSubscriberReconnected()
      }
    })
    subscriber.setVideoStatsListener { kit, stats ->
      subscriberLogger?.trace("Video stats changed. VideoStats: ${stats.subscriberVideoStatsString()}.")
      videoStatsCollector.onSubscriberVideoStats(kit, stats)
    }
    subscriber.setAudioStatsListener { kit, stats ->
      subscriberLogger?.trace("Audio changed. AudioStats: ${stats.subscriberAudioStatsString()}.")
      videoStatsCollector.onSubscriberAudioStats(kit, stats)
    }
  }

  private fun attachSubscriberStateListener(
    subscriber: Subscriber,
    subscriberLogger: Logger?,
  ) {
    subscriber.setSubscriberListener(object : SubscriberKit.SubscriberListener {
      override fun onConnected(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber connected.")
        videoLogger.logSubscriberConnected()
      }

      override fun onDisconnected(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber disconnected.")
        videoLogger.logSubscriberDisconnected()
      }

      override fun onError(subscriberKit: SubscriberKit, error: OpentokError) {
        subscriberLogger?.error("Subscriber error code: %s , msg: %s.", error.errorCode, error.message)
        videoLogger.logSubscriberError()
      }
    })
  }

  /**
   * Disable and enable keep participant.streams and participantVideoListener in step with the
   * remote video. Received video data only sets videoActive when the stream currently has video.
   */
  private fun attachVideoListener(
    subscriber: Subscriber,
    subscriberStream: SubscriberStream,
    participant: Participant,
    subscriberLogger: Logger?,
  ) {
    subscriber.setVideoListener(object : SubscriberKit.VideoListener {
      override fun onVideoDataReceived(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber Stream onVideoDataReceived.")
        if (subscriberKit.stream.hasVideo()) {
          subscriberStream.videoActive = true
        }
      }

      override fun onVideoDisableWarning(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber onVideoDisableWarning.")
        videoLogger.logVideoDisableWarning()
      }

      override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit) {
        subscriberLogger?.debug("Subscriber onVideoDisableWarningLifted.")
        videoLogger.logVideoDisableWarningLifted()
      }

      override fun onVideoDisabled(subscriberKit: SubscriberKit, reason: String) {
        subscriberLogger?.debug("Subscriber onVideoDisabled.")
        subscriberStream.videoActive = false
        participant.streams.remove(subscriberStream)
        participantVideoListener?.onParticipantVideoRemoved(subscriberStream)
        videoLogger.logVideoDisabled()
      }

      override fun onVideoEnabled(subscriberKit: SubscriberKit, reason: String) {
        subscriberLogger?.debug("Subscriber onVideoEnabled.")
        subscriberStream.videoActive = true
        participant.streams.add(subscriberStream)
        participantVideoListener?.onParticipantVideoAdded(subscriberStream)
        videoLogger.logVideoEnabled()
      }
    })
  }

  /**
   * Order matters: the subscriber is detached and unsubscribed while its map entry still exists,
   * and the entry is removed afterwards. The stats collector is told about the stream even when no
   * participant matched it.
   */
  private fun removeStream(stream: Stream) {
    val (participant, participantStream) = findParticipantStream(stream)

    participant?.subscriberStreams?.get(stream)?.run { cleanupSubscriber(this) }
    participant?.subscriberStreams?.remove(stream)

    participantStream?.videoActive = false

    participant?.streams?.remove(participantStream)
    participantStream?.let {
      participantVideoListener?.onParticipantVideoRemoved(it)
    }

    // The == true comparison makes a missing participant count as false. A participant with camera
    // and screen share stays connected when only the screen stream drops.
    val shouldDisconnectParticipant =
      participant?.subscriberStreams?.isEmpty() == true

    if (shouldDisconnectParticipant) {
      // Listeners see the DISCONNECTED state before the participant is removed from the shared
      // list.
      participant.state = ParticipantState.DISCONNECTED
      participantListener?.onParticipantChanged(participant)
      participants.remove(participant)
    }
    videoStatsCollector.onStreamRemoved(stream.streamId)
    logger.debug("Stream dropped.")
  }

  /**
   * A participant is created on its first stream and reused for later streams from the same
   * connection id. Each stream gets its own SubscriberStream.
   */
  private fun addStream(stream: Stream) {
    var participant = participants.find { it.id == stream.connection.connectionId }
    val streamData = StreamName.parse(stream.name)
    if (participant == null) {
      participant = Participant().apply {
        id = stream.connection.connectionId
        // If the stream name cannot be parsed, the participant name stays unset and the stream
        // name becomes empty.
        streamData?.let {
          name = it.label
        } ?: run {
          logger.warn("Unable to get streamData for received stream.")
        }
        hasAudio = stream.hasAudio()
        state = ParticipantState.CONNECTED
      }
      participants.add(participant)
      participantListener?.onParticipantChanged(participant)
    }

    val subscriberStream = SubscriberStream(
      participant,
      stream.streamId,
      streamData?.name.orEmpty(),
      stream.hasVideo(),
      stream.streamVideoType.toVideoType()
    ).apply {
      // Connection data that is not valid JSON is logged and leaves metadata at its default, and
      // subscribing still goes ahead.
      try {
        metadata = JSONObject(stream.connection.data)
      } catch (e: Exception) {
        logger.error("Unable to get data from received stream. Error: ${e.message}")
      }
    }

    subscribeToStream(stream, subscriberStream, participant)
  }

  /**
   * Only screen streams map to SCREEN_SHARING. Every other stream video type maps to VIDEO.
   */
  private fun Stream.StreamVideoType.toVideoType(): VideoType {
    return when (this) {
      Stream.StreamVideoType.StreamVideoTypeScreen -> {
        VideoType.SCREEN_SHARING
      }

      else -> {
        VideoType.VIDEO
      }
    }
  }

  override fun onPause() {
    logger.debug("onPause.")
    setPaused(true)
    session?.onPause()
  }

  /**
   * cycleCamera runs on a new thread, and the flag is cleared on the main thread 1000 ms after it
   * returns. A publisher without a capturer does nothing, and no warning is logged. The warning
   * comes only when publisher is null.
   */
  override fun switchCamera() {
    if (cameraSwitching) return
    publisher?.apply {
      capturer?.run {
        cameraSwitching = true
        logger.debug("Switching camera.")
        thread {
          this@apply.cycleCamera()
          mainHandler.postDelayed({
            cameraSwitching = false
          }, 1_000)
        }
      }
    } ?: run {
      logger.warn("Unable to switch camera, publisher is null.")
    }
  }

  /**
   * Empties the list without telling participantListener about each participant.
   */
  private fun clearParticipants() {
    participants.clear()
  }

  fun setPaused(paused: Boolean) {
    this.paused = paused
  }

  fun isPaused(): Boolean = paused

  /**
   * Returns false when there is no publisher, so stats processing stops once the publisher is
   * gone.
   */
  private fun isVideoPublishingEnabled(): Boolean = publisher?.publishVideo ?: false

  override fun isVideoPublishing(): Boolean = publisher?.publishVideo ?: false

  override fun isAudioPublishing(): Boolean = audioPublishing
}
