package com.talranix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.talranix.activity.MainActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The WeChat share's thumbnail, on a device with WeChat, with real image decoding. The screen is not started (its
 * requests would need the backend, which runs in the other tests' sandbox); the share reads only the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareThumbnailTest {

	/** A 150x150 image (the thumbnail's own size) goes out with its thumbnail; an undecodable file is refused. */
	@Test
	public void a150ImageIsSentAndAnUndecodableFileRefused() throws IOException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		List<BaseReq> sent = new ArrayList<BaseReq>();
		IWXAPI wechat = new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				return sent.add(req);
			}
		};
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		File image = new File(main.getCacheDir(), "150.jpeg");
		Files.write(image.toPath(), jpeg.toByteArray());
		main.sendWXPathImage(image, "t", "c", "u", wechat, false);
		assertEquals(1, sent.size());
		assertTrue(((SendMessageToWX.Req) sent.get(0)).message.thumbData.length > 0);

		File text = new File(main.getCacheDir(), "text.jpeg");
		Files.write(text.toPath(), "not an image".getBytes());
		main.sendWXPathImage(text, "t", "c", "u", wechat, true);
		assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent.size());
	}
}
