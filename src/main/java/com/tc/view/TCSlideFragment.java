/*
 * Builds its own view tree: left and right containers under a mid layer holding the middle
 * fragment's container and a cover. Showing a panel puts its fragment in place, keeps it clear of
 * the strip the middle page leaves visible and slides the mid layer aside; showing the middle page
 * removes the panel and slides back. showingIndex is -1 for left, 0 for middle and 1 for right,
 * and picks the listener call on return to the middle.
 */
package com.tc.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds a middle page and a left or right panel. A panel shows beside the middle page, which
 * slides aside leaving a strip of it visible; a tap on that strip brings the middle page back.
 */
public class TCSlideFragment extends Fragment {

	public interface TCSlideFragmentListener {
		void onLeftShow(Fragment midFragment, Fragment leftFragment);

		void onRightShow(Fragment midFragment, Fragment rightFragment);

		void onMidShowFromLeft(Fragment formerMidFragment, Fragment toShowMidFragment);

		void onMidShowFromRight(Fragment formerMidFragment, Fragment toShowMidFragment);
	}

	private static final String KEY_IDS = "TC_SLIDE_IDS";
	private TCSlideFragmentListener listener;
	private FrameLayout root, leftContainer, rightContainer, midLayout, midContainer;
	private View midCover;
	private Fragment midFragment, sideFragment;
	private int showingIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restored ids let the child fragment manager put its restored fragments back into the
		// same containers.
		int[] ids = savedInstanceState == null ? null : savedInstanceState.getIntArray(KEY_IDS);
		Context context = inflater.getContext();
		root = new FrameLayout(context);
		leftContainer = addContainer(root, ids == null ? View.generateViewId() : ids[0]);
		rightContainer = addContainer(root, ids == null ? View.generateViewId() : ids[1]);
		// Added last, the mid layer draws over both side containers; no fragment goes into it
		// directly, so it needs no id.
		midLayout = addContainer(root, View.NO_ID);
		midContainer = addContainer(midLayout, ids == null ? View.generateViewId() : ids[2]);
		midCover = new View(context);
		midCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMidFragment(midFragment);
			}
		});
		// The cover sits above the middle page and shows only while a panel does, so a tap on the
		// visible strip returns to the middle page instead of reaching it.
		midLayout.addView(midCover, new FrameLayout.LayoutParams(-1, -1));
		slide(0, 0);
		return root;
	}

	private FrameLayout addContainer(ViewGroup parent, int id) {
		FrameLayout layout = new FrameLayout(parent.getContext());
		layout.setId(id);
		parent.addView(layout, new FrameLayout.LayoutParams(-1, -1));
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before onCreateView there are no containers whose ids could be saved.
		if (root != null) {
			outState.putIntArray(KEY_IDS, new int[] { leftContainer.getId(), rightContainer.getId(), midContainer.getId() });
		}
	}

	public void setTCSlideFragmentListener(TCSlideFragmentListener listener) {
		this.listener = listener;
	}

	public int getCurrentShowingIndex() {
		return showingIndex;
	}

	public void showMidFragment(Fragment fragment) {
		Fragment formerMid = midFragment;
		int formerIndex = showingIndex;
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (sideFragment != null) {
			transaction.remove(sideFragment);
		}
		// The same fragment is not replaced, so a tap on the cover only removes the panel.
		if (fragment != formerMid) {
			transaction.replace(midContainer.getId(), fragment);
			midFragment = fragment;
		}
		commit(transaction);
		sideFragment = null;
		slide(0, 0);
		// No listener call when the middle page was already showing.
		if (listener != null && formerIndex == -1) {
			listener.onMidShowFromLeft(formerMid, fragment);
		} else if (listener != null && formerIndex == 1) {
			listener.onMidShowFromRight(formerMid, fragment);
		}
	}

	public void showLeftFragment(Fragment fragment, int midVisibleWidth) {
		showSide(fragment, midVisibleWidth, -1);
		if (listener != null) {
			listener.onLeftShow(midFragment, fragment);
		}
	}

	public void showRightFragment(Fragment fragment, int midVisibleWidth) {
		showSide(fragment, midVisibleWidth, 1);
		if (listener != null) {
			listener.onRightShow(midFragment, fragment);
		}
	}

	private void showSide(Fragment fragment, int midVisibleWidth, int index) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// The previous panel is removed even when it sits in the other container.
		if (sideFragment != null && sideFragment != fragment) {
			transaction.remove(sideFragment);
		}
		FrameLayout container = index < 0 ? leftContainer : rightContainer;
		commit(transaction.replace(container.getId(), fragment));
		sideFragment = fragment;
		((FrameLayout.LayoutParams) container.getLayoutParams()).setMargins(index < 0 ? 0 : midVisibleWidth, 0,
				index < 0 ? midVisibleWidth : 0, 0);
		// Applies the margins: a left panel stops midVisibleWidth short of the right edge and a
		// right panel starts midVisibleWidth in, so neither goes under the visible strip.
		container.requestLayout();
		slide(index, midVisibleWidth);
	}

	private void commit(FragmentTransaction transaction) {
		// commitAllowingStateLoss does not throw once state is saved; executing at once means
		// fragment views exist before slide and the listener run.
		transaction.commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
	}

	private void slide(int index, int midVisibleWidth) {
		showingIndex = index;
		// Before layout the root has no width, so the screen width is used.
		int width = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
		// Shifts the middle page by all but midVisibleWidth: width 1080, strip 200, left (-1)
		// gives +880, leaving the page's left 200 px at the right edge; right (1) gives -880.
		midLayout.setTranslationX(index * (midVisibleWidth - width));
		leftContainer.setVisibility(index < 0 ? View.VISIBLE : View.GONE);
		rightContainer.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
		midCover.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
	}
}
