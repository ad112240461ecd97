/*
 * Backs a contact-picking list. The constructor maps each initial letter, or "#", to the first
 * list position that carries it, and hands that map to the alphabetic side bar. getView builds a
 * row for each position, shows a letter header wherever the initial differs from the previous row,
 * and wires a check toggle. Selection state lives in the activity's selectUserSet and
 * selectUserName; each toggle updates both and then calls dealselectUser. Taps on the right-hand
 * panel go to the IOnItemRightClickListener with the row position.
 */
package com.evroto.xiaohei.ui.data;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.ContactDialog;
import com.evroto.xiaohei.ui.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SelectContactAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<EmployeesBean> list;
	/**
	 * Key is the initial from getAlpha, value is the index of the first row with that initial. It
	 * is built once in the constructor, so later changes to list do not update it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Sorted distinct initials. String order puts "#" before "A" to "Z" because '#' has a lower
	 * char code.
	 */
	private String[] sections;
	/**
	 * Width in pixels given to the right-hand panel's layout params in every row.
	 */
	private int mRightViewWidth;
	private IOnItemRightClickListener mListener = null;
	private SelectContactActivity mContext;
	private ContactDialog mDialog;

	/**
	 * Filled anew on each getView call and never stored as a view tag, so it only groups the
	 * lookups for one row.
	 */
	private static class ViewHolder {
		ImageView qcb, right_qcb, right_call;
		ImageView right_sendInfo, right_sendEmail, call;
		TextView alpha;// 首字母标题
		TextView name;
		TextView department;
		TextView mobile;
		View item_left, item_right;
	}

	public SelectContactAdapter(SelectContactActivity context, List<EmployeesBean> list,
			QuickAlphabeticBar alpha, int rightViewWidth,
			IOnItemRightClickListener l) {
		mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		alphaIndexer = new HashMap<String, Integer>();
		this.mRightViewWidth = rightViewWidth;
		// This array is replaced further down once the number of distinct initials is known.
		sections = new String[list.size()];
		mListener = l;
		// 遍历联系人列表
		for (int i = 0; i < list.size(); i++) {
			String name = getAlpha(list.get(i).getFullAlpha());
			// Only the first occurrence is kept. For full alphas "Bob", "Ann", "Ben" the map
			// becomes B→0 and A→1.
			if (!alphaIndexer.containsKey(name))// 判断索引中是否有这个键
			{
				alphaIndexer.put(name, i);
			}
		}
		// 将字母索引的键排序后转换成字符串数组，即不重复且有序的字母索引
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		// The bar gets the map object itself, not a copy made here.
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
		// convertView is ignored and a new row is inflated on every call, so a reused view never
		// carries another row's check state or listeners.
		final View view = inflater.inflate(R.layout.contact_select_list_item,
				null);
		
		holder = new ViewHolder();

		holder.item_left = view.findViewById(R.id.item_left);
		holder.item_right = view.findViewById(R.id.item_right);

		holder.qcb = (ImageView) view.findViewById(R.id.contacts_photo);
		holder.alpha = (TextView) view.findViewById(R.id.alpha);
		holder.name = (TextView) view.findViewById(R.id.contacts_name);
		holder.department = (TextView) view
				.findViewById(R.id.contacts_department);
		holder.mobile = (TextView) view.findViewById(R.id.contacts_mobile_number);
		holder.call = (ImageView) view.findViewById(R.id.contacts_dial);
		
		holder.right_call = (ImageView) view
				.findViewById(R.id.contact_right_call);
		holder.right_sendInfo = (ImageView) view
				.findViewById(R.id.contact_right_sendinfo);
		holder.right_sendEmail = (ImageView) view
				.findViewById(R.id.contact_right_sendEmail);
		// 设置左右两部分的宽度
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// The left part fills the parent, while the right part takes the fixed width passed to the
		// constructor.
		holder.item_left.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				mRightViewWidth, ViewGroup.LayoutParams.FILL_PARENT);
		holder.item_right.setLayoutParams(lp2);

		final EmployeesBean employees = list.get(position);
		final String name = employees.getName();
		final String employeeId = employees.getId();
		// Mobile and telephone are joined with ",  " only when both are non-empty. For example,
		// "138" and "010" give "138,  010", while a single non-empty value stands alone.
		String number = "";
		if (employees.getMobile().length() > 0)
			number += employees.getMobile();
		if (employees.getTelephone().length() > 0) {
			if (number.length() > 0)
				number = number + ",  ";
			number += employees.getTelephone();
		}
		String department = employees.getDepartment();
		final String mobile = employees.getMobile();
		holder.name.setText(name);
		
		holder.department.setText(department);
		holder.mobile.setText(mobile);

		String currentStr = getAlpha(employees.getFullAlpha());
		// Row 0 is compared against " ", which getAlpha never returns, so the first row always
		// shows a header. Headers compare only neighbouring rows, so a list not grouped by initial
		// shows a letter more than once.
		String previousStr = (position - 1) >= 0 ? getAlpha(list
				.get(position - 1).getFullAlpha()) : " ";
		if (!previousStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		
		holder.call.setVisibility(View.GONE);
		
		UserInfo.setHead(employees.getId(), holder.qcb, false);
		holder.right_call.setVisibility(View.GONE);
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightClick(v, position);
				}
			}
		});
		final String email = employees.getEmail();
		holder.right_sendInfo.setVisibility(View.GONE);
		holder.right_sendEmail.setVisibility(View.GONE);

		final ImageView iv = (ImageView)view.findViewById(R.id.ivCheck);
		// The tag holds the row's checked state as a Boolean. It starts false and becomes true if
		// the employee id is found in the activity's selectUserSet.
		iv.setTag(false);
		for(String u : mContext.selectUserSet){
			if(u.equals(employeeId)){
				iv.setImageBitmap(((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ck_comm_yes)).getBitmap());
				iv.setTag(true);
			}
		}
		
		iv.setOnClickListener(new View.OnClickListener() {
	         @SuppressLint("NewApi")
			@Override
	            public void onClick(View v) {
	        	 // Checked to unchecked removes the id from both the set and the name map.
	        	 // Unchecked to checked adds the id and stores id→name. The icon follows the new
	        	 // state, and dealselectUser runs after either branch.
	        	 boolean isSelect = (Boolean) iv.getTag();
	        	 if(isSelect){
	        		 iv.setTag(false);
	        		 mContext.selectUserSet.remove(employeeId);
	        		 mContext.selectUserName.remove(employeeId);
	        		 BitmapDrawable d = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ck_comm_no));
	        		 iv.setImageBitmap(d.getBitmap());
	             }else{
	            	 iv.setTag(true);
	            	 mContext.selectUserSet.add(employeeId);
	            	 BitmapDrawable d = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ck_comm_yes));
	            	 iv.setImageBitmap(d.getBitmap());
	            	 mContext.selectUserName.put(employeeId, name);
	             }
	        	 
	        	 mContext.dealselectUser();
	         }
	});	
		
		// Tapping anywhere on the row runs the same toggle as the check icon. Because it reads and
		// writes the same iv tag, both paths stay in step.
		view.setOnClickListener(new View.OnClickListener() {
	         @SuppressLint("NewApi")
			@Override
	            public void onClick(View v) {
	        	 boolean isSelect = (Boolean) iv.getTag();
	        	 if(isSelect){
	        		 iv.setTag(false);
	        		 mContext.selectUserSet.remove(employeeId);
	        		 mContext.selectUserName.remove(employeeId);
	        		 BitmapDrawable d = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ck_comm_no));
	        		 iv.setImageBitmap(d.getBitmap());
	             }else{
	            	 iv.setTag(true);
	            	 mContext.selectUserSet.add(employeeId);
	            	 BitmapDrawable d = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ck_comm_yes));
	            	 iv.setImageBitmap(d.getBitmap());
	            	 mContext.selectUserName.put(employeeId, name);
	             }
	        	 
	        	 mContext.dealselectUser();
	         }
	});	
		
		return view;
	}

	/**
	 * 得到汉语拼音首字母
	 */
	static String getAlpha(String str) {
		String tempStr;
		if (str == null) {
			return "#";
		}
		if (str.trim().length() == 0) {
			return "#";
		}
		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");// 正则表达式
		if (pattern.matcher(c + "").matches()) {
			tempStr = (c + "").toUpperCase();
		} else {
			tempStr = "#";
		}
		return tempStr;
	}

	/**
	 * Receives taps on a row's right-hand panel, together with the adapter position of that row.
	 */
	public interface IOnItemRightClickListener {
		public void onRightClick(View v, int position);
	}
}
