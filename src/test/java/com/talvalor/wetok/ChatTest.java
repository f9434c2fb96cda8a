/*
 * Drives the chat screen end to end: each test joins through join(), most bring a matching guest
 * with guestCame(), then act by typing, clicking and answering dialogs while a Guest posts and
 * reads pushes over HTTP. Assertions read the chat rows through rows() and lastRow(), the pushes
 * queued for the guest, and the shadows of the notification and vibrator services. The helpers
 * below keep each step synchronous, so an assertion sees what the step caused.
 */
package com.talvalor.wetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChatTest extends AppTest {

	/**
	 * The text is set before enter is clicked because the click reads the editor; typing "" this
	 * way checks that an empty entry adds no row.
	 */
	private void type(String text) {
		((EditText) chat.get().findViewById(R.id.main_editText)).setText(text);
		click(chat.get(), R.id.main_button_enter);
	}

	private static void answerYes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted, such as leaving or starting a new search,
		// before the test asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Map<String, String> push(String key, String value) {
		// Map.of builds a two-entry map that equals a HashMap with the same entries, so it can be
		// compared with what Guest.receive returns.
		return Map.of("key", key, "value", value);
	}

	@Test
	public void findsAGuestWhoseWishesMatchBothWays() throws Exception {
		guest("M", "4", "M", "2").bind();	// a man in his 40s: not among her wishes, nor she among his
		Guest guest = guest("M", "3", "F", "2");
		guest.bind();
		MainActivity app = join();
		tasksDone();	// the server answers the app's first search "B", before the push that names the guest comes
		waitForRow("Guest came.\n- gender : M\n- ages : 3\n- distance : inactive GPS");
		// The guest's first push carries the app's registration id before the "|" separator, which
		// shows the server paired it with the app and not with the man in his 40s.
		assertEquals(GCMRegistrar.getRegistrationId(app), guest.receive(10000).get(0).get("value").split("\\|")[0]);
		assertEquals("Tip : If there is no answer... Write 'vib!'\n\u3000 \u3000 (Can be used three times)", lastRow());
	}

	@Test
	public void distanceTakesADegreeOfLatitudeAs111KmAndOfLongitudeAs88() {
		// One degree of latitude counts as 111 km and one of longitude as 88.4 km; 0.005 degrees
		// of latitude is 0.005 × 111 = 0.555 km, shown as "555m" in metres rather than with three
		// decimals in km.
		assertEquals("111.000km", CommonUtils.getDistance("37.5", "127.0", "38.5", "127.0"));
		assertEquals("88.400km", CommonUtils.getDistance("37.5", "127.0", "37.5", "128.0"));
		assertEquals("555m", CommonUtils.getDistance("37.5", "127.0", "37.505", "127.0"));
	}

	@Test
	public void sendsAMessageOnlyToAGuest() throws Exception {
		join();
		type("anyone?");
		// Without a guest the text goes nowhere and the row says the search goes on.
		assertEquals("There is no guest,\nLooking for a guest...", lastRow());

		Guest guest = guestCame();
		int count = rows().size();
		type("");
		assertEquals(count, rows().size());
		type("hello");
		assertEquals("hello", lastRow());
		assertEquals("", ((EditText) chat.get().findViewById(R.id.main_editText)).getText().toString());
		// Exactly one push reaches the guest, with key "message".
		assertEquals(Collections.singletonList(push("message", "hello")), guest.receive(10000));
	}

	@Test
	public void receivesAMessageAndNotifiesInTheBackground() throws Exception {
		join();
		Guest guest = guestCame();
		guest.send("message", "hi there");
		waitForRow("hi there");
		assertEquals("guest", lastTok().getOwner());

		NotificationManager notifications = (NotificationManager) chat.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification while the chat is in front; after pause the next message raises one.
		assertEquals(0, shadowOf(notifications).size());
		chat.pause();
		guest.send("message", "still there?");
		waitForRow("still there?");
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void vibVibratesThreeTimesAtMostEachWay() throws Exception {
		join();
		Guest guest = guestCame();
		Vibrator vibrator = (Vibrator) chat.get().getSystemService(Context.VIBRATOR_SERVICE);
		// Four tries each way, and only the first three vibrate; advancing the looper two seconds
		// lets the earlier vibration end, so isVibrating reflects only the next try.
		for (int i = 0; i < 4; i++) {
			type("vib!");
			assertEquals(i < 3, shadowOf(vibrator).isVibrating());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		// All four "vib!" texts reach the guest, even the one that no longer vibrates.
		assertEquals(4, guest.receive(10000).size());
		for (int i = 0; i < 4; i++) {
			int count = rows().size();
			guest.send("message", "vib!");
			// The row text is the same each time, so the wait is on the row count.
			waitFor(() -> rows().size() > count);
			assertEquals(i < 3, shadowOf(vibrator).isVibrating());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
	}

	@Test
	public void findingANewGuestTellsTheOldOneAndSearchesAgain() throws Exception {
		MainActivity app = join();
		Guest guest = guestCame();
		click(app, R.id.main_button_find);
		answerYes();
		// The whole list is cleared and holds only these two rows.
		assertEquals(List.of("Tok has been stopped.", "Please wait,\nLooking for guest.\n(Notify when found)"), rows());
		assertEquals(Collections.singletonList(push("unbindInfo", guest.peer)), guest.receive(10000));
	}

	@Test
	public void guestQuitting() throws Exception {
		join();
		Guest guest = guestCame();
		// The guest quits by pushing unbindInfo with its own id.
		guest.send("unbindInfo", guest.id);
		waitForRow("Guest quit this tok...");
	}

	@Test
	public void leavingWhileTalkingTellsTheGuest() throws Exception {
		MainActivity app = join();
		Guest guest = guestCame();
		click(app, R.id.main_button_home);
		answerYes();
		assertTrue(app.isFinishing());
		assertEquals(Collections.singletonList(push("unbindInfo", guest.peer)), guest.receive(10000));
	}

	@Test
	public void leavingWhileWaitingDeletesTheSearch() throws Exception {
		MainActivity app = join();
		// Back returns true, so it is consumed and leaving waits for the answer.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		answerYes();
		assertTrue(app.isFinishing());
		// Waiting for the tasks lets the search deletion finish; a matching guest then gets no
		// push within 1.5 s.
		tasksDone();
		Guest guest = guest("M", "3", "F", "2");
		guest.bind();
		assertEquals(Collections.emptyList(), guest.receive(1500));
	}

	@Test
	public void serverNoticeShowsAsAServerLine() throws Exception {
		MainActivity app = join();
		// The push is posted as the server would send it, with key serverInfo and a form-encoded
		// value.
		Guest.post("/gcm/send", "registration_id=" + GCMRegistrar.getRegistrationId(app) + "&key=serverInfo&value=Maintenance+at+3");
		waitForRow("Maintenance at 3");
		assertEquals("server", lastTok().getOwner());
	}

	@Test
	public void selfTestTalksToItself() throws Exception {
		MainActivity app = join();
		((TokManager) ReflectionHelpers.getField(app, "tokManager")).test();
		type("echo");
		waitFor(() -> "guest".equals(lastTok().getOwner()));
		assertEquals("echo", lastRow());
	}
}
