/*
 * Tests the configuration fetch and the saving of the user and login data in MyApplication.
 * getConfigure answers through an OnGetConfigure callback. When a saved copy exists it answers at
 * once; otherwise the reply comes through the main looper, which the helper pumps until one of the
 * three callbacks records its kind. setUp clears the static configure so no in-memory copy leaks
 * between tests. The persistence test saves the user and login maps, nulls the in-memory fields by
 * reflection and checks that the getters rebuild them from the files.
 */
package com.talranix.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talranix.backend.Backend;
import com.talranix.contants.OnGetConfigure;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** MyApplication: the configuration job and the user / login persistence. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	private MyApplication app;

	/** Records which callback getConfigure reached. */
	static class Answer implements OnGetConfigure {
		/**
		 * Both fields are volatile so that the polling loop sees values set by whichever thread
		 * runs the callback.
		 */
		volatile String kind;
		volatile Map<String, Map<String, Object>> configure;

		public void onGetConfigure(Map<String, Map<String, Object>> c) {
			configure = c;
			kind = "configure";
		}

		public void onDataException() {
			kind = "data";
		}

		public void onNetworkExecption() {
			kind = "network";
		}
	}

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		MyApplication.configure = null;
	}

	/** Calls getConfigure and runs the main looper until the worker thread's answer arrives. */
	private Answer getConfigure() throws InterruptedException {
		Answer answer = new Answer();
		app.getConfigure(answer);
		// Waits at most 15 s, idling the main looper each turn so a posted reply is delivered; on
		// timeout kind stays null and the caller's assertion fails.
		for (long end = System.currentTimeMillis() + 15000; answer.kind == null && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return answer;
	}

	@Test
	public void savedConfigureIsUsedBeforeTheNetwork() throws Exception {
		Map<String, Map<String, Object>> saved = new HashMap<String, Map<String, Object>>();
		saved.put("item", new HashMap<String, Object>());
		app.setConfigure(saved);
		// Cleared so that the answer has to come from what setConfigure saved, not from the static
		// field.
		MyApplication.configure = null;
		Answer answer = new Answer();
		app.getConfigure(answer);
		// answered at once from the saved file, no request
		assertEquals("configure", answer.kind);
		assertEquals(saved, answer.configure);
	}

	@Test
	public void configureIsFetchedFromVersionXml() throws Exception {
		// The fetch goes to the test backend's version XML, so the backend must be running.
		Backend.start();
		Answer answer = getConfigure();
		assertEquals("configure", answer.kind);
		ArrayList<String> titles = new ArrayList<String>();
		for (Map<String, Object> item : Resolve.getInstance().getList(answer.configure, "item"))
			titles.add((String) item.get("title"));
		// Both titles must be present among the fetched items.
		assertEquals(true, titles.contains("OrdMinPrice") && titles.contains("AndroidVersion"));
	}

	@Test
	public void backendDownReachesOnNetworkExecption() throws Exception {
		// With the backend stopped, the request fails and the network callback is reached; finally
		// restarts it for the tests that follow.
		Backend.stop();
		try {
			assertEquals("network", getConfigure().kind);
		} finally {
			Backend.start();
		}
	}

	@Test
	public void userAndLoginArePersistedWithThePasswordEncoded() throws Exception {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("token", "t1");
		app.setUser(user);
		Map<String, String> login = new HashMap<String, String>();
		login.put("userName", "13800000000");
		login.put("userPWD", "secret");
		app.setUserMap(login);

		Map<?, ?> stored = (Map<?, ?>) SaveListObject.getInstance().openObject(
				MyUtils.getInstance().getCache(app, "USER/user", "login", true));
		assertEquals("13800000000", stored.get("userName"));
		// The saved password differs from the plain one, so it is encoded on save.
		assertNotEquals("secret", stored.get("userPWD"));
		// The caller's map still holds the plain password, so the encoding is not done in place.
		assertEquals("secret", login.get("userPWD"));

		forgetInMemory();
		assertEquals("t1", app.getCurrentUser().get("token"));
		assertEquals("secret", app.getUserMap().get("userPWD"));
		// Repeated calls return one object, so the loaded map is kept after the first read.
		assertSame(app.getUserMap(), app.getUserMap());

		app.setUser(null);
		app.setUserMap(null);
		// Saving null clears the files as well, so after a simulated restart both getters return
		// null.
		forgetInMemory();
		assertNull(app.getCurrentUser());
		assertNull(app.getUserMap());
	}

	/** Drops the in-memory copies, as a restart would, so the getters read the saved files. */
	private void forgetInMemory() throws Exception {
		for (String name : new String[] { "user", "userMap" }) {
			// The fields are private, so reflection is used to null them.
			java.lang.reflect.Field f = MyApplication.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(app, null);
		}
	}
}
