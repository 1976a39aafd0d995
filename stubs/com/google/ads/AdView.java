/*
 * Stand-in for the old AdMob SDK's AdView (com.google.ads), which no registry serves.
 * It is an empty view of the ad's size in the ad slot: no ad is requested, fetched or shown.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	private final AdSize mAdSize;

	/**
	 * The ad unit id is dropped; the SDK keeps it to request ads.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		mAdSize = adSize;
	}

	/**
	 * Requests nothing.
	 */
	public void loadAd(AdRequest request)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(mAdSize.mWidthDp * density), widthMeasureSpec),
				resolveSize(Math.round(mAdSize.mHeightDp * density), heightMeasureSpec));
	}
}
