/*
 * Drives the main screen end to end: each test launches GooManagerActivity, acts on a list row, a
 * menu item or a VIEW intent, and checks the dialogs, toasts, notifications and started activities
 * that follow. Rows are clicked by position, so the order fixed by the first test (updates at 2,
 * gapps at 3) is what the other tests rely on. Background work is allowed to finish with settle or
 * a polled await before any dialog or result is read. Fake device properties and the stub server's
 * state, set part way through a test, shape what its later steps see.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class GooManagerActivityTest extends AppTestBase {

	/**
	 * The list is looked up again on every call, because each launch builds a new activity with
	 * its own list.
	 */
	private static ListView list(GooManagerActivity main) {
		return (ListView) main.findViewById(R.id.list);
	}

	@Test
	public void startShowsTheMenuAndTheServersMessage() throws Exception {
		// Launching with no intent takes the plain start path, and the captions are read in
		// adapter order.
		List<String> rows = rows(list(launch(GooManagerActivity.class, null)).getAdapter());
		assertEquals(Arrays.asList("Browse compatible ROMs", "Browse all files", "Check for updates",
				"Download gapps packages", "Reboot recovery", "Flash ROMs", "Settings", "Login"), rows);
		// Starting also shows the server's message in a dialog, whose text must equal the stub
		// server's message.txt read with the default charset.
		assertEquals("Important message", latestDialog().getTitle());
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/message.txt").toPath())),
				latestDialog().getMessage());

		// A stored hash marks the user as logged in, so on the next launch the eighth row (index
		// 7) reads Logout instead of Login; commit writes before that launch reads it.
		app.getSharedPreferences("goomanager", Context.MODE_PRIVATE).edit()
				.putString("mHash", "0123456789abcdef0123456789abcdef").commit();
		assertEquals("Logout", rows(list(launch(GooManagerActivity.class, null)).getAdapter()).get(7));
	}

	@Test
	public void aboutShowsItsTextAndBackClosesIt() throws Exception {
		GooManagerActivity main = launch(GooManagerActivity.class, null);
		// About starts AboutActivity through an intent rather than opening it in place, so the
		// test builds that activity from the captured intent to inspect it.
		shadowOf(main).clickMenuItem(R.id.menuAbout);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(about.getString(R.string.about),
				((TextView) about.findViewById(R.id.txtAbout)).getText().toString());
		about.findViewById(R.id.btnBack).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void gappsRowOffersTheNewestGappsForThisAndroidVersion() throws Exception {
		GooManagerActivity main = launch(GooManagerActivity.class, null);
		// Row 3 looks up the gapps package in the background, so settle is needed before its
		// confirmation dialog exists.
		shadowOf(list(main)).performItemClick(3);
		settle();
		assertEquals("Download latest google apps?", latestDialog().getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		// The expected file name ties this check to the Android version the test runs under and to
		// the stub server's file list.
		assertEquals("gapps-jb-20121011-signed.zip", download.getStringExtra("pathText"));

		shadowOf(list(main)).performItemClick(3);
		settle();
		// Declining does more than close the dialog: it opens the file browser at the /gapps
		// folder.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("/gapps", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void fileLinkFromTheWebOpensItsDownloadPage() throws Exception {
		// A VIEW intent that links to a zip skips the menu and goes straight to DownloadActivity
		// with the link's path; the description is built from that path, so name alpharom-1.0 in
		// folder maguro gives "alpharom 1.0 for maguro".
		GooManagerActivity main = launch(GooManagerActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://goo.im/devs/alpha/maguro/alpharom-1.0.zip")));
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("/devs/alpha/maguro/alpharom-1.0.zip", download.getStringExtra("pathLink"));
		assertEquals("alpharom 1.0 for maguro", download.getStringExtra("fileDescription"));

		// A plus sign in the path must reach pathLink unchanged, not decoded to a space.
		String plus = "/devs/beta/maguro/betarom-2+kernel.zip";
		main = launch(GooManagerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.im" + plus)));
		assertEquals(plus, shadowOf(main).getNextStartedActivity().getStringExtra("pathLink"));
	}

	@Test
	public void checkForUpdatesNotifiesTheNewerRomOrSaysThereIsNone() throws Exception {
		GooManagerActivity main = launch(GooManagerActivity.class, null);
		// Row 2 checks for updates in the background and reports a newer build as notification 1,
		// so the test polls for that id.
		shadowOf(list(main)).performItemClick(2);
		await(() -> notifications().getNotification(1) != null);
		Notification update = notifications().getNotification(1);
		// The notification's content intent is what opens RomUpdateActivity, so building from its
		// saved intent checks that the tap target carries the update details.
		RomUpdateActivity romUpdate = Robolectric.buildActivity(RomUpdateActivity.class,
				shadowOf(update.contentIntent).getSavedIntent()).setup().get();
		assertEquals(Arrays.asList("Begin download", "Download GApps",
				"Download incremental update (experimental)", "Share"),
				rows(((ListView) romUpdate.findViewById(R.id.list)).getAdapter()));
		assertEquals("File name\nalpharom-1.1.zip",
				((TextView) romUpdate.findViewById(R.id.txtFileName)).getText().toString());

		// Once the device reports 1.1, the newest build the server offers, the same check posts a
		// toast instead of a notification.
		setDeviceProp("ro.goo.version", "1.1");
		shadowOf(list(main)).performItemClick(2);
		await(() -> "No updates for your rom were found".equals(ShadowToast.getTextOfLatestToast()));

		// Opened with no extras and no server to ask, RomUpdateActivity finishes itself during
		// setup.
		stopServer();
		assertTrue(Robolectric.buildActivity(RomUpdateActivity.class).setup().get().isFinishing());
	}
}
