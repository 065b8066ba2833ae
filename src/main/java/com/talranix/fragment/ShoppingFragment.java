/*
 * Shows the current user's shopping cart as a paged list with pull-to-refresh and load-more,
 * totals the selected items, deletes items, and passes the selection to an order screen. Each page
 * is fetched by a GetDataThread started in getDataThread, and its result returns to
 * handlerMessage, which branches on the message code. The page counter pos and the flags
 * isRefresh, isLoadMore and isClearRefresh carry state between the request and its reply. Row
 * selection lives in the adapter, the select-all state in the tag of ll_all_check, and the running
 * total as text in tv_all_price, which the submit button reads back. Full reloads set pos to 0
 * before fetching, because getDataThread increments it first.
 */
package com.talranix.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.activity.MainActivity;
import com.talranix.activity.OrderActivity;
import com.talranix.adapter.MultipleChoiceModeAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.push.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Taps arrive through onClick, which initEvent registers, and pull gestures arrive through the
 * OnRefreshListener callbacks; both lead into getDataThread or the selection state.
 */
public class ShoppingFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {
	/** 主页面对象 */
	private MainActivity mainActivity;
	/** 页码计数器（初始值为第一页） */
	private int pos = 0;
	/** 获取数据接口 */
	private String URL;
	/** 获取数据线程 */
	private GetDataThread getDataThread;
	/** 是否为第一次进入界面 */
	private boolean isOne = false;
	/** 是否为刷新操作 */
	private boolean isRefresh;
	/** 是否为滚动加载更多操作 */
	private boolean isLoadMore = false;
	/** 是否刷新清空购物车 */
	private boolean isClearRefresh = false;
	/** 用户数据 */
	private Map<String, Object> user;
	/** ListView的子item是否被选中的一个集合 */
	private List<Boolean> booList = new ArrayList<Boolean>();
	/** 最小金额 */
	private double minprice;

	// 控件
	/** 进度对话框 */
	private ProgressDialog pd;
	/** 下拉刷新控件 */
	private PullToRefreshLayout mRefreshLayout;
	/** 可下拉刷新列表 */
	private PullableListView mListView;
	/** 适配器 */
	private PlvDesignerAdapter mAdapter;
	/** 数据 */
	protected List<Map<String, Object>> mArrayList;
	/** 全选布局 */
	private LinearLayout ll_all_check;
	/** 全选按钮 */
	private ImageView iv_all_check;
	/** 全部金额 */
	private TextView tv_all_price;
	/** 加入订单按钮 */
	private Button btn_submit;
	/** null布局 */
	private LinearLayout ll_null;
	/** full布局 */
	private RelativeLayout rl_full;

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	protected void init() {
		this.setLayoutRes(R.layout.fragment_shop);
		isFrist = true;
		pd = new ProgressDialog(getActivity());
		user = getParse().parseMap(((MyApplication) getActivity().getApplication()).getCurrentUser());
		// The flag makes the first onResume after creation only clear itself, so the initial load
		// is left to getData rather than run twice.
		isOne = true;
		// Read once here; it is the floor shown in tv_all_price when a non-zero selection totals
		// less than this amount.
		minprice = getParse().parseDouble(MyApplication.ORDMINPRICE);
	}

	@Override
	protected void initView(View rootview) {
		// Later code still re-creates the list when it is null, so every branch of handlerMessage
		// can fill it.
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) rootview.findViewById(R.id.content_view);
		mRefreshLayout = ((PullToRefreshLayout) rootview.findViewById(R.id.refresh_view));

