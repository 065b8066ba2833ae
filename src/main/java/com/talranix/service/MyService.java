/*
 * Returns START_STICKY, so the system recreates the service after killing it; binding is not
 * offered, as onBind returns null.
 */
package com.talranix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 用户登录期间一直运行的服务(登录后启动, 退出登录时停止)
 */
public class MyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
