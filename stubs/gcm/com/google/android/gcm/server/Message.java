/*
 * Stand-in for gcm-server's Message: the data of one push.
 */
package com.google.android.gcm.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder gathers a push's key-value pairs in insertion order; Sender form-encodes them through
 * getData.
 */
public final class Message {

	private final Map<String, String> data;

	private Message(Map<String, String> data) {
		this.data = data;
	}

	Map<String, String> getData() {
		return data;
	}

	public static final class Builder {

		private final Map<String, String> data = new LinkedHashMap<String, String>();

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public Message build() {
			return new Message(data);
		}
	}
}
