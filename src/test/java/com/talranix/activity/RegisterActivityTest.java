/*
 * Drives the registration screens under Robolectric against the test backend's Store, and checks
 * both what the screens show and what the store recorded. Helpers type into fields and request the
 * SMS code, which they then read back from the store's outbox. They also rebuild whichever screen
 * was started last from its own intent, and tap rows in region picker lists. A customer
 * registration ends with result code 500, which is handed back to LoginActivity. A worker
 * registration runs from RegisterActivity through RegisterActivity4, and the region pickers answer
 * with 3001 in the reverse of the order they were opened. Album photos arrive as a "selectedList"
 * extra, and camera shots are played by copying a JPEG into MyApplication.fileUri.
 */
package com.talranix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.backend.Backend;
import com.talranix.backend.Store;
import com.talranix.picture.AddImgFragmentActivity01;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Registration as customer or 师傅 (four steps), and the user agreement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	/**
	 * Set before each test; tests seed users into it and read sent codes and saved rows back from
	 * it.
	 */
	private Store store;

	@Before
	public void setUp() {
		store = TestSupport.backend();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		// Searches from the window's decor view, so any id in the activity's window is found.
		return text(a.getWindow().getDecorView(), id);
	}

	/** Taps 获取验证码 for the phone and waits for the answer; returns the code in the backend's outbox. */
	private String sendCode(RegisterActivity a, String phone) {
		type(a, R.id.et_phone, phone);
		// Cleared so the wait below can only end on the toast from this tap, not on one left from
		// an earlier step.
		ShadowToast.reset();
		a.findViewById(R.id.btn_code).performClick();
		// The code request is answered off the main thread, and a toast marks both success and
		// refusal; when no code was sent, the tests expect the lookup below to give null.
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
		return store.lastSmsCode(phone);
	}

	private static void fill(RegisterActivity a, String code, String pwd) {
		type(a, R.id.et_phonecode, code);
		type(a, R.id.et_password, pwd);
		// The same password goes into both fields so the confirmation always matches.
		type(a, R.id.et_passwordagain, pwd);
	}

	/**
	 * Each call to next() overwrites this, so the worker test copies it before opening the next
	 * picker.
	 */
	private Intent started; // the intent of the screen that next() opened last

	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the started intent off the shadow's queue, so a second call returns a later screen
		// or null.
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The screen is built from the very intent that was started, so it receives every extra
		// the caller put in.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Taps the row with this title in a region picker list. */
	private static void pick(Activity picker, String title) {
		ListView list = (ListView) picker.findViewById(R.id.content_view);
		// The picker fills its adapter asynchronously, so the loop waits until there is at least
		// one row.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to reuse; every row whose tv_address matches
			// gets its ll_address clicked, not only the first.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(text(row, R.id.tv_address)))
				row.findViewById(R.id.ll_address).performClick();
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void customerRegistersAndLoginIsFilledIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Registration is opened through LoginActivity so that the exact request intent is
		// captured for receiveResult later.
		login.findViewById(R.id.tv_register).performClick();
		IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
		// Ticking iv_check switches the role to customer, which hides the worker-only block
		// ll_shifu01; without it the screen stays on 师傅.
		a.findViewById(R.id.iv_check).performClick(); // 用户
		assertEquals(View.GONE, a.findViewById(R.id.ll_shifu01).getVisibility());

		String code = sendCode(a, "13800000011");
		assertEquals("验证码已发送，请注意查收短信", ShadowToast.getTextOfLatestToast());
		fill(a, code, "secret11");
		a.findViewById(R.id.iv_yonghu_xieyi).performClick();
		a.findViewById(R.id.btn_register).performClick();
		TestSupport.waitUntil(a::isFinishing);

		assertEquals("注册成功~", ShadowToast.getTextOfLatestToast());
		// Result code 500 is the one LoginActivity reacts to below, even though no data intent is
		// passed.
		assertEquals(500, shadowOf(a).getResultCode());
		assertEquals("用户", store.userByMobile("13800000011").rolename);
		shadowOf(login).receiveResult(toRegister.intent, 500, null);
		assertEquals("13800000011", text(login, R.id.et_login_name));
		assertEquals("secret11", text(login, R.id.et_login_pwd));
	}

	@Test
	public void registeredPhoneIsRefused() {
		store.addUser("13800000012", "secret12", "用户");
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The store has no code for an already registered phone, so sendCode returns null.
		assertNull(sendCode(a, "13800000012"));
		assertEquals("此手机号已注册", ShadowToast.getTextOfLatestToast());
		// The button keeps its label, showing that no countdown was started for a refused phone.
		assertEquals("获取验证码", text(a, R.id.btn_code));
	}

	private static void register(RegisterActivity a) {
		// The server check is asynchronous, so the toast is cleared first and then awaited.
		ShadowToast.reset();
		a.findViewById(R.id.btn_register).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void wrongCodeOrUntickedAgreementRefusesRegistration() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get(); // 师傅
		String code = sendCode(a, "13800000013");
		// Picks a six-digit code that is sure to differ from the real one: 111111 if the real code
		// happens to be 000000, otherwise 000000.
		fill(a, code.equals("000000") ? "111111" : "000000", "secret13");
		a.findViewById(R.id.iv_yonghu_xieyi).performClick();
		register(a);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());

		// after the countdown the phone can be changed, but the code proves only the phone it was sent to
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Once the countdown has run out, the phone field is enabled again.
		assertTrue(a.findViewById(R.id.et_phone).isEnabled());
		type(a, R.id.et_phone, "13800000015");
		// The correct code is entered for a different phone and is still refused, and no user is
		// created for that number.
		fill(a, code, "secret13");
		register(a);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
		assertNull(store.userByMobile("13800000015"));

		type(a, R.id.et_phone, "13800000013");
		// The agreement was ticked earlier, so this second click unticks it; this refusal comes
		// straight from the tap, without a server round trip.
		a.findViewById(R.id.iv_yonghu_xieyi).performClick(); // 取消勾选
		a.findViewById(R.id.btn_register).performClick();
		assertEquals("请同意用户协议", ShadowToast.getTextOfLatestToast());
		assertNull(store.userByMobile("13800000013"));
		assertTrue(!a.isFinishing());
	}

	@Test
	public void userAgreementIsShown() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		a.findViewById(R.id.tv_yonghu_xieyi).performClick();
		StringDataContentFragmentActivity page = next(a, StringDataContentFragmentActivity.class);
		// The agreement text is loaded asynchronously, so the test waits for a known sentence to
		// appear.
		TestSupport.waitUntil(() -> text(page, R.id.tv_user_protocol).contains("订单支付后由平台分配师傅上门服务"));
	}

	@Test
	public void workerRegistersInFourSteps() throws Exception {
		// step 1: account and service area
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// No iv_check click, so this registration is as a worker.
		fill(a, sendCode(a, "13800000014"), "secret14");
		a.findViewById(R.id.rl_city).performClick();
		CityListActivity cities = next(a, CityListActivity.class);
		Intent toCities = started;
		pick(cities, "广东省");
		AreaListActivity areas = next(cities, AreaListActivity.class);
		Intent toAreas = started;
		pick(areas, "深圳市");
		ThreeListActivity three = next(areas, ThreeListActivity.class);
		pick(three, "南山区");
		// Results are delivered innermost first: the district list answers the city list, the city
		// list answers the province list, and that answers the registration screen. Each answer
		// uses 3001 and passes on the previous screen's result intent.
		shadowOf(areas).receiveResult(started, 3001, shadowOf(three).getResultIntent());
		shadowOf(cities).receiveResult(toAreas, 3001, shadowOf(areas).getResultIntent());
		shadowOf(a).receiveResult(toCities, 3001, shadowOf(cities).getResultIntent());
		assertEquals("广东省深圳市南山区", text(a, R.id.tv_city));
		type(a, R.id.et_address, "科技园1号");
		a.findViewById(R.id.iv_yonghu_xieyi).performClick();
		a.findViewById(R.id.btn_register).performClick();
		TestSupport.waitUntil(a::isFinishing);
		Store.User u = store.userByMobile("13800000014");
		assertEquals("师傅", u.rolename);
		// The store keeps the area as this code rather than as the displayed region name.
		assertEquals("440305", u.area);
		assertEquals("科技园1号", u.homeaddr);

		// step 2: name, ID number and three ID photos (album, album, camera), uploaded one by one
		RegisterActivity2 b = next(a, RegisterActivity2.class);
		type(b, R.id.et_username, "张三");
		type(b, R.id.et_card, "440305199001011234");
		// A null entry marks the camera slot; it is replaced by MyApplication.fileUri once the
		// camera is played.
		File[] photos = { jpeg(), jpeg(), null };
		int[] slots = { R.id.iv_id_zheng, R.id.iv_id_fan, R.id.iv_shouchi };
		for (int i = 0; i < 3; i++) {
			b.findViewById(slots[i]).performClick();
			// The chooser dialog offers album or camera; which one is tapped depends on whether a
			// file was prepared.
			ShadowDialog.getLatestDialog().findViewById(photos[i] != null ? R.id.tv_in_the_to_xiangce : R.id.tv_in_the_to_xiangji).performClick();
			IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
			Intent data = new Intent();
			if (photos[i] != null) {
				assertEquals(AddImgFragmentActivity01.class.getName(), pick.intent.getComponent().getClassName());
				// The album picker is limited to one image per slot.
				assertEquals(1, pick.intent.getIntExtra("maxImg", 0));
				ArrayList<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
				Map<String, Object> img = new HashMap<String, Object>();
				img.put("imagePath", photos[i].getPath());
				selected.add(img);
				data.putExtra("selectedList", selected);
			} else {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
				// The camera writes to MyApplication.fileUri, so the test plays the camera by
				// copying a JPEG there, and the result intent stays empty.
				photos[i] = MyApplication.fileUri;
				Files.copy(jpeg().toPath(), photos[i].toPath());
			}
			shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, data);
		}
		b.findViewById(R.id.btn_register).performClick();
		TestSupport.waitUntil(b::isFinishing);
		Store.Worker w = u.worker;
		assertEquals("张三 440305199001011234 广东省深圳市南山区", w.name + " " + w.idcard + " " + w.city);
		String[] uploaded = { w.idcardz, w.idcardf, w.headcard };
		for (int i = 0; i < 3; i++) {
			// Stored photo paths are relative to the backend URL; each download must match, byte
			// for byte, the file that was picked for its slot.
			try (InputStream in = new URL(Backend.start().url() + uploaded[i]).openStream()) {
				assertArrayEquals(Files.readAllBytes(photos[i].toPath()), in.readAllBytes());
			}
		}

		// step 3: Alipay and bank card, the bank named from the card number
		RegisterActivity3 c = next(b, RegisterActivity3.class);
		type(c, R.id.et_username, "张三");
		type(c, R.id.et_zhifubao, "zhangsan@example.com");
		type(c, R.id.et_bank, "6222021234567890");
		// The bank name appears as soon as the card number is typed, before anything is submitted.
		assertEquals("工商银行", text(c, R.id.tv_bank_name));
		c.findViewById(R.id.btn_register).performClick();
		TestSupport.waitUntil(c::isFinishing);
		assertEquals("待审核 工商银行 zhangsan@example.com", w.statustxt + " " + w.banktype + " " + w.userzfb);

		// step 4: awaiting review
		RegisterActivity4 d = next(c, RegisterActivity4.class);
		d.findViewById(R.id.btn_register).performClick();
		// Result code 0x259, that is 601, is checked along with the screen finishing.
		assertEquals(0x259, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
	}

	/** Picks the photo for a slot from the album, as AddImgFragmentActivity01 answers. */
	private static void album(RegisterActivity2 b, int slot, File photo) {
		b.findViewById(slot).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangce).performClick();
		// The album picker's answer is a list of maps with an "imagePath" key, here holding
		// exactly one entry.
		IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
		ArrayList<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
		Map<String, Object> img = new HashMap<String, Object>();
		img.put("imagePath", photo.getPath());
		selected.add(img);
		shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectedList", selected));
	}

	@Test
	public void idStepSurvivesARecreatedCameraAndRetriesAFailedUpload() throws Exception {
		File front = jpeg(), back = jpeg();
		Store.User u = store.addUser("13800000016", "secret16", "师傅");
		// Step 2 is opened directly, with the user's sid and an empty postMap, so step 1 is
		// skipped.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity2.class)
				.putExtra("userSid", u.sid).putExtra("postMap", new HashMap<String, Object>());
		ActivityController<RegisterActivity2> c = Robolectric.buildActivity(RegisterActivity2.class, intent).setup();
		c.get().findViewById(R.id.iv_shouchi).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangji).performClick();
		// The photo is placed where the camera writes before the activity is recreated, as a real
		// camera would leave it.
		Files.copy(jpeg().toPath(), MyApplication.fileUri.toPath());
		c.recreate(); // the screen turned while the camera was open
		// The result arrives, with request code 3 and no data, at the rebuilt instance; the test
		// then needs the shot to be kept across the recreation.
		shadowOf(c.get()).callOnActivityResult(3, Activity.RESULT_OK, null);

		RegisterActivity2 b = c.get();
		type(b, R.id.et_username, "李四");
		type(b, R.id.et_card, "440305199001011235");
		album(b, R.id.iv_id_zheng, front);
		// A zero-byte temp file makes the upload fail with the server's "没有收到上传的文件" message.
		album(b, R.id.iv_id_fan, File.createTempFile("empty", ".jpg")); // a photo with nothing in it
		album(b, R.id.iv_shouchi, jpeg());
		b.findViewById(R.id.btn_register).performClick();
		// The upload's progress dialog is replaced by the error alert; the wait ends once the
		// latest alert is no longer a ProgressDialog.
		TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("没有收到上传的文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Only the failed slot is picked again, and the submit is retried.
		album(b, R.id.iv_id_fan, back);
		b.findViewById(R.id.btn_register).performClick();
		TestSupport.waitUntil(b::isFinishing);
		// The front photo must still be the first file picked, even though it was uploaded again
		// on the retry.
		try (InputStream in = new URL(Backend.start().url() + u.worker.idcardz).openStream()) {
			assertArrayEquals(Files.readAllBytes(front.toPath()), in.readAllBytes());
		}
	}

	/** A small real JPEG file. */
	static File jpeg() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = File.createTempFile("photo", ".jpg");
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// One random pixel makes every file differ, so a photo uploaded to the wrong slot fails
		// the byte comparisons.
		img.setRGB(1, 1, (int) (Math.random() * 0xffffff));
		ImageIO.write(img, "jpeg", f);
		return f;
	}
}
