/*
 * Turns XML text into a map from element name to a group whose "list" holds one record per
 * element. Each record holds the element's attributes plus its trimmed direct text under "text".
 * getList then copies out the records for one name, and both methods are used through a shared
 * lazily created instance.
 */
package com.talranix.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析服务器返回的XML: 按元素名分组, 每个元素一条记录(属性 + "text")
 */
public class Resolve {

	private static Resolve resolve;

	public static synchronized Resolve getInstance() {
		if (resolve == null)
			resolve = new Resolve();
		return resolve;
	}

	/**
	 * 解析XML文本, 根元素以下的每个元素按名字归组, 记录放在组的 "list" 里(文档顺序)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> parseXML(String xml) throws Exception {
		// The root element is not in the result itself: getElementsByTagName on it returns only
		// its descendants.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
		// "*" matches every descendant at any depth, in document order, so nested elements each
		// get their own record.
		NodeList nodes = root.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			HashMap<String, Object> record = new HashMap<String, Object>();
			NamedNodeMap attrs = e.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++)
				record.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
			// 元素自己的文本或CDATA
			StringBuilder text = new StringBuilder();
			// Only direct text and CDATA children count, so a parent's record does not include its
			// children's text.
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
					text.append(n.getNodeValue());
			// Whitespace-only text adds no "text" key, and real text replaces an attribute named
			// "text".
			if (text.toString().trim().length() > 0)
				record.put("text", text.toString().trim());
			// For example, <r><item title="A">x</item><item title="B"/></r> gives
			// {"item":{"list":[{title:A,text:x},{title:B}]}}.
			Map<String, Object> group = map.get(e.getTagName());
			if (group == null) {
				group = new HashMap<String, Object>();
				group.put("list", new ArrayList<Map<String, Object>>());
				map.put(e.getTagName(), group);
			}
			((ArrayList<Map<String, Object>>) group.get("list")).add(record);
		}
		return map;
	}

	/**
	 * @return 名为 tag 的记录(新列表), 没有时为空列表
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> getList(Map<String, Map<String, Object>> map, String tag) {
		// A new list is returned, so adding or removing items does not change the parsed map,
		// though the record maps themselves are shared.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (map != null && map.get(tag) != null && map.get(tag).get("list") != null)
			list.addAll((ArrayList<Map<String, Object>>) map.get(tag).get("list"));
		return list;
	}
}
