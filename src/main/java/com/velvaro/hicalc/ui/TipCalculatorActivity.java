/*
 * Computes a tip and totals from a bill amount, an optional tax rate removed from the base, a tip
 * percent (15, 20 or custom), a split count and rounding of either tip or total. Every input
 * change calls doTipCalculate, which recomputes all results from the current widget state. Amounts
 * and rates are longs scaled by 100: 5000 is 50.00, 1500 is 15%. Tax rate and tip choice are
 * written to shared preferences in onDestroy and read back in onCreate, with -1 meaning none.
 */
package com.velvaro.hicalc.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.utils.SystemUtils;
import com.velvaro.hicalc.widget.DigitInputBox;
import com.velvaro.hicalc.widget.DigitPanelDlg;

public class TipCalculatorActivity extends Activity implements DigitInputBox.OnUserInputedListener,
	View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	private static final String TAX_RATE_DEFAULT = "tipcalc_tax_rate_default";
	private static final String TIP_PERCENT_DEFAULT = "tipcalc_tip_percent_default";
	
	/**
	 * Marks an unset saved value and, in doTipCalculate, a tip percent not yet chosen.
	 */
	private static final int INVALID_VALUE = -1;
	private static final String NA_STRING = "n/a";
	
	// UI related
	private CheckBox mCbExcludeTax;
	private CheckBox mCbRoundTip;
	private CheckBox mCbRoundTotal;
	private DigitInputBox mDibBillAmount;
	private DigitInputBox mDibTaxRate;
	private DigitInputBox mDibTipPerOther;
	private RadioGroup mRgTipPercent;
	private View mVTotalPerPerson;
	private TextView mTvSplit;
	private TextView mTvTipAmount;
	private TextView mTvTipPercent;
	private TextView mTvTotalBill;
	private TextView mTvTotalPerPerson;
	
	// Business related
	private int mSplit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_calculator);
		
		// insert ad
		SystemUtils.InsertAdMob(this);
		
		SharedPreferences settings = this.getSharedPreferences(SystemUtils.CFG_FILE_NAME, MODE_PRIVATE);
		long taxRateDefault = settings.getLong(TAX_RATE_DEFAULT, INVALID_VALUE);
		long tipPerDefault = settings.getLong(TIP_PERCENT_DEFAULT, INVALID_VALUE);
		
		mDibBillAmount = (DigitInputBox) findViewById(R.id.dib_bill_amount);
		mDibBillAmount.setOnUserInputedListener(this);
		
		mCbExcludeTax = (CheckBox) findViewById(R.id.cb_exclude_tax);
		mCbExcludeTax.setOnClickListener(this);
		mDibTaxRate = (DigitInputBox) findViewById(R.id.dib_tax_rate);
		mDibTaxRate.setOnUserInputedListener(this);
		mDibTaxRate.configIntMax(100L);
		if (taxRateDefault != INVALID_VALUE) {
			mCbExcludeTax.setChecked(true);
			mDibTaxRate.setValue(taxRateDefault);
		} else {
			mCbExcludeTax.setChecked(false);
			mDibTaxRate.setEnabled(false);
		}
		
		mTvTipPercent = (TextView) findViewById(R.id.tv_tip_percent);
		mRgTipPercent = (RadioGroup) findViewById(R.id.rg_tip_per);
		mDibTipPerOther = (DigitInputBox) findViewById(R.id.dib_tip_per);
		mDibTipPerOther.setOnUserInputedListener(this);
		mDibTipPerOther.configIntMax(100L);
		mDibTipPerOther.setConfigFlags(DigitPanelDlg.FLAG_POSITIVE);
		mDibTipPerOther.setEnabled(false);
		if (tipPerDefault != INVALID_VALUE) {
			// 1500 and 2000 are the codes onDestroy stores for the 15% and 20% buttons; any other
			// saved value restores the custom field.
			if (tipPerDefault == 1500) {
				mRgTipPercent.check(R.id.rb_per_15);
			} else if (tipPerDefault == 2000) {
				mRgTipPercent.check(R.id.rb_per_20);
			} else {
				mRgTipPercent.check(R.id.rb_per_other);
				mDibTipPerOther.setEnabled(true);
				mDibTipPerOther.setValue(tipPerDefault);
			}
		}
		
		// Registered after restoring the default, so check() above does not run doTipCalculate
		// before the result views are looked up.
		mRgTipPercent.setOnCheckedChangeListener(this);
				
		mSplit = 1;
		mTvSplit = (TextView) findViewById(R.id.tv_split);
		mTvSplit.setText(Integer.toString(mSplit));
		this.findViewById(R.id.btn_split_decrease).setOnClickListener(this);
		this.findViewById(R.id.btn_split_increase).setOnClickListener(this);
		
		mTvTipAmount = (TextView) findViewById(R.id.tv_tip_amount);
		mTvTotalBill = (TextView) findViewById(R.id.tv_total_bill);
		mTvTotalPerPerson = (TextView) findViewById(R.id.tv_total_per_person);
		mVTotalPerPerson = findViewById(R.id.ll_total_per_person);
		// The per-person row stays hidden until the split reaches 2.
		mVTotalPerPerson.setVisibility(View.GONE);
		setResultToNA();
		
		mCbRoundTip = (CheckBox) findViewById(R.id.cb_round_tip);
		mCbRoundTip.setOnClickListener(this);
		mCbRoundTotal = (CheckBox) findViewById(R.id.cb_round_total);
		mCbRoundTotal.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		SharedPreferences settings = this.getSharedPreferences(SystemUtils.CFG_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		Long tmp;
		// -1 is stored when tax exclusion is off or its rate is empty, so the next start leaves
		// the box unchecked.
		long value = INVALID_VALUE;
		
		// tax rate
		if (mCbExcludeTax.isChecked()) {
			tmp = mDibTaxRate.getValue();
			if (tmp != null)
				value = tmp.longValue();
		}
		editor.putLong(TAX_RATE_DEFAULT, value);
		
		// tip percent
		value = INVALID_VALUE;
		// With no button checked the tip default stays -1.
		switch (mRgTipPercent.getCheckedRadioButtonId()) {
		case R.id.rb_per_15:
			value = 1500;
			break;
		case R.id.rb_per_20:
			value = 2000;
			break;
		case R.id.rb_per_other:
			tmp = mDibTipPerOther.getValue();
			if (tmp != null)
				value = tmp.longValue();
			break;
		default:
			break;
		}
		editor.putLong(TIP_PERCENT_DEFAULT, value);
		
		editor.commit();
		
		super.onDestroy();
	}
	
	@Override
	public void onInputed(DigitInputBox v, Long value) {
		doTipCalculate();
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.cb_exclude_tax:
			mDibTaxRate.setEnabled(mCbExcludeTax.isChecked());
			break;
		case R.id.btn_split_increase:
			mSplit++;
			mTvSplit.setText(Integer.toString(mSplit));
			if (mSplit == 2)
				mVTotalPerPerson.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_split_decrease:
			// The split never drops below 1, keeping the divisor in doTipCalculate at least 1.
			if (mSplit > 1) {
				mSplit--;
				mTvSplit.setText(Integer.toString(mSplit));
				if (mSplit == 1)
					mVTotalPerPerson.setVisibility(View.GONE);
			}
			break;
		case R.id.cb_round_tip:
			// Rounding the tip and rounding the total exclude each other; checking one clears the
			// other.
			if (mCbRoundTip.isChecked()) {
				mCbRoundTotal.setChecked(false);
			}
			break;
		case R.id.cb_round_total:
			if (mCbRoundTotal.isChecked()) {
				mCbRoundTip.setChecked(false);
			}
			break;
		}
		
		doTipCalculate();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mDibTipPerOther.setEnabled(checkedId == R.id.rb_per_other);
		doTipCalculate();
	}
	
	private void setResultToNA() {
		mTvTipAmount.setText(NA_STRING);
		mTvTotalBill.setText(NA_STRING);
		mTvTotalPerPerson.setText(NA_STRING);
		mTvTipPercent.setText(getText(R.string.tip_percent));
	}
	
	/**
	 * Example: bill 5000 with 825 tax gives billBase 50 / 1.0825 = 46.19; at 15% the tip is
	 * round(692.8) = 693, the total 5693 and, split 2, each pays round(2846.5) = 2847.
	 */
	private void doTipCalculate() {
		Long tmp = mDibBillAmount.getValue();
		if (tmp == null) {
			setResultToNA();
		} else {
			long dispBillOriginal = tmp.longValue();
			// The bill is entered in hundredths; the base is kept in whole units for the tax and
			// tip math.
			double billBase = dispBillOriginal / 100.0;
			
			if (mCbExcludeTax.isChecked()) {
				tmp = mDibTaxRate.getValue();
				if (tmp == null) {
					setResultToNA();
					return;
				}
				double rate = tmp / 10000.0;
				// The bill is taken to include tax, so dividing by 1 + rate leaves the pre-tax
				// amount the tip is based on.
				billBase = billBase / (1.0d + rate);
			}
			
			double tipPercent = INVALID_VALUE;
			switch (mRgTipPercent.getCheckedRadioButtonId()) {
			case R.id.rb_per_15:
				tipPercent = 0.15d;
				break;
			case R.id.rb_per_20:
				tipPercent = 0.20d;
				break;
			case R.id.rb_per_other:
				tmp = mDibTipPerOther.getValue();
				if (tmp != null) {
					tipPercent = tmp / 10000.0;
				}
				break;
			}
			
			// Negative means no button is checked or the custom field is empty.
			if (tipPercent < 0) {
				setResultToNA();
			} else {
				boolean round_tip = mCbRoundTip.isChecked();
				boolean round_total = mCbRoundTotal.isChecked();
				
				long dispTipAmount = Math.round(billBase * tipPercent * 100.0);
				long dispTotalBill = dispTipAmount + dispBillOriginal;
				double totalBill = dispTotalBill;
				long dispTotalPerPerson = Math.round(totalBill / mSplit); // default value
				
				if (round_tip) {
					// After the tip is rounded, the total and the per-person share are recomputed
					// from it.
					dispTipAmount = SystemUtils.FakeFloat.round(dispTipAmount);
					dispTotalBill = dispTipAmount + dispBillOriginal;
					totalBill = dispTotalBill;
					dispTotalPerPerson = Math.round(totalBill / mSplit);
				} else if (round_total) {
					// With a split, each share is rounded and the total rebuilt as share times
					// split; a zero share is left as is.
					if (mSplit > 1) {
						if (dispTotalPerPerson > 0) {
							dispTotalPerPerson = SystemUtils.FakeFloat.round(dispTotalPerPerson);
							dispTotalBill = dispTotalPerPerson * mSplit;
						}
					} else {
						dispTotalBill = SystemUtils.FakeFloat.round(dispTotalBill);
					}
					// The tip becomes whatever difference makes the rounded total hold.
					dispTipAmount = dispTotalBill - dispBillOriginal;
				}
				
				mTvTipAmount.setText(SystemUtils.FakeFloat.toString(dispTipAmount));
				mTvTotalBill.setText(SystemUtils.FakeFloat.toString(dispTotalBill));
				// With no split the per-person text is left untouched, since its row is hidden.
				if (mSplit > 1)
					mTvTotalPerPerson.setText(SystemUtils.FakeFloat.toString(dispTotalPerPerson));
				
				String strRoundPer = this.getText(R.string.tip_percent).toString();
				// Shows the effective rate after rounding: the tip in hundredths over the base in
				// whole units is already a percent, e.g. 700 / 46.19 gives 15.15%. The billBase
				// check keeps a zero bill from dividing by zero.
				if ((round_tip || round_total) && billBase > 0.0) {
					double per = dispTipAmount / billBase;
					strRoundPer = String.format("%s (%s %.2f%%)", strRoundPer, getText(R.string.round_percent_to), per);
				}
				mTvTipPercent.setText(strRoundPer);
			}
		}
	}
	
}
