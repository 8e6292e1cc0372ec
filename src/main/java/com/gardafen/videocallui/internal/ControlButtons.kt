/*
 * Builds the call control bar of five round buttons and reports taps to one listener as control
 * events. init looks up the buttons from the inflated layout, but only initialize() sets their
 * icons, colors, descriptions and click handlers. initialize() must therefore run before
 * publishAudio or publishVideo is assigned, because those setters resolve text through the
 * resolver it stores. On a tap, the mute and camera buttons flip their flag, which redraws icon
 * and description, and only then notify the listener, so the event arrives after the new state is
 * shown. Taps made before setEventListener() still change the flags but report nothing.
 */
package com.gardafen.videocallui.internal

import form.DrawableRes as DrawableIds
import form.LayoutIds
import form.ViewIds
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import controls.ControlEvent
import strings.StringResolver

class ControlButtons(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val menuButton : CircleButton
    private val switchCameraButton : CircleButton
    private val hangupButton : CircleButton
    private val toggleCameraButton: CircleButton
    private val muteButton : CircleButton

    /**
     * Assigning this before initialize() throws, because the setter resolves strings through the
     * still-uninitialized resolver.
     */
    var publishAudio: Boolean = false
        set(value) {
            field = value
            updateMicIcon()
        }

    var publishVideo: Boolean = false
        set(value) {
            field = value
            updateCameraIcon()
        }

    /**
     * Set only by initialize(); every setup and update method reads it.
     */
    private lateinit var stringResource : StringResolver
    private lateinit var talkBackActivated : () -> Boolean

    private fun setupSwitchCameraButton() {
        switchCameraButton.apply {
            setImageResource(DrawableIds.switchCamera)
            setRegularButtonStyling(this)
            contentDescription = stringResource.resolve("Switch to [Front/Back] Camera")
            setOnClickListener {
                eventListener?.onControlEvent(ControlEvent.CAMERA_SWAP, it)
            }
        }
    }

    private fun setupToggleCameraButton() {
        toggleCameraButton.apply {
            // Regular styling runs first, and updateCameraIcon then overrides its icon colors for
            // the current state.
            setRegularButtonStyling(this)
            updateCameraIcon()
            setOnClickListener {
                publishVideo = !publishVideo
                eventListener?.onControlEvent(ControlEvent.CAMERA_TOGGLE, it)
            }
        }
    }

    private fun updateCameraIcon() {
        toggleCameraButton.apply {
            // The off state gets its own icon and pressed colors so that it stands apart from the
            // on state.
            if (publishVideo) {
                setImageResource(DrawableIds.cameraOn)
                iconColor = Color.WHITE
                iconColorPressed = 0xffe6e6e6.toInt()
                contentDescription = stringResource.resolve("Turn Off Camera")
            } else {
                setImageResource(DrawableIds.cameraOff)
                iconColor = 0xffffde48.toInt()
                iconColorPressed = 0xfff2ba2d.toInt()
                contentDescription = stringResource.resolve("Turn On Camera")
            }
        }
    }

    private fun setupHangupButton() {
        hangupButton.apply {
            setImageResource(DrawableIds.hangup)
            // The hangup button skips the regular styling and gets its own circle colors.
            buttonColor = 0xffc9311a.toInt()
            buttonColorPressed = 0xff901300.toInt()
            iconColor = Color.WHITE
            iconColorPressed = 0xffe6e6e6.toInt()
            contentDescription = stringResource.resolve("Leave Call")
            setOnClickListener {
                eventListener?.onControlEvent(ControlEvent.HANGUP, it)
            }
        }
    }

    private fun setupMenuButton() {
        menuButton.apply {
            setImageResource(DrawableIds.menu)
            setRegularButtonStyling(this)
            contentDescription = stringResource.resolve("More Options")
            setOnClickListener {
                eventListener?.onControlEvent(ControlEvent.MENU, it)
            }
        }
    }

    private fun setupMuteButton() {
        muteButton.apply {
            setRegularButtonStyling(this)
            updateMicIcon()
            setOnClickListener {
                publishAudio = !publishAudio
                eventListener?.onControlEvent(ControlEvent.MUTE, it)
            }
        }
    }

    private fun updateMicIcon() {
        muteButton.apply {
            if (publishAudio) {
                setImageResource(DrawableIds.micOn)
                iconColor = Color.WHITE
                iconColorPressed = 0xffe6e6e6.toInt()
                contentDescription = stringResource.resolve("Turn Off Microphone")
            } else {
                setImageResource(DrawableIds.micOff)
                iconColor = 0xffffde48.toInt()
                iconColorPressed = 0xfff2ba2d.toInt()
                contentDescription = stringResource.resolve("Turn On Microphone")
            }
        }
    }

    /**
     * Setting buttonColor through the property also recolors the circle paint.
     */
    private fun setRegularButtonStyling(button: CircleButton) {
        button.apply {
            iconColor = Color.WHITE
            iconColorPressed = 0xffe6e6e6.toInt()
            buttonColor = 0xcc181919.toInt()
            buttonColorPressed = 0x88000000.toInt()
        }
    }

    /**
     * Each setup runs once per call; calling this again repeats the setup and replaces the click
     * listeners.
     */
    fun initialize(stringResolver: StringResolver, isTalkBackActivated: () -> Boolean) {
        this.stringResource = stringResolver
        this.talkBackActivated = isTalkBackActivated
        setupSwitchCameraButton()
        setupToggleCameraButton()
        setupHangupButton()
        setupMuteButton()
        setupMenuButton()
    }

    /**
     * Stays null until setEventListener() is called; clicks before then go unreported.
     */
    private var eventListener: ControlEventListener? = null

    fun setEventListener(eventListener: ControlEventListener) {
        this.eventListener = eventListener
    }

    interface ControlEventListener {
        fun onControlEvent(controlEvent: ControlEvent, view: View)
    }

    init {
        LayoutInflater.from(this.context).inflate(LayoutIds.controlButtons, this, true)
        gravity = Gravity.CENTER
        orientation = HORIZONTAL

        menuButton = findViewById(ViewIds.menuButton)
        switchCameraButton = findViewById(ViewIds.switchCameraButton)
        hangupButton = findViewById(ViewIds.hangupButton)
        toggleCameraButton = findViewById(ViewIds.toggleCameraButton)
        muteButton = findViewById(ViewIds.muteButton)

        if (isInEditMode) {
            // Layout editor preview: a resolver that formats the key text directly and a TalkBack
            // check that always returns false.
            initialize(StringResolver { format, params -> String.format(format, params) }) { false }
        }
    }
}
