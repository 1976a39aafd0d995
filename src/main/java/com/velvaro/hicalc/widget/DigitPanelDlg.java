/*
 * Dialog keypad that edits a text entry and runs four-function arithmetic on BigDecimal operands.
 * On OK it rounds the display to a whole number of cents and passes that to the listener, but only
 * if the sign flags and the whole-unit limit allow it. Digit and dot keys build the entry string;
 * operator keys store the left operand and the operator's key id; = or OK applies the pending
 * operation. mNewEntry decides whether the next digit extends the display or replaces it, so
 * typing replaces a shown result or a starting value.
 */
package com.velvaro.hicalc.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velvaro.hicalc.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A small calculator keypad. It hands the value back in cents (hundredths) after the flag and
 * IntMax checks.
 */
public class DigitPanelDlg 
	extends Dialog 
	implements View.OnClickListener
{
	public interface OnDigitInputedListener
	{
		public void onDigitInputed(Long value);
	}
	
	// Flag bits
	public static final int FLAG_POSITIVE = 1;
	public static final int FLAG_ZERO = 2;
	public static final int FLAG_NEGATIVE = 4;
	public static final int FLAG_DOT = 8;
	
	private static final int MAX_INT_DIGITS = 12;	// whole digits the display holds
	private static final int MAX_DECIMALS = 2;
	
	private static final int[] NUM_KEYS = {
		R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
		R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9
	};
	private static final int[] OTHER_KEYS = {
		R.id.key_dot, R.id.key_sign, R.id.key_backspace, R.id.key_ac, R.id.key_add,
		R.id.key_minus, R.id.key_multiple, R.id.key_div, R.id.key_equal, R.id.btn_ok, R.id.btn_cancel
	};
	
	private final int mFlags;
	private final Long mIntMax;	// null means unlimited
	private final Long mValue;	// Unit: cents, null means empty
	private final OnDigitInputedListener mListener;
	
	private EditText mEdtDisplay;
	private BigDecimal mLeft = null;	// left operand of the pending operation
	private int mPendingOp = 0;		// key id of the pending operation, 0 means none
	/**
	 * Starts true so the first digit replaces a starting value instead of appending to it.
	 */
	private boolean mNewEntry = true;	// the next digit starts a new number
	
	public DigitPanelDlg(Context context, int flags, Long intMax, Long value, 
			OnDigitInputedListener listener)
	{
		super(context);
		mFlags = flags;
		mIntMax = intMax;
		mValue = value;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.digit_panel_dlg);
		
		mEdtDisplay = (EditText) findViewById(R.id.edt_display);
		// Typed by the keys only.
		mEdtDisplay.setKeyListener(null);
		for (int id : NUM_KEYS)
			findViewById(id).setOnClickListener(this);
		for (int id : OTHER_KEYS)
			findViewById(id).setOnClickListener(this);
		
		// A stored value is in cents, so valueOf(1234, 2) shows 12.34, or 12 when FLAG_DOT is off.
		if (mValue != null)
			showNumber(BigDecimal.valueOf(mValue, 2));
		else
			mEdtDisplay.setText("");
	}
	
	public void onClick(View v)
	{
		final int id = v.getId();
		String text = mEdtDisplay.getText().toString();
		
		for (int i = 0; i < NUM_KEYS.length; i++) {
			if (id == NUM_KEYS[i]) {
				inputDigit(mNewEntry ? "" : text, i);
				return;
			}
		}
		
		switch (id) {
		case R.id.key_dot:
			if ((mFlags & FLAG_DOT) == 0)
				break;
			if (mNewEntry)
				text = "";
			if (!text.contains(".")) {
				// A dot on an empty or lone minus entry gets a leading zero, so "-" becomes "-0.".
				if (text.length() == 0 || text.equals("-"))
					text += "0";
				setEntry(text + ".");
			}
			break;
		case R.id.key_sign:
			setEntry(text.startsWith("-") ? text.substring(1) : "-" + text);
			break;
		case R.id.key_backspace:
			if (text.length() > 0)
				setEntry(text.substring(0, text.length() - 1));
			break;
		case R.id.key_ac:
			mLeft = null;
			mPendingOp = 0;
			setEntry("");
			break;
		case R.id.key_add:
		case R.id.key_minus:
		case R.id.key_multiple:
		case R.id.key_div:
			// If an operator is pending and no digits have been typed since, only the operator is
			// swapped: 5 + - 3 = gives 2. If digits were typed, the pending operation runs first,
			// so 2 + 3 + shows 5 and keeps it as the left operand.
			if (mPendingOp != 0 && !mNewEntry) {
				if (!finishPendingOp())
					break;
			} else if (mPendingOp == 0) {
				// An empty display gives no operand.
				if (text.length() == 0)
					break;
				mLeft = parseDisplay();
				if (mLeft == null)
					break;
			}
			mPendingOp = id;
			mNewEntry = true;
			break;
		case R.id.key_equal:
			finishEntry();
			break;
		case R.id.btn_ok:
			onOk();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}
	
	private void onOk()
	{
		if (!finishEntry())
			return;
		
		// An emptied display on OK hands back null, clearing the value.
		if (mEdtDisplay.getText().length() == 0) {
			mListener.onDigitInputed(null);
			dismiss();
			return;
		}
		BigDecimal number = parseDisplay();
		if (number == null)
			return;
		// A display of 12.34 gives 1234 cents; with FLAG_DOT off the display is whole, so 12 gives
		// 1200.
		long value = number.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
		
		if (value > 0 && (mFlags & FLAG_POSITIVE) == 0) {
			toast(getContext().getText(R.string.err_positive_value));
		} else if (value == 0 && (mFlags & FLAG_ZERO) == 0) {
			toast(getContext().getText(R.string.err_zero_value));
		} else if (value < 0 && (mFlags & FLAG_NEGATIVE) == 0) {
			toast(getContext().getText(R.string.err_negative_value));
		} else if (mIntMax != null && value > mIntMax * 100) {
			toast(getContext().getString(R.string.value_less_than, mIntMax));
		} else {
			mListener.onDigitInputed(value);
			dismiss();
		}
	}
	
	private void inputDigit(String text, int digit)
	{
		int dot = text.indexOf('.');
		if (dot >= 0) {
			// At most two decimals, so "1.23" ignores a further digit.
			if (text.length() - dot - 1 >= MAX_DECIMALS)
				return;
		} else {
			// A lone zero is dropped so that "0" then 5 gives "5", not "05".
			if (text.equals("0") || text.equals("-0"))
				text = text.substring(0, text.length() - 1);
			// The sign is not counted toward the twelve whole digits.
			if (text.replace("-", "").length() >= MAX_INT_DIGITS) {
				toast(getContext().getText(R.string.exceed_max));
				return;
			}
		}
		setEntry(text + digit);
	}
	
	/**
	 * The = key: finishes any pending operation, and the next digit starts a new number.
	 * @return false when the operation is refused
	 */
	private boolean finishEntry()
	{
		if (mPendingOp != 0 && !mNewEntry && !finishPendingOp())
			return false;
		mPendingOp = 0;
		mNewEntry = true;
		return true;
	}
	
	/**
	 * Applies the pending operation to mLeft and the display, and shows the result.
	 * @return false when refused, with its toast shown
	 */
	private boolean finishPendingOp()
	{
		BigDecimal right = parseDisplay();
		if (right == null)
			return false;
		BigDecimal result;
		switch (mPendingOp) {
		case R.id.key_add:
			result = mLeft.add(right);
			break;
		case R.id.key_minus:
			result = mLeft.subtract(right);
			break;
		case R.id.key_multiple:
			result = mLeft.multiply(right);
			break;
		default:
			if (right.signum() == 0) {
				toast(getContext().getText(R.string.div_by_0));
				return false;
			}
			// Division rounds to the display scale: 1 / 3 gives 0.33 with FLAG_DOT and 0 without.
			result = mLeft.divide(right, getScale(), RoundingMode.HALF_UP);
			break;
		}
		result = result.setScale(getScale(), RoundingMode.HALF_UP);
		// A result over twelve whole digits is refused, and mLeft and the display are left as they
		// were.
		if (result.abs().toBigInteger().toString().length() > MAX_INT_DIGITS) {
			toast(getContext().getText(R.string.exceed_max));
			return false;
		}
		mLeft = result;
		showNumber(result);
		return true;
	}
	
	/**
	 * @return the display's number, or null with the invalid_value toast
	 */
	private BigDecimal parseDisplay()
	{
		try {
			return new BigDecimal(mEdtDisplay.getText().toString());
		} catch (NumberFormatException e) {
			toast(getContext().getText(R.string.invalid_value));
			return null;
		}
	}
	
	private int getScale()
	{
		return (mFlags & FLAG_DOT) != 0 ? MAX_DECIMALS : 0;
	}
	
	// Shown as DigitInputBox shows it: 10.34, or 10 without the dot flag.
	private void showNumber(BigDecimal number)
	{
		// Results already have this scale; DOWN matters only for the starting value when FLAG_DOT
		// is off.
		mEdtDisplay.setText(number.setScale(getScale(), RoundingMode.DOWN).toPlainString());
	}
	
	private void setEntry(String text)
	{
		mEdtDisplay.setText(text);
		// Any edit by a key counts as typing, so a later digit appends.
		mNewEntry = false;
	}
	
	private void toast(CharSequence msg)
	{
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
