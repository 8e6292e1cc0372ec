/*
 * Builds a text field whose suggestions come from option objects stored under the field's name in
 * the first element of the controller's screen data. Each option's text is shown, and
 * getFieldValue returns the option's value when the typed text matches it exactly. The inner
 * adapter filters by case-insensitive substring once the typed text reaches the threshold, and it
 * keeps the view at position 0 so the tab key and a hidden helper view can hand focus or
 * accessibility actions to it. showDropDown and dismissDropDown keep the helper's visibility, the
 * focus targets and the spoken open and close announcements in step. Validation reads valueByText
 * and the holder's error flag.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.ErrorHandler;
import app.ui.FieldValidator;
import app.ui.FieldView;
import app.ui.FontProvider;
import app.ui.TdLog;

import form.LayoutIds;
import form.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import screens.ScreenController;

public final class AutocompleteFieldView extends AutoCompleteTextView implements FieldView, FieldValidator {

    /**
     * Maps each option's display text to its submitted value and is filled by loadFieldOptions,
     * which keeps the first value when a text repeats. An empty map means no options were loaded,
     * and hasValidValue then accepts any text.
     */
    HashMap<String, String> valueByText = new HashMap<>();
    ActivityBase formContext;
    ScreenController formController;
    FormField field;
    TdFormField fieldHolder;

    /**
     * Last view the adapter built for position 0. It stays null until the drop-down renders a row,
     * and the tab key, the helper view and showDropDown only redirect to it once it is set.
     */
    private View firstItemView;
    private List<String> dropDownItems;
    /**
     * Inner PopupWindow of the drop-down, fetched once in the constructor; every later use checks
     * it for null.
     */
    private final PopupWindow popupWindow;
    private View helperView;
    private final ErrorHandler errorHandler;
    Filter filter;
    /**
     * Limits the "Dropdown Open" announcement to one per open cycle; dismissDropDown resets it.
     */
    private boolean dropDownShown;

    /**
     * Passed to setNextFocus when the drop-down closes. View.NO_ID clears the explicit focus
     * targets.
     */
    int nextFocusId = View.NO_ID;

    public OnDeactivatedListener onDeactivatedListener;
    public OnActivatedListener onActivatedListener;

    public interface OnDeactivatedListener {
        void onDeactivated();
    }

    public interface OnActivatedListener {
        void onActivated();
    }

    public AutocompleteFieldView(final ActivityBase context, ScreenController formController, FormField field, TdFormField fieldHolder) {
        super(context);
        this.formContext = context;
        this.formController = formController;
        this.field = field;
        this.fieldHolder = fieldHolder;
        this.field.view = this;
        this.errorHandler = new ErrorHandler(field);

        // Locked fields offer no IME action, and onTouchEvent also ignores touches on them.
        if (field.params.contains("TDFieldOptionLocked")) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        if (field.screen != null) {
            ColorResolver.applyAccentColor(this, field.screen.barColor);
        } else {
            ColorResolver.applyAccentColor(this, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        setTextColor(Color.BLACK);
        FontHelper.setFont(this, FontProvider.bodyFont());

        // Set default threshold
       this.setThreshold(3);
        // Set the threshold from the field data
        if (field.action != null && field.action.type.equals("threshold") && !field.action.value.isEmpty()) {
            // A threshold action whose value is not a number, such as "abc", falls back to 3. An
            // empty value skips parsing and keeps the default of 3.
            try {
                this.setThreshold(Integer.parseInt(field.action.value));
            } catch (NumberFormatException e) {
                this.setThreshold(3);
            }
        }

        try {
            // Any failure here is caught and logged, and the field is then left with no adapter.
            // Failures include missing screen data, a value that is not a JSONArray, or an empty
            // array.
            JSONArray dataJson = (JSONArray) formController.formScreen.data.get("screen_data");
            if (((JSONObject) dataJson.get(0)).has(field.name)) {
                // loadFieldOptions reads the same data again and also refills valueByText.
                ArrayList<String> items = loadFieldOptions(field.params.contains("TDFieldOptionSortAlphabetically"));
                setAutocompleteFieldData(items);
                // The adapter and this view share the same items list: the adapter filters over
                // it, and getDropDownItems returns it.
                SuggestionAdapter adapter = new SuggestionAdapter(context, LayoutIds.dropDownItem, items);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
                filter = adapter.getFilter();
                // Runs a first filter pass with this view as the completion listener. With empty
                // text below the threshold, nothing is suggested.
                filter.filter(getText(), this);
            }
        } catch (Exception e) {
            TdLog.logError(this, e.getMessage());
        }

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            void announceSelection() {
                if (GardafenSdk.isVoiceAssistantEnabled()) {
                    // The half-second delay lets the selection settle before a focused event is
                    // sent. sendAccessibilityEvent turns that event into a spoken "Editing"
                    // announcement with the current text.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);

                }
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                announceSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                announceSelection();
            }
        });
        // Reach the popup window held by the dropdown's ListPopupWindow through reflection
        popupWindow = (PopupWindow) com.activeandroid.util.ReflectionUtils.getPrivateField(ListPopupWindow.class, (ListPopupWindow) com.activeandroid.util.ReflectionUtils.getPrivateField(AutoCompleteTextView.class, this, "mPopup"), "mPopup");
        // Each dismissal makes the popup unfocusable again, because the helper's accessibility
        // action makes it focusable.
        if (popupWindow != null) popupWindow.setOnDismissListener(this::makePopupUnfocusable);
    }

    // Hidden helper view that forwards accessibility actions to the first dropdown item
    private void setupAccessibility() {
        // Runs on each attach, and nothing is set up when the parent is not a ViewGroup. A helper
        // already carrying the shared id is reused, so repeated attaches add no duplicates, but a
        // new delegate is installed each time.
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();

            helperView = parent.findViewById(ViewIds.helperViewId);

            if (helperView == null) {
                helperView = createHelperView();
                parent.addView(helperView);
            }

            ViewCompat.setAccessibilityDelegate(helperView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Places the helper right after this field in accessibility traversal, so
                    // screen-reader navigation reaches it next.
                    info.setTraversalAfter(AutocompleteFieldView.this);
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // Making the popup focusable before forwarding lets the action reach the row
                    // inside it; the dismiss listener undoes this. With no first row rendered yet,
                    // the action falls back to the helper's default handling.
                    if (popupWindow != null) {
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                    }
                    if (firstItemView != null) {
                        return firstItemView.performAccessibilityAction(action, args);
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }
    }

    /**
     * Builds a 1x1 transparent view that starts GONE. showDropDown makes it visible and
     * dismissDropDown hides it again, so it is reachable only while suggestions are open.
     */
    private View createHelperView() {
        View helper = new View(getContext());
        helper.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        helper.setId(ViewIds.helperViewId);
        helper.setFocusable(true);
        helper.setVisibility(GONE);
        helper.setBackgroundColor(Color.TRANSPARENT);
        helper.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return helper;
    }

    /**
     * A null list becomes an empty one, so getDropDownItems returns a list after this has run.
     */
    private void setAutocompleteFieldData(ArrayList<String> items) {
        if (items != null){
            this.dropDownItems = items;
        } else {
            this.dropDownItems = new ArrayList<>();
        }
    }

    /**
     * Points down, right, forward and, on API 26 and later, cluster-forward navigation at one id,
     * and View.NO_ID clears them. showDropDown aims them at the first row, and dismissDropDown
     * restores nextFocusId.
     */
    private void setNextFocus(int viewId) {
        this.setNextFocusDownId(viewId);

        // For arrows in dropdown
        this.setNextFocusRightId(viewId);

        this.setNextFocusForwardId(viewId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setNextClusterForwardId(viewId);
        }
    }

    @Override
    public boolean hasValidValue() {
        // With no loaded options, any text counts as valid. Otherwise the text must equal an
        // option's text exactly, case included: "gold plan" fails when the option is "Gold Plan".
        if (valueByText.keySet().size() < 1) {
            return true;
        }

        return valueByText.containsKey(getText().toString());
    }

    @Override
    public void dismissDropDown() {

        // The closing announcement is sent from the popup's content view before
        // super.dismissDropDown hides it.
        if (popupWindow != null) {
            View popupContentView = popupWindow.getContentView();
            if (popupContentView != null) {
                popupContentView.announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("Dropdown Closed"));
            }
        }

        if (helperView != null) {
            helperView.setVisibility(GONE);
        }

        super.dismissDropDown();

        dropDownShown = false;

        // Restores the focus targets that showDropDown redirected to the first row.
        setNextFocus(nextFocusId);
    }

    @Override
    public void clearFieldState() {
    }

    @Override
    public void clearErrorState() {
    }

    @Override
    public String getFieldErrorMessage() {
        String fieldError = null;
        String fieldTitle = AppUtils.formatTitle(getField().title);

        // A required field with an empty value reports "missing" first. The option check runs only
        // for other values, and only when TDFieldOptionValidateOptions is set. A null result means
        // no error.
        if (getFieldValue().toString().isEmpty() && !getField().params.contains("TDFieldOptionIsOptional")) {
            fieldError = GardafenSdk.baseHelper.getLocalizedString("%s field is missing", fieldTitle);

        } else if (getField().params.contains("TDFieldOptionValidateOptions") && !hasValidValue()) {
            fieldError = GardafenSdk.baseHelper.getLocalizedString("Insurance plan not recognized. Please enter a recognized plan.");
        }

        return fieldError;
    }

    @Override
    public Object getFieldValue() {
        // Returns the mapped value when the text is an option's text, so text "Gold" mapped to
        // "42" yields "42". Otherwise the raw Editable is returned, not a String.
        Object retVal = getText();

        if (valueByText.size() > 0 && valueByText.containsKey(getText().toString()))  {
            retVal = valueByText.get(getText().toString());
        }

        return retVal;
    }

    @Override
    public void setFieldValue(Object value) {
    }


    /**
     * Each option needs "text" and "value". A JSON error stops the loop but keeps the items
     * gathered so far. Sorting ignores case, so "beta" sorts before "Gamma".
     */
    public ArrayList<String> loadFieldOptions(final boolean sort) {
        ArrayList<String> items = new ArrayList<>();
        try {
            JSONArray dataJson = (JSONArray) formController.formScreen.data.get("screen_data");
            JSONArray options = ((JSONObject) dataJson.get(0)).getJSONArray(field.name);

            // Cleared before refilling so that mappings from an earlier load do not linger.
            valueByText.clear();

            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                String text = option.getString("text");

                // Duplicate texts are dropped, and the first option's value is kept.
                if (!items.contains(text)) {
                    items.add(text);
                    valueByText.put(text, option.getString("value"));
                }
            }

            if (sort) {
                Collections.sort(items, new Comparator<String>() {
                    @Override
                    public int compare(final String lhs, final String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setAutocompleteFieldData(items);

        return items;
    }

    public List<String> getDropDownItems() {
        return dropDownItems;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Reporting focus as kept while the popup shows stops the base class from dismissing the
        // drop-down when a focusable popup takes window focus.
        super.onWindowFocusChanged(hasWindowFocus || isPopupShowing());
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return errorHandler.getFormErrorModel();
    }

    @Override
    public boolean isValid() {
        // Validity comes from the holder's error flag, which is set through setErrorStatus, and
        // not from getFieldErrorMessage.
        return !fieldHolder.hasError();
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        errorHandler.setErrorMessage(errorMessage);
    }

    @Override
    public void setErrorStatus(boolean hasError) {
        fieldHolder.setErrorStatus(hasError);
    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        onActivatedListener = listener;
    }

    public void setOnDeactivatedListener(OnDeactivatedListener listener) {
        onDeactivatedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupAccessibility();
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Only the Next action is passed to the controller, and base handling runs for every
        // action.
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            formController.onFieldEditorAction(fieldHolder);
        }

        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // When suggestions are showing, Tab moves focus to the first row on key release, and the
        // key is still dispatched below. Other keys go to the controller first, which may consume
        // them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && firstItemView != null && isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstItemView.requestFocus();
            }
        } else {
            if (formController != null && formController.onKeyEvent(fieldHolder, event)) {
                return true;
            }

            // Back deactivates the field, notifies the listener and clears the activity's
            // activated flag, and the key is still dispatched afterwards.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                setActivated(false);
                if (onDeactivatedListener != null) onDeactivatedListener.onDeactivated();
                formContext.activated = false;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }

        // Activation is reported only for touches on a field that already has focus, so the tap
        // that gives focus does not trigger it.
        if (onActivatedListener != null && isFocused()) {
            onActivatedListener.onActivated();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Never calls super, so this override sends no standard events and only makes
        // announcements while the voice assistant is on.
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            String valueString = GardafenSdk.baseHelper.getLocalizedString("Current value:") + " " + GardafenSdk.baseHelper.getLocalizedString("Blank.") + " ";

            // Empty text is spoken as "Blank.", while text "Gold" gives "Current value: Gold. ".
            if (getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
                valueString = GardafenSdk.baseHelper.getLocalizedString("Current value:") + " " + getText().toString()+ ". ";
            }

            // Accessibility focus speaks the title and a double-tap hint, but only while
            // isAnalyticsReady is false. Input focus, which the selection listener also sends,
            // speaks the editing hint instead.
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isAnalyticsReady) {
                if (field != null && field.title != null) {
                    announceForAccessibility(field.title + ". " + GardafenSdk.baseHelper.getLocalizedString("Autocomplete.") + " " + valueString  + GardafenSdk.baseHelper.getLocalizedString("Double tap to activate."));
                } else {
                    announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("Autocomplete.") + " " + valueString + GardafenSdk.baseHelper.getLocalizedString("Double tap to activate."));
                }

            } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("Autocomplete.") + " " + valueString +  GardafenSdk.baseHelper.getLocalizedString("Editing. Type to filter by text."));
            }
        }
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // When the screen reader leaves the field, the drop-down closes unless the helper has made
        // the popup focusable, which means focus has moved into the list.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (popupWindow != null && !popupWindow.isFocusable()) {
                dismissDropDown();
            }
        }

        super.sendAccessibilityEventUnchecked(event);
    }

    @Override
    public void showDropDown() {
        super.showDropDown();

        if (popupWindow != null) {
            View popupContentView = popupWindow.getContentView();
            if (popupContentView != null && !dropDownShown) {
                dropDownShown = true;
                popupContentView.announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("Dropdown Open"));
            }

        }

        // Sends navigation into the first row once one has been rendered. On the very first show
        // it may still be null.
        if (firstItemView != null) {
            setNextFocus(firstItemView.getId());
        }

        if (helperView != null) {
            helperView.setVisibility(VISIBLE);
        }
    }


    private class SuggestionAdapter extends ArrayAdapter<String> {
        /**
         * allItems is the shared full list, and visibleItems holds the current filter result,
         * starting as a copy of all items.
         */
        List<String> visibleItems, allItems;
        Context context;
        int resource;

        public SuggestionAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            visibleItems = new ArrayList<>(objects);
            this.allItems = objects;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public int getCount() {
            // A filter pass below the threshold publishes null values, and this reports them as
            // zero rows.
            if (visibleItems == null) {
                return 0;
            }
            return visibleItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base getView takes its text from the overridden getItem, so rows show
            // visibleItems.
            View view = super.getView(position, convertView, parent);
            if (position == 0) {
                firstItemView = view;
            }

            return view;
        }

        @Override
        public String getItem(int position) {
            return visibleItems.get(position);
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new Filter is created on each call, and the constructor keeps the one it received.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matches against the field's current text rather than the constraint. With
                    // threshold 3, "go" yields nothing, while "gol" matches both "Gold Plan" and
                    // "Marigold".
                    String possibleMatch = AutocompleteFieldView.this.getText().toString().toLowerCase();
                    FilterResults filterResults = new FilterResults();
                    List<String> suggestions = new ArrayList<>();
                    List<String> added = new ArrayList<>();
                    if (possibleMatch.length() >= AutocompleteFieldView.this.getThreshold()) {
                        for (String item : allItems) {
                            // Items that are equal after lowercasing and trimming appear only
                            // once, in their first spelling.
                            if (item.toLowerCase().contains(possibleMatch) && !added.contains(item.toLowerCase().trim())) {
                                suggestions.add(item);
                                added.add(item.toLowerCase().trim());
                            }
                        }
                        filterResults.count = suggestions.size();
                        filterResults.values = suggestions;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The result list replaces visibleItems directly and is not copied.
                    visibleItems = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

    }

    /**
     * Registered only when popupWindow was found, so popupWindow is non-null here.
     */
    private void makePopupUnfocusable() {
        popupWindow.setFocusable(false);
    }
}
