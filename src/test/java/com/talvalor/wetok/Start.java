package com.talvalor.wetok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here: a plain launch of the launcher activity that the
 * manifest names, then prints what each screen shows as it opens, until the splash has closed.
 * Run: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Activity home = launch();
		Intent next = shadowOf(home).getNextStartedActivity();
		// A launch may start no other screen, and then only home is printed.
		if (next != null) {
			Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			print(shown);
			// Three seconds lets the splash's 2-second close run first.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println(shown.isFinishing() ? "(closed)" : "(still open)");
		}
		print(home);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Hidden views and all their children are skipped, so only what shows on screen is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof CompoundButton) {
			CompoundButton button = (CompoundButton) view;
			System.out.println((button.isChecked() ? "[x] " : "[ ] ") + button.getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Clickable text is printed in brackets to mark it as a button.
			System.out.println(view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
