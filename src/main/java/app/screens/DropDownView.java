/*
 * A base for pharmacy picker screens. attach parses screen_data.pharmacies into PharmacyStore
 * objects under pharmacies_list_data once, and places the screen's view in a FrameLayout.
 * loadScreen adds a footer with a title and an action button, and watches the container for size
 * changes. buildRows turns items, which this class does not fill, into tappable TableRows kept
 * above the footer; a tap stores the row and submits its raw data with the screen's action. Failed
 * responses become an ErrorResult with code 500, and its message is shown.
 */
package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import api.ErrorResult;
import api.ResponseEvent;
import events.ActivityKey;
import events.ActivityType;
import form.LayoutIds;
import form.ViewIds;
import messages.PharmacySelection;
import screens.Navigator;
import screens.ScreenController;

/**
 * A list of pharmacies below the screen's fields: a row per store, then a footer whose button runs
 * the screen's footer action (visibleLimit: the rows the list shows at once). A tapped row is
 * submitted with the screen's action. The served stores (screen_data.pharmacies) are parsed into
 * pharmacies_list_data.
 */
public abstract class DropDownView extends ScreenController {
	public ArrayList<PharmacyStore> items = new ArrayList<>();
	public int visibleLimit = 3;
	public View footerView;
	public View rootView;
	public TableRow selectedRow;
	private final ArrayList<TableRow> rows = new ArrayList<>();

	public abstract String getFooterTitle();

	public abstract String getFooterActionTitle();

	public abstract boolean hasMoreItems();

	/** A distance in miles as shown: "1.2" gives "1.2 mi"; text that is no number stays as it is. */
	public static String formatDistance(String distance) {
		try {
			// Locale.US keeps a dot as the decimal separator, and one decimal is kept: "2" gives
			// "2.0 mi", and "2.345" gives "2.3 mi".
			return String.format(Locale.US, "%.1f mi", Double.parseDouble(distance));
		} catch (NumberFormatException e) {
			return distance;
		}
	}

	/**
	 * The served stores become pharmacies_list_data before the screen loads, and its views go into a
	 * frame, so that cards can be laid over them.
	 */
	@Override
	public View attach(MainActivity activity, Navigator navigator) {
		// rootView doubles as the once-only guard, so stores are parsed from formScreen on the
		// first attach only; formScreen must be set by then.
		if (rootView == null) {
			rootView = new FrameLayout(activity);
			parseStores(formScreen);
		}
		View scroll = super.attach(activity, navigator);
		// A view that already has a parent can't be added again without an exception, so the
		// scroll view is added only on the first pass.
		if (scroll.getParent() == null) {
			((FrameLayout) rootView).addView(scroll);
		}
		return rootView;
	}

