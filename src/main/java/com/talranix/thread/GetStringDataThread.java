/*
 * Fetches a page through GetDataThread.get and posts it as a String. When flag is true, toText
 * first turns the HTML into plain text. A blank result or any runtime error during conversion
 * sends errData, and an IOException sends errNetwork.
 */
package com.talranix.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET 文本页面, 成功时 obj 为 String; flag 为 true 时把HTML转成纯文本
 */
public class GetStringDataThread extends Thread {

	private String url;
	private Handler handler;
	private int ok, errNetwork, errData;
	private boolean flag;

	public GetStringDataThread(Context context, String url, Handler handler, int ok, int errNetwork, int errData,
			boolean flag) {
		this.url = url;
		this.handler = handler;
		this.ok = ok;
		this.errNetwork = errNetwork;
		this.errData = errData;
		this.flag = flag;
	}

	@Override
	public void run() {
		Message msg = new Message();
		try {
			String body = GetDataThread.get(url);
			if (flag)
				body = toText(body);
			// A body that is empty or only whitespace, e.g. a page that was only tags, counts as a
			// data error.
			if (body.trim().length() == 0) {
				msg.what = errData;
			} else {
				msg.what = ok;
				msg.obj = body;
			}
		} catch (IOException e) {
			msg.what = errNetwork;
		} catch (RuntimeException e) {
			msg.what = errData;
		}
		handler.sendMessage(msg);
	}

	// <br>、</p>、</h1..6> 换行, 去掉标签, 解码实体
	private String toText(String html) {
		// Drops head, script and style blocks with their contents first; the \1 backreference
		// matches the same closing tag, and (?is) makes the match ignore case and span lines.
		String s = html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "")
				.replaceAll("(?i)<br\\s*/?>|</p>|</h[1-6]>", "\n")
				.replaceAll("<[^>]*>", "");
		// Replaces decimal and hex numeric entities with their characters, e.g. "&#65;" and
		// "&#x41;" both become "A".
		Matcher m = Pattern.compile("&#(\\d+);|&#[xX]([0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int code = m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		m.appendTail(sb);
		// &amp; is replaced last so "&amp;lt;" ends as the text "&lt;" and not "<".
		return sb.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&").trim();
	}
}
