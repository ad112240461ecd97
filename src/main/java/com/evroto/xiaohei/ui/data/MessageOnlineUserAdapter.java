/*
 * Binds a list of employee beans into rows of the msg_online_item layout for a list view. getView
 * reuses a recycled row's tagged Holder, or inflates a new row and tags it with a new Holder. It
 * then reads the online status, login type, name and signature from the bean at that position and
 * sets the row's icons, visibility and text. The Holder lives in a field that every getView call
 * overwrites, so it only holds meaning within one call. The constructor keeps the caller's list as
 * given, so the count and the rows follow that list.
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

import java.util.List;

/**
 * 在线用户列表的adapter
 */
public class MessageOnlineUserAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<EmployeesBean> mData;
	private LayoutInflater mInflater;
	private Holder mHolder;

	public MessageOnlineUserAdapter(Context context, List<EmployeesBean> data) {
		mContext = context;
		mData = data;
		mInflater = LayoutInflater.from(mContext);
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
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			mHolder = new Holder();
			convertView = mInflater.inflate(R.layout.msg_online_item, null);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.msg_online_icon);
			mHolder.type = (ImageView) convertView.findViewById(R.id.msg_online_type);
			mHolder.name = (TextView) convertView.findViewById(R.id.msg_online_name);
			mHolder.sign = (TextView) convertView.findViewById(R.id.msg_online_sign);
			mHolder.status = (ImageView) convertView.findViewById(R.id.msg_online_status);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}
		
		EmployeesBean bean = mData.get(position);
		// The online value is a numeric string; parseInt throws NumberFormatException when it is
		// not a number.
		int status = Integer.parseInt(bean.getOnline());//读取在线状态
		String type = bean.getOnlineType();//读取登陆type		
		String name = bean.getName();//读取名称
		String sign = bean.getSign();//读取个性签名
		
		
		
		mHolder.name.setText(name);
		
		//设置状态标签
		if(status == 1){
			mHolder.status.setVisibility(View.GONE);
		}else if(status == 3){
			mHolder.status.setVisibility(View.VISIBLE);
		}else{
			mHolder.status.setVisibility(View.GONE);
		}
		
		
		//设置登陆标签
		if(type != null){
			if(type.equals("1") || type.equals("2")){
				mHolder.type.setBackgroundResource(R.drawable.user_icon_pc);
				mHolder.type.setVisibility(View.VISIBLE);
			}else if(type.equals("3")){
				mHolder.type.setBackgroundResource(R.drawable.user_icon_phone_ip);
				mHolder.type.setVisibility(View.VISIBLE);
			}else{
				mHolder.type.setVisibility(View.GONE);
			}
		}
		
		// Status 4 asks UserInfo.setHead for a gray head; every other status, including 3, gets
		// the normal one.
		boolean gray = false;
		if(status == 4){
			gray = true;
		}
		
		//设置头像
		UserInfo.setHead(bean.getId(), mHolder.icon, gray);
		
		//设置个人签名
		if (sign.length() > 0) {
			mHolder.sign.setText(bean.getSign());
		} else {
			mHolder.sign.setText("我正在构思一个伟大的签名！");
		}
		
		
		return convertView;
	}

	public class Holder {
		ImageView icon,type,status;
		TextView name, sign;
	}
}
