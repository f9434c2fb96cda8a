/*
 * Relays push messages into the app: onMessage copies the "key" and "value" extras into a local
 * broadcast with the action "serverIntent", while the registration and error callbacks do nothing.
 */
package com.talvalor.wetok;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService()
	{
		super(CommonUtils.SENDER_ID);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {}

	@Override
	protected void onUnregistered(Context context, String registrationId) {}

	@Override
	protected void onError(Context context, String errorId) {}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Intent gcmIntent = new Intent("serverIntent");
		
		gcmIntent.putExtra("key", intent.getExtras().getString("key"));
		gcmIntent.putExtra("value", intent.getExtras().getString("value"));

		// The broadcast stays inside this process, so only receivers registered with
		// LocalBroadcastManager get it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(gcmIntent);
	}
}
