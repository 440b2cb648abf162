/*
 * Application class of the app, keeping process-wide state in static and instance fields. onCreate
 * fills the static storage roots, version name and screen figures, then hands the context to
 * TKYData. The route fields describe the journey being planned and are filled through setRoute or
 * the start and end setters. yahooPlan reads the start and end stations, searches through
 * YahooTransit, stores the result in TKYRouteListActivity.searchResult and then opens
 * TKYRouteListActivity. advice posts feedback or a screenshot to the comment service, and
 * updateBaiduPush sends the stored push id along with the sign-in value.
 */
package com.tc.metro.tokyo;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.metro.tokyo.TKYData.Metro.Station;
import com.tc.metro.tokyo.YahooTransit.SearchResult;
import com.tc.metro.tokyo.activity.TKYRouteListActivity;
import com.tc.net.TCNetUtil;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app: storage roots, screen figures, the chosen route, route search, feedback and push id.
 */
public class TKYApplication extends TCApplication {

	/**
	 * Intent action that TKYActivity registers its receiver for.
	 */
	public static final String BROAD_CAST_FILTER = "com.tc.metro.tokyo.BROAD_CAST_FILTER";
	private static final String KEY_BAIDU_PUSH_ID = "KEY_BAIDU_PUSH_ID";
	private static final String CITY_ID = "27";

	/**
	 * The roots end with "/" so callers can append file names directly; they are set only in
	 * onCreate.
	 */
	public static String appFileRoot;
	public static String appCacheRoot;
	public static String appVersionName = "1.0";
	public static int screenWidth;
	public static int screenHeight;
	public static int statusBarHeight;
	public static boolean isPad;

	public Station startStation;
	public Station endStation;
	public String startName;
	public String endName;
	public double startLatitude;
	public double startLongitude;
	public double endLatitude;
	public double endLongitude;
	/**
	 * Defaults to true until setRoute replaces it; the start and end setters leave it unchanged.
	 */
	public boolean djisktraModeMoreEffectOrLessExchange = true;

	/**
	 * Kept as a strong reference; isMainActivityAlive tells whether it is still usable.
	 */
	private Activity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		appFileRoot = getFilesDir().getAbsolutePath() + "/";
		appCacheRoot = getCacheDir().getAbsolutePath() + "/";
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (versionName != null) {
				appVersionName = versionName;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The same lookup TCActionBar uses; 0 when the platform dimension is not found.
		statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
		// A device counts as a pad when its smallest width is at least 600 dp, whatever the
		// orientation.
		isPad = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		TKYData.getInstance().initContext(this);
	}

	public boolean isStorageAvailable() {
		File root = new File(appFileRoot);
		// Creates the files folder if needed; true only when it exists afterwards and can be
		// written.
		return (root.isDirectory() || root.mkdirs()) && root.canWrite();
	}

	public void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	public boolean isMainActivityAlive() {
		// An activity that is finishing or destroyed counts as gone, as does one never set.
		return mainActivity != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed();
	}

	public void gotoAPPStore() {
		try {
			// NEW_TASK is needed because startActivity is called on the application context, not
			// on an activity.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			// no app store on the device: nothing to open
		}
	}

	public void setRoute(Station startStation, String startName, double startLatitude, double startLongitude,
			Station endStation, String endName, double endLatitude, double endLongitude,
			boolean djisktraModeMoreEffectOrLessExchange) {
		setStartStation(startStation, startName, startLatitude, startLongitude);
		setEndStation(endStation, endName, endLatitude, endLongitude);
		this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;
	}

	/**
	 * Clears start and end to null station and name with 0, 0 coordinates; the route mode flag is
	 * untouched.
	 */
	public void setRouteEmpty() {
		setStartEmpty();
		setEndEmpty();
	}

	public void setStartStation(Station station, String name, double latitude, double longitude) {
		startStation = station;
		startName = name;
		startLatitude = latitude;
		startLongitude = longitude;
	}

	public void setEndStation(Station station, String name, double latitude, double longitude) {
		endStation = station;
		endName = name;
		endLatitude = latitude;
		endLongitude = longitude;
	}

	public void setStartEmpty() {
		setStartStation(null, null, 0, 0);
	}

	public void setEndEmpty() {
		setEndStation(null, null, 0, 0);
	}

