/*
 * Runs a health-assistant chat screen on top of MessagingScreen that can hand the conversation to
 * a live agent. Config values such as the room id, tint colour and the logging and close-session
 * URLs are read from the current FormScreen. The LiveAgentHandler created in onScreenLoaded
 * decides whether websocket refresh runs and whether chat start goes through the agent. A bubble
 * action carrying fulfillment data waits in pendingAction and runs after the logging request
 * returns, whether that request succeeds or fails. Incoming bubbles are checked for a
 * closed-session flag and a new title. Pausing the activity closes the chat session.
 */
package cysarex

import app.accessibility.AccessibilityTextDelegate
import events.ActivityKey
import events.ActivityType
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import api.ErrorResult
import api.ResponseEvent
import colors.ColorName
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.chat.MessageBubble
import com.gardafen.members.sdk.views.chat.MessageBubbleView
import common.formatString
import app.util.hasDeleteOnBackPressedView
import app.util.StringResources
import app.ui.logError
import app.ui.AppUtils
import extensions.toJson
import form.Dimens
import app.screens.MessagingScreen
import org.json.JSONObject
import json.JsonParser
import json.JsonDeserializers
import units.dp

class CysaRexScreen : MessagingScreen() {
    /**
     * Assigned at the start of onScreenLoaded. Any earlier call to a member that reads it, such as
     * runIfLoaded or updateInputState, throws UninitializedPropertyAccessException.
     */
    private lateinit var liveAgentHandler: LiveAgentHandler
    /** Action deferred until the fulfillment log request has completed. */
    private var pendingAction: FieldAction? = null
    /**
     * Returned by isPaginationEnabled, so pagination is on only while this is true.
     */
    private var attached = false

    private fun styleTitleView() = header.apply {
        val sideMargin = resources.getDimensionPixelSize(Dimens.titleMargin)
        titleView.apply {
            isAllCaps = false
            // When the params are not RelativeLayout.LayoutParams, the existing params are
            // assigned back unchanged, so the margins and vertical centring apply only inside a
            // RelativeLayout.
            layoutParams = (layoutParams as? RelativeLayout.LayoutParams)?.apply {
                marginStart = sideMargin
                marginEnd = sideMargin
                topMargin = 0
                bottomMargin = 12.dp
                addRule(RelativeLayout.CENTER_VERTICAL)
            } ?: layoutParams
        }
    }

    /**
     * Runs from onActivityResumed, so the header is restyled on every resume, including the one
     * that showScreenWithFade triggers.
     */
    private fun styleHeader() {
        styleCloseButton()
        styleTitleView()
    }

    private fun styleCloseButton() = header.apply {
        actionButton.apply {
            setButtonColor(colorProvider.get(ColorName.ARROW))
            contentDescription = "Close Health Assistant".formatString()
            layoutParams = (layoutParams as? RelativeLayout.LayoutParams)?.apply {
                marginEnd = 2.dp
                addRule(RelativeLayout.CENTER_VERTICAL)
            } ?: layoutParams
        }
    }

    /**
     * Reads a value as [T]: a JSON object goes through the registered deserializer for [T] first,
     * anything else is cast directly.
     */
    private inline fun <reified T : Any> Any?.deserializeAs(): T? {
        // A value that is not a JSONObject is cast with as?, so a wrong type gives null instead of
        // throwing. A String config read as JSONObject gives null, and read as String it is
        // returned unchanged.
        if (this !is JSONObject) return this as? T
        // A missing map entry throws inside runCatching. The message is logged and the
        // deserializer becomes null, so the lookup failure never reaches the caller.
        val deserializer = runCatching {
            JsonDeserializers.jsonDeserializableMap[T::class] as JsonParser<T>?
                ?: throw IllegalStateException(
                    "No [${JsonParser::class.qualifiedName}] found for class ${T::class}. " +
                        "It should be added manually to ${JsonDeserializers::class.simpleName}.jsonDeserializableMap"
                )
        }.onFailure { JsonDeserializers.logError(it.message) }.getOrNull()
        // If there is no parser, or the parser returns null, the raw JSONObject is cast to T. For
        // T = JSONObject the caller gets the object itself back.
        return deserializer?.fromJsonOrNull(this) as T? ?: this as? T
    }

