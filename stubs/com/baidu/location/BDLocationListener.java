// Plain stand-in for the Baidu location SDK (a device that can't be had), written from the app's
// callers so that their code runs: the listener that receives a fix, or null when there is none.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation loc);
}
