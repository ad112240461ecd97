// Stand-in for xUtils 2 (com.lidroid.xutils) RequestParams: the query-string parameters of an HttpUtils request.
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike xUtils, holds no body parameters, headers or files.
 */
public class RequestParams {
	private final List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();

	public void addQueryStringParameter(String name, String value) {
		queryStringParams.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getQueryStringParams() {
		return queryStringParams;
	}
}
