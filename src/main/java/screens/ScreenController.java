/*
 * Turns a served screen definition into views and carries out what the user does on them. Building
 * goes attach, then loadScreen, then onScreenLoaded, which calls overridable hooks in a fixed
 * order: onScreenData, palettes, bindScreen, onScreenBound, configureEditor and animateProgress.
 * Taps and value changes reach handleAction, which opens screens through the navigator, goes back
 * or submits. A submit collects the form into request, posts it on a worker thread, and brings the
 * answer back on the main thread to onResponse. onResponse stores the answer as session, which is
 * where the next screen is read from. The getters near the end expose this same state to request
 * builders, actions and field views.
 */
package screens;

import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

import api.ApiClient;
import api.ApiRequest;
import api.ResponseEvent;
import app.typography.FieldRenderer;
import app.ui.ErrorMessages;
import app.ui.TdLog;
import com.gardafen.members.sdk.data.FieldAction;
import events.ActivityKey;
import events.ActivityType;
import ui.ScreenTrigger;

/**
 * Shows one served screen: its title, then a view for each field, in a scrolling column.
 */
public class ScreenController implements provider.VcDataProvider, app.screens.ScreenCallbacks {
	/**
	 * Must be set before attach, because attach builds from it and every lifecycle hook logs its
	 * name.
	 */
	public FormScreen formScreen;
	public MainActivity activity;
	/**
	 * Replaced on every attach through a navigator.
	 */
	public Navigator navigator;
	/**
	 * Maps each field name to its rendered view, in render order. A later field with the same name
	 * replaces the view but keeps the first one's place in the iteration order.
	 */
	public final LinkedHashMap<String, View> fieldViews = new LinkedHashMap<>();
	/** The field view that takes the focus when the screen is shown (TDFieldOptionFirstResponder). */
	private View firstResponderView;
	public ScrollView scrollView;
	public com.gardafen.members.sdk.views.DrawableLinearLayout container;
	public TextView titleView;
	/** The screen's current request: the form's values as last collected, and what the screen adds. */
	public ApiRequest request = new ApiRequest();
	/** The last answer to this screen's request; the next screen is read from it. */
	public ResponseEvent session;

	/** The screen that opened this one to work for it (a photo modal's list), null when none did. */
	public ScreenController parentController;
	/** The file picker of a screen that takes attachments, made when its views are built. */
	public app.ui.FilePicker filePicker;

	/** The data selected on this screen, sent with its next request (its url_request_data, or whole). */
	public final HashMap<String, Object> selectedData = new HashMap<>();

	/** What runs once the base handling of a response is done. */
	public interface Callback {
		void execute();
	}

	/**
	 * Builds the screen's views for the activity, once, and returns their root.
	 */
	public View attach(MainActivity activity, Navigator navigator) {
		this.navigator = navigator;
		// Views are built only on the first attach; later attaches, such as when goBack shows the
		// screen again, return the same scroll view.
		if (scrollView == null) {
			this.activity = activity;
			loadScreen(formScreen);
		}
		return scrollView;
	}

