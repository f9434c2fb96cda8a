/*
 * Lets the user pick their own gender and age band plus the genders, age bands and distance they
 * wish to meet, then saves these with the last known coarse location to default shared preferences
 * and opens MainActivity. On create it links two radio groups so that only one age option is
 * checked across both. It asks GCM for a registration when CommonUtils.isEmpty reports the stored
 * id empty, and it shows SplashActivity first when the launching intent has no extras. The guide
 * button opens GuideActivity, and the join button checks the wish toggles before anything is
 * saved.
 */
package com.talvalor.wetok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class HomeActivity extends Activity implements View.OnClickListener {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Both listeners read rg1 and rg2, so these fields must be assigned before the listeners
		// are attached and any check change fires.
		rg1 = (RadioGroup) findViewById(R.id.radiogroup_ages_1);
		rg2 = (RadioGroup) findViewById(R.id.radiogroup_ages_2);
		rg1.setOnCheckedChangeListener(onCheckedChangeListener1);
		rg2.setOnCheckedChangeListener(onCheckedChangeListener2);

		// checkDevice runs before the registration id is read, so a device without GCM support
		// fails here and registration is never attempted.
		GCMRegistrar.checkDevice(this);
		String registerId = GCMRegistrar.getRegistrationId(this);

		if (CommonUtils.isEmpty(registerId)) {
			GCMRegistrar.register(this, CommonUtils.SENDER_ID);
		}

		// Only a launch with no extras shows the splash; an intent that carries extras goes
		// straight to this screen.
		if (getIntent().getExtras() == null) {
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
		}

		findViewById(R.id.button_guide).setOnClickListener(this);
		findViewById(R.id.button_join).setOnClickListener(this);
	}

	RadioGroup rg1 = null;
	RadioGroup rg2 = null;

	/**
	 * A check in rg1 clears rg2, so the two groups act as one age choice. The other group's
	 * listener is detached during clearCheck and put back afterwards so its callback does not run
	 * for the clear. The -1 test ignores the cleared state.
	 */
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener1 = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (checkedId != -1) {
				rg2.setOnCheckedChangeListener(null);
				rg2.clearCheck();
				rg2.setOnCheckedChangeListener(onCheckedChangeListener2);
			}
		}
	};

	/**
	 * Mirror of the first listener: a check in rg2 clears rg1, with rg1's listener detached while
	 * it is cleared.
	 */
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener2 = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (checkedId != -1) {
				rg1.setOnCheckedChangeListener(null);
				rg1.clearCheck();
				rg1.setOnCheckedChangeListener(onCheckedChangeListener1);
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_guide:
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			break;
		case R.id.button_join:

			// Both defaults apply when no button in the group is checked: gender "F" and age "1".
			String myGender = "F";

			if (((RadioButton) findViewById(R.id.btn_gender_radio_female)).isChecked()) {
				myGender = "F";
			} else if (((RadioButton) findViewById(R.id.btn_gender_radio_male)).isChecked()) {
				myGender = "M";
			}

			String myAges = "1";

			if (((RadioButton) findViewById(R.id.btn_ages_radio_10)).isChecked()) {
				myAges = "1";
			} else if (((RadioButton) findViewById(R.id.btn_ages_radio_20)).isChecked()) {
				myAges = "2";
			} else if (((RadioButton) findViewById(R.id.btn_ages_radio_30)).isChecked()) {
				myAges = "3";
			} else if (((RadioButton) findViewById(R.id.btn_ages_radio_40)).isChecked()) {
				myAges = "4";
			}

			// Wished genders are added in order F, then M. If none is checked, a dialog is shown
			// and break leaves onClick before anything is saved or started.
			ArrayList<String> yourGenderArray = new ArrayList<String>();
			if (((ToggleButton) findViewById(R.id.btn_gender_check_female)).isChecked()) {
				yourGenderArray.add("F");
			}

			if (((ToggleButton) findViewById(R.id.btn_gender_check_mail)).isChecked()) {
				yourGenderArray.add("M");
			}

			if (yourGenderArray.size() == 0) {
				CommonUtils.showDialog(this, "Please check 'wish Gender'.");
				break;
			}

			// Wished ages "1" to "4" are collected in button order, and an empty set stops the
			// same way.
			ArrayList<String> yourAgesArray = new ArrayList<String>();
			if (((ToggleButton) findViewById(R.id.btn_ages_check_10)).isChecked()) {
				yourAgesArray.add("1");
			}

			if (((ToggleButton) findViewById(R.id.btn_ages_check_20)).isChecked()) {
				yourAgesArray.add("2");
			}

			if (((ToggleButton) findViewById(R.id.btn_ages_check_30)).isChecked()) {
				yourAgesArray.add("3");
			}

			if (((ToggleButton) findViewById(R.id.btn_ages_check_40)).isChecked()) {
				yourAgesArray.add("4");
			}

			if (yourAgesArray.size() == 0) {
				CommonUtils.showDialog(this, "Please check 'wish Ages'.");
				break;
			}

			ArrayList<String> yourDistanceArray = new ArrayList<String>();
			if (((ToggleButton) findViewById(R.id.btn_distance_check_short)).isChecked()) {
				yourDistanceArray.add("S");
			}

			if (((ToggleButton) findViewById(R.id.btn_distance_check_long)).isChecked()) {
				yourDistanceArray.add("L");
			}

			if (yourDistanceArray.size() == 0) {
				CommonUtils.showDialog(this, "Please check 'wish Distance'.");
				break;
			}

			// "A" stays when both toggles are on. One toggle gives "S" or "L". For example, short
			// only gives a list of ["S"] with size 1, so distance is "S". With both toggles on the
			// size is 2, so distance stays "A".
			String distance = "A";

			if (yourDistanceArray.size() == 1) {

				if (((ToggleButton) findViewById(R.id.btn_distance_check_short)).isChecked()) {
					distance = "S";
				}

				if (((ToggleButton) findViewById(R.id.btn_distance_check_long)).isChecked()) {
					distance = "L";
				}
			}

			// Both stay empty strings when no enabled provider is found, when no last location is
			// known or when the lookup throws.
			String latitude = "";
			String longitude = "";

			Location location = null;
			try {
				// Coarse, low-power criteria. getBestProvider(criteria, true) considers only
				// enabled providers, and only the cached last location is read, with no new fix
				// requested.
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setSpeedRequired(false);
				criteria.setCostAllowed(true);

				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				String provider = locationManager.getBestProvider(criteria, true);

				if (CommonUtils.isNotEmpty(provider)) {
					location = locationManager.getLastKnownLocation(provider);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (location != null) {
				// Concatenating with "" turns each double into its Double.toString text.
				latitude = location.getLatitude() + "";
				longitude = location.getLongitude() + "";
			}

			// Wish lists are stored as "|"-joined strings; for example, wished ages 2 and 3 become
			// "2|3". commit writes synchronously, so the values are stored before MainActivity
			// starts.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("ages", myAges);
			editor.putString("agesWish", arrayToString(yourAgesArray));
			editor.putString("gender", myGender);
			editor.putString("genderWish", arrayToString(yourGenderArray));
			editor.putString("latitude", latitude);
			editor.putString("longitude", longitude);
			editor.putString("distance", distance);
			editor.commit();

			intent = new Intent(this, MainActivity.class);
			startActivity(intent);

		default:
			break;
		}
	}

	/**
	 * Joins the items with "|" and adds the separator only between items. For example, ["F","M"]
	 * gives "F|M", ["1"] gives "1" and an empty list gives "".
	 */
	private static String arrayToString(ArrayList<String> arrayList) {

		StringBuffer sb = new StringBuffer();
		for (String data : arrayList) {
			if (sb.length() > 0) {
				sb.append("|").append(data);
			} else {
				sb.append(data);
			}
		}
		return sb.toString();
	}
}
