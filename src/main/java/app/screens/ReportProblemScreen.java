/*
 * Attaches a click action to the "reportAProblemButton" field that shows a report dialog built
 * from screen_data.report_a_problem. The dialog shows the title and one radio button for each
 * email option. Picking an option opens the system chooser for an email, falling back to the
 * support address and a localized subject, then dismisses the dialog. If screen_data,
 * report_a_problem or its email_options array is missing, the click does nothing.
 */
package app.screens;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ui.AppUtils;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.ClickActionListener;

import form.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

import screens.ScreenController;

public final class ReportProblemScreen extends ScreenController {

    @Override
    public void bindScreen(FormScreen screen) {
        super.bindScreen(screen);

        //Look up report a problem button
        FormField button = FormField.getFieldByName(screen.fields, "reportAProblemButton");
        // Without a field of that name, no action is attached.
        if (button != null) {
            button.setOnActionListener(new ClickActionListener() {
                @Override
                public void onClick(FormField formField) {

                    //Load report a problem data
                    Object screenDataObj = formScreen.data.get("screen_data");
                    // The data is read when the button is clicked, not at bind time, so changes
                    // made to screen_data after binding are used.
                    if (screenDataObj == null || !(screenDataObj instanceof JSONObject)) return;

                    JSONObject screenData = (JSONObject)screenDataObj;

                    JSONObject reportData = screenData.optJSONObject("report_a_problem");
                    if (reportData == null) return;

                    // optString returns an empty string for a missing title, so the dialog then
                    // shows a blank title.
                    String title = reportData.optString("title");
                    final JSONArray emailOptions = reportData.optJSONArray("email_options");
                    // This check comes before the dialog is created, so a missing email_options
                    // array shows no dialog at all.
                    if (emailOptions == null) return;

                    //Show alert dialog
                    final Dialog dialog  = activity.createReportDialog();
                    dialog.show();

                    //Load title
                    TextView titleView = dialog.findViewById(ViewIds.reportTitle);
                    titleView.setText(title);

                    //Add events to dismiss button
                    TextView dismissButton = dialog.findViewById(ViewIds.dismissButton);
                    dismissButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.dismissDialog();
                        }
                    });

                    //Add email option buttons
                    RadioGroup emailOptionsGroup = dialog.findViewById(ViewIds.emailOptions);
                    for (int i = 0; i < emailOptions.length(); i++) {
                        // Entries that are not objects are skipped and get no radio button.
                        JSONObject option = emailOptions.optJSONObject(i);
                        if (option == null) continue;

                        //Load and configure radio button
                        RadioButton button = AppUtils.createRadioButton(activity);
                        button.setText(option.optString("title"));

                        //Add email event
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                //Confirm recipient
                                String recipient = option.optString("recipient").isEmpty() ? GardafenSdk.baseHelper.getSupportEmail() : option.optString("recipient");

                                //Confirm subject line
                                String subject = option.optString("subject").isEmpty() ? GardafenSdk.baseHelper.getLocalizedString("Report a Problem") : option.optString("subject");

                                //Load body text
                                String body = option.optString("body");

                                //Build intent
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                                activity.startActivity(Intent.createChooser(intent, GardafenSdk.baseHelper.getLocalizedString("Send email...")));

                                //Dismiss alert
                                activity.dismissDialog();
                            }
                        });

                        //Add button
                        emailOptionsGroup.addView(button);
                    }
                }
            });
        }
    }
}
