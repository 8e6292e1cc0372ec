package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

/**
 * Chat composer: a rounded text field with a send button that doubles as a microphone. While
 * speech recognition runs, the field fades out and a hint view fades in to show partial
 * transcripts. Children are added in a fixed order and later ones draw above earlier ones, so the
 * touch-forward view and the disabled overlay sit on top.
 */
public class ChatInputView extends FrameLayout implements app.ui.PhotoModalAction {
    private View disabledOverlay;
    private ChatScreen actionHandler;
    private SendMicButton sendButton;
    private MicPulseView micView;
    private SpeechRecognizer speechRecognizer;
    private View customSubmitButton;
    private View separatorView;
    private ImageView attachmentButton;
    private TextView hintView;
    private String hintText;
    private MainActivity activity;
    private RoundedEditText inputField;
    private int micSize;
    private int verticalMargin;
    private int bottomMargin;
    private int buttonPadding;
    private ValueAnimator transitionAnimator;
    private SubmitListener submitListener;
    private boolean listening;
    private boolean animating;
    private int submitSize;
    private FilePicker.PickerOptions defaultConfiguration;
    private FrameLayout.LayoutParams micLayoutParams;
    private FrameLayout.LayoutParams inputLayoutParams;
    private TextWatcher textWatcher;
    private Runnable onMicEnabled;

