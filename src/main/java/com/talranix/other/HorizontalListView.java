/*
 * Lays adapter cells side by side and scrolls them by a single offset: onLayout measures every
 * cell, clamps mOffset to the overflow and places the cells starting at minus mOffset.
 * onInterceptTouchEvent takes over the gesture once it moves past the touch slop, and onTouchEvent
 * then moves mOffset by each step and requests a new layout. Cells are added lazily by
 * fillChildren during measure or layout, and an adapter change removes them all so that the next
 * layout builds them again.
 */
package com.talranix.other;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's cells side by side, dragged sideways with the finger (no recycling, for
 * short lists). Taps go to the cells' own listeners; a drag past the touch slop scrolls instead.
 * The cells are built again when the adapter's data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	// 向左滚动的距离
	private int mOffset;
	/**
	 * mDownX is where the press started, for the slop test; mLastX is the x already applied to
	 * mOffset.
	 */
	private float mDownX, mLastX;
	private boolean mDragging;
	private int mTouchSlop;
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeAllViewsInLayout();
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// A new adapter starts scrolled back to its first cell.
		mOffset = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Running the observer drops the old cells and requests the layout that rebuilds them.
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Adds a cell per adapter row when there are none. */
	private void fillChildren() {
		// Cells already present are kept, so a rebuild happens only after the observer has removed
		// them.
		if (mAdapter == null || getChildCount() > 0) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
	}

	private void measureCell(View child, int heightSpec) {
		int w = child.getLayoutParams().width;
		// Fixed widths are measured exactly; wrap_content or match_parent cells, whose widths are
		// negative, get an unspecified width and take their natural size.
		child.measure(w >= 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super call sets the width from the spec; the height is only worked out here when it
		// is not exact.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// wrap_content: as tall as the tallest cell
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			fillChildren();
			int h = 0;
			for (int i = 0; i < getChildCount(); i++) {
				measureCell(getChildAt(i), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				h = Math.max(h, getChildAt(i).getMeasuredHeight());
			}
			// Example: cells 80 and 120 tall give 100 under AT_MOST 100 and 120 under UNSPECIFIED.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fillChildren();
		int height = bottom - top, total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Cells with match_parent height fill the view's height; others may take up to it.
			measureCell(child, MeasureSpec.makeMeasureSpec(height,
					child.getLayoutParams().height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
			total += child.getMeasuredWidth();
		}
		// Keeps the offset between 0 and the overflow: cells 300 wide in a 200-wide view allow 0
		// to 100, and when the cells fit, total minus width is negative, so the offset becomes 0.
		mOffset = Math.max(0, Math.min(mOffset, total - (right - left)));
		int x = -mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
				// Once dragging starts, parent views such as a vertical scroller stop taking the
				// gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		// Returning true takes the rest of the gesture from the cells; until the slop is passed,
		// they still receive taps.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Moving the finger left makes dx positive and scrolls the cells left; going from x
			// 150 to 130 adds 20 to the offset, which onLayout then clamps.
			int dx = (int) (mLastX - ev.getX());
			mOffset += dx;
			// Subtracting the whole-pixel step, instead of setting mLastX to the event's x, keeps
			// the fraction lost to the int cast for the next move, so slow drags don't lose
			// distance.
			mLastX -= dx;
			requestLayout();
		}
		// Consumes every event, including a down that reaches here because no cell took it, so the
		// move events that follow arrive too.
		return true;
	}
}
