/*
 * Runs the screen for changing the account's phone number in two rounds trip through
 * handlerMessage. Tapping the code button checks the format and asks the server whether the number
 * is taken (what 16384). If it is free, it sends an SMS code (what 32772) and starts a 60 s
 * countdown that locks the phone field and button. Submit posts the number and code with the
 * stored token (what 16896). On success it clears the login and finishes with result 501. newPhone
 * and vCode carry state from the code request to isSubmit.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.GetMSGCodeThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改手机号码
 */
public class PhoneActivity extends MyBaseFragmentActivity {
	
	private RelativeLayout rl_back;
	private RelativeLayout ll_submit;
	private EditText et_phone;// 新手机号
	private EditText et_code;
	private Button btn_code;

	private ProgressDialog pd;
	/**
	 * Captured when the code button is tapped, even before validation; isSubmit requires the phone
	 * field to still equal it.
	 */
	private String newPhone;
	/**
	 * Holds the status string returned by the SMS send, not the code itself; null, "EXCEPTION",
	 * "W" and "500" all count as no code sent.
	 */
	private String vCode;

	/** 获取验证码的倒计时 **/
	private TimeCount timeCount;
	private Map<String, Object> user;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_phone);

		// Read once here; its "token" entry is appended to the update URL on submit.
		user = ((MyApplication) getApplication()).getCurrentUser();
		pd = new ProgressDialog(this);
		// Non-cancelable, so it stays up until handlerMessage dismisses it after the reply.
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		ll_submit = (RelativeLayout) findViewById(R.id.ll_submit);
	
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		btn_code = (Button) findViewById(R.id.btn_code);
		
		// onTick shows millisUntilFinished / 1000 truncated, so 59400 ms remaining displays as
		// 59s.
		timeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象 总时长60s 间隔1s
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		ll_submit.setOnClickListener(this);
		btn_code.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back finishes with the same slide-out as the back button and consumes the key; other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// ***************************************修改手机号Start***************************************
		case 32772:
			vCode = (String) msg.obj;// null：网络异常；EXCEPTION：数据异常；W：未注册；500：服务器异常；200：已发送
			if (vCode == null) {
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			} else {
				if ("EXCEPTION".equals(vCode)) {// 请求异常
					utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
				} else if ("W".equals(vCode)) {// 手机号未注册
					utils.showToast(getApplicationContext(), "此手机号还未注册，赶快去注册吧");
					// Only "W" and "500" stop the countdown and unlock the button at once; null
					// and "EXCEPTION" leave the 60 s lock running.
					timeCount.cancel();
					request();
				} else if ("500".equals(vCode)) {// 服务器异常
					utils.showToast(getApplicationContext(), "服务器异常");
					timeCount.cancel();
					request();
				} else {// 验证码已发送
					utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
				}
			}
			break;
		// 0x4209 equals 16905, the second code handed to PostDataThread on submit.
		case 0x4209:
			utils.showToast(getApplicationContext(), "修改手机号失败");
			break;
		case 16384:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> usermapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> userresultList = Resolve.getInstance().getList(usermapXML, "result");
			
			if (userresultList != null && userresultList.size() > 0) {
				// Only the first result entry is checked, and any code other than "200" is ignored
				// with no toast.
				if ("200".equals(getParse().isNull(userresultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(usermapXML, "userinf");
					// A positive rid means the number already belongs to an account. Zero or a
					// value that does not parse goes on to send the SMS and start the countdown.
					int RID = getParse().parseInt(userinfList.get(0).get("rid"));
					if (RID > 0) {// 电话已注册
						utils.showToast(getApplicationContext(), "该手机已注册，请更换手机号！");
					} else {
						new GetMSGCodeThread(handler, 32772, newPhone, String.format(getString(R.string.change_phone_msg_zh), "$vcode$"), "reg").start();
						timeCount.start();
					}
				}
			}
			break;
		case 16896:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> updateMapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> updateResultList = Resolve.getInstance().getList(updateMapXML, "result");

			if (updateResultList != null && updateResultList.size() > 0) {
				// Unlike the existence check, this compares the raw value without isNull, so only
				// a String "200" matches.
				if ("200".equals(updateResultList.get(0).get("code"))) {
					ArrayList<Map<String, Object>> updateInfList = Resolve.getInstance().getList(updateMapXML, "userinf");
					if (updateInfList != null && updateInfList.size() > 0) {
						// 修改成功后清除登录信息，需用新手机号重新登录
						Map<String, String> userMap = new HashMap<String, String>();
						// The new number becomes the saved user name with an empty password and
						// the current user is cleared, so the caller, seeing result 501, must log
						// in again.
						userMap.put("userName", et_phone.getText().toString());
						userMap.put("userPWD", "");
						((MyApplication) getApplication()).setUserMap(userMap);
						((MyApplication) getApplication()).setUser(null);
						setResult(501);
						finish();
						utils.showToast(getApplicationContext(), "修改手机号成功，请重新登录~");
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}
				} else {
					// Any non-200 reply shows the server's msg field.
					utils.showToast(getApplicationContext(), getParse().isNull(updateResultList.get(0).get("msg")));
				}
			}
			break;
		// ***************************************修改手机号End*****************************************
		default:
			break;
		}
		// Runs for every message, including unmatched ones.
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.ll_submit:
			// The press animation plays whether or not validation passes.
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
			if (isSubmit()) {
				pd.setMessage("正在更新手机号...");
				pd.show();
				setKeyBoadGone();
				Map<String, String> mapPost = new HashMap<String, String>();
				mapPost.put("field_14", et_phone.getText().toString());
				mapPost.put("smscode", et_code.getText().toString().trim());// 验证码由服务器核对
				new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(user.get("token")), mapPost, handler, 16896, 16905).start();
			}
			break;
		case R.id.btn_code:
			setKeyBoadGone();
			// Set from the field before any check, so an invalid entry still replaces the number
			// used by isSubmit.
			newPhone = getParse().isNull(et_phone.getText());
			if (newPhone == null || newPhone.length() == 0) {
				utils.showToast(getApplicationContext(), "请填写新手机号");
			} else {
				if (isMobileNO(newPhone)) {
					// The reply comes back as what 16384 and is handled in handlerMessage.
					new GetDataThread(getApplicationContext(), "/CAPool/IsUSExits.aspx?data=" + newPhone, handler, 16384, -1, -1, false).start();
				} else {
					utils.showToast(getApplicationContext(), "手机号格式不正确");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断新手机号是否填写正确
	 * 
	 * @return
	 */
	private boolean isSubmit() {
		// Checks run in order: phone present, phone format, code present, SMS status. Example:
		// field "13912345678", code "1234", vCode "200", newPhone "13912345678" returns true.
		boolean flag = false;
		if (et_phone.getText() == null || et_phone.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请填写新手机号");
		} else {
			if (isMobileNO(et_phone.getText().toString())) {
				String code = et_code.getText() == null ? "" : et_code.getText().toString().trim();
				if (code.length() == 0) {
					utils.showToast(getApplicationContext(), "请填写验证码");
				} else if (vCode == null || "EXCEPTION".equals(vCode) || "W".equals(vCode) || "500".equals(vCode)
						|| !et_phone.getText().toString().equals(newPhone)) {
					utils.showToast(getApplicationContext(), "验证码不正确");
				} else {
					flag = true;
				}
			} else {
				utils.showToast(getApplicationContext(), "手机号格式不正确");
			}
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so onTick and onFinish do not touch views of a destroyed activity.
		timeCount.cancel();
		super.onDestroy();
	}

	/**
	 * CountDownTimer whose ticks keep the code request locked and whose finish calls request() to
	 * unlock it.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			request();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The locked state is reapplied on every tick, not just once at start.
			et_phone.setEnabled(false);
			btn_code.setClickable(false);
			btn_code.setTextColor(Color.GRAY);
			btn_code.setBackgroundResource(R.drawable.gray_bg_false);
			btn_code.setText("重发(" + millisUntilFinished / 1000 + "s)");
		}
	}

	/**
	 * Restores the phone field and code button to their initial state; called when the countdown
	 * ends or a send fails with "W" or "500".
	 */
	public void request() {
		et_phone.setEnabled(true);
		btn_code.setText("获取验证码");
		btn_code.setClickable(true);
		btn_code.setTextColor(getResources().getColor(R.color.white));
		btn_code.setBackgroundResource(R.drawable.blue_bt);
	}

	public static boolean isMobileNO(String mobiles) {
		// matches() needs the whole string to fit. "13812345678" passes; "12812345678" fails on
		// the second digit; ten digits fail on length.
		String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (TextUtils.isEmpty(mobiles)) {
			return false;
		} else {
			return mobiles.matches(telRegex);

		}
	}

	/**
	 * 收起键盘
	 */
	private void setKeyBoadGone() {
		// Both fields are hidden because either one may hold focus.
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
		input.hideSoftInputFromWindow(et_code.getWindowToken(), 0);
	}
}
