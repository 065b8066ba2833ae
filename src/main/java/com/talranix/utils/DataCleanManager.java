/*
 * Measures and deletes directory trees recursively, and turns a byte count into a short text with
 * a unit.
 */
package com.talranix.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存目录的大小与清除
 */
public class DataCleanManager {

	/**
	 * 删除目录(含其中的文件)
	 */
	public static boolean deleteDir(File dir) {
		// listFiles returns null for a plain file, so the recursion stops there and just deletes
		// it.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDir(f);
		// Only this delete decides the result; a directory whose children could not all be removed
		// fails here.
		return dir.delete();
	}

	public static long getFolderSize(File f) {
		File[] files = f.listFiles();
		// A plain file or an unreadable directory counts as its own length; an empty directory
		// counts as 0.
		if (files == null)
			return f.length();
		long size = 0;
		for (File child : files)
			size += getFolderSize(child);
		return size;
	}

	/**
	 * 格式化大小, 如 "1.5MB"
	 */
	public static String getFormatSize(double size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int i = 0;
		// Divides until the value is below 1024 or the unit is GB; for example, 1572864 becomes
		// 1536 and then 1.5, giving "1.5MB".
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return new DecimalFormat("0.##").format(size) + units[i];
	}
}
