/*
 * Shows tasks held as string-keyed maps. getView inflates a row only when no view is recycled, and
 * it keeps the child lookups in a Holder stored as the view tag. It then fills the row from the
 * map's title, executor, executorName, deadline and status values, colouring two status values.
 * setData only swaps the list reference, so the caller must call notifyDataSetChanged for the list
 * to redraw.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * 任务列表ListView的适配器
 */
public class TaskListViewAdapter extends BaseAdapter {
    private List<Map<String, Object>> mData;
    /**
     * Points at the holder of whichever row was bound last and is overwritten on every getView
     * call.
     */
    private Holder mHolder;
    private LayoutInflater layoutInflater;
    private Context context;

    public TaskListViewAdapter(Context context, List<Map<String, Object>> data) {
        this.mData = data;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void setData(List<Map<String, Object>> mData) {
        this.mData = mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup arg2) {
        // A fresh view gets a new Holder saved as its tag. A recycled view reads its Holder back,
        // which skips the findViewById calls.
        if (view == null) {
            mHolder = new Holder();
            view = layoutInflater.inflate(
                    R.layout.task_list_item, null);
            // 执行人姓名
            mHolder.executorTv = (TextView) view
                    .findViewById(R.id.news_item_date);

            mHolder.iv_head = (ImageView) view
                    .findViewById(R.id.news_item_type);
            // 标题
            mHolder.titleTv = (TextView) view
                    .findViewById(R.id.news_item_title);
            // 状态
            mHolder.typeTv = (TextView) view
                    .findViewById(R.id.tip_type);
            // 未读标志
            mHolder.iv_mark_red = (ImageView) view
                    .findViewById(R.id.iv_mark_red);
            // 任务标题
            mHolder.tv_name = (TextView) view
            		.findViewById(R.id.tv_name);
            
            view.setTag(mHolder);
        } else {
            mHolder = (Holder) view.getTag();
        }
        // 截止日期
        TextView tip_time = (TextView) view.findViewById(R.id.tip_time);
        
        // Each value is cast to String, so a non-String value throws ClassCastException. A missing
        // key yields null, and status must be present because it is compared with equals below.
        String s = (String)mData.get(pos).get("id");
        String title = (String)mData.get(pos).get("title");
        String executor = (String)mData.get(pos).get("executor");
        String executorName = (String)mData.get(pos).get("executorName");
        String deadline = (String)mData.get(pos).get("deadline");
        String status = (String)mData.get(pos).get("status");
        
        UserInfo.setHead(executor, mHolder.iv_head, false);
        mHolder.tv_name.setText(title);

        mHolder.executorTv.setText(executorName);
        // A null deadline is concatenated as the text "null".
        tip_time.setText("截止日期："+deadline);

        // "延期" is rendered in red and "进行中" in green through HTML font tags. Any other status is
        // shown as plain text.
        if(status.equals("延期")){
            mHolder.typeTv.setText(Html.fromHtml("<font color=\"#ff0000\">延期</font>"));
        }else if(status.equals("进行中")){
        	mHolder.typeTv.setText(Html.fromHtml("<font color=\"#00ff00\">进行中</font>"));
        }else{
        	mHolder.typeTv.setText(status);
        }
  

        return view;
    }

    public class Holder {
        TextView executorTv;
        ImageView iv_head;
        TextView titleTv;
        TextView typeTv;
        ImageView iv_mark_red;
        TextView tv_department;
        TextView tv_name;
    }
}
