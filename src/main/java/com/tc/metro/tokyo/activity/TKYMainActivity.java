/*
 * Hosts the app's main page inside a TCSlideFragment with left, middle and right panes, and loads
 * the metro data before any page appears. onCreate shows a progress dialog and loads the data on
 * TKYApplication's thread pool. It then either handles the launch intent and shows the main
 * fragment through showMid or, if the data is still null, shows a toast and exits. showMid
 * dispatches menu entries: some swap mainBaseFragment, others open TKYBuybuybuyActivity after a
 * short delay, and every call ends by showing mainBaseFragment in the middle pane.
 */
package com.tc.metro.tokyo.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tc.TCTrackAgent;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.fragment.TKYLeftFragment;
import com.tc.metro.tokyo.fragment.TKYMainBaseFragment;
import com.tc.metro.tokyo.fragment.TKYMainFragment;
import com.tc.metro.tokyo.fragment.TKYRightFragment;
import com.tc.metro.tokyo.fragment.TKYSuggestionFragment;
import com.tc.view.TCSlideFragment;

public class TKYMainActivity extends TKYActivity {

	/**
	 * Computed once when the class is first loaded, so TKYApplication.screenWidth must be set by
	 * then; e.g. 1280 px gives 1280 * 0.377 = 482.56, truncated to 482.
	 */
	public static final int PAD_SLIDE_WIDTH = (int) (TKYApplication.screenWidth * 0.377f);

	private TKYMainBaseFragment mainBaseFragment;
	private TCSlideFragment tcSlideFragment;

	// 加载数据
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getTCActionBar().enableImmersiveMode(false);

		tcSlideFragment = (TCSlideFragment) getFragmentManager()
				.findFragmentById(R.id.main_tcslideview);
		tcSlideFragment
				.setTCSlideFragmentListener(new TCSlideFragment.TCSlideFragmentListener() {

					@Override
					public void onRightShow(Fragment midFragment,
							Fragment rightFragment) {
					}

					@Override
					public void onMidShowFromRight(Fragment formerMidFragment,
							Fragment toShowMidFragment) {
					}

					@Override
					public void onMidShowFromLeft(Fragment formerMidFragment,
							Fragment toShowMidFragment) {
						// When the middle pane returns from the left while a TKYSuggestionFragment
						// was showing and the new middle is one too or null, that fragment's
						// action bar leaves immersive mode; onLeftShow calls
						// enableImmersiveMode(false) on it when the left pane opens.
						if (formerMidFragment instanceof TKYSuggestionFragment
								&& (toShowMidFragment instanceof TKYSuggestionFragment
										|| toShowMidFragment == null)) {
							((TKYSuggestionFragment) formerMidFragment)
									.getTCActionBar().disableImmersiveMode();
						}
					}

					@Override
					public void onLeftShow(Fragment midFragment,
							Fragment leftFragment) {
						if (midFragment instanceof TKYSuggestionFragment) {
							((TKYSuggestionFragment) midFragment)
									.getTCActionBar().enableImmersiveMode(false);
						}
					}
				});

