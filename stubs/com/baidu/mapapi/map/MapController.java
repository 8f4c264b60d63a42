// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs: moves and zooms its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public void setZoom(int zoom) {
		map.zoom = zoom;
		map.invalidate();
	}
}
