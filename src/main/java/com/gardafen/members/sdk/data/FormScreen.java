/*
 * Parses a screen definition, with its field lists, dialogs and child screens, and makes a
 * ScreenController for a served screen by name. loadScreenByName looks the definition up on
 * GardafenSdk.eventBus and builds the controller that osController names through
 * MainActivity.screenFactory; loadScreenByIdentifier goes on to hand over the request, the last
 * answer and the action's data. values is the shared JSON-to-map step that fields also use.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import screens.ScreenController;

/**
 * A screen as the server defines it. osController names the ScreenController that shows it.
 */
public class FormScreen {
	public String name;
	public String title = "";
	public String osController;
	public String barColor = "";
	public int progress;
	public List<String> params = new ArrayList<>();
	public HashMap<String, Object> data = new HashMap<>();
	public FieldAction action;
	public List<FormField> fields = new ArrayList<>();
	public List<FormField> hiddenFields = new ArrayList<>();
	public List<FormField> footerFields = new ArrayList<>();
	/** What the opener of this screen hands in to receive its result (a ModalDelegate, a callback, ...). */
	public Object modalDelegate;
	/** The screen's named dialogs. */
	public List<FieldStatus> dialogs = new ArrayList<>();
	/** Screens whose fields this screen shows inside it, e.g. a video visit's content. */
	public List<FormScreen> childScreens = new ArrayList<>();

	public FormScreen() {
	}

	public FormScreen(JSONObject json) {
		name = json.optString("name", null);
		title = json.optString("title");
		// A screen without osController is shown by the plain ScreenController.
		osController = json.optString("osController", "ScreenController");
		barColor = json.optString("barColor");
		progress = json.optInt("progress");
		params = FieldAction.strings(json.optJSONArray("params"));
		data = values(json.optJSONObject("data"));
		JSONObject actionJson = json.optJSONObject("action");
		action = actionJson == null ? null : new FieldAction(actionJson);
		// All three lists point back to this screen, and the footer list is what
		// FormField.isFooter checks.
		fields = FormField.list(json.optJSONArray("fields"), this);
		hiddenFields = FormField.list(json.optJSONArray("hiddenFields"), this);
		footerFields = FormField.list(json.optJSONArray("footerFields"), this);
		org.json.JSONArray dialogJson = json.optJSONArray("dialogs");
		for (int i = 0; dialogJson != null && i < dialogJson.length(); i++) {
			dialogs.add(new FieldStatus(dialogJson.optJSONObject(i), this));
		}
		org.json.JSONArray childJson = json.optJSONArray("childScreens");
		for (int i = 0; childJson != null && i < childJson.length(); i++) {
			// Each child is parsed on its own, recursively, and holds no link back to this screen.
			childScreens.add(new FormScreen(childJson.optJSONObject(i)));
		}
	}

	/**
	 * The top level of a JSON object as a map; nested objects and arrays stay JSON.
	 */
	static HashMap<String, Object> values(JSONObject json) {
		// A null object gives an empty map; e.g. {"a":1,"b":{"c":2}} maps a to 1 and b to its
		// JSONObject.
		HashMap<String, Object> map = new HashMap<>();
		if (json != null) {
			// Iterates keys so each top-level value keeps its JSON type.
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String key = it.next();
				map.put(key, json.opt(key));
			}
		}
		return map;
	}

	/**
	 * The controller for the served screen of this name, ready to be shown; null when the server
	 * defines no such screen.
	 */
	public static ScreenController loadScreenByName(Context context, String name) {
		FormScreen screen = GardafenSdk.eventBus.getScreenByName(name);
		if (screen == null) {
			return null;
		}
		ScreenController controller = MainActivity.screenFactory.create(screen.osController);
		// Pairs the new controller with the definition it is to show.
		controller.formScreen = screen;
		return controller;
	}

	/**
	 * The controller for the served screen of this identifier (its name), carrying what the opener
	 * hands on: the request to continue, the last answer, and the action's data as the screen's
	 * selected data. Null when the server defines no such screen.
	 */
	public static ScreenController loadScreenByIdentifier(Context context, String identifier, api.ApiRequest request,
			api.ResponseEvent session, JSONObject data) {
		// A null identifier or an unknown screen both give null.
		ScreenController controller = identifier == null ? null : loadScreenByName(context, identifier);
		if (controller != null) {
			controller.request = request;
			controller.session = session;
			try {
				// A JSONException is only logged; the controller still returns with its request
				// and session set.
				controller.selectedData.putAll(app.ui.JsonMapper.toMap(data));
			} catch (org.json.JSONException e) {
				app.ui.TdLog.logError(controller, "loadScreenByIdentifier data: " + e.getMessage());
			}
		}
		return controller;
	}
}
