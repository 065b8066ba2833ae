/*
 * Builds a PullToRefreshLayout around a 30-row PullableListView in a bare activity and counts
 * onRefresh and onLoadMore calls. drag sends a down, ten moves and an up, then idles the main
 * looper. Tests check which callback a pull down at the top or a pull up at the end fires, the
 * state labels after refreshFinish and loadmoreFinish, and that false isRefresh and isLoadMore
 * suppress both pulls.
 */
package com.talranix.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** Pull down at the top refreshes, pull up at the end loads more, the flags switch them off. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {
	private PullToRefreshLayout layout;
	private PullableListView list;
	/**
	 * Per-test counters: JUnit makes a new instance for each test.
	 */
	private int refreshes, loads;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new PullToRefreshLayout(activity, null);
		list = new PullableListView(activity, null);
		// 30 rows is more than fits, so the top and the end are different positions.
		String[] rows = new String[30];
		Arrays.fill(rows, "row");
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		layout.addView(list, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		activity.setContentView(layout);
		layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			public void onRefresh(PullToRefreshLayout l) {
				refreshes++;
			}

			public void onLoadMore(PullToRefreshLayout l) {
				loads++;
			}
		});
		// Idles so the list is laid out before the first drag.
		shadowOf(getMainLooper()).idle();
	}

	private void drag(float fromY, float toY) {
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) layout.findViewById(id)).getText().toString();
	}

	@Test
	public void pullDownAtTopRefreshes() {
		// A 300 px pull down while the list is at its top.
		drag(100, 400);
		assertEquals(1, refreshes);
		assertEquals(0, loads);
		assertEquals("正在刷新…", text(R.id.state_tv));
		// Code 0 gives 刷新成功.
		layout.refreshFinish(0);
		assertEquals("刷新成功", text(R.id.state_tv));
		// After a second the header returns to its idle label and the list back to top 0.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("下拉刷新", text(R.id.state_tv));
		assertEquals(0, list.getTop());
	}

	@Test
	public void pullUpOnlyAtTheEndLoadsMore() {
		// At the top a pull up does nothing.
		drag(400, 100);
		assertEquals(0, loads);
		// Selecting the last row scrolls the list to its end.
		list.setSelection(29);
		shadowOf(getMainLooper()).idle();
		drag(400, 100);
		assertEquals(1, loads);
		assertEquals(0, refreshes);
		assertEquals("正在加载…", text(R.id.loadstate_tv));
		// Code 1 gives 加载失败, where refreshFinish(0) gave 刷新成功.
		layout.loadmoreFinish(1);
		assertEquals("加载失败", text(R.id.loadstate_tv));
	}

	@Test
	public void flagsSwitchThePullsOff() {
		// The flags are fields on the list, read by the layout when a pull starts.
		list.isRefresh = false;
		list.isLoadMore = false;
		drag(100, 400);
		list.setSelection(29);
		shadowOf(getMainLooper()).idle();
		drag(400, 100);
		assertEquals(0, refreshes);
		assertEquals(0, loads);
	}
}
