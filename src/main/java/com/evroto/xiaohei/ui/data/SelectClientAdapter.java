/*
 * Lists clients for SelectMyClientActivity with a status icon, company, contact name, a phone
 * number, a call button and a check mark for multi-select. Selection state lives in the activity:
 * selectUserSet holds the selected client ids and selectUserName maps each id to a name. Rows read
 * that set to draw their check mark, and on a tap they update both collections and then call
 * dealselectUser. A row's current selection is kept as a Boolean in the check image's tag.
 */
package com.evroto.xiaohei.ui.data;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.client.SelectMyClientActivity;
import com.evroto.xiaohei.obj.ClientBean;

import java.util.ArrayList;
import java.util.List;

public class SelectClientAdapter extends BaseAdapter{
	
	private List<ClientBean> mData;
	private SelectMyClientActivity mContext;
	/**
	 * Shared by all rows and overwritten on each bind, so it holds only the number of the row
	 * bound most recently.
	 */
	private String number="";
	private LayoutInflater inflater;
	
	public SelectClientAdapter(SelectMyClientActivity context, ArrayList<ClientBean> list) {
		this.mContext = context;
		this.mData = list;
		inflater=LayoutInflater.from(context);
	}
  
    @Override  
    public int getCount() {  
        return mData.size();
    }
  
    @Override  
    public Object getItem(int index) {  
        return mData.get(index);
    }  
  
    @Override  
    public long getItemId(int id) {  
        // The id is the position itself.
        return id;
    }
    
    public class Holder{
    	private ImageView ivStatus;
    	private TextView company;
    	private TextView contact;
    	private TextView mobileNo;
    	private ImageView call;
    }
    
    @Override
    public View getView(final int index, View rowView, ViewGroup viewGroup) {
    	
    	// A new row is inflated on every call, so the recycled view passed in is discarded and all
    	// listeners are attached afresh.
    	rowView = inflater.inflate(R.layout.client_listview_item, null);
    	
        ImageView ivStatus = (ImageView) rowView.findViewById(R.id.iv_client_status);
        TextView company = ((TextView) rowView.findViewById(R.id.client_company_tv));
        TextView contact = ((TextView) rowView.findViewById(R.id.client_contact_tv));
        TextView mobileNo = ((TextView) rowView.findViewById(R.id.client_mobileNo_tv));
        
        ImageView call=((ImageView) rowView.findViewById(R.id.client_call));
        
        // The status is matched by substring in this order. A status containing none of the four
        // keeps the layout's default image.
        String status=mData.get(index).getStatus();
        if(status.contains("目标客户")){
        	ivStatus.setImageResource(R.drawable.client_goal);
		}else if(status.contains("意向客户")){
			ivStatus.setImageResource(R.drawable.client_intention);
		}else if(status.contains("成交客户")){
			ivStatus.setImageResource(R.drawable.client_deal);
		}else if(status.contains("放弃客户")){
			ivStatus.setImageResource(R.drawable.client_give_up);
		}
        company.setText(mData.get(index).getCompany());
        contact.setText(mData.get(index).getName());
        
        String mobile=mData.get(index).getMobileNo();
        String telephone=mData.get(index).getTelephoneNo();
        
        // The mobile number is preferred. The telephone number is used when the mobile is empty or
        // is the literal string "null": mobile "" with telephone "12345" shows "12345".
        if(mobile.length()==0||mobile.equals("null"))
        {
        	number=telephone;
        }else{
        	number=mobile;
        }
        
        mobileNo.setText(number);
        // the shared field is overwritten by later rows, so keep this row's number
        final String callNumber=number;
        
        call.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_CALL starts the call directly and requires the CALL_PHONE permission.
				Intent CallIntent =new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+callNumber));
			    mContext.startActivity(CallIntent);
			}
        	
        });
        
        //选择的时候
        
        final ImageView iv = ((ImageView) rowView.findViewById(R.id.ivCheck));
        // The tag starts false and becomes true only if this client's id is in selectUserSet. Only
        // then is the icon switched to ck_comm_yes.
        iv.setTag(false);
        for (String u : mContext.selectUserSet) {
			 if (u.equals(mData.get(index).getClientId())) {
				 Drawable d = mContext.getResources().getDrawable(R.drawable.ck_comm_yes);
				   iv.setImageBitmap(((BitmapDrawable)d).getBitmap());
				 iv.setTag(true);
				}
			}
		
		// A tap toggles the selection. Deselecting removes the id from both collections. Selecting
		// adds the id and maps it to the contact name. The icon is swapped, and the activity is
		// notified through dealselectUser.
		iv.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
					boolean isSelect = (Boolean)iv.getTag();
					if (isSelect) {
						iv.setTag(false);
						mContext.selectUserSet.remove(mData.get(index).getClientId());
						mContext.selectUserName.remove(mData.get(index).getClientId());
						Drawable d = mContext.getResources().getDrawable(R.drawable.ck_comm_no);
						iv.setImageBitmap(((BitmapDrawable)d).getBitmap() );
						
						
					} else {
						iv.setTag(true);
						mContext.selectUserSet.add(mData.get(index).getClientId());
						mContext.selectUserName.put(mData.get(index).getClientId(), mData.get(index).getName());
						Drawable d = mContext.getResources().getDrawable(R.drawable.ck_comm_yes);
						iv.setImageBitmap(((BitmapDrawable)d).getBitmap() );
						
					}
					 mContext.dealselectUser();
			}
		});
		
		
		// Tapping anywhere on the row does the same toggle as tapping the check mark.
		rowView.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				boolean isSelect = (Boolean)iv.getTag();
				if (isSelect) {
					iv.setTag(false);
					mContext.selectUserSet.remove(mData.get(index).getClientId());
					mContext.selectUserName.remove(mData.get(index).getClientId());
					Drawable d = mContext.getResources().getDrawable(R.drawable.ck_comm_no);
					iv.setImageBitmap(((BitmapDrawable)d).getBitmap() );
					
					
				} else {
					iv.setTag(true);
					mContext.selectUserSet.add(mData.get(index).getClientId());
					mContext.selectUserName.put(mData.get(index).getClientId(), mData.get(index).getName());
					Drawable d = mContext.getResources().getDrawable(R.drawable.ck_comm_yes);
					iv.setImageBitmap(((BitmapDrawable)d).getBitmap() );
					
				}
				 mContext.dealselectUser();
			}
			
		});
		
		// The static flag on the activity decides whether the rl view is forced visible. Otherwise
		// the layout's own visibility applies.
		if(SelectMyClientActivity.flag)
			rowView.findViewById(R.id.rl).setVisibility(View.VISIBLE);
		
        return rowView;
    }  
}