		ll_all_check = (LinearLayout) rootview.findViewById(R.id.ll_all_check);
		iv_all_check = (ImageView) rootview.findViewById(R.id.iv_all_check);
		tv_all_price = (TextView) rootview.findViewById(R.id.tv_all_price);
		btn_submit = (Button) rootview.findViewById(R.id.btn_submit);
		ll_null = (LinearLayout) rootview.findViewById(R.id.ll_null);
		rl_full = (RelativeLayout) rootview.findViewById(R.id.rl_full);
	}

	@Override
	protected void setViewData() {
		ll_all_check.setTag(false);
	}

	@Override
	protected void initEvent() {
		// The fragment receives both refresh and load-more callbacks from the layout.
		mRefreshLayout.setOnRefreshListener(this);

		ll_all_check.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// The dialog is dismissed before its message is replaced and it is shown again, so a
		// dialog still open from an earlier call does not stay up.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		// The template takes the page number in %d and a page size of 16, and getDataThread
		// appends the user's sid right after its last character.
		URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=spct_byKHSID";
		getDataThread();
	}

	/** 获取数据线程的具体实现 */
	private void getDataThread() {
		// The pre-increment leaves pos holding the page just requested, so from 0 the first
		// request is page 1. Every empty or failed reply decrements pos again. For example, with
		// pos 2 the request is for page 3; if that comes back empty, pos returns to 2 and the next
		// load-more asks for page 3 again.
		String url = String.format(URL, ++pos) + getParse().isNull(user.get("sid"));
		// These three codes are the what values that handlerMessage matches for success, network
		// failure and data failure.
		getDataThread = new GetDataThread(getActivity().getApplicationContext(), url, handler, 32768,
				39321, 39320);
		getDataThread.start();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			// 数据获取成功
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			// Rows are read from the "item" entry of the parsed reply. A null or empty result
			// counts as an empty page.
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
			if (itemList == null || itemList.size() == 0) {
				// An empty first page switches to the empty layout. An empty later page only
				// reports that there is no more data, and the existing rows stay visible.
				if (pos == 1) {
					ll_null.setVisibility(View.VISIBLE);
					rl_full.setVisibility(View.GONE);
				} else {
					utils.showToast(getActivity().getApplicationContext(), "没有更多数据了");
				}
				pos--;
				if (isRefresh) {
					if (mArrayList == null) {
						mArrayList = new ArrayList<Map<String, Object>>();
					}
					mArrayList.clear();
					if (mAdapter != null) {
						mAdapter.addAll(mArrayList);
					}
				}
				// The refresh or load-more indicator is finished with 0 here and with 1 on
				// failures. Each flag is cleared so a later reply is not treated as the same
				// operation.
				if (isRefresh) {
					mRefreshLayout.refreshFinish(0);
					isRefresh = false;
				}
				if (isLoadMore) {
					mRefreshLayout.loadmoreFinish(0);
					isLoadMore = false;
				}
			} else {
				ll_null.setVisibility(View.GONE);
				rl_full.setVisibility(View.VISIBLE);
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				if (isRefresh) {
					// On refresh, both the adapter (still null when the first load failed) and the
					// backing list are emptied, so only the freshly fetched page remains. Its rows
					// come back unselected, so select-all and the total are reset with them.
					if (mAdapter != null) {
						mAdapter.clear();
					}
					mArrayList.clear();
					ll_all_check.setTag(false);
					iv_all_check.setImageResource(R.drawable.quan_false);
					tv_all_price.setText("0.0");
				}
				// Any rows equal to an incoming row, compared by Map equality, are removed before
				// the page is appended, so re-fetched rows are not doubled. For example, [a, b]
				// plus page [b, c] becomes [a, b, c].
				mArrayList.removeAll(itemList);
				mArrayList.addAll(itemList);
				// 第一次加载数据 或者 点击了刷新按钮之后
				if (mListView.getAdapter() == null) {
					if (mAdapter == null) {
						// The constructor passes only the context to its superclass, so rows reach
						// the adapter only through addAll and never through the list argument.
						mAdapter = new PlvDesignerAdapter(mArrayList, getActivity().getApplicationContext(),
								imageLoader, options);
						mAdapter.addAll(mArrayList);
					} else {
						mAdapter.addAll(mArrayList);
					}
					mListView.setAdapter(mAdapter);
				} else {
					// The adapter's addAll appends, so only this page's items are handed on.
					mAdapter.addAll(itemList);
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
			// 说明网络异常
			pos--;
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
			// 说明数据异常
			pos--;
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
		case 17152:
			// 删除商品结果
			Map<String, Map<String, Object>> maps = (Map<String, Map<String, Object>>) msg.obj;
			// The delete reply's "result" list is checked only at its first entry, whose "code" is
			// compared as the string "200".
			ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(maps, "result");
			if (list != null && list.size() > 0) {
				if ("200".equals(list.get(0).get("code"))) {
					// 成功
					utils.showToast(getActivity().getApplicationContext(), getParse().isNull(list.get(0).get("msg")));
					// Deleting the only item takes the full reset path. Otherwise pos goes back to
					// 0 so getDataThread's increment reloads page 1, and isRefresh makes the
					// success branch replace the list.
					if(isClearRefresh) {
						refert();
					} else {
						isRefresh = true;
						pos = 0;
						getDataThread();
						// The reloaded rows come back unselected, so select-all and the total are
						// reset to match.
						ll_all_check.setTag(false);
						iv_all_check.setImageResource(R.drawable.quan_false);
						tv_all_price.setText("0.0");
						mAdapter.unSelectAll();
					}	
				} else {
					// 失败
					utils.showToast(getActivity().getApplicationContext(), getParse().isNull(list.get(0).get("msg")));
				}
			}
			break;
		}

		// This runs after every message code, including a delete reply with no result list, so the
		// loading dialog never stays open after a reply.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// 加入订单
			if (getParse().parseFloat(tv_all_price.getText()) > 0) {
				// Each selected row is copied into a new map holding only the fields the order
				// screen receives. The row's "ps" value is sent under the key "beizhu".
				List<Map<String, Object>> selectItems = mAdapter.getSelectItems();
				ArrayList<Map<String, Object>> postMapList = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < selectItems.size(); i++) {
					Map<String, Object> postMap = new HashMap<String, Object>();
					Map<String, Object> map = selectItems.get(i);
					postMap.put("sevname", getParse().isNull(map.get("sevname")));
					postMap.put("servprice", getParse().isNull(map.get("servprice")));
					postMap.put("servnum", getParse().isNull(map.get("servnum")));
					postMap.put("servcmp", getParse().isNull(map.get("servcmp")));
					postMap.put("beizhu", getParse().isNull(map.get("ps")));
					postMap.put("sid", getParse().isNull(map.get("sid")));
					postMap.put("id", getParse().isNull(map.get("id")));
					postMapList.add(postMap);
				}
				Intent order = new Intent(getActivity().getApplicationContext(), OrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("isShop", true);
				bundle.putSerializable("postMapList", postMapList);
				// The displayed text is passed on, so when the minimum-price floor applies, the
				// order receives that floor rather than the raw sum.
				bundle.putSerializable("all_price", getParse().isNull(tv_all_price.getText()));
				order.putExtras(bundle);
				startActivity(order);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				utils.showToast(getActivity().getApplicationContext(), "请选择商品");
			}
			break;
		case R.id.ll_all_check:
			// The layout's tag holds the select-all state, starting as false in setViewData.
			// Until a page has loaded there is no adapter, and the tap does nothing.
			if (mAdapter == null) {
				break;
			}
			// Deselecting clears the total to "0.0". Selecting sums price times quantity over
			// every loaded row, not only the visible ones.
			if (getParse().parseBool(ll_all_check.getTag())) {
				ll_all_check.setTag(false);
				iv_all_check.setImageResource(R.drawable.quan_false);
				tv_all_price.setText("0.0");
				mAdapter.unSelectAll();
			} else {
				ll_all_check.setTag(true);
				iv_all_check.setImageResource(R.drawable.quan_true);
				float all_price = 0f;
				if (mArrayList != null && mArrayList.size() > 0) {
					for (int i = 0; i < mArrayList.size(); i++) {
						float price = getParse().parseFloat(mArrayList.get(i).get("servprice"))
								* getParse().parseFloat(mArrayList.get(i).get("servnum"));
						all_price += price;
					}
					// Worked example with minprice 50: rows 10 × 2 and 5 × 3 sum to 35, so the
					// text shows 50. A sum of 60 is shown through the "#.##" pattern instead. With
					// no rows loaded, the text is left unchanged.
					if (all_price < minprice) {
						tv_all_price.setText(minprice + "");
					} else {
						tv_all_price.setText(Parse.getInstance().parseDouble(all_price, "#.##") + "");
					}
				}
				// The adapter is marked only after the total is computed, and its selection drives
				// refreshPrice and the submit button later.
				mAdapter.selectAll();
			}
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Resetting pos makes getDataThread request page 1. isRefresh makes the success branch
		// replace the rows instead of appending to them.
		isRefresh = true;
		pos = 0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// pos is left as it is, so the increment in getDataThread requests the next page.
		isLoadMore = true;
		getDataThread();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment is shown again with a logged-in user, the user map is read again
		// before reloading, because the sid in the URL comes from it.
		if (!hidden) {
			if (isLogin()) {
				user = getParse().parseMap(((MyApplication) getActivity().getApplication()).getCurrentUser());
				refert();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes after the first one reload the cart for a logged-in user. The first resume only
		// clears isOne.
		if (!isOne) {
			if (isLogin()) {
				user = getParse().parseMap(((MyApplication) getActivity().getApplication()).getCurrentUser());
				refert();
			}
		} else {
			isOne = false;
		}
	}

	/**
	 * Clears the selection UI, the backing list and the adapter, then fetches page 1. isRefresh is
	 * not set, so the success branch appends the new page to the now-empty list.
	 */
	public void refert() {
		pd.setMessage("更新数据中...");
		pd.show();
		ll_all_check.setTag(false);
		iv_all_check.setImageResource(R.drawable.quan_false);
		tv_all_price.setText("0.0");
		if (mArrayList == null) {
			mArrayList = new ArrayList<Map<String, Object>>();
		}
		mArrayList.clear();
		if (mAdapter != null) {
			mAdapter.unSelectAll();
			mAdapter.clear();
			mAdapter.addAll(mArrayList);
		}
		pos = 0;
		getDataThread();
	}

	public void refreshPrice() {
		// Sums price times quantity over the adapter's selected rows only. The floor applies just
		// when the sum is above 0, so clearing every selection shows 0. For example, with minprice
		// 50, one selected row at 12.5 × 2 gives 25, so the text shows 50.
		List<Map<String, Object>> selectItems = mAdapter.getSelectItems();
		float all_price = 0;
		for (int i = 0; i < selectItems.size(); i++) {
			float price = getParse().parseFloat(selectItems.get(i).get("servprice"))
					* getParse().parseFloat(selectItems.get(i).get("servnum"));
			all_price += price;
		}
		if (all_price > 0 && all_price < minprice) {
			tv_all_price.setText(minprice + "");
		} else {
			tv_all_price.setText(Parse.getInstance().parseDouble(all_price, "#.##") + "");
		}
	}

	/**
	 * Builds each cart row on top of MultipleChoiceModeAdapter, which keeps the per-position
	 * selection flags read by getIsSelected and changed by toggle, selectAll and unSelectAll.
	 */
	class PlvDesignerAdapter extends MultipleChoiceModeAdapter<Map<String, Object>> {

		public PlvDesignerAdapter(List<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(context);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			ViewHolder holder = null;
			if (layout == null) {
				layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_shop, null);
				holder = new ViewHolder();
				holder.tv_number = (TextView) layout.findViewById(R.id.tv_number);
				holder.tv_title = (TextView) layout.findViewById(R.id.tv_title);
				holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
				holder.tv_all_price = (TextView) layout.findViewById(R.id.tv_all_price);
				holder.iv_add = (ImageView) layout.findViewById(R.id.iv_add);
				holder.iv_delete = (ImageView) layout.findViewById(R.id.iv_delete);
				holder.tv_content = (TextView) layout.findViewById(R.id.tv_content);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(final int position, ViewHolder holder) {
			final Map<String, Object> map = getItem(position);
			holder.tv_title.setText(getParse().isNull(map.get("sevname")));
			holder.tv_number.setText(
					getParse().isNull(map.get("servnum")) + "" + getParse().isNull(map.get("servcmp")) + "");
			// The unit price is formatted with "#.##" and followed by the quantity and the servcmp
			// value.
			holder.tv_price.setText(
					Parse.getInstance().parseDouble(getParse().isNull(map.get("servprice")), "#.##") + "￥ * "
					+ getParse().isNull(map.get("servnum")) + "" + getParse().isNull(map.get("servcmp")) + "");
			float allPrice = getParse().parseFloat(map.get("servnum")) * getParse().parseFloat(map.get("servprice"));
			holder.tv_all_price.setText(Parse.getInstance().parseDouble(allPrice, "#.##") + "");
			holder.tv_content.setText(getParse().isNull(map.get("ps")));
			// The selection flag is looked up by position, so it must stay the same length as the
			// adapter's rows.
			if (getIsSelected().get(position)) {
				holder.iv_add.setImageResource(R.drawable.quan_true);
			} else {
				holder.iv_add.setImageResource(R.drawable.quan_false);
			}
			// Listeners are set again on every bind, so a recycled view acts on the position and
			// row it currently shows.
			holder.iv_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's flag is toggled first so that refreshPrice sums the updated
					// selection.
					toggle(position);
					refreshPrice();
				}
			});
			holder.iv_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确定要删除该商品吗？")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row id is wrapped in brackets, so the ClearCart command receives
							// a one-element list.
							String shopStr = "["+getParse().isNull(map.get("id"))+"]";
							Map<String, String> clearbd = new HashMap<String, String>();
							clearbd.put("cmd", "ClearCart");
							clearbd.put("data", shopStr);
							// The flag is set before posting so the 17152 reply knows whether the
							// last row was deleted and a full reset is needed.
							if(mArrayList.size() == 1) {
								isClearRefresh = true;
							} else {
								isClearRefresh = false;
							}
							// The reply comes back to handler with what 17152, which
							// handlerMessage treats as the delete result.
							new PostDataThread("/AMAPI/SimplePlanCmd.aspx", clearbd, handler, 17152, -1).start(); 
						}
					}).setNegativeButton("取消", null).show();
				}
			});
		}

		/**
		 * Holds the row's child views after the first lookup in getView.
		 */
		class ViewHolder {
			TextView tv_number;
			TextView tv_title;
			TextView tv_price;
			TextView tv_all_price;
			ImageView iv_add;
			ImageView iv_delete;
			TextView tv_content;
		}
	}

}
