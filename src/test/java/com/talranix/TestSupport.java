package com.talranix;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.backend.Backend;
import com.talranix.backend.Store;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the job tests: a fresh stand-in backend, waiting on the app's worker threads, a logged-in user. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stand-in backend with fresh state and clears the app's cross-screen flags. */
	public static Store backend() {
		dropStaleReplies();
		Backend.start();
		MyApplication.isLogin = false;
		MyApplication.isExit = false;
		MyApplication.ISORDER = false;
		MyApplication.isShowDilog = false;
		return Backend.reset();
	}

	/**
	 * Lets the requests an earlier test left in flight (such as the messages tab's polling) end, and runs their replies
	 * now, so that none reaches a closed screen during this test; what those replies started or showed is forgotten.
	 */
	private static void dropStaleReplies() {
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith("com.talranix.")))
			sleep();
		for (int i = 0; i < 10; i++)
			try {
				ShadowLooper.idleMainLooper();
				break;
			} catch (RuntimeException e) {
				// a reply to a destroyed screen
			}
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ShadowToast.reset();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds (the app's threads answer through it), at most 15 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			sleep();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Registers a user in the backend with role ("", "用户" or "师傅"), logs in through ClientLogin and keeps the session as LoginActivity does. */
	public static Map<String, Object> login(String mobile, String password, String role) {
		Backend.store().addUser(mobile, password, role);
		final Object[] reply = new Object[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.obj == null ? "" : msg.obj;
			}
		};
		Map<String, String> form = new HashMap<String, String>();
		form.put("data", "{\"uid\":\"" + mobile + "\",\"pwd\":\"" + password + "\",\"dwc\":\"test\"}");
		new PostDataThread("CAPool/ClientLogin.aspx", form, handler, 1, 2).start();
		waitUntil(() -> reply[0] != null);
		@SuppressWarnings("unchecked")
		Map<String, Object> user = Resolve.getInstance().getList((Map<String, Map<String, Object>>) reply[0], "userinf").get(0);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("userName", mobile);
		userMap.put("userPWD", password);
		app.setUserMap(userMap);
		app.setUser(user);
		return user;
	}

	/** What a plain GET of the url answers; it fails unless the url is the stand-in backend's (the app's `ip` setting). */
	public static byte[] fetch(String url) {
		assertTrue(url, url.startsWith(RuntimeEnvironment.getApplication().getString(R.string.ip)));
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new AssertionError(url, e);
		}
	}
}
