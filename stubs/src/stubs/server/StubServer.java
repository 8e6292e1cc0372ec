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
