/*
 * Lets a logged-in user type feedback and submit it to the server. The submit click hides the
 * keyboard and rejects blank text. When logged in, it posts userid, dtoken and message through a
 * PostDataThread; when not, it opens LoginActivity. handlerMessage reads the "result" list from
 * the reply: code "200" clears the box, and anything else shows the server's "msg". The user map
 * is read in init and refreshed in onResume, so a login made from this screen is used by the next
 * submit.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
 * 用户反馈界面
 */
public class FeedBackActivity extends MyBaseFragmentActivity {

	/**页面头部返回按钮*/
	private RelativeLayout rl_back;
	/**用户反馈输入内容输入框*/
	private EditText et_content;
	/**提交按钮*/
	private Button btn_submit;
	/**登录用户*/
	private Map<String, Object> user;
	/**进度条*/
	private ProgressDialog pd;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		user = getParse().parseMap(((MyApplication) getApplication()).getCurrentUser());
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交数据...");
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		et_content = (EditText) findViewById(R.id.et_content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	/**退出事件*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**隐藏输入法软键盘*/
	private void setKeyBoadGone() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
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
			// The text is trimmed first, so input made only of spaces counts as empty and is
			// rejected with a toast.
			String str_content = getParse().isNull(et_content.getText()).trim();
			if (str_content.equals("") || str_content.equals(null)) {
				utils.showToast(getApplicationContext(), "意见内容不能为空");
				return;
			}
			if (isLogin()) {
				// The dialog shown here is closed by handlerMessage, which gets 16896 with the
				// parsed reply or 39321 on a network error.
				pd.show();
				// 如果登录用户不为空，则提交用户的反馈信息
				Map<String, String> bd = new HashMap<String, String>();
				// The user id comes from the "sid" of the map captured in init or in the latest
				// onResume.
				bd.put("userid", getParse().isNull(user.get("sid")));
				bd.put("dtoken", utils.getDeviceId(getApplicationContext()));
				bd.put("message", str_content);
				// 开启意见反馈接口的线程
				new PostDataThread("CAPool/PostCGMessage.aspx", bd, handler, 16896, 39321).start();
			} else {
				utils.showToast(getApplicationContext(), "登录后才能反馈意见~");
				Intent goLogin = new Intent(getApplicationContext(),LoginActivity.class);
				// The typed text stays in the box while the login screen is open.
				startActivityForResult(goLogin, 400);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 16896:
			Map<String, Map<String, Object>> mapXML4 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList4 = Resolve.getInstance().getList(mapXML4, "result");
			if (resultList4 != null && resultList4.size() > 0) {
				// Only the first result entry is checked, and its code is compared as the string
				// "200".
				if ("200".equals(resultList4.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "提交成功，感谢您的反馈~");
					// Clearing the box on success means another tap on submit meets the empty
					// check instead of resending.
					et_content.setText("");
					setKeyBoadGone();
				} else {
					utils.showToast(getApplicationContext(),getParse().isNull(resultList4.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "反馈意见失败");
			}
			break;
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		}
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isLogin()) {
			// Reloading here picks up a user who logged in from the screen opened by the submit
			// button.
			user = ((MyApplication) getApplication()).getCurrentUser();
		}
	}
}
