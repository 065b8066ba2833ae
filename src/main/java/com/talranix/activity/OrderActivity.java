/*
 * Order-placement screen. It takes the service lines, the total price and a cart flag from the
 * launching intent, and shows the lines in a linear list. The user then picks an address through
 * the address list screen's result, a booking time no earlier than the start of tomorrow, and a
 * payment method. Submitting posts the order. The reply comes back to handlerMessage under 17152.
 * On success it may post a cart-clear request using the ids gathered at submit, then opens the
 * payment screen that matches priceType. Whatever result that screen returns, this screen closes.
 */
package com.talranix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.Wallpaper.wxapi.WXPayEntryActivity;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.linearlistview.LinearListView;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.time.JudgeDate;
import com.talranix.time.ScreenInfo;
import com.talranix.time.WheelMain;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 下单页面
 * 
 */
public class OrderActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener {
	private LinearListView mListView;
	private RelativeLayout rl_back,rl_weixin,rl_zhifubao,rl_feedback;
	private Button btn_submit;
	private TextView tv_all_price,tv_datetime,tv_username,tv_phone,tv_address,tv_no_address;
	private ImageView iv_weixin,iv_zhifubao;
	private LinearLayout ll_datetime,ll_yes_address,ll_click;
	private GetDataThread getDataThread;
	/**
	 * shopStr is built only while submitting and read later in handlerMessage for the cart-clear
	 * request, so submit must run before the 17152 reply is handled.
	 */
	private String URL,nowtime,orderID,shopStr;
	private Map<String, Object> user;
	/**
	 * priceType 0 means no method has been picked yet. rl_zhifubao sets it to 1 and rl_weixin sets
	 * it to 2. The value is sent as field_7 and decides which payment activity opens.
	 */
	private int priceType,pos = 0;
	private ProgressDialog pd;
	/**
	 * isaddress becomes true only in onActivityResult when request 3000 returns result 3001. It is
	 * the first check in submit.
	 */
	private boolean isLoadMore = false,isShop = false,isaddress = false;
	private ArrayList<Map<String, Object>> mArrayList;
	private WheelMain wheelMain;
	/** 判断 刷新 还是 加载  */
	private boolean isRefresh;
	/** 数据适配器 */
	private PlvDesignerAdapter mAdapter;
	/**
	 * area and address are assigned only from the address picker's result, so they stay null until
	 * an address is chosen.
	 */
	private String all_price,area,address;
	/**
	 * One shared pattern is used to parse both nowtime and the picker's output, so both strings
	 * must match "yyyy-MM-dd HH:mm:ss" or parsing throws ParseException.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_order);
		// The current user's "sid" from this map is sent as the booking account, field_5.
		user = getParse().parseMap(((MyApplication) getApplication()).getCurrentUser());
		pd = new ProgressDialog(this);
		priceType = 0;
		// Each map is read by the list rows and by submit using the keys sevname, servnum,
		// servcmp, servprice, beizhu, sid and id. The maps at index 0 also supply the order title.
		mArrayList = getParse().parseList(getIntent().getSerializableExtra("postMapList"));
		all_price = getParse().isNull(getIntent().getSerializableExtra("all_price"));
		isShop = getParse().parseBool(getIntent().getSerializableExtra("isShop"));
	}

	@Override
	protected void initView() {
		mListView = (LinearListView) findViewById(R.id.content_view);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_weixin = (RelativeLayout) findViewById(R.id.rl_weixin);
		iv_weixin = (ImageView) findViewById(R.id.iv_weixin);
		rl_zhifubao = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		iv_zhifubao = (ImageView) findViewById(R.id.iv_zhifubao);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		tv_all_price = (TextView) findViewById(R.id.tv_all_price);
		ll_datetime = (LinearLayout) findViewById(R.id.ll_datetime);
		tv_datetime = (TextView) findViewById(R.id.tv_datetime);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_no_address = (TextView) findViewById(R.id.tv_no_address);
		ll_yes_address = (LinearLayout) findViewById(R.id.ll_yes_address);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		ll_click = (LinearLayout) findViewById(R.id.ll_click);
	}

	@Override
	protected void setViewData() {
		tv_all_price.setText(all_price);
		// nowtime is midnight at the start of tomorrow. For example, if today is the 5th, it is
		// the 6th at 00:00:00. This is the earliest time that can be booked and the picker's
		// default.
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		ca.add(Calendar.DATE, 1);//天
		Date tomorrow = ca.getTime();
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		nowtime = dateFormat1.format(tomorrow) + " 00:00:00";
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		rl_weixin.setOnClickListener(this);
		rl_zhifubao.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		ll_datetime.setOnClickListener(this);
		// Any touch in this area turns off the focusability that submit gives rl_zhifubao when no
		// payment method is chosen. Returning false lets the touch continue to child views.
		ll_click.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rl_zhifubao.setFocusable(false);
				rl_zhifubao.setFocusableInTouchMode(false);
				return false;
			}
		});
	}

	@Override
	protected void getData() {
		getDataThread();
	}
	
	/** 设置列表数据 */
	private void getDataThread() {
		// The adapter is created once and attached on the first call. Later calls only swap its
		// data, so the same instance is reused.
		if (mListView.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(mArrayList,
						getApplicationContext(), imageLoader,
						options);
			} else {
				mAdapter.setData(mArrayList);
			}
			
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(mArrayList);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.btn_submit:
			// Checks run in order: an address, then a chosen time, then a time not before nowtime,
			// then a payment method. Each failure shows its own toast.
			if(isaddress){
				// The field is treated as empty while its text still equals the prompt string.
				if(getParse().isNull(tv_datetime.getText()).equals("请选择预约时间")){
					utils.showToast(getApplicationContext(), "请选择预约时间");
				} else {
					if(isOkTime()){
						if(priceType == 0){
							utils.showToast(getApplicationContext(), "请选择支付方式");
							// Making rl_zhifubao focusable and requesting focus moves attention to
							// the payment options. The touch listeners undo this on the next
							// touch.
							rl_zhifubao.setFocusable(true);
							rl_zhifubao.setFocusableInTouchMode(true);
							rl_zhifubao.requestFocus();
						} else{
							pd.setMessage("正在下单...");
							pd.show();
							String jsonStr ="[";
							shopStr ="[";
							// Both arrays are built by string concatenation. A comma follows each
							// element and "]" closes the last. For example, cart ids 3 and 7 give
							// shopStr "[3,7]".
							for (int i = 0; i < mArrayList.size(); i++) {
								if(isShop){
									if(i == mArrayList.size()-1){
										shopStr += getParse().isNull(mArrayList.get(i).get("id")) + "]";
									} else {
										shopStr += getParse().isNull(mArrayList.get(i).get("id")) + ",";
									}
								}
								
								Map<String, Object> map = mArrayList.get(i);
								double p = getParse().parseDouble(map.get("servprice"), "#.##");
								double c = getParse().parseDouble(map.get("servnum"), "#.##");
								// The line total is unit price times quantity, rounded with
								// "#.##". For example, 12.5 × 3 = 37.5.
								double z = getParse().parseDouble(p * c, "#.##");
								JSONObject js_object = new JSONObject();
								// A failure from put is swallowed, so that item's object may be
								// sent with some keys missing.
								try {
									js_object.put("i", getParse().isNull(map.get("sid")));//内部代号
									js_object.put("p", getParse().isNull(map.get("servprice")));//订单项单价
									// The quantity and the unit are joined with no separator, for
									// example "2" followed by the unit text.
									js_object.put("c", getParse().isNull(map.get("servnum")) + getParse().isNull(map.get("servcmp")));//数量和单位
									js_object.put("n", getParse().isNull(map.get("sevname")));//服务名称
									js_object.put("a", z);//总价
									js_object.put("r", getParse().isNull(map.get("beizhu")));//备注
								} catch (Exception  e) {
								}
								if(i == mArrayList.size()-1){
									jsonStr += getParse().isNull(js_object) + "]";
								} else {
									jsonStr += getParse().isNull(js_object)+ ",";
								}
							}
							
							// Form fields are posted to the SimplePlanCmd endpoint with cmd
							// UpdRecharge. The chosen time fills both the start and end fields (17
							// and 18).
							Map<String, String> bd = new HashMap<String, String>();
							bd.put("cmd", "UpdRecharge");
							bd.put("ReId", "0");
							bd.put("field_2", "-1");
							bd.put("field_5", getParse().isNull(user.get("sid")));// 预约账号 *****
							bd.put("field_6", all_price);// 预约金额
							bd.put("field_7", priceType + "");// 付款方式
							bd.put("field_9",jsonStr);// //订单代码    *******
							bd.put("field_10", area);// 区域ID    ******
							bd.put("field_14", "0");
							bd.put("field_16", getParse().isNull(mArrayList.get(0).get("sevname")) + "等订单");// 订单标题
							bd.put("field_17",  getParse().isNull(tv_datetime.getText()));// 订单开始时间 
							bd.put("field_18", getParse().isNull(tv_datetime.getText()));// 订单结束时间
							bd.put("field_19", address);// 收货地址
							bd.put("field_20", getParse().isNull(tv_username.getText()));// 收货联系人
							bd.put("field_21", getParse().isNull(tv_phone.getText()));// 收货人电话
							bd.put("field_22", "");// 备注
							bd.put("field_23", "0");
							bd.put("field_25", "0");
							// The what code 17152 is the case handlerMessage uses to process the
							// order reply.
							new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler, 17152, -1).start();
						}
					} else {
						utils.showToast(getApplicationContext(), "预约时间应在当前日期之后");
					}
				}
			} else {
				utils.showToast(getApplicationContext(), "请选择一个收货地址");
			}
			break;
		case R.id.ll_datetime:
			View timepickerview = LayoutInflater.from(mContext).inflate(R.layout.timepicker, null);
			ScreenInfo screenInfo = new ScreenInfo(this);
			wheelMain = new WheelMain(timepickerview,true);
			wheelMain.screenheight = screenInfo.getHeight();
			String time;
			// The picker opens at the current selection, or at nowtime if nothing is chosen. If
			// the text is not a valid date, the calendar keeps the present moment.
			if(getParse().isNull(tv_datetime.getText()).equals("请选择预约时间")){
				time = nowtime;
			}else{
				time = tv_datetime.getText().toString();
			}
			
