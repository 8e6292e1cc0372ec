/*
 * Wraps an OkHttp client that sends requests to the member API and turns each reply into a Pair: a
 * success flag plus a JSONObject, JSONArray, FileResult or ErrorResult. One lazily created
 * instance holds the auth state: basic credentials, OAuth or JWT bearer tokens, and SSO and
 * auth-data JSON. It loads that state from local records when it is built and replaces it through
 * handleLoginResponse. Every request builder reads this state when the request is made, and the
 * base URL is a static value fixed at construction. Calls run synchronously with execute, so they
 * block the calling thread. The search helpers cancel the previous search of their kind and show
 * API errors on the UI thread.
 */
package api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AttachmentData;
import com.gardafen.members.sdk.data.AuthDataRecord;
import com.gardafen.members.sdk.data.CredentialsRecord;
import com.gardafen.members.sdk.data.OAuthTokenRecord;
import com.gardafen.members.sdk.data.SsoAuthRecord;
import com.gardafen.members.sdk.data.UploadCallback;
import com.gardafen.members.sdk.data.UserData;

import app.ui.AppUtils;
import app.ui.ErrorMessages;
import app.ui.JsonMapper;
import app.ui.LogCategory;
import app.ui.TdLog;

import form.CertificatePins;
import form.ConfigResIds;
import form.StringResIds;

