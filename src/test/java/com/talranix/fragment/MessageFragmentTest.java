/*
 * Tests a 师傅's message tab on the main screen, using MainTabsBase to place customer orders through
 * the real order screen and to assign them in the store. Each assignment gives the 师傅 an order
 * message, and approving the 师傅 gives a system message. The tab refreshes by a 3 s poll on the
 * main looper, so tests advance the paused looper clock and then wait for the backend reply that
 * the poll's request brings. Tapping a message opens an overlay on the shown tab, and the order
 * overlay's accept and reject buttons change the order's status in the store.
 */
package com.talranix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.activity.MainActivity;
import com.talranix.activity.ServiceActivity;
import com.talranix.application.MyApplication;
import com.talranix.backend.Backend;
import com.talranix.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** A 师傅's messages: order and system tabs polled every 3 s, read marking, the order overlay, the first-log-in rules. */
public class MessageFragmentTest extends MainTabsBase {

	/** The customer places n orders, the 师傅 logs in and is assigned the first ones, then opens the main screen (Message tab). */
	private List<String> openMessages(int orders, int assigned) {
		// The customer places the orders first; only then does the 师傅 log in, so the main screen
		// below is the 师傅's.
		List<String> sids = place(orders);
		TestSupport.login(WORKER, "123456", "师傅");
		assign(sids.subList(0, assigned).toArray(new String[0]));
		MyApplication.ISORDER = false; // set by the customer's order screen
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// One message row appears per assigned order.
		TestSupport.waitUntil(() -> count() == assigned);
		return sids;
	}

	/** Lets the looper clock run; the poll's reply is then awaited by the caller. */
	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View row(String rechsid) {
		return row("rechsid", rechsid);
	}

	private View overlay(int id) {
		return shown().findViewById(id);
	}

	@Test
	public void workerSeesOrderAndSystemMessagesRefreshedEvery3s() {
		List<String> sids = openMessages(2, 1);
		assertEquals("订单消息", text(row(sids.get(0)), R.id.tv_name));
		assign(sids.get(1));
		advance(2500);
		// 2.5 s after the screen opened, no poll has run yet, so the second assignment is not
		// shown.
		assertEquals(1, count()); // no poll before 3 s
		advance(500);
		// The extra 500 ms reaches 3 s; that poll fetches the second order's message.
		TestSupport.waitUntil(() -> count() == 2);
		// the system tab shows the approval at the next poll
		click(shown(), R.id.ll_2);
		// The system tab's list is filled by the next poll, so the clock is advanced another 3 s.
		advance(3000);
		// The single system message, with type "1", comes from the approval done in assign().
		TestSupport.waitUntil(() -> count() == 1 && at("type", "1") == 0);
		View system = row("type", "1");
		assertEquals("系统消息", text(system, R.id.tv_name));
		click(system, R.id.ll_show);
		assertEquals(View.VISIBLE, overlay(R.id.rl_dialog).getVisibility());
		// A system message opens the overlay with its message panel and keeps the order panel
		// hidden.
		assertEquals(View.GONE, overlay(R.id.ll_order_dialog).getVisibility());
		assertEquals("您的师傅资料已通过审核，可以接单了", text(overlay(R.id.ll_message_dialog), R.id.tv_message_content));
	}

