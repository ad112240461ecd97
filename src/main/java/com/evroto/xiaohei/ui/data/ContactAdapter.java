package com.evroto.xiaohei.ui.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.ContactActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.ContactDialog;
import com.evroto.xiaohei.ui.QuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the company directory: letter header, head, name, department and mobile; the dial icon
 * and the swipe-revealed right part open a ContactDialog for the employee.
 */
public class ContactAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<EmployeesBean> list;
	private HashMap<String, Integer> alphaIndexer;
	private int mRightViewWidth;
	private IOnItemRightClickListener mListener = null;
	private ContactActivity mContext;

	private static class ViewHolder {
		ImageView qcb, call, right_call, right_sendInfo;
		TextView alpha, name, department, mobile;
		View item_left, item_right;
	}

	public ContactAdapter(ContactActivity context, List<EmployeesBean> list,
			QuickAlphabeticBar alpha, int rightViewWidth,
			IOnItemRightClickListener l) {
		mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.mRightViewWidth = rightViewWidth;
		mListener = l;
		// 字母索引: first row of each letter
		alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < list.size(); i++) {
			String name = SelectContactAdapter.getAlpha(list.get(i).getFullAlpha());
			if (!alphaIndexer.containsKey(name)) {
				alphaIndexer.put(name, i);
			}
		}
		alpha.setAlphaIndexer(alphaIndexer);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_list_item, null);
			holder = new ViewHolder();
			holder.item_left = convertView.findViewById(R.id.item_left);
			holder.item_right = convertView.findViewById(R.id.item_right);
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.qcb = (ImageView) convertView.findViewById(R.id.contacts_photo);
			holder.call = (ImageView) convertView.findViewById(R.id.contacts_dial);
			holder.name = (TextView) convertView.findViewById(R.id.contacts_name);
			holder.department = (TextView) convertView.findViewById(R.id.contacts_department);
			holder.mobile = (TextView) convertView.findViewById(R.id.contacts_mobile_number);
			holder.right_call = (ImageView) convertView.findViewById(R.id.contact_right_call);
			holder.right_sendInfo = (ImageView) convertView.findViewById(R.id.contact_right_sendinfo);
			// 左边占满一行, 右边宽度为构造时给出的宽度
			holder.item_left.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			holder.item_right.setLayoutParams(new LinearLayout.LayoutParams(
					mRightViewWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final EmployeesBean employees = list.get(position);
		holder.name.setText(employees.getName());
		holder.department.setText(employees.getDepartment());
		holder.mobile.setText(employees.getMobile());
		UserInfo.setHead(employees.getId(), holder.qcb, false);

		// 首字母标题 only on the first row of each letter
		String currentStr = SelectContactAdapter.getAlpha(employees.getFullAlpha());
		String previousStr = (position - 1) >= 0 ? SelectContactAdapter.getAlpha(list.get(position - 1)
				.getFullAlpha()) : " ";
		if (!previousStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}

		View.OnClickListener call = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ContactDialog(mContext, employees, "call").show();
			}
		};
		holder.call.setOnClickListener(call);
		holder.right_call.setOnClickListener(call);
		holder.right_sendInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ContactDialog(mContext, employees, "sms").show();
			}
		});
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightClick(v, position);
				}
			}
		});
		return convertView;
	}

	public interface IOnItemRightClickListener {
		public void onRightClick(View v, int position);
	}
}
