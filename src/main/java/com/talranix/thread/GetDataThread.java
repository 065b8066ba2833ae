/*
 * Performs one GET on its own thread and posts one Message to the handler: ok with the parsed XML
 * in obj, errData when parsing throws, or errNetwork on any IOException, a non-200 reply included.
 * The static open, read and get helpers are shared by the other request threads, which open
 * connections through open and finish them through read.
 */
package com.talranix.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talranix.base.BaseApplication;
import com.talranix.utils.Resolve;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET 请求, 成功时 obj 为解析后的XML(Resolve.getList 读取)
 */
public class GetDataThread extends Thread {

	private String url;
	private Handler handler;
	private int ok, errNetwork, errData;

	public GetDataThread(Context context, String url, Handler handler, int ok, int errNetwork, int errData) {
		this.url = url;
		this.handler = handler;
		this.ok = ok;
		this.errNetwork = errNetwork;
		this.errData = errData;
	}

	public GetDataThread(Context context, String url, Handler handler, int ok, int errNetwork, int errData,
			boolean flag) {
		this(context, url, handler, ok, errNetwork, errData);
	}

	@Override
	public void run() {
		Message msg = new Message();
		try {
			String body = get(url);
			// The inner try separates a parse failure (errData) from a network failure caught by
			// the outer one.
			try {
				msg.obj = Resolve.getInstance().parseXML(body);
				msg.what = ok;
			} catch (Exception e) {
				msg.what = errData;
			}
		} catch (IOException e) {
			msg.what = errNetwork;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 打开服务器上的相对路径, 超时10秒
	 */
	static HttpURLConnection open(String path) throws IOException {
		// BaseApplication.getUrl turns the relative path into the full address; both timeouts are
		// 10 seconds.
		HttpURLConnection conn = (HttpURLConnection) new URL(BaseApplication.getUrl(path)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * 读取应答(UTF-8), 不是200时按网络异常
	 */
	static String read(HttpURLConnection conn) throws IOException {
		// The finally block disconnects even when the status check or the read throws.
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
			// Decoding after every chunk is buffered keeps a multi-byte UTF-8 character split
			// across two 4096-byte reads intact.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GET 相对路径, 返回应答文本(UpdateThread 也用)
	 */
	public static String get(String path) throws IOException {
		return read(open(path));
	}
}
