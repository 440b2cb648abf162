/*
 * Wraps the inflated bar view. The constructor finds its child views and sizes the status-bar
 * placeholder. Each setter fills one slot, makes it visible and then shows the whole bar, which
 * the host inflates as GONE. The left button, the right slot and the middle slot are independent
 * of each other. The right slot holds an icon or text, and the middle holds a custom view or the
 * title, with one hiding the other in each. Immersive mode only toggles the window's
 * translucent-status flag and the placeholder, whose height is fixed once at construction.
 */
package com.tc;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.metro.tokyo.R;

/**
 * The app's own title bar (layout tc_action_bar): left and right actions, a title or a middle
 * view. It stays hidden until something is put into it. Immersive mode lets the window draw under
 * a translucent status bar, with the bar's top padded by the status bar's height.
 */
public class TCActionBar {
	/**
	 * Sentinel for bgRes in setAction: passing it keeps the view's current background instead of
	 * setting a resource.
	 */
	private static final int NO_BACKGROUND = -7;

	public View tc_action_bar;
	public TextView tc_action_bar_title;
	public TextView tc_action_bar_right_text;
	public ImageView tc_action_bar_left_btn;
	public ImageView tc_action_bar_right_btn;
	private FrameLayout middleContainer;
	private View statusbarPlaceholder;
	private Activity activity;

	public TCActionBar(Activity activity, View view) {
		this.activity = activity;
		tc_action_bar = view.findViewById(R.id.tc_action_bar);
		tc_action_bar_title = (TextView) tc_action_bar.findViewById(R.id.tc_action_bar_title);
		tc_action_bar_right_text = (TextView) tc_action_bar.findViewById(R.id.tc_action_bar_right_text);
		tc_action_bar_left_btn = (ImageView) tc_action_bar.findViewById(R.id.tc_action_bar_left_btn);
		tc_action_bar_right_btn = (ImageView) tc_action_bar.findViewById(R.id.tc_action_bar_right_btn);
		middleContainer = (FrameLayout) tc_action_bar.findViewById(R.id.tc_action_bar_middle_container);
		statusbarPlaceholder = tc_action_bar.findViewById(R.id.tc_action_bar_statusbar_placeholder);
		// Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
		// when it is absent, and the placeholder then gets height 0, so showing it adds no space.
		int heightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		statusbarPlaceholder.getLayoutParams().height = heightId == 0 ? 0 : activity.getResources().getDimensionPixelSize(heightId);
	}

	/** overlay: the bar's own content also goes under the status bar (no padding). */
	public void enableImmersiveMode(boolean overlay) {
		// Below KitKat nothing changes, and the placeholder keeps whatever visibility it had.
		if (TCUtil.isKitkatOrHigher()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			statusbarPlaceholder.setVisibility(overlay ? View.GONE : View.VISIBLE);
		}
	}

	public void disableImmersiveMode() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		statusbarPlaceholder.setVisibility(View.GONE);
	}

	public void setLeftAction(int iconRes, int bgRes, OnClickListener listener) {
		setAction(tc_action_bar_left_btn, bgRes, listener);
		tc_action_bar_left_btn.setImageResource(iconRes);
	}

	public void setRightAction(int iconRes, int bgRes, OnClickListener listener) {
		setAction(tc_action_bar_right_btn, bgRes, listener);
		tc_action_bar_right_btn.setImageResource(iconRes);
		tc_action_bar_right_text.setVisibility(View.GONE);
	}

	public void setRightAction(String text, int bgRes, OnClickListener listener) {
		setAction(tc_action_bar_right_text, bgRes, listener);
		tc_action_bar_right_text.setText(text);
		tc_action_bar_right_btn.setVisibility(View.GONE);
	}

	/**
	 * Clearing first means only one middle view is ever shown, centered at its own size; the title
	 * is hidden because it shares the middle.
	 */
	public void setMidAction(View view) {
		middleContainer.removeAllViews();
		middleContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		tc_action_bar_title.setVisibility(View.GONE);
		tc_action_bar.setVisibility(View.VISIBLE);
	}

	public void setTitle(String title) {
		tc_action_bar_title.setText(title);
		tc_action_bar_title.setVisibility(View.VISIBLE);
		tc_action_bar.setVisibility(View.VISIBLE);
	}

	/**
	 * Shared by the left and right setters. The listener replaces any earlier one, and the whole
	 * bar is shown even if this is the only thing set.
	 */
	private void setAction(View view, int bgRes, OnClickListener listener) {
		if (bgRes != NO_BACKGROUND) {
			view.setBackgroundResource(bgRes);
		}
		view.setOnClickListener(listener);
		view.setVisibility(View.VISIBLE);
		tc_action_bar.setVisibility(View.VISIBLE);
	}
}
