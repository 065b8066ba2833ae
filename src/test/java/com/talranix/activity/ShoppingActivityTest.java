/*
 * Exercises the cart, both in ShoppingActivity and in MainActivity's shop tab, against the test
 * backend. Before each test it logs in a customer, seeds two cart lines through Wire.addToCart and
 * sets the minimum order price to 50. Row ticks and select-all are checked through the bottom
 * bar's total, and checkout through the extras of the OrderActivity intent. drag plays pull
 * gestures on refresh_view: pulling down reloads the first page and pulling up loads the next
 * page. twoPagesThenDelete uses these to check paging, and that deleting reloads the first page.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/** The cart in ShoppingActivity and in the Shop tab — select, totals, delete, check out. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingActivityTest {
	/**
	 * The logged-in customer; its sid owns the cart lines added here and in twoPagesThenDelete.
	 */
	private Map<String, Object> user;

	@Before
	public void setUp() {
		TestSupport.backend();
		// Totals below this are shown raised to it: 12 becomes 50.0, while 70 stays 70.0.
		MyApplication.ORDMINPRICE = "50";
		user = TestSupport.login("13800000031", "123456", "用户");
		// Line totals are 14 × 5 = 70 and 6 × 2 = 12, which makes 82 for both.
		Wire.addToCart(user, "srv02", "无纺布墙纸铺贴", "14", "5");
		Wire.addToCart(user, "srv05", "旧墙纸铲除", "6", "2");
	}

	/** Taps a row's check mark (newest first: row 0 is 旧墙纸铲除 6 × 2, row 1 无纺布墙纸铺贴 14 × 5). */
	private static void tick(ListView list, int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.iv_add).performClick();
	}

	/** The total in the bottom bar (the rows have a tv_all_price too). */
	private static String total(View root) {
		// The bar is reached through ll_all_check's parent, so the lookup cannot land on a row's
		// field.
		View bar = (View) root.findViewById(R.id.ll_all_check).getParent();
		return ((TextView) bar.findViewById(R.id.tv_all_price)).getText().toString();
	}

	/** Checks out and returns the lines handed to OrderActivity. */
	@SuppressWarnings("unchecked")
	private static ArrayList<Map<String, Object>> checkOut(Activity a, View root, String total) {
		root.findViewById(R.id.btn_submit).performClick();
		Intent order = Wire.next(a, OrderActivity.class);
		// The checkout intent must carry isShop true, the displayed total as all_price, and the
		// selected lines as postMapList.
		assertEquals(true, order.getSerializableExtra("isShop"));
		assertEquals(total, order.getSerializableExtra("all_price"));
		return (ArrayList<Map<String, Object>>) order.getSerializableExtra("postMapList");
	}

	/** Pulls the list down (from 100 to 400) or up (from 400 to 100) and lets go. */
	private static void drag(View root, float fromY, float toY) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // an earlier pull's result shows for a while
		View layout = root.findViewById(R.id.refresh_view);
		// The gesture is a down at x = 100, then ten moves evenly spaced 10 ms apart; from 100 to
		// 400 each move adds 30 px. It ends with an up at the target.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 100, toY, 0));
		// Runs the refresh or load work queued by the release.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds 16 more lines (18 in all, two pages), loads page 2 and deletes the last line. */
	private static void twoPagesThenDelete(Map<String, Object> user, View root, ListView list) {
		// Quantities run from 3 to 18, adding 16 lines to the 2 already there.
		for (int i = 0; i < 16; i++)
			Wire.addToCart(user, "srv05", "旧墙纸铲除", "6", "" + (i + 3));
		drag(root, 100, 400);
		// After the pull-down the first page holds 16 rows.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 16);
		// Scrolling to the last row lets the pull-up below load the next page.
		list.setSelection(15);
		shadowOf(Looper.getMainLooper()).idle();
		drag(root, 400, 100);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() != 16);
		assertEquals(18, list.getAdapter().getCount());
		// Row 17 is the last and oldest line, the 14 × 5 one.
		list.getAdapter().getView(17, null, list).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() != 18);
		// page 1 again, as after a pull-down
		assertEquals(16, list.getAdapter().getCount());
	}

	private static void refused(Activity a, View root) {
		root.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
		// The refusal is shown straight from the tap, and no screen is started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void cartScreenSelectDeleteAndCheckOut() {
		ShoppingActivity cart = Robolectric.buildActivity(ShoppingActivity.class).setup().get();
		View root = cart.getWindow().getDecorView();
		ListView list = (ListView) cart.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Ticking only the 14 × 5 line gives 70.0, which is above the minimum.
		tick(list, 1);
		assertEquals("70.0", total(root));
		// Unticking leaves nothing selected, so checkout is refused.
		tick(list, 1);
		refused(cart, root);
		tick(list, 0); // 6 × 2 = 12 is shown as the minimum price
		assertEquals("50.0", total(root));

		// Deletes the 14 × 5 line, which leaves only srv05 in the backend.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
		// The backend's own row id is read back, so it can be compared with the id sent at
		// checkout.
		ArrayList<Map<String, Object>> left = Wire.list("spct_byKHSID" + user.get("sid"));
		assertEquals("srv05", left.get(0).get("sid"));
		tick(list, 0);
		Map<String, Object> line = checkOut(cart, root, "50.0").get(0);
		assertEquals(left.get(0).get("id") + " srv05", line.get("id") + " " + line.get("sid"));
	}

	@Test
	public void shopTabSelectAllTotalsNothingSelectedRefused() {
		MainActivity main = Wire.main();
		View shop = Wire.tab(main, R.id.rl_shop);
		ListView list = (ListView) shop.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());

		// Select-all gives 70 + 12 = 82; a second tap clears everything to 0.0.
		shop.findViewById(R.id.ll_all_check).performClick();
		assertEquals("82.0", total(shop));
		shop.findViewById(R.id.ll_all_check).performClick();
		assertEquals("0.0", total(shop));
		// Ticking the same row twice leaves it unselected again.
		tick(list, 0);
		tick(list, 0);
		refused(main, shop);
		shop.findViewById(R.id.ll_all_check).performClick();
		assertEquals(2, checkOut(main, shop, "82.0").size());
	}

	@Test
	public void cartScreenFailedFirstLoadThenRefreshTwoPagesAndDelete() {
		// Stopping the backend before the screen is built makes the first load fail with the
		// network_exception toast.
		Backend.stop();
		ShoppingActivity cart = Robolectric.buildActivity(ShoppingActivity.class).setup().get();
		View root = cart.getWindow().getDecorView();
		ListView list = (ListView) cart.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> cart.getString(R.string.network_exception).equals(ShadowToast.getTextOfLatestToast()));
		root.findViewById(R.id.ll_all_check).performClick(); // nothing loaded: nothing to select
		assertEquals("0.0", total(root));
		Backend.start();
		drag(root, 100, 400);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// a pull-down brings the rows back unselected, and the total with them
		tick(list, 1);
		drag(root, 100, 400);
		TestSupport.waitUntil(() -> cart.getString(R.string.refresh_succeed).equals(((TextView) root.findViewById(R.id.state_tv)).getText().toString()));
		// The earlier tick is gone after the refresh, so the total is back to 0.0.
		assertEquals("0.0", total(root));
		refused(cart, root);
		twoPagesThenDelete(user, root, list);
	}

	@Test
	public void shopTabTwoPagesThenDelete() {
		MainActivity main = Wire.main();
		View shop = Wire.tab(main, R.id.rl_shop);
		ListView list = (ListView) shop.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		twoPagesThenDelete(user, shop, list);
	}
}
