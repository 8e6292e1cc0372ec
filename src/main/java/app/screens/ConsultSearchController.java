/*
 * Drives a form screen with a searchable option field whose list always starts with a "Current
 * Location" entry. Typing rebuilds the option list from the field's search_data, filtered by the
 * search term. Picking any entry but the first stores its value, while picking the first asks for
 * location access. Once a location arrives, a worker thread reverse-geocodes it, and the main
 * thread selects the country option whose value matches the country code, or the state/province
 * option whose text matches the admin area, adding a localized suffix to the shown text. The two
 * Runnable fields are handed to the location handler as loading and clearing callbacks, and
 * GardafenSdk.isFirstRun stays false while a lookup runs.
 */
package app.screens;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import app.ui.AppUtils;
import app.ui.FontProvider;
import app.ui.AppLog;
import app.ui.TypefaceSpan;
import app.util.LocationUtils;

import events.ActivityKey;
import events.ActivityType;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.TdFormField;

import form.DrawableRes;

import api.ApiRequest;

import screens.LocationAwareController;
import screens.ScreenController;

import threading.ThreadProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a search field whose options start with a "Current Location" entry
 * that is resolved to a matching option with the geocoder.
 */
public final class ConsultSearchController extends LocationAwareController
{
    /**
     * Kept as fields so every location call hands the location handler the same two Runnable
     * instances: clearLocationAction empties the search and removes duplicate entries, and
     * resetFieldAction shows the loading state.
     */
    private Runnable clearLocationAction = this::clearCurrentLocation;
    private Runnable resetFieldAction = this::resetField;

    private void applySearchIcon(View v)
    {
        if (!(v instanceof TdFormField)) {
            return;
        }

        // The icon size is 11.5 density-independent pixels converted to pixels; for example,
        // density 3.0 gives 34.5, which rounds to 35.
        int size = Math.round(11.5F * GardafenSdk.displayDensity);
        ((TdFormField)v).tintLeftIcon(DrawableRes.SEARCH_ICON, size, 0);
    }

