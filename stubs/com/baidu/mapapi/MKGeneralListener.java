// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs: the listener for the engine's network and key states.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
