// Stand-in for SendGrid's web API v2 server (POST /api/mail.send.json, multipart form), on 127.0.0.1; keeps each mail.
package standin;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendGridServer {
	public static class Mail {
		public final List<String> to = new ArrayList<String>(), toname = new ArrayList<String>(), category = new ArrayList<String>();
		public String from, fromname, subject, text, html;
		public final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?;\\s*name=\"([^\"]*)\"");

	/** Accepted mails, oldest first. */
	public final List<Mail> mails = new CopyOnWriteArrayList<Mail>();
	private final String apiUser, apiKey;
	private final HttpServer server;

	private SendGridServer(int port, String apiUser, String apiKey) throws IOException {
		this.apiUser = apiUser;
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/api/mail.send.json", this::handle);
		server.start();
	}

	/** Port 0 takes a free port. */
	public static SendGridServer start(int port, String apiUser, String apiKey) throws IOException {
		return new SendGridServer(port, apiUser, apiKey);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Sends requests for sendgrid.com to this server, every other URL as usual. */
	public HttpRequest.ConnectionFactory connectionFactory() {
		return new HttpRequest.ConnectionFactory() {
			public HttpURLConnection create(URL url) throws IOException {
				return (HttpURLConnection) map(url).openConnection();
			}

			public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
				return (HttpURLConnection) map(url).openConnection(proxy);
			}
		};
	}

	private URL map(URL url) throws IOException {
		String host = url.getHost().toLowerCase();
		return host.equals("sendgrid.com") || host.endsWith(".sendgrid.com") ? new URL("http", "127.0.0.1", getPort(), url.getFile()) : url;
	}

	private void handle(HttpExchange ex) throws IOException {
		String error;
		try {
			error = accept(form(ex));
		} catch (JSONException e) {
			error = "Invalid JSON in headers";
		}
		byte[] out = (error == null ? "{\"message\":\"success\"}"
				: "{\"message\": \"error\", \"errors\": [\"" + error + "\"]}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(error == null ? 200 : 400, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Checks and keeps one mail; answers the error text, or null when accepted. */
	private String accept(Map<String, List<byte[]>> f) throws JSONException {
		if (!apiUser.equals(first(f, "api_user")) || !apiKey.equals(first(f, "api_key"))) return "Bad username / password";
		Mail m = new Mail();
		m.to.addAll(all(f, "to"));
		m.toname.addAll(all(f, "toname"));
		m.from = first(f, "from");
		m.fromname = first(f, "fromname");
		m.subject = first(f, "subject");
		m.text = first(f, "text");
		m.html = first(f, "html");
		if (m.to.isEmpty()) return "Missing destination email";
		if (m.from == null || m.from.isEmpty()) return "Empty from email address (required)";
		if (m.subject == null) return "Missing subject";
		if (m.text == null && m.html == null) return "Missing email body";
		String smtpApi = first(f, "x-smtpapi"), headers = first(f, "headers");
		if (smtpApi == null && headers != null) smtpApi = new JSONObject(headers).optString("X-SMTPAPI", null);
		Object cat = smtpApi == null ? null : new JSONObject(smtpApi).opt("category");
		if (cat instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) cat).length(); i++) m.category.add(((JSONArray) cat).getString(i));
		} else if (cat != null) m.category.add(cat.toString());
		for (Map.Entry<String, List<byte[]>> e : f.entrySet()) {
			if (e.getKey().startsWith("files[") && e.getKey().endsWith("]"))
				m.attachments.put(e.getKey().substring(6, e.getKey().length() - 1), e.getValue().get(0));
		}
		mails.add(m);
		return null;
	}

	private static String first(Map<String, List<byte[]>> f, String name) {
		List<String> v = all(f, name);
		return v.isEmpty() ? null : v.get(0);
	}

	private static List<String> all(Map<String, List<byte[]>> f, String name) {
		List<String> out = new ArrayList<String>();
		if (f.containsKey(name)) for (byte[] b : f.get(name)) out.add(new String(b, StandardCharsets.UTF_8));
		return out;
	}

	/** The multipart/form-data body as field name ("[]" dropped) -> values. */
	private static Map<String, List<byte[]>> form(HttpExchange ex) throws IOException {
		Map<String, List<byte[]>> f = new LinkedHashMap<String, List<byte[]>>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher bm = BOUNDARY.matcher(type == null ? "" : type);
		// A body without a multipart boundary yields no fields here, so the request fails the
		// credential check in accept with "Bad username / password". SendGrid's v2 endpoint also
		// accepted URL-encoded form posts.
		if (!bm.find()) return f;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write('\r');
		buf.write('\n');
		InputStream in = ex.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
		byte[] b = buf.toByteArray();
		byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0 && pos + delim.length + 2 <= b.length && b[pos + delim.length] != '-') {
			int head = pos + delim.length + 2;
			int body = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			int next = body < 0 ? -1 : indexOf(b, delim, body + 4);
			if (next < 0) break;
			Matcher nm = NAME.matcher(new String(b, head, body - head, StandardCharsets.UTF_8));
			if (nm.find()) {
				String name = nm.group(1).endsWith("[]") ? nm.group(1).substring(0, nm.group(1).length() - 2) : nm.group(1);
				if (!f.containsKey(name)) f.put(name, new ArrayList<byte[]>());
				byte[] value = new byte[next - body - 4];
				System.arraycopy(b, body + 4, value, 0, value.length);
				f.get(name).add(value);
			}
			pos = next;
		}
		return f;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}
}