    private fun applyCreateMessageParams(screenData: FormScreen) {
        val createMessageParams = AppUtils.getScreenConfig(screenData, "create_message_params").deserializeAs<JSONObject>()
        // With no config the argument is null. With config but no message_room_id key, optInt
        // gives 0.
        setRoomId(createMessageParams?.optInt("message_room_id"))
    }

    private fun startChatWithTint(runnable: Runnable?) {
        val tintColor = AppUtils.getScreenConfig(formScreen, "tint_color").deserializeAs<String>()
        // The tint may be null when the config is missing or not a String. The runnable runs only
        // inside the start callback, after the activity is marked as in a call.
        liveAgentHandler.startChat(tintColor) { _ ->
            activity.setInCall(true)
            runnable?.run()
        }
    }

    /** Show that the chat has ended in the input's hint, disable the input and describe the send and attachment buttons as disabled. */
    private fun showChatCompletedHint() {
        val desc = "Chat completed".formatString()
        chatPrompt.apply {
            disableInput()

            setHint(desc)
            // The send button is always described as disabled. The attachment button is only
            // described when it exists.
            setDisabledAccessibility(desc, messagingSendButton)
            attachmentButton?.let { setDisabledAccessibility(desc, it) }
        }
    }

    /**
     * The spoken description is built when requested from the view's current contentDescription. A
     * send button described as "Send" reads "Send Disabled. Chat completed", with "Disabled"
     * localized.
     */
    private fun setDisabledAccessibility(text: String, view: View) {
        val stringResolver = StringResources.get()
        ViewCompat.setAccessibilityDelegate(
            view,
            object : AccessibilityTextDelegate<View>(
                view,
                stringResolver,
                { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady }
            ) {
                override fun buildDescription(): String =
                    "${view.contentDescription} ${localize("Disabled")}. $text"
            }
        )
    }

    /**
     * Field data is forwarded only when it is a JSONObject. Any other value, or no value, sends
     * nothing.
     */
    private fun forwardFieldData(map: HashMap<String, Any?>) {
        (map["field_data"] as? JSONObject)?.let { liveAgentHandler.sendFieldData(it) }
    }

    private fun applyTitleFromJson(json: JSONObject?) {
        // Both keys must be present. A message that carries only a title leaves the header
        // unchanged.
        if (json != null && json.has(TITLE_KEY) && json.has(SUBTITLE_KEY)) {
            val newTitle = json.optString(TITLE_KEY, "")
            val newSubTitle = json.optString(SUBTITLE_KEY, "")
            setHeaderTitle(newTitle, newSubTitle)
        }
    }

    private fun disableActionBubbles() {
        // Only bubbles that are MessageBubble instances are affected, and only these three action
        // types are disabled on them.
        messageBubbles.filterIsInstance<MessageBubble>().forEach { it.disableActions("webview", "openUrl", "call") }
    }

    /**
     * No duration is set, so the animator's default applies. The action runs once the container
     * reaches alpha 0.
     */
    private fun fadeOut(action: Runnable) = screenItemsContainer.animate()
        .alpha(0f)
        .withEndAction(action)
        .start()

    /** Send a logging url request with the fulfillment data; the pending action is performed once it completes. */
    private fun sendFulfillmentAction(data: JSONObject) {
        // The URL is null when log_recommendation_url is missing. The response is consumed in
        // onRequestSuccess or onRequestFailed, which run pendingAction.
        FieldAction().apply {
            type = "url"
            value = AppUtils.getScreenConfig(formScreen, "log_recommendation_url").deserializeAs<String>()
            this.data = data

            handleAction(this)
        }
    }

    private fun onLiveAgentStatusChanged() {
        if (liveAgentHandler.isLiveAgentConnected()) startWebsocketRefresh() else stopWebsocketRefresh()
    }

    private fun handleSessionClosedFlag(json: JSONObject?) {
        // The == true check covers both a null json and a missing key, because optBoolean gives
        // false for a missing key.
        if (json?.optBoolean("chatSessionIsClosed") == true) {
            showChatCompletedHint()
            disableActionBubbles()
            // With no bubbles, or when the last one is not a MessageBubble, nothing is finished.
            messageBubbles.lastOrNull().let { (it as? MessageBubble)?.finish() }
        }
    }

