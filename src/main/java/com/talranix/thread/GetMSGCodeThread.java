package com.talranix.thread;

import android.os.Handler;
import android.os.Message;

import com.talranix.utils.Resolve;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取短信验证码. obj: "200" 已发送 (验证码只在短信里, 由服务器核对); "Y" 已注册; "W" 未注册; "500" 服务器异常; "EXCEPTION" 数据异常; null 网络异常
 */
public class GetMSGCodeThread extends Thread {

	private Handler handler;
	private int what;
	private Map<String, String> params = new HashMap<String, String>();

	/**
	 * @param msg 短信内容, 其中 $vcode$ 由服务器换成验证码
	 * @param type reg 注册 / fpw 找回密码
	 */
	public GetMSGCodeThread(Handler handler, int what, String phone, String msg, String type) {
		this.handler = handler;
		this.what = what;
		params.put("mphone", phone);
		params.put("type", type);
		params.put("msg", msg);
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.what = what;
		try {
			String body = PostDataThread.post("CAPool/GetSMSCode.aspx", params);
			ArrayList<Map<String, Object>> result = Resolve.getInstance().getList(
					Resolve.getInstance().parseXML(body), "result");
			String code = result.get(0).get("code").toString();
			if ("200".equals(code) || "Y".equals(code) || "W".equals(code))
				msg.obj = code;
			else
				msg.obj = "500";
		} catch (IOException e) {
			msg.obj = null;
		} catch (Exception e) {
			msg.obj = "EXCEPTION";
		}
		handler.sendMessage(msg);
	}
}
