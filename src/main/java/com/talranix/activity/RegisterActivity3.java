/*
 * Collects a name, the et_zhifubao account and a bank card number, names the card's bank while the
 * number is typed, and submits all three for registration. initEvent wires the click, touch and
 * text listeners, and the text watcher keeps banktype current as digits arrive. onClick checks the
 * fields through isRegistered, then posts a JSON payload with userSid as token on a
 * PostDataThread. The reply comes back through handlerMessage as what 0x5000. That either opens
 * RegisterActivity4 or shows the server's message, and the progress dialog closes after any
 * message.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.other.BankInfo;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity3 extends MyBaseFragmentActivity implements View.OnTouchListener{

	private RelativeLayout rl_back;
	private Button btn_register;
	private EditText et_username,et_zhifubao,et_bank;
	private TextView tv_bank_name,tv_show_bank;
	private LinearLayout ll_show_bank;

    private ProgressDialog pd;
    
	private int width;
	private Map<String, Object> user;
	
	/**
	 * Read from the "userSid" intent extra in init; sent as the token and handed on to
	 * RegisterActivity4 under the same key.
	 */
	private String userSid;
	
	/**
	 * Bank name that BankInfo returns for the first seven characters of the card number; it stays
	 * null until seven characters have been typed.
	 */
	private String banktype;
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register3);

		// Not cancelable, so only handlerMessage or the JSONException path in onClick closes it.
		pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.registering_zh_));
        
        width = getWindowManager().getDefaultDisplay().getWidth();
        
        user = getParse().parseMap(((MyApplication)getApplication()).getCurrentUser());
        userSid = getParse().isNull(getIntent().getSerializableExtra("userSid"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		btn_register = (Button) findViewById(R.id.btn_register);
		et_username = (EditText) findViewById(R.id.et_username);
		et_zhifubao = (EditText) findViewById(R.id.et_zhifubao);
		et_bank = (EditText) findViewById(R.id.et_bank);
		tv_bank_name = (TextView) findViewById(R.id.tv_bank_name);
		ll_show_bank = (LinearLayout) findViewById(R.id.ll_show_bank);
		tv_show_bank = (TextView) findViewById(R.id.tv_show_bank);
	}

	@Override
	protected void setViewData() {
		
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		
		// Every view given this touch listener is an EditText, which onTouch depends on when it
		// casts the view.
		et_username.setOnTouchListener(this);
		et_zhifubao.setOnTouchListener(this);
		et_bank.setOnTouchListener(this);
		
		// Only the card field is watched; the name and et_zhifubao fields are read only when the
		// button is pressed.
		et_bank.addTextChangedListener(textWatcher);
	}

	@Override
	protected void getData() {
		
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.btn_register:
			if(isRegistered()){
				// The message set in init is replaced here before the dialog is shown.
				if (pd.isShowing()) { pd.dismiss(); }
				pd.setMessage("正在提交资料，请稍后...");
				pd.show();
				
				try {
					JSONObject jo = new JSONObject();
					jo.put("token", userSid);
					jo.put("bankname", getParse().isNull(et_username.getText()));
					jo.put("bankcard", getParse().isNull(et_bank.getText()));
					// While banktype is still null, org.json's put removes the key, so the payload
					// then carries no banktype at all.
					jo.put("banktype", banktype);
					jo.put("userzfb", getParse().isNull(et_zhifubao.getText()));
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "RegistMaster");
					map.put("data2", jo.toString());
					// The reply is posted to handler as what 0x5000; 0x9997 is the other code
					// given to the thread, and handlerMessage has no case for it, so such a
					// message only closes the dialog.
					new PostDataThread("/AMAPI/SimplePlanCmd.aspx", map, handler, 0x5000, 0x9997).start();
				} catch (JSONException e) {
					// No request was started, so no reply will arrive to close the dialog; it is
					// closed here instead.
					utils.showToast(getApplicationContext(), "注册失败，请重试...");
					pd.dismiss();
				}
				
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText)v).setFocusable(true);  //设置输入框可聚集
		((EditText)v).setFocusableInTouchMode(true);     //设置触摸聚焦
		// Returning false lets the EditText handle the touch as usual once focus has been enabled.
		return false;
	}
    
    /**
     * handler消息队列
     */
    @Override
    protected void handlerMessage(Message msg) {
    		switch (msg.what) {
    		case 0x5000:
    			@SuppressWarnings("unchecked")
    			Map<String, Map<String, Object>> mapXML4 = (Map<String, Map<String, Object>>) msg.obj;
                // Only the first entry of the "result" list is read; a missing or empty list
                // changes nothing on screen except closing the dialog.
                ArrayList<Map<String, Object>> resultList4 = Resolve.getInstance().getList(mapXML4, "result");
                if (resultList4 != null) {
                		if (resultList4.size()>0) {
                    		// The code is compared as the string "200"; any other value shows that
                    		// entry's msg as a toast and keeps the user on this screen.
                    		if("200".equals(resultList4.get(0).get("code"))){
                    			utils.showToast(getApplicationContext(), "资料填写完成，等待后台审核");

                    			// userSid is forwarded so the next step keeps the same token; the
                    			// finish call after it removes this screen from the back stack.
                    			Intent reg4 = new Intent(getApplicationContext(), RegisterActivity4.class);
                    			Bundle bundle = new Bundle();
                    			bundle.putSerializable("userSid", userSid);
                    			reg4.putExtras(bundle);
                    			startActivityForResult(reg4, 600);
                    			overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    			finish();
                    		}else{
                    			utils.showToast(getApplicationContext(), getParse().isNull(resultList4.get(0).get("msg")));
                    		}
                        }
                }
                break;
    		default:
    			break;
    		}
        
        // Runs after every message, handled or not, so the non-cancelable dialog closes whenever
        // any reply arrives.
        if (pd.isShowing()) { pd.dismiss(); }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
	    // Behaves like rl_back and returns true, so the base class does not also handle the key.
	    if((keyCode == KeyEvent.KEYCODE_BACK)){
	        finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
	        handled = true;
	    }else{
	    	handled = super.onKeyDown(keyCode, event);
	    }
		return handled;
	}
	
	/**
     * 注册验证
     */
    private boolean isRegistered(){
        // Fields are checked in screen order and only the first empty one gets a toast: a filled
        // name with an empty et_zhifubao shows "请输入支付宝账号" and returns false without checking the
        // card. Only emptiness is checked, not the card's format.
        boolean valid = false;
        if(et_username.getText()!=null && et_username.getText().toString().length() != 0){
            if(et_zhifubao.getText()!=null && et_zhifubao.getText().toString().length() != 0){
                if(et_bank.getText()!=null && et_bank.getText().toString().length() != 0){
                    valid = true;
                }else{
                    utils.showToast(getApplicationContext(), "请输入正确的银行卡号");
                }
            }else{
                utils.showToast(getApplicationContext(), "请输入支付宝账号");
            }
        }else{
            utils.showToast(getApplicationContext(), "请输入姓名");
        }
        return valid;
    }
    
    private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A non-empty number shows the preview row echoing the typed digits; clearing the
			// field hides the row and blanks both labels.
			if(s != null && s.length() > 0){
				ll_show_bank.setVisibility(View.VISIBLE);
				tv_show_bank.setText(s);
				if (s.length()>6) {
					// 按卡号前7位识别银行
					char[] arr = {s.charAt(0),s.charAt(1),s.charAt(2),s.charAt(3),s.charAt(4),s.charAt(5),s.charAt(6)};
					// The array holds just the first seven characters, read from offset 0. At six
					// typed characters the name label is blank; from the seventh on, every
					// keystroke repeats the lookup with the same seven characters.
					banktype = BankInfo.getNameOfBank(arr, 0);
					tv_bank_name.setText(banktype);
				}else{
					tv_bank_name.setText("");
				}
			}else{
				ll_show_bank.setVisibility(View.GONE);
				tv_show_bank.setText("");
				tv_bank_name.setText("");
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
}