import strings.StringUtils;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public final class ApiClient {
    /**
     * Media type for every JSON request body; makeApiCall and getConsultStatus also set a matching
     * Content-Type header.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by all static helpers such as resolveUrl. When euRegion is true, the value "eu" picks
     * the EU server resource and any other value picks the standard server. A null value with
     * euRegion false picks the default server. A stored "pref_server" preference replaces
     * whichever was chosen.
     */
    public static String baseUrl = null;
    /**
     * Static, but assigned in the constructor. Because the singleton is built once, only the token
     * passed to the first getInstance call is ever sent.
     */
    public static String requestToken = null;
    /**
     * Read only in the constructor, so it must be set before the first getInstance call to have
     * any effect.
     */
    public static boolean euRegion = false;
    private static ApiClient instance;
    public JwtSession jwtSession;
    public String accessToken;
    public String refreshToken;
    public JSONObject ssoAuthentication;
    public JSONObject authData;
    /**
     * Holds the call of the latest makeApiCall run with retainResponse true; this class never
     * reads it.
     */
    public Call keepAliveCall;
    public String basicAuth;
    private Context context;
    private OkHttpClient httpClient;
    /**
     * The three search fields hold the latest call for each search endpoint, so the next search of
     * the same kind can cancel the one still in flight.
     */
    private Call drugSearchCall;
    private Call allergySearchCall;
    private Call registrationSearchCall;
    /**
     * The last call started by makeApiCall. cancelCall acts only on this call, so multipart
     * uploads and getConsultStatus cannot be cancelled through it.
     */
    private Call currentCall;

    private ApiClient(Context context, String token) {
        this.httpClient = new OkHttpClient();
        this.basicAuth = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.context = context;
        requestToken = token;
        // With euRegion on, baseUrl is always replaced by a server resource, so any URL set
        // earlier except the "eu" marker is discarded.
        if (euRegion) {
            if (baseUrl != null && baseUrl.equals("eu")) {
                baseUrl = context.getResources().getString(StringResIds.euServerUrl);
            } else {
                baseUrl = context.getResources().getString(StringResIds.serverUrl);
            }
        } else if (baseUrl == null) {
            baseUrl = context.getResources().getString(StringResIds.defaultServerUrl);
        }
        String preferencesServer = GardafenSdk.getStringPreference("pref_server", null);
        if (preferencesServer != null) {
            baseUrl = preferencesServer;
        }
        // One flag sets the connect, read and write timeouts together: 60 seconds when it is on,
        // 120 when it is off.
        int timeout = context.getResources().getBoolean(ConfigResIds.shortTimeout) ? 60 : 120;
        OkHttpClient.Builder clientBuilder = this.httpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);
        if (context.getResources().getBoolean(ConfigResIds.certificatePinningEnabled)) {
            try {
                String host = baseUrl.replace("https://", "").split("/")[0];
                CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
                for (String pin : CertificatePins.PINS) {
                    pinnerBuilder.add(host, pin);
                }
                clientBuilder.certificatePinner(pinnerBuilder.build());
            } catch (Exception ignored) {
            }
        }
        // The builder copies the default client, so the timeouts and pinner apply only once this
        // replaces httpClient.
        this.httpClient = clientBuilder.build();
        if (!AppUtils.isStorageDisabled()) {
            CredentialsRecord savedCredentials = new Select()
                    .from(CredentialsRecord.class)
                    .executeSingle();
            // Saved basic credentials take priority. The OAuth token record is read only when
            // there is no complete user/password row, so at most one of basicAuth and accessToken
            // is set here.
            if (savedCredentials != null && savedCredentials.user != null &&
                    savedCredentials.password != null) {
                this.basicAuth = Credentials.basic(savedCredentials.user, savedCredentials.password);
                // An empty stored refresh token is skipped, because saveCredentials stores "" when
                // the login reply had none.
                if (savedCredentials.refreshToken != null && !savedCredentials.refreshToken.isEmpty()) {
                    this.refreshToken = savedCredentials.refreshToken;
                }

            } else {
                // try the saved oauth token
                OAuthTokenRecord savedToken = new Select()
                        .from(OAuthTokenRecord.class)
                        .executeSingle();
                if (savedToken != null) {
                    this.accessToken = savedToken.accessToken;
                    this.refreshToken = savedToken.refreshToken;
                }
            }
        }
        // Runs even when storage is disabled, so SSO and auth data can still come back from the
        // event bus.
        this.loadSsoAuth();
        this.loadAuthData();
    }

    /**
     * Request.Builder.header replaces any value already under the same name, so the order of these
     * steps decides which Authorization header is sent. A JWT session token beats the OAuth access
     * token, which beats basic auth. The refresh token, SSO JSON and auth-data JSON go in headers
     * of their own.
     */
    private void addAuthHeadersToBuilder(Request.Builder builder) {
        // Add appropriate auth header to outgoing request.
        if (this.basicAuth != null) {
            TdLog.logInfo(this, " http auth : [redacted]");
            builder.header("Authorization", this.basicAuth);
        }
        if (this.accessToken != null) {
            TdLog.logInfo(this, " oauth access token: [redacted]");
            TdLog.logInfo(this, " oauth refresh token: [redacted]");
            builder.header("Authorization", "Bearer " + this.accessToken);
        }
        if (this.refreshToken != null) {
            builder.header("oauth-refresh-token", this.refreshToken);
        }
        if (this.jwtSession != null) {
            if (this.jwtSession.token != null) {
                TdLog.logInfo(this, " jwt auth : [redacted]");
                builder.header("Authorization", "Bearer " + this.jwtSession.token);
            }
        }
        if (this.ssoAuthentication != null) {
            builder.header("authentication-sso", JSONObjectInstrumentation.toString(this.ssoAuthentication));
        }
        if (this.authData != null) {
            builder.header("authentication-data", JSONObjectInstrumentation.toString(this.authData));
        }
    }

    /**
     * Sets the base headers for makeApiCall and getConsultStatus. FORCE_NETWORK skips any HTTP
     * cache, and the auth headers come from the instance state at the moment of the call.
     */
    private Request.Builder newRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.cacheControl(CacheControl.FORCE_NETWORK)
                .header("Accept", "application/json")
                .header("Gardafen-API-Request-Token", requestToken)
                .header("Mobile-APP-Request", AppUtils.getMobileAppRequestHeader(this.context));
        this.addAuthHeadersToBuilder(builder);
        return builder;
    }

    /**
     * Make a full API url from the passed url string. The url
     * may be RELATIVE (then we make an absolute url by prepending
     * the configured base url) or may be ABSOLUTE - meaning it
     * starts with "https://" or "http://"
     *
     * @param url - absolute or relative url string
     * @return - absolute url string
     */
    public static String resolveUrl(String url) {
        // Is it relative or absolute?
        if (!url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("http")) {
            // If it doesn't end or start with a forward slash, assume we need to add one in the middle
            if (ApiClient.baseUrl.endsWith("/") || url.startsWith("/")) {
                if (ApiClient.baseUrl.endsWith("/") && url.startsWith("/")) {
                    url = StringUtils.removeSuffix(ApiClient.baseUrl, "/") + url;
                } else {
                    url = ApiClient.baseUrl + url;
                }
            } else {
                url = ApiClient.baseUrl + "/" + url;
            }
        }
        return url;
    }

    /**
     * Synchronized, so concurrent first calls build a single instance. The context and token are
     * used only on the first call; later arguments are ignored.
     */
    public static synchronized ApiClient getInstance(Context context, String token) {
        if (instance == null) {
            instance = new ApiClient(context, token);
        }
        return instance;
    }

    /**
     * Returns the "error" string only when the payload is a JSONObject with a non-empty "error".
     * In every other case, including a JSONArray, FileResult or ErrorResult, it returns null.
     */
    public static String extractErrorMessage(Pair<Boolean, ?> fullResult) {
        String errorMessage = null;
        Object content = fullResult.second;
        if (content != null && (content instanceof JSONObject)) {
            errorMessage = ((JSONObject) content).optString("error");
            if (errorMessage.isEmpty()) errorMessage = null;
        }
        return errorMessage;
    }

    /**
     * Turns the API's in-body error codes into (code, message); a code of -1 means "no error" to
     * callers. The code comes from "error_code", then "response_code", and is 0 when both are
     * missing or unreadable. Any case that ends with a null or empty message is turned into -1.
     */
    public static Pair<Integer, String> mapResponseError(JSONObject jsonObject) {
        int errorCode;
        String errorMsg = "";
        try {
            errorCode = jsonObject.getInt("error_code");
        } catch (JSONException e) {
            try {
                errorCode = jsonObject.getInt("response_code");
            } catch (Exception ex) {
                errorCode = 0;
            }
        }

        switch (errorCode) {
            case -1:
                break;
            // Code 0 is a success unless the "valid" and "registered" flags say otherwise.
            // {"valid":false} maps to 7, and {"valid":true,"registered":false} maps to 1. Without
            // either condition the message stays empty, so the result becomes -1.
            case 0:
                if (jsonObject.has("valid") && !jsonObject.optBoolean("valid")) {
                    errorCode = 7;
                    errorMsg = "Member Not Valid";
                } else if (jsonObject.has("valid") && jsonObject.optBoolean("valid") && jsonObject.has("registered") && !jsonObject.optBoolean("registered")) {
                    errorCode = 1;
                    errorMsg = "Member not registered";
                }
                break;
            case 1:
                errorMsg = "The authentication token passed is not valid.";
                break;
            case 2:
                errorMsg = "Some required fields were not passed.";

                // Uses the server's "message" in place of the default text when there is one.
                try {
                    errorMsg = jsonObject.getString("message");
                } catch (Exception ignored) {
                }
                break;
            case 3:
                errorMsg = "Invalid username and/or password.";
                break;
            case 4:
                errorMsg = "Can't Register Minor.";
                break;
            case 5:
                errorMsg = "Record not found.";
                break;
            case 6:
                errorMsg = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n If you need your account unlocked, please call " + GardafenSdk.baseHelper.getSupportPhoneNumber() + ".";
                break;
            case 7:
                errorMsg = "WARNING.\n\n Invalid username and/or password." +
                        "You will have one more chance to log in before account is locked. \n\n If you have forgotten your password," +
                        " use the Reset Password button.";
                break;
            // The SDK's own code and message replace 100; a missing code becomes 9. With no
            // "sdk_error_message" the message stays empty, so
            // {"error_code":100,"sdk_error_code":12} still ends up as -1, meaning no error.
            case 100:
                errorMsg = "";
                errorCode = jsonObject.has("sdk_error_code") ? jsonObject.optInt("sdk_error_code") : 9;
                errorMsg = jsonObject.has("sdk_error_message") ? jsonObject.optString("sdk_error_message") : errorMsg;
                break;
            case 20:
                errorMsg = "Access Denied.";
                break;
            case 21:
                errorMsg = "Login Expired.";
                break;
            case 22:
                errorMsg = "Not Eligible for Registration.";

                try {
                    errorMsg = jsonObject.getString("message");
                } catch (Exception ignored) {
                }
                break;
            case 23:
                errorMsg = "We were unable to process your registration. Please contact the Call Center at " + GardafenSdk.baseHelper.getSupportPhoneNumber() + ".";
                break;
            case 24:
                errorMsg = "We were unable to process your unregister request. Please contact the Call Center at " + GardafenSdk.baseHelper.getSupportPhoneNumber() + ".";
                break;
            case 25:
                errorMsg = "Action Failed.";
                break;
            case 500:
                errorMsg = "Uncaught Exception - internal error.";
                break;
            // Any code not listed here, such as 404, is kept and paired with "No Response".
            default:
                errorMsg = "No Response";
        }
        if (errorMsg == null || errorMsg.isEmpty()) {
            errorCode = -1;
        }
        return new Pair(errorCode, errorMsg);
    }

    /**
     * Replaces only the last match. For example, ("png", "jpg", "a.png.png") gives "a.png.jpg". A
     * string with no match comes back unchanged.
     */
    public static String replaceLast(String substring, String replacement, String string) {
        int index = string.lastIndexOf(substring);
        if (index == -1) {
            return string;
        }
        return string.substring(0, index) + replacement + string.substring(index + substring.length());
    }

    private void storeUserData(JSONObject jsonObject) {
        // Sets authData to the reply's "data" object even when it is missing, which clears any
        // earlier value in memory. Only a present object replaces the stored copy.
        this.authData = jsonObject.optJSONObject("data");
        if (this.authData != null) {
            GardafenSdk.eventBus.clearAuthData();
            GardafenSdk.eventBus.saveAuthData(this.authData);
        }
    }

    private void storeJwtSession(JSONObject response) {
        // Clearing first drops any basic or OAuth credentials, so the new JWT is the only bearer
        // credential left.
        this.clearSession();
        this.jwtSession = new JwtSession(response);
    }

    private void storeSsoAuth(JSONObject jsonObject) {
        // Same pattern as storeUserData: a missing "authentication_sso" clears the field in memory
        // but leaves the stored copy alone.
        this.ssoAuthentication = jsonObject.optJSONObject("authentication_sso");
        if (this.ssoAuthentication != null) {
            GardafenSdk.eventBus.clearSsoAuth();
            GardafenSdk.eventBus.saveSsoAuth(this.ssoAuthentication);
        }
    }

    /**
     * Writes the body to a fixed name in the download directory, built as "example." plus the
     * extension for the content type. A later download of the same type overwrites the earlier
     * file. An unknown type, an empty or missing file, or any I/O error returns false with a 500
     * ErrorResult.
     */
    private Pair<Boolean, ?> saveDownloadedFile(ResponseBody body) {
        Pair<Boolean, ?> result = null;
        try {
            String contentType = body.contentType().toString();
            String extension = FileResult.extensionFor(contentType);
            if (extension == null) {
                GardafenSdk.baseHelper.recordException(new Exception("Unsupported file type downloaded: " + contentType));
                result = new Pair(false, new ErrorResult(500, "Failed to download file"));
            } else {
                File downloadedFile = new File(AppUtils.getDownloadDirectory(this.context), "example." + extension);
                BufferedSink dst = Okio.buffer(Okio.sink(downloadedFile));
                dst.writeAll(body.source());
                dst.close();
                if (downloadedFile.exists() && downloadedFile.length() != 0L) {
                    result = new Pair(true, new FileResult(downloadedFile, contentType));
                } else {
                    result = new Pair(false, new ErrorResult(500, "Failed to download file"));
                }
            }
        } catch (Exception ex) {
            result = new Pair(false, new ErrorResult(500, "Failed to write file to disk"));
        }
        return result;
    }

    /**
     * Builds "k1=v1&k2=v2" with the values URL-encoded as UTF-8 and the keys left as they are, in
     * HashMap order. The loop's update step calls iterator.remove(), so the caller's map is empty
     * afterwards.
     */
    private String encodeQuery(HashMap<String, ?> params) throws Exception {
        String encodedPath = "";

        Map.Entry pair;
        Iterator iterator;
        for (iterator = params.entrySet()
                .iterator(); iterator.hasNext();
             iterator.remove()) {
            pair = (Map.Entry) iterator.next();
            String pairString = pair.getKey() + "=" + URLEncoder.encode(pair.getValue().toString(), "UTF-8");
            if (encodedPath.isEmpty()) {
                encodedPath = encodedPath + pairString;
            } else {
                encodedPath = encodedPath + "&" + pairString;
            }
        }
        return encodedPath;
    }

    /**
     * Restores the auth-data JSON saved by storeUserData. An unparsable record is ignored, and the
     * field keeps its current value.
     */
    private void loadAuthData() {
        AuthDataRecord record = GardafenSdk.eventBus.getAuthData();
        if (record != null && record.authData != null) {
            try {
                this.authData = new JSONObject(record.authData);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Restores the SSO JSON saved by storeSsoAuth; parse errors leave the field as it was.
     */
    private void loadSsoAuth() {
        SsoAuthRecord record = GardafenSdk.eventBus.getSsoAuth();
        if (record != null && record.authentication != null) {
            try {
                this.ssoAuthentication = new JSONObject(record.authentication);
            } catch (JSONException ignored) {
            }
        }
    }

    public void cancelCall() {
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    /**
     * Drops only the credential fields. ssoAuthentication and authData survive, so later requests
     * still send those headers until a login reply replaces them.
     */
    public void clearSession() {
        this.jwtSession = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.basicAuth = null;
        if (!AppUtils.isStorageDisabled()) {
            GardafenSdk.eventBus.clearStoredSession();
        }
    }

    public JSONObject getConsultStatus(String consultId) {
        TdLog.logInfo(this, " getConsultStatus: " + consultId);
        // An empty id returns at once without a request; a null id would throw here, before the
        // try block.
        if (consultId.isEmpty()) {
            return null;
        }
        try {
            Request.Builder requestBuilder = newRequestBuilder();
            JSONObject consultIdJsonObject = new JSONObject();
            consultIdJsonObject.put("consultation_id", consultId);
            requestBuilder.post(RequestBody.create(jsonMediaType, JSONObjectInstrumentation.toString(consultIdJsonObject)));
            requestBuilder.header("Content-Type", "application/json");
            // Appends to baseUrl directly instead of going through resolveUrl, so a base URL
            // ending in "/" produces a double slash.
            requestBuilder.url(ApiClient.baseUrl + "/consult_status");
            Request request = OkHttp3Instrumentation.build(requestBuilder);
            Call call = OkHttp3Instrumentation.newCall(this.httpClient, request);
            Response response = call.execute();
            // Returns the parsed body only for HTTP 200. Any other status, a network error or a
            // body that is not a JSON object returns null, with nothing more than a log line.
            if (response.code() == 200) {
                return new JSONObject(response.body().string());
            } else {
                TdLog.logError(this, " getConsultStatus Code: " + response.code());
            }
        } catch (Exception ex) {
            TdLog.logError(this, " getConsultStatus Exception: " + ex.getMessage());
        }
        return null;
    }

    public Pair<Boolean, JSONObject> searchRegistrations(final MainActivity activity, String term) {
        // Cancels the previous registration search if it is still active. makeApiCall then stores
        // the new call in registrationSearchCall, because the fragment matches
        // "registrations_search".
        if (registrationSearchCall != null && !registrationSearchCall.isCanceled()) {
            registrationSearchCall.cancel();
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("term", term);
        Pair<Boolean, ?> pair = this.makeApiCall(HttpMethod.GET, "registrations_search", data, false);
        if (!pair.first) {
            return new Pair(false, null);
        }
        JSONObject responseJson = (JSONObject) pair.second;
        // A 200 reply can still carry an API error. Any code other than -1 shows its message on
        // the UI thread and sets the SDK's first-run flag.
        Pair<Integer, String> errorInfo = ApiClient.mapResponseError(responseJson);
        if (errorInfo.first != -1) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.showErrorMessage(errorInfo.second);
                    GardafenSdk.isFirstRun = true;
                }
            });
            return new Pair(false, null);
        } else {
            return new Pair(true, responseJson);
        }
    }

    /**
     * Sends one request and blocks until the reply is handled. Success gives (true, JSONObject or
     * JSONArray) or (true, FileResult) for file downloads. Failure gives (false, ErrorResult): 500
     * for local or parse errors, otherwise the HTTP status with the server's "error" text.
     */
    public Pair<Boolean, ?> makeApiCall(final HttpMethod method, String urlFragment, HashMap<String, Object> data, boolean retainResponse) {
        // Every call except a token refresh counts as user activity, so background refreshes do
        // not reset the activity timer.
        if (!urlFragment.equals("authentication/token_refresh")) {
            GardafenSdk.lastActivityTime = System.currentTimeMillis();
        }
        // Only records a missing or empty member_id for consult requests; the request is still
        // sent.
        if (GardafenSdk.baseHelper != null && urlFragment.contains("screens/request_consult/new") && data != null) {
            Object memberId = data.get("member_id");
            if (memberId == null) {
                GardafenSdk.baseHelper.recordException(new Exception("makeApiCall: no member_id"));
            } else if (memberId.toString().isEmpty()) {
                GardafenSdk.baseHelper.recordException(new Exception("makeApiCall, member_id empty"));
            }
        }

        Call call = null;
        try {
            // Create the url
            String url = resolveUrl(urlFragment);

            // Build the request using the newRequestBuilder helper
            // for standard settings like auth headers and app version header
            Request.Builder builder = this.newRequestBuilder();
            switch (method) {
                case GET:
                    builder.get();
                    break;
                case DELETE:
                    builder.delete();
                    break;
                case HEAD:
                    builder.head();
                    break;
                case POST:
                default:
                    break;
            }
            // GET, HEAD and DELETE send data as a query string, and encodeQuery empties the
            // caller's map while doing so. A POST sends the map as a JSON body and adds
            // "user_data" to the caller's map when it is known. POST with null data sends a body
            // that may hold only that key.
            if (method == HttpMethod.GET || method == HttpMethod.HEAD || method == HttpMethod.DELETE) {
                if (data != null) {
                    url = url + "?" + this.encodeQuery(data);
                }
            } else {
                // POST
                if (data == null) {
                    data = new HashMap<>();
                }
                // Something we always want in the body if we know it
                UserData userData = GardafenSdk.eventBus.getUserData();
                if (userData != null) {
                    String userDataId = userData.data;
                    if (userDataId != null) {
                        data.put("user_data", userDataId);
                    }
                }
                String jsonData = JsonMapper.toJson(data).toString();
                RequestBody body = RequestBody.create(jsonMediaType, jsonData);
                TdLog.logInfo(this, " POST body: [redacted]");
                builder.post(body);
                builder.header("Content-Type", "application/json");
            }
            TdLog.logInfo(this, " url: " + url);
            builder.url(url);
            Request request = OkHttp3Instrumentation.build(builder);
            TdLog.logInfo(this, "headers: " + request.headers().names());
            call = OkHttp3Instrumentation.newCall(this.httpClient, request);
            // These fragments must match the paths the search helpers pass in exactly, including
            // the leading slash on the allergy path, or older searches will not be cancelled.
            if (urlFragment.equals("registrations_search")) {
                registrationSearchCall = call;
            } else if (urlFragment.equals("ehr/drug_search")) {
                drugSearchCall = call;
            } else if (urlFragment.equals("/ehr/allergy_search_v2")) {
                allergySearchCall = call;
            }
            if (retainResponse) {
                keepAliveCall = call;
            }

            currentCall = call;
            // Execute the call
            Response response = call.execute();
            TdLog.logInfo(this, " code: " + response.code());

            // Handle the response
            if (response.code() == 200) {
                try {
                    // Try to get the content type string from the response headers
                    String contentType = response.body().contentType().toString();
                    // File content types go to saveDownloadedFile. Anything else is read as text
                    // once and parsed first as a JSON object, then as a JSON array, reusing the
                    // same string because the body can be read only once.
                    if (FileResult.MediaTypeCheck.isFileType(contentType)) {
                        return this.saveDownloadedFile(response.body());
                    } else {
                        // We deal only with application/json data otherwise
                        String responseData = response.body().string();
                        TdLog.logInfo(this, " response: [redacted]");
                        try {
                            JSONObject responseJson = new JSONObject(responseData);
                            return new Pair(true, responseJson);
                        } catch (JSONException ignored) {
                        }
                        JSONArray array = new JSONArray(responseData);
                        return new Pair(true, array);
                    }
                } catch (Exception ex) {
                    TdLog.logError(this, " response exception: " + ex.getMessage());
                    return new Pair(false, new ErrorResult(500, ErrorMessages.generic()));
                }
            } else {
                // Keeps the generic message when the body cannot be read or is not JSON. A JSON
                // body with no "error" field gives an empty message, because optString returns ""
                // when the key is missing.
                String responseData = ErrorMessages.generic();
                try {
                    String responseSt = response.body().string();
                    TdLog.logInfo(this, " response: [redacted]");
                    GardafenSdk.baseHelper.logEvent(LogCategory.NETWORK, "makeApiCall for url: " + urlFragment + " error code: " + response.code());
                    JSONObject responseJson = new JSONObject(responseSt);
                    responseData = responseJson.optString("error");
                } catch (Exception ignored) {
                }
                return new Pair(false, new ErrorResult(response.code(), responseData));
            }
        } catch (SSLPeerUnverifiedException ex) {
            if (MainActivity.activeInstance != null) {
                MainActivity.activeInstance.onSslPinningFailure();
            }
            TdLog.logError(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            return new Pair<>(false, new ErrorResult(500, ErrorMessages.generic()));
        } catch (final Exception ex) {
            TdLog.logError(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            // A cancelled call, such as a search replaced by a newer one, gives a 500 with an
            // empty message instead of the generic text.
            return new Pair<>(false, new ErrorResult(500, (null != call && call.isCanceled() ? "" : ErrorMessages.generic())));
        }
    }

    /**
     * Uploads one attachment as a single-part multipart form. The metadata goes into the part's
     * Content-Disposition header, and the body comes from UploadCallback with the progress
     * listener. Success is judged from the JSON body, not only from the HTTP status.
     */
    public Pair<Boolean, ?> makeMultiPartApiCall(String urlFragment, AttachmentData attachmentData, HashMap<String, ?> additionalMetaData, final UploadCallback.UploadCallbackListener progressListener) {
        try {
            String url = resolveUrl(urlFragment);
            MultipartBody.Builder multiPartBodyBuilder;
            Request.Builder builder;
            TdLog.logInfo(this, " makeMultiPartApiCall, url: " + urlFragment + " ,params: " + (additionalMetaData == null ? null : additionalMetaData.keySet()));

            multiPartBodyBuilder = new MultipartBody.Builder("ExampleMultiPartBoundary")
                    .setType(MultipartBody.FORM);
            // Removes the ":nopm:" marker. A name ending in .png is lowercased and given a jpg
            // extension, so "Scan.PNG" becomes "scan.jpg".
            String encodedFileName = attachmentData.uploadFilename.replace(":nopm:", "");
            if (encodedFileName.toLowerCase().endsWith(".png")) {
                encodedFileName = ApiClient.replaceLast("png", "jpg", encodedFileName.toLowerCase());
            }
            StringBuilder headerBuilder = new StringBuilder();
            headerBuilder.append("form-data").append("; name=").append(attachmentData.title)
                    .append("; filename=\"").append(encodedFileName)
                    .append("\"");

            // These two keys go first, in this fixed order. Each is removed from the caller's map,
            // whether or not it was there, so the loop below does not add it a second time.
            String[] metaDataKeys = new String[]{"attachment_type_cd", "member_id"};
            if (additionalMetaData != null) {
                for (String key : metaDataKeys) {
                    if (additionalMetaData.containsKey(key)) {
                        headerBuilder.append("; ")
                                .append(key).append("=")
                                .append(additionalMetaData.get(key));
                    }
                    additionalMetaData.remove(key);//dont add keys again
                }
            }
            if (additionalMetaData != null) {
                for (Map.Entry<?, ?> entry : additionalMetaData.entrySet()) {
                    headerBuilder.append("; ")
                            .append(entry.getKey()).append("=")
                            .append(entry.getValue());
                }
            }
            multiPartBodyBuilder.addPart(
                    new Headers.Builder()
                            .add("Content-Disposition", headerBuilder.toString())
                            .build(), new UploadCallback(this.context, attachmentData, progressListener));

            // create final request
            builder = new Request.Builder()
                    .header("Accept", "application/json,text/plain")
                    .header("Accept-Language", "en-us")
                    .header("Proxy-Connection", "keep-alive")
                    .header("Gardafen-API-Request-Token", requestToken)
                    .header("Mobile-APP-Request", AppUtils.getMobileAppRequestHeader(this.context))
                    .tag(attachmentData.uuid)
                    .url(url)
                    .post(multiPartBodyBuilder.build());
            this.addAuthHeadersToBuilder(builder);
            Request request = OkHttp3Instrumentation.build(builder);


            TdLog.logInfo(this, " url: " + url);

            Call call = OkHttp3Instrumentation.newCall(this.httpClient, request);

            Response response = call.execute();
            TdLog.logInfo(this, " code: " + response.code());
            if (response.code() == 200) {
                try {
                    String responseSt = response.body().string();
                    TdLog.logInfo(this, " response: [redacted]");
                    JSONObject responseJson = new JSONObject(responseSt);
                    boolean success = true;
                    // The checks run in order. A "status" other than "error" means success. If
                    // there is no status, "errors" must be JSON null or [] for success; Android's
                    // getString renders null as "null". If neither field exists, "error" decides
                    // in the same way, and a reply with none of the three counts as a success.
                    try {
                        String statusCode = responseJson.getString("status");
                        success = !"error".equals(statusCode);
                    } catch (JSONException e) {
                        try {
                            String errors = responseJson.getString("errors");
                            if (!"null".equals(errors) && !"[]".equals(errors)) {
                                success = false;
                            }
                        } catch (JSONException e1) {
                            try {
                                String error = responseJson.getString("error");
                                if ("null".equals(error)) {
                                    success = true;
                                } else {
                                    success = false;
                                }
                            } catch (JSONException e2) {
                                // We're going to assume it's success now
                                success = true;
                            }
                        }
                    }
                    return new Pair<>(success, responseJson);
                } catch (Exception ex) {
                    TdLog.logError(this, " response exception: " + ex.getMessage());
                    return new Pair<Boolean, Object>(false, new ErrorResult(500, ErrorMessages.generic()));
                }
            } else {
                String responseData = ErrorMessages.generic();
                try {
                    String responseSt = response.body().string();
                    TdLog.logInfo(this, " response: [redacted]");
                    JSONObject responseJson = new JSONObject(responseSt);
                    responseData = responseJson.optString("error");
                } catch (Exception ignored) {
                }
                return new Pair<Boolean, Object>(false, new ErrorResult(response.code(), responseData));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            TdLog.logError(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            return new Pair<Boolean, Object>(false, new ErrorResult(500, ErrorMessages.generic()));
        }
    }

    /**
     * Chooses the credential type from the reply. jwt_token with refresh_token gives stored OAuth
     * tokens, jwt_token alone gives an in-memory JWT session, and person_id or a client id/token
     * pair gives basic credentials. SSO and auth data are refreshed in every case, even when no
     * branch matched.
     */
    public void handleLoginResponse(JSONObject data) {
        if (data.has("jwt_token") && data.has("refresh_token")) {
            this.saveOAuthTokens(data);
        } else if (data.has("jwt_token")) {
            this.storeJwtSession(data);
        } else if (data.has("person_id") || (data.has("client_id") && data.has("client_token"))) {
            this.saveCredentials(data);
        }
        this.storeSsoAuth(data);
        this.storeUserData(data);
    }

    /**
     * A non-empty client_id and client_token together take the place of person_id and
     * authentication_token. The first stored credentials row is reused, or a new one is created.
     * With storage disabled, the credentials live only in memory.
     */
    public void saveCredentials(JSONObject data) {
        CredentialsRecord savedCredentials;
        this.clearSession();
        String userString = data.optString("person_id");
        String password = data.optString("authentication_token");
        String twoFactorToken = data.optString("two_factor_token");
        String clientId = data.optString("client_id");
        String clientToken = data.optString("client_token");
        // optString gives "" for a missing key, so a reply without a refresh token stores "" and
        // leaves the in-memory refreshToken null after clearSession.
        String refreshTokenString = data.optString("client_refresh_token");
        if (!clientId.isEmpty() && !clientToken.isEmpty()) {
            userString = clientId;
            password = clientToken;
        }

        List<CredentialsRecord> savedCredentialsList = null;
        if (!AppUtils.isStorageDisabled()) {
            savedCredentialsList = new Select()
                    .from(CredentialsRecord.class).execute();
        }

        if (savedCredentialsList == null || savedCredentialsList.size() == 0) {
            savedCredentials = new CredentialsRecord();
        } else {
            savedCredentials = savedCredentialsList.get(0);
        }
        this.basicAuth = Credentials.basic(userString, password);
        if (!refreshTokenString.isEmpty()) {
            this.refreshToken = refreshTokenString;
        }
        savedCredentials.user = userString;
        savedCredentials.password = password;
        savedCredentials.refreshToken = refreshTokenString;
        // A missing two-factor token keeps whatever value the reused record already had.
        if (!twoFactorToken.isEmpty()) {
            savedCredentials.twoFactorToken = twoFactorToken;
        }
        if (!AppUtils.isStorageDisabled()) {
            savedCredentials.save();
        }
    }

    public void saveOAuthTokens(JSONObject data) {
        this.clearSession();
        // The reply's jwt_token becomes the OAuth access token. It is therefore sent as a bearer
        // token by addAuthHeadersToBuilder and restored by the constructor from the saved
        // OAuthTokenRecord.
        this.accessToken = data.optString("jwt_token");
        this.refreshToken = data.optString("refresh_token");
        OAuthTokenRecord savedToken = new OAuthTokenRecord();
        savedToken.accessToken = this.accessToken;
        savedToken.refreshToken = this.refreshToken;
        if (!AppUtils.isStorageDisabled()) {
            GardafenSdk.eventBus.clearStoredSession();
            savedToken.save();
        }
    }

    /**
     * Works like searchRegistrations for the allergy and drug endpoints, cancelling the previous
     * search of the same kind. It returns (term, response) on success, and (null, null) on a
     * failed call or an API error, whose message is shown on the UI thread.
     */
    public Pair<String, JSONObject> searchEhrTerm(final MainActivity activity, String term, String path) {
        if (path.equals("/ehr/allergy_search_v2")) {
            if (allergySearchCall != null && !allergySearchCall.isCanceled()) {
                allergySearchCall.cancel();
            }
        } else if (path.equals("ehr/drug_search")) {
            if (drugSearchCall != null && !drugSearchCall.isCanceled()) {
                drugSearchCall.cancel();
            }
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("term", term);
        Pair<Boolean, ?> pair = this.makeApiCall(HttpMethod.GET, path, data, false);
        if (!pair.first) {
            return new Pair<>(null, null);
        }
        JSONObject responseJson = (JSONObject) pair.second;
        Pair<Integer, String> errorInfo = ApiClient.mapResponseError(responseJson);
        if (errorInfo.first != -1) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.showErrorMessage(errorInfo.second);
                }
            });
            return new Pair<>(null, null);
        } else {
            return new Pair<>(term, responseJson);
        }
    }

    /**
     * Only POST sends a body; the other methods put the request data in the query string.
     */
    public enum HttpMethod {
        GET,
        POST,
        HEAD,
        DELETE,
    }
}
