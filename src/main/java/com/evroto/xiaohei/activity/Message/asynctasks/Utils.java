/*
 * Reads a whole file into memory as bytes, as the chat screen does with its recorded voice clip.
 */
package com.evroto.xiaohei.activity.Message.asynctasks;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for the send tasks.
 */
public class Utils {

	/**
	 * The whole file's bytes.
	 */
	public static byte[] getBytesFromFile(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Loops until read signals end of stream. A missing file throws before anything is
			// opened, and an opened stream is closed even when reading throws.
			while ((len = is.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
}