    private fun closeChatSession() {
        FieldAction().apply {
            type = "url"
            value = AppUtils.getScreenConfig(formScreen, "close_chat_session_url").deserializeAs<String>()
            // Uses the room id set by applyCreateMessageParams, so the request carries whatever
            // value that call stored.
            data = JSONObject().apply { put("message_room_id", roomId) }

            handleAction(this)
        }
    }

    override fun onActivityResumed(activityType: ActivityType, params: HashMap<ActivityKey, Any>?) {
        super.onActivityResumed(activityType, params)
        finishLastBubble()
        styleHeader()
    }

    override fun onActivityPaused() {
        super.onActivityPaused()
        // The close request is sent on every pause, before refresh stops.
        closeChatSession()
        stopWebsocketRefresh()
    }

    // region submit
    override fun onSubmit(text: String) {
        // Clears the request first, so a from_health_assistant flag left by submitAsCysaRex does
        // not carry into a typed message.
        resetUrlRequest()
        super.onSubmit(text)
    }

    override fun getMessagingRefreshUrlParams(): MutableMap<String, Any> =
        super.getMessagingRefreshUrlParams().apply {
            // Added to every refresh request, on top of the base parameters.
            put("from_health_assistant", true)
        }
    // endregion

    // region live agent
    override fun startWebsocketRefresh() {
        // Refresh starts only while an agent is connected. Every caller, including
        // updateInputState, goes through this check.
        if (liveAgentHandler.isLiveAgentConnected()) super.startWebsocketRefresh()
    }
    // endregion

    // region message bubble actions
    override fun performBubbleAction(action: FieldAction, bubble: MessageBubble) {
        // if the action includes fulfillment data, perform the action after the logging request is complete
        if (action.data?.has("fulfillment") == true) {
            // Stored before the request is sent, so the response handlers can find it.
            pendingAction = action
            sendFulfillmentAction(action.data!!)
        } else super.performBubbleAction(action, bubble) // simply perform the action
    }

    override fun onRequestFailed(error: ErrorResult?) {
        super.onRequestFailed(error)

        // perform the deferred action even though the log request failed
        pendingAction?.let {
            // pendingAction is cleared only after handleAction returns.
            handleAction(it)
            pendingAction = null
        }
    }

    override fun onRequestSuccess(result: ResponseEvent?) {
        super.onRequestSuccess(result)
        val resultJson = result?.json ?: return

        // Plain substring test on the serialized params string, not a parsed field.
        val hasRightBubble = resultJson.optString("params").contains("TDFieldOptionRight")
        val resultType = resultJson.optString("type")

        pendingAction?.let {
            // this is the log request, so perform the deferred action
            handleAction(it)
            pendingAction = null
            // The log response stops here, so it is never treated as a chat message below.
            return
        }
        if (hasRightBubble && !liveAgentHandler.isLiveAgentConnected()) {
            resetSecondToLastBubble()
            // A missing text gives "" from optString, which is still non-null, so an empty prompt
            // is submitted.
            submitAsCysaRex(resultJson.optString("text"))
            return
        }

        if (resultType == "systemServiceMessage") {
            val systemFormField = FormField(resultJson, formScreen)
            forwardFieldData(systemFormField.data)
            upsertMessage(systemFormField, -1)
            scrollToBottom()
            // With an agent connected, link, webview and call actions are disabled. Without one,
            // the previous bubble is reset so it can be used again.
            if (liveAgentHandler.isLiveAgentConnected()) {
                disableActionBubbles()
            } else {
                resetSecondToLastBubble()
            }
        }
    }
    // endregion

    // region pagination & initialization
    override fun onScreenLoaded(screen: FormScreen) {
        // Built before super.onScreenLoaded so that overrides reached during that call find the
        // handler already set. Each reload creates a new handler.
        liveAgentHandler = LiveAgentHandler(activity, ::onLiveAgentStatusChanged)
        super.onScreenLoaded(screen)
        // Binding happens after super, once the base screen has processed the data.
        liveAgentHandler.bindScreen(screen)
        applyCreateMessageParams(screen)

        chatPrompt.apply {
            updateInputState()
            setEditTextBackgroundColor(Color.WHITE)
        }
    }

