/*
 * Application base that fills the static DOMAIN from the subclass's initDomain, configures the
 * shared ImageLoader once with OPTIONS and a fixed disk cache folder, and then calls the
 * subclass's init. getUrl lets code without a Context build server URLs from DOMAIN, so it can
 * only be used after onCreate has set it.
 */
package com.talranix.base;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public abstract class BaseApplication extends Application {

	/**
	 * 服务器地址(initDomain), 没有Context的线程用它拼接URL
	 */
	public static String DOMAIN;

	/**
	 * 默认图片显示参数: 内存与磁盘缓存
	 */
	static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true)
			.build();

	@Override
	public void onCreate() {
		super.onCreate();
		DOMAIN = initDomain();
		// 图片加载器只配置一次, 磁盘缓存固定在"我的"页统计与清除的 uil-images 目录
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(OPTIONS)
				.diskCache(new UnlimitedDiskCache(new File("/sdcard/Android/data/com.talranix.Wallpaper/cache/uil-images")))
				.build());
		init();
	}

	/**
	 * 服务器地址与相对路径(有无开头的"/"都可)拼接
	 */
	public static String getUrl(String path) {
		// Trailing slashes on the domain and leading slashes on the path are trimmed to one
		// separator, so "host/" with "/xml/a.xml" and "host" with "xml/a.xml" both give
		// "host/xml/a.xml".
		return DOMAIN.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
	}

	/**
	 * @return 服务器地址
	 */
	protected abstract String initDomain();

	/**
	 * 初始化(用户信息等)
	 */
	protected abstract void init();
}
