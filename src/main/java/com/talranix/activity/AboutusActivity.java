/*
 * Shows the about-us text, the app version, the contact phone, the website and a tappable QR code
 * image. init reads the text from a local cache file, and setViewData shows it at once. getData
 * then fetches the text from the server on a GetStringDataThread. handlerMessage gets the reply
 * through the handler, writes it back to the cache file and refreshes the view. init must run
 * before setViewData and handlerMessage, because it sets up the cache file, the cached data and
 * the progress dialog they use.
 */
package com.talranix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetStringDataThread;
import com.talranix.utils.SaveListObject;

import java.io.File;

/**
 *
 * 关于我们的界面
 */
public class AboutusActivity extends MyBaseFragmentActivity {
	private File fileProtocol;//用户协议/关于我们
	private String URL;//接口名
	private RelativeLayout rl_back;//返回按钮

	private TextView tv_user_protocol;//用户协议
	private TextView tv_banben;//版本号
	private TextView tv_phone;//联系电话
	private TextView tv_web;//官方网址
	private String data;//关于我们/用户协议原始数据
	private ImageView iv_erweima;//二维码
	private RelativeLayout rl_touxiang_fangda;
	private ImageView iv_touxiang_fangda;

	/**进度条**/
	private ProgressDialog pd;

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// This success code is passed to GetStringDataThread. A non-null reply replaces both the
		// cache file and the shown text, so the next visit starts from this copy.
		case 32768:
			data = (String)msg.obj;
			if(data != null) {
				SaveListObject.getInstance().saveObject(fileProtocol, data);
				tv_user_protocol.setText(data);
			}
			break;
		// The error toasts here and under 39321 appear only when there is no cached text to fall
		// back on; with a cache, a failed fetch shows nothing.
		case 39320:
			if(data == null) {
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));//数据错误
			}
			break;
		case 39321:
			if(data == null) {
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));//联网失败
			}
			break;
		}
		// This runs after every case, so the dialog closes whether the fetch succeeded or failed.
		if(pd.isShowing()){
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_aboutus);
		fileProtocol = utils.getCache(getApplicationContext(), "USER/user", "aboutUs", true);
		URL = "CAPool/ComHtmlPage.aspx?pagename=AboutUS";
		data = (String)SaveListObject.getInstance().openObject(fileProtocol);//获取本地关于我们/用户协议
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));

	}

	@Override
	protected void initView() {
		tv_user_protocol = (TextView)findViewById(R.id.tv_user_protocol);
		rl_back = (RelativeLayout)findViewById(R.id.rl_back);
		tv_banben = (TextView)findViewById(R.id.tv_banben);
		tv_phone = (TextView)findViewById(R.id.tv_phone);
		tv_web = (TextView)findViewById(R.id.tv_web);
		iv_erweima = (ImageView)findViewById(R.id.iv_erweima);
		rl_touxiang_fangda = (RelativeLayout)findViewById(R.id.rl_touxiang_fangda);
		iv_touxiang_fangda = (ImageView)findViewById(R.id.iv_touxiang_fangda);
	}

	@Override
	protected void setViewData() {
		// Cached text is shown right away, and the progress dialog appears only on a visit with no
		// cache. getData still refreshes the text in both cases.
		if(data != null) {
			tv_user_protocol.setText(data);
		}
		if(data == null) {
			pd.show();
		}
		// The version comes from a string resource, while the phone and web text come from static
		// fields on MyApplication.
		tv_banben.setText("当前版本 "+getString(R.string.version_name));
		tv_phone.setText(MyApplication.PHONESTR);
		tv_web.setText(MyApplication.WEBSTR);
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
		iv_erweima.setOnClickListener(this);
		rl_touxiang_fangda.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		new GetStringDataThread(getApplicationContext(), URL, handler, 32768, 39321, 39320,true).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back://返回按钮
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.tv_phone://联系电话
			// The call is confirmed in a dialog first, and startPhone runs only on the positive
			// button.
			final String phoneStr = getParse().isNull(tv_phone.getText());
			new AlertDialog.Builder(mContext).setTitle("提示").setMessage("是否拨打电话 "+phoneStr)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		        	  startPhone(phoneStr);
		          }
		    }).setNegativeButton("否", null).show();
			break;
		case R.id.iv_erweima://二维码
			// This shows the full-size QR overlay with the my_alpha_0_1_200 animation. Tapping the
			// overlay (next case) plays my_alpha_1_0_200 and hides it with GONE, so it stops
			// taking touches.
			rl_touxiang_fangda.setVisibility(View.VISIBLE);
			rl_touxiang_fangda.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_0_1_200));
			iv_touxiang_fangda.setImageResource(R.drawable.eweima);
			break;
		case R.id.rl_touxiang_fangda:
			rl_touxiang_fangda.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_1_0_200));
			rl_touxiang_fangda.setVisibility(View.GONE);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same transition as the back button. It returns true so
		// the default back handling is skipped.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
