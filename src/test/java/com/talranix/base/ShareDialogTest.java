package com.talranix.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Toast;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.activity.MainActivity;
import com.talranix.thread.GetDataThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The share dialog of BaseShareFragmentActivity, called on a MainActivity (nothing in the app opens it). */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.backend();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowToast.reset();
		ShadowDialog.reset();
	}

	@Test
	public void noImageShowsItsToastAndNoDialog() {
		main.showShareDialog(null, "t", "c", "", main);
		assertEquals("获取图片失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		main.showShareDialog(new File(main.getCacheDir(), "none.jpeg"), "t", "c", "", main);
		assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** A screenshot is shared; cancel closes, WeChat answers "not installed" and closes. */
	@Test
	public void screenshotOpensTheDialogAndEachButtonClosesIt() {
		File shot = main.getImagePath();
		assertTrue(shot.length() > 0);

		main.showShareDialog(shot, "t", "c", "", main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.bt_cancel_dialog).performClick();
		assertFalse(dialog.isShowing());

		for (int id : new int[] { R.id.rl_weixin_dialog, R.id.rl_friend_dialog }) {
			ShadowToast.reset();
			main.showShareDialog(shot, "t", "c", "", main, "d");
			dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(id).performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
			assertTrue(ShadowToast.showedToast("请安装微信客户端"));
			assertFalse(dialog.isShowing());
		}
	}

	/** A like reply shows the first result's server message alone; a reply without a result, the network toast. */
	@Test
	public void likeReplyShowsTheServerMessageOrTheNetworkToast() {
		like("CAPool/IsUSExits.aspx?data=13800000000", "查询成功");
		like("AMAPI/DataListCenter.aspx?AppType=none", "未知的列表类型");
		like("xml/version.xml", main.getString(R.string.network_exception));
	}

	/** Hands the backend's answer to that GET to the screen as a like reply; it must show that one toast. */
	private void like(String url, String toast) {
		ShadowToast.reset();
		new GetDataThread(main, url, main.handler, 26112, 39321, 39320).start();
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}
}
