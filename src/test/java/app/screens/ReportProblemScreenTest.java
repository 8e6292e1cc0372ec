/*
 * Checks that the report-a-problem button opens a dialog listing the email options, and that
 * picking one starts a mail chooser. The chooser's wrapped intent carries the recipient in its
 * data URI and the subject and body as extras. The dialog is expected to close once an option is
 * chosen.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import form.ViewIds;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemScreenTest {
	@Test
	public void anEmailOptionOpensTheMailChooserToSupport() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ReportProblem");
		ReportProblemScreen screen = (ReportProblemScreen) activity.navigator.controller;
		FormField button = FormField.getFieldByName(screen.formScreen.fields, "reportAProblemButton");
		button.clickActionListener.onClick(button);
		// The button shows its dialog through the platform, so the test takes the most recent
		// dialog from Robolectric instead of holding a reference to it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Help", ((TextView) dialog.findViewById(ViewIds.reportTitle)).getText().toString());
		RadioGroup options = dialog.findViewById(ViewIds.emailOptions);
		assertEquals(2, options.getChildCount());
		assertEquals("Bug", ((TextView) options.getChildAt(0)).getText().toString());
		options.getChildAt(0).performClick();
		// The shadow activity records startActivity without running it, and the chooser wraps the
		// mail intent in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// getSchemeSpecificPart drops the URI scheme and leaves only the recipient.
		assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("Report a Problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("x", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(dialog.isShowing());
	}
}
