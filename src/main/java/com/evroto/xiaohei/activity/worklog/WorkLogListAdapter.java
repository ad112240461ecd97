/*
 * Turns a list of work log JSON objects into rows showing the author's avatar, an optional date, a
 * title and the content. The type given at construction picks the title style: "team" shows the
 * author's name with the log kind, and any other value shows a weekday or a week-plan label.
 * getView reuses a row view when it is given one, and setLayout fills it from the object at that
 * position.
 */
package com.evroto.xiaohei.activity.worklog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkLogListAdapter extends BaseAdapter {
	private Context context;
	private List<JSONObject> list = new ArrayList<JSONObject>();
	/**
	 * creater is kept between rows, so an item without "createBy" shows the previous row's author.
	 */
	private String type ,creater;

	public WorkLogListAdapter(Context context, List<JSONObject> list,String type) {
		this.context = context;
		this.list = list;
		this.type = type;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0, so callers must read entries from the list
		// they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHodler holder;
		final int curPos = position;
		JSONObject json = list.get(position);
		if (view == null) {
			holder = new ViewHodler();
			view = LayoutInflater.from(context).inflate(
					R.layout.work_log_list_item, parent, false);
			view.setTag(holder);
		}else{
			holder =(ViewHodler)view.getTag();
		}
		setLayout(view, holder, curPos,json);
		return view;
	}
	private void setLayout(View view,ViewHodler holder,int curPos,JSONObject json){
		holder.tv_log_date = (TextView) view.findViewById(R.id.tv_title);
		holder.tv_xingqi = (TextView) view.findViewById(R.id.tv_xingqi);
		holder.tv_log_content = (TextView) view.findViewById(R.id.tv_plan);
		holder.iv_head = (ImageView) view.findViewById(R.id.iv_head);
		try {
			String logDate = "",logContent = "",mType="";
			if(json.has("date")){
				logDate = json.getString("date");
			}
			if (json.has("content")) {
				logContent = json.getString("content");
			}
			if(json.has("createBy")){
				creater = json.getString("createBy");
			}
			if(json.has("type")){
				mType= json.getString("type");
			}
			UserInfo.setHead(creater, holder.iv_head,false);
			/* 设置是否显示日志日期*/
			if (mType.equals("week")) {
				holder.tv_log_date.setVisibility(View.GONE);
			} else {
				holder.tv_log_date.setVisibility(View.VISIBLE);
				holder.tv_log_date.setText(logDate);
			}
			/* 设置title */
			if(type.equals("team")){
				String s = "";
				// Any kind other than "day", including none, is labelled as a week plan.
				if(mType.equals("day")){
					s = "日志";
				}else{
					s = "周计划";
				}
				holder.tv_xingqi.setText(UserInfo.getUserName(creater, context)+"("+s+")");
			}else{
				if(mType.equals("day")){
					holder.tv_xingqi.setText("星期"+DateUtils.getDayOfWeek(logDate)+"日志");
				}else{
					holder.tv_xingqi.setText("周计划");
				}
			}
			holder.tv_log_content.setText(logContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	class ViewHodler {
		TextView tv_log_date, tv_xingqi, tv_log_content;
		ImageView iv_head;
	}
}
