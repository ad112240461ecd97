/*
 * Formats and parses date strings with a SimpleDateFormat built on each call, so no formatter
 * instance is ever shared between threads. Every method that takes a string catches parse failures
 * and returns a fixed value or its input unchanged.
 */
package com.evroto.xiaohei.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：日期串为 yyyy-MM-dd，时间串为 yyyy-MM-dd HH:mm:ss
 */
public class DateHelper {

	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三",
			"星期四", "星期五", "星期六" };

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	/** 今天 yyyy-MM-dd */
	public static String getStringDateShort() {
		return format("yyyy-MM-dd").format(new Date());
	}

	/** 现在 yyyy-MM-dd HH:mm:ss */
	public static String getNowDate() {
		return format("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static Date getDate() {
		return new Date();
	}

	/** Calendar.DAY_OF_WEEK：1 为星期日 */
	public static int getDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/** 七天前 */
	public static Date lastWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Subtracting through Calendar rolls correctly across month and year boundaries.
		c.add(Calendar.DAY_OF_MONTH, -7);
		return c.getTime();
	}

	/** 七天前的 yyyy-MM-dd */
	public static String lastWeek(String date) {
		try {
			return format("yyyy-MM-dd").format(lastWeek(format("yyyy-MM-dd").parse(date)));
		} catch (ParseException e) {
			// An unparseable input comes back unchanged rather than failing.
			return date;
		}
	}

	/** 两个日期（或时间）串是否同一天；无法解析时为 false */
	public static boolean isSameDay(String date1, String date2) {
		try {
			SimpleDateFormat f = format("yyyy-MM-dd");
			// Both sides are reduced to yyyy-MM-dd; parse ignores trailing text, so a full
			// timestamp is compared by its date part only.
			return f.format(f.parse(date1)).equals(f.format(f.parse(date2)));
		} catch (Exception e) {
			return false;
		}
	}

	/** 星期几，如 "星期一"；无法解析时为 "" */
	public static String getWhatDay(String date) {
		try {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes WEEK_DAYS with 星期日
			// at 0.
			return WEEK_DAYS[getDayOfWeek(format("yyyy-MM-dd").parse(date)) - 1];
		} catch (Exception e) {
			return "";
		}
	}

	/** 时间串的 HH:mm；无法解析时原样返回 */
	public static String getStringDateTime(String time) {
		try {
			// Parsing with yyyy-MM-dd HH:mm stops before the seconds, so a yyyy-MM-dd HH:mm:ss
			// string yields its hour and minute.
			return format("HH:mm").format(format("yyyy-MM-dd HH:mm").parse(time));
		} catch (Exception e) {
			return time;
		}
	}
}
