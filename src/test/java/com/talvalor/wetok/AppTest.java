package com.talvalor.wetok;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app from its launcher, as a user does, against the stand-in server that the test
 * command starts (system property wetok.server).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<MainActivity> chat;
	final List<Guest> guests = new ArrayList<Guest>();

	/** Starts the launcher activity that the manifest names. */
	static HomeActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs create, start and resume, so the home screen is fully shown and any
		// activity it starts is already recorded.
		return (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
	}

	static void click(Activity activity, int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
		}
	}

	/** A woman in her 20s who wishes to meet men in their 20s or 30s nearby joins. */
	MainActivity join() {
		HomeActivity home = launch();
		// Drops the splash intent, so the next started activity is the one the join button asks
		// for.
		shadowOf(home).clearNextStartedActivities();
		click(home, R.id.btn_gender_radio_female, R.id.btn_ages_radio_20, R.id.btn_gender_check_mail, R.id.btn_ages_check_20,
				R.id.btn_ages_check_30, R.id.btn_distance_check_short, R.id.button_join);
		// Builds the chat screen from the intent HomeActivity started, extras included.
		chat = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		return chat.get();
	}

	/** A man in his 30s who wishes to meet women in their 20s binds until he is this app's guest. */
	Guest guestCame() throws Exception {
		Guest guest = guest("M", "3", "F", "2");
		// Binds again on every poll, so a bind that matches no one yet is retried until the app
		// shows this guest.
		waitFor(() -> {
			guest.bind();
			return rows().contains("Guest came.\n- gender : M\n- ages : 3\n- distance : inactive GPS");
		});
		// The guest's first push carries the app's id before the first '|'. send() addresses
		// pushes to that id.
		guest.peer = guest.receive(10000).get(0).get("value").split("\\|")[0];
		return guest;
	}

	Guest guest(String gender, String ages, String genderWish, String agesWish) {
		Guest guest = new Guest(gender, ages, genderWish, agesWish);
		guests.add(guest);
		return guest;
	}

	/** Runs the main looper until the condition holds, for 15 seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs work posted to the main thread, such as AsyncTask results, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test once 15 seconds have passed, instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	void waitForRow(String text) throws Exception {
		waitFor(() -> rows().contains(text));
	}

	Tok lastTok() {
		ListView list = (ListView) chat.get().findViewById(R.id.main_body);
		return (Tok) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	View lastRowView() {
		ListView list = (ListView) chat.get().findViewById(R.id.main_body);
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The chat list's row texts as TokAdapter shows them. */
	List<String> rows() {
		ListView list = (ListView) chat.get().findViewById(R.id.main_body);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no convertView, so its text comes from getView and not
			// from what happens to be on screen.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tok_message)).getText().toString());
		}
		return texts;
	}

	String lastRow() {
		return ((TextView) lastRowView().findViewById(R.id.tok_message)).getText().toString();
	}

	/** Waits for the app's AsyncTasks, which run one after another: a search ends after its current poll. */
	static void tasksDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so this runnable runs only after every task queued
		// before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(15, TimeUnit.SECONDS));
	}

	@After
	public void leave() throws Exception {
		// Leaves the chat as a user would, unless the test has already finished it.
		if (chat != null && !chat.get().isFinishing()) {
			chat.get().finish();
			chat.pause();
		}
		// Waits for the tasks that leaving queued before deleting entries on the server.
		tasksDone();
		// No one left waiting on the server may take the next test's guest: TokManager.test() leaves a search
		// without deleting it.
		if (chat != null) {
			Guest.post("/deleteWetok.do", "gcmId=" + GCMRegistrar.getRegistrationId(chat.get()));
		}
		for (Guest guest : guests) {
			Guest.post("/deleteWetok.do", "gcmId=" + guest.id);
		}
	}
}
