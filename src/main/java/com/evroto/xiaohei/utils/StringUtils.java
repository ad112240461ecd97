/*
 * Provides null-tolerant emptiness checks plus character rewrites that even out Chinese text for
 * display.
 */
package com.evroto.xiaohei.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 全角转半角：全角空格(12288)变空格，其余全角字符(65281-65374)减去65248
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = ' ';
			} else if (c[i] > 65280 && c[i] < 65375) {
				// For example, full-width Ａ (65313) becomes A (65).
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 替换中文括号、去掉『』，使文字排版整齐
	 */
	public static String stringFilter(String str) {
		// replace works on literal text while replaceAll takes a regex, whose class [『』] drops
		// both marks.
		return str.replace("【", "[").replace("】", "]").replaceAll("[『』]", "");
	}
}
