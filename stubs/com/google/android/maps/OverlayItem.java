/*
 * Stand-in for the Google Maps v1 add-on's OverlayItem (com.google.android.maps), which no
 * registry serves: one marked point with its title and snippet.
 */
package com.google.android.maps;

/**
 * No getPoint, getTitle or getSnippet, unlike the add-on.
 */
public class OverlayItem
{
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}
}
