/*
 * Displays a text page fetched from the server and keeps a copy of it in a cache file. init reads
 * the cached text, and setViewData shows that text or, when there is none, a progress dialog.
 * getData always fetches a fresh copy on a worker thread. A successful reply overwrites both the
 * cache and the view, and failure toasts appear only when no text is on screen. The intent extra
 * "KEY" decides what the two base-class checks return.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetStringDataThread;
import com.talranix.utils.SaveListObject;

import java.io.File;

/**
 * 协议
 */
public class StringDataContentFragmentActivity extends MyBaseFragmentActivity {

	private TextView tv_user_protocol;

	/** 进度条对话框 */
	private ProgressDialog pd;

	/** 获取数据的URL */
	private String URL;

	/** 返回按钮 */
	private RelativeLayout rl_back;

	private File fileProtocol;

	/** 数据 */
	private String data;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		// KEY 2 returns true; KEY 1, any other value and a missing extra (read as 0) return false.
		switch (getIntent().getIntExtra("KEY", 0)) {
		case 1:
			return false;
		case 2:
			return true;
		default:
			return false;
		}
	}

	@Override
	protected boolean isToken() {
		// Same mapping as isUserMapNull: only KEY 2 returns true.
		switch (getIntent().getIntExtra("KEY", 0)) {
		case 1:
			return false;
		case 2:
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			// A null reply leaves both the cache and the displayed text unchanged.
			data = (String) msg.obj;
			if (data != null) {
				SaveListObject.getInstance().saveObject(fileProtocol, data);
				tv_user_protocol.setText(data);
			}
			break;
		case 39320:
			// data still holds the cached copy here, so the error is reported only when nothing is
			// shown.
			if (data == null)
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 39321:
			if (data == null)
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.fragmentactivity_string_data_content);
		// The cache file is resolved first so that the stored copy can be read before the views
		// are set up.
		fileProtocol = utils.getCache(getApplicationContext(), "USER/user", "userProtocol", true);
		URL = "CAPool/ComHtmlPage.aspx?pagename=ServiceAgreementAPP";
		data = (String) SaveListObject.getInstance().openObject(fileProtocol);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initView() {
		tv_user_protocol = (TextView) findViewById(R.id.tv_user_protocol);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
	}

	@Override
	protected void setViewData() {
		if (data != null) {
			tv_user_protocol.setText(data);
		}
		if (data == null)
			pd.show();
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// This request runs even when a cached copy exists, so the shown text is replaced once the
		// reply arrives.
		new GetStringDataThread(getApplicationContext(), URL, handler, 32768, 39321,
				39320, true).start();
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
}
