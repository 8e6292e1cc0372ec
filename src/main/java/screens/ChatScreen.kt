package screens

import android.view.View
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
        super.onScreenLoaded(screen)
        setupPrompt()
    }

    protected open fun onPromptSubmitted(text: String) {}

    open fun scrollToBottom() {
        // Posted to the main handler, so the scroll runs later instead of during the current call.
        activity.handler.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
