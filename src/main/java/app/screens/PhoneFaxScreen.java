package app.screens;

import android.view.View;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.CheckboxFieldView;

import api.ApiRequest;
import api.ResponseEvent;
import app.ui.AppUtils;
import screens.ScreenController;

/**
 * This class implements app specific phone fax screen behavior
 */
public final class PhoneFaxScreen
    extends ScreenController
{
    /**
     * This is called after a form response has been received
     *
     * @param response the server response
     */
    @Override
    public void onContinue(ResponseEvent response)
    {
        super.onContinue(response);

        // Opens the next screen only after the base continue handling has run.
        activity.navigator.openScreen(true, false, null);
    }

    /**
     * This method alters the form request before submit
     *
     * @return the request to be submitted to api
     */
    @Override
    public ApiRequest buildFormData()
    {
        // Array data needs to be normalized from 2 two point fields to an array of fields
        final ApiRequest formRequest = AppUtils.normalizeRequest(
            AppUtils.normalizeRequest(
                super.buildFormData(),
                "phone_faxes.0."
            ),
            "phone_faxes.1."
        );

        // Remember the original hearing impaired value
        final FormField field = FormField.getFieldByName(formScreen.fields, "hearing_impaired");
        if (field != null) {
            final View view = field.view;
            if (view != null) {
                // hearing_impaired must have a checkbox view, or this cast throws.
                final CheckboxFieldView checkbox = (CheckboxFieldView) view;
                if (checkbox.getFieldValue() != null) {
                    // Stored only when the checkbox reports a value.
                    request.params.put("hearing_impaired_orig", checkbox.getFieldValue());
                }
            }
        }

        return formRequest;
    }
}
