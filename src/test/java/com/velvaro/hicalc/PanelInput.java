/*
 * Test helper that drives the keypad dialog through Robolectric: it clicks the amount box, takes
 * the latest dialog shown, and clicks one key view per character.
 */
package com.velvaro.hicalc;

import android.app.Dialog;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

/**
 * Types on the DigitPanelDlg that a tap on an amount box opens: digits, '.', '~' sign, '<'
 * backspace, 'C' AC, '+', '-', '*', '/', '=', 'K' OK and 'X' Cancel.
 */
public final class PanelInput {
	/**
	 * Parallel to IDS: a character's index here picks its view id there, so a character missing
	 * from this string gives index -1 and an array index error.
	 */
	private static final String KEYS = "0123456789.~<C+-*/=KX";
	private static final int[] IDS = {
		R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6,
		R.id.num_7, R.id.num_8, R.id.num_9, R.id.key_dot, R.id.key_sign, R.id.key_backspace,
		R.id.key_ac, R.id.key_add, R.id.key_minus, R.id.key_multiple, R.id.key_div,
		R.id.key_equal, R.id.btn_ok, R.id.btn_cancel
	};

	/** Opens the box's panel and presses the keys; returns the panel. */
	public static Dialog type(View box, String keys) {
		box.performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		for (char key : keys.toCharArray())
			panel.findViewById(IDS[KEYS.indexOf(key)]).performClick();
		return panel;
	}

	/** Types the keys, then OK. */
	public static Dialog enter(View box, String keys) {
		return type(box, keys + "K");
	}
}
