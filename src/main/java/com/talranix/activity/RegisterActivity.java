/*
 * Runs the registration screen for two roles: a master (the default) and a plain user. For a
 * master it also asks for a city and an address. The SMS-code button starts a background request
 * and a 60-second countdown that locks the phone field and the button. The register button
 * validates the form and posts the data, and replies come back to handlerMessage keyed by
 * msg.what. For a master the chain is registration (32770), role choice (16896), client update
 * (17152), then RegisterActivity2; a plain user stops after the role choice. isTeacher, userToken,
 * userSid, areaSid and addressName carry state between these steps.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetMSGCodeThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**注册界面
 */
@SuppressWarnings("deprecation")
public class RegisterActivity extends MyBaseFragmentActivity implements
		View.OnTouchListener {
	/**
	 * One dialog shared by every request; handlerMessage dismisses it after each reply unless a
	 * branch returns early to wait for the next step.
	 */
	private ProgressDialog pd ;//等待条
	private RelativeLayout rl_back;
	private EditText et_phone;//帐号
	private EditText et_password;//密码
	private EditText et_passwordagain;//密码确认
	private EditText et_phonecode;//验证码
	private Button btn_code;//获取验证码
	private Button btn_register;//注册
	private ImageView iv_yonghu_xieyi;
	private TextView tv_yonghu_xieyi;//用户协议
	private RelativeLayout rl_city;
	private TextView tv_city;
	private EditText et_address;
	
	private String vCode;//验证码
	/**
	 * Set to true in init and flipped by iv_check; it picks role "2" or "1", makes the agreement
	 * tick mandatory, and decides whether the client update runs.
	 */
	private boolean isTeacher;//是否为师傅
	/**
	 * Built only after the client update succeeds, then handed to RegisterActivity2 as a
	 * Serializable extra.
	 */
	private Map<String, Object> postMap;
	/**
	 * Token and sid come from the "userinf" list of the registration reply; the token goes into
	 * the update URL and the sid is sent as field_1 and forwarded to the next screen.
	 */
	private String userToken;
	private String userSid;
	
	private String addressName;
	/**
	 * Starts empty, so field_32 is sent as "" when no city was picked; clearInfo resets it and
	 * onActivityResult sets it.
	 */
	private String areaSid = "";
	private TimeCount timeCount;
	
	private ImageView iv_check;
	private LinearLayout ll_shifu01;
	private LinearLayout ll_shifu02;
	private LinearLayout ll_yonghu_xieyi;
	
	/**
	 * Called on every role switch so input typed for one role is not submitted under the other;
	 * the agreement tick and addressName are left as they are.
	 */
	public void clearInfo(){
		et_phone.setText("");et_phonecode.setText("");
		et_password.setText("");et_passwordagain.setText("");
		tv_city.setText("请选择省市");
		et_address.setText("");
		areaSid = "";
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);//引入注册的布局
		// Created once here and reused for the registration, role and update requests.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.registering_zh_));
		isTeacher = true;
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back); 
		et_phone = (EditText) findViewById(R.id.et_phone);//帐号
		et_password = (EditText) findViewById(R.id.et_password);//密码
		et_passwordagain = (EditText) findViewById(R.id.et_passwordagain);//密码确认
		
		et_phonecode = (EditText) findViewById(R.id.et_phonecode);//验证码
		
		btn_code = (Button) findViewById(R.id.btn_code);//获取验证码
		btn_register = (Button) findViewById(R.id.btn_register);//注册
		
		rl_city = (RelativeLayout) findViewById(R.id.rl_city);
		tv_city = (TextView) findViewById(R.id.tv_city);
		et_address = (EditText) findViewById(R.id.et_address);
		
		iv_yonghu_xieyi = (ImageView) findViewById(R.id.iv_yonghu_xieyi);
		tv_yonghu_xieyi = (TextView) findViewById(R.id.tv_yonghu_xieyi);
		iv_check = (ImageView) findViewById(R.id.iv_check);
		
		ll_shifu01 = (LinearLayout) findViewById(R.id.ll_shifu01);
		ll_shifu02 = (LinearLayout) findViewById(R.id.ll_shifu02);
		ll_yonghu_xieyi = (LinearLayout) findViewById(R.id.ll_yonghu_xieyi);
	}

	@Override
	protected void setViewData() {
		// 60000 ms in total with a tick every 1000 ms; with 45500 ms left, onTick shows "重发(45s)"
		// because of integer division.
		timeCount = new TimeCount(60000, 1000);
	}

	@Override
	protected void initEvent() {
		// Every click is routed to onClick by view id, and the touch listeners make the text
		// fields focusable again when touched.
		rl_back.setOnClickListener(this);
		btn_code.setOnClickListener(this);//获取验证码
		et_phone.setOnTouchListener(this);//手机号
		et_phonecode.setOnTouchListener(this);//验证码
		et_password.setOnTouchListener(this);//密码
		et_address.setOnTouchListener(this);
		et_passwordagain.setOnTouchListener(this);//密码确认
		
		btn_register.setOnClickListener(this);//注册
		rl_city.setOnClickListener(this);//省市
		iv_yonghu_xieyi.setOnClickListener(this);//勾选用户协议
		tv_yonghu_xieyi.setOnClickListener(this);//查看用户协议
		iv_check.setOnClickListener(this);
		ll_yonghu_xieyi.setOnClickListener(this);
	}
	
	@Override
	protected void getData() {
		
	}	
	
	/**点击键盘返回键,退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes the screen with the same slide-out animation as rl_back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();//结束掉当前activity
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/* 
	 * 输入框获取焦点可以编辑
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText) v).setFocusable(true);
		((EditText) v).setFocusableInTouchMode(true);	
		
		// Returning false lets the EditText still handle the touch itself, placing the cursor and
		// opening the keyboard.
		return false;
	}
	
	
	/**
	 * 设置键盘消失
	 */
	private void setKeyBoadGone(){
		// Called before each network request so the keyboard does not cover the toast or dialog.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
        // 得到InputMethodManager的实例   
        imm.hideSoftInputFromWindow(et_phone.getWindowToken(),0);
        imm.hideSoftInputFromWindow(et_phonecode.getWindowToken(),0);
        imm.hideSoftInputFromWindow(et_password.getWindowToken(),0);
        imm.hideSoftInputFromWindow(et_passwordagain.getWindowToken(),0);
	}
	
	
	/**验证手机是否输入正确，
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		// The whole string must be 11 digits: a 1, then 3, 5, 7 or 8, then nine digits;
		// "15000000000" matches, while "14000000000" or a 10-digit number fails.
		String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (TextUtils.isEmpty(mobiles)) {
			return false;
		} else {
			return mobiles.matches(telRegex);// matches()用来做全文匹配
		}
	}

	/**恢复获取验证码按钮，使按钮可以继续使用
	 */
	public void request() {
		// Reverses what onTick did; it runs when the countdown ends or when the server refuses to
		// send a code.
		et_phone.setEnabled(true); //手机帐号可以输入
		btn_code.setText("获取验证码");//获取验证码按钮上的文字
		btn_code.setClickable(true);//获取验证码按钮可以点击
		btn_code.setTextColor(getResources().getColor(R.color.white));//获取验证码按钮字体为白色
		btn_code.setBackgroundResource(R.drawable.blue_bt);//获取验证码按钮背景为蓝色
	}

	/**判断注册信息是否填写正确
	 * @return
	 */
	private boolean isRegistered() {
		// Checks run in order and only the first failure is shown; "abc" typed twice passes the
		// match check but then fails the 6 to 20 length check, and the agreement is required only
		// for a master.
		if (et_phone.getText() == null || et_phone.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入手机号");
		}else if (et_phone.getText().toString().length() != 11) {
			utils.showToast(getApplicationContext(), "请输入11位正确的手机号");
		}else if(et_password.getText() == null || et_password.getText().toString().length() == 0){
			utils.showToast(getApplicationContext(), "请设置密码");
		}else if (et_passwordagain.getText() == null || et_passwordagain.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请确认密码");
		}else if (!et_password.getText().toString().equals(et_passwordagain.getText().toString())) {
			utils.showToast(getApplicationContext(), "您两次输入的密码不一致");
		}else if (et_password.getText().toString().length() < 6 || et_password.getText().toString().length() > 20) {
			utils.showToast(getApplicationContext(), "密码在6~20位之间");
		}else if(et_phonecode.getText() == null || et_phonecode.getText().toString().length() == 0){
			utils.showToast(getApplicationContext(), "请输入验证码");
		}else if (isTeacher && !getParse().parseBool(iv_yonghu_xieyi.getTag())) {
			utils.showToast(getApplicationContext(), "请同意用户协议");
		}else {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();//结束掉当前activity
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.btn_code://短信验证码的获取
			setKeyBoadGone();
			String phoneNumber = (getParse()).isNull(et_phone.getText());
			
			if (phoneNumber == null || phoneNumber.length() == 0) {
				utils.showToast(getApplicationContext(), "请填写手机号");
				return;
			} else if (!isMobileNO(phoneNumber)) {
				utils.showToast(getApplicationContext(), "手机号格式不正确");
				return;
			}
			
			// 获取短信验证码
			new GetMSGCodeThread(handler, 32772, phoneNumber,
					String.format(getString(R.string.regist_phone_msg_zh),
							"$vcode$"), "reg").start();
			// The countdown starts as soon as the request is sent, without waiting for a reply;
			// the 32772 handler cancels it for the "Y" and "500" answers.
			timeCount.start();
			break;
		case R.id.iv_check:
			// Clearing first means fields such as city and address do not carry over when
			// switching roles.
			clearInfo();
			// A true tag means plain-user mode is showing, so this click switches to master mode:
			// the extra sections appear and the button reads "下一步".
			if (getParse().parseBool(iv_check.getTag())) {
				iv_check.setTag(false);
				iv_check.setImageResource(R.drawable.shifu_img);
				ll_shifu01.setVisibility(View.VISIBLE);
				ll_shifu02.setVisibility(View.VISIBLE);
				
				btn_register.setText("下一步");
				isTeacher = true;
			}else {
				iv_check.setTag(true);
				iv_check.setImageResource(R.drawable.yonghu_img);
				ll_shifu01.setVisibility(View.GONE);
				ll_shifu02.setVisibility(View.GONE);
				
				btn_register.setText("确定");
				isTeacher = false;
			}
			break;
		case R.id.rl_city:
			Intent city = new Intent(getApplicationContext(), CityListActivity.class);
			// Request code 3000 pairs with result code 3001 in onActivityResult.
			startActivityForResult(city, 3000);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.ll_yonghu_xieyi:
		case R.id.iv_yonghu_xieyi:
			// Toggles the tag that isRegistered reads, keeping the tick image in step.
			if (getParse().parseBool(iv_yonghu_xieyi.getTag())) {
				iv_yonghu_xieyi.setTag(false);
				iv_yonghu_xieyi.setImageResource(R.drawable.gou_false);
			}else {
				iv_yonghu_xieyi.setTag(true);
				iv_yonghu_xieyi.setImageResource(R.drawable.gou_true);
			}
			break;
		case R.id.tv_yonghu_xieyi:
			Intent intent = new Intent(getApplicationContext(), StringDataContentFragmentActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.btn_register://响应注册事件
			setKeyBoadGone();
			
			if (isRegistered()) {
				// The dialog appears only after validation passes, so a rejected form shows just a
				// toast.
				pd.show();
				try {
					//参数设置
					JSONObject jo = new JSONObject();
					jo.put("mbp", et_phone.getText().toString());
					jo.put("dwc", utils.getDeviceId(getApplicationContext()));
					jo.put("pwd", et_password.getText().toString());
					// vCode is never compared here; the typed code is passed through unchanged.
					jo.put("smscode", et_phonecode.getText().toString());//验证码由服务器核对
					// Referral and sid fields are sent empty at registration.
					jo.put("tjh", "");
					jo.put("sid", "");
					Map<String, String> map = new HashMap<String, String>();
					// The whole JSON object is sent as one form value named "data".
					map.put("data", jo.toString());
					
					//用post方法访问用户注册接口，用来创建新用户
					new PostDataThread("CAPool/ClientRegister.aspx", map,
							handler, 32770,
							39319).start();
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "注册失败，请重试...");
					// No request went out, so the dialog is closed here rather than in
					// handlerMessage.
					pd.dismiss();
				}
			}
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
		// msg.obj holds the parsed reply as a map of sections, and Resolve.getList pulls the
		// "result" or "userinf" rows out of it.
		Map<String, Map<String, Object>> mapXML = null;
		ArrayList<Map<String, Object>> resultList = null;
		ArrayList<Map<String, Object>> userinfList = null;
		switch (msg.what) {
		case 32770://用户注册
		{
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// A "200" code without any userinf rows falls through to the generic failure toast
				// below.
				if (getParse().isNull(resultList.get(0).get("code")).equals("200")) {
					userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						// The early return below skips the dismiss at the end of this method, so
						// the dialog stays up during role selection.
						pd.show();
						// 保存用户帐号密码信息为全局变量
						Map<String, String> userMap = new HashMap<String, String>();
						userMap.put("userName", et_phone.getText().toString());
						userMap.put("userPWD", et_password.getText().toString());

						((MyApplication) (getApplication())).setUserMap(userMap);
						userToken = (getParse()).isNull(userinfList.get(0).get("token"));
						userSid = (getParse()).isNull(userinfList.get(0).get("sid"));
						
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("cmd", "ChoiceRole");
						mapPost.put("field_1", userSid);
						if (this.isTeacher) {
							// Role "2" is sent for a master and "1" for a plain user.
							mapPost.put("role", "2");
						} else {
							mapPost.put("role", "1");
						}
						new PostDataThread("/AMAPI/SimplePlanCmd.aspx", mapPost, handler, 16896, 39319).start();
						// 等待角色设置结果，等待条保持显示
						return;
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
					break;
				}
			}
			utils.showToast(getApplicationContext(), "抱歉，注册失败");
			break;
		}
		case 16896://设置会话角色
			// A reply with an empty "result" list shows nothing, and the dialog is simply
			// dismissed.
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// The equals call is on the literal, so a missing code counts as a failure instead
				// of throwing.
				if (("200").equals(resultList.get(0).get("code"))) {
					if (this.isTeacher) {
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("field_32", areaSid);
						mapPost.put("field_31", (getParse()).isNull(et_address.getText()));
						// The token rides in the query string; field_32 carries areaSid and
						// field_31 the address text.
						new PostDataThread("CAPool/UpdClienter.aspx?token=" + userToken, mapPost, handler, 17152, 39319).start();

					} else {
						utils.showToast(getApplicationContext(), "注册成功~");
						// Result 500 tells the caller that a plain user registered successfully.
						setResult(500);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}
				}else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		case 39319:
			// Any request that used 39319 as its failure code ends here, whichever step it was.
			utils.showToast(getApplicationContext(), "抱歉，注册失败");
			break;		
		case 17152://更新客户信息
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if (("200").equals(resultList.get(0).get("code"))) {
					postMap = new HashMap<String, Object>();
					// addressName stays null if no city was ever picked.
					postMap.put("city", addressName);
					postMap.put("address", (getParse()).isNull(et_address.getText()));
					postMap.put("mobile", (getParse()).isNull(et_phone.getText()));

					utils.showToast(getApplicationContext(), "请继续完善资料~");
					
					Intent reg2 = new Intent(getApplicationContext(), RegisterActivity2.class);
					Bundle bundle = new Bundle();
					// The sid and the collected city, address and phone go to RegisterActivity2
					// before this screen closes.
					bundle.putSerializable("userSid", userSid);
					bundle.putSerializable("postMap", (Serializable) postMap);
					reg2.putExtras(bundle);
					startActivityForResult(reg2, 600);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					finish();
					
				}else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		case 32772://获取短信息验证码
			// Reply values: null means a network error, "EXCEPTION" a data error, "Y" an already
			// registered number, "500" a server error, and anything else is taken as sent.
			vCode = (getParse()).isNull(msg.obj);
			if (vCode == null) {
				utils.showToast(getApplicationContext(),
						getString(R.string.network_exception));
			} else {
				if ("EXCEPTION".equals(vCode)) {
					utils.showToast(getApplicationContext(),
							getString(R.string.data_exception_zh));
				} else {
					if (("Y").equals(vCode)) {
						utils.showToast(getApplicationContext(), "此手机号已注册");
						// Stopping the timer and calling request() unlocks the phone field at once
						// so another number can be tried.
						timeCount.cancel();
						request();
					}else if (("500").equals(vCode)) {
						utils.showToast(getApplicationContext(), "服务器异常");
						timeCount.cancel();
						request();
					}else {//发送成功时不在上面显示成功提示，用下面的吐丝显示
						utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
					}
				}
			}
			break;
		}
		// Shared exit for every branch that does not return early.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops pending ticks from touching views after the screen is gone.
		timeCount.cancel();//离开界面时停止计时
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the city list with code 3001 is read; it carries both the display
		// name and the area id.
		if (requestCode == 3000 && resultCode == 3001) {
			addressName = data.getStringExtra("addressName");
			areaSid = data.getStringExtra("areaSid");
			tv_city.setText(addressName);
		}
	}
	//60秒计时器
	class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Puts the button back to its enabled blue state once the 60 s run out.
            request();//恢复获取验证码按钮
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Runs every second, locking the phone field so the code stays tied to the number it
            // was sent to.
            et_phone.setEnabled(false);
        	btn_code.setClickable(false);
        	btn_code.setTextColor(Color.GRAY);
        	btn_code.setBackgroundResource(R.drawable.gray_bg_false);
        	btn_code.setText("重发("+millisUntilFinished /1000+"s)");
        }
    }
}
