/*
 * Shows the launcher layout and turns each tool button's click into an explicit intent for that
 * tool's activity. The options menu adds a single About entry, and onOptionsItemSelected matches
 * its item id to start the About screen.
 */
package com.velvaro.hicalc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvaro.hicalc.R;

/**
 * Launcher: one button per tool, and About in the options menu.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Item id for About; any other selected item goes to the superclass handler.
	 */
	private static final int MENU_ABOUT = Menu.FIRST;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		findViewById(R.id.tool_tip_calc).setOnClickListener(this);
		findViewById(R.id.tool_disc_calc).setOnClickListener(this);
		findViewById(R.id.tool_unit_price).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Class<?> tool;
		switch (v.getId()) {
		case R.id.tool_tip_calc:
			tool = TipCalculatorActivity.class;
			break;
		case R.id.tool_disc_calc:
			tool = DiscountCalculatorActivity.class;
			break;
		// Reached by the unit price button, and by any other view that this listener is set on.
		default:
			tool = UnitPriceCompareActivity.class;
			break;
		}
		startActivity(new Intent(this, tool));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ABOUT, 0, R.string.about_activity_title);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ABOUT) {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
