/*
 * Bundles helpers used across the app, reached through a lazily created shared instance: toasts
 * from any thread, dp/px conversion, cache files, the device ID, MD5 hex, bitmap sampling and JPEG
 * saving. saveBitmap builds on getCache and MD5.
 */
package com.talranix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public class MyUtils {

	private static MyUtils myUtils;

	/**
	 * Synchronized so that two threads calling first at the same time cannot create two instances.
	 */
	public static synchronized MyUtils getInstance() {
		if (myUtils == null)
			myUtils = new MyUtils();
		return myUtils;
	}

	/**
	 * 显示Toast, 子线程调用时转到主线程
	 */
	public void showToast(final Context c, final String text) {
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
		else
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
				}
			});
	}

	public int dp2px(Context c, float dp) {
		// Adding 0.5 before truncation rounds positive results to the nearest pixel; for example,
		// 3dp at density 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int px2dp(Context c, float px) {
		return (int) (px / c.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 缓存目录 dir 下的文件 name, 目录已建好(文件不一定存在)
	 */
	public File getCache(Context c, String dir, String name, boolean flag) {
		File folder = new File(c.getCacheDir(), dir);
		// The mkdirs result is ignored; the directory may already exist.
		folder.mkdirs();
		return new File(folder, name);
	}

	/**
	 * 设备标识
	 */
	public String getDeviceId(Context c) {
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, and callers get "unknown" instead.
		return id == null ? "unknown" : id;
	}

	public String MD5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte is masked to 0..255 and printed as two lowercase hex digits, so the result
			// is always 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			// The fallback is a shorter hex string, so callers should not rely on the length.
			return Integer.toHexString(s.hashCode());
		}
	}

	/**
	 * @return 按 reqW x reqH 缩小的解码参数, 文件解不开时为 null
	 */
	public BitmapFactory.Options reduceBitmap(int reqW, int reqH, String path) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the dimensions are read; an unreadable file leaves
		// them non-positive, and the method returns null.
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth <= 0 || op.outHeight <= 0)
			return null;
		int sample = 1;
		// Doubles the sample size while the halved image still covers both requested sides; for
		// example, 4000x3000 with a request of 1000x700 gives 4, which decodes to 1000x750.
		while (op.outWidth / (sample * 2) >= reqW && op.outHeight / (sample * 2) >= reqH)
			sample *= 2;
		op.inSampleSize = sample;
		op.inJustDecodeBounds = false;
		return op;
	}

	/**
	 * 保存为JPEG缓存文件
	 * 
	 * @return 文件路径, 失败时为 null
	 */
	public String saveBitmap(Context c, Bitmap bm) {
		try {
			// The file name is the MD5 of the current millisecond, and it goes into the "image"
			// cache subdirectory.
			File file = getCache(c, "image", MD5(String.valueOf(System.currentTimeMillis())) + ".jpeg", true);
			FileOutputStream fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
