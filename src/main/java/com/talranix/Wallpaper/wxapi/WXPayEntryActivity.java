/*
 * Registers the app with the WeChat API, warns with a toast that the order stays unpaid when the
 * WeChat client is missing, and closes at once whether or not the client is there; no result is
 * set for the caller.
 */
package com.talranix.Wallpaper.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付(请求码400, 订单在 odid/title/price/Details 里). 没有微信客户端时提示未支付后关闭
 */
public class WXPayEntryActivity extends Activity {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		if (!api.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), "您还未安装微信客户端，订单未支付", Toast.LENGTH_SHORT).show();
		}
		// 支付要由微信客户端完成, 本机没有, 订单仍是待付款
		finish();
	}
}
