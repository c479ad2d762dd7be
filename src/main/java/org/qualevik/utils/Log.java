/*
 * Wraps Android logging so verbose and debug messages print only when the fixed tag "ACW" is
 * loggable at that level.
 */
package org.qualevik.utils;

public class Log {
	public static final String TAG = "ACW";
	public static void v(String tag, String msg) {
		if (android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE))
			android.util.Log.v(tag, msg);
	}
	public static void d(String tag, String msg) {
		if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG))
			android.util.Log.d(tag, msg);
	}
}
