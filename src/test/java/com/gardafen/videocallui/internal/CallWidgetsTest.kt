/*
 * Checks the call screen's widgets inside a bare Robolectric activity: the thumbnail list, the
 * main preview tile, the control bar, the round button, the two warning views and the notification
 * list. The shared identity resolver returns every key unchanged, so the asserted descriptions are
 * the keys exactly as the widgets use and join them. The idle helper advances the main looper's
 * clock. The warning and notification tests need that before reading visibility or item counts,
 * because their show, hide and expiry steps are timed.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.gardafen.videocallui.internal.notification.NotificationControlView
import controls.ControlEvent
import form.R
import model.ComplexId
import notifications.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import strings.StringResolver
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallWidgetsTest {
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    private val context: Context = activity
    /**
     * Returns the key itself and ignores the second argument, so strings can be compared without
     * resources.
     */
    private val identity = StringResolver { key, _ -> key }
    /**
     * With the default of 0 ms, this runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Builds an item whose id uses the label for both of its parts; the argument after the label
     * is hasAudio, and the layout specs are fixed at 100 by 128.
     */
    private fun item(label: String, hasAudio: Boolean) = ThumbnailsListView.ThumbnailItem(
        ComplexId(label, label), label, hasAudio, false, false, false, null,
        ThumbnailsListView.ThumbnailLayoutSpecs(100, 128),
    )

    @Test
    fun thumbnailsFollowTheirItems() {
        val list = ThumbnailsListView(context, null)
        val a = item("#1", true)
        val b = item("#2", false)
        var clicked: ThumbnailsListView.ThumbnailItem? = null
        list.onItemClick = { clicked = it }
        list.setItems(listOf(a, b))
        // Two items yield three children, so the list keeps one extra child at index 0, ahead of
        // the thumbnails.
        assertEquals(3, list.childCount)
        val first = list.getChildAt(1) as ThumbnailContainer
        // The item with audio reads "Microphone unmute", and the one without reads "Microphone
        // mute".
        assertEquals("#1 Video. Microphone unmute", first.findViewById<TextView>(R.id.tdh_label_text_view).contentDescription)
        assertEquals("#2 Video. Microphone mute", (list.getChildAt(2) as ThumbnailContainer).findViewById<TextView>(R.id.tdh_label_text_view).contentDescription)
        first.performClick()
        assertEquals(a, clicked)
        // The shorter list drops the removed thumbnail: the extra child plus one thumbnail makes
        // 2.
        list.setItems(listOf(b))
        assertEquals(2, list.childCount)
        // An item that loses its video view no longer shows the old one.
        val video = View(context)
        list.setItems(listOf(b.copy(videoView = video)))
        list.setItems(listOf(b))
        assertEquals(null, video.parent)
    }

    @Test
    fun mainTileShowsItsLabelMuteSpeakingAndView() {
        val tile = MainPreviewContainer(context, null)
        val label = tile.findViewById<TextView>(R.id.main_label_text_view)
        // A null label leaves an empty name, so the description starts with a space before
        // "Video".
        tile.setLabel(null)
        tile.setNoAudioIconVisible(true)
        assertEquals(" Video. Microphone mute", label.contentDescription)
        val view = View(context)
        // The preview layout holds exactly the one view given, and the mute icon set above appears
        // as the label's start drawable.
        tile.setMainView(view, true)
        assertEquals(1, tile.findViewById<android.widget.FrameLayout>(R.id.main_preview_layout).childCount)
        assertTrue(label.compoundDrawables[0] != null)
    }

    @Test
    fun controlButtonsSendTheirEventsAndFlipTheirStates() {
        val bar = ControlButtons(context, null)
        bar.initialize(identity, FalseSupplier)
        // Starting with audio off makes the mute button read "Turn On Microphone"; a click then
        // flips publishAudio and the description.
        bar.publishAudio = false
        val events = mutableListOf<ControlEvent>()
        bar.setEventListener(object : ControlButtons.ControlEventListener {
            override fun onControlEvent(controlEvent: ControlEvent, view: View) { events += controlEvent }
        })
        val mute = bar.findViewById<View>(R.id.mute_button)
        assertEquals("Turn On Microphone", mute.contentDescription)
        mute.performClick()
        assertTrue(bar.publishAudio)
        assertEquals("Turn Off Microphone", mute.contentDescription)
        // Each click adds one event, so the list must equal the five events in click order, with
        // MUTE first from the earlier click.
        listOf(R.id.toggle_camera_button, R.id.hangup_button, R.id.menu_button, R.id.switch_camera_button)
            .forEach { bar.findViewById<View>(it).performClick() }
        assertEquals(listOf(ControlEvent.MUTE, ControlEvent.CAMERA_TOGGLE, ControlEvent.HANGUP, ControlEvent.MENU, ControlEvent.CAMERA_SWAP), events)
    }

    @Test
    fun circleButtonTakesTouchesOnlyWithAListener() {
        val button = CircleButton(context, null)
        val down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // Without a click listener the button declines the DOWN.
        assertFalse(button.onTouchEvent(down))
        var clicks = 0
        button.setOnClickListener { clicks++ }
        // Once a listener is set, the same DOWN is taken, and the following UP delivers exactly
        // one click.
        assertTrue(button.onTouchEvent(down))
        button.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(1, clicks)
    }

    @Test
    fun warningsShowAndHide() {
        val label = BandwidthWarningLabel(context, null)
        label.show()
        assertEquals(View.VISIBLE, label.visibility)
        // The first 250 ms let the show step finish before hide; after 300 ms more the label is
        // INVISIBLE, which keeps its space.
        idle(250)
        label.hide()
        idle(300)
        assertEquals(View.INVISIBLE, label.visibility)

        val card = BottomWarningView(context, null)
        // The card starts GONE, and it is attached to the activity so that its timed steps run.
        activity.setContentView(card)
        assertEquals(View.GONE, card.visibility)
        card.setText("Poor connection")
        card.show()
        idle(100)
        assertEquals(View.VISIBLE, card.visibility)
        // Once shown, the card hides itself with no further call: 6 s later it is GONE.
        idle(6000)
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun notificationsExpireAfterTheirDuration() {
        val list = NotificationControlView(context, null)
        activity.setContentView(list)
        list.addNotification(NotificationType.USER_MUTED)
        // A notification added before stringResource is set is not listed yet; setting the
        // resolver brings it in, so the count goes from 0 to 1.
        assertEquals(0, list.adapter!!.itemCount)
        list.stringResource = identity
        assertEquals(1, list.adapter!!.itemCount)
        // Both the wall clock and the looper clock are moved past the duration plus 50 ms, so the
        // expiry is due whichever clock it uses.
        Thread.sleep(NotificationType.USER_MUTED.durationMillis + 50)
        idle(NotificationType.USER_MUTED.durationMillis + 50)
        assertEquals(0, list.adapter!!.itemCount)
        assertFalse(FalseSupplier())
    }
}
