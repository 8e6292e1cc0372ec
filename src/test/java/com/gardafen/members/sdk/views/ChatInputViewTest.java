/*
 * Robolectric tests that drive the chat composer on the app's "Chat" screen. Each test starts the
 * app and opens the screen through open, which also routes every submitted message into the shared
 * sent list. The tests then work the combined send/mic button, a custom submit button, the
 * microphone permission request, speech recognition and the photo attachment picker. They check
 * the composer's children, the activity's permission flags and the navigator's next screen. JUnit
 * 4 creates a new instance for each test method, so sent starts empty every time.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.views.chat.ChatSendButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.screens.PhotoUploadScreen;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ChatInputViewTest {
	/**
	 * Every message the composer submits is appended here in order. Assertions compare the whole
	 * list, so an extra or repeated submit shows up as a longer list.
	 */
	private final List<String> sent = new ArrayList<>();

	/** The chat screen's composer, its messages going to this test. */
	private ChatInputView open(MainActivity activity) {
		// The composer is looked up under the navigator's container, so open must run after
		// App.start. The lookup takes the first ChatInputView found under that container.
		activity.navigator.openScreen(false, false, "Chat");
		ChatInputView input = App.views(activity.navigator.controller.container, ChatInputView.class).get(0);
		// The method reference appends each submitted string to sent, with no trimming and no
		// copying of other state.
		input.setOnSubmitListener(sent::add);
		return input;
	}

	/**
	 * Builds a bundle shaped like a recognition callback's: the given texts go under
	 * RESULTS_RECOGNITION as an ArrayList, in the order given.
	 */
	private static Bundle results(String... texts) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
		return bundle;
	}

	@Test
	public void typedTextIsSentAsItIsAndTheFieldEmpties() {
		MainActivity activity = App.start();
		ChatInputView input = open(activity);
		EditText field = App.views(input, EditText.class).get(0);
		SendMicButton button = App.views(input, SendMicButton.class).get(0);
		// A text made only of spaces keeps the button in mic mode, so the mode depends on
		// non-blank content rather than on length.
		field.setText("   ");
		assertTrue(button.isMicMode());
		field.setText("hi ");
		assertFalse(button.isMicMode());
		// The message goes out exactly as typed, trailing space included ("hi "), and the field is
		// cleared after the submit.
		button.performClick();
		assertEquals(List.of("hi "), sent);
		assertEquals("", field.getText().toString());
		assertEquals(activity.getResources().getDimensionPixelSize(form.Dimens.chatInputBottomMargin), input.getBottomMargin());

		// The last child is expected to be an overlay. After setText it is visible and the
		// composer blocks focus to its descendants; setEnabled(true) hides it again.
		input.setText("x");
		View overlay = input.getChildAt(input.getChildCount() - 1);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, input.getDescendantFocusability());
		input.setEnabled(true);
		assertEquals(View.GONE, overlay.getVisibility());

		ChatSendButton own = new ChatSendButton(activity);
		// Installing a custom submit button hides the built-in SendMicButton. From then on the
		// custom button is enabled only while the text is non-blank.
		input.setCustomSubmitButton(own);
		assertEquals(View.GONE, button.getVisibility());
		field.setText(" ");
		assertFalse(own.isEnabled());
		field.setText("yes");
		assertTrue(own.isEnabled());
		own.performClick();
		// Both messages arrive in order, which shows the custom button submits through the same
		// listener and clears the field the same way.
		assertEquals(List.of("hi ", "yes"), sent);
		assertEquals("", field.getText().toString());
	}

	@Test
	public void disablingTheComposerWithItsOwnSendButtonEmptiesAndLocksIt() {
		ChatInputView input = open(App.start());
		EditText field = App.views(input, EditText.class).get(0);
		field.setText("hi");
		// disableInput does two things: it locks the field and it empties the text already typed.
		input.disableInput();
		assertFalse(field.isEnabled());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void theMicAsksForItsPermissionAndADenialIsShown() {
		MainActivity activity = App.start();
		ChatInputView input = open(activity);
		// Denying RECORD_AUDIO before the tap makes the mic button request the permission instead
		// of starting to listen.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		SendMicButton mic = App.views(input, SendMicButton.class).get(0);
		mic.performClick();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request code is checked against the same literal later passed back to
		// onRequestPermissionsResult; the two must match for the result to reach this request.
		assertEquals(28469, request.requestCode);
		assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
		// Both activity flags stay set for as long as the request is outstanding.
		assertTrue(activity.permissionPending && activity.permissionDialogShown);
		// While the request waits, another tap asks nothing.
		mic.performClick();
		// assertSame holds only if the shadow recorded no newer request object after the second
		// tap.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		// Answering with PERMISSION_DENIED shows an alert carrying the error text and clears both
		// pending flags.
		activity.onRequestPermissionsResult(28469, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Error: Microphone permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.permissionPending || activity.permissionDialogShown);
	}

	@Test
	public void dictationShowsWhatIsHeardThenSendsIt() {
		MainActivity activity = App.start();
		ChatInputView input = open(activity);
		// With the permission already granted, the tap goes straight to speech recognition and no
		// request is made.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		List<String> micDone = new ArrayList<>();
		input.setOnMicEnabledListener(() -> micDone.add("done"));
		EditText field = App.views(input, EditText.class).get(0);
		App.views(input, SendMicButton.class).get(0).performClick();
		// The latest recognizer is the one the tap created. Its last intent is what the composer
		// asked it to listen with.
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		Intent intent = recognizer.getLastRecognizerIntent();
		assertEquals("free_form", intent.getStringExtra("android.speech.extra.LANGUAGE_MODEL"));
		// Partial results are requested, which is what lets triggerOnPartialResults show interim
		// text further down.
		assertTrue(intent.getBooleanExtra("android.speech.extra.PARTIAL_RESULTS", false));
		// While listening, exactly one pulse view is added and the prompt text is shown.
		assertEquals(1, App.views(input, MicPulseView.class).size());
		assertTrue(App.texts(input).contains("Say your message..."));
		// Advancing the main looper by 300 ms runs the UI work posted with a delay. After that the
		// text field is INVISIBLE rather than GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, field.getVisibility());

		// Partial results are only displayed. The final results submit "hello" once and fire the
		// mic listener once.
		recognizer.triggerOnPartialResults(results("hel"));
		assertTrue(App.texts(input).contains("hel"));
		recognizer.triggerOnResults(results("hello"));
		assertEquals(List.of("hello"), sent);
		assertEquals(List.of("done"), micDone);
		// End of speech removes the pulse view and makes the text field visible again.
		recognizer.triggerOnEndOfSpeech();
		assertEquals(0, App.views(input, MicPulseView.class).size());
		assertEquals(View.VISIBLE, field.getVisibility());
	}

	@Test
	public void aPickedPhotoOpensTheChatsPhotoScreen() {
		MainActivity activity = App.start();
		ChatInputView input = open(activity);
		// Camera and storage are granted up front so the attach tap goes straight to the options
		// dialog.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The same layout params object is kept, so its left margin can be read before and after
		// the attach button appears. The original margin is saved for the final check.
		FrameLayout.LayoutParams fieldParams = (FrameLayout.LayoutParams) App.views(input, EditText.class).get(0).getLayoutParams();
		int margin = fieldParams.leftMargin;
		input.enableAttachments();
		ImageView attach = input.getAttachmentButton();
		assertEquals(View.VISIBLE, attach.getVisibility());
		int size = activity.getResources().getDimensionPixelSize(form.Dimens.chatSubmitButtonSize);
		// Enabling attachments moves the field's left margin to the submit button size, making
		// room for the attach button.
		assertEquals(size, fieldParams.leftMargin);

		attach.performClick();
		// The options dialog holds three choices. Index 1 starts an activity for a result, which
		// the test answers with an image URI.
		RadioGroup options = ShadowDialog.getLatestDialog().findViewById(form.ViewIds.attachment_options);
		assertEquals(3, options.getChildCount());
		options.getChildAt(1).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		// receiveResult answers that exact pending intent with RESULT_OK and a file URI, which
		// makes the composer navigate.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///a/b.png")));
		PhotoUploadScreen photo = (PhotoUploadScreen) activity.navigator.controller;
		assertEquals("QuickBloxPhotoModal", photo.formScreen.name);
		assertEquals("b.png", ((AttachmentData) photo.formScreen.data.get("photo_data")).uploadFilename);
		assertSame(input, photo.formScreen.data.get("photo_modal_action_data"));

		// Hiding the attach button also restores the field's original left margin.
		input.hideAttachmentButton();
		assertEquals(View.GONE, attach.getVisibility());
		assertEquals(margin, fieldParams.leftMargin);
	}
}
