/*
 * Runs a two-step password reset over the network: an SMS code is requested for the entered phone
 * number, then the phone number and code are exchanged for a token, and the token is used to post
 * the new password. Clicks start the background threads, and each thread reports back through the
 * shared handler, where handlerMessage branches on the message's what code. The TimeCount
 * countdown locks the phone field and code button for 60 seconds after a code request, and
 * request() unlocks them again. On success the phone number is stored as the app's user name and
 * the activity finishes with result 500.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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

public class ForgetPwdActivity extends MyBaseFragmentActivity implements View.OnTouchListener{
    private RelativeLayout rl_back;
    private EditText et_phone;
    private EditText et_phonecode;
    private Button btn_code;
    private Button btn_submit;

    private EditText et_password;
    private EditText et_passwordagain;
    
    /**
     * Created in setViewData and started only after a code request passes validation; cancelled on
     * server rejection and in onDestroy.
     */
    private TimeCount timeCount;
    
	private String vCode;
	private ProgressDialog pd;
    /**
     * Handles every thread reply. The progress dialog is dismissed at the end for all codes except
     * the SMS reply, and the token step returns early so the dialog stays up while the password
     * update runs.
     */
    @Override
    protected void handlerMessage(Message msg) {
	switch (msg.what) {
	// 手机验证码
	case 32772: {
	    // The SMS thread's reply is a string: null means no network, "EXCEPTION" a data error, "W"
	    // an unregistered number, "500" a server error, and anything else counts as sent.
	    vCode = (String) msg.obj;
	    if (vCode == null) {
		utils.showToast(getApplicationContext(), getString(R.string.network_exception));
	    } else {
		if ("EXCEPTION".equals(vCode)) {
		    utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
		}else if ("W".equals(vCode)) {
		    utils.showToast(getApplicationContext(), "此手机号还未注册，赶快去注册吧");
		    // CountDownTimer.cancel does not call onFinish, so request() is called by hand to
		    // unlock the phone field and code button.
		    timeCount.cancel();
		    request();
		}else if ("500".equals(vCode)) {
		    utils.showToast(getApplicationContext(), "服务器异常");
		    timeCount.cancel();
		    request();
		} else {
		    utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
		}
	    }

	}
	    break;
	// 获取成功之后
	case 32768: {
	    // Reply to the token request. The password is only posted when the result code is "200"
	    // and a non-empty token comes back; any other outcome falls through to dismiss the dialog.
	    Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
	    ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
	    if (resultList != null && resultList.size() > 0) {
		if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {

		    ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
		    if (userinfList != null && userinfList.size() > 0) {
			String token = getParse().isNull(userinfList.get(0).get("token"));
			if (!token.equals("")) {
			    Map<String, String> postMap = new HashMap<String, String>();
			    postMap.put("field_11", getParse().isNull(et_password.getText()));
			    // The new password goes in field_11, and the token travels in the query string.
			    // Success arrives as 32770 and failure as 39319.
			    new PostDataThread("CAPool/UpdClienter.aspx?token=" + token, postMap, handler,
				    32770, 39319).start();
			    return;// 等待修改密码的结果，等待条保持显示
			}
		    }

		} else {
		    utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
		}
	    }

	}
	    break;
	// Reply to the password update.
	case 32770: {
	    Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
	    ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
	    if (resultList != null && resultList.size() > 0) {
		if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
		    utils.showToast(getApplicationContext(), "密码修改成功!");
		    Map<String, String> userMap = new HashMap<String, String>();
		    userMap.put("userName", getParse().isNull(et_phone.getText()));
		    // The password is stored blank, so the login screen refills only the user name after
		    // this activity returns.
		    userMap.put("userPWD", "");
		    ((MyApplication) getApplication()).setUserMap(userMap);
		    // LoginActivity checks for result 500 on request code 1 to refill its fields from the
		    // stored user map.
		    setResult(500);
		    finish();
		    overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
		    utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
		}
	    } else {
		utils.showToast(getApplicationContext(), "密码修改失败!");
	    }
	}
	    break;
	// Failure code given to PostDataThread for the password update.
	case 39319:
	    utils.showToast(getApplicationContext(), "密码修改失败!");
	    break;
	// Network and data failure codes given to GetDataThread for the token request.
	case 39321:
	    utils.showToast(getApplicationContext(), getString(R.string.network_exception));
	    break;
	case 39320:
	    utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
	    break;
	}
	if (msg.what != 32772) {// 获取验证码不用等待条
	    pd.dismiss();
	}
    }

    @Override
    protected void init(Bundle arg0) {
	setContentView(R.layout.activity_forgetpwd);
	pd = new ProgressDialog(this);
    }

    @Override
    protected void initView() {
	rl_back = (RelativeLayout) findViewById(R.id.rl_back);

	et_phone = (EditText) findViewById(R.id.et_phone);
	et_phonecode = (EditText) findViewById(R.id.et_phonecode);
	btn_code = (Button) findViewById(R.id.btn_code);
	
	btn_submit = (Button) findViewById(R.id.btn_submit);
	
	et_password = (EditText) findViewById(R.id.et_password);
	et_passwordagain = (EditText) findViewById(R.id.et_passwordagain);

    }

    @Override
    protected void setViewData() {
	// Runs for 60 seconds and ticks once per second.
	timeCount = new TimeCount(60000, 1000);
    }

    @Override
    protected void initEvent() {
	rl_back.setOnClickListener(this);

	btn_code.setOnClickListener(this);

	et_phone.setOnTouchListener(this);
	et_phonecode.setOnTouchListener(this);
	
	btn_submit.setOnClickListener(this);
	
	et_password.setOnTouchListener(this);
	et_passwordagain.setOnTouchListener(this);

    }

    @Override
    protected void getData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    finish();
	    overridePendingTransition(R.anim.left_in, R.anim.right_out);
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Makes the touched field focusable again, and returns false so the touch still gets the
     * field's normal handling.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText) v).setFocusable(true);
		((EditText) v).setFocusableInTouchMode(true);

		return false;
	}
    
    /**
     * Hides the soft keyboard for each of the four input fields before a request is sent.
     */
    private void setKeyBoadGone() {
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
	imm.hideSoftInputFromWindow(et_phonecode.getWindowToken(), 0);
	imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
	imm.hideSoftInputFromWindow(et_passwordagain.getWindowToken(), 0);
    }
    
    /**
     * 判断是否是手机号码
     */
    public static boolean isMobileNO(String mobiles) {
	// Accepts exactly 11 digits: "13812345678" matches, while "12812345678" fails on the second
	// digit and a 10-digit number fails on length.
	String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
	if (TextUtils.isEmpty(mobiles))
	    return false;
	else
	    return mobiles.matches(telRegex);
    }
    
    /**
     * Unlocks the phone field and restores the code button's text, colour and background, undoing
     * what onTick sets.
     */
    public void request() {
	et_phone.setEnabled(true);
	btn_code.setText("获取验证码");
	btn_code.setClickable(true);
	btn_code.setTextColor(getResources().getColor(R.color.white));
	btn_code.setBackgroundResource(R.drawable.blue_bt);
    }
    
    /**
     * Checks run in order, and only the first failure is shown: empty phone, empty code, empty
     * password, empty confirmation, mismatch, then length.
     */
    public boolean loginok() {
	if (et_phone.getText() == null || et_phone.getText().toString().length() == 0) {
	    utils.showToast(getApplicationContext(), "请输入手机号");
	} else if (et_phonecode.getText() == null || et_phonecode.getText().toString().length() == 0) {
	    utils.showToast(getApplicationContext(), "请输入验证码");
	} else if (et_password.getText() == null || et_password.getText().toString().length() == 0) {
	    utils.showToast(getApplicationContext(), "请设置密码");
	} else if (et_passwordagain.getText() == null || et_passwordagain.getText().toString().length() == 0) {
	    utils.showToast(getApplicationContext(), "请确认密码");
	} else if (!et_password.getText().toString().equals(et_passwordagain.getText().toString())) {
	    utils.showToast(getApplicationContext(), "您两次输入的密码不一致");
	}else if (!(et_password.getText().toString().length() >= 6 && et_password.getText().toString().length() <= 20 )) {
		utils.showToast(getApplicationContext(), "密码在6~20位之间");
	} else {
	    return true;
	}
	return false;
	
    }
    
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.rl_back:
	    finish();
	    overridePendingTransition(R.anim.left_in, R.anim.right_out);
	    break;
	case R.id.btn_submit:
		setKeyBoadGone();
	    if (loginok()) {
		pd.setMessage("正在修改密码...");
		pd.show();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// Phone and code are inserted into the query string as typed, without encoding.
		String url = String.format("CAPool/GetTokenBySMS.aspx?mphone=%s&smscode=%s", et_phone.getText().toString(), et_phonecode.getText().toString());
		// Success is reported as 32768, a network failure as 39321 and a data failure as 39320.
		new GetDataThread(getApplicationContext(), url, handler, 32768, 39321,
			39320, false).start();

	    }
	    break;
	case R.id.btn_code:
	    setKeyBoadGone();
	    String phoneNumber = getParse().isNull(et_phone.getText());
	    if (phoneNumber == null || phoneNumber.length() == 0) {
		utils.showToast(getApplicationContext(), "请填写手机号");
	    } else {
		if (isMobileNO(phoneNumber)) {
		    new GetMSGCodeThread(handler, 32772, phoneNumber, String.format(
			    getString(R.string.forget_pwd_msg_zh), "$vcode$"), "fpw").start();
		    // The countdown starts right after the request thread, so the button is locked even
		    // before the reply arrives.
		    timeCount.start();// 开始计时
		} else {
		    utils.showToast(getApplicationContext(), "手机号格式不正确");
		}
	    }
	    break;
	}
    }

    @Override
    protected boolean isUserMapNull() {
	return false;
    }

    @Override
    protected boolean isToken() {
	return false;
    }
    
    
    
    @Override
    protected void onDestroy() {
	// Stops the timer so that its ticks and onFinish no longer touch this activity's views after
	// it is destroyed.
	timeCount.cancel();
	super.onDestroy();
    }
    
    /**
     * Inner class, so its callbacks reach the activity's views and request() directly.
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
			et_phone.setEnabled(false);
			btn_code.setClickable(false);
			btn_code.setTextColor(Color.GRAY);
			btn_code.setBackgroundResource(R.drawable.gray_bg_false);
			// Integer division truncates the remaining time, for example 59400 ms shows as
			// "重发(59s)".
			btn_code.setText("重发(" + millisUntilFinished / 1000 + "s)");
		}
	}
    
}
