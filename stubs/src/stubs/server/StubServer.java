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
	/** Attachments uploaded (photo_uploads): the fields of each one's Content-Disposition, with its uuid. */
	public final List<JSONObject> uploads = new ArrayList<>();
	/** The health assistant's message rooms, by id: their messages, oldest first (a live agent adds its own here). */
	public final Map<Integer, JSONArray> assistantRooms = new java.util.HashMap<>();
	/** Requests logged by the health assistant (recommendations, closed sessions, data for the agent), as {"path", "data"}. */
	public final List<JSONObject> assistantLogs = new ArrayList<>();
	/** Live agents free to take a chat from the health assistant (the agents' side sets them). */
	public int liveAgents;
	/** The member's medical history: the allergies, medications and treatments received, as its rows, oldest first. */
	public final List<JSONObject> medicalHistory = new ArrayList<>();
	/** Requests served, as "METHOD /path?query" (tests read it while the app's threads add to it). */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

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
		if (path.startsWith("api/v2/images/")) {
			// The server's images (the icons of file types): the file of that name in images/, else 404.
			File image = new File(root, "images/" + new File(path).getName());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(image.isFile() ? 200 : 404, image.isFile() ? image.length() : -1);
			if (image.isFile()) {
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(image.toPath(), out);
				}
			}
			exchange.close();
			return;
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
			case "payments/complete":
				// A form paid through PayPal: complete only when its paypal_token was paid; then the member
				// goes back to the screen they came from.
				synchronized (paidPaypalTokens) {
					if (paidPaypalTokens.contains(json.optString("paypal_token"))) {
						answer = new JSONObject().put("paid", true).put("paypal_token", json.getString("paypal_token"))
								.put("action", new JSONObject().put("type", "back"));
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
			case "ehr/drugs":
				// The drug list to pick a medication from, as list cells (each titled by its name).
				JSONArray drugs = new JSONArray(read(new File(root, "data/drugs.json")));
				for (int i = 0; i < drugs.length(); i++) {
					drugs.getJSONObject(i).put("title", drugs.getJSONObject(i).getString("name"));
				}
				answer = new JSONObject().put("cells_data", drugs);
				break;
			case "ehr/allergies":
			case "ehr/medications":
			case "ehr/treatments":
				// An entry saved to the member's history, kept as received under its kind, with the
				// row that shows it; one that carries the id of a kept entry (an edited treatment)
				// replaces that entry.
				json.remove("user_data");
				String kind = path.equals("ehr/allergies") ? "allergy" : path.equals("ehr/medications") ? "medication" : "treatment";
				JSONObject row = new JSONObject().put(kind, json);
				if (kind.equals("allergy")) {
					row.put("title", json.optString("reactantName")).put("subtitle", json.optString("reactionName"));
				} else if (kind.equals("medication")) {
					row.put("title", json.optString("medicationName")).put("subtitle", (json.optString("dosage") + " " + json.optString("frequency")).trim());
				} else {
					row.put("title", json.optString("treatment_name"));
				}
				synchronized (medicalHistory) {
					int kept = -1;
					for (int i = 0; i < medicalHistory.size() && json.has("id"); i++) {
						kept = medicalHistory.get(i).getString("id").equals(json.getString("id")) ? i : kept;
					}
					if (kept >= 0) {
						medicalHistory.set(kept, row.put("id", json.getString("id")));
					} else {
						medicalHistory.add(row.put("id", String.valueOf(medicalHistory.size() + 1)));
					}
				}
				answer = row;
				break;
			case "ehr/medical_history":
				synchronized (medicalHistory) {
					answer = new JSONObject().put("cells_data", new JSONArray(medicalHistory));
				}
				break;
			case "bh/providers":
				answer = new JSONObject().put("cells_data", providers(query));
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
				// An error answer while the attendee waits, a plain one once a provider has admitted
				// the attendee.
				String waiting = json.optString("token").replaceFirst("^waiting-", "");
				synchronized (admitted) {
					answer = admitted.contains(waiting) ? new JSONObject().put("status", "admitted")
							: new JSONObject().put("status", "waiting").put("error", "No provider yet");
				}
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
			case "login":
				// The sign-in service's stand-in: any username with a password signs in as a member whose
				// id is the username's hash and gets a fresh token; an empty password is refused.
				if (json.optString("password").isEmpty()) {
					status = 422;
					answer = new JSONObject().put("error", "Wrong username or password");
				} else {
					answer = new JSONObject().put("person_id", json.optString("username")).put("authentication_token", java.util.UUID.randomUUID().toString())
							.put("member_id", Math.abs(json.optString("username").hashCode())).put("user_data", json.optString("username"));
				}
				break;
			case "forms/submit":
				// A form sent by a screen (its hidden field screen_name): the answer names the screen
				// served after it and echoes the values received.
				JSONObject received = new JSONObject(json.toString());
				received.remove("user_data");
				answer = new JSONObject().put("next_screen", screenAfter(json.optString("screen_name"))).put("received", received);
				break;
			case "appointments/request":
				// Requested appointment times (requested_dates.N): the answer leads to the screen after
				// the sender's and confirms the times, in order, and the way of delivery.
				JSONArray times = new JSONArray();
				for (int i = 0; json.has("requested_dates." + i); i++) {
					times.put(json.getString("requested_dates." + i));
				}
				answer = new JSONObject().put("action", new JSONObject().put("type", "screen").put("value", screenAfter(json.optString("screen_name"))))
						.put("requested_dates", times).put("method_of_delivery", json.opt("method_of_delivery"));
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
			case "photo_uploads":
				// An attachment sent as multipart form data: its Content-Disposition names it and carries
				// its metadata. The answer is that, with the uuid the upload is kept under.
				java.util.regex.Matcher disposition = java.util.regex.Pattern.compile("Content-Disposition: ([^\r\n]*)").matcher(body);
				if (!disposition.find()) {
					status = 400;
					answer = new JSONObject().put("error", "No file");
					break;
				}
				JSONObject upload = new JSONObject();
				for (String part : disposition.group(1).split("; ")) {
					String[] kv = part.split("=", 2);
					if (kv.length == 2) {
						upload.put(kv[0], kv[1].replace("\"", ""));
					}
				}
				synchronized (uploads) {
					uploads.add(upload.put("uuid", "upload-" + (uploads.size() + 1)));
				}
				answer = upload;
				break;
			case "chat/messages":
				answer = new JSONObject().put("fields", new JSONArray().put(chatReply(json)));
				break;
			case "chat/exit":
				// A live chat left: the answer names the chat turn it ended at.
				answer = new JSONObject().put("ended_at", json.optJSONObject("live_chat_context") == null ? -1
						: json.getJSONObject("live_chat_context").optInt("sequence"));
				break;
			case "assistant/messages":
				// A health assistant's room: a text from_health_assistant is a prompt that the
				// assistant answers; another text is the user's message, posted to the room and
				// answered as the user's bubble; no text asks for the room's messages (its last
				// page_size ones).
				synchronized (assistantRooms) {
					JSONArray room = assistantRooms.get(json.optInt("message_room_id"));
					if (room == null) {
						room = new JSONArray().put(new JSONObject().put("name", "room" + json.optInt("message_room_id") + "-1")
								.put("type", "chatBubble").put("text", "Hi, I'm your health assistant. What is bothering you?"));
						assistantRooms.put(json.optInt("message_room_id"), room);
					}
					String name = "room" + json.optInt("message_room_id") + "-" + (room.length() + 1);
					if (!json.has("text")) {
						JSONArray page = new JSONArray();
						for (int i = Math.max(0, room.length() - json.optInt("page_size", room.length())); i < room.length(); i++) {
							page.put(room.get(i));
						}
						answer = new JSONObject().put("messages", page);
					} else if (json.optBoolean("from_health_assistant")) {
						answer = assistantReply(json.getString("text")).put("name", name);
						room.put(answer);
					} else {
						answer = new JSONObject().put("name", name).put("type", "chatBubble").put("text", json.getString("text"))
								.put("params", new JSONArray().put("TDFieldOptionRight"));
						room.put(answer);
					}
				}
				break;
			case "assistant/live_agent":
				// A live agent is asked for: one that is free takes the chat.
				synchronized (assistantRooms) {
					answer = new JSONObject().put("connected", liveAgents > 0).put("tint_color", json.opt("tint_color"));
					liveAgents = Math.max(0, liveAgents - 1);
				}
				break;
			case "assistant/recommendations":
			case "assistant/close_session":
			case "assistant/field_data":
				synchronized (assistantLogs) {
					json.remove("user_data");
					assistantLogs.add(new JSONObject().put("path", path).put("data", json));
					answer = new JSONObject().put("logged", assistantLogs.size());
				}
				break;
			case "piwik/piwik.php":
				// This answers an empty JSON object and keeps nothing but the request line in
				// requests. A Matomo server's piwik.php records the hit for the site.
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

	/**
	 * The therapists of data/bh_providers.json that match the filters in the query: each param that
	 * names one of a provider's filters holds one of its values (a list of picks is comma separated).
	 */
	private JSONArray providers(Map<String, String> query) throws IOException, JSONException {
		JSONArray all = new JSONArray(read(new File(root, "data/bh_providers.json")));
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject filters = all.getJSONObject(i).getJSONObject("filters");
			boolean matches = true;
			for (Map.Entry<String, String> param : query.entrySet()) {
				if (filters.has(param.getKey())) {
					List<String> values = Arrays.asList(param.getValue().split(","));
					JSONArray own = filters.getJSONArray(param.getKey());
					boolean any = false;
					for (int j = 0; j < own.length(); j++) {
						any |= values.contains(own.getString(j));
					}
					matches &= any;
				}
			}
			if (matches) {
				found.put(all.getJSONObject(i));
			}
		}
		return found;
	}

	/**
	 * The chat's reply to a message, as a bubble for the request's placeholder (its
	 * response_field_id): in a live chat (live_chat_context) the agent answers and the turn counts
	 * on; asking for an "agent" starts one; else the bot repeats the message in the topic of the
	 * request's context.
	 */
	private static JSONObject chatReply(JSONObject request) throws JSONException {
		String message = request.optString("message");
		JSONObject live = request.optJSONObject("live_chat_context");
		JSONObject data = new JSONObject().put("response_field_id", request.optString("response_field_id"));
		String title;
		if (live != null && live.optBoolean("is_live_chat")) {
			title = "Agent: you wrote \"" + message + "\"";
			data.put("live_chat_context", new JSONObject().put("is_live_chat", true).put("sequence", live.optInt("sequence") + 1));
		} else if (message.toLowerCase().contains("agent")) {
			title = "An agent joined the chat.";
			data.put("live_chat_context", new JSONObject().put("is_live_chat", true).put("sequence", 1));
		} else {
			JSONObject context = request.optJSONObject("context");
			title = "About " + (context == null ? "that" : context.optString("topic")) + ": you said \"" + message + "\"";
		}
		return new JSONObject().put("type", "chatBubble").put("title", title).put("data", data);
	}

	/**
	 * The health assistant's reply to a prompt: the entry of data/assistant.json whose term the
	 * prompt names (its type, text and data), else a question back.
	 */
	private JSONObject assistantReply(String prompt) throws IOException, JSONException {
		JSONArray all = new JSONArray(read(new File(root, "data/assistant.json")));
		for (int i = 0; i < all.length(); i++) {
			JSONObject entry = all.getJSONObject(i);
			if (prompt.toLowerCase().contains(entry.getString("term"))) {
				return new JSONObject().put("type", entry.optString("type", "chatBubble")).put("text", entry.getString("text"))
						.put("data", entry.optJSONObject("data"));
			}
		}
		return new JSONObject().put("type", "chatBubble").put("text", "Tell me more about \"" + prompt + "\".");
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