    private void populateOptionsWithCurrentLocation(String searchTerm, ArrayList<JSONObject> searchOptions)
    {
        // This is the suffix that setDecoratedSelection appends after a space, so a decorated
        // "Texas" plus suffix is searched as plain "Texas".
        String onlyLocationString = " " + GardafenSdk.baseHelper.getLocalizedString("current_location");
        String curOptionSearchTerm = searchTerm.replace(onlyLocationString, "");

        /* use an empty search term when the text is "Current Location" itself or location is not allowed */
        if (curOptionSearchTerm.equals(GardafenSdk.baseHelper.getLocalizedString("Current Location")) || !activity.locationAllowed) {
            curOptionSearchTerm = "";
        }

        // Add "Current Location" at first element
        JSONObject currentLocationOption = new JSONObject();
        // options is the inherited list, which onSearchTextChanged clears before calling here, so
        // this entry lands at index 0; onOptionSelected relies on that position.
        try {
            currentLocationOption.put("text", GardafenSdk.baseHelper.getLocalizedString("Current Location"));
            currentLocationOption.put("value", GardafenSdk.baseHelper.getLocalizedString("Current Location"));
            options.add(0, currentLocationOption);
        } catch (Exception ignored) {}
        // Add other options in the list
        for (JSONObject item : searchOptions) {
            // Case-insensitive substring match in the English locale, so the term "tex" keeps an
            // option with text "Texas".
            if (item.optString("text").toLowerCase(Locale.ENGLISH).contains(curOptionSearchTerm.toLowerCase(Locale.ENGLISH))) {
                options.add(item);
            }
        }
        // Remove "Current Location" entries after the first one
        if (options.size() > 1) {
            for (int i = 1; i < options.size(); i++) {
                if (options.get(i).optString("text").equals(GardafenSdk.baseHelper.getLocalizedString("Current Location"))) {
                    options.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Shows the selection in bold, followed by a space and the localized current_location text in
     * light italics; for "Texas", start is 5, so bold covers 0 to 5 and the suffix style runs from
     * 5 to the end.
     */
    private void setDecoratedSelection(TdFormField field, String selection)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder(selection);
        int start = ssb.length();
        ssb.append(" ");
        String locationString = GardafenSdk.baseHelper.getLocalizedString("current_location");
        ssb.append(locationString);
        ssb.setSpan(new TypefaceSpan(FontProvider.regular().inBold().getTypeface()), 0, start, 0);
        ssb.setSpan(new TypefaceSpan(FontProvider.regular().inLight().inItalics().getTypeface()), start, ssb.length(), 0);
        // The search field is updated through setDecoratedSearchText; any other field gets the
        // decorated text set directly.
        if (field == searchField) {
            setDecoratedSearchText(ssb);
        } else {
            field.setDecoratedText(ssb);
        }
    }

    /**
     * Returns the field's search_data property only when it is a JSONArray; otherwise, or for a
     * null field, it returns null.
     */
    private JSONArray getSearchOptions(TdFormField field)
    {
        if (field == null) {
            return null;
        }

        Object searchData = AppUtils.getFieldProperty(field.getField(), "search_data");
        if (searchData instanceof JSONArray) {
            return (JSONArray)searchData;
        }

        return null;
    }

    private void hideCloseButton(TdFormField searchInputFieldView)
    {
        View view = searchInputFieldView.getCloseButton();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Posted to the main thread on each failed lookup and run directly on denial; it leaves the
     * search text empty, stops the spinner and hides the close button.
     */
    private void clearCurrentLocation()
    {
        AppLog.logInfo(this, " running clearCurrentLocationInputAction ");
        // Remove "Current Location" entries after the first one
        if (options.size() > 1) {
            for (int i = 1; i < options.size(); i++) {
                if (options.get(i).optString("text").equals(GardafenSdk.baseHelper.getLocalizedString("Current Location"))) {
                    options.remove(i);
                    i--;
                }
            }
        }
        setSearchText("");
        searchField.hideLoading();
        hideCloseButton(searchField);
    }

    private void resetField()
    {
        searchField.showLoading();
        hideCloseButton(searchField);
    }

    /**
     * The search text is set first, so the field reads "Current Location" while checkLocation
     * runs.
     */
    private void requestCurrentLocation(ScreenController controller)
    {
        setSearchText(GardafenSdk.baseHelper.getLocalizedString("Current Location"));
        activity.locationHandler.checkLocation(controller, resetFieldAction, null, clearLocationAction);
    }

    /**
     * Reverse geocoding blocks, so it runs on a named worker thread, and only the view updates are
     * posted back through the activity's handler.
     */
    private void resolveLocationToOption(Location location)
    {
        searchField.getLeftIcon().setAdjustViewBounds(false);
        ThreadProvider.INSTANCE.newThread(new Runnable() {
            @Override
            public void run()
            {
                // isFirstRun stays false during the lookup; each exit path below sets it back to
                // true, either before returning or at the end of the posted update.
                GardafenSdk.isFirstRun = false;
                // If the field now holds text other than empty or the location entry, the lookup
                // stops and the entry is cleared.
                if (!isFieldEmptyOrCurrentLocation()) {
                    GardafenSdk.isFirstRun = true;
                    activity.getHandler().post(clearLocationAction);
                    return;
                }

                Geocoder currentLocationGeocoder = new Geocoder(activity);
                if (Geocoder.isPresent()) {
                    AppLog.logInfo(this, " Geocoder is present");
                    try {
                        // Up to 10 addresses are requested, but only the first one is used below.
                        List<Address> addresses = currentLocationGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                        AppLog.logInfo(this, " Geocoder returned " + addresses + " addresses");
                        JSONArray searchOptions = getSearchOptions(searchField);
                        // With no address or no option list, the location entry is cleared as on
                        // the other failures.
                        if (addresses == null || addresses.size() == 0 || searchOptions == null) {
                            GardafenSdk.isFirstRun = true;
                            activity.getHandler().post(clearLocationAction);
                            return;
                        }

                        // getAdminArea gives the address's administrative area, which is later
                        // matched against option text, not option values.
                        final String stateCode = addresses.get(0).getAdminArea();
                        AppLog.logInfo(this, " Geocoder, resolved state: " + stateCode);
                        // Matching runs on the main thread because it updates views. addresses,
                        // searchOptions and stateCode are captured from the worker thread.
                        activity.getHandler().post(() -> {

                            // Select value in relevant drop-down
                            String decoratedText = "";
                            String optionValue = "";

                            // 1. Resolve country drop-down
                            boolean isCountryField = searchField.getField().name.equals("country_cd");
                            if (isCountryField) {
                                String countryName = addresses.get(0).getCountryName();
                                String countryCode = addresses.get(0).getCountryCode();
                                AppLog.logInfo(this, " Geocoder, resolved country: " + countryName);

                                for (int i = 0; i < searchOptions.length(); i++) {
                                    JSONObject option = searchOptions.optJSONObject(i);
                                    if (option != null) {
                                        String optionText = option.optString("text");
                                        optionValue = option.optString("value");
                                        // The country code is matched against option values
                                        // ignoring case, and "US" also accepts a value of "USA".
                                        if (countryCode != null && !optionValue.isEmpty() && (countryCode.equalsIgnoreCase(optionValue) || countryCode.equalsIgnoreCase("US") && optionValue.equalsIgnoreCase("USA"))) {
                                            decoratedText = optionText;
                                            AppLog.logInfo(this, " Geocoder, found matching country: " + decoratedText + " - " + optionValue);
                                            break;
                                        }
                                    }
                                }

                            // 2. Resolve state drop-down
                            } else if (searchField.getField().name.equals("state") || searchField.getField().name.equals("province")) {
                                // For state and province fields the admin area is compared with
                                // option text; any other field name leaves decoratedText empty, so
                                // nothing is selected.
                                for (int i = 0; i < searchOptions.length(); i++) {
                                    JSONObject option = searchOptions.optJSONObject(i);
                                    if (option != null) {
                                        String optionText = option.optString("text");
                                        if (stateCode != null && !optionText.isEmpty() && stateCode.equalsIgnoreCase(optionText)) {
                                            decoratedText = optionText;
                                            optionValue = option.optString("value");
                                            AppLog.logInfo(this, " Geocoder, found matching state/province: " + decoratedText + " - " + optionValue);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Make sure a match was found and update fields if required
                            if (!decoratedText.isEmpty()) {
                                // Compared before the selection changes, so the screen is
                                // refreshed only when the matched value differs from the field's
                                // current value.
                                final boolean needsRefresh = !searchField.getFieldValue().equals(optionValue);
                                setDecoratedSelection(searchField, decoratedText);

                                if (needsRefresh) {
                                    refreshScreen(formScreen);
                                }

                                // 3. if country code was resolved, also update state code and field value
                                if (isCountryField) {

                                    // find state field
                                    TdFormField stateField = null;
                                    // The state field is the first key containing "state", in the
                                    // map's iteration order, whose view is a TdFormField.
                                    for (String key : fieldViews.keySet()) {
                                        if (key.contains("state")) {
                                            final View view = fieldViews.get(key);
                                            if (view instanceof TdFormField) {
                                                stateField = (TdFormField)view;
                                                break;
                                            }
                                        }
                                    }
                                    if (stateField != null) {
                                        // find and set matching state option
                                        JSONArray stateOptions = getSearchOptions(stateField);
                                        if (stateOptions != null) {
                                            for (int i = 0; i < stateOptions.length(); i++) {
                                                JSONObject option = stateOptions.optJSONObject(i);
                                                if (option != null) {
                                                    String optionText = option.optString("text");
                                                    if (stateCode != null && !optionText.isEmpty() && stateCode.equalsIgnoreCase(optionText)) {
                                                        AppLog.logInfo(this, " Geocoder, found matching state/province for state field: " + decoratedText + " - " + optionValue);
                                                        // The admin area string itself is shown, and it may
                                                        // differ in case from the matching option text.
                                                        setDecoratedSelection(stateField, stateCode);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs whether or not a match was found, and ends the loading state
                            // begun in onLocationReceived.
                            hideCloseButton(searchField);
                            searchField.hideLoading();
                            GardafenSdk.isFirstRun = true;
                        });
                    } catch (IOException e) {
                        // An I/O failure from the geocoder is logged and handled like an empty
                        // result.
                        AppLog.logError(this, " CurrentLocationGeocoder error: " + e.getMessage());
                        GardafenSdk.isFirstRun = true;
                        activity.getHandler().post(clearLocationAction);
                    }
                } else {
                    GardafenSdk.isFirstRun = true;
                    activity.getHandler().post(clearLocationAction);
                }
            }
        }, "ConsultSearchViewController_runCurrentLocationGeocoder").start();
    }

    /**
     * True when the search text is empty or contains the localized "Current Location", with both
     * compared in lower case.
     */
    private boolean isFieldEmptyOrCurrentLocation()
    {
        String searchFieldTextLowerCase = searchField.getText().toLowerCase();
        String currentLocationTextString = GardafenSdk.baseHelper.getLocalizedString("Current Location").toLowerCase();
        return this.searchField.getText().isEmpty() || searchFieldTextLowerCase.contains(currentLocationTextString);
    }

    /**
     * Checks the given field's text against the search field's option texts, ignoring case; when
     * there are no options it returns false. getJSONObject and getString throw JSONException on a
     * malformed entry, and the caller treats that as invalid.
     */
    private boolean isOptionValid(TdFormField field) throws JSONException
    {
        boolean valid = false;
        JSONArray searchOptions = getSearchOptions(searchField);
        String fieldText = field.getText();
        for (int i = 0; searchOptions != null && i < searchOptions.length(); i++) {
            JSONObject option = searchOptions.getJSONObject(i);
            String optionText = option.getString("text");
            if (optionText.equalsIgnoreCase(fieldText)) {
                valid = true;
                break;
            }
        }

        return valid;
    }

    @Override
    public void onLocationDenied()
    {
        super.onLocationDenied();
        AppLog.logError(this, " location permissions DENIED");
        // Denial clears the location entry at once, on the calling thread.
        clearLocationAction.run();
    }

    @Override
    public void onLocationGranted()
    {
        AppLog.logInfo(this, " location permission granted");
        // After permission is granted, the location check is repeated with the same callbacks that
        // requestCurrentLocation uses.
        activity.locationHandler.checkLocation(this, resetFieldAction, null, clearLocationAction);
    }

    @Override
    public void onLocationReceived(Location location)
    {
        super.onLocationReceived(location);
        AppLog.logInfo(this, " onLocationReceived: " + location);
        // Loading is shown before the worker thread starts, so the spinner covers the whole
        // lookup.
        searchField.showLoading();
        hideCloseButton(searchField);
        // look up what "Current Location" resolves to
        resolveLocationToOption(location);
        // The location is sent with the request right away, without waiting for the geocoder
        // result.
        LocationUtils.sendLocation(request, location);
    }

    @Override
    public void onStart(ActivityType type, HashMap<ActivityKey, Object> data)
    {
        super.onStart(type, data);
        boolean searchFieldValueExists = searchField.getFieldValue() != null && !searchField.getFieldValue().isEmpty();
        AppLog.logInfo(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);
        // A location is requested only when the search field has no stored value, so an existing
        // choice is kept on start.
        if (!searchFieldValueExists) {
            activity.locationHandler.requestLocation(() -> requestCurrentLocation(this), null);
        }
    }

    @Override
    public void onFieldChanged(FieldAction fieldAction, FormField field)
    {
        // Validation runs when no field is given or the stored value is a real choice, neither
        // empty nor the localized "Current Location"; otherwise the field is only selected. For
        // example, with stored value "TX" and shown text "Texas", an option with text "texas"
        // passes.
        if (field == null || (searchField.getFieldValue() != null && !searchField.getFieldValue().isEmpty() && !searchField.getFieldValue().equals(GardafenSdk.baseHelper.getLocalizedString("Current Location")))) {
            boolean valid = false;
            try {
                valid = isOptionValid(searchField);
            } catch (JSONException e) {
                /* this is not a critical error, but valid will be false if we can't execute this, so we consider the form invalid */
            }
            if (valid) {
                super.onFieldChanged(fieldAction, field);

            } else {
                // The message names the field by its title, placed into the localized "%s field is
                // invalid" pattern.
                String fieldName = searchField.getField().title;
                String message = GardafenSdk.baseHelper.getLocalizedString("%s field is invalid", fieldName);
                activity.showMessage(message);
            }

        } else {
            selectField(field);
        }
    }

    @Override
    public void onOptionSelected(int position)
    {
        // Position 0 is always the "Current Location" entry that
        // populateOptionsWithCurrentLocation inserts.
        if (position == 0) {
            activity.locationHandler.showRationale(clearLocationAction, this);
        } else {
            HashMap<String, Object> map = new HashMap<>();
            map.put(searchField.getField().name, options.get(position).optString("value"));
            // selectedValues is replaced by a single-entry object that maps the field name to the
            // option value, dropping any earlier entries.
            selectedValues = new JSONObject(map);
            setSearchText(options.get(position).optString("text"));
        }

        hideOptions();
        // Rebuilding with an empty term refills the list with every option after a pick.
        onSearchTextChanged("");
        refreshOptions();
    }

    @Override
    public void onSearchTextChanged(String searchTerm)
    {
        // The list is rebuilt from scratch on each call, and the adapter is notified before the
        // base class handles the term.
        options.clear();

        ArrayList<JSONObject> initialSearchOptions = new ArrayList<>();

        JSONArray searchOptions = getSearchOptions(searchField);
        if (searchOptions != null) {
            for (int i = 0; i < searchOptions.length(); i++) {
                initialSearchOptions.add(searchOptions.optJSONObject(i));
            }
        }
        populateOptionsWithCurrentLocation(searchTerm, initialSearchOptions);

        optionsAdapter.notifyDataSetChanged();
        super.onSearchTextChanged(searchTerm);
    }

    @Override
    public void onScreenLoaded(FormScreen screen)
    {
        super.onScreenLoaded(screen);
        applySearchIcon(searchField); // make sure the 'search' icon is applied
    }

    @Override
    public void onFieldClicked(FormField field)
    {
        // For search fields backed by a TdFormField, a click only shows the text of the option
        // whose value matches the stored selection and never reaches the base handler; with no
        // match the text stays as it is.
        if (field.params.contains("TDFieldOptionSearch")) {
            View view = field.view;
            if (view instanceof TdFormField) {
                TdFormField inputFieldView = (TdFormField)view;
                Object currentValue = getSelectedValue(field.name, formScreen.name);
                final JSONArray searchOptions = getSearchOptions(inputFieldView);

                if (currentValue instanceof String && searchOptions != null) {
                    for (int i = 0; i < searchOptions.length(); i++) {
                        JSONObject option = searchOptions.optJSONObject(i);
                        if (option != null) {
                            final String optionValue = option.optString("value");
                            if (!optionValue.isEmpty() && optionValue.equals(currentValue)) {
                                setSearchText(option.optString("text"));
                                return;
                            }
                        }
                    }
                }
                return;
            }
        }

        super.onFieldClicked(field);
    }

    @Override
    public ApiRequest buildFormData()
    {
        final ApiRequest requestData = super.buildFormData();
        for (String key : fieldViews.keySet()) {
            if (fieldViews.get(key) instanceof TdFormField) {
                TdFormField field = (TdFormField)fieldViews.get(key);
                // Search-field values lose the localized current-location suffix, so "Texas" plus
                // that suffix is sent as "Texas"; the edits go to the controller's request.params,
                // while requestData is what is returned.
                if (field.getField().params.contains("TDFieldOptionSearch")) {
                    final Object optionValue = request.params.get(field.getField().name);
                    if (optionValue instanceof  String) {
                        final String replacedOptValue = ((String)optionValue).replace(" " + GardafenSdk.baseHelper.getLocalizedString("current_location"), "");
                        request.params.put(field.getField().name, replacedOptValue); // remove 'current location' text from the values being sent
                    }
                }
            }
        }
        return requestData;
    }

    @Override
    public void onFieldsCreated(List<FormField> fields)
    {
        super.onFieldsCreated(fields);
        for (FormField field : fields) {
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof TdFormField) {
                // Posting delays the icon until the current message on the main thread has
                // finished.
                activity.getHandler().post(() -> refreshSearchIcon(field));
            }
        }
    }

    private void refreshSearchIcon(FormField field)
    {
        applySearchIcon(field.view);
    }

    @Override
    public String getOptionText(int position)
    {
        // Reads from the same filtered options list that onOptionSelected indexes.
        return options.get(position).optString("text");
    }
}
