/*
 * Converts text to Base64 of its UTF-8 bytes with no line breaks, and back; jieMi undoes jiaMi.
 */
package com.talranix.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 保存密码用的可逆编码
 */
public class Encipher {

	public static String jiaMi(String plain) throws UnsupportedEncodingException {
		return Base64.encodeToString(plain.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String jieMi(String cipher) throws UnsupportedEncodingException {
		return new String(Base64.decode(cipher, Base64.NO_WRAP), "UTF-8");
	}
}
