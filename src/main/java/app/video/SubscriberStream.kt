package app.video

import android.view.View
import com.opentok.android.Subscriber
import org.json.JSONObject
import videocall.ParticipantStream
import videocall.SpeakingParticipant
import videocall.VideoType

/**
 * This class is used to hold and nest [Subscriber] instance by
 * [ParticipantStream], the app's representation of a stream.
 */
class SubscriberStream constructor(
    override val participant: SpeakingParticipant,
    override val id: String,
    private val label: String,
    override var enabled: Boolean,
    override val streamType: VideoType,
    var subscriber: Subscriber? = null
): ParticipantStream {
    /**
     * The view and metadata start as null and are assigned after construction, so readers must
     * handle null.
     */
    override var view: View? = null
    override var metadata: JSONObject? = null
    override var videoActive: Boolean = false
}
