/*
 * Shows a map where the user views and moves a marked location that arrives as latitude/longitude
 * intent extras, and returns the new coordinates on back. onCreate reads the extras, puts one
 * marker on the overlay, and centres on it or on the best provider's last known fix. A press held
 * 500 ms on the overlay opens a confirm dialog; OK converts the press pixels to a GeoPoint, stores
 * it in mExpLat/mExpLon and sets mLocationChged, which onBackPressed turns into a RESULT_OK reply.
 * The menu recentres on the mark, fetches one fresh fix behind a cancelable progress dialog, or
 * toggles satellite view.
 */
package com.velvaro.hicalc.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.utils.SystemUtils;
import com.velvaro.hicalc.widget.LocationButton;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapExpLocationActivity extends MapActivity {
	private static final String TAG = "MapExpLocationActivity";
	
	/**
	 * The ids count up from Menu.NONE; onPrepareOptionsMenu uses MENU_SATELLITE - Menu.NONE (2) as
	 * an item position, matching the order value 2 given to that item in onCreateOptionsMenu.
	 */
	private static final int MENU_EXP_LOC = Menu.NONE;
	private static final int MENU_MY_LOC = Menu.NONE + 1;
	private static final int MENU_SATELLITE = Menu.NONE + 2;
	
	private static final int DEFAULT_MAP_LEVEL = 18;
	
	/**
	 * Set only by the confirm dialog's OK button; it decides whether onBackPressed replies with
	 * coordinates.
	 */
	private boolean mLocationChged = false;
	
	private MapView mMapView;
	private MapController mMapCtrler;
	private ExpLocationOverlay mExpLocOverlay;
	
	private LocationManager mLocationManager;
	private double mExpLat, mExpLon;
	
	ProgressDialog mProgressDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_exp_map);
		
		// Cancel is the default reply, so leaving without a confirmed new mark reports no change.
		setResult(RESULT_CANCELED);
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		
		Drawable marker = this.getResources().getDrawable(R.drawable.location_marker);
		// These bounds place the drawable's bottom centre on the point, e.g. a 40x60 marker gets
		// (-20, -60, 20, 0), so its tip sits on the location.
		marker.setBounds(-marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight(), 
				marker.getIntrinsicWidth()/2, 0);
		mExpLocOverlay = new ExpLocationOverlay(marker);
		mMapView.getOverlays().add(mExpLocOverlay);
		
		mMapCtrler = mMapView.getController();
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	
		
		// INVALID_LOC_LLI is outside any valid latitude or longitude, so it marks the extra as
		// absent.
		mExpLat = getIntent().getDoubleExtra(LocationButton.MAP_EXP_LOC_LAT, SystemUtils.INVALID_LOC_LLI);
		mExpLon = getIntent().getDoubleExtra(LocationButton.MAP_EXP_LOC_LON, SystemUtils.INVALID_LOC_LLI);
		GeoPoint start_pt = null;
		// Only latitude is checked; the longitude extra is taken to be present whenever latitude
		// is.
		if(SystemUtils.isValidLLI(mExpLat)) {
			// GeoPoint takes microdegrees, so 37.5 becomes 37500000; the int cast truncates toward
			// zero.
			start_pt = new GeoPoint((int) (mExpLat * 1E6), (int) (mExpLon * 1E6));
			mExpLocOverlay.setExpLocation(new OverlayItem(start_pt, null, null));
		} else {
			// center on last known location if any
			String provider = this.getProviderName();
			// getBestProvider is asked for enabled providers only and returns null when none
			// qualifies.
			if (provider != null) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if(location != null) {
					start_pt = new GeoPoint((int)(location.getLatitude() * 1E6), 
							(int)(location.getLongitude() * 1E6));
				}
			}
		}
		
		// With neither a mark nor a last known fix, the map keeps its default view and zoom.
		if(start_pt != null) {
			mMapCtrler.animateTo(start_pt);
			mMapCtrler.setZoom(DEFAULT_MAP_LEVEL);
			mMapView.invalidate();
		} else {
			Log.w(TAG, "onCreate() doesn't have any location");
		}
		
		Toast.makeText(this, getText(R.string.loc_map_enter_hint).toString(), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onDestroy() {
		// A pending current-location request ends with the screen.
		mLocationManager.removeUpdates(mLocationListener);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if(mLocationChged) {
			Intent it = new Intent();
			it.putExtra(LocationButton.MAP_EXP_LOC_LAT, mExpLat);
			it.putExtra(LocationButton.MAP_EXP_LOC_LON, mExpLon);
			setResult(RESULT_OK, it);
		}
		super.onBackPressed();
	}
	
	/**
	 * Asks for fine accuracy, no altitude or bearing, cost allowed, enabled providers only; the
	 * result may be null.
	 */
	private String getProviderName() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		return mLocationManager.getBestProvider(criteria, true);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SATELLITE, 2, "satellite").setIcon(R.drawable.menu_satellite);
		menu.add(Menu.NONE, MENU_MY_LOC, 1, R.string.loc_map_menu_center_me).setIcon(R.drawable.menu_mylocation);
		menu.add(Menu.NONE, MENU_EXP_LOC, 0, R.string.loc_map_menu_center_exp).setIcon(R.drawable.menu_explocation);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int res_id = mMapView.isSatellite() ? R.string.loc_map_menu_satellite_off : R.string.loc_map_menu_satellite_on;
		menu.getItem(MENU_SATELLITE - Menu.NONE).setTitle(res_id);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_EXP_LOC:
			if(SystemUtils.isValidLLI(mExpLat)) {
				GeoPoint pt = new GeoPoint((int) (mExpLat * 1E6), (int) (mExpLon * 1E6));
				mMapCtrler.animateTo(pt);
				mMapView.invalidate();
			} else {
				Toast.makeText(this, getText(R.string.err_marked_loc_not_exist).toString(), 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_MY_LOC:
			centerMyLocation();
			break;
		case MENU_SATELLITE:
			mMapView.setSatellite(!mMapView.isSatellite());
			break;
		}
		return true;
	}
	
	/**
	 * A non-null mProgressDlg means a request is already pending, so further taps do nothing until
	 * it ends. Any earlier registration of the listener is dropped first, and any exception from
	 * the request is reported through onGetCurLocFailed.
	 */
	private void centerMyLocation() {
		if(mProgressDlg == null) {
			mLocationManager.removeUpdates(mLocationListener);
			try {
				String providerName = this.getProviderName();
				mLocationManager.requestLocationUpdates(providerName, 0, 0, mLocationListener);
				// Cancelling the dialog stops updates and clears mProgressDlg so a later tap can
				// ask again.
				mProgressDlg = ProgressDialog.show(this, null, this.getText(R.string.getting_current_location), 
						true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mLocationManager.removeUpdates(mLocationListener);
						mProgressDlg = null;
					}
				});
			} catch(Exception e) {
				onGetCurLocFailed();
			}
		}
	}
	
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if(mProgressDlg != null) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}
			// Removing the listener after the first fix turns the zero-interval request into a
			// single reading.
			mLocationManager.removeUpdates(this);
			GeoPoint pt = new GeoPoint((int)(location.getLatitude() * 1E6), 
					(int)(location.getLongitude() * 1E6));
			mMapCtrler.animateTo(pt);
			mMapView.invalidate();
		}
		@Override
		public void onProviderDisabled(String provider) {
			onGetCurLocFailed();
		}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status other than AVAILABLE ends the request as a failure.
			if(status != LocationProvider.AVAILABLE) {
				onGetCurLocFailed();
			}
		}
	};
	
	/**
	 * Works whether or not a progress dialog is showing, so every failure path can share it.
	 */
	private void onGetCurLocFailed() {
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		mLocationManager.removeUpdates(mLocationListener);
		
		Toast.makeText(this, this.getText(R.string.err_get_location_failed).toString(), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Holds at most one item, the marked location; each setExpLocation replaces it.
	 */
	private class ExpLocationOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();  
		/**
		 * Screen pixels of the last ACTION_DOWN; the confirm dialog converts these, not the
		 * finger's later position.
		 */
		private int mScreenX, mScreenY;
		/**
		 * Cleared on move or release so a long-press runnable that still runs does nothing.
		 */
		private boolean mInPressMode = false;
		private final Handler mHandler = new Handler();
		private final Runnable mLongPressedRunnable = new Runnable() {
			@Override
			public void run() {
				if(mInPressMode) {
					mInPressMode = false;
					
					// ask user to confirm
					AlertDialog.Builder builder = new AlertDialog.Builder(MapExpLocationActivity.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.confirm_set_loc_title)
						.setMessage(R.string.confirm_set_loc_msg)
						.setPositiveButton(R.string.g_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The projection is read when OK is tapped, so the pixel point
								// maps to the map as it is then shown.
								GeoPoint p = mMapView.getProjection().fromPixels(mScreenX, mScreenY);
								mExpLocOverlay.setExpLocation(new OverlayItem(p, null, null));
								mExpLat = p.getLatitudeE6() / 1E6;
								mExpLon = p.getLongitudeE6() / 1E6;
								mLocationChged = true;
							}
						})
						.setNegativeButton(R.string.g_btn_cancel, null)
						.show();
				}
			}
		};

		public ExpLocationOverlay(Drawable defaultMarker) {
			super(defaultMarker);
			// ItemizedOverlay needs populate() after its items change, including here with an
			// empty list.
			this.populate();
		}
		
		public void setExpLocation(OverlayItem item) {
			mItems.clear();
			mItems.add(item);
			this.populate();
			mMapView.invalidate();
		}
		
		@Override
		protected OverlayItem createItem(int index) {
			return mItems.get(index);
		}

		@Override
		public int size() {
			return mItems.size();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mScreenX = (int) event.getX();
				mScreenY = (int) event.getY();
				mHandler.postDelayed(mLongPressedRunnable, 500);
				mInPressMode = true;
				break;
			case MotionEvent.ACTION_MOVE:
				int diffx = Math.abs(mScreenX - (int) event.getX());
				int diffy = Math.abs(mScreenY - (int) event.getY());
				// Drift under 5 pixels on both axes still counts as holding; larger moves fall
				// through and cancel the long press.
				if(diffx < 5 && diffy < 5) {
					break;
				}
				// no break here, fall through to clean up
			case MotionEvent.ACTION_UP:
				mHandler.removeCallbacks(mLongPressedRunnable);
				mInPressMode = false;
				break;
			}
			// Returning false leaves panning and zooming to the map.
			return false;
		}
	}
}