    override fun runIfLoaded(runnable: Runnable?) {
        when {
            // This branch comes first. It only shows loading and never runs the runnable.
            formScreen.hasDeleteOnBackPressedView() -> navigator.setLoading(true)
            liveAgentHandler.isAvailable -> startChatWithTint(runnable)
            else -> super.runIfLoaded(runnable)
        }
    }

    override fun addMessageBubble(message: FormField, position: Int) {
        super.addMessageBubble(message, position)
        liveAgentHandler.onMessageAdded(message.data)
        handleSessionClosedFlag(message.toJson())
        applyTitleFromJson(message.toJson())
        updateInputState()
    }

    fun showScreenWithFade(screen: FormScreen) {
        // formScreen is replaced before the fade starts, so lookups during the animation already
        // see the new screen.
        formScreen = screen
        // Tear-down, reload, resume and fade-in happen inside the end action, so the old content
        // disappears before the new screen is built.
        fadeOut(Runnable {
            screenItemsContainer.removeAllViews()
            footerContainer.removeAllViews()
            stopWebsocketRefresh()
            clearMessages()
            onScreenLoaded(screen)
            // Reset after onScreenLoaded, so the base screen treats the next resume as a first
            // initialization.
            isInitialized = false
            onActivityResumed(ActivityType.OTHER, null)
            fadeIn()
            header.titleView.text = screen.title
            navigator.setLoading(false)
        })
    }

    override fun runWhenReady(runnable: Runnable?) {
        // Calls super.runIfLoaded directly, which skips this class's delete-on-back check.
        if (liveAgentHandler.isAvailable) startChatWithTint(runnable) else super.runIfLoaded(runnable)
    }

    override fun setBubbleAvatar(bubble: MessageBubbleView) {
        // A non-blank image on the field replaces the default avatar. A null or blank image falls
        // back to the base avatar.
        if (!bubble.viewField.image.isNullOrBlank()) {
            bubble.avatarImage = bubble.viewField.image
        } else {
            super.setBubbleAvatar(bubble)
        }
    }

    // region pagination
    override fun isPaginationEnabled() = attached
    // endregion
    // endregion

    // region layout
    private fun resetSecondToLastBubble() {
        // With fewer than two children, getChildAt gets an out-of-range index and returns null, so
        // nothing is reset.
        getSecondToLastBubble()?.let { resetBubbleState(it) }
    }

    /**
     * Reads the last view child of the container, not the messageBubbles list.
     */
    private fun finishLastBubble() {
        (screenItemsContainer.children.lastOrNull() as? MessageBubble)?.finish()
    }
    // endregion

    // region animations
    private fun fadeIn() = screenItemsContainer.animate()
        .alpha(1f)
        .setDuration(300L)
        .start()

    /**
     * With 5 children this reads index 3. A non-bubble view at that index gives null.
     */
    private fun getSecondToLastBubble(): MessageBubble? =
        screenItemsContainer.getChildAt(screenItemsContainer.childCount - 2) as? MessageBubble
    // endregion

    override fun resetBubbleState(bubble: MessageBubble) {
        // Replaces the base behaviour with a plain reset of the bubble.
        bubble.reset()
    }

    /**
     * Submit the text as a prompt and send the urlRequest flagged as coming from the health assistant.
     */
    private fun submitAsCysaRex(text: String?) =
        text?.let {
            // The flag stays on urlRequest until onSubmit calls resetUrlRequest.
            urlRequest.params["from_health_assistant"] = true
            onPromptSubmitted(text)
            sendRequest()
        }
    // endregion

    private fun updateInputState() {
        chatPrompt.apply {
            // Only IS_ACTIVE asks for refresh, and startWebsocketRefresh still checks that an
            // agent is connected.
            if (liveAgentHandler.state === LiveAgentHandler.State.IS_ACTIVE) startWebsocketRefresh()
            else stopWebsocketRefresh()
        }
    }

    companion object {
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subtitle"
    }

    override fun isActivityAllowed(activityType: ActivityType): Boolean {
        // MODAL_PRESENTED is allowed in addition to the activities the base screen allows.
        return super.isActivityAllowed(activityType) ||
                activityType === ActivityType.MODAL_PRESENTED
    }

    /**
     * Always false, for every bubble, including a null one.
     */
    override fun isActionableBubble(bubbleView: MessageBubbleView?): Boolean =
        false
}
