// Working replacement for the library net.cnki.common (not served by any registry), written from
// the app's callers: writes to Android's log.
package net.cnki.common.util;

import android.content.Context;
import android.util.Log;

public class CnkiLog {
	private static boolean sDebug = false;

	/**
	 * debug turns the verbose lines on; errors are always written.
	 */
	public static void Init(Context cxt, boolean debug) {
		sDebug = debug;
	}

	public static void v(String tag, String msg) {
		if (sDebug)
			Log.v(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
