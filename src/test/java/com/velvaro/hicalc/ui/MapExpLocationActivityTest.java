/*
 * Robolectric tests of the map screen that picks a point. It opens centred on the lat and lon
 * extras, and a long press followed by a confirm dialog marks a point that Back returns as the
 * result. Its menu toggles satellite view, centres on the marked point or the device's location,
 * and location requests stop when the screen goes away.
 */
package com.velvaro.hicalc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.velvaro.hicalc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapExpLocationActivityTest {

	private static MapExpLocationActivity open(Intent it) {
		return Robolectric.buildActivity(MapExpLocationActivity.class, it).setup().get();
	}

	private static MapView map(Activity screen) {
		return (MapView) screen.findViewById(R.id.mapView);
	}

	/**
	 * The point under the view's middle pixel, read through the map's projection.
	 */
	private static GeoPoint center(Activity screen) {
		MapView map = map(screen);
		return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
	}

	/** Touches down, holds for 500 ms and lifts, then answers the confirm dialog. */
	private static void longPress(Activity screen, float x, float y, int button) {
		// The 500 ms idle between down and up lets the long-press timeout fire before the lift, so
		// a dialog is open when its button is clicked.
		map(screen).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		map(screen).dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, y, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressPicksAPointThatBackReturns() {
		MapExpLocationActivity screen = open(new Intent().putExtra("lat", 25.0339).putExtra("lon", 121.5645));
		// GeoPoint holds microdegrees, so 25.0339 is 25033900; a tolerance of 1 allows for the
		// pixel round trip.
		assertEquals(25033900, center(screen).getLatitudeE6(), 1);
		assertEquals(121564500, center(screen).getLongitudeE6(), 1);

		MapView map = map(screen);
		// The point is 100 pixels east of centre, so latitude stays and only longitude moves.
		longPress(screen, map.getWidth() / 2 + 100, map.getHeight() / 2, AlertDialog.BUTTON_POSITIVE);
		screen.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(25.0339, result.getDoubleExtra("lat", 0), 1e-5);
		// 100 px east at zoom 18 is about 0.000268 degrees.
		assertEquals(121.5645 + 100 * 360 / (256 * Math.pow(2, 18)), result.getDoubleExtra("lon", 0), 1e-5);
	}

	@Test
	public void cancelledPickOrNoPickReturnsNothing() {
		MapExpLocationActivity screen = open(new Intent().putExtra("lat", 1.0).putExtra("lon", 2.0));
		// Declining the confirm dialog marks nothing, so Back reports RESULT_CANCELED.
		longPress(screen, 10, 10, AlertDialog.BUTTON_NEGATIVE);
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void menuCentresAndTogglesSatellite() {
		MapExpLocationActivity screen = open(new Intent());
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		// Item 2 is the satellite toggle; its title offers the state it would switch to, so before
		// the toggle it shows the on text.
		assertEquals(screen.getText(R.string.loc_map_menu_satellite_on), menu.getItem(2).getTitle());
		screen.onOptionsItemSelected(menu.getItem(2));
		screen.onPrepareOptionsMenu(menu);
		assertEquals(true, map(screen).isSatellite());
		assertEquals(screen.getText(R.string.loc_map_menu_satellite_off), menu.getItem(2).getTitle());

		// No point marked yet.
		screen.onOptionsItemSelected(menu.findItem(Menu.NONE));
		assertEquals(screen.getString(R.string.err_marked_loc_not_exist), ShadowToast.getTextOfLatestToast());

		LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		screen.onOptionsItemSelected(menu.findItem(Menu.NONE + 1));
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(-33.8568);
		me.setLongitude(151.2153);
		me.setTime(System.currentTimeMillis());
		// The simulated fix arrives on the main looper, which then centres the map on it.
		shadowOf(lm).simulateLocation(me);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-33856800, center(screen).getLatitudeE6(), 1);
		assertEquals(151215300, center(screen).getLongitudeE6(), 1);

		// Once a point is marked, the menu centres back on it.
		GeoPoint marked = map(screen).getProjection().fromPixels(0, 0);
		longPress(screen, 0, 0, AlertDialog.BUTTON_POSITIVE);
		screen.onOptionsItemSelected(menu.findItem(Menu.NONE));
		assertEquals(marked.getLatitudeE6(), center(screen).getLatitudeE6(), 1);
		assertEquals(marked.getLongitudeE6(), center(screen).getLongitudeE6(), 1);
	}

	@Test
	public void leavingWhileLocatingStopsTheRequest() {
		ActivityController<MapExpLocationActivity> controller =
				Robolectric.buildActivity(MapExpLocationActivity.class).setup();
		MapExpLocationActivity screen = controller.get();
		LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// Starting a locate registers exactly one listener, and destroying the activity must
		// remove it.
		screen.onOptionsItemSelected(menu.findItem(Menu.NONE + 1));
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
