/*
 * Hosts two tabs of workflow lists. The "type" extra chooses between the lists of items the user
 * approves (the default, "approve") and items the user created ("create"). That choice sets the
 * title and both tabs. Each tab starts WorkflowTabContentActivity with the tab's tag as its "type"
 * extra, and that value is the list filter sent to the server.
 */
package com.evroto.xiaohei.activity.workflow;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkflowTabActivity extends TabActivity {
	private Context mContext;

	private LayoutInflater mInflater;
	private TabHost mTabhost;
	private TabWidget mTabWidget;
	private List<TabHost.TabSpec> mTabSpec;
	private List<Intent> intent;
	private List<LinearLayout> linearLayout;
	private List<TextView> mtext;
    private String type;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays "approve" unless the intent carries a non-blank "type".
		type = "approve";
		setContentView(R.layout.activity_tab);
		mContext = this;
		mInflater = LayoutInflater.from(this);

		mTabhost = (TabHost) findViewById(android.R.id.tabhost);
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mTabSpec = new ArrayList<TabHost.TabSpec>();
		linearLayout = new ArrayList<LinearLayout>();
		mtext = new ArrayList<TextView>();
		intent = new ArrayList<Intent>();
		
		String strType = getIntent().getStringExtra("type");
		if(StringUtils.isNotBlank(strType)){
			type = strType;
		}
		String title = "我审批的";
		if("create".equals(type)){
			title = "我发起的";
		}
		
		new TiTleBar(this, title);
		creatTab();

	}

	public void creatTab() {
		// Labels and tags pair up by index, and each tag is also the list type: approver tabs use
		// "transing" and "transing2", creator tabs use "going" and "finish".
		String[] tabString = { "待我审批的", "我已审批的" };
		String[] typeString = { "transing", "transing2" };
		if("create".equals(type)){
			tabString = new String[]{ "审批中的", "已审批完的" };
			typeString = new String[]{"going", "finish"};
		}
		
		// The count 2 matches both arrays. The lists start empty in onCreate, so get(i) is always
		// the element added in this pass.
		for (int i = 0; i < 2; i++) {
			mTabSpec.add(mTabhost.newTabSpec(typeString[i]));

			linearLayout.add((LinearLayout) mInflater.inflate(
					R.layout.activity_tab_widget, null));
			// 标签名
			mtext.add((TextView) linearLayout.get(i).findViewById(
					R.id.tab_name));
			mtext.get(i).setText(tabString[i]);

			// set indicator
			mTabSpec.get(i).setIndicator(linearLayout.get(i));
			this.intent.add(new Intent(mContext, WorkflowTabContentActivity.class));
			
			Bundle b = new Bundle();
			// getTag returns the tag given to newTabSpec, which is typeString[i].
			b.putString("type", mTabSpec.get(i).getTag());
			
			this.intent.get(i).putExtras(b);
			mTabSpec.get(i).setContent(this.intent.get(i));

			mTabhost.addTab(mTabSpec.get(i));
		}

	}

}
