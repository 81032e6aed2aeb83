package com.elterix.contacts.android.util;

import android.util.Log;

public class LogUtil {
	/**
	 * Logs an information message to the system's logcat service.
	 * @param object Object from which the log event originated.
	 * @param message Text to include in the logged message.
	 */
	public static void logMessage(Object object, String message) {
		// object must not be null, because its class is read.
		Log.i("Elterix", getFullClassName(object.getClass()) + " " + message);
	}

	/** Return the class name without the package. */
	public static String getClassName(Class<?> c) {
		final String FQClassName = c.getName();
		int firstChar;
		// lastIndexOf returns -1 when there is no dot, so firstChar becomes 0 and the whole name
		// is kept. Example: "a.b.C" gives "C", and a nested class "a.B$C" gives "B$C".
		firstChar = FQClassName.lastIndexOf('.') + 1;
		if (firstChar > 0) {
			return FQClassName.substring(firstChar);
		} else {
			return FQClassName;
		}
	}

	/** Return the class name with the package. */
	public static String getFullClassName(Class<?> c) {
		return c.getName();
	}

	/** Return the package name. */
	public static String getPackageName(Class<?> c) {
		final String fullyQualifiedName = c.getName();
		int lastDot = fullyQualifiedName.lastIndexOf('.');
		// A class in the default package has no dot and gets an empty package name.
		if (lastDot == -1) {
			return "";
		} else {
			return fullyQualifiedName.substring(0, lastDot);
		}
	}
}