	@Test
	public void orderMessageOpensTheOrderToAcceptOrReject() {
		List<String> sids = openMessages(2, 2);
		String taken = sids.get(0), refused = sids.get(1);
		click(row(taken), R.id.ll_show);
		TestSupport.waitUntil(() -> overlay(R.id.rl_dialog).getVisibility() == View.VISIBLE);
		ViewGroup order = (ViewGroup) overlay(R.id.ll_order_dialog);
		assertEquals(View.VISIBLE, order.getVisibility());
		assertEquals(CUSTOMER + "|广东省深圳市南山区科技园1号", text(order, R.id.tv_order_user_name, R.id.tv_address));
		// 14 × 5 = 70, shown with one decimal.
		assertEquals("70.0", text(order.getChildAt(3), R.id.tv_all_price)); // the lines before have their own
		View line = ((ViewGroup) overlay(R.id.ll_order)).getChildAt(0);
		assertEquals("无纺布墙纸铺贴|14.0￥ * 5平方", text(line, R.id.tv_title, R.id.tv_price));
		click(overlay(R.id.rl_dialog), R.id.iv_submit);
		TestSupport.waitUntil(() -> "接单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, overlay(R.id.rl_dialog).getVisibility());
		// Accepting sets status 5 in the store and closes the overlay.
		assertEquals(5, store.order(taken).status);
		click(row(refused), R.id.ll_show);
		TestSupport.waitUntil(() -> overlay(R.id.rl_dialog).getVisibility() == View.VISIBLE);
		click(overlay(R.id.rl_dialog), R.id.iv_exit);
		TestSupport.waitUntil(() -> "已拒绝接单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, store.order(refused).status);
		// Rejecting sets status 3 and clears the order's worker to an empty string.
		assertEquals("", store.order(refused).worker);
	}

	@Test
	public void aTappedMessageIsMarkedRead() {
		String sid = openMessages(1, 1).get(0);
		// iv_new marks an unread message.
		assertEquals(View.VISIBLE, row(sid).findViewById(R.id.iv_new).getVisibility());
		click(row(sid), R.id.ll_show);
		Store.Msg msg = store.messages(store.userByMobile(WORKER).sid).get(0);
		// The tap sends the mark-read request on a background thread, so the test waits for the
		// store to change.
		TestSupport.waitUntil(() -> msg.read);
		advance(3000);
		// The row loses its mark only once the next poll has refreshed the list.
		TestSupport.waitUntil(() -> row(sid).findViewById(R.id.iv_new).getVisibility() == View.GONE);
	}

	@Test
	public void firstLogInShowsTheRules() {
		TestSupport.login(WORKER, "123456", "师傅");
		// With this flag set, the main screen shows the first-log-in rules overlay.
		MyApplication.isShowDilog = true;
		main = Robolectric.buildActivity(MainActivity.class).setup();
		View first = overlay(R.id.rl_dialog_first);
		assertEquals(View.VISIBLE, first.getVisibility());
		click(first, R.id.btn_shiyong);
		Intent rules = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("shiyong", rules.getSerializableExtra("titlename"));
		ServiceActivity page = Robolectric.buildActivity(ServiceActivity.class, rules).setup().get();
		assertEquals("师傅规则", text(page.getWindow().getDecorView(), R.id.tv_title));
		// The page's web view loaded a backend URL; fetching that URL checks the rules text it
		// serves.
		String rulesPage = new String(TestSupport.fetch(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl()), StandardCharsets.UTF_8);
		assertTrue(rulesPage.contains("接单后请按时上门"));
		click(first, R.id.btn_weigui);
		rules = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("weigui", rules.getSerializableExtra("titlename"));
		ServiceActivity page2 = Robolectric.buildActivity(ServiceActivity.class, rules).setup().get();
		// The violation rules are loaded into a text view asynchronously, so the test waits for
		// them.
		TestSupport.waitUntil(() -> text(page2.getWindow().getDecorView(), R.id.tv_user_protocol).contains("违反平台规则的师傅将被暂停接单"));
		// offline, the page shows the copy it kept, with no error
		Backend.stop();
		ShadowToast.reset();
		ServiceActivity page3 = Robolectric.buildActivity(ServiceActivity.class, rules).setup().get();
		assertTrue(text(page3.getWindow().getDecorView(), R.id.tv_user_protocol).contains("违反平台规则的师傅将被暂停接单"));
		// Waits for the page's background fetch to end, so that a failure toast, if any, would
		// already have been shown before the check below.
		TestSupport.waitUntil(() -> !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("GetStringDataThread")));
		assertNull(ShadowToast.getLatestToast());
		// Restarted so the remaining steps and later tests have a backend.
		Backend.start();
		click(first, R.id.iv_cha_first);
		assertEquals(View.GONE, first.getVisibility());
	}
}
