/*
 * Customizes an appointment-request form screen on top of the shared ScreenController. When the
 * screen loads, it presets the communication_method options from the request's phone_only flag,
 * and locks the field to PHONE when that flag is true. Validation requires the date-time pickers
 * under requested_dates. to hold three distinct text values, and on success it moves straight on
 * to the next screen. When the form data is built, a chosen communication method is copied into
 * two delivery parameters.
 */
package app.screens;

import java.util.HashSet;
import java.util.Set;

import api.ApiRequest;
import api.ResponseEvent;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.views.DateTimePickerView;
import com.gardafen.members.sdk.views.TdFormField;

import screens.ScreenController;

public final class AppointmentTimesController extends ScreenController
{
    /**
     * Holds the resolved error text once it is set, so later calls skip the lookup; the empty
     * string means it is not resolved yet.
     */
    private String alternativeTimeErrorText = ""; // cached error text

    /**
     * Prefers the screen's alternative_time_error_text data entry when it is non-blank, and
     * otherwise a localized default. With the voice assistant on, each call wraps the cached text
     * in a localized "1 of 1: %s" pattern, while the cache keeps the bare text.
     */
    private String getAlternativeTimeErrorText() {
        if (alternativeTimeErrorText.isEmpty() && formScreen.data.containsKey("alternative_time_error_text")) {
            if (!formScreen.data.get("alternative_time_error_text").toString().isEmpty()) {
                alternativeTimeErrorText = (String)formScreen.data.get("alternative_time_error_text");
            }
        }
        if (alternativeTimeErrorText.isEmpty()) {
            alternativeTimeErrorText = GardafenSdk.baseHelper.getLocalizedString("Selected appointment times must be unique");
        }
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            return GardafenSdk.baseHelper.getLocalizedString("1 of 1: %s", alternativeTimeErrorText);
        }
        return alternativeTimeErrorText;
    }

    @Override
    public boolean isFormValid()
    {
        boolean valid = super.isFormValid();
        if (valid) {
            Set<String> selectedTimes = new HashSet<>();
            for (FormField field : formScreen.fields) {
                // Only fields whose name contains "requested_dates." and whose view is a
                // DateTimePickerView count, and a picker whose value is not a String adds nothing.
                if ((field.name.contains("requested_dates." )) && fieldViews.containsKey(field.name) && fieldViews.get(field.name) instanceof DateTimePickerView) {
                    DateTimePickerView picker = (DateTimePickerView)fieldViews.get(field.name);
                    if (picker.getFieldValue() instanceof String)
                        selectedTimes.add((String)picker.getFieldValue());
                }
            }
            // The set drops duplicates, so pickers holding "09:00", "09:00" and "14:00" give size
            // 2 and fail; fewer than three filled pickers fail as well.
            if (selectedTimes.size() == 3) {
                // Navigation happens here, inside validation, before true is returned to the
                // caller.
                proceedToNextScreen();
            } else {
                showError(getAlternativeTimeErrorText());
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public void onResponse(ResponseEvent responseEvent)
    {
        // Any screen queued on the navigator is dropped before the base class handles the
        // response.
        if (activity.navigator.hasPendingScreen()) {
            activity.navigator.clearPendingScreen();
        }
        super.onResponse(responseEvent);
    }

    @Override
    public void onScreenLoaded(FormScreen screen)
    {
        for (FormField field : screen.fields) {
            if (field.name.equals("communication_method")) {

                // The lock flag is removed first, so a lock left from an earlier load does not
                // stay when phone_only is now absent or false.
                if (field.params != null && field.params.contains("TDFieldOptionLocked")) {
                    field.params.remove("TDFieldOptionLocked");
                }

                // phone only: select PHONE and lock the field
                // otherwise: select VIDEO
                if (request.params.containsKey("phone_only") && request.params.get("phone_only") instanceof Boolean && (boolean)request.params.get("phone_only")) {
                    // Options are matched by name ignoring case; options named neither VIDEO nor
                    // PHONE keep their selected state.
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = false;
                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = true;
                        }
                    }
                    field.params.add("TDFieldOptionLocked");
                } else {
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = true;
                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = false;
                        }
                    }
                }

             }
        }
        super.onScreenLoaded(screen);
        // This second pass runs after the base load and removes the down arrow from the view of a
        // locked communication_method field.
        for (FormField field : screen.fields) {
            if (field.name.equals("communication_method") && field.params.contains("TDFieldOptionLocked")) {
                ((TdFormField)field.view).removeDownArrow();
            }
        }
    }

    @Override
    public void onFieldClicked(FormField field)
    {
        // date-time pickers are only handled by the base class when they have a selection
        if (!field.type.equals("formDateTimePicker")) {
            super.onFieldClicked(field);
        } else if (((DateTimePickerView) field.view).hasSelection()) {
            super.onFieldClicked(field);
        }
    }

    @Override
    public ApiRequest buildFormData()
    {
        final ApiRequest request = super.buildFormData();
        // Runs only when communication_method has a non-empty value; for example "PHONE" adds
        // mode_of_delivery "Scheduled" and method_of_delivery "PHONE" next to the original key.
        if (request.params.containsKey("communication_method") && !request.params.get("communication_method").toString().isEmpty()) {
             request.params.put("mode_of_delivery", "Scheduled");
             request.params.put("method_of_delivery", request.params.get("communication_method").toString());
        }
        return request;
    }
}
