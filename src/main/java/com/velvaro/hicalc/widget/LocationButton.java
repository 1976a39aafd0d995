/*
 * A button that shows a stored location (latitude, longitude, address) and opens a
 * LocationInfoDialog for editing it. setOwner must be called before any click; it also resets the
 * location to invalid, so setValue must come after it. When the dialog is dismissed, its result
 * decides whether the location is kept, replaced or cleared. A map pick reaches the open dialog
 * through the owner's onActivityResult and locationUpdatedInMap.
 */
package com.velvaro.hicalc.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.utils.SystemUtils;

/**
 * A whole Location Control including both a location display (edit) 
 * Button and a pop-up-able Info dialog.
 */
public class LocationButton 
	extends Button
	implements View.OnClickListener
{
	private Activity mActivity = null;
	
	private LocationInfoDialog mLocationDlg = null;
	private double mLocLat, mLocLon;
	private String mLocAddr; // Readable address string like "Building Name"
	
	// Public const
	public static final String MAP_EXP_LOC_LAT = "lat";
	public static final String MAP_EXP_LOC_LON = "lon";
	/**
	 * The owner activity matches this request code in onActivityResult to route map results here.
	 */
	public static final int G_LOC_BTN_MAP_REQ_CODE = 0xff00;
	
	
	// Class to wrap the LLI into a single object
	public static class LocationPack
	{
		public double _lat, _lon;
		public String _addr;
		public LocationPack(double lat, double lon, String addr)
		{
			_lat = lat;
			_lon = lon;
			_addr = addr;
		}
	}
    
	public LocationButton(Context context, AttributeSet as){
		super(context, as);
	}
	
	// Public API
	public void setValue(LocationPack loc) {
		mLocLat = loc._lat;
		mLocLon = loc._lon;
		mLocAddr = loc._addr;
		
		updateLocationDisplay();
	}
	
	public LocationPack getValue() {
		return new LocationPack(mLocLat, mLocLon, mLocAddr);	
	}
	
	public void setOwner(Activity activity)
	{
		mActivity = activity;
		// Any open dialog is dismissed so that it does not outlive a change of owner.
		if(mLocationDlg != null) {
			mLocationDlg.dismiss();
			mLocationDlg = null;
		}
		
		clearLocationInfo();
		updateLocationDisplay();
	}
	
	@Override
	protected void onFinishInflate()
	{
		// Registers through super because this class's own setOnClickListener throws, so outside
		// code cannot replace the dialog behavior.
		super.setOnClickListener(this);
		super.onFinishInflate();
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l)
	{
		throw new RuntimeException("setOnClickListener invalid for LocationButton");
	}
	
	public void onClick(View view)
	{
		if(mActivity == null)
			throw new RuntimeException("Owner Activity is null");
		
		// At most one dialog is open at a time; clicks while it is showing do nothing.
		if(mLocationDlg == null) {
			mLocationDlg = new LocationInfoDialog(mActivity);
			mLocationDlg.setOwnerActivity(mActivity);
			
			// To configure when it is in edit mode
			if (SystemUtils.isValidLLI(mLocLat)) {
				mLocationDlg.mLat = mLocLat;
				mLocationDlg.mLon = mLocLon;
				mLocationDlg.mStrAddr = mLocAddr;
			}
			
			mLocationDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					if (mLocationDlg != null) {
						// CANCEL keeps the stored location, SAVED copies the dialog's values, and
						// any other result clears the location.
						if (mLocationDlg.mRet != LocationInfoDialog.Result.CANCEL) {
							if(mLocationDlg.mRet == LocationInfoDialog.Result.SAVED) {
								mLocLat = mLocationDlg.mLat;
								mLocLon = mLocationDlg.mLon;
								mLocAddr = mLocationDlg.mStrAddr;
							}else {
								clearLocationInfo();
							}
							updateLocationDisplay();
						}
						
						// Clearing the reference lets the next click build a fresh dialog.
						mLocationDlg = null;
					}
				}
			});
			mLocationDlg.show();
		}
	}
	
	public void locationUpdatedInMap(double lat, double lon) {
		// Works only while the dialog is open, since mLocationDlg is null otherwise.
		mLocationDlg.locationUpdatedInMap(lat, lon);
	}
	
	private void clearLocationInfo()
	{
		mLocLon = mLocLat = SystemUtils.INVALID_LOC_LLI;
		mLocAddr = "";	
	}
    
    private void updateLocationDisplay() 
    {
    	String strLoc = getLocationStr(getContext(), mLocLat, mLocLon, mLocAddr);
    	this.setText(strLoc);
    }
    
    public static String getLocationStr(Context ctx, double lat, double lon, String addr) 
    {
    	String strLoc = "";
    	
    	// Latitude 181 or above shows empty text; otherwise a non-empty address wins over
    	// formatted coordinates.
    	if (SystemUtils.isValidLLI(lat)) {
    		if (addr.length() > 0) // Valid address text
    			strLoc = addr;
    		else
    			strLoc = String.format(ctx.getText(R.string.loc_btn_txt_format).toString(), 
    					lat, lon);
    	}
    	
    	return strLoc;
    }
}
