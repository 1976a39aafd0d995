/*
 * Robolectric tests drive the unit price comparison screen through its real views: an expandable
 * list with one group per set, an add button on each group row, a detail screen opened by intent,
 * and long-press context menus. setUp opens a fresh activity and tearDown destroys it, so each
 * test begins from the database alone. The helpers build rows straight from the list's adapter,
 * fill in and save the detail, and hand its result back to the list by receiveResult. The last
 * test calls CompareSet directly.
 */
package com.velvaro.hicalc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velvaro.hicalc.PanelInput;
import com.velvaro.hicalc.R;
import com.velvaro.hicalc.ui.UnitPriceCompareActivity.CompareItem;
import com.velvaro.hicalc.ui.UnitPriceCompareActivity.CompareSet;
import com.velvaro.hicalc.ui.UnitPriceCompareActivity.UnitType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UnitPriceCompareActivityTest {
	/**
	 * open() sets all three together; after recreate() they must be fetched again, because the old
	 * objects belong to the torn-down instance.
	 */
	private ActivityController<UnitPriceCompareActivity> mController;
	private UnitPriceCompareActivity mScreen;
	private ExpandableListView mList;

	@Before
	public void setUp() {
		open();
	}

	@After
	public void tearDown() {
		// Leaving releases the static sets, so the next test starts from its own database.
		close();
	}

	private void close() {
		mScreen.finish();
		mController.pause().stop().destroy();
	}

	private void open() {
		// setup() runs create, start and resume, so the adapter exists before any helper reads it.
		mController = Robolectric.buildActivity(UnitPriceCompareActivity.class).setup();
		mScreen = mController.get();
		mList = (ExpandableListView) mScreen.findViewById(R.id.unit_price_sets);
	}

	private ExpandableListAdapter adapter() {
		return mList.getExpandableListAdapter();
	}

	/**
	 * Builds a fresh view with no recycled row, so it reads the current data even before the list
	 * has laid out.
	 */
	private String groupTitle(int set) {
		View row = adapter().getGroupView(set, false, null, mList);
		return ((TextView) row.findViewById(R.id.tv_unit_title)).getText().toString();
	}

	/** Title, unit price and "+N%" of one child row. */
	private String[] childRow(int set, int item) {
		View row = adapter().getChildView(set, item, false, null, mList);
		return new String[] {
			((TextView) row.findViewById(R.id.tv_title)).getText().toString(),
			((TextView) row.findViewById(R.id.tv_unit_price)).getText().toString(),
			((TextView) row.findViewById(R.id.tv_dif_percent)).getText().toString() };
	}

	/** Fills the detail screen that the intent opens and presses the button. */
	private Activity detail(Intent it, String price, String quantity, int unit, int button) {
		Activity detail = Robolectric.buildActivity(UnitPriceDetailActivity.class, it).setup().get();
		// A null price or quantity leaves that field as the detail opened it.
		if (price != null)
			PanelInput.enter(detail.findViewById(R.id.dib_price), price);
		if (quantity != null)
			((EditText) detail.findViewById(R.id.edt_quantity)).setText(quantity);
		((Spinner) detail.findViewById(R.id.spn_unit)).setSelection(unit);
		detail.findViewById(button).performClick();
		// Only an accepted save finishes the detail; its result code then goes to the list with
		// the started intent and no data. A refused input leaves the detail open and delivers
		// nothing.
		if (detail.isFinishing())
			shadowOf(mScreen).receiveResult(it, shadowOf(detail).getResultCode(), null);
		return detail;
	}

	private Activity addItem(int set, String price, String quantity, int unit) {
		// The click works on a freshly built group view, so the adapter itself binds the button;
		// the intent it starts is taken next.
		adapter().getGroupView(set, false, null, mList).findViewById(R.id.btn_add).performClick();
		Intent it = shadowOf(mScreen).getNextStartedActivity();
		return detail(it, price, quantity, unit, R.id.btn_save);
	}

	/** Long-presses a row of the list and picks the menu entry with that title. */
	private void longPress(int flatPosition, CharSequence title) {
		// Idling lays out the rows first; showContextMenuForChild records the pressed row, which
		// createContextMenu then hands to the activity's menu code.
		shadowOf(Looper.getMainLooper()).idle();
		mList.showContextMenuForChild(mList.getChildAt(flatPosition - mList.getFirstVisiblePosition()));
		ContextMenuBuilder menu = new ContextMenuBuilder(mScreen);
		mList.createContextMenu(menu);
		mScreen.onContextItemSelected(find(menu, title));
	}

	/**
	 * Searches depth first, so entries inside submenus are found too; with no match it returns
	 * null.
	 */
	private static MenuItem find(Menu menu, CharSequence title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.toString().contentEquals(item.getTitle()))
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	@Test
	public void firstOpenShowsOneSetPerTypeNewSetAndResetAll() {
		// A fresh database holds one set per type; the new-set dialog lists the types in the same
		// order, so item 1 is Volume.
		assertEquals(4, adapter().getGroupCount());
		assertArrayEquals(new String[] {"Weight", "Volume", "Each", "Length"}, new String[] {
				groupTitle(0), groupTitle(1), groupTitle(2), groupTitle(3)});
		mScreen.findViewById(R.id.btn_new_set).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(5, adapter().getGroupCount());
		assertEquals("Volume", groupTitle(4));
		mScreen.findViewById(R.id.btn_reset_all).performClick();
		assertEquals(4, adapter().getGroupCount());
	}

	@Test
	public void itemsShowCheapestFirstAndInOneUnit() {
		// 1.00 for 250 g is 4.00/kg and 2.50 for 1 kg is 2.50/kg, so the kg item comes first and
		// the other is 4.00 / 2.50 = 1.6, shown as +60%; its 0.004 per g shows as 0.00/g.
		addItem(0, "1", "250", 0);
		addItem(0, "2.5", "1", 1);
		assertTrue(mList.isGroupExpanded(0));
		assertArrayEquals(new String[] {"2.50 / 1.000kg", "2.50/kg", ""}, childRow(0, 0));
		assertArrayEquals(new String[] {"1.00 / 250.000g", "0.00/g", "+60%"}, childRow(0, 1));

		// Long-press the set (flat position 0): show prices per kg, then in entered units again.
		longPress(0, "kg");
		assertEquals("Weight (kg)", groupTitle(0));
		assertEquals("4.00/kg", childRow(0, 1)[1]);
		longPress(0, mScreen.getText(R.string.use_inputed_unit));
		assertEquals("0.00/g", childRow(0, 1)[1]);
	}

	@Test
	public void detailRefusesBadPriceOrQuantity() {
		// Each pair is {price, quantity}; a quantity of "1" means the price is the bad field, so
		// the price error is expected.
		String[][] cases = {{null, "1"}, {"0", "1"}, {"1", ""}, {"1", "0"}};
		for (String[] c : cases) {
			Activity detail = addItem(0, c[0], c[1], 0);
			assertFalse(detail.isFinishing());
			assertEquals(mScreen.getString(c[1].equals("1") ? R.string.err_invalid_uprice
					: R.string.err_invalid_quantity), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, adapter().getChildrenCount(0));
	}

	@Test
	public void clickEditsAnItemAndLongPressDeletesOrClears() {
		addItem(3, "3", "1", 2);	// 3.00 per m
		addItem(3, "2", "1", 2);
		// Cheapest first, set 3 holds 2.00 then 3.00, so flat position 5 is item 1, as the extra
		// {3, 1} confirms.
		shadowOf(Looper.getMainLooper()).idle();
		// Set 3 is at flat position 3 and its items follow it.
		mList.performItemClick(mList.getChildAt(5), 5, 0);
		Intent it = shadowOf(mScreen).getNextStartedActivity();
		assertArrayEquals(new int[] {3, 1}, it.getIntArrayExtra("cmp set & item index"));
		// At 1.00 per m the edited item re-sorts to become the base, and 2.00 is +100%.
		detail(it, "1", "1", 2, R.id.btn_save);
		assertArrayEquals(new String[] {"1.00 / 1.000m", "1.00/m", ""}, childRow(3, 0));
		assertArrayEquals(new String[] {"2.00 / 1.000m", "2.00/m", "+100%"}, childRow(3, 1));

		// Deleting the cheapest item makes the next one the base.
		longPress(4, mScreen.getText(R.string.g_btn_del));
		assertEquals(1, adapter().getChildrenCount(3));
		assertArrayEquals(new String[] {"2.00 / 1.000m", "2.00/m", ""}, childRow(3, 0));
		// Flat position 3 is the group row, so these entries come from the set's menu.
		longPress(3, mScreen.getText(R.string.clear_one_cmp_set));
		assertEquals(0, adapter().getChildrenCount(3));
		longPress(3, mScreen.getText(R.string.g_btn_del));
		assertEquals(3, adapter().getGroupCount());
	}

	@Test
	public void editSavesTheShownQuantityInACommaLocale() {
		// 2.00 for 1.5 g; the unchanged edit must save the quantity as the detail shows it in the
		// comma locale.
		addItem(0, "2", "1.5", 0);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			shadowOf(Looper.getMainLooper()).idle();
			mList.performItemClick(mList.getChildAt(1), 1, 0);
			Activity detail = detail(shadowOf(mScreen).getNextStartedActivity(), null, null, 0, R.id.btn_save);
			assertTrue(detail.isFinishing());
		} finally {
			// Restored before the rows are read, so the expected strings use the test's own
			// locale; 2.00 / 1.5 = 1.33/g.
			Locale.setDefault(locale);
		}
		assertArrayEquals(new String[] {"2.00 / 1.500g", "1.33/g", ""}, childRow(0, 0));
	}

	@Test
	public void aSaveReachesTheListRecreatedMeanwhile() {
		adapter().getGroupView(2, false, null, mList).findViewById(R.id.btn_add).performClick();
		Intent it = shadowOf(mScreen).getNextStartedActivity();
		// Stopping the list stands for the detail covering it while the item is entered.
		mController.pause().stop();
		Activity detail = Robolectric.buildActivity(UnitPriceDetailActivity.class, it).setup().get();
		PanelInput.enter(detail.findViewById(R.id.dib_price), "3");
		((EditText) detail.findViewById(R.id.edt_quantity)).setText("2");
		detail.findViewById(R.id.btn_save).performClick();
		// A rotation recreates the list screen before the result reaches it.
		mController.recreate();
		mScreen = mController.get();
		mList = (ExpandableListView) mScreen.findViewById(R.id.unit_price_sets);
		// The new instance must still add 3.00 for 2 each, which is 1.50/each, to set 2 and expand
		// it.
		shadowOf(mScreen).receiveResult(it, Activity.RESULT_OK, null);
		assertTrue(mList.isGroupExpanded(2));
		assertArrayEquals(new String[] {"3.00 / 2.000each", "1.50/each", ""}, childRow(2, 0));
	}

	@Test
	public void setsAndItemsComeBackFromTheDatabase() {
		mScreen.findViewById(R.id.btn_new_set).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		addItem(4, "4.99", "6", 0);
		addItem(1, "1.5", "2", 2);
		// 1.50 for 2 liter is 0.00075/ml, shown as 0.00/ml; 4.99 for 6 each is 0.83/each. The ml
		// choice must survive the reopen too.
		longPress(1, "ml");
		close();

		open();
		assertEquals(5, adapter().getGroupCount());
		assertEquals("Each", groupTitle(4));
		assertArrayEquals(new String[] {"4.99 / 6.000each", "0.83/each", ""}, childRow(4, 0));
		assertEquals("Volume (ml)", groupTitle(1));
		assertArrayEquals(new String[] {"1.50 / 2.000liter", "0.00/ml", ""}, childRow(1, 0));
	}

	@Test
	public void unitConversionsAgreeBothWays() {
		// {type, price in cents, entered unit, shown unit, expected}
		Object[][] cases = {
			{UnitType.WEIGHT, 1000L * 100, 1, 0, "1.00/g"},
			{UnitType.WEIGHT, 1600L, 3, 2, "1.00/oz"},
			{UnitType.VOLUME, 12800L, 4, 3, "1.00/oz"},
			{UnitType.VOLUME, 100L, 1, 2, "100.00/liter"},
			{UnitType.LENGTH, 1200L, 4, 3, "1.00/in"},
			{UnitType.LENGTH, 300L, 5, 4, "1.00/ft"},
			{UnitType.LENGTH, 100L, 0, 1, "10.00/cm"},
		};
		// Each case checks one conversion: 1600 cents for one of weight unit 3 reads 1.00/oz with
		// unit 2 shown, so unit 3 holds sixteen of unit 2; 100 cents for volume unit 1 reads
		// 100.00/liter, so unit 1 is a hundredth of a liter.
		for (Object[] c : cases) {
			CompareSet set = new CompareSet((UnitType) c[0]);
			CompareItem item = new CompareItem((Long) c[1], 1, (Integer) c[2], "", 182, 182, "");
			set.items.add(item);
			// The compare price is worked out before a shown unit is picked; setting
			// uniform_u_index afterwards must be enough for the string to convert.
			set.calcCmpPrice(item);
			set.uniform_u_index = (Integer) c[3];
			assertEquals(c[4], set.getUnitPriceStr(0));
		}
	}
}
