/*
 * Shows follow-up methods as radio-button rows, drawing only the row at pos as checked. The
 * buttons are not clickable, so moving the check means calling setPos and then
 * notifyDataSetChanged to redraw the rows.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.FollowUpMethodBean;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowUpMethodAdapter extends BaseAdapter{

	private ArrayList<FollowUpMethodBean> mData;
	private Context context;
	private LayoutInflater inflate;
	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
	
	/**
	 * -1 matches no row, so nothing is checked until setPos is called.
	 */
	public int pos = -1;
	public FollowUpMethodAdapter(Context context,
			ArrayList<FollowUpMethodBean> mData) {
		super();
		this.context = context;
		this.mData = mData;
		this.inflate=LayoutInflater.from(context);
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
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflate.inflate(R.layout.follow_up_method_listview_item, null);
			holder.rbtn_choose = (RadioButton) view.findViewById(R.id.rbtn_follow_up_method);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_follow_up_method_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A tap on the button itself never changes its check; only pos decides it.
		holder.rbtn_choose.setClickable(false);
		if(position == pos){
			holder.rbtn_choose.setChecked(true);
		}else{
			holder.rbtn_choose.setChecked(false);
		}
		holder.tv_content.setText(mData.get(position).getName());
		return view;
	}
	
	public class ViewHolder{
		RadioButton rbtn_choose;
		TextView tv_content;                               		
	}
	
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();   
	

}
