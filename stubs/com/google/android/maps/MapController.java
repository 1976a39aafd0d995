/*
 * Stand-in for the Google Maps v1 add-on's MapController (com.google.android.maps), which no
 * registry serves: it moves the stand-in MapView's centre and zoom.
 */
package com.google.android.maps;

public class MapController
{
	private final MapView mMapView;

	MapController(MapView mapView)
	{
		mMapView = mapView;
	}

	/**
	 * Jumps at once; the add-on animates the pan.
	 */
	public void animateTo(GeoPoint point)
	{
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public void setZoom(int zoomLevel)
	{
		mMapView.mZoom = zoomLevel;
		mMapView.invalidate();
	}
}
