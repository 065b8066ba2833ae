/*
 * Tests the home tab of MainActivity against the test backend, whose catalogue gives a first page
 * of 16 services and a second page of 4. setUp saves a selected city into the user cache, so the
 * screen opens with an area. Helpers wait for row counts, skip the list's header views and drive
 * the pull-to-refresh layout with synthetic touch events. A downward pull reloads page 1 and an
 * upward pull at the list's end loads the next page. The tests cover the row texts, the old price
 * shown to logged-in users, filtering by category and the paging after an empty page.
 */
package com.talranix.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.activity.MainActivity;
import com.talranix.activity.StartTest;
import com.talranix.backend.Store;
import com.talranix.other.HorizontalListView;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;
import com.talranix.widget.MyBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The home banner, categories and paged service list; the category filter; the page roll-back. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	private Store store;
	private Application app;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		store = TestSupport.backend();
		CrashHandler.finish();
		ShadowToast.reset();
		app = RuntimeEnvironment.getApplication();
		HashMap<String, Object> area = new HashMap<String, Object>();
		area.put("title", "深圳市");
		// The area map is saved under "area" in the user cache before any screen is built, so the
		// home tab reads it on creation.
		SaveListObject.getInstance().saveObject(MyUtils.getInstance().getCache(app, "USER/user", "area", true), area);
	}

	private void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) main.findViewById(R.id.content_view);
		// The first page holds 16 services.
		rows(16);
	}

	/** Waits for the list to hold n service rows. */
	private void rows(int n) {
		// Header views such as the banner are subtracted, so n counts only service rows.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == n);
	}

	private String text(int row, int id) {
		return ((TextView) row(row).findViewById(id)).getText().toString();
	}

	private View row(int row) {
		// The header count is added, so row 0 is the first service.
		return list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
	}

	private void drag(float fromY, float toY) {
		PullToRefreshLayout layout = (PullToRefreshLayout) main.findViewById(R.id.refresh_view);
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced moves; for drag(300, 50) the y values are 275, 250, … down to 50
			// (300 + (50 − 300) × i / 10).
			layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private void loadMore() {
		// Scrolling to the last row puts the list at its end, the one-second idle lets the scroll
		// settle, and only then is the upward pull treated as load-more.
		list.setSelection(list.getCount() - 1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		drag(300, 50);
	}

	@Test
	public void homeShowsBannerCategoriesAndPagesOfServices() throws Exception {
		// The first-start flag is set to false before launching with StartTest.launch(), and
		// commit() writes it at once.
		app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		main = Robolectric.buildActivity(MainActivity.class, StartTest.launch()).setup().get();
		list = (ListView) main.findViewById(R.id.content_view);
		rows(16);
		assertEquals(3, ((MyBannerView) main.findViewById(R.id.mbv_banner)).getBannerViewPager().getAdapter().getCount());
		HorizontalListView strip = (HorizontalListView) main.findViewById(R.id.hv_listview);
		TestSupport.waitUntil(() -> strip.getChildCount() == 4);
		assertEquals("全部", ((TextView) strip.getChildAt(0).findViewById(R.id.tv_message)).getText().toString());
		assertEquals("墙纸安装", ((TextView) strip.getChildAt(1).findViewById(R.id.tv_message)).getText().toString());
		assertEquals("纯纸墙纸铺贴", text(0, R.id.tv_name));
		assertEquals("12￥", text(0, R.id.tv_price));
		assertEquals("/平方", text(0, R.id.tv_danwei));
		assertEquals("(起步价:50元)", text(0, R.id.tv_minprice));
		assertEquals("0人预约过", text(0, R.id.tv_person));
		assertEquals("含基膜处理，环保胶水", text(0, R.id.tv_content));
		// A guest sees no old price.
		assertEquals(View.GONE, row(0).findViewById(R.id.tv_old_price).getVisibility());
		loadMore();
		// Page 2 adds 4 rows: 16 + 4 = 20.
		rows(20);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.setSelection(0);
		shadowOf(getMainLooper()).idle();
		// Back at the top, a downward pull reloads page 1 alone, so the list drops back to 16.
		drag(50, 300);
		rows(16);
	}

	@Test
	public void oldPriceShowsOnlyForALoggedInUser() {
		TestSupport.login("13800000002", "123456", "用户");
		open();
		TextView old = (TextView) row(0).findViewById(R.id.tv_old_price);
		assertEquals(View.VISIBLE, old.getVisibility());
		assertEquals("15￥", old.getText().toString());
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// same price: no old price
		assertEquals(View.GONE, row(1).findViewById(R.id.tv_old_price).getVisibility());
	}

	@Test
	public void categoryReloadsTheListForItsSid() {
		open();
		HorizontalListView strip = (HorizontalListView) main.findViewById(R.id.hv_listview);
		TestSupport.waitUntil(() -> strip.getChildCount() == 4);
		// Index 2 is a category after "全部" and 墙纸安装; its click reloads the list with only that
		// category's 7 services.
		strip.getChildAt(2).findViewById(R.id.L1).performClick();
		rows(7);
		for (int i = 0; i < 7; i++) {
			assertEquals("墙布安装", ((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).get("sevname"));
		}
		// Index 0, "全部", restores the unfiltered first page.
		strip.getChildAt(0).findViewById(R.id.L1).performClick();
		rows(16);
	}

	@Test
	public void emptyPageAsksForTheSamePageNextTime() {
		open();
		loadMore();
		rows(20);
		loadMore();
		// The empty page 3 leaves the list at 20 and shows the no-more-data toast.
		TestSupport.waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		rows(20);
		// page 3 fills up: the next load asks for page 3 again and shows its one row
		for (int i = 0; i < 13; i++) {
			// With 20 + 13 = 33 services and pages of 16, page 3 holds only the 33rd, the last one
			// added.
			store.addService("cat03", "新增壁画" + i, "50", "幅");
		}
		loadMore();
		rows(21);
		// Row 20 is the 21st row, the single row of the re-requested page 3.
		assertEquals("新增壁画12", text(20, R.id.tv_name));
	}
}
