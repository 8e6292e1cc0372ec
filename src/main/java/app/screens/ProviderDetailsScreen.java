/*
 * Shows a read-only summary of one provider. bindScreen reads selectedData from screen_data and
 * converts it with ProviderSearchScreen.toProviderData. It writes name, specialty, phone, fax and
 * primary status into the screen's field definitions before the base bind builds the views. After
 * the base bind it disables the primary checkbox view.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.ProviderData;
import com.gardafen.members.sdk.views.CheckboxGroupView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import screens.ScreenController;

public final class ProviderDetailsScreen extends ScreenController {

	private JSONObject selectedData;
	private FormField primaryCheckboxField;

	@Override
	public void bindScreen(FormScreen screen) {
		
		// Whenever screen_data is a JSONObject, the bound form's action receives the whole object
		// as its data, if that action exists.
		Object screenData	=	screen.data.get("screen_data");
		if(screenData != null && screenData instanceof JSONObject){
			JSONObject jsonObject	=	(JSONObject)screenData;
			selectedData			=	jsonObject.optJSONObject("selectedData");
			if(this.formScreen.action != null){
				this.formScreen.action.data	=	jsonObject;
			}
		}
		
		// All field edits happen before super.bindScreen, so the base bind receives the already
		// updated fields.
		if(selectedData != null){
			List<FormField>fields			=	screen.fields;
			ProviderData providerData		=	ProviderSearchScreen.toProviderData(activity, selectedData);
			FormField field					=	FormField.getFieldByName(fields, "doctor_name");
			if(field != null){
				field.text					=	providerData.fullName;
			}
			field                           =   FormField.getFieldByName(fields, "doctor_specialty");
            if(field != null) {
                // An empty specialty shows the localized "None" text instead of a blank.
                if (providerData.speciality.isEmpty()) {
                    field.text                  =   GardafenSdk.baseHelper.getLocalizedString("None");
                } else {
                    field.text                  =   providerData.speciality;
                }
            }
			field							=	FormField.getFieldByName(fields, "doctor_phone_button");
			if(field != null){
				String text;
				// The extension is appended after " +". For example, number "555-0100" with
				// extension "12" gives the title "555-0100 +12". The action value always gets the
				// bare number.
				if(providerData.extensionPhoneNumber.isEmpty()){
					text			=	providerData.formattedPhoneNumber;
				}else{
					text			=	providerData.formattedPhoneNumber +" +" + providerData.extensionPhoneNumber;
				}
				field.title		=	text;
				if(field.action != null){
					field.action.value = providerData.formattedPhoneNumber;
				}
			}
			// Only the first fax field present on the screen is filled in
			for (FormField faxField : new ArrayList<FormField>(){{
				add(FormField.getFieldByName(fields, "doctor_fax_button"));
				add(FormField.getFieldByName(fields, "doctor_fax_label"));
			}}){
				if(faxField != null){
					// With no fax number, the field gets the TDFieldOptionIgnore param instead of
					// a title.
					if(!providerData.formattedFaxNumber.isEmpty()){
						String text;
						if(providerData.extensionFaxNumber.isEmpty()){
							text	=	providerData.formattedFaxNumber;
						}else{
							text	=	providerData.formattedFaxNumber +" +" + providerData.extensionFaxNumber;
						}
						faxField.title	=	text;
					}else{
						faxField.params.add("TDFieldOptionIgnore");
					}
					break;
				}
			}
			
			primaryCheckboxField			=	FormField.getFieldByName(fields, "makePrimaryCheckbox");
			// The first option of the checkbox mirrors isPrimary. The size check skips fields with
			// no options.
			if(primaryCheckboxField != null && primaryCheckboxField.options.size() > 0){
				primaryCheckboxField.options.get(0).selected	=	providerData.isPrimary;
			}
		}
		// The checkbox view is read only after the base bind, which is when field.view is looked
		// up.
		super.bindScreen(screen);
		// The makePrimaryCheckbox view must be a CheckboxGroupView, or this cast throws
		// ClassCastException.
		if(primaryCheckboxField != null && primaryCheckboxField.view != null){
			((CheckboxGroupView)primaryCheckboxField.view).getCheckbox().setEnabled(false);
		}
	}
}
