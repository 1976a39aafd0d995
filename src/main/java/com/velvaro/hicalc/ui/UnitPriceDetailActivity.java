/*
 * Edits one item of a unit-price compare set kept in UnitPriceCompareActivity's static list.
 * onCreate reads a set index and an item index from the intent, picks the unit list for the set's
 * type, and fills the views from the existing item or, for a new item, selects the set's last-used
 * unit. On save, onClick checks the price and quantity, creates or updates the item, recomputes
 * the set, and reports RESULT_OK. onActivityResult passes map picks from the owner activity to the
 * location button.
 */
package com.velvaro.hicalc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.utils.SystemUtils;
import com.velvaro.hicalc.widget.DigitInputBox;
import com.velvaro.hicalc.widget.LocationButton;

import java.util.Collections;
import java.util.Locale;

public class UnitPriceDetailActivity extends Activity implements View.OnClickListener {
	private UnitPriceCompareActivity.CompareSet mCmpSet = null;
	private UnitPriceCompareActivity.CompareItem mCmpItem = null;
	
	private DigitInputBox mDibPrice = null;
	private EditText mEdtQuantity = null;
	private Spinner mSpnUnit = null;
	private LocationButton mLb = null;
	private EditText mEdtNote = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_price_compare_detail);
		
		// Defaults the result to canceled, so discard, back, or any failed check reports no
		// change; only a completed save replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		
		// Holds {set index, item index}; an item index of INVALID_INDEX means a new item.
		int[] indexes = getIntent().getIntArrayExtra(UnitPriceCompareActivity.CMP_SET_AND_ITEM_INDEX);
		// The extra must hold two entries, and the set index must be valid in getAllSets().
		mCmpSet = UnitPriceCompareActivity.getAllSets().get(indexes[0]);
		int index = indexes[1];
		
		mDibPrice = (DigitInputBox)findViewById(R.id.dib_price);
		mEdtQuantity = (EditText)findViewById(R.id.edt_quantity);
		mEdtQuantity.setKeyListener(new SystemUtils.CustomDigitsKeyListener(false, true));
		mSpnUnit = (Spinner)findViewById(R.id.spn_unit);
		// The unit choices depend on the set's type, and the selected position is what gets stored
		// as unit_index.
		int resId = 0;
		switch(mCmpSet.type) {
		case WEIGHT:
			resId = R.array.weight_unit_list;
			break;
		case VOLUME:
			resId = R.array.volume_unit_list;
			break;
		case EACH:
			resId = R.array.each_unit_list;
			break;
		case LENGTH:
			resId = R.array.length_unit_list;
			break;
		}
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, 
				resId, R.layout.spinner_item);
	    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mSpnUnit.setAdapter(adapter);
		// The type name is looked up by the enum ordinal, so unit_type_list must list the types in
		// the enum's order.
		String prompt = String.format(
				getText(R.string.select_unit_dlg_title).toString(), 
				getResources().getStringArray(R.array.unit_type_list)[mCmpSet.type.ordinal()]
		);
		mSpnUnit.setPrompt(prompt);
		mLb = (LocationButton)findViewById(R.id.btn_location);
		// setOwner resets the stored location to invalid, so it has to run before the setValue
		// below loads the item's location.
		mLb.setOwner(this);
		mEdtNote = (EditText)findViewById(R.id.edt_note);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_discard).setOnClickListener(this);
		
		if(index != UnitPriceCompareActivity.INVALID_INDEX) {
			mCmpItem = mCmpSet.items.get(index);
			mDibPrice.setValue(mCmpItem.price);
			// Locale.US keeps a dot as the decimal separator, so Double.valueOf can parse the text
			// again on save, e.g. 1.5 becomes "1.500".
			mEdtQuantity.setText(String.format(Locale.US, "%.3f", mCmpItem.quantity));
			mSpnUnit.setSelection(mCmpItem.unit_index);
			mEdtNote.setText(mCmpItem.note);
			mLb.setValue(new LocationButton.LocationPack(
					mCmpItem.loc_lat, 
					mCmpItem.loc_long, 
					mCmpItem.loc_address
			));
		} else {
			mCmpItem = null;
			// A new item starts with the unit saved most recently in this set.
			mSpnUnit.setSelection(mCmpSet.latest_u_index);
		}
	}
	
	
	// Save the item into the compare set, or discard it
	public void onClick(View v) 
	{
		if(v.getId() == R.id.btn_save) {
			// The value is in cents; null (nothing entered) and zero are both rejected.
			Long tmp = mDibPrice.getValue();
			if(tmp == null || tmp == 0) {
				Toast.makeText(
						this, 
						getText(R.string.err_invalid_uprice).toString(), 
						Toast.LENGTH_SHORT
				).show();
				return;
			}
			long dispPrice = tmp; // cents
			
			String str = mEdtQuantity.getText().toString();
			double quantity;
			try {
				quantity = Double.valueOf(str);
				// Example: 1.23456 times 1000 is 1234.56, which rounds to 1235, giving 1.235.
				quantity = Math.round(quantity * 1000) / 1000.0; // round to 0.001
			} catch (NumberFormatException e) {
				// On a parse failure, -1 sends the input to the same rejection as a non-positive
				// quantity.
				quantity = -1;
			}
			// Written as !(quantity > 0) so that NaN, which Double.valueOf accepts, is rejected
			// along with zero and negatives.
			if(!(quantity > 0)) {
				Toast.makeText(
						this, 
						getText(R.string.err_invalid_quantity).toString(), 
						Toast.LENGTH_SHORT
				).show();
				return;
			}
			
			int u_index = mSpnUnit.getSelectedItemPosition();
			String note = mEdtNote.getText().toString();
			LocationButton.LocationPack loc = mLb.getValue();
			
			// SUCCESS
			if(mCmpItem == null) {
				mCmpItem = new UnitPriceCompareActivity.CompareItem(
						dispPrice,
						quantity,
						u_index,
						note,
						loc._lat,
						loc._lon,
						loc._addr
				);
				
				mCmpSet.items.add(mCmpItem);
			} else {
				mCmpItem.setValue(
						dispPrice,
						quantity,
						u_index,
						note,
						loc._lat,
						loc._lon,
						loc._addr
				);
			}
			
			// The edited item is recomputed before the list is sorted by its natural order, and
			// the percentages are computed afterwards on the sorted list.
			mCmpSet.calcCmpPrice(mCmpItem);
			Collections.sort(mCmpSet.items);
			mCmpSet.calcDiffPercent();
			// Remembers the unit so the next new item in this set starts with it.
			mCmpSet.latest_u_index = u_index;
			
			setResult(Activity.RESULT_OK);
		}
		
		// Both buttons end here; discard and failed checks leave the result canceled.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only map results are forwarded; missing extras fall back to INVALID_LOC_LLI.
		if(resultCode == Activity.RESULT_OK && requestCode == LocationButton.G_LOC_BTN_MAP_REQ_CODE) {
			double lat = data.getDoubleExtra(LocationButton.MAP_EXP_LOC_LAT, 
						SystemUtils.INVALID_LOC_LLI);
			double lon = data.getDoubleExtra(LocationButton.MAP_EXP_LOC_LON, 
						SystemUtils.INVALID_LOC_LLI);
			mLb.locationUpdatedInMap(lat, lon);
		}
	}
	
}
