/*
 * Converts loosely typed values, such as parsed XML text or JSON, into strings, numbers, booleans,
 * maps and lists through one shared instance. Null or unparsable input gives "", 0, false or an
 * empty collection, not an exception. parseMap and parseList accept ready-made collections, or
 * JSON text that fromJson turns recursively into HashMap and ArrayList trees, and the numeric
 * parsers all go through parseDouble.
 */
package com.talranix.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 类型转换, 空值与无效值给出 ""、0、false 或空集合, 不返回 null
 */
public class Parse {

	private static Parse parse;

	public static synchronized Parse getInstance() {
		if (parse == null)
			parse = new Parse();
		return parse;
	}

	public String isNull(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * Map 原样返回, JSON对象文本转成 Map
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parseMap(Object o) {
		// A Map is returned as the same instance, not copied, so changes show up for the caller.
		if (o instanceof Map)
			return (Map<String, Object>) o;
		try {
			// Null becomes "" and fails as JSON, so null, non-object text and bad JSON all give a
			// new empty map.
			Object json = o instanceof JSONObject ? o : new JSONObject(isNull(o));
			return (Map<String, Object>) fromJson(json);
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	/**
	 * ArrayList 原样返回, JSON数组文本转成列表
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> parseList(Object o) {
		// An ArrayList is returned as is, and any other List is copied; in both cases the elements
		// are not checked to be maps.
		if (o instanceof ArrayList)
			return (ArrayList<Map<String, Object>>) o;
		if (o instanceof List)
			return new ArrayList<Map<String, Object>>((List<Map<String, Object>>) o);
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			Object json = o instanceof JSONArray ? o : new JSONArray(isNull(o));
			// Elements that are not objects are dropped; for example, [{"a":1},2] yields a list
			// with one map.
			for (Object item : (List<Object>) fromJson(json))
				if (item instanceof Map)
					list.add((Map<String, Object>) item);
		} catch (Exception e) {
		}
		return list;
	}

	// JSON 转成 HashMap / ArrayList
	private Object fromJson(Object json) throws Exception {
		if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, fromJson(obj.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray arr = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++)
				list.add(fromJson(arr.get(i)));
			return list;
		}
		// JSONObject.NULL becomes a real null, so the converted maps can hold null values.
		return json == JSONObject.NULL ? null : json;
	}

	public boolean parseBool(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		// Only "true", in any letter case and with surrounding spaces ignored, counts; "1" and
		// "yes" give false.
		return "true".equalsIgnoreCase(isNull(o).trim());
	}

	public int parseInt(Object o) {
		// Truncates toward zero: "3.9" gives 3 and "-3.9" gives -3; values beyond the int range
		// are clamped by the cast.
		return (int) parseDouble(o);
	}

	public float parseFloat(Object o) {
		return (float) parseDouble(o);
	}

	public double parseDouble(Object o) {
		try {
			return Double.parseDouble(isNull(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 按 pattern(如 "#.##")取舍后返回
	 */
	public double parseDouble(Object o, String pattern) {
		// US symbols make the formatted string use '.', which parseDouble can read back; for
		// example, 3.14159 with "#.##" gives "3.14", then 3.14.
		DecimalFormat format = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
		return parseDouble(format.format(parseDouble(o)));
	}
}
