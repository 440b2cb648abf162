/*
 * Wraps every content view in a vertical LinearLayout with the inflated tc_action_bar on top, then
 * builds a TCActionBar over it and calls onInitActionBar for subclasses. setActivityFullScreen
 * must run before setContentView: setContentView reads the flag and then skips the wrapper,
 * leaving getTCActionBar null. setTitle forwards to the bar once it exists. The class also keeps
 * one lazily created ProgressDialog and helpers for dialogs, the keyboard and copying a picked
 * gallery image.
 */
package com.tc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.tc.metro.tokyo.R;

import java.io.IOException;

/**
 * Base activity: puts a {@link TCActionBar} above the content given to setContentView (unless the
 * activity is full screen) and offers the framework's dialogs and helpers.
 */
public class TCActivity extends Activity {
	public TCApplication tcApplication;
	private TCActionBar tcActionBar;
	private ProgressDialog progressDialog;
	private View contentView;
	private boolean isFullScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the app's application class to extend TCApplication; otherwise it
		// throws ClassCastException.
		tcApplication = (TCApplication) getApplication();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with a null parent so the view goes through setContentView(View) and gets the
		// bar wrapper; layout params of the layout's root tag are not applied.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		contentView = view;
		if (isFullScreen) {
			super.setContentView(view);
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		View bar = getLayoutInflater().inflate(R.layout.tc_action_bar, layout, false);
		// Starts hidden; TCActionBar shows it as soon as a title or action is set.
		bar.setVisibility(View.GONE);
		layout.addView(bar);
		// Height 0 with weight 1 makes the content fill whatever height the bar leaves.
		layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(layout);
		// Created before the hook runs, so onInitActionBar always sees a non-null
		// getTCActionBar().
		tcActionBar = new TCActionBar(this, bar);
		onInitActionBar();
	}

	/** Called once the content and its bar are set; subclasses set up the bar here. */
	protected void onInitActionBar() {
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Null before setContentView or in full-screen mode; the title then only goes to the
		// window.
		if (tcActionBar != null) {
			tcActionBar.setTitle(title == null ? null : title.toString());
		}
	}

	public TCActionBar getTCActionBar() {
		return tcActionBar;
	}

	public ProgressDialog getProgressDialog() {
		// One dialog per activity, reused by every caller, so setMessage, show and dismiss from
		// different places act on the same instance.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		return progressDialog;
	}

	/** Full screen window without the bar; call before setContentView. */
	public void setActivityFullScreen() {
		isFullScreen = true;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public int dp2px(double dp) {
		return TCUtil.dp2px(this, dp);
	}

	public void hideSoftKeyBroad(View view) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** A borderless dialog showing the view, e.g. a guide image over the screen. */
	public Dialog getTCDialog(View view, boolean isCancelable, boolean isCanceledOnTouchOutside, boolean isFullScreen, boolean isDimBehind) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		Window window = dialog.getWindow();
		// A transparent window background removes the default dialog frame, so only the view
		// itself shows.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (isFullScreen) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (isDimBehind) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		return dialog;
	}

	/**
	 * Copies the image picked in the gallery (result of ACTION_PICK / GET_CONTENT) to path.
	 * Returns the picked image's name, or null when nothing could be copied.
	 */
	public String getPicFromIntent(Intent data, String path) {
		// A null intent or one without data, such as a cancelled pick, returns null before any
		// file is touched.
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return null;
		}
		try {
			if (!TCUtil.inputStream2File(getContentResolver().openInputStream(uri), path)) {
				return null;
			}
		} catch (IOException | SecurityException e) {
			return null;
		}
		// Fallback name, used when the query gives a null cursor, no row or a null display name.
		String name = uri.getLastPathSegment();
		Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	public void setSimpleListviewlayoutBackgroundResource(int resId) {
		// Throws NullPointerException if called before setContentView, since contentView is only
		// set there.
		contentView.setBackgroundResource(resId);
	}

	/** Leaves the app: finishes this activity and every one below it in the task. */
	public void exit() {
		finishAffinity();
	}
}
