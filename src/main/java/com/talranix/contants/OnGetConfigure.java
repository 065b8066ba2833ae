/*
 * Callback with three outcomes for loading the global configuration: the parsed map, a data
 * failure or a network failure.
 */
package com.talranix.contants;

import java.util.Map;

/**
 * MyApplication.getConfigure 的回调
 */
public interface OnGetConfigure {

	/**
	 * @param configure 全局配置(xml/version.xml)
	 */
	void onGetConfigure(Map<String, Map<String, Object>> configure);

	void onDataException();

	void onNetworkExecption();
}
