package com.evroto.xiaohei.ui.data;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.reporter.ReportParameter;

import java.util.ArrayList;

/**
 * Report names in the title popup of the report screens; the one named by cur is highlighted.
 */
public class ReportTopPopItemAdapter extends BaseAdapter {

	public String cur = "";
	private ArrayList<ReportParameter> reports;
	private LayoutInflater inflater;

	public ReportTopPopItemAdapter(Activity context, ArrayList<ReportParameter> reports) {
		this.reports = reports;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return reports.size();
	}

	@Override
	public Object getItem(int position) {
		return reports.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.report_toppop_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.report_group_item_tv);
		String name = reports.get(position).name;
		tv.setText(name);
		tv.setTextColor(name.equals(cur) ? Color.rgb(0x48, 0x62, 0xB8) : Color.BLACK);
		return convertView;
	}
}
