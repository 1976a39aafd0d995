/*
 * Stand-in for the Google Maps v1 add-on's Overlay (com.google.android.maps), which no registry
 * serves: a layer of the MapView that may take its touches. Nothing is drawn.
 */
package com.google.android.maps;

import android.view.MotionEvent;

public abstract class Overlay
{
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		return false;
	}
}
