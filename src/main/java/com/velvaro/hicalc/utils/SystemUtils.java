package com.velvaro.hicalc.utils;

import android.app.Activity;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.LinearLayout;

import com.velvaro.hicalc.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class SystemUtils 
{
	/**
	 * Mainly for workaround SQL statements with single quote (').
	 * @param original
	 * @return SQL safe String
	 */
	public static String getSqlSafeString(String original)
	{
		String SqlStr;
		if(!original.contains("'"))
			SqlStr = original;
		else
			SqlStr = original.replaceAll("\\'", "''"); 
		return SqlStr;
	}
	
	/**
	 * Reports the phone input type so a numeric soft keyboard appears, while DigitsKeyListener
	 * still filters the characters.
	 */
	public static class CustomDigitsKeyListener extends DigitsKeyListener
	{
		public CustomDigitsKeyListener(boolean sign, boolean decimal) {
			super(sign, decimal);
		}
		
		public int getInputType() {
			return InputType.TYPE_CLASS_PHONE;
		}
	}
	
	// Format function for float numbers: -930->"-9.30", 1034->"10.34"
	public static class FakeFloat 
	{
		/**
		 * The sign is printed separately so the remainder stays positive: -5 becomes "-0.05".
		 */
		public static String toString(long input) 
		{
			long in_abs = Math.abs(input);
			return String.format("%s%d.%02d", 
					(input < 0? "-":""),
					in_abs/100, 
					in_abs%100);
		}
		
		// round according to cents
		public static long round(long input) {
			if(input % 100 > 0)
				return (input/100 + 1) *100;
			else 
				return input - input % 100;
		}
	}
	
	// For configuration data persistence
	public static final String CFG_FILE_NAME = "config"; // File name of app config file
	
	/**
	 * The activity's layout must contain a LinearLayout with id ll_admob.
	 */
	public static void InsertAdMob(Activity activity) 
	{
		AdView adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.ll_admob); 
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

    /**
     * 182 deg is an invalid/initial value for Latitude and Longitude;<br/>
     * With self-defined max threshold 181, a LLI deg. value is valid 
     * if it is less than '181'.
     */
    public static boolean isValidLLI(double lli)
    {
    	// Any value below 181 counts as valid, including negatives; the marker 182 fails.
    	return (lli < VALID_LOC_LLI_THRESHOLD);
    }
    public static final double INVALID_LOC_LLI = 182;
    private static final double VALID_LOC_LLI_THRESHOLD = 181;

	/**
	 * Builds either the "lat, lon, 'addr'" values fragment for an INSERT or the column=value
	 * fragment for an UPDATE.
	 */
	public static String getLocLLISqlStr(double loc_lat, double loc_lon, String addr, boolean forUpdate)
	{
		String strLat = Double.toString(loc_lat); // Double.toString is locale-safe, unlike String.format()
		String strLon = Double.toString(loc_lon);
		String tagStr;
		if (!forUpdate)
			tagStr = String.format("%s, %s, '%s'", strLat, strLon, getSqlSafeString(addr));
		else
			tagStr = String.format("loc_lat=%s, loc_long=%s, loc_address='%s'", strLat, strLon, getSqlSafeString(addr));
		return tagStr;
	}
}
