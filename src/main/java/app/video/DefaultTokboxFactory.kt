/*
 * Creates a new OpenTok session, publisher or subscriber on every call, all on the same context.
 * Nothing is cached, so each caller owns what it gets.
 */
package app.video

import android.content.Context
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import logging.Logger

/**
 * Builds the OpenTok objects of a call. Devices whose camera needs it (see isCameraSupported)
 * publish through [CameraVideoCapturer]; others through the SDK's own capturer.
 */
class DefaultTokboxFactory(private val context: Context) : TokboxFactory {
    override fun createSession(apiKey: String, sessionId: String): Session = Session(context, apiKey, sessionId)

    /**
     * A null capturer makes the publisher use the SDK's own; the camera check runs again on every
     * call.
     */
    override fun createPublisher(publisherName: String, logger: Logger): Publisher = Publisher(
        context,
        publisherName,
        if (isCameraSupported(context)) CameraVideoCapturer(context, logger) else null,
    )

    override fun createSubscriber(stream: Stream): Subscriber = Subscriber(context, stream)
}
