/*
 * Renders report detail rows. Each row is a ReportBean with a name and two or more key/value
 * attributes, numbered from 1. The report type given to the constructor picks the row layout:
 * CA_REPORT uses a layout without an attr2 view, and the other types use one with attr2. With
 * three or more attributes, the first three are shown. With exactly two, the second goes into
 * attr3 and attr2 is hidden. A non-empty colour string on an attribute recolours its text.
 */
package com.evroto.xiaohei.ui.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ReportBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表点击某一项数量的操作
 */
public class ReportDetailListViewAdapter extends BaseAdapter {
	private Activity mContext;
	private List<ReportBean> mData;
	private LayoutInflater layoutInflater;
	private Holder holder;
	/**
	 * Type codes that are compared against the type passed to the constructor. In this adapter,
	 * only CA_REPORT changes the behaviour.
	 */
	public static final String STOCK_REPORT="STOCKREPORT";
	public static final String SALES_COUNT_REPORT="SALESCOUNTREPORT";
	public static final String SALES_TOP10_REPORT="SALESTOP10REPORT";
	public static final String CA_REPORT="CAREPORT";
	private String type;

	public ReportDetailListViewAdapter(Activity context,
			ArrayList<ReportBean> list,String reporttype) {
		this.mContext = context;
		this.mData = list;
		this.type=reporttype;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}
	
	/**
	 * Replaces the backing list. The ListView redraws only after notifyDataSetChanged is called.
	 */
	public void setData(ArrayList<ReportBean> list){
		this.mData=list;
	
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int v, View view, ViewGroup parent) {
		if (view == null) {
			holder = new Holder();
			
			if(CA_REPORT.equals(type)){
				view = layoutInflater.inflate(R.layout.report_ca_listview_item, null);
				holder.name = (TextView) view.findViewById(R.id.tv_name);
				holder.no = ((TextView) view.findViewById(R.id.tv_no));
				holder.attr1 = ((TextView) view.findViewById(R.id.tv_attr1));
				holder.attr3 = ((TextView) view.findViewById(R.id.tv_attr3));
			}
			else{
				view = layoutInflater.inflate(R.layout.report_detail_listview_item, null);
				holder.no = ((TextView) view.findViewById(R.id.tv_no));
				holder.name = (TextView) view.findViewById(R.id.tv_name);
				holder.attr1 = ((TextView) view.findViewById(R.id.tv_attr1));
				holder.attr2 = ((TextView) view.findViewById(R.id.tv_attr2));
				holder.attr3 = ((TextView) view.findViewById(R.id.tv_attr3));
			}
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		
		// Row numbers are 1-based, so position 0 shows "1".
		holder.no.setText((v + 1)+"");
		holder.name.setText(mData.get(v).getName());//标题
		
		
		// The first two attributes are read unconditionally, so each bean needs at least two.
		ReportBean.ReportAttrBean ab1=mData.get(v).getAttrList().get(0);
		holder.attr1.setText(ab1.getKey()+":"+ab1.getValue());//属性1
		//判断所给定的有色没
		if(!ab1.getColor().equalsIgnoreCase("")){
			holder.attr1.setTextColor(Color.parseColor(ab1.getColor()));
		}

		ReportBean.ReportAttrBean ab2=mData.get(v).getAttrList().get(1);
		
		// Attributes beyond the third are never displayed.
		if(mData.get(v).getAttrList().size()>2){
			holder.attr2.setVisibility(View.VISIBLE);
			holder.attr2.setText(ab2.getKey()+":"+ab2.getValue());
			
			ReportBean.ReportAttrBean ab3=mData.get(v).getAttrList().get(2);
			holder.attr3.setText(ab3.getKey()+":"+ab3.getValue());
			
			if(!ab2.getColor().equalsIgnoreCase("")){
				holder.attr2.setTextColor(Color.parseColor(ab2.getColor()));
			}
			if(!ab3.getColor().equalsIgnoreCase("")){
				holder.attr3.setTextColor(Color.parseColor(ab3.getColor()));
			}
		}else{
			// With exactly two attributes, a CA_REPORT row shows only the second value in attr3,
			// because its holder has no attr2. Other types show key:value and hide attr2.
			if(CA_REPORT.equals(type)){
				holder.attr3.setText(ab2.getValue());
			}
			else
			{
				holder.attr3.setText(ab2.getKey()+":"+ab2.getValue());
				holder.attr2.setVisibility(View.GONE);
			}
			
			if(!ab2.getColor().equalsIgnoreCase("")){
				holder.attr3.setTextColor(Color.parseColor(ab2.getColor()));
			}
		}

		return view;
	}

	/**
	 * Holds the row's text views. attr2 stays unset for CA_REPORT rows.
	 */
	public class Holder {
		private TextView no;
		private TextView name;
		private TextView attr1;
		private TextView attr2;
		private TextView attr3;
	}
}
