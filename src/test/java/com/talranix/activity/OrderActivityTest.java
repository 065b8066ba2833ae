/*
 * Tests placing an order. OrderActivity is built with one service line priced 14 per 平方. An
 * address is picked through MyAddressListActivity in picking mode, and a time is set in the date
 * dialog. Submitting with a payment row then opens a pay screen that finishes unpaid. setUp sets
 * the minimum order price, logs a customer in and gives them one address, so pickAddress finds a
 * row 0. Checks read both the screen and the Store, including the cart list spct_byKHSID plus the
 * user's sid, which a placed cart order empties and a refused one keeps.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.Wallpaper.wxapi.WXPayEntryActivity;
import com.talranix.application.MyApplication;
import com.talranix.backend.Store;
import com.talranix.linearlistview.LinearListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Place an order — address, time, payment, the pay screen answering unpaid, then the Order tab. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
	private Store store;
	private Map<String, Object> user;

	@Before
	public void setUp() {
		store = TestSupport.backend();
		// ORDMINPRICE is a static field on MyApplication, set to 50 before each test.
		MyApplication.ORDMINPRICE = "50";
		user = TestSupport.login("13800000041", "123456", "用户");
		Wire.addAddress(user, "张三", "440305", "科技园1号");
	}

	/** OrderActivity with one line of 无纺布墙纸铺贴 (14 per 平方), as the cart (id set) or YuyueActivity sends it. */
	private static OrderActivity order(String cartId, String qty, String total) {
		Map<String, Object> line = new HashMap<String, Object>();
		line.put("sevname", "无纺布墙纸铺贴");
		line.put("servprice", "14");
		line.put("servnum", qty);
		line.put("servcmp", "平方");
		line.put("sid", "srv02");
		line.put("id", cartId);
		ArrayList<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		lines.add(line);
		Intent intent = new Intent(MyApplication.context, OrderActivity.class).putExtra("postMapList", lines)
				.putExtra("all_price", total).putExtra("isShop", cartId != null);
		return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
	}

	private static void pickAddress(OrderActivity order) {
		order.findViewById(R.id.rl_feedback).performClick();
		IntentForResult pick = shadowOf(order).getNextStartedActivityForResult();
		assertEquals("xiadan", pick.intent.getSerializableExtra("type"));
		MyAddressListActivity list = Robolectric.buildActivity(MyAddressListActivity.class, pick.intent).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> lv.getAdapter() != null);
		// Tapping the row in picking mode sets result 3001 with the address, and that result is
		// handed back to the order screen directly.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.rl_feedback).performClick();
		assertEquals(3001, shadowOf(list).getResultCode());
		shadowOf(order).receiveResult(pick.intent, 3001, shadowOf(list).getResultIntent());
	}

	/** Sets the WheelMain dialog to 09:30 a number of days from now and presses 确定. */
	private static void pickTime(OrderActivity order, int days) {
		order.findViewById(R.id.ll_datetime).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
		// Calendar months start at 0, so 1 is added for the month picker. Hour and minute are
		// fixed at 9 and 30. For example, days=2 run on the 30th of a 31-day month gives the 1st
		// of the next month, because Calendar.add rolls over.
		int[] values = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 9, 30};
		for (int i = 0; i < ids.length; i++)
			((NumberPicker) dialog.findViewById(ids[i])).setValue(values[i]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the screen's handling of 确定, so the chosen time or a refusal toast is in
		// place when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Submits with a payment row; the pay screen it opens answers unpaid with that toast. */
	private static Intent pay(OrderActivity order, int row, Class<? extends Activity> screen, String toast) {
		order.findViewById(row).performClick();
		order.findViewById(R.id.btn_submit).performClick();
		// A one-element array lets the lambda store the started request, since a lambda may
		// capture only effectively final locals; each poll takes the next started request off the
		// list.
		IntentForResult[] pay = new IntentForResult[1];
		TestSupport.waitUntil(() -> (pay[0] = shadowOf(order).getNextStartedActivityForResult()) != null);
		assertEquals(screen.getName(), pay[0].intent.getComponent().getClassName());
		// The pay screen is built from that intent and must finish at once, leaving the unpaid
		// toast.
		assertTrue(Robolectric.buildActivity(screen, pay[0].intent).setup().get().isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		return pay[0].intent;
	}

	@Test
	public void cartOrderGoesToPayThenOrderTab() {
		Wire.addToCart(user, "srv02", "无纺布墙纸铺贴", "14", "5");
		String cart = "spct_byKHSID" + user.get("sid");
		// 5 × 14 gives the total 70.0 sent with the line, which the server accepts.
		OrderActivity order = order((String) Wire.list(cart).get(0).get("id"), "5", "70.0");
		assertEquals(1, ((LinearListView) order.findViewById(R.id.content_view)).getChildCount());
		pickAddress(order);
		assertEquals("广东省深圳市南山区科技园1号", ((TextView) order.findViewById(R.id.tv_address)).getText().toString());
		pickTime(order, 2);
		Intent pay = pay(order, R.id.rl_zhifubao, PayFragmentActivity.class, "支付未完成，订单未支付");
		Store.Order placed = store.orders((String) user.get("sid")).get(0);
		// The pay screen gets the placed order's odid and the price as the string 70.0.
		assertEquals(placed.odid + " 70.0", pay.getStringExtra("odid") + " " + pay.getStringExtra("price"));
		// The cart row is removed once the order is placed, before any pay result returns.
		TestSupport.waitUntil(() -> Wire.list(cart).isEmpty());
		// RESULT_CANCELED from the pay screen closes the order screen, and the stored order keeps
		// status 1.
		shadowOf(order).receiveResult(pay, Activity.RESULT_CANCELED, null);
		assertTrue(order.isFinishing());
		assertEquals(1, store.order(placed.sid).status);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fresh MainActivity after an unpaid order opens on the tab titled 订单.
		TestSupport.waitUntil(() -> "订单".equals(((TextView) main.findViewById(R.id.tv_title)).getText().toString()));
	}

	@Test
	public void noAddressNoTimePastTimeRefusedThenWeChat() {
		OrderActivity order = order(null, "2", "50.0");
		order.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择一个收货地址", ShadowToast.getTextOfLatestToast());
		pickAddress(order);
		order.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
		// A time one day back at 09:30 is refused with a toast, and the time label keeps its
		// prompt.
		pickTime(order, -1);
		assertEquals("预约时间应在当前日期之后", ShadowToast.getTextOfLatestToast());
		assertEquals("请选择预约时间", ((TextView) order.findViewById(R.id.tv_datetime)).getText().toString());

		pickTime(order, 1);
		// One day ahead is accepted, and WeChat pay without the client ends unpaid with its own
		// toast.
		pay(order, R.id.rl_weixin, WXPayEntryActivity.class, "您还未安装微信客户端，订单未支付");
	}

	@Test
	public void refusedCartOrderKeepsTheCart() {
		Wire.addToCart(user, "srv02", "无纺布墙纸铺贴", "14", "5");
		String cart = "spct_byKHSID" + user.get("sid");
		OrderActivity order = order((String) Wire.list(cart).get(0).get("id"), "5", "60.0"); // a total the server no longer agrees with
		pickAddress(order);
		pickTime(order, 2);
		order.findViewById(R.id.rl_zhifubao).performClick();
		order.findViewById(R.id.btn_submit).performClick();
		// The server refuses because 60.0 differs from 5 × 14 = 70.0, so the price-changed toast
		// appears and the cart row stays.
		TestSupport.waitUntil(() -> "价格已变动，请重新下单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Wire.list(cart).size());
	}
}
