/*
 * Shows one client per row with a status icon, company, contact name and phone number, plus a
 * button that dials that number. The icon comes from the first of four fixed status labels found
 * in the client's status text. The number is the mobile field, with the landline as fallback.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ClientBean;

import java.util.ArrayList;
import java.util.List;

public class ClientAdapter extends BaseAdapter{
	
	private List<ClientBean> mData;
	private Context mContext;
	private LayoutInflater inflater;
	private Holder mHolder;
	/**
	 * Every getView call reuses this working slot; the click listener reads its own final copy,
	 * not this field.
	 */
	private String number="";
	public ClientAdapter(Context context,ArrayList<ClientBean> data){
		this.mContext=context;
		this.mData=data;
		inflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return mData.size();
	}
	@Override
	public Object getItem(int arg0) {
		return mData.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		if (view == null) {
			mHolder = new Holder();
			view = inflater.inflate(R.layout.client_listview_item, null);
			mHolder.ivStatus=(ImageView) view.findViewById(R.id.iv_client_status);
			mHolder.company=(TextView) view.findViewById(R.id.client_company_tv);
			mHolder.contact=(TextView) view.findViewById(R.id.client_contact_tv);
			mHolder.mobileNo=(TextView) view.findViewById(R.id.client_mobileNo_tv);
			mHolder.call = (ImageView) view.findViewById(R.id.client_call);
			
			view.setTag(mHolder);
		} else {
			mHolder = (Holder) view.getTag();
		}
		// The checks run in order and only the first match sets an icon. A status matching none
		// leaves whatever icon the recycled row last showed.
		String status=mData.get(position).getStatus();
		if (status.contains("目标客户")) {
			mHolder.ivStatus.setImageResource(R.drawable.client_goal);
		}else if (status.contains("意向客户")) {
			mHolder.ivStatus.setImageResource(R.drawable.client_intention);
		}else if (status.contains("成交客户")) {
			mHolder.ivStatus.setImageResource(R.drawable.client_deal);
		}else if (status.contains("放弃客户")) {
			mHolder.ivStatus.setImageResource(R.drawable.client_give_up);
		}
		mHolder.company.setText(mData.get(position).getCompany());
		mHolder.contact.setText(mData.get(position).getName());
		final String mobile = mData.get(position).getMobileNo();
		String telephone = mData.get(position).getTelephoneNo();
		// fall back to the landline when no usable mobile number exists
		if(mobile.length()!=0 && !mobile.equals("null")){
			number = mobile;
		}else{
			number = telephone;
		}
		mHolder.mobileNo.setText(number);
		// Captured per row so a click dials this row's number even after later rows overwrite the
		// field.
		final String callNumber = number;
		mHolder.call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer, which
				// Android allows only with the call-phone permission.
				Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ callNumber));
				mContext.startActivity(CallIntent);
				
			}
		});
		
		return view;
	}
	public class Holder{
		private ImageView ivStatus;
		private TextView company;
		private TextView contact;
		private TextView mobileNo;
		private ImageView call;
		
	}

}
