package app.screens;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.TdFormField;

import api.ApiRequest;
import screens.ScreenController;

/**
 * This class implements app specific schedule date screen behavior
 */
public final class ScheduleDateScreen
    extends ScreenController
{
    /**
     * This is overridden for the purpose of toggling the date picker
     *
     * @param screen the screen to display
     */
    @Override
    public void onScreenBound(final FormScreen screen)
    {
        super.onScreenBound(screen);

        FormField field = FormField.getFieldByName(screen.fields, "request_date");
        if (field != null && field.view != null) {
            // Only a request_date input marked as a date picker is used. Otherwise the screen
            // keeps its default behavior.
            if (field.view instanceof TdFormField && field.params.contains("TDFieldOptionDatePicker")) {
                datePicker = (TdFormField) field.view;
            }
        }

        if(datePicker == null) return;

        FormField hiddenField = FormField.getFieldByName(screen.hiddenFields, "schedule_delay");
        if(hiddenField != null) {
            final String delay = hiddenField.text;
            try {
                // Unparseable schedule_delay text keeps the picker's default interval, but the
                // picker is reset either way.
                datePicker.setTimeInterval(Float.parseFloat(delay));
            } catch (Exception e) {
                //if we can't parse the param then use the default behavior
            }
            datePicker.resetDatePicker();
        }
    }

    /**
     * @return a form request ready to submit to the server
     */
    @Override
    public ApiRequest buildFormData()
    {
        final ApiRequest request = super.buildFormData();
        if(datePicker == null) return request;

        String mode = "SCH";
        // Mode is OND only when the picker shows exactly "As soon as possible", and SCH otherwise.
        if(datePicker.getText().equals("As soon as possible")) {
            mode = "OND";
        }
        request.params.put("mode", mode);

        if (request.params.containsKey("request_date")) {
            // request_date is copied to request_dt, and the original key is kept too.
            request.params.put("request_dt", request.params.get("request_date"));
        }

        return request;
    }

    private TdFormField datePicker;
}
