/*
 * Shows a list of LocationItem entries, one row per item, reusing row views through a holder
 * stored in each view's tag. Each item's description is split at "@": the text before it fills the
 * name line, and the text after it fills the detail line.
 */
package com.evroto.xiaohei.activity.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

import java.util.ArrayList;

public class LocationListAdapter extends BaseAdapter {
	private ArrayList<LocationItem> mListData;
	private Context mContext;
	private LayoutInflater inflater;
	public LocationListAdapter(Context context,ArrayList<LocationItem> listData){
		mContext = context;
		mListData = listData;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {     
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {  
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {  
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View cvertView, ViewGroup parent) {   
		// A fresh holder is created on each call, but when a recycled view is passed in, it is
		// replaced by the one already stored in that view's tag.
		ViewHolder viewHolder = new ViewHolder();
		if (cvertView == null) {
			cvertView = inflater.inflate(R.layout.activity_select_location_list_item, null);
			viewHolder.iv_left = (ImageView) cvertView.findViewById(R.id.iv_left);
			viewHolder.tv_name = (TextView) cvertView.findViewById(R.id.tv_name);
			viewHolder.tv_name_desc = (TextView) cvertView.findViewById(R.id.tv_name_desc);
			viewHolder.iv_right = (ImageView) cvertView.findViewById(R.id.iv_right);
			cvertView.setTag(viewHolder);
		} else {  
			viewHolder = (ViewHolder) cvertView.getTag();   
		}
		// The description must contain an "@" with text after it, or desc[1] does not exist. For
		// "Park@No. 5, Main St" the name is "Park" and the detail is "No.5MainSt", because all
		// spaces and commas are stripped. Any text after a second "@" is not shown.
		String [] desc = mListData.get(position).getDesc().split("@");
		viewHolder.tv_name.setText(desc[0]);
		viewHolder.tv_name_desc.setText(desc[1].replaceAll(" ", "").replaceAll(",", ""));
		return cvertView;
	}

	class ViewHolder{
		ImageView iv_left;
		TextView tv_name;
		TextView tv_name_desc;
		ImageView iv_right;
	}
}
