/*
 * Moves the agent chat through IS_IDLE, IS_WAITING, IS_ACTIVE and IS_ENDED. bindScreen reads the
 * urls, startChat posts to the start url, and onMessageAdded follows status values in message
 * data. onStatusChanged fires only when setState really changes the state. startChat's move to
 * IS_WAITING sets the field directly and fires nothing. Every post calls makeApiCall on its own
 * thread and hands the JSON answer back on the UI thread.
 */
package cysarex

import api.ApiClient
import app.ui.JsonMapper
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONObject

/**
 * The health assistant's hand-over to a live agent, where the screen offers one (its data
 * "live_agent": {"start_url", "field_data_url"}): the chat is asked for on the server, the room's
 * messages tell when an agent has joined or left (data "live_agent_status": "connected" / "ended"),
 * and the data that the assistant's messages collect is handed on to the agent.
 */
class LiveAgentHandler(private val activity: MainActivity, private val onStatusChanged: () -> Unit) {
    enum class State { IS_IDLE, IS_WAITING, IS_ACTIVE, IS_ENDED }

    var state = State.IS_IDLE
        private set
    private var startUrl: String? = null
    private var fieldDataUrl: String? = null

    /** A live agent can be asked for: the screen offers one and no chat with one has started. */
    val isAvailable: Boolean
        get() = startUrl != null && state == State.IS_IDLE

    fun bindScreen(screen: FormScreen) {
        val config = screen.data["live_agent"] as? JSONObject
        // With no "live_agent" object or key, the urls are null and isAvailable is false.
        startUrl = config?.optString("start_url", null)
        fieldDataUrl = config?.optString("field_data_url", null)
    }

    fun isLiveAgentConnected(): Boolean = state == State.IS_ACTIVE

    /**
     * Asks the server for an agent, in the assistant's tint colour; the chat is active at once when
     * the answer says that an agent took it ("connected"), else it waits for the agent's message.
     * onStarted gets the answer.
     */
    fun startChat(tintColor: String?, onStarted: (Any?) -> Unit) {
        // Precondition: the bound screen has a start url, or the !! below throws.
        state = State.IS_WAITING
        post(startUrl!!, hashMapOf("tint_color" to tintColor)) { answer ->
            if (answer?.optBoolean("connected") == true) setState(State.IS_ACTIVE)
            // A failed or non-JSON answer arrives as null, and the state stays IS_WAITING.
            onStarted(answer)
        }
    }

    fun onMessageAdded(data: HashMap<String, Any?>) {
        // Missing or other status values leave the state unchanged.
        when (data["live_agent_status"]) {
            "connected" -> setState(State.IS_ACTIVE)
            "ended" -> setState(State.IS_ENDED)
        }
    }

    /** The data that a message collected goes to the agent, where the screen names where. */
    fun sendFieldData(data: JSONObject) {
        // Without a field data url nothing is sent, and the answer is ignored.
        fieldDataUrl?.let { post(it, JsonMapper.toMap(data)) {} }
    }

    private fun setState(newState: State) {
        // Repeated statuses, such as a second "connected", do not call onStatusChanged again.
        if (state == newState) return
        state = newState
        onStatusChanged()
    }

    private fun post(path: String, params: HashMap<String, Any?>, onAnswer: (JSONObject?) -> Unit) {
        Thread({
            val result = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.POST, path, params, false)
            // A result whose second part is not a JSONObject is passed on as null.
            activity.runOnUiThread { onAnswer(result.second as? JSONObject) }
        }, "live agent $path").start()
    }
}
