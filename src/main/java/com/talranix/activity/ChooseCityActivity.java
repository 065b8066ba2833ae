/*
 * Loads the area list from xml/AreaLib/index.xml on a GetDataThread, turns the parsed "C" records
 * into a city list sorted by first letter, and shows it through a CityAdapter. The base class
 * drives the order: init builds the progress dialog, initView finds the views, initEvent wires the
 * back row, and getData starts the thread whose results come back through handlerMessage. Tapping
 * a city, the back row or the hardware back key all end in back(), which returns RESULT_OK with
 * isSelect and, when a city was picked, a copy of its record under "area".
 */
package com.talranix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talranix.Wallpaper.R;
import com.talranix.adapter.CityAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.other.OnItemClickListener;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择城市(MainActivity 请求码1). 按首字母分组列出城市,
 * 回 RESULT_OK: isSelect=true 与 "area"(城市记录), 或未选时 isSelect=false
 */
public class ChooseCityActivity extends MyBaseFragmentActivity {

	private RelativeLayout rl_back;
	private ListView lv_city;
	private CityAdapter mAdapter;
	private ProgressDialog pd;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_choose_city);
		pd = new ProgressDialog(this);
		pd.setMessage("正在加载数据...");
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		lv_city = (ListView) findViewById(R.id.lv_city);
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		// The handler treats 32768 as parsed data, 39321 as a network failure and 39320 as a data
		// failure; the dialog shown above is dismissed in handlerMessage whichever of these
		// arrives.
		new GetDataThread(getApplicationContext(), "/xml/AreaLib/index.xml", handler, 32768, 39321, 39320).start();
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns RESULT_OK with isSelect=false instead of RESULT_CANCELED, so the caller
			// still receives a data intent.
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			back(null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			// C为市, 每个市带有它的首字母 letter
			ArrayList<Map<String, Object>> cityList = Resolve.getInstance().getList(map, "C");
			for (Map<String, Object> city : cityList) {
				// sortLetters is the key the comparator below sorts on and that
				// MyBaseLetterAdapter reads for its sections.
				city.put("sortLetters", getParse().isNull(city.get("letter")));
			}
			Collections.sort(cityList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
					// String compareTo orders by char value, so "B" sorts before "S" and all
					// uppercase letters sort before lowercase ones.
					return getParse().isNull(lhs.get("sortLetters")).compareTo(getParse().isNull(rhs.get("sortLetters")));
				}
			});
			// The adapter and its click listener are created on the first load only; later loads
			// just swap the list.
			if (mAdapter == null) {
				mAdapter = new CityAdapter(cityList, getApplicationContext(), imageLoader, options);
				mAdapter.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void itemClick(View view, ArrayList<Map<String, Object>> list, int position) {
						back(list.get(position));
					}
				});
				lv_city.setAdapter(mAdapter);
			} else {
				mAdapter.setData(cityList);
			}
			break;
		case 39320:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		default:
			break;
		}
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * 回到主界面, area 为 null 时表示没有选择
	 */
	private void back(Map<String, Object> area) {
		Intent data = new Intent();
		data.putExtra("isSelect", area != null);
		if (area != null) {
			// The record is copied into a HashMap, which is Serializable, so putExtra stores it as
			// a Serializable extra instead of handing out the adapter's own map.
			data.putExtra("area", new HashMap<String, Object>(area));
		}
		setResult(Activity.RESULT_OK, data);
		finish();
		// Called after finish so that closing uses these animations.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
