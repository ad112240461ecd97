/*
 * Turns Date values and date strings into display text and works out the days of a calendar week.
 * Each string formatter rejects a null input or empty pattern, parses strictly with the caller's
 * pattern through a ParsePosition, then reformats the Date. Three of them first try relative day
 * labels against the current clock. The week methods build on getCurWeekMonday and
 * getCurWeekSunday, and every SimpleDateFormat is created per call, so nothing is shared between
 * calls.
 */
package com.evroto.xiaohei.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {
	//星期
	public final static String[] WEEK={"日","一","二","三","四","五","六"};
	/**
	 * Minute-precision pattern used only by the one-argument formatDate.
	 */
	private static final String FORMAT="yyyy-MM-dd HH:mm";
	public static void main(String[] args) {
	}
	public static boolean isEmpty(String in) {
		if(null==in||"".equals(in)) {
			return true;
		}
		return false;
	}
	
	public static String formatDate(Date date){
		SimpleDateFormat format=new SimpleDateFormat(FORMAT);
		return format.format(date);
	}

	public static String formatDate(Date date,final String dateformat){
		SimpleDateFormat format=new SimpleDateFormat(dateformat);
		return format.format(date);
	}
	
	/**
	 * Returns true when inputStr parses strictly under dateformat; a null input, an empty pattern,
	 * or a pattern SimpleDateFormat rejects (its exception is printed) all yield false.
	 */
	public static boolean isDate(String inputStr,String dateformat){
		ParsePosition pos = new ParsePosition(0); 
		boolean flag=false;
		if(null==inputStr||isEmpty(dateformat)){
			return flag;
		}
		try{
			SimpleDateFormat formatter = new SimpleDateFormat(dateformat); 
			formatter.setLenient(false);
			Date date=formatter.parse(inputStr, pos);
			// parse with a ParsePosition returns null on a mismatch rather than throwing; on
			// success the consumed character count is compared with the length of the same date
			// formatted back under the pattern.
			if(date!=null&&pos.getIndex()<=formatter.format(date).length()){
				flag=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Relative label for a date string: today, yesterday and the day before get a word prefix plus
	 * HH:mm, other dates in the current year get MM-dd HH:mm, and dates in other years get
	 * yyyy-MM-dd HH:mm. Null input, an empty pattern or an unparseable string gives an empty
	 * string.
	 */
	public static String formatDate(String str,final String dateformat){
        SimpleDateFormat newsdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat newsdf2 = new SimpleDateFormat("HH:mm");
        Calendar cal=null;
        String newdate="";
        cal = Calendar.getInstance();
        ParsePosition pos = new ParsePosition(0);
		if(null==str||isEmpty(dateformat)) {
			return newdate;
		}
        try { 
	       SimpleDateFormat formatter = new SimpleDateFormat(dateformat); 
	       formatter.setLenient(false);
	       Date date = formatter.parse(str, pos);
	       if(date!=null){
		       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
		    	   return "今天"+new SimpleDateFormat("HH:mm").format(date);
		       }
		       // Calendar.add crosses month and year boundaries, so on the first of a month this
		       // lands on the previous month's last day.
		       cal.add(Calendar.DATE, -1);
		       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
		    	   return "昨天"+new SimpleDateFormat("HH:mm").format(date);
		       }
		       cal.add(Calendar.DATE, -1);
		       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
		    	   return "前天"+new SimpleDateFormat("HH:mm").format(date);
		       }
		       // Rebuilt from the clock because cal was moved back two days; otherwise, on the
		       // first or second of January, the year would be compared against the previous year.
		       // A future date skips all three labels and ends up here.
		       cal = Calendar.getInstance();
		       if (new SimpleDateFormat("yyyy").format(date).equals(new SimpleDateFormat("yyyy").format(cal.getTime()))) {
		    	   newdate=new SimpleDateFormat("MM-dd ").format(date)+newsdf2.format(date);
		       }else{
		    	   newdate=new SimpleDateFormat("yyyy-MM-dd ").format(date)+newsdf2.format(date);
		       }
	       }
        } catch (Exception e) { 
        	e.printStackTrace();
			return  newdate;
        }
		return  newdate;
	}
	
	/**
	 * Same flow as formatDate(String, String), but the fallback patterns use Chinese year, month
	 * and day markers, and exceptions are dropped silently instead of printed.
	 */
	public static String formatDateCn(String str,final String dateformat){
		SimpleDateFormat newsdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat newsdf2 = new SimpleDateFormat("HH:mm");
		Calendar cal=null;
		String newdate="";
		cal = Calendar.getInstance();
		ParsePosition pos = new ParsePosition(0);
		if(null==str||isEmpty(dateformat)) {
			return newdate;
		}
		try { 
		       SimpleDateFormat formatter = new SimpleDateFormat(dateformat); 
		       formatter.setLenient(false);
		       Date date = formatter.parse(str, pos);
		       if(date!=null){
			       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
			    	   return "今天"+new SimpleDateFormat("HH:mm").format(date);
			       }
			       cal.add(Calendar.DATE, -1);
			       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
			    	   return "昨天"+new SimpleDateFormat("HH:mm").format(date);
			       }
			       cal.add(Calendar.DATE, -1);
			       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
			    	   return "前天"+new SimpleDateFormat("HH:mm").format(date);
			       }
			       cal = Calendar.getInstance();
			       if (new SimpleDateFormat("yyyy").format(date).equals(new SimpleDateFormat("yyyy").format(cal.getTime()))) {
			    	   newdate=new SimpleDateFormat("MM月dd日 ").format(date)+newsdf2.format(date);
			       }else{
			    	   newdate=new SimpleDateFormat("yyyy年MM月dd日 ").format(date)+newsdf2.format(date);
			       }
		       }
		} catch (Exception e) { 
				return  newdate;
		}
		return  newdate;
	}
	
	public static String formatDateShort(String str,final String dateformat){
        SimpleDateFormat newsdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal=null;
        String newdate="";
        cal = Calendar.getInstance();
        ParsePosition pos = new ParsePosition(0);
		if(null==str||isEmpty(dateformat)) {
			return newdate;
		}
        try { 
	       SimpleDateFormat formatter = new SimpleDateFormat(dateformat); 
	       formatter.setLenient(false);
	       Date date = formatter.parse(str, pos);
	       if(date!=null){
		       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
		    	   return "今天";
		       }
		       cal.add(Calendar.DATE, -1);
		       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
		    	   return "昨天";
		       }
		       cal.add(Calendar.DATE, -1);
		       if (newsdf.format(date).equals(newsdf.format(cal.getTime()))) {
		    	   return "前天";
		       }
		       cal = Calendar.getInstance();
		       if (new SimpleDateFormat("yyyy").format(date).equals(new SimpleDateFormat("yyyy").format(cal.getTime()))) {
		    	   // The pattern's trailing space is kept, so these results end with a space while
		    	   // the day labels do not.
		    	   newdate=new SimpleDateFormat("MM-dd ").format(date);
		       }else{
		    	   newdate=new SimpleDateFormat("yyyy-MM-dd ").format(date);
		       }
	       }
        } catch (Exception e) { 
				return  newdate;
        }
		return  newdate;
	}
	
	/**
	 * Reformats a parsed date as year, month, day, hour and minute followed by the full weekday
	 * name, which EEEE renders in the default locale; any failure yields an empty string.
	 */
	public static String formatDateLong(String str, String dateformat) {
		String newdate="";
		SimpleDateFormat newsdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm EEEE");
		ParsePosition pos = new ParsePosition(0);
		if(null==str||isEmpty(dateformat)) {
			return newdate;
		}
		try { 
		       SimpleDateFormat formatter = new SimpleDateFormat(dateformat); 
		       formatter.setLenient(false);
		       Date date = formatter.parse(str, pos);
		       if(date!=null){
		    	   newdate=newsdf.format(date);
		       }
		} catch (Exception e) { 
		}
		return  newdate;
	}
	/**
	 * 获得指定日期的周一到周日
	 * @param date
	 * @return
	 */
	public static String[] getDateStringOfWeek(Date date) {
		String[] dates=new String[7];
		// Walks seven days forward from the Monday of the date's week, so the array runs Monday to
		// Sunday and a Sunday input is its last entry.
		Date dtMonday=getCurWeekMonday(date);
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTime(dtMonday);
		for(int i=0;i<dates.length;i++) {
			dates[i]=new SimpleDateFormat("yyyy-MM-dd").format(gc.getTime());
			gc.add(GregorianCalendar.DATE, 1);
		}
		return dates;
	}
	
	/**
	 * 获得指定日期所在周的周日到周六
	 * @param date
	 * @return
	 */
	public static String[] getWeekString(Date date) {
		String[] dates=new String[7];
		// Starts on the Sunday before getCurWeekMonday's Monday, so the entries run Sunday to
		// Saturday; for a Sunday input the list begins seven days earlier.
		Date dtSunday=getCurWeekSunday(date);
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTime(dtSunday);
		for(int i=0;i<dates.length;i++) {
			dates[i]=new SimpleDateFormat("yyyy-MM-dd").format(gc.getTime());
			gc.add(GregorianCalendar.DATE, 1);
		}
		return dates;
	}
	
	/**
	 * 返回指定日期所在周的周一之前的周日
	 * @param date
	 * @return
	 */
	public static Date getCurWeekSunday(Date date) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天  
		
		if (dayOfWeek == Calendar.SUNDAY) {
			dayOfWeek = -6;
		} else {
			dayOfWeek = Calendar.MONDAY - dayOfWeek;
		}
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTime(cd.getTime());
		// One day before that Monday is the preceding Sunday: a Wednesday (DAY_OF_WEEK 4) moves by
		// 2 - 4 - 1 = -3, a Sunday by -6 - 1 = -7, and the time of day is carried over.
		gc.add(GregorianCalendar.DATE, dayOfWeek-1);
		
		return gc.getTime();
	}
	
	/**
	 * 返回指定日期的周一
	 * @param date
	 * @return
	 */
	public static Date getCurWeekMonday(Date date) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天  
		
		// Monday gives 0 and Saturday (7) gives -5. Sunday is forced to -6 because Calendar
		// numbers it 1, which would otherwise give +1 and land on the next Monday.
		if (dayOfWeek == Calendar.SUNDAY) {
			dayOfWeek = -6;
		} else {
			dayOfWeek = Calendar.MONDAY - dayOfWeek;
		}
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTime(date);
		gc.add(GregorianCalendar.DATE, dayOfWeek);

		return gc.getTime();
	}
	
	/**
	 * 获取星期
	 * @param strDate yyyy-MM-dd
	 * @return
	 */
	public static String getDayOfWeek(String strDate) {
		SimpleDateFormat newsdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal=null;
		cal = Calendar.getInstance();
        ParsePosition pos = new ParsePosition(0);
        newsdf.setLenient(false);
		// Strict yyyy-MM-dd parse; parse returns null instead of throwing when strDate does not
		// match.
		Date date=newsdf.parse(strDate, pos);
		cal.setTime(date);
		int i=cal.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes WEEK from 0
		// to 6.
		return WEEK[i-1];
	}
}
