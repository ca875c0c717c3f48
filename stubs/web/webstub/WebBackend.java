/*
 * Stand-in for the app's web backend (https://api.example and https://backend.example), which
 * can't be had here. It listens on free loopback ports: https with the self-signed certificate in
 * backend.p12 beside this file (for both hosts, and trusted by the test JVM), reached through a
 * tunnel that the https.proxyHost and https.proxyPort settings point at, and plain http, for the
 * offers' own links, through the http.proxyHost and http.proxyPort settings. Users are kept in
 * memory, keyed by advertising id; the offers and the credit value come from offers.json.
 */
package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBackend {

	public static class User {
		public boolean registered;
		public String name, number, email, region, referrer;
		public double wallet;
		/** Each entry: mobile number, operator, amount, status. */
		public final List<String[]> history = new ArrayList<>();
	}

	private final Map<String, User> users = new HashMap<>();
	/** Every request received: its "path" and "scheme", then its query and form fields. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	private final JSONObject data;
	private final HttpServer server;
	private final HttpsServer https;
	private final ServerSocket tunnel;

	public WebBackend() throws IOException, JSONException, GeneralSecurityException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/web/offers.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/web/backend.p12")) {
			keys.load(in, "backend".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "backend".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		daemon(this::tunnel);
	}

	/** The plain http port, for the http.proxyPort setting. */
	public int port() {
		return server.getAddress().getPort();
	}

	/** The tunnel's port, for the https.proxyPort setting. */
	public int httpsPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		try {
			tunnel.close();
		} catch (IOException e) {
			// closed already
		}
		https.stop(0);
		server.stop(0);
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> relay(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers a proxy's CONNECT, for whichever host it names, and joins the client to the https port. */
	private void relay(Socket client) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			for (int last = 0, c = 0; last != 0x0d0a0d0a; last = last << 8 | c) {
				if ((c = in.read()) < 0) {
					return;
				}
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			daemon(() -> {
				try {
					in.transferTo(target.getOutputStream());
					target.shutdownOutput();
				} catch (IOException e) {
					// the other way closed first
				}
			});
			target.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// the client or the https port went away
		}
	}

	/** The user of this advertising id, made unregistered with no credit when new. */
	public synchronized User user(String adId) {
		if (adId == null) {
			throw new IllegalArgumentException("no user id");
		}
		return users.computeIfAbsent(adId, id -> new User());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), fields);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
		String path = exchange.getRequestURI().getPath();
		Map<String, String> logged = new HashMap<>(fields);
		logged.put("path", path);
		logged.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
		requests.add(logged);
		int status = 200;
		String answer;
		try {
			answer = answer(path, fields);
			if (answer == null) {
				status = 404;
				answer = "Not found";
			}
		} catch (RuntimeException | JSONException e) {
			status = 400;
			answer = "Bad request: " + e.getMessage();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void parse(String encoded, Map<String, String> fields) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private synchronized String answer(String path, Map<String, String> fields) throws JSONException {
		switch (path) {
		case "/FreeFund/bridge.php":
			return bridge(user(fields.get("ad_id")));
		case "/FreeFund/register.php":
			User user = user(fields.get("u_ad_id"));
			user.registered = true;
			user.name = fields.get("u_name");
			user.number = fields.get("u_number");
			user.email = fields.get("u_email");
			user.region = fields.get("u_region");
			return "Done";
		case "/FreeFund/recharge.php":
			return recharge(user(fields.get("u_id")), fields);
		case "/hasoffer_post.php":
			user(fields.get("s")).wallet += Double.parseDouble(fields.get("payout"))
					* Double.parseDouble(data.getString("value")) * 60;
			return "done";
		case "/FreeFund/settergetter.php":
			user(fields.get("u_setter")).referrer = fields.get("u_getter");
			return "done";
		default:
			return null;
		}
	}

	private String bridge(User user) throws JSONException {
		JSONArray history = new JSONArray();
		for (String[] entry : user.history) {
			history.put(new JSONObject().put("mobile_number", entry[0]).put("operator", entry[1])
					.put("amount", entry[2]).put("status", entry[3]));
		}
		JSONObject answer = new JSONObject()
				.put("Registered", user.registered ? "YES" : "NO")
				.put("WalletCredit", user.wallet)
				.put("Value", data.getString("value"))
				.put("Elements", data.getJSONArray("offers"))
				.put("History", history);
		return new JSONObject().put("FreeFundV1", answer).toString();
	}

	private String recharge(User user, Map<String, String> fields) {
		double amount = Double.parseDouble(fields.get("u_amount"));
		if (amount <= 0 || amount > user.wallet) {
			return "Insufficient credit";
		}
		user.wallet -= amount;
		user.history.add(new String[] {fields.get("u_number"), fields.get("u_op_code"),
				fields.get("u_amount"), "pending"});
		return "done";
	}
}
