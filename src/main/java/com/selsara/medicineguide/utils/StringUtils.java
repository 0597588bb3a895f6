/*
 * Trims and checks strings, counting the full-width space U+3000 as blank.
 */
package com.selsara.medicineguide.utils;

/**
 * 字符串工具类
 * 
 */
public class StringUtils {

	/** 去除首尾的空白字符（含全角空格） */
	public static String removeBlanks(String string) {
		// \s does not match U+3000, hence its own entry; inner spaces are kept.
		return string.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
	}

	/** 字符串不为空且不全是空白字符 */
	public static boolean isValid(String string) {
		return string != null && !removeBlanks(string).isEmpty();
	}
}
