/*
 * Lists views grouped under module names, drawing a module header on a row only when its module
 * name differs from the row above. Rows must keep each module's entries together; otherwise that
 * module's header appears more than once.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ViewBean;

import java.util.ArrayList;
import java.util.List;

public class ClientModuleAdapter extends BaseAdapter {

	private ArrayList<ViewBean> mData;
	private Context context;
	private LayoutInflater layoutInflater;
	private Holder mHolder;

	public ClientModuleAdapter(Context context, List<ViewBean> data) {
		this.context = context;
		// The caller must pass an ArrayList; any other List type throws ClassCastException here.
		mData = (ArrayList<ViewBean>) data;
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
		// Every row reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(int arg0, View view, ViewGroup arg2) {
		if (view == null) {
			mHolder = new Holder();
			view = layoutInflater.inflate(R.layout.client_module_item, null);
			mHolder.module = (TextView) view
					.findViewById(R.id.client_module_item_module);
			mHolder.view = (TextView) view
					.findViewById(R.id.client_module_item_view);
			view.setTag(mHolder);
		} else {
			mHolder = (Holder) view.getTag();
		}

		// show the module header only on the first row of each module
		String currentStr = mData.get(arg0).getModuleName();
		// Because of this single-space seed, row 0 always shows its header unless its module name
		// is itself one space. Example: names A, A, B show headers on rows 0 and 2 only.
		String previousStr = " ";
		if (arg0 - 1 >= 0) {
			previousStr = mData.get(arg0 - 1).getModuleName();
		}
		if (!previousStr.equals(currentStr)) {
			mHolder.module.setText(currentStr);
			mHolder.module.setVisibility(View.VISIBLE);
		} else {
			mHolder.module.setVisibility(View.GONE);
		}

		mHolder.view.setText(mData.get(arg0).getViewName());
		mHolder.view.setVisibility(View.GONE);
		return view;
	}

	public class Holder {
		TextView module;
		TextView view;
	}

}
