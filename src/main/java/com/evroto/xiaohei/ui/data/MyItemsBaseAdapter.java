/*
 * Base adapter over a JSONArray, extended by the item-list adapters. It answers count, item lookup
 * and position ids from the array and provides a layout inflater; subclasses override getView to
 * bind rows. It also records a touch position: setViewTouchPos puts a touch listener on a child
 * view that stores a given value into touchPos, which getTouchPos returns.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class MyItemsBaseAdapter extends BaseAdapter {

	protected JSONArray items;
	protected Context mContext = null;
	protected LayoutInflater mInflater;
	
	public MyItemsBaseAdapter(Context context, JSONArray items) {
		mContext = context;
		this.items = items;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range index is caught and printed, so callers get null rather than an
		// exception.
		Object o = null;
		try {
			o = items.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Subclasses override this; the base itself supplies no view.
		return null;
	}

	// 触摸点
	private int touchPos = 0;

	public int getTouchPos() {
		return touchPos;
	}

	public void setTouchPos(int nTouchPos) {
		touchPos = nTouchPos;
	}

	/**
	 * 用于给 View中的内容（ViewById）设置 TouchLisener
	 * 
	 * @param view
	 *            主view
	 * @param id
	 *            内容的id
	 * @param nPos
	 *            设置touchPos的值
	 */
	protected void setViewTouchPos(View view, int id, final int nPos) {
		View v = view.findViewById(id);
		if (v != null) {
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touchPos = nPos;
					// Returning false leaves the event unconsumed, so the child's normal click and
					// scroll handling still runs after touchPos is recorded.
					return false;
				}
			});
		}
	}
}
