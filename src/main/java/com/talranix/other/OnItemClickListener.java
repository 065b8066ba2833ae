/*
 * A callback for a tapped item, given its view, the row data and its index.
 */
package com.talranix.other;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

public interface OnItemClickListener {
	void itemClick(View view, ArrayList<Map<String, Object>> list,int position);
}
