/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. register() gives
 * this device a registration id, kept in the app's preferences so that getRegistrationId() returns
 * it after a restart too, and starts the device side: a thread that fetches this id's pushes from
 * the stand-in server (stubs/server, at the system property gcm.server) and hands each to the
 * app's GCMIntentService, as a phone's GCM does.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GCMRegistrar {

	private static final String SERVER = System.getProperty("gcm.server", "http://localhost:8090");
	private static final Set<String> receiving = new HashSet<String>();

	private GCMRegistrar() {}

	/** Every device here can take pushes through the stand-in: nothing to check. */
	public static void checkDevice(Context context) {}

	public static String getRegistrationId(Context context) {
		String regId = preferences(context).getString("regId", "");
		if (regId.length() > 0) {
			startReceiving(context, regId);
		}
		return regId;
	}

	public static void register(Context context, String... senderIds) {
		// The id is made here at once and onRegistered is never called, unlike the real register,
		// which only asks GCM and gets the id later through onRegistered.
		String regId = UUID.randomUUID().toString();
		preferences(context).edit().putString("regId", regId).commit();
		startReceiving(context, regId);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	private static synchronized void startReceiving(Context context, final String regId) {
		if (!receiving.add(regId)) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						receive(appContext, regId);
					} catch (Exception e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		}, "GCM " + regId);
		thread.setDaemon(true);
		thread.start();
	}

	/** One long poll: each line of the answer is a push, its data form-encoded. */
	private static void receive(Context context, String regId) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/gcm/receive?regId=" + regId).openConnection();
		connection.setReadTimeout(30 * 1000);
		String body;
		try (InputStream in = connection.getInputStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String line : body.split("\n")) {
			if (line.isEmpty()) {
				continue;
			}
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			for (String pair : line.split("&")) {
				String[] nameValue = pair.split("=", 2);
				intent.putExtra(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
			GCMBaseIntentService.deliver(context, intent);
		}
	}
}
