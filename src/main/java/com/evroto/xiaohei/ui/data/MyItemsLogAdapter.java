/*
 * Binds a JSONArray of activity-log entries into myitems_log_item rows. At position 0 the content
 * layout is hidden, so the array's first element is never displayed. Every other row shows the
 * creator's head and name from UserInfo and the content. When replyId is non-empty, the content is
 * shown as colored HTML with the replied-to user's name. The creation time is reformatted from
 * yyyy-MM-dd HH:mm:ss to MM-dd HH:mm. msg holds a text, "添加新动态" by default, reachable only through
 * its getter and setter.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItemsLogAdapter extends MyItemsBaseAdapter {

	private String msg = "添加新动态";

	public MyItemsLogAdapter(Context context, JSONArray items) {
		super(context, items);
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Date now = new Date();
		
		if (convertView == null) {			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.myitems_log_item, null);
			
			holder.loContent = (RelativeLayout)convertView.findViewById(R.id.lo_content);
			holder.ivHead = (ImageView)convertView.findViewById(R.id.myitemslog_iv_head_circular);
			holder.tvBlank = (TextView)convertView.findViewById(R.id.myitemslog_tv_blank);
			holder.tvCreate = (TextView)convertView.findViewById(R.id.myitemslog_tv_create_by);
			holder.tvContent = (TextView)convertView.findViewById(R.id.myitemslog_tv_content);
			holder.tvTime = (TextView)convertView.findViewById(R.id.myitemslog_tv_comment_time);
			holder.tvHide = (TextView)convertView.findViewById(R.id.myitemslog_tv_comment_hide);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			if (position == 0) {
				// Only the layout's visibility changes for position 0; its child views keep
				// whatever a recycled row last held.
				holder.loContent.setVisibility(View.GONE);
			}else{
				holder.loContent.setVisibility(View.VISIBLE);
				JSONObject item  = (JSONObject) getItem(position);
				//取得ID
				String createBy = item.getString("createBy");
				UserInfo.setHead(createBy, holder.ivHead, false);
				//取得回复ID,有则为回复
				String replyId = item.getString("replyId");
				
				holder.tvCreate.setText(UserInfo.getUserName(createBy,mContext));
				
				// An empty replyId means a plain post. Any other value is looked up as a user to
				// build "回复 name : content" in gray and blue.
				if (!"".equals(replyId)) {
					String ReplyName = UserInfo.getUserName(replyId,mContext);
					String html = " <font color=\"#9b9b9b\">回复 </font>" + "<font color=\"#4862B8\">"   
							+ ReplyName+ " : " 
							+ "</font><font color=\"#9b9b9b\">" + item.getString("content") + "</font>";
					holder.tvContent.setText(Html.fromHtml(html));
				}else{
					String content = item.getString("content");
					holder.tvContent.setText(content);
				}
				
				String createTime = item.getString("createTime");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Defaults to the current time, so an unparsable createTime such as "abc" prints a
				// stack trace and the row shows now instead of failing.
				Date date = new Date();
				try {
					date = sdf.parse(createTime);
				} catch (Exception e){
					e.printStackTrace();
				}
				// The parsed date is reformatted to month-day hour:minute, dropping the year and
				// seconds.
				sdf = new SimpleDateFormat("MM-dd HH:mm");
				holder.tvTime.setText(sdf.format(date));
			}
		} catch (JSONException e) {
			// A missing createBy, replyId, content or createTime key stops binding partway, and
			// later views keep the recycled row's values.
			e.printStackTrace();
		}
		return convertView;
	}
	
	public class ViewHolder {
		RelativeLayout loContent;
		TextView tvBlank,tvCreate,tvContent,tvTime,tvHide;
		ImageView ivHead;
	}
}
