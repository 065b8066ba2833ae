/*
 * A press more than 2000 ms after the remembered one shows a hint, while a sooner press closes
 * CrashHandler's activities.
 */
package com.talranix.utils;

import android.content.Context;

/**
 * 两秒内按两次返回键退出
 */
public class TwoQuit {

	private long lastTime;

	public void finish(Context c) {
		long now = System.currentTimeMillis();
		if (now - lastTime > 2000) {
			lastTime = now;
			MyUtils.getInstance().showToast(c, "再按一次退出程序");
		} else
			CrashHandler.finish();
	}
}
