/*
 * Tests the Settings screen and the screens it opens: avatar by album or camera, nickname, sex,
 * phone and password. It also covers feedback and about us, all against the test backend. setUp
 * clears the application's user so each test starts as a guest. login() signs in one fixed
 * customer and keeps the store's record in u, so tests can compare what the server saved with what
 * the app shows. open() builds SettingActivity and should follow login(). Failure paths wrap a
 * single request in Backend.stop() and Backend.start().
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.backend.Backend;
import com.talranix.backend.Store;
import com.talranix.dialog.AddImageDialog;
import com.talranix.picture.AddImgFragmentActivity01;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Settings and the screens it opens (phone, password, nickname), feedback and about us. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
	private MyApplication app;
	private Store store;
	/**
	 * The store's own record for the logged-in customer, set by login(); assertions read
	 * server-side changes from it.
	 */
	private Store.User u;
	/**
	 * Set by open() and unset before it.
	 */
	private SettingActivity setting;

	@Before
	public void setUp() {
		store = TestSupport.backend();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// With no user set, each test begins as a guest; tests that need an account call login().
		app.setUser(null);
	}

	private Map<String, Object> login() {
		Map<String, Object> user = TestSupport.login("13800000021", "123456", "用户");
		// The same customer is looked up in the store so later checks see what the server saved.
		u = store.userByMobile("13800000021");
		return user;
	}

	private void open() {
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view and returns the screen it started, taking it off the list. */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestSupport.waitUntil(() -> true);
		// Returns null when the click started nothing; the third-party and empty-feedback tests
		// depend on that.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void toast(String text) {
		// Waits until the latest toast equals text, for toasts that follow a background request.
		TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen answered 501 with the session gone, and Settings closes on it. */
	private void assertLoggedOut(Intent intent, Activity screen) {
		assertNull(app.getCurrentUser());
		assertEquals(501, shadowOf(screen).getResultCode());
		// Settings receives result 501 from the screen and must close on it.
		shadowOf(setting).receiveResult(intent, 501, null);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void avatarFromAlbumIsCroppedUploadedAndShownEnlarged() {
		login();
		// a photo in the album
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// One image row is inserted into the media store so the album grid has an item at position
		// 0.
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		open();
		setting.findViewById(R.id.rl_headimg).performClick();
		AddImageDialog dialog = (AddImageDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_in_the_to_xiangce).performClick();
		Intent pick = shadowOf(setting).getNextStartedActivity();
		Activity album = Robolectric.buildActivity(AddImgFragmentActivity01.class, pick).setup().get();
		shadowOf((GridView) album.findViewById(R.id.gv_img_list)).performItemClick(0);
		album.findViewById(R.id.tv_determine).performClick();
		// The album's result goes to Settings, which then starts a crop intent with outputX 320.
		shadowOf(setting).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

		Intent crop = shadowOf(setting).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(320, crop.getIntExtra("outputX", 0));
		// The crop answers with a 320 × 320 bitmap in the data extra. Settings uploads it, the
		// server stores a path starting upload/, and the app's user map takes the same path.
		shadowOf(setting).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		toast("头像修改成功~");
		assertTrue(u.headimg.startsWith("upload/"));
		assertEquals(u.headimg, app.getCurrentUser().get("headimg"));

		setting.findViewById(R.id.iv_headimg).performClick();
		// Tapping the shown avatar reveals the enlarged view.
		assertEquals(View.VISIBLE, setting.findViewById(R.id.rl_touxiang_fangda).getVisibility());
	}

	@Test
	public void avatarPhotoTakenWhileSettingsWasRecreatedIsCropped() throws Exception {
		login();
		File photo = RegisterActivityTest.jpeg();
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		c.get().findViewById(R.id.rl_headimg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangji).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(c.get()).getNextStartedActivity().getAction());
		// The photo is copied to MyApplication.fileUri, as the camera would write it, before the
		// activity is recreated.
		Files.copy(photo.toPath(), MyApplication.fileUri.toPath());
		c.recreate(); // the screen turned while the camera was open
		// Request code 3 with no data goes to the recreated instance, which must still go on to
		// start the crop.
		shadowOf(c.get()).callOnActivityResult(3, Activity.RESULT_OK, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(c.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void thirdPartyUserIsRefusedProfileEdits() {
		Map<String, Object> user = login();
		user.put("headimg", "http://thirdparty.example/head.jpg");
		// An isDsf flag of true and an outside avatar URL make a third-party user. Each of the
		// four rows then only toasts and starts nothing.
		user.put("isDsf", true);
		app.setUser(user);
		open();
		for (int row : new int[] {R.id.rl_headimg, R.id.rl_nikename, R.id.rl_phone, R.id.rl_changepwd}) {
			ShadowToast.reset();
			assertNull(click(setting, row));
			assertEquals("您是第三方登录，不能使用此功能哦", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void nicknameIsSavedAndShownAndAFailureHasItsToast() {
		login();
		open();
		Intent edit = click(setting, R.id.rl_nikename);
		// The nickname screen opens with the current nickname, which for this user equals the
		// phone number.
		assertEquals("13800000021", edit.getSerializableExtra("nickname"));
		NikenameActivity nick = Robolectric.buildActivity(NikenameActivity.class, edit).setup().get();
		type(nick, R.id.edt_content, "阿明");
		// a request that fails shows its toast and keeps the screen
		Backend.stop();
		nick.findViewById(R.id.rl_submit).performClick();
		toast("修改昵称失败");
		assertFalse(nick.isFinishing());
		Backend.start();
		nick.findViewById(R.id.rl_submit).performClick();
		TestSupport.waitUntil(nick::isFinishing);
		assertEquals("阿明", u.nickname);
		// The nickname screen's result goes back to Settings, which shows the new name.
		shadowOf(setting).receiveResult(edit, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
		assertEquals("阿明", text(setting, R.id.tv_nikename));
	}

	@Test
	public void sexIsToggledAndSaved() {
		login();
		open();
		// One tap on the sex icon saves sexid "1" both in the store and in the app's user map.
		setting.findViewById(R.id.iv_sex).performClick();
		toast("更新资料成功~");
		assertEquals("1", u.sexid);
		assertEquals("1", app.getCurrentUser().get("sexid"));
	}

	@Test
	public void changePhoneNeedsAnUnregisteredNumberAndItsCodeThenLogsOut() {
		login();
		store.addUser("13800000032", "123456", "用户");
		open();
		Intent intent = click(setting, R.id.rl_phone);
		PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
		type(phone, R.id.et_phone, "13800000032");
		phone.findViewById(R.id.btn_code).performClick();
		// A number already registered is refused before any code is sent.
		toast("该手机已注册，请更换手机号！");
		type(phone, R.id.et_phone, "13900000033");
		phone.findViewById(R.id.btn_code).performClick();
		toast("验证码已发送，请注意查收短信");
		// The code is read from the store, as the SMS would deliver it.
		type(phone, R.id.et_code, store.lastSmsCode("13900000033"));
		// a request that fails shows its toast and keeps the session
		Backend.stop();
		phone.findViewById(R.id.ll_submit).performClick();
		toast("修改手机号失败");
		Backend.start();
		phone.findViewById(R.id.ll_submit).performClick();
		toast("修改手机号成功，请重新登录~");
		assertEquals("13900000033", u.mobile);
		// After success the store holds the new number and the session is gone.
		assertLoggedOut(intent, phone);
	}

	@Test
	public void changePasswordLogsOut() {
		login();
		String before = u.password;
		open();
		Intent intent = click(setting, R.id.rl_changepwd);
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
		type(password, R.id.et_password, "654321");
		type(password, R.id.et_password_again, "654321");
		password.findViewById(R.id.ll_submit).performClick();
		toast("密码修改成功，请重新登录~");
		// The stored password is only checked for having changed, not for any value.
		assertNotEquals(before, u.password);
		assertLoggedOut(intent, password);
	}

	@Test
	public void feedbackSendsAGuestToLoginThenKeepsTheText() {
		ActivityController<FeedBackActivity> screen = Robolectric.buildActivity(FeedBackActivity.class).setup();
		FeedBackActivity feedback = screen.get();
		type(feedback, R.id.et_content, "希望增加夜间预约");
		// A guest's submit starts LoginActivity with a toast, and the typed text stays in the
		// field.
		assertEquals(LoginActivity.class.getName(), click(feedback, R.id.btn_submit).getComponent().getClassName());
		assertEquals("登录后才能反馈意见~", ShadowToast.getTextOfLatestToast());
		// back from logging in, the kept text is sent
		login();
		// Pausing and resuming lets the screen take in the user who logged in meanwhile. The kept
		// text is then sent with that user's sid, and the field is cleared.
		screen.pause().resume();
		feedback.findViewById(R.id.btn_submit).performClick();
		toast("提交成功，感谢您的反馈~");
		assertEquals("希望增加夜间预约", store.feedback().get(0).message);
		assertEquals(u.sid, store.feedback().get(0).userSid);
		assertEquals("", text(feedback, R.id.et_content));
	}

	@Test
	public void emptyFeedbackIsRefused() {
		login();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// Text of spaces only counts as empty: nothing is started, a toast shows and no feedback
		// is stored.
		type(feedback, R.id.et_content, "   ");
		assertNull(click(feedback, R.id.btn_submit));
		assertEquals("意见内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(store.feedback().isEmpty());
	}

	@Test
	public void aboutUsShowsThePageVersionAndContactsAndCalls() {
		// as the splash reads them from TelMobile
		MyApplication.PHONESTR = "400-800-1234";
		MyApplication.WEBSTR = "www.talranix.example";
		AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		// The protocol text arrives after setup, so the test waits for it.
		TestSupport.waitUntil(() -> text(about, R.id.tv_user_protocol).contains("上门安装服务"));
		assertEquals("当前版本 1.0", text(about, R.id.tv_banben));
		assertEquals("www.talranix.example", text(about, R.id.tv_web));
		about.findViewById(R.id.tv_phone).performClick();
		// Confirming the call dialog starts ACTION_DIAL with tel: followed by
		// MyApplication.PHONESTR.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> true);
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());
	}
}
