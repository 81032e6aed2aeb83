package com.elterix.contacts.android.activities.social;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Utils {

	/**
	 * Copies every remaining byte of is to os, in 1 KB chunks. Neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int bufferSize = 1024;
		byte[] bytes = new byte[bufferSize];
		int count;
		while ((count = is.read(bytes, 0, bufferSize)) != -1) {
			os.write(bytes, 0, count);
		}
		os.flush();
	}
}
