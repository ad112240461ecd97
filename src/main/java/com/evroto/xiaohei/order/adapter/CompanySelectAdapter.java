/*
 * Lists companies by name for selection. The adapter reads the caller's list on every call, so
 * changes to that list show after notifyDataSetChanged. getItem returns the CompanyBean at a
 * position, and the item id is just the position.
 */
package com.evroto.xiaohei.order.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.CompanyBean;

import java.util.ArrayList;

/**
 * Company names in the "选择往来单位" dialog; row i is list item i.
 */
public class CompanySelectAdapter extends BaseAdapter {
	ArrayList<CompanyBean> companyList;
	LayoutInflater inflater;

	public CompanySelectAdapter(ArrayList<CompanyBean> list, LayoutInflater inflater) {
		this.companyList = list;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return companyList.size();
	}

	@Override
	public Object getItem(int position) {
		return companyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Only its name text is replaced, so no stale name
		// remains.
		if (convertView == null) {
			// Inflated without a parent, so the row root's layout parameters from XML are not
			// applied.
			convertView = inflater.inflate(R.layout.view_dialog_company_select_item, null);
		}
		((TextView) convertView.findViewById(R.id.addOrder_dialog_item_tv_name))
				.setText(companyList.get(position).getName());
		return convertView;
	}
}
