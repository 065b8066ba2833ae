/*
 * Lays out a head view, the PullableListView child and a foot view in one column, all shifted by
 * pullDownY + pullUpY. dispatchTouchEvent sees every touch before the children and turns vertical
 * finger movement at either end of the list into a pull. Releasing past the head or foot height
 * calls onRefresh or onLoadMore and holds that view open. refreshFinish or loadmoreFinish then
 * shows the result text for a second before hideRunnable resets the offsets and the state. A
 * sideways swipe that starts on the banner pager never pulls.
 */
package com.talranix.push;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;

/**
 * Wraps a PullableListView: pulling down at the top of the list calls onRefresh, pulling up at its
 * end calls onLoadMore. The head (refresh_head) and foot (load_more) are added here; the list is the
 * child given in XML. refreshFinish/loadmoreFinish take 0 (succeeded) or 1 (failed), show that text
 * for a second and then hide the head or foot.
 */
public class PullToRefreshLayout extends RelativeLayout {
	// 状态：初始、释放刷新、释放加载、正在刷新、正在加载、完成
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int RELEASE_TO_LOAD = 2;
	private static final int REFRESHING = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	/**
	 * Any result other than 0 passed to refreshFinish or loadmoreFinish shows the failure text.
	 */
	private static final int SUCCEED = 0;
	// 手指移动距离与拉动距离之比
	private static final float RATIO = 2;

	private int state = INIT;
	private OnRefreshListener mListener;
	private View headView, loadmoreView;
	private TextView stateTv, loadStateTv;
	// 下拉的距离（>=0）和上拉的距离（<=0）
	private float pullDownY, pullUpY;
	private float lastY, downX, downY;
	/**
	 * Movement below this on both axes does not yet decide whether a touch on the banner is a
	 * swipe or a pull.
	 */
	private int touchSlop;
	private ViewPager bannerViewPager;
	// 按在轮播图上、还没看出方向 / 本次手势是轮播图的横滑
	private boolean inBanner, isBannerSwipe;
	// 本次手势拉动过头部或底部
	private boolean pulling;

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated without attaching and then added, so both become children that onLayout places
		// around the list.
		headView = LayoutInflater.from(context).inflate(R.layout.refresh_head, this, false);
		loadmoreView = LayoutInflater.from(context).inflate(R.layout.load_more, this, false);
		stateTv = (TextView) headView.findViewById(R.id.state_tv);
		loadStateTv = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
		addView(headView);
		addView(loadmoreView);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** A swipe that starts on this pager and goes sideways is left to it and never pulls. */
	public void setBannerViewPager(ViewPager viewPager) {
		bannerViewPager = viewPager;
	}

	public void refreshFinish(int refreshResult) {
		stateTv.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
		finish();
	}

	public void loadmoreFinish(int refreshResult) {
		loadStateTv.setText(refreshResult == SUCCEED ? R.string.load_succeed : R.string.load_fail);
		finish();
	}

	private void finish() {
		changeState(DONE);
		// Removing first means repeated finish calls restart the one-second timer instead of
		// queueing two resets.
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, 1000);
	}

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			pullDownY = 0;
			pullUpY = 0;
			changeState(INIT);
			requestLayout();
		}
	};

	/**
	 * DONE has no case, so the result text set just before finish stays on screen until the reset.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			stateTv.setText(R.string.pull_to_refresh);
			loadStateTv.setText(R.string.pullup_to_load);
			break;
		case RELEASE_TO_REFRESH:
			stateTv.setText(R.string.release_to_refresh);
			break;
		case RELEASE_TO_LOAD:
			loadStateTv.setText(R.string.release_to_load);
			break;
		case REFRESHING:
			stateTv.setText(R.string.refreshing);
			break;
		case LOADING:
			loadStateTv.setText(R.string.loading);
			break;
		}
	}

	/**
	 * Searches the children on each call and returns the first PullableListView, or null if there
	 * is none.
	 */
	private PullableListView pullable() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof PullableListView) {
				return (PullableListView) getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Compares raw screen coordinates with the banner's on-screen rectangle, since the banner may
	 * sit deep inside the list.
	 */
	private boolean isInBanner(MotionEvent ev) {
		if (bannerViewPager == null || !bannerViewPager.isShown()) {
			return false;
		}
		int[] loc = new int[2];
		bannerViewPager.getLocationOnScreen(loc);
		float x = ev.getRawX(), y = ev.getRawY();
		return x >= loc[0] && x < loc[0] + bannerViewPager.getWidth()
				&& y >= loc[1] && y < loc[1] + bannerViewPager.getHeight();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		PullableListView list = pullable();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts clean: a fresh origin, a new banner check and no pull recorded
			// yet.
			downX = ev.getX();
			downY = ev.getY();
			lastY = downY;
			inBanner = isInBanner(ev);
			isBannerSwipe = false;
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is the change since the previous move, not since the down event.
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			if (inBanner) {
				// 在轮播图上先看方向：横滑交给轮播图，竖拉照常
				float ax = Math.abs(ev.getX() - downX), ay = Math.abs(ev.getY() - downY);
				// Waits until the finger passes touchSlop on either axis; the direction is then
				// decided once per gesture.
				if (ax < touchSlop && ay < touchSlop) {
					break;
				}
				inBanner = false;
				isBannerSwipe = ax > ay;
			}
			// 正在刷新、加载或显示结果时不再拉动
			if (list == null || isBannerSwipe || state > RELEASE_TO_LOAD) {
				break;
			}
			// A pull already started continues even when dy is negative; Math.max stops it at 0.
			// E.g. with a 60 px head, a 130 px drag gives 65 px and RELEASE_TO_REFRESH.
			if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && list.canPullDown())) {
				pullDownY = Math.max(0, pullDownY + dy / RATIO);
				changeState(pullDownY >= headView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT);
			} else if (pullUpY < 0 || (dy < 0 && list.canPullUp())) {
				pullUpY = Math.min(0, pullUpY + dy / RATIO);
				changeState(-pullUpY >= loadmoreView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT);
			}
			// While pulled, the event is turned into a cancel so the list neither scrolls nor
			// counts the touch as a click.
			if (pullDownY > 0 || pullUpY < 0) {
				pulling = true;
				requestLayout();
				// 拉动时列表不滚动也不算点击
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancels the release of a pulled gesture so no list item gets a click.
			if (pulling) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			if (state == RELEASE_TO_REFRESH) {
				// Snaps the offset to the head height so the whole head stays visible while
				// refreshing.
				pullDownY = headView.getMeasuredHeight();
				changeState(REFRESHING);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				pullUpY = -loadmoreView.getMeasuredHeight();
				changeState(LOADING);
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			} else if (state == INIT) {
				pullDownY = 0;
				pullUpY = 0;
			}
			requestLayout();
			break;
		}
		// Children still get the event, possibly rewritten as a cancel above.
		super.dispatchTouchEvent(ev);
		// 始终接收后续事件，列表为空或隐藏时也能拉动
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		PullableListView list = pullable();
		if (list == null) {
			return;
		}
		// One of the two values is normally 0, e.g. pullDownY 60 puts the head at 0 to 60 and the
		// list top at 60.
		int offset = (int) (pullDownY + pullUpY);
		int bottom = offset + list.getMeasuredHeight();
		headView.layout(0, offset - headView.getMeasuredHeight(), headView.getMeasuredWidth(), offset);
		list.layout(0, offset, list.getMeasuredWidth(), bottom);
		loadmoreView.layout(0, bottom, loadmoreView.getMeasuredWidth(), bottom + loadmoreView.getMeasuredHeight());
	}
}
