package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (it can't be had here): a small HTTP server on this machine that
 * serves the screen definitions kept in stubs/server/screens (in file name order) and answers the
 * endpoints that the app calls, computing each answer from the request and the data in
 * stubs/server/data. Run it alone with `java ... stubs.server.StubServer [port]`.
 */
public final class StubServer {
	private final HttpServer server;
	private final File root;
	/** Push tokens registered, by user data id. */
	public final List<String> pushTokens = new ArrayList<>();
	/** Push tokens with a QuickBlox push subscription. */
	public final List<String> pushSubscriptions = new ArrayList<>();
	/** Attendee tokens that a provider has admitted from the waiting room (the provider's side). */
	public final java.util.Set<String> admitted = new java.util.HashSet<>();
	/** Video visit events and statistics received (video/log, api/v2/conference_stats). */
	public final List<JSONObject> videoLogs = new ArrayList<>();
	/** Attendee tokens whose visit the provider has ended (the heartbeat then says so). */
	public final java.util.Set<String> ended = new java.util.HashSet<>();
	/** Heartbeat tokens, one per beat received. */
	public final List<String> beats = new ArrayList<>();
	/**
	 * PayPal is billing, stood in for here: a payment stays unpaid unless a test marks its token
	 * paid here (as the buyer's approval on PayPal's pages would).
	 */
	public final List<String> paidPaypalTokens = new ArrayList<>();
	private int paypalPayments;
	/** Requests served, as "METHOD /path?query". */
	public final List<String> requests = new ArrayList<>();

	public StubServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(new File("stubs/server"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("serving " + s.url());
	}

	/** The base url the app is to be pointed at (its pref_server setting). */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			answer(exchange);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		String method = exchange.getRequestMethod();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (requests) {
			requests.add(method + " /" + path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
		}
		JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
		Object answer;
		int status = 200;
		switch (path.replaceAll("^/+", "")) {
			case "screens":
				answer = screens();
				break;
			case "push/register":
				synchronized (pushTokens) {
					pushTokens.add(json.optString("FirebaseToken"));
				}
				answer = new JSONObject().put("registered", true);
				break;
			case "push/subscriptions":
				synchronized (pushSubscriptions) {
					String token = method.equals("POST") ? json.optString("token") : query.get("token");
					pushSubscriptions.remove(token);
					if (method.equals("POST")) {
						pushSubscriptions.add(token);
					}
					answer = new JSONObject().put("subscribed", pushSubscriptions.contains(token));
				}
				break;
			case "paypal/payments":
				JSONObject payment = json.optJSONObject("payment");
				if (payment == null || payment.optString("amount").isEmpty()) {
					status = 422;
					answer = new JSONObject().put("error", "No amount");
				} else {
					String paypalToken = "EC-" + (++paypalPayments);
					answer = new JSONObject().put("token", paypalToken).put("request_url", url() + "/paypal/checkout?token=" + paypalToken);
				}
				break;
			case "paypal/payments/success":
				synchronized (paidPaypalTokens) {
					if (paidPaypalTokens.contains(query.get("token")) && !query.getOrDefault("PayerID", "").isEmpty()) {
						answer = new JSONObject().put("paid", true).put("token", query.get("token"));
					} else {
						status = 402;
						answer = new JSONObject().put("error", "Payment not completed");
					}
				}
				break;
			case "paypal/payments/cancel":
				synchronized (paidPaypalTokens) {
					paidPaypalTokens.remove(query.get("token"));
				}
				answer = new JSONObject().put("cancelled", true);
				break;
			case "registrations_search":
				answer = search("registrations", "registrations", query.get("term"));
				break;
			case "ehr/drug_search":
				answer = search("drugs", "drugs", query.get("term"));
				break;
			case "ehr/allergy_search_v2":
				answer = search("allergies", "allergies", query.get("term"));
				break;
			case "consult_status":
				JSONObject consults = new JSONObject(read(new File(root, "data/consultations.json")));
				String id = json.optString("consultation_id");
				if (consults.has(id)) {
					answer = new JSONObject().put("consultation_id", id).put("status", consults.getString(id));
				} else {
					status = 404;
					answer = new JSONObject().put("error", "Consultation not found");
				}
				break;
			case "waiting_room/handshake":
				// The attendee's waiting session, polled until a provider admits the attendee.
				String attendee = json.optString("token");
				if (attendee.isEmpty()) {
					answer = new JSONObject().put("error_code", 1).put("error", "No token");
				} else {
					answer = new JSONObject().put("sessions", new JSONObject().put("provider", new JSONObject()
							.put("path", "waiting_room/poll").put("token", "waiting-" + attendee)
							.put("id", Math.floorMod(attendee.hashCode(), 400) + 100)));
				}
				break;
			case "waiting_room/poll":
				// 410 once the attendee has been admitted: the waiting session is over.
				String waiting = json.optString("token").replaceFirst("^waiting-", "");
				synchronized (admitted) {
					status = admitted.contains(waiting) ? 410 : 200;
				}
				answer = new JSONObject().put("status", status == 200 ? "waiting" : "admitted");
				break;
			case "heartbeat/handshake":
				answer = json.optString("token").isEmpty() ? new JSONObject()
						: new JSONObject().put("url", "heartbeat/beat").put("token", "beat-" + json.optString("token"))
						.put("initial_delay", 200);
				break;
			case "heartbeat/beat":
				synchronized (beats) {
					beats.add(json.optString("token"));
					answer = new JSONObject().put("beats", beats.size());
				}
				synchronized (ended) {
					if (ended.contains(json.optString("token").replaceFirst("^beat-", ""))) {
						answer = new JSONObject().put("state", "DONE").put("info", "The provider ended the visit");
					}
				}
				break;
			case "forms/submit":
				// A form sent by a screen (its hidden field screen_name): the answer names the screen
				// served after it and echoes the values received.
				JSONObject received = new JSONObject(json.toString());
				received.remove("user_data");
				answer = new JSONObject().put("next_screen", screenAfter(json.optString("screen_name"))).put("received", received);
				break;
			case "providers/edit":
				// A provider relation saved from the edit form: the answer is the relation as stored.
				answer = new JSONObject().put("selectedData", new JSONObject()
						.put("member_provider_relation_id", json.opt("member_provider_relation_id"))
						.put("provider", new JSONObject().put("provider_id", json.opt("provider_id"))
								.put("first_nm", json.optString("first_nm")).put("last_nm", json.optString("last_nm"))));
				break;
			case "submit_rating":
				// A visit's rating: the answer echoes what was rated for which visit.
				answer = new JSONObject().put("consult_id", json.opt("consult_id")).put("answer", json.opt("answer"));
				break;
			case "visits/location":
				answer = new JSONObject().put("consult_id", json.opt("consult_id")).put("latitude", json.opt("latitude"));
				break;
			case "video/log":
			case "api/v2/conference_stats":
				// A video visit's events and statistics, kept as they come.
				synchronized (videoLogs) {
					videoLogs.add(json);
					answer = new JSONObject().put("logged", videoLogs.size());
				}
				break;
			case "piwik/piwik.php":
				answer = new JSONObject();
				break;
			default:
				status = 404;
				answer = new JSONObject().put("error", "Unknown endpoint: " + path);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONArray screens() throws IOException, JSONException {
		File[] files = new File(root, "screens").listFiles((dir, name) -> name.endsWith(".json"));
		Arrays.sort(files);
		JSONArray array = new JSONArray();
		for (File f : files) {
			array.put(new JSONObject(read(f)));
		}
		return array;
	}

	/** The name of the screen served after the named one, "" after the last or an unknown one. */
	private String screenAfter(String name) throws IOException, JSONException {
		JSONArray all = screens();
		for (int i = 0; i < all.length() - 1; i++) {
			if (all.getJSONObject(i).optString("name").equals(name)) {
				return all.getJSONObject(i + 1).optString("name");
			}
		}
		return "";
	}

	/**
	 * The entries of data/<set>.json whose name holds the term, case aside; an empty term finds
	 * nothing.
	 */
	private JSONObject search(String set, String key, String term) throws IOException, JSONException {
		JSONArray all = new JSONArray(read(new File(root, "data/" + set + ".json")));
		JSONArray found = new JSONArray();
		String t = term == null ? "" : term.trim().toLowerCase();
		for (int i = 0; i < all.length() && !t.isEmpty(); i++) {
			JSONObject item = all.getJSONObject(i);
			if (item.optString("name").toLowerCase().contains(t)) {
				found.put(item);
			}
		}
		return new JSONObject().put("error_code", found.length() == 0 ? 5 : 0).put(key, found);
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}
}
