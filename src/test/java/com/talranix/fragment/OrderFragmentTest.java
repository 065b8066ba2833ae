/*
 * Tests the Order tab of MainActivity for customers and workers against the backend Store, using
 * helpers from MainTabsBase. openOrders clears MyApplication.ISORDER, builds MainActivity, opens
 * the tab and waits for an expected row count. Rows are then found by order sid. step drives one
 * state change: it taps a row button, confirms, and waits for the row's first button to show the
 * next label. Tests put orders mid-workflow by changing the Store directly (markPaid, assign,
 * status), then check both the row labels and the Store record after each action.
 */
package com.talranix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.Wallpaper.wxapi.WXPayEntryActivity;
import com.talranix.activity.MainActivity;
import com.talranix.activity.PayFragmentActivity;
import com.talranix.application.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/** My orders in the Order tab: the lists by status, the customer's and the 师傅's actions by state. */
public class OrderFragmentTest extends MainTabsBase {

	/** Opens the main screen and its Order tab for whoever is logged in, waiting for the first page. */
	private void openOrders(int rows) {
		// A static flag outlives a test, so clear it to keep an earlier test's value from carrying
		// over.
		MyApplication.ISORDER = false;
		// main keeps the controller, not the activity, so tests can pause and resume it.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		click(main.get().findViewById(R.id.rl_order), R.id.rl_order); // idles: the tab is shown before its list is counted
		// Waits for exactly rows rows; with more orders than fit on a page this is the first
		// page's size.
		TestSupport.waitUntil(() -> count() == rows);
	}

	/**
	 * Row position of the order with that sid, negative when no row has it.
	 */
	private int at(String sid) {
		return at("sid", sid);
	}

	private View row(String sid) {
		return row("sid", sid);
	}

	/** Taps a row's button, confirms, and waits until the row's first button reads then. */
	private void step(String sid, int button, String then) {
		click(row(sid), button);
		confirm();
		// at(sid) >= 0 comes first so row(sid) is only read while the row is in the list, which
		// reloads after the change.
		TestSupport.waitUntil(() -> at(sid) >= 0 && text(row(sid), R.id.tv_button_01).equals(then));
	}

