/*
 * Turns server replies fetched with CustomerHttpClient.post into lists and maps that list screens
 * can bind, and also sends a few one-way requests such as flag updates and mail actions. Each
 * public method first reads "userid" and "host" from the preferences that Configmanage returns and
 * stores them in this singleton's fields. The three list methods skip the request when no user id
 * is stored. getData, getData2, xintiao, getmsg and updateFlag also need a host. Replies are
 * parsed with org.json, and values are copied into HashMaps under their JSON names, with some
 * replaced by drawable ids, display text or formatted dates. Most request failures are caught and
 * give an empty list, an empty map or null, but malformed JSON in several list methods still
 * reaches the caller as JSONException.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.JSONUtil;
import com.evroto.xiaohei.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Its only state is the two fields below, which every public method
 * overwrites, so they hold whatever the latest call read.
 */
public class JsonDataFactory {


    /**
     * Refreshed from preferences at the start of every public method; getData2 sends userid as the
     * sid parameter, while host is only tested against null.
     */
    private String userid;
    private String host;

    /**
     * Set by the first getInstance call and shared by every caller after that.
     */
    private static JsonDataFactory jdf = null;

    private JsonDataFactory() {

    }

    public static JsonDataFactory getInstance() {
        if (jdf == null)
            jdf = new JsonDataFactory();
        return jdf;
    }


