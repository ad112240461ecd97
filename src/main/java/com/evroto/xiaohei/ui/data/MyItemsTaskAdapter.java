package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-task rows: a check box ticked for finished tasks (status "2"), the title and the executor's
 * name. The box is only shown enabled to the task's executor (setCanEdit).
 */
public class MyItemsTaskAdapter extends MyItemsBaseAdapter {

	private boolean canEdit = false;

	public MyItemsTaskAdapter(Context context, JSONArray items) {
		super(context, items);
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.myitems_task_item, null);
			holder.cbStatus = (CheckBox) convertView.findViewById(R.id.checkBox);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_check_item);
			holder.tvExecutor = (TextView) convertView.findViewById(R.id.tv_executor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = (JSONObject) getItem(position);
		holder.cbStatus.setChecked("2".equals(item.optString("status")));
		holder.cbStatus.setEnabled(canEdit);
		holder.tvTitle.setText(item.optString("title"));
		holder.tvExecutor.setText(UserInfo.getUserName(item.optString("executor"), mContext));
		return convertView;
	}

	public class ViewHolder {
		CheckBox cbStatus;
		TextView tvTitle, tvExecutor;
	}
}
