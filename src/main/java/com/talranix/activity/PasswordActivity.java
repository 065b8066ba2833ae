/*
 * Lets a logged-in user set a new password: the submit row checks the two entries locally, then
 * posts the new password as field_11 to CAPool/UpdClienter.aspx with the user's token on a
 * PostDataThread. The reply comes back through handlerMessage, where a result code of "200" clears
 * the saved password and the current user, sets result 501 and closes; any other outcome shows a
 * toast and keeps the screen open. The progress dialog cannot be cancelled by the user and is
 * dismissed after every message the handler receives.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码. 成功后结束登录, 回 501(同修改手机号)
 */
public class PasswordActivity extends MyBaseFragmentActivity {

	private RelativeLayout rl_back;
	private RelativeLayout ll_submit;
	private EditText et_password;// 新密码
	private EditText et_password_again;// 确认密码

	private ProgressDialog pd;
	/**
	 * Taken once in init; its token is appended to the update URL on submit.
	 */
	private Map<String, Object> user;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_password);

		user = ((MyApplication) getApplication()).getCurrentUser();
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		ll_submit = (RelativeLayout) findViewById(R.id.ll_submit);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password_again = (EditText) findViewById(R.id.et_password_again);
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		ll_submit.setOnClickListener(this);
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32770:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			// The reply is read as a list of "result" records, and only the first record's code
			// and msg are used.
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					// 修改成功后清除登录信息, 需用新密码重新登录
					MyApplication app = (MyApplication) getApplication();
					Map<String, String> userMap = new HashMap<String, String>();
					// Only userName is carried over; userPWD becomes the empty string and
					// setUser(null) drops the logged-in user object.
					userMap.put("userName", getParse().isNull(getParse().parseMap(app.getUserMap()).get("userName")));
					userMap.put("userPWD", "");
					app.setUserMap(userMap);
					app.setUser(null);
					// Set before finish so the code reaches the caller's onActivityResult.
					setResult(501);
					finish();
					utils.showToast(getApplicationContext(), "密码修改成功，请重新登录~");
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					// A reply whose code is not 200 shows the server's msg text.
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "密码修改失败!");
			}
			break;
		case 39319:
			// 39319 is the failure code handed to PostDataThread, alongside 32770 for a reply.
			utils.showToast(getApplicationContext(), "密码修改失败!");
			break;
		default:
			break;
		}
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
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
			setKeyBoadGone();
			// isSubmit shows its own toast when it fails, so nothing else happens here in that
			// case.
			if (isSubmit()) {
				pd.setMessage("正在修改密码...");
				pd.show();
				Map<String, String> mapPost = new HashMap<String, String>();
				// Only the new password is sent; the confirmation is compared locally in isSubmit.
				mapPost.put("field_11", et_password.getText().toString());
				new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(user.get("token")), mapPost, handler, 32770, 39319).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断两次输入的新密码
	 */
	private boolean isSubmit() {
		String password = getParse().isNull(et_password.getText());
		// Checks run in order and stop at the first failure, each with its own toast: empty
		// password, empty confirmation, mismatch, then length outside 6 to 20. For example,
		// "abc12" typed twice passes the first three checks and fails on its length of 5.
		if (password.length() == 0) {
			utils.showToast(getApplicationContext(), "请输入新密码");
		} else if (getParse().isNull(et_password_again.getText()).length() == 0) {
			utils.showToast(getApplicationContext(), "请确认密码");
		} else if (!password.equals(getParse().isNull(et_password_again.getText()))) {
			utils.showToast(getApplicationContext(), "您两次输入的密码不一致");
		} else if (!(password.length() >= 6 && password.length() <= 20)) {
			utils.showToast(getApplicationContext(), "密码在6~20位之间");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 收起键盘
	 */
	private void setKeyBoadGone() {
		InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
		input.hideSoftInputFromWindow(et_password_again.getWindowToken(), 0);
	}
}
