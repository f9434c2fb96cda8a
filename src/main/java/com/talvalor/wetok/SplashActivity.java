package com.talvalor.wetok;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Splash shown over the home screen on a plain launch; it closes itself after a short while.
 */
public class SplashActivity extends Activity {

	private static final long SPLASH_MILLIS = 2000;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The Handler runs finish() on the main thread once SPLASH_MILLIS has passed. HomeTest and
		// Start idle for 3 seconds before checking that the splash has closed.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
