// Stand-in for xUtils 2 (com.lidroid.xutils) ResponseInfo: the body of a successful HttpUtils response.
package com.lidroid.xutils.http;

/**
 * Only result; xUtils also gives statusCode.
 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
