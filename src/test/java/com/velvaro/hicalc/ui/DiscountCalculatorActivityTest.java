/*
 * Robolectric tests of the discount screen that enter amounts through the keypad and read back the
 * computed savings and final price. One test rebuilds the activity to check the stored tax rate.
 */
package com.velvaro.hicalc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velvaro.hicalc.PanelInput;
import com.velvaro.hicalc.R;
import com.velvaro.hicalc.widget.DigitInputBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiscountCalculatorActivityTest {
	private ActivityController<DiscountCalculatorActivity> mController;
	private Activity mScreen;

	@Before
	public void setUp() {
		// Each test starts from a fully created, resumed screen.
		mController = Robolectric.buildActivity(DiscountCalculatorActivity.class).setup();
		mScreen = mController.get();
	}

	private View view(int id) {
		return mScreen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void compoundDiscountsAndTaxGiveFinalPrice() {
		// 100 less 20% leaves 80, and a further 10% of 80 is 8, so 28 off in all. The 8% tax on
		// those 28.00 is 2.24, so the saving is 30.24, and the taxed price of 108.00 minus that
		// gives 77.76.
		PanelInput.enter(view(R.id.dib_original_price), "100");
		PanelInput.enter(view(R.id.dib_discount), "20");
		assertEquals("Save 20.00", text(R.id.tv_save_disc));
		assertTrue(view(R.id.dib_additional_discount).isEnabled());
		PanelInput.enter(view(R.id.dib_additional_discount), "10");
		assertEquals("Save 8.00", text(R.id.tv_save_addi_disc));
		assertEquals("Total discount: 28.00%", text(R.id.tv_total_discount));
		PanelInput.enter(view(R.id.dib_tax_rate), "8");
		assertEquals("Save 2.24", text(R.id.tv_save_tax));
		assertEquals("30.24", text(R.id.tv_total_save));
		assertEquals("77.76", text(R.id.tv_final_price));
	}

	@Test
	public void clearedInputsAndTheDisabledAdditionalDiscount() {
		PanelInput.enter(view(R.id.dib_original_price), "50");
		PanelInput.enter(view(R.id.dib_discount), "20");
		// 50 less 20% is 40 and half of that is 20, so 10 plus 20 is saved.
		PanelInput.enter(view(R.id.dib_additional_discount), "50");
		assertEquals("30.00", text(R.id.tv_total_save));

		// A cleared rate goes back to 0, which disables the additional discount and drops it.
		PanelInput.enter(view(R.id.dib_discount), "C");
		assertEquals(Long.valueOf(0), ((DigitInputBox) view(R.id.dib_discount)).getValue());
		assertFalse(view(R.id.dib_additional_discount).isEnabled());
		assertEquals(View.GONE, view(R.id.tv_total_discount).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.tv_save_addi_disc).getVisibility());
		// With no discount left nothing is saved, and the final price equals the 50.00 original.
		assertEquals("0.00", text(R.id.tv_total_save));
		assertEquals("50.00", text(R.id.tv_final_price));

		// A cleared price shows n/a.
		PanelInput.enter(view(R.id.dib_original_price), "C");
		assertEquals("n/a", text(R.id.tv_final_price));
		assertEquals("n/a", text(R.id.tv_total_save));
	}

	@Test
	public void taxRateComesBackOnNextStart() {
		PanelInput.enter(view(R.id.dib_tax_rate), "7.5");
		// Destroying the first screen before building a second makes the second one read the rate
		// back; 7.5 is held as 750 hundredths and shown with two decimals.
		mController.pause().stop().destroy();
		mScreen = Robolectric.buildActivity(DiscountCalculatorActivity.class).setup().get();
		assertEquals(Long.valueOf(750), ((DigitInputBox) view(R.id.dib_tax_rate)).getValue());
		assertEquals("7.50", text(R.id.dib_tax_rate));
	}
}
