/*
 * Holds the served screen definitions in served order and the current UserData, and reads and
 * writes the stored session records. Screens are kept as raw JSON and turned into a fresh
 * FormScreen on each lookup. The user set here reaches the SDK only when update runs. While
 * AppUtils reports storage disabled, every stored-record method does nothing or returns null.
 */
package form;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AuthDataRecord;
import com.gardafen.members.sdk.data.CredentialsRecord;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.OAuthTokenRecord;
import com.gardafen.members.sdk.data.SsoAuthRecord;
import com.gardafen.members.sdk.data.UserData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;

import app.ui.AppUtils;

/**
 * The app's shared state: the screen definitions that the server serves, the signed-in user and
 * the stored session records.
 */
public class EventBus {
	private final LinkedHashMap<String, JSONObject> screens = new LinkedHashMap<>();
	private UserData userData;

	/**
	 * Keeps the served definitions, by name, in the order served.
	 */
	public void setScreens(JSONArray definitions) {
		// Earlier definitions are dropped, so each call replaces the whole set.
		screens.clear();
		for (int i = 0; i < definitions.length(); i++) {
			JSONObject definition = definitions.optJSONObject(i);
			if (definition != null) {
				// An entry without a name is kept under the empty string. A repeated name replaces
				// the earlier definition but keeps its first position.
				screens.put(definition.optString("name"), definition);
			}
		}
	}

	/**
	 * The name of the first screen served, null before any are.
	 */
	public String firstScreenName() {
		return screens.isEmpty() ? null : screens.keySet().iterator().next();
	}

	/**
	 * A fresh copy of the named screen, so that changes to one shown screen leave the definition
	 * as served.
	 */
	public FormScreen getScreenByName(String name) {
		JSONObject definition = screens.get(name);
		try {
			// The copy goes through the string form of the definition, so no nested object or
			// array is shared with the stored one; an unknown name gives null.
			return definition == null ? null : new FormScreen(new JSONObject(definition.toString()));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	/**
	 * Brings GardafenSdk's current user up to date with the stored one.
	 */
	public void update() {
		// Call this after setUserData: until then the SDK still holds the earlier user.
		GardafenSdk.currentUser = userData;
	}

	public AuthDataRecord getAuthData() {
		return AppUtils.isStorageDisabled() ? null : new Select().from(AuthDataRecord.class).executeSingle();
	}

	public void saveAuthData(JSONObject authData) {
		if (!AppUtils.isStorageDisabled()) {
			AuthDataRecord record = new AuthDataRecord();
			// Each save adds a new row rather than overwriting one.
			record.authData = authData.toString();
			record.save();
		}
	}

	public void clearAuthData() {
		deleteAll(AuthDataRecord.class);
	}

	public SsoAuthRecord getSsoAuth() {
		return AppUtils.isStorageDisabled() ? null : new Select().from(SsoAuthRecord.class).executeSingle();
	}

	public void saveSsoAuth(JSONObject authentication) {
		if (!AppUtils.isStorageDisabled()) {
			SsoAuthRecord record = new SsoAuthRecord();
			record.authentication = authentication.toString();
			record.save();
		}
	}

	public void clearSsoAuth() {
		deleteAll(SsoAuthRecord.class);
	}

	/**
	 * Drops the stored credentials and tokens; the SSO and auth data stay.
	 */
	public void clearStoredSession() {
		deleteAll(CredentialsRecord.class);
		deleteAll(OAuthTokenRecord.class);
	}

	private static void deleteAll(Class<? extends Model> table) {
		if (AppUtils.isStorageDisabled()) {
			return;
		}
		// All rows are loaded first, then deleted one at a time.
		List<Model> rows = new Select().from(table).execute();
		for (Model row : rows) {
			row.delete();
		}
	}
}
