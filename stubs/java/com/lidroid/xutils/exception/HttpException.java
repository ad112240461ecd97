// Stand-in for xUtils 2 (com.lidroid.xutils) HttpException: why an HttpUtils request failed.
package com.lidroid.xutils.exception;

/**
 * Carries no exceptionCode, unlike xUtils.
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
