/*
 * Binds check-in records to timeline rows with an icon, a location, a formatted time, and an
 * optional date header and connector lines. The constructor passes the list through
 * ListViewUtility.sortListViewData before any row is drawn. getView then compares each record with
 * its neighbours by day to choose which header and lines to show, so records of one day must sit
 * next to each other.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.CheckinActivity;
import com.evroto.xiaohei.activity.CheckinActivity.CheckinItem;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.utils.DateHelper;
import com.evroto.xiaohei.utils.ListViewUtility;

import java.util.ArrayList;

public class CheckinListViewAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private CheckinActivity mContext;
	private Holder mHolder;
	private ArrayList<CheckinItem> mData;

	public CheckinListViewAdapter(CheckinActivity context,
			ArrayList<CheckinItem> dataList) {
		super();
		mContext = context;
		mData = dataList;

		// Sorting happens only here; this adapter does not re-sort the list later.
		ListViewUtility.sortListViewData(mData);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mData.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		if (view == null) {
			mHolder = new Holder();

			view = layoutInflater.inflate(R.layout.checkin_item, null);
			mHolder.mBotIv = (ImageView) view
					.findViewById(R.id.iv_checkin_item);
			mHolder.mContentTv = (TextView) view
					.findViewById(R.id.checkin_content_tv);
			mHolder.tv_date = (TextView) view.findViewById(R.id.tv_date);
			mHolder.v_line_up = view.findViewById(R.id.v_line_up);
			mHolder.v_line_down = view.findViewById(R.id.v_line_down);
			mHolder.mContentDesc = (TextView) view
					.findViewById(R.id.checkin_content_desc);
			mHolder.checkin_time = (TextView) view
					.findViewById(R.id.tv_checkin_time);
			view.setTag(mHolder);
		} else {
			mHolder = (Holder) view.getTag();
		}

		// The address may carry a second part after an "@". For "A@B" the main text is A and the
		// description row shows B; with no "@" the description row is hidden.
		CheckinItem item = mData.get(position);
		String desc = item.address;
		String time = item.time;
		String[] str = desc.split("@");
		String desc_1 = str[0];
		String desc_2 = "";
		if (str.length > 1) {
			desc_2 = str[1];
			mHolder.mContentDesc.setVisibility(View.VISIBLE);
		} else {
			mHolder.mContentDesc.setVisibility(View.GONE);
		}

		// The first row always opens a day, so it gets the date header (the first ten characters
		// of the time plus the weekday) and no upper line. The time must have at least ten
		// characters or substring throws.
		if (position == 0) {
			mHolder.tv_date.setText(item.time.substring(0, 10) + " "
					+ DateHelper.getWhatDay(item.time));
			mHolder.tv_date.setVisibility(View.VISIBLE);
			mHolder.v_line_up.setVisibility(View.GONE);
			mHolder.v_line_down.setVisibility(View.VISIBLE);
		} else if (position > 0) {
			CheckinItem last_item = mData.get(position - 1);
			if (!DateHelper.isSameDay(last_item.time, item.time)) {
				mHolder.tv_date.setText(item.time.substring(0, 10) + " "
						+ DateHelper.getWhatDay(item.time));
				mHolder.tv_date.setVisibility(View.VISIBLE);
				mHolder.v_line_up.setVisibility(View.GONE);
			} else {
				mHolder.v_line_up.setVisibility(View.VISIBLE);
				mHolder.tv_date.setVisibility(View.GONE);
			}
		}

		// The lower line depends on the next row. For days A, A, B, row 0 keeps it and row 1 loses
		// it because row 2 starts day B. This overrides the VISIBLE set for row 0 above.
		if (position + 1 < mData.size()) {
			CheckinItem next_item = mData.get(position + 1);
			if (DateHelper.isSameDay(next_item.time, item.time)) {
				mHolder.v_line_down.setVisibility(View.VISIBLE);
			} else {
				mHolder.v_line_down.setVisibility(View.GONE);
			}
		}

		// The last row has nothing below it, so its lower line is always hidden.
		if (position == mData.size() - 1) {
			mHolder.v_line_down.setVisibility(View.GONE);
		}

		mHolder.mBotIv.setBackgroundResource(R.drawable.ic_checkin);
		// An empty part before the "@" shows a fixed fallback message instead of blank text.
		mHolder.mContentTv
				.setText(desc_1.length() > 0 ? desc_1 : "位置无法获取！");
		mHolder.mContentDesc.setText(desc_2);
		mHolder.checkin_time.setText(DateHelper.getStringDateTime(time));
		return view;
	}

	public class Holder {
		ImageView mBotIv;
		TextView mContentTv;
		TextView tv_date;
		TextView checkin_time;
		View v_line_up;
		View v_line_down;
		TextView mContentDesc;
	}
}
