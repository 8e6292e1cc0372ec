/*
 * Turns the "consultations" array inside the screen's "screen_data" object into list rows.
 * getDataArray locates the array, and populateItems hands dataArray to loadConsultations, which
 * runs each JSON object through parseConsultation to build a ConsultationItem. populateItems then
 * makes one ListItem per item, with the localized specialty as title, the styled diagnosis text as
 * subtitle, the formatted date as right label and the raw JSON attached. Both the parsed list and
 * the rows are cleared and rebuilt on each populateItems call.
 */
package app.screens;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.ConsultationItem;
import com.gardafen.members.sdk.data.FieldAction;

import app.ui.FontProvider;
import app.ui.AppUtils;
import app.ui.TypefaceSpan;
import form.Colors;
import messages.ListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationListScreen
    extends BaseListScreen
{
    /**
     * Holds the items parsed by the latest loadConsultations call; it is cleared at the start of
     * each load, so it never mixes old and new data.
     */
    private ArrayList<ConsultationItem> consultations = new ArrayList<>();

    /**
     * Parse the consultation data
     *
     * @param data a json object containing an individual consultation
     * @return an object containing consultation data
     */
    public static ConsultationItem parseConsultation (Context context, JSONObject data)
    {
        final ConsultationItem consultation = new ConsultationItem();
        consultation.rawData = data;

        // The specialty is localized for display, while doctorsSpecialty below keeps the raw API
        // string.
        consultation.specialtyName = GardafenSdk.baseHelper.getLocalizedString(
            data.optString("specialty_name")
        );
        consultation.hasExcuse = data.optBoolean("excuse_note_present");

        // optString gives "" for a missing key, so the diagnosis text may start out empty.
        final String diagnosis = data.optString("diagnosis_name");
        consultation.diagnosis.append(
            diagnosis
        );

        if (consultation.hasExcuse) {
            // The line break goes in only after real diagnosis text, so a consultation with only
            // an excuse note starts directly with the note.
            if (!diagnosis.isEmpty()) {
                consultation.diagnosis.append("\n");
            }
            // Highlight the excuse note text in bold accent color
            int start = consultation.diagnosis.length();
            // start is taken before the note is appended, so both spans cover only the note; with
            // diagnosis "Flu", the text is "Flu\n", start is 4 and the spans run from 4 to the
            // end. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the styling.
            consultation.diagnosis.append(GardafenSdk.baseHelper.getLocalizedString("Authorized Excuse Note Available"));
            consultation.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(Colors.accent)), start, consultation.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            consultation.diagnosis.setSpan(new TypefaceSpan(FontProvider.get().inBold().getTypeface()), start, consultation.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Missing name parts become "", so a member with no first name gets a leading space.
        consultation.patientName =
            data.optString("member_first_name") + " " + data.optString("member_last_name");
        consultation.doctorsSpecialty = data.optString("specialty_name");

        consultation.doctorsName =
            (data.optString("provider_first_name") + " " + data.optString("provider_last_name"));

        consultation.formattedDate = AppUtils.formatDate(
            data.optString("time_zone"),
            data.optString("request_date")
        );

        JSONArray prescriptions = data.optJSONArray("prescriptions");

        // A null or empty array leaves rxPrescribed at the value the new ConsultationItem starts
        // with.
        if (prescriptions != null && prescriptions.length() > 0) {
            for (int i=0; i<prescriptions.length(); i++) {

                String medicationName = prescriptions.optString(i);
                if (!medicationName.isEmpty()) {
                    // Blank entries are skipped and each later entry gets a new line, so ["A", "",
                    // "B"] gives "- A\n- B".
                    if (!consultation.rxPrescribed.isEmpty()) {
                        consultation.rxPrescribed += "\n";
                    }
                    consultation.rxPrescribed += "- " + medicationName;
                }
            }
        }

        return consultation;
    }

    /**
     * Load the consultation data from the json array for this screen.
     *
     * @param data data for a list of consultations
     */
    private void loadConsultations(JSONArray data) {

        // Clearing before the null check means a null array leaves an empty list instead of stale
        // items.
        consultations.clear();

        if (data == null) {
            return;
        }

        for (int i=0; i<data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            // Array entries that are not JSON objects are skipped.
            if (item != null) {
                consultations.add(
                    parseConsultation(activity, item)
                );
            }
        }
    }

    /**
     * @return an array of json objects containing consultation data
     */
    @Override
    public JSONArray getDataArray()
    {
        JSONArray consultations = null;

        // Returns null when "screen_data" is absent, is not a JSONObject, or has no
        // "consultations" array.
        if (formScreen.data.containsKey("screen_data")) {
            final Object data = formScreen.data.get("screen_data");
            if (data instanceof JSONObject) {
                consultations = ((JSONObject)data).optJSONArray("consultations");
            }
        }

        return consultations;
    }

    /**
     * @return the title of this screen
     */
    @Override
    public String getScreenTitle(final boolean localize)
    {
        final String title;

        // The "ConsultationList" screen shows its configured title as it is and ignores the
        // localize flag; every other screen name defers to the base class.
        if (this.formScreen.name.equals("ConsultationList")) {
            title = this.formScreen.title;
        } else {
            title = super.getScreenTitle(localize);
        }

        return title;
    }

    /**
     * Opens the consultation members screen
     */
    @Override
    public void openMembersScreen()
    {
        // Builds a screen action aimed at "ConsultationMembers" and routes it through the normal
        // action handling with no source field.
        final FieldAction action = new FieldAction();
        action.type = "screen";
        action.value = "ConsultationMembers";
        this.handleAction(action, null);
    }


    /**
     * Creates the list items from the consultation data
     */
    @Override
    public void populateItems()
    {
        // Parses dataArray again on every call, so the rows always match the current data.
        loadConsultations(dataArray);
        listItems.clear();
        for (ConsultationItem item : consultations) {
            final ListItem listItem = new ListItem(
                item.specialtyName,
                item.diagnosis,
                item.rawData,
                this
            );
            listItem.rightLabel = item.formattedDate;
            listItems.add(listItem);
        }
    }

    /**
     * This method should return the header text for list views
     * @return a string describing the header text of the list
     */
    @Override
    public String getHeaderText()
    {
        return GardafenSdk.baseHelper.getLocalizedString("Speak to a Doctor");
    }

}
