package com.evroto.xiaohei.data;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpDataManager {
	/**
	 * Created on the first getInstance call and shared afterward, so a host set once applies to
	 * every later login and listTips call.
	 */
	private static HttpDataManager ldm = null;
	private String host = "";

	public static void main(String[] args) {
	}

	private HttpDataManager() {
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public static HttpDataManager getInstance() {
		if (ldm == null)
			ldm = new HttpDataManager();
		return ldm;
	}

	/*
	 * op=auth 请求参数： username 用户名, password 帐号密码, mobile 客户端手机号码
	 */
	public String login(String uname, String upwd, String mobile)
			throws ClientProtocolException, URISyntaxException, IOException {
		// Credentials go in the form body rather than the query string, so getStringData
		// URL-encodes them as UTF-8.
		String url = "http://" + host + "/moffice?op=auth";
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("username", uname));
		formparams.add(new BasicNameValuePair("password", upwd));
		formparams.add(new BasicNameValuePair("mobile", mobile));
		return getStringData(url, formparams);
	}

	/*
	 * op=listTips, sid 会话标识
	 */
	public String listTips(String sid) throws ClientProtocolException,
			URISyntaxException, IOException {
		// sid is appended without encoding, so a sid with characters illegal in a URI makes new
		// URI throw URISyntaxException. getStringData then sends a POST with no body.
		String url = "http://" + host + "/moffice?op=listTips&sid=" + sid;
		return getStringData(url);
	}

	/**
	 * 按字段ID或参数列表请求指定接口
	 * 
	 * @param target
	 *            接口名称
	 * @param sid
	 *            会话标识
	 * @param mid
	 *            字段ID
	 * @param canshu
	 *            以逗号分隔的参数名和参数值
	 * @return
	 */
	public static String getPerson(Context context, String host, String target,
			String sid, String mid, String canshu) {
		String out = "";

		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		// A non-empty mid wins and canshu is ignored. This check runs before the try, so a null
		// mid throws a NullPointerException to the caller instead of producing the error string.
		if (!mid.equals("")) {
			NameValuePair params1 = new BasicNameValuePair("mid", mid);
			formparams.add(params1);
		} else {
			// The limit of -1 keeps trailing empty fields, so "a,1,b," yields a=1 and b="". Items
			// are read in name/value pairs. An odd count such as "a,1,b" makes csvalue[i + 1]
			// throw ArrayIndexOutOfBoundsException, which is also outside the try.
			String[] csvalue = canshu.split(",", -1);
			for (int i = 0; i < csvalue.length; i = i + 2) {
				String vid = csvalue[i];
				String value = csvalue[i + 1];
				NameValuePair parv = new BasicNameValuePair(vid,
						value);
				formparams.add(parv);
			}
		}

		try {
			Log.d("获取商品信息：", "op=" + target + "&mid=" + mid);
			out = CustomerHttpClient.post(context, target, formparams);
			return out;

		} catch (Exception e) {
			// Keys are unquoted and quote escapes and wraps the message. A message of timeout
			// gives {code:-1,desc:"timeout"}, which a lenient parser such as org.json accepts.
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}

		return out;
	}

	//后台通过获取的json数据
	private static String getStringData(String url)
			throws URISyntaxException, ClientProtocolException, IOException {
		// A null list means no entity is set, so the POST is sent with an empty body.
		return getStringData(url, null);
	}

	private static String getStringData(String url, List<NameValuePair> params)
			throws URISyntaxException, ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		// Each call builds a new client and waits at most 5000 ms to connect and 5000 ms between
		// reads. A timeout surfaces as an IOException to the caller.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		HttpPost requset = new HttpPost(new URI(url));
		if (params != null)
			requset.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = client.execute(requset);
		// Only a 200 status returns the body. Any other status, or a response with no entity,
		// returns "", which callers cannot tell apart from an empty body.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null)
				return EntityUtils.toString(entity);
		}
		return "";
	}
	public static String listAddress(Context context, String host, String sid, String intranet){
		NameValuePair param2 = new BasicNameValuePair("intranet", intranet);

		String out = "";
		try {
			Log.d("当前用户具有访问权限的联系人列表：", "op=listAddress&intranet=" + intranet);
			// Only intranet is posted; host and sid are not put into this request.
			out = CustomerHttpClient.post(context, "listAddress", param2);
			return out;
		} catch (Exception e) {
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}
		return out;
	}
	/**
	 * 规划已读标识
	 *
	 * @param sid
	 * @param type
	 * @param refid
	 * @param flag
	 * @return
	 */
	public static boolean sendFlag(Context context, String host, String sid, String type, String refid,
			String flag) {
		boolean result = false;
		NameValuePair param2 = new BasicNameValuePair("type", type);
		NameValuePair param3 = new BasicNameValuePair("oid", refid);
		NameValuePair param4 = new BasicNameValuePair("flag", flag);
		// refid is sent twice, under oid and under refid.
		NameValuePair param6 = new BasicNameValuePair("refid", refid);
		try {
			CustomerHttpClient.post(context, "updateFlag", param2, param3, param4, param6);
			// true means only that post did not throw; the server's reply is discarded and not
			// checked.
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	// 发送私信
	/*
	 * op=sendMessage 请求参数说明： to 收件人, content 内容
	 */
	public static String sendMessage(Context context, String host, String sid,
			String to, String content) {
		NameValuePair param2 = new BasicNameValuePair("to", to);

		String out = "";
		try {
			NameValuePair param3 = new BasicNameValuePair("content", content);
			// The log line includes the full message text.
			Log.d("发送私信：", "op=sendMessage&to=" + to + "&content=" + content);
			out = CustomerHttpClient.post(context, "sendMessage", param2, param3);
			return out;
		} catch (Exception e) {
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}

		return out;
	}
	/**
	 * 审批流程
	 * 
	 * @param cancel
	 * @param wid
	 * @param memo
	 * @param to
	 * @param actid
	 * @return
	 */
	public static String approvalWorkflow(Context context, int cancel, String wid,
			String memo, String to, String actid) {
		// cancel becomes text by concatenation, so 1 is sent as "1".
		NameValuePair param1 = new BasicNameValuePair("cancel", "" + cancel);
		NameValuePair param2 = new BasicNameValuePair("wid", wid);
		NameValuePair param3 = new BasicNameValuePair("memo", memo);
		NameValuePair param4 = new BasicNameValuePair("to", to);
		NameValuePair param5 = new BasicNameValuePair("actid", actid);

		String out = "";
		try {
			out = CustomerHttpClient.post(context, "approvalWorkflow", param1,
					param2, param3, param4, param5);
		} catch (Exception e) {
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}
		return out;
	}

	/**
	 * 撤销流程
	 * 
	 * @param sid
	 * @param wid
	 * @return
	 */
	public static String cancelWorkflow(Context context, String host, String sid,
			String wid) {
		NameValuePair param2 = new BasicNameValuePair("wid", wid);
		String out = "";
		try {
			out = CustomerHttpClient.post(context, "cancelWorkflow", param2);
		} catch (Exception e) {
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}

		return out;
	}

	/**
	 * 获取商品信息
	 * 
	 * @param sid
	 *            会话标识
	 * @return
	 */
	public static String getGoodsInfo(Context context, String host, String sid) {
		// The table name is fixed, so this always requests the tblGoods sync.
		NameValuePair param2 = new BasicNameValuePair("tableName", "tblGoods");
		String out = "";
		Log.d("HttpDataManager", "获取商品信息：op=syncInfo&tableName=tblGoods");
		try {
			out = CustomerHttpClient.post(context, "syncInfo", param2);
			return out;
		} catch (Exception e) {
			e.printStackTrace();
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}
		return out;
	}

	/**
	 * 提交商品
	 * 
	 * @param sid
	 * @param json
	 * @return
	 */
	public static String submitGoods(Context context, String host, String sid,
			String json) {
		NameValuePair param2 = new BasicNameValuePair("json", json);

		String out = "";

		try {
			// The entire json payload is logged before posting.
			Log.d("提交商品", "op=saveValue&json=" + json);
			out = CustomerHttpClient.post(context, "saveValue", param2);
			return out;
		} catch (Exception e) {
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}

		return out;
	}
	/**
	 * 查询联系人列表
	 *
	 * @param sid
	 * @return
	 */
	public static String listAllUsers(Context context, String host, String sid) {
		String out = "";
		try {
			Log.d("当前用户具有访问权限的联系人列表：", "op=listAllUsers");
			// No parameters are sent beyond the operation name.
			out = CustomerHttpClient.post(context, "listAllUsers");
			return out;
		} catch (Exception e) {
			out = "{code:-1,desc:" + JSONObject.quote(e.getMessage()) + "}";
		}
		return out;
	}
}
