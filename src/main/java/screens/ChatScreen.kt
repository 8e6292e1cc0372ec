package screens

import android.view.View
import android.view.ViewGroup
import api.ApiClient
import api.ErrorResult
import api.ResponseEvent
import app.ui.ErrorMessages
import app.ui.TdLog
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.ChatInputView
import app.ui.AppUtils

open class ChatScreen : ScreenController() {
    protected lateinit var chatPrompt: ChatInputView
    var dataModel: FormField? = null
        private set
    var chatBubbleName = "chatBubble"

    /** The chat's header: its title, a menu button and an action button that leaves the chat. */
    protected lateinit var header: ScreenHeader

    /** The column of the messages: the screen's own fields, then the answers' bubbles, above the prompt. */
    protected lateinit var messageContainer: ViewGroup

    /** What holds the prompt. */
    protected lateinit var inputContainer: View

    /**
     * Falls back to a localized default hint when the screen gives none.
     */
    protected open fun setupPrompt() {
        val promptHint = AppUtils.getScreenConfig(formScreen, "chat_prompt_hint")?.toString() ?: GardafenSdk.baseHelper.getLocalizedString("Type something")
        chatPrompt = ChatInputView(activity, promptHint, this)

        container.addView(chatPrompt)
        chatPrompt.setOnSubmitListener { onSubmit(it) }
    }

    protected open fun onSubmit(text: String) {
        activity.hideKeyboard()
        onPromptSubmitted(text)
        // Refreshes after the subclass hook so the screen shows what it changed.
        refresh()
    }

    override fun onScreenLoaded(screen: FormScreen) {
        messageContainer = container
        inputContainer = container
        super.onScreenLoaded(screen)
        setupPrompt()
    }

    override fun bindScreen(screen: FormScreen) {
        header = ScreenHeader(activity)
        header.actionButton.setOnClickListener { activity.onBackPressed() }
        container.addView(header)
        super.bindScreen(screen)
        // The header shows the title.
        container.removeView(titleView)
        titleView = header.titleView.apply { text = screen.title }
    }

    /**
     * Adds the field's view to parent at index; -1 puts it after the last message, above the prompt.
     * A chat bubble becomes the data model.
     */
    fun addField(parent: ViewGroup, index: Int, field: FormField) {
        val at = if (index < 0 && ::chatPrompt.isInitialized && chatPrompt.parent === parent) parent.indexOfChild(chatPrompt) else index
        addDefaultFieldView(parent, at, field)
        if (field.type == chatBubbleName) dataModel = field
    }

    /** A chat is refreshed from the server: the screen's action sends its request (the prompt's text and context). */
    override fun refresh() {
        formScreen.action?.let { submit(it) }
    }

    /** The chat's session data (its request's params) goes. */
    fun clearState() {
        request.params.clear()
    }

    /** A "wait" action waits for the chat's reply; the others act as on any screen. */
    override fun handleAction(action: FieldAction?, field: FormField?) {
        if (action?.type == "wait") onWaitAction(action) else super.handleAction(action, field)
    }

    protected open fun onWaitAction(action: FieldAction) {
        TdLog.logInfo(this, "waiting " + action.value + " s on " + formScreen.name)
    }

    /** A failed answer is an error of the chat. */
    override fun onResponse(response: ResponseEvent) {
        if (response.isSuccess) {
            super.onResponse(response)
        } else {
            onError(ErrorResult(500, ApiClient.extractErrorMessage(android.util.Pair(false, response.json)) ?: ErrorMessages.generic()))
        }
    }

    open fun onError(error: ErrorResult) = showError(error.message)

    /** Back asks the chat first; once the exit is confirmed the screen closes. */
    override fun onBackPressed(): Boolean {
        if (activity.exitConfirmed) {
            activity.setExitConfirmed(false)
            return true
        }
        onExitRequested {
            activity.setExitConfirmed(true)
            activity.onBackPressed()
        }
        return false
    }

    open fun onExitRequested(onExit: Runnable) = onExit.run()

    open fun onLeaveRequested(onLeave: Runnable) = onLeave.run()

    protected open fun onPromptSubmitted(text: String) {}

    open fun scrollToBottom() {
        // Posted to the main handler, so the scroll runs later instead of during the current call.
        activity.handler.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
