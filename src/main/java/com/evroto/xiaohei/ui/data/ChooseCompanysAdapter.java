package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.CompanyBean;

import java.util.ArrayList;

/**
 * Company names for ChooseCompanysActivity; the list is swapped with setmData.
 */
public class ChooseCompanysAdapter extends BaseAdapter {

	private ArrayList<CompanyBean> mData;
	private LayoutInflater inflater;

	public ChooseCompanysAdapter(Context context, ArrayList<CompanyBean> list) {
		mData = list;
		inflater = LayoutInflater.from(context);
	}

	public void setmData(ArrayList<CompanyBean> mData) {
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
			convertView = inflater.inflate(R.layout.company_listview_item, null);
		}
		((TextView) convertView.findViewById(R.id.company_title_name)).setText(mData
				.get(position).getName());
		return convertView;
	}
}
