package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Participant rows, one {"id": userId} each: the user's head and name.
 */
public class MyParticipantAdapter extends MyItemsBaseAdapter {

	public MyParticipantAdapter(Context context, JSONArray items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.participant_listview_item, null);
			holder.ivHead = (ImageView) convertView.findViewById(R.id.participant_photo);
			holder.tvName = (TextView) convertView.findViewById(R.id.participant_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String id = ((JSONObject) getItem(position)).optString("id");
		UserInfo.setHead(id, holder.ivHead, false);
		holder.tvName.setText(UserInfo.getUserName(id, mContext));
		return convertView;
	}

	public class ViewHolder {
		ImageView ivHead;
		TextView tvName;
	}
}
