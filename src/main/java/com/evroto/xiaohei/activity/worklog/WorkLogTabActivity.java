/*
 * Tab screen for work logs, with a "my logs" tab and a "team logs" tab, each hosting
 * WorkLogTabContentActivity. creatTab builds both tabs in one loop. For each tab it inflates a
 * custom indicator and passes the tab's tag, "personal" or "team", as the "type" extra of its
 * content intent. The four lists are filled in step, so index i in each one refers to the same
 * tab.
 */
package com.evroto.xiaohei.activity.worklog;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;

import java.util.ArrayList;
import java.util.List;

public class WorkLogTabActivity extends TabActivity{
	private Context mContext;
	private TabHost mTabhost;
	private TabWidget mTabWidget;
	private LayoutInflater mInflater;
	private List<TabSpec> mTabSpec;
	private List<LinearLayout>linearLayout;
	private List<TextView> mtext;
	private List<Intent>intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		mContext=this;
		mInflater=LayoutInflater.from(this);
		mTabhost=(TabHost)findViewById(android.R.id.tabhost);
		mTabWidget=(TabWidget)findViewById(android.R.id.tabs);
		mTabSpec=new ArrayList<TabSpec>();
		linearLayout=new ArrayList<LinearLayout>();
		mtext=new ArrayList<TextView>();
		intent = new ArrayList<Intent>();
		new TiTleBar(this,"工作日志");
		creatTab();
	}
	/*
	 * 创建条目
	 */
	public void creatTab(){
		String[] tabString={"我的日志","团队日志"};
		String typeString[] = new String[]{"personal","team"};
		// The bound of 2 matches the length of both the label array and the tag array; adding a
		// tab means extending both.
		for(int i=0;i<2;i++){
			mTabSpec.add(mTabhost.newTabSpec(typeString[i]));
			linearLayout.add((LinearLayout)mInflater.inflate(R.layout.activity_tab_widget, null));
			mtext.add((TextView)linearLayout.get(i).findViewById(R.id.tab_name));
			mtext.get(i).setText(tabString[i]);
			mTabSpec.get(i).setIndicator(linearLayout.get(i));
			this.intent.add(new Intent(mContext,WorkLogTabContentActivity.class));
			Bundle b  = new Bundle();
			// The tag read back here is the one given to newTabSpec, so the content activity
			// receives the same string as the tab id.
			b.putString("type",mTabSpec.get(i).getTag());
			intent.get(i).putExtras(b);
			mTabSpec.get(i).setContent(intent.get(i));
			mTabhost.addTab(mTabSpec.get(i));
		}
	
		
	}
	
	
}
