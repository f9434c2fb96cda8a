package com.talvalor.wetok;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to use the app: the choices, join, find, pictures and 'vib!'.
 */
public class GuideActivity extends Activity {

	/**
	 * Only shows the guide layout and keeps no state, so recreation has nothing to restore.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
	}
}