	/** Joins the activity only: a controller whose views go into another screen's container. */
	public void attach(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Builds the views of a screen for a controller that is not shown through a navigator.
	 */
	public void loadScreen(FormScreen screen) {
		formScreen = screen;
		// The scroll view and column are made only once; a second loadScreen adds the new screen's
		// views to the same column without clearing it.
		if (container == null) {
			scrollView = new com.gardafen.members.sdk.views.ScreenScrollView(activity);
			container = new com.gardafen.members.sdk.views.DrawableLinearLayout(activity);
			container.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(container);
		}
		onScreenLoaded(screen);
	}

	/**
	 * Builds the screen's views, then lets the screen work on them.
	 */
	public void onScreenLoaded(FormScreen screen) {
		// onScreenData runs first so that fields a screen adds get rendered; onScreenBound runs
		// after bindScreen so it sees every field view.
		onScreenData(screen);
		// The screen's palettes are in place before its views look theirs up.
		app.palette.PaletteManager.INSTANCE.loadScreenPalettes(screen);
		bindScreen(screen);
		onScreenBound(screen);
		configureEditor();
		// animateProgress posts its work, so it runs only after these views are laid out.
		animateProgress();
	}

	/** Once the views are built: a screen sets up its text editors (their keyboard actions). */
	public void configureEditor() {
		TdLog.logInfo(this, "editors of " + formScreen.name + " as built");
	}

	/** The screen's data is here, before its views are built: a screen may add fields. */
	public void onScreenData(FormScreen screen) {
		TdLog.logInfo(this, "data of " + screen.name + ": " + screen.data.keySet());
	}

	/**
	 * Shows the title and a view for each field; the views are kept in fieldViews by field name.
	 */
	public void bindScreen(FormScreen screen) {
		titleView = new TextView(activity);
		titleView.setText(screen.title);
		titleView.setTypeface(GardafenSdk.typefaceBold);
		container.addView(titleView);
		for (FormField field : screen.fields) {
			// Passing the child count appends each view. The title is at index 0, the fields
			// follow in definition order, and the footer fields come after them.
			addDefaultFieldView(container, container.getChildCount(), field);
		}
		bindFooter(screen);
		// The column ends with the space that its last view asks for below it.
		container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), app.ui.ItemViews.bottomMarginOfLast(container));
		// The LOAD event is tracked on every build, each refresh included.
		GardafenSdk.trackScreenEvent(screen, ScreenTrigger.LOAD, this);
	}

	/**
	 * Builds the field's view into parent at index and keeps it by field name; a view made from a
	 * templated list's item is tagged with its item type.
	 */
	public void addDefaultFieldView(android.view.ViewGroup parent, int index, FormField field) {
		// A listener is set only when the field has an action and no listener yet, so one set
		// earlier is kept. It reads the tapped field's action at the moment of the tap.
		if (field.action != null && field.clickActionListener == null) {
			field.clickActionListener = tapped -> handleFieldAction(tapped.action, tapped);
		}
		// Only a view that the renderer reports as rendered, and that belongs to a named field, is
		// kept in fieldViews.
		if (FieldRenderer.render(activity, parent, index, field, this) && field.name != null && field.view != null) {
			fieldViews.put(field.name, field.view);
			Object itemType = field.data.get("templated_field_type");
			if (itemType != null) {
				field.view.setTag(form.ViewIds.templatedViewTypeTag, itemType);
			}
		}
	}

	/** The screen's footer fields (its buttons) follow its fields. */
	public void bindFooter(FormScreen screen) {
		for (FormField field : screen.footerFields) {
			addDefaultFieldView(container, container.getChildCount(), field);
		}
	}

	/** A field view asks for its field's action. */
	public void handleFieldAction(FieldAction action, FormField field) {
		if (action != null) {
			// Only real actions are tracked; handleAction ignores a null action anyway.
			GardafenSdk.trackActionEvent(action, ui.ActionTrigger.TAP, this);
		}
		handleAction(action, field);
	}

	/**
	 * Called once the screen's views are built: the title and the buttons' names show what the screen
	 * set while building them (TreatmentEditScreen's title, TreatmentEntryScreen's edit button).
	 */
	public void onScreenBound(FormScreen screen) {
		TdLog.logInfo(this, "bound " + screen.name + ": " + fieldViews.keySet());
		// The title is set again because a screen may change formScreen.title in its hooks after
		// bindScreen first set it.
		if (titleView != null) {
			titleView.setText(screen.title);
		}
		for (View view : fieldViews.values()) {
			// Only button views are relabelled, and their label is taken to be the layout's last
			// child.
			FormField field = view instanceof com.gardafen.members.sdk.views.ButtonFieldView ? ((com.gardafen.members.sdk.views.ButtonFieldView) view).getField() : null;
			View label = field == null ? null : ((LinearLayout) view).getChildAt(((LinearLayout) view).getChildCount() - 1);
			// The content description records the title last shown, so a label whose title is
			// unchanged is left alone, and once it is set the next pass skips it.
			if (label instanceof TextView && !android.text.TextUtils.equals(field.title, view.getContentDescription())) {
				((TextView) label).setText(field.title);
				view.setContentDescription(field.title);
			}
		}
		// The field that last had the focus (recorded by onFocusChanged) gets it back after every
		// build.
		if (firstResponderView != null) {
			firstResponderView.requestFocus();
		}
	}

	public View getFirstResponder() {
		return firstResponderView;
	}

	public void setFirstResponder(View view) {
		firstResponderView = view;
	}

	/**
	 * Acts on a field's action: "screen" and "modal_screen" open the named screen, "back" goes
	 * back, "submit" sends the form to the action's value (a server path), "openUrl" opens the url,
	 * "dialog" with "dismiss" closes the screen.
	 */
	public void handleAction(FieldAction action, FormField field) {
		// An action without a type is ignored silently, whereas an unknown type is logged.
		if (action == null || action.type == null) {
			return;
		}
		switch (action.type) {
			case "screen":
				// Only a "screen" action with a value takes the navigation action; without a value
				// it falls through to the case below.
				if (action.value != null) {
					new action.NavigateToScreenAction(action, this, new provider.RequestBuilder(this), new provider.PreNavigationHandler(this)).execute();
					break;
				}
			case "modal_screen":
				// A modal gets the action's data as a "screen" action hands it on, and this screen as its modalDelegate.
				ScreenController modal = action.type.equals("modal_screen") ? FormScreen.loadScreenByIdentifier(activity, action.value, buildRequest(), session, action.data) : null;
				// When the identifier loads nothing, a "modal_screen" action falls back to
				// openScreen with modal true, using the value as the screen's name.
				if (modal != null) {
					modal.formScreen.modalDelegate = this;
					navigator.presentModal(modal);
					break;
				}
				navigator.openScreen(true, action.type.startsWith("modal"), action.value);
				break;
			case "back":
				new action.BackNavigationAction(this).execute();
				break;
			case "submit":
				submit(action, field);
				break;
			case "action":
				onAction(action.value);
				break;
			case "property":
				// Its data ({"type": a FieldProperty.PropertyType, "value", "data"}) goes to the view of the field that its value names.
				if (fieldViews.get(action.value) instanceof form.FormFieldApi) {
					((form.FormFieldApi) fieldViews.get(action.value)).handleProperty(new events.FieldProperty(
							events.FieldProperty.PropertyType.valueOf(action.data.optString("type")), action.data.optString("value", null), action.data.optJSONObject("data")));
				}
				break;
			case "openUrl":
				openUrl(action.value);
				break;
			case "dialog":
				// A "dialog" action with any other value falls through to default and is logged as
				// unknown.
				if ("dismiss".equals(action.value)) {
					dismiss();
					break;
				}
			default:
				TdLog.logError(this, "unknown action type: " + action.type);
		}
	}

	/** A field's value changed: its action runs. */
	public void onFieldChanged(FieldAction action, FormField field) {
		handleAction(action, field);
	}

	/** The request this screen sends: a copy of its request, filled by prepareRequest (RequestBuilder). */
	public ApiRequest buildRequest() {
		return new provider.RequestBuilder(this).buildRequest();
	}

	/** Fills a request with what this screen sends (RequestBuilder.populateParams). */
	public void prepareRequest(ApiRequest request) {
		new provider.RequestBuilder(this).populateParams(request);
	}

	/** Every field is valid unless its screen says otherwise. */
	public boolean isFormValid() {
		return true;
	}

	/**
	 * The cross-field checks (FormValidator) mark each field in error and list them on the error card
	 * below the title; then the screen's own rule.
	 */
	public boolean validateForm() {
		java.util.List<com.gardafen.members.sdk.views.FormErrorModel> errors = new provider.FormValidator(this).getFormErrors();
		// The card is made on the first failure, and made again when a refresh has taken the old
		// one off. It is placed right after the title.
		if (!errors.isEmpty() && container != null && (errorCard == null || errorCard.getParent() == null)) {
			errorCard = new com.gardafen.members.sdk.views.ErrorModelsView(activity);
			errorCard.setOnErrorFieldClickListener(View::requestFocus);
			container.addView(errorCard, container.indexOfChild(titleView) + 1);
		}
		if (errorCard != null) {
			// Each validation replaces the listed errors; when none are left, the card is hidden
			// rather than removed.
			errorCard.setErrorModels(new java.util.ArrayList<>(errors));
			errorCard.setVisibility(errors.isEmpty() ? View.GONE : View.VISIBLE);
		}
		// The screen's own rule, isFormValid, runs only when the cross-field checks found nothing.
		return errors.isEmpty() && isFormValid();
	}

	/** The card that lists the fields in error after a failed validation; a tap on one focuses it (the scroll view follows). */
	public com.gardafen.members.sdk.views.ErrorModelsView errorCard;

	/**
	 * The form's values, collected from the field views into the screen's request.
	 */
	public ApiRequest buildFormData() {
		// Fills and returns the screen's own request object, not a new one.
		request.applyScreen(this);
		return request;
	}

	/** Sends the form as no field's tap (the screen's own action). */
	public void submit(FieldAction action) {
		submit(action, null);
	}

	/**
	 * Collects the form (a screen's rule reads its request), then, after the tapped field's
	 * validateRequiredFields when the action asks for it, sends a copy of it to the action's path on
	 * a worker thread; the answer comes back to onResponse on the main thread.
	 */
	public void submit(FieldAction action, FormField field) {
		// The form is collected before validation so that a screen's rule can read the request;
		// what copy() returns here is what gets sent.
		final ApiRequest form = buildFormData().copy();
		// A failed check stops here: nothing is sent and onResponse is not called.
		if (action.needsValidation && !validateRequiredFields(field)) {
			return;
		}
		final String path = action.value;
		new Thread(() -> {
			// The network call blocks, so it runs on its own thread, named after the path.
			Pair<Boolean, ?> result = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.POST, path, form.params, false);
			// Any result that is not a JSON object, an error result included, leaves an empty
			// object; an error result's message is then put under "error".
			JSONObject json = result.second instanceof JSONObject ? (JSONObject) result.second : new JSONObject();
			if (result.second instanceof api.ErrorResult) {
				try {
					json.put("error", ((api.ErrorResult) result.second).message);
				} catch (org.json.JSONException e) {
					TdLog.logError(this, "submit: " + e.getMessage());
				}
			}
			// Views may only be touched on the main thread, so the answer is posted there.
			activity.runOnUiThread(() -> onResponse(new ResponseEvent(path, result.first, json)));
		}, "submit " + path).start();
	}

	/** A successful answer continues the screen; a failed one is shown. */
	public void onResponse(ResponseEvent response) {
		if (response.isSuccess()) {
			// An answer holding "member_id" signs in before the screen continues, so the actions
			// that follow see the member.
			if (response.json != null && response.json.has("member_id")) {
				signIn(response.json);
			}
			onContinue(response);
		} else {
			// Field errors arrive as {"errors": {"email": "Required"}} and become a map from field
			// name to message for the field views.
			JSONObject errors = response.json == null ? null : response.json.optJSONObject("errors");
			if (errors != null) {
				HashMap<String, String> byField = new HashMap<>();
				for (java.util.Iterator<String> keys = errors.keys(); keys.hasNext(); ) {
					String key = keys.next();
					byField.put(key, errors.optString(key));
				}
				createStateHandlers().onFieldErrors(byField);
			}
			// Besides the field errors, one message is shown: the one found in the answer, or else
			// the generic text.
			String message = ApiClient.extractErrorMessage(new Pair<>(false, response.json));
			showError(message != null ? message : ErrorMessages.generic());
		}
	}

	/**
	 * A sign-in answer (it names the member): the session and the member are stored, then the device
	 * is registered for pushes and subscribed to them.
	 */
	public void signIn(JSONObject json) {
		// Login data goes to the API client before the member data is published and the device is
		// registered.
		GardafenSdk.apiClientInstance.handleLoginResponse(json);
		GardafenSdk.eventBus.setUserData(new com.gardafen.members.sdk.data.UserData(json));
		GardafenSdk.eventBus.update();
		GardafenSdk.baseHelper.registerDeviceForPush();
		com.quickblox.messages.services.SubscribeService.subscribeToPushes(activity);
	}

	/**
	 * After a successful answer: an action in the answer is carried out.
	 */
	public void onContinue(ResponseEvent response) {
		continueWith(response, () -> {
			// The action is read after continueWith has stored the session. A "screen" action with
			// no value therefore opens this very answer's "next_screen" when this screen is the
			// navigator's top.
			JSONObject action = response.json == null ? null : response.json.optJSONObject("action");
			if (action != null) {
				handleAction(new FieldAction(action), null);
			}
		});
	}

	/**
	 * Keeps the answer as the screen's session (the next request carries its params, the next
	 * screen is read from it), then runs the callback.
	 */
	public void continueWith(ResponseEvent response, Callback callback) {
		// Stored before the callback runs, because the callback may already read it.
		session = response;
		if (callback != null) {
			callback.execute();
		}
	}

	public void showError(String message) {
		activity.showErrorMessage(message);
	}

	/**
	 * The result of a flow the host ran for this screen (biometrics, a permission): screens that
	 * started one take it over; here it is only logged.
	 */
	public void onResult(boolean result, Integer requestCode) {
		TdLog.logInfo(this, "result " + result + " for request " + requestCode);
	}

	/** The screen is shown again (and when the activity resumes with it on top). */
	public void onResume() {
		TdLog.logInfo(this, "resumed " + formScreen.name);
	}

	/** Something happened to the activity or the stack (REFRESH_STACK: back on top after a modal). */
	public void onActivityEvent(ActivityType type, HashMap<ActivityKey, Object> data) {
		TdLog.logInfo(this, "activity event " + type + " on " + formScreen.name);
	}

	private int debugTaps;

	/**
	 * A touch on a screen's logo: five taps turn the debug mode on and show the screen again with
	 * its debug views. Returns whether the touch was taken.
	 */
	public boolean handleTouchEvent(android.view.MotionEvent event) {
		// Only a finger lift counts, and once debug mode is on, every touch is left to others.
		if (event.getAction() != android.view.MotionEvent.ACTION_UP || GardafenSdk.debugEnabled) {
			return false;
		}
		// Lifts 1 to 4 are only counted; the fifth turns debug mode on and rebuilds the views. The
		// count is never reset.
		if (++debugTaps >= 5) {
			GardafenSdk.debugEnabled = true;
			refresh();
		}
		return true;
	}

	/** The user cancels the screen: it closes. */
	public void onCancel() {
		dismiss();
	}

	/** Closes this screen: the navigator goes back to the one below. */
	public void dismiss() {
		// goBack pops whatever is on top of the navigator. At a modal's root it closes the modal,
		// and at the main root nothing happens.
		navigator.goBack();
	}

	// The lifecycle that the host activity and the navigator report.

	/** The host activity paused with this screen on top. */
	public void onPause() {
		TdLog.logInfo(this, "paused " + formScreen.name);
	}

	/** The host activity stopped with this screen on top. */
	public void onViewStopped() {
		TdLog.logInfo(this, "stopped " + formScreen.name);
	}

	/** Another screen was shown over this one. */
	public void onSuspend() {
		TdLog.logInfo(this, "suspended " + formScreen.name);
	}

	/** The host activity is going away with this screen in its stack. */
	public void onDetach() {
		TdLog.logInfo(this, "detached " + formScreen.name);
	}

	/** Back was pressed on this screen: false when the screen handled it and is to stay. */
	public boolean onBackPressed() {
		return true;
	}

	/** Whether the screen may be closed by the user. */
	public boolean isCloseable() {
		return false;
	}

	/** The side menu starts to show over this screen. */
	public void onMenuShowing() {
		TdLog.logInfo(this, "menu showing over " + formScreen.name);
	}

	// Hooks that screens take over.

	/** An action of type "action" names a function of the screen; screens run theirs. */
	public void onAction(String key) {
		TdLog.logError(this, "no action " + key + " on " + formScreen.name);
	}

	/** Builds the screen's views again from its definition. */
	public void refresh() {
		// Only the column's children go, while the scroll view and column stay, so the rebuild
		// goes through onScreenLoaded and not loadScreen. The error card leaves with the children
		// and is made again on the next failed validation.
		container.removeAllViews();
		fieldViews.clear();
		onScreenLoaded(formScreen);
	}

	/** The location permission this screen asked for (MainActivity.locationHandler) was granted. */
	public void onLocationGranted() {
		TdLog.logInfo(this, "location granted");
	}

	/** The location permission this screen asked for was refused. */
	public void onLocationDenied() {
		TdLog.logInfo(this, "location denied");
	}

	// Taps, the next screen and the location.

	/** The device's location that this screen asked for (locationHandler.checkLocation). */
	public void onLocationReceived(android.location.Location location) {
		TdLog.logInfo(this, "location received on " + formScreen.name);
	}

	/** A field's view was tapped: the field's action runs. */
	public void onFieldClicked(FormField field) {
		handleAction(field.action, field);
	}

	/** The form is done: the next screen is pending (a spinner shows) until a screen is shown. */
	public void proceedToNextScreen() {
		// The spinner stays until some screen is shown, because Navigator.show clears the flag and
		// empties the container.
		navigator.setPendingScreen();
	}

	/**
	 * After layout, a stepped screen finds its step views (tagged with StepTags) and its progress
	 * (formScreen.progress, percent) runs up from 0 in 250 ms: onProgressChanged each frame, then
	 * onAnimationEnd.
	 */
	public void animateProgress() {
		// Posted so that it runs after layout; each build, refresh included, starts one more
		// animation.
		container.post(() -> {
			StepTags.tag(formScreen);
			findStepViews();
			computeMaxProgress();
			// For a progress of 60, the value runs from 0 to 60 over 250 ms, and each frame is
			// passed to onProgressChanged.
			android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofFloat(0F, formScreen.progress);
			animator.setDuration(250);
			animator.addUpdateListener(a -> onProgressChanged((Float) a.getAnimatedValue()));
			animator.addListener(new android.animation.AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					ScreenController.this.onAnimationEnd(ActivityType.ANIMATION_END, null);
				}
			});
			animator.start();
		});
	}

	/** Stepped screens keep their step views. */
	public void findStepViews() {
		TdLog.logInfo(this, "no step views on " + formScreen.name);
	}

	/** Stepped screens work out the progress their last step stands for. */
	public void computeMaxProgress() {
		TdLog.logInfo(this, "progress " + formScreen.progress + " on " + formScreen.name);
	}

	/** A frame of the progress animation. */
	public void onProgressChanged(float percentComplete) {
		container.invalidate();
	}

	/** The progress animation ended. */
	public void onAnimationEnd(ActivityType type, HashMap<ActivityKey, Object> data) {
		container.invalidate();
	}

	/** This screen is closed by going back: it leaves the stack. */
	public void onScreenLeave() {
		TdLog.logInfo(this, "leaving " + formScreen.name);
	}

	/** The system is low on memory while this screen is on top. */
	public void onScreenLowMemory() {
		TdLog.logInfo(this, "low memory on " + formScreen.name);
	}

	/** The screen's views were laid out anew (size or orientation change). */
	public void onLayoutChanged() {
		TdLog.logInfo(this, "layout changed on " + formScreen.name);
	}

	/** Shows the field errors of a failed answer ({"errors": {"field": "message"}}) on the field views. */
	public app.statehandlers.ErrorListener createStateHandlers() {
		// The views are read through the supplier when errors arrive, so a refresh done since the
		// screen was built is reflected.
		return new app.statehandlers.StateHandlers(createDefaultStateHandlersProvider(), () -> new java.util.HashSet<>(fieldViews.values()));
	}

	/** Puts an error (null: none) on a field view that can show one. */
	public kotlin.jvm.functions.Function2<View, String, kotlin.Unit> createDefaultStateHandlersProvider() {
		return (view, error) -> {
			// Views that cannot show an error are passed over, and a null error clears the error
			// status.
			if (view instanceof app.ui.FieldValidator) {
				((app.ui.FieldValidator) view).setErrorMessage(error);
				((app.ui.FieldValidator) view).setErrorStatus(error != null);
			}
			return kotlin.Unit.INSTANCE;
		};
	}

	/** The check a button field runs before it acts: the form's validation. */
	public boolean validateRequiredFields(FormField field) {
		return validateForm();
	}

	/** A field is valid unless its view reports an error. */
	public boolean isFieldValid(FormField field) {
		// A view that cannot validate itself counts as valid.
		return !(field.view instanceof app.ui.FieldValidator) || ((app.ui.FieldValidator) field.view).isValid();
	}

	// provider.VcDataProvider: what actions and request builders read from the screen.
	@Override
	public com.gardafen.members.sdk.ActivityBase getSdkContext() {
		return activity;
	}

	@Override
	public FormScreen getDataStore() {
		return formScreen;
	}

	@Override
	public HashMap<String, Object> getParams() {
		return selectedData;
	}

	@Override
	public Navigator getNavigator() {
		return navigator;
	}

	@Override
	public ApiRequest getEventHandler() {
		return request;
	}

	@Override
	public void setEventHandler(ApiRequest request) {
		this.request = request;
	}

	@Override
	public ScreenController getCurrentScreen() {
		// A controller with no navigator, or one used before any screen is shown, answers with
		// itself.
		return navigator != null && navigator.controller != null ? navigator.controller : this;
	}

	@Override
	public ResponseEvent getSession() {
		return session;
	}

	@Override
	public MainActivity getActivity() {
		return activity;
	}

	@Override
	public LinkedHashMap<String, View> getViews() {
		return fieldViews;
	}

	// app.screens.ScreenCallbacks: what the field views ask of their screen.
	/** An http(s) url is opened; other text is shown as a message. */
	@Override
	public void showMessage(String message) {
		if (message.startsWith("http://") || message.startsWith("https://")) {
			openUrl(message);
		} else {
			activity.showMessage(message);
		}
	}

	/** Opens the url with a view intent (the browser). */
	public void openUrl(String url) {
		activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
	}

	@Override
	public FormScreen getScreenData() {
		return formScreen;
	}

	/** The Enter key on a text field closes the keyboard. */
	@Override
	public boolean onKeyEvent(com.gardafen.members.sdk.views.TdFormField field, android.view.KeyEvent event) {
		// Only the key's release is taken; its press returns false and goes on to the field.
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER && event.getAction() == android.view.KeyEvent.ACTION_UP) {
			activity.hideKeyboard();
			return true;
		}
		return false;
	}

	/** An event of a field's view (a carousel page switch) is tracked as the field's action says for it. */
	public void track(events.FieldEvent event, FieldAction action) {
		GardafenSdk.trackFieldEvent(action, event.getName(), event.getValue(), this);
	}

	/** A text field's Next key: the focus moves on to the field below it, else the keyboard goes. */
	public void onFieldEditorAction(com.gardafen.members.sdk.views.TdFormField field) {
		// focusSearch finds the nearest focusable view below, so on the last field the keyboard
		// closes instead.
		android.view.View next = field.focusSearch(android.view.View.FOCUS_DOWN);
		if (next != null) {
			next.requestFocus();
		} else {
			activity.hideKeyboard();
		}
	}

	@Override
	public void onFocusChanged(com.gardafen.members.sdk.views.TdFormField field) {
		// The last focused field is remembered, so onScreenBound and the menu's closing can give
		// the focus back to it.
		setFirstResponder(field);
	}

	/** Puts the value into the view of the field. */
	@Override
	public void setFieldValue(String value, FormField field) {
		if (field.view instanceof app.ui.FieldView) {
			((app.ui.FieldView) field.view).setFieldValue(value);
		}
	}

	/** The value of the focused text field, null when none has the focus. */
	@Override
	public String getCurrentValue() {
		// Only a focused view that is a FieldView gives a value, returned as its toString.
		Object value = getFirstResponder() instanceof app.ui.FieldView ? ((app.ui.FieldView) getFirstResponder()).getFieldValue() : null;
		return value == null ? null : value.toString();
	}
}
