/*
 * Turns each character of a string into lowercase, toneless pinyin through spell(), then either
 * joins the readings or keeps their first letters. Both public methods return an empty string for
 * null.
 */
package com.evroto.xiaohei.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j），非汉字原样保留，多音字取第一个读音
 */
public class ToPinYin {

	/** 每个汉字的拼音首字母，如 "张三" → "zs" */
	public static String converterToFirstSpell(String chines) {
		StringBuilder sb = new StringBuilder();
		for (String s : spell(chines)) {
			// A character without a reading is kept as one-character text, so 张三A gives zsA.
			sb.append(s.charAt(0));
		}
		return sb.toString();
	}

	/** 全拼，如 "张三" → "zhangsan" */
	public static String getPinYin(String chines) {
		StringBuilder sb = new StringBuilder();
		for (String s : spell(chines)) {
			sb.append(s);
		}
		return sb.toString();
	}

	private static String[] spell(String chines) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 女 becomes nv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		char[] chars = chines == null ? new char[0] : chines.toCharArray();
		String[] result = new String[chars.length];
		for (int i = 0; i < chars.length; i++) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// A null or empty array means no reading, as for digits or Latin letters, so the
			// character itself is used.
			result[i] = py != null && py.length > 0 ? py[0] : String.valueOf(chars[i]);
		}
		return result;
	}
}
