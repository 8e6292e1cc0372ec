/*
 * Form field shown as a WebView that loads field.text as a URL and talks to the page through a
 * JavaScript bridge named Android. After each page load an injected script forwards postMessage
 * events from the field URL's origin to receiveMessage, and reports the page height to resize,
 * which sets the view's height. Incoming messages are matched by their action against the
 * message_catch actions read from field_data, and the matches go to the ScreenController on the UI
 * thread. Window requests for allow-listed links become openUrl actions, and the value, clear and
 * refresh methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;
import app.ui.FieldView;

import form.Dimens;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import screens.ScreenController;

public final class WebFieldView extends WebView implements FieldView {
    public static String viewName = "webViewField";
    ScreenController actionHandler;
    private FormField field;
    /**
     * Entries of message_catch.action from field_data. They stay empty when that data is absent or
     * malformed, and then receiveMessage ignores every message.
     */
    private JSONArray catchActions = new JSONArray();

    public WebFieldView(Activity activity, ScreenController screenController, FormField field) {
        super(activity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // apply layout
        setLayoutParams(params);

        // field must be set before the bridge is created below, because the bridge constructor
        // reads field.data through loadActions.
        this.field = field;
        // assign field's view
        field.view = this;
        // assign action handler
        this.actionHandler = screenController;

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only messages from the origin of the page the field loaded reach the field's actions.
                view.loadUrl("javascript:(function() {var origin = new URL(" + JSONObject.quote(field.text) + ").origin; window.parent.addEventListener ('message', function(event) { if (event.origin === origin) Android.receiveMessage(JSON.stringify(event.data));});})()");
                // The page reports its height in CSS pixels, and resize scales it by the screen
                // density.
                view.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Object fieldData = field.data.get("field_data");
                // The link that asks for the window; the field opens allow-listed ones itself and supplies no window.
                String requested = view.getHitTestResult().getExtra();
                if (fieldData instanceof JSONObject && requested != null) {
                    try {
                        JSONArray openUrls = ((JSONObject) fieldData).getJSONArray("allow_open_external_url");
                        if (openUrls instanceof JSONArray) {
                            for (int i = 0; i < openUrls.length(); i++) {
                                String url = openUrls.getString(i);
                                // Matching is by substring, so any requested link that contains an
                                // allow-listed entry is opened through the screen controller.
                                if (requested.contains(url)) {
                                    FieldAction action = new FieldAction();
                                    action.type = "openUrl";
                                    action.value = requested;
                                    actionHandler.handleAction(action, field);
                                    return false;
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
                // Returning false tells the WebView no new window was created, whether or not the
                // link was opened.
                return false;
            }
        });

        // JavaScript and multiple windows are enabled so that window.open calls from the page
        // reach onCreateWindow.
        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportMultipleWindows(true);
        this.addJavascriptInterface(new JsBridge(this), "Android");

        loadUrl(field.text);
    }

    /**
     * Constraints are applied whatever the parent type is; the method always returns true.
     */
    public static boolean create(Activity activity, ViewGroup parent, FormField field, int pos, ScreenController actionHandler) {
        WebFieldView webFieldView = new WebFieldView(activity, actionHandler, field);

        FieldRenderer.attachTo(webFieldView, parent, pos);
        FieldRenderer.applyConstraints(activity, field);

        return true;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void clear() {

    }


    @Override
    public void refresh() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * Strips one pair of surrounding quotes and then every backslash, undoing the escaping
     * JSON.stringify adds when event.data is already a string: the quoted text "{\"a\":1}" becomes
     * {"a":1}.
     */
    private String unquote(String message) {
        String result = message;
        if (result.startsWith("\"")) {
            result = result.substring(1);
            result = result.substring(0, result.length() - 1);
        }

        return result.replaceAll("\\\\", "");
    }

    /**
     * Each catch entry whose value equals the message's action posts all of its actions, with data
     * wrapped as {data: {action: type, data: message.data}}. A message without a data object
     * throws, which stops the remaining actions but keeps those already posted.
     */
    private void dispatchAction(String actionValue, JSONObject message) throws JSONException {
        for (int i = 0; i < catchActions.length(); i++) {
            JSONObject object = catchActions.getJSONObject(i);
            if (object.getString("value").equals(actionValue)) {

                JSONArray openActions = object.getJSONArray("actions");
                for (int j = 0; j < openActions.length(); j++) {
                    JSONObject actionJSON = openActions.getJSONObject(j);
                    FieldAction fieldAction = new FieldAction();
                    fieldAction.type = actionJSON.getString("type");
                    fieldAction.value = actionJSON.getString("value");
                    JSONObject innerDict = new JSONObject();
                    innerDict.put("action", fieldAction.type);
                    innerDict.put("data", message.getJSONObject("data"));
                    fieldAction.data = new JSONObject().put("data", innerDict);
                    // Messages come in on the page's script thread; the action runs on the UI thread.
                    post(() -> actionHandler.handleAction(fieldAction, field));
                }
            }
        }
    }

    /**
     * Reads field_data.message_catch.action; a missing key leaves catchActions as it was.
     */
    private void loadActions() {
        Object fieldData = field.data.get("field_data");
        if (fieldData instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject) fieldData;
                JSONObject msgCatch = json.getJSONObject("message_catch");
                catchActions = msgCatch.getJSONArray("action");
            } catch (JSONException e) {

            }
        }
    }

    private class JsBridge {
        WebFieldView owner;

        public JsBridge(WebFieldView owner) {
            this.owner = owner;
            loadActions();
        }

        /**
         * Runs on the WebView's JavaScript thread rather than the UI thread. Messages are ignored
         * while no catch actions exist or when they unquote to an empty string, and malformed JSON
         * or a missing action key drops the message.
         */
        @JavascriptInterface
        public void receiveMessage(String message) {
            String unquoted = unquote(message);
            if (catchActions.length() > 0 && !unquoted.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(unquoted);

                    String action = json.getString("action");
                    dispatchAction(action, json);
                } catch (JSONException e) {
                }
            }
        }

        /**
         * Applies the size on the UI thread through the active activity: a height of 300 at
         * density 2.0 becomes 600 px, with field_margin on both sides.
         */
        @JavascriptInterface
        public void resize(final float height) {
            MainActivity.activeInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (height * getResources().getDisplayMetrics().density));
                    params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(Dimens.field_margin);
                    field.view.setLayoutParams(params);
                }
            });
        }
    }
}
