/*
 * Closing registration step with no input or network call of its own. The back control and the
 * back key both close the screen with a slide-out animation. The register button returns result
 * code 0x259 to the caller, closes the screen and shows a toast saying the details await review.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;

import java.util.Map;

public class RegisterActivity4 extends MyBaseFragmentActivity implements View.OnTouchListener{

	private RelativeLayout rl_back;
	private Button btn_register;

    private ProgressDialog pd;
    
	private int width;
	private Map<String, Object> user;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register4);

		pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.registering_zh_));
        
        width = getWindowManager().getDefaultDisplay().getWidth();
        
        user = getParse().parseMap(((MyApplication)getApplication()).getCurrentUser());
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		btn_register = (Button) findViewById(R.id.btn_register);
	}

	@Override
	protected void setViewData() {
		
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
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
		// Leaves without calling setResult, so the caller receives the default canceled result
		// rather than 0x259.
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.btn_register:
			// The result must be set before finish so it reaches the starting activity. The toast
			// uses the application context, so it still appears after this screen has closed.
			setResult(0x259);
			finish();
			utils.showToast(getApplicationContext(), "资料填写成功，等待后台审核");
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText)v).setFocusable(true);  //设置输入框可聚集
		((EditText)v).setFocusableInTouchMode(true);     //设置触摸聚焦
		return false;
	}
    
    /**
     * handler消息队列
     */
    @Override
    protected void handlerMessage(Message msg) {
        
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
	    // Same as rl_back: no result is set, and returning true keeps the base class from handling
	    // the key.
	    if((keyCode == KeyEvent.KEYCODE_BACK)){
	        finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
	        handled = true;
	    }else{
	    	handled = super.onKeyDown(keyCode, event);
	    }
		return handled;
	}
}
