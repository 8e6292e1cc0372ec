/*
 * Runs a chat room that talks to the server by posting to the screen's messaging_url and showing
 * each answer's messages as bubbles. Every post runs on its own thread, and its result comes back
 * on the UI thread to onRequestSuccess or onRequestFailed. The first answer that carries a
 * "messages" array marks the room loaded and runs the runnables queued by runIfLoaded. While the
 * screen is resumed, refreshTask posts again every REFRESH_MS. urlRequest holds the outgoing
 * message's params and is rebuilt with the room id whenever setRoomId changes it.
 */
package app.screens

import android.widget.LinearLayout
import api.ApiClient
import api.ApiRequest
import api.ErrorResult
import api.ResponseEvent
import app.ui.AppUtils
import app.ui.ErrorMessages
import app.ui.FieldView
import app.ui.JsonMapper
import colors.ColorManager
import colors.ColorScheme
import colors.ColorSet
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.chat.MessageBubble
import com.gardafen.members.sdk.views.chat.MessageBubbleView
import events.ActivityKey
import events.ActivityType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base of the chat screens of a message room (the room's id is "message_room_id" in the
 * server's answers).
 */
open class MessagingScreen : screens.ChatScreen() {
    /**
     * An answer about this room sets the values it names on the room screen's fields (its
     * toggles), by field name.
     */
    fun applyMessageToggles(json: JSONObject?) {
        // Each key is taken as a field name, and keys with no matching FieldView are skipped. For
        // example, {"a": true} passes true to the field named a.
        json?.keys()?.forEach { name ->
            (fieldViews[name] as? FieldView)?.setFieldValue(json.get(name))
        }
    }

    // region message room
    /** The bubbles of the room's messages, in the order shown. */
    lateinit var screenItemsContainer: LinearLayout
    /** The screen's footer fields, under the messages. */
    lateinit var footerContainer: LinearLayout
    /**
     * addMessageBubble inserts each bubble at the same index here and in screenItemsContainer, and
     * upsertMessage searches this list by field name.
     */
    val messageBubbles = ArrayList<MessageBubbleView>()
    /** The room's messages have been loaded. */
    var isInitialized = false
    /** What the next message sends: its text, the room's id. */
    var urlRequest = ApiRequest()
    /**
     * Only setRoomId writes it, and that call also rebuilds urlRequest with the new id.
     */
    var roomId: Int? = null
        private set
    /**
     * Runnables waiting for the first load: runIfLoaded queues them, and onRequestSuccess runs and
     * empties the queue once the room is initialized.
     */
    private val whenLoaded = ArrayList<Runnable>()
    /**
     * An object rather than a lambda, so that this inside run names the same Runnable that it
     * reschedules and that removeCallbacks removes.
     */
    private val refreshTask: Runnable = object : Runnable {
        override fun run() {
            post(messagingUrl(), getMessagingRefreshUrlParams())
            activity.handler.postDelayed(this, REFRESH_MS)
        }
    }

    /** The colours that the screen's data "colors" names for its parts. */
    val colorProvider: ColorManager
        get() {
            // A missing or non-object "colors" yields an empty ColorSet. Otherwise each key maps
            // to optString of its value, and a new ColorScheme is built on every read.
            val colors = formScreen.data["colors"] as? JSONObject
            return ColorScheme(ColorSet(colors?.keys()?.asSequence()?.associateWith { colors.optString(it) } ?: emptyMap()), activity)
        }

    /** The chat's header (with the room's title) and fields, then the room's messages and the footer fields. */
    override fun bindScreen(screen: FormScreen) {
        super.bindScreen(screen)
        // With the base title taken out of the content, the header is the only place the title
        // shows.
        container.removeView(titleView)
        titleView = header.titleView.apply { text = screen.title }
        screenItemsContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        footerContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Added after the base content, so the messages come after the screen's fields and the
        // footer comes after the messages.
        container.addView(screenItemsContainer)
        container.addView(footerContainer)
        screen.footerFields.forEach { addDefaultFieldView(footerContainer, footerContainer.childCount, it) }
    }

    /** The footer fields go below the messages (bindScreen). */
    override fun bindFooter(screen: FormScreen) {}

    /** A room's prompt sends typed text with a send button of its own; a room has no speech to turn on after dictation. */
    override fun setupPrompt() {
        super.setupPrompt()
        chatPrompt.setCustomSubmitButton(com.gardafen.members.sdk.views.chat.ChatSendButton(activity))
        chatPrompt.setOnMicEnabledListener {}
    }

    override fun onResume() {
        super.onResume()
        // Each resume with OTHER and no params starts loading or polling, and onPause stops the
        // polling.
        onActivityResumed(ActivityType.OTHER, null)
    }

    override fun onPause() {
        super.onPause()
        onActivityPaused()
    }

    override fun onActivityEvent(type: ActivityType, data: HashMap<ActivityKey, Any>?) {
        super.onActivityEvent(type, data)
        // Events that isActivityAllowed rejects (everything but REFRESH_STACK by default) reach
        // only the base handler.
        if (isActivityAllowed(type)) onActivityResumed(type, data)
    }

    /** The activity events that resume the room: back on top after a modal (REFRESH_STACK). */
    open fun isActivityAllowed(activityType: ActivityType): Boolean = activityType === ActivityType.REFRESH_STACK

    /** The room shows: it is loaded once, then kept up to date. */
    open fun onActivityResumed(activityType: ActivityType, params: HashMap<ActivityKey, Any>?) {
        // On this path polling is deferred until the first "messages" answer, so it does not start
        // before the room has loaded.
        runIfLoaded { startWebsocketRefresh() }
    }

    open fun onActivityPaused() = stopWebsocketRefresh()

    /** Runs the runnable once the room's messages are in, loading them first when they are not. */
    open fun runIfLoaded(runnable: Runnable?) {
        if (isInitialized) {
            runnable?.run()
            return
        }
        // Each call made before loading queues its runnable and posts another load. The queue
        // empties on the first answer that carries "messages".
        runnable?.let { whenLoaded.add(it) }
        post(messagingUrl(), getMessagingRefreshUrlParams())
    }

    /** Runs the runnable once the room can take a message. */
    open fun runWhenReady(runnable: Runnable?) = runIfLoaded(runnable)

    /** The user's message is sent, and shown meanwhile. */
    override fun onSubmit(text: String) {
        activity.hideKeyboard()
        // The text is stored in urlRequest first, so sendRequest, which may run only after the
        // room loads, posts it.
        onPromptSubmitted(text)
        runWhenReady { sendRequest() }
    }

    /** The user's message goes in the room's request; the room answers it as the user's bubble. */
    override fun onPromptSubmitted(text: String) {
        urlRequest.params["text"] = text
    }

    fun resetUrlRequest() {
        urlRequest = ApiRequest()
        // A fresh request holds only message_room_id, or nothing when roomId is null, so any
        // earlier text is dropped.
        roomId?.let { urlRequest.params["message_room_id"] = it }
    }

    fun setRoomId(id: Int?) {
        roomId = id
        resetUrlRequest()
    }

    /** Sends the room's request to the screen's "messaging_url". */
    fun sendRequest() = post(messagingUrl(), urlRequest.params)

    /** What a refresh of the room sends: the room's id, and the size of its last page when it is paged. */
    open fun getMessagingRefreshUrlParams(): MutableMap<String, Any> = HashMap<String, Any>().apply {
        roomId?.let { put("message_room_id", it) }
        // isPaginationEnabled has just checked the key, so the !! holds as long as the stored
        // value isn't null.
        if (isPaginationEnabled()) put("page_size", formScreen.data["page_size"]!!)
    }

    /** The room shows only its last page of messages when the screen gives a "page_size". */
    open fun isPaginationEnabled(): Boolean = formScreen.data.containsKey("page_size")

    /** The room's messages are fetched again every REFRESH_MS until stopWebsocketRefresh. */
    open fun startWebsocketRefresh() {
        // Cancelling first keeps at most one pending refreshTask, so repeated resumes don't stack
        // up polling loops.
        stopWebsocketRefresh()
        activity.handler.postDelayed(refreshTask, REFRESH_MS)
    }

    fun stopWebsocketRefresh() = activity.handler.removeCallbacks(refreshTask)

    /**
     * A missing or non-string messaging_url gives null, which makes post send nothing.
     */
    private fun messagingUrl() = AppUtils.getScreenConfig(formScreen, "messaging_url") as? String

    /** Posts the params to the path; the answer comes to onRequestSuccess or onRequestFailed. */
    private fun post(path: String?, params: Map<String, Any?>) {
        path ?: return
        // Copied before the thread starts, so later changes to the caller's map, such as
        // urlRequest.params, don't alter what is sent.
        val body = HashMap<String, Any?>(params)
        Thread({
            val result = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.POST, path, body, false)
            val json = result.second
            // Success needs both a true flag and a JSONObject. Anything else goes to
            // onRequestFailed, with null when the payload is not an ErrorResult.
            activity.runOnUiThread {
                if (result.first && json is JSONObject) onRequestSuccess(ResponseEvent(path, true, json))
                else onRequestFailed(json as? ErrorResult)
            }
        }, "messaging $path").start()
    }

    /** A "url" action posts its data to its value (a server path); the others run as on any screen. */
    override fun handleAction(action: FieldAction?, field: FormField?) {
        // A url action without data posts an empty map to its value.
        if (action?.type == "url") post(action.value, action.data?.let { JsonMapper.toMap(it) } ?: HashMap()) else super.handleAction(action, field)
    }

    fun handleAction(action: FieldAction) = handleAction(action, null)

    /**
     * An answer's messages show (a room's "messages", or the one message that the answer is);
     * the first room's answer loads the room.
     */
    open fun onRequestSuccess(result: ResponseEvent?) {
        val json = result?.json ?: return
        // An answer without "messages" counts as one message only when it has a "type". Otherwise
        // the list is empty and nothing changes.
        val messages = json.optJSONArray("messages") ?: JSONArray().apply { if (json.has("type")) put(json) }
        // Position -1 appends new bubbles. A message whose name already has a bubble swaps that
        // bubble's field in place.
        for (i in 0 until messages.length()) upsertMessage(FormField(messages.getJSONObject(i), formScreen), -1)
        if (messages.length() > 0) scrollToBottom()
        if (json.has("messages") && !isInitialized) {
            isInitialized = true
            // The queue is copied and cleared before running, so a runnable that calls runIfLoaded
            // again finds the room initialized and runs at once.
            whenLoaded.toList().also { whenLoaded.clear() }.forEach { it.run() }
        }
    }

    open fun onRequestFailed(error: ErrorResult?) = showError(error?.message ?: ErrorMessages.generic())

    /** The message replaces the bubble of the same name, or shows as a new one at position (-1: last). */
    fun upsertMessage(field: FormField, position: Int) {
        // A message without a name never matches and always gets a new bubble. Two answers both
        // naming "m1" leave one bubble showing the later message.
        val shown = messageBubbles.firstOrNull { field.name != null && it.viewField.name == field.name }
        if (shown != null) shown.viewField = field else addMessageBubble(field, position)
    }

    open fun addMessageBubble(message: FormField, position: Int) {
        val bubble = MessageBubbleView(activity, message, this)
        setBubbleAvatar(bubble)
        // A negative position means append. Other positions must lie between 0 and the bubble
        // count.
        val index = if (position < 0) messageBubbles.size else position
        messageBubbles.add(index, bubble)
        screenItemsContainer.addView(bubble, index)
    }

    fun clearMessages() = messageBubbles.clear()

    /** The room's avatar (its data "avatar") on each bubble. */
    open fun setBubbleAvatar(bubble: MessageBubbleView) {
        bubble.avatarImage = AppUtils.getScreenConfig(formScreen, "avatar") as? String
    }

    /** A tap on the bubble runs its message's action, when it has one. */
    open fun isActionableBubble(bubbleView: MessageBubbleView?): Boolean = bubbleView?.viewField?.action != null

    open fun performBubbleAction(action: FieldAction, bubble: MessageBubble) = handleAction(action)

    open fun resetBubbleState(bubble: MessageBubble) = bubble.reset()

    /** The header shows the title over the subtitle. */
    fun setHeaderTitle(title: String, subtitle: String) {
        // An empty subtitle leaves the title on one line, and a non-empty one goes below it after
        // a line break.
        header.titleView.text = if (subtitle.isEmpty()) title else "$title\n$subtitle"
    }

    // endregion

    companion object {
        /**
         * The wait between refresh posts: 3000 ms, about three seconds.
         */
        private const val REFRESH_MS = 3000L

        /** Whether the answer comes from a message room. */
        @JvmStatic
        fun isFromMessageRoom(json: JSONObject?): Boolean = json?.has("message_room_id") == true
    }
}
