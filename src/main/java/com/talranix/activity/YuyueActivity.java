/*
 * Booking form for a single service. It shows the service's title, price and unit, and lets the
 * user pick a specification and enter a quantity. It keeps a total that is never shown below the
 * app-wide minimum order price. The entry is then either forwarded to OrderActivity or posted to
 * the cart endpoint. A background thread loads HTML for tv_user_protocol, and handlerMessage
 * receives both that text and the cart reply. Both submit buttons go through isSubmit first. The
 * static ISORDER flag is cleared when the screen is created, and once set it makes onResume close
 * the screen.
 */
package com.talranix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetStringDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YuyueActivity extends MyBaseFragmentActivity implements View.OnTouchListener{

	private RelativeLayout rl_back, rl_add_shop;
	private TextView tv_type, tv_price, tv_all_price, tv_user_protocol, tv_wall_type, tv_danwei, tv_price1;
	private EditText et_area, et_content;
	private Button btn_submit, btn_shop;
	/**
	 * user is the application's current user, whose sid goes into the cart post. serviceObj comes
	 * from the intent and supplies title, discount, comp, sid and the optional "text"
	 * specification block.
	 */
	private Map<String, Object> user, serviceObj;
	private ProgressDialog pd;
	private String data, sevname;
	private LinearLayout ll_wall_type, ll_guige;
	/**
	 * walltypeObj keeps the specification names in order for the picker dialog. walltypeObjAll
	 * maps each name to its "cmd" value, which is shown as the unit price once that name is
	 * picked.
	 */
	private ArrayList<Map<String, Object>> walltypeObj;
	private Map<String, Object> walltypeObjAll;
	/**
	 * Floor for the displayed total; any computed total that does not exceed it is replaced by
	 * this value.
	 */
	private double minprice;

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_yuyue);
		user = getParse().parseMap(((MyApplication) this.getApplication()).getCurrentUser());
		pd = new ProgressDialog(this);
		serviceObj = getParse().parseMap(getIntent().getSerializableExtra("serviceObj"));
		sevname = getParse().isNull(serviceObj.get("sevname"));
        minprice = getParse().parseDouble(MyApplication.ORDMINPRICE);
		// The flag is cleared here so that onResume does not finish the screen immediately after
		// it is created.
		MyApplication.ISORDER = false;
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_price = (TextView) findViewById(R.id.tv_price);
		et_area = (EditText) findViewById(R.id.et_area);
		tv_user_protocol = (TextView) findViewById(R.id.tv_user_protocol);
		tv_all_price = (TextView) findViewById(R.id.tv_all_price);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		et_content = (EditText) findViewById(R.id.et_content);
		ll_wall_type = (LinearLayout) findViewById(R.id.ll_wall_type);
		tv_wall_type = (TextView) findViewById(R.id.tv_wall_type);
		ll_guige = (LinearLayout) findViewById(R.id.ll_guige);
		tv_danwei = (TextView) findViewById(R.id.tv_danwei);
		tv_price1 = (TextView) findViewById(R.id.tv_price1);
		rl_add_shop = (RelativeLayout) findViewById(R.id.rl_add_shop);
		btn_shop = (Button) findViewById(R.id.btn_shop);
		
		walltypeObjAll = new HashMap<String, Object>();
		walltypeObj = new ArrayList<Map<String, Object>>();
	}

	@Override
	protected void setViewData() {
		// When not logged in nothing is filled, the specification lists stay empty, and tapping
		// ll_wall_type only shows the "no data" toast.
		if (isLogin()) {
			tv_all_price.setText(minprice+"");
			tv_type.setText(getParse().isNull(serviceObj.get("title")));
			tv_price.setText(getParse().isNull(serviceObj.get("discount")));
			tv_price1.setText("￥/"+getParse().isNull(serviceObj.get("comp")));
			tv_danwei.setText(getParse().isNull(serviceObj.get("comp")));
			// ll_guige is shown only when "text" parses to a non-empty map. Its ListObjs entries
			// fill both collections. If two entries share a name, the later cmd overwrites the
			// earlier one in walltypeObjAll, while both names still appear in the list.
			Map<String, Object> m = getParse().parseMap(serviceObj.get("text"));
			if (null != m && m.size() > 0) {
				ll_guige.setVisibility(View.VISIBLE);
				ArrayList<Map<String, Object>> list = getParse().parseList(m.get("ListObjs"));
				for (int j = 0; j < list.size(); j++) {
					Map<String, Object> walltype = new HashMap<String, Object>();
					String dat = getParse().isNull(list.get(j).get("name"));
					String tag = getParse().isNull(list.get(j).get("cmd"));
					walltype.put("name", dat);
					walltypeObj.add(walltype);
					walltypeObjAll.put(dat, tag);
				}
			}
		}
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		et_area.setOnTouchListener(this);
		et_content.setOnTouchListener(this);
		btn_submit.setOnClickListener(this);
		ll_wall_type.setOnClickListener(this);
		rl_add_shop.setOnClickListener(this);
		btn_shop.setOnClickListener(this);
		rl_add_shop.setOnClickListener(this);
		et_area.addTextChangedListener(textWatcher);
	}

	@Override
	protected void getData() {
		// The three message codes passed here are the ones handlerMessage switches on for the
		// loaded text and its two failure cases.
		new GetStringDataThread(getApplicationContext(),
				"CAPool/ComHtmlPage.aspx?pagename=BeMatter",
				handler, 32768,
				39321, 39320, true)
				.start();
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			data = (String) msg.obj;
			// data stays null until text arrives. The two failure cases below therefore only show
			// a toast if no text has been received.
			if (null != data) {
				tv_user_protocol.setText(Html.fromHtml(data));
			}
			break;
		case 39320:
			if (null == data) {
				utils.showToast(getApplicationContext(),
						getString(R.string.data_exception_zh));
			}
			break;
		case 39321:
			if (null == data) {
				utils.showToast(getApplicationContext(),
						getString(R.string.network_exception));
			}
			break;
		case 17152:
			Map<String, Map<String, Object>> mapXML5 = (Map<String, Map<String, Object>>) msg.obj;
			// Cart reply: success is decided by the first result row's code being "200". Otherwise
			// that row's msg is shown. An empty or missing result list shows nothing.
			ArrayList<Map<String, Object>> resultList5 = Resolve.getInstance().getList(mapXML5, "result");
			if (null != resultList5 && resultList5.size() > 0) {
				if ("200".equals(resultList5.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "加入购物车成功~");
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList5.get(0).get("msg")));
				}
			}
			break;
		}
		// This runs after every message, including the protocol-text ones, so a cart progress
		// dialog is also closed when a load message arrives.
		if (null != pd) {
			pd.dismiss();
		}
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.btn_submit:
			setKeyBoadGone();
			// The order is built from what the views currently display. servprice is therefore
			// either the service discount or the cmd value of the chosen specification, whichever
			// was set last.
			if (isSubmit()){
				ArrayList<Map<String, Object>> postMapList = new ArrayList<Map<String,Object>>();
				Map<String, Object> postMap = new HashMap<String, Object>();
				postMap.put("sevname", getParse().isNull(tv_type.getText()));
				postMap.put("servprice", getParse().isNull(tv_price.getText()));
				postMap.put("servnum", getParse().isNull(et_area.getText()));
				postMap.put("servcmp", getParse().isNull(serviceObj.get("comp")));
				postMap.put("beizhu", getParse().isNull(et_content.getText()));
				postMap.put("sid", getParse().isNull(serviceObj.get("sid")));
				postMapList.add(postMap);
				Intent order = new Intent(getApplicationContext(), OrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("postMapList", postMapList);
				bundle.putSerializable("all_price", getParse().isNull(tv_all_price.getText()));
				order.putExtras(bundle);
				startActivity(order);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		case R.id.rl_add_shop:
			Intent shopping = new Intent(getApplicationContext(), ShoppingActivity.class);
			startActivity(shopping);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.btn_shop:
			setKeyBoadGone();
	    	if (isSubmit()) {
				pd.setMessage("正在提交...");
				pd.show();
				// Cart post: the title, price and note texts are packed into one JSON object for
				// field_1. Quantity goes in field_2, the user's sid in field_5 and the service sid
				// in field_3. The reply arrives as code 17152 in handlerMessage.
				Map<String, String> postMap = new HashMap<String, String>();
				postMap.put("cmd", "adit");
				postMap.put("ReId", "0");
				JSONObject js_object = new JSONObject();
				try {
					js_object.put("n", getParse().isNull(tv_type.getText()));
					js_object.put("m", getParse().isNull(tv_price.getText()));
					js_object.put("p", getParse().isNull(et_content.getText()));
				} catch (Exception e) {
				}
				postMap.put("field_1", getParse().isNull(js_object));
				postMap.put("field_2", getParse().isNull(et_area.getText()));
				postMap.put("field_5", getParse().isNull(user.get("sid")));
				postMap.put("field_6", "0000000000000");
				postMap.put("field_7", "0000000000000");
				postMap.put("field_3", getParse().isNull(serviceObj.get("sid")));
				new PostDataThread("CAPool/UpdSPCart.aspx", postMap, handler, 17152, -1).start();
			}
	    	break;
		case R.id.ll_wall_type:
			if(null != walltypeObj && walltypeObj.size() > 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("选择规格");
				// The names array follows walltypeObj's order, so the dialog's which index selects
				// the same entry that was added in setViewData.
				final String[] walltypeNames = new String[walltypeObj.size()];
				for (int i = 0; i < walltypeObj.size(); i++) {
					walltypeNames[i] = getParse().isNull(walltypeObj.get(i).get("name"));
				}
				builder.setItems(walltypeNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_wall_type.setText(walltypeNames[which]);
						// The picked name's cmd value becomes the unit price, and the total is
						// recomputed at once. With price 25 and quantity 3, the product 75 is not
						// above a minimum of 100, so "100.0" is shown. With quantity 5, 125 is
						// above the minimum and is formatted with the "#.##" pattern.
						tv_price.setText(getParse().isNull(walltypeObjAll.get(walltypeNames[which])));
						float price = getParse().parseFloat(tv_price.getText());
						float area = getParse().parseFloat(et_area.getText());
				        float all_price = price*area;
				        if(all_price > minprice){
				        	tv_all_price.setText(String.valueOf(Parse.getInstance().parseDouble(all_price,"#.##")));
				        }else{
				        	tv_all_price.setText(minprice+"");
				        }
					}
				});
				builder.show();
			}else{
    			utils.showToast(getApplicationContext(), "暂无数据");
			}
			break;
		}
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	/**
	 * Returning false lets the EditText's own touch handling continue after focusability has been
	 * restored.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText) v).setFocusable(true);
		((EditText) v).setFocusableInTouchMode(true);
		return false;
	}
	
    // recomputes the total price, never going below the minimum order price
    private TextWatcher textWatcher = new TextWatcher() {
        // Runs on every edit of et_area. An emptied field shows the minimum directly. Otherwise
        // the current tv_price text is multiplied by the parsed quantity, in the same way as in
        // the specification dialog.
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        	if (null != s && s.length() > 0) {
				float price = getParse().parseFloat(tv_price.getText());
				float area = getParse().parseFloat(et_area.getText());
				float all_price = price*area;
				if(all_price > minprice){
					tv_all_price.setText(String.valueOf(Parse.getInstance().parseDouble(all_price,"#.##")));
				}else{
					tv_all_price.setText(minprice+"");
				}
			}else{
				tv_all_price.setText(minprice+"");
			}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}
        @Override
        public void afterTextChanged(Editable s) {}
    };
    
    /**
     * Checks in order, showing one toast and stopping at the first failure: the quantity is empty,
     * the quantity parses to zero or less, or a specification block exists while tv_wall_type
     * still shows its prompt text.
     */
    private boolean isSubmit() {
    	boolean valid = false;
		if(null == et_area.getText() || et_area.getText().toString().length() == 0){
			utils.showToast(getApplicationContext(), "请填写数量");
		}else if(getParse().parseDouble(et_area.getText()) <= 0){
			utils.showToast(getApplicationContext(), "数量不能小于0");
		}else{
			Map<String, Object> m = getParse().parseMap(serviceObj.get("text"));
			if (null != m && m.size() > 0 && getParse().isNull(tv_wall_type.getText()).equals("请选择墙纸规格")) {
				utils.showToast(getApplicationContext(), "请选择墙纸规格");
			}else{
				valid = true;
			}
		}
		return valid;
	}
    
	@Override
	protected void onResume() {
		super.onResume();
        // After returning here with the flag set, this form is closed as well.
        if (MyApplication.ISORDER) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
	}
    
	/**
	 * Hides the soft keyboard from either input field before a submit path runs its checks.
	 */
	private void setKeyBoadGone() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    
		imm.hideSoftInputFromWindow(et_area.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
	}
}
