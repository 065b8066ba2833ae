/*
 * Handles sign-in: an account and password login posted as JSON, links to registration and
 * password reset, and hand-off to WeChat or QQ entry activities. The login reply comes back
 * through the shared handler; on success it stores the user and a saved password in MyApplication,
 * sets the global login flags, starts MyService if it is not already running, and finishes with
 * result 401. onResume refills the fields from the stored user map, and if the user is already
 * logged in it finishes at once, first posting a default role choice when the user has no role
 * name.
 */
package com.talranix.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.Wallpaper.qqapi.QQEntryActivity;
import com.talranix.Wallpaper.wxapi.WXEntryActivity;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyBaseFragmentActivity implements View.OnTouchListener {
    private RelativeLayout rl_back;
    /**
     * Its tag holds the remember-password flag as a Boolean, set to true in setViewData and
     * flipped on each click.
     */
    private LinearLayout ischecked;
    private ImageView iv_ischecked;
    private TextView tv_register;
    private TextView forgetpwd;
    private EditText et_login_name;
    private EditText et_login_pwd;
    private Button btn_login;
    private RelativeLayout rl_register;
    private ImageView iv_wxlogin;
    private ImageView iv_qqlogin;
    /**
     * Not cancelable, so it stays up until handlerMessage or onResume dismisses it.
     */
    private ProgressDialog pd;

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.rl_back:
	    finish();
	    overridePendingTransition(R.anim.left_in, R.anim.right_out);
	    break;


	// Both register views open the same screen.
	case R.id.rl_register:
	case R.id.tv_register:
	    v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
	    Intent register = new Intent(getApplicationContext(), RegisterActivity.class);
	    // Register and password reset both use request code 1; only a result of 500 is acted on in
	    // onActivityResult.
	    startActivityForResult(register, 1);
	    overridePendingTransition(R.anim.right_in, R.anim.left_out);
	    break;
	case R.id.ischecked:
	    if (getParse().parseBool(ischecked.getTag())) {
		iv_ischecked.setImageResource(R.drawable.gou_false);
		ischecked.setTag(false);
	    } else {
		iv_ischecked.setImageResource(R.drawable.gou_true);
		ischecked.setTag(true);
	    }
	    break;
	case R.id.forgetpwd:
	    Intent forgetpwd = new Intent(getApplicationContext(), ForgetPwdActivity.class);
	    startActivityForResult(forgetpwd, 1);// 1是标识
	    overridePendingTransition(R.anim.right_in, R.anim.left_out);
	    break;
	// The dialog is shown only after validation passes, and handlerMessage dismisses it.
	case R.id.btn_login:
	    setKeyBoadGone();
	    if (loginok()) {
		pd.setMessage("正在登录...");// 第三方登录可能改过提示
		pd.show();
		// The account, password and device id are sent as a single JSON string in the "data" form
		// field.
		JSONObject jo = new JSONObject();
		try {
		    jo.put("uid", et_login_name.getText().toString());
		    jo.put("pwd", et_login_pwd.getText().toString());
		    jo.put("dwc", utils.getDeviceId(getApplicationContext()));
		    Map<String, String> map = new HashMap<String, String>();
		    map.put("data", jo.toString());
		    // Success arrives as 32770 and failure as 39319.
		    new PostDataThread("CAPool/ClientLogin.aspx", map, handler, 32770,
			    39319).start();
		} catch (JSONException e) {
		    utils.showToast(getApplicationContext(), "登录失败");
		}
	    }
	    break;
	// The dialog is shown before the animation, and the entry activity is launched once the
	// animation ends; onResume dismisses the dialog on return.
	case R.id.iv_wxlogin:
		pd.setMessage("正在启用微信登录...");
		pd.show();
	    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
	    animation.setAnimationListener(new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    // Clears the finished animation before starting the WeChat entry with ID 1.
		    iv_wxlogin.clearAnimation();
		    Intent intent = new Intent(getApplicationContext(), WXEntryActivity.class);
		    intent.putExtra("ID", 1);
		    startActivity(intent);
		}
	    });
	    iv_wxlogin.startAnimation(animation);

	    break;
	case R.id.iv_qqlogin:
		pd.setMessage("正在启用QQ登录...");
		pd.show();
		// Same flow as WeChat, but it starts the QQ entry activity.
		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			    iv_qqlogin.clearAnimation();
			    Intent intent = new Intent(getApplicationContext(), QQEntryActivity.class);
			    intent.putExtra("ID", 1);
			    startActivity(intent);

			}
		    });
	    iv_qqlogin.startAnimation(animation);


	    break;
	}
    }

    @Override
    protected boolean isUserMapNull() {
	return false;
    }

    @Override
    protected boolean isToken() {
	return false;
    }

    @Override
    protected void handlerMessage(Message msg) {
	switch (msg.what) {
	// The user is only saved when the result code is "200" and a userinf row exists; otherwise the
	// server's msg is shown, or nothing happens.
	case 32770:
	    Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
	    // 返回数据是否为空
	    ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
	    if (resultList != null && resultList.size() > 0) {
		// 结果解析OK
		if (getParse().isNull(resultList.get(0).get("code")).equals("200")) {
		    ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
		    if (userinfList != null && userinfList.size() > 0) {
			Map<String, Object> user = getParse().parseMap(userinfList.get(0));
			Map<String, String> userMap = new HashMap<String, String>();
			userMap.put("userName", et_login_name.getText().toString());
			// The password is kept only while the remember flag is on; otherwise it is stored as
			// an empty string, which setViewData and onResume later put back into the field.
			if (getParse().parseBool(ischecked.getTag())) {
			    userMap.put("userPWD", et_login_pwd.getText().toString());
			} else {
			    userMap.put("userPWD", "");
			}
			((MyApplication) getApplication()).setUserMap(userMap);
			((MyApplication) getApplication()).setUser(user);
			MyApplication.isLogin = true;
			MyApplication.isShowDilog = true;
			// Result 401 tells the caller that login succeeded.
			setResult(401); // 登录成功返回401
			// Starts MyService only when isWorked finds no running instance.
			if (!isWorked()) {
			    startService(new Intent(this, MyService.class));
			}
			utils.showToast(getApplicationContext(), "登录成功~" );
			MyApplication.IS_ORDER_REFRESH = true;
			MyApplication.isExit = true;
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		    }
		} else { // 结果解析error
		    utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
		}
	    }
	    break;
	case 39319:
	    utils.showToast(getApplicationContext(), "登录失败");
	    break;
	}

	// Runs after every reply code, including ones that do not match any case.
	if (pd != null) {
	    pd.dismiss();
	}

    }

    @Override
    protected void init(Bundle arg0) {
	setContentView(R.layout.activity_login);
	// Sets the static context that isWorked needs, so it must run before any login reply is
	// handled.
	context = MyApplication.context;
	pd = new ProgressDialog(this);
	pd.setCancelable(false);
	pd.setMessage("正在登录...");
    }

    @Override
    protected void initView() {
	rl_back = (RelativeLayout) findViewById(R.id.rl_back);
	ischecked = (LinearLayout) findViewById(R.id.ischecked);
	iv_ischecked = (ImageView) findViewById(R.id.iv_ischecked);
	tv_register = (TextView) findViewById(R.id.tv_register);
	forgetpwd = (TextView) findViewById(R.id.forgetpwd);
	et_login_name = (EditText) findViewById(R.id.et_login_name);
	et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
	btn_login = (Button) findViewById(R.id.btn_login);
	rl_register = (RelativeLayout) findViewById(R.id.rl_register);
	iv_wxlogin = (ImageView) findViewById(R.id.iv_wxlogin);
	iv_qqlogin = (ImageView) findViewById(R.id.iv_qqlogin);
    }

    @Override
    protected void setViewData() {
	// The remember flag is kept as a view tag rather than a field.
	ischecked.setTag(true);// 默认勾选
	// 登陆名和密码的填充
	Map<String, Object> map = getParse().parseMap(((MyApplication) getApplication()).getUserMap());
	if (map != null) {
	    et_login_name.setText(getParse().isNull(map.get("userName")));
	    et_login_pwd.setText(getParse().isNull(map.get("userPWD")));
	}
    }

    @Override
    protected void initEvent() {
	rl_back.setOnClickListener(this);
	ischecked.setOnClickListener(this);
	tv_register.setOnClickListener(this);
	forgetpwd.setOnClickListener(this);
	et_login_name.setOnTouchListener(this);
	et_login_pwd.setOnTouchListener(this);
	btn_login.setOnClickListener(this);
	rl_register.setOnClickListener(this);
	iv_wxlogin.setOnClickListener(this);
	iv_qqlogin.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    finish();
	    overridePendingTransition(R.anim.left_in, R.anim.right_out);
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    private void setKeyBoadGone() {
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(et_login_name.getWindowToken(), 0);
	imm.hideSoftInputFromWindow(et_login_pwd.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	((EditText) v).setFocusable(true);
	((EditText) v).setFocusableInTouchMode(true);
	return false;
    }

    public boolean loginok() {
	if (et_login_name.getText() == null || et_login_name.getText().toString().length() == 0) {
	    utils.showToast(getApplicationContext(), "请输入登录账号");
	} else if (et_login_pwd.getText() == null || et_login_pwd.getText().toString().length() == 0) {
	    utils.showToast(getApplicationContext(), "请输入登录密码");
	} else {
	    return true;
	}
	return false;

    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
	super.onActivityResult(arg0, arg1, arg2);
	// Request code 1 with result 500 comes from the password reset, which stores the phone number
	// and a blank password, so the password field is cleared.
	if (arg0 == 1 && arg1 == 500) {
	    et_login_name.setText(getParse().isNull(((MyApplication) getApplication()).getUserMap().get("userName")));
	    et_login_pwd.setText(getParse().isNull(((MyApplication) getApplication()).getUserMap().get("userPWD")));
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Dismisses a dialog left up when a third-party login activity was started.
	pd.dismiss();
	// 登陆名和密码的填充
	Map<String, Object> map = getParse().parseMap(((MyApplication) getApplication()).getUserMap());
	if (map != null) {
	    et_login_name.setText(getParse().isNull(map.get("userName")));
	    et_login_pwd.setText(getParse().isNull(map.get("userPWD")));
	}

	// Already logged in, for example on return from a WeChat or QQ login: the activity reports
	// success and closes.
	if (isLogin()) {
		 Map<String, Object> user = ((MyApplication) getApplication()).getCurrentUser();
		 if(getParse().isNull(user.get("rolename")).equals("")) {
			 Map<String, String> mapPost = new HashMap<String, String>();
				mapPost.put("cmd", "ChoiceRole");
				mapPost.put("field_1", getParse().isNull(user.get("sid")));
				mapPost.put("role", "1");
				// Posts ChoiceRole with role "1" for this sid. The success code -1 matches no case
				// in handlerMessage, and only failure shows a toast.
				new PostDataThread("/AMAPI/SimplePlanCmd.aspx", mapPost, handler, -1, 39319).start();
		 }
		setResult(401); // 登录成功返回401
		finish();
	}
    }
    
    /**
     * Static, and only assigned in init.
     */
    private static Context context = null;
    
    /**
     * Matches the running services by class name against MyService; it depends on context having
     * been set in init.
     */
    public static boolean isWorked() {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals("com.talranix.service.MyService")) {
                return true;
            }
        }
        return false;
    }
}
