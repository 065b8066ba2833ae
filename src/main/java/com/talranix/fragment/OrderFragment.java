/*
 * Shows the signed-in user's orders in a pull-to-refresh list that is filtered by a row of status
 * tabs; which tabs are visible depends on whether the user's rolename is 师傅. Tab clicks,
 * pull-to-refresh, load-more and reloads after an action all go through getDataThread, which
 * builds a paged URL from pos and type and starts a GetDataThread. Row data and the replies to
 * PostDataThread order commands come back as Messages to handlerMessage, keyed by the what codes
 * given to each thread. The adapter draws each order with its line items and two action buttons
 * whose labels and clicks depend on odstuta and the role. pos, type, isRefresh and isLoadMore are
 * shared by every request path, so each path sets them before it calls getDataThread.
 */
package com.talranix.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.Wallpaper.wxapi.WXPayEntryActivity;
import com.talranix.activity.MainActivity;
import com.talranix.activity.PayFragmentActivity;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.push.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.talranix.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with mRefreshLayout as its refresh listener, so pull-down reaches onRefresh and
 * pull-up reaches onLoadMore; the tab views pass this as their click listener, and onClick below
 * handles them.
 */
public class OrderFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

	/**
	 * Status tabs. onClick maps each one to a type filter, and setImage highlights one at a time;
	 * shifuConfig and userConfig choose which tabs are shown.
	 */
	private LinearLayout ll_1;
	private LinearLayout ll_2;
	private LinearLayout ll_3;
	private LinearLayout ll_4;
	private LinearLayout ll_5;
	private LinearLayout ll_6;
	private LinearLayout ll_7;
	private LinearLayout ll_fukuan;
	private LinearLayout ll_fuwu;

	/**
	 * Labels paired one-to-one with the tabs above; setImage recolours them along with the tab
	 * backgrounds.
	 */
	private TextView tv_01;
	private TextView tv_02;
	private TextView tv_03;
	private TextView tv_04;
	private TextView tv_05;
	private TextView tv_06;
	private TextView tv_07;
	private TextView tv_fukuan;
	private TextView tv_fuwu;

	/**
	 * Current user parsed from MyApplication; its rolename picks the tab set and button labels,
	 * and its sid goes into the list URL and some commands.
	 */
	private Map<String, Object> user;

	/**
	 * Format template whose %d takes the page number; it is set in getData, so getData must run
	 * before any other path calls getDataThread.
	 */
	private String URL;
	/**
	 * Status filter appended after "_byStatu"; an empty value asks for every status, and several
	 * statuses are joined with $, e.g. "6$7" for the ll_6 tab.
	 */
	private String type="";
	/**
	 * Set to the row id each time a payment dialog is opened.
	 */
	private String orderID;
	private ProgressDialog pd;
	private GetDataThread getDataThread;
	private PullToRefreshLayout mRefreshLayout;
	private PullableListView mListView;
	/**
	 * Holds the rows of every page loaded so far for the current filter; the adapter is handed
	 * this same list through its constructor or setData.
	 */
	protected ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;
	
	/**
	 * isRefresh and isLoadMore record which gesture is waiting for a reply, so handlerMessage can
	 * close the matching animation and then reset the flag; isRefresh also makes a successful
	 * reply replace the list instead of adding to it.
	 */
	private boolean isRefresh;
	private boolean isLoadMore=false;
	
	/**
	 * Last page number requested. getDataThread pre-increments it, so pos 0 asks for page 1; the
	 * empty-page and failure replies decrement it again so the same page can be asked for next
	 * time.
	 */
	private int pos=0;
	
	private MainActivity mainActivity;
	
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_order);
		isFrist = true;
		// A new fragment already loads the "all" list, so it consumes ISORDER as well.
		MyApplication.ISORDER = false;
		pd = new ProgressDialog(getActivity());
		user =getParse().parseMap(((MyApplication) getActivity()
				.getApplication()).getCurrentUser());
		// Uses the default head image while loading, for an empty URI and on failure; RGB_565
		// stores 2 bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.setting_headimg)
				.showImageForEmptyUri(R.drawable.setting_headimg)
				.showImageOnFail(R.drawable.setting_headimg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void initView(View rootview) {
		ll_1 = (LinearLayout) rootview
				.findViewById(R.id.ll_1);
		ll_2 = (LinearLayout) rootview
				.findViewById(R.id.ll_2);
		ll_3 = (LinearLayout) rootview
				.findViewById(R.id.ll_3);
		ll_4 = (LinearLayout) rootview
				.findViewById(R.id.ll_4);
		ll_5 = (LinearLayout) rootview
				.findViewById(R.id.ll_5);
		ll_6 = (LinearLayout) rootview
				.findViewById(R.id.ll_6);
		ll_7 = (LinearLayout) rootview
				.findViewById(R.id.ll_7);
		ll_fukuan = (LinearLayout) rootview
				.findViewById(R.id.ll_fukuan);
		ll_fuwu = (LinearLayout) rootview
				.findViewById(R.id.ll_fuwu);
		tv_01 = (TextView) rootview
				.findViewById(R.id.tv_01);
		tv_02 = (TextView) rootview
				.findViewById(R.id.tv_02);
		tv_03 = (TextView) rootview
				.findViewById(R.id.tv_03);
		tv_04 = (TextView) rootview
				.findViewById(R.id.tv_04);
		tv_05 = (TextView) rootview
				.findViewById(R.id.tv_05);
		tv_06 = (TextView) rootview
				.findViewById(R.id.tv_06);
		tv_07 = (TextView) rootview
				.findViewById(R.id.tv_07);
		tv_fukuan = (TextView) rootview
				.findViewById(R.id.tv_fukuan);
		tv_fuwu = (TextView) rootview
				.findViewById(R.id.tv_fuwu);
		
		// Created here so that refreshList and handlerMessage have a list to clear or fill before
		// the first reply arrives.
		mArrayList = new ArrayList<Map<String, Object>>();
		
		mListView = (PullableListView) rootview.findViewById(R.id.content_view);
		mRefreshLayout = ((PullToRefreshLayout) rootview.findViewById(R.id.refresh_view));

	}

	@Override
	protected void setViewData() {
		// Tabs are set up only when a user map with entries was parsed; otherwise they keep their
		// layout visibility.
		if (user != null && user.size() > 0) {
			if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
				shifuConfig();
			} else {
				userConfig();
			}
		}
	}

	/**
	 * Shows the tabs for types 4, 5, 6 and 7 and hides the customer tabs; ll_1, the all-orders
	 * tab, is not touched here and keeps its layout visibility.
	 */
	public void shifuConfig() {
		ll_2.setVisibility(View.VISIBLE);
		ll_3.setVisibility(View.VISIBLE);
		ll_4.setVisibility(View.VISIBLE);
		ll_5.setVisibility(View.VISIBLE);
		ll_6.setVisibility(View.GONE);
		ll_7.setVisibility(View.GONE);
		ll_fukuan.setVisibility(View.GONE);
		ll_fuwu.setVisibility(View.GONE);
	}

	/**
	 * The inverse of shifuConfig: hides ll_2 to ll_5 and shows the tabs for types "6$7", "8", "1"
	 * and "2$3$4$5".
	 */
	public void userConfig() {
		ll_2.setVisibility(View.GONE);
		ll_3.setVisibility(View.GONE);
		ll_4.setVisibility(View.GONE);
		ll_5.setVisibility(View.GONE);
		ll_6.setVisibility(View.VISIBLE);
		ll_7.setVisibility(View.VISIBLE);
		ll_fukuan.setVisibility(View.VISIBLE);
		ll_fuwu.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initEvent() {
		// Every tab uses the same listener, and onClick below tells them apart by view id.
		ll_1.setOnClickListener(this);
		ll_2.setOnClickListener(this);
		ll_3.setOnClickListener(this);
		ll_4.setOnClickListener(this);
		ll_5.setOnClickListener(this);
		ll_6.setOnClickListener(this);
		ll_7.setOnClickListener(this);

		ll_fukuan.setOnClickListener(this);
		ll_fuwu.setOnClickListener(this);

		mRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	protected void getData() {
		// Dismissing first keeps one dialog in place before the message changes and it is shown
		// again.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		// psize=16 rows per page. pos is not reset here, so the first load asks for page pos + 1.
		URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=recharge_byCltSid";
		getDataThread();
	}

	private void getDataThread() {
		// The sid and the filter are appended after formatting. For example, with pos 0, sid "S9"
		// and type "4" the URL ends "pos=1&psize=16&AppType=recharge_byCltSidS9_byStatu4", and pos
		// becomes 1.
		String url = String.format(URL, ++pos)+getParse().isNull(user.get("sid"))+"_byStatu"+type;
		// The three codes come back as msg.what: 32768 carries the parsed reply, 39321 shows the
		// network_exception toast and 39320 shows the data_exception_zh toast in handlerMessage.
		getDataThread = new GetDataThread(getActivity().getApplicationContext(), url, handler,
				32768, 39321, 39320);
		getDataThread.start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		// The list codes come from getDataThread, and the other codes come from the PostDataThread
		// commands in the adapter and updateOrder; the progress dialog is dismissed after every
		// case.
		switch (msg.what) {
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			// Rows are read from the reply's "item" entries.
			ArrayList<Map<String, Object>> list = Resolve.getInstance()
					.getList(map, "item");
			if (list != null && list.size() != 0) {
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				// On refresh, the old rows are dropped so the new first page replaces them.
				if(isRefresh){
					mArrayList.clear();
				}
				// Removing before adding keeps equal rows from being listed twice: a row equal to
				// one already held moves to the end. For example, held [A, B] plus page [B, C]
				// gives [A, C, B].
				mArrayList.removeAll(list);
				mArrayList.addAll(list);

				// The adapter is attached only once; later replies just give it the updated list
				// through setData.
				if (mListView.getAdapter() == null) {
					if (mAdapter == null) {
						mAdapter = new PlvDesignerAdapter(mArrayList,
								getActivity().getApplicationContext(), imageLoader,
								options);
					} else {
						mAdapter.setData(mArrayList);
					}
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mArrayList);
				}
				
				if (isRefresh) {
					// Success closes the animations with 0, and the failure cases below close them
					// with 1.
					mRefreshLayout.refreshFinish(0);
					isRefresh = false;
				}

				if (isLoadMore) {
					mRefreshLayout.loadmoreFinish(0);
					isLoadMore = false;
				}
			} else {
				// An empty page rolls pos back, so the next load-more asks for it again. For
				// example, pos 3 returns empty, pos goes back to 2, and the next pull-up requests
				// page 3 again.
				--pos;
				utils.showToast(getActivity().getApplicationContext(), "没有更多数据了");
				// An empty refresh clears the list, so rows from the previous filter do not remain
				// under a filter that has none.
				if (isRefresh) {
					if (mArrayList == null) {
						mArrayList = new ArrayList<Map<String, Object>>();
					}
					mArrayList.clear();
					if(mAdapter != null){
						mAdapter.setData(mArrayList);
					}
				}

				if (isRefresh) {
					mRefreshLayout.refreshFinish(0);
					isRefresh = false;
				}

				if (isLoadMore) {
					mRefreshLayout.loadmoreFinish(0);
					isLoadMore = false;
				}
			}
			break;
		case 39321:
			// A network failure rolls pos back in the same way, so the failed page is retried on
			// the next request.
			--pos;
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.network_exception));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}

			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
			
		case 39320:
			// The data-error reply gets the same rollback and the same animation handling as a
			// network failure.
			--pos;
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.data_exception_zh));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}

			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
			
		// Reply to updateOrder. Code "200" reloads the current filter from page 1 through
		// refreshList; any other code shows the server's msg. An empty result list only dismisses
		// the dialog.
		case 20480:
			Map<String, Map<String, Object>> mapXML=(Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String,Object>> resultList=Resolve.getInstance().getList(mapXML, "result");
			if(resultList != null && resultList.size()>0){
				if("200".equals(resultList.get(0).get("code"))){
					utils.showToast(getActivity().getApplicationContext(), "操作成功");
					refreshList();
				}else{
					utils.showToast(getActivity().getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;	
			
		// Reply to the review submitted from the status-8 dialog; on "200" it thanks the user and
		// reloads from page 1.
		case 21760:
			Map<String, Map<String, Object>> mapXML1=(Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String,Object>> resultList1=Resolve.getInstance().getList(mapXML1, "result");
			if(resultList1 != null && resultList1.size()>0){
				if("200".equals(resultList1.get(0).get("code"))){
					utils.showToast(getActivity().getApplicationContext(), "感谢您的评价~");
					refreshList();
				}else{
					utils.showToast(getActivity().getApplicationContext(), getParse().isNull(resultList1.get(0).get("msg")));
				}
			}
			break;	
			
		// Reply to the reschedule post. Instead of refreshList it decrements pos and sets
		// isRefresh, so getDataThread asks for the same page again and the list is replaced by
		// that page. For example, pos 2 becomes 1 and then 2 again, and mArrayList is left holding
		// only page 2.
		case 20481:
			Map<String, Map<String, Object>> mapXML3=(Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String,Object>> resultList3=Resolve.getInstance().getList(mapXML3, "result");
			if(resultList3 != null && resultList3.size()>0){
				if("200".equals(resultList3.get(0).get("code"))){
					utils.showToast(getActivity().getApplicationContext(), "订单预约时间已更新");
					isRefresh=true;
					--pos;
					getDataThread();
				}else{
					utils.showToast(getActivity().getApplicationContext(), getParse().isNull(resultList3.get(0).get("msg")));
				}
			}
			break;
			
		// Reply to the delete command sent from the adapter's second button; on "200" the list
		// reloads from page 1.
		case 28672:
			Map<String, Map<String, Object>> mapXML4=(Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String,Object>> resultList4=Resolve.getInstance().getList(mapXML4, "result");
			if(resultList4 != null && resultList4.size()>0){
				if("200".equals(resultList4.get(0).get("code"))){
					utils.showToast(getActivity().getApplicationContext(), "订单删除成功");
					refreshList();
				}else{
					utils.showToast(getActivity().getApplicationContext(), getParse().isNull(resultList4.get(0).get("msg")));
				}
			}
			break;
		}
		// Runs after every case, including replies whose request never showed the dialog.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}
	

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Resetting pos makes the next request ask for page 1, and isRefresh makes its reply
		// replace the list.
		isRefresh=true;
		pos=0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// pos is left as it is, so getDataThread asks for the next page and the reply is added to
		// the list.
		isLoadMore=true;
		getDataThread();
	}

	@Override
	public void onClick(View v) {
		// Each tab highlights itself, sets its status filter and reloads from page 1; type must be
		// set before refreshList, which builds the URL from it.
		switch (v.getId()) {
		case R.id.ll_1:

			setImage(ll_1, tv_01);
			type="";
			refreshList();
			break;
		case R.id.ll_2:
			setImage(ll_2, tv_02);
			type="4";
			refreshList();
			break;
		case R.id.ll_3:
			setImage(ll_3, tv_03);
			type="5";
			refreshList();
			break;
		case R.id.ll_4:
			setImage(ll_4, tv_04);
			type="6";
			refreshList();
			break;

		case R.id.ll_fukuan:

			setImage(ll_fukuan, tv_fukuan);
			type="1";
			refreshList();
			break;
		case R.id.ll_fuwu:

			setImage(ll_fuwu, tv_fuwu);
			type="2$3$4$5";
			refreshList();
			break;
		case R.id.ll_5:

			setImage(ll_5, tv_05);
			type="7";
			refreshList();
			break;
		case R.id.ll_6:

			setImage(ll_6, tv_06);
			type="6$7";
			refreshList();
			break;
		case R.id.ll_7:

			setImage(ll_7, tv_07);
			type="8";
			refreshList();
			break;
		}
	}

	/**
	 * Clears the list and the adapter at once so the old filter's rows vanish while the query
	 * runs, then requests page 1. isRefresh is not set, so the reply is added to the already empty
	 * list.
	 */
	public void refreshList() {
		pd.setMessage("查询中");
		pd.show();
		mArrayList.clear();
		if(mAdapter != null){
			mAdapter.setData(mArrayList);
		}
		pos=0;
		getDataThread();
	}

	/**
	 * Resets all nine tabs and labels to the unselected look, then marks only the given pair, so
	 * exactly one tab looks selected afterwards.
	 */
	private void setImage(LinearLayout ll, TextView tv) {
		ll_1.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_2.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_3.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_4.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_5.setBackgroundResource(R.drawable.bt_general_false);
		ll_6.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_7.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_fukuan.setBackgroundResource(R.drawable.bt_general_false);
		
		ll_fuwu.setBackgroundResource(R.drawable.bt_general_false);
		
		tv_01.setTextColor(getResources().getColor(R.color.font));
		tv_02.setTextColor(getResources().getColor(R.color.font));
		tv_03.setTextColor(getResources().getColor(R.color.font));
		tv_04.setTextColor(getResources().getColor(R.color.font));
		tv_05.setTextColor(getResources().getColor(R.color.font));
		tv_06.setTextColor(getResources().getColor(R.color.font));
		tv_07.setTextColor(getResources().getColor(R.color.font));
		tv_fukuan.setTextColor(getResources().getColor(R.color.font));
		tv_fuwu.setTextColor(getResources().getColor(R.color.font));

		
		ll.setBackgroundResource(R.drawable.bt_general_true);
		
		
		tv.setTextColor(getResources().getColor(R.color.main_color));
	}

	/**
	 * Draws one order per row from the list, inflater, imageLoader and options passed to
	 * MyBaseAdapter; its button handlers call back into the fragment's handler, user and dialog
	 * methods.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			final ViewHolder holder;
			if (layout == null) {
				layout = getInflater.inflate(R.layout.item_order,
						null);
				holder = new ViewHolder();
				holder.iv_head = (CircleImageView) layout
						.findViewById(R.id.iv_head);
				holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
				holder.tv_odid = (TextView) layout.findViewById(R.id.tv_odid);
				holder.tv_address = (TextView) layout
						.findViewById(R.id.tv_address);
				holder.tv_yuyue_time = (TextView) layout
						.findViewById(R.id.tv_yuyue_time);
				holder.iv_sex = (ImageView) layout.findViewById(R.id.iv_sex);
				holder.tv_tel = (TextView) layout.findViewById(R.id.tv_tel);
				holder.tv_button_01 = (TextView) layout
						.findViewById(R.id.tv_button_01);
				holder.tv_button_02 = (TextView) layout
						.findViewById(R.id.tv_button_02);
				holder.ll_order=(LinearLayout) layout.findViewById(R.id.ll_order);
				holder.tv_all_price1=(TextView) layout.findViewById(R.id.tv_all_price1);
				
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			
			initView(position, holder);
			
			return layout;
		}

		private void initView(final int position, final ViewHolder holder) {
			// A recycled row still holds the previous order's line-item views, so they are removed
			// before this order's items are added.
			holder.ll_order.removeAllViews();
			// The row's "text" value is parsed into line items; each one fills an item_order_item
			// view from its n, p, c, a and r entries.
			final ArrayList<Map<String, Object>> orderList=getParse().parseList(list.get(position)
					.get("text"));
			if(orderList != null && orderList.size()>0){
				for(int i=0;i<orderList.size();i++){
					View v=getInflater.inflate(R.layout.item_order_item, null);
					TextView tv_title=(TextView) v.findViewById(R.id.tv_title);
					TextView tv_number=(TextView) v.findViewById(R.id.tv_number);
					TextView tv_price=(TextView) v.findViewById(R.id.tv_price);
					TextView tv_all_price=(TextView) v.findViewById(R.id.tv_all_price);
					TextView tv_content=(TextView) v.findViewById(R.id.tv_content);
					tv_title.setText(getParse().isNull(orderList.get(i)
							.get("n")));
					// The unit price p goes through Parse.parseDouble with the "#.##" pattern,
					// followed by "￥ * " and the count c; c is also shown on its own in tv_number.
					tv_price.setText(String.valueOf(Parse.getInstance().parseDouble(getParse().isNull(orderList.get(i)
							.get("p")), "#.##"))+"￥"+" * "+getParse().isNull(orderList.get(i)
									.get("c")));
					tv_all_price.setText(getParse().isNull(orderList.get(i)
							.get("a")));
					tv_number.setText(getParse().isNull(orderList.get(i)
							.get("c")));
					tv_content.setText(getParse().isNull(orderList.get(i)
							.get("r")));
					holder.ll_order.addView(v);
				}
			}
			
			// A usersex of 1 shows nv_icon; any other parsed value shows nan_icon.
			if (getParse().parseInt(list.get(position).get("usersex")) == 1) {
				holder.iv_sex.setImageResource(R.drawable.nv_icon);
			} else {
				holder.iv_sex.setImageResource(R.drawable.nan_icon);
			}
			// Full http: or https: addresses are used as-is; every other value gets the
			// R.string.ip prefix.
			if(getParse().isNull(list.get(position).get("userpath")).startsWith("http")){
				imageLoader.displayImage(
						getParse().isNull(list.get(position).get("userpath")),
						holder.iv_head, options);
			}else{
				imageLoader.displayImage(
						MyApplication.context.getString(R.string.ip)
						+ getParse().isNull(list.get(position).get("userpath")),
						holder.iv_head, options);
			}
			
			
			holder.tv_name.setText(getParse().isNull(list.get(position).get(
					"contname")));
			holder.tv_odid.setText(getParse().isNull(list.get(position).get(
					"odid")));
			holder.tv_address.setText(getParse().isNull(list.get(position).get(
					"address")));
			holder.tv_yuyue_time.setText(getParse().isNull(list.get(position).get(
					"reserveDate")));
			holder.tv_tel.setText(getParse().isNull(list.get(position).get(
					"mobile")));
			// The row total is parsed as a float and shown through the same "#.##" formatting as
			// the item prices.
			float all_price=getParse().parseFloat(list.get(position).get("total"));
			
			holder.tv_all_price1.setText(String.valueOf(Parse.getInstance().parseDouble(all_price, "#.##")));
			
			// Final so that the click listeners built below read the status this row was bound
			// with.
			final int odstuta=getParse().parseInt(list.get(position)
					.get("odstuta"));
			
			//判断订单状态
			if(odstuta==1){
				// Each status branch sets both buttons' visibility, because recycled rows keep the
				// previous state. A status outside 1 to 12 changes neither button, so the row
				// keeps the labels and visibility it was last bound with.
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				holder.tv_button_01.setText("立即支付");
				holder.tv_button_02.setText("取消订单");
				
			}else if(odstuta==2){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				holder.tv_button_01.setText("待确认");
				holder.tv_button_02.setText("退款");
				
			}else if(odstuta==3){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				holder.tv_button_01.setText("待分配");
				holder.tv_button_02.setText("退款");
				
			}else if(odstuta==4){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				// Statuses 4 to 8 and 12 give the 师傅 role different labels; for customers,
				// statuses 4 to 7 also show 退款 on the second button.
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					holder.tv_button_01.setText("确认接单");
					holder.tv_button_02.setText("拒绝接单");
				}else{
					holder.tv_button_02.setVisibility(View.VISIBLE);
					holder.tv_button_01.setText("待确认");
					holder.tv_button_02.setText("退款");
				}
				
			}else if(odstuta==5){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.GONE);
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					holder.tv_button_01.setText("开始服务");
				}else{
					holder.tv_button_02.setVisibility(View.VISIBLE);
					holder.tv_button_01.setText("待上门");
					holder.tv_button_02.setText("退款");
				}
				
			}else if(odstuta==6){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.GONE);
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					holder.tv_button_01.setText("服务完成");
				}else{
					holder.tv_button_02.setVisibility(View.VISIBLE);
					holder.tv_button_01.setText("服务中");
					holder.tv_button_02.setText("退款");
				}
				
			}else if(odstuta==7){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.GONE);
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					holder.tv_button_01.setText("待验收");
				}else{
					holder.tv_button_02.setVisibility(View.VISIBLE);
					holder.tv_button_01.setText("验收");
					holder.tv_button_02.setText("退款");
				}
				
			}else if(odstuta==8){
				// At status 8 the second button stays hidden for both roles, since the customer
				// branch does not show it again.
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.GONE);
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					holder.tv_button_01.setText("待评价");
				}else{
					holder.tv_button_01.setText("评价");
				}
				
			}else if(odstuta==9){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				holder.tv_button_01.setText("交易完成");
				holder.tv_button_02.setText("删除");
				
			}else if(odstuta==10){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				holder.tv_button_01.setText("交易完成");
				holder.tv_button_02.setText("删除");
				
			}else if(odstuta==11){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.VISIBLE);
				holder.tv_button_01.setText("交易关闭");
				holder.tv_button_02.setText("删除");
				
			}else if(odstuta==12){
				holder.tv_button_01.setVisibility(View.VISIBLE);
				holder.tv_button_02.setVisibility(View.GONE);
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					holder.tv_button_01.setText("退款中");
				}else{
					holder.tv_button_01.setText("退款审核");
				}
				
			}
			
			// The first button's action depends on the status and role; at statuses 9, 10 and 11 a
			// click does nothing.
			holder.tv_button_01.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(odstuta==1){
						// Both times use the "yyyy/MM/dd HH:mm:ss" pattern. The current time is
						// formatted and then parsed back, so it is compared to whole seconds, like
						// reserveDate.
						SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						final String yuyuetime=getParse().isNull(list.get(position).get("reserveDate"));
						Calendar ca = Calendar.getInstance();
						ca.setTime(new Date());
						ca.add(Calendar.HOUR, 0);
						Date now = ca.getTime();
						final String nowtime=format.format(now);
						
						SimpleDateFormat format2=new SimpleDateFormat("yyyy/MM/dd");
						Calendar ca2 = Calendar.getInstance();
						ca2.setTime(new Date());
						ca2.add(Calendar.DATE, 1);//增加1天
						Date tomorrow = ca2.getTime();
						// Tomorrow's date alone, without a time; the reschedule joins it with the
						// clock part of the old reserveDate.
						final String newnowtime=format2.format(tomorrow);
						// time[1] is read only after format.parse(yuyuetime) has succeeded, and
						// that pattern needs the space, so the split always has a time part by
						// then.
						final String[] time=yuyuetime.split(" ");
						
						try {
							Date beginTime_data=format.parse(yuyuetime);
							Date endTime_data=format.parse(nowtime);
							long beginTime_long=beginTime_data.getTime();
							long endTime_long=endTime_data.getTime();
							
							// A negative difference means the reserved time has already passed;
							// that case asks to move it to tomorrow, and otherwise the payment
							// choice opens directly.
							if(beginTime_long-endTime_long<0){
								new AlertDialog.Builder(getActivity())
								.setTitle("提示")
								.setMessage("您的预约时间小于当前时间后的12小时，系统已经帮您重新设置预约时间为当前时间后的24小时，确定吗？")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Map<String, String> bd = new HashMap<String, String>();
										// field_17 and field_18 both get tomorrow's date plus the
										// old clock time; the reply arrives as 20481, which
										// reloads the current page.
										bd.put("cmd", "UpdRecharge");
										bd.put("ReId", getParse().isNull(list.get(position).get("id")));
										bd.put("field_17", newnowtime+" "+time[1]);
										bd.put("field_18", newnowtime+" "+time[1]);
										new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler,
												20481, -1).start();
										
										// The payment dialog opens right after the reschedule post
										// starts, without waiting for its reply.
										LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext()
												.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
										View view = inflater.inflate(R.layout.recharge_dialog, null); 

										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
										builder.setView(view);
										builder.create();
										final AlertDialog rechargeDialog=builder.show();
										
										final String odid=getParse().isNull(list.get(position).get("odid"));
										// The title comes from the first line item's n plus "订单";
										// the price is the row total formatted with "#.##".
										final String title=getParse().isNull(getParse().isNull(orderList.get(0).get("n")))+"订单";
										final String price=String.valueOf(Parse.getInstance().parseDouble(list.get(position).get("total"), "#.##"));
										final String details="商品详情:"+title;
										orderID=getParse().isNull(list.get(position).get("id"));
										RelativeLayout rl_weixin=(RelativeLayout) view.findViewById(R.id.rl_weixin);
										rl_weixin.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												rechargeDialog.dismiss();
												// The rl_weixin choice passes 3 to pay and opens
												// WXPayEntryActivity; the rl_zhifubao choice passes
												// 2 and opens PayFragmentActivity.
												pay(3,odid,title,price,details);
											}
										});
										RelativeLayout rl_zhifubao=(RelativeLayout) view.findViewById(R.id.rl_zhifubao);
										rl_zhifubao.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												rechargeDialog.dismiss();
												pay(2,odid,title,price,details);
											}
										});
										RelativeLayout rl_cancel=(RelativeLayout) view.findViewById(R.id.rl_cancel);
										rl_cancel.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												rechargeDialog.dismiss();
											}
										});
									}
								})
								.setNegativeButton("取消", null)
								.show();
								
							}else{
								
								// Same payment dialog as in the rescheduling branch, opened
								// straight away because the reserved time is still ahead.
								LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext()
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
								View view = inflater.inflate(R.layout.recharge_dialog, null); 

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
								builder.setView(view);
								builder.create();
								final AlertDialog rechargeDialog=builder.show();
								
								final String odid=getParse().isNull(list.get(position).get("odid"));
								final String title=getParse().isNull(getParse().isNull(orderList.get(0).get("n")))+"订单";
								final String price=String.valueOf(Parse.getInstance().parseDouble(list.get(position).get("total"), "#.##"));
								final String details="商品详情:"+title;
								orderID=getParse().isNull(list.get(position).get("id"));
								RelativeLayout rl_weixin=(RelativeLayout) view.findViewById(R.id.rl_weixin);
								rl_weixin.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										rechargeDialog.dismiss();
										pay(3,odid,title,price,details);
									}
								});
								RelativeLayout rl_zhifubao=(RelativeLayout) view.findViewById(R.id.rl_zhifubao);
								rl_zhifubao.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										rechargeDialog.dismiss();
										pay(2,odid,title,price,details);
									}
								});
								RelativeLayout rl_cancel=(RelativeLayout) view.findViewById(R.id.rl_cancel);
								rl_cancel.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										rechargeDialog.dismiss();
									}
								});
							}
						} catch (ParseException e) {
							// If either time fails to parse, for example a reserveDate in another
							// format, only the stack trace is printed and no dialog opens.
							e.printStackTrace();
						}
						
						
					}else if(odstuta==2){
						// At statuses 2 and 3 only customers get a toast; for the 师傅 role the
						// click does nothing.
						if(!(getParse().isNull(user.get("rolename"))).equals("师傅")){
							utils.showToast(getActivity(), "系统正在帮您确认订单...");
						}
					}else if(odstuta==3){
						if(!(getParse().isNull(user.get("rolename"))).equals("师傅")){
							utils.showToast(getActivity(), "系统正在帮您分配师傅...");
						}
					}else if(odstuta==4){
						if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
							new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("确定要接单吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After confirmation, the 师傅 moves the order from 4 to 5; a
									// refused order goes to 3 through the second button.
									updateOrder(getParse().isNull(list.get(position).get("sid")), "5");
								}
							})
							.setNegativeButton("取消", null)
							.show();
						}else {
							utils.showToast(getActivity(), "等待师傅接单...");
						}
					}else if(odstuta==5){
						if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
							new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("确定要开始上门服务吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After confirmation, the 师傅 moves the order from 5 to 6.
									updateOrder(getParse().isNull(list.get(position).get("sid")), "6");
								}
							})
							.setNegativeButton("取消", null)
							.show();
						}else {
							utils.showToast(getActivity(), "师傅已接单，等待师傅上门服务...");
						}
					}else if(odstuta==6){
						if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
							new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("确定服务已完成，等待客户验收吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After confirmation, the 师傅 moves the order from 6 to 7, and
									// the customer then accepts it.
									updateOrder(getParse().isNull(list.get(position).get("sid")), "7");
								}
							})
							.setNegativeButton("取消", null)
							.show();
						}else {
							utils.showToast(getActivity(), "师傅上门服务中...");
						}
					}else if(odstuta==7){
						if (!(getParse().isNull(user.get("rolename"))).equals("师傅")) {
							new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("确定验收该订单吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After confirmation, the customer moves the order from 7 to
									// 8, which enables the review.
									updateOrder(getParse().isNull(list.get(position).get("sid")), "8");
								}
							})
							.setNegativeButton("取消", null)
							.show();
						}else{
							utils.showToast(getActivity(), "等待客户验收...");
						}
					}else if(odstuta==8){
						if (!(getParse().isNull(user.get("rolename"))).equals("师傅")) {
							// At status 8 customers get a review dialog; its submit button posts
							// the text and its cancel button only closes it.
							LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext()
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
							View view = inflater.inflate(R.layout.comment_dialog, null); 

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
							builder.setView(view);
							builder.create();
							final AlertDialog commentDialog=builder.show();
							
							final EditText et_content=(EditText) view.findViewById(R.id.et_content);
							TextView tv_submit=(TextView) view.findViewById(R.id.tv_submit);
							TextView tv_cancel=(TextView) view.findViewById(R.id.tv_cancel);
							
							tv_submit.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									final String contentStr=getParse().isNull(et_content.getText());
									
									// Only empty text is rejected; whitespace-only text is still
									// sent.
									if(contentStr != null && contentStr.length()>0){
										commentDialog.dismiss();
										pd.setMessage("正在提交您的反馈...");
										pd.show();
										Map<String ,String> bd=new HashMap<String,String>();
										bd.put("cmd", "RechargeMsg");
										// The review carries the user's sid in field_1, the order
										// sid in field_5 and the text in field_10; success comes
										// back as 21760 and failure as 39320.
										bd.put("field_1", getParse().isNull(user.get("sid")));
										bd.put("field_5", getParse().isNull(list.get(position).get("sid")));
										bd.put("field_10",contentStr);
										new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler, 21760,
												39320).start();
									}else{
										utils.showToast(getActivity(), "评价不能为空字符");
									}
								}
							});
							
							tv_cancel.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
								}
							});
						}else{
							utils.showToast(getActivity(), "等待客户评价...");
						}
					}else if(odstuta==12){
						if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
							utils.showToast(getActivity(), "客户已申请退款...");
						}else{
							utils.showToast(getActivity(), "您的订单退款正在申请...");
						}
					}
				}
			});
			
			// The second button cancels at status 1 (to 11) and asks for a refund at statuses 2 to
			// 7 (to 12); at status 4 the 师傅 refuses the order (to 3) with no confirmation.
			holder.tv_button_02.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(odstuta==1){
						cancelOrder(getParse().isNull(list.get(position).get("sid")));
					}else if(odstuta==2){
						refund(getParse().isNull(list.get(position).get("sid")));
					}else if(odstuta==3){
						refund(getParse().isNull(list.get(position).get("sid")));
					}else if(odstuta==4){
						if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
							updateOrder(getParse().isNull(list.get(position).get("sid")), "3");
						}else{
							refund(getParse().isNull(list.get(position).get("sid")));
						}
					}else if(odstuta==5){
						refund(getParse().isNull(list.get(position).get("sid")));
					}else if(odstuta==6){
						refund(getParse().isNull(list.get(position).get("sid")));
					}else if(odstuta==7){
						refund(getParse().isNull(list.get(position).get("sid")));
					}else {
						// The else branch is the delete path shown as 删除 at statuses 9, 10 and 11;
						// statuses 8 and 12 hide this button.
						new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setMessage("确定删除该订单吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Map<String ,String> bd=new HashMap<String,String>();
								// Deletion sends cmd_d "delt" with the order sid in field_4 and
								// the user sid in cltsid; success comes back as 28672, which
								// reloads from page 1.
								bd.put("cmd", "UpdRecharge");
								bd.put("cmd_d", "delt");
								bd.put("field_4", getParse().isNull(list.get(position).get("sid")));
								bd.put("cltsid", getParse().isNull(user.get("sid")));
								new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler, 28672,
										39320).start();
							}
						})
						.setNegativeButton("取消", null)
						.show();
					}
				}
			});
			
			holder.tv_tel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The number is read back from the TextView, so it is exactly the mobile value
					// this row displayed.
					final String phoneStr = getParse().isNull(holder.tv_tel.getText());
					new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("是否拨打电话 " + phoneStr)
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											startPhone(phoneStr);
										}
									}).setNegativeButton("否", null).show();
				}
			});
			
		}

		/**
		 * Holds a row's views so findViewById runs only when the row is first inflated.
		 */
		class ViewHolder {
			ImageView iv_sex;
			CircleImageView iv_head;
			TextView tv_name;
			TextView tv_odid;
			TextView tv_address;
			TextView tv_yuyue_time;
			TextView tv_tel;
			TextView tv_button_01;
			TextView tv_button_02;
			LinearLayout ll_order;
			TextView tv_all_price1;
		}

	}
	
	
	/**
	 * Every status change goes through this method: it posts RechargeStatus with the order sid in
	 * field_4 and the new status in field_8. Callers pass 3, 5, 6, 7, 8, 11 or 12, and a reply
	 * coded "200" under 20480 reloads the list from page 1.
	 */
	public void updateOrder(String sid,String stutas){
		pd.setMessage("正在处理请求...");
		pd.show();
		Map<String ,String> bd=new HashMap<String,String>();
		bd.put("cmd", "RechargeStatus");
		bd.put("field_4", sid);
		bd.put("field_8", stutas);
		new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler, 20480,
				39320).start();
	}
	
	public void refund(final String sid){
		// Asks for confirmation, then requests status 12 through updateOrder; 取消 only closes the
		// dialog.
		new AlertDialog.Builder(getActivity())
		.setTitle("提示")
		.setMessage("确定要申请退款吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateOrder(sid, "12");
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	
	public void cancelOrder(final String sid){
		// Asks for confirmation, then requests status 11 through updateOrder; it is used only for
		// unpaid status-1 orders.
		new AlertDialog.Builder(getActivity())
		.setTitle("提示")
		.setMessage("确定要取消订单吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateOrder(sid, "11");
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs only when the fragment is shown again for a logged-in user; the user map is re-read
		// and the tab set re-applied, since the account or role may have changed while the
		// fragment was hidden.
		if (!hidden) {
			if(isLogin()){
				user =getParse().parseMap(((MyApplication) getActivity()
						.getApplication()).getCurrentUser());
				if ((getParse().isNull(user.get("rolename"))).equals("师傅")) {
					shifuConfig();
				} else {
					userConfig();
				}
				// When ISORDER is set, it is cleared and the view returns to the all-orders tab at
				// page 1.
				if (MyApplication.ISORDER) {
					MyApplication.ISORDER = false;
					setImage(ll_1, tv_01);
					type="";
					refreshList();
				} else {
					// Otherwise the current page is reloaded under the current filter: pos 3 drops
					// to 2, and getDataThread raises it back to 3. isRefresh makes that reply
					// replace the list with the page.
					--pos;
					getDataThread();
					isRefresh=true;
				}
			}
		}
	}

	//支付产生时跳转的支付方式
	public void pay(int paystatus,String odid,String title,String price,String Details){
		// Both activities receive the same extras, with ID fixed at 1. A paystatus of 2 opens
		// PayFragmentActivity, and any other value opens WXPayEntryActivity; both use request code
		// 400.
		Intent in=new Intent();
		in.putExtra("odid", odid);
		in.putExtra("title", title);
		in.putExtra("price", price);
		in.putExtra("Details", Details);
		in.putExtra("ID", 1);
		if(paystatus==2){
			in.setClass(getActivity().getApplicationContext(), PayFragmentActivity.class);
			startActivityForResult(in, 400);
		}else{
			in.setClass(getActivity().getApplicationContext(), WXPayEntryActivity.class);
			startActivityForResult(in, 400);
		}
	}
}
