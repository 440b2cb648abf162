/*
 * Builds the side menu as a ListView in code, with a fixed six-row adapter that gives each row an
 * icon and a label. Taps are passed by position to TKYMainActivity.showMid. The POSITION_
 * constants are both the row order in getView and the index the host receives. On KitKat and later
 * the list is padded down by the status bar height, and the action bar's immersive mode is turned
 * off.
 */
package com.tc.metro.tokyo.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.activity.TKYMainActivity;

public class TKYLeftFragment extends TCFragment {

	/**
	 * Values must stay 0 to 5 and match getCount, since the list position is used directly as the
	 * menu index.
	 */
	public static final int POSITION_MAINPAGE = 0;
	public static final int POSITION_COUPON = 1;
	public static final int POSITION_SUICA = 2;
	public static final int POSITION_REPORT = 3;
	public static final int POSITION_RATE = 4;// 好评
	public static final int POSITION_BUY = 5;// 扫货

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TKYMainActivity tkyMainActivity = (TKYMainActivity) getHostActivity();
		ListView listView = new ListView(tkyMainActivity);
		// Top padding keeps the first row below the status bar.
		if(TCUtil.isKitkatOrHigher()){
			listView.setPadding(0, TKYApplication.statusBarHeight, 0, 0);
			getTCActionBar().enableImmersiveMode(false);
		}
		listView.setBackgroundColor(Color.parseColor("#364048"));
		// A transparent cache hint and selector leave the dark background visible while scrolling
		// and pressing.
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setSelector(android.R.color.transparent);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cm_divider_dark)));
		// The divider is 1 dp, converted to pixels by the host activity.
		listView.setDividerHeight(getHostActivity().dp2px(1.0));

		leftAdapter = new CMLeftAdapter();
		listView.setAdapter(leftAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position goes straight to the host, so it equals one of the POSITION_
				// constants.
				tkyMainActivity.showMid(position);
			}
		});

		return listView;
	}

	private CMLeftAdapter leftAdapter;

	private class CMLeftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed row count, one per POSITION_ constant.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and gets a ViewHolder that stores itself as the view's tag. A
			// recycled row reads the holder back from that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_fragment_left_item_normal, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A recycled buy row gets back the even padding that it kept on its right.
			int padding = convertView.getPaddingRight();
			convertView.setPadding(padding, padding, padding, padding);

			// Every case sets both the icon and the text, so a recycled row keeps nothing from the
			// position it last showed.
			switch (position) {
			case POSITION_MAINPAGE:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_mainpage);
				viewHolder.left_item_txt.setText("地铁图");
				break;
			case POSITION_COUPON:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_coupon);
				viewHolder.left_item_txt.setText("购票攻略");
				break;
			case POSITION_SUICA:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_suica);
				viewHolder.left_item_txt.setText("西瓜卡购买");
				break;
			case POSITION_REPORT:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_report);
				viewHolder.left_item_txt.setText("意见与建议");
				break;
			case POSITION_RATE:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_rate);
				viewHolder.left_item_txt.setText("求好评");
				break;
			case POSITION_BUY:
				// The buy row shows only its image. Left, top and bottom padding are zeroed, right
				// padding is kept, and the text is emptied.
				viewHolder.convertView.setPadding(0, 0, viewHolder.convertView.getPaddingRight(), 0);
				viewHolder.left_item_txt.setText(null);
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_buybuybuy);
				break;
			
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so findViewById runs only once per inflated row.
		 */
		private class ViewHolder {
			public View convertView;

			ImageView left_item_icon;
			TextView left_item_tip;
			TextView left_item_txt;

			public ViewHolder(View convertView) {
				this.convertView = convertView;

				left_item_icon = (ImageView) convertView
						.findViewById(R.id.left_item_icon);
				left_item_tip = (TextView) convertView
						.findViewById(R.id.left_item_tip);
				left_item_txt = (TextView) convertView
						.findViewById(R.id.left_item_txt);

				convertView.setTag(this);
			}

		}
	}

}
