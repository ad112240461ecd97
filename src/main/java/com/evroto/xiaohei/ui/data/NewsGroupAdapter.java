/*
 * Lists maps with name and type entries as rows under section headers. A row shows the header only
 * when its type differs from the previous row's, so a list sorted by type reads as grouped
 * sections. The row whose name equals the public field cur gets a translucent white background.
 * The holder is kept in a field that each getView call overwrites.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

import java.util.ArrayList;
import java.util.Map;

public class NewsGroupAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Map<String, String>> list;
	private ViewHolder holder;

	public class ViewHolder {
		LinearLayout groupHeader;
		TextView groupHeaderTv;
		TextView groupItem;
	}

	public NewsGroupAdapter(Context context,
			ArrayList<Map<String, String>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Name of the selected group. While it is null no row is highlighted, because
	 * name.equals(null) is false.
	 */
	public String cur;

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.news_group_item, null);
			holder = new ViewHolder();
			// The tag is set before the views are found; this is fine because the same holder
			// object is filled in afterwards.
			convertView.setTag(holder);
			holder.groupHeader = (LinearLayout) convertView
					.findViewById(R.id.news_group_header);
			holder.groupHeaderTv = (TextView) convertView
					.findViewById(R.id.news_group_header_tv);
			holder.groupItem = (TextView) convertView
					.findViewById(R.id.news_group_item_tv);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 与上一条的type不同则显示header，相同则隐藏
		String currentStr = list.get(position).get("type");
		String previousStr;
		// The first row compares against a single space, so it always shows its header unless its
		// type is exactly " ".
		if (position - 1 >= 0)
			previousStr = list.get(position - 1).get("type");
		else
			previousStr = " ";
		// A null type leaves the header's visibility and text as the recycled row had them.
		if (currentStr != null)
			if (!previousStr.equals(currentStr)) {
				holder.groupHeader.setVisibility(View.VISIBLE);
				holder.groupHeaderTv.setText(currentStr);
			} else
				holder.groupHeader.setVisibility(View.GONE);
		// 设置item的name
		String name = list.get(position).get("name");
		// The colors are ARGB strings: 0x50 alpha white marks the selected row, and fully
		// transparent clears the others.
		holder.groupItem.setText(name);
		// 已选定的组请显示浅色底
		if(name.equals(cur))
			holder.groupItem.setBackgroundColor(Color.parseColor("#50FFFFFF"));
		else
			holder.groupItem.setBackgroundColor(Color.parseColor("#00000000"));
		return convertView;
	}
}
