/*
 * Drives the forgot-password flow against the test backend. A login screen opens the reset screen
 * for a result. The reset screen asks for an SMS code and submits a new password. The login screen
 * then takes the reset screen's result code. The steps must run in this order, because later
 * checks read the store's last SMS code and the user registered at the start.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reset a forgotten password by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

	private static void type(ForgetPwdActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(ForgetPwdActivity a, int id) {
		// The toast record is cleared before the click so the wait ends only on a toast raised by
		// this tap. Without the reset, the wait would end at once on the previous step's toast and
		// the assertion would read stale text.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void passwordIsResetBySmsAndTheNewOneLogsIn() {
		Store store = TestSupport.backend();
		store.addUser("13800000021", "oldpwd21", "用户");
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.forgetpwd).performClick();
		// The reset screen is built from the very intent the login button started for a result, so
		// the later receiveResult call matches that request.
		IntentForResult toForget = shadowOf(login.get()).getNextStartedActivityForResult();
		ForgetPwdActivity a = Robolectric.buildActivity(ForgetPwdActivity.class, toForget.intent).setup().get();

		type(a, R.id.et_phone, "13800000029");
		tap(a, R.id.btn_code);
		assertEquals("此手机号还未注册，赶快去注册吧", ShadowToast.getTextOfLatestToast());
		// An unregistered number is refused before any code is sent, so the store records nothing
		// for it.
		assertNull(store.lastSmsCode("13800000029"));

		type(a, R.id.et_phone, "13800000021");
		tap(a, R.id.btn_code);
		assertEquals("验证码已发送，请注意查收短信", ShadowToast.getTextOfLatestToast());
		String code = store.lastSmsCode("13800000021");
		type(a, R.id.et_password, "newpwd21");
		type(a, R.id.et_passwordagain, "newpwd21");
		// a wrong code is refused by the server, and the screen can be used again
		type(a, R.id.et_phonecode, code.equals("000000") ? "111111" : "000000");
		// The wrong code is whichever of two six-digit strings differs from the real one, so this
		// submit is certain to fail.
		tap(a, R.id.btn_submit);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(a, R.id.et_phonecode, code);
		tap(a, R.id.btn_submit);
		assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());
		// The reset screen's result code goes to the login screen, which then fills the name with
		// the reset number and leaves the password field empty.
		assertEquals(500, shadowOf(a).getResultCode());

		shadowOf(login.get()).receiveResult(toForget.intent, 500, null);
		assertEquals("13800000021", ((TextView) login.get().findViewById(R.id.et_login_name)).getText().toString());
		assertEquals("", ((TextView) login.get().findViewById(R.id.et_login_pwd)).getText().toString());
		// The old password must now fail and the new one succeed, which shows the stored password
		// really changed; passing true leaves the remember box untouched.
		LoginActivityTest.login(login, "13800000021", "oldpwd21", true);
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		LoginActivityTest.login(login, "13800000021", "newpwd21", true);
		assertEquals("登录成功~", ShadowToast.getTextOfLatestToast());
	}
}
