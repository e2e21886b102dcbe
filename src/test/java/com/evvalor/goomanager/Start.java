package com.evvalor.goomanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app from its launcher intent as Android would and prints the main screen.
 * It runs the replacement file server first. Not part of the test run; README gives the command.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		GooManagerActivity main = launch(GooManagerActivity.class, launch);

		System.out.println("== " + main.getTitle());
		int row = 1;
		for (String caption : rows(((ListView) main.findViewById(R.id.list)).getAdapter())) {
			System.out.println(row++ + ". " + caption);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				System.out.println("== Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
				System.out.println(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
	}
}
