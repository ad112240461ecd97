/*
 * Closes a stream if it is not null and swallows any IOException, so callers such as finally
 * blocks need no nested try.
 */
package com.evroto.xiaohei.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 安静地关闭流（可传 null）
 */
public class CloseUtils {

	public static void closeOutputStream(OutputStream os) {
		try {
			if (os != null)
				os.close();
		} catch (IOException e) {
		}
	}

	public static void closeInputStream(InputStream is) {
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
		}
	}
}
