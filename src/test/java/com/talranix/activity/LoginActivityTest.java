/*
 * Checks the phone-and-password login screen against the test backend. It also covers where
 * MainActivity lands after a worker or a customer logs in, and the WeChat and QQ entry screens
 * when neither client is present. The static login helper is shared with other tests: it fills
 * both fields, taps the remember box when asked, clears the toast record, clicks login and waits
 * for a toast. Each call therefore returns only after the screen has answered. setUp keeps the
 * application object so tests can read the current user and the kept login map.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.Wallpaper.qqapi.QQEntryActivity;
import com.talranix.Wallpaper.wxapi.WXEntryActivity;
import com.talranix.application.MyApplication;
import com.talranix.service.MyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Log in with phone and password, and the WeChat / QQ buttons. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private MyApplication app;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		TestSupport.backend();
	}

	/** Types the name and password, ticks or unticks 记住密码, taps 登录 and waits for the answer. */
	static LoginActivity login(ActivityController<LoginActivity> c, String name, String pwd, boolean remember) {
		LoginActivity a = c.get();
		((EditText) a.findViewById(R.id.et_login_name)).setText(name);
		((EditText) a.findViewById(R.id.et_login_pwd)).setText(pwd);
		// The box is tapped only when remember is false, so the helper counts on the box starting
		// ticked; a second call with false on the same screen would tick it again.
		if (!remember)
			a.findViewById(R.id.ischecked).performClick();
		// Cleared before the click so the wait below ends on this attempt's toast rather than one
		// left by an earlier call on the same controller.
		ShadowToast.reset();
		a.findViewById(R.id.btn_login).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
		return a;
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() {
		TestSupport.backend().addUser("13800000001", "secret1", "用户");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		// Validation goes name first: an empty name is refused even with a password typed, then a
		// filled name with an empty password is refused.
		login(c, "", "x", true);
		assertEquals("请输入登录账号", ShadowToast.getTextOfLatestToast());
		login(c, "13800000001", "", true);
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
		LoginActivity a = login(c, "13800000001", "wrong1", true);
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong password logs nobody in and leaves the screen open for another try.
		assertNull(app.getCurrentUser());
		assertTrue(!a.isFinishing());
	}

	@Test
	public void workerLogsInAndMainOpensOnMessages() {
		TestSupport.backend().addUser("13800000002", "secret2", "师傅");
		// MainActivity is built before the login and is never rebuilt, so its later pause and
		// resume show how it reacts to the new user.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = login(c, "13800000002", "secret2", true);

		assertEquals("登录成功~", ShadowToast.getTextOfLatestToast());
		// A successful login sets result code 401 and finishes the screen. For this worker the
		// typed password is also kept, and MyService is started on the application.
		assertEquals(401, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertEquals("师傅", app.getCurrentUser().get("rolename"));
		assertEquals("secret2", app.getUserMap().get("userPWD"));
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Pausing and resuming lets MainActivity take in the new user; for role 师傅 the message tab
		// shows and the home tab is hidden.
		main.pause().resume();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.rl_message).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.rl_home).getVisibility());

		// the next visit fills in what was kept
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).create().get();
		// Only create() runs here, and that is enough for the new screen to fill in the kept name
		// and password.
		assertEquals("13800000002", ((EditText) next.findViewById(R.id.et_login_name)).getText().toString());
		assertEquals("secret2", ((EditText) next.findViewById(R.id.et_login_pwd)).getText().toString());
	}

	@Test
	public void customerWithoutRememberKeepsAnEmptyPasswordAndMainOpensOnHome() {
		TestSupport.backend().addUser("13800000003", "secret3", "用户");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With remember false the box is tapped off. The name is still kept, but the password is
		// saved as an empty string. A customer (用户) lands with home shown and messages hidden.
		login(Robolectric.buildActivity(LoginActivity.class).setup(), "13800000003", "secret3", false);

		assertEquals("登录成功~", ShadowToast.getTextOfLatestToast());
		assertEquals("13800000003", app.getUserMap().get("userName"));
		assertEquals("", app.getUserMap().get("userPWD"));
		main.pause().resume();
		assertEquals(View.GONE, main.get().findViewById(R.id.rl_message).getVisibility());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.rl_home).getVisibility());

		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertEquals("", ((EditText) next.findViewById(R.id.et_login_pwd)).getText().toString());
	}

	@Test
	public void weChatAndQqEndOnNotInstalledAndNobodyIsLoggedIn() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity a = c.get();
		// The three arrays are read by the same index: for each i they give the button, the entry
		// screen it opens and the toast that entry shows when its client is missing.
		String[] toasts = { "您还未安装微信客户端", "您还未安装QQ客户端" };
		int[] buttons = { R.id.iv_wxlogin, R.id.iv_qqlogin };
		Class<?>[] entries = { WXEntryActivity.class, QQEntryActivity.class };
		for (int i = 0; i < 2; i++) {
			a.findViewById(buttons[i]).performClick();
			// Idling the main looper for a second lets work posted by the click run before the
			// started activity is read.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent in = shadowOf(a).getNextStartedActivity();
			assertEquals(entries[i].getName(), in.getComponent().getClassName());
			// Each entry screen must get an int extra ID of 1; getIntExtra falls back to 0, so an
			// absent extra fails here.
			assertEquals(1, in.getIntExtra("ID", 0));

			// asSubclass narrows Class<?> to an Activity class so buildActivity accepts it; the
			// built entry screen shows its toast and finishes itself.
			android.app.Activity entry = Robolectric.buildActivity(entries[i].asSubclass(android.app.Activity.class), in).setup().get();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(entry.isFinishing());
			// After the entry screen closes, the login screen must survive a pause and resume and
			// stay open for the next pass.
			c.pause().resume();
			assertTrue(!a.isFinishing());
		}
		// Neither third-party route leaves a user logged in.
		assertNull(app.getCurrentUser());
	}
}
