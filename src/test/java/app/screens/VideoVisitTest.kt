/*
 * Runs the video visit screen against the test server and the video library's test doubles. It
 * checks that the call starts, shows and drops a remote provider, stops its statistics while
 * paused, hides under a screen opened from its menu, ends on a completed-consult broadcast and
 * posts location changes. Each test opens the visit through openVisit, which grants camera and
 * microphone up front and gives the consultation a session id of its own. The last test drives the
 * waiting room polling service on its own, outside any visit.
 */
package app.screens

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.platform.app.InstrumentationRegistry
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.utils.WaitingRoomPollingService
import com.opentok.android.Publisher
import com.opentok.android.Session
import form.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.App
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoVisitTest {
    /**
     * Moves the main looper's clock forward by the given seconds and runs everything that falls
     * due, so timers fire without real waiting; 0 only drains what is already queued.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Opens the served visit; a session id of its own keeps it apart from the calls that other tests left up. */
    private fun openVisit(sessionId: String = "visit-1001"): Pair<MainActivity, VideoVisitActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = App.start()
        val visit = FormScreen.loadScreenByName(activity, "VideoVisit") as VideoVisitActivity
        (visit.formScreen.data["consultations"] as org.json.JSONArray).getJSONObject(0).getJSONObject("video").put("session_id", sessionId)
        activity.navigator.showScreen(visit, false, null, null)
        idle()
        return activity to visit
    }

    /**
     * The server's log list is filled from other threads, so it is read under its own lock; only
     * entries with conference_statistic are counted.
     */
    private fun statsCount() = synchronized(App.server.videoLogs) { App.server.videoLogs.count { it.has("conference_statistic") } }

    @Test
    fun visitStartsTheCallShowsTheProviderPausesResumesAndEnds() {
        val (activity, visit) = openVisit()
        assertSame(visit, activity.activeCall)
        // Starting the visit also starts the waiting room polling service.
        assertEquals(WaitingRoomPollingService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)

        // A second session on the same id with the provider role plays the doctor; its stream's
        // label is expected in the main tile.
        val doctor = Session(activity, "visits", "visit-1001").apply { connect("{\"role\":\"provider\"}") }
        idle()
        doctor.publish(Publisher(activity, "{\"name\":\"cam\",\"label\":\"Dr A\"}", null))
        idle()
        assertEquals("Dr A", activity.findViewById<TextView>(R.id.main_label_text_view).text.toString())
        App.waitFor { App.server.videoLogs.any { it.optString("event") == "SessionConnected" } }

        // After three seconds at least three statistics reports are expected. After the pause, the
        // clock moves three more seconds and the test sleeps 300 ms so that any report still in
        // flight lands before the count is compared.
        idle(3)
        App.waitFor { statsCount() >= 3 }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        val paused = statsCount()
        idle(3)
        Thread.sleep(300)
        assertEquals(paused, statsCount())
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        idle(3)
        // After resume the count must grow past the value recorded at pause.
        App.waitFor { statsCount() > paused }

        // Back asks for confirmation, and only the yes button ends the call and clears activeCall.
        activity.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val yes = findButton(confirm.window!!.decorView, activity.getString(android.R.string.yes))
        yes.performClick()
        idle()
        assertNull(activity.activeCall)
        assertEquals(false, visit.callActive)
    }

    @Test
    fun aProviderWhoLeftIsNoLongerNamedInTheMainTile() {
        // A session id of its own keeps providers from earlier tests out of this call.
        val (activity, _) = openVisit("visit-okafor")
        val doctor = Session(activity, "visits", "visit-okafor").apply { connect("{\"role\":\"provider\"}") }
        idle()
        doctor.publish(Publisher(activity, "{\"name\":\"cam\",\"label\":\"Dr Okafor\"}", null))
        idle()
        val label = activity.findViewById<TextView>(R.id.main_label_text_view)
        assertEquals("Dr Okafor", label.text.toString())
        // When the provider's session disconnects, the label is cleared to empty text.
        doctor.disconnect()
        idle()
        assertEquals("", label.text.toString())
    }

    @Test
    fun theDevicesOwnCameraSendsVideoSoNoLowBandwidthShows() {
        val (activity, _) = openVisit()
        // Thirty seconds pass on the looper clock, and the warning must still not be visible,
        // because the device's own camera is sending video.
        idle(30)
        assertTrue(activity.findViewById<android.view.View>(R.id.call_bandwidth_warning).visibility != android.view.View.VISIBLE)
    }

    @Test
    fun theMenuOpensImageUploadOverTheCallWhichComesBackAfter() {
        val (activity, visit) = openVisit()
        // The call's layout is the grandparent of its controls; it is hidden, not removed, while
        // another screen is on top.
        val call = activity.findViewById<android.view.View>(R.id.call_controls).parent.parent as android.view.View
        activity.findViewById<android.view.View>(R.id.menu_button).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly through its shadow, and the first item
        // opens image upload.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        assertEquals("ImageUploadInfo", activity.navigator.controller.formScreen.name)
        assertEquals(android.view.View.INVISIBLE, call.visibility)
        // Going back must restore the same visit instance and make the call visible again.
        activity.navigator.goBack()
        assertSame(visit, activity.navigator.controller)
        assertEquals(android.view.View.VISIBLE, call.visibility)
    }

    @Test
    fun aCompletedConsultEndsTheCall() {
        val (activity, visit) = openVisit()
        // A completed status for consultation 1002 must leave the call running; only the second
        // broadcast, for 1001, ends it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("consult_status_intent")
            .putExtra("status_text", "Done").putExtra("consultation_id", 1002).putExtra("consult_status", "Completed"))
        idle()
        assertSame(visit, activity.activeCall)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("consult_status_intent")
            .putExtra("status_text", "Done").putExtra("consultation_id", 1001).putExtra("consult_status", "Completed"))
        idle()
        assertNull(activity.activeCall)
    }

    @Test
    fun locationChangesArePostedWithTheConsult() {
        val (_, visit) = openVisit()
        // The location update is sent to the server, and the test waits until the POST appears in
        // the server's request log.
        visit.onLocationChanged(android.location.Location("gps").apply { latitude = 1.5; longitude = 2.5 })
        App.waitFor { App.server.requests.contains("POST /visits/location") }
    }

    @Test
    fun pollingServiceBroadcastsTheConsultStatusUntilItIsOver() {
        val activity = App.start()
        // The consultation id and a foreground delay of zero are stored as preferences before the
        // service is started, so the service polls for that consult with no delay.
        com.gardafen.members.sdk.GardafenSdk.setLongPreference("pref_consult_id", 1003)
        com.gardafen.members.sdk.GardafenSdk.setLongPreference("pref_polling_config_foreground_delay", 0)
        val statuses = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Each broadcast is recorded as its consultation id and status.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) {
                statuses += intent.getIntExtra("consultation_id", 0).toString() + " " + intent.getStringExtra("consult_status")
            }
        }, android.content.IntentFilter(WaitingRoomPollingService.ACTION))
        // The service is built and started directly through Robolectric, and exactly one broadcast
        // is expected, carrying the lowercase completed status.
        org.robolectric.Robolectric.buildService(WaitingRoomPollingService::class.java).create().startCommand(0, 1)
        App.waitFor { statuses.isNotEmpty() }
        assertEquals(listOf("1003 completed"), statuses)
    }

    /**
     * Searches the view tree depth first for a TextView whose text matches while ignoring case. A
     * branch that finds nothing throws, and runCatching turns that into a move to the next child.
     * The AssertionError therefore reaches the caller only when the whole tree fails.
     */
    private fun findButton(view: android.view.View, text: String): android.view.View {
        if (view is TextView && view.text.toString().equals(text, ignoreCase = true)) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                runCatching { return findButton(view.getChildAt(i), text) }
            }
        }
        throw AssertionError("no $text")
    }
}
