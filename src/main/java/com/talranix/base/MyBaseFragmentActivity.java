/*
 * Adds to BaseFragmentActivity a context, the shared image loader and display options, all set
 * before the parent onCreate runs the hooks, plus a login check and a dial helper that screens and
 * their fragments use.
 */
package com.talranix.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.Animation;

import com.talranix.application.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public abstract class MyBaseFragmentActivity extends BaseFragmentActivity {

	protected Context mContext;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;
	protected Animation animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 在 init() 之前设好, 子类可在 init() 里替换 options
		mContext = this;
		imageLoader = ImageLoader.getInstance();
		options = BaseApplication.OPTIONS;
		super.onCreate(savedInstanceState);
	}

	/**
	 * 是否已登录: 第三方登录看 isDsf, 否则要有 token 和保存的密码
	 */
	protected boolean isLogin() {
		MyApplication app = (MyApplication) getApplication();
		Map<String, Object> user = app.getCurrentUser();
		// Example: a third-party user with isDsf true counts as logged in even without a token;
		// any other user needs a token in the user record and a non-null userPWD in the saved user
		// map.
		if (user != null && getParse().parseBool(user.get("isDsf")))
			return true;
		Map<String, String> userMap = app.getUserMap();
		return user != null && user.get("token") != null && userMap != null && userMap.get("userPWD") != null;
	}

	/**
	 * 拨打电话(打开拨号界面)
	 */
	protected void startPhone(String phone) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	// 判空Map. 各界面声明, 基类不据此拦截(游客也要能进入)
	protected abstract boolean isUserMapNull();

	// 用户未登陆. 同上
	protected abstract boolean isToken();
}
