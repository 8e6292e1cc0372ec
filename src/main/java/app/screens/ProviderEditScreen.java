/*
 * Pre-fills a provider edit form from the provider passed in screen_data and sends changes back.
 * bindScreen stores selectedData and providerData and copies names, specialty, phone, fax and
 * primary flag into the fields. onActivityEvent and buildFormData add provider and record ids to
 * outgoing requests. onResponse passes the outcome to the first ProviderSearchScreen found in the
 * navigator stack.
 */
package app.screens;

import api.ApiRequest;
import api.ResponseEvent;

import events.ActivityKey;
import events.ActivityType;

import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.ProviderData;

import java.util.HashMap;

import org.json.JSONObject;

import screens.ScreenController;

public final class ProviderEditScreen extends ScreenController {

	private JSONObject selectedData;
	private ProviderData providerData;
	
	/**
	 * After the base handling, adds provider_id and member_provider_relation_id to the base
	 * request's params. This happens only once a provider has been bound.
	 */
	@Override
	public void onActivityEvent(ActivityType type, HashMap<ActivityKey, Object> params) {
		super.onActivityEvent(type, params);
		if(providerData != null){
			request.params.put("provider_id", providerData.providerId);
			request.params.put("member_provider_relation_id", providerData.memberProviderRelationId);
		}
	}

	@Override
	public void onResponse(ResponseEvent responseEvent) {
		super.onResponse(responseEvent);
		// Only the first ProviderSearchScreen in the stack is handled, because of the break. If
		// none is found, only the base response handling applies.
		for (final ScreenController screenController : navigator.screens) {
			if(screenController instanceof ProviderSearchScreen){
				ProviderSearchScreen providerSearchScreen	=	(ProviderSearchScreen)screenController;
				// For a path containing "edit", the response JSON becomes the selected provider
				// and that search screen is reopened after 100 ms. Any other path reapplies the
				// stored selectedData.
				if(responseEvent.getPath() != null && responseEvent.getPath().contains("edit")){
					providerSearchScreen.selectProvider(responseEvent.json);
					activity.getHandler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							activity.navigator.openScreen(true, false, screenController.formScreen.name);
						}
					}, 100);
					
				}else{
					providerSearchScreen.applyProvider(selectedData);
				}
				break;
			}
		}
	}
	
	@Override
	public void bindScreen(FormScreen screen) {
		Object screenData	=	screen.data.get("screen_data");
		if(screenData != null && screenData instanceof JSONObject){
			JSONObject jsonObject	=	(JSONObject)screenData;
			selectedData			=	jsonObject.optJSONObject("selectedData");
			providerData			=	ProviderSearchScreen.toProviderData(activity, selectedData);
			FormField field			=	FormField.getFieldByName(screen.fields, "first_nm");
			if(field != null){
				field.text			=	providerData.firstName;
			}
			field			=	FormField.getFieldByName(screen.fields, "last_nm");
			if(field != null){
				field.text			=	providerData.lastName;
			}
			
			// Options are matched against the last specialty in the list, trimmed and
			// case-insensitively. For example, option " Cardiology " against "cardiology" is
			// selected and every other option is cleared. Options whose text is null keep their
			// current state.
			field			=	FormField.getFieldByName(screen.fields, "provider_specialties.0.provider_taxonomy_cd");
			if(field != null && providerData.specialities.size() > 0){
				for (FieldOption option : field.options) {
					String optionName 			= option.text;
					String clinicianSpecialty 	= providerData.specialities.getLast().getSpecialtyName();
                    if (optionName != null && clinicianSpecialty != null) {
                        if (optionName.trim().equalsIgnoreCase(clinicianSpecialty.trim())) {
                            option.selected 	=   true;
                        } else {
                            option.selected 	=   false;
                        }
                    }
				}
			}
			
			// Index 0 of phone_faxes holds the phone number and index 1 the fax, each with its own
			// extension field.
			field			=	FormField.getFieldByName(screen.fields, "phone_faxes.0.phone_number");
			if(field != null){
				field.text			=	providerData.formattedPhoneNumber;
			}
			
			field			=	FormField.getFieldByName(screen.fields, "phone_faxes.1.phone_number");
			if(field != null){
				field.text			=	providerData.formattedFaxNumber;
			}
			
			field			=	FormField.getFieldByName(screen.fields, "phone_faxes.0.extension");
			if(field != null){
				field.text			=	providerData.extensionPhoneNumber;
			}
			
			field			=	FormField.getFieldByName(screen.fields, "phone_faxes.1.extension");
			if(field != null){
				field.text			=	providerData.extensionFaxNumber;
			}
			
			// The first pcp_flg option carries the primary-provider flag.
			field			=	FormField.getFieldByName(screen.fields, "pcp_flg");
			if(field != null && field.options.size() > 0){
				field.options.get(0).selected	=	providerData.isPrimary;
			}
		}
		super.bindScreen(screen);
	}

	@Override
	public ApiRequest buildFormData() {
		ApiRequest apiRequest	=	super.buildFormData();
		// Without a provider bound from screen_data, only the form's own params are sent.
		if(providerData == null){
			return apiRequest;
		}
		// The specialty id is added only when the form sent a taxonomy code and the provider has
		// specialties. It is always primarySpecialityID, not the id of the matched specialty.
		if(apiRequest.params.containsKey("provider_specialties.0.provider_taxonomy_cd")){
			if(providerData.specialities != null && providerData.specialities.size() > 0){
				apiRequest.params.put("provider_specialties.0.provider_specialty_id", providerData.primarySpecialityID);
			}
		}
		if(providerData.phoneNumberID != null && !providerData.phoneNumberID.isEmpty()){
			apiRequest.params.put("phone_faxes.0.party_phone_fax_id", providerData.phoneNumberID);
		}
		// The fax record id is attached only when the form sends a non-empty fax number. The cast
		// assumes that param is a String.
		if(apiRequest.params.get("phone_faxes.1.phone_number") != null && 
				!((String) apiRequest.params.get("phone_faxes.1.phone_number")).isEmpty() && 
				providerData.faxNumberID != null && 
				!providerData.faxNumberID.isEmpty()){
			apiRequest.params.put("phone_faxes.1.party_phone_fax_id", providerData.faxNumberID);
		}
		return apiRequest;
	}
}
