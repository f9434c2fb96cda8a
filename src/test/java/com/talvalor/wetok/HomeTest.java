/*
 * Checks the home screen: a launch starts the splash, which closes on its own while home stays;
 * the guide button opens the guide; join stores the choices in the default SharedPreferences and
 * opens MainActivity, but refuses with a dialog while a wish group is unchecked, asking about
 * gender, ages and distance in that order; the chat screen then starts with a search row.
 */
package com.talvalor.wetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class HomeTest extends AppTest {

	@Test
	public void launchShowsTheSplashThenTheHomeScreen() {
		HomeActivity home = launch();
		Intent splashIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		assertFalse(splash.isFinishing());
		// Three seconds passes the splash's two-second delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		// Only the splash closes; home stays under it.
		assertFalse(home.isFinishing());
	}

	@Test
	public void guideButtonOpensTheGuide() {
		HomeActivity home = launch();
		// The splash intent from the launch is cleared, so the next started activity is the
		// guide's.
		shadowOf(home).clearNextStartedActivities();
		click(home, R.id.button_guide);
		assertEquals(GuideActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void joinStoresTheChoicesAndOpensTheChat() {
		HomeActivity home = launch();
		shadowOf(home).clearNextStartedActivities();
		click(home, R.id.btn_gender_radio_male, R.id.btn_ages_radio_20, R.id.btn_ages_radio_30);
		// The age radios exclude each other: choosing 30 after 20 unchecks 20.
		assertFalse(((RadioButton) home.findViewById(R.id.btn_ages_radio_20)).isChecked());
		click(home, R.id.btn_gender_check_female, R.id.btn_ages_check_10, R.id.btn_ages_check_40, R.id.btn_distance_check_long,
				R.id.button_join);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
		// Own ages are stored as the decade's digit; agesWish joins the checked decades with "|",
		// so 10s and 40s give "1|4".
		assertEquals("3", preferences.getString("ages", null));
		assertEquals("1|4", preferences.getString("agesWish", null));
		assertEquals("M", preferences.getString("gender", null));
		assertEquals("F", preferences.getString("genderWish", null));
		// No location is known here, so latitude and longitude are stored empty; the long distance
		// stores "L".
		assertEquals("", preferences.getString("latitude", null));
		assertEquals("", preferences.getString("longitude", null));
		assertEquals("L", preferences.getString("distance", null));
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void joinAsksForEachWishInTurn() {
		HomeActivity home = launch();
		shadowOf(home).clearNextStartedActivities();
		String[] dialogs = { "Please check 'wish Gender'.", "Please check 'wish Ages'.", "Please check 'wish Distance'." };
		int[] wishes = { R.id.btn_gender_check_mail, R.id.btn_ages_check_20, R.id.btn_distance_check_short };
		// Each round clicks join while the next wish is still unchecked, checks its dialog and
		// that nothing started, then checks that wish.
		for (int i = 0; i < dialogs.length; i++) {
			click(home, R.id.button_join);
			assertEquals(dialogs[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(shadowOf(home).getNextStartedActivity());
			click(home, wishes[i]);
		}
		click(home, R.id.button_join);
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chatScreenStartsASearch() throws Exception {
		join();
		// The first row is the search notice.
		assertEquals("Please wait,\nLooking for guest...\n(Notify when found)", rows().get(0));
	}
}
