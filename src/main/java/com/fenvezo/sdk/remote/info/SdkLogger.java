/*
 * Sends messages to the Android log under one tag at debug, info or error level; the empty-string
 * concatenation prints a null message as "null".
 */
package com.fenvezo.sdk.remote.info;

import android.util.Log;

public class SdkLogger {

	private static final String TAG = "sdkdev";
	
	public static void log(String msg){
		Log.d(TAG, ""+msg);
	}
	
	public static void logMessage(String msg){
		Log.i(TAG, ""+msg);
	}
	
	public static void logException(Exception e){
		Log.e(TAG, ""+e, e);
	}
	
	/**
	 * Concatenates the arguments with no separator.
	 */
	public static void logArgs(Object... args){
		StringBuilder sb = new StringBuilder();
		for(Object arg : args){
			sb.append(arg);
		}
		Log.d(TAG, sb.toString());
	}
}
