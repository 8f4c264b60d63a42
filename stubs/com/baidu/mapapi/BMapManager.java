// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs. The key check stays in force: no key can be verified here, so
// init() reports permission state 300 (key refused) to the listener on the main looper, and the
// engine still starts, as the map runs without tiles.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPermissionState(300);
			}
		});
		return true;
	}

	// The stand-in has no engine threads or downloads to start, stop or free.
	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}
}
