/*
 * Shows a pull-to-refresh list of notification tips filtered by a status and a type, and opens the
 * matching detail screen when a tip is tapped. Refresh and load-more both go through Load, which
 * rebuilds the shared keylist of filters. Load then starts GetNewsTask to replace the list, or
 * GetMoreNewsTask to append a page after the last item's id. Both tasks' onPostExecute, the
 * Handler and the static notify entry point change mNewList, the adapter's backing list, and then
 * refresh the adapter. The static self reference lets notify reach the live screen; onDestroy
 * clears it.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evroto.xiaohei.activity.knowledge.KnowLedgeDetailActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowContentActivity;
import com.evroto.xiaohei.activity.worklog.WorkLogInfoActivity;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.client.ClientListActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.ui.data.JsonDataFactory;
import com.evroto.xiaohei.ui.data.NewsListViewAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.view.AlertDialogEx;
import com.evroto.xiaohei.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsListActivity extends Activity implements XListView.IXListViewListener
{

    private XListView mListview;
    private NewsListViewAdapter mAdapter;
    private List<Map<String, Object>> mNewList = null;
    private LinearLayout mLoading;
    /**
     * Filters sent with every tips request; each Load call clears and refills it, and
     * GetMoreNewsTask copies it before adding its paging key.
     */
    private List<NameValuePair> keylist = new ArrayList<NameValuePair>();
    /**
     * Set at the end of onCreate and cleared in onDestroy; notify returns false while it is null.
     */
    private static TipsListActivity self = null;
    private SharedPreferences sharedata;
    private String mStatus = "";
    private String mType = "";

    /**
     * Expects msg.obj to be a tip map; it is inserted at the top only when its type entry equals
     * mStatus or is empty.
     */
    public Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Map<String, Object> map = (Map<String, Object>) msg.obj;

            if (map.get("type").equals(mStatus) || map.get("type").equals(""))
            {
                mNewList.add(0, map);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tipslist);
        // The same list object is handed to the adapter, and every later update clears, adds to or
        // inserts into it rather than reassigning it, followed by notifyDataSetChanged.
        mNewList = new ArrayList<Map<String, Object>>();
        mAdapter = new NewsListViewAdapter(getApplicationContext(), mNewList);
        sharedata = Configmanage.getInstance().getSharedata(this);

        mListview = (XListView) findViewById(R.id.news_listview);
        // Enables the footer pull that calls onLoadMore.
        mListview.setPullLoadEnable(true);
        mListview.setAdapter(mAdapter);
        mListview.setXListViewListener(this);
        mLoading = (LinearLayout) findViewById(R.id.news_loading);

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0,
                                    View arg1,
                                    int pos,
                                    long arg3)
            {
                openTip(pos);
            }
        });

        // A stored value of "noread" or "read" becomes the status filter; any other value,
        // including the empty default, is taken as the type filter.
        String flag = sharedata.getString("tips_cur", "");
        if (flag.equals("noread") || flag.equals("read"))
        {
            mType = "";
            mStatus = flag;
        }
        else
        {
            mType = flag;
            mStatus = "";
        }

        Intent intent = getIntent();
        // The intent's task extra sets the type filter, and the status filter becomes empty, which
        // notify treats as matching any status.
        mType = intent.getStringExtra("task");
        mStatus = "";

        // The title comes from the name extra, and the default left button finishes this screen.
        new TiTleBar(TipsListActivity.this, intent.getStringExtra("name"));
        Load("");
        self = this;
    }

    private void openTip(int pos)
    {
        // The clicked position counts one row ahead of the data, so pos 1 maps to mNewList index
        // 0.
        HashMap<String, Object> map = (HashMap<String, Object>) mNewList
                .get(pos - 1);
        final String type = map.get("type") + "";

        // 已读标志
        final String id = map.get("id") + "";
        String flagnum = map.get("flagnum") + "";
        // An unread tip is marked read on the server in the background and set to "1" locally at
        // once. A broadcast and a count decrement in MainActivity follow without waiting for the
        // server. A flagnum stored as the integer 0 by notify still reads "0" here after string
        // concatenation.
        if (flagnum.equals("0"))
        {
            new AsyncTask<String, String, Void>()
            {
                @Override
                protected Void doInBackground(String... params)
                {
                    JsonDataFactory.getInstance().updateFlag(TipsListActivity.this,
                            params[0], "", params[1], "1");
                    return null;
                }

            }.execute(type, id);
            map.put("flagnum", "1");

            mAdapter.notifyDataSetChanged();
            Intent it = new Intent("com.evroto.erp.activity.ACTION_CLICKUPDATE_DATE");
            sendBroadcast(it);
            MainActivity.setCount(0, -1);
        }

        // Routing takes the first test that matches, so a type containing "mail" is handled before
        // any later substring test; a type matching none shows a dialog.
        if (type.contains("mail"))
        {
            Intent intent = new Intent(TipsListActivity.this, MyEmailActivity.class);
            intent.putExtra("refid", map.get("refid") + "");
            startActivity(intent);
        }
        else if (type.equals("approval") || type.equals("notApprove"))
        {// 审批详情
            Intent intent = new Intent(TipsListActivity.this,
                    WorkflowContentActivity.class);
            intent.putExtra("refid", map.get("refid") + "");
            intent.putExtra("creatorId", map.get("userId") + "");
            startActivity(intent);
        }
        else if (type.equals("clientShare") || "CRMClientInfo".equals(type)
                || type.equals("CRMSaleFollowUpLog") || type.equals("CRMClientInfoDiscuss"))
        {// 客户共享，新建客户，跟进记录,讨论
            if ("CRMClientInfo".equals(type))
            {
                Intent intent = new Intent(TipsListActivity.this,
                        ClientListActivity.class);
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(TipsListActivity.this,
                        ClientDetailActivity.class);
                intent.putExtra("clientId", map.get("refid") + "");
                intent.putExtra("moduleID", "");
                startActivity(intent);
            }

        }
        else if (type.equals("OAWorkLogFollowBy")
                || type.equals("OAWorkLogDiscuss")
                || type.equals("OAWorkLogShareBy"))
        {// 工作日志跟进，工作日志讨论，工作日志共享
            Intent intent = new Intent(TipsListActivity.this,
                    WorkLogInfoActivity.class);
            intent.putExtra("logid", map.get("refid") + "");
            startActivity(intent);
        }
        else if (type.contains("OATask") || type.contains("OATaskLog") || type.contains("OATaskPoint"))
        {
            Intent intent = new Intent(TipsListActivity.this,
                    MissionDetailActivity.class);// 任务提醒，任务变更，任务讨论
            intent.putExtra("id", map.get("refid") + "");
            intent.putExtra("isMyItems", false);
            startActivity(intent);
        }
        else if (type.contains("meeting"))
        {
            Intent intent = new Intent(TipsListActivity.this,
                    MeetingActivity.class);
            intent.putExtra("refid", map.get("refid") + "");
            startActivity(intent);

        }
        else if (type.contains("advice"))
        {
            String content = map.get("content").toString();

            Intent intent = new Intent(TipsListActivity.this, AdviceActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("id", map.get("refid").toString());
            intent.putExtra("content", content);
            intent.putExtra("time", map.get("createTime").toString());
            startActivity(intent);
        }
        else if (type.contains("knowledge"))
        {
            Intent intent = new Intent(TipsListActivity.this, KnowLedgeDetailActivity.class);
            intent.putExtra("fileid", map.get("refid").toString());
            startActivity(intent);
        }
        else
        {
            AlertDialogEx.Builder alert = new AlertDialogEx.Builder(this);
            alert
                    .setMessage("详情请到PC端查看~")
                    .setPositiveButton("我知道了~", null, true)
                    .show();
        }
    }

    /**
     * Passing "more" appends a page via GetMoreNewsTask; any other value replaces the list via
     * GetNewsTask.
     */
    private void Load(String load)
    {

        keylist.clear();
        NameValuePair param1 = new BasicNameValuePair("status", mStatus);
        NameValuePair param2 = new BasicNameValuePair("type", mType);
        keylist.add(param1);
        keylist.add(param2);

        if (load.equals("more"))
        {
            new GetMoreNewsTask().execute("");
        }
        else
        {
            new GetNewsTask().execute("");
        }
    }

    /**
     * Runs after either task finishes. It ends both the refresh and load-more states, stamps the
     * refresh time and hides the first-load indicator.
     */
    private void onLoad()
    {
        mListview.stopRefresh();

        mListview.stopLoadMore();
        mListview.setRefreshTime(DateUtils.formatDate(new Date()));

        mLoading.setVisibility(View.GONE);

    }

    // 刷新
    @Override
    public void onRefresh()
    {
        Load("");

    }

    // 加载更多
    @Override
    public void onLoadMore()
    {
        Load("more");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        self = null;
    }

    /**
     * Handles a pushed JSON payload with id and op, plus noteType, userId, refid, time and title
     * when op is "add". It returns true once parsed, even when op is something else or the filters
     * reject the tip. It returns false when the screen is gone or a needed field is missing.
     */
    public static boolean notify(String data)
    {
        if (self != null)
        {
            Log.i("notify", "TipsListActivity handle~");
            try
            {
                JSONObject json = new JSONObject(data);
                String id = json.getString("id");
                String op = json.getString("op");
                if ("add".equals(op))
                {
                    String type = json.getString("noteType");
                    // The tip is added only when the status filter is empty or "noread" and the
                    // type filter is empty or equal to noteType. For example, with mStatus "" and
                    // mType "meeting", a "meeting" tip goes to the top as unread (flagnum 0).
                    if (("noread".equals(self.mStatus) || "".equals(self.mStatus)) && (type.equals(self.mType) || "".equals(self.mType)))
                    {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", id);
                        map.put("userId", json.getString("userId"));
                        map.put("type", json.getString("noteType"));
                        map.put("refid", json.getString("refid"));
                        map.put("flagnum", 0);
                        map.put("createTime", DateUtils.formatDate(json.getString("time"), "yyyy-MM-dd HH:mm:ss"));
                        map.put("content", json.getString("title"));

                        self.mNewList.add(0, map);
                        self.mAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Log.e("notify", "TipsListActivity err!");
            }
        }
        return false;
    }

    private class GetNewsTask extends AsyncTask<String, Void, List<Map<String, Object>>>
    {

        @Override
        protected void onPreExecute()
        {
            // Shows the load-more footer again, which GetMoreNewsTask hides after an empty page.
            mListview.showFooter();
            MainActivity.resetCount();
        }

        @Override
        protected List<Map<String, Object>> doInBackground(String... args)
        {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            try
            {
                // A JSONException leaves the empty list in place, and onPostExecute then clears
                // the shown tips; only a null result from getTipsList keeps the old ones.
                list = JsonDataFactory.getInstance().getTipsList(TipsListActivity.this, keylist);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> list)
        {
            if (list != null)
            {
                mNewList.clear();
                mNewList.addAll(list);
                mAdapter.notifyDataSetChanged();
                // The broadcast is sent only after the list has been replaced.
                Intent it = new Intent("com.evroto.erp.activity.ACTION_UPDATE_DATE");
                sendBroadcast(it);
            }
            onLoad();
        }

    }

    private class GetMoreNewsTask extends AsyncTask<String, Void, List<Map<String, Object>>>
    {

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected List<Map<String, Object>> doInBackground(String... args)
        {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            List<NameValuePair> newkeylist = new ArrayList<NameValuePair>();
            newkeylist.addAll(keylist);
            // The id of the current last tip becomes lastmid, the paging cursor. With an empty
            // list no cursor is added, so the request carries the same filters as a refresh.
            if (mNewList != null && mNewList.size() != 0)
            {
                Map<String, Object> m = mNewList.get(mNewList.size() - 1);
                String lastmid = m.get("id") + "";

                NameValuePair param = new BasicNameValuePair("lastmid", lastmid);
                newkeylist.add(param);

            }
            try
            {
                List<Map<String, Object>> morelist = JsonDataFactory.getInstance().getTipsList(TipsListActivity.this, newkeylist);
                if (morelist.size() != 0)
                {
                    list.addAll(morelist);
                }
            }
            catch (JSONException e)
            {

            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> list)
        {
            // An empty page hides the footer, so no further load is offered until the next refresh
            // shows it again.
            if (list.size() == 0)
            {
                mListview.hideFooter();
            }
            else
            {
                mNewList.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
            onLoad();

        }

    }
}
