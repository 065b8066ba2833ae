/*
 * Exercises MainActivity for a guest: the tabs that need an account, the home title bar, the
 * double back press that exits, and the content button that opens the service agreement. setUp
 * prepares the backend, calls CrashHandler.finish(), and stores an area map titled 深圳市 in the
 * USER/user area cache. Only then does it build MainActivity, so the home bar can show that city.
 * The visibility helper reads one view's visibility from the built screen.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** The tab bar for a guest, the home title bar, leaving with back twice, the service agreement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.backend();
		CrashHandler.finish();
		Application app = RuntimeEnvironment.getApplication();
		HashMap<String, Object> area = new HashMap<String, Object>();
		area.put("title", "深圳市");
		// The area is saved before MainActivity is built, so the city shown in the home bar can
		// come from it.
		SaveListObject.getInstance().saveObject(MyUtils.getInstance().getCache(app, "USER/user", "area", true), area);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	@Test
	public void guestTabsNeedLoginAndHomeShowsItsTitleBar() {
		// The home tab's text colour is read first, so each refused tab can be checked for leaving
		// the selected tab unchanged.
		int home = ((TextView) main.findViewById(R.id.tv_home)).getCurrentTextColor();
		for (int tab : new int[] {R.id.rl_message, R.id.rl_order, R.id.rl_shop}) {
			main.findViewById(tab).performClick();
			// Each of these guarded tabs, tapped by a guest, starts LoginActivity for a result
			// with request code 4000 and shows a login-first toast. Home stays selected with its
			// city bar visible.
			IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			assertEquals(4000, login.requestCode);
			assertEquals("亲，请先登录~", ShadowToast.getTextOfLatestToast());
			assertEquals(home, ((TextView) main.findViewById(R.id.tv_home)).getCurrentTextColor());
			assertEquals(View.VISIBLE, visibility(R.id.ll_city));
		}
		// another tab's title bar, then home's again: logo, city and the content button
		main.findViewById(R.id.rl_yonghu).performClick();
		// Unlike the three guarded tabs, rl_yonghu opens for a guest, and its title bar hides the
		// city.
		assertEquals(View.GONE, visibility(R.id.ll_city));
		main.findViewById(R.id.rl_home).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.iv_main_title));
		assertEquals(View.VISIBLE, visibility(R.id.ll_city));
		assertEquals(View.VISIBLE, visibility(R.id.ll_content));
		assertEquals("深圳市", ((TextView) main.findViewById(R.id.tv_address)).getText().toString());
	}

	@Test
	public void backTwiceLeavesTheApp() {
		// The first back press only shows a warning toast and keeps the screen. The second one,
		// sent right after, finishes it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void contentButtonOpensTheServiceAgreement() {
		main.findViewById(R.id.ll_content).performClick();
		// The agreement screen is built from the intent the content button started.
		ServiceActivity page = Robolectric.buildActivity(ServiceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.scrollView1).getVisibility());
		// The last URL the WebView loaded is fetched through TestSupport.fetch and decoded as
		// UTF-8 so the agreement text can be searched; the page shows the WebView and hides the
		// scroll view.
		String html = new String(TestSupport.fetch(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
		assertTrue(html.contains("师傅须通过平台审核后方可接单"));
	}
}
