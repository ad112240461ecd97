/*
 * Shows users grouped under headings in an expandable list and lets each child row toggle whether
 * that user's name is in the activity's selectUserSet. Each group is a UserBean whose getGroup()
 * gives the heading and whose getArrayList() holds the child UserBeans. The set is read when a row
 * is built and written by the row's check icon, so choices outlive any single row.
 */
package com.evroto.xiaohei.activity.chat.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.chat.AddressBookActivity;

import java.util.ArrayList;

public class GroupSelectUserAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	/**
	 * Typed as AddressBookActivity rather than a plain Context because rows read and change its
	 * selectUserSet field.
	 */
	private AddressBookActivity mContext;
	private ArrayList<UserBean> mUbeans ;
	public GroupSelectUserAdapter(AddressBookActivity context,ArrayList<UserBean> uBeans)
	{
		mContext = context;
		inflater = LayoutInflater.from(context);
		mUbeans = uBeans;
		
	}
	@Override
	public Object getChild(int group, int child) {
		return mUbeans.get(group).getArrayList().get(child);
	}

	@Override
	public long getChildId(int group, int child) {
		return child;
	}

	@Override
	public View getChildView(int group, int child, boolean isLastChild,
			View contentView, ViewGroup parent) {
		final UserBean userBean = (UserBean) mUbeans.get(group).getArrayList().get(child);
		// A new row is inflated on every call and contentView is not reused, so each row starts
		// from the layout's own icon.
		View view = inflater.inflate(R.layout.a_ad_groupselectuser_child_item, null) ;
		TextView textView = (TextView) view.findViewById(R.id.tv_name);
		textView.setText(userBean.getNAME());
		// 勾选
		final ImageView iv = (ImageView) view.findViewById(R.id.ivCheck);
		// The tag holds the row's checked state for the click listener; it stays false unless the
		// name matches below.
		iv.setTag(false);
		// Selection is keyed by NAME, so two children with the same name in different groups both
		// show as checked.
		for(String u:mContext.selectUserSet){
			if(u.equals(userBean.getNAME())){
				BitmapDrawable d = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ck_comm_yes);
				iv.setImageBitmap(d.getBitmap());
				iv.setTag(true);
			}
		}

		iv.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The state is read from the tag, not the set, and then tag, set membership and
				// icon are flipped together so the three stay in step.
				boolean isSelect = (Boolean)iv.getTag();
				if (isSelect) {
					iv.setTag(false);
					mContext.selectUserSet.remove(userBean.getNAME());
					BitmapDrawable d = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ck_comm_no);
					iv.setImageBitmap(d.getBitmap());

				} else {
					iv.setTag(true);
					mContext.selectUserSet.add(userBean.getNAME());
					BitmapDrawable d = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ck_comm_yes);
					iv.setImageBitmap(d.getBitmap());
				}
			}
		});
		return view;
	}

	@Override
	public int getChildrenCount(int group) {
		return mUbeans.get(group).getArrayList().size();
	}

	@Override
	public Object getGroup(int group) {
		return mUbeans.get(group);
	}

	@Override
	public int getGroupCount() {
		return mUbeans.size();
	}

	@Override
	public long getGroupId(int group) {
		return group;
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View contentView,
			ViewGroup parent) {
		View view = inflater.inflate(R.layout.a_ad_group_item, null) ;
		TextView textView = (TextView) view.findViewById(R.id.name);
		textView.setText(mUbeans.get(group).getGroup());
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	

}
