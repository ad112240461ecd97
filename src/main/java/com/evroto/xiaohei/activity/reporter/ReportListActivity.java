/*
 * Shows a fixed list of report categories and opens the detail activity for the tapped one.
 * onCreate fills the shared reports list through setReporter and only then calls initLayout. The
 * adapter built there reads that same list object, so the rows and the click handler index the
 * same entries by position. Each ReportInfo pairs a row title with an activity class and a list of
 * ReportParameter queries. The click handler sends that list to the opened activity as the
 * "parameters" extra of the Intent.
 */
package com.evroto.xiaohei.activity.reporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.utils.SysExitUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportListActivity extends Activity {

    private ListView resporterListView;

    /**
     * Built once in setReporter. The adapter keeps a reference to this same list, and row
     * positions index into it in both getView and onItemClick.
     */
    private ArrayList<ReportInfo> reports = new ArrayList<ReportInfo>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysExitUtil.getInstance().addActivity(this);

        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_reporter_list);
        new TiTleBar(this, "报表");
        
        // Fills reports before initLayout, so the adapter counts all four entries when the
        // ListView first lays out its rows.
        setReporter();
        initLayout();
    }

    /**
     * Builds four entries in row order. Each entry gets its own new parameters list, because
     * reusing one list would let later adds show up in earlier entries. Each params string joins a
     * key and a value with a colon, e.g. "pageNo:" + 1 becomes "pageNo:1".
     */
    private void setReporter() {
        List<ReportParameter> parameters;
        
        parameters = new ArrayList<ReportParameter>();
        parameters.add(new ReportParameter("库存查询", "stockReport", new String[] {
                "lastQty:" + 0, "pageNo:" + 1, "keyword: " }));
        reports.add(new ReportInfo("库存查询", R.drawable.logo,
                ReportKcDetailActivity.class, parameters));
        
        parameters = new ArrayList<ReportParameter>();
        // The five sales-count queries share the op salesCountReport and differ only in the
        // DataType value, from tblGoods through tblStock.
        parameters.add(new ReportParameter("商品统计", "salesCountReport", new String[] {
                "isEqualZero:" + 0, "DataType:tblGoods", "pageNo:" + 1,  "keyword: " }));
        parameters.add(new ReportParameter("客户统计", "salesCountReport", new String[] {
                "isEqualZero:" + 0, "DataType:tblCompany", "pageNo:" + 1,  "keyword: " }));
        parameters.add(new ReportParameter("职员统计", "salesCountReport", new String[] {
                "isEqualZero:" + 0, "DataType:tblEmployee", "pageNo:" + 1,  "keyword: " }));
        parameters.add(new ReportParameter("部门统计", "salesCountReport", new String[] {
                "isEqualZero:" + 0, "DataType:tblDepartment", "pageNo:" + 1,  "keyword: " }));
        parameters.add(new ReportParameter("仓库统计", "salesCountReport", new String[] {
                "isEqualZero:" + 0, "DataType:tblStock", "pageNo:" + 1,  "keyword: " }));
        reports.add(new ReportInfo("销售统计查询", R.drawable.logo,
                ReportTjDetailActivity.class, parameters));
        
        parameters = new ArrayList<ReportParameter>();
        // These three salesTop10 queries carry no pageNo or keyword entries, unlike the other
        // groups.
        parameters.add(new ReportParameter("商品销售", "salesTop10", new String[] {
                "isEqualZero:" + 0, "DataType:tblGoods"}));
        parameters.add(new ReportParameter("客户销售", "salesTop10", new String[] {
                "isEqualZero:" + 0, "DataType:tblCompany"}));
        parameters.add(new ReportParameter("职员回款", "salesTop10", new String[] {
                "isEqualZero:" + 0, "DataType:tblEmployee"}));
        reports.add(new ReportInfo("销售TOP10", R.drawable.logo,
                ReportTjDetailActivity.class, parameters));
        
        parameters = new ArrayList<ReportParameter>();
        parameters.add(new ReportParameter("应收查询", "CAReport", new String[] {
                "TotalRemain:" + 0, "pageNo:" + 1, "keyword: " }));
        reports.add(new ReportInfo("应收查询", R.drawable.logo,
                ReportYsDetailActivity.class, parameters));
    }

    private void initLayout() {
        resporterListView = (ListView) findViewById(R.id.reporter_list);
        
        ReporterListViewAdapter adapter = new ReporterListViewAdapter(this, reports);
        resporterListView.setAdapter(adapter);
        // 0 is a transparent cache hint, so the list does not fill row backgrounds with a solid
        // color while scrolling.
        resporterListView.setCacheColorHint(0);
        resporterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position matches the adapter index. For example, tapping the second row
                // (position 1) opens ReportTjDetailActivity for the entry holding five
                // salesCountReport parameters.
                Intent it = new Intent(ReportListActivity.this, reports.get(position).cls);                
                // The cast holds because each list here is an ArrayList, which is Serializable, of
                // Serializable ReportParameter objects. The cast also makes putExtra pick its
                // Serializable overload.
                it.putExtra("parameters", (Serializable) reports.get(position).parameters);
                startActivity(it);
                
            }
        });
      
    }
    
    /**
     * Row adapter over the activity's reports list; each row shows only the entry's name.
     */
    private class ReporterListViewAdapter extends BaseAdapter {
        ArrayList<ReportInfo> reports = new ArrayList<ReportInfo>();
        private Context context;
        
        public ReporterListViewAdapter(Context context,
                ArrayList<ReportInfo> reports) {
            super();
            
            this.context = context;
            // Replaces the field's initial empty list with the caller's list, so the adapter reads
            // the activity's own list rather than a copy.
            this.reports = reports;
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportInfo obj = reports.get(position);
            H h;
            
            // Inflates only when the ListView offers no recycled row. The holder is stored as the
            // view's tag, so a reused row skips findViewById.
            if (convertView == null) {
                h = new H();
                // Passing parent with false gives the row layout params from the parent without
                // attaching it, since ListView attaches rows itself.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.report_list_item, parent, false);
                h.name  = (TextView) convertView.findViewById(R.id.text_app);
                
                convertView.setTag(h);
                
            } else {
                h = (H) convertView.getTag();
            }
            
            h.name.setText(obj.name);
            
            return convertView;
        }

        class H {
            TextView name;
        }
    }
    
    /**
     * A non-static inner class, so each instance holds a reference to the enclosing activity.
     */
    public class ReportInfo {
        String name;
        int iconId;
        Class<?> cls;
        List<ReportParameter> parameters;
        
        public ReportInfo(String name, int iconId, Class<?> cls, List<ReportParameter> parameters) {
            this.name = name;
            this.iconId = iconId;
            this.cls = cls;
            this.parameters = parameters;
        }
    }
}
