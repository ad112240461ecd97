/*
 * Lets each pager page supply its view through initUI. onCreateView forwards its arguments
 * unchanged every time the fragment's view is built.
 */
package com.evroto.xiaohei.fragement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of a ViewPager; subclasses build their view in initUI.
 */
public abstract class BasePageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initUI(inflater, container, savedInstanceState);
	}

	/**
	 * Must return the page's root view. It can run again after the view has been destroyed.
	 */
	protected abstract View initUI(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);
}
