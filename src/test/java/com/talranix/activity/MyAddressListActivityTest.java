/*
 * Tests the customer's address list and its editor, with a customer logged in by setUp. The main
 * test goes from MainActivity's Mine tab to MyAddressListActivity, adds an address, edits it by
 * tapping the row, then deletes it with a long press. Each step is checked against both the list
 * adapter and the backend list named useraddr_byKHID plus the user's sid. The helpers type into
 * the editor, answer the region picker with a fixed district, save and pass the editor's result
 * code back to the list, and read text from the adapter's first row.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** The customer's addresses from Mine — list, add, edit by a tap, delete by a long press. */
@RunWith(RobolectricTestRunner.class)
public class MyAddressListActivityTest {
	/**
	 * The logged-in customer's map; its sid names the backend address list the tests inspect.
	 */
	private Map<String, Object> user;

	@Before
	public void setUp() {
		TestSupport.backend();
		user = TestSupport.login("13800000051", "123456", "用户");
	}

	private static void type(AddMyAddressActivity add, int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	/** tv_city opens the region picker (CityListActivity → …), which answers 3001 with the district. */
	private static void pickArea(AddMyAddressActivity add) {
		add.findViewById(R.id.tv_city).performClick();
		IntentForResult city = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(CityListActivity.class.getName(), city.intent.getComponent().getClassName());
		// The picker is never built; its answer goes straight to the editor with result code 3001,
		// the name 广东省深圳市南山区 and areaSid 440305.
		shadowOf(add).receiveResult(city.intent, 3001, new Intent().putExtra("addressName", "广东省深圳市南山区").putExtra("areaSid", "440305"));
	}

	/** Saves the form and hands the editor's answer back to the list. */
	private static void save(MyAddressListActivity list, IntentForResult edit, AddMyAddressActivity add) {
		add.findViewById(R.id.rl_add).performClick();
		// The editor finishes itself once the server accepts the save, so its result code is read
		// only after it is finishing.
		TestSupport.waitUntil(add::isFinishing);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// Only the editor's result code goes back to the list; no data intent is passed.
		shadowOf(list).receiveResult(edit.intent, shadowOf(add).getResultCode(), null);
	}

	private static void refused(View save, String toast) {
		save.performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static String row(ListView lv, int id) {
		// A fresh view is built from the adapter for row 0 each time, so this reads the adapter's
		// data rather than what is laid out on screen.
		return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void mineListAddEditDelete() {
		MainActivity main = Wire.main();
		Wire.tab(main, R.id.rl_yonghu).findViewById(R.id.rl_city).performClick();
		MyAddressListActivity list = Robolectric.buildActivity(MyAddressListActivity.class, Wire.next(main, MyAddressListActivity.class)).setup().get();
		// The empty list ends its first load with 没有更多数据了, so waiting for that toast makes sure
		// loading is done before adding.
		TestSupport.waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));

		list.findViewById(R.id.rl_add).performClick();
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		AddMyAddressActivity add = Robolectric.buildActivity(AddMyAddressActivity.class, edit.intent).setup().get();
		type(add, R.id.et_name, "张三");
		type(add, R.id.et_phone, "13900000000");
		pickArea(add);
		type(add, R.id.et_address, "科技园1号");
		save(list, edit, add);
		ListView lv = (ListView) list.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		// The row joins the picked region name and the street with nothing between them.
		assertEquals("广东省深圳市南山区科技园1号", row(lv, R.id.tv_address));

		lv.getAdapter().getView(0, null, lv).findViewById(R.id.rl_feedback).performClick();
		edit = shadowOf(list).getNextStartedActivityForResult();
		add = Robolectric.buildActivity(AddMyAddressActivity.class, edit.intent).setup().get();
		// Editing opens with the saved district shown as 深圳市南山区, without the province.
		assertEquals("深圳市南山区", ((TextView) add.findViewById(R.id.tv_city)).getText().toString());
		type(add, R.id.et_name, "李四");
		save(list, edit, add);
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 1 && "李四".equals(row(lv, R.id.tv_username)));
		// The edit replaced the one address on the backend instead of adding a second.
		assertEquals(1, Wire.list("useraddr_byKHID" + user.get("sid")).size());

		shadowOf(lv).populateItems(); // the long press needs the row inside the list
		lv.getChildAt(0).performLongClick();
		// Confirming the dialog deletes the row, and idling the looper runs the posted work before
		// waiting for the list to reload empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(Wire.list("useraddr_byKHID" + user.get("sid")).isEmpty());
	}

	@Test
	public void emptyFieldsRefused() {
		AddMyAddressActivity add = Robolectric.buildActivity(AddMyAddressActivity.class).setup().get();
		View save = add.findViewById(R.id.rl_add);
		// Saving is refused field by field in the order name, phone, region, street; each toast
		// names the first field still missing.
		refused(save, "请填写姓名");
		type(add, R.id.et_name, "张三");
		refused(save, "请填写手机号");
		type(add, R.id.et_phone, "13900000000");
		refused(save, "请选择区域");
		pickArea(add);
		refused(save, "请填写详细地址");
		// No refusal finished the screen, and none reached the backend.
		assertTrue(!add.isFinishing() && Wire.list("useraddr_byKHID" + user.get("sid")).isEmpty());
	}

	@Test
	public void longPressWhilePickingOnlyAsksToDelete() {
		Wire.addAddress(user, "张三", "440305", "科技园1号");
		// type xiadan opens the list in the same picking mode OrderActivity uses.
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), MyAddressListActivity.class).putExtra("type", "xiadan");
		MyAddressListActivity list = Robolectric.buildActivity(MyAddressListActivity.class, pick).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.content_view);
		TestSupport.waitUntil(() -> lv.getAdapter() != null);
		shadowOf(lv).populateItems();
		View row = lv.getChildAt(0);
		// The long press is made by hand: a down, a second of idling, then an up at the same
		// point. In picking mode it must only ask to delete, and a finishing list would mean the
		// row was picked instead.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("确定要删除该地址吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(list.isFinishing());
	}
}