			Calendar calendar = Calendar.getInstance();
			if (JudgeDate.isDate(time, "yyyy-MM-dd HH:mm:ss")) {
				try {
					calendar.setTime(dateFormat.parse(time));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			
			wheelMain.initDateTimePicker(year, month, day, hour, min);
			new AlertDialog.Builder(mContext)
					.setView(timepickerview)
					.setTitle("选择时间")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String endTime = wheelMain.getTime();
							try {
								Date beginTime_data = dateFormat.parse(nowtime);
								Date endTime_data = dateFormat.parse(endTime);
								long beginTime_long = beginTime_data.getTime();
								long endTime_long = endTime_data.getTime();
								// The chosen time is rejected only when it is strictly before
								// nowtime. Exactly tomorrow 00:00:00 gives a difference of 0 and
								// is accepted.
								if(beginTime_long - endTime_long > 0){
									utils.showToast(getApplicationContext(), "预约时间应在当前日期之后");
								} else {
									tv_datetime.setText(endTime);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("取消", null).show();
			break;
		case R.id.rl_feedback:
			Intent addressList = new Intent(getApplicationContext(),MyAddressListActivity.class);
			Bundle bundle= new Bundle();
			bundle.putSerializable("type", "xiadan"); 
			addressList.putExtras(bundle);
			// Request code 3000 is paired with result code 3001 in onActivityResult, which fills
			// the address block.
			startActivityForResult(addressList, 3000);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.rl_weixin:
			// Picking a method swaps the two radio-style icons so that only the chosen one shows
			// quan_true.
			priceType = 2;
			iv_weixin.setImageResource(R.drawable.quan_true);
			iv_zhifubao.setImageResource(R.drawable.quan_false);
			break;
		case R.id.rl_zhifubao:
			priceType = 1;
			iv_weixin.setImageResource(R.drawable.quan_false);
			iv_zhifubao.setImageResource(R.drawable.quan_true);
			break;

		default:
			break;
		}
		
	}
	
	/**   Adapter */
	class PlvDesignerAdapter extends MyBaseAdapter {
		/**
		 * The row adapter passes the list and image options to MyBaseAdapter, which exposes the
		 * list as list and the inflater as getInflater.
		 */
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			final ViewHolder holder;
			if (layout == null) {
				layout = getInflater.inflate(R.layout.item_shop, null);
				holder = new ViewHolder();
				holder.ll_clicks = (LinearLayout) layout.findViewById(R.id.ll_clicks);
				holder.tv_number = (TextView) layout.findViewById(R.id.tv_number);
				holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
				holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
				holder.tv_all_price = (TextView) layout.findViewById(R.id.tv_all_price);
				holder.iv_add = (ImageView) layout.findViewById(R.id.iv_add);
				holder.iv_delete = (ImageView) layout.findViewById(R.id.iv_delete);
				holder.tv_content= (TextView) layout.findViewById(R.id.tv_content);
				layout.setTag(holder);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		/** 赋值初始化 */
		private void initView(final int position, ViewHolder holder) {
			// The add and delete icons are cleared with resource id -1, so rows show no quantity
			// controls here.
			holder.iv_add.setImageResource(-1);
			holder.iv_delete.setImageResource(-1);
			holder.tv_title.setText(getParse().isNull(list.get(position).get("sevname")));
			holder.tv_number.setText(getParse().isNull(list.get(position).get("servnum")) + "" +getParse().isNull(list.get(position).get("servcmp")));
			holder.tv_price.setText(String.valueOf(Parse.getInstance().parseDouble(getParse().isNull(list.get(position).get("servprice")),"#.##")) + "￥ * " +getParse().isNull(list.get(position).get("servnum")) + "" +getParse().isNull(list.get(position).get("servcmp")));
			// The row total is computed in float from quantity and price, then rounded with
			// "#.##". For example, 2 × 9.9 shows 19.8.
			float allPrice = getParse().parseFloat(list.get(position).get("servnum")) * getParse().parseFloat(list.get(position).get("servprice"));
			holder.tv_all_price.setText(String.valueOf(Parse.getInstance().parseDouble(allPrice,"#.##")));
			holder.tv_content.setText(getParse().isNull(list.get(position).get("beizhu")));
			// Each row's touch listener does the same as the one on ll_click: it drops the payment
			// option's focusability and lets the touch pass on.
			holder.ll_clicks.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					rl_zhifubao.setFocusable(false);
					rl_zhifubao.setFocusableInTouchMode(false);
					return false;
				}
			});
		}

		class ViewHolder {
			LinearLayout ll_clicks;
			TextView tv_title,tv_number,tv_price,tv_all_price,tv_content;
			ImageView iv_delete,iv_add;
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
		case 17152:
			// 下单结果，成功后跳转支付
			Map<String, Map<String, Object>> mapXML5 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList5 = Resolve.getInstance().getList(mapXML5, "result");
			if (resultList5 != null && resultList5.size() > 0) {
				if ("200".equals(resultList5.get(0).get("code"))) {
					// The cart lines are cleared only once the order is placed.
					if(isShop){
						// shopStr is the id array built during submit. The cart-clear reply uses
						// what code 18432, which handlerMessage ignores apart from closing the
						// dialog.
						Map<String, String> clearbd = new HashMap<String, String>();
						clearbd.put("cmd", "ClearCart");
						clearbd.put("data", shopStr);
						new PostDataThread("/AMAPI/SimplePlanCmd.aspx", clearbd, handler, 18432, -1).start();
					}
					// The "inf" list supplies odid, which is passed to the payment screen, and id,
					// which is kept in orderID.
					ArrayList<Map<String, Object>> resultList6 = Resolve.getInstance().getList(mapXML5, "inf");
					String orderid = getParse().isNull(resultList6.get(0).get("odid"));
					orderID = getParse().isNull(resultList6.get(0).get("id"));
					MyApplication.IS_ORDER_REFRESH = true;
					Intent in = new Intent();
					in.putExtra("odid", orderid);
					in.putExtra("title",getParse().isNull(mArrayList.get(0).get("sevname")) + "订单");
					in.putExtra("price", all_price);
					in.putExtra("Details","商品详情:" + getParse().isNull(mArrayList.get(0).get("sevname")) + "订单");
					in.putExtra("ID", 1);
					pd.setMessage("正在提交订单，请稍后...");
					pd.show();
					// priceType 2 opens WXPayEntryActivity and 1 opens PayFragmentActivity. Both
					// use request code 400, which makes onActivityResult close this screen.
					if (priceType==2) {
						in.setClass(getApplicationContext(), WXPayEntryActivity.class);
						startActivityForResult(in, 400);
					} else if(priceType==1){
						in.setClass(getApplicationContext(), PayFragmentActivity.class);
						startActivityForResult(in, 400);
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList5.get(0).get("msg")));
				}
			}
			break;
		// For the 17664 reply, the server msg is shown whether or not the code is "200".
		case 17664:
			Map<String, Map<String, Object>> mapXML6 = (Map<String, Map<String, Object>>)msg.obj;
            ArrayList<Map<String, Object>> resultList6 = Resolve.getInstance().getList(mapXML6, "result");
            if(resultList6!=null&&resultList6.size()>0){
                if("200".equals(resultList6.get(0).get("code"))){
                     utils.showToast(getApplicationContext(),getParse().isNull(resultList6.get(0).get("msg")));
                } else{
                     utils.showToast(getApplicationContext(),getParse().isNull(resultList6.get(0).get("msg")));
                }
            } 
			break;
		default:
			break;
		}
		// The progress dialog is dismissed after every message, including the default case.
		if(pd!=null){
			pd.dismiss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen with the same slide animation as rl_back and consumes
		// the event.
		if(keyCode ==  KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Any return from request 400 sets MyApplication.ISORDER and closes the screen, whatever
		// the result code.
		if(arg0==400){
			MyApplication.ISORDER = true;
			finish();
		}else if(arg0==3000&&arg1==3001){
			tv_no_address.setVisibility(View.GONE);
			ll_yes_address.setVisibility(View.VISIBLE);
			isaddress = true;
			address = getParse().isNull(arg2.getStringExtra("address"));
			area = getParse().isNull(arg2.getStringExtra("area"));
			tv_username.setText(getParse().isNull(arg2.getStringExtra("contact")));
			tv_phone.setText(getParse().isNull(arg2.getStringExtra("tel")));
			tv_address.setText(getParse().isNull(arg2.getStringExtra("city")) + address);
		}
	}
	
	/**刷新 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
	}

	/**加载*/
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
	}
	
	/**
	 * The booking time is re-checked against nowtime at submit time. It returns false if the field
	 * text cannot be parsed. A time equal to nowtime returns true.
	 */
	public boolean isOkTime(){
		boolean isok = false;
		String endTime = getParse().isNull(tv_datetime.getText());
		try {
			Date beginTime_data = dateFormat.parse(nowtime);
			Date endTime_data = dateFormat.parse(endTime);
			long beginTime_long = beginTime_data.getTime();
			long endTime_long = endTime_data.getTime();
			if(beginTime_long - endTime_long > 0){//前
				isok = false;
			} else {
				isok = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isok;
	}
}
