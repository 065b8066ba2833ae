/*
 * Checks that LinearListView keeps one child per adapter row and rebuilds when
 * MyBaseAdapter.setData swaps the data. rows makes one map per name under key "n", which the test
 * adapter's getView reads into a TextView.
 */
package com.talranix.linearlistview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The rows follow the adapter's data, as OrderActivity and MessageFragment rely on. */
@RunWith(RobolectricTestRunner.class)
public class LinearListViewTest {
	/**
	 * No names gives an empty list, used to check the view empties.
	 */
	static ArrayList<Map<String, Object>> rows(String... names) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String n : names) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("n", n);
			list.add(m);
		}
		return list;
	}

	@Test
	public void rebuildsOnDataChange() {
		final Context context = RuntimeEnvironment.getApplication();
		// getView ignores the recycled view and builds a new TextView, so each child reflects
		// current data.
		MyBaseAdapter adapter = new MyBaseAdapter(rows("a", "b"), context) {
			public View getView(int position, View layout, ViewGroup parent) {
				TextView tv = new TextView(context);
				tv.setText((String) list.get(position).get("n"));
				return tv;
			}
		};
		LinearListView view = new LinearListView(context, null);
		assertEquals(null, view.getAdapter());
		// Children appear right after setAdapter, without a layout pass.
		view.setAdapter(adapter);
		assertEquals(2, view.getChildCount());
		// setData must tell the view to rebuild; the child count follows 2, then 3, then 0.
		adapter.setData(rows("x", "y", "z"));
		assertEquals(3, view.getChildCount());
		assertEquals("z", ((TextView) view.getChildAt(2)).getText().toString());
		adapter.setData(rows());
		assertEquals(0, view.getChildCount());
	}
}