	/**
	 * Ten even moves from fromY to toY over 110 ms of event time: fromY above toY is a pull down,
	 * below it a pull up.
	 */
	private void drag(float fromY, float toY) {
		View layout = shown().findViewById(R.id.refresh_view);
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 100, toY, 0));
		// Runs what the release posted, such as the refresh or load request.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void customerSeesOrdersByStatusInPages() {
		// place returns the sids in the order placed, so index 16 is the newest of 17.
		List<String> sids = place(17);
		String paid = sids.get(0);
		store.markPaid(paid);
		// 16 rows on the first page; the 17th arrives with page 2.
		openOrders(16);
		String newest = sids.get(16);
		View r = row(newest);
		// Row fields joined with '|' in the order of the ids: the time is tomorrow at midnight
		// with slashes, and the total is 70.0.
		assertEquals(store.order(newest).odid + "|张三|13800000009|广东省深圳市南山区科技园1号|" + LocalDate.now().plusDays(1).toString().replace('-', '/')
			+ " 00:00:00|70.0|立即支付|取消订单", text(r, R.id.tv_odid, R.id.tv_name, R.id.tv_tel, R.id.tv_address, R.id.tv_yuyue_time,
			R.id.tv_all_price1, R.id.tv_button_01, R.id.tv_button_02));
		View line = ((ViewGroup) r.findViewById(R.id.ll_order)).getChildAt(0);
		// Worked line: unit price 14.0 times 5 平方 gives 70.
		assertEquals("无纺布墙纸铺贴|14.0￥ * 5平方|70|客厅", text(line, R.id.tv_title, R.id.tv_price, R.id.tv_all_price, R.id.tv_content));
		// pull up at the end loads page 2, pull down at the top starts again from page 1
		list().setSelection(15);
		ShadowLooper.idleMainLooper();
		drag(400, 100);
		TestSupport.waitUntil(() -> count() == 17);
		// The paid order is the oldest, so it arrives on page 2, and its second button is 退款.
		assertEquals("退款", text(row(paid), R.id.tv_button_02));
		list().setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the load result shows for a while
		drag(100, 400);
		// A pull down reloads page 1 only, so the count drops back from 17 to 16.
		TestSupport.waitUntil(() -> count() == 16);
		// the status tabs
		click(shown(), R.id.ll_fuwu);
		TestSupport.waitUntil(() -> count() == 1);
		assertEquals("待确认", text(row(paid), R.id.tv_button_01));
		// after an order is placed the tab goes back to all
		click(main.get().findViewById(R.id.rl_home), R.id.rl_home);
		// place returns every sid placed so far in the test, so index 17 is the one just placed.
		String placed = place(1).get(17);
		// Coming back after placing an order resets the tab to all, with the new order first and
		// tv_01 in main_color.
		main.pause().resume();
		TestSupport.waitUntil(() -> count() == 16 && at(placed) == 0);
		assertFalse(MyApplication.ISORDER);
		assertEquals(main.get().getResources().getColor(R.color.main_color), ((TextView) shown().findViewById(R.id.tv_01)).getCurrentTextColor());
	}

	@Test
	public void afterAnOrderTheMainScreenStaysOnThePickedTab() {
		place(1);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// With an order placed, a newly built MainActivity opens on the Order tab.
		TestSupport.waitUntil(() -> text(main.get().getWindow().getDecorView(), R.id.tv_title).equals("订单"));
		click(main.get().findViewById(R.id.rl_yonghu), R.id.rl_yonghu);
		main.pause().resume(); // back from a screen opened on Mine
		// After resume Mine stays shown instead of switching back to Order.
		assertNotNull(shown().findViewById(R.id.tv_clear));
	}

	@Test
	public void customerPaysAPendingOrder() {
		List<String> sids = place(2);
		String late = sids.get(0), soon = sids.get(1);
		// Yesterday at 09:30, already past when paid.
		LocalDateTime past = LocalDate.now().minusDays(1).atTime(9, 30);
		store.order(late).start = past;
		openOrders(2);
		// The first button opens a payment chooser: zhifubao starts PayFragmentActivity with odid
		// and price, weixin starts WXPayEntryActivity.
		click(row(soon), R.id.tv_button_01);
		click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.rl_zhifubao);
		Intent pay = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PayFragmentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(store.order(soon).odid, pay.getStringExtra("odid"));
		assertEquals("70.0", pay.getStringExtra("price"));
		click(row(soon), R.id.tv_button_01);
		click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.rl_weixin);
		assertEquals(WXPayEntryActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		// a time already past is moved to tomorrow, same time of day, before paying
		click(row(late), R.id.tv_button_01);
		confirm();
		TestSupport.waitUntil(() -> "订单预约时间已更新".equals(ShadowToast.getTextOfLatestToast()));
		// Worked: yesterday 09:30 plus two days is tomorrow at 09:30.
		assertEquals(past.plusDays(2), store.order(late).start);
		click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.rl_zhifubao);
		assertEquals(store.order(late).odid, shadowOf(main.get()).getNextStartedActivity().getStringExtra("odid"));
		assertEquals(1, store.order(late).status);
	}

	@Test
	public void customerCancelsRefundsAcceptsReviewsDeletesAndCalls() {
		List<String> sids = place(3);
		String open = sids.get(0), paid = sids.get(1), done = sids.get(2);
		store.markPaid(paid);
		// assign hands the order to a worker so the customer-side completion steps apply.
		assign(done);
		store.order(done).status = 7; // the 师傅's steps 4 → 7 are workerAcceptsRejectsStartsAndFinishes
		openOrders(3);
		// Cancel an unpaid order, ask a refund on a paid one, accept a finished one: each changes
		// the row's first button.
		step(open, R.id.tv_button_02, "交易关闭");
		step(paid, R.id.tv_button_02, "退款审核");
		step(done, R.id.tv_button_01, "评价");
		click(row(done), R.id.tv_button_01);
		View comment = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// An empty review is refused with a toast and nothing is saved.
		click(comment, R.id.tv_submit);
		assertEquals("评价不能为空字符", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.et_content)).setText("贴得很平整");
		click(comment, R.id.tv_submit);
		TestSupport.waitUntil(() -> at(done) >= 0 && text(row(done), R.id.tv_button_01).equals("交易完成"));
		assertEquals("贴得很平整", store.order(done).review);
		// On a closed order the second button deletes; the row leaves the list and the Store only
		// flags the order hiddenForCustomer.
		click(row(open), R.id.tv_button_02);
		confirm();
		TestSupport.waitUntil(() -> at(open) < 0 && count() == 2);
		assertTrue(store.order(open).hiddenForCustomer);
		// Dials the contact number the row shows, the same 13800000009 seen in the row text of the
		// paging test.
		click(row(done), R.id.tv_tel);
		confirm();
		Intent dial = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000009", dial.getDataString());
	}

	@Test
	public void workerAcceptsRejectsStartsAndFinishes() {
		List<String> sids = place(2);
		String taken = sids.get(0), refused = sids.get(1);
		// Orders are placed before this login, then given to the worker with assign.
		TestSupport.login(WORKER, "123456", "师傅");
		assign(taken, refused);
		openOrders(2);
		assertEquals("确认接单", text(row(taken), R.id.tv_button_01));
		assertEquals("拒绝接单", text(row(refused), R.id.tv_button_02));
		// Refusing needs no confirmation, unlike step.
		click(row(refused), R.id.tv_button_02);
		TestSupport.waitUntil(() -> count() == 1);
		assertEquals(3, store.order(refused).status);
		assertEquals("", store.order(refused).worker);
		// Accept, start and finish, each waiting for the next first-button label.
		step(taken, R.id.tv_button_01, "开始服务");
		step(taken, R.id.tv_button_01, "服务完成");
		step(taken, R.id.tv_button_01, "待验收");
	}

	@Test
	public void aTransitionTheOrderNoLongerAllowsIsRefused() {
		String sid = place(1).get(0);
		openOrders(1);
		// The backend refuses the cancel because the order it holds is now paid, and the status
		// stays as markPaid set it.
		store.markPaid(sid); // paid meanwhile: the row still offers 取消订单
		click(row(sid), R.id.tv_button_02);
		confirm();
		TestSupport.waitUntil(() -> "订单状态已变更，请刷新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, store.order(sid).status);
	}

	/** "1" for each shown view, "0" for each hidden one. */
	private static String seen(View root, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(root.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
		return b.toString();
	}

	@Test
	public void customerAndWorkerSeeTheirTabs() {
		// Worked: "110" shows home and shop and hides message; "001" is the reverse.
		int[] bar = {R.id.rl_home, R.id.rl_shop, R.id.rl_message};
		// A customer sees the first five status tabs; a worker sees ll_1 and the last four.
		int[] tabs = {R.id.ll_1, R.id.ll_fukuan, R.id.ll_fuwu, R.id.ll_6, R.id.ll_7, R.id.ll_2, R.id.ll_3, R.id.ll_4, R.id.ll_5};
		TestSupport.login(CUSTOMER, "123456", "用户");
		openOrders(0);
		assertEquals("110", seen(main.get().getWindow().getDecorView(), bar));
		assertEquals("111110000", seen(shown(), tabs));
		// The customer's activity is settled and destroyed before the worker logs in, so only one
		// MainActivity is live.
		settle();
		main.destroy();
		TestSupport.login(WORKER, "123456", "师傅");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("001", seen(main.get().getWindow().getDecorView(), bar));
		// A worker's MainActivity opens on 消息 rather than the home tab.
		assertEquals("消息", text(main.get().findViewById(R.id.rl_title), R.id.tv_title));
		click(main.get().findViewById(R.id.rl_order), R.id.rl_order);
		assertEquals("100001111", seen(shown(), tabs));
	}
}
