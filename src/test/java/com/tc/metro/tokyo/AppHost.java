/*
 * Drives the app under Robolectric as a device would: runUntil advances the main looper and real
 * time together, startNext turns the next recorded start request into a set-up activity, and
 * runUntilShown and launch combine them to follow the app from the launcher to a given screen.
 * collectTexts and screenshot read what is then on screen.
 */
package com.tc.metro.tokyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.metro.tokyo.activity.TKYCoverActivity;
import com.tc.metro.tokyo.activity.TKYMainActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of running the app under Robolectric: looper, background work, started activities. */
public class AppHost {

	/** Runs the main looper (its clock too) while background work goes on, until the condition holds. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// The deadline is wall-clock time, so the looper's clock running ahead does not shorten
		// it.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The real sleep lets background threads progress; idleFor then moves the looper clock
			// 50 ms and runs the main-thread tasks due by then.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}

	/** Starts, as Android would, the next activity that the app asked for; null when none is waiting. */
	@SuppressWarnings("unchecked")
	public static Activity startNext() throws Exception {
		// A request is taken off the queue here; one without a component returns null and is not
		// started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts activities as they are asked for until one of the given class shows. */
	public static <T extends Activity> T runUntilShown(final Class<T> type, long timeoutMs) throws Exception {
		// A one-element array lets the anonymous Callable record the activity.
		final Activity[] shown = new Activity[1];
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Every requested activity starts, whatever its class, so the screens on the way
				// also run; the first of the wanted class is kept.
				Activity next = startNext();
				if (next != null && type.isInstance(next)) {
					shown[0] = next;
				}
				return shown[0] != null;
			}
		}, timeoutMs);
		// Null when the timeout came first.
		return type.cast(shown[0]);
	}

	/** Starts the app from the launcher, as Android does, until the main screen shows. */
	public static TKYMainActivity launch() throws Exception {
		Robolectric.buildActivity(TKYCoverActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		return runUntilShown(TKYMainActivity.class, 30000);
	}

	/** The texts of the visible text views under the view, in drawing order. */
	public static void collectTexts(View view, List<String> texts) {
		// An invisible or gone view is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window must already be laid out; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
