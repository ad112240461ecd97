/*
 * Drives five NumberPickers found in a given view as a year, month and day chooser, with optional
 * hour and minute, and formats the choice as a string. The constructor only looks the pickers up.
 * initDateTimePicker must run before getTime, since it sets every range and value. It also hooks
 * year and month changes to updateDays, which lowers the day picker's maximum to the chosen
 * month's length.
 */
package com.evroto.xiaohei.wheelview;

import java.util.Calendar;

import android.view.View;
import android.widget.NumberPicker;

import com.evroto.xiaohei.activity.R;

/**
 * 年月日(时分)滚轮选择，作用在datepicker布局上；getTime()返回"yyyy-MM-dd HH:mm"(不选时间时"yyyy-MM-dd")。
 */
public class WheelMain {

	private static final int START_YEAR = 1990, END_YEAR = 2100;
	public int screenheight; // 屏幕高度(像素)，由调用方给出
	private boolean hasSelectTime;
	private NumberPicker wv_year, wv_month, wv_day, wv_hours, wv_mins;

	public WheelMain(View view, boolean hasSelectTime) {
		this.hasSelectTime = hasSelectTime;
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		wv_hours = (NumberPicker) view.findViewById(R.id.hours);
		wv_mins = (NumberPicker) view.findViewById(R.id.min);
	}

	/** month从0开始 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		setRange(wv_year, START_YEAR, END_YEAR, year);
		// The picker shows months 1 to 12, so the zero-based month is shifted by one, and getTime
		// prints the shown value unchanged.
		setRange(wv_month, 1, 12, month + 1);
		// Day starts at 1 to 31 so any day can be set, and updateDays then trims the maximum:
		// February of a leap year gives 29, and NumberPicker lowers a larger value to the new
		// maximum.
		setRange(wv_day, 1, 31, day);
		updateDays();
		setRange(wv_hours, 0, 23, h);
		setRange(wv_mins, 0, 59, m);
		NumberPicker.OnValueChangeListener l = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		wv_year.setOnValueChangedListener(l);
		wv_month.setOnValueChangedListener(l);
		wv_hours.setVisibility(hasSelectTime ? View.VISIBLE : View.GONE);
		wv_mins.setVisibility(hasSelectTime ? View.VISIBLE : View.GONE);
	}

	private void setRange(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
	}

	/** 按所选年月(闰年、大小月)调整日的最大值 */
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time's fields, so only the year, the month and day 1 are set
		// before the month's length is asked for.
		c.clear();
		c.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public String getTime() {
		String time = String.format("%d-%02d-%02d", wv_year.getValue(), wv_month.getValue(), wv_day.getValue());
		if (hasSelectTime)
			time += String.format(" %02d:%02d", wv_hours.getValue(), wv_mins.getValue());
		return time;
	}
}
