/*
 * Shows the start and end of a route search in a title bar and lets the user open station
 * selection or clear either end. refreshTitle reads startName/startStation and endName/endStation
 * from the shared TKYApplication and sets the texts, colors, gravity and the visibility of the
 * clear and search icons. It only does anything after onCreateView has found the views. Tapping
 * the bar opens TKYSelectStationActivity. A clear button empties that end in the application,
 * redraws the title and then tells the optional clear listener which end was cleared.
 */
package com.tc.metro.tokyo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.activity.TKYSelectStationActivity;

public class CMTileSearchFragment extends TCFragment implements View.OnClickListener {
	private View layout;

	/**
	 * Light grey marks an end that shows its placeholder text; normal grey marks an end with a
	 * chosen name or station.
	 */
	private int txtGreyLightColor;
	private int txtGreyNormalColor;

	private ImageView title_search_start_search;
	private ImageView title_search_start_clear;
	private TextView title_search_start;

	private ImageView title_search_end_clear;
	private TextView title_search_end;

	private TKYApplication tkyApplication;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		txtGreyLightColor = getResources().getColor(R.color.tky_light_grey);
		txtGreyNormalColor = getResources().getColor(R.color.tky_normal_grey);

		layout = inflater.inflate(R.layout.layout_title_search, null);
		layout.setOnClickListener(this);
		title_search_start_search = (ImageView) layout
				.findViewById(R.id.title_search_start_search);

		title_search_start_clear = (ImageView) layout
				.findViewById(R.id.title_search_start_clear);
		title_search_start_clear.setOnClickListener(this);

		title_search_start = (TextView) layout
				.findViewById(R.id.title_search_start);

		title_search_end_clear = (ImageView) layout
				.findViewById(R.id.title_search_end_clear);
		title_search_end_clear.setOnClickListener(this);

		title_search_end = (TextView) layout.findViewById(R.id.title_search_end);
		tkyApplication = (TKYApplication) getHostActivity().getApplication();

		return layout;
	}
	
	public void setHeight(int height) {
		// The view must be attached first: it was inflated with no parent, so getLayoutParams()
		// returns null before then.
		layout.getLayoutParams().height = height;
	}

	public void refreshTitle() {
		// Null until onCreateView runs, so an early call does nothing.
		if (tkyApplication != null) {
			boolean isStartEmpty = true;
			boolean isEndEmpty = true;

			// A typed name wins over a selected station. Only when both are missing does the
			// placeholder show, and it is aligned right instead of left.
			if (!TextUtils.isEmpty(tkyApplication.startName)) {
				title_search_start.setGravity(Gravity.LEFT);
				title_search_start.setText(tkyApplication.startName);
				title_search_start_clear.setVisibility(View.VISIBLE);

				isStartEmpty = false;
			} else if (tkyApplication.startStation != null) {
				title_search_start.setGravity(Gravity.LEFT);
				title_search_start
						.setText(tkyApplication.startStation.stationName);
				title_search_start_clear.setVisibility(View.VISIBLE);

				isStartEmpty = false;
			} else {
				title_search_start.setGravity(Gravity.RIGHT);
				title_search_start.setText("起点");
				title_search_start_clear.setVisibility(View.GONE);
			}

			// The end uses the same fallback, except that its gravity is never changed.
			if (!TextUtils.isEmpty(tkyApplication.endName)) {
				title_search_end.setText(tkyApplication.endName);
				title_search_end_clear.setVisibility(View.VISIBLE);

				isEndEmpty = false;
			} else if (tkyApplication.endStation != null) {
				title_search_end.setText(tkyApplication.endStation.stationName);
				title_search_end_clear.setVisibility(View.VISIBLE);

				isEndEmpty = false;
			} else {
				title_search_end.setText("终点");
				title_search_end_clear.setVisibility(View.GONE);
			}

			// The search icon shows only when both ends are empty. For a set start and an empty
			// end, the start turns normal grey, the end stays light grey and the icon is hidden.
			if (isStartEmpty && isEndEmpty) {
				title_search_start.setTextColor(txtGreyLightColor);
				title_search_end.setTextColor(txtGreyLightColor);
				title_search_start_search.setVisibility(View.VISIBLE);
			} else {
				if (isStartEmpty) {
					title_search_start.setTextColor(txtGreyLightColor);
				} else {
					title_search_start.setTextColor(txtGreyNormalColor);
				}

				if (isEndEmpty) {
					title_search_end.setTextColor(txtGreyLightColor);
				} else {
					title_search_end.setTextColor(txtGreyNormalColor);
				}
				title_search_start_search.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The whole bar is clickable. The clear buttons have their own ids and fall through to the
		// switch.
		if (v == layout) {
			startActivity(new Intent(getActivity(),
					TKYSelectStationActivity.class));
		} else {
			switch (v.getId()) {
			case R.id.title_search_start_clear:
				// Application state is emptied before redrawing, so refreshTitle reaches the
				// placeholder case. Listener status true means the start was cleared; false means
				// the end.
				tkyApplication.setStartEmpty();
				refreshTitle();
				if (onClearListener != null) {
					onClearListener.onTCStatus(true, null);
				}
				break;
			case R.id.title_search_end_clear:
				tkyApplication.setEndEmpty();
				refreshTitle();
				if (onClearListener != null) {
					onClearListener.onTCStatus(false, null);
				}
				break;

			default:
				break;
			}
		}
	}

	private TCStatusListener onClearListener;

	public void setOnClearListener(TCStatusListener listener) {
		this.onClearListener = listener;
	}
}
