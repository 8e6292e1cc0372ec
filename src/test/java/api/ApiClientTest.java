/*
 * Exercises ApiClient against a local MockWebServer: URL resolution, JSON, error and file
 * responses, cancellation, multipart uploads with progress, auth headers from login responses, and
 * the mapping of server error codes to messages. Before each test, setUp starts the activity,
 * takes the shared client instance and clears its session, so headers set in one test do not leak
 * into the next. The mock server is shut down after each test. Tests that change static state such
 * as baseUrl or baseHelper put it back before leaving. The search and consult tests use the server
 * behind the App helper instead of the mock.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.gardafen.members.sdk.BaseSdkHelper;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.AttachmentData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private MainActivity activity;
	private ApiClient client;
	private final MockWebServer web = new MockWebServer();

	@Before
	public void setUp() throws Exception {
		activity = App.start();
		client = GardafenSdk.apiClientInstance;
		client.clearSession();
		web.start();
	}

	@After
	public void tearDown() throws Exception {
		web.shutdown();
	}

	private String url(String path) {
		return web.url(path).toString();
	}

	private static MockResponse json(String body) {
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
	}

	/**
	 * Pairs up the arguments as key, value, key, value; each key must be a String.
	 */
	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void jsonCallsResolveEncodeAndMapResults() throws Exception {
		String saved = ApiClient.baseUrl;
		ApiClient.baseUrl = "https://h/api/";
		// resolveUrl joins base and path with a single slash when the slash is on both sides
		// ("/api/" and "/users") or on neither ("/api" and "users"). It leaves a URL that has its
		// own scheme untouched, even in upper case.
		assertEquals("https://h/api/users", ApiClient.resolveUrl("/users"));
		ApiClient.baseUrl = "https://h/api";
		assertEquals("https://h/api/users", ApiClient.resolveUrl("users"));
		assertEquals("HTTPS://x/y", ApiClient.resolveUrl("HTTPS://x/y"));
		// baseUrl is static, so it is restored for later tests.
		ApiClient.baseUrl = saved;

		web.enqueue(json("{\"a\":1}"));
		HashMap<String, Object> data = map("term", "a b");
		Pair<Boolean, ?> object = client.makeApiCall(ApiClient.HttpMethod.GET, url("/s"), data, false);
		// GET data goes into the query string with the space form-encoded as '+', and the call
		// empties the caller's map.
		assertEquals("/s?term=a+b", web.takeRequest().getPath());
		assertTrue(data.isEmpty());
		assertTrue(object.first);
		assertEquals(1, ((JSONObject) object.second).getInt("a"));

		web.enqueue(json("[1]"));
		// Null data is accepted, and a top-level array body comes back as a JSONArray.
		Pair<Boolean, ?> array = client.makeApiCall(ApiClient.HttpMethod.GET, url("/s"), null, false);
		assertTrue(array.first);
		assertEquals(1, ((JSONArray) array.second).getInt(0));

		web.enqueue(new MockResponse().setResponseCode(404).setBody("{\"error\":\"nope\"}"));
		// A 404 gives an ErrorResult with the status code and the body's "error" string; when
		// there is no "error" key, the message is empty.
		ErrorResult error = (ErrorResult) client.makeApiCall(ApiClient.HttpMethod.POST, url("/p"), null, false).second;
		assertEquals(404, error.code);
		assertEquals("nope", error.message);
		web.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
		assertEquals("", ((ErrorResult) client.makeApiCall(ApiClient.HttpMethod.DELETE, url("/p"), null, false).second).message);
	}

	@Test
	public void cancelledCallGivesAnEmptyMessage() throws Exception {
		// NO_RESPONSE keeps the connection open with no reply. The helper thread waits until the
		// request arrives and then cancels, so makeApiCall returns failure with code 500 and an
		// empty message.
		web.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		new Thread(() -> {
			try {
				web.takeRequest();
			} catch (InterruptedException ignored) {
			}
			client.cancelCall();
		}).start();
		Pair<Boolean, ?> result = client.makeApiCall(ApiClient.HttpMethod.GET, url("/slow"), null, false);
		assertFalse(result.first);
		assertEquals(500, ((ErrorResult) result.second).code);
		assertEquals("", ((ErrorResult) result.second).message);
	}

	@Test
	public void consultRequestWithoutMemberIdIsRecordedAndStillSent() throws Exception {
		List<Exception> recorded = new ArrayList<>();
		BaseSdkHelper helper = GardafenSdk.baseHelper;
		// This helper collects every reported exception; the original helper is put back in
		// finally.
		GardafenSdk.baseHelper = new BaseSdkHelper() {
			@Override
			public void onException(Exception e) {
				recorded.add(e);
			}
		};
		try {
			web.enqueue(json("{}"));
			client.makeApiCall(ApiClient.HttpMethod.POST, url("/screens/request_consult/new"), map("x", 1), false);
			// A consult request whose data lacks member_id is reported through onException but is
			// still sent, exactly once.
			assertEquals("makeApiCall: no member_id", recorded.get(0).getMessage());
			assertEquals(1, web.getRequestCount());
		} finally {
			GardafenSdk.baseHelper = helper;
		}
	}

	@Test
	public void responseErrorsMapToCodesAndMessages() throws Exception {
		// Known error_code or response_code values map to fixed messages. Error code 0 with valid
		// false becomes 7; valid true with registered false becomes 1; error code 0 alone means no
		// error, (-1, "").
		assertEquals(Pair.create(3, "Invalid username and/or password."), ApiClient.mapResponseError(new JSONObject("{\"error_code\":3}")));
		assertEquals(Pair.create(5, "Record not found."), ApiClient.mapResponseError(new JSONObject("{\"response_code\":5}")));
		assertEquals(Pair.create(7, "Member Not Valid"), ApiClient.mapResponseError(new JSONObject("{\"error_code\":0,\"valid\":false}")));
		assertEquals(Pair.create(1, "Member not registered"), ApiClient.mapResponseError(new JSONObject("{\"valid\":true,\"registered\":false}")));
		assertEquals(Pair.create(-1, ""), ApiClient.mapResponseError(new JSONObject("{\"error_code\":0}")));
		// Code 100 takes sdk_error_code and sdk_error_message when they are present and is no
		// error otherwise; an unlisted code such as 99 gives "No Response".
		assertEquals(Pair.create(42, "X"), ApiClient.mapResponseError(new JSONObject("{\"error_code\":100,\"sdk_error_code\":42,\"sdk_error_message\":\"X\"}")));
		assertEquals(Pair.create(-1, ""), ApiClient.mapResponseError(new JSONObject("{\"error_code\":100}")));
		assertEquals(Pair.create(99, "No Response"), ApiClient.mapResponseError(new JSONObject("{\"error_code\":99}")));
		assertTrue(ApiClient.mapResponseError(new JSONObject("{\"error_code\":6}")).second.contains("call 1-800-555-0100."));
		// An empty error string counts as no message, so extractErrorMessage returns null.
		assertNull(ApiClient.extractErrorMessage(Pair.create(false, new JSONObject("{\"error\":\"\"}"))));
		// replaceLast changes only the final occurrence, so "a.png.png" keeps its first "png".
		assertEquals("a.png.jpg", ApiClient.replaceLast("png", "jpg", "a.png.png"));
	}

	@Test
	public void filesAreDownloadedByContentType() throws Exception {
		// A PDF content type saves the body to a file, which the test expects to be named
		// example.pdf whatever the URL path.
		web.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4"));
		Pair<Boolean, ?> pdf = client.makeApiCall(ApiClient.HttpMethod.GET, url("/f"), null, false);
		assertTrue(pdf.first);
		FileResult file = (FileResult) pdf.second;
		assertEquals("example.pdf", file.file.getName());
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(file.file.toPath())));

		// An empty PDF body and an unhandled binary content type both fail with the same download
		// message.
		web.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf"));
		assertEquals("Failed to download file", ((ErrorResult) client.makeApiCall(ApiClient.HttpMethod.GET, url("/f"), null, false).second).message);
		web.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("x"));
		Pair<Boolean, ?> unknown = client.makeApiCall(ApiClient.HttpMethod.GET, url("/f"), null, false);
		assertFalse(unknown.first);
		assertEquals("Failed to download file", ((ErrorResult) unknown.second).message);
	}

	@Test
	public void uploadsCarryTheFileAndItsMetadata() throws Exception {
		File scan = new File(activity.getCacheDir(), "Scan.PNG");
		Files.write(scan.toPath(), new byte[]{1, 2, 3});
		AttachmentData attachment = new AttachmentData(scan.getPath(), "file", "u1");
		HashMap<String, Object> meta = map("member_id", 7, "x", 1);
		// Of the five bodies, a status of "error" or a non-null error string fails, while an empty
		// errors array, a null error and an empty object succeed; metadata goes only with the
		// first upload.
		String[] bodies = {"{\"status\":\"error\"}", "{\"errors\":[]}", "{\"error\":null}", "{\"error\":\"bad\"}", "{}"};
		boolean[] success = {false, true, true, false, true};
		for (int i = 0; i < bodies.length; i++) {
			web.enqueue(json(bodies[i]));
			Pair<Boolean, ?> result = client.makeMultiPartApiCall(url("/upload"), attachment, i == 0 ? meta : null, null);
			assertEquals(bodies[i], success[i], result.first);
			RecordedRequest request = web.takeRequest();
			if (i == 0) {
				String body = request.getBody().readUtf8();
				// The part header should carry a lower-cased name with a jpg extension taken from
				// "Scan.PNG", followed by the metadata pairs, and member_id should be removed from
				// the caller's map.
				assertTrue(body, body.contains("Content-Disposition: form-data; name=file; filename=\"scan.jpg\"; member_id=7; x=1"));
				assertFalse(meta.containsKey("member_id"));
			}
		}
	}

	@Test
	public void uploadProgressCountsToTheFilesLength() throws Exception {
		File report = new File(activity.getCacheDir(), "report.pdf");
		// For a 17-byte file the listener is called once, with written equal to total.
		Files.write(report.toPath(), new byte[17]);
		List<String> progress = new ArrayList<>();
		web.enqueue(json("{}"));
		client.makeMultiPartApiCall(url("/upload"), new AttachmentData(report.getPath(), "file", "u2"), null, (written, total) -> progress.add(written + "/" + total));
		assertEquals(List.of("17/17"), progress);
		// No chunked transfer encoding is used, so the body length is sent up front.
		assertNull(web.takeRequest().getHeader("Transfer-Encoding"));
	}

	@Test
	public void loginResponsesSetTheAuthHeaders() throws Exception {
		// A JWT login response sets a Bearer Authorization header plus the refresh token header.
		client.handleLoginResponse(new JSONObject("{\"jwt_token\":\"J\",\"refresh_token\":\"R\"}"));
		RecordedRequest jwt = send();
		assertEquals("Bearer J", jwt.getHeader("Authorization"));
		assertEquals("R", jwt.getHeader("oauth-refresh-token"));

		// person_id with authentication_token gives Basic credentials. When client_id and
		// client_token are also present, those are used instead, encoded as okhttp's
		// Credentials.basic does.
		client.handleLoginResponse(new JSONObject("{\"person_id\":\"p\",\"authentication_token\":\"t\"}"));
		assertEquals("Basic cDp0", send().getHeader("Authorization"));
		client.handleLoginResponse(new JSONObject("{\"person_id\":\"p\",\"authentication_token\":\"t\",\"client_id\":\"c\",\"client_token\":\"k\"}"));
		assertEquals(okhttp3.Credentials.basic("c", "k"), send().getHeader("Authorization"));

		client.handleLoginResponse(new JSONObject("{\"data\":{\"d\":1},\"authentication_sso\":{\"s\":2}}"));
		// clearSession drops Authorization but keeps the data and authentication_sso objects,
		// which are sent as JSON headers. The test nulls them itself afterwards so they do not
		// reach other tests.
		client.clearSession();
		RecordedRequest cleared = send();
		assertNull(cleared.getHeader("Authorization"));
		assertEquals("{\"d\":1}", cleared.getHeader("authentication-data"));
		assertEquals("{\"s\":2}", cleared.getHeader("authentication-sso"));
		client.authData = null;
		client.ssoAuthentication = null;
	}

	/**
	 * Sends one GET to /h and returns the recorded request so its headers can be read.
	 */
	private RecordedRequest send() throws InterruptedException {
		web.enqueue(json("{}"));
		client.makeApiCall(ApiClient.HttpMethod.GET, url("/h"), null, false);
		return web.takeRequest();
	}

	@Test
	public void searchesReturnTheTermWithResultsOrShowTheError() {
		// A search that hits returns the term together with the server's results.
		Pair<String, JSONObject> found = client.searchEhrTerm(activity, "asp", "ehr/drug_search");
		assertEquals("asp", found.first);
		assertEquals(2, found.second.optJSONArray("drugs").length());

		// A miss returns a null term and shows a dialog with the mapped "Record not found."
		// message; the dialog appears asynchronously, so the test waits for it.
		Pair<String, JSONObject> none = client.searchEhrTerm(activity, "zzz", "ehr/drug_search");
		assertNull(none.first);
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Record not found."));

		// isFirstRun is cleared first; the failed registration search is expected to set it true
		// again, and the test waits for that before the successful search.
		GardafenSdk.isFirstRun = false;
		assertFalse(client.searchRegistrations(activity, "zzz").first);
		App.waitFor(() -> GardafenSdk.isFirstRun);
		assertTrue(client.searchRegistrations(activity, "acme").first);
	}

	@Test
	public void consultStatusIsAskedOfTheServer() throws Exception {
		assertEquals("waiting", client.getConsultStatus("1001").getString("status"));
		assertNull(client.getConsultStatus("9"));
		// An empty consult id returns null without sending anything, shown by the unchanged
		// request count.
		int served = App.server.requests.size();
		assertNull(client.getConsultStatus(""));
		assertEquals(served, App.server.requests.size());
	}
}
