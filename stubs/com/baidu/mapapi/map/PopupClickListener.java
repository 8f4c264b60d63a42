// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs: called when the shown popup is tapped.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup();
}
