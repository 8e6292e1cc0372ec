/*
 * Runs a request/response chat on top of a base chat screen. A submitted prompt adds the user's
 * text bubble, writes the message and any stored context into the request params, and adds a
 * placeholder bubble tagged with a fresh UUID. onResponse fills that placeholder when a returned
 * field carries the same id and type, and otherwise appends the field as a new bubble. Context and
 * live chat context taken from responses are sent back with the next prompt, and an active live
 * chat changes prompt handling, asks before exit, posts background notifications and sends an exit
 * action. Text-to-speech starts from the header speaker button after a voice-data check, reads the
 * tracked bubble titles once the engine is ready, and is shut down on pause and on leave.
 */
package app.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.ChatField;
import com.gardafen.members.sdk.views.FieldPadding;
import com.gardafen.members.sdk.views.OptionField;
import com.gardafen.members.sdk.views.TDImageButton;

import app.ui.AppUtils;
import app.ui.FieldFactory;
import app.ui.TdLog;

import api.ErrorResult;
import api.ResponseEvent;

import form.Dimens;
import form.DrawableRes;

import events.ActivityKey;
import events.ActivityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Chat screen with live chat support, text-to-speech of incoming messages
 * and an exit confirmation while a live chat is active.
 */
public class ChatScreen extends screens.ChatScreen {

    /**
     * Default placeholder text colour and bubble background, as colour strings; onScreenLoaded
     * replaces each one when the screen config holds a string under "placeholder_color" or
     * "placeholder_background".
     */
    private String placeholderColor = "0xFFCCCCCC";
    private String placeholderBackground = "0xFFFFFFFF";

    /**
     * Latest "context" object found on a field; onPromptSubmitted sends it back as "context" with
     * every later prompt.
     */
    private JSONObject chatContext;
    /**
     * Id of the placeholder bubble, written into the request as "response_field_id"; a response
     * field whose "response_field_id" equals its string form fills the placeholder instead of
     * adding a new bubble.
     */
    private UUID pendingResponseId;
    /**
     * Placeholder bubble awaiting a reply, or null when none is pending.
     */
    private FormField pendingField;
    /**
     * Set from the "sequence" value of the latest live chat context; optInt yields 0 when that key
     * is missing.
     */
    private Integer sequence = null;
    /**
     * Holds the delayed cleanup; scheduleCleanup cancels everything queued on it before posting a
     * new task.
     */
    private Handler handler = new Handler();

    private TextToSpeech speech;
    /**
     * ttsEnabled is true from startTts until disableTts. ttsStatus comes from the engine's init
     * callback, and speakText stays silent unless it equals SUCCESS.
     */
    private boolean ttsEnabled;
    private int ttsStatus;
    private TDImageButton speakerButton;
    /**
     * Bubbles whose titles are read aloud when the engine finishes starting; onResponse clears the
     * list whenever a response contains a "chatBubble" field.
     */
    private ArrayList<ChatField> chatFields = new ArrayList<>();
    /**
     * Live chat context of the latest successful response; each successful response resets it to
     * null before reading its fields.
     */
    private JSONObject liveChatContext;
    /**
     * Makes onResume scan the existing bubbles only until at least one ChatField has been found.
     */
    private boolean contextLoaded;

    private String lastText = "";
    boolean pendingExit = false;
    /**
     * True when the latest successful response flagged "is_live_chat"; it selects the prompt path,
     * the exit confirmation and the exit action.
     */
    private boolean liveChatActive;

    public void showNoConnection() { showStoredMessage("message_no_connection"); }
    public void showNoResponse() { showStoredMessage("message_no_response"); }

    public void setLastText(String lastText) { this.lastText = lastText; }
    public String getLastText() { return lastText; }

