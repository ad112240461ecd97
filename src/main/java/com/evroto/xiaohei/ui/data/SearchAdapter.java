/*
 * Lists the JSON objects of a search result. Each row is numbered from 1 and labelled from the
 * fields named in display: the first field gives the main text, and any further fields are joined
 * by commas inside parentheses. JSON errors are printed, and the row keeps whatever text it
 * already had.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 搜索适配器
 */
public class SearchAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater layoutInflater;
	/**
	 * display[0] names the main field, so display must hold at least one name.
	 */
	JSONArray mData;
	String[] display;

	public SearchAdapter(Context context, JSONArray list,String[] display_name) {
		this.mContext = context;
		this.mData = list;
		this.display=display_name;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override 
	public JSONObject getItem(int postion) {
		// Stays null when the element at the position is not a JSON object.
		JSONObject j=null;
		try {
			j=mData.getJSONObject(postion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j;
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int postion, View view, ViewGroup parent) {
		
		if(view==null)
		{
			view = layoutInflater.inflate(R.layout.search_item, null);
		}
		// There is no holder here, so both views are looked up on every bind.
		TextView num = ((TextView) view.findViewById(R.id.text_num));
		TextView tvDisplay = (TextView) view.findViewById(R.id.text_display);
		
		try {
			num.setText((postion+1)+"");
			JSONObject j=getItem(postion);
			// For example, with display {"name","code","city"} and the object {name:"A", code:"1",
			// city:"B"}, the text becomes "A(1,B)".
			String sDis=j.getString(this.display[0]);
			if(this.display.length>1){
				String str=new String();
				for(int i=1;i<this.display.length;i++){
					str+=j.getString(this.display[i])+",";
				}
				// Drops the comma added after the last field. The parentheses are added only when
				// something remains: a single extra field whose value is "" gives "," and then "",
				// so no parentheses appear.
				str=str.substring(0,str.lastIndexOf(","));
				if(str.length()>0)
					sDis+="("+str+")";
			}
			tvDisplay.setText(sDis);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return view;
	}
}
