/*
 * Plays the other phone over HTTP against the server named by the system property wetok.server:
 * bind posts a search form, send posts a push to peer, and receive polls the pushes addressed to
 * id. A random UUID makes each guest a separate registration. peer must be set by the caller, as
 * guestCame does from the first push, before send is used. Every request goes through open, then
 * post or read.
 */
package com.talvalor.wetok;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The other phone, played over the stand-in server's HTTP as the README does with curl. */
class Guest {

	/**
	 * Read once when the class loads; each relative path is appended to it.
	 */
	static final String SERVER = System.getProperty("wetok.server");
	final String id = UUID.randomUUID().toString();
	final String bindForm;
	String peer;

	Guest(String gender, String ages, String genderWish, String agesWish) {
		// The values are joined unencoded, so they are expected to hold no & or =; latitude and
		// longitude are empty and distance is "A".
		this.bindForm = "gcmId=" + id + "&gender=" + gender + "&ages=" + ages + "&genderWish=" + genderWish + "&agesWish=" + agesWish
				+ "&latitude=&longitude=&distance=A";
	}

	String bind() throws Exception {
		return post("/bindWetokNew.do", bindForm);
	}

	/** Sends a push to the app, as GCM would carry it. */
	void send(String key, String value) throws Exception {
		// Only the value is URL-encoded, since it may hold spaces, newlines or a URL.
		post("/gcm/send", "registration_id=" + peer + "&key=" + key + "&value=" + URLEncoder.encode(value, "UTF-8"));
	}

	/** The pushes queued for this guest, waiting for one at most timeoutMillis; none if none came. */
	List<Map<String, String>> receive(int timeoutMillis) throws Exception {
		List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
		String body;
		try {
			body = read(open("/gcm/receive?regId=" + id, timeoutMillis));
		} catch (SocketTimeoutException e) {
			// A read timeout means no push came, so the list is empty.
			return pushes;
		}
		// Each body line is one form-encoded push; "key=message&value=hello" becomes {key=message,
		// value=hello}.
		for (String line : body.split("\n")) {
			Map<String, String> push = new HashMap<String, String>();
			for (String pair : line.split("&")) {
				// A limit of 2 keeps any '=' inside the value.
				String[] nameValue = pair.split("=", 2);
				push.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
			pushes.add(push);
		}
		return pushes;
	}

	static String post(String path, String form) throws Exception {
		// A 15 s read timeout bounds every post.
		HttpURLConnection connection = open(path, 15000);
		// Writing a body makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		return read(connection);
	}

	static HttpURLConnection open(String path, int timeoutMillis) throws Exception {
		// Absolute URLs, such as a picture URL from a push, are used as they are.
		HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : SERVER + path).openConnection();
		connection.setReadTimeout(timeoutMillis);
		return connection;
	}

	static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
