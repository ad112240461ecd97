/*
 * Shows clients as a single-choice list of radio buttons labelled with the company name. Checked
 * state lives in a static map from row position to Boolean, shared by every instance and
 * replaceable through setStates. A click clears every entry, records the clicked row and redraws.
 * getView then reads the map to set each button and records the checked row in pos.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ClientBean;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowUpClientAdapter extends BaseAdapter {

	private ArrayList<ClientBean> mData;
	private Context context;
	private LayoutInflater inflate;
	/**
	 * Holds the last position drawn as checked. It starts at -1, changes only when a checked row
	 * is drawn, and is never reset.
	 */
	public int pos = -1;

	public int getPos() {
		return pos;
	}

	public static HashMap<Integer, Boolean> getStates() {
		return states;
	}

	public static void setStates(HashMap<Integer, Boolean> states) {
		FollowUpClientAdapter.states = states;
	}

	public static HashMap<Integer, Boolean> states = new HashMap<Integer, Boolean>();

	public FollowUpClientAdapter(Context context, ArrayList<ClientBean> mData) {
		this.context = context;
		this.mData = mData;
		this.inflate = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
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
	public View getView(final int position, View view, ViewGroup parent) {
		final int mPosition = position;
		final RadioButton radio;
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflate.inflate(R.layout.follow_up_method_listview_item,
					null);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The button is looked up on every call, so the holder carries it only for this pass.
		radio = (RadioButton) view.findViewById(R.id.rbtn_follow_up_method);
		holder.rbtn_choose = radio;
		holder.rbtn_choose.setText(mData.get(position).getCompany());
		holder.rbtn_choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// single choice: clear all, then keep only the clicked row
				for (Integer key : states.keySet()) {
					states.put(key, false);
				}
				// Stores whatever state the click left on the button, so the clicked row ends
				// checked and every other known row unchecked.
				states.put(mPosition, radio.isChecked());
				FollowUpClientAdapter.this.notifyDataSetChanged();

			}
		});

		boolean res = false;
		// A missing entry counts as unchecked and is added to the map, so later clicks clear it
		// too.
		if (states.get(position) == null || states.get(position) == false) {
			res = false;
			states.put(position, false);
		} else {
			res = true;
			pos = position;
		}
		holder.rbtn_choose.setChecked(res);

		return view;
	}

	public class ViewHolder {
		RadioButton rbtn_choose;
	}

}
