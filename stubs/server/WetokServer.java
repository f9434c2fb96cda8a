/*
 * Stand-in for the two servers that the app talks to and that can't be had here, in one JDK-only
 * program: the app's matching server (bindWetokNew.do, deleteWetok.do, pictureWetok.do and the
 * picture URLs it hands out) and GCM, which carries pushes between phones (/gcm/send, where the
 * GCM stand-in's Sender posts, and /gcm/receive, which the GCM stand-in's device side long-polls).
 * Run: java stubs/server/WetokServer.java [port]  (8090 by default).
 * Distance wishes ("S", "L", "A") are not judged: the app gives no threshold for them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class WetokServer {

	// A waiting caller that has not polled for this long has stopped: it talks, or it is gone.
	private static final long STALE_MILLIS = 5000;

	private final Map<String, Map<String, String>> waiting = new HashMap<>();	// gcmId -> its last bind form
	private final Map<String, Long> polled = new HashMap<>();					// gcmId -> time of its last bind
	private final Map<String, List<String>> pushes = new HashMap<>();			// regId -> queued pushes, form-encoded
	private final List<String> pictures = new ArrayList<>();					// Base64 pictures; the index is in their URL

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		WetokServer wetokServer = new WetokServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", wetokServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("WetokServer listening on port " + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> form = parse("GET".equals(exchange.getRequestMethod()) ? (query == null ? "" : query)
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String answer = null;

			if (path.endsWith("/bindWetokNew.do")) {
				answer = bind(form);
			} else if (path.endsWith("/deleteWetok.do")) {
				synchronized (this) {
					waiting.remove(form.get("gcmId"));
				}
				answer = "S";
			} else if (path.endsWith("/pictureWetok.do")) {
				answer = picture(form, "http://" + exchange.getRequestHeaders().getFirst("Host"));
			} else if (path.startsWith("/picture/")) {
				answer = picture(path.substring("/picture/".length()));
			} else if (path.equals("/gcm/send")) {
				push(form.remove("registration_id"), form);
				answer = "S";
			} else if (path.equals("/gcm/receive")) {
				answer = receive(form.get("regId"));
			}

			byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	/** Matches the caller with another waiting caller whose wishes fit both ways and answers "B"; else "L" while it waits. */
	private synchronized String bind(Map<String, String> me) {
		String gcmId = me.get("gcmId");
		if (gcmId == null || gcmId.isEmpty()) {
			return "E";
		}
		long now = System.currentTimeMillis();
		waiting.put(gcmId, me);
		polled.put(gcmId, now);

		for (Map<String, String> guest : waiting.values()) {
			String guestGcmId = guest.get("gcmId");
			if (!guestGcmId.equals(gcmId) && now - polled.get(guestGcmId) < STALE_MILLIS && suits(me, guest) && suits(guest, me)) {
				waiting.remove(gcmId);
				waiting.remove(guestGcmId);
				push(gcmId, bindInfo(guest));
				push(guestGcmId, bindInfo(me));
				return "B";
			}
		}
		return "L";
	}

	/** Whether a's gender and ages are among b's wishes ("|"-separated). */
	private static boolean suits(Map<String, String> a, Map<String, String> b) {
		return Arrays.asList(b.getOrDefault("genderWish", "").split("\\|")).contains(a.get("gender"))
				&& Arrays.asList(b.getOrDefault("agesWish", "").split("\\|")).contains(a.get("ages"));
	}

	private static Map<String, String> bindInfo(Map<String, String> guest) {
		String value = String.join("|", guest.get("gcmId"), guest.getOrDefault("gender", ""), guest.getOrDefault("ages", ""),
				guest.getOrDefault("latitude", ""), guest.getOrDefault("longitude", ""));
		return data("bindInfo", value);
	}

	private synchronized String picture(Map<String, String> form, String base) {
		pictures.add(form.getOrDefault("pictureString", ""));
		push(form.get("guestGcmId"), data("picture", base + "/picture/" + (pictures.size() - 1)));
		return "S";
	}

	private synchronized String picture(String index) {
		try {
			return pictures.get(Integer.parseInt(index));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> data(String key, String value) {
		Map<String, String> data = new LinkedHashMap<>();
		data.put("key", key);
		data.put("value", value);
		return data;
	}

	private synchronized void push(String regId, Map<String, String> data) {
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			line.append(line.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		pushes.computeIfAbsent(regId, k -> new ArrayList<>()).add(line.toString());
		notifyAll();
	}

	/** Long poll: the pushes queued for regId, one a line, waiting up to 10 seconds for one. */
	private synchronized String receive(String regId) throws InterruptedException {
		long end = System.currentTimeMillis() + 10 * 1000;
		while (pushes.getOrDefault(regId, List.of()).isEmpty() && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		List<String> queued = pushes.remove(regId);
		return queued == null ? "" : String.join("\n", queued);
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
