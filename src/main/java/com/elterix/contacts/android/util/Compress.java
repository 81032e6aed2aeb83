package com.elterix.contacts.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.elterix.contacts.android.activities.social.Utils;

/**
 * Zips files.
 */
public class Compress {

	/**
	 * Writes the files, each under its own name, into one zip file.
	 * @return true when the zip file was written
	 */
	public static boolean zip(String[] files, String zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (String file : files) {
				InputStream in = new FileInputStream(file);
				try {
					out.putNextEntry(new ZipEntry(new File(file).getName()));
					Utils.CopyStream(in, out);
					out.closeEntry();
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
		return new File(zipFile).length() > 0;
	}
}
