/*
 * Fragment base that sets up the shared helpers and a main-thread Handler in onCreateView, then
 * runs the subclass hooks in a fixed order: init, inflating the layout chosen by setLayoutRes,
 * initView, setViewData, initEvent and getData. Messages posted to the handler go to
 * handlerMessage. Login checks and dialing are forwarded to the hosting activity, cast to
 * MyBaseFragmentActivity, so the fragment must be attached to one.
 */
package com.talranix.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	protected MyUtils utils;
	protected Handler handler;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;

	/**
	 * 是否第一次创建(子类在 init 中设置)
	 */
	protected boolean isFrist;

	private int layoutRes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		utils = MyUtils.getInstance();
		imageLoader = ImageLoader.getInstance();
		options = BaseApplication.OPTIONS;
		// Created once per fragment instance, so the same handler is kept when the view is
		// rebuilt.
		if (handler == null)
			handler = new Handler() {
				public void handleMessage(Message msg) {
					handlerMessage(msg);
				}
			};
		// init 里先调用 setLayoutRes
		init();
		// layoutRes stays 0 if init did not call setLayoutRes, and inflating 0 fails.
		View rootview = inflater.inflate(layoutRes, container, false);
		initView(rootview);
		setViewData();
		initEvent();
		getData();
		return rootview;
	}

	/**
	 * 设置布局, init() 中调用
	 */
	protected void setLayoutRes(int layoutResId) {
		layoutRes = layoutResId;
	}

	protected Parse getParse() {
		return Parse.getInstance();
	}

	/**
	 * 与所在界面的判断相同
	 */
	protected boolean isLogin() {
		return ((MyBaseFragmentActivity) getActivity()).isLogin();
	}

	protected void startPhone(String phone) {
		((MyBaseFragmentActivity) getActivity()).startPhone(phone);
	}

	/**
	 * support-v4 r7 没有子 FragmentManager, 用所在界面的
	 */
	public FragmentManager getChildFragmentManager() {
		// Callers get the activity's manager, so fragments added through it belong to the
		// activity.
		return getFragmentManager();
	}

	protected abstract void init();

	protected abstract void initView(View rootview);

	protected abstract void setViewData();

	protected abstract void initEvent();

	protected abstract void getData();

	protected abstract void handlerMessage(Message msg);
}
