// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs: a picture shown on its MapView above a point; a tap on it
// calls the listener.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {

	private final MapView map;
	final PopupClickListener listener;
	Bitmap bitmap;
	GeoPoint point;
	int offsetY;

	public PopupOverlay(MapView map, PopupClickListener listener) {
		this.map = map;
		this.listener = listener;
	}

	public void showPopup(Bitmap bitmap, GeoPoint point, int offsetY) {
		this.bitmap = bitmap;
		this.point = point;
		this.offsetY = offsetY;
		map.popup = this;
		map.invalidate();
	}

	public void hidePop() {
		if (map.popup == this)
			map.popup = null;
		map.invalidate();
	}
}
