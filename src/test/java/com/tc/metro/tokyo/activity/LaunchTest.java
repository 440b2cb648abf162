/*
 * Launches the cover screen from a launcher intent, as a user does. On the first run it shows a
 * progress dialog, unpacks the database and tiles under TKYData.TKY_METRO_ROOT, starts
 * TKYMainActivity and finishes. The second run starts with those files already present. Another
 * test points TKYApplication.appFileRoot at a place where no directory can exist and expects the
 * cover to close without starting anything.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's cover unzips the data on the first run, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Same action and category as the home screen uses, so the cover follows its normal startup
	 * path.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	@Test
	public void firstRunUnzipsThenSecondRunKeepsTheData() throws Exception {
		TKYCoverActivity cover = Robolectric.buildActivity(TKYCoverActivity.class, launcher()).setup().get();
		// Read straight after setup, while the unpacking is still running and its dialog is the
		// latest one.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在解压，请稍后......", shadowOf(progress).getMessage());
		// A non-null result means the main screen appeared within the limit, which happens only
		// after the unpacking is done.
		assertNotNull(AppHost.runUntilShown(TKYMainActivity.class, 30000));
		assertTrue(new File(TKYData.TKY_METRO_ROOT + "Metro.sqlite").isFile());
		assertTrue(new File(TKYData.TKY_METRO_ROOT + "Tiles").isDirectory());
		assertTrue(cover.isFinishing());
		assertTrue(!progress.isShowing());
		// Clears the latest dialog, so the null check on the second run sees only dialogs that run
		// opens.
		ShadowDialog.reset();

		// second run: the cover shows for a second, with no progress, then the main screen
		File kept = new File(TKYData.TKY_METRO_ROOT + "kept");
		// createNewFile returns true only when the file is new. The later exists check shows that
		// the second run left the data root's contents in place.
		assertTrue(kept.createNewFile());
		TKYCoverActivity second = Robolectric.buildActivity(TKYCoverActivity.class, launcher()).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertNotNull(AppHost.runUntilShown(TKYMainActivity.class, 30000));
		assertTrue(second.isFinishing());
		assertTrue(kept.exists());
	}

	@Test
	public void noStorageClosesTheCover() throws Exception {
		// createTempFile makes a regular file, so a root path that continues below it with "/"
		// cannot become a directory.
		File file = File.createTempFile("nostorage", ".txt");
		TKYApplication.appFileRoot = file.getPath() + "/";
		TKYCoverActivity cover = Robolectric.buildActivity(TKYCoverActivity.class, launcher()).setup().get();
		assertTrue(cover.isFinishing());
		// A null result means the cover asked for no next screen.
		assertNull(AppHost.startNext());
		assertTrue(RuntimeEnvironment.getApplication() instanceof TKYApplication);
	}
}
