/*
 * Lists employees from a List of EmployeesBean, one manger_listview_item row each, showing name,
 * department and a round head photo that UserInfo.setHead loads from the employee id. Rows are
 * recycled through a ViewHolder kept as the view's tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.view.CircleImageView;

import java.util.List;

public class ManagerAdapter extends BaseAdapter {

	/**
	 * The caller's list, held by reference; its size and order decide the rows.
	 */
	private List<EmployeesBean> mData;

	private LayoutInflater inflate;
	private Context context;

	public ManagerAdapter(Context context, List<EmployeesBean> data) {
		this.context = context;
		mData = data;
		inflate = LayoutInflater.from(context);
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its views cached in the tag, while a recycled row reads them
		// back. This relies on every row coming from this method.
		if (view == null) {
			holder = new ViewHolder();
			view = inflate.inflate(R.layout.manger_listview_item, null);
			holder.photo = (CircleImageView) view
					.findViewById(R.id.manager_civ_photo);
			holder.name = (TextView) view.findViewById(R.id.manager_name);
			holder.department = (TextView) view
					.findViewById(R.id.manager_department);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		EmployeesBean employees = mData.get(position);
		String name = employees.getName();
		String department = employees.getDepartment();
		holder.name.setText(name);
		holder.department.setText(department);
		UserInfo.setHead(employees.getId(), holder.photo,false);
		return view;
	}

	/**
	 * Only photo, name and department are filled in by getView, so the other fields stay null.
	 */
	private class ViewHolder {
		TextView alpha;
		TextView name;
		TextView department;
		CircleImageView photo;
		ImageView call;
		ImageView right_call;
		ImageView right_sendEmail;
		ImageView right_sendInfo;
	}

}
