/*
 * Shows the selected pictures from the static Bimp.tempSelectBitmap, followed by a trailing add
 * cell. The list is read on every call, so the grid follows its current contents.
 */
package com.evroto.xiaohei.photo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.photo.BitmapUtils;
import com.evroto.xiaohei.photo.util.Bimp;

/**
 * The chosen pictures (Bimp.tempSelectBitmap) as thumbnails, followed by one "add" cell at
 * position tempSelectBitmap.size().
 */
public class GridAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	public GridAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return Bimp.tempSelectBitmap.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no item behind it, so getItem returns null there.
		return position < Bimp.tempSelectBitmap.size() ? Bimp.tempSelectBitmap.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grida, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
		TextView add = (TextView) convertView.findViewById(R.id.item_grida_tv_add);
		// The add cell reuses the image view with a fixed icon and shows the add label. Picture
		// cells hide that label again, since rows are recycled.
		if (position == Bimp.tempSelectBitmap.size()) {
			image.setImageResource(R.drawable.icon_addpic_unfocused);
			add.setVisibility(View.VISIBLE);
		} else {
			// Decodes a 100 x 100 thumbnail on the calling thread at each bind. An unreadable file
			// yields null and an empty cell.
			image.setImageBitmap(BitmapUtils.decodeBitmap(
					Bimp.tempSelectBitmap.get(position).getImagePath(), 100, 100));
			add.setVisibility(View.GONE);
		}
		return convertView;
	}
}
