package com.drarorel.hebeifarm.ytx;

import android.util.Log;

/**
 * Log helper of the video call classes.
 */
public class LogUtil {
	public static final String TAG = "ytx";

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
