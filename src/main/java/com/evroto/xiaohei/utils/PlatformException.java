/*
 * An unchecked exception carrying a message and, through the second constructor, a numeric code
 * that otherwise stays 0.
 */
package com.evroto.xiaohei.utils;

/**
 * 平台运行时异常，可带错误码
 */
public class PlatformException extends RuntimeException {

	private long code;

	public PlatformException(String message) {
		super(message);
	}

	public PlatformException(String message, long code) {
		super(message);
		this.code = code;
	}
}
