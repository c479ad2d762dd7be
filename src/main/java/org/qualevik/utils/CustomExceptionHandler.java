package org.qualevik.utils;

import android.content.Context;

/**
 * Reports an error that the caller has caught: the log gets it with its stack trace.
 */
public class CustomExceptionHandler {
	public static void uncaughtException(Context context, Exception e) {
		android.util.Log.e(Log.TAG, "Error in " + context.getPackageName() + ": " + e, e);
	}
}
