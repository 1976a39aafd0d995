/*
 * Robolectric tests of the tip screen that enter amounts through the keypad and check the tip, the
 * total and the per-person share. They also cover the tax-excluded base and the rounding choices,
 * and check that tax and tip settings survive a restart.
 */
package com.velvaro.hicalc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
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
public class TipCalculatorActivityTest {
	private ActivityController<TipCalculatorActivity> mController;
	private Activity mScreen;

	@Before
	public void setUp() {
		mController = Robolectric.buildActivity(TipCalculatorActivity.class).setup();
		mScreen = mController.get();
	}

	private View view(int id) {
		return mScreen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void billAt15PercentGivesTipAndTotal() {
		PanelInput.enter(view(R.id.dib_bill_amount), "100");
		view(R.id.rb_per_15).performClick();
		assertEquals("15.00", text(R.id.tv_tip_amount));
		assertEquals("115.00", text(R.id.tv_total_bill));
	}

	@Test
	public void taxExcludedBaseAndOtherPercent() {
		view(R.id.cb_exclude_tax).performClick();
		// With tax excluded, 108.25 at 8.25% has a base of 100, so an 18% tip is 18.00 and the
		// total is 108.25 plus 18.00.
		PanelInput.enter(view(R.id.dib_tax_rate), "8.25");
		PanelInput.enter(view(R.id.dib_bill_amount), "108.25");
		view(R.id.rb_per_other).performClick();
		assertTrue(view(R.id.dib_tip_per).isEnabled());
		PanelInput.enter(view(R.id.dib_tip_per), "18");
		assertEquals("18.00", text(R.id.tv_tip_amount));
		assertEquals("126.25", text(R.id.tv_total_bill));
		// With the tax rate emptied the base is unknown.
		PanelInput.enter(view(R.id.dib_tax_rate), "C");
		assertEquals("n/a", text(R.id.tv_tip_amount));
	}

	@Test
	public void splitAndRounding() {
		// 20% of 31 is 6.20, so the total is 37.20 and three shares are 12.40 each.
		PanelInput.enter(view(R.id.dib_bill_amount), "31");
		view(R.id.rb_per_20).performClick();
		// With one person, the per-person row is hidden.
		assertEquals(View.GONE, view(R.id.ll_total_per_person).getVisibility());
		for (int i = 0; i < 2; i++)
			view(R.id.btn_split_increase).performClick();
		assertEquals("3", text(R.id.tv_split));
		assertEquals(View.VISIBLE, view(R.id.ll_total_per_person).getVisibility());
		assertEquals("12.40", text(R.id.tv_total_per_person));

		// Round total with a split: each share goes up to a whole unit and the tip absorbs it.
		view(R.id.cb_round_total).performClick();
		// Shares of 13.00 make 39.00, leaving 8.00 of tip, which is 25.81% of 31.
		assertEquals("13.00", text(R.id.tv_total_per_person));
		assertEquals("39.00", text(R.id.tv_total_bill));
		assertEquals("8.00", text(R.id.tv_tip_amount));
		assertTrue(text(R.id.tv_tip_percent).endsWith("25.81%)"));

		// Round tip unchecks round total.
		view(R.id.cb_round_tip).performClick();
		assertEquals(false, ((CheckBox) view(R.id.cb_round_total)).isChecked());
		assertEquals("7.00", text(R.id.tv_tip_amount));
		assertEquals("38.00", text(R.id.tv_total_bill));
		assertEquals("12.67", text(R.id.tv_total_per_person));
		assertTrue(text(R.id.tv_tip_percent).endsWith("22.58%)"));

		// Back to one person hides the row; round total then rounds the whole bill.
		view(R.id.btn_split_decrease).performClick();
		view(R.id.btn_split_decrease).performClick();
		// The third press finds the count already at 1, and it stays there.
		view(R.id.btn_split_decrease).performClick();
		assertEquals("1", text(R.id.tv_split));
		assertEquals(View.GONE, view(R.id.ll_total_per_person).getVisibility());
		view(R.id.cb_round_total).performClick();
		// 38.00 is already whole, so round total leaves the bill and the tip unchanged.
		assertEquals("38.00", text(R.id.tv_total_bill));
		assertEquals("7.00", text(R.id.tv_tip_amount));
	}

	@Test
	public void emptyBillShowsNaAndRatesComeBackOnNextStart() {
		// With no bill entered, the tip and the total show n/a.
		view(R.id.rb_per_15).performClick();
		assertEquals("n/a", text(R.id.tv_tip_amount));
		assertEquals("n/a", text(R.id.tv_total_bill));

		view(R.id.cb_exclude_tax).performClick();
		PanelInput.enter(view(R.id.dib_tax_rate), "8.25");
		view(R.id.rb_per_other).performClick();
		PanelInput.enter(view(R.id.dib_tip_per), "18");
		// Destroying the first screen before building the next lets it read back the check box,
		// the rate choice and the two rates, stored in hundredths.
		mController.pause().stop().destroy();

		mScreen = Robolectric.buildActivity(TipCalculatorActivity.class).setup().get();
		assertTrue(((CheckBox) view(R.id.cb_exclude_tax)).isChecked());
		assertEquals(Long.valueOf(825), ((DigitInputBox) view(R.id.dib_tax_rate)).getValue());
		assertEquals(R.id.rb_per_other, ((RadioGroup) view(R.id.rg_tip_per)).getCheckedRadioButtonId());
		assertEquals(Long.valueOf(1800), ((DigitInputBox) view(R.id.dib_tip_per)).getValue());
	}
}
