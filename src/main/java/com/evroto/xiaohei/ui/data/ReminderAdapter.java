package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.TodoBean;
import com.evroto.xiaohei.utils.DateUtils;

import java.util.List;

public class ReminderAdapter extends BaseAdapter {

	private List<TodoBean> mData;
	private LayoutInflater layoutInflater;
	private Context mContext;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound.
	 */
	private Holder mHolder;

	public ReminderAdapter(Context context, List<TodoBean> mData) {
		this.mContext = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			mHolder = new Holder();
			// Inflated with a null parent, so the row gets no layout params from the list.
			convertView = layoutInflater.inflate(R.layout.reminder_list_item, null);
			mHolder.tv_create_time = (TextView) convertView.findViewById(R.id.reminder_tv_time);
			mHolder.tv_title = (TextView) convertView.findViewById(R.id.reminder_tv_title);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}
		String createTime = mData.get(position).getCreateTime();
		String title=mData.get(position).getTitle();
		mData.get(position).getStatus();
		
		// The raw createTime and the pattern are passed to DateUtils.formatDateCn, and its result
		// is shown as is.
		mHolder.tv_create_time.setText(DateUtils.formatDateCn(createTime, "yyyy-MM-dd HH:mm:ss"));
		mHolder.tv_title.setText(title);
		return convertView;
	}

	/**
	 * Holds the two text views of a row so recycled rows skip findViewById.
	 */
	public class Holder {
		TextView tv_create_time;
		TextView tv_title;
	}
}
