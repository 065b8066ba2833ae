/*
 * Runs the update check on this thread: it downloads xml/version.xml through GetDataThread.get,
 * groups its elements with Resolve, and compares the chosen record's numeric date with the
 * version_code string. When the server version is newer, only the dialog is posted to the main
 * looper, because an AlertDialog must be built there. In that case message 33024 is sent when the
 * dialog is dismissed, or when building it fails. On every other path, including no newer version,
 * a missing record or an exception, run sends 33024 itself. flag only decides whether the "already
 * latest" toast is shown.
 */
package com.talranix.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talranix.Wallpaper.R;
import com.talranix.base.BaseApplication;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;

import java.util.Map;

/**
 * 检查更新: xml/version.xml 中 title="AndroidVersion" 的条目(date = 版本号, text = {name,url,desc,force})
 * 比 version_code 新时提示下载. 检查结束(无更新、已回答、失败)都向 handler 发一次 33024.
 */
public class UpdateThread extends Thread {

	private Handler handler;
	private Context context;
	// true 启动时自动检查, false 用户手动检查
	private boolean flag;

	public UpdateThread(Handler handler, Context context, boolean flag) {
		this.handler = handler;
		this.context = context;
		this.flag = flag;
	}

	@Override
	public void run() {
		Parse parse = Parse.getInstance();
		try {
			Map<String, Object> version = null;
			// The loop does not stop at a match, so if several items are titled AndroidVersion,
			// the last one in document order wins.
			for (Map<String, Object> item : Resolve.getInstance().getList(
					Resolve.getInstance().parseXML(GetDataThread.get("xml/version.xml")), "item"))
				if ("AndroidVersion".equals(item.get("title")))
					version = item;
			// Both sides go through parseInt, so a missing or non-numeric value counts as 0; for
			// example, date "12" against version_code "11" shows the dialog, while a missing date
			// never does.
			if (version != null
					&& parse.parseInt(version.get("date")) > parse.parseInt(context.getString(R.string.version_code))) {
				final Map<String, Object> info = parse.parseMap(version.get("text"));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						showDialog(info);
					}
				});
				// Returning here skips the 33024 at the end; showDialog sends it instead, once the
				// user has answered.
				return;
			}
			// The toast is shown only for a manual check, which is when flag is false.
			if (!flag)
				MyUtils.getInstance().showToast(context, "当前已是最新版本");
		} catch (Exception e) {
		}
		// Also reached after a swallowed exception, so the caller is notified even when the check
		// fails.
		handler.sendEmptyMessage(33024);
	}

	// 提示下载新版本, 对话框关闭时发 33024
	private void showDialog(Map<String, Object> info) {
		Parse parse = Parse.getInstance();
		final String url = parse.isNull(info.get("url"));
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle("发现新版本 " + parse.isNull(info.get("name")))
					.setMessage(parse.isNull(info.get("desc")))
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						// AlertDialog buttons dismiss the dialog after their listener runs, so
						// this click also ends in onDismiss and its 33024.
						public void onClick(DialogInterface dialog, int which) {
							try {
								// 相对路径接在服务器地址后
								context.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(url.startsWith("http") ? url : BaseApplication.getUrl(url))));
							} catch (Exception e) {
							}
						}
					});
			// 强制更新时不能取消
			if ("1".equals(parse.isNull(info.get("force"))))
				builder.setCancelable(false);
			else
				builder.setNegativeButton("以后再说", null);
			// Attaching the dismiss listener to the created dialog covers every way it closes:
			// either button, back, or a touch outside when it is cancelable.
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					handler.sendEmptyMessage(33024);
				}
			});
			dialog.show();
		} catch (Exception e) {
			// Keeps the caller from waiting forever when the dialog cannot be built or shown.
			handler.sendEmptyMessage(33024);
		}
	}
}
