/*
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay (com.google.android.maps), which no
 * registry serves: an overlay of marked items, collected by populate(). No marker is drawn.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final List<Item> mItems = new ArrayList<Item>();

	/**
	 * The marker is dropped; the add-on draws it for each item.
	 */
	public ItemizedOverlay(Drawable defaultMarker)
	{
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected final void populate()
	{
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}
}
