/*
 * Hosts one participant's main video view with a label showing the name plus screen-share and
 * audio icons. Each setter updates a state flag, then rebuilds the label's compound drawables, its
 * spoken description or both from all the flags, so the order of calls does not matter.
 * setMainView moves the given view into the preview frame and replaces whatever was there.
 */
package com.gardafen.videocallui.internal

import form.DrawableRes as DrawableIds
import form.LayoutIds
import form.ViewIds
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

internal class MainPreviewContainer(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private val labelView: TextView
    private val previewLayout : FrameLayout
    private val noVideoImage : ImageView

    private var label : String? = null
    private var videoOn = false
    private var audioOn = false
    private var screenSharing = false
    private var speaking = false

    fun setFont(typeface : Typeface) {
        labelView.typeface = typeface
    }

    fun setMainView(view: View, isScreenSharing: Boolean) {
        screenSharing = isScreenSharing
        // Re-adding an existing child is skipped; any other view is first detached from its old
        // parent, because a view that has a parent cannot be added elsewhere.
        if (previewLayout.indexOfChild(view) == -1) {
            (view.parent as? ViewGroup)?.removeView(view)
            previewLayout.removeAllViews()
            previewLayout.addView(view)
        }

        updateDrawables()
        updateContentDescription()
    }

    private fun updateDrawables() {
        val startIcon = if (screenSharing) DrawableIds.screenSharing else 0
        // Muted wins over speaking, so a muted participant who is speaking still shows the muted
        // icon; resource 0 means no drawable.
        val endIcon = if (!audioOn) DrawableIds.micMuted else if (speaking) DrawableIds.speaking else 0
        labelView.setCompoundDrawablesWithIntrinsicBounds(startIcon, 0, endIcon, 0)
    }

    private fun updateContentDescription() {
        // With label "Host", screen sharing on and audio on, this reads "Host Screen Sharing.
        // Microphone unmute"; a null label leaves a leading space.
        labelView.contentDescription = (label ?: "") + " " + (if(screenSharing) "Screen Sharing" else "Video") + ". Microphone " + (if (audioOn) "unmute" else "mute")
    }

    fun setLabel(label: String?) {
        this.label = label
        labelView.text = label
        updateContentDescription()
    }

    fun setNoAudioIconVisible(show: Boolean) {
        // The flag is the inverse of the icon: showing the no-audio icon means audio is off.
        audioOn = !show
        updateDrawables()
        updateContentDescription()
    }

    fun setNoVideoIconVisible(show: Boolean) {
        videoOn = !show
        noVideoImage.visibility = if (show) View.VISIBLE else View.GONE
        updateContentDescription()
    }

    fun setSpeaking(show: Boolean) {
        speaking = show
        // Speaking is not part of the description, so only the drawables are refreshed.
        updateDrawables()
    }

    fun clearMainView() {
        // Flags and label are kept, so the next setMainView shows them unchanged.
        previewLayout.removeAllViews()
    }

    init {
        LayoutInflater.from(this.context).inflate(LayoutIds.mainPreview, this, true)

        previewLayout = findViewById(ViewIds.mainPreviewLayout)
        labelView = findViewById(ViewIds.mainLabelTextView)
        noVideoImage = findViewById(ViewIds.mainNoVideoImageView)
    }
}
