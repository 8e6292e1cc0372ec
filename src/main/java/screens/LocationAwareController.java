/*
 * A base for form screens that have a search field, whose typing drives an option list shown in a
 * LinearLayout just below it. bindScreen clears the old search field, lets the parent bind the
 * screen, then runs onFieldsCreated. That method takes the first search field and wires its text
 * watcher, click and keyboard-action handlers. A subclass fills options and calls refreshOptions,
 * and the adapter's observer then rebuilds every row. The settingText flag tells text set from
 * code apart from typing, so only typing runs a search.
 */
package screens;

import android.database.DataSetObserver;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.TdFormField;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.TdLog;
import events.ActivityKey;
import events.ActivityType;

/**
 * A screen with a search field (TDFieldOptionSearch): what the user types there filters a list of
 * options shown below it, and a tap on a row picks it. The screen may also use the device's location
 * (MainActivity.locationHandler).
 */
public abstract class LocationAwareController extends ScreenController {
	/** The search field, the first TDFieldOptionSearch text field of the screen. */
	public TdFormField searchField;
	/** The rows of the option list, each with its "text" and "value". */
	public final List<JSONObject> options = new ArrayList<>();
	/** The picked values, by field name. */
	public JSONObject selectedValues = new JSONObject();
	/** The option list below the search field, hidden while nobody searches. */
	public LinearLayout optionsView;
	/** Set while the search text is set from code, which is no search. */
	private boolean settingText;

	/** The rows of the option list: one text view per option, a tap picks it. */
	public final BaseAdapter optionsAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int position) {
			return options.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable when options change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call; convertView is not reused, and the observer
			// below passes null anyway.
			TextView row = new TextView(activity);
			row.setText(getOptionText(position));
			// The position is captured when the row is built; since every change rebuilds all
			// rows, it stays in step with options.
			row.setOnClickListener(v -> onOptionSelected(position));
			return row;
		}
	};

	{
		// Registered in an instance initializer, which runs before any constructor body of this
		// class. The adapter above is therefore already assigned.
		optionsAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// optionsView is created in onFieldsCreated, so refreshOptions must only be called
				// after a search field has been found.
				optionsView.removeAllViews();
				// Every change rebuilds all the rows: the old views are removed and one view is
				// added per option, in list order.
				for (int i = 0; i < optionsAdapter.getCount(); i++) {
					optionsView.addView(optionsAdapter.getView(i, null, optionsView));
				}
			}
		});
	}

	@Override
	public void bindScreen(FormScreen screen) {
		// Cleared first so that a previously bound screen's field is not kept; onFieldsCreated
		// takes a field only while this is null.
		searchField = null;
		super.bindScreen(screen);
		// Runs after the parent's binding; a field whose view is not a TdFormField is skipped.
		onFieldsCreated(screen.fields);
	}

	/**
	 * The field views are built: the search field gets its option list below it; what the user types
	 * searches and shows the list, a tap on it is the screen's and the keyboard's action key reports
	 * the field changed.
	 */
	public void onFieldsCreated(List<FormField> fields) {
		for (FormField field : fields) {
			// Only the first matching field is taken: once searchField is set, the test fails for
			// every later field.
			if (searchField == null && field.params.contains("TDFieldOptionSearch") && field.view instanceof TdFormField) {
				searchField = (TdFormField) field.view;
				optionsView = new LinearLayout(activity);
				optionsView.setOrientation(LinearLayout.VERTICAL);
				// Hidden until typing leaves at least one option.
				optionsView.setVisibility(View.GONE);
				((ViewGroup) field.view.getParent()).addView(optionsView, ((ViewGroup) field.view.getParent()).indexOfChild(field.view) + 1);
				searchField.getEditText().addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// setText fires the watcher synchronously. Text set through setSearchText
						// or setDecoratedSearchText therefore arrives while settingText is true
						// and is skipped.
						if (!settingText) {
							onSearchTextChanged(s.toString());
							// Visibility is decided after onSearchTextChanged, so whatever options
							// that call leaves decides whether the list shows. For example, an
							// empty list hides it.
							optionsView.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
						}
					}
				});
				// A tap on the text goes to the screen's field-click handling with this field.
				searchField.getEditText().setOnClickListener(v -> onFieldClicked(field));
				// The actionId is not looked at, so every keyboard action reports the field
				// changed, passing the field's action.
				searchField.setEditTextActionListener(actionId -> {
					onFieldChanged(field.action, field);
					return true;
				});
			}
		}
	}

	/** The screen is shown: nothing more here; location screens start their work. */
	public void onStart(ActivityType type, HashMap<ActivityKey, Object> data) {
		// Only logs the screen name and the activity type.
		TdLog.logInfo(this, "started " + formScreen.name + " (" + type + ")");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume calls onStart with OTHER and null data, so an override must accept null
		// data.
		onStart(ActivityType.OTHER, null);
	}

	/** The text of an option row. */
	public String getOptionText(int position) {
		// A missing "text" reads as optString's default.
		return options.get(position).optString("text");
	}

	/** A row was tapped: its text goes into the search field and the list closes. */
	public void onOptionSelected(int position) {
		// Going through setSearchText keeps picking a row from starting a new search.
		setSearchText(getOptionText(position));
		hideOptions();
	}

	/** The search text changed (the options list shows once the user types): the rows follow the options. */
	public void onSearchTextChanged(String searchTerm) {
		// The base version ignores the term and only redraws the current options.
		refreshOptions();
	}

	public void hideOptions() {
		// Hides the option list without changing the options.
		optionsView.setVisibility(View.GONE);
	}

	/** The option list shows the options as they are now. */
	public void refreshOptions() {
		// This triggers the observer registered above, which rebuilds every row view.
		optionsAdapter.notifyDataSetChanged();
	}

	/** Sets the search field's text from code (no search runs). */
	public void setSearchText(String text) {
		// The flag is raised around setText so that the watcher ignores this change.
		settingText = true;
		searchField.setText(text);
		settingText = false;
	}

	/** Sets the search field's text from code with its spans (no search runs). */
	public void setDecoratedSearchText(SpannableStringBuilder text) {
		settingText = true;
		// The same guard as setSearchText, but the text is written straight to the EditText.
		searchField.getEditText().setText(text);
		settingText = false;
	}

	/** The value picked for the field on the screen of that name: this screen keeps its own. */
	public Object getSelectedValue(String fieldName, String screenName) {
		// Only this screen's own name finds a value. Any other name gives null, as does a field
		// with nothing picked: for example, getSelectedValue("zip", "Other") is null.
		return screenName.equals(formScreen.name) ? selectedValues.opt(fieldName) : null;
	}

	/** Puts the focus on the field. */
	public void selectField(FormField field) {
		// Marks the field's view as the screen's first responder, then asks it for focus.
		setFirstResponder(field.view);
		field.view.requestFocus();
	}

	/** A field's value was set from code: the screen's request takes the values at once. */
	public void refreshScreen(FormScreen screen) {
		// The screen argument is not read; the data of the bound screen is rebuilt.
		buildFormData();
	}
}
