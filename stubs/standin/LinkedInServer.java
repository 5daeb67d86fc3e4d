/*
 * Stand-in for LinkedIn's servers (api.linkedin.com, www.linkedin.com, the picture host) as
 * MyLinkedIn uses them: OAuth 1.0a with HMAC-SHA1 signatures (request token, sign-in page, access
 * token) and the v1 REST API (profile, connections, JSON) plus pictures, for the members of
 * linkedin-members.json. Listens on 127.0.0.1 only. Run from the project folder:
 * java standin.LinkedInServer PORT; the app finds it by -Dlinkedin.baseUrl=http://127.0.0.1:PORT.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class LinkedInServer implements HttpHandler {

	private static final String DATA_FILE = "stubs/standin/linkedin-members.json";
	private static final String[] PROFILE_FIELDS = {"id", "firstName", "lastName", "emailAddress", "headline", "location",
		"industry", "numConnections", "numRecommenders", "summary", "dateOfBirth", "publicProfileUrl"};

	private final HttpServer server;
	private final JsonObject consumers;
	private final Map<String, JsonObject> members = new LinkedHashMap<>();
	// request token -> {secret, callback, member id, verifier}
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	// access token -> {secret, member id}
	private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
	private final Random random = new Random();

	private LinkedInServer(int port) throws IOException {
		JsonObject data;
		try (Reader reader = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		consumers = data.getAsJsonObject("consumers");
		for (JsonElement member : data.getAsJsonArray("members")) {
			members.put(member.getAsJsonObject().get("id").getAsString(), member.getAsJsonObject());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static LinkedInServer start(int port) throws IOException {
		return new LinkedInServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("LinkedIn stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getPort());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			Map<String, String> body = form("POST".equals(ex.getRequestMethod()) ? new String(read(ex.getRequestBody()), StandardCharsets.UTF_8) : null);
			Map<String, String> oauth = oauth(ex);
			// API, sign-in page and pictures are all served on one host over plain HTTP, whereas
			// LinkedIn uses separate HTTPS hosts.
			if (path.equals("/uas/oauth/requestToken")) {
				requestToken(ex, oauth, query, body);
			} else if (path.equals("/uas/oauth/authenticate") || path.equals("/uas/oauth/authorize")) {
				authorize(ex, path, query, body);
			} else if (path.equals("/uas/oauth/accessToken")) {
				accessToken(ex, oauth, query, body);
			} else if (path.startsWith("/v1/people/~")) {
				api(ex, path.substring("/v1/people/~".length()), oauth, query);
			} else if (path.startsWith("/media/") && members.containsKey(path.substring(7).replace(".png", ""))) {
				JsonObject member = members.get(path.substring(7).replace(".png", ""));
				// A one-colour square is drawn here in place of the member's uploaded photo.
				send(ex, 200, "image/png", picture(member.get("pictureColour").getAsString()));
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} finally {
			ex.close();
		}
	}

	private void requestToken(HttpExchange ex, Map<String, String> oauth, Map<String, String> query, Map<String, String> body) throws IOException {
		if (!signed(ex, oauth, "", query, body)) {
			send(ex, 401, "text/plain", "oauth_problem=signature_invalid");
			return;
		}
		String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
		// Request tokens live only in this map and never expire, although the answer announces 599
		// seconds.
		requestTokens.put(token, new String[] {secret, oauth.get("oauth_callback"), null, null});
		send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true"
			+ "&xoauth_request_auth_url=" + enc(base() + "/uas/oauth/authorize") + "&oauth_expires_in=599");
	}

	// The sign-in page; its form posts e-mail and password (or "cancel") back here
	private void authorize(HttpExchange ex, String path, Map<String, String> query, Map<String, String> body) throws IOException {
		boolean post = "POST".equals(ex.getRequestMethod());
		String token = post ? body.get("oauth_token") : query.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null) {
			send(ex, 400, "text/html", "<html><body>The sign-in link is not valid.</body></html>");
			return;
		}
		if (post && body.containsKey("cancel")) {
			requestTokens.remove(token);
			redirect(ex, request[1], "oauth_problem=user_refused");
			return;
		}
		for (JsonObject member : members.values()) {
			if (post && member.get("emailAddress").getAsString().equalsIgnoreCase(body.get("email")) && member.get("password").getAsString().equals(body.get("password"))) {
				request[2] = member.get("id").getAsString();
				request[3] = String.valueOf(10000 + random.nextInt(90000));
				redirect(ex, request[1], "oauth_token=" + enc(token) + "&oauth_verifier=" + request[3]);
				return;
			}
		}
		send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Sign in to LinkedIn</title></head><body>"
			+ "<h1>Sign in to LinkedIn</h1><p>" + (post ? "The e-mail address or password is wrong." : "") + "</p>"
			+ "<form method=\"POST\" action=\"" + path + "\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
			+ "<p>Email <input type=\"text\" name=\"email\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
			+ "<input type=\"submit\" name=\"authorize\" value=\"Allow access\"> <input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
			+ "</form></body></html>");
	}

	private void accessToken(HttpExchange ex, Map<String, String> oauth, Map<String, String> query, Map<String, String> body) throws IOException {
		String token = oauth == null ? null : oauth.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null || request[3] == null || !request[3].equals(oauth.get("oauth_verifier")) || !signed(ex, oauth, request[0], query, body)) {
			send(ex, 401, "text/plain", "oauth_problem=token_rejected");
			return;
		}
		requestTokens.remove(token);
		String access = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
		// Access tokens are held in memory only, so a restart voids them, and they never expire
		// despite the 5184000 seconds (60 days) announced.
		accessTokens.put(access, new String[] {secret, request[2]});
		send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret
			+ "&oauth_expires_in=5184000&oauth_authorization_expires_in=5184000");
	}

	// v1 people API of the token's member: "" or ":(fields)" for the profile, "/connections..." for the connections
	private void api(HttpExchange ex, String rest, Map<String, String> oauth, Map<String, String> query) throws IOException {
		String token = oauth == null ? null : oauth.get("oauth_token");
		String[] access = token == null ? null : accessTokens.get(token);
		if (access == null || !signed(ex, oauth, access[0], query, new LinkedHashMap<String, String>())) {
			JsonObject error = new JsonObject();
			error.addProperty("errorCode", 0);
			error.addProperty("message", "[unauthorized]. The token used in the OAuth request is not valid. " + token);
			error.addProperty("requestId", UUID.randomUUID().toString());
			error.addProperty("status", 401);
			error.addProperty("timestamp", System.currentTimeMillis());
			send(ex, 401, "application/json", error.toString());
			return;
		}
		JsonObject member = members.get(access[1]);
		JsonObject result;
		if (rest.startsWith("/connections")) {
			// Every connection is returned at once and start and count are ignored, whereas
			// LinkedIn's API used them to page connections and added _start and _count to the
			// answer.
			List<String> fields = fields(rest.substring("/connections".length()));
			JsonArray values = new JsonArray();
			for (JsonElement id : member.getAsJsonArray("connections")) {
				values.add(select(profile(members.get(id.getAsString())), fields));
			}
			result = new JsonObject();
			result.addProperty("_total", values.size());
			result.add("values", values);
		} else {
			result = select(profile(member), fields(rest));
		}
		// The answer is always JSON, whereas LinkedIn's v1 API answered XML unless the request
		// asked for JSON with format=json or an x-li-format header.
		send(ex, 200, "application/json", result.toString());
	}

	// A member's whole profile in v1 JSON names and shapes
	private JsonObject profile(JsonObject member) {
		JsonObject profile = new JsonObject();
		for (String field : PROFILE_FIELDS) {
			if (member.has(field)) {
				profile.add(field, member.get(field));
			}
		}
		profile.addProperty("pictureUrl", base() + "/media/" + member.get("id").getAsString() + ".png");
		profile.add("positions", collection(member.getAsJsonArray("positions"), null));
		profile.add("educations", collection(member.getAsJsonArray("educations"), null));
		profile.add("skills", collection(member.getAsJsonArray("skills"), "skill"));
		profile.add("languages", collection(member.getAsJsonArray("languages"), "language"));
		return profile;
	}

	// {_total, values}; each value gets an id, a plain name becomes {wrapper: {name}}
	private static JsonObject collection(JsonArray items, String wrapper) {
		JsonArray values = new JsonArray();
		for (JsonElement item : items != null ? items : new JsonArray()) {
			JsonObject value = new JsonObject();
			value.addProperty("id", values.size() + 1);
			if (wrapper == null) {
				for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
					value.add(entry.getKey(), entry.getValue());
				}
			} else {
				JsonObject named = new JsonObject();
				named.addProperty("name", item.getAsString());
				value.add(wrapper, named);
			}
			values.add(value);
		}
		JsonObject collection = new JsonObject();
		collection.addProperty("_total", values.size());
		if (values.size() > 0) {
			collection.add("values", values);
		}
		return collection;
	}

	private static JsonObject select(JsonObject profile, List<String> fields) {
		JsonObject selected = new JsonObject();
		for (String field : fields) {
			if (profile.has(field)) {
				selected.add(field, profile.get(field));
			}
		}
		return selected;
	}

	// Top-level names of a field selector ":(id,first-name,location:(name))" in camelCase
	private static List<String> fields(String selector) {
		// Only top-level names are kept, so location:(name) yields the whole location object,
		// whereas LinkedIn returns only the named subfields.
		if (!selector.startsWith(":(")) {
			return Arrays.asList("id", "firstName", "lastName", "headline");
		}
		List<String> fields = new ArrayList<>();
		StringBuilder name = new StringBuilder();
		int depth = 0;
		boolean inName = true;
		for (char c : selector.substring(2).toCharArray()) {
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (depth < 0 || depth == 0 && c == ',') {
				String[] words = name.toString().split("-");
				StringBuilder camel = new StringBuilder(words[0]);
				for (int i = 1; i < words.length; i++) {
					camel.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
				}
				fields.add(camel.toString());
				name.setLength(0);
				inName = true;
				if (depth < 0) {
					break;
				}
			} else if (depth == 0 && c == ':') {
				inName = false;
			} else if (depth == 0 && inName && c != ')') {
				name.append(c);
			}
		}
		return fields;
	}

	// The Authorization header's OAuth parameters, or null without one
	private static Map<String, String> oauth(HttpExchange ex) throws UnsupportedEncodingException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return null;
		}
		Map<String, String> oauth = new LinkedHashMap<>();
		Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (matcher.find()) {
			oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
		}
		return oauth;
	}

	// Checks the HMAC-SHA1 signature (RFC 5849) with the consumer's and the token's secrets
	private boolean signed(HttpExchange ex, Map<String, String> oauth, String tokenSecret, Map<String, String> query, Map<String, String> body) {
		// Any oauth_timestamp and oauth_nonce are accepted, so a replayed signed request passes,
		// whereas LinkedIn refused stale timestamps with timestamp_refused.
		if (oauth == null || oauth.get("oauth_signature") == null || !consumers.has(oauth.get("oauth_consumer_key"))) {
			return false;
		}
		List<String[]> params = new ArrayList<>();
		for (Map<String, String> map : Arrays.asList(oauth, query, body)) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm")) {
					params.add(new String[] {enc(entry.getKey()), enc(entry.getValue())});
				}
			}
		}
		params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder normalized = new StringBuilder();
		for (String[] param : params) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(param[0]).append('=').append(param[1]);
		}
		String baseString = ex.getRequestMethod() + "&" + enc("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath())
			+ "&" + enc(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(consumers.get(oauth.get("oauth_consumer_key")).getAsString()) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))).equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	private static void redirect(HttpExchange ex, String callback, String params) throws IOException {
		ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + params);
		ex.sendResponseHeaders(302, -1);
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	// A 100x100 PNG in the member's colour ("#rrggbb")
	private static byte[] picture(String colour) throws IOException {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				image.setRGB(x, y, Integer.parseInt(colour.substring(1), 16));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> form(String text) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int i = pair.indexOf('=');
			map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	// Percent-encoding of RFC 3986, as OAuth signs
	private static String enc(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
