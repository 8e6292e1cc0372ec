/*
 * Drives the assistant chat screen end to end against the test server. It covers dictating a
 * prompt, logging a recommendation before its action runs, closing the session on pause, and a
 * live agent taking over. open loads a screen by name, shows it through the navigator and keeps it
 * in shown, so that the After hook can stop its refresh and reset the call state. Helpers read
 * bubble texts, pick logged assistant requests by path and search a view tree by type.
 * waitRefreshed advances the looper clock so that the room's timed refresh keeps polling while a
 * condition is awaited.
 */
package cysarex

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.ChatInputView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.App

@RunWith(RobolectricTestRunner::class)
class CysaRexScreenTest {
    /**
     * Kept so that leave() can stop the refresh of the last opened screen, even after a failed
     * assertion.
     */
    private var shown: CysaRexScreen? = null

    private fun open(name: String, liveAgents: Int = 0): Pair<MainActivity, CysaRexScreen> {
        val activity = App.start()
        // The server's live-agent count is set before the screen is loaded and starts making
        // requests.
        App.server.liveAgents = liveAgents
        val screen = FormScreen.loadScreenByName(activity, name) as CysaRexScreen
        activity.navigator.showScreen(screen, false, null, null)
        shown = screen
        return activity to screen
    }

    private fun texts(screen: CysaRexScreen) = screen.messageBubbles.map { it.viewField.text }

    /**
     * Reads the log list under its lock and returns only the data objects of entries whose path
     * matches.
     */
    private fun logs(path: String) = synchronized(App.server.assistantLogs) {
        App.server.assistantLogs.filter { it.getString("path") == path }.map { it.getJSONObject("data") }
    }

    /**
     * Depth-first search: a view that matches returns itself; otherwise its children's matches are
     * joined in order, and a non-group that doesn't match gives an empty list.
     */
    private fun <T : View> View.find(type: Class<T>): List<T> =
        if (type.isInstance(this)) listOf(type.cast(this)!!) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).find(type) } } ?: emptyList()

    @Test
    fun promptsGoToTheAssistantAndARecommendationIsLoggedBeforeItsActionRuns() {
        val (activity, screen) = open("HealthAssistant")
        App.waitFor { screen.isInitialized }
        // A tap beside the room's send button starts dictation, as on the Chat screen.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val send = screen.container.find(ChatInputView::class.java).single().messagingSendButton
        // With empty input the send button is disabled; the touch lands 1 px to its left on the
        // parent, which starts dictation.
        assertFalse(send.isEnabled)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            (send.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, send.left - 1f, send.top + send.height / 2f, 0))
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognizer must have been asked for the free-form language model.
        assertEquals("free_form", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE_MODEL"))
        recognizer.triggerOnEndOfSpeech()
        // The recognized phrase becomes the user's bubble, and the reply makes three in all:
        // greeting, prompt and answer.
        recognizer.triggerOnResults(android.os.Bundle().apply { putStringArrayList("results_recognition", arrayListOf("I have a headache")) })
        App.waitFor { texts(screen).size == 3 }
        assertEquals(listOf("Hi, I'm your health assistant. What is bothering you?", "I have a headache",
            "Rest and water often help a headache. A provider can look at it if it stays."), texts(screen))

        // Pressing the action must log the recommendation with the term "headache" and post the
        // user's request as bubble 3.
        screen.messageBubbles.last().find(Button::class.java).first { it.text == "Talk to a provider" }.performClick()
        App.waitFor { texts(screen).lastOrNull() == "A nurse will read your chat and join you." }
        assertEquals("headache", logs("assistant/recommendations").single().getJSONObject("fulfillment").getString("term"))
        assertEquals("I want to talk to a provider", texts(screen)[3])

        // Pausing the activity closes the session, and the close log carries the room id 7.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        App.waitFor { logs("assistant/close_session").isNotEmpty() }
        assertEquals(7, logs("assistant/close_session").single().getInt("message_room_id"))
    }

    /** Waits while the clock runs on (the room refreshes every 3 s). */
    private fun waitRefreshed(condition: () -> Boolean) =
        App.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); condition() }

    /**
     * Adds a JSON message to the server's room under its lock; the screen shows it at its next
     * refresh.
     */
    private fun agentSays(room: Int, message: String) =
        synchronized(App.server.assistantRooms) { App.server.assistantRooms.getValue(room).put(JSONObject(message)) }

    @After
    fun leave() {
        shown?.apply { stopWebsocketRefresh(); activity.resetCallState() }
        App.talkBack(false)
    }

    @Test
    fun aLiveAgentTakesTheChatSetsTheHeaderAndClosesTheSession() {
        val (_, screen) = open("HealthAssistantLive", liveAgents = 1)
        // TalkBack stays on for this test and is turned off again in leave().
        App.talkBack(true)
        waitRefreshed { screen.isInitialized }
        assertTrue(App.server.requests.contains("POST /assistant/live_agent"))
        // The refresh parameters carry the from_health_assistant flag.
        assertEquals(true, screen.getMessagingRefreshUrlParams()["from_health_assistant"])
        assertTrue(screen.isActivityAllowed(events.ActivityType.MODAL_PRESENTED))
        assertFalse(screen.isActionableBubble(screen.messageBubbles.first()))

        agentSays(8, """{"name":"a1","type":"chatBubble","text":"Hello","data":{"title":"Nurse Ann"}}""")
        waitRefreshed { texts(screen).lastOrNull() == "Hello" }
        // A bubble whose data has only a title leaves the header as "Health Assistant"; the next
        // one also has a subtitle and sets the header to the title and subtitle on two lines.
        assertEquals("Health Assistant", screen.titleView.text.toString())
        agentSays(8, """{"name":"a2","type":"chatBubble","text":"I'm here","data":{"title":"Nurse Ann","subtitle":"Registered nurse",
            "actions":[{"title":"Call us","type":"call","value":"5550100"},{"title":"Start over","type":"back"}]}}""")
        waitRefreshed { screen.titleView.text.toString() == "Nurse Ann\nRegistered nurse" }

        agentSays(8, """{"name":"a3","type":"chatBubble","text":"Take care","data":{"chatSessionIsClosed":true,"live_agent_status":"ended"}}""")
        waitRefreshed { texts(screen).lastOrNull() == "Take care" }
        val input = screen.container.find(ChatInputView::class.java).single()
        assertFalse(input.find(EditText::class.java).first().isEnabled)
        // Once the chat is closed, the earlier bubble's call action is disabled while its back
        // action stays enabled, and the send button's description reports the completed chat.
        assertEquals(listOf(false, true), screen.messageBubbles[2].find(Button::class.java).map { it.isEnabled })
        assertEquals("Send message Disabled. Chat completed", input.messagingSendButton.createAccessibilityNodeInfo().contentDescription)
        val refreshes = App.server.requests.count { it == "POST /assistant/messages" }
        // 6 s is two refresh periods, and it must add no message requests, so refreshing stops
        // once the session is closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertEquals(refreshes, App.server.requests.count { it == "POST /assistant/messages" })
    }
}
