// Stand-in for xUtils 2 (com.lidroid.xutils) HttpUtils: sends the request with Apache httpclient on a worker thread and answers on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	private final BasicHttpParams params = new BasicHttpParams();

	public HttpUtils() {
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);
	}

	public HttpUtils configSoTimeout(int timeout) {
		HttpConnectionParams.setSoTimeout(params, timeout);
		return this;
	}

	/** Query-string parameters go into the URL, as xUtils puts them; the POST body is empty. */
	@SuppressWarnings("unchecked")
	public <T> void send(HttpRequest.HttpMethod method, final String url, final RequestParams requestParams,
			final RequestCallBack<T> callBack) {
		// Returns nothing, so a request can't be cancelled; xUtils' send returns an HttpHandler
		// for that.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			String query = URLEncodedUtils.format(requestParams.getQueryStringParams(), "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			// Only http on port 80 is registered, so an https URL ends in onFailure; xUtils also
			// registers https.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
			try {
				HttpResponse response = client.execute(new HttpPost(query.isEmpty() ? url
						: url + (url.contains("?") ? "&" : "?") + query));
				int status = response.getStatusLine().getStatusCode();
				final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (status < 300) {
					main.post(() -> callBack.onSuccess(new ResponseInfo<T>((T) body)));
				} else {
					final String reason = status + " " + response.getStatusLine().getReasonPhrase();
					main.post(() -> callBack.onFailure(new HttpException(reason), reason));
				}
			} catch (final Exception e) {
				main.post(() -> callBack.onFailure(new HttpException(e), e.getMessage()));
			} finally {
				client.getConnectionManager().shutdown();
			}
		}).start();
	}
}
