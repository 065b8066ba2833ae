package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX (libammsdk.jar): the share request.
 */
public class SendMessageToWX {

	public static class Req extends BaseReq {

		// 发给好友 / 朋友圈
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
