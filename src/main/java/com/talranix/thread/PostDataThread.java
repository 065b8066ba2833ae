/*
 * POSTs a URL-encoded form on its own thread and posts the parsed XML reply with ok; any failure,
 * network or parsing, sends the single err code. The static post helper is also used by other
 * threads, such as GetMSGCodeThread.
 */
package com.talranix.thread;

import android.os.Handler;
import android.os.Message;

import com.talranix.utils.Resolve;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * POST 表单, 成功时 obj 为解析后的XML; 任何失败都发 err
 */
public class PostDataThread extends Thread {

	private String url;
	private Map<String, String> params;
	private Handler handler;
	private int ok, err;

	public PostDataThread(String url, Map<String, String> params, Handler handler, int ok, int err) {
		this.url = url;
		this.params = params;
		this.handler = handler;
		this.ok = ok;
		this.err = err;
	}

	@Override
	public void run() {
		Message msg = new Message();
		try {
			msg.obj = Resolve.getInstance().parseXML(post(url, params));
			msg.what = ok;
		} catch (Exception e) {
			msg.what = err;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 以 application/x-www-form-urlencoded(UTF-8) 提交, 返回应答文本
	 */
	static String post(String path, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Null params send an empty body.
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				// Keys and values are URL-encoded, with a null value sent as empty, e.g. key "a b"
				// with null gives "a+b=".
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		// open applies the 10-second timeouts, and read throws on any status other than 200.
		HttpURLConnection conn = GetDataThread.open(path);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The whole body is written and closed before read asks for the response code.
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return GetDataThread.read(conn);
	}
}
