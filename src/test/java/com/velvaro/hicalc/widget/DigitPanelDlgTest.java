/*
 * Robolectric tests of the digit panel dialog that the discount calculator's DigitInputBox fields
 * open, driven through PanelInput key strings. The box hands back a Long in hundredths, or null
 * when cleared. It keeps its old value whenever the panel refuses an entry or is cancelled.
 */
package com.velvaro.hicalc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.velvaro.hicalc.PanelInput;
import com.velvaro.hicalc.R;
import com.velvaro.hicalc.ui.DiscountCalculatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DigitPanelDlgTest {
	private Activity mScreen;
	private DigitInputBox mPrice;	// flags 9: positive, dot; no IntMax
	private DigitInputBox mDiscount;	// flags 3: positive, zero; IntMax 100

	@Before
	public void setUp() {
		mScreen = Robolectric.buildActivity(DiscountCalculatorActivity.class).setup().get();
		mPrice = (DigitInputBox) mScreen.findViewById(R.id.dib_original_price);
		mDiscount = (DigitInputBox) mScreen.findViewById(R.id.dib_discount);
	}

	private static String display(Dialog panel) {
		return ((TextView) panel.findViewById(R.id.edt_display)).getText().toString();
	}

	@Test
	public void entryWithTwoDecimalsComesBackInHundredths() {
		// The third decimal is dropped, not rounded: 12.345 gives 1234.
		Dialog panel = PanelInput.enter(mPrice, "12.345");
		assertFalse(panel.isShowing());
		assertEquals(Long.valueOf(1234), mPrice.getValue());
		assertEquals("12.34", mPrice.getText().toString());
	}

	@Test
	public void operationsChainPocketCalculatorStyle() {
		// Keys are applied left to right: 12 + 3 = 15, then * 2 = 30, not 18.
		Dialog panel = PanelInput.type(mPrice, "12+3*2=");
		assertEquals("30.00", display(panel));
		PanelInput.type(mPrice, "7/2").findViewById(R.id.btn_ok).performClick();
		assertEquals(Long.valueOf(350), mPrice.getValue());
		// Without the dot flag the dot key does nothing and results are whole.
		PanelInput.enter(mDiscount, "2.5");
		assertEquals(Long.valueOf(2500), mDiscount.getValue());
		// The panel opens on the box's value; the next digit starts a new number.
		panel = PanelInput.type(mPrice, "");
		assertEquals("3.50", display(panel));
		// The 9 is deleted again, so 8 negated shows -8.
		assertEquals("-8", display(PanelInput.type(mPrice, "9<8~")));
	}

	@Test
	public void refusalsShowTheirToastAndKeepThePanelOpen() {
		mPrice.setValue(500L);
		// Each string must be refused with its toast while the box keeps 500, that is 5.00.
		String[][] cases = {
			{"0K", mScreen.getString(R.string.err_zero_value)},
			{"5~K", mScreen.getString(R.string.err_negative_value)},
			{"C~K", mScreen.getString(R.string.invalid_value)},
			{"8/0=", mScreen.getString(R.string.div_by_0)},
			{"1234567890123", mScreen.getString(R.string.exceed_max)},
		};
		for (String[] c : cases) {
			Dialog panel = PanelInput.type(mPrice, c[0]);
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			assertTrue(c[0], panel.isShowing());
			panel.dismiss();
			assertEquals(Long.valueOf(500), mPrice.getValue());
		}
		// The discount's IntMax of 100 lets 100 through, stored as 10000, and refuses 101.
		Dialog panel = PanelInput.enter(mDiscount, "101");
		assertEquals(mScreen.getString(R.string.value_less_than, 100L), ShadowToast.getTextOfLatestToast());
		assertTrue(panel.isShowing());
		PanelInput.enter(mDiscount, "100");
		assertEquals(Long.valueOf(10000), mDiscount.getValue());
	}

	@Test
	public void cancelKeepsTheValueAndEmptyOkHandsBackNull() {
		mPrice.setValue(1034L);
		// X closes the panel and keeps 10.34; an OK on a cleared panel sets null rather than
		// refusing zero.
		Dialog panel = PanelInput.type(mPrice, "99X");
		assertFalse(panel.isShowing());
		assertEquals(Long.valueOf(1034), mPrice.getValue());
		PanelInput.enter(mPrice, "C");
		assertNull(mPrice.getValue());
		assertEquals("", mPrice.getText().toString());
	}
}