    /**
     * Ends the live chat state and removes active bubbles, then shows the message field stored in
     * the screen config under the key; if that entry is not a JSON object, nothing is added.
     */
    private void showStoredMessage(String key) {
        liveChatActive = false;
        liveChatContext = null;
        removeOldFields();
        Object value = AppUtils.getScreenConfig(this.formScreen, key);
        if (!(value instanceof JSONObject)) return;
        FormField field = FieldFactory.createField(
                (JSONObject) value, null, false, null, null);

        // While the app is in the background and the helper exists, the message title is also
        // posted as a notification.
        if (MainActivity.isInForeground == false && (GardafenSdk.baseHelper != null)){
            showBackgroundNotification(field.title);
        }

        addField(messageContainer, -1, field);
        if (field.view instanceof ChatField) {
            revealField((ChatField) field.view);
        }
    }

    /**
     * Each call issues a new UUID and replaces any earlier pending id, so a response can only
     * match the newest placeholder.
     */
    public ChatField createChatBubble() {
        pendingResponseId = UUID.randomUUID();
        request.params.put("response_field_id", pendingResponseId);
        pendingField = new FormField();
        pendingField.type = "chatBubble";
        pendingField.color = placeholderBackground;
        addField(messageContainer, -1, pendingField);

        ChatField chatField = (ChatField) pendingField.view;
        chatField.setPlaceholder(placeholderColor);
        return chatField;
    }

    /**
     * Pending state is cleared only while the placeholder is still attached to the container; if
     * it was already removed, pendingField and its id stay set.
     */
    private void removePendingField() {
        if (pendingField != null && messageContainer.indexOfChild(pendingField.view) != -1) {
            messageContainer.removeView(pendingField.view);
            pendingField = null;
            pendingResponseId = null;
        }
    }

