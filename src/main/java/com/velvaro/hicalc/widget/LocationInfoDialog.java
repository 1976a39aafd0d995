/*
 * Lets the user pick a location's latitude and longitude, from the map screen, from the device's
 * current fix, or as preset by the caller, then look up nearby addresses by reverse geocoding and
 * save, delete or cancel. The caller fills mLat, mLon and mStrAddr before the dialog is created,
 * and reads them and mRet after it is dismissed. A non-null mProgressDlg marks a pending location
 * or geocoding request and blocks starting another. Geocoding runs on a worker thread; mMsgHandler
 * turns the results into a chooser whose pick fills the address field.
 */
package com.velvaro.hicalc.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.ui.MapExpLocationActivity;
import com.velvaro.hicalc.utils.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationInfoDialog extends Dialog implements View.OnClickListener,
                                                          DialogInterface.OnClickListener {

    /**
     * Outcome read after dismissal; only the Save and Delete buttons change it from its CANCEL
     * default.
     */
    public static enum Result {
        SAVED,
        DELETED,
        CANCEL
    }

    /**
     * The only message id mMsgHandler acts on; it signals that a geocoding attempt has finished.
     */
    private static final int MSG_ID_NEARBY_ADDR_GOT = 1;
    
    public Result mRet = Result.CANCEL;
    /**
     * INVALID_LOC_LLI lies outside any real latitude or longitude and is the starting value before
     * a location is set.
     */
    public double mLat = SystemUtils.INVALID_LOC_LLI;
    /**
     * Validity checks throughout look only at mLat, so mLon is assumed to be set together with it.
     */
    public double mLon = SystemUtils.INVALID_LOC_LLI;
    public String mStrAddr = "";

    private View mBtnGetNearbyAddr;
    private EditText mEdtAddr;
    /**
     * Formatted address lines backing the chooser; the chooser's item index refers to this list.
     */
    private List<String> mListStrAddr;
    /**
     * Written by the geocoding thread and read by mMsgHandler; null means the lookup threw
     * IOException.
     */
    private List<Address> mListAddrObj = null;
    private LocationManager mLocationManager;
    /**
     * Non-null while a current-location or address request is in progress, so it doubles as a busy
     * flag.
     */
    private ProgressDialog mProgressDlg = null;
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
            // Unregisters after the first fix, so only one location is taken per request.
            mLocationManager.removeUpdates(this);
            mLat = location.getLatitude();
            mLon = location.getLongitude();
            // This also enables the nearby-address button, which may have been disabled in
            // onCreate.
            updateLonLatDisplay(mLat, mLon);
        }

        @Override
        public void onProviderDisabled(String provider) {
            onGetCurLocFailed();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than AVAILABLE, such as OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE,
            // ends the request as a failure.
            if (LocationProvider.AVAILABLE != status) {
                onGetCurLocFailed();
            }
        }
    };

    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_ID_NEARBY_ADDR_GOT == msg.what) {
                // A null progress dialog means the user cancelled the search, so the finished
                // result is dropped silently.
                if (null != mProgressDlg) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                    Context context = getContext();
                    if (null != mListAddrObj) {
                        if (0 < mListAddrObj.size()) {
                            // Cleared first so results from an earlier search do not pile up in
                            // the chooser.
                            mListStrAddr.clear();
                            StringBuilder strBuilder;
                            for (Address addr : mListAddrObj) {
                                strBuilder = new StringBuilder();
                                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                                    if (0 < i) {
                                        strBuilder.append(", ");
                                    }
                                    strBuilder.append(addr.getAddressLine(i));
                                }
                                String strAddr = strBuilder.toString();
                                if (0 < strAddr.length()) {
                                    mListStrAddr.add(strAddr);
                                }
                            }
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                    R.layout.simple_list_item, mListStrAddr);
                            // This dialog is the item listener, so a pick reaches
                            // onClick(DialogInterface, int).
                            builder.setTitle(R.string.select_address).setAdapter(adapter,
                                    LocationInfoDialog.this).show();
                        }
                        else {
                            // Zero matches get the same message as a failed lookup.
                            Toast.makeText(context, context.getText(
                                    R.string.err_get_nearby_addr_failed).toString(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(context, context.getText(
                                R.string.err_get_nearby_addr_failed).toString(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    
    public LocationInfoDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.location_info_dlg);
        setTitle(R.string.location_dlg_title);
        setFeatureDrawable(Window.FEATURE_LEFT_ICON,
                getContext().getResources().getDrawable(R.drawable.location_dlg_icon));
        
        mBtnGetNearbyAddr = findViewById(R.id.btn_get_addr);
        mEdtAddr = (EditText) findViewById(R.id.edt_address);

        // Without a valid preset location there is nothing to look up or delete.
        // updateLonLatDisplay re-enables only the lookup button once coordinates arrive.
        if (SystemUtils.isValidLLI(mLat)) {
            updateLonLatDisplay(mLat, mLon);
            mEdtAddr.setText(mStrAddr);
        }
        else {
            mBtnGetNearbyAddr.setEnabled(false);
            findViewById(R.id.btn_del).setEnabled(false);
        }
        
        mBtnGetNearbyAddr.setOnClickListener(this);
        findViewById(R.id.btn_show_map).setOnClickListener(this);
        findViewById(R.id.btn_my_location).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_del).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Created here rather than in the constructor, so the location and address methods rely on
        // onCreate having run.
        mLocationManager = (LocationManager) getContext().getSystemService(
                Context.LOCATION_SERVICE);
        mListStrAddr = new ArrayList<String>();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // No break: Delete records DELETED and falls through to the dismiss shared with Cancel.
        case R.id.btn_del:
            mRet = Result.DELETED;
        case R.id.btn_cancel:
            dismiss();
            break;
        case R.id.btn_my_location:
            useCurrentLocation();
            break;
        case R.id.btn_show_map:
            showMap();
            break;
        case R.id.btn_get_addr:
            getNearbyAddr(mLat, mLon);
            break;
        case R.id.btn_save:
            // Saving needs valid coordinates, and the typed address is captured only at this
            // point.
            if (SystemUtils.isValidLLI(mLat)) {
                mStrAddr = mEdtAddr.getText().toString();
                mRet = Result.SAVED;
                dismiss();
            }
            else {
                Toast.makeText(getContext(), getContext().getText(R.string.err_set_valid_location
                        ).toString(), Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }
    
    private void showMap() {
        Intent it = new Intent();
        it.setClass(getContext(), MapExpLocationActivity.class);
        // The map is given a starting point only when one is valid.
        if (SystemUtils.isValidLLI(mLat)) {
            it.putExtra(LocationButton.MAP_EXP_LOC_LAT, mLat);
            it.putExtra(LocationButton.MAP_EXP_LOC_LON, mLon);
        }
        // getOwnerActivity returns null unless an owner activity was set, so the owner must
        // receive this request code and pass the result back in.
        getOwnerActivity().startActivityForResult(it, LocationButton.G_LOC_BTN_MAP_REQ_CODE);
    }
    
    public void locationUpdatedInMap(double lat, double lon) {
        mLat = lat;
        mLon = lon;
        updateLonLatDisplay(mLat, mLon);
    }

    private void useCurrentLocation() {
        // Ignored while any progress dialog is showing, including an address search.
        if (null == mProgressDlg) {
            final Context context = getContext();
            // Drops any earlier registration of the same listener before registering it again.
            mLocationManager.removeUpdates(mLocationListener);
            try {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                // With enabledOnly true this may return null. requestLocationUpdates then throws,
                // and the catch below reports failure, as it does for a missing permission.
                String provider = mLocationManager.getBestProvider(criteria, true);
                // Zero time and distance ask for updates as soon as possible; the listener stops
                // after the first.
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
                // The progress dialog is cancelable, and cancelling it unregisters the listener.
                mProgressDlg = ProgressDialog.show(context, null, context.getText(
                        R.string.getting_current_location), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mLocationManager.removeUpdates(mLocationListener);
                                mProgressDlg = null;
                            }
                        });
            }
            catch (Exception e) {
                onGetCurLocFailed();
            }
        }
    }

    @Override
    protected void onStop() {
        // A pending current-location request ends with the dialog.
        if (null != mProgressDlg) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        // Runs even when nothing is registered, so stopping never leaves location updates active.
        mLocationManager.removeUpdates(mLocationListener);
        super.onStop();
    }

    /**
     * Shared failure path for provider loss, bad status and registration errors.
     */
    private void onGetCurLocFailed() {
        if (null != mProgressDlg) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        mLocationManager.removeUpdates(mLocationListener);
        Toast.makeText(getContext(), getContext().getText(R.string.err_get_location_failed
                ).toString(), Toast.LENGTH_LONG).show();
    }

    private void updateLonLatDisplay(double lat, double lon) {
        // The format string receives latitude first, then longitude.
        String str = String.format(getContext().getString(R.string.lat_lon_format), lat, lon);
        ((TextView) findViewById(R.id.tv_lat_lon)).setText(str);
        mBtnGetNearbyAddr.setEnabled(true);
    }

    private void getNearbyAddr(final double lat, final double lon) {
        if (null == mProgressDlg) {
            final Context context = getContext();
            mProgressDlg = ProgressDialog.show(context, null, context.getText(
                    R.string.searching_nearby_addr), true, true,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only clears the flag. The thread keeps running, and its message
                    // is ignored by the handler.
                    mProgressDlg = null;
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Addresses come back in the device's default locale.
                    Geocoder gc = new Geocoder(context, Locale.getDefault());
                    try {
                        // Try to get the addresses of up to 5 nearby locations.
                        mListAddrObj = gc.getFromLocation(lat, lon, 5);
                    }
                    catch (IOException e) {
                        // A null list makes the handler show the failure message.
                        mListAddrObj = null;
                    }
                    // mMsgHandler is bound to the thread that built the dialog, so the UI work
                    // happens there rather than on this worker thread.
                    mMsgHandler.sendEmptyMessage(MSG_ID_NEARBY_ADDR_GOT);
                }
            }).start();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes mListStrAddr, not mListAddrObj, because addresses with empty text were
        // skipped.
        mEdtAddr.setText(mListStrAddr.get(which));
    }

}
