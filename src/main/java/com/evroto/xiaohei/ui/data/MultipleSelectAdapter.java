package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of people (head, name, check box). The checked state of each position lives in
 * the static map, which the callers update in onItemClick; a new adapter unchecks every row.
 */
public class MultipleSelectAdapter extends BaseAdapter {

	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private ArrayList<String> names;
	private ArrayList<String> ids;
	private LayoutInflater inflater;

	public MultipleSelectAdapter(Context context, ArrayList<String> names,
			ArrayList<String> ids) {
		this.names = names;
		this.ids = ids;
		inflater = LayoutInflater.from(context);
		isSelected.clear();
		for (int i = 0; i < names.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_workflow_select, null);
			holder = new Holder();
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_workflow_select);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_name.setText(names.get(position));
		UserInfo.setHead(ids.get(position), holder.iv_head, false);
		holder.cb_select.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	public static class Holder {
		public ImageView iv_head;
		public TextView tv_name;
		public CheckBox cb_select;
	}
}
