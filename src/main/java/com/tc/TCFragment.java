/*
 * Base fragment for TCActivity hosts. getTCActionBar prefers a bar bound from the fragment's own
 * layout through initTCActionbarFromView and otherwise falls back to the host's. An init listener
 * set before the view is created is told once, with (true, view), on the first global layout.
 */
package com.tc;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base fragment of a {@link TCActivity}: an action bar of its own (bound from its layout) or the
 * host's, the gallery pick, and an init listener told once the view is attached and laid out.
 */
public class TCFragment extends Fragment {
	private TCActionBar tcActionBar;
	private TCStatusListener onInitListener;

	public TCActivity getHostActivity() {
		return (TCActivity) getActivity();
	}

	public TCActionBar getTCActionBar() {
		// getHostActivity casts, so the host must be a TCActivity; the result can still be null
		// when the host is full screen.
		return tcActionBar != null ? tcActionBar : getHostActivity().getTCActionBar();
	}

	protected void initTCActionbarFromView(View view) {
		tcActionBar = new TCActionBar(getHostActivity(), view);
	}

	protected void getPicFromLib(int requestCode) {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
	}

	public void setOnInitListener(TCStatusListener onInitListener) {
		this.onInitListener = onInitListener;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (onInitListener != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed before notifying, so the listener runs once and not on every later
					// layout pass.
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					onInitListener.onTCStatus(true, view);
					// Requests another layout so that changes the listener made to the view take
					// effect.
					view.requestLayout();
				}
			});
		}
	}
}
