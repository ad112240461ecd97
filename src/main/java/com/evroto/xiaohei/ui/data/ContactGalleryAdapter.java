/*
 * Fills a gallery of contacts from a list of string keys. Each key is resolved to an employee
 * through UserInfo.getEmp, whose name and head image fill the cell.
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

public class ContactGalleryAdapter extends BaseAdapter {

	private List<String> mData;
	private Context mContext;
	private LayoutInflater layoutInflater;
	private Holder mHolder;

	public ContactGalleryAdapter(Context context, List<String> data) {
		super();
		mContext = context;
		mData = data;

		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Every item reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		if (view == null) {
			mHolder = new Holder();
			view = layoutInflater.inflate(R.layout.contact_gallery_item, null);
			mHolder.iv = (ImageView) view.findViewById(R.id.contact_gallery_item_iv);
			mHolder.tv = (TextView) view.findViewById(R.id.contact_gallery_item_tv);
			view.setTag(mHolder);
		} else {
			mHolder = (Holder) view.getTag();
		}
		// When the lookup returns null the cell is left as it was, so a recycled view keeps the
		// previous contact's name and image.
		EmployeesBean bean = UserInfo.getEmp(mData.get(position),mContext);
		if(bean!=null){
			mHolder.tv.setText(bean.getName());
			// The head image is looked up by the employee's id, not by the key from the list.
			UserInfo.setHead(bean.getId(), mHolder.iv,  false);
		}
		return view;
	}
	
	public class Holder {
		ImageView iv;
		TextView tv;
	}

}
