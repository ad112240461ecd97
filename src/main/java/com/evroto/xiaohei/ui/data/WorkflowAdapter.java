/*
 * Shows workflow entries held as string-keyed maps in a list. The constructor reads userid and
 * host from the shared preferences returned by Configmanage. getView reuses a recycled view but
 * looks up its children on every call. Each map value is turned into text by concatenation, so a
 * missing key shows as "null". The "flag" entry supplies the drawable shown as the read marker.
 */
package com.evroto.xiaohei.ui.data;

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
import com.evroto.xiaohei.view.CircleImageView;

import java.util.List;
import java.util.Map;

public class WorkflowAdapter extends BaseAdapter{
	
	private Context mContext = null;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> items;
	/**
	 * Both values are read once in the constructor and become null when the preference is not
	 * stored.
	 */
	private String userid = "";
	private String host = "";
	private SharedPreferences sharedata;//共享参数对象
	
	public WorkflowAdapter(Context context, List<Map<String, Object>> items) {
		mContext = context;
		this.items = items;
		mInflater = LayoutInflater.from(mContext);
		
		//取得共享参数对象
        sharedata=Configmanage.getInstance().getSharedata(context);
        userid=sharedata.getString("userid", null);
        host=sharedata.getString("host", null);
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wflist, null);
		}
		
		CircleImageView iv_head = (CircleImageView) convertView.findViewById(R.id.iv_head);
		ImageView tip_read_icon = (ImageView) convertView.findViewById(R.id.tip_read_icon);
		TextView wf_title = (TextView) convertView.findViewById(R.id.wf_title);
		TextView wf_type = (TextView) convertView.findViewById(R.id.wf_type);
		TextView wf_currentNode = (TextView) convertView.findViewById(R.id.wf_currentNode);
		TextView wf_creator = (TextView) convertView.findViewById(R.id.wf_creator);
		TextView wf_Time = (TextView) convertView.findViewById(R.id.wf_Time);
		
		Map map = items.get(position);
		
		int unread = R.drawable.read;
		// "flag" is expected to be an Integer drawable resource id. When it is absent, the row
		// falls back to R.drawable.read.
		if(map.get("flag") != null){
			unread = (Integer) map.get("flag");
		}
		// Concatenating with "" accepts any value type. For a missing key it produces the text
		// "null" rather than throwing.
		String s = "" + map.get("id");
		String title = "" + map.get("title");
		String type = "" + map.get("type");
		String currentNode = "" + map.get("currentNode");
		String creator = "" + map.get("creator");
		String createBy = "" + map.get("createBy");
		String createTime = "" + map.get("createTime");
		
		// The avatar is looked up by createBy, while the text beside it shows creator.
		UserInfo.setHead(createBy, iv_head, false);
		tip_read_icon.setImageResource(unread);
		wf_title.setText(title);
		wf_type.setText(type);
		wf_currentNode.setText(currentNode);
		wf_creator.setText(creator);
		wf_Time.setText(createTime);
		
		return convertView;
	}

}
