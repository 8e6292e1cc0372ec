package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.TdFormField;
import com.gardafen.members.sdk.views.PhotoPickerFieldView;

import java.util.ArrayList;

import api.ApiRequest;
import app.ui.AppUtils;
import messages.ListItem;
import org.json.JSONArray;
import org.json.JSONObject;

import screens.ScreenController;

/**
 * This class implements app specific pcp screen behavior
 */
public final class PcpScreen
    extends ScreenController
    implements FormActions.ActionHandler
{
    /**
     * Populates the fields for the selected provider
     *
     * @param selection the current item
     */
    @Override
    public void populateProviderFields(final ListItem selection)
    {
        // The fields on this screen are named after the api fields of the selected provider.
        final TdFormField provider_first_name = (TdFormField) fieldViews.get("pcp.first_nm");
        final TdFormField provider_last_name = (TdFormField) fieldViews.get("pcp.last_nm");
        // Slot 0 of phone_faxes holds the work phone and slot 1 the work fax, the same order
        // buildFormData uses for the type codes.
        final TdFormField provider_phone = (TdFormField) fieldViews.get("pcp.phone_faxes.0.phone_number");
        final TdFormField provider_phone_extension = (TdFormField) fieldViews.get("pcp.phone_faxes.0.phone_extension");
        final TdFormField provider_fax = (TdFormField) fieldViews.get("pcp.phone_faxes.1.phone_number");
        final TdFormField provider_fax_extension = (TdFormField) fieldViews.get("pcp.phone_faxes.1.fax_extension");

        // The names are relative to the pcp object
        if (provider_first_name != null) {
            // Each view is optional, and a field missing from the screen is skipped rather than
            // failing the rest.
            provider_first_name.setTextValue(
                selection.rawData.optJSONObject("provider").optString("first_nm")
            );
        }
        if (provider_last_name != null) {
            provider_last_name.setTextValue(
                selection.rawData.optJSONObject("provider").optString("last_nm")
            );
        }

        // The API returns an array of phone numbers and faxes which is mapped
        // onto the phone and fax fields by their type.
        JSONArray phone_faxes = selection.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");
        if (phone_faxes != null) {
            JSONObject data;
            String item_type;
            // Entries are matched by type code, not position, so the API order does not matter. A
            // later entry of the same type overwrites an earlier one.
            for (int i=0; i<phone_faxes.length(); i++) {

                data = phone_faxes.optJSONObject(i);
                if (data != null) {

                    item_type = data.optString("phone_fax_type_cd");

                    // Area 555 and 1234567 give "(555) 123-4567". A phone_number shorter than
                    // three characters is taken as it is.
                    final String area_code = data.optString("area_code");
                    final String phone = data.optString("phone_number");
                    final String formatted_phone = phone.length() < 3 ? phone :
                        "(" + area_code + ") " + phone.substring(0, 3) + "-" + phone.substring(3);

                    final String ext = data.optString("extension");

                    if (item_type.equals("PHONEFAXTYPE_WORK")) {

                        if (provider_phone != null) {
                            provider_phone.setTextValue(formatted_phone);
                        }
                        // An empty extension leaves whatever the field already shows instead of
                        // clearing it.
                        if (provider_phone_extension != null && ext != null && !ext.isEmpty()) {
                            provider_phone_extension.setTextValue(ext);
                        }

                    } else if (item_type.equals("PHONEFAXTYPE_WORKFAX")) {

                        if (provider_fax != null) {
                            provider_fax.setTextValue(formatted_phone);
                        }
                        if (provider_fax_extension != null && ext != null && !ext.isEmpty()) {
                            provider_fax_extension.setTextValue(ext);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires at least one image for dermatology visits by phone.
     *
     * @param field the field that triggered the validation
     * @return true if the form validates, false otherwise
     */
    @Override
    public boolean validateRequiredFields(FormField field)
    {
        // Take the photos from the attached images control, so removed photos no longer count
        if (attachedImages != null) {
            photos = attachedImages.getPhotosArray();
        }

        if (request.params.containsKey("specialty_name")) {
            if (request.params.get("specialty_name").equals("Dermatology")) {
                // The method check ignores case, but the specialty name must match exactly.
                if (request.params.containsKey("communication_method") && ((String)request.params.get("communication_method")).toLowerCase().equals("phone")) {
                    if (photos.size() < 1) {
                        String warning = GardafenSdk.baseHelper.getLocalizedString("At least 1 image is required for this type of visit");
                        // With the voice assistant on, the warning gets a one-of-one count prefix.
                        if(GardafenSdk.isVoiceAssistantEnabled())
                            warning = GardafenSdk.baseHelper.getLocalizedString("1 of 1: %s", warning);
                        showError(warning);
                        return false;
                    }
                }
            }
        }
        // Reached only when the photo rule passes, so the base checks still run for every other
        // case.
        return super.validateRequiredFields(field);
    }


    @Override
    public void handleAction(final FieldAction action, final FormField field)
    {
        // Only the screen's own action on ConsultationBhContact is rerouted. Every other action
        // goes straight to the base handler.
        if (action == this.formScreen.action && this.formScreen.name.equals("ConsultationBhContact")) {
            // When present, provider_can_prescribe must be a Boolean, or the cast throws.
            if (
                request.params.containsKey("provider_can_prescribe")
                && !(Boolean)request.params.get("provider_can_prescribe")
            ) {

                // Run the action of the target screen directly instead of showing it
                final FormScreen targetScreen = GardafenSdk.eventBus.getScreenByName(
                    action.value
                );

                // A new action carries over only type, value and needsValidation from the target's
                // action, leaving the target's own object untouched.
                final FieldAction actionCopy = new FieldAction();
                if (targetScreen != null && targetScreen.action != null) {
                    actionCopy.type = targetScreen.action.type;
                    actionCopy.value = targetScreen.action.value;
                    actionCopy.needsValidation = targetScreen.action.needsValidation;
                    super.handleAction(actionCopy, field);

                } else {
                    // Without a target screen or target action, the original action runs
                    // unchanged.
                    super.handleAction(action, field);
                }

            } else {
                super.handleAction(action, field);
            }
        } else {
            super.handleAction(action, field);
        }
    }



    /**
     * Looks up the attached images control of the screen.
     *
     * @param screen the screen to display
     */
    @Override
    public void onScreenBound(final FormScreen screen)
    {
        super.onScreenBound(screen);

        // Only a photo picker is kept. Any other view type leaves attachedImages as it was.
        FormField field = FormField.getFieldByName(this.formScreen.fields, "attached_images" );
        if (field != null && field.view instanceof PhotoPickerFieldView) {
            this.attachedImages = (PhotoPickerFieldView) field.view;
        }
    }

    /**
     * Sets the flag for sending the report to the pcp and normalizes the
     * pcp phone and fax fields.
     *
     * @return the request to be submitted to api
     */
    @Override
    public ApiRequest buildFormData()
    {
        ApiRequest formRequest = super.buildFormData();

        Boolean providerSelected = true;

        // A missing or empty provider id counts as no provider selected.
        if (!formRequest.params.containsKey("pcp.provider_id") || formRequest.params.get("pcp.provider_id").toString().isEmpty()) {
            providerSelected = false;
        }

        if (providerSelected) {
            formRequest.params.put("send_ccr_to_pcp_flg", "Y");
        } else {
            formRequest.params.put("send_ccr_to_pcp_flg", "N");

            // With no provider and no entered type codes, the codes are filled so slot 0 is the
            // work phone and slot 1 the work fax.
            if (!formRequest.params.containsKey( "pcp.phone_faxes.0.phone_fax_type_cd" )) {
                formRequest.params.put( "pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK" );
                formRequest.params.put( "pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX" );
            }
        }

        // Array data needs to be normalized from 2 two point fields to an array of fields
        formRequest = AppUtils.normalizeRequest(formRequest, "pcp.phone_faxes.0.");
        // Each slot prefix is normalized separately, slot 0 first.
        formRequest = AppUtils.normalizeRequest(formRequest, "pcp.phone_faxes.1.");

        return formRequest;
    }


    /**
     * Set in onScreenBound and stays null when the screen has no photo picker.
     */
    private PhotoPickerFieldView attachedImages;
    /**
     * Starts empty so the photo count check never sees null.
     */
    private ArrayList<AttachmentData> photos = new ArrayList<>();
}
