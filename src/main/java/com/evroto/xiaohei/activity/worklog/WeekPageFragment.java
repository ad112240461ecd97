/*
 * Shows one week's work logs as a WeekAdapter grid (a week-plan cell plus one cell per day) above
 * a list of log JSON objects. refreshData and grid clicks start GetWorkLogAsyncTask, whose
 * messages reach myLogHandler. The handler toggles the loading and no-data views and refills the
 * shared list in place for the list adapter. The field which holds a grid position (0 = week plan,
 * n = week[n-1]). In "team" mode a selection reloads that day or the whole week from the server,
 * while in "personal" mode it only scrolls the loaded list to the first matching log. Tapping a
 * log opens WorkLogInfoActivity for a result.
 */
package com.evroto.xiaohei.activity.worklog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.fragement.BasePageFragment;
import com.evroto.xiaohei.utils.DateHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WeekPageFragment extends BasePageFragment {
    /**
     * Day strings by zero-based index; week[0] and week[6] are read as range bounds, so at least
     * seven entries are needed.
     */
    private String[] week;
    /**
     * Compared against "team" and "personal" to pick loading and selection behaviour.
     */
    private String mType = "";
    private int which;
    private boolean reloadOnResume;
    private GridView gv_week;
    private WeekAdapter weekAdapter;
    private TextView tv_warm;
    private WorkLogListAdapter adapter;
    private ArrayList<JSONObject> list;
    private ListView mListView;
    private RelativeLayout lo_loading;
    private RelativeLayout lo_no_data;


    public WeekPageFragment(String week[], String type, int index, boolean reloadOnResume) {
        this.week = week;
        this.mType = type;
        // Converts a zero-based day index into a grid position: index 2 gives which 3, the cell
        // showing week[2].
        this.which = index + 1;
        this.reloadOnResume = reloadOnResume;
    }

    @Override
    public void onResume() {
        // reloadOnResume decides whether the list reloads on every resume.
        if (reloadOnResume) {
            // refreshData does nothing until the fragment's view exists, because it checks
            // getView() first.
            refreshData();
        }
        super.onResume();
    }

    public void refreshGridView() {
        // Clears the highlight from every cell, restoring black text and the bg_02 background,
        // before setItemClicked highlights the new one.
        for (int i = 0; i < gv_week.getCount(); i++) {
            View v = gv_week.getChildAt(i);
            TextView tv_xq = (TextView) v.findViewById(R.id.tv_xq);
            tv_xq.setTextColor(v.getContext().getResources().getColor(R.color.black));
            v.setBackgroundResource(R.color.bg_02);
        }
    }

    /**
     * which is a grid position and is used directly as the child index.
     */
    public void setItemClicked(int which) {
        View v = gv_week.getChildAt(which);
        TextView tv_xq = (TextView) v.findViewById(R.id.tv_xq);
        tv_xq.setTextColor(v.getContext().getResources().getColor(R.color.fg_04));
        v.setBackgroundResource(R.color.bg_04);
    }

    @Override
    protected View initUI(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_week, null);
        gv_week = (GridView) view.findViewById(R.id.gv_week);
        // The adapter gets the initial which so the starting cell is highlighted on first draw.
        weekAdapter = new WeekAdapter(view.getContext(), week, which);
        gv_week.setAdapter(weekAdapter);
        gv_week.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                onItemClickListener(pos);
            }
        });
        lo_loading = (RelativeLayout) view.findViewById(R.id.loading);
        lo_no_data = (RelativeLayout) view.findViewById(R.id.lo_no_data);
        tv_warm = (TextView) view.findViewById(R.id.tv_warm);
        mListView = (ListView) view.findViewById(R.id.lv_my_log);
        // The same list instance is handed to WorkLogListAdapter, and the handler and filterData
        // change it in place, so click positions index the displayed entries.
        list = new ArrayList<JSONObject>();
        adapter = new WorkLogListAdapter(getActivity(), list, mType);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                JSONObject json = list.get(pos);

                String creater = "";
                try {
                    // If createBy is missing, creater stays empty and the detail screen is still
                    // opened.
                    creater = json.getString("createBy");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent it = new Intent(getActivity(), WorkLogInfoActivity.class);
                it.putExtra("workLog", json.toString());
                it.putExtra("creater", creater);
                it.putExtra("pos", pos);
                it.putExtra("returnCode", "edit");
                // Started through the activity, so the result goes to the activity's
                // onActivityResult rather than this fragment's; pos lets the caller find the
                // edited entry.
                getActivity().startActivityForResult(it, 0);
            }
        });
        return view;
    }

    /**
     * Each call starts a new task, and the argument order matches what GetWorkLogAsyncTask reads
     * from args.
     */
    private synchronized void doTask(String logType, String startDate, String endDate) {
        new GetWorkLogAsyncTask(getActivity(), myLogHandler).execute(mType, logType, startDate, endDate);
    }

    public void refreshData() {
        if (getView() != null) {
            // Team mode with which 0 loads week[0]..week[6]; with which n it loads only week[n-1],
            // e.g. which 3 sends week[2] as both begin and end. Personal mode always sends the
            // full week range and varies only logType.
            if (mType.equals("team")) {
                if (which == 0) {
                    doTask("week", week[0], week[6]);
                } else {

                    doTask("day", week[which - 1], week[which - 1]);
                }
            } else {
                if (which == 0) {
                    doTask("week", week[0], week[6]);
                } else {

                    doTask("day", week[0], week[6]);
                }
            }
        }

    }

    /**
     * 选中当前item
     *
     * @param date
     */
    public void selectFirstLogOnDate(String date) {
        // Scans in list order and selects the first entry on the same day; entries without a date
        // are skipped, and no match leaves the scroll position unchanged.
        for (int i = 0; i < list.size(); i++) {
            JSONObject obj = list.get(i);
            try {
                if (DateHelper.isSameDay(obj.getString("date"), date)) {
                    mListView.setSelection(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 选中当前item
     *
     * @param logType
     */
    private void selectFirstLogOfType(String logType) {
        // Matches the entry's "type" field exactly against logType, e.g. "week" for the week-plan
        // cell.
        for (int i = 0; i < list.size(); i++) {
            JSONObject obj = list.get(i);
            try {
                if (obj.getString("type").equals(logType)) {
                    mListView.setSelection(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 过滤获取列表中的日期数据
     *
     * @param index
     */
    public void filterData(int index) {
        // Copies the entries before clearing, because list itself is refilled with the matches;
        // index is zero-based into week, not a grid position.
        ArrayList<JSONObject> mList = new ArrayList<JSONObject>(list);
        list.clear();
        String dateString = week[index];
        for (int i = 0; i < mList.size(); i++) {
            JSONObject obj = mList.get(i);
            String logDate = "";
            try {
                logDate = obj.getString("date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Entries whose date could not be read are compared using an empty string.
            if (DateHelper.isSameDay(dateString, logDate)) {
                list.add(mList.get(i));
            }

        }
        // A new adapter is bound to the same list, so later handler refreshes still update this
        // adapter's data.
        adapter = new WorkLogListAdapter(getActivity(), list, mType);
        mListView.setAdapter(adapter);
    }

    public void onItemClickListener(int pos) {
        // Tapping the already selected cell does nothing.
        if (pos != which) {
            refreshGridView();
            setItemClicked(pos);

            if (mType.equals("personal")) {
                if (pos == 0) {
                    selectFirstLogOfType("week");
                } else {
                    // Converts the grid position to a week index: pos 1 reads week[0].
                    String date = week[pos - 1];
                    selectFirstLogOnDate(date);
                }
            } else {
                if (pos == 0) {
                    which = pos;
                    doTask("week", week[0], week[6]);
                } else {
                    which = pos;
                    doTask("day", week[pos - 1], week[pos - 1]);
                }
            }
            // Updated in every branch so the next tap on this cell is ignored and refreshData uses
            // the new selection.
            which = pos;
        }
    }

    /**
     * Returns a grid position, where 0 is the week-plan cell, not an index into week.
     */
    public int getSelectedItem() {
        return which;
    }

    /**
     * Codes follow GetWorkLogAsyncTask: 1 is sent before the request, 2 carries a String message,
     * and 3 carries the list of logs.
     */
    public Handler myLogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    lo_loading.setVisibility(View.VISIBLE);
                    lo_no_data.setVisibility(View.GONE);
                    break;
                case 2:
                    lo_loading.setVisibility(View.GONE);
                    lo_no_data.setVisibility(View.VISIBLE);
                    // Code 2 hides the list entirely, so old entries are no longer shown even
                    // though list still holds them.
                    tv_warm.setText((String) msg.obj);
                    mListView.setVisibility(View.GONE);
                    break;
                case 3:
                    mListView.setVisibility(View.VISIBLE);
                    ArrayList<JSONObject> mList = (ArrayList<JSONObject>) msg.obj;
                    // Clearing and refilling the existing list keeps the adapter's reference
                    // valid, and notifyDataSetChanged redraws it.
                    list.clear();
                    list.addAll(mList);
                    adapter.notifyDataSetChanged();
                    lo_loading.setVisibility(View.GONE);
                    lo_no_data.setVisibility(View.GONE);
                    break;
            }
        }
    };
}
