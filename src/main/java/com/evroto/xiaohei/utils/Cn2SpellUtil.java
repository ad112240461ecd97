/*
 * Forwards to ToPinYin.getPinYin, so null gives an empty string and characters without a reading
 * stay unchanged.
 */
package com.evroto.xiaohei.utils;

/**
 * 汉字转全拼
 */
public class Cn2SpellUtil {

	public static String converterToSpell(String chines) {
		return ToPinYin.getPinYin(chines);
	}
}
