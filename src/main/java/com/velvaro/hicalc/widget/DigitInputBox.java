/*
 * An EditText that never takes keyboard focus and instead opens a DigitPanelDlg on tap or long
 * press. The dialog receives the current flags, integer max and value, and reports back through
 * onDigitInputed. That callback stores the value in cents, redraws the text, and notifies the
 * listener. setValue redraws without notifying.
 */
package com.velvaro.hicalc.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velvaro.hicalc.utils.SystemUtils;

public class DigitInputBox 
	extends EditText 
	implements DigitPanelDlg.OnDigitInputedListener
{
	public interface OnUserInputedListener
	{
		public void onInputed(DigitInputBox inputBox, Long newVal_c);
	}
	
	private Long mValue = null;  	// Unit: cents
	private Long mIntMax = null;	// Integer Max, null means unlimited
	private int mFlags = 0;			// Refers to DigitPanelDlg's flags
	
	private OnUserInputedListener mListener = null;
	
	public DigitInputBox(Context context, AttributeSet as){
		super(context, as);
		
		mIntMax = null;
		// By default, decimals are shown and only positive input is allowed.
		mFlags = DigitPanelDlg.FLAG_DOT | DigitPanelDlg.FLAG_POSITIVE;
		
		// to make it not focusable but still clickable
		this.setClickable(true);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);		
	}
	
	public void setOnUserInputedListener(OnUserInputedListener listener) {
		mListener = listener;
	}
	
    @Override
    protected MovementMethod getDefaultMovementMethod() 
    {
        return null;
    }
    
    @Override
    public boolean performClick()
    {
    	showPanel();
    	return true;
    }
    
    @Override
    public boolean performLongClick()
    {
    	showPanel();
    	return true;
    }
    
    private void showPanel()
    {
		// The dialog copies the current state each time it opens, so flags and max must be
		// configured before the user taps.
		Dialog dlg = new DigitPanelDlg(getContext(), mFlags, mIntMax, mValue, this);
		dlg.show();
    }

	public void onDigitInputed(Long value) {
		mValue = value;
		updateDisplay();
		
		if(mListener != null)
			mListener.onInputed(this, mValue);
	}
	
	public void setValue(Long value) {
		mValue = value;
		
		updateDisplay();
	}
		
	public Long getValue() {
		return mValue;
	}
	
	/**
	 * Set flags before calling anything 
	 * @param flags
	 */
	public void setConfigFlags(int flags) {
		mFlags = flags;
	}
	
	/**
	 * Set IntMax.
	 * @param max
	 */
	public void configIntMax(long max) {
		mIntMax = max;
	}
	
	private void updateDisplay()
	{
		if(mValue != null) {
			String str;
			
			if((mFlags & DigitPanelDlg.FLAG_DOT) != 0)
			{
				str = SystemUtils.FakeFloat.toString(mValue);
			}
			else
			{
				// Without FLAG_DOT the cents are dropped: 1034 shows as "10" and -930 as "-9";
				// with the flag, 1034 shows as "10.34".
				long in_abs = Math.abs(mValue);
				str = String.format("%s%d", 
						(mValue < 0? "-":""),
						in_abs/100 );
			}
			this.setText(str);
		} else {
			// A null value shows empty text.
			this.setText("");
		}
	}
}
