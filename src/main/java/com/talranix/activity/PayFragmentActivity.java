/*
 * Reads the order fields odid, title, price and Details from the launching intent in init, then in
 * getData passes them to PayStub.pay and closes right away. Any reply other than "9000" shows an
 * unpaid-order toast; no result is set for the caller, and the screen sets no layout.
 */
package com.talranix.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.pay.PayStub;

/**
 * 支付宝支付(请求码400). 订单交给支付替身, 它总是答未支付; 提示后关闭
 */
public class PayFragmentActivity extends MyBaseFragmentActivity {

	private String odid;// 订单号
	private String title;
	private String price;
	private String details;

	@Override
	protected void init(Bundle savedInstanceState) {
		odid = getIntent().getStringExtra("odid");
		title = getIntent().getStringExtra("title");
		price = getIntent().getStringExtra("price");
		details = getIntent().getStringExtra("Details");
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
	}

	@Override
	protected void getData() {
		// resultStatus 9000 为支付成功
		if (!"9000".equals(PayStub.pay(odid, title, details, price))) {
			utils.showToast(getApplicationContext(), "支付未完成，订单未支付");
		}
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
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
	protected void handlerMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
	}
}
