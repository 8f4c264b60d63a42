// Plain stand-in for the Baidu map SDK (a renderer that can't be had), written from the app's
// callers so that their code runs. A plain android View without tiles: it keeps the centre, zoom,
// overlays and popup the code sets, draws the markers and the popup on a plain background
// (equirectangular, 256 px per 360° at zoom 0), and hands a tap to the popup's listener, else to
// onTap(index) of the marker hit, else to onTap(point, map) of each overlay.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 3;
	PopupOverlay popup;
	private final List<ItemizedOverlay<?>> overlays = new ArrayList<ItemizedOverlay<?>>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xee, 0xee, 0xe0));
	}

	// The renderer draws no zoom buttons.
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<ItemizedOverlay<?>> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	// Nothing to pause, resume or destroy: no tiles are loaded.
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	private double pxPerDegree() {
		return 256.0 * (1 << zoom) / 360.0;
	}

	private int screenX(GeoPoint p) {
		return (int) Math.round(getWidth() / 2.0
				+ (p.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pxPerDegree());
	}

	private int screenY(GeoPoint p) {
		return (int) Math.round(getHeight() / 2.0
				- (p.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pxPerDegree());
	}

	// A marker stands with its bottom centre on its point.
	private Rect markerBounds(Drawable d, GeoPoint p) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		int x = screenX(p), y = screenY(p);
		return new Rect(x - w / 2, y - h, x + w - w / 2, y);
	}

	// The popup stands with its bottom centre offsetY px above its point.
	private Rect popupBounds() {
		int w = popup.bitmap.getWidth(), h = popup.bitmap.getHeight();
		int x = screenX(popup.point), y = screenY(popup.point) - popup.offsetY;
		return new Rect(x - w / 2, y - h, x + w - w / 2, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (ItemizedOverlay<?> ov : overlays)
			for (OverlayItem item : ov.items) {
				Drawable d = ov.markerOf(item);
				if (d == null)
					continue;
				d.setBounds(markerBounds(d, item.getPoint()));
				d.draw(canvas);
			}
		if (popup != null && popup.bitmap != null) {
			Rect r = popupBounds();
			canvas.drawBitmap(popup.bitmap, r.left, r.top, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_UP)
			return true;
		int x = (int) ev.getX(), y = (int) ev.getY();
		if (popup != null && popup.bitmap != null && popupBounds().contains(x, y)) {
			popup.listener.onClickedPopup();
			return true;
		}
		for (int o = overlays.size() - 1; o >= 0; o--) {
			ItemizedOverlay<?> ov = overlays.get(o);
			for (int i = ov.items.size() - 1; i >= 0; i--) {
				OverlayItem item = ov.items.get(i);
				Drawable d = ov.markerOf(item);
				if (d != null && markerBounds(d, item.getPoint()).contains(x, y)) {
					ov.onTap(i);
					return true;
				}
			}
		}
		GeoPoint pt = new GeoPoint(
				center.getLatitudeE6() - (int) ((y - getHeight() / 2.0) / pxPerDegree() * 1E6),
				center.getLongitudeE6() + (int) ((x - getWidth() / 2.0) / pxPerDegree() * 1E6));
		for (ItemizedOverlay<?> ov : new ArrayList<ItemizedOverlay<?>>(overlays))
			ov.onTap(pt, this);
		return true;
	}
}
