/*
 * Registers the app with the WeChat API, shows a toast when the WeChat client is missing, then
 * closes straight away in both cases, so the caller's login screen comes back with no result set.
 */
package com.talranix.Wallpaper.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信登录(LoginActivity 带 "ID"=1 打开). 没有微信客户端时提示后关闭, 不登录
 */
public class WXEntryActivity extends Activity {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		if (!api.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
		}
		// 授权登录要由微信客户端完成, 本机没有, 回到登录界面
		finish();
	}
}
