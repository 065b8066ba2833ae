package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Shared steps of the checkout tests; set-up and checks go through the app's own threads. */
final class Wire {
	private static Object reply;

	private Wire() {
	}

	/** MainActivity as started with no city cached (its city chooser is skipped). */
	static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main, ChooseCityActivity.class);
		return main;
	}

	/** Taps a tab of MainActivity and returns the view of the fragment it shows. */
	static View tab(MainActivity main, int tab) {
		main.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.framelayout0);
		return frame.getChildAt(frame.getChildCount() - 1);
	}

	/** The next screen the activity started, checked to be of that class. */
	static Intent next(Activity a, Class<?> screen) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A cart line, as YuyueActivity's btn_shop posts it. */
	static void addToCart(Map<String, Object> user, String serviceSid, String name, String price, String qty) {
		post("CAPool/UpdSPCart.aspx", "cmd", "adit", "ReId", "0", "field_1", "{\"n\":\"" + name + "\",\"m\":\"" + price
				+ "\",\"p\":\"\"}", "field_2", qty, "field_3", serviceSid, "field_5", (String) user.get("sid"));
	}

	/** A new address, as AddMyAddressActivity posts it. */
	static void addAddress(Map<String, Object> user, String contact, String area, String street) {
		post("CAPool/UpdUAddress.aspx?token=" + user.get("token"), "cmd", "adit", "rid", "0", "field_1", street,
				"field_5", (String) user.get("sid"), "field_10", area, "field_13", contact, "field_14", "13900000000");
	}

	/** The rows of a DataListCenter list (AppType with its value). */
	@SuppressWarnings("unchecked")
	static ArrayList<Map<String, Object>> list(String appType) {
		new GetDataThread(RuntimeEnvironment.getApplication(), "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType="
				+ appType, handler(), 1, 2, 3).start();
		TestSupport.waitUntil(() -> reply != null);
		return Resolve.getInstance().getList((Map<String, Map<String, Object>>) reply, "item");
	}

	@SuppressWarnings("unchecked")
	private static void post(String path, String... kv) {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			form.put(kv[i], kv[i + 1]);
		new PostDataThread(path, form, handler(), 1, 2).start();
		TestSupport.waitUntil(() -> reply != null);
		Map<String, Object> result = Resolve.getInstance().getList((Map<String, Map<String, Object>>) reply, "result").get(0);
		if (!"200".equals(result.get("code")))
			throw new AssertionError(result.get("msg"));
	}

	private static Handler handler() {
		reply = null;
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 1)
					throw new AssertionError("request failed: " + msg.what);
				reply = msg.obj;
			}
		};
	}
}
