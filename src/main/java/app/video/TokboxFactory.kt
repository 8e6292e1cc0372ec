package app.video

import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import logging.Logger

/**
 * This class is used to create Tokbox objects like [Session, Publisher & Subscriber]
 */
interface TokboxFactory {
    /**
     * @param apiKey The apiKey
     * @param sessionId The sessionId
     *
     * @return a [Session] for the given apiKey and sessionId
     */
    fun createSession(apiKey: String, sessionId: String): Session

    /**
     * @return [Publisher] instance with the given publisherName.
     */
    fun createPublisher(publisherName: String, logger: Logger): Publisher

    /**
     * @param stream Instance of [Stream] (tokbox utility class for video and/or audio)
     */
    fun createSubscriber(stream: Stream): Subscriber
}
