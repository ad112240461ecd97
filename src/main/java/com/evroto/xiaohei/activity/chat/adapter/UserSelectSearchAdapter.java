/*
 * Lists a flat set of users, such as search results, with the same check-icon selection as the
 * grouped picker, reading and writing AddressBookActivity's selectUserSet by user name. setData
 * swaps the backing list and asks the list view to redraw, and getView binds each row, reusing
 * recycled views through a holder kept in the view's tag.
 */
package com.evroto.xiaohei.activity.chat.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.chat.AddressBookActivity;

import java.util.ArrayList;

public class UserSelectSearchAdapter extends BaseAdapter {

    private AddressBookActivity mContext;
    private ArrayList<UserBean> mUsers;

    public UserSelectSearchAdapter(AddressBookActivity context, ArrayList<UserBean> users) {
        mContext = context;
        mUsers = users;
    }

    /**
     * Keeps the given list reference as is; a null list gives zero rows because getCount and
     * getItem check for it.
     */
    public void setData(ArrayList<UserBean> users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mUsers == null ? 0 : mUsers.size();
    }

    @Override
    public UserBean getItem(int position) {
        return mUsers == null ? null : mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final UserBean userBean = mUsers.get(position);

        // The row view's tag holds this holder, while the check icon's own tag holds the checked
        // state; they sit on different views and do not clash.
        ViewHold viewHold = null;
        if (convertView == null) {
            viewHold = new ViewHold();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.a_ad_groupselectuser_child_item, null);
            viewHold.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        viewHold.tvName.setText(userBean.getNAME());
        // 勾选
        final ImageView iv = (ImageView) convertView.findViewById(R.id.ivCheck);
        // A recycled row may still show the previous user's checked icon and true tag, so both are
        // reset to unchecked before the set is checked.
        iv.setTag(false);
        BitmapDrawable unchecked = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ck_comm_no);
        iv.setImageBitmap(unchecked.getBitmap());
        // Matching is by NAME; for example, if the set holds the name shown in this row, the icon
        // becomes the checked drawable and the tag becomes true.
        for (String u : mContext.selectUserSet) {
            if (u.equals(userBean.getNAME())) {
                BitmapDrawable d = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ck_comm_yes);
                iv.setImageBitmap(d.getBitmap());
                iv.setTag(true);
            }
        }

        // A fresh listener is attached on every bind so that a recycled icon acts on the userBean
        // now shown, not the one it was first built for.
        iv.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                boolean isSelect = (Boolean) iv.getTag();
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

        return convertView;
    }

    class ViewHold {
        ImageView ivUserIcon;
        TextView tvName;
    }

}