	/** screen_data.pharmacies, each through the parser registered for PharmacyStore. */
	private static void parseStores(FormScreen screen) {
		Object data = screen.data.get("screen_data");
		JSONArray served = data instanceof org.json.JSONObject ? ((org.json.JSONObject) data).optJSONArray("pharmacies") : null;
		// Without an object screen_data holding a "pharmacies" array, pharmacies_list_data is left
		// as it was.
		if (served != null) {
			ArrayList<PharmacyStore> stores = new ArrayList<>();
			for (int i = 0; i < served.length(); i++) {
				// Non-object entries are skipped; each object goes through the deserializer
				// registered for PharmacyStore and is cast back.
				if (served.optJSONObject(i) != null) {
					stores.add((PharmacyStore) json.JsonDeserializers.jsonDeserializableMap.get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(PharmacyStore.class)).fromJson(served.optJSONObject(i)));
				}
			}
			screen.data.put("pharmacies_list_data", stores);
		}
	}

	@Override
	public void loadScreen(FormScreen screen) {
		super.loadScreen(screen);
		LinearLayout footer = new LinearLayout(activity);
		footer.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(activity);
		title.setText(getFooterTitle());
		TextView action = new TextView(activity);
		action.setText(getFooterActionTitle());
		action.setOnClickListener(v -> {
			// Only the first footer field with an action runs; with none, the button does nothing.
			for (FormField field : formScreen.footerFields) {
				if (field.action != null) {
					handleAction(field.action, field);
					return;
				}
			}
		});
		footer.addView(title);
		footer.addView(action);
		footerView = footer;
		container.addView(footerView);
		container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			// New and old width and height are compared, so moves without a resize are ignored:
			// 1080x600 to 1080x800 calls onLayoutChanged, while a shift by 20 pixels does not.
			if (r - l != or - ol || b - t != ob - ot) {
				onLayoutChanged();
			}
		});
	}

	/** A row per item, before the footer; tapping one submits it. */
	public void buildRows() {
		// Old rows are removed first, so a second call replaces the rows rather than appending to
		// them.
		for (TableRow row : rows) {
			container.removeView(row);
		}
		rows.clear();
		for (PharmacyStore store : items) {
			TableRow row = new TableRow(activity);
			View item = LayoutInflater.from(activity).inflate(LayoutIds.PHARMACY_RESULT_ITEM, row, true);
			((TextView) item.findViewById(ViewIds.STORE_NAME)).setText(store.storeName);
			((TextView) item.findViewById(ViewIds.ADDRESS)).setText(store.addressString);
			// The distance text is left unset when it is empty or the literal string "null".
			if (!store.distance.isEmpty() && !store.distance.equals("null")) {
				((TextView) item.findViewById(ViewIds.DISTANCE)).setText(formatDistance(store.distance));
			}
			// The 24-hour and mail-order marks are on only for a flag of exactly "Y"; "y" or a
			// missing flag counts as off.
			TableRow.createRow(item, store.rawData.optString("twenty_four_hour_flg").equals("Y"), formScreen.barColor,
					store.rawData.optString("mail_order_flg").equals("Y"));
			row.setTag(ViewIds.rowSelection, new PharmacySelection(store.rawData, this));
			row.setOnClickListener(v -> {
				selectedRow = row;
				submit();
			});
			rows.add(row);
			// Inserting at the footer's index keeps the footer last; before loadScreen has made
			// the footer, rows are appended.
			container.addView(row, footerView == null ? container.getChildCount() : container.indexOfChild(footerView));
		}
	}

	/** Shows the rows and updates the footer. */
	public void refreshList() {
		for (TableRow row : rows) {
			row.setVisibility(View.VISIBLE);
		}
		updateFooter();
	}

	/** The footer shows with the list. */
	public void updateFooter() {
		// This needs loadScreen to have run, since footerView is null until then.
		footerView.setVisibility(View.VISIBLE);
	}

	/** Sends the selected row's pharmacy (selectedData) with the screen's action. */
	public void submit() {
		PharmacySelection selection = selectedRow == null ? null : (PharmacySelection) selectedRow.getTag(ViewIds.rowSelection);
		if (selection != null) {
			// The raw store JSON goes under "selectedData"; with no tapped row, nothing is sent.
			request.params.put("selectedData", selection.rawData);
			handleAction(formScreen.action, null);
		}
	}

	/** Back on top after a screen over it closed. */
	@Override
	public void onActivityEvent(ActivityType type, HashMap<ActivityKey, Object> data) {
		super.onActivityEvent(type, data);
		if (type == ActivityType.REFRESH_STACK) {
			onScreenRevealed();
		}
	}

	/** The list shows again: its rows are refreshed. */
	public void onScreenRevealed() {
		refreshList();
	}

	@Override
	public void onResponse(ResponseEvent response) {
		if (!response.isSuccess()) {
			// Failures never reach super.onResponse. The code is always 500 here, and the message
			// is the answer's "error" or null.
			onRequestError(new ErrorResult(500, response.json == null ? null : response.json.optString("error", null)));
			return;
		}
		super.onResponse(response);
	}

	/** A failed submit: its message is shown. */
	public void onRequestError(ErrorResult error) {
		// A null message falls back to the generic text.
		showError(error.message != null ? error.message : app.ui.ErrorMessages.generic());
	}
}
