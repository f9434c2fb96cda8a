/*
 * Stand-in for gcm-server's Sender, whose real one posts only to Google's GCM endpoint, which
 * can't be reached here: it hands a message's data for one registration id to the stand-in server
 * (stubs/server, at the system property gcm.server), which queues it for that device. The API key
 * is not checked there.
 */
package com.google.android.gcm.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Sender {

	private static final String SERVER = System.getProperty("gcm.server", "http://localhost:8090");

	public Sender(String key) {}

	/** Tries once, and again up to retries times while the server can't be reached. */
	public void send(Message message, String regId, int retries) throws IOException {
		StringBuilder form = new StringBuilder("registration_id=").append(URLEncoder.encode(regId, "UTF-8"));
		for (Map.Entry<String, String> entry : message.getData().entrySet()) {
			form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		// Retries come at once with no pause, unlike the real Sender, which waits with growing
		// delays between tries.
		for (int attempt = 0;; attempt++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/gcm/send").openConnection();
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (connection.getResponseCode() != 200) {
					throw new IOException("GCM stand-in answered " + connection.getResponseCode());
				}
				return;
			} catch (IOException e) {
				if (attempt >= retries) {
					throw e;
				}
			}
		}
	}
}
