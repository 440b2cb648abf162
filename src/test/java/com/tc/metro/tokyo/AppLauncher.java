/*
 * Runs on a fixed 360 x 640 dp screen at xhdpi, 720 x 1280 pixels, with native graphics so the
 * screenshot shows real drawing.
 */
package com.tc.metro.tokyo;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from the launcher, with Robolectric as the host: twice (first run
 * unzips the data, the second keeps it), prints the main page's texts and saves a screenshot of it in
 * target/. Not a test: run it with `mvn test -Dtest=AppLauncher` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		for (int run = 1; run <= 2; run++) {
			Activity main = AppHost.launch();
			System.out.println("== run " + run + ": " + (main == null ? "the main page did not show" : "main page shown"));
			// Without a main page there is nothing to read or draw.
			if (main == null) {
				return;
			}
			// A condition that never holds runs the looper for the full 1.5 s, letting the page
			// settle.
			AppHost.runUntil(() -> false, 1500);
			List<String> texts = new ArrayList<String>();
			AppHost.collectTexts(main.getWindow().getDecorView(), texts);
			System.out.println("texts on screen: " + texts);
			AppHost.screenshot(main, "target/main-run" + run + ".png");
			System.out.println("screenshot: target/main-run" + run + ".png");
			// Finishing it lets the second run start from a fresh main activity.
			main.finish();
		}
	}
}