    /**
     * Earlier cleanups are cancelled, so only the latest wait takes effect; for example, a delay
     * of 5 posts the removal 5000 ms ahead.
     */
    public void scheduleCleanup(int delaySeconds) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::removeOldFields, delaySeconds * 1000);
    }

    /**
     * Removes every active bubble. After a removal the next child shifts into the same index, so
     * i-- makes the loop check it again: with [A active, B active], removing A at 0 moves B to 0,
     * and the loop checks index 0 again.
     */
    private void removeOldFields() {
        for (int i = 0; i < messageContainer.getChildCount(); i++) {
            View view = messageContainer.getChildAt(i);
            if (view instanceof ChatField && ((ChatField) view).isActive()) {
                messageContainer.removeView(view);
                i--;
            }
        }
    }

    /**
     * Scans from the last child, so it returns the newest active bubble, or null when there is
     * none.
     */
    private ChatField findActiveField() {
        for (int i = messageContainer.getChildCount() - 1; i >= 0; i--) {
            View view = messageContainer.getChildAt(i);
            if (view instanceof ChatField && ((ChatField) view).isActive()) {
                return (ChatField) view;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first ChatField found gets the show-keyboard callback, because onFieldComplete
        // becomes null after one use. The context of a later bubble overrides an earlier one. With
        // no ChatField present, contextLoaded stays false and the scan runs again on the next
        // resume.
        if (!contextLoaded) {
            Runnable onFieldComplete = () -> showKeyboard();
            for (int i = 0; i < messageContainer.getChildCount(); i++) {
                if (messageContainer.getChildAt(i) instanceof ChatField) {
                    ChatField chatField = (ChatField) messageContainer.getChildAt(i);
                    Object contextValue = AppUtils.getFieldProperty(chatField.getField(), "context");
                    if (contextValue instanceof JSONObject) chatContext = (JSONObject) contextValue;
                    chatFields.add(chatField);
                    chatField.setCompletionCallback(onFieldComplete);
                    onFieldComplete = null;
                    contextLoaded = true;
                }
            }
        }

        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();

        // The header content layout and the input bar are painted white on every resume.
        View topBar = header.getContentLayout();
        topBar.setBackgroundColor(Color.WHITE);
        inputContainer.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void setupPrompt() {
        super.setupPrompt();
        chatPrompt.setOnMicEnabledListener(this::autoEnableTts);
    }

    @Override
    protected void onPromptSubmitted(String value) {
        // During a live chat, active bubbles are removed and no placeholder is added. Otherwise
        // the "live_chat_context" key put just above is removed again, so it is only sent while a
        // live chat is active, and a placeholder waits for the reply.
        super.onPromptSubmitted(value);
        request.params.put("message", value);
        if (chatContext != null) request.params.put("context", chatContext);
        if (liveChatContext != null) request.params.put("live_chat_context", liveChatContext);
        if (liveChatActive == true) {
            removeOldFields();
            if (liveChatContext != null) request.params.put("live_chat_context", liveChatContext);
        } else {
            request.params.remove("live_chat_context");
            createChatBubble();
        }
    }

    /**
     * Lets the latest option field handle the submitted text first.
     * Otherwise the text is shown as the user's bubble before the default handling.
     */
    @Override
    protected void onSubmit(String value) {
        if (tryHandleInput(value)) return;
        addTextOption(value);
        super.onSubmit(value);
        // Posted to the activity handler, so it runs after the current call, including the default
        // handling, has returned.
        activity.getHandler().post(this::resetFieldAndAdvance);
    }

    /**
     * Null or empty text never matches. Only the newest OptionField is asked: the loop returns its
     * matchesOption result even when that is false, so older option fields never see the text.
     */
    private boolean tryHandleInput(String value) {
        if (value == null) return false;
        if (value.isEmpty()) return false;
        for (int i = messageContainer.getChildCount() - 1; i >= 0; i--) {
            View child = messageContainer.getChildAt(i);
            if (child instanceof OptionField) {
                OptionField optionField = (OptionField) child;
                return optionField.matchesOption(value);
            }
        }
        return false;
    }


    /**
     * Builds a right-aligned user bubble with white text from the submitted value, then reveals it
     * and scrolls to it.
     */
    private void addTextOption(String text) {
        FormField textField = new FormField();
        textField.type = ChatField.TYPE_TEXT_OPTION;
        textField.params.add("TDFieldOptionRight");
        textField.text = text;
        textField.textColor = "white";

        addField(messageContainer, -1, textField);

        if (textField.view instanceof ChatField) {
            revealField((ChatField) textField.view);
        }
    }
    /**
     * Clears the completion callback of the current field and scrolls to the bottom.
     */
    private void resetFieldAndAdvance() {
        // With no data model, only the scroll happens.
        if (getDataModel() != null) {
            ChatField lastField = (ChatField) getDataModel().view;
            lastField.setCompletionCallback(null);
        }
        scrollToBottom();
    }

    /**
     * Shows a placeholder bubble if no field is active and removes active fields
     * after the number of seconds given by the action.
     */
    @Override
    protected void onWaitAction(FieldAction action) {
        // A parse result of -1 skips the wait entirely. Otherwise a placeholder is added only when
        // no bubble is active, and the cleanup is always rescheduled; for example, a value of "3"
        // removes active bubbles after three seconds.
        int delaySeconds = AppUtils.parseInt(action.value);
        if (delaySeconds != -1) {
            if (findActiveField() == null) {
                createChatBubble();
                scrollToBottom();
            }
            scheduleCleanup(delaySeconds);
        }
    }

    // ----------------------------------------------------------------
    // Server responses
    // ----------------------------------------------------------------
    @Override
    public void onResponse(ResponseEvent event) {
        // Failed responses change nothing here after super. A successful one resets
        // liveChatContext, so it stays null unless one of its fields carries a live chat context.
        super.onResponse(event);
        if (event.isSuccess() == false) return;
        liveChatContext = null;

        // Any "chatBubble" field in the response empties the TTS list, so a later replay covers
        // only bubbles from this response onward.
        for (int i = 0; i < event.fields.size(); i++) {
            FormField field = event.fields.get(i);
            if (field.type.equals("chatBubble")) {
                chatFields.clear();
                break;
            }
        }

        // When several fields carry a live chat context, the last one sets liveChatContext,
        // sequence and the flag; fields without one leave them as they are.
        boolean liveChat = false;
        for(int i=0; i<event.fields.size(); i++) {
            FormField field = event.fields.get(i);

            Object contextValue = AppUtils.getFieldProperty(field, "context");
            if (contextValue instanceof JSONObject) chatContext = (JSONObject) contextValue;

            Object liveChatContextValue = AppUtils.getFieldProperty(field, "live_chat_context");
            if (liveChatContextValue instanceof JSONObject) {
                liveChatContext = (JSONObject) liveChatContextValue;
                liveChat = liveChatContext.optBoolean("is_live_chat");
                sequence = liveChatContext.optInt("sequence");
            }

            Object responseFieldIdValue = AppUtils.getFieldProperty(field, "response_field_id");
            String responseFieldId = responseFieldIdValue instanceof String ? (String) responseFieldIdValue : null;

            // A match needs a pending placeholder, an identical id string and the same type. The
            // placeholder's type is "chatBubble", so only a chatBubble field can fill it.
            if (pendingField != null && responseFieldId != null
                    && pendingResponseId != null
                    && pendingResponseId.toString().equals(responseFieldId)
                    && pendingField.type.equals(field.type)) {
                pendingResponseId = null;
                if (ttsEnabled) speakText(field.title);
                if (field.params.contains("TDFieldOptionDismissKeyboard")) {
                    activity.hideKeyboard();
                }

                // The placeholder's view is reused with the new data. field then points at the
                // placeholder so the reveal below acts on the view that is actually shown.
                ChatField chatField = (ChatField) pendingField.view;
                chatField.setField(field);
                field = pendingField;
                pendingField = null;
                chatFields.add(chatField);
            } else {
                // An unmatched field first removes any placeholder still attached, then appends at
                // the end. A bubble is marked new and tracked for TTS.
                removePendingField();
                addField(messageContainer, -1, field);
                if (field.view instanceof ChatField) {
                    if (ttsEnabled) speakText(field.title);
                    ((ChatField) field.view).isNewField = true;
                    chatFields.add((ChatField) field.view);
                }
            }

            // Every chat bubble, whether filled or new, is revealed and scrolled into view.
            if (field.view instanceof ChatField) {
                ChatField chatField = (ChatField) field.view;
                revealField(chatField);
            }
        }

        // Entering a live chat with TTS on turns TTS off. liveChatActive is updated only
        // afterwards, so this test compares with the previous state.
        if (liveChatActive == false && liveChat == true && ttsEnabled == true) {
            TdLog.logInfo(this," user switched to live chat while TTS was enabled.");
            disableTts();
        }
        liveChatActive = liveChat;


        // A live chat reply that arrives while the app is in the background posts a notification
        // with the configured default message.
        if (liveChat == true && MainActivity.isInForeground == false && (GardafenSdk.baseHelper != null)){
            showBackgroundNotification(null);
        }
    }

    /**
     * Takes the title from the screen config, and the message from the argument or, when that is
     * null, from config. The target activity class is looked up by name, and nothing is posted if
     * it is not found. Id 2 lets a later notification replace an earlier one, and FLAG_AUTO_CANCEL
     * dismisses it when tapped.
     */
    private void showBackgroundNotification(String notificationMessage) {
        try {
            Object titleValue = AppUtils.getScreenConfig(this.formScreen, "background_message_notification_title");
            String notificationTitle = titleValue instanceof String ? (String) titleValue : null;
            if (notificationMessage == null) {
                Object messageValue = AppUtils.getScreenConfig(this.formScreen, "background_message_notification_message");
                notificationMessage = messageValue instanceof String ? (String) messageValue : null;
            }
            Class notificationClass = Class.forName("com.gardafen.members.AppMainActivity");

            Notification notification = GardafenSdk.baseHelper.createNotification(notificationTitle, notificationMessage, activity, notificationClass, null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2, notification);
        }
        catch (ClassNotFoundException e) {}
    }



    @Override
    public void onError(ErrorResult error) {
        // A failed request removes its still-attached placeholder so no empty bubble is left
        // behind.
        super.onError(error);
        removePendingField();
    }

    @Override
    public void onViewStopped() {
        super.onViewStopped();
        activity.hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing shuts the engine down and resets the speaker icon, so TTS must be enabled again
        // after resume.
        if (ttsEnabled) disableTts();
        activity.hideKeyboard();
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED; it runs as the completion callback that onResume
     * gives the first bubble.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Asks for confirmation before leaving an active live chat; otherwise exits directly.
     */
    @Override
    public void onExitRequested(Runnable onExit) {
        if (liveChatActive == true) {
            showExitConfirmation(onExit);
            return;
        }
        onExit.run();
    }

    /**
     * Asks for confirmation before leaving an active live chat; otherwise leaves directly.
     */
    @Override
    public void onLeaveRequested(Runnable onLeave) {
        if (liveChatActive == true) {
            showExitConfirmation(onLeave);
            return;
        }
        onLeave.run();
    }

    @Override
    public void onScreenLeave() {
        super.onScreenLeave();
        clearState();

        // The exit action is sent only when the config holds a JSON object and a live chat context
        // exists; that context is put into the params so the action's request carries it.
        if (liveChatActive == true) {
            // Send the configured exit action when leaving an active live chat
            Object exitAction = AppUtils.getScreenConfig(this.formScreen, "exit_action");
            if ((exitAction instanceof JSONObject) && liveChatContext != null) {
                request.params.put("live_chat_context",liveChatContext);
                handleAction(FieldFactory.createAction((JSONObject) exitAction), null);
            }
        }

        if (ttsEnabled) disableTts();
        activity.hideKeyboard();
    }

    /**
     * All four texts must be strings; if any is missing, the exit goes ahead without asking. The
     * OK colour defaults to "blue", and only the OK option runs the exit; the cancel label is
     * passed as the dialog's cancel button with no callback here.
     */
    private void showExitConfirmation(Runnable onResult) {
        Object titleValue = AppUtils.getScreenConfig(this.formScreen, "exit_confirmation_title");
        String title = (titleValue instanceof String) ? (String) titleValue : null;
        Object messageValue = AppUtils.getScreenConfig(this.formScreen, "exit_confirmation_message");
        String message = (messageValue instanceof String) ? (String) messageValue : null;
        Object okValue = AppUtils.getScreenConfig(this.formScreen, "exit_confirmation_button_ok");
        String okLabel = (okValue instanceof String) ? (String) okValue : null;
        Object cancelValue = AppUtils.getScreenConfig(this.formScreen, "exit_confirmation_button_cancel");
        String cancelLabel = (cancelValue instanceof String) ? (String) cancelValue : null;
        if (title == null || message == null || okLabel == null || cancelLabel == null) {
            onResult.run();
            return;
        }
        Object okColorValue = AppUtils.getScreenConfig(this.formScreen, "exit_confirmation_button_ok_button_color");
        String okColor = (okColorValue instanceof String) ? (String) okColorValue : "blue";
        ArrayList<FormField> options = new ArrayList<>();
        FormField okOption = new FormField();
        okOption.title = okLabel;
        okOption.color = okColor;
        okOption.clickActionListener = (FormField selected) -> {
            runAfterConfirm(onResult, selected);
        };
        options.add(okOption);
        activity.showDialog(title, null, message, cancelLabel, options, false, null);
    }

    /**
     * Marks the exit as confirmed on the activity before running the deferred action.
     */
    private void runAfterConfirm(Runnable onResult, FormField selected) {
        activity.setExitConfirmed(true);
        onResult.run();
    }

    /**
     * Adds a header button that starts with the off icon, spans the header height with no right
     * padding, and toggles TTS on click.
     */
    private void addSpeakerButton() {
        speakerButton = new TDImageButton(activity);
        speakerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        speakerButton.setImageResource(DrawableRes.speakerOff);

        ViewGroup rightContainer = header.getContentLayout();
        rightContainer.addView(speakerButton);

        int padding = activity.getDimen(Dimens.headerButtonPadding);
        int paddingRight = 0;
        speakerButton.setPadding(padding, 0, paddingRight, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        speakerButton.setLayoutParams(params);
        speakerButton.setOnClickListener(v -> toggleTts(v));
    }

    private void toggleTts(View view) {
        if(ttsEnabled) {
            disableTts();
        } else {
            requestTts();
        }
    }

    private void requestTts() {
        checkTtsData(this::startTts);
    }

    /**
     * ttsEnabled turns true at once while the engine is still starting; speech stays silent until
     * onTtsInit records the status, and on success the tracked titles are replayed.
     */
    private void startTts() {
        speakerButton.setImageResource(DrawableRes.speakerOn);
        speech = new TextToSpeech(activity, status -> onTtsInit(status));
        speech.setLanguage(Locale.US);
        ttsEnabled = true;
    }

    private void speakText(String text) {
        if (ttsStatus != TextToSpeech.SUCCESS) return;
        // QUEUE_ADD appends to the queue, so several titles are read in order and none interrupts
        // another.
        speech.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    private void onTtsInit(int status) {
        ttsStatus = status;
        speakFieldTitles();
    }

    private void disableTts() {
        speakerButton.setImageResource(DrawableRes.speakerOff);
        if (speech != null) speech.shutdown();
        speech = null;
        // -2 differs from SUCCESS, so speakText stays silent until a new engine reports its init
        // status.
        ttsStatus = -2;
        ttsEnabled = false;
    }

    /**
     * Reads the titles of all tracked bubbles in list order; it runs once for each engine start.
     */
    private void speakFieldTitles() {
        for (ChatField field : chatFields) {
            String title = field.getFieldTitle();
            speakText(title);
        }
    }

    /**
     * The scroll is posted to the activity handler, so it runs after the current code has
     * finished.
     */
    private void revealField(ChatField chatField) {
        chatField.prepareForReveal();
        activity.getHandler().post(() -> scrollFieldIntoView(chatField));
    }

    private void scrollFieldIntoView(ChatField chatField) {
        // Revealing a field also drops its completion callback, including the show-keyboard
        // callback set in onResume.
        chatField.setCompletionCallback(null);
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The activity flags are set before the check is launched and cleared in the result handler;
     * the listener is installed after launch because the result only arrives later.
     */
    private void checkTtsData(Runnable onSuccess) {
        Intent callingIntent = new Intent();
        callingIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        activity.awaitingActivityResult = true;
        activity.ignoreLifecycle = true;
        activity.startActivityForResult(callingIntent, 315571);
        activity.setActivityResultListener((requestCode, resultCode, intent) -> onTtsCheckResult(onSuccess, requestCode, resultCode, intent));
    }

    /**
     * The flags are cleared for any result, and a different request code is ignored. Passing voice
     * data runs onSuccess; any other result opens the data install screen and leaves TTS off.
     */
    private void onTtsCheckResult(Runnable onSuccess, int requestCode, int resultCode, Intent intent) {
        activity.awaitingActivityResult = false;
        activity.ignoreLifecycle = false;
        if(requestCode != 315571) return;
        if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            onSuccess.run();
            return;
        }
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        activity.startActivity(installIntent);
    }

    private void autoEnableTts() {
        Object value = AppUtils.getScreenConfig(this.formScreen, "auto_enable_tts_on_mic");
        // A missing or non-Boolean config value counts as false; an engine already on is kept.
        boolean autoEnable = (value instanceof Boolean) ? ((Boolean) value).booleanValue() : false;
        if (autoEnable && !ttsEnabled) requestTts();
    }

    @Override
    public void onScreenLoaded(FormScreen screen) {
        super.onScreenLoaded(screen);

        // Placeholder colours set here apply to placeholders created afterwards.
        Object colorValue = AppUtils.getScreenConfig(screen, "placeholder_color");
        if(colorValue instanceof String) placeholderColor = (String) colorValue;

        Object backgroundValue = AppUtils.getScreenConfig(screen, "placeholder_background");
        if(backgroundValue instanceof String) placeholderBackground = (String) backgroundValue;

        String headerTitle = screen.title;
        // The title is shown in black and the menu hidden only when the screen has a title.
        if (headerTitle != null) {
            header.setTitle(headerTitle, "black");
            header.setMenuVisible(false);
        }
        // The mic listener reads "auto_enable_tts_on_mic" from this loaded screen and starts TTS
        // only when it is true and TTS is off.
        chatPrompt.setOnMicEnabledListener(() -> autoEnableTtsFor(screen));

        chatPrompt.setEditTextBackgroundColor(Color.WHITE);
        // A chat field of the screen may ask for photos to be sent (the attachment button).
        if (screen.fields.stream().anyMatch(field -> field.params.contains("TDFieldOptionAllowAttachments"))) chatPrompt.enableAttachments();

        // The input bar is set up before the speaker button is added to the same header content
        // layout.
        configureInputBar();
        addSpeakerButton();
        applyFieldPadding(screen.fields);
    }

    private void autoEnableTtsFor(FormScreen screen) {
        Object value = AppUtils.getScreenConfig(screen, "auto_enable_tts_on_mic");
        boolean autoEnable = (value instanceof Boolean) ? ((Boolean) value).booleanValue() : false;
        if (autoEnable && !ttsEnabled) requestTts();
    }

    /**
     * The action button fills the header height with no top or right margin and gets padding on
     * its right. A divider is added along the bottom, and the spacer is collapsed while the bar is
     * hidden.
     */
    private void configureInputBar() {
        TDImageButton actionButton = header.getActionButton();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
        params.topMargin = 0;
        params.rightMargin = 0;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        int padding = activity.getDimen(Dimens.headerButtonPadding);
        actionButton.setPadding(0, 0, padding, 0);
        actionButton.setImageResource(DrawableRes.actionButton);
        actionButton.setButtonColor(0xFF969696);

        View inputDivider = createDivider(activity);
        ViewGroup inputBackground = header.getContentLayout();
        inputBackground.addView(inputDivider);

        View spacerView = header.getSpacerView();
        spacerView.getLayoutParams().height = 0;
        header.setBarVisibility(View.GONE);

        inputContainer.setPadding(0, 0, 0, 0);
    }

    /**
     * The height comes from the divider dimension, and the full-width view sits at the bottom of a
     * RelativeLayout parent.
     */
    public static View createDivider(ActivityBase activity) {
        View divider = new View(activity);
        int darkGray = 0xFF979797;
        divider.setBackgroundColor(darkGray);
        int height = activity.getDimen(Dimens.dividerHeight);
        // The divider spans the full width at the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setLayoutParams(params);
        return divider;
    }
    
    /**
     * Stops the current utterance but keeps the engine and the enabled state.
     */
    public void stopSpeech() {
        if(speech != null) speech.stop();
    }


    /**
     * Only option fields are padded. Example: icon margin 8 and icon size 32 give leftPadding 48;
     * padding.left 10 at density 2.0 becomes 20, so the left value is 68. The top value adds the
     * field's topMargin, the right adds the horizontal margin, and the bottom is scaled only.
     */
    private void applyFieldPadding(List<FormField> fields) {
        for (FormField field : fields) {
            if (!(field.view instanceof OptionField)) continue;
            OptionField optionField = (OptionField) field.view;
            FieldPadding padding = field.padding;
            int leftPadding = ChatField.getIconMargin() * 2 + ChatField.getIconSize();
            int rightPadding = ChatField.getMarginH();
            optionField.setOptionPadding(Math.round(padding.left * GardafenSdk.displayDensity) + leftPadding,
                    Math.round(padding.top * GardafenSdk.displayDensity) + field.topMargin,
                    Math.round(padding.right * GardafenSdk.displayDensity) + rightPadding,
                    Math.round(padding.bottom * GardafenSdk.displayDensity)
            );

        }
    }

}
