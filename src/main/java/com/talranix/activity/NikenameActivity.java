/*
 * Edits a single text field of the current user's profile: the nickname by default, or the email
 * or address when the "type" extra is "email" or "address". The starting text comes from the
 * "nickname" extra, and setViewData uses type to pick the title, hint, length limit and
 * empty-field message. On submit the text is posted to the profile update endpoint under a field
 * key chosen by the same type test. handlerMessage receives 0x4200 when a reply arrives and 0x4209
 * on failure, and a successful reply replaces the application's stored user and returns the new
 * text with result code 601.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NikenameActivity extends MyBaseFragmentActivity {
	private RelativeLayout rl_back, // 返回
	rl_submit; // 保存
	private EditText edt_content;// 内容

	private ProgressDialog pd;
	private String nickname;
	private TextView tv_title;
	/**
	 * "email" or "address" select those fields. Any other value, including none, edits the
	 * nickname.
	 */
	private String type;// 类型
	/**
	 * Message shown when submit is pressed with empty text, set in setViewData.
	 */
	private String toast;
	private Map<String, Object> user;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_nickname);
		// The user's token from this map is appended to the update URL.
		user = ((MyApplication) getApplication()).getCurrentUser();
		pd = new ProgressDialog(this);
		nickname = getParse().isNull(getIntent().getSerializableExtra(
				"nickname"));
		type = getParse().isNull(getIntent().getSerializableExtra("type"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_submit = (RelativeLayout) findViewById(R.id.rl_submit);
		edt_content = (EditText) findViewById(R.id.edt_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	protected void setViewData() {
		if (type != null && type.equals("email")) {
			tv_title.setText("修改邮箱");
			edt_content.setHint("请输入邮箱");
			// Email and address input is capped at 50 characters. The nickname branch sets no
			// filter here.
			edt_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					50) });
			toast = "邮箱不能为空";
		} else if (type != null && type.equals("address")) {
			tv_title.setText("修改地址");
			edt_content.setHint("请输入地址");
			edt_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					50) });
			toast = "地址不能为空";
		} else {
			toast = "昵称不能为空";
		}
		// Prefills the box with the value passed in, whichever field is being edited.
		edt_content.setText(nickname);
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		rl_submit.setOnClickListener(this);
		// 设置弹出软键盘
		Timer timer = new Timer();
		// Asks the input method to show the soft keyboard for the edit box 300 ms after the events
		// are wired.
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) edt_content
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edt_content, 0);
			}
		}, 300);

	}

	@Override
	protected void getData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.rl_submit:
			// The dialog is shown before validation, so the empty-text branch dismisses it itself.
			pd.setMessage("正在更新资料...");
			pd.show();
			setKeyBoadGone();
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.my_scale_10_8));
			if (edt_content.getText() == null || edt_content.getText().toString().length() == 0) {
				utils.showToast(getApplicationContext(), toast);
				pd.dismiss();
			} else {
				// The same type test as setViewData picks the posted key: field_15 for email,
				// field_31 for address, field_12 otherwise.
				Map<String, String> mapPost = new HashMap<String, String>();
				if (type != null && type.equals("email")) {
					mapPost.put("field_15", edt_content.getText().toString());
				} else if (type != null && type.equals("address")) {
					mapPost.put("field_31", edt_content.getText().toString());
				} else {
					mapPost.put("field_12", edt_content.getText().toString());
				}
				// 0x4200 is the what code for a reply and 0x4209 for a failed request, both
				// handled in handlerMessage.
				new PostDataThread("CAPool/UpdClienter.aspx?token="
						+ getParse().isNull(user.get("token")), mapPost,
						handler, 0x4200, 0x4209).start();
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
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 重写该方法，截获back按键
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setKeyBoadGone() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case 0x4209:
			utils.showToast(getApplicationContext(), "修改昵称失败");
			break;
		case 0x4200:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML3 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList3 = Resolve.getInstance()
					.getList(mapXML3, "result");
			if (resultList3 != null && resultList3.size() > 0) {
				// The code is compared as the string "200". Any other code shows the server's msg
				// instead.
				if ("200".equals(resultList3.get(0).get("code"))) {
					ArrayList<Map<String, Object>> userinfList = Resolve
							.getInstance().getList(mapXML3, "userinf");// 用户信息
					// If the reply carries no userinf entry, no toast is shown and the screen
					// stays open. Only the dialog is dismissed below.
					if (userinfList != null && userinfList.size() > 0) {
						utils.showToast(getApplicationContext(), "修改昵称成功~");
						((MyApplication) getApplication())
								.setUser(userinfList.get(0));
						Intent nickname = new Intent();
						nickname.putExtra("nickname",
								getParse().isNull(edt_content.getText()));
						// Result code 601 returns the edited text under "nickname" for every field
						// type.
						setResult(601, nickname);
						finish();
						overridePendingTransition(R.anim.left_in,
								R.anim.right_out);
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList3.get(0).get("msg")));
				}
			}
			break;
		default:
			break;
		}
		// Dismisses the dialog after every message, whether success, server error or failure.
		if (pd != null) {
			pd.dismiss();
		}
	}

}
