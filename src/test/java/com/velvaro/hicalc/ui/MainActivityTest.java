/*
 * Robolectric tests of the launcher and the tools. The launcher is found from the package's launch
 * intent, and each tool button and the About menu item must start the right activity. Every tool
 * screen must also put an ad view in its slot.
 */
package com.velvaro.hicalc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.ads.AdView;

import com.velvaro.hicalc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensEachToolAndAbout() throws Exception {
		// Resolving the launcher through the package manager also checks that the manifest's
		// launch entry names an activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velvaro.hicalc");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
				launch.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowActivity shadow = shadowOf(main);

		// Each click records a started intent, and getNextStartedActivity takes them in order, so
		// each assertion reads the intent from the click just before it.
		main.findViewById(R.id.tool_tip_calc).performClick();
		assertEquals(TipCalculatorActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tool_disc_calc).performClick();
		assertEquals(DiscountCalculatorActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tool_unit_price).performClick();
		assertEquals(UnitPriceCompareActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());

		// A RoboMenu stands in for the real menu, so the activity fills it and its first item,
		// About, can be selected directly.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(0));
		Intent about = shadow.getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		aboutScreen.findViewById(R.id.btn_market).performClick();
		// The store button wraps a VIEW intent in a chooser, so the target is read from the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(aboutScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://search?q=pname:com.himoney"), market.getData());
	}

	@Test
	public void eachToolPutsAnAdViewInItsSlot() {
		Class<?>[] tools = {TipCalculatorActivity.class, DiscountCalculatorActivity.class,
				UnitPriceCompareActivity.class};
		for (Class<?> tool : tools) {
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity((Class<? extends Activity>) tool).setup();
			// The first child of each screen's ll_admob slot must be an AdView; the class name
			// labels a failure.
			ViewGroup slot = (ViewGroup) controller.get().findViewById(R.id.ll_admob);
			assertTrue(tool.getName(), slot.getChildAt(0) instanceof AdView);
			controller.pause().stop().destroy();
		}
	}
}
