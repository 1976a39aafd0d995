/*
 * Stand-in for the old AdMob SDK's AdSize (com.google.ads), which no registry serves: the size of
 * the ad slot in dp.
 */
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int mWidthDp;
	final int mHeightDp;

	private AdSize(int widthDp, int heightDp)
	{
		mWidthDp = widthDp;
		mHeightDp = heightDp;
	}
}
