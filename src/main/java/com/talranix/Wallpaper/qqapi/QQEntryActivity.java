/*
 * Starts a QQ login through the Tencent SDK as soon as the activity is created, with the activity
 * itself as the listener; all three callbacks close the activity, and an error also shows a toast
 * saying the QQ client is not installed.
 */
package com.talranix.Wallpaper.qqapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * QQ登录(LoginActivity 带 "ID"=1 打开). 登录不成功时提示后关闭, 不登录
 */
public class QQEntryActivity extends Activity implements IUiListener {

	private Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		mTencent.login(this, "all", this);
	}

	@Override
	public void onComplete(Object response) {
		// 登录结果要由QQ客户端给出, 本机没有, 走不到这里
		finish();
	}

	@Override
	public void onError(UiError e) {
		Toast.makeText(getApplicationContext(), "您还未安装QQ客户端", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onCancel() {
		finish();
	}
}
