/*
 * Tests the start from the launcher through the manifest's launcher activity, where the splash
 * screen loads settings from the backend and then, after a 3 s delay, opens the next screen. setUp
 * finishes screens left open and clears the static settings on MyApplication, so a test can show
 * that a launch reloaded them. launch is a public static helper that steps the main looper around
 * the delay. The tests cover the first run to GuideActivity, a later run to MainActivity,
 * MyService starting only for a logged-in user, and the splash staying put when the backend is
 * down.
 */
package com.talranix.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.backend.Backend;
import com.talranix.service.MyService;
import com.talranix.utils.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** The start from the launcher icon; the first-run and later-run branches; the backend down. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.backend();
		CrashHandler.finish(); // screens left open by earlier tests
		// Cleared so the assertions after a launch prove these values were loaded by that launch.
		MyApplication.imgList = new ArrayList<>();
		MyApplication.ORDMINPRICE = null;
		MyApplication.PHONESTR = null;
		MyApplication.walltypeObj = null;
		app = RuntimeEnvironment.getApplication();
	}

	/** Launches the manifest's launcher activity, as the home screen does, and returns the screen it opens after the splash. */
	public static Intent launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager, so the test follows whatever the manifest
		// declares as the launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.talranix.Wallpaper");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(cls, launcher).setup();
		// the update check ends the chain by queueing the 3 s delay
		TestSupport.waitUntil(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
		// The looper is stepped 2900 ms and then 100 ms, bracketing the delay: nothing is started
		// at 2.9 s, and the splash has finished at 3.0 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull("no screen before the delay", shadowOf(app).getNextStartedActivity());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.get().isFinishing());
		// The next screen is read from the application's shadow.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherStartLoadsSettingsAndOpensTheNextScreen() throws Exception {
		Intent next = launch();
		System.out.println("Start reached: " + next.getComponent().getClassName());
		// These values are those the test backend serves; they were all cleared in setUp.
		assertEquals(3, MyApplication.imgList.size());
		assertEquals("50", MyApplication.ORDMINPRICE);
		assertEquals("400-800-1234", MyApplication.PHONESTR);
		assertEquals(2, MyApplication.walltypeObj.size());
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertNull("a guest gets no service", shadowOf(app).getNextStartedService());
	}

	@Test
	public void guideRunsOnceThenTheStartGoesHome() throws Exception {
		Intent guide = launch();
		Activity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The third page, index 2, holds the start button.
		pager.setCurrentItem(2, false);
		shadowOf(getMainLooper()).idle();
		pager.findViewById(R.id.iv_start_weibo).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Screens are closed so the second launch starts from the splash alone; having seen the
		// guide, it now goes to MainActivity.
		CrashHandler.finish();
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void loggedInUserGetsTheService() throws Exception {
		// A login before launching is what makes the start bring up MyService.
		TestSupport.login("13800000001", "123456", "用户");
		launch();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void backendDownToastsAndStaysOnTheSplash() throws Exception {
		Backend.stop();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.talranix.Wallpaper");
		// The splash class is named directly here, with the same launcher intent.
		Activity splash = Robolectric.buildActivity(FirstActivity.class, launcher).setup().get();
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络异常，获取广告图片失败!", ShadowToast.getTextOfLatestToast());
		// Well past the 3 s delay, still no screen has been started.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}
}
