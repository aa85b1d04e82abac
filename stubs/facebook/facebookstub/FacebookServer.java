/*
 * Serves Graph requests over HTTPS on a local port from the users, tokens and friends its caller
 * adds, and records posts to the feed and photo edges.
 */
package facebookstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for Facebook's Graph API servers, for the tests and the start example: an HTTPS
 * server on 127.0.0.1 with a self-signed key made at start, which this JVM trusts. It answers
 * from the users and friends that its caller adds, and keeps what is posted to me/feed and
 * me/photos. Facebook's login and dialog pages are not served: they show in a WebView.
 */
public class FacebookServer {
	private static FacebookServer running;

	public final int port;
	/** What was posted to me/feed and me/photos, one field map a post. */
	public final List<Map<String, String>> feed = Collections.synchronizedList(new ArrayList<>());
	public final List<Map<String, String>> photos = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, List<String>> friends = new HashMap<>();
	private int nextId = 1000;

	/** Starts the server once per JVM, and points this JVM's https connections at its key. */
	public static synchronized FacebookServer start() throws Exception {
		if (running == null) {
			running = new FacebookServer();
		}
		return running;
	}

	private FacebookServer() throws Exception {
		File keyFile = File.createTempFile("facebookstub", ".p12");
		keyFile.delete();
		keyFile.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-alias", "graph", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,dns:graph.localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "facebookstub")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		char[] password = "facebookstub".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		AndroidHttps.install();

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	/** Adds a user whom the access token stands for. */
	public synchronized void addUser(String id, String token, String firstName, String middleName,
			String lastName, String username) throws JSONException {
		JSONObject user = new JSONObject().put("id", id).put("first_name", firstName)
				.put("middle_name", middleName).put("last_name", lastName).put("username", username)
				.put("name", firstName + (middleName != null ? " " + middleName : "") + " " + lastName);
		users.put(id, user);
		tokens.put(token, id);
	}

	public synchronized void addFriend(String id, String friendId) {
		friends.computeIfAbsent(id, k -> new ArrayList<>()).add(friendId);
	}

	/** The token is refused from now on, as an expired or revoked one is. */
	public synchronized void revoke(String token) {
		tokens.remove(token);
	}

	public synchronized void clear() {
		users.clear();
		tokens.clear();
		friends.clear();
		feed.clear();
		photos.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			Map<String, String> fields = readFields(exchange);
			// The SDK's paths may double a slash: /v2.2//me/feed.
			String[] path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v2\\.2/", "").split("/");
			synchronized (this) {
				// The token is read only from query or body fields; an Authorization header, which
				// the Graph API also accepts, is ignored here.
				String me = tokens.get(fields.get("access_token"));
				// Only me and the token owner's own id are answered; another user's id gives a 404
				// here, whereas the Graph API answers with a user's public profile.
				boolean graphPath = path[0].equals("me") || users.containsKey(path[0]);
				if (graphPath && me == null) {
					status = 400;
					answer = error("Invalid OAuth access token.", "OAuthException", 190);
				} else if (graphPath && (path[0].equals("me") || path[0].equals(me))) {
					answer = answer(exchange.getRequestMethod(), me, path, fields);
				} else {
					answer = null;
				}
			}
			if (answer == null) {
				status = 404;
				answer = error("Unknown path " + exchange.getRequestURI().getPath(), "GraphMethodException", 803);
			}
		} catch (JSONException e) {
			status = 500;
			answer = new JSONObject();
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String method, String me, String[] path, Map<String, String> fields) throws JSONException {
		String edge = path.length > 1 ? path[1] : "";
		if (method.equals("POST") && path.length == 2 && (edge.equals("feed") || edge.equals("photos"))) {
			fields.put("id", me + "_" + nextId++);
			(edge.equals("feed") ? feed : photos).add(fields);
			// A photo upload answers only an id built like a post's, whereas the Graph API answers
			// with a photo id plus a post_id.
			return new JSONObject().put("id", fields.get("id"));
		}
		if (method.equals("GET") && path.length == 1) {
			// The whole stored user is answered whatever fields parameter is sent, unlike the
			// Graph API, which returns only the requested fields.
			return users.get(me);
		}
		if (method.equals("GET") && edge.equals("friends") && path.length <= 3) {
			JSONArray data = new JSONArray();
			for (String friend : friends.getOrDefault(me, Collections.emptyList())) {
				if (path.length == 2) {
					data.put(new JSONObject().put("id", friend));
				} else if (friend.equals(path[2])) {
					JSONObject user = users.get(friend);
					String picture = "https://graph.localhost:" + port + "/" + friend + "/picture";
					data.put(new JSONObject().put("id", friend).put("name", user.get("name"))
							.put("username", user.get("username"))
							.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture))));
				}
			}
			return new JSONObject().put("data", data);
		}
		return null;
	}

	private static JSONObject error(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	/** The query's fields, then the body's: form fields, or the parts of a multipart body. */
	private static Map<String, String> readFields(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), fields);
		byte[] bytes = exchange.getRequestBody().readAllBytes();
		if (bytes.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			// ISO-8859-1 keeps every byte as one char, so binary parts survive the split.
			for (String part : new String(bytes, StandardCharsets.ISO_8859_1).split(boundary)) {
				int end = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (end > 0 && name > 0 && name < end) {
					String value = part.substring(end + 4, part.length() - 2);
					fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
							new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			parseForm(new String(bytes, StandardCharsets.UTF_8), fields);
		}
		return fields;
	}

	private static void parseForm(String form, Map<String, String> fields) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
