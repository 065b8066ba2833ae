/*
 * Shows the logged-in user's messages in a pull-to-refresh list, split by tab into order messages
 * (type "2") and system messages (type "1"), and polls for new ones every three seconds. Requests
 * run on GetDataThread and PostDataThread, which report back through the inherited handler to
 * handlerMessage, keyed by the success and error codes passed when each thread is built. Tapping
 * an order message stores its rechsid and requests the order detail, whose reply fills and opens
 * the rl_dialog overlay; accept and reject then post a status change for that rechsid. The type,
 * isRefresh and isLoadMore fields are set before a request and read by the reply handling.
 */
package com.talranix.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.activity.MainActivity;
import com.talranix.activity.ServiceActivity;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.linearlistview.LinearListView;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.push.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.talranix.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageFragment extends BaseFragment implements
		PullToRefreshLayout.OnRefreshListener {

	private PullToRefreshLayout mRefreshLayout;
	private PullableListView mListView;
	private PlvDesignerAdapter mAdapter;
	/**
	 * Backing list of the message adapter; it holds only items whose type matches the current tab,
	 * and each list reply either replaces or merges into it.
	 */
	protected ArrayList<Map<String, Object>> mArrayList;
	private MainActivity mainActivity;
	/**
	 * Set by pull-to-refresh, tab switches and each poll tick; while true, the next list reply
	 * clears mArrayList before adding, and any list or error reply finishes the refresh gesture
	 * and resets it.
	 */
	private boolean isRefresh;
	private ProgressDialog pd;
	private FrameLayout rl_dialog;
	private ImageView iv_cha;
	private ImageView iv_cha_first;
	private TextView iv_submit;
	private TextView iv_exit;
	/**
	 * sid of the order behind the last tapped order message; accept and reject send it as field_4,
	 * so it is null until such a tap.
	 */
	private String rechsid;
	private CircleImageView iv_order_head;
	private TextView tv_order_user_name;
	private LinearListView LListView;
	/**
	 * Rows of the order-detail panel, parsed from the "text" field of the first item of a 24576
	 * reply; the order adapter reads its rows from this field.
	 */
	private ArrayList<Map<String, Object>> orderList;
	private PlvDesignerOrderAdapter mAdapterOrder;
	private TextView tv_address;
	private TextView tv_all_price;
	private GetDataThread getDataThread;
	/**
	 * Set by onLoadMore; a list reply or an error reply finishes the load-more gesture and clears
	 * it.
	 */
	private boolean isLoadMore = false;
	private FrameLayout rl_dialog_first;
	private Button btn_shiyong;
	private Button btn_weigui;
	private String URL;
	private Map<String, Object> user;

	/**
	 * Avatar options used only for message rows; the order dialog's avatar uses the inherited
	 * options instead.
	 */
	private DisplayImageOptions headOptions;
	private TextView tv_message_content;
	private LinearLayout ll_1;
	private LinearLayout ll_2;
	private TextView tv_01;
	private TextView tv_02;
	private LinearLayout ll_null;
	/**
	 * Type value the list filter keeps; it starts at "2", matching the order tab, and the ll_1 and
	 * ll_2 clicks switch it between "2" and "1".
	 */
	private String type = "2";
	private boolean isOne = false;
	private LinearLayout ll_message_dialog;
	private LinearLayout ll_order_dialog;

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	protected void init() {
		// Runs before any view exists, so only non-view state is prepared here: the layout, the
		// progress dialog, the current user parsed into a map, and headOptions.
		setLayoutRes(R.layout.fragment_message);
		isFrist = true;
		pd = new ProgressDialog(getActivity());
		user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
		user = getParse().parseMap(user);
		isOne = true;
		// The default avatar stands in while loading, for an empty URI and on failure; images are
		// cached in memory and on disk and decoded as RGB_565.
		headOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.setting_headimg)
				.showImageForEmptyUri(R.drawable.setting_headimg)
				.showImageOnFail(R.drawable.setting_headimg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void initView(View rootview) {
		// Both lists start empty here, so handlerMessage can add to them before any adapter
		// exists.
		mArrayList = new ArrayList<Map<String, Object>>();
		orderList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) rootview.findViewById(R.id.content_view);
		mRefreshLayout = (PullToRefreshLayout) rootview
				.findViewById(R.id.refresh_view);
		rl_dialog = (FrameLayout) rootview.findViewById(R.id.rl_dialog);
		rl_dialog_first = (FrameLayout) rootview
				.findViewById(R.id.rl_dialog_first);
		iv_cha = (ImageView) rootview.findViewById(R.id.iv_cha);
		iv_submit = (TextView) rootview.findViewById(R.id.iv_submit);
		iv_exit = (TextView) rootview.findViewById(R.id.iv_exit);
		iv_cha_first = (ImageView) rootview.findViewById(R.id.iv_cha_first);
		btn_shiyong = (Button) rootview.findViewById(R.id.btn_shiyong);
		btn_weigui = (Button) rootview.findViewById(R.id.btn_weigui);
		iv_order_head = (CircleImageView) rootview
				.findViewById(R.id.iv_order_head);
		tv_order_user_name = (TextView) rootview
				.findViewById(R.id.tv_order_user_name);
		LListView = (LinearListView) rootview.findViewById(R.id.ll_order);
		tv_address = (TextView) rootview.findViewById(R.id.tv_address);
		tv_all_price = (TextView) rootview.findViewById(R.id.tv_all_price);
		ll_null = (LinearLayout) rootview.findViewById(R.id.ll_null);
		ll_1 = (LinearLayout) rootview.findViewById(R.id.ll_1);
		ll_2 = (LinearLayout) rootview.findViewById(R.id.ll_2);
		tv_01 = (TextView) rootview.findViewById(R.id.tv_01);
		tv_02 = (TextView) rootview.findViewById(R.id.tv_02);
		ll_message_dialog = (LinearLayout) rootview
				.findViewById(R.id.ll_message_dialog);
		ll_order_dialog = (LinearLayout) rootview
				.findViewById(R.id.ll_order_dialog);
		tv_message_content = (TextView) rootview
				.findViewById(R.id.tv_message_content);

	}

	@Override
	protected void setViewData() {
		mListView.isRefresh = false;
		mListView.isLoadMore = false;
	}

	@Override
	protected void initEvent() {
		// The fragment itself is the listener for every click below; onClick tells them apart by
		// view id.
		mRefreshLayout.setOnRefreshListener(this);
		iv_cha.setOnClickListener(this);
		rl_dialog.setOnClickListener(this);
		rl_dialog_first.setOnClickListener(this);
		iv_submit.setOnClickListener(this);
		iv_exit.setOnClickListener(this);
		iv_cha_first.setOnClickListener(this);
		btn_shiyong.setOnClickListener(this);
		btn_weigui.setOnClickListener(this);
		ll_1.setOnClickListener(this);
		ll_2.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// A dialog still open from an earlier request is dismissed before the new message is set;
		// handlerMessage dismisses it again when any reply arrives.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		getDataThread();

		// Removing before posting keeps repeated getData calls from starting a second polling
		// loop; the first poll runs three seconds after this fetch.
		pollHandler.removeCallbacks(runnable);
		pollHandler.postDelayed(runnable, 3000);// 每三秒执行一次runnable.
	}

	private void getDataThread() {
		// The user's sid is appended directly after the AppType value; every fetch, including
		// those from onLoadMore, sends the same pos=1&psize=0 query.
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=insdmsg_byCltSID"
				+ getParse().isNull(user.get("sid"));
		// Replies come back to handler as 32768 with the parsed map on success, or as 39321 or
		// 39320 on the two error paths.
		getDataThread = new GetDataThread(getActivity()
				.getApplicationContext(), url, handler, 32768, 39321, 39320);
		getDataThread.start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// List reply: items are read from the "item" entries of the parsed map.
		case 32768: {
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> olditemList = Resolve.getInstance()
					.getList(map, "item");
			// No items: the empty view replaces the list, and stored rows are dropped only during
			// a refresh, so an empty load-more keeps the current rows.
			if (olditemList == null || olditemList.size() == 0) {
				ll_null.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				if (isRefresh) {
					if (mArrayList == null) {
						mArrayList = new ArrayList<Map<String, Object>>();
					}
					mArrayList.clear();
					if (mAdapter != null) {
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
			} else {
				// Keeps only items whose type equals the current tab's type; for example, with
				// type "1", a reply of types 2, 1, 2 leaves just the one system message.
				ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
				// 获取数据后根据type的类型 添加到列表中
				for (int i = 0; i < olditemList.size(); i++) {
					if (getParse().isNull(olditemList.get(i).get("type"))
							.equals(type)) {
						itemList.add(olditemList.get(i));
					}
				}
				// The list stays visible even when the filter leaves nothing; ll_null is shown
				// only when the reply itself has no items.
				ll_null.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				if (isRefresh) {
					mArrayList.clear();
				}
				// removeAll drops stored rows equal to incoming ones before addAll appends them,
				// so a repeat moves to the end instead of showing twice; for example, stored [A,B]
				// plus new [B,C] gives [A,B,C].
				mArrayList.removeAll(itemList);
				mArrayList.addAll(itemList);

				// The adapter is attached on the first non-empty reply; later replies only hand it
				// the updated list.
				if (mListView.getAdapter() == null) {
					if (mAdapter == null) {
						mAdapter = new PlvDesignerAdapter(mArrayList,
								getActivity().getApplicationContext(),
								imageLoader, options);
					} else {
						mAdapter.setData(mArrayList);
					}
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mArrayList);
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
		}
			break;
		// Order-detail reply requested by setDataForDialog; only its first item is read.
		case 24576: {// 获取订单详情
			Map<String, Map<String, Object>> mapXML3 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList3 = Resolve.getInstance()
					.getList(mapXML3, "item");
			// This break leaves only the switch, so the progress dialog below is still dismissed.
			if (itemList3 == null || itemList3.size() <= 0) {
				utils.showToast(getActivity().getApplicationContext(),
						"解析数据失败");
				break;
			}
			orderList = new ArrayList<Map<String, Object>>();
			orderList = getParse().parseList(itemList3.get(0).get("text"));
			String address = getParse().isNull(itemList3.get(0).get("address"));
			// The total is formatted with the "#.##" pattern and turned into a String by appending
			// an empty string.
			String total = getParse().parseDouble(
					itemList3.get(0).get("total"), "#.##")
					+ "";
			tv_address.setText(address);
			tv_all_price.setText(total);
			// The overlay opens on its order panel only when the order has rows; with none, the
			// address and total labels change but stay hidden.
			if (orderList != null && orderList.size() > 0) {
				if (LListView.getAdapter() == null) {
					if (mAdapterOrder == null) {
						mAdapterOrder = new PlvDesignerOrderAdapter(orderList,
								getActivity().getApplicationContext(),
								imageLoader, options);
					} else {
						mAdapterOrder.setData(orderList);
					}
					LListView.setAdapter(mAdapterOrder);
				} else {
					mAdapterOrder.setData(orderList);
				}
				rl_dialog.setVisibility(View.VISIBLE);
				rl_dialog.startAnimation(AnimationUtils.loadAnimation(
						getActivity().getApplicationContext(),
						R.anim.my_alpha_0_1_200));
				ll_message_dialog.setVisibility(View.GONE);
				ll_order_dialog.setVisibility(View.VISIBLE);
			}
			break;
		}
		// Accept and reject replies share one shape: a "result" entry whose code is compared as
		// the string "200". On success the overlay fades out and hides; otherwise the server's msg
		// is shown and the overlay stays open.
		case 20480: { // 接单
			Map<String, Map<String, Object>> mapXML4 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList4 = Resolve.getInstance()
					.getList(mapXML4, "result");
			if (resultList4 == null || resultList4.size() <= 0) {
				break;
			}
			if ("200".equals(resultList4.get(0).get("code"))) {
				utils.showToast(getActivity().getApplicationContext(), "接单成功");
				rl_dialog.startAnimation(AnimationUtils.loadAnimation(
						getActivity().getApplicationContext(),
						R.anim.my_alpha_1_0_200));
				rl_dialog.setVisibility(View.GONE);
			} else {
				utils.showToast(getActivity().getApplicationContext(),
						getParse().isNull(resultList4.get(0).get("msg")));
			}
			break;
		}
		case 20481: { // 拒绝接单
			Map<String, Map<String, Object>> mapXML5 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList5 = Resolve.getInstance()
					.getList(mapXML5, "result");
			if (resultList5 == null || resultList5.size() <= 0) {
				break;
			}
			if ("200".equals(resultList5.get(0).get("code"))) {
				utils.showToast(getActivity().getApplicationContext(), "已拒绝接单");
				rl_dialog.startAnimation(AnimationUtils.loadAnimation(
						getActivity().getApplicationContext(),
						R.anim.my_alpha_1_0_200));
				rl_dialog.setVisibility(View.GONE);
			} else {
				utils.showToast(getActivity().getApplicationContext(),
						getParse().isNull(resultList5.get(0).get("msg")));
			}

			break;
		}
		// Error replies leave the rows untouched and finish any pending gesture with 1, where the
		// success paths pass 0.
		case 39321:
			utils.showToast(getActivity().getApplicationContext(),
					getString(R.string.network_exception));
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
			utils.showToast(getActivity().getApplicationContext(),
					getString(R.string.data_exception_zh));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
		default:
			break;
		}
		// Runs after every case, including the early breaks, so each reply closes the progress
		// dialog.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Drives the polling loop: getData and onHiddenChanged start it, and onHiddenChanged and
	 * onDestroy stop it.
	 */
	private Handler pollHandler = new Handler();
	/**
	 * When logged in, each tick re-reads the user and marks the fetch as a refresh, so the reply
	 * replaces the list instead of merging; the runnable then posts itself again three seconds
	 * later.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (isLogin()) {
				isRefresh = true;
				user = ((MyApplication) getActivity().getApplication())
						.getCurrentUser();
				getDataThread();

			} else {
				pollHandler.removeCallbacks(runnable);
			}
			pollHandler.postDelayed(this, 3000);// 每三秒执行一次runnable.
		}
	};

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-down marks the fetch as a refresh, so the reply clears the list first and then
		// finishes the gesture.
		isRefresh = true;
		getDataThread();

	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Load-more sends the same request; the reply merges into the list and finishes the
		// gesture.
		isLoadMore = true;

		getDataThread();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isLogin()) {
			user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
			user = getParse().parseMap(user);
			// The first-time dialog needs MyApplication.isShowDilog and a logged-in user whose
			// rolename equals "师傅"; clearing the flag keeps later resumes from showing it again.
			if (getParse().isNull(user.get("rolename")).equals("师傅")) {
				if (MyApplication.isShowDilog) {
					rl_dialog_first.setVisibility(View.VISIBLE);
					rl_dialog_first.startAnimation(AnimationUtils
							.loadAnimation(getActivity()
									.getApplicationContext(),
									R.anim.my_alpha_0_1_200));
					MyApplication.isShowDilog = false;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_1: {// 订单消息
			// Switching tabs fetches at once, as a refresh: the reply refilters with the new type
			// and dismisses the dialog.
			pd.show();
			type = "2";
			setImage(ll_1, tv_01);
			isRefresh = true;
			getDataThread();
		}
			break;

		case R.id.ll_2: {// 系统消息
			pd.show();
			type = "1";
			setImage(ll_2, tv_02);
			isRefresh = true;
			getDataThread();
		}
			break;
		case R.id.btn_shiyong: {
			// btn_shiyong and btn_weigui both open ServiceActivity with the same transition and
			// differ only in the "titlename" extra.
			Intent shiyong = new Intent(getActivity()
					.getApplicationContext(),
					ServiceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("titlename", "shiyong");
			shiyong.putExtras(bundle);
			startActivity(shiyong);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
		}
			break;
		case R.id.btn_weigui: {
			Intent weigui = new Intent(getActivity()
					.getApplicationContext(),
					ServiceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("titlename", "weigui");
			weigui.putExtras(bundle);
			startActivity(weigui);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
		}
			break;
		case R.id.iv_cha_first: {
			rl_dialog_first.startAnimation(AnimationUtils.loadAnimation(
					getActivity().getApplicationContext(),
					R.anim.my_alpha_1_0_200));
			rl_dialog_first.setVisibility(View.GONE);
		}
			break;
		case R.id.iv_submit: {// 接单
			// Accepts the order last opened in the dialog by posting a RechargeStatus command for
			// rechsid with field_8 "5"; the reply arrives as 20480, or as 39320 if the post fails.
			pd.setMessage("正在处理请求...");
			pd.show();
			Map<String, String> bd = new HashMap<String, String>();
			bd.put("cmd", "RechargeStatus");
			bd.put("field_4", rechsid);
			bd.put("field_8", "5");
			new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler,
					20480, 39320)
					.start();
		}
			break;
		case R.id.iv_exit: {// 拒绝接单
			pd.setMessage("正在处理请求...");
			pd.show();
			// Same command with field_8 "3"; its reply arrives as 20481.
			Map<String, String> bd = new HashMap<String, String>();
			bd.put("cmd", "RechargeStatus");
			bd.put("field_4", rechsid);
			bd.put("field_8", "3");
			new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd, handler,
					20481, 39320)
					.start();
		}
			break;
		case R.id.iv_cha: {
			v.startAnimation(AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.my_scale_10_8));
			// The overlay fades out while the close icon plays its scale animation.
			rl_dialog.startAnimation(AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.my_alpha_1_0_200));
			rl_dialog.setVisibility(View.GONE);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 自定义消息适配器
	 * 
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				// Rows are inflated once and reused through the ViewHolder tag; initView rebinds
				// every field, click listeners included, so a recycled row never keeps an old
				// position.
				layout = getInflater.inflate(R.layout.item_message, null);
				holder = new ViewHolder();

				holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);// 标题
				holder.ll_show = (LinearLayout) layout.findViewById(R.id.ll_show);

				holder.iv_new = (ImageView) layout.findViewById(R.id.iv_new);// 未读标记
				holder.iv_head = (CircleImageView) layout
						.findViewById(R.id.iv_head);// 头像
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(final int position, ViewHolder holder) {
			// An IsRead value of 0 shows the unread marker; any other value hides it.
			boolean isVisibility = getParse().parseInt(
					list.get(position).get("IsRead")) == 0;
			if (isVisibility) {
				holder.iv_new.setVisibility(View.VISIBLE);
			} else {
				holder.iv_new.setVisibility(View.GONE);
			}
			// Only titles starting with "http" (http: or https:) are used as they are. Any other
			// title is treated as a path and prefixed with the R.string.ip address.
			if (getParse().isNull(list.get(position).get("title"))
					.startsWith("http")) {
				imageLoader.displayImage(getParse().isNull(
						list.get(position).get("title")), holder.iv_head,
						headOptions);
			} else {
				imageLoader
						.displayImage(
								MyApplication.context
										.getString(R.string.ip)
										+ getParse().isNull(
												list.get(position).get("title")),
								holder.iv_head, headOptions);
			}
			String types = getParse().isNull(list.get(position).get("type"));
			// The row's own type picks its label and tap action: "2" opens the order dialog, and
			// any other value opens the plain message dialog.
			if (types != null && types.equals("2")) {
				holder.tv_name.setText("订单消息");
				holder.ll_show.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only an unread message posts the read-status change. Its success code -1
						// has no case in handlerMessage, so the local IsRead stays 0 until a later
						// fetch replaces the row.
						if (getParse().parseInt(
								list.get(position).get("IsRead")) == 0) {
							// 修改消息的状态 ip/AMAPI/SimplePlanCmd.aspx
							Map<String, String> bd = new HashMap<String, String>();
							bd.put("cmd", "ReadInsmsgStatu");
							bd.put("field_4", getParse().isNull(
									list.get(position).get("sid")));
							new PostDataThread("/AMAPI/SimplePlanCmd.aspx", bd,
									MessageFragment.this.handler, -1,
									39320).start();
						}
						rechsid = getParse().isNull(
								list.get(position).get("rechsid"));
						String headUrl = "";
						// Builds the avatar URL with the same http check as the row image, so the
						// dialog shows the same picture.
						if (getParse().isNull(list.get(position).get("title"))
								.startsWith("http")) {
							headUrl = getParse().isNull(
									list.get(position).get("title"));
						} else {
							headUrl = MyApplication.context
									.getString(R.string.ip)
									+ getParse().isNull(
											list.get(position).get("title"));
						}
						String userName = getParse().isNull(
								list.get(position).get("Sendname"));
						setDataForDialog(rechsid, headUrl, userName);
					}
				});
			} else {
				holder.tv_name.setText("系统消息");
				holder.ll_show.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						setDataForMessageDialog(getParse().isNull(
								list.get(position).get("content")));

					}
				});
			}
		}

		class ViewHolder {
			TextView tv_name;
			LinearLayout ll_show;
			CircleImageView iv_head;
			ImageView iv_new;
		}

	}

	/**
	 * 自定义订单适配器
	 * 
	 */
	class PlvDesignerOrderAdapter extends MyBaseAdapter {
		public PlvDesignerOrderAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				// Explicit MATCH_PARENT by WRAP_CONTENT parameters are set because the row is
				// inflated without a parent and so has none of its own.
				layout = getInflater.inflate(R.layout.item_order_item, null);
				holder = new ViewHolder();

				holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
				holder.tv_number = (TextView) layout
						.findViewById(R.id.tv_number);
				holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
				holder.tv_all_price = (TextView) layout
						.findViewById(R.id.tv_all_price);
				holder.tv_content = (TextView) layout
						.findViewById(R.id.tv_content);
				layout.setTag(holder);
				layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(int position, ViewHolder holder) {
			// Reads the fragment's orderList by the keys n, p, c, a and r; the price line is p
			// formatted with "#.##", then "￥ * ", then the count c.
			holder.tv_title.setText(getParse().isNull(orderList.get(position)
					.get("n")));
			holder.tv_price.setText(Parse.getInstance().parseDouble(
					getParse().isNull(orderList.get(position).get("p")),
					"#.##")
					+ "￥ * "
					+ getParse().isNull(orderList.get(position).get("c")));
			holder.tv_all_price.setText(getParse().isNull(orderList
					.get(position).get("a")));
			holder.tv_number.setText(getParse().isNull(orderList.get(position)
					.get("c")));
			holder.tv_content.setText(getParse().isNull(orderList.get(position)
					.get("r")));

		}

		class ViewHolder {
			TextView tv_title;
			TextView tv_number;
			TextView tv_price;
			TextView tv_all_price;
			TextView tv_content;
		}

	}

	/**
	 * 设置订单对话框的头像和用户名，并获取订单详情
	 * 
	 * @param rechsid
	 * @param headUrl
	 * @param userName
	 */
	public void setDataForDialog(String rechsid, String headUrl,
			String userName) {
		// Fills the order panel's header now, but the overlay opens only when the 24576 detail
		// reply arrives with at least one row; rechsid is appended directly after the AppType
		// value.
		imageLoader.displayImage(headUrl, iv_order_head, options);
		tv_order_user_name.setText(userName);
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=recharge_byOrdSid"
				+ rechsid;
		getDataThread = new GetDataThread(getActivity()
				.getApplicationContext(), url, handler,
				24576, 39321, 39320);
		getDataThread.start();

	}

	public void setDataForMessageDialog(String content) {
		// Opens the shared overlay on its message panel and hides the order panel, so iv_cha
		// closes either kind.
		rl_dialog.setVisibility(View.VISIBLE);
		rl_dialog.startAnimation(AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.my_alpha_0_1_200));

		ll_message_dialog.setVisibility(View.VISIBLE);
		ll_order_dialog.setVisibility(View.GONE);
		tv_message_content.setText(content);
	}

	/**
	 * 清空列表数据并重新获取
	 */
	public void clear() {
		// Re-reads the user so the fetch uses the current sid; isRefresh is not set, so the reply
		// merges into the emptied list.
		user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
		user = getParse().parseMap(user);
		pd.setMessage("更新数据中...");
		pd.show();
		mArrayList.clear();
		if (mAdapter != null) {
			mAdapter.setData(mArrayList);
		}
		getDataThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pollHandler.removeCallbacks(runnable);
	}

	// 设置选项卡按钮背景
	private void setImage(LinearLayout ll, TextView tv) {
		// Both tabs are reset before the chosen one is highlighted, so only one stays marked.
		ll_1.setBackgroundResource(R.drawable.bt_general_false);
		ll_2.setBackgroundResource(R.drawable.bt_general_false);
		tv_01.setTextColor(getResources().getColor(R.color.font));
		tv_02.setTextColor(getResources().getColor(R.color.font));
		ll.setBackgroundResource(R.drawable.bt_general_true);
		tv.setTextColor(getResources().getColor(R.color.main_color));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden == true) {
			// 停止获取数据
			pollHandler.removeCallbacks(runnable);
		} else {
			// 开始获取数据
			pollHandler.removeCallbacks(runnable);
			// Showing the fragment restarts polling after one second; removing first keeps a
			// single loop running.
			pollHandler.postDelayed(runnable, 1000);
		}

	}
}
