/*
 * Tests the Mine tab of MainActivity under Robolectric against the in-process backend Store. setUp
 * clears the logged-in user and saves a chosen city. openMine then builds MainActivity, taps the
 * Mine item and walks up from tv_clear to the tab's own root view. Every read and tap afterwards
 * goes through that root via text and click. Rows that open an editor are played through a real
 * NikenameActivity, and its result is fed back to MainActivity with receiveResult, as Robolectric
 * does not deliver results between built activities on its own. Tests edit Store users directly
 * before opening the tab, so what the screen shows has to come from the backend.
 */
package com.talranix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.activity.CityListActivity;
import com.talranix.activity.LoginActivity;
import com.talranix.activity.MainActivity;
import com.talranix.activity.MyAddressListActivity;
import com.talranix.activity.NikenameActivity;
import com.talranix.activity.PasswordActivity;
import com.talranix.activity.RegisterActivity3;
import com.talranix.activity.SettingActivity;
import com.talranix.application.MyApplication;
import com.talranix.backend.Store;
import com.talranix.service.MyService;
import com.talranix.utils.DataCleanManager;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The Mine tab, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
	/**
	 * Disk cache directory the Mine tab's avatar lands in; clearsTheImageCache empties it first so
	 * the file it waits for can only come from that run.
	 */
	private static final File CACHE = new File("/sdcard/Android/data/com.talranix.Wallpaper/cache/uil-images");
	private MyApplication app;
	private Store store;
	/**
	 * Replaced on every openMine call, so helpers always read the newest activity and tab.
	 */
	private MainActivity main;
	/**
	 * Root of the Mine tab's layout: the direct child of framelayout0 that holds tv_clear.
	 */
	private View mine;

	@Before
	public void setUp() {
		// Tests change the returned Store's records to set what the backend serves.
		store = TestSupport.backend();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// No user at the start, so a test that does not log in sees the guest header.
		app.setUser(null);
		// a city chosen earlier, so MainActivity does not open the city chooser
		Map<String, Object> area = new HashMap<String, Object>();
		area.put("title", "深圳市");
		SaveListObject.getInstance().saveObject(MyUtils.getInstance().getCache(app, "USER/user", "area", true), area);
	}

	private void openMine() {
		// setup() takes the activity through create, start and resume before the tab is tapped.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_yonghu).performClick();
		// The tab's views are not there right after the click, so wait for tv_clear instead of
		// reading at once.
		TestSupport.waitUntil(() -> main.findViewById(R.id.tv_clear) != null);
		// the tab's own layout: other tabs reuse some of its ids
		mine = main.findViewById(R.id.tv_clear);
		// Stopping at framelayout0's child gives mine the tab's subtree only, so findViewById on
		// mine cannot land on a same-id view of another tab.
		while (mine.getParent() != main.findViewById(R.id.framelayout0))
			mine = (View) mine.getParent();
	}

	private String text(int id) {
		return ((TextView) mine.findViewById(id)).getText().toString();
	}

	private Intent click(int id) {
		mine.findViewById(id).performClick();
		TestSupport.waitUntil(() -> true);
		// Pops the next started intent from the shadow's queue, or returns null if the click
		// started nothing; calls read the queue in order.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Saves text in the NikenameActivity that a row opened and hands its result back to Mine. */
	private void edit(Intent intent, String text) {
		// The intent from the row carries the type extra, so this one editor serves both email and
		// address.
		NikenameActivity edit = Robolectric.buildActivity(NikenameActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.edt_content)).setText(text);
		edit.findViewById(R.id.rl_submit).performClick();
		TestSupport.waitUntil(edit::isFinishing);
		// Passes back the same intent click captured, which is how MainActivity matches the result
		// to its request.
		shadowOf(main).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestSupport.waitUntil(() -> true);
	}

	/** Answers the open confirmation with its positive button. */
	static void yes() {
		// Takes the most recently shown dialog, so call it right after the tap that opened the
		// confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> true);
	}

	@Test
	public void guestSeesLoginHeaderAndRowsSendToLogin() {
		openMine();
		assertEquals("亲，你还没有登录哦", text(R.id.tv_sex));
		assertEquals(View.GONE, mine.findViewById(R.id.tv_name).getVisibility());
		// Each of these three rows sends a guest to LoginActivity with request code 400.
		for (int row : new int[] {R.id.ll_login, R.id.rl_city, R.id.rl_my_email}) {
			Intent login = click(row);
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// The for-result record is a separate queue from the one click pops; masking keeps the
			// low 16 bits, so 400 still matches if the host sets higher bits to route the result
			// to its fragment.
			assertEquals(400, shadowOf(main).getNextStartedActivityForResult().requestCode & 0xffff);
		}
	}

	@Test
	public void customerProfileComesFromBackendAndEmailIsEdited() {
		TestSupport.login("13800000001", "123456", "用户");
		// The record is changed after login but before openMine, so the values below must come
		// from a profile fetch made when the tab opens.
		Store.User u = store.userByMobile("13800000001");
		u.nickname = "小王";
		u.email = "w@example.com";
		u.area = "440305";
		openMine();
		// Name and city come in with the same load, so wait for both before asserting; right after
		// openMine the earlier header is still shown.
		TestSupport.waitUntil(() -> text(R.id.tv_name).equals("小王") && mine.findViewById(R.id.tv_live).getVisibility() == View.VISIBLE);
		assertEquals("w@example.com", text(R.id.tv_email));
		assertEquals("男", text(R.id.tv_sex));
		assertEquals("深圳市", text(R.id.tv_live));
		// The review row stays hidden for a customer.
		assertEquals(View.GONE, mine.findViewById(R.id.rl_shenhe).getVisibility());
		assertEquals(MyAddressListActivity.class.getName(), click(R.id.rl_city).getComponent().getClassName());
		Intent email = click(R.id.rl_my_email);
		assertEquals("email", email.getSerializableExtra("type"));
		edit(email, "new@example.com");
		// The Store record changed, so the edit reached the backend, and the header shows it too.
		assertEquals("new@example.com", u.email);
		assertEquals("new@example.com", text(R.id.tv_email));
	}

	@Test
	public void workerSeesReviewStatusAndSetsAreaAndAddress() {
		TestSupport.login("13800000002", "123456", "师傅");
		Store.User u = store.userByMobile("13800000002");
		u.area = "440305";
		// Identity and photos are filled in but no bank details, which the tab reports as 资料未完善.
		u.worker = new Store.Worker();
		u.worker.name = "张三";
		u.worker.idcard = "440300199001011234";
		u.worker.idcardz = u.worker.idcardf = u.worker.headcard = "img/ad1.png";
		openMine();
		// the review status and the fresh profile answer in either order
		TestSupport.waitUntil(() -> text(R.id.tv_shenhe).equals("资料未完善") && text(R.id.tv_city).equals("深圳市 南山区"));
		assertEquals("深圳市 南山区", text(R.id.tv_city));
		// identity and photos are in: finishing goes on at the bank step
		Intent finish = click(R.id.rl_shenhe);
		assertEquals(RegisterActivity3.class.getName(), finish.getComponent().getClassName());
		// RegisterActivity3 is told which user to finish by the sid the backend holds.
		assertEquals(u.sid, finish.getSerializableExtra("userSid"));

		Intent city = click(R.id.rl_city);
		assertEquals(CityListActivity.class.getName(), city.getComponent().getClassName());
		// The city chooser's answer is faked: result code 3001 with the picked areaSid; Mine must
		// save it to the Store and show its name.
		shadowOf(main).receiveResult(city, 3001, new Intent().putExtra("areaSid", "440106"));
		TestSupport.waitUntil(() -> text(R.id.tv_city).equals("广州市 天河区"));
		assertEquals("440106", u.area);

		Intent address = click(R.id.rl_address);
		assertEquals("address", address.getSerializableExtra("type"));
		edit(address, "科技园1号");
		// The address edit is written to the user's homeaddr in the Store.
		assertEquals("科技园1号", u.homeaddr);
		TestSupport.waitUntil(() -> text(R.id.tv_address).equals("科技园1号"));
	}

	@Test
	public void callsCustomerService() {
		openMine();
		// The row asks first; the dial intent only appears after yes.
		click(R.id.rl_lianxi);
		yes();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number dialed is whatever tv_lianxi shows, so the test does not fix it.
		assertEquals("tel:" + text(R.id.tv_lianxi), dial.getDataString());
	}

	@Test
	public void checksForUpdates() {
		openMine();
		// With the Store's version as set up, the check ends in a toast and no dialog.
		click(R.id.rl_update);
		TestSupport.waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Raising the served version to 2 and "1.1" makes the next check find an update.
		store.setAppVersion(2, "1.1", "apk/app.apk");
		click(R.id.rl_update);
		// A ProgressDialog is the latest dialog while the check runs; once it is not, the latest
		// one is the result dialog.
		TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("发现新版本 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void clearsTheImageCache() {
		DataCleanManager.deleteDir(CACHE);
		TestSupport.login("13800000003", "123456", "用户");
		store.userByMobile("13800000003").headimg = "img/ad1.png";
		// the avatar shown on Mine goes to the image loader's disk cache
		openMine();
		// Expected file name: the decimal String hashCode of the full image URL, R.string.ip
		// followed by the path.
		File avatar = new File(CACHE, String.valueOf((app.getString(R.string.ip) + "img/ad1.png").hashCode()));
		TestSupport.waitUntil(avatar::exists);
		// a new Mine tab measures it
		openMine();
		// tv_clear stays empty until the size has been measured.
		TestSupport.waitUntil(() -> !text(R.id.tv_clear).isEmpty());
		// The cached avatar makes the size nonzero.
		assertNotEquals("0B", text(R.id.tv_clear));
		click(R.id.rl_cler);
		yes();
		TestSupport.waitUntil(() -> "清除缓存完毕！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0B", text(R.id.tv_clear));
		assertFalse(avatar.exists());
	}

	@Test
	public void logOutFromSettingsShowsGuestHeaderAndCustomerTabs() {
		TestSupport.login("13800000004", "123456", "师傅");
		openMine();
		// For a logged-in user this row opens SettingActivity instead of LoginActivity.
		Intent settings = click(R.id.ll_login);
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		setting.findViewById(R.id.btn_exit).performClick();
		yes();
		// Exit clears the user at once, sets result 501 and stops MyService, all before
		// MainActivity hears of it.
		assertNull(app.getCurrentUser());
		assertEquals(501, shadowOf(setting).getResultCode());
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// MainActivity still shows the worker's bar until the result is delivered.
		assertEquals(View.GONE, main.findViewById(R.id.rl_home).getVisibility());
		// Only once 501 reaches MainActivity does Mine show the guest header and the bar switch to
		// the customer's tabs.
		shadowOf(main).receiveResult(settings, 501, null);
		TestSupport.waitUntil(() -> true);
		assertEquals("亲，你还没有登录哦", text(R.id.tv_sex));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_home).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.rl_message).getVisibility());
	}

	@Test
	public void passwordChangeFromSettingsShowsGuestHeaderAndCustomerTabs() {
		TestSupport.login("13800000005", "123456", "师傅");
		openMine();
		Intent settings = click(R.id.ll_login);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		setting.findViewById(R.id.rl_changepwd).performClick();
		Intent change = shadowOf(setting).getNextStartedActivity();
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, change).setup().get();
		((EditText) password.findViewById(R.id.et_password)).setText("654321");
		((EditText) password.findViewById(R.id.et_password_again)).setText("654321");
		password.findViewById(R.id.ll_submit).performClick();
		TestSupport.waitUntil(password::isFinishing);
		// each screen hands its result to the one that opened it
		shadowOf(setting).receiveResult(change, shadowOf(password).getResultCode(), null);
		// SettingActivity must have set its own result when it got the password screen's result;
		// that value is what MainActivity receives.
		shadowOf(main).receiveResult(settings, shadowOf(setting).getResultCode(), null);
		TestSupport.waitUntil(() -> true);
		// A password change ends the session just as logging out does.
		assertEquals("亲，你还没有登录哦", text(R.id.tv_sex));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_home).getVisibility());
	}
}
