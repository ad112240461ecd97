/*
 * Shows the user's check-in history week by week and lets them check in at a chosen location. The
 * first load runs GetCheckinDataTask with today's date. Each load-more pull steps dateStr back one
 * week and runs another task, whose rows are appended to checkinData. Checking in opens
 * SelectLocationActivity, and its result feeds checkin, which posts from a worker thread.
 * Background work reports through mHandler message codes, so the views and checkinData are changed
 * on the main thread.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.location.SelectLocationActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.ui.data.CheckinListViewAdapter;
import com.evroto.xiaohei.utils.DateHelper;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ListViewUtility;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.CircleImageView;
import com.evroto.xiaohei.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 签到界面
 */
public class CheckinActivity extends Activity implements XListView.IXListViewListener {

    /**
     * Message codes for mHandler: the two send codes report the result of checkin, and the rest
     * report the state of a history load.
     */
    private static final int MSG_SEND_SUCCESS = 3;
    private static final int MSG_SEND_FAILURE = 4;

    private static final int LOAD_FINISHED = 5;
    private static final int LOAD_NULL = 6;
    private static final int LOAD_ERROR = 7;
    private static final int LOADING = 8;

    private Context mContext;

    private TextView mDayTv;
    private Button btn_checkin;
    private XListView mListView;
    private CheckinListViewAdapter mAdapter;

    private RelativeLayout lo_loading;
    private RelativeLayout lo_no_data;
    private TextView tv_warm;
    private CircleImageView iv_head;

    /**
     * Backing list shared with mAdapter; it is changed only on the main thread, and the adapter is
     * notified after each change.
     */
    private ArrayList<CheckinItem> checkinData;

    /**
     * Date of the week last requested; onLoadMore moves it back one week before each new load.
     */
    private String dateStr;
    /**
     * True until the first updateAdapter call, which scrolls to the top instead of to the given
     * position.
     */
    boolean isFirst = true;

    /**
     * Re-sorts the whole list before notifying, so a check-in inserted at index 0 or a page
     * appended at the end lands wherever ListViewUtility orders it; position only picks the row to
     * scroll to.
     */
    private void updateAdapter(int position) {
        ListViewUtility.sortListViewData(checkinData);
        mAdapter.notifyDataSetChanged();

        if (isFirst) {
            mListView.setSelection(0);
            isFirst = false;
        } else {
            mListView.setSelection(position);
            // When scrolled to the top, the first visible row gets the bg_02 background, which
            // marks a check-in just inserted at index 0.
            if (position == 0) {
                mListView.getChildAt(0).
                        setBackgroundResource(R.color.bg_02);
            }
        }
    }

    /**
     * Created on the main thread with the activity, so messages from doInBackground and the
     * checkin thread are handled where views may be touched.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEND_SUCCESS:
                    DialogUtil.cancelDialog();

                    lo_no_data.setVisibility(View.GONE);
                    // The worker thread passes the new item in msg.obj; it goes in at index 0
                    // before updateAdapter re-sorts.
                    CheckinItem item = (CheckinItem) msg.obj;
                    checkinData.add(0, item);
                    updateAdapter(0);

                    Toast.makeText(mContext, "签到成功", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SEND_FAILURE:
                    DialogUtil.cancelDialog();
                    Toast.makeText(mContext, "签到失败", Toast.LENGTH_SHORT).show();
                    break;
                case LOAD_FINISHED:
                    lo_loading.setVisibility(View.GONE);
                    lo_no_data.setVisibility(View.GONE);
                    // The new rows themselves are added in onPostExecute; this only hides the
                    // indicators and moves the selection.
                    mListView.setSelection(checkinData.size());
                    mAdapter.notifyDataSetChanged();
                    break;

                // Sent only when the week holding today comes back empty, so older empty weeks
                // don't show this panel.
                case LOAD_NULL:
                    lo_loading.setVisibility(View.GONE);
                    lo_no_data.setVisibility(View.VISIBLE);
                    tv_warm.setText("本周还没有签到哦~");
                    break;
                case LOAD_ERROR:
                    lo_loading.setVisibility(View.GONE);
                    ToastUtil.show(mContext, "刷新失败");
                    break;
                case LOADING:
                    lo_loading.setVisibility(View.VISIBLE);
                    lo_no_data.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Loads one week of check-ins for the date given as its only parameter. doInBackground parses
     * the reply and signals state, and onPostExecute merges the rows on the main thread.
     */
    class GetCheckinDataTask extends AsyncTask<String, Void, ArrayList<CheckinItem>> {
        @Override
        protected void onPostExecute(ArrayList<CheckinItem> result) {
            super.onPostExecute(result);

            // An empty week adds nothing, but stopLoad still runs to close the load-more footer.
            if (result.size() > 0) {
                checkinData.addAll(result);
                updateAdapter(checkinData.size() - 1);
            }

            stopLoad();
        }

