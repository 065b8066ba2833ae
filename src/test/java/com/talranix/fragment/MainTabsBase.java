package com.talranix.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.activity.MainActivity;
import com.talranix.activity.OrderActivity;
import com.talranix.backend.Store;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared by the order and message tests: the main screen, orders placed through the real order screen, the steps after payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp") // a phone's height: a whole order row fits in the list
public abstract class MainTabsBase {
	static final String CUSTOMER = "13800000001", WORKER = "13900000001";
	Store store;
	ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		store = TestSupport.backend();
	}

	@After
	public void tearDown() {
		settle();
		// destroying the screen also stops the messages' 3 s polling
		if (main != null)
			main.destroy();
	}

	/** The customer (logged in on first use) places n orders of 5 平方 无纺布墙纸铺贴, Alipay; their sids oldest first. */
	List<String> place(int n) {
		if (store.userByMobile(CUSTOMER) == null)
			TestSupport.login(CUSTOMER, "123456", "用户");
		ArrayList<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		lines.add(new HashMap<String, Object>(Map.of("sid", "srv02", "sevname", "无纺布墙纸铺贴", "servprice", "14", "servnum", "5",
			"servcmp", "平方", "beizhu", "客厅")));
		Intent in = new Intent().putExtra("postMapList", lines).putExtra("all_price", "70");
		ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, in).setup();
		OrderActivity a = c.get();
		while (shadowOf(a).getNextStartedActivity() != null)
			; // the list is shared by all screens: drop what others started
		a.findViewById(R.id.rl_feedback).performClick();
		Intent address = new Intent().putExtra("contact", "张三").putExtra("tel", "13800000009")
			.putExtra("address", "科技园1号").putExtra("area", "440305").putExtra("city", "广东省深圳市南山区");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 3001, address);
		a.findViewById(R.id.ll_datetime).performClick();
		confirm();
		a.findViewById(R.id.rl_zhifubao).performClick();
		Intent[] pay = new Intent[1];
		for (int i = 0; i < n; i++) {
			a.findViewById(R.id.btn_submit).performClick();
			TestSupport.waitUntil(() -> (pay[0] = shadowOf(a).getNextStartedActivity()) != null);
		}
		// the pay screen answers unpaid; its result ends the order screen (ISORDER)
		shadowOf(a).receiveResult(pay[0], Activity.RESULT_CANCELED, null);
		settle();
		c.destroy();
		List<String> sids = new ArrayList<String>();
		for (Store.Order o : store.orders(store.userByMobile(CUSTOMER).sid))
			sids.add(0, o.sid);
		return sids;
	}

	/** Pays the orders and assigns them to the approved 师傅 (added unless logged in), who gets an order message each. */
	void assign(String... sids) {
		Store.User w = store.userByMobile(WORKER);
		String worker = (w != null ? w : store.addUser(WORKER, "123456", "师傅")).sid;
		if (w == null || w.worker == null)
			store.approveWorker(worker);
		for (String sid : sids) {
			store.markPaid(sid);
			store.confirm(sid);
			store.assignWorker(sid, worker);
		}
	}

	/** The root of the tab the main screen shows (the others are hidden). */
	View shown() {
		ViewGroup tabs = (ViewGroup) main.get().findViewById(R.id.framelayout0);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE)
				return tabs.getChildAt(i);
		return null;
	}

	ListView list() {
		return (ListView) shown().findViewById(R.id.content_view);
	}

	int count() {
		return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
	}

	/** The position of the list's first record whose key has the value, or -1. */
	int at(String key, String value) {
		for (int i = 0; i < count(); i++)
			if (value.equals(((Map<?, ?>) list().getAdapter().getItem(i)).get(key)))
				return i;
		return -1;
	}

	/** The row view the list's adapter makes for that record. */
	View row(String key, String value) {
		return list().getAdapter().getView(at(key, value), null, list());
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The texts of those views, joined by "|". */
	static String text(View v, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
		return b.toString();
	}

	/** Taps the positive button of the newest dialog. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the app's requests have ended and their replies are handled, so none reaches a closed screen. */
	static void settle() {
		for (int i = 0; i < 2; i++)
			TestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof GetDataThread || t instanceof PostDataThread));
	}
}
