/*
 * Exercises the chat screen inside a started activity. A send from the prompt adds the user's
 * bubble plus an active placeholder that the server's reply fills in. Picking the agent quick
 * answer hands over to a live chat, which only a confirmed leave ends. The tests also cover timed
 * waits, failed sends, the speaker with its voice-data check, dictation, photos sent through a
 * modal, and the lost-connection message with its notification.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.views.ChatField;
import com.gardafen.members.sdk.views.SendMicButton;
import com.gardafen.members.sdk.views.TDImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import form.DrawableRes;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
	private static app.screens.ChatScreen openChat(MainActivity activity) {
		activity.navigator.openScreen(false, false, "Chat");
		return (app.screens.ChatScreen) activity.navigator.controller;
	}

	/**
	 * Types into the prompt's first EditText and clicks its send/mic button, the same path a user
	 * takes.
	 */
	private static void send(ChatScreen chat, String text) {
		App.views(chat.chatPrompt, EditText.class).get(0).setText(text);
		App.views(chat.chatPrompt, SendMicButton.class).get(0).performClick();
	}

	private static List<String> bubbles(ChatScreen chat) {
		return App.views(chat.messageContainer, ChatField.class).stream().map(b -> App.texts(b).get(0)).collect(Collectors.toList());
	}

	@Test
	public void aMessageGoesWithTheChatsContextAndItsReplyFillsThePlaceholder() {
		MainActivity activity = App.start();
		app.screens.ChatScreen chat = openChat(activity);
		assertEquals("Ask anything", App.views(chat.chatPrompt, EditText.class).get(0).getHint().toString());
		// These are the texts of the whole scroll view, so they include texts that bubbles() would
		// not list.
		assertEquals(List.of("Ask us", "Hello! How can we help?", "Talk to an agent"), App.texts(chat.scrollView));
		View divider = chat.chatPrompt.getChildAt(0);
		assertEquals(0xFF979797, ((ColorDrawable) divider.getBackground()).getColor());
		assertEquals(activity.getDimen(form.Dimens.dividerHeight), divider.getLayoutParams().height);

		send(chat, "hi");
		// The user's own bubble, then a placeholder waiting for the reply, both above the prompt.
		assertEquals(List.of("Hello! How can we help?", "hi", "\u2026"), bubbles(chat));
		// The prompt stays the last child of the container, so new bubbles are always inserted
		// above it.
		assertEquals(chat.messageContainer.getChildCount() - 1, chat.messageContainer.indexOfChild(chat.chatPrompt));
		ChatField placeholder = App.views(chat.messageContainer, ChatField.class).get(2);
		assertTrue(placeholder.isActive());
		// The reply fills the same placeholder bubble rather than adding a new one, so there are
		// still three bubbles.
		App.waitFor(() -> !placeholder.isActive());
		assertEquals(List.of("Hello! How can we help?", "hi", "About welcome: you said \"hi\""), bubbles(chat));
	}

	@Test
	public void anAgentTakesOverAndLeavingAskedConfirmationEndsTheLiveChat() {
		MainActivity activity = App.start();
		ScreenController welcome = activity.navigator.controller;
		app.screens.ChatScreen chat = openChat(activity);
		// Typing a quick answer picks it: no bubble of the user's, no placeholder.
		send(chat, "talk to an AGENT ");
		App.waitFor(() -> bubbles(chat).contains("An agent joined the chat."));
		// Only the greeting and the agent notice appear, so the typed text produced no bubble of
		// its own.
		assertEquals(2, bubbles(chat).size());

		send(chat, "hello");
		// In the live chat, the sent text shows at once with no placeholder after it, and the
		// agent's reply comes later as a separate bubble.
		assertEquals("hello", bubbles(chat).get(2));
		assertEquals(3, bubbles(chat).size());
		App.waitFor(() -> bubbles(chat).contains("Agent: you wrote \"hello\""));

		// Back only asks first, and the chat stays current until the dialog's first button is
		// clicked. The app then returns to the welcome screen and tells the server the chat ended.
		activity.onBackPressed();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Leave the chat?", dialog.getTitle().toString());
		assertEquals(chat, activity.navigator.controller);
		App.views(dialog.getView(), Button.class).get(0).performClick();
		assertEquals(welcome, activity.navigator.controller);
		App.waitFor(() -> App.server.requests.contains("POST /chat/exit"));
	}

	@Test
	public void aWaitShowsAPlaceholderUntilItsSecondsAreUpAndAFailureDropsIt() throws Exception {
		MainActivity activity = App.start();
		app.screens.ChatScreen chat = openChat(activity);
		// A negative number of seconds adds nothing. A positive one shows a placeholder that is
		// removed once that many seconds pass on the main looper.
		chat.handleAction(new FieldAction(new JSONObject().put("type", "wait").put("value", "-1")), null);
		assertEquals(1, bubbles(chat).size());
		chat.handleAction(new FieldAction(new JSONObject().put("type", "wait").put("value", "3")), null);
		assertEquals("\u2026", bubbles(chat).get(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, bubbles(chat).size());

		String path = chat.formScreen.action.value;
		// An unknown endpoint makes the send fail: the placeholder appears, is then dropped, and
		// the error shows in a dialog. The finally restores the path even if an assertion fails.
		chat.formScreen.action.value = "chat/unknown";
		try {
			send(chat, "hi");
			assertEquals("\u2026", bubbles(chat).get(2));
			App.waitFor(() -> bubbles(chat).size() == 2);
			assertEquals("Unknown endpoint: chat/unknown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			chat.formScreen.action.value = path;
		}
	}

	@Test
	public void theSpeakerReadsRepliesOnceTheSpeechDataIsThere() {
		MainActivity activity = App.start();
		app.screens.ChatScreen chat = openChat(activity);
		// The speaker is found by position as the third image button in the header, so adding
		// header buttons before it changes which button this clicks.
		TDImageButton speaker = App.views(chat.header.getContentLayout(), TDImageButton.class).get(2);
		assertEquals(DrawableRes.speakerOff, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		speaker.performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// While the voice-data check is out, the activity awaits a result and ignores lifecycle
		// events, and both flags clear once the result comes back.
		assertTrue(activity.awaitingActivityResult && activity.ignoreLifecycle);
		shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		// A failed check sends the user on to install voice data instead of turning speech on.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.awaitingActivityResult || activity.ignoreLifecycle);

		speaker.performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals(DrawableRes.speakerOn, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Nothing is spoken until the engine reports it is ready. It then reads the latest
		// message, here the greeting, and afterwards each reply.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Hello! How can we help?", tts.getLastSpokenText());
		send(chat, "hi");
		App.waitFor(() -> "About welcome: you said \"hi\"".equals(tts.getLastSpokenText()));
		// With auto-enable on, a dictated message keeps the engine that is already speaking.
		chat.formScreen.data.put("auto_enable_tts_on_mic", true);
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		App.views(chat.chatPrompt, SendMicButton.class).get(0).performClick();
		android.os.Bundle heard = new android.os.Bundle();
		heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(List.of("hello")));
		// The recognized words are sent as the user's message and become the fourth bubble.
		shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		assertEquals(List.of("hello"), bubbles(chat).subList(3, 4));
		assertFalse(activity.awaitingActivityResult);

		speaker.performClick();
		assertTrue(tts.isShutdown());
		assertEquals(DrawableRes.speakerOff, shadowOf(speaker.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aPhotoSentFromTheChatGoesAsTheUsersMessage() throws Exception {
		MainActivity activity = App.start();
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.navigator.openScreen(false, false, "ChatWithPhotos");
		app.screens.ChatScreen chat = (app.screens.ChatScreen) activity.navigator.controller;
		chat.chatPrompt.getAttachmentButton().performClick();
		app.screens.PhotoUploadTest.pickFromGallery(activity);
		ScreenController modal = activity.navigator.controller;
		assertEquals("QuickBloxPhotoModal", modal.formScreen.name);
		// Adding the photo closes the modal and sends the file name as the user's message, which
		// the server answers like typed text.
		modal.fieldViews.get("addToConsultButton").performClick();
		App.waitFor(() -> activity.navigator.controller == chat);
		App.waitFor(() -> bubbles(chat).contains("About photos: you said \"photo.png\""));
		assertEquals(List.of("Send us a photo if it helps.", "photo.png", "About photos: you said \"photo.png\""), bubbles(chat));
	}

	@Test
	public void noConnectionEndsTheLiveChatAndShowsItsMessage() {
		MainActivity activity = App.start();
		app.screens.ChatScreen chat = openChat(activity);
		send(chat, "agent");
		App.waitFor(() -> bubbles(chat).contains("An agent joined the chat."));
		// Marking the app as in the background makes showNoConnection also post a notification.
		// The finally restores the flag because it is static and shared by later tests.
		MainActivity.isInForeground = false;
		try {
			chat.showNoConnection();
		} finally {
			MainActivity.isInForeground = true;
		}
		assertEquals("No connection. Try again later.", bubbles(chat).get(bubbles(chat).size() - 1));
		// In the background the message also comes as a notice that goes once tapped.
		android.app.Notification notice = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals("No connection. Try again later.", shadowOf(notice).getContentText().toString());
		assertEquals(android.app.Notification.FLAG_AUTO_CANCEL, notice.flags);
		assertEquals("NOTIFICATION_CHANNEL_ID_USER_SESSION", activity.getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId()).getId());
		// Out of the live chat, a message waits for its reply in a placeholder again.
		send(chat, "hi");
		// The lost connection ended the live chat, so a send waits in a placeholder again instead
		// of going to the agent.
		assertEquals("\u2026", bubbles(chat).get(bubbles(chat).size() - 1));
	}
}
