/*
 * Feeds a ViewPager from a caller-owned array of pages. The pager is handed the same fragment
 * instances rather than new ones created on demand.
 */
package com.evroto.xiaohei.fragement;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages a fixed array of fragments, page i being pages[i].
 */
public class PageFragmentAdapter extends FragmentPagerAdapter {

	private BasePageFragment[] pages;

	public PageFragmentAdapter(FragmentManager fm, BasePageFragment[] pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		// Valid positions run from 0 to pages.length - 1, the range that getCount reports.
		return pages[position];
	}

	@Override
	public int getCount() {
		return pages.length;
	}
}
