/*
 * Gathers small UI helpers: swipe velocity sampling, a per-install identifier stored in a file,
 * blur shader program setup, and views that turn on or change colour at a timestamp given in JSON.
 * Velocity is read from a shared list of samples that velocityFromEvent fills, clears and reports
 * to a listener, and that dropStale trims by age. The timed-view test runs in real time: it sleeps
 * and idles the main looper until a view that is due seconds later is enabled.
 */
package app.ui

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class UiHelpersTest {
    /**
     * setLocation is applied on top of obtain so the event's reported x is exactly the requested
     * value.
     */
    private fun event(action: Int, x: Float) = MotionEvent.obtain(0, 0, action, x, 0f, 0).apply { setLocation(x, 0f) }

    @Test
    fun swipeVelocityFollowsOneDirection() {
        val samples = LinkedList<VelocityTracker>()
        var sampled = 0
        val listener = VelocityTracker.SampleListener { sampled++ }
        // A down event starts sampling but yields no velocity yet.
        assertNull(VelocityTracker.velocityFromEvent(event(MotionEvent.ACTION_DOWN, 0f), samples, listener, 1080f))
        assertEquals(1.0f, VelocityTracker.velocityFromEvent(event(MotionEvent.ACTION_MOVE, 216f), samples, listener, 1080f)!!, 0.001f)
        // Moving back to 100, against the earlier rightward motion, yields null and empties the
        // sample list.
        assertNull(VelocityTracker.velocityFromEvent(event(MotionEvent.ACTION_MOVE, 100f), samples, listener, 1080f))
        assertTrue(samples.isEmpty())
        // The listener heard three samples, one for each event passed in.
        assertEquals(3, sampled)
        samples.add(VelocityTracker(0f, 0f, listener).apply { timeMillis -= 500 })
        samples.add(VelocityTracker(1f, 0f, listener))
        // The sample moved 500 ms into the past is stale and dropped, while the fresh one stays.
        VelocityTracker.dropStale(samples)
        assertEquals(1, samples.size)
    }

    @Test
    fun installationIdIsMadeOnceAndKept() {
        val context = RuntimeEnvironment.getApplication()
        val id = InstallationId.getInstallationId(context)
        assertEquals(36, id.length)
        // The id is written to the file INSTALLATION in the app's files directory, and a second
        // call returns that same stored value.
        assertEquals(id, File(context.filesDir, "INSTALLATION").readText())
        assertEquals(id, InstallationId.getInstallationId(context))
    }

    @Test
    fun blurProgramsAreBuiltForTheGivenRadiusOnly() {
        val shaders = GaussianBlurShaders(0, 720, 1280, 1)
        // Only slot 1 of verticalPrograms, matching the radius 1 given, is filled; every other
        // slot stays 0.
        assertEquals(listOf(0, 0, 0, 0, 0), (0 until 6).filter { it != 1 }.map { shaders.verticalPrograms[it] })
        assertTrue(runCatching { GaussianBlurShaders(0, 720, 1280, 6) }.exceptionOrNull() is ArrayIndexOutOfBoundsException)
    }

    @Test
    fun timedViewsTurnOnOrChangeColourAtTheirTime() {
        val context = RuntimeEnvironment.getApplication()
        val format = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        fun at(seconds: Int) = format.print(org.joda.time.DateTime.now().plusSeconds(seconds))
        val soon = android.view.View(context)
        TimedEnableView(soon, org.json.JSONObject().put("enable_timestamp", at(3)))
        assertTrue(!soon.isEnabled)
        val deadline = System.currentTimeMillis() + 8000
        // The view is due 3 seconds later, so the loop polls every 100 ms, idling the main looper
        // each time to run posted work, and gives up after 8 seconds.
        while (!soon.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertTrue(soon.isEnabled)
        val late = android.view.View(context)
        // A time two hours ahead keeps the view disabled for the rest of the test.
        TimedEnableView(late, org.json.JSONObject().put("enable_timestamp", at(7200)))
        assertTrue(!late.isEnabled)
        val past = android.view.View(context)
        // A past time with trigger_type "color_change" sets the background to the given colour
        // instead of changing enabled.
        TimedEnableView(past, org.json.JSONObject().put("enable_timestamp", at(-60)).put("trigger_type", "color_change").put("color", "#FF0000"))
        assertEquals(0xFFFF0000.toInt(), (past.background as android.graphics.drawable.ColorDrawable).color)
        val untouched = android.view.View(context)
        TimedEnableView(untouched, org.json.JSONObject().put("enable_timestamp", at(-60)))
        // A past time with no trigger type, and then an empty object, leave the view enabled with
        // no background.
        TimedEnableView(untouched, org.json.JSONObject())
        assertTrue(untouched.isEnabled && untouched.background == null)
    }
}
