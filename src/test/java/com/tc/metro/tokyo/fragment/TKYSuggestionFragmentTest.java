/*
 * Robolectric tests that open the feedback page from TKYMainActivity's side menu and work it only
 * through its views. @Before launches the activity, clicks menu item 3 and finds the
 * TKYSuggestionFragment by class, so each test starts on a fresh page. pick() answers the picture
 * view's picker with a generated PNG and returns the app's cached copy of it. received() reads
 * back the stored requests that name this test's file.
 */
package com.tc.metro.tokyo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.activity.TKYMainActivityTest;
import com.tc.metro.tokyo.activity.TKYMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the side menu's 意见与建议 page to the feedback stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TKYSuggestionFragmentTest {

	private TKYMainActivity main;
	private TKYSuggestionFragment page;
	/**
	 * The nanoTime suffix lets received() pick this test's lines out of a records file that can
	 * also hold other runs' lines.
	 */
	private final String name = "shot" + System.nanoTime() + ".png";

	@Before
	public void openTheFeedbackPage() throws Exception {
		main = TKYMainActivityTest.launch();
		ListView menu = TKYMainActivityTest.openMenu(main);
		menu.performItemClick(menu.getChildAt(3), 3, 0);
		page = (TKYSuggestionFragment) TKYMainActivityTest.child(main, TKYSuggestionFragment.class);
	}

	private TextView view(int id) {
		return (TextView) page.getView().findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	private void send() {
		page.getTCActionBar().tc_action_bar_right_text.performClick(); // 发送
	}

	/** Picks a 3000 x 2000 picture in the gallery; returns the app's copy of it. */
	private File pick() throws Exception {
		// Larger than 1024 on both sides so that the shrink shows, and named "shot...", so the
		// digits-only pattern below never counts it as the app's copy.
		File picture = new File(main.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		view(R.id.sugesstion_pic).performClick();
		// The click must come first: it starts the intent that getNextStartedActivityForResult
		// returns, which is answered here with RESULT_OK and a file Uri.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		assertEquals(name, text(R.id.sugesstion_pic));
		// Exactly one digits-only .png may exist, so a copy left in the cache root by an earlier
		// test also fails this check.
		File[] copies = new File(TKYApplication.appCacheRoot).listFiles((dir, file) -> file.matches("\\d+\\.png"));
		assertEquals(1, copies.length);
		return copies[0];
	}

	/** What the stand-in stored of this test's feedback. */
	private List<String> received() throws Exception {
		List<String> records = new ArrayList<String>();
		File feedback = new File("target/stubs/received/feedback.jsonl");
		// With no file yet, the loop runs over the still-empty result list, so nothing is added
		// and an empty list comes back instead of an exception.
		for (String line : feedback.isFile() ? Files.readAllLines(feedback.toPath()) : records) {
			if (line.contains(name)) {
				records.add(line);
			}
		}
		return records;
	}

	@Test
	public void sendsTheTextThenTheCompressedScreenshotAndResets() throws Exception {
		File copy = pick();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getPath(), bounds);
		// The 3000-wide original comes back 1024 wide, shrunk about 2.93 times (3000 / 1024).
		assertEquals(1024, bounds.outWidth);
		// Read now because a successful send deletes the copy, and this size must match the
		// uploaded byte count.
		long size = copy.length();
		view(R.id.sugesstion_proposal).setText("站名有误");
		view(R.id.sugesstion_contact).setText("me@example.com");
		send();
		// The screenshot toast is expected after the text's toast, so waiting for it alone is
		// enough before checking both.
		assertTrue(AppHost.runUntil(() -> ShadowToast.showedToast("截图发送成功"), 10000));
		assertTrue(ShadowToast.showedToast("反馈已发送，感谢您的建议，我们会尽快核对纠正"));
		assertEquals(-1, TKYMainActivityTest.slide(main).getCurrentShowingIndex());
		assertEquals("", text(R.id.sugesstion_proposal) + text(R.id.sugesstion_contact));
		assertEquals(main.getString(R.string.cm_upload_screenshot), text(R.id.sugesstion_pic));
		assertFalse(copy.exists());
		List<String> records = received();
		// Exactly two requests name this test's file: first the text with hasPic true, then the
		// screenshot, whose byte count is the shrunk copy's size, not the original's.
		assertEquals(2, records.size());
		assertTrue(records.get(0).contains("\"path\": \"/commentsvcs/comment\""));
		assertTrue(records.get(0).contains("\"proposal\": [\"站名有误\"]"));
		assertTrue(records.get(0).contains("\"hasPic\": [\"true\"]"));
		assertTrue(records.get(1).contains("\"path\": \"/commentsvcs/screenshot\""));
		assertTrue(records.get(1).contains("\"bytes\": " + size + "}"));
	}

	@Test
	public void emptyTextGivesTheAlertAndNoNetworkItsToast() throws Exception {
		send();
		assertEquals("内容为空", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		ShadowDialog.getLatestDialog().dismiss();
		// Blanks in the proposal plus a filled contact field still count as empty, so a new alert
		// must show.
		view(R.id.sugesstion_proposal).setText("   ");
		view(R.id.sugesstion_contact).setText("me@example.com");
		send();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertEquals("内容为空", shadowOf(again).getTitle());
		again.dismiss();
		// Text in the advice field is enough content, so this send gets past the check and reaches
		// the network check.
		view(R.id.sugesstion_advice).setText("建议");
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send();
		assertEquals("没有检测到网络，请检查连接是否可用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.getProgressDialog().isShowing());
	}

	@Test
	public void theScreenshotIsNotSentWhenTheTextFailsAndCanBeDeleted() throws Exception {
		File copy = pick();
		view(R.id.sugesstion_advice).setText("建议");
		// the text fails: its request goes through a proxy hop that answers with an error (the
		// stand-in on port 80 refuses CONNECT); the screenshot's request would go straight through
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPath().endsWith("/comment")
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 80)) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			send();
			// Waiting also for an idle AsyncTask pool, then idling the main looper, leaves no
			// upload running when the toasts and records are checked.
			final ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			assertTrue(AppHost.runUntil(() -> ShadowToast.showedToast("网络不给力，发送失败。请稍后再试")
					&& background.getActiveCount() == 0 && background.getQueue().isEmpty(), 10000));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The default ProxySelector is JVM-wide, so it is restored even when an assert fails;
			// otherwise later tests would go through the failing hop.
			ProxySelector.setDefault(direct);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, TKYMainActivityTest.slide(main).getCurrentShowingIndex());
		assertEquals("建议", text(R.id.sugesstion_advice));
		assertEquals(name, text(R.id.sugesstion_pic));
		assertTrue(copy.exists());
		// Neither request was stored, so the screenshot stayed unsent after the text failed.
		assertTrue(received().isEmpty());

		view(R.id.sugesstion_pic).performClick();
		// With a screenshot set, the label opens a list dialog whose item 1 deletes the copy.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertFalse(copy.exists());
		assertEquals(main.getString(R.string.cm_upload_screenshot), text(R.id.sugesstion_pic));
	}
}
