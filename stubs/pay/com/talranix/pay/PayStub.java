package com.talranix.pay;

/**
 * Stands in for the Alipay SDK's payment call (PayTask.pay). No payment can be made here: every
 * order answers resultStatus "6001" (not paid), and the order stays unpaid.
 */
public class PayStub {

	/**
	 * @return resultStatus, 总是 "6001"(未支付)
	 */
	public static String pay(String odid, String title, String details, String price) {
		return "6001";
	}
}
