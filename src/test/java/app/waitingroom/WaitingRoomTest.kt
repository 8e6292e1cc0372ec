/*
 * Runs the waiting room screen in the started app against the test server. The screen asks for
 * camera and microphone, and a connector it starts does a handshake, polls and sends heartbeats;
 * once the server admits the attendee, the app moves to the video visit. Tests change the server's
 * shared admitted and ended sets under their own locks, and release every connector at the end so
 * none keeps running into later tests.
 */
package app.waitingroom

import android.Manifest
import android.content.pm.PackageManager
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.App

@RunWith(RobolectricTestRunner::class)
class WaitingRoomTest {
    /**
     * Both permissions the visit needs; answer() reports the same result for each.
     */
    private val video = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Loads the screen named WaitingRoom and shows it directly through the navigator.
     */
    private fun open(activity: MainActivity): WaitingRoomViewController {
        val screen = FormScreen.loadScreenByName(activity, "WaitingRoom") as WaitingRoomViewController
        activity.navigator.showScreen(screen, false, null, null)
        return screen
    }

    /**
     * On a grant, the permissions are granted in the shadow app first, so later permission checks
     * agree with the delivered result; 56789 is the request code the room asked with, as asserted
     * in the first test.
     */
    private fun answer(activity: MainActivity, result: Int) {
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*video)
        activity.onRequestPermissionsResult(56789, video, intArrayOf(result, result))
    }

    @Test
    fun grantedVideoStartsTheConnectorWhichOpensTheVisitOnceAdmitted() {
        val activity = App.start()
        open(activity)
        assertEquals(56789, shadowOf(activity).lastRequestedPermission.requestCode)
        answer(activity, PackageManager.PERMISSION_GRANTED)
        // Waits until the server has seen both a poll and a heartbeat for attendee-1200.
        App.waitFor { App.server.requests.contains("POST /waiting_room/poll") && App.server.beats.contains("beat-attendee-1200") }
        // The queue is done: the waiting room closes, its connector waits on in the activity.
        assertEquals("Welcome", activity.navigator.controller.formScreen.name)
        // A second grant must not start another connector: the handshake count stays at one.
        answer(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(1, App.server.requests.count { it == "POST /waiting_room/handshake" })

        // The admitted set is read by the server's own threads, hence the lock.
        synchronized(App.server.admitted) { App.server.admitted.add("attendee-1200") }
        App.waitFor { activity.navigator.controller.formScreen.name == "VideoVisit" }
        activity.connectorRegistry().releaseAll()
    }

    @Test
    fun theRoomShownAgainStartsANewConnector() {
        val activity = App.start()
        // Granting before the room opens lets it start its connector at once, without a permission
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*video)
        val handshakes = { App.server.requests.count { it == "POST /waiting_room/handshake" } }
        val before = handshakes()
        val room = open(activity)
        App.waitFor { handshakes() == before + 1 }
        // Another screen over the room releases its connector; back on the room, a new one starts.
        App.show(activity, "Welcome")
        activity.navigator.goBack()
        App.waitFor { handshakes() == before + 2 }
        // Back on the room, the navigator's controller is the same room instance as before.
        assertEquals(room, activity.navigator.controller)
        activity.connectorRegistry().releaseAll()
    }

    @Test
    fun theProviderEndingTheSessionClosesTheVisitsCall() {
        val activity = App.start()
        open(activity)
        answer(activity, PackageManager.PERMISSION_GRANTED)
        synchronized(App.server.admitted) { App.server.admitted.add("attendee-1200") }
        App.waitFor { activity.navigator.controller.formScreen.name == "VideoVisit" }
        val left = mutableListOf<String>()
        // A provider joins the visit's session, and the connection listener records the data of
        // each connection that leaves.
        com.opentok.android.Session(activity, "visits", "visit-1001").apply {
            setConnectionListener(object : com.opentok.android.Session.ConnectionListener {
                override fun onConnectionCreated(session: com.opentok.android.Session, connection: com.opentok.android.Connection) {}
                override fun onConnectionDestroyed(session: com.opentok.android.Session, connection: com.opentok.android.Connection) {
                    left.add(connection.data)
                }
            })
            connect("{\"role\":\"provider\"}")
        }
        App.waitFor { activity.activeCall != null }

        // Marking the attendee ended on the server must make the app leave the call; the
        // connection that leaves carries the patient role.
        synchronized(App.server.ended) { App.server.ended.add("attendee-1200") }
        App.waitFor { left.isNotEmpty() }
        assertEquals("{\"role\":\"patient\"}", left.single())
        activity.connectorRegistry().releaseAll()
        // Removed again so the ended state doesn't reach the tests that follow.
        synchronized(App.server.ended) { App.server.ended.remove("attendee-1200") }
    }

    @Test
    fun backAsksBeforeLeavingAndADenialLeavesWithAMessage() {
        val activity = App.start()
        val room = open(activity)
        // Back returns false and shows a confirmation dialog rather than leaving.
        assertFalse(room.onBackPressed())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Are you sure you want to leave?", shadowOf(dialog as android.app.AlertDialog).title)

        // A denied answer, then a resume, leads to a toast and a return to Welcome.
        answer(activity, PackageManager.PERMISSION_DENIED)
        room.onResume()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        App.waitFor { ShadowToast.getTextOfLatestToast() == "Required permission denied" }
        assertEquals("Welcome", activity.navigator.controller.formScreen.name)
    }
}