        @Override
        protected ArrayList<CheckinItem> doInBackground(String... params) {
            String op = "listSignIn";
            ArrayList<CheckinItem> moreData = new ArrayList<CheckinActivity.CheckinItem>();
            NameValuePair currentDate = new BasicNameValuePair("date", params[0]);
            try {
                String out = CustomerHttpClient.post(mContext, op, currentDate);
                JSONObject object = new JSONObject(out);
                JSONArray jsonArray = object.getJSONArray("list");

                // A non-zero code is turned into an exception so it takes the same LOAD_ERROR path
                // as network and JSON failures.
                int code = object.getInt("code");
                if (code != 0) {
                    throw new Exception("");
                }
                // The reply nests day groups in list, each holding its check-ins in listInfo; all
                // are flattened into one list in server order.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    JSONArray listInfo = obj.getJSONArray("listInfo");
                    obj.getString("date");
                    for (int j = 0; j < listInfo.length(); j++) {
                        JSONObject mObj = listInfo.getJSONObject(j);
                        CheckinItem item = new CheckinItem();
                        item.address = mObj.getString("address");
                        item.time = mObj.getString("time");
                        item.point = mObj.getString("point");
                        item.createBy = mObj.getString("createBy");
                        moreData.add(item);
                    }
                }

                if (moreData.size() > 0) {
                    mHandler.sendEmptyMessage(LOAD_FINISHED);
                } else {
                    // An empty reply is reported only for today's date; for an older week nothing
                    // is signalled and the footer is just closed.
                    if (DateHelper.isSameDay(params[0], DateHelper.getStringDateShort())) {
                        mHandler.sendEmptyMessage(LOAD_NULL);
                    }
                }

            } catch (Exception e) {
                mHandler.sendEmptyMessage(LOAD_ERROR);
                e.printStackTrace();
            }

            // Returned after an error too, so onPostExecute always gets a list and can call
            // stopLoad.
            return moreData;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.checkin_activity);

        new TiTleBar(this, "签到记录");
        checkinData = new ArrayList<CheckinItem>();

        mContext = this;
        initView();

        mAdapter = new CheckinListViewAdapter(this, checkinData);
        mListView.setAdapter(mAdapter);

        // Only pull-up loading is used; onRefresh stays empty because pull-down refresh is off.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);

        btn_checkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap can't open another location picker; onActivityResult
                // enables it again.
                btn_checkin.setEnabled(false);
                Intent it = new Intent(CheckinActivity.this, SelectLocationActivity.class);
                it.putExtra("title", "签到");
                startActivityForResult(it, 0);
            }
        });

        dateStr = DateHelper.getStringDateShort();
        new GetCheckinDataTask().execute(dateStr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Enabled again for any result, including a cancelled picker.
        btn_checkin.setEnabled(true);

        // No extras means no location was chosen, so nothing is sent.
        if (intent != null && intent.getExtras() != null) {
            String mAddress = intent.getExtras().getString("desc");
            // getDouble gives 0.0 when the key is missing; the value is boxed to Double for
            // checkin.
            Double mLatitude = intent.getExtras().getDouble("lat");
            Double mLongitude = intent.getExtras().getDouble("lng");

            DialogUtil.showDialog(CheckinActivity.this, "正在签到,请等待...");
            checkin(mAddress, mLatitude, mLongitude);
        }
    }

    private void initView() {
        iv_head = (CircleImageView) findViewById(R.id.iv_my_head);
        // The stored user id picks the avatar; without one no avatar is loaded.
        SharedPreferences sp = Configmanage.getInstance().getSharedata(this);
        String userId = sp.getString("userid", null);

        if (userId != null) {
            System.out.println( "userId is " + userId);
            UserInfo.setHead(userId, iv_head, false);
        }
        mDayTv = (TextView) findViewById(R.id.checkin_day);
        mListView = (XListView) findViewById(R.id.checkin_lv);
        btn_checkin = (Button) findViewById(R.id.btn_checkin);
        lo_loading = (RelativeLayout) findViewById(R.id.loading);
        lo_no_data = (RelativeLayout) findViewById(R.id.lo_no_data);
        tv_warm = (TextView) lo_no_data.findViewById(R.id.tv_warm);

        String nowDate = DateHelper.getNowDate();
        mDayTv.setText("今天是 " + nowDate);
    }

    /**
     * Sends the check-in off the main thread and reports back with MSG_SEND_SUCCESS or
     * MSG_SEND_FAILURE. The caller has already shown the progress dialog, and both results cancel
     * it.
     */
    private void checkin(final String desc, final Double mLat, final Double mLng) {
        new Thread() {
            public void run() {
                super.run();
                int code;
                String timeStr = DateHelper.getNowDate();
                // Longitude comes first: lng 116.4 and lat 39.9 give the point string 116.4,39.9.
                String pointStr = String.valueOf(mLng) + "," + String.valueOf(mLat);

                NameValuePair address = new BasicNameValuePair("address", desc);
                NameValuePair point = new BasicNameValuePair("point", pointStr);
                NameValuePair time = new BasicNameValuePair("time", timeStr);

                try {
                    String out = CustomerHttpClient.post(mContext, "SignIn", address, point, time);
                    JSONObject object = new JSONObject(out);
                    // code is read as a string and parsed, so a non-numeric value also ends in the
                    // failure branch.
                    code = Integer.parseInt(object.getString("code"));

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_SEND_FAILURE);
                    return;
                }

                if (code == 0) {
                    // The local item carries only the address and time; point and createBy stay
                    // null.
                    CheckinItem item = new CheckinItem();
                    item.address = desc;
                    item.time = timeStr;
                    Message msg = new Message();
                    msg.obj = item;
                    msg.what = MSG_SEND_SUCCESS;
                    mHandler.sendMessage(msg);

                } else {
                    mHandler.sendEmptyMessage(MSG_SEND_FAILURE);
                }

            };
        }.start();
    }

    /**
     * Runs after every load, successful or not, to hide the load-more footer and stamp the refresh
     * time.
     */
    private void stopLoad() {
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtils.formatDate(new Date()));
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Each call steps dateStr back one more week, so repeated pulls walk backwards through the
        // history.
        dateStr = DateHelper.lastWeek(dateStr);
        new GetCheckinDataTask().execute(dateStr); // 加载上一周的签到记录
    }

    /**
     * Non-static, so each item holds a reference to the activity; its fields come from the
     * listSignIn JSON or, for a new check-in, from checkin.
     */
    public class CheckinItem {
        public String address;
        public String point;
        public String time;
        public String createBy;
    }

}
