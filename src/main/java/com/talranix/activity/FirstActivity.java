/*
 * Splash screen that loads start-up data in a fixed chain of requests and then routes to the guide
 * or the main screen. getData fetches ad images (16384). That handler stores them and requests the
 * version XML for config (20487). The config handler stores the minimum order price and contact
 * details and requests the same XML again for wallpaper specs (20488), which are stored before an
 * UpdateThread is started. On 33024 it either finishes, when other activities are open, or waits
 * three seconds and goes to the guide on first run or home otherwise; the error codes 16385 and
 * 16386 only show a toast, so the chain does not go on after them.
 */
package com.talranix.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.thread.GetDataThread;
import com.talranix.update.UpdateThread;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.Resolve;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FirstActivity extends BaseFragmentActivity {

    /**
     * Set in init and read by the static isWorked, so isWorked must not run before init.
     */
    private static Context context;

    @Override
    public void onClick(View v) {
            }

    /**
     * Holds only the image request thread; getVersion and getVersion2 use local ones.
     */
    private GetDataThread getDataThread;//创建线程

    /**
     * 是否第一次进入
     **/
    boolean isFirstIn = false;

    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;
    // 延迟3秒
    private static final long SPLASH_DELAY_MILLIS = 3000;

    private static final String SHAREDPREFERENCES_NAME = "first_pref";// SharedPreferences文件名

    /**
     * Handler:跳转到不同界面
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs the delayed navigation posted from the 33024 case; both targets finish this
            // activity.
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 进入主界面
     */
    private void goHome() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        // Finishing after starting the next screen keeps the splash off the back stack.
        finish();
    }

    /**
     * 进入引导界面
     */
    private void goGuide() {
        Intent intent = new Intent(getApplicationContext(), GuideActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        finish();
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            // 获取启动页广告图片
            case 16384:
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> mArrayList = Resolve.getInstance().getList(map, "item");
                // The ad list is stored in a static field of MyApplication before the config
                // request starts; an error code for the images skips this step and the rest of the
                // chain.
                MyApplication.imgList = mArrayList;
                getVersion();
                break;
            case 16385:
                utils.showToast(getApplicationContext(), "网络异常，获取广告图片失败!");
                break;
            case 16386:
                utils.showToast(getApplicationContext(), "数据解析异常，获取广告图片失败!");
                break;
            case 20487:
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> mapX = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> configList = Resolve.getInstance().getList(mapX, "item");
                // Each config item is matched by its "title" and items with other titles are
                // skipped; if a title appears twice, the later item's values are the ones kept.
                for (int i = 0; i < configList.size(); i++) {
                    if (getParse().isNull(configList.get(i).get("title")).equals("OrdMinPrice")) {
						Map<String, Object> m = getParse().parseMap(configList.get(i));
                        // The minimum order price is read from the item's "date" key.
                        MyApplication.ORDMINPRICE = getParse().isNull(m.get("date"));
                    }
                    if (getParse().isNull(configList.get(i).get("title")).equals("TelMobile")) {
						Map<String, Object> m2 = getParse().parseMap(configList.get(i));
                        ArrayList<Map<String, Object>> phoneweb = getParse().parseList(m2.get("text"));
                        // The contact list is used only if it has exactly two entries:
                        // [{title:"A"},{title:"B"}] gives PHONESTR "A" and WEBSTR "B", and any
                        // other size leaves both as they were.
                        if (phoneweb != null && phoneweb.size() == 2) {
                            MyApplication.PHONESTR = getParse().isNull(phoneweb.get(0).get("title"));
                            MyApplication.WEBSTR = getParse().isNull(phoneweb.get(1).get("title"));
                        }
                    }
                }
                // The wallpaper request is made only after the config is parsed, so the two
                // requests never run at once.
                getVersion2();
                break;
            case 20488:
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> mapG = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> walltypeObj = new ArrayList<Map<String, Object>>();
				Map<String, Object> walltypeObjAll = new HashMap<String, Object>();
                ArrayList<Map<String, Object>> mGuiGe = Resolve.getInstance().getList(mapG, "item");
                // Each WallSpec item's "text" map holds a "ListObjs" list; an entry with dat "A"
                // and tag "1" adds {name:"A"} to the list and "A" to "1" in the map, and a
                // repeated dat adds a second list row but overwrites the tag in the map.
                for (int i = 0; i < mGuiGe.size(); i++) {
                    if (getParse().isNull(mGuiGe.get(i).get("title")).equals("WallSpec")) {
						Map<String, Object> m3 = getParse().parseMap(mGuiGe.get(i).get("text"));
                        ArrayList<Map<String, Object>> list = getParse().parseList(m3.get("ListObjs"));
                        for (int j = 0; j < list.size(); j++) {
							Map<String, Object> walltype = new HashMap<String, Object>();
                            String dat = getParse().isNull(list.get(j).get("dat"));
                            String tag = getParse().isNull(list.get(j).get("tag"));
                            walltype.put("name", dat);
                            walltypeObj.add(walltype);
                            walltypeObjAll.put(dat, tag);
                        }
                    }
                }
                // Both collections are built fresh on each message and replace the static values
                // whole.
                MyApplication.walltypeObj = walltypeObj;
                MyApplication.walltypeObjAll = walltypeObjAll;
                new UpdateThread(handler, this, true).start();
                break;
            case 33024:
            	// When CrashHandler reports more than one activity open, the splash just closes
            	// instead of starting another screen.
            	if (CrashHandler.getActivityListSize()>1) {
            		finish();
            	}else {
					//补充更新信息UpdateThread线程内容(第一次安装)
					SharedPreferences preferences = 	getSharedPreferences(	SHAREDPREFERENCES_NAME, MODE_PRIVATE);

					// A missing key reads as true, so a fresh install goes to the guide; this
					// class never writes the key.
					isFirstIn = preferences.getBoolean("isFirstIn", true);
					if (!isFirstIn) {//不是第一次进入
						mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
					} else {
						mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
					}
				}
                
                break;
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
		// 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        context = getApplicationContext();
        
        // The service is started only for a logged-in user and only if isWorked does not find it
        // running.
        if (isLogin()) {
            if (!isWorked()) {
                Intent service = new Intent(this,MyService.class);
                startService(service);
            }
        }
    }

    /**
     * 判断服务是否开启
     *
     * @return
     */
    public static boolean isWorked() {
        ActivityManager myManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // getRunningServices(30) returns at most 30 entries, so the check looks only among those.
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            // The match is on the full class name string, so the service is found only under that
            // exact name.
            if (runningService.get(i).service.getClassName().toString().equals("com.talranix.service.MyService")) {
                return true;
            }
        }
        return false;
    }
    

    @Override
    protected void initView() {
    }

    @Override
    protected void setViewData() {
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void getData() {
    	//获取广告图片
        getImage();
    }

    public void getImage() {
        String contentStr;
        try {
            contentStr = URLEncoder.encode("首页导航", "utf-8");
            // UTF-8 is always supported by Java, so the empty catch below is not reached in
            // practice.
            String url = "AMAPI/DataListCenter.aspx?pos=1&psize=16&AppType=adi_byAppNm" + contentStr;
            getDataThread = new GetDataThread(getApplicationContext(), url, handler, 16384, 16385, 16386);
            getDataThread.start();
        } catch (UnsupportedEncodingException e) {
        }
    }

    public void getVersion() {
        //起订价与联系方式
        String url = "xml/version.xml";
        // Both version requests use the same URL; only the success code differs, and it tells
        // handlerMessage which part of the XML to read.
        GetDataThread getDataThread = new GetDataThread(getApplicationContext(), url,handler, 20487, 16385,16386);
        getDataThread.start();
    }

    public void getVersion2() {
       //壁纸规格
        String url = "xml/version.xml";
        GetDataThread getDataThread = new GetDataThread(getApplicationContext(), url,handler, 20488, 16385,16386);
        getDataThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing, so the splash
            // stays alive and its queued messages stay queued.
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A third-party login (isDsf true) counts as logged in by itself; otherwise the current user
     * needs a token and the stored user map needs a "userPWD", so a user with isDsf false and a
     * token but no saved map gives false.
     */
    protected boolean isLogin() {
		boolean isLogined = false;
		Map<String, Object> user = ((MyApplication) getApplication()).getCurrentUser();
		if (user != null && getParse().parseBool(user.get("isDsf"))) {//判断是否第三方登录
			//第三方登录
			isLogined = true;
		} else {//自已注册的用户名与密码的map集合
			Map<String, String> userMap = ((MyApplication) getApplication()).getUserMap();
			//token与密码都存在，说明已经登录过了
			if (user != null && user.get("token") != null && userMap != null && userMap.get("userPWD") != null) {
				isLogined = true;
			}
		}
		return isLogined;
	}

}
