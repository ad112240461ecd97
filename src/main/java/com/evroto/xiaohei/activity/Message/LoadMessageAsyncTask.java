/*
 * Fetches chat messages for one relation from the server in the background and hands the result to
 * a Handler. doInBackground posts relationId, the last loaded id and, optionally, an allNoRead
 * flag to "receveChatMsg". It then turns each entry of the JSON "list" into a MessageBean.
 * onPostExecute reports LOAD_NOREAD_SUCCEED or LOAD_SUCCEED with the list, or LOAD_FAILED, by
 * calling handleMessage directly on the UI thread.
 */
package com.evroto.xiaohei.activity.Message;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.MessageBean;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class LoadMessageAsyncTask extends AsyncTask<String, Void, ArrayList<MessageBean>> {

    public static final int LOAD_NOREAD_SUCCEED = 101;
    public static final int LOAD_SUCCEED = 100;
    public static final int LOAD_FAILED = 110;

    private Context context;
    private Handler handler;
    /**
     * When true, the request carries the allNoRead parameter and success is reported as
     * LOAD_NOREAD_SUCCEED instead of LOAD_SUCCEED.
     */
    private boolean allNoRead = false;

    public LoadMessageAsyncTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public LoadMessageAsyncTask(Context context, Handler handler, boolean allNoRead) {
        this.context = context;
        this.handler = handler;
        this.allNoRead = allNoRead;
    }

    @Override
    protected ArrayList<MessageBean> doInBackground(String... params) {
        // Expects at least four strings: params[1] is the relation id, params[2] the last message
        // id and params[3] the type. Every bean takes its relation id and type from these, not
        // from the JSON.
        String _firstParam = params[0];
        String _relationId = params[1];
        String _moreLastId = params[2];
        String _type = params[3];
        Log.i("Tag", _moreLastId);

        // send request
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
        NameValuePair relationId = new BasicNameValuePair("relationId", _relationId);
        NameValuePair lasstId = new BasicNameValuePair("lasstId", _moreLastId);
        param.add(relationId);
        param.add(lasstId);

        // Only the presence of allNoRead is sent, and its value is empty.
        if (allNoRead)
            param.add(new BasicNameValuePair("allNoRead", ""));

        // compute the return value
        ArrayList<MessageBean> list = new ArrayList<MessageBean>();

        // An empty reply or a nonzero code yields an empty list, which still counts as success.
        // Any exception, such as a missing JSON field, yields null and LOAD_FAILED.
        try {
            String out = CustomerHttpClient.post(context, "receveChatMsg", param);
            if (out != null && out.length() > 0) {
                JSONObject jsonObject = new JSONObject(out);
                // code is read through its text form, so both a number and a string parse; for
                // example, "0" means success.
                int code = Integer.parseInt(jsonObject.get("code").toString());
                if (code == 0) {

                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // jsonObject is reused for each list entry, because the outer response is
                        // no longer needed once the list has been taken from it.
                        jsonObject = jsonArray.getJSONObject(i);

                        String send = jsonObject.getString("send");
                        String time = jsonObject.getString("time");
                        String msg = jsonObject.getString("msg");
                        String id = jsonObject.getString("id");
                        String sendName = jsonObject.getString("sendName");
                        String sMsgType = jsonObject.getString("msgType");
                        String affix = jsonObject.getString("affix");

                        MessageBean messageBean = new MessageBean(id, send, sendName, _relationId, _type, msg,
                                sMsgType, affix, time);

                        list.add(messageBean);

                    }

                }
            }
        } catch (Exception e) {
            list = null;
            e.printStackTrace();

        }

        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<MessageBean> result) {
        super.onPostExecute(result);

        Message msg = new Message();

        if (result != null) {
            if (allNoRead)
                msg.what = LOAD_NOREAD_SUCCEED;
            else
                msg.what = LOAD_SUCCEED;
            msg.obj = result;
        } else {
            msg.what = LOAD_FAILED;
            msg.obj = null;
        }
        handler.handleMessage(msg);
    }

}
