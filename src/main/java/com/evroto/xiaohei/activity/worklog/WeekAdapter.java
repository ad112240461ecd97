/*
 * Supplies the cells of a weekday selector grid: one leading week-plan cell, then one cell per
 * entry in weekDate. Position 0 shows a fixed vertical label, and position p>0 shows
 * DateUtils.WEEK[p-1] above the day part cut from weekDate[p-1]. The cell whose position equals
 * which is drawn with the fg_04 text colour and bg_04 background.
 */
package com.evroto.xiaohei.activity.worklog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.utils.DateUtils;

public class WeekAdapter extends BaseAdapter {
	private String[] weekDate;
	/**
	 * A grid position, so 0 is the week-plan cell and 1..n map to weekDate[0..n-1].
	 */
	private int which;
	private LayoutInflater layoutInflater;

	public WeekAdapter(Context context, String[] weekDate, int which) {
		this.weekDate = weekDate;
		this.which = which;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// One extra cell for the week-plan entry at position 0.
		return weekDate.length + 1;
	}

	@Override
	public Object getItem(int position) {
		// Positions are shifted by one, so position 1 returns weekDate[0].
		return weekDate[position - 1];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder viewHolder;
		// Inflates a cell only when there is no view to reuse, and caches its TextView in a
		// ViewHolder tag for later reuse.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.week_item_view, null);
			viewHolder.tv_xq = (TextView) view.findViewById(R.id.tv_xq);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if (position > 0) {
			String text = getSubDateString(weekDate[position - 1]);
			viewHolder.tv_xq.setText(DateUtils.WEEK[position - 1] + "\n\n"
					+ text);
		} else {
			viewHolder.tv_xq.setText("周\n计\n划");
		}
		// Text colour is reset first so a reused view that was highlighted does not keep the
		// highlight colour.
		viewHolder.tv_xq.setTextColor(Color.BLACK);
		if (position == which) {
			viewHolder.tv_xq.setTextColor(view.getContext().getResources()
					.getColor(R.color.fg_04));
			view.setBackgroundResource(R.color.bg_04);
		}
		return view;
	}

	public String getSubDateString(String date) {
		// Takes characters 8 and 9, so a "yyyy-MM-dd" string yields "dd"; shorter strings are
		// returned whole.
		if (date.length() >= 10)
			return date.substring(8, 10);
		else {
			return date;
		}
	}

	class ViewHolder {
		TextView tv_xq;
	}
}
