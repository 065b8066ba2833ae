package com.talranix.other;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Each viewer asks the image loader for the image it was given; a tap on the image closes it. */
@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {

	/** The uri image-loader is loading into view (its key is uri + "_" + size). */
	private static String loading(View view) {
		String key = ImageLoader.getInstance().getLoadingUriForView((ImageView) view);
		return key == null ? null : key.substring(0, key.lastIndexOf('_'));
	}

	@Test
	public void oneImageFromItsUrl() {
		String url = "http://127.0.0.1:18080/upload/one.jpg";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImage1Activity.class).putExtra("url", url);
		ShowImage1Activity activity = Robolectric.buildActivity(ShowImage1Activity.class, intent).setup().get();
		View photo = activity.findViewById(R.id.photo);
		assertEquals(url, loading(photo));
		photo.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPagePerSelectedImage() {
		ArrayList<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
		TestSupport.backend();
		for (String img : new String[] { "img/service1.png", "img/ad1.png" }) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("img", img);
			selected.add(m);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageListActivity.class).putExtra("selectedList", selected);
		ImageLoader.getInstance().pause(); // the backend answers at once: hold the loads to see what they ask for
		ShowImageListActivity activity = Robolectric.buildActivity(ShowImageListActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pp_view_img);
		Set<String> asked = new HashSet<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			asked.add(loading(pager.getChildAt(i).findViewById(R.id.pv_view_img)));
		}
		ImageLoader.getInstance().resume();
		assertEquals(2, asked.size());
		// the backend serves each image the pages ask for
		for (String url : asked)
			assertTrue(url, TestSupport.fetch(url).length > 0);
		pager.getChildAt(0).findViewById(R.id.pv_view_img).performClick();
		assertTrue(activity.isFinishing());
	}
}
