/*
 * Computes a sale price from an original price, a discount, an optional extra discount taken on
 * the already-discounted price, and a tax rate, and shows each saving and the final price. Every
 * input box reports edits to onInputed, which re-reads all four boxes and redraws every result, so
 * results never depend on which box changed. The tax rate persists across launches: onCreate reads
 * it from shared preferences and onDestroy writes it back.
 */
package com.velvaro.hicalc.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.utils.SystemUtils;
import com.velvaro.hicalc.widget.DigitInputBox;
import com.velvaro.hicalc.widget.DigitPanelDlg;

public class DiscountCalculatorActivity extends Activity
        implements DigitInputBox.OnUserInputedListener {
    
    private static final String NA_STRING = "n/a";
    private static final String TAX_RATE_DEFAULT = "disctcalc_tax_rate_default";
    
    /**
     * Zero is both the starting value of the percentage boxes and the fallback for a missing
     * stored or current tax rate.
     */
    private static final long VALUE_0 = 0L;
    
    private DigitInputBox mDibOrigPrice;
    private DigitInputBox mDibDiscount;
    private DigitInputBox mDibAddiDiscount;
    private DigitInputBox mDibTaxRate;
    
    private TextView mTvSaveDisc;
    private TextView mTvSaveAddiDisc;
    private TextView mTvSaveTax;
    
    private TextView mTvFinalPrice;
    private TextView mTvTotalSave;
    
    private TextView mTvTotalDiscount;
    
    /**
     * Holds -1 whenever results show n/a, otherwise the last computed final price in the same
     * scaled units as the boxes.
     */
    private long mFinalPrice;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount_calculator);
        
        SystemUtils.InsertAdMob(this);
        
        mDibOrigPrice = (DigitInputBox)findViewById(R.id.dib_original_price);
        mDibOrigPrice.setOnUserInputedListener(this);
        
        mDibDiscount = (DigitInputBox)findViewById(R.id.dib_discount);
        mDibDiscount.setOnUserInputedListener(this);
        // Caps the integer part at 100 so a discount can't exceed the whole price; onInputed
        // divides the stored value by 10000 to get a fraction.
        mDibDiscount.configIntMax(100L);
        mDibDiscount.setConfigFlags(DigitPanelDlg.FLAG_POSITIVE | DigitPanelDlg.FLAG_ZERO);
        mDibDiscount.setValue(VALUE_0);
        
        mDibAddiDiscount = (DigitInputBox)findViewById(R.id.dib_additional_discount);
        mDibAddiDiscount.setOnUserInputedListener(this);
        mDibAddiDiscount.configIntMax(100L);
        mDibAddiDiscount.setConfigFlags(DigitPanelDlg.FLAG_POSITIVE | DigitPanelDlg.FLAG_ZERO);
        mDibAddiDiscount.setValue(VALUE_0);
        // Starts disabled because the discount starts at zero; onInputed enables it only once a
        // positive discount exists.
        mDibAddiDiscount.setEnabled(false);
        
        mDibTaxRate = (DigitInputBox)findViewById(R.id.dib_tax_rate);
        mDibTaxRate.setOnUserInputedListener(this);
        mDibTaxRate.setConfigFlags(DigitPanelDlg.FLAG_POSITIVE | DigitPanelDlg.FLAG_ZERO | DigitPanelDlg.FLAG_DOT);
        mDibTaxRate.configIntMax(100L);
        // get default tax rate from shared preference
        SharedPreferences settings = getSharedPreferences(SystemUtils.CFG_FILE_NAME, MODE_PRIVATE);
        long taxRateDefault = settings.getLong(TAX_RATE_DEFAULT, VALUE_0);
        mDibTaxRate.setValue(taxRateDefault);
        
        mTvSaveDisc = (TextView)findViewById(R.id.tv_save_disc);
        mTvSaveAddiDisc = (TextView)findViewById(R.id.tv_save_addi_disc);
        mTvSaveTax = (TextView)findViewById(R.id.tv_save_tax);
        mTvFinalPrice = (TextView)findViewById(R.id.tv_final_price);
        mTvTotalSave = (TextView)findViewById(R.id.tv_total_save);
        
        mTvTotalDiscount = (TextView)findViewById(R.id.tv_total_discount);
        mTvTotalDiscount.setVisibility(View.GONE);
        
        // No original price has been entered yet, so results start as n/a.
        setResultToNA();
    }

    @Override
    protected void onDestroy() {
        // save default tax rate into shared preference
        SharedPreferences settings = getSharedPreferences(SystemUtils.CFG_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        long value = VALUE_0;
        // The box may be empty, in which case zero is saved instead of unboxing null.
        Long tmp = mDibTaxRate.getValue();
        if (tmp != null)
            value = tmp;
        editor.putLong(TAX_RATE_DEFAULT, value);
        editor.commit();
        super.onDestroy();
    }
    
    private void setResultToNA() {
        mTvSaveDisc.setVisibility(View.INVISIBLE);
        mTvSaveAddiDisc.setVisibility(View.INVISIBLE);
        mTvSaveTax.setVisibility(View.INVISIBLE);
        mTvFinalPrice.setText(NA_STRING);
        mTvTotalSave.setText(NA_STRING);
        mFinalPrice = -1;
    }
    
    @SuppressWarnings("boxing")
    @Override
    public void onInputed(DigitInputBox v, Long value) {
        // Resetting empty percentage boxes to zero keeps the later unboxing of their values from
        // failing on null; only the original price may stay empty, which turns the results to n/a.
        if ((value == null) && (v.getId() != R.id.dib_original_price)) {
            v.setValue(VALUE_0);
        }
        
        Long tmp = mDibDiscount.getValue();
        double discount = tmp;
        // A stored 2000 becomes 0.20 here.
        discount /= 10000;
        
        double addi_discount = VALUE_0;
        // The extra discount counts only while a main discount is positive, so a value left in the
        // disabled box is ignored.
        if (discount > 0.0) {
            addi_discount = mDibAddiDiscount.getValue();
            addi_discount /= 10000;
            mDibAddiDiscount.setEnabled(true);
        } else {
            mDibAddiDiscount.setEnabled(false);
        }
        
        if (addi_discount > 0.0) {
            // Combined rate of two chained discounts: with 0.20 and 0.10, 1 - 0.8*0.9 = 0.28,
            // shown from 2800.
            long dispTotalDisc = Math.round((1 - (1-discount)*(1-addi_discount)) * 10000);
            mTvTotalDiscount.setText(String.format(getText(R.string.total_discount).toString(), SystemUtils.FakeFloat.toString(dispTotalDisc)));
            mTvTotalDiscount.setVisibility(View.VISIBLE);
        } else {
            mTvTotalDiscount.setVisibility(View.GONE);
        }
        
        double tax_rate = mDibTaxRate.getValue();
        tax_rate /= 10000;
        
        String save_format = getText(R.string.sub_save).toString();
        
        tmp = mDibOrigPrice.getValue();
        // An empty original price blanks all results but still leaves the total-discount line
        // above up to date.
        if (tmp == null) {
            setResultToNA();
        } else {
            long dispOrigPrice = tmp;
            // Savings stay in the boxes' scaled units: price 10000 at 0.20 saves 2000.
            long dispSaveDisc = Math.round(dispOrigPrice * discount);
            if (dispSaveDisc > 0) {
                mTvSaveDisc.setText(String.format(save_format, SystemUtils.FakeFloat.toString(dispSaveDisc)));
                mTvSaveDisc.setVisibility(View.VISIBLE);
            } else {
                mTvSaveDisc.setVisibility(View.INVISIBLE);
            }
            
            // The extra discount applies to what remains after the first: (10000-2000)*0.10 = 800.
            long dispSaveAddiDisc = Math.round((dispOrigPrice - dispSaveDisc) * addi_discount);
            if (dispSaveAddiDisc > 0) {
                mTvSaveAddiDisc.setText(String.format(save_format, SystemUtils.FakeFloat.toString(dispSaveAddiDisc)));
                mTvSaveAddiDisc.setVisibility(View.VISIBLE);
            } else {
                mTvSaveAddiDisc.setVisibility(View.INVISIBLE);
            }
            
            // Tax saved is tax on the discounted amounts: (2000+800)*0.05 = 140, making a total
            // saving of 2940.
            long dispSaveTax = Math.round((dispSaveDisc + dispSaveAddiDisc) * tax_rate);
            if (dispSaveTax > 0) {
                mTvSaveTax.setText(String.format(save_format, SystemUtils.FakeFloat.toString(dispSaveTax)));
                mTvSaveTax.setVisibility(View.VISIBLE);
            } else {
                mTvSaveTax.setVisibility(View.INVISIBLE);
            }
            
            mTvTotalSave.setText(SystemUtils.FakeFloat.toString(dispSaveDisc + dispSaveAddiDisc + dispSaveTax));
            
            // Tax is added to the reduced price: (10000-2000-800)*1.05 = 7560.
            mFinalPrice = Math.round((dispOrigPrice - dispSaveDisc - dispSaveAddiDisc) * (1 + tax_rate));
            mTvFinalPrice.setText(SystemUtils.FakeFloat.toString(mFinalPrice));
        }
        
    }
}
