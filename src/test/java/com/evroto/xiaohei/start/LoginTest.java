package com.evroto.xiaohei.start;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.MainActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.base.TabManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

	@Test
	public void seededUserLogsInToTheFiveTabs() {
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		TabHost host = tabs.getTabHost();
		assertEquals(5, host.getTabWidget().getTabCount());
		assertEquals("主页", ((TextView) host.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_tv)).getText().toString());
		assertEquals(MainActivity.class, tabs.getCurrentActivity().getClass());
	}
}
