/*
 * Adapter for a list of workflow rows. Each row is a map keyed id, title, type, currentNode,
 * creator, createBy and createTime. getView inflates R.layout.wflist, or reuses a recycled row,
 * and fills its head image and five text views from the map at that position. The list is kept by
 * reference, so changes the caller makes to it show up once the list view redraws.
 */
package com.evroto.xiaohei.activity.workflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * 工作审批
 */
public class WorkflowAdapter extends BaseAdapter {
	private Context mContext = null;
	private String userid = "";
	private String host = "";
	private LayoutInflater mInflater;
	private SharedPreferences sharedata;
	private List<Map<String, Object>> items;

	public WorkflowAdapter(Context context, List<Map<String, Object>> items) {
		this.mContext = context;
		this.items = items;
		mInflater = LayoutInflater.from(mContext);
		sharedata = Configmanage.getInstance().getSharedata(context);
		userid = sharedata.getString("userid", null);
		host = sharedata.getString("host", null);
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is passed in, and with a null parent, so the row's
		// root layout params from XML are not applied.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wflist, null);
		}
		// 图片
		ImageView iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
		TextView wf_title = (TextView) convertView.findViewById(R.id.wf_title);
		TextView wf_type = (TextView) convertView.findViewById(R.id.wf_type);
		TextView wf_currentNode = (TextView) convertView.findViewById(R.id.wf_currentNode);
		TextView wf_creator = (TextView) convertView.findViewById(R.id.wf_creator);
		TextView wf_Time = (TextView) convertView.findViewById(R.id.wf_Time);
		
		// Concatenating with "" turns a missing key into the text "null", not an empty string; for
		// example, a row without "type" shows "null".
		Map map = items.get(position);
		String id = "" + map.get("id");
		String title = "" + map.get("title");
		String type = "" + map.get("type");
		String currentNode = "" + map.get("currentNode");
		String creator = "" + map.get("creator");
		String createBy = "" + map.get("createBy");
		String createTime = "" + map.get("createTime");
		
		// 设置头像
		UserInfo.setHead(createBy, iv_head, false);
		wf_title.setText(title);
		wf_type.setText(type);
		wf_currentNode.setText(currentNode);
		wf_creator.setText(creator);
		wf_Time.setText(createTime);
		return convertView;
	}
}
