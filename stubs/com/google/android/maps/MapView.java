/*
 * Stand-in for the Google Maps v1 add-on's MapView (com.google.android.maps), a map renderer
 * that no registry serves. It holds the overlays, the controller, the satellite flag, the centre
 * and the zoom, hands each touch to every overlay and projects view pixels to points in Web
 * Mercator with 256-px tiles. No map is drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	private static final double TILE_SIZE = 256;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private boolean mSatellite = false;
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;

	public MapView(Context context, AttributeSet as)
	{
		super(context, as);
	}

	/**
	 * No zoom controls are drawn.
	 */
	public void setBuiltInZoomControls(boolean on)
	{
	}

	public List<Overlay> getOverlays()
	{
		return mOverlays;
	}

	public MapController getController()
	{
		return mController;
	}

	public boolean isSatellite()
	{
		return mSatellite;
	}

	public void setSatellite(boolean on)
	{
		mSatellite = on;
		invalidate();
	}

	public Projection getProjection()
	{
		return new Projection() {
			public GeoPoint fromPixels(int x, int y)
			{
				double world = TILE_SIZE * Math.pow(2, mZoom);
				double lat = Math.toRadians(mCenter.getLatitudeE6() / 1E6);
				// World pixel of the centre, then of (x, y) measured from the view's middle.
				double px = (mCenter.getLongitudeE6() / 1E6 / 360 + 0.5) * world
						+ x - getWidth() / 2.0;
				double py = (0.5 - Math.log((1 + Math.sin(lat)) / (1 - Math.sin(lat))) / (4 * Math.PI))
						* world + y - getHeight() / 2.0;
				double lon = (px / world - 0.5) * 360;
				double latDeg = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
				return new GeoPoint((int) Math.round(latDeg * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every overlay gets the event whatever the others return; the add-on stops at the first
		// overlay that returns true.
		for (Overlay overlay : mOverlays)
			overlay.onTouchEvent(event, this);
		// The map takes the whole gesture, as it would to pan.
		return true;
	}
}
