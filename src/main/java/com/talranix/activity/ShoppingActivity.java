/*
 * Shows the signed-in user's cart as a paged pull-to-refresh list, lets rows be selected one by
 * one or all at once, and passes the selected rows to OrderActivity. getDataThread requests the
 * page after pos on a worker thread, and handlerMessage merges the reply into mArrayList and the
 * adapter. Pull-down, load-more, deletions and later resumes all go through that path, and pos,
 * isRefresh and isLoadMore decide whether the list is replaced or appended. The shown total is
 * recomputed from the selection and raised to minprice when it falls below it, and submit reads
 * that text back as its check.
 */
package com.talranix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.adapter.MultipleChoiceModeAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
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
 * 购物车界面
 */
public class ShoppingActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener {

	private MainActivity mainActivity;

	/** 获取数据的URL */
	private String URL;

	/** 标识是否是第一次显示界面 */
	private boolean isOne = false;

	/** 标识是否是刷新 */
	private boolean isRefresh;

	/** 标识是否是上拉加载更多 */
	private boolean isLoadMore = false;

	/** 标识是否是删除刷新 */
	private boolean isClearRefresh = false;

	/** 获取数据子线程 */
	private GetDataThread getDataThread;

	private PullToRefreshLayout mRefreshLayout;

	private PullableListView mListView;

	private ImageView iv_all_check;

	private LinearLayout ll_all_check;

	private List<Boolean> booList = new ArrayList<>();

	/** 总价格 */
	private TextView tv_all_price;

	private Button btn_submit;

	/** 进度对话框 */
	private ProgressDialog pd;

	/** 返回按钮 */
	private RelativeLayout rl_back;

	/** 获取数据数组集 */
	protected List<Map<String, Object>> mArrayList;

	/**
	 * Number of the last page requested. getDataThread increments it before building the URL, and
	 * every failure or empty reply decrements it, so the next load-more asks for the same page
	 * again.
	 */
	private int pos = 0;

	/** 用户数据集 */
	private Map<String, Object> user;

	/** 空页面 */
	private LinearLayout ll_null;

	/** 填充页面 */
	private RelativeLayout rl_full;

	private PlvDesignerAdapter mAdapter;
	
