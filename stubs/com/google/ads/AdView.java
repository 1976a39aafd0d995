/*
 * Stand-in for the old AdMob SDK's AdView (com.google.ads), which no registry serves.
 * It is an empty view in the ad slot: no ad is requested, fetched or shown.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	/**
	 * Requests nothing.
	 */
	public void loadAd(AdRequest request)
	{
	}
}
