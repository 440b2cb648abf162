/*
 * Draws a section index strip over the list's right edge and turns touches on it into jumps.
 * dispatchTouchEvent decides on ACTION_DOWN whether a gesture belongs to the strip; if so it
 * consumes every event and selects the section under the finger, otherwise the list handles it.
 * show keeps the strip visible while scrolling or touching, and dispatchDraw paints it after the
 * rows when autoHide is off or it is showing.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with a side index at the right edge built from its adapter's SectionIndexer sections;
 * touching or dragging over a section selects that section's first row.
 */
public class TCListView extends ListView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF indexRect = new RectF();
	private boolean autoHide = true, showing, touching, indexing;
	private final Runnable hider = new Runnable() {
		@Override
		public void run() {
			showing = false;
			invalidate();
		}
	};

	public TCListView(Context context) {
		super(context);
	}

	public TCListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TCListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTCIndexScrollerAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
		invalidate();
	}

	private Object[] getSections() {
		ListAdapter adapter = getAdapter();
		Object[] sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
		// An empty section array counts as no index, so nothing is drawn or intercepted.
		return sections == null || sections.length == 0 ? null : sections;
	}

	private float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	private RectF getIndexRect() {
		// A strip 24 dp wide, 2 dp from the right edge, inset 4 dp inside the vertical padding.
		indexRect.set(getWidth() - dp(26), getPaddingTop() + dp(4), getWidth() - dp(2),
				getHeight() - getPaddingBottom() - dp(4));
		return indexRect;
	}

	private void show() {
		// Each call restarts the 1.5 s hide timer; while touching none is set, and the call made
		// on ACTION_UP sets it.
		removeCallbacks(hider);
		showing = true;
		if (!touching) {
			postDelayed(hider, 1500);
		}
		invalidate();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Object[] sections = getSections();
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Only the down event decides, so a gesture begun on the rows stays with the list even
			// over the strip.
			indexing = sections != null && ev.getX() >= getIndexRect().left;
		}
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		show();
		if (!indexing || sections == null) {
			return super.dispatchTouchEvent(ev);
		}
		RectF rect = getIndexRect();
		// The finger's height in the strip picks a section: 24 sections, height 480, 100 below the
		// top gives 100 * 24 / 480 = 5; clamping covers a finger dragged past either end.
		int section = (int) ((ev.getY() - rect.top) * sections.length / rect.height());
		section = Math.max(0, Math.min(sections.length - 1, section));
		setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
		// Indexing ends with the gesture, so the next down decides afresh.
		indexing = touching;
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Object[] sections = getSections();
		if (sections == null || (autoHide && !showing)) {
			return;
		}
		RectF rect = getIndexRect();
		paint.setColor(indexing ? 0x44000000 : 0x22000000);
		canvas.drawRoundRect(rect, rect.width() / 2, rect.width() / 2, paint);
		float height = rect.height() / sections.length;
		paint.setColor(0xFF333333);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(height * 0.8f, dp(13)));
		// Baseline offset that centres text in each row: half the row minus the midpoint of ascent
		// and descent.
		float offset = height / 2 - (paint.ascent() + paint.descent()) / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), rect.centerX(), rect.top + height * i + offset, paint);
		}
	}
}