		// 异步任务读取数据
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				getProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The first getMetro call runs on the pool thread, so any loading it does stays
				// off the UI thread; its result is read again in onPostExecute.
				TKYData.getInstance().getMetro();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getProgressDialog().dismiss();
				// A null metro after the background call is treated as a failed load, and the app
				// exits instead of showing any page.
				if (TKYData.getInstance().getMetro() != null) {
					// 读取数据成功
					handleIntentData(getIntent());

					// From here on mainBaseFragment is non-null, which showLeft, showRight and
					// onBackPressed rely on.
					mainBaseFragment = new TKYMainFragment();
					showMid(TKYLeftFragment.POSITION_MAINPAGE);
				} else {
					// 管不了了，直接退出吧！
					Toast.makeText(tkyApplication,"操累！数据库读取失败！", Toast.LENGTH_SHORT).show();
					exit();
				}

			}

		}.executeOnExecutor(TKYApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		// Registered right away, before the background load completes.
		tkyApplication.setMainActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntentData(intent);
	}

	@Override
	public void onBackPressed() {
		// At index 0 the main page asks for exit confirmation while any other page opens the left
		// menu; at any other index the middle pane is shown again with the current
		// mainBaseFragment.
		if (tcSlideFragment.getCurrentShowingIndex() == 0) {
			if(mainBaseFragment instanceof TKYMainFragment){
				new AlertDialog.Builder(this)
				.setMessage("退出程序？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								exit();
							}
						}).show();
			}else{
				showLeft();
			}
			
		} else {
			tcSlideFragment.showMidFragment(mainBaseFragment);
		}
	}

	private void handleIntentData(Intent intent) {
		// 获取Intent触发的Uri
		Uri uri = intent.getData();
		// Only an intent whose data uri passes this scheme check is forwarded; the whole uri
		// becomes WEBVIEW_URL and the push title extra becomes the page title.
		if (uri != null && "http".endsWith(uri.getScheme())) {
			startActivity(new Intent(tkyApplication,
					TKYBuybuybuyActivity.class)
					.putExtra("WEBVIEW_URL",
							uri.toString())
					.putExtra(
							"INTENT_KEY_IS_FROM_PUSH", true)
					.putExtra(
							"KEY_TC_TITLE",
							intent.getStringExtra(
									"KEY_PUSH_TITLE")));
		}
	}

	public void showLeft() {
		getTCActionBar().enableImmersiveMode(false);
		TKYLeftFragment tkyLeftFragment = new TKYLeftFragment();
		// A fresh left fragment each time; its width is PAD_SLIDE_WIDTH on a pad and otherwise the
		// current page's left button width.
		tcSlideFragment.showLeftFragment(tkyLeftFragment,
				TKYApplication.isPad ? PAD_SLIDE_WIDTH : mainBaseFragment
						.getLeftBtnWidth());
	}

	public void showRight() {
		TKYRightFragment tkyRightFragment = new TKYRightFragment();
		tcSlideFragment.showRightFragment(tkyRightFragment,
				TKYApplication.isPad ? PAD_SLIDE_WIDTH : mainBaseFragment
						.getRightBtnWidth());
	}

	public void showMid(int menu) {
		getTCActionBar().enableImmersiveMode(false);
		// menu takes TKYLeftFragment's POSITION_ constants; an unknown value falls to default and
		// only shows the current page again.
		switch (menu) {
		case TKYLeftFragment.POSITION_MAINPAGE:// 首页(地铁查询)
			// The current page is kept when it is already of the requested type, so picking the
			// same menu entry again does not rebuild it.
			if (!(mainBaseFragment instanceof TKYMainFragment)) {
				mainBaseFragment = new TKYMainFragment();
			}
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "菜单", "地铁图");
			break;
		case TKYLeftFragment.POSITION_COUPON: {// 购票攻略
			// The launch is posted 250 ms later on this thread's looper, so showMidFragment below
			// runs first, with mainBaseFragment left unchanged for this entry.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					startActivity(
							new Intent(tkyApplication, TKYBuybuybuyActivity.class)
									.putExtra(
											"KEY_TC_TITLE",
											"购票攻略")
									.putExtra(
											"WEBVIEW_URL",
											"http://service.metro-guide.example/businesssvcs/tokyoguide"));
				};
			}.sendEmptyMessageDelayed(0, 250);

			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "菜单", "购票攻略");
		}
			break;
		case TKYLeftFragment.POSITION_SUICA: {// 西瓜卡
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					startActivity(
							new Intent(tkyApplication, TKYBuybuybuyActivity.class)
									.putExtra(
											"KEY_TC_TITLE",
											"西瓜卡购买")
									.putExtra(
											"WEBVIEW_URL",
											"http://b2b.metro-guide.example/r/aiuqMf?utm_source=androidapp&utm_medium=menu&utm_content=suica&utm_campaign=tokyometro"));
				};
			}.sendEmptyMessageDelayed(0, 250);

			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "菜单", "西瓜卡");
		}
			break;
		case TKYLeftFragment.POSITION_REPORT:// 意见反馈
			// As with the main page, an existing TKYSuggestionFragment is reused rather than
			// rebuilt.
			if (!(mainBaseFragment instanceof TKYSuggestionFragment)) {
				mainBaseFragment = new TKYSuggestionFragment();
			}
			break;
		case TKYLeftFragment.POSITION_RATE:
			tkyApplication.gotoAPPStore();
			break;
		case TKYLeftFragment.POSITION_BUY: {// 扫货
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					startActivity(
							new Intent(tkyApplication, TKYBuybuybuyActivity.class)
					.putExtra("INTENT_KEY_BUYBUYBUY_MAINPAGE", true));
				};
			}.sendEmptyMessageDelayed(0, 250);
			
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面","菜单", "扫货");
		}
			break;
		default:
			break;
		}
		// Every branch ends here, so the middle pane always returns to mainBaseFragment, whether
		// it was replaced or not.
		tcSlideFragment.showMidFragment(mainBaseFragment);
	}
}
