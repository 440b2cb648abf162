/*
 * Runs the main screen from the launcher and checks the left menu, the pages it opens, push links,
 * the coupon page, and the back key and exit dialog. The slide fragment holds the page, the left
 * menu and a right panel. Its showing index is -1 with the menu open, 0 for the page and 1 for the
 * right panel. Helpers find children of the slide by type, and read a web screen's URL from the
 * view layout TCActivity builds. Menu rows either change the page in place or ask for a new
 * screen, which tap returns.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCActivity;
import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.fragment.TKYLeftFragment;
import com.tc.metro.tokyo.fragment.TKYMainBaseFragment;
import com.tc.metro.tokyo.fragment.TKYMainFragment;
import com.tc.metro.tokyo.fragment.TKYSuggestionFragment;
import com.tc.view.TCSlideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The side menu, web pages, and back and exit, on the main screen started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class TKYMainActivityTest {

	private TKYMainActivity main;
	private TCSlideFragment slide;

	/** Starts the app from the launcher until the main screen shows its page. */
	public static TKYMainActivity launch() throws Exception {
		final TKYMainActivity main = AppHost.launch();
		// The main page fragment is added some time after launch, so the wait ends once the slide
		// holds one.
		AppHost.runUntil(() -> child(main, TKYMainBaseFragment.class) != null, 10000);
		return main;
	}

	public static TCSlideFragment slide(TKYMainActivity main) {
		return (TCSlideFragment) main.getFragmentManager().findFragmentById(R.id.main_tcslideview);
	}

	public static Fragment child(TKYMainActivity main, Class<?> type) {
		// Returns the first child of the slide that is of the given type, or null.
		for (Fragment fragment : slide(main).getChildFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return fragment;
			}
		}
		return null;
	}

	public static ListView openMenu(TKYMainActivity main) {
		((TKYMainBaseFragment) child(main, TKYMainBaseFragment.class)).getTCActionBar().tc_action_bar_left_btn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) child(main, TKYLeftFragment.class).getView();
	}

	private void start() throws Exception {
		slide = slide(main = launch());
	}

	private TKYMainBaseFragment page() {
		return (TKYMainBaseFragment) child(main, TKYMainBaseFragment.class);
	}

	/** Taps the row; returns the screen that the app asks for (web pages open after 250 ms), or null. */
	private Intent tap(int position) throws Exception {
		ListView menu = openMenu(main);
		menu.performItemClick(menu.getChildAt(position), position, 0);
		// peekNextStartedActivity leaves the intent queued, and the read below takes it. The 300
		// limit covers the 250 ms delay before web pages open.
		AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 300);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String loadedUrl(TCActivity page) {
		// The first child of the content root is the layout TCActivity builds, with the bar first
		// and the WebView second.
		ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf((WebView) content.getChildAt(1)).getLastLoadedUrl();
	}

	@Test
	public void listButtonShowsSixRowsAndARowOpensItsPage() throws Exception {
		start();
		ListView menu = openMenu(main);
		assertEquals(-1, slide.getCurrentShowingIndex());
		// The last row has no text, only its icon.
		String[] texts = { "地铁图", "购票攻略", "西瓜卡购买", "意见与建议", "求好评", "" };
		int[] icons = { R.drawable.left_item_mainpage, R.drawable.left_item_coupon, R.drawable.left_item_suica,
				R.drawable.left_item_report, R.drawable.left_item_rate, R.drawable.left_item_buybuybuy };
		assertEquals(6, menu.getChildCount());
		for (int i = 0; i < 6; i++) {
			View row = menu.getChildAt(i);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.left_item_txt)).getText().toString());
			// Compares the drawable's source resource id, because drawables themselves cannot be
			// compared.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.left_item_icon)).getDrawable())
					.getCreatedFromResId());
		}
		menu.performItemClick(menu.getChildAt(2), 2, 0);
		// The menu closes at once, and the Suica page opens after the short delay, so the wait
		// ends once it shows.
		assertEquals(0, slide.getCurrentShowingIndex());
		TKYBuybuybuyActivity suica = AppHost.runUntilShown(TKYBuybuybuyActivity.class, 1000);
		assertEquals("西瓜卡购买", suica.getTCActionBar().tc_action_bar_title.getText().toString());
		assertTrue(loadedUrl(suica).startsWith("http://b2b.metro-guide.example/r/aiuqMf?"));
	}

	@Test
	public void eachMenuPositionOpensItsPage() throws Exception {
		start();
		TKYMainBaseFragment map = page();
		// Report and main page swap the page fragment and start no screen. Main page builds a new
		// TKYMainFragment instead of reusing the old one.
		assertNull(tap(TKYLeftFragment.POSITION_REPORT));
		assertTrue(page() instanceof TKYSuggestionFragment);
		assertNull(tap(TKYLeftFragment.POSITION_MAINPAGE));
		assertTrue(page() instanceof TKYMainFragment && page() != map);
		Intent guide = tap(TKYLeftFragment.POSITION_COUPON);
		assertEquals("购票攻略 http://service.metro-guide.example/businesssvcs/tokyoguide",
				guide.getStringExtra("KEY_TC_TITLE") + " " + guide.getStringExtra("WEBVIEW_URL"));
		assertEquals("西瓜卡购买", tap(TKYLeftFragment.POSITION_SUICA).getStringExtra("KEY_TC_TITLE"));
		Intent store = tap(TKYLeftFragment.POSITION_RATE);
		// Rating opens the app's store page with a view intent.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.tc.metro.tokyo", store.getDataString());
		Intent shop = tap(TKYLeftFragment.POSITION_BUY);
		page().getView().findViewById(R.id.main_buybuybuy).performClick(); // the map's 扫货 button
		TKYBuybuybuyActivity shopPage = (TKYBuybuybuyActivity) AppHost.startNext();
		// filterEquals ignores extras, so the menu row and the map button open the same screen.
		// Only the menu's intent carries the main-page flag.
		assertTrue(shop.filterEquals(shopPage.getIntent()));
		assertTrue(shop.getBooleanExtra("INTENT_KEY_BUYBUYBUY_MAINPAGE", false));
		assertTrue(loadedUrl(shopPage).startsWith("http://shop.example/tokyo/customer/index?"));
	}

	@Test
	public void aLinkOpensAsAPushPageAndTheCouponPageLoadsItsUrlAndGoesBack() throws Exception {
		String link = "http://shop.example/tokyo/deal/7";
		// A view intent on the cover opens the link as a push page once the data is ready.
		Robolectric.buildActivity(TKYCoverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		TKYBuybuybuyActivity page = AppHost.runUntilShown(TKYBuybuybuyActivity.class, 30000);
		assertTrue(page.getIntent().getBooleanExtra("INTENT_KEY_IS_FROM_PUSH", false));
		assertEquals(link, loadedUrl(page));
		TKYCouponActivity coupon = Robolectric.buildActivity(TKYCouponActivity.class, new Intent()
				.putExtra("WEBVIEW_URL", link).putExtra("KEY_TC_TITLE", "优惠券")).setup().get();
		assertEquals("优惠券", coupon.getTCActionBar().tc_action_bar_title.getText().toString());
		assertEquals(link, loadedUrl(coupon));
		// The coupon page's left bar button closes it.
		coupon.getTCActionBar().tc_action_bar_left_btn.performClick();
		assertTrue(coupon.isFinishing());
	}

	@Test
	public void backClosesPanelsLeavesFeedbackForTheMenuAndAsksBeforeExit() throws Exception {
		start();
		// The right bar button shows panel 1, and back returns to the page.
		page().getTCActionBar().tc_action_bar_right_btn.performClick();
		assertEquals(1, slide.getCurrentShowingIndex());
		main.onBackPressed();
		assertEquals(0, slide.getCurrentShowingIndex());
		tap(TKYLeftFragment.POSITION_REPORT);
		// On the suggestion page, back first opens the menu. A second back returns to the same
		// page.
		main.onBackPressed();
		assertEquals(-1, slide.getCurrentShowingIndex());
		main.onBackPressed();
		assertEquals(0, slide.getCurrentShowingIndex());
		assertTrue(page() instanceof TKYSuggestionFragment);
		tap(TKYLeftFragment.POSITION_MAINPAGE);
		// On the main page, back asks before exit. Negative keeps the screen, and positive
		// finishes it once the main looper has run.
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("退出程序？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
