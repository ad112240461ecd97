/*
 * Full-screen preview of the shared picture selection, paged with a ViewPager whose pages are
 * decoded on demand from Bimp.tempSelectBitmap. The title shows position and total, and it is
 * refreshed on page change and after deletion. Delete removes the current picture from the shared
 * static list and keeps Bimp.max within its size, so every other user of Bimp sees the change; any
 * other button just closes.
 */
package com.evroto.xiaohei.activity.photo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.photo.BitmapUtils;
import com.evroto.xiaohei.photo.util.Bimp;

/**
 * 预览已选图片（Bimp.tempSelectBitmap），extra ID 为起始下标；可删除当前图片
 */
public class GalleryActivity extends Activity implements View.OnClickListener {

	private ViewPager pager;
	private TiTleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_gallery);
		titleBar = new TiTleBar(this, "");
		findViewById(R.id.send_button).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.gallery01);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// Read live from the shared list, so a deletion changes the page count at the next
				// notify.
				return Bimp.tempSelectBitmap.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
				// 删除后让所有页重建
				return POSITION_NONE;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(GalleryActivity.this);
				// Each page decodes its picture afresh with a size limit of 800, and destroyItem
				// drops it once it is off-screen.
				iv.setImageBitmap(BitmapUtils.decodeBitmap(Bimp.tempSelectBitmap.get(position).getImagePath(), 800));
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle();
			}
		});
		// Starting index from the caller, defaulting to the first picture.
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
		// Called directly because the page-change listener is not relied on for the initial page.
		showTitle();
	}

	private void showTitle() {
		// For example, the first of three pictures shows "1/3".
		titleBar.setTitle((pager.getCurrentItem() + 1) + "/" + Bimp.tempSelectBitmap.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDelete) {
			Bimp.tempSelectBitmap.remove(pager.getCurrentItem());
			// 上一页面按 Bimp.max 递增到图片数，max 不能大于图片数
			Bimp.max = Math.min(Bimp.max, Bimp.tempSelectBitmap.size());
			// Deleting the last picture closes the preview, so the pager is never left empty.
			if (Bimp.tempSelectBitmap.isEmpty()) {
				finish();
				return;
			}
			// Since getItemPosition returns POSITION_NONE, this rebuilds every page, and the ones
			// after the deleted picture shift down by one.
			pager.getAdapter().notifyDataSetChanged();
			showTitle();
		} else {
			// The send button only closes the preview; the selection stays in Bimp.
			finish();
		}
	}
}
