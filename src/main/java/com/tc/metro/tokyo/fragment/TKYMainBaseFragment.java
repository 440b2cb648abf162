/*
 * Main-screen fragment base that reports its action bar button widths.
 */
package com.tc.metro.tokyo.fragment;

import com.tc.TCFragment;

public abstract class TKYMainBaseFragment extends TCFragment{
	public abstract int getLeftBtnWidth();
	public abstract int getRightBtnWidth();
}
