/*
 * Writes one object to a file with Java serialization and reads it back, reporting failure as
 * false or null instead of throwing; a single shared instance is created lazily.
 */
package com.talranix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象(序列化)存取到文件
 */
public class SaveListObject {

	private static SaveListObject saveListObject;

	public static synchronized SaveListObject getInstance() {
		if (saveListObject == null)
			saveListObject = new SaveListObject();
		return saveListObject;
	}

	public boolean saveObject(File file, Object obj) {
		try {
			// Replaces any existing content; the object and everything it reaches must be
			// Serializable, or the write fails and false is returned.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(obj);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return 保存的对象, 文件不存在或读不出时为 null
	 */
	public Object openObject(File file) {
		// A missing file returns null here, without an exception being raised.
		if (file == null || !file.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			return null;
		}
	}
}