    public ChatInputView(MainActivity mainActivity, String string, ChatScreen chatScreen) {
        super(mainActivity);
        this.hintText = GardafenSdk.baseHelper.getLocalizedString("Say your message...");
        this.defaultConfiguration = null;
        // Whitespace-only text counts as empty. When the custom submit button replaced the send
        // button (visibility 8, GONE), it is enabled only for non-blank text. Otherwise the send
        // button shows the mic for blank text and the send arrow once something is typed.
        this.textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                boolean isEmpty = charSequence.toString().trim().isEmpty();
                if (ChatInputView.this.customSubmitButton != null && ChatInputView.this.sendButton.getVisibility() == 8) {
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
        RoundedEditText roundedEditText = new RoundedEditText(mainActivity, string);
        this.micSize = Math.round(GardafenSdk.displayDensity * 25.0f);
        this.bottomMargin = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatButtonPadding);
        this.submitSize = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatSubmitButtonSize);
        this.verticalMargin = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatButtonVerticalMargin);
        this.buttonPadding = DensityUtilsKt.dimenPixels(getContext(), Dimens.chatButtonPadding);
        this.inputField = roundedEditText;
        addView(this.inputField);
        this.inputField.addTextChangedListener(this.textWatcher);
        int horizontalMargin = getHorizontalMargin();
        this.inputLayoutParams = new FrameLayout.LayoutParams(-1, -2);
        FrameLayout.LayoutParams layoutParams = this.inputLayoutParams;
        // Vertically centred, with 14dp margins on both sides; the left margin is later widened or
        // reset as the attachment button is shown or hidden.
        layoutParams.gravity = 16;
        layoutParams.leftMargin = horizontalMargin;
        layoutParams.rightMargin = horizontalMargin;
        this.inputField.setLayoutParams(layoutParams);
        addView(app.screens.ChatScreen.createDivider(mainActivity));
        createHintView();
        // Must run before any call to layoutMicView, which positions the pulse view from
        // micLayoutParams created here.
        createSendButton();
        createSpeechRecognizer();
        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        // Partial results are requested so onPartialResults can stream the transcript into the
        // hint view while the user speaks.
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("calling_package", mainActivity.getPackageName());
        intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
        this.sendButton.setOnClickListener(view -> onMicClicked(intent, view));
        addTouchForwardView();
        createDisabledOverlay();
    }

    /**
     * The fade runs from 1.0 to 0.2 over 300 ms. The field only becomes INVISIBLE when the
     * animation ends normally; the cancel callback does nothing, so stopRecording restores
     * visibility itself.
     */
    private void startRecordingTransition() {
        ValueAnimator valueAnimator = this.transitionAnimator;
        if (valueAnimator != null && valueAnimator.isRunning()) {
            this.transitionAnimator.cancel();
        }
        this.hintView.setVisibility(0);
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
                ChatInputView.this.inputField.setVisibility(4);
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
     * microphone request code. Any grant result other than 0, or none at all (a dismissed
     * request), counts as a denial and runs the second runnable.
     */
    private void onPermissionResult(Runnable runnable, Runnable runnable2, int i, String[] strArr, int[] iArr) {
        MainActivity mainActivity = this.activity;
        mainActivity.permissionPending = false;
        mainActivity.permissionDialogShown = false;
        // 28469 is the request code used for the microphone permission
        if (i == 28469) {
            boolean z = iArr.length > 0;
            for (int i2 : iArr) {
                if (i2 != 0) {
                    z = false;
                }
            }
            if (z) {
                runnable.run();
            } else {
                runnable2.run();
            }
        }
    }

    private void applyCrossfadeOut(ValueAnimator valueAnimator) {
        float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.inputField.setAlpha(alpha);
        this.hintView.setAlpha(1.0f - alpha);
    }

    /**
     * The text watcher is detached while listening so clearing or filling the field cannot flip
     * the button's mic mode mid-recording; stopRecording re-attaches it. The listening flag makes
     * further mic taps no-ops until recording stops.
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
     * In send mode the text goes to submitListener unchanged (not trimmed) and the field is
     * cleared afterwards.
     */
    private void onMicClicked(Intent intent, View view) {
        if (this.listening) {
            return;
        }
        if (this.sendButton.isMicMode()) {
            runWithMicPermission(() -> startRecognition(intent), () -> showMicPermissionDenied());
        } else {
            this.submitListener.onSubmit(this.inputField.getText().toString());
            this.inputField.setText("");
        }
    }

    private void onCustomSubmitClicked(View view) {
        if (this.submitListener != null) {
            this.submitListener.onSubmit(this.inputField.getText().toString());
            this.inputField.setText("");
        }
    }

    private void applyCrossfadeIn(ValueAnimator valueAnimator) {
        float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.inputField.setAlpha(alpha);
        this.hintView.setAlpha(1.0f - alpha);
    }

    /**
     * Does nothing if the photo modal screen is not registered. The screen is shown on the current
     * controller's nested navigator when one exists, else on the activity's top-level navigator.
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
        this.actionHandler.request.params.put("attachment", java.util.Map.of("uuid", photo.uuid, "name", photo.uploadFilename));
        this.submitListener.onSubmit(photo.uploadFilename);
        this.actionHandler.request.params.remove("attachment");
    }

    /**
     * Translation Z of Float.MAX_VALUE keeps the overlay above every sibling regardless of add
     * order. Being clickable, it swallows touches; it is kept out of focus and accessibility and
     * starts hidden.
     */
    private void createDisabledOverlay() {
        this.disabledOverlay = new FrameLayout(getContext());
        this.disabledOverlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.disabledOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), Colors.disabledOverlay));
        this.disabledOverlay.setClickable(true);
        this.disabledOverlay.setFocusable(false);
        this.disabledOverlay.setTranslationZ(Float.MAX_VALUE);
        this.disabledOverlay.setImportantForAccessibility(2);
        this.disabledOverlay.setVisibility(8);
        addView(this.disabledOverlay);
    }

    /**
     * A new pulse view is created for each recording and removed again in stopRecording. It is 2 ×
     * 15dp wider than the mic and shifted by that inset, so it stays centred on the send button.
     * Example at density 2: mic 50px, inset 30px, width 110px, right margin 30px less than the
     * button's.
     */
    private void layoutMicView() {
        this.micView = new MicPulseView(this.activity, this.sendButton);
        int sideInset = Math.round(15.0f * GardafenSdk.displayDensity);
        int topOffset = DensityUtilsKt.dimenPixels(getContext(), Dimens.micViewTopOffset);
        int i = this.micSize;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(i + (sideInset * 2), i);
        layoutParams.gravity = 8388629;
        layoutParams.bottomMargin = this.bottomMargin;
        layoutParams.rightMargin = this.micLayoutParams.rightMargin - sideInset;
        layoutParams.topMargin = this.verticalMargin + topOffset;
        this.micView.setLayoutParams(layoutParams);
        addView(this.micView);
    }

    private void createHintView() {
        this.hintView = new TextView(this.activity);
        this.hintView.setTextColor(-16777216);
        this.hintView.setText(this.hintText);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = Math.round(GardafenSdk.displayDensity * 15.0f);
        layoutParams.leftMargin = Math.round(GardafenSdk.displayDensity * 27.0f);
        layoutParams.rightMargin = Math.round(GardafenSdk.displayDensity * 60.0f);
        layoutParams.bottomMargin = Math.round(GardafenSdk.displayDensity * 15.0f);
        this.hintView.setLayoutParams(layoutParams);
        addView(this.hintView);
        this.hintView.setVisibility(4);
    }

    private void createSpeechRecognizer() {
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.activity);
        this.speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onBufferReceived(byte[] bArr) {
            }

            public void onEndOfSpeech() {
                ChatInputView.this.stopRecording();
            }

            public void onError(int i) {
                ChatInputView.this.stopRecording();
            }

            public void onEvent(int i, Bundle bundle) {
            }

            public void onPartialResults(Bundle bundle) {
                // Only the first candidate is shown; an empty or missing list leaves the current
                // hint text.
                ArrayList<String> stringArrayList = bundle.getStringArrayList("results_recognition");
                if (stringArrayList != null && stringArrayList.size() > 0) {
                    ChatInputView.this.hintView.setText(stringArrayList.get(0));
                }
            }

            public void onReadyForSpeech(Bundle bundle) {
            }

            // The field is cleared even when no result came back. onMicEnabled only runs after a
            // non-empty result was submitted.
            public void onResults(Bundle bundle) {
                ArrayList<String> stringArrayList = bundle.getStringArrayList("results_recognition");
                if (stringArrayList != null && stringArrayList.size() > 0) {
                    String str = stringArrayList.get(0);
                    ChatInputView.this.submitListener.onSubmit(str);
                    ChatInputView.this.onMicEnabled.run();
                }
                ChatInputView.this.inputField.setText("");
            }

            public void onRmsChanged(float f) {
                ChatInputView.this.sendButton.setMicScale(f);
            }
        });
    }

    private void createSendButton() {
        this.sendButton = new SendMicButton(this.activity, this.actionHandler);
        this.sendButton.setContentDescription(StringResources.localized("Send"));
        int endMargin = DensityUtilsKt.dimenPixels(getContext(), Dimens.micButtonEndMargin);
        this.micLayoutParams = new FrameLayout.LayoutParams(this.micSize, this.micSize);
        FrameLayout.LayoutParams layoutParams = this.micLayoutParams;
        layoutParams.gravity = 8388629;
        layoutParams.setMargins(0, this.verticalMargin, endMargin, this.verticalMargin);
        this.sendButton.setPadding(this.buttonPadding, this.buttonPadding, this.buttonPadding, this.buttonPadding);
        this.sendButton.setLayoutParams(this.micLayoutParams);
        this.sendButton.setMicMode(true);
        addView(this.sendButton);
    }

    // Adds a larger transparent area around the send button that forwards touches to it
    private void addTouchForwardView() {
        Activity activity = new Activity(this.activity);
        // Square of micSize plus bottomMargin on each side. Added after the send button, so it
        // receives touches first and hands every event to the button.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((this.bottomMargin * 2) + this.micSize, (this.bottomMargin * 2) + this.micSize);
        layoutParams.gravity = 8388629;
        activity.setLayoutParams(layoutParams);
        addView(activity);
    }

    /**
     * Called from both onEndOfSpeech and onError. Any running fade-out is cancelled first so the
     * two animators never write alpha at once. The mic view is removed only if still attached.
     */
    private void stopRecording() {
        ValueAnimator valueAnimator = this.transitionAnimator;
        if (valueAnimator != null && valueAnimator.isRunning()) {
            this.transitionAnimator.cancel();
        }
        this.listening = false;
        this.micView.stopAnimation();
        this.inputField.addTextChangedListener(this.textWatcher);
        this.transitionAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.inputField.setVisibility(0);
        this.sendButton.reset();
        this.sendButton.setShadeAlpha(0);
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

            // Only after the fade-in completes does the hint view hide again, its text reset from
            // the last transcript to the placeholder, and focus return to this view.
            public void onAnimationEnd(Animator animator) {
                ChatInputView.this.animating = false;
                ChatInputView.this.transitionAnimator = null;
                ChatInputView.this.hintView.setVisibility(4);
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
     * If the activity blocks permission requests, neither runnable runs. The result listener and
     * flags are set before requestPermissions so the callback finds them in place.
     */
    private void runWithMicPermission(Runnable runnable, Runnable runnable2) {
        if (!hasMicPermission()) {
            if (this.activity.isPermissionRequestPending()) {
                return;
            }
            MainActivity mainActivity = this.activity;
            mainActivity.permissionPending = true;
            mainActivity.permissionDialogShown = true;
            mainActivity.setPermissionResultListener((requestCode, permissions, grantResults) -> onPermissionResult(runnable, runnable2, requestCode, permissions, grantResults));
            this.activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 28469);
            return;
        }
        runnable.run();
    }

    public void hideAttachmentButton() {
        ImageView imageView = this.attachmentButton;
        if (imageView == null || imageView.getVisibility() == 8) {
            return;
        }
        this.attachmentButton.setVisibility(8);
        this.inputLayoutParams.leftMargin = getHorizontalMargin();
        this.inputField.setLayoutParams(this.inputLayoutParams);
    }

    public void showAttachmentButton() {
        ImageView imageView = this.attachmentButton;
        if (imageView == null || imageView.getVisibility() == 0) {
            return;
        }
        this.attachmentButton.setVisibility(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.attachmentButton.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = this.inputLayoutParams;
        // The attachment button has zero side margins, so the field's left margin becomes
        // submitSize, placing the field just past the button.
        layoutParams2.leftMargin = layoutParams.leftMargin + layoutParams.width + layoutParams.rightMargin;
        this.inputField.setLayoutParams(layoutParams2);
    }

    /**
     * Replaces the mic/send button for good; it stays GONE and the custom button only submits
     * typed text. inputLayoutParams is the object already installed on inputField, so its new
     * right margin (submitSize) applies on the layout pass triggered by addView.
     */
    public void setCustomSubmitButton(View view) {
        this.sendButton.setVisibility(8);
        this.customSubmitButton = view;
        view.setContentDescription(StringResources.localized("Send message"));
        this.customSubmitButton.setBackgroundResource(DrawableRes.buttonBackground);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.submitSize, this.submitSize);
        layoutParams.gravity = 8388629;
        layoutParams.setMargins(0, this.verticalMargin, 0, this.verticalMargin);
        this.customSubmitButton.setPadding(this.buttonPadding, this.buttonPadding, this.buttonPadding, this.buttonPadding);
        this.customSubmitButton.setLayoutParams(layoutParams);
        this.customSubmitButton.setOnClickListener(view2 -> onCustomSubmitClicked(view2));
        this.inputLayoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width + layoutParams.rightMargin;
        addView(this.customSubmitButton);
    }

    @Override
    public void setEnabled(boolean z) {
        super.setEnabled(z);
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof ChatSendButton) {
                childAt.setEnabled(z && !TextUtils.isEmpty(this.inputField.getText()));
            } else {
                childAt.setEnabled(z);
            }
        }
        if (z) {
            this.disabledOverlay.setVisibility(8);
            setDescendantFocusability(131072);
        } else {
            this.disabledOverlay.setVisibility(0);
            setDescendantFocusability(393216);
        }
    }

    public void enableAttachments() {
        this.defaultConfiguration = new FilePicker.PickerOptions(true, true, true, null);
        setupAttachments(attachmentData -> onPhotoSelected(attachmentData), null,
                ResourcesCompat.getDrawable(getResources(), DrawableRes.attachmentIcon, null),
                () -> getDefaultConfiguration());
    }

    /**
     * The button starts GONE so that showAttachmentButton passes its early-return check and
     * applies the field's left margin.
     */
    public void setupAttachments(FilePicker.UploadCallback uploadCallback, FilePicker.ErrorListener errorListener, Drawable drawable, final FilePicker.OptionsProvider optionsProvider) {
        final FilePicker filePicker = new FilePicker(this.activity, uploadCallback, errorListener);
        this.attachmentButton = new ImageView(getContext());
        this.attachmentButton.setImageDrawable(drawable);
        this.attachmentButton.setContentDescription(StringResources.localized("Attachment"));
        this.attachmentButton.setBackgroundResource(DrawableRes.buttonBackground);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.submitSize, this.submitSize);
        layoutParams.gravity = 8388627;
        layoutParams.setMargins(0, this.verticalMargin, 0, this.verticalMargin);
        this.attachmentButton.setPadding(this.buttonPadding, this.buttonPadding, this.buttonPadding, this.buttonPadding);
        this.attachmentButton.setLayoutParams(layoutParams);
        addView(this.attachmentButton);
        this.attachmentButton.setOnClickListener(view -> onAttachmentClicked(filePicker, optionsProvider, view));
        this.attachmentButton.setVisibility(8);
        showAttachmentButton();
    }

    public void disableInput() {
        if (this.customSubmitButton != null) {
            this.customSubmitButton.setEnabled(false);
        }
        this.hintView.setEnabled(false);
        ImageView imageView = this.attachmentButton;
        if (imageView != null) {
            imageView.setEnabled(false);
        }
        this.inputField.setEnabled(false);
        this.sendButton.setEnabled(false);
        this.inputField.setText("");
        setEditTextBackgroundColor(0);
    }

    /**
     * Setting text also disables the whole input, overlay included.
     */
    public void setText(String str) {
        this.inputField.setText(str);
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

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.chatInputBottomMargin);
    }

    public View getMessagingSendButton() {
        return this.customSubmitButton;
    }

    public void setEditTextBackgroundColor(int i) {
        this.inputField.setBackgroundFillColor(i);
    }

    public void setEditTextHintColor(int i) {
        this.inputField.setHintTextColor(i);
    }

    public void setEditTextStrokeColor(int i) {
        this.inputField.setStrokePaintColor(i);
    }

    public void setEditTextStrokeFocusedColor(int i) {
        this.inputField.setStrokePaintFocusedColor(i);
    }

    public void setEditTextTextColor(int i) {
        this.inputField.setTextColor(i);
    }

    public void setHint(String str) {
        this.inputField.setHint(str);
    }

    public void setOnMicEnabledListener(Runnable runnable) {
        this.onMicEnabled = runnable;
    }

    public void setOnSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public void setSeparatorBackgroundColor(int i) {
        this.separatorView.setBackgroundColor(i);
    }

    @SuppressLint({"NewApi"})
    public boolean hasMicPermission() {
        return this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0;
    }

    private class Activity extends View {
        public Activity(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            return ChatInputView.this.sendButton.onTouchEvent(motionEvent);
        }
    }

    public interface SubmitListener {
        void onSubmit(String str);
    }
}
