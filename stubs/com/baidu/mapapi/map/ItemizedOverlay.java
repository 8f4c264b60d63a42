// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs: a layer of markers that the subclass supplies through size()
// and createItem(); populate() re-reads them. MapView draws them and hands taps to onTap.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {

	private final Drawable defaultMarker;
	final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	Drawable markerOf(OverlayItem item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	// A tap on the marker at index.
	protected boolean onTap(int index) {
		return false;
	}

	// A tap on the map that hit none of this layer's markers.
	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}
