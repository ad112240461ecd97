/*
 * Sends the app's requests to its server as form-encoded POSTs over a shared Apache HttpClient
 * that is built on first use. Static helpers for login, SMS codes, registration, password reset,
 * logout, heartbeat and contact sync are built on top of it. Host, user id, device id and tenant
 * id live in the SharedPreferences returned by Configmanage. Init writes them, and post reads them
 * back into static fields before each request, so Init must run first, either directly or through
 * login. post adds the sid, dt and op fields and returns the body text or throws. Each successful
 * post moves dtLast forward, which limits how often heartbeat fires.
 */
package com.evroto.xiaohei.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.utils.BitmapManager;
import com.evroto.xiaohei.utils.MD5;
import com.evroto.xiaohei.utils.ToPinYin;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerHttpClient {

	/**
	 * Time of the last successful post or post1. heartbeat compares the current time against it.
	 * It starts at class-load time, so the first heartbeat can only fire a minute after that.
	 */
	public static Date dtLast = new Date();
	private static HttpClient httpClient = null;
	/**
	 * getHttpClient and getHttpClient2 share this field. Whichever runs first fixes its
	 * configuration, and the other then returns that same instance. hasInit also tests it.
	 */
	private static DefaultHttpClient customerHttpClient = null;
	/**
	 * This value and the three constants after it are read only in getHttpClient3, where this one
	 * sets the per-route connection limit.
	 */
	private static final int DEFAULT_HOST_CONNECTIONS = 60 * 1000;
	private static final int DEFAULT_MAX_CONNECTIONS = 5;
	private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 40 * 1024;
	private static String transferHost = null;
	
	/**
	 * The static fields below are overwritten from preferences by every post. Any values set here
	 * last only until the next request.
	 */
	private static String mHost;	// 服务器接口连接地址
	public static String mUserId;	// 登录帐号
	public static String mMobileId;
	public static String mServerKey = null;
	private static Context mContext;	// 内容参数
	
	/**
	 * Stores the values in the static fields and also saves them to preferences. commit writes
	 * synchronously, so a post made right afterwards reads the new host and user id. A null
	 * argument clears that key, because SharedPreferences treats putString with null as a removal.
	 */
	public static void Init(Context con, String host, String userId,
			String mobileId,String tenantId) {
		SharedPreferences sd = Configmanage.getInstance().getSharedata(con);
		mContext = con;
		mHost = host;
		mUserId = userId;
		mMobileId = mobileId;

		SharedPreferences.Editor e = sd.edit();
		e.putString("host", host);
		e.putString("userid", userId);
		e.putString("deviceId", mobileId);
		e.putString("tenantId", tenantId);
		e.commit();
		
		Log.d("CustomerHttpClient", "初始化网络访问层，host=" + host + "，userId=" + userId
				+ "，mobileId=" + mobileId);
	}

	/**
	 * Builds the shared client so that every request goes through the fixed proxy HttpHost, with
	 * basic credentials registered for that proxy's AuthScope. It only does this if getHttpClient
	 * has not already filled the field.
	 */
	public synchronized static DefaultHttpClient getHttpClient2() {
		if (customerHttpClient == null) {

			// 如果需要代理，则设定host和port等
			CredentialsProvider credProvider = new BasicCredentialsProvider();

			credProvider.setCredentials(new AuthScope("10.191.131.3", 3128),
					new UsernamePasswordCredentials("PROXY_USER", "PROXY_PASSWORD"));
			customerHttpClient = new DefaultHttpClient();
			customerHttpClient.setCredentialsProvider(credProvider);
			HttpHost proxy = new HttpHost("10.191.131.3", 3128); // 代理服务器的host和port
			// 让customerHttpClient执行的所有命令都通过proxy来完成

			customerHttpClient.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return customerHttpClient;
	}

	/**
	 * Used by post, post1 and postUrl. HTTP/1.1, UTF-8, Expect-Continue and a fixed user agent
	 * apply to every request.
	 */
	public synchronized static HttpClient getHttpClient() {
		if (customerHttpClient == null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);

			HttpProtocolParams.setUseExpectContinue(httpParameters, true);

			HttpProtocolParams
					.setUserAgent(
							httpParameters,
							"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

			// Sets three 60 s timeouts: waiting for a pooled connection, connecting, and waiting
			// for socket reads.
			ConnManagerParams.setTimeout(httpParameters, 60000);
			// Set the timeout in milliseconds until a connection is established.
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			/* SchemeRegistry: */
			// 设置 Scheme
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme(HttpHost.DEFAULT_SCHEME_NAME,
					PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			/* ClientConnectionManager: */
			// 多线程同步
			ClientConnectionManager manager = new ThreadSafeClientConnManager(
					httpParameters, schemeRegistry);

			customerHttpClient = new DefaultHttpClient(manager, httpParameters);
		}

		return customerHttpClient;
	}

	/**
	 * 创建HttpClient
	 * 
	 * @return HttpClient
	 */
	private synchronized static HttpClient getHttpClient3() {
		if (httpClient == null) {
			// 参数
			HttpParams params = new BasicHttpParams();
			// 设置连接超时
			ConnManagerParams.setTimeout(params, 1000);
			HttpConnectionParams.setConnectionTimeout(params,
					DEFAULT_SOCKET_TIMEOUT);
			HttpConnectionParams
					.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
			// 设置线程池
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
			ConnManagerParams.setMaxTotalConnections(params,
					DEFAULT_MAX_CONNECTIONS);
			// 设置客户端参数
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// 重定向
			HttpClientParams.setRedirecting(params, false);

			String userAgent = "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83)"
					+ " AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
			HttpProtocolParams.setUserAgent(params, userAgent);

			// 设置 TCP_NODELAY 及 Socket 缓冲区大小
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setSocketBufferSize(params,
					DEFAULT_SOCKET_BUFFER_SIZE);
			// 设置访问协议
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			// 使用线程安全的连接管理来创建HttpClient
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			httpClient = new DefaultHttpClient(conMgr, params);
		}
		return httpClient;
	}
	
	/**
	 * 判断是否为空
	 * 
	 * @param strs
	 * @return 全部非空时返回true
	 */
	public static boolean checkEmpty(String... strs) {
		boolean flag = true;
		for (String str : strs) {
			if (null == str || str.length() == 0) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Returns what = -1 with a null obj when host or deviceId has not been saved yet.
	 */
	public static Message login(Context con, String name, String psw) {
		Message obj = null;
		SharedPreferences sd = Configmanage.getInstance().getSharedata(con);

		String host = sd.getString("host", "");
		String deviceId = sd.getString("deviceId", "");
		if (!checkEmpty(host, deviceId)) {
			obj = new Message();
			obj.what = -1;
			return obj;
		}
		 // Init with a null userId removes the stored user id. post then reads it back as "" and
		 // sends sid as an empty string on the auth request.
		 Init(con, host, null, deviceId,null);

		Message msg = new Message();
		try {
			// The server receives the MD5 digest of the password, never the plain text.
			psw= MD5.getMD5(psw);
			NameValuePair Psw = new BasicNameValuePair("password", psw);
			NameValuePair UserName = new BasicNameValuePair("username", name);
			String mesage = CustomerHttpClient.post(con, "auth", UserName, Psw);

			JSONObject reply = new JSONObject(mesage);
			// A reply that contains "code" counts as a failure, and its desc becomes the message
			// text. Otherwise the reply must have userid and tenantId, or getString throws and the
			// catch sets what = -1.
			if (reply.has("code")) {
				msg.what = -1;
				msg.obj = reply.getString("desc");
			} else {
				String ID = reply.getString("userid");
				
				if(reply.has("serverKey")){
					mServerKey = reply.getString("serverKey");
				}
				String tenantId = reply.getString("tenantId");
				Init(con, host, ID, deviceId,tenantId);
				
			}
				// dogid is saved whenever the reply has it. Message.what starts at 0, so a
				// successful reply without a dogid also ends with what = 0.
				if (reply.has("dogid")) {  // 保存服务器返回的 dogid
					msg.what = 0;
					SharedPreferences.Editor s = sd.edit();
					s.putString("dogid", reply.getString("dogid"));
					s.commit();
				}
		} catch (Exception e) {
			msg.what = -1;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	
	/**
	 * Sends mobile and type as URL-encoded query parameters with an empty body through postUrl.
	 * what = 0 carries the raw reply. what = -1 carries the text of the RuntimeException that
	 * postUrl throws on any failure.
	 */
	public static Message getCode(Context con, String mobile, String type) {
		Message msg = new Message();
		msg.what = 0;
		try{
			mHost = Configmanage.getInstance().getSharedata(con).getString("host", "");
			String hp = mHost + "/CommonServlet?operation=sms&mobile=" + URLEncoder.encode(mobile, "UTF-8")
					+ "&type=" + URLEncoder.encode(type, "UTF-8");
			String m = CustomerHttpClient.postUrl(hp);
			msg.obj = m;
			
		}catch (Exception e) {
			msg.what = -1;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	/**
	 * Same pattern as getCode. All five fields are URL-encoded into the query of
	 * RegisterAction.do, and the raw reply is returned in msg.obj.
	 */
	public static Message register(Context con, String mobile, String code,
			String company, String userName, String password) {
		Message msg = new Message();
		msg.what = 0;
		try{
			mHost = Configmanage.getInstance().getSharedata(con).getString("host", "");
			
			String hp = mHost + "/RegisterAction.do?"
					+ "mobile=" + URLEncoder.encode(mobile, "UTF-8")
					+ "&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&company=" + URLEncoder.encode(company, "UTF-8")
					+ "&userName=" + URLEncoder.encode(userName, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			String m = CustomerHttpClient.postUrl(hp);
			msg.obj = m;
			
		}catch (Exception e) {
			msg.what = -1;
			msg.obj = e.getMessage();
		}
		return msg;
	}
	
	/**
	 * Same pattern again: operation 103 on forgetPassword.do with the mobile, code and new
	 * password URL-encoded into the query.
	 */
	public static Message forget(Context con, String mobile, String code,
			String password) {
		Message msg = new Message();
		msg.what = 0;
		try{
			mHost = Configmanage.getInstance().getSharedata(con).getString("host", "");
			
			String hp = mHost + "/forgetPassword.do?operation=103"
					+ "&mobile=" + URLEncoder.encode(mobile, "UTF-8")
					+ "&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			String m = CustomerHttpClient.postUrl(hp);
			msg.obj = m;
			
		}catch (Exception e) {
			msg.what = -1;
			msg.obj = e.getMessage();
		}
		return msg;
	}

	/**
	 * Returns the reply's code as text. If the call fails, or the reply has no code
	 * (JSONException), it returns the exception message instead, so callers get a String either
	 * way.
	 */
	public static String logout(Context con) {
		String mesage = null;
		try {
			String m = CustomerHttpClient.post(con, "logout");
			JSONObject jo = new JSONObject(m);
			mesage = String.valueOf(jo.get("code"));
		} catch (Exception e) {
			mesage = e.getMessage();
		}
		return mesage;
	}

	/**
	 * Passing op as null makes post send only sid. Example: if the last success was at 10:00:00
	 * and this runs at 10:00:59, 59000 < 60000 and nothing is sent. A failed heartbeat leaves
	 * dtLast unchanged, so the next call tries again.
	 */
	public static void heartbeat(Context con) {
		Date dt = new Date();
		// 超过一分钟
		if (dt.getTime() - dtLast.getTime() >= 1000 * 60)
			try {
				CustomerHttpClient.post(con, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * True once getHttpClient or getHttpClient2 has built the shared client. It does not check
	 * whether Init has run.
	 */
	public static boolean hasInit() {
		return (CustomerHttpClient.customerHttpClient != null);
	}

	/**
	 * Sends op with no extra fields and returns the raw reply text. Network and HTTP failures pass
	 * through unchanged from post.
	 */
	public static String verity(Context context, String op, String host)
			throws Exception {
		SharedPreferences sd = Configmanage.getInstance().getSharedata(context);

		mHost = host;
		mUserId = sd.getString("userid", "");
		mMobileId = sd.getString("deviceId", "");
		return CustomerHttpClient.post(context, op, new ArrayList<NameValuePair>());
	}
	
	/**
	 * POST发送到指定服务器操作
	 * 
	 * @param context
	 * @param op
	 * @param nvps
	 * @return
	 * @throws Exception
	 */
	public static String post(Context context, String op,
			NameValuePair... nvps) throws Exception {
		SharedPreferences sd = Configmanage.getInstance().getSharedata(context);

		mHost = sd.getString("host", "");
		mUserId = sd.getString("userid", "");
		mMobileId = sd.getString("deviceId", "");
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		for (NameValuePair nv : nvps)
			formparams.add(nv);
		
		return CustomerHttpClient.post(context, op, formparams);
	}
	
	/**
	 * POST发送到指定服务器操作
	 * 
	 * @param context
	 * @param op
	 * @param formparams
	 * @return
	 * @throws Exception
	 */
	public static String post(Context context, String op,
			List<NameValuePair> formparams) throws Exception {
		String sDebugMsg = "-------------------\n请求：";
		SharedPreferences sd = Configmanage.getInstance().getSharedata(context);
		
		mHost = sd.getString("host", "");
		mUserId = sd.getString("userid", "");
		mMobileId = sd.getString("deviceId", "");
		
		// 設置通用請求參數 (on a copy: callers keep their list for the next request)
		formparams = new ArrayList<NameValuePair>(formparams);
		// sid is always sent. dt and op are added only for a non-null op. Example: op "auth" with
		// username and password sends username, password, sid, dt, op, in that order.
		formparams.add(new BasicNameValuePair("sid", mUserId));
		if (op != null) {
			formparams.add(new BasicNameValuePair("dt", mMobileId));
			formparams.add(new BasicNameValuePair("op", op));
		}

		sDebugMsg += "op=" + op;

		// The log line repeats every field but hides the value of any field named password.
		for (NameValuePair nv : formparams)
			sDebugMsg += "&" + nv.getName() + "="
					+ ("password".equals(nv.getName()) ? "***" : nv.getValue());

		// 構建POST請求實體
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
				HTTP.UTF_8);

		HttpPost request = new HttpPost(mHost + "/moffice");
			request.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
		request.setEntity(entity);

		Log.d("CustomerHttpClient", sDebugMsg);

		// 向HTTP中間件發送請求構成RESPONSE
		HttpClient httpClient = getHttpClient();
		HttpResponse response;
		// A transport failure such as a timeout or unreachable host is replaced by a generic
		// Exception carrying a fixed network-error message. Only the stack trace of the original
		// is printed.
		try {
			response = httpClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络有点不给力~");
		}
		// 請求成功返回
		if (response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null)
				throw new RuntimeException("无数据返回");
			
			String sResult = EntityUtils.toString(resEntity, HTTP.UTF_8);
			if (sResult.length() == 0) {
				sDebugMsg = "应答：无数据返回";
				Log.d("CustomerHttpClient", sDebugMsg);
				Log.d("CustomerHttpClient", "\n-------------------\n");

				throw new RuntimeException("无数据返回");
			} else {
				sDebugMsg = "应答：" + sResult;
			}
			Log.d("CustomerHttpClient", sDebugMsg);
			Log.d("CustomerHttpClient", "\n-------------------\n");

			// dtLast is updated only here, after a non-empty 200 reply, so failed requests do not
			// delay the heartbeat.
			dtLast = new Date();
			return sResult;
		} else {
			sDebugMsg = "请求失败,code:"
					+ response.getStatusLine().getStatusCode();
			sDebugMsg += "\n-------------------\n";
			Log.w("CustomerHttpClient", sDebugMsg);

			// Consuming the entity returns the connection to the pool before the exception is
			// thrown. Without it the pool could run out of connections.
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			throw new RuntimeException("请求失败,code:"
					+ response.getStatusLine().getStatusCode());
		}
	}
	
	/**
	 * Posts the complete URL, query included, with no body. Unlike post, it adds no sid, dt or op
	 * fields.
	 */
	public static String postUrl(String url){
		String result = null;
		String sDebugMsg = "";
		try{
			sDebugMsg = "-------------------\n请求：";
			HttpPost request = new HttpPost(url);
			request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// Hides the value of password=... in the logged URL, up to the next & character.
			sDebugMsg += url.replaceAll("password=[^&]*", "password=***");

			Log.d("CustomerHttpClient", sDebugMsg);
			
			// 向HTTP中間件發送請求構成RESPONSE
			HttpClient httpClient = getHttpClient();
			HttpResponse response = httpClient.execute(request);
			// 請求成功返回
			if(response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK){
				HttpEntity resEntity = response.getEntity();
				// Unlike post, a 200 reply with no entity returns null instead of throwing.
				if (resEntity == null){
					result = null;
				}else{
					result = EntityUtils.toString(resEntity, HTTP.UTF_8);
					sDebugMsg = "应答：" + result;
					Log.d("CustomerHttpClient", sDebugMsg);
					Log.d("CustomerHttpClient", "\n-------------------\n");
				}
			}else{
				sDebugMsg = "请求失败：" + response.getStatusLine().getStatusCode();
				sDebugMsg += "\n-------------------\n";
				Log.w("CustomerHttpClient", sDebugMsg);

				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				throw new RuntimeException("请求失败,code:" + response.getStatusLine().getStatusCode());
			}
		}catch(Exception e){
			sDebugMsg = "请求失败：" + e.toString();
			sDebugMsg += "\n-------------------\n";
			Log.w("CustomerHttpClient", sDebugMsg);

			throw new RuntimeException(e.toString());
		}
		return result;
	}

	/**
	 * Does an incremental contact sync inside one database transaction. It finds the newest
	 * lastUpdateTime stored locally, asks chatUser for changes since then, and replaces each
	 * returned employee row.
	 */
	public static Message getAllChatUser(Context con) {

		Message msg = new Message();
		Gson gson = new Gson();
		EmployeesBean eb = new EmployeesBean();
		DBManager dbm = DBManager.getInstance(con);
		Configmanage.getInstance().getSharedata(con);

		dbm.open();
		dbm.getDB().beginTransaction();
		Cursor c = dbm.executeSelect(
				eb.getSelectSql(null, " ORDER BY lastUpdateTime DESC LIMIT 0,1 "));
		try {
			String lastUpdateTime = "";
			// An empty table leaves lastUpdateTime as "", and that empty value is sent to the
			// server as is.
			if (c != null && !c.isClosed() && c.moveToNext()) {
				eb.parseBean(c);
				lastUpdateTime = eb.getLastUpdateTime();
			}

			NameValuePair pLastUpdateTime = new BasicNameValuePair("lastUpdateTime", lastUpdateTime);
			String mesage = CustomerHttpClient.post(con, "chatUser", pLastUpdateTime);

			if (mesage != null && mesage.length() > 0) {
				JSONObject reply = new JSONObject(mesage);
				int code = Integer.parseInt(reply.get("code").toString());
				// A reply code other than 0 leaves what = 0 and obj = null. Only code 0 produces
				// what = 1.
				if (code == 0) {

					JSONArray jarr = reply.getJSONArray("list");// 个人信息
					
					for (int i = 0; i < jarr.length(); i++) {
						String strBean = jarr.getString(i);
						eb = gson.fromJson(strBean, EmployeesBean.class);
						// Initials and full pinyin are computed from the name before the insert,
						// so the stored row carries both search keys.
						eb.setAlpha(ToPinYin.converterToFirstSpell(eb.getName()));
						eb.setFullAlpha(ToPinYin.getPinYin(eb.getName()));
						// Removes the cached bitmap, the old row and the saved <id>.jpg file
						// before inserting. This means changed avatars are fetched again and an id
						// never ends up with two rows.
						BitmapManager.removeObject(eb.getId());
						dbm.executeSql(eb.getDeleteSql(" id = "
								+ DatabaseUtils.sqlEscapeString(String.valueOf(eb.getId()))));
						con.deleteFile(eb.getId()+".jpg");					
						dbm.executeSql(eb.getInsertSql());
					}

					msg.what = 1;
					msg.obj = " 加载成功";
				}
			} else {
				msg.what = -1;
				msg.obj = "加载数据失败";
			}
		} catch (Exception e) {
			msg.what = -1;
			msg.obj = e.getMessage();
		}

		// Marks the transaction successful whatever happened above, so rows already replaced
		// before an exception are committed.
		dbm.getDB().setTransactionSuccessful();
		dbm.getDB().endTransaction();
		c.close();
		dbm.close();
		return msg;
	}
	
	
	/**
	 * POST发送到指定服务器操作
	 * 
	 * @param context
	 * @param op
	 * @param formparams
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public static String post1(Context context, String op,
			List<NameValuePair> formparams) throws Exception {
		String sDebugMsg = "-------------------\n请求：";

		formparams.add(new BasicNameValuePair("sid", mUserId));
		if (op != null) {
			formparams.add(new BasicNameValuePair("dt", mMobileId));
			formparams.add(new BasicNameValuePair("op", op));
		}

		sDebugMsg += "op=" + op;

		for (NameValuePair nv : formparams)
			sDebugMsg += "&" + nv.getName() + "="
					+ ("password".equals(nv.getName()) ? "***" : nv.getValue());

		// 構建POST請求實體
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
				HTTP.UTF_8);

		HttpPost request = new HttpPost(mHost + "/dynamic/wisdom");
			request.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
		request.setEntity(entity);

		Log.d("CustomerHttpClient", sDebugMsg);

		// 向HTTP中間件發送請求構成RESPONSE
		HttpClient httpClient = getHttpClient();
		HttpResponse response;
		try {
			response = httpClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络有点不给力~");
		}
		// 請求成功返回
		if (response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
			HttpEntity resEntity = response.getEntity();
			if (resEntity == null)
				throw new RuntimeException("无数据返回");
			
			String sResult = EntityUtils.toString(resEntity, HTTP.UTF_8);
			if (sResult.length() == 0) {
				sDebugMsg = "应答：无数据返回";
				Log.d("CustomerHttpClient", sDebugMsg);
				Log.d("CustomerHttpClient", "\n-------------------\n");

				throw new RuntimeException("无数据返回");
			} else {
				sDebugMsg = "应答：" + sResult;
			}
			Log.d("CustomerHttpClient", sDebugMsg);
			Log.d("CustomerHttpClient", "\n-------------------\n");

			dtLast = new Date();
			return sResult;
		} else {
			sDebugMsg = "请求失败,code:"
					+ response.getStatusLine().getStatusCode();
			sDebugMsg += "\n-------------------\n";
			Log.w("CustomerHttpClient", sDebugMsg);

			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			throw new RuntimeException("请求失败,code:"
					+ response.getStatusLine().getStatusCode());
		}
	}
}
