/*
 * Holds process-wide state in static fields and keeps the current user, the saved login and the
 * global configuration both in memory and in cache files through SaveListObject. init loads the
 * user and the saved login from cache and stores the application as the static context.
 * getConfigure serves the configuration from memory or cache. Otherwise it starts a GetDataThread
 * whose messages reach the handler, which reports to the most recently passed OnGetConfigure.
 */
package com.talranix.application;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talranix.Wallpaper.R;
import com.talranix.base.BaseApplication;
import com.talranix.contants.OnGetConfigure;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Encipher;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends BaseApplication {

	public static String PHONESTR;

	public static File fileUri;
	public static Context context;

	public static String WEBSTR;
	
	/**
	 * 图片列表
	 */
	public static List<Map<String, Object>> imgList = new ArrayList<Map<String, Object>>();
	public static Map<String, Object> walltypeObjAll;

	public static ArrayList<Map<String, Object>> walltypeObj; // 分类

	public static String search;
	public static String ORDMINPRICE;
	
	public static boolean isLogin = false;
	public static boolean isShowDilog = false;
	// 是否刷新订单列表
	public static boolean IS_ORDER_REFRESH = false;
	// 是否微信支付
	public static boolean WXPAY = false;
	public static boolean ISORDER = false;
	
	/**
	 * 是否提交了申请审核信息
	 */
	public static boolean isShenHe = false;
	/**
	 * 是否退出程序
	 */
	public static boolean isExit = false;
	
	// 推送消息的类型
	public static int TUISONG_TYPE = 0;

	/**
	 * 当前用户
	 */
	private Map<String, Object> user;
	/**
	 * 登录后保存的用户名密码
	 */
	private Map<String, String> userMap;

	private OnGetConfigure onGetConfigure;

	@Override
	protected String initDomain() {
		return getString(R.string.ip);
	}

	public static Map<String, Map<String, Object>> configure;

	@Override
	protected void init() {

		getCurrentUser();
		getUserMap();

		context = this;
	}

	/**
	 * 获取当前用户信息
	 * 
	 * @return 当前用户信息
	 */
	public Map<String, Object> getCurrentUser() {
		// While user is null, every call reads the cache entry again.
		if (user == null)
			user = (Map<String, Object>) SaveListObject.getInstance().openObject(
					MyUtils.getInstance().getCache(getApplicationContext(),
							"USER/user", "userInfo", true));
		return user;
	}

	/**
	 * 设置/更改当前用户信息
	 * 
	 * @param user
	 */
	public void setUser(Map<String, Object> user) {
		// A null user deletes the cache entry, so a later read finds no saved user.
		if (user == null)
			MyUtils.getInstance()
					.getCache(getApplicationContext(), "USER/user",
							"userInfo", true).delete();
		else
			SaveListObject.getInstance().saveObject(
					MyUtils.getInstance().getCache(getApplicationContext(),
							"USER/user", "userInfo", true), user);
		this.user = user;
	}

	/**
	 * 获取登录后保存的用户名和密码
	 * 
	 * @return 用户名和密码
	 */
	public Map<String, String> getUserMap() {
		if (userMap == null) {
			userMap = (Map<String, String>) SaveListObject.getInstance().openObject(
					MyUtils.getInstance().getCache(getApplicationContext(),
							"USER/user", "login", true));
			if (userMap != null)
				try {
					// The stored userPWD is passed through Encipher.jieMi and replaced in the map.
					// If that throws, the exception is dropped and the stored value stays.
					String pwd = Encipher.jieMi(userMap.get("userPWD"));
					userMap.put("userPWD", pwd);
				} catch (UnsupportedEncodingException e) {
				} catch (Exception e) {
				}
		}

		return userMap;
	}

	/**
	 * 设置或更改登录后保存的用户名密码
	 * 
	 * @param userMap
	 */
	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
		if (userMap != null) {
			try {
				// Only userName and userPWD are saved, with userPWD passed through Encipher.jiaMi,
				// while the in-memory userMap keeps the value as given. If anything here throws,
				// nothing is saved and the error is dropped.
				Map<String, String> um = new HashMap<String, String>();
				String un = userMap.get("userName");
				String pwd = Encipher.jiaMi(userMap.get("userPWD"));
				um.put("userName", un);
				um.put("userPWD", pwd);
				SaveListObject.getInstance().saveObject(
						MyUtils.getInstance().getCache(getApplicationContext(),
								"USER/user", "login", true), um);
			} catch (Exception e) {
			}
		} else
			MyUtils.getInstance()
					.getCache(getApplicationContext(), "USER/user",
							"login", true).delete();
	}

	/**
	 * 保存全局配置信息
	 * 
	 * @param configure
	 */
	public synchronized void setConfigure(Map<String, Map<String, Object>> configure) {
		// configure is static, so this replaces the value for every user of the class field. A
		// null value is not written, so the previous cache file stays and the next getConfigure
		// call reloads it.
		this.configure = configure;
		if (configure != null)
			SaveListObject.getInstance().saveObject(
					MyUtils.getInstance().getCache(this, "configure", "configure", true),
					configure);
	}

	/**
	 * 获取全局配置信息, 如果为空则会取接口请求的
	 */
	public synchronized void getConfigure(OnGetConfigure onGetConfigure) {

		// Kept in a field so the handler can reach it. A later call replaces it, and only that
		// listener hears the thread's result.
		this.onGetConfigure = onGetConfigure;

		if (configure == null)
			configure = (Map<String, Map<String, Object>>) SaveListObject
					.getInstance().openObject(
							MyUtils.getInstance().getCache(this, "configure",
									"configure", true));

		if (configure != null) {
			if (onGetConfigure != null)
				onGetConfigure.onGetConfigure(configure);
		} else
			new GetDataThread(this, "xml/version.xml", handler, 0x8000, 0x9999, 0x9998,
					false).start();

	}

	/**
	 * The message codes match those passed to GetDataThread in getConfigure. The result map is
	 * handed to the listener but not stored in configure.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x8000:
				// When the listener is missing or the message carries no map, control falls
				// through to the data exception case.
				if (onGetConfigure != null && msg.obj != null) {
					onGetConfigure.onGetConfigure((Map<String, Map<String, Object>>) msg.obj);
					break;
				}
				// 没有取到配置时按数据异常处理
			case 0x9998:
				if (onGetConfigure != null)
					onGetConfigure.onDataException();
				break;
			case 0x9999:
				if (onGetConfigure != null)
					onGetConfigure.onNetworkExecption();
				break;
			}
		};
	};
	
}
