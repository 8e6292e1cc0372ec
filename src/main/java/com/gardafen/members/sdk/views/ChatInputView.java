/*
 * Builds the chat composer: a rounded text field, a send button that doubles as a microphone, an
 * optional custom submit button and attachment button, a hint line that shows live speech
 * transcription, and a full-size overlay for the disabled state. Typed text, the top speech result
 * and the name of an uploaded photo all leave through the SubmitListener. Tapping the send button
 * in mic mode asks for RECORD_AUDIO when needed, then startRecognition fades the field out and the
 * hint in; the recognizer's end or error calls stopRecording, which fades them back.
 * setOnSubmitListener, and setOnMicEnabledListener for speech, must be called before the user can
 * send, because those paths call the listeners without a null check.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.chat.ChatSendButton;

import app.screens.PhotoUploadScreen;

import app.ui.AppUtils;
import app.ui.FilePicker;

import form.Colors;
import form.Dimens;
import form.DrawableRes;

import java.util.ArrayList;

import app.util.StringResources;

import screens.ChatScreen;
import screens.Navigator;
import screens.ScreenController;

import units.DensityUtilsKt;

public class ChatInputView extends FrameLayout implements app.ui.PhotoModalAction {
    /**
     * Clickable full-size child kept above every sibling; only setEnabled shows or hides it.
     */
    private View disabledOverlay;
    /**
     * Owning screen: its request params carry the "attachment" map during a photo send, and its
     * speech is stopped before listening when it is an app.screens.ChatScreen.
     */
    private ChatScreen actionHandler;
    private SendMicButton sendButton;
    /**
     * Pulse view created anew by layoutMicView at each recording start and removed again in
     * stopRecording.
     */
    private MicPulseView micView;
    private SpeechRecognizer speechRecognizer;
    /**
     * Null until setCustomSubmitButton; once it is set the send button is GONE and the text
     * watcher enables or disables this view instead.
     */
    private View customSubmitButton;
    private View separatorView;
    private ImageView attachmentButton;
    private TextView hintView;
    /**
     * Recording prompt, restored into hintView after each recording because partial results
     * overwrite its text.
     */
    private String hintText;
    private MainActivity activity;
    private RoundedEditText inputField;
    /**
     * Side of the square send button in pixels (25dp); it also sizes the pulse view and the
     * touch-forward area.
     */
    private int micSize;
    private int verticalMargin;
    /**
     * Read from the same dimension as buttonPadding; used as the pulse view's bottom margin and to
     * enlarge the touch area.
     */
    private int bottomMargin;
    private int buttonPadding;
    /**
     * The fade between field and hint that is running, or null when idle; each new fade cancels a
     * running one first.
     */
    private ValueAnimator transitionAnimator;
    private SubmitListener submitListener;
    /**
     * True from startRecognition until stopRecording; while it is true, taps on the send button do
     * nothing.
     */
    private boolean listening;
    private boolean animating;
    private int submitSize;
    /**
     * Null until enableAttachments; the file picker reads it through the options provider lambda.
     */
    private FilePicker.PickerOptions defaultConfiguration;
    /**
     * Kept so layoutMicView can place the pulse view relative to the send button's end margin.
     */
    private FrameLayout.LayoutParams micLayoutParams;
    /**
     * The field's params object, mutated in place so the field's side margins clear the attachment
     * and custom submit buttons.
     */
    private FrameLayout.LayoutParams inputLayoutParams;
    private TextWatcher textWatcher;
    private Runnable onMicEnabled;

    /**
     * Children are added in drawing order: divider, field, a second divider, hint, send button,
     * touch-forward area, overlay. createSendButton must run before the click listener below and
     * before addTouchForwardView, which forwards touches to sendButton. The hint argument is the
     * field's placeholder, unlike hintText, which is shown while recording.
     */
    public ChatInputView(MainActivity mainActivity, String hint, ChatScreen chatScreen) {
        super(mainActivity);
        this.hintText = GardafenSdk.baseHelper.getLocalizedString("Say your message...");
        this.defaultConfiguration = null;
        // Whitespace-only text counts as empty. When the custom submit button replaced the send
        // button (GONE), it is enabled only for non-blank text. Otherwise the send
        // button shows the mic for blank text and the send arrow once something is typed.
        this.textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                boolean isEmpty = text.toString().trim().isEmpty();
                if (ChatInputView.this.customSubmitButton != null && ChatInputView.this.sendButton.getVisibility() == View.GONE) {
                    ChatInputView.this.customSubmitButton.setEnabled(!isEmpty);
                    return;
                }
                ChatInputView.this.sendButton.setMicMode(isEmpty);
            }
        };
        this.activity = mainActivity;
        this.actionHandler = chatScreen;
        this.separatorView = app.screens.ChatScreen.createDivider(mainActivity);
        addView(this.separatorView);
        this.inputField = new RoundedEditText(mainActivity, hint);
        this.micSize = Math.round(GardafenSdk.displayDensity * 25.0f);
        this.bottomMargin = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatButtonPadding);
        this.submitSize = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatSubmitButtonSize);
        this.verticalMargin = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatButtonVerticalMargin);
        this.buttonPadding = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatButtonPadding);
        addView(this.inputField);
        this.inputField.addTextChangedListener(this.textWatcher);
        // 14dp on both sides; at density 2 this is 28px.
        int horizontalMargin = getHorizontalMargin();
        this.inputLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams layoutParams = this.inputLayoutParams;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = horizontalMargin;
        layoutParams.rightMargin = horizontalMargin;
        this.inputField.setLayoutParams(layoutParams);
        addView(app.screens.ChatScreen.createDivider(mainActivity));
        createHintView();
        createSendButton();
        createSpeechRecognizer();
        // One recognizer intent is built here and reused by every mic tap; with partial results
        // on, onPartialResults can show the transcription as it is spoken.
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mainActivity.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // One listener serves both roles; onMicClicked chooses by the button's mic mode.
        this.sendButton.setOnClickListener(view -> onMicClicked(intent, view));
        addTouchForwardView();
        createDisabledOverlay();
    }

    /**
     * Fades the field from alpha 1 to 0.2 and the hint from 0 to 0.8 over 300ms, then hides the
     * field. Cancelling a running fade first triggers its end callback, which hides the hint and
     * restores its text, so the hint is made visible only after that.
     */
    private void startRecordingTransition() {
        if (this.transitionAnimator != null && this.transitionAnimator.isRunning()) {
            this.transitionAnimator.cancel();
        }
        this.hintView.setVisibility(View.VISIBLE);
        // Adds a fresh pulse view; this needs micLayoutParams, so createSendButton must have run.
        layoutMicView();
        this.transitionAnimator = ValueAnimator.ofFloat(1.0f, 0.2f);
        this.transitionAnimator.setDuration(300L);
        this.transitionAnimator.start();
        this.animating = true;
        this.transitionAnimator.addUpdateListener(animation -> applyCrossfadeOut(animation));
        this.transitionAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                ChatInputView.this.inputField.setVisibility(View.INVISIBLE);
                ChatInputView.this.animating = false;
                ChatInputView.this.transitionAnimator = null;
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animator) {
            }
        });
    }

    /**
     * Both dialog flags are cleared for every result, but the runnables only fire for the
     * microphone request code. Any grant result other than granted, or none at all (a dismissed
     * request), counts as a denial and runs onDenied.
     */
    private void onPermissionResult(Runnable onGranted, Runnable onDenied, int requestCode, String[] permissions, int[] grantResults) {
        this.activity.permissionPending = false;
        this.activity.permissionDialogShown = false;
        // 28469 is the request code used for the microphone permission
        if (requestCode == 28469) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                onGranted.run();
            } else {
                onDenied.run();
            }
        }
    }

    /**
     * The hint always gets the complement of the field's alpha: at 0.2 the hint is 0.8.
     */
    private void applyCrossfadeOut(ValueAnimator valueAnimator) {
        float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.inputField.setAlpha(alpha);
        this.hintView.setAlpha(1.0f - alpha);
    }

    /**
     * While listening, the text watcher is detached, so changes to the field's text leave the send
     * button's mode alone until stopRecording attaches it again.
     */
    private void startRecognition(Intent intent) {
        // Only the Chat screen speaks its answers; a message room has no speech to stop.
        if (this.actionHandler instanceof app.screens.ChatScreen) ((app.screens.ChatScreen) this.actionHandler).stopSpeech();
        startRecordingTransition();
        this.speechRecognizer.startListening(intent);
        this.listening = true;
        this.inputField.removeTextChangedListener(this.textWatcher);
        this.activity.hideKeyboard();
    }

    private void showMicPermissionDenied() {
        this.activity.showErrorMessage(GardafenSdk.baseHelper.getLocalizedString("Error") + ": " + GardafenSdk.baseHelper.getLocalizedString("Microphone permission denied"));
    }

    /**
     * Outside mic mode this sends the field's text and clears it; clearing fires the text watcher,
     * which puts the button back into mic mode.
     */
    private void onMicClicked(Intent intent, View view) {
        if (this.listening) {
            return;
        }
        if (this.sendButton.isMicMode()) {
            // If a permission request is already pending, neither runnable runs and the tap is
            // dropped.
            runWithMicPermission(() -> startRecognition(intent), () -> showMicPermissionDenied());
        } else {
            this.submitListener.onSubmit(this.inputField.getText().toString());
            this.inputField.setText("");
        }
    }

    /**
     * Unlike the send button's path, the listener is null-checked here, so a tap before
     * setOnSubmitListener does nothing.
     */
    private void onCustomSubmitClicked(View view) {
        if (this.submitListener != null) {
            this.submitListener.onSubmit(this.inputField.getText().toString());
            this.inputField.setText("");
        }
    }

    /**
     * Runs over 0 to 1, so the hint goes from 1 to 0 as the field returns.
     */
    private void applyCrossfadeIn(ValueAnimator valueAnimator) {
        float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.inputField.setAlpha(alpha);
        this.hintView.setAlpha(1.0f - alpha);
    }

    /**
     * Upload callback from the file picker. Returns silently when the photo modal screen is not
     * registered; otherwise it gives that screen the photo and this view, so the modal can call
     * back onPhotoSelected(photo, replacing).
     */
    private void onPhotoSelected(AttachmentData attachmentData) {
        FormScreen formScreen = GardafenSdk.eventBus.getScreenByName("QuickBloxPhotoModal");
        if (formScreen == null) {
            return;
        }
        formScreen.data.put("photo_data", attachmentData);
        formScreen.data.put("photo_modal_action_data", this);
        PhotoUploadScreen photoUploadScreen = new PhotoUploadScreen();
        photoUploadScreen.formScreen = formScreen;
        photoUploadScreen.setPhotoUuid(attachmentData.uuid);
        Navigator navigator = this.activity.navigator;
        ScreenController screenController = navigator.controller;
        // Navigates with the current controller's nested navigator when there is one, else with
        // the activity's own navigator.
        if (screenController != null) {
            Navigator nestedNavigator = screenController.navigator;
            if (nestedNavigator != null) {
                nestedNavigator.navigateTo(photoUploadScreen, null);
                return;
            }
        }
        navigator.navigateTo(photoUploadScreen, null);
    }

    /**
     * The photo modal uploaded the photo: the modal closes and the photo goes as the user's message
     * through the chat's send path, its name as the text and, with its uuid, as "attachment".
     */
    @Override
    public void onPhotoSelected(AttachmentData photo, boolean replacing) {
        this.activity.onBackPressed();
        // The map is put in just before the submit and removed right after it, so it travels only
        // with this message and not with later ones.
        this.actionHandler.request.params.put("attachment", java.util.Map.of("uuid", photo.uuid, "name", photo.uploadFilename));
        this.submitListener.onSubmit(photo.uploadFilename);
        this.actionHandler.request.params.remove("attachment");
    }

    /**
     * Clickable so taps never reach the children beneath it; not focusable and hidden from
     * accessibility. Float.MAX_VALUE translationZ keeps it drawn above buttons added after it,
     * such as the attachment or custom submit button.
     */
    private void createDisabledOverlay() {
        this.disabledOverlay = new FrameLayout(getContext());
        this.disabledOverlay.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.disabledOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), Colors.disabledOverlay));
        this.disabledOverlay.setClickable(true);
        this.disabledOverlay.setFocusable(false);
        this.disabledOverlay.setTranslationZ(Float.MAX_VALUE);
        this.disabledOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.disabledOverlay.setVisibility(View.GONE);
        addView(this.disabledOverlay);
    }

    /**
     * The pulse view is sideInset wider than the button on each side, and its right margin is
     * smaller by the same amount, so it stays centred on the button. Example at density 2: micSize
     * 50, sideInset 30, width 110; with an end margin of 40 the right margin is 10, and both
     * centres lie 65px from the end.
     */
    private void layoutMicView() {
        this.micView = new MicPulseView(this.activity, this.sendButton);
        int sideInset = Math.round(15.0f * GardafenSdk.displayDensity);
        int topOffset = DensityUtilsKt.dimenPixels(getContext(), Dimens.micViewTopOffset);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.micSize + (sideInset * 2), this.micSize);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layoutParams.bottomMargin = this.bottomMargin;
        layoutParams.rightMargin = this.micLayoutParams.rightMargin - sideInset;
        layoutParams.topMargin = this.verticalMargin + topOffset;
        this.micView.setLayoutParams(layoutParams);
        addView(this.micView);
    }

    /**
     * INVISIBLE, not GONE, so the hint keeps its layout space and appears without a relayout when
     * recording starts; the 60dp end margin leaves room at the end, where the send button sits.
     */
    private void createHintView() {
        this.hintView = new TextView(this.activity);
        this.hintView.setTextColor(Color.BLACK);
        this.hintView.setText(this.hintText);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Math.round(GardafenSdk.displayDensity * 15.0f);
        layoutParams.leftMargin = Math.round(GardafenSdk.displayDensity * 27.0f);
        layoutParams.rightMargin = Math.round(GardafenSdk.displayDensity * 60.0f);
        layoutParams.bottomMargin = Math.round(GardafenSdk.displayDensity * 15.0f);
        this.hintView.setLayoutParams(layoutParams);
        addView(this.hintView);
        this.hintView.setVisibility(View.INVISIBLE);
    }

    /**
     * End of speech and any error both end recording; partial results show the top candidate in
     * the hint; the rms level scales the send button.
     */
    private void createSpeechRecognizer() {
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.activity);
        this.speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            public void onEndOfSpeech() {
                ChatInputView.this.stopRecording();
            }

            public void onError(int error) {
                ChatInputView.this.stopRecording();
            }

            public void onEvent(int eventType, Bundle params) {
            }

            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> candidates = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (candidates != null && candidates.size() > 0) {
                    ChatInputView.this.hintView.setText(candidates.get(0));
                }
            }

            public void onReadyForSpeech(Bundle params) {
            }

            public void onResults(Bundle results) {
                ArrayList<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (candidates != null && candidates.size() > 0) {
                    ChatInputView.this.submitListener.onSubmit(candidates.get(0));
                    // onMicEnabled runs only when there is a candidate, and it must be set by
                    // then.
                    ChatInputView.this.onMicEnabled.run();
                }
                // The field is cleared even when there are no candidates.
                ChatInputView.this.inputField.setText("");
            }

            public void onRmsChanged(float rmsdB) {
                ChatInputView.this.sendButton.setMicScale(rmsdB);
            }
        });
    }

    /**
     * The button starts in mic mode because the field starts empty; micLayoutParams is kept as a
     * field for layoutMicView.
     */
    private void createSendButton() {
        this.sendButton = new SendMicButton(this.activity, this.actionHandler);
        this.sendButton.setContentDescription(StringResources.localized("Send"));
        int endMargin = DensityUtilsKt.dimenPixels(getContext(), Dimens.micButtonEndMargin);
        this.micLayoutParams = new FrameLayout.LayoutParams(this.micSize, this.micSize);
        FrameLayout.LayoutParams layoutParams = this.micLayoutParams;
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, this.verticalMargin, endMargin, this.verticalMargin);
        this.sendButton.setPadding(this.buttonPadding, this.buttonPadding, this.buttonPadding, this.buttonPadding);
        this.sendButton.setLayoutParams(this.micLayoutParams);
        this.sendButton.setMicMode(true);
        addView(this.sendButton);
    }

    // Adds a larger transparent area around the send button that forwards touches to it
    private void addTouchForwardView() {
        TouchForwardView touchForwardView = new TouchForwardView(this.activity);
        // The square side is micSize plus twice bottomMargin; for example 50 + 2 × 8 = 66px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((this.bottomMargin * 2) + this.micSize, (this.bottomMargin * 2) + this.micSize);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        touchForwardView.setLayoutParams(layoutParams);
        addView(touchForwardView);
    }

    /**
     * Cancelling the recording fade fires its end callback, which hides the field, so the field is
     * made VISIBLE only after the cancel. The text watcher is attached again and the button reset
     * before the 300ms fade back starts.
     */
    private void stopRecording() {
        if (this.transitionAnimator != null && this.transitionAnimator.isRunning()) {
            this.transitionAnimator.cancel();
        }
        this.listening = false;
        this.micView.stopAnimation();
        this.inputField.addTextChangedListener(this.textWatcher);
        this.transitionAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.inputField.setVisibility(View.VISIBLE);
        this.sendButton.reset();
        this.sendButton.setShadeAlpha(0);
        // Removes the pulse view only if it is still a child.
        if (indexOfChild(this.micView) != -1) {
            removeView(this.micView);
        }
        this.transitionAnimator.setDuration(300L);
        this.transitionAnimator.start();
        this.animating = true;
        this.transitionAnimator.addUpdateListener(animation -> applyCrossfadeIn(animation));
        this.transitionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            // After the fade the hint is hidden with its prompt restored, and focus is requested
            // for this view.
            public void onAnimationEnd(Animator animator) {
                ChatInputView.this.animating = false;
                ChatInputView.this.transitionAnimator = null;
                ChatInputView.this.hintView.setVisibility(View.INVISIBLE);
                ChatInputView.this.hintView.setText(ChatInputView.this.hintText);
                ChatInputView.this.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
    }

    /**
     * Runs onGranted at once when the permission is held. Otherwise it marks a request as pending,
     * sets a result listener that hands the outcome to onPermissionResult, and asks for
     * RECORD_AUDIO with the microphone request code.
     */
    private void runWithMicPermission(Runnable onGranted, Runnable onDenied) {
        if (!hasMicPermission()) {
            if (this.activity.isPermissionRequestPending()) {
                return;
            }
            this.activity.permissionPending = true;
            this.activity.permissionDialogShown = true;
            this.activity.setPermissionResultListener((requestCode, permissions, grantResults) -> onPermissionResult(onGranted, onDenied, requestCode, permissions, grantResults));
            this.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 28469);
            return;
        }
        onGranted.run();
    }

    /**
     * Returns the field's left margin to the plain 14dp once the button is hidden.
     */
    public void hideAttachmentButton() {
        if (this.attachmentButton == null || this.attachmentButton.getVisibility() == View.GONE) {
            return;
        }
        this.attachmentButton.setVisibility(View.GONE);
        this.inputLayoutParams.leftMargin = getHorizontalMargin();
        this.inputField.setLayoutParams(this.inputLayoutParams);
    }

    /**
     * Moves the field past the button: leftMargin = button margin + width + margin; with zero
     * margins that is submitSize.
     */
    public void showAttachmentButton() {
        if (this.attachmentButton == null || this.attachmentButton.getVisibility() == View.VISIBLE) {
            return;
        }
        this.attachmentButton.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.attachmentButton.getLayoutParams();
        this.inputLayoutParams.leftMargin = layoutParams.leftMargin + layoutParams.width + layoutParams.rightMargin;
        this.inputField.setLayoutParams(this.inputLayoutParams);
    }

    /**
     * Hides the send button and puts this view at the end. The field's shared params get a right
     * margin equal to the button's width, since its margins are zero; addView then requests a
     * layout, which applies it.
     */
    public void setCustomSubmitButton(View view) {
        this.sendButton.setVisibility(View.GONE);
        this.customSubmitButton = view;
        view.setContentDescription(StringResources.localized("Send message"));
        this.customSubmitButton.setBackgroundResource(DrawableRes.buttonBackground);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.submitSize, this.submitSize);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, this.verticalMargin, 0, this.verticalMargin);
        this.customSubmitButton.setPadding(this.buttonPadding, this.buttonPadding, this.buttonPadding, this.buttonPadding);
        this.customSubmitButton.setLayoutParams(layoutParams);
        this.customSubmitButton.setOnClickListener(view2 -> onCustomSubmitClicked(view2));
        this.inputLayoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width + layoutParams.rightMargin;
        addView(this.customSubmitButton);
    }

    /**
     * Any ChatSendButton child is enabled only if the field has text (not trimmed, unlike the
     * watcher); every other child follows the flag. Disabling also shows the overlay and blocks
     * focus from reaching descendants.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof ChatSendButton) {
                childAt.setEnabled(enabled && !TextUtils.isEmpty(this.inputField.getText()));
            } else {
                childAt.setEnabled(enabled);
            }
        }
        if (enabled) {
            this.disabledOverlay.setVisibility(View.GONE);
            setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        } else {
            this.disabledOverlay.setVisibility(View.VISIBLE);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Uses this view's onPhotoSelected as the upload callback, the attachment icon, and the
     * options created here.
     */
    public void enableAttachments() {
        this.defaultConfiguration = new FilePicker.PickerOptions(true, true, true, null);
        setupAttachments(attachmentData -> onPhotoSelected(attachmentData), null,
                ResourcesCompat.getDrawable(getResources(), DrawableRes.attachmentIcon, null),
                () -> getDefaultConfiguration());
    }

    /**
     * Each call creates a new picker and a new button. The button is added GONE and then shown,
     * because showAttachmentButton returns early for a button that is already VISIBLE; starting
     * GONE makes it also shift the field's left margin.
     */
    public void setupAttachments(FilePicker.UploadCallback uploadCallback, FilePicker.ErrorListener errorListener, Drawable drawable, final FilePicker.OptionsProvider optionsProvider) {
        final FilePicker filePicker = new FilePicker(this.activity, uploadCallback, errorListener);
        this.attachmentButton = new ImageView(getContext());
        this.attachmentButton.setImageDrawable(drawable);
        this.attachmentButton.setContentDescription(StringResources.localized("Attachment"));
        this.attachmentButton.setBackgroundResource(DrawableRes.buttonBackground);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.submitSize, this.submitSize);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, this.verticalMargin, 0, this.verticalMargin);
        this.attachmentButton.setPadding(this.buttonPadding, this.buttonPadding, this.buttonPadding, this.buttonPadding);
        this.attachmentButton.setLayoutParams(layoutParams);
        addView(this.attachmentButton);
        this.attachmentButton.setOnClickListener(view -> onAttachmentClicked(filePicker, optionsProvider, view));
        this.attachmentButton.setVisibility(View.GONE);
        showAttachmentButton();
    }

    /**
     * Unlike setEnabled(false), this leaves the overlay hidden and focus unchanged; it clears the
     * text and sets the field's fill to 0, a fully transparent color.
     */
    public void disableInput() {
        if (this.customSubmitButton != null) {
            this.customSubmitButton.setEnabled(false);
        }
        this.hintView.setEnabled(false);
        if (this.attachmentButton != null) {
            this.attachmentButton.setEnabled(false);
        }
        this.inputField.setEnabled(false);
        this.sendButton.setEnabled(false);
        this.inputField.setText("");
        setEditTextBackgroundColor(0);
    }

    /**
     * Shows the given text, then disables the whole composer, overlay included.
     */
    public void setText(String text) {
        this.inputField.setText(text);
        setEnabled(false);
    }

    private static void onAttachmentClicked(FilePicker filePicker, FilePicker.OptionsProvider optionsProvider, View view) {
        filePicker.setOptions(optionsProvider.getOptions());
    }

    private FilePicker.PickerOptions getDefaultConfiguration() {
        return this.defaultConfiguration;
    }

    private int getHorizontalMargin() {
        return Math.round(GardafenSdk.displayDensity * 14.0f);
    }

    public ImageView getAttachmentButton() {
        return this.attachmentButton;
    }

    /**
     * Reads the chatInputBottomMargin dimension on every call; it is unrelated to the bottomMargin
     * field.
     */
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.chatInputBottomMargin);
    }

    /**
     * Null until setCustomSubmitButton is called.
     */
    public View getMessagingSendButton() {
        return this.customSubmitButton;
    }

    public void setEditTextBackgroundColor(int color) {
        this.inputField.setBackgroundFillColor(color);
    }

    public void setEditTextHintColor(int color) {
        this.inputField.setHintTextColor(color);
    }

    public void setEditTextStrokeColor(int color) {
        this.inputField.setStrokePaintColor(color);
    }

    public void setEditTextStrokeFocusedColor(int color) {
        this.inputField.setStrokePaintFocusedColor(color);
    }

    public void setEditTextTextColor(int color) {
        this.inputField.setTextColor(color);
    }

    public void setHint(String hint) {
        this.inputField.setHint(hint);
    }

    public void setOnMicEnabledListener(Runnable listener) {
        this.onMicEnabled = listener;
    }

    public void setOnSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public void setSeparatorBackgroundColor(int color) {
        this.separatorView.setBackgroundColor(color);
    }

    /**
     * checkSelfPermission exists from API 23; the annotation silences the lint check for older
     * levels.
     */
    @SuppressLint({"NewApi"})
    public boolean hasMicPermission() {
        return this.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes each touch straight to the send button's onTouchEvent, so presses in the larger area
     * act on the button; the returned value decides whether the rest of the gesture comes here.
     */
    private class TouchForwardView extends View {
        public TouchForwardView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            return ChatInputView.this.sendButton.onTouchEvent(motionEvent);
        }
    }

    /**
     * Receives typed text, the top speech candidate or the name of an uploaded photo.
     */
    public interface SubmitListener {
        void onSubmit(String text);
    }
}
