/*
 * Shows a list of goods as rows of a list, one row per item, with its number, full name, spec and
 * unit name. The first time a row is built, its four text views are looked up once, kept in a
 * ViewHolder and stored on the row as its tag. Later calls get the holder back from a reused row,
 * and only the texts change. The adapter reads the list it was given, so the row count always
 * follows that list's current size.
 */
package com.evroto.xiaohei.order.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.GoodsBean;

import java.util.ArrayList;

public class SearchGoodsListAdapter extends BaseAdapter {
	ArrayList<GoodsBean> goodsList;
	LayoutInflater inflater;
	ViewHolder holder = null;

	public SearchGoodsListAdapter(ArrayList<GoodsBean> goodsSearchList,
			LayoutInflater inflater) {
		this.goodsList = goodsSearchList;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means the list has no row to reuse, so a new one is inflated and its
		// four TextView lookups are cached; otherwise the cached holder is taken from the tag set
		// on the row's first pass.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_goods_search_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_code = (TextView) convertView
					.findViewById(R.id.addOrder_item_tv_code);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.addOrder_item_tv_productName);
			holder.tv_guige = (TextView) convertView
					.findViewById(R.id.addOrder_item_tv_size);
			holder.tv_danwei = (TextView) convertView
					.findViewById(R.id.addOrder_item_tv_danwei);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every call sets all four texts, which overwrites what a reused row last showed for
		// another position.
		holder.tv_code.setText(goodsList.get(position).getGoodsNumber());
		holder.tv_name.setText(goodsList.get(position).getGoodsFullName());
		holder.tv_guige.setText(goodsList.get(position).getGoodsSpec());
		holder.tv_danwei.setText(goodsList.get(position).getUnitName());
		return convertView;
	}

	class ViewHolder {
		public TextView tv_code, tv_name, tv_guige, tv_danwei;

	}
}
