/*
 * Lists goods from JSON objects and returns the picked one to the caller. Each row reuses a
 * user-list layout with the icon, date and count hidden, and shows the full goods name and spec.
 * Tapping a row puts the class code and name into a result intent and finishes GoodslistActivity.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.GoodslistActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.reporter.ReportKcDetailActivity;
import com.evroto.xiaohei.config.Configmanage;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodlistAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<JSONObject> mData;
	private GoodslistActivity mContext = null;
	
	public GoodlistAdapter(GoodslistActivity context, List<JSONObject> data){
		this.mContext = context;
		this.mData=data;
		this.mInflater = LayoutInflater.from(mContext);
		Configmanage cg = Configmanage.getInstance();
		cg.getSharedata(context);
		InputStream in = context.getResources().openRawResource(R.drawable.default_head);
		BitmapFactory.decodeStream(in);
	}
	
	@Override
	public Object getItem(int arg0) {
		return mData.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on each call, but a recycled view's tagged holder replaces it.
		Holder mHolder=new Holder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.msg_online_user_list1,
					null);
			mHolder.icon = (ImageView)convertView.findViewById(R.id.usericon);
			mHolder.name = (TextView) convertView.findViewById(R.id.displayname);
			mHolder.sign = (TextView) convertView.findViewById(R.id.usersign);
			mHolder.date = (TextView) convertView.findViewById(R.id.date);
			mHolder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(mHolder);
		}else{
			mHolder=(Holder) convertView.getTag();
		}
		// These parts are hidden on every call because recycled views come from the same layout
		// and nothing here ever shows them.
		convertView.findViewById(R.id.icon_layout).setVisibility(View.GONE);
		mHolder.icon.setVisibility(View.GONE);
		final JSONObject json = mData.get(position);
		try {
			// getString throws JSONException when "id" is missing. That skips the name and spec,
			// leaving the recycled row's old text.
			json.getString("id");
			String name = json.getString("GoodsFullName");
			String sign = json.getString("GoodsSpec");
			mHolder.name.setText(name);
			mHolder.sign.setText(sign);
			mHolder.date.setVisibility(View.GONE);
			mHolder.count.setVisibility(View.GONE);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// return the chosen goods to the calling activity
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					Intent mIntent = new Intent();
					mIntent.setClass(mContext, ReportKcDetailActivity.class);
					// The caller reads result code 200 with extras ID (from ClassCode) and NAME.
					// If either key is missing, getString throws, the exception is printed, and
					// the activity stays open.
					mIntent.putExtra("ID", json.getString("ClassCode"));
					mIntent.putExtra("NAME", json.getString("GoodsFullName"));
					mContext.setResult(200,mIntent);
					mContext.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		return convertView;
	}
public class Holder{
	ImageView icon;
	TextView name;
	TextView sign;
	TextView date;
	TextView count;
}

}
