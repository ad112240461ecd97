/*
 * Suggests mail users for a filterable text field by matching the typed text against each user's
 * keyword. getFilter hands out one lazily created filter. Its performFiltering builds the match
 * list off the UI thread, and publishResults swaps that list into mObjects on the UI thread and
 * notifies observers. getItem and getCount read only mObjects, which is assigned only in
 * publishResults, so filtering has to run before the list is queried.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.evroto.xiaohei.obj.MailUser;

import java.util.ArrayList;
import java.util.List;

public class EmailAddressAdapter extends BaseAdapter implements Filterable {

	private List<MailUser> list;
	private MailArrayFilter mFilter;
	/**
	 * Caps the suggestions per query. The constructor replaces this default, and a value of zero
	 * or less means no cap.
	 */
	private int maxMatch=10;
	private Context context;
	private LayoutInflater mInflater;
	private final Object mLock = new Object();
	
	/** 
	 * 存放符合规则的数据 
	 */
	private List<MailUser> mObjects;

	public EmailAddressAdapter(Context context, List<MailUser> mOriginalValues,int maxMatch) {
		this.context = context;
		this.list = mOriginalValues;
		this.maxMatch=maxMatch;
	}
	
	@Override
	public MailUser getItem(int arg0) {
		return mObjects.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MailUser item = mObjects.get(position);
		item.getName();
		if(convertView == null) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		if(mFilter == null) {
			mFilter = new MailArrayFilter();
		}
		return mFilter;
	}

	private class MailArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// An empty query returns a copy of the whole list, taken while holding mLock.
			if(prefix == null || prefix.length() == 0) {
				synchronized(mLock) {
					List<MailUser> allUsers = new ArrayList<MailUser>(list);
					results.values = allUsers;
					results.count = allUsers.size();
				}
			} else {
				String prefixString = prefix.toString().toLowerCase();
				List<MailUser> values = list;
				int count = values.size();
				ArrayList<MailUser> newValues = new ArrayList<MailUser>(count);
				for (int i = 0; i < values.size(); i++) {
					MailUser muser = values.get(i);
					// Matching ignores case and accepts the query anywhere in the keyword, not
					// only at its start.
					String keywork = muser.getKeyword().toLowerCase();
					if (keywork.indexOf(prefixString) != -1) {
						newValues.add(muser);
					}
					// stop once maxMatch results are collected (non-positive means unlimited)
					if (maxMatch > 0) {
						// Stops as soon as maxMatch hits are collected. With maxMatch 10 the loop
						// breaks right after the tenth hit, because a size of 10 exceeds 9.
						if (newValues.size() > maxMatch - 1) {
							break;
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mObjects = (List<MailUser>)results.values;
			// An empty result invalidates the data set instead of just reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// Supplies the user's name as the text placed into the field when a suggestion is
			// picked.
			return resultValue == null ? "" : ((MailUser) resultValue).getName();
		}
		
	}
}
