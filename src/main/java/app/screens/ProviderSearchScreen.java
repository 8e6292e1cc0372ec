/*
 * Turns a served provider relation into ProviderData and keeps the member's chosen relation. The
 * relation sits in a static field, so it outlives any one instance of the screen. Every bind
 * writes it into screen_data.selectedData for the screens opened from here. selectProvider and
 * applyProvider replace it and bind again, so the screen data updates at once.
 */
package app.screens;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.ProviderData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import screens.ScreenController;

/**
 * The member's provider search: the chosen provider is kept as the screen's
 * screen_data.selectedData, which the details and edit screens are opened with.
 */
public class ProviderSearchScreen extends ScreenController {
	/** The member's chosen provider (a served provider relation), null until one is chosen. */
	private static JSONObject chosenProvider;

	/**
	 * The provider of a served provider relation: {"member_provider_relation_id", "pcp_flg",
	 * "provider": {"provider_id", "first_nm", "last_nm", "provider_specialties": [{"provider_specialty_id",
	 * "specialty_name"}], "party_phone_faxes": [{"party_phone_fax_id", "phone_fax_type_cd", "area_code",
	 * "phone_number", "extension"}]}}. The last speciality is the one shown.
	 */
	public static ProviderData toProviderData(MainActivity activity, JSONObject selectedData) {
		ProviderData data = new ProviderData();
		// A null input becomes an empty object, so every lookup below falls back to the opt
		// defaults instead of throwing.
		JSONObject relation = selectedData == null ? new JSONObject() : selectedData;
		JSONObject provider = relation.optJSONObject("provider") == null ? new JSONObject() : relation.optJSONObject("provider");
		data.memberProviderRelationId = relation.opt("member_provider_relation_id");
		// Only the exact string "Y" marks the primary provider, and any other value or a missing
		// flag gives false.
		data.isPrimary = "Y".equals(relation.optString("pcp_flg"));
		data.providerId = provider.opt("provider_id");
		data.firstName = provider.optString("first_nm");
		data.lastName = provider.optString("last_nm");
		// trim drops the space when one part is empty, and two missing names give "".
		data.fullName = (data.firstName + " " + data.lastName).trim();
		JSONArray specialties = provider.optJSONArray("provider_specialties");
		// The list keeps every specialty, with a null name where specialty_name is missing. The
		// single fields are overwritten on each pass.
		for (int i = 0; specialties != null && i < specialties.length(); i++) {
			JSONObject specialty = specialties.optJSONObject(i);
			if (specialty != null) {
				data.specialities.add(new ProviderData.Speciality(specialty.optString("specialty_name", null)));
				data.speciality = specialty.optString("specialty_name");
				data.primarySpecialityID = specialty.opt("provider_specialty_id");
			}
		}
		JSONArray phoneFaxes = provider.optJSONArray("party_phone_faxes");
		for (int i = 0; phoneFaxes != null && i < phoneFaxes.length(); i++) {
			JSONObject entry = phoneFaxes.optJSONObject(i);
			if (entry == null) {
				continue;
			}
			String area = entry.optString("area_code");
			// For example, area "555" and number "1234567" give "(555) 1234567", while an empty
			// area leaves the bare number.
			String number = area.isEmpty() ? entry.optString("phone_number") : "(" + area + ") " + entry.optString("phone_number");
			// Only PHONEFAXTYPE_WORKFAX counts as a fax, and every other type code fills the phone
			// fields. A later entry of the same kind overwrites an earlier one.
			if (entry.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")) {
				data.formattedFaxNumber = number;
				data.extensionFaxNumber = entry.optString("extension");
				data.faxNumberID = entry.optString("party_phone_fax_id");
			} else {
				data.formattedPhoneNumber = number;
				data.extensionPhoneNumber = entry.optString("extension");
				data.phoneNumberID = entry.optString("party_phone_fax_id");
			}
		}
		return data;
	}

	/** An edit's answer names the provider as saved: it becomes the chosen one. */
	public void selectProvider(JSONObject responseData) {
		// Accepts either a wrapper holding selectedData or the relation itself, and a null
		// response clears the choice.
		JSONObject saved = responseData == null ? null : responseData.optJSONObject("selectedData");
		applyProvider(saved != null ? saved : responseData);
	}

	/** Keeps the provider as the chosen one, shown as screen_data.selectedData whenever this screen shows. */
	public void applyProvider(JSONObject selectedData) {
		chosenProvider = selectedData;
		// Binding again rewrites screen_data at once instead of waiting for the next show.
		onScreenBound(formScreen);
	}

	@Override
	public void onScreenBound(FormScreen screen) {
		super.onScreenBound(screen);
		try {
			// Replaces any screen_data already there. A null chosenProvider leaves selectedData
			// out, because JSONObject.put removes the key on null.
			screen.data.put("screen_data", new JSONObject().put("selectedData", chosenProvider));
		} catch (JSONException e) {
			showError(e.getMessage());
		}
	}
}