	/** 最小价格 */
	private double minprice;

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_shop);
		pd = new ProgressDialog(this);
		// The current user is parsed here and parsed again on later resumes; its "sid" is appended
		// to every list URL.
		user = getParse().parseMap(((MyApplication) getApplication()).getCurrentUser());
		// isOne makes the first onResume skip its reload, since getData already starts loading the
		// first page.
		isOne = true;
		minprice = getParse().parseDouble(MyApplication.ORDMINPRICE);
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		mArrayList = new ArrayList<>();
		mListView = (PullableListView) findViewById(R.id.content_view);
		mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		ll_all_check = (LinearLayout) findViewById(R.id.ll_all_check);
		iv_all_check = (ImageView) findViewById(R.id.iv_all_check);
		tv_all_price = (TextView) findViewById(R.id.tv_all_price);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ll_null = (LinearLayout) findViewById(R.id.ll_null);
		rl_full = (RelativeLayout) findViewById(R.id.rl_full);
	}

	@Override
	protected void setViewData() {
		// The select-all tag must hold a Boolean before onClick reads it; false means not
		// everything is selected.
		ll_all_check.setTag(false);
	}

	@Override
	protected void initEvent() {
		mRefreshLayout.setOnRefreshListener(this);
		ll_all_check.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		rl_back.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// Dismissing first means the dialog is never shown twice; handlerMessage dismisses it when
		// any reply arrives.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		// The %d placeholder takes the page number, the page size is fixed at 16, and the sid is
		// appended after formatting.
		URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=spct_byKHSID";
		getDataThread();
	}

	/**
	 * 获取数据子线程.
	 */
	private void getDataThread() {
		// Example: with pos 0 this requests pos=1 and leaves pos at 1. A pull-down, which first
		// sets pos to 0, therefore always reloads page 1, while load-more leaves pos alone and
		// gets the next page.
		String url = String.format(URL, ++pos) + getParse().isNull(user.get("sid"));
		// The three codes given here are the ones handlerMessage switches on for loaded data,
		// network failure and bad data.
		getDataThread = new GetDataThread(getApplicationContext(), url, handler, 32768, 39321, 39320);
		getDataThread.start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		/**
		 * 删除商品结果
		 */
		case 17152:
			// Only the first entry of the "result" list is read. Code "200" means the delete
			// succeeded, and its msg is shown whether it succeeded or not.
			Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(resultMap, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
					// isClearRefresh was set when the delete was confirmed. It is true when the
					// deleted row was the only one loaded, and that case takes the full reset in
					// refert.
					if (isClearRefresh) {
						refert();
					} else {
						isRefresh = true;
						// Going back to page 0 and then calling getDataThread reloads page 1 as a
						// refresh, like a pull-down. Because isRefresh is set, the list is
						// replaced by that page's items.
						pos = 0;
						getDataThread();
						ll_all_check.setTag(false);
						iv_all_check.setImageResource(R.drawable.quan_false);
						tv_all_price.setText("0.0");
						mAdapter.unSelectAll();
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		/**
		 * 成功获取数据
		 */
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
			// An empty first page means the cart is empty, and the empty view replaces the list.
			// On a later page it only means the end was reached.
			if (itemList == null || itemList.size() == 0) {
				if (pos == 1) {
					ll_null.setVisibility(View.VISIBLE);
					rl_full.setVisibility(View.GONE);
				} else {
					utils.showToast(getApplicationContext(), "没有更多数据了");
				}
				// The page that returned nothing is taken back, so pos again names the last page
				// that had items.
				pos = pos - 1;
				if (isRefresh) {
					if (mArrayList == null)
						mArrayList = new ArrayList<>();
					mArrayList.clear();
					if (mAdapter != null)
						mAdapter.addAll(mArrayList);
				}
			} else {
				ll_null.setVisibility(View.GONE);
				rl_full.setVisibility(View.VISIBLE);
				if (mArrayList == null)
					mArrayList = new ArrayList<>();
				// 清空数据
				if (isRefresh) {
					// The adapter is still null when the first load failed. The fresh rows come
					// back unselected, so select-all and the total are reset with them.
					if (mAdapter != null)
						mAdapter.clear();
					mArrayList.clear();
					ll_all_check.setTag(false);
					iv_all_check.setImageResource(R.drawable.quan_false);
					tv_all_price.setText("0.0");
				}
				// Removing before adding keeps an item that arrives again, compared by map
				// contents, from being held twice in mArrayList; such an item moves to the end.
				mArrayList.removeAll(itemList);
				mArrayList.addAll(itemList);
				// The first successful reply creates the adapter, fills it from mArrayList and
				// attaches it; later replies take the else branch.
				if (mListView.getAdapter() == null) {
					if (mAdapter == null) {
						mAdapter = new PlvDesignerAdapter(mArrayList, getApplicationContext(), imageLoader, options);
						mAdapter.addAll(mArrayList);
					} else {
						mAdapter.addAll(mArrayList);
					}
					mListView.setAdapter(mAdapter);
				} else {
					// The adapter's addAll appends, so only this page's items are handed on.
					mAdapter.addAll(itemList);
				}
			}

			// These calls close whichever gesture started the request. 0 reports success to the
			// layout, while the failure cases pass 1.
			if (isRefresh) {
				mRefreshLayout.refreshFinish(0);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(0);
				isLoadMore = false;
			}
			break;
		/**
		 * 网络异常
		 */
		case 39321:
			// As with an empty page, the failed page number is taken back so that a retry requests
			// it again.
			pos = pos - 1;
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}

			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
		/**
		 * 数据异常
		 */
		case 39320:
			pos = pos - 1;
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}

			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
		}
		// Every reply, delete results included, ends by closing the progress dialog.
		if (pd.isShowing()) {
			pd.dismiss();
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
			// Submit is allowed only when the displayed total parses above 0; with nothing
			// selected it reads 0.0.
			if (getParse().parseFloat(tv_all_price.getText()) > 0) {
				List<Map<String, Object>> selectItems = mAdapter.getSelectItems();
				ArrayList<Map<String, Object>> postMapList = new ArrayList<>();
				// Each selected row is copied into a new map holding only the fields sent on. The
				// row's "ps" note goes under the key "beizhu", and missing values pass through
				// isNull.
				for (int i = 0; i < selectItems.size(); i ++) {
					Map<String, Object> postMap = new HashMap<>();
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
				Intent order = new Intent(getApplicationContext(), OrderActivity.class);
				Bundle bundle = new Bundle();
				// The rows travel to OrderActivity with isShop set to true and with the displayed
				// total, which may already have been raised to minprice.
				bundle.putSerializable("isShop", true);
				bundle.putSerializable("postMapList", postMapList);
				bundle.putSerializable("all_price", getParse().isNull(tv_all_price.getText()));
				order.putExtras(bundle);
				startActivity(order);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				utils.showToast(getApplicationContext(), "请选择商品");
			}
			break;
		case R.id.ll_all_check:
			// The tag holds the select-all state as a Boolean. It is set to false in setViewData
			// before any click can reach here. Until a page has loaded there is no adapter, and
			// the tap does nothing.
			if (mAdapter == null) {
				break;
			}
			if (getParse().parseBool(ll_all_check.getTag())) {
				ll_all_check.setTag(false);
				iv_all_check.setImageResource(R.drawable.quan_false);
				tv_all_price.setText("0.0");
				mAdapter.unSelectAll();
			} else {
				ll_all_check.setTag(true);
				iv_all_check.setImageResource(R.drawable.quan_true);
				// Select-all sums price times count over every loaded row. Example with minprice
				// 50: rows 10×2 and 5×3 sum to 35, so 50.0 is shown. If no rows are loaded, the
				// text is left as it was.
				float all_price = 0;
				if (mArrayList != null && mArrayList.size()>0) {
					for (int i = 0; i < mArrayList.size(); i++) {
						float price = getParse().parseFloat(mArrayList.get(i).get("servprice")) * getParse().parseFloat(mArrayList.get(i).get("servnum"));
						all_price = all_price + price;
					}
					if (all_price < minprice) {
						tv_all_price.setText(minprice + "");
					}else {
						tv_all_price.setText(String.valueOf(Parse.getInstance().parseDouble(all_price, "#.##")));
					}
				}
				
				mAdapter.selectAll();
			}
			break;
		}

	}

	/**
	 * List adapter for cart rows. Row data and per-position selection come from the
	 * MultipleChoiceModeAdapter base through getItem, getIsSelected, toggle and getSelectItems.
	 */
	class PlvDesignerAdapter extends MultipleChoiceModeAdapter<Map<String, Object>> {

		public PlvDesignerAdapter(List<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(context);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each row view is inflated once and its children looked up once; they are kept in the
			// tag and reused when the view is recycled.
			if (convertView == null) {
				convertView = LayoutInflater.from(ShoppingActivity.this.mContext).inflate(R.layout.item_shop, null);
				holder = new ViewHolder();
				holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tv_all_price = (TextView) convertView.findViewById(R.id.tv_all_price);
				holder.iv_add = (ImageView) convertView.findViewById(R.id.iv_add);
				holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			initView(position, holder);
			return convertView;
		}

		private void initView(final int position, ViewHolder holder) {
			final Map<String, Object> map = getItem(position);
			holder.tv_title.setText(getParse().isNull(map.get("sevname")));
			holder.tv_number.setText(getParse().isNull(map.get("servnum")) + getParse().isNull(map.get("servcmp")));
			holder.tv_price.setText(
					String.valueOf(Parse.getInstance().parseDouble(getParse().isNull(map.get("servprice")), "#.##"))
							+ "￥ * " + getParse().isNull(map.get("servnum")) + getParse().isNull(map.get("servcmp")));
			// The row total is count times unit price, formatted with the "#.##" pattern like the
			// page total. Example: 3 at 12.5 gives 37.5.
			float allPrice = getParse().parseFloat(map.get("servnum")) * getParse().parseFloat(map.get("servprice"));
			holder.tv_all_price.setText(String.valueOf(Parse.getInstance().parseDouble(allPrice, "#.##")));
			holder.tv_content.setText(getParse().isNull(map.get("ps")));
			// The check image is set on every bind, so a recycled view never keeps the previous
			// row's state.
			if (getIsSelected().get(position)){
				holder.iv_add.setImageResource(R.drawable.quan_true);
			}
			else{
				holder.iv_add.setImageResource(R.drawable.quan_false);
			}
			holder.iv_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The adapter's selection changes first, so refreshPrice sums the new
					// selection.
					toggle(position);
					refreshPrice();
				}
			});
			holder.iv_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletion asks for confirmation first, and only the positive button sends the
					// request.
					new AlertDialog.Builder(ShoppingActivity.this.mContext).setTitle("提示").setMessage("确定要删除该商品吗？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The row id is wrapped in brackets as a one-element list and
									// sent with the ClearCart command; the reply comes back to
									// handlerMessage under 17152.
									String shopStr = "[" + getParse().isNull(map.get("id")) + "]";
									Map<String, String> params = new HashMap<>();
									params.put("cmd", "ClearCart");
									params.put("data", shopStr);
									// The size is checked when the delete is sent, and it decides
									// which reset runs once the delete succeeds.
									if (mArrayList.size() == 1) {
										isClearRefresh = true;
									} else {
										isClearRefresh = false;
									}
									new PostDataThread("/AMAPI/SimplePlanCmd.aspx", params, handler, 17152, -1)
											.start();
								}
							}).setNegativeButton("取消", null).show();
				}
			});
		}

		class ViewHolder {
			TextView tv_title, tv_number, tv_price, tv_all_price;
			/** 备注 */
			private TextView tv_content;
			private ImageView iv_add, iv_delete;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-down sets pos to 0, so page 1 is requested, and isRefresh tells the reply to
		// replace the list.
		isRefresh = true;
		pos = 0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Load-more keeps pos, so the next page is requested and the reply is appended.
		isLoadMore = true;
		getDataThread();
	}

	/**
	 * 刷新
	 */
	public void refert() {
		// The list, the selection, the select-all state and the total are reset before page 1 is
		// reloaded. The adapter may still be null if no page has loaded yet.
		pd.setMessage("更新数据中...");
		pd.show();
		ll_all_check.setTag(false);
		iv_all_check.setImageResource(R.drawable.quan_false);
		tv_all_price.setText("0.0");
		if (mArrayList == null) 
			mArrayList = new ArrayList<>();
		mArrayList.clear();
		if (mAdapter != null) {
			mAdapter.unSelectAll();
			mAdapter.clear();
			mAdapter.addAll(mArrayList);
		}
		pos = 0;
		getDataThread();
	}

	/**
	 * 根据选中的商品重新计算总价格
	 */
	public void refreshPrice() {
		// Only the selected rows count toward the total. With nothing selected it stays 0, which
		// btn_submit refuses.
		List<Map<String, Object>> selectItems = mAdapter.getSelectItems();
		float all_price = 0;
		for (int i = 0; i < selectItems.size(); i++) {
			float price = getParse().parseFloat(selectItems.get(i).get("servprice"))
					* getParse().parseFloat(selectItems.get(i).get("servnum"));
			all_price = all_price + price;
		}
		// Example with minprice 50: one selected row of 10×2 gives 20, so 50.0 is displayed; a sum
		// of 60 is shown as formatted.
		if (all_price > 0 && all_price < minprice) {
			tv_all_price.setText(minprice + "");
		}else {
			tv_all_price.setText(String.valueOf(Parse.getInstance().parseDouble(all_price, "#.##")));
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts like rl_back: it finishes with the same slide animation and consumes
		// the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the first resume, each return to this screen, if the user is logged in, reloads
		// the user map and then resets the list and reloads page 1 through refert.
		if (!isOne) {
			if (isLogin()) {
				user = getParse().parseMap(((MyApplication) getApplication()).getCurrentUser());
				refert();
			}
		} else {
			isOne = false;
		}

	}
}
