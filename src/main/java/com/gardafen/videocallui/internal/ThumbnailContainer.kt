/*
 * Shows one call participant as a video frame with rounded corners, a text label and a speaking
 * outline, built from an inflated layout. Each setter stores a flag and then calls the helpers
 * that read it. Those helpers rebuild the label's icons, its accessibility text and the outline's
 * visibility from the current flags, so the calls can come in any order.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import form.DrawableRes as DrawableIds
import form.LayoutIds
import form.ViewIds
import units.dp
import views.roundedCornerOutlineProvider

internal class ThumbnailContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ConstraintLayout(context, attrs) {
    private val videoStreamImageView: ImageView

    private val videoContainer: FrameLayout

    private val labelTextView: TextView

    private val speakingOutlineView: View

    private var label: String? = null

    private var noVideoIconHidden = false

    private var noAudioIconHidden = false

    private var screenSharing=false

    private var speaking = false

    init {
        LayoutInflater.from(context).inflate(LayoutIds.thumbnail_container, this, true)

        videoContainer = findViewById(ViewIds.tdh_video_container)
        labelTextView = findViewById(ViewIds.tdh_label_text_view)
        videoStreamImageView = findViewById(ViewIds.tdh_video_stream_image_view)
        speakingOutlineView = findViewById(ViewIds.tdh_speaking_outline_view)

        // Clips whatever video view is hosted to corners with a 5dp radius.
        videoContainer.outlineProvider = roundedCornerOutlineProvider(5f.dp)
        videoContainer.clipToOutline = true
    }

    private fun updateContentDescription() {
        // For example, a label of "Ann" with screen sharing on and noAudioIconHidden false yields
        // "Ann Screen Sharing. Microphone mute".
        labelTextView.contentDescription = "${label.orEmpty()} ${if (screenSharing) "Screen Sharing" else "Video"}. Microphone ${if (noAudioIconHidden) "unmute" else "mute"}"
    }

    private fun updateDrawables() {
        // The start slot gets the screen-sharing icon and the end slot gets the no-audio icon
        // while noAudioIconHidden is false; 0 leaves a slot empty.
        labelTextView.setCompoundDrawablesWithIntrinsicBounds(
                if (screenSharing) DrawableIds.ic_screen_sharing else 0,
                0,
                if (noAudioIconHidden.not()) DrawableIds.ic_no_audio else 0,
                0
        )
    }
    private fun updateSpeakingOutline() {
        // The outline shows only while speaking and while noAudioIconHidden is true.
        speakingOutlineView.visibility = if (speaking && noAudioIconHidden) View.VISIBLE else View.GONE
    }

    fun setVideoView(view: View, screenSharing:Boolean) {
        this.screenSharing = screenSharing
        // A view that is already hosted here is left in place; any other view is first detached
        // from its current parent, because a view can have only one parent.
        if (videoContainer.indexOfChild(view) == -1) {
            (view.parent as? ViewGroup)?.removeView(view)

            videoContainer.removeAllViews()
            videoContainer.addView(view)
        }

        updateDrawables()
        updateContentDescription()
    }

    fun setLabel(label: String?) {
        this.label = label
        labelTextView.text = label
        labelTextView.visibility = View.VISIBLE

        updateContentDescription()
    }
    fun setNoAudioIconVisible(visible: Boolean) {
        noAudioIconHidden = visible.not()
        updateDrawables()
        updateSpeakingOutline()

        updateContentDescription()
    }

    fun setNoVideoIconVisible(visible: Boolean) {
        noVideoIconHidden = visible.not()
        videoStreamImageView.visibility = if (visible) View.VISIBLE else View.GONE

        updateContentDescription()
    }

    fun setSpeaking(speaking: Boolean) {
        this.speaking = speaking
        updateSpeakingOutline()
    }

    /**
     * The screenSharing flag is kept, so the label icons stay unchanged until the next
     * setVideoView call.
     */
    fun clearVideoView() {
        videoContainer.removeAllViews()
    }

    fun setFont(typeface: Typeface){
        labelTextView.typeface = typeface
    }

    companion object
}
