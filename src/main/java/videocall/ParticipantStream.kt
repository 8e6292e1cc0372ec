/*
 * Describes one media stream of a call participant: its owner, id, type, view, metadata and
 * whether video is on.
 */
package videocall

import android.view.View
import org.json.JSONObject

/**
 * One stream of a participant: its view, its type, and whether video currently arrives.
 */
interface ParticipantStream {
    val participant: SpeakingParticipant
    val id: String
    var enabled: Boolean
    val streamType: VideoType
    var view: View?
    var metadata: JSONObject?
    var videoActive: Boolean
}