    /**
     * 获取TipsList
     *
     * @param formparams 请求参数
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getTipsList(Context context, List<NameValuePair> formparams) throws JSONException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        // With no stored user id the method sends nothing and returns the empty list; host is read
        // here but not checked.
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        if (userid != null) {
            // Starts empty so that a failed post, whose exception is caught and dropped, leaves
            // length zero and returns the empty list.
            String result = "";
            try {

                result = CustomerHttpClient.post(context, "listTips", formparams);
            } catch (RuntimeException e) {
            } catch (Exception e) {
            }

            if (result.length() > 0) {
                // The listTips reply must be a bare JSON array; anything else throws JSONException
                // to the caller.
                JSONArray jas = new JSONArray(result);//返回数据到Json对象；
                Map<String, Object> retval = new HashMap<String, Object>();
                for (int i = 0; i < jas.length(); i++) {
                    JSONObject rst = jas.getJSONObject(i);
                    String id, userId, type, createTime, content;
                    // id, userId, flag, createTime and content are required. If one is missing,
                    // JSONException propagates and the items already built are discarded along
                    // with the list.
                    id = rst.getString("id");
                    userId = rst.getString("userId");

                    // Optional fields get defaults: type becomes "none" and refid becomes "" when
                    // the server leaves them out.
                    if (rst.has("type")) {
                        type = rst.getString("type");
                    } else {
                        type = "none";
                    }
                    String refid = "";
                    if (rst.has("refid")) {
                        refid = rst.getString("refid");
                    }
                    int flag = rst.getInt("flag");
                    createTime = rst.getString("createTime");
                    content = rst.getString("content");
                    content = StringUtils.stringFilter(StringUtils.ToDBC(content));
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", id);
                    map.put("userId", userId);
                    map.put("type", type);
                    map.put("refid", refid);
                    // flagnum keeps the raw number and flag holds a drawable: 1 gives read, 0
                    // gives unread, and any other number leaves flag unset.
                    map.put("flagnum", flag);
                    if (flag == 1) {
                        map.put("flag", R.drawable.read);
                    } else if (flag == 0) {
                        map.put("flag", R.drawable.unread);
                    }
                    // createTime is reformatted through DateUtils.formatDate; the task list below
                    // keeps its deadline text unchanged.
                    map.put("createTime", DateUtils.formatDate(createTime, "yyyy-MM-dd HH:mm:ss"));
                    map.put("content", content);
                    // Because i always equals the list's current size, add(i, map) just appends.
                    out.add(i, map);
                }
            }
        }
        return out;
    }


    /**
     * 获取所有任务 listMyTask
     *
     * @param formparams 请求参数
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getTasksList(Context context, List<NameValuePair> formparams) throws JSONException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        if (userid != null) {
            String result = "";
            try {

                result = CustomerHttpClient.post(context, "listMyTask", formparams);

            } catch (RuntimeException e) {
            } catch (Exception e) {
            }

            // An empty result means the post failed, and the method returns the empty list.
            if (result.length() > 0) {

                // The reply must be a JSON object. Without a "list" key the method returns null
                // instead of an empty list, so callers must tell null (server failure) from empty
                // (no tasks).
                JSONObject jo = new JSONObject(result);
                //如果返回的json值中包含list，则表示读取成功
                if (!jo.has("list")) {
                    //读取失败
                    out = null;
                } else {
                    JSONArray lt = JSONUtil.getJSONOarray(jo, "list");
                    Map<String, Object> retval = new HashMap<String, Object>();
                    for (int i = 0; i < lt.length(); i++) {
                        JSONObject rst = lt.getJSONObject(i);
                        String id, title, executor, executorName, deadline, status;
                        // All six fields are required; a missing one throws JSONException out of
                        // the method.
                        id = rst.getString("id");
                        title = rst.getString("title");
                        executor = rst.getString("executor");
                        executorName = rst.getString("executorName");
                        deadline = rst.getString("deadline");
                        status = rst.getString("status");

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("id", id);
                        map.put("title", title);
                        map.put("executor", executor);
                        map.put("executorName", executorName);
                        map.put("deadline", deadline);

                        // Status codes become display text: "1" is in progress, "2" is completed
                        // and "-1" is postponed. Any other code leaves the status key absent from
                        // the map.
                        if (status.equals("1")) {
                            map.put("status", "进行中");
                        } else if (status.equals("2")) {
                            map.put("status", "已完成");
                        } else if (status.equals("-1")) {
                            map.put("status", "延期");
                        }

                        out.add(i, map);
                    }
                }
            }
        }
        return out;
    }


    /**
     * 获取Calendar
     *
     * @param formparams 请求参数
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getCalendarList(Context context, List<NameValuePair> formparams) throws JSONException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        if (userid != null) {
            String result = "";
            try {

                // Failures of the mycalendar post are logged and leave result empty, which yields
                // the empty list.
                result = CustomerHttpClient.post(context, "mycalendar", formparams);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result.length() > 0) {

                // Follows the same rule as the task list: a reply object without "list" makes the
                // method return null.
                JSONObject jo = new JSONObject(result);
                //如果返回的json值中包含list，则表示读取成功
                if (!jo.has("list")) {
                    //读取失败
                    out = null;
                } else {


                    JSONArray lt = JSONUtil.getJSONOarray(jo, "list");
                    Map<String, Object> retval = new HashMap<String, Object>();
                    for (int i = 0; i < lt.length(); i++) {
                        JSONObject rst = lt.getJSONObject(i);
                        String title, content, startTime, endTime, type, relationId;
                        // Each item needs all six fields, which are copied unchanged as strings.
                        title = rst.getString("title");
                        content = rst.getString("content");
                        startTime = rst.getString("startTime");
                        endTime = rst.getString("endTime");
                        type = rst.getString("type");
                        relationId = rst.getString("relationId");

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("title", title);
                        map.put("content", content);
                        map.put("startTime", startTime);
                        map.put("endTime", endTime);
                        map.put("type", type);
                        map.put("relationId", relationId);

                        out.add(i, map);
                    }
                }
            }
        }
        return out;
    }


    /**
     * 获取数据
     *
     * @param formparams 请求参数
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getData(Context context, String op, List<NameValuePair> formparams) throws JSONException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        // Both host and user id must be stored; otherwise the empty list comes back without a
        // request.
        if (host == null || userid == null) {
        } else {
            // Every failure lands in the one catch below: the post, the array parse, a missing key
            // or a failed Boolean cast. The method then returns the maps finished so far, without
            // the item that failed. For example, if the third item breaks, a list of two is
            // returned.
            try {

                String result = CustomerHttpClient.post(context, op, formparams);
                // The reply for op must be a JSON array whose elements are all objects.
                JSONArray jas = new JSONArray(result);//返回数据到Json对象；
                Map<String, Object> retval = new HashMap<String, Object>();
                for (int i = 0; i < jas.length(); i++) {
                    JSONObject rst = jas.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Keys are copied generically, and only the few named below are rewritten.
                    Iterator<?> it = rst.keys();
                    //遍历JSONObject
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        Object value = rst.get(key);
                        // "unread" and "attach" must be JSON booleans; any other type makes the
                        // cast throw and ends the loop. A true "unread" stores R.drawable.unread, a
                        // false one R.drawable.read.
                        if (key.equals("unread")) {
                            if ((Boolean) value) {
                                map.put(key, R.drawable.unread);
                            } else {
                                map.put(key, R.drawable.read);
                            }

                        } else if (key.equals("attach")) {
                            if ((Boolean) value) {
                                map.put(key, R.drawable.attach);
                            } else {
                                map.put(key, R.drawable.read);

                            }
                        } else if (key.equals("receivedTime")) {
                            // value + "" turns a numeric or string time into text before
                            // DateUtils.formatDate reformats it.
                            if (value != null)
                                map.put("receivedTime", DateUtils.formatDate(value + "", "yyyy-MM-dd HH:mm:ss"));
                        } else if (key.equals("icon")) {
                            // icon 由 target 决定，忽略返回的值
                        } else if (key.equals("target")) {
                            // Both known targets map to the same ic_account icon, and other
                            // targets leave no icon key. The target value itself is stored as
                            // well.
                            if (value.equals("doQueryview"))
                            {
                                map.put("icon", R.drawable.ic_account);
                            } else if (value.equals("doQueryKnowledge"))
                            {
                                map.put("icon", R.drawable.ic_account);
                            }
                            map.put(key, value);
                        } else {
                            map.put(key, value);
                        }

                    }
                    out.add(i, map);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * 获取数据
     *
     * @param formparams 请求参数
     * @return Map<String, Object>
     */
    public Map<String, Object> getData2(Context context, String op, List<NameValuePair> formparams) throws JSONException {
        Map<String, Object> out = new HashMap<String, Object>();
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        // Without a host or user id the empty map is returned and nothing is sent.
        if (host == null || userid == null) {

        } else {
            try {

                // sid is added to the caller's own list, so that list must support add, and
                // reusing one list gains another sid entry on each call.
                NameValuePair param = new BasicNameValuePair("sid", this.userid);
                formparams.add(param);

                String result = CustomerHttpClient.post(context, op, formparams);
                // The reply must be a JSON object; nested arrays in it become lists of maps.
                JSONObject jo = new JSONObject(result);
                out = getMapFormJSONObject(jo);
            } catch (RuntimeException e) {
                // Any runtime failure ends here and the method returns the empty map.
                if (e != null) {
                    String s = "" + e.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Copies each key of jo into a map. Each JSONArray value becomes a list of maps through
     * getListFormJSONArray, and other values, nested JSONObjects included, are kept as they are.
     * Arrays are detected by their class name ending in "JSONArray". Example:
     * {"a":1,"b":[{"c":2}]} gives {a=1, b=[{c=2}]}.
     */
    private Map<String, Object> getMapFormJSONObject(JSONObject jo) throws JSONException {

        Map<String, Object> out = new HashMap<String, Object>();

        Iterator<?> it = jo.keys();
        //遍历JSONObject
        while (it.hasNext()) {
            String key = it.next().toString();
            String className = jo.get(key).getClass().toString();
            if (className.endsWith("JSONArray")) {
                JSONArray ja2 = jo.getJSONArray(key);
                List<Map<String, Object>> list2 = getListFormJSONArray(ja2);
                out.put(key, list2);
            } else {
                Object value = jo.get(key);
                out.put(key, value);
            }
        }
        return out;
    }

    /**
     * Converts an array whose elements must all be JSON objects into a list of maps, recursing
     * into array-valued fields so arrays nested at any depth also become lists. A non-object
     * element throws JSONException, and an empty array gives an empty list.
     */
    private List<Map<String, Object>> getListFormJSONArray(JSONArray jas) throws JSONException {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (int j = 0; j < jas.length(); j++) {
            JSONObject item = jas.getJSONObject(j);

            Map<String, Object> out3 = new HashMap<String, Object>();

            Iterator<?> it2 = item.keys();
            //遍历JSONObject
            while (it2.hasNext()) {
                String key2 = it2.next().toString();
                String className = item.get(key2).getClass().toString();
                if (className.endsWith("JSONArray")) {
                    JSONArray ja2 = item.getJSONArray(key2);
                    List<Map<String, Object>> list2 = getListFormJSONArray(ja2);
                    out3.put(key2, list2);
                } else {
                    Object value2 = item.get(key2);
                    out3.put(key2, value2);
                }

            }
            out.add(out3);
        }

        return out;

    }

    /**
     * 心跳包
     *
     * @return JSONObject
     */
    public JSONObject xintiao(Context context) {
        // Stays null when host or user id is missing or the online call or its parse fails, so
        // null means there is no usable reply.
        JSONObject jo = null;
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        if (host == null || userid == null) {

        } else {
            try {
                // The online request goes out with only the op name and no extra parameters.
                String result = CustomerHttpClient.post(context, "online");
                jo = new JSONObject(result);

            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jo;
    }


    /**
     * 获取客户系统系统消息
     *
     * @return JSONObject
     */
    public JSONObject getmsg(Context context) {
        // Returns null under the same conditions as xintiao, here for the getMessage request.
        JSONObject jo = null;
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        if (host == null || userid == null) {

        } else {
            try {
                String result = CustomerHttpClient.post(context, "getMessage");
                jo = new JSONObject(result);

            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    /**
     * 更新Tips或者消息的标记
     *
     * @param type,refid,tipsid,flag 请求参数
     */
    public void updateFlag(Context context, String type, String refid, String tipsid, String flag) {
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);
        if (host == null || userid == null) {
        } else {
            try {
                // The log line shows the values as sent, with refid appearing under both oid and
                // refid.
                Log.d("标记：", "op=updateFlag&sid=" + userid + "&type=" + type + "&oid=" + refid + "&refid=" + refid + "&flag=" + flag);
                NameValuePair param2 = new BasicNameValuePair("type", type);
                // refid is sent twice, as oid and as refid.
                NameValuePair param3 = new BasicNameValuePair("oid", refid);

                NameValuePair param4 = new BasicNameValuePair("flag", flag);
                NameValuePair param6 = new BasicNameValuePair("refid", refid);
                // With a tipsid, five parameters go out. Without one, only type, oid and flag are
                // sent, so refid itself is left off. The reply and any failure are ignored.
                if (tipsid != null) {
                    NameValuePair param5 = new BasicNameValuePair("tipsid", tipsid);
                    String out = CustomerHttpClient.post(context, "updateFlag", param2, param3, param4, param5, param6);
                } else {
                    String out = CustomerHttpClient.post(context, "updateFlag", param2, param3, param4);
                }


            } catch (RuntimeException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取邮件内容
     *
     * @param mid　邮件id
     * @return JSONObject
     */
    public JSONObject getMailContent(Context context, String mid) throws Exception {
        JSONObject jo = null;
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        // No stored-value check here: the request is sent even when host or user id is missing.
        host = sharedata.getString("host", null);

        NameValuePair param2 = new BasicNameValuePair("mid", mid);

        String result = "";
        // A RuntimeException propagates unchanged. For a checked failure, the method parses result
        // again for code and desc and throws an Exception carrying desc. It returns null when that
        // parse fails, for example while result is still empty.
        try {
            result = CustomerHttpClient.post(context, "getMail", param2);

            jo = new JSONObject(result);

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            try {
                JSONObject json = new JSONObject(result);
                String code = json.getString("code");
                String desc = json.getString("desc");
                Log.d("OUT:", code);
                throw new Exception(desc);
            } catch (JSONException e1) {
            }

        }
        return jo;
    }


    /**
     * 触发指定邮箱接收邮件
     *
     * @param bid 邮箱名
     */
    public void receiveMail(Context context, String bid) {
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        // The preference reads only refresh the fields, and the request goes out whatever they
        // hold.
        host = sharedata.getString("host", null);

        NameValuePair param2 = new BasicNameValuePair("bid", bid);
        Log.d("触发指定邮箱接收邮件", "op=receiveMail&sid=" + userid + "&bid=" + bid);
        try {
            // Fire and forget: the reply text and any failure are dropped.
            String out = CustomerHttpClient.post(context, "receiveMail", param2);
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
    }

    /**
     * 发送邮件
     *
     * @param content content
     * @param to      to
     * @param subject subject
     * @param from    from
     */
    public String sendMail(Context context, String content, String to, String subject, String from) {
        // Holds the raw reply text, or "" when the post fails.
        String out = "";
        SharedPreferences sharedata = Configmanage.getInstance().getSharedata(context);
        userid = sharedata.getString("userid", null);
        host = sharedata.getString("host", null);

        NameValuePair param2 = new BasicNameValuePair("content", content);
        NameValuePair param3 = new BasicNameValuePair("to", to);
        NameValuePair param4 = new BasicNameValuePair("subject", subject);
        NameValuePair param5 = new BasicNameValuePair("from", from);
        Log.d("发送邮件", "op=sendMail&sid=" + userid + "&content=" + content + "&to=" + to + "&subject=" + subject + "&from=" + from);
        try {
            // Four parameters are sent, and the caller gets the reply unparsed.
            out = CustomerHttpClient.post(context, "sendMail", param2, param3, param4, param5);

        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