	public void yahooPlan(final Fragment fragment, final TKYActivity tkyActivity, final boolean isComingFromHis) {
		// Cleared first, so an offline or failed search leaves the list screen with no result
		// instead of the previous one.
		TKYRouteListActivity.searchResult = null;
		if (!TCUtil.isNetAvailable(this)) {
			Toast.makeText(this, "Opps！网络不通，请稍后再尝试", Toast.LENGTH_SHORT).show();
			// Offline still opens the route list, which then finds a null result.
			showPlans(tkyActivity, isComingFromHis);
			return;
		}
		tkyActivity.getProgressDialog().setMessage("线路查询中...");
		tkyActivity.getProgressDialog().show();
		// startStation and endStation must both be set; the search uses their Japanese names and
		// the current time in YahooTransit.JAPAN_TIME_ZONE.
		YahooTransit.searchTransit(startStation.stationNameJP, endStation.stationNameJP,
				Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE), new TCStatusListener() {

					@Override
					public void onTCStatus(boolean isSuccess, Object object) {
						// Dismissed before the fragment check, so the dialog never stays up when
						// the fragment was removed during the search.
						tkyActivity.getProgressDialog().dismiss();
						// A fragment no longer added means its screen is gone, so no toast is
						// shown and no list is opened.
						if (!fragment.isAdded()) {
							return;
						}
						if (isSuccess) {
							TKYRouteListActivity.searchResult = (SearchResult) object;
						} else {
							Toast.makeText(TKYApplication.this, "Opps！线路查询失败", Toast.LENGTH_SHORT).show();
						}
						showPlans(tkyActivity, isComingFromHis);
					}
				});
	}

	private void showPlans(TKYActivity tkyActivity, boolean isComingFromHis) {
		tkyActivity.startActivity(new Intent(this, TKYRouteListActivity.class).putExtra("KEY_IS_COMING_FROM_HIS",
				isComingFromHis));
	}

	public void advice(String picName, String proposal, String advice, String contact, boolean hasPic,
			TCStatusListener listener) {
		// LinkedHashMap keeps the fields in insertion order for TCNetUtil.encodeParams; hasPic
		// goes in as a Boolean.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("cityId", CITY_ID);
		fields.put("proposal", proposal);
		fields.put("advice", advice);
		fields.put("contact", contact);
		fields.put("hasPic", hasPic);
		fields.put("picName", picName);
		fields.put("version", appVersionName);
		fields.put("platform", "android");
		// With no picture path, post sends the encoded form as a url-encoded body.
		post(TKYData.TC_SERVER_COMMENTSVCS + "comment", null, TCNetUtil.encodeParams(fields), null, listener);
	}

	public void advice(String picName, String picPath, TCStatusListener listener) {
		// A null form with a picture path makes post build a multipart body instead.
		post(TKYData.TC_SERVER_COMMENTSVCS + "screenshot", picName, null, picPath, listener);
	}

	private void post(final String url, final String picName, final String form, final String picPath,
			final TCStatusListener listener) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				HttpURLConnection connection = null;
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					String contentType;
					// picPath alone picks the body type; when it is null, form must be non-null
					// and is sent as UTF-8.
					if (picPath == null) {
						contentType = "application/x-www-form-urlencoded; charset=UTF-8";
						body.write(form.getBytes("UTF-8"));
					} else {
						// Boundary of "----TKY" plus the current milliseconds, declared in the
						// content type and repeated before each part.
						String boundary = "----TKY" + System.currentTimeMillis();
						contentType = "multipart/form-data; boundary=" + boundary;
						// the picture is sent as it is stored (compressPic2NetSize rewrites it as JPEG)
						ByteArrayOutputStream pic = new ByteArrayOutputStream();
						try (InputStream in = new FileInputStream(picPath)) {
							TCUtil.copy(in, pic);
						}
						// The type is guessed from the picture's first bytes; an unknown format
						// falls back to application/octet-stream.
						String mime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(pic.toByteArray()));
						// Three parts: cityId, picName, and the file under the field pic, with
						// picName also used as its filename.
						body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"cityId\"\r\n\r\n"
								+ CITY_ID + "\r\n--" + boundary
								+ "\r\nContent-Disposition: form-data; name=\"picName\"\r\n\r\n" + picName + "\r\n--"
								+ boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + picName
								+ "\"\r\nContent-Type: " + (mime == null ? "application/octet-stream" : mime)
								+ "\r\n\r\n").getBytes("UTF-8"));
						pic.writeTo(body);
						body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					}
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(20000);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", contentType);
					// The body is fully built in memory first, so its exact length can be declared
					// and the connection streams it without buffering it again.
					connection.setFixedLengthStreamingMode(body.size());
					OutputStream outputStream = connection.getOutputStream();
					body.writeTo(outputStream);
					outputStream.close();
					// Success needs both HTTP 200 and a JSON reply whose status field is exactly
					// OK; any exception, including unparsable JSON, counts as failure.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return false;
					}
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					TCUtil.copy(connection.getInputStream(), answer);
					return "OK".equals(new JSONObject(answer.toString("UTF-8")).optString("status"));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					// Runs on every path, so the connection is released after success, a non-200
					// code or an exception.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(Boolean isSuccess) {
				// The listener is optional and receives picPath, which is null for text feedback.
				if (listener != null) {
					listener.onTCStatus(isSuccess, picPath);
				}
			}
		}.executeOnExecutor(TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	public void updateBaiduPush(String baiduId) {
		SharedPreferences preferences = getSharedPreferences(TKYData.CM_SHARE_PREFERENCE, MODE_PRIVATE);
		// A null id keeps the stored one, so calling with null sends the last known push id again.
		if (baiduId != null) {
			preferences.edit().putString(KEY_BAIDU_PUSH_ID, baiduId).commit();
		}
		final String pushId = preferences.getString(KEY_BAIDU_PUSH_ID, null);
		final String signIn = getTCWeiXin().getSignIn();
		// Nothing is sent until a push id or a sign-in exists; a missing push id goes out as an
		// empty string.
		if (pushId == null && signIn == null) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("baiduId", pushId == null ? "" : pushId);
				if (signIn != null) {
					parameters.put("weixin", signIn);
				}
				// The returned string is discarded; the call is made only for its effect on the
				// server.
				TCNetUtil.httpGet2String(TKYData.TC_B2B_UPDATE_BAIDU_ID, parameters, false);
				return null;
			}
		}.executeOnExecutor(TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}
}
