/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry serves: the base
 * of the app's GCMIntentService. The stand-in GCMRegistrar's device side hands each push to it.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every intent goes to onMessage here, unlike the real class, which dispatches by the
		// intent's action.
		onMessage(getApplicationContext(), intent);
	}

	/** As a phone's GCM does for a push: runs the app's <package>.GCMIntentService on it. */
	static void deliver(Context context, Intent intent) throws Exception {
		Class<?> serviceClass = Class.forName(context.getPackageName() + ".GCMIntentService");
		((GCMBaseIntentService) serviceClass.getDeclaredConstructor().newInstance()).onMessage(context, intent);
	}
}
