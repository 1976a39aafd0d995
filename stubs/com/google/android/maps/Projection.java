/*
 * Stand-in for the Google Maps v1 add-on's Projection (com.google.android.maps), which no
 * registry serves: turns a pixel of the MapView into the point under it.
 */
package com.google.android.maps;

/**
 * Lacks the add-on's toPixels.
 */
public interface Projection
{
	public GeoPoint fromPixels(int x, int y);
}
