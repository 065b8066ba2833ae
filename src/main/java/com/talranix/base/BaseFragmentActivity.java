/*
 * Activity base: onCreate registers the activity with CrashHandler, creates the Handler that
 * forwards to handlerMessage, and then calls init, initView, setViewData, initEvent and getData in
 * that order; onDestroy unregisters it. Because getData runs last, views and listeners are ready
 * before any loading starts.
 */
package com.talranix.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.talranix.utils.CrashHandler;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;

public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {

	protected MyUtils utils;

	/**
	 * 线程的结果都发到这里, 交给 handlerMessage
	 */
	protected Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.addActivity(this);
		utils = MyUtils.getInstance();
		// Created before the hooks run, so getData can pass it to worker threads.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				handlerMessage(msg);
			}
		};
		init(savedInstanceState);
		initView();
		setViewData();
		initEvent();
		getData();
	}

	@Override
	protected void onDestroy() {
		CrashHandler.removeActivity(this);
		super.onDestroy();
	}

	protected Parse getParse() {
		return Parse.getInstance();
	}

	// 获取传递过来参数, setContentView
	protected abstract void init(Bundle savedInstanceState);

	// 查找控件
	protected abstract void initView();

	// 加载数据
	protected abstract void setViewData();

	// 设置点击事件
	protected abstract void initEvent();

	// 获取数据
	protected abstract void getData();

	protected abstract void handlerMessage(Message msg);
}
