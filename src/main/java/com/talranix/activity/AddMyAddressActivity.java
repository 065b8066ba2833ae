/*
 * A form for adding a new address or editing an existing one, chosen by the "type" extra. With
 * "update", the form is prefilled with name, phone, region text and area id from the "addObject"
 * map. The region is picked in CityListActivity, started for result with request code 3000, which
 * sends back a display name and an area id. Saving first checks the form with isSubmit, then posts
 * the fields with the user's sid and token on a PostDataThread. handlerMessage reads the "result"
 * list of the reply; on code "200" it returns result 200 to the caller and closes.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 添加地址
 *
 */
public class AddMyAddressActivity extends MyBaseFragmentActivity {
	private RelativeLayout rl_back;//返回按钮
	private EditText et_name;//姓名
	private EditText et_phone;//手机号
	private TextView tv_city;//选择区域
	/**
	 * This area id is sent as field_10. It is set from addObject in edit mode or from the region
	 * chooser's result, and stays null until one of these runs.
	 */
	private String areaSid;//地址sid
	private EditText et_address;//详细地址
	private RelativeLayout rl_add;//保存按钮
	private Map<String, Object> addObject;
	private String type;
	private Map<String, Object> user;
	private ProgressDialog pd;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_address);
		pd = new ProgressDialog(this);
		// The current user map supplies the customer sid (field_5) and the token in the save URL.
		user = getParse().parseMap(((MyApplication)getApplication()).getCurrentUser());
		addObject = getParse().parseMap(getIntent().getSerializableExtra("addObject"));
		type = getParse().isNull(getIntent().getSerializableExtra("type"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout)findViewById(R.id.rl_back);
		tv_city = (TextView)findViewById(R.id.tv_city);
		et_name = (EditText)findViewById(R.id.et_name);
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_address = (EditText)findViewById(R.id.et_address);
		rl_add = (RelativeLayout)findViewById(R.id.rl_add);
	}

	@Override
	protected void setViewData() {
		// Only the exact string "update" prefills the form; a null or any other type leaves it
		// empty for a new address.
		if(type != null && type.equals("update")) {
			tv_city.setText(getParse().isNull(addObject.get("cityname"))+getParse().isNull(addObject.get("areaname")));
			et_name.setText(getParse().isNull(addObject.get("contact")));
			et_phone.setText(getParse().isNull(addObject.get("tel")));
			et_address.setText(getParse().isNull(addObject.get("address")));
			areaSid = getParse().isNull(addObject.get("area"));
		}
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		tv_city.setOnClickListener(this);
		rl_add.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back://返回按钮
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.rl_add://保存按钮
			if(isSubmit()) {
				pd.setMessage("正在保存地址信息...");
				pd.show();
				Map<String, String> bd = new HashMap<String, String>();
				bd.put("cmd", "adit");
				// rid is "0" for a new address and the existing address id in edit mode, so any
				// type other than "update" is treated as adding.
				if(type != null && type.equals("update")) {
					bd.put("rid", getParse().isNull(addObject.get("id")));//rid 修改地址id 添加0，修改传地址sid
				} else {
					bd.put("rid", "0");//rid 修改地址id 添加0，修改传地址sid
				}
				bd.put("field_10", areaSid);//区域id
				bd.put("field_1", getParse().isNull(et_address.getText()));//详细地址
				bd.put("field_5", getParse().isNull(user.get("sid")));//客户id
				bd.put("field_6", "0");
				bd.put("field_13", getParse().isNull(et_name.getText()));//联系人
				bd.put("field_14", getParse().isNull(et_phone.getText()));//联系电话
				bd.put("field_7", "");
				bd.put("field_8", "");
				bd.put("field_12", "");
				// Both 20480 and 39320 are passed as message codes, but handlerMessage acts only
				// on 20480; for any other code it just closes the dialog.
				new PostDataThread("CAPool/UpdUAddress.aspx?token="+getParse().isNull(user.get("token")), bd, handler, 20480, 39320).start();
			}
			break;
		case R.id.tv_city://选择区域
			Intent city = new Intent(getApplicationContext(), CityListActivity.class);
			startActivityForResult(city, 3000);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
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

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 20480://添加/修改地址的返回结果
			Map<String, Map<String, Object>> mapXml = (Map<String, Map<String, Object>>)msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXml, "result");
			// An empty or missing result list leaves the form open without any toast.
			if(resultList != null && resultList.size() >0) {
				// For example, a first result with code "200" shows a success toast, returns
				// result 200 and finishes. A code "500" with msg "x" shows "x" as a toast and
				// keeps the form open for another try.
				if("200".equals(resultList.get(0).get("code"))){
					utils.showToast(getApplicationContext(), "操作成功");
					setResult(200);
					finish();
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		}
		// The dialog is dismissed after every message, so a failed save leaves the form editable.
		if(pd != null) {
			pd.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a 3001 result for request 3000 carries a selection. Leaving the chooser any other
		// way keeps the previous region text and areaSid.
		if(requestCode == 3000 && resultCode == 3001) {
			String addressName = data.getStringExtra("addressName");
			areaSid = data.getStringExtra("areaSid");
			tv_city.setText(addressName);
		}
	}

	/**
	 * 是否符合提交信息规则
	 * @return boolean true符合 false不符合
	 */
	private boolean isSubmit() {
		// Fields are checked in screen order: name, phone, region text, then detail address. The
		// first empty one shows its toast, and the rest are not checked. For example, a filled
		// name with an empty phone shows "请填写手机号" and returns false. Only emptiness is tested, not
		// the phone format.
		boolean is = false;
		if(et_name.getText() != null && et_name.getText().toString().length() != 0){
			if(et_phone.getText() != null && et_phone.getText().toString().length() != 0) {
				if(tv_city.getText() != null && tv_city.getText().toString().length() != 0) {
					if(et_address.getText() != null && et_address.getText().toString().length() != 0) {
						is = true;
					} else {
						utils.showToast(getApplicationContext(), "请填写详细地址");
					}
				} else {
					utils.showToast(getApplicationContext(), "请选择区域");
				}
			} else {
				utils.showToast(getApplicationContext(), "请填写手机号");
			}
		} else {
			utils.showToast(getApplicationContext(), "请填写姓名");
		}
		return is;
	}
}
