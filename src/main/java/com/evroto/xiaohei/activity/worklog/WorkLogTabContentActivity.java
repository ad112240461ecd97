/*
 * Shows ten weeks of work log as swipeable pages, with the newest week last. onCreate steps back
 * from the current date one week at a time and builds one WeekPageFragment per week. It hands the
 * array to PageFragmentAdapter and opens the pager on the final page. Selecting any page asks its
 * fragment to refresh.
 */
package com.evroto.xiaohei.activity.worklog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.fragement.PageFragmentAdapter;
import com.evroto.xiaohei.utils.DateHelper;
import com.evroto.xiaohei.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkLogTabContentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private ViewPager mWeekPager = null;
	/**
	 * Indexed oldest first: index 9 is the current week and index 0 is nine weeks back.
	 */
	private WeekPageFragment[] weeks;
	public static final int WEEK_COUNT = 10;
	private List<String[]> weekList;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_log_tab_content);
		type = getIntent().getExtras().getString("type");
		mWeekPager = (ViewPager) this.findViewById(R.id.week_layout);
		weeks = new WeekPageFragment[WEEK_COUNT];
		weekList = new ArrayList<String[]>();
		Date date = DateHelper.getDate();
		int currentDay = DateHelper.getDayOfWeek(new Date()) - 1;
		for (int i = WEEK_COUNT - 1; i >= 0; i--) {
			String[] weekDate = DateUtils.getWeekString(date);
			// Only the current week's page gets today's day value and true; every older week
			// starts from 1 and false.
			if (i == WEEK_COUNT - 1) {
				weeks[i] = new WeekPageFragment(weekDate, type, currentDay, true);
			} else {
				weeks[i] = new WeekPageFragment(weekDate, type, 1, false);
			}
			date = DateHelper.lastWeek(date);
			// weekList fills newest first, the reverse of the order in weeks.
			weekList.add(weekDate);
		}
		PageFragmentAdapter weekAdapter = new PageFragmentAdapter(getSupportFragmentManager(), weeks);
		mWeekPager.setAdapter(weekAdapter);
		// 9 equals WEEK_COUNT - 1, so all ten pages stay alive beside the visible one.
		mWeekPager.setOffscreenPageLimit(9);
		mWeekPager.setOnPageChangeListener(this);
		mWeekPager.setCurrentItem(WEEK_COUNT - 1);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Runs on each page selection, so a week's fragment refreshes whenever it is swiped to.
		weeks[position].refreshData();
	}
}
