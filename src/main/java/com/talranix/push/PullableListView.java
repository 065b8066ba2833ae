package com.talranix.push;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView inside PullToRefreshLayout. isRefresh / isLoadMore switch the pull-down refresh and the
 * pull-up load-more on or off.
 */
public class PullableListView extends ListView {
	/** 是否可以下拉刷新 */
	public boolean isRefresh = true;
	/** 是否可以上拉加载 */
	public boolean isLoadMore = true;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** True when the list shows its first row from the top (or is empty). */
	boolean canPullDown() {
		if (!isRefresh) {
			return false;
		}
		if (getCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() == 0 && getChildCount() > 0
				&& getChildAt(0).getTop() >= getPaddingTop();
	}

	/** True when the list shows its last row to the bottom (or is empty). */
	boolean canPullUp() {
		if (!isLoadMore) {
			return false;
		}
		if (getCount() == 0) {
			return true;
		}
		return getLastVisiblePosition() == getCount() - 1 && getChildCount() > 0
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
	}
}
