/*
 * Drives the booking screen under Robolectric against the test backend, with the minimum order
 * price fixed at 50 in setUp. A test reaches the screen in one of two ways: through a home-list
 * row after logging in, or directly, with a catalogue record passed as the intent extra. It then
 * picks a spec from a dialog, types a quantity, checks the computed total and follows the intent
 * that submit or cart starts. Each test asserts on toasts, text views and started intents rather
 * than on the screen's fields.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/** Book a service from a home row, and put it in the cart. */
@RunWith(RobolectricTestRunner.class)
public class YuyueActivityTest {

	@Before
	public void setUp() {
		TestSupport.backend();
		// The totals below depend on this floor: any total under 50 is shown and sent as 50.0.
		MyApplication.ORDMINPRICE = "50";
	}

	/** The booking screen for the n-th service of the catalogue (0: 纯纸墙纸铺贴 with specs 12/15, 1: 无纺布 14). */
	private static YuyueActivity booking(int n) {
		// Index n picks from the list Wire.list gives for that key, and the record travels as the
		// "serviceObj" extra.
		Intent intent = new Intent(MyApplication.context, YuyueActivity.class)
				.putExtra("serviceObj", (Serializable) Wire.list("comm_byServiceSid_byCltSid").get(n));
		// setup() runs create, start and resume, so the views exist before the test clicks them.
		return Robolectric.buildActivity(YuyueActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void spec(YuyueActivity yuyue, int which) {
		// Tapping the wall-type row opens an alert dialog listing the specs; clicking item `which`
		// selects that spec and sets its unit price.
		yuyue.findViewById(R.id.ll_wall_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void homeRowBooksWithSpecAfterLogin() {
		MainActivity main = Wire.main();
		ListView list = (ListView) main.findViewById(R.id.content_view);
		// The count must exceed 1 because position 0 is the banner header, not a service.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// row 0 is the banner header, row 1 the first service
		list.getAdapter().getView(1, null, list).findViewById(R.id.ll_show).performClick();
		// A guest's tap is refused with the log-in toast and books nothing.
		assertEquals("亲，请先登录~", ShadowToast.getTextOfLatestToast());
		Wire.next(main, LoginActivity.class);
		TestSupport.login("13800000011", "123456", "用户");
		list.getAdapter().getView(1, null, list).findViewById(R.id.ll_show).performClick();

		// The intent the accepted tap started is built into a real booking screen, which loads its
		// protocol text asynchronously, so the test waits for that before picking a spec.
		YuyueActivity yuyue = Robolectric.buildActivity(YuyueActivity.class, Wire.next(main, YuyueActivity.class)).setup().get();
		TestSupport.waitUntil(() -> text(yuyue, R.id.tv_user_protocol).contains("请提前一天预约"));
		spec(yuyue, 1);
		// Spec 1 of service 0 has unit price 15.
		assertEquals("15", text(yuyue, R.id.tv_price));
		((EditText) yuyue.findViewById(R.id.et_area)).setText("4");
		// 15 × 4 = 60, above the floor of 50, so the total is kept as 60.0.
		assertEquals("60.0", text(yuyue, R.id.tv_all_price));
		yuyue.findViewById(R.id.btn_submit).performClick();

		Intent order = Wire.next(yuyue, OrderActivity.class);
		assertEquals("60.0", order.getSerializableExtra("all_price"));
		Map<String, Object> line = ((ArrayList<Map<String, Object>>) order.getSerializableExtra("postMapList")).get(0);
		// The four fields of the single line are joined into one string so a single assertion
		// checks them all.
		assertEquals("纯纸墙纸铺贴 15 4 srv01", line.get("sevname") + " " + line.get("servprice") + " " + line.get("servnum") + " " + line.get("sid"));
	}

	@Test
	public void emptyQuantityOrNoSpecRefusedAndTotalRaisedToMinimum() {
		TestSupport.login("13800000012", "123456", "用户");
		YuyueActivity yuyue = booking(0);
		// The quantity is checked before the spec, so an empty quantity is reported first.
		yuyue.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写数量", ShadowToast.getTextOfLatestToast());
		((EditText) yuyue.findViewById(R.id.et_area)).setText("3");
		yuyue.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择墙纸规格", ShadowToast.getTextOfLatestToast());
		// Neither refusal started the order screen.
		assertNull(shadowOf(yuyue).getNextStartedActivity());
		// Spec 0 is priced 12.
		spec(yuyue, 0); // 12 × 3 = 36, below the minimum price 50
		assertEquals("50.0", text(yuyue, R.id.tv_all_price));
		yuyue.findViewById(R.id.btn_submit).performClick();
		// The raised total, not 36, is what reaches the order screen.
		assertEquals("50.0", shadowOf(yuyue).getNextStartedActivity().getSerializableExtra("all_price"));
	}

	@Test
	public void addToCartThenOpenCart() {
		TestSupport.login("13800000013", "123456", "用户");
		YuyueActivity yuyue = booking(1);
		((EditText) yuyue.findViewById(R.id.et_area)).setText("2");
		yuyue.findViewById(R.id.btn_shop).performClick();
		// Adding to the cart is a backend request, so the test waits for its success toast.
		TestSupport.waitUntil(() -> "加入购物车成功~".equals(ShadowToast.getTextOfLatestToast()));
		yuyue.findViewById(R.id.rl_add_shop).performClick();

		// The cart loads its list asynchronously; the adapter appears only after the reply.
		ShoppingActivity cart = Robolectric.buildActivity(ShoppingActivity.class, Wire.next(yuyue, ShoppingActivity.class)).setup().get();
		ListView list = (ListView) cart.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The quantity 2 is shown with the unit 平方.
		assertEquals("2平方", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_number)).getText().toString());
	}
}
