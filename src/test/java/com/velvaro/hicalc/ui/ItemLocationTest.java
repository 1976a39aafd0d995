/*
 * Robolectric tests of the item location dialog on the unit price detail screen. They cover
 * picking a point from GPS or from the map screen's result, looking up nearby addresses, saving,
 * cancelling and deleting, and reading the saved point back through a fresh compare screen. A
 * compare screen is kept open beside the detail screen. The location manager is its Robolectric
 * shadow, so providers and fixes can be simulated. A shadow Geocoder replaces address lookup with
 * a list that each test fills.
 */
package com.velvaro.hicalc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velvaro.hicalc.PanelInput;
import com.velvaro.hicalc.R;
import com.velvaro.hicalc.widget.LocationButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ItemLocationTest.NearbyGeocoder.class)
public class ItemLocationTest {
	/** The geocoding server: answers every lookup with ADDRESSES. */
	@Implements(Geocoder.class)
	public static class NearbyGeocoder {
		/**
		 * Static, so it outlives each test; setUp clears it, and an empty list makes every lookup
		 * find nothing.
		 */
		static final List<Address> ADDRESSES = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
			return ADDRESSES;
		}
	}

	private ActivityController<UnitPriceCompareActivity> mCompare;
	private Activity mDetail;
	private Intent mDetailIntent;
	private ShadowLocationManager mGps;

	@Before
	public void setUp() {
		NearbyGeocoder.ADDRESSES.clear();
		mCompare = Robolectric.buildActivity(UnitPriceCompareActivity.class).setup();
		// The detail screen is opened with the int pair {0, -1} under the extra key it reads.
		mDetailIntent = new Intent().putExtra("cmp set & item index", new int[] {0, -1});
		mDetail = Robolectric.buildActivity(UnitPriceDetailActivity.class, mDetailIntent).setup().get();
		mGps = shadowOf((LocationManager) mDetail.getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		closeCompare();
	}

	/** Leaving the compare screen releases its sets, so the next one reads upc.db. */
	private void closeCompare() {
		mCompare.get().finish();
		mCompare.pause().stop().destroy();
	}

	private Dialog openDialog() {
		mDetail.findViewById(R.id.btn_location).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a dialog button and lets the dismiss listener run. */
	private static void press(Dialog dlg, int id) {
		dlg.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dlg, int id) {
		return ((TextView) dlg.findViewById(id)).getText().toString();
	}

	private static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static Address address(String line) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		return address;
	}

	/** Presses Get address and waits for the lookup's worker thread to answer. */
	private static void getAddress(Dialog dlg) throws InterruptedException {
		dlg.findViewById(R.id.btn_get_addr).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls for up to 250 × 20 ms, about five seconds, idling the main looper each time so the
		// worker's posted answer can close the progress dialog; the loop ends early once the
		// dialog is gone.
		for (int i = 0; i < 250 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void myLocationAndAddressAreSavedWithTheItem() throws Exception {
		Dialog dlg = openDialog();
		// Saving with no point yet is refused with a toast, and the dialog stays open.
		press(dlg, R.id.btn_save);
		assertEquals(mDetail.getString(R.string.err_set_valid_location), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());

		mGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		dlg.findViewById(R.id.btn_my_location).performClick();
		// The fix reaches the listener on the main looper, so the looper is idled before the text
		// is read; latitude and longitude show six decimals.
		mGps.simulateLocation(fix(25.0339, 121.5645));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lat 25.033900, Lon 121.564500", text(dlg, R.id.tv_lat_lon));

		NearbyGeocoder.ADDRESSES.add(address("1 First St"));
		NearbyGeocoder.ADDRESSES.add(address("2 Second St"));
		getAddress(dlg);
		// Two addresses bring up a chooser; item 1 is the second address, which fills the address
		// field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("2 Second St", text(dlg, R.id.edt_address));
		press(dlg, R.id.btn_save);
		assertFalse(dlg.isShowing());
		assertEquals("2 Second St", ((TextView) mDetail.findViewById(R.id.btn_location)).getText().toString());

		// Price and quantity are filled before the detail screen's save, and closing the compare
		// screen afterwards makes the next one read the saved item from upc.db.
		PanelInput.enter(mDetail.findViewById(R.id.dib_price), "3");
		((EditText) mDetail.findViewById(R.id.edt_quantity)).setText("1");
		mDetail.findViewById(R.id.btn_save).performClick();
		closeCompare();

		// Read back from upc.db by a new compare screen.
		mCompare = Robolectric.buildActivity(UnitPriceCompareActivity.class).setup();
		UnitPriceCompareActivity.CompareItem item = UnitPriceCompareActivity.getAllSets().get(0).items.get(0);
		assertEquals(25.0339, item.loc_lat, 1e-9);
		assertEquals(121.5645, item.loc_long, 1e-9);
		assertEquals("2 Second St", item.loc_address);
	}

	@Test
	public void failuresCancelAndDelete() throws Exception {
		Dialog dlg = openDialog();
		// With every provider off, My location fails at once with a toast.
		mGps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mGps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		mGps.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		dlg.findViewById(R.id.btn_my_location).performClick();
		assertEquals(mDetail.getString(R.string.err_get_location_failed), ShadowToast.getTextOfLatestToast());

		((LocationButton) mDetail.findViewById(R.id.btn_location)).locationUpdatedInMap(10.5, 20.25);
		getAddress(dlg);
		assertEquals(mDetail.getString(R.string.err_get_nearby_addr_failed), ShadowToast.getTextOfLatestToast());
		press(dlg, R.id.btn_save);
		LocationButton button = (LocationButton) mDetail.findViewById(R.id.btn_location);
		// Without an address, the button shows the point with five decimals.
		assertEquals("10.50000, 20.25000", button.getText().toString());

		// Cancel keeps the saved point; Delete clears it.
		dlg = openDialog();
		// Changes the point while the dialog is open; Cancel must restore the saved 10.5.
		button.locationUpdatedInMap(1, 2);
		press(dlg, R.id.btn_cancel);
		assertEquals(10.5, button.getValue()._lat, 0);
		dlg = openDialog();
		press(dlg, R.id.btn_del);
		assertFalse(dlg.isShowing());
		assertEquals("", button.getText().toString());
		assertEquals(182, button.getValue()._lat, 0);
	}

	@Test
	public void showMapAndItsResultReachTheDialog() {
		Dialog dlg = openDialog();
		((LocationButton) mDetail.findViewById(R.id.btn_location)).locationUpdatedInMap(10.5, 20.25);
		// Show map starts the map screen for a result, passing the current point as lat and lon
		// extras.
		dlg.findViewById(R.id.btn_show_map).performClick();
		Intent map = shadowOf(mDetail).getNextStartedActivityForResult().intent;
		assertEquals(MapExpLocationActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(10.5, map.getDoubleExtra("lat", 0), 0);
		assertEquals(20.25, map.getDoubleExtra("lon", 0), 0);

		// A cancelled map changes nothing; a picked point comes back through the detail screen.
		shadowOf(mDetail).receiveResult(map, Activity.RESULT_CANCELED, null);
		assertEquals("Lat 10.500000, Lon 20.250000", text(dlg, R.id.tv_lat_lon));
		shadowOf(mDetail).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("lat", 48.5).putExtra("lon", 2.25));
		assertEquals("Lat 48.500000, Lon 2.250000", text(dlg, R.id.tv_lat_lon));
	}
}
