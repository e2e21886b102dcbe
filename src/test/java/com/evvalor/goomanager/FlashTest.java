/*
 * Exercises the flash flow: zips placed in the downloads folder are listed by FlashActivity, the
 * checked rows go to FlashOrderActivity for ordering and options, and confirming there writes
 * recovery commands that the tests read back from the su transcript. confirmFlash waits until the
 * transcript holds the reboot command before returning it. The tests also cover the notice shown
 * at first launch, backup names, adding a zip picked in FileChooser, and deleting zips from the
 * menu.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class FlashTest extends AppTestBase {

	private static ListView list(FlashActivity flash) {
		return (ListView) flash.findViewById(R.id.flashListView);
	}

	/**
	 * Empty files are enough: only the names and the ".zip" ending matter to the list.
	 */
	private void zips(String... names) throws Exception {
		for (String name : names) {
			new File(downloads, name).createNewFile();
		}
	}

	/** Confirms the flash from the order screen and waits for the recovery commands to reach su. */
	private String confirmFlash(FlashOrderActivity order) throws Exception {
		order.findViewById(R.id.btnFlash).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The reboot command comes after the script lines in the transcript, so once it shows up
		// the whole script is there to check.
		await(() -> suTranscript().contains("/data/data/com.evvalor.goomanager/reboot recovery"));
		return suTranscript();
	}

	private void nameBackup(CheckBox backup, String name) {
		backup.setChecked(true);
		((EditText) latestDialog().getView()).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void flashOrdersTheCheckedZipsAndSendsTheRecoveryScript() throws Exception {
		// "notes.txt" lacks the zip ending, so it doesn't appear among the rows.
		zips("a.zip", "b.zip", "notes.txt");
		FlashActivity flash = launch(FlashActivity.class, null);
		assertEquals("Important message about this feature", latestDialog().getTitle());
		// Declining the first-run notice opens GetRecoveryActivity.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GetRecoveryActivity.class.getName(),
				shadowOf(flash).getNextStartedActivity().getComponent().getClassName());

		assertEquals(Arrays.asList("a.zip", "b.zip"), rows(list(flash).getAdapter()));
		shadowOf(list(flash)).performItemClick(0);
		shadowOf(list(flash)).performItemClick(1);
		flash.findViewById(R.id.btnOrder).performClick();
		FlashOrderActivity order = Robolectric.buildActivity(FlashOrderActivity.class,
				shadowOf(flash).getNextStartedActivity()).setup().get();
		ListView orderList = (ListView) order.findViewById(R.id.flashOrderListView);
		// Builds row 1, then recycles that view for row 0; its down arrow must now move the first
		// zip, giving b then a.
		View row = orderList.getAdapter().getView(1, null, orderList);
		// The list shows that row again for the first zip: its arrows move the first zip
		orderList.getAdapter().getView(0, row, orderList).findViewById(R.id.btnOrderDown).performClick();
		assertEquals(Arrays.asList("b.zip", "a.zip"), rows(orderList.getAdapter()));

		((CheckBox) order.findViewById(R.id.cacheCheckBox)).setChecked(true);
		((CheckBox) order.findViewById(R.id.dataCheckBox)).setChecked(true);
		CheckBox backup = (CheckBox) order.findViewById(R.id.backupCheckBox);
		// A name with a space and "!" is refused: an error dialog shows, and closing it unchecks
		// the box.
		nameBackup(backup, "bad name!");
		assertEquals("Invalid backup name", latestDialog().getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(backup.isChecked());
		nameBackup(backup, "nightly");
		assertEquals("Create backup [nightly]", backup.getText().toString());

		String path = downloads.getPath() + "/";
		// Recovery gets the signed-zip check turned off, the backup, wipes of data, cache and
		// dalvik, then one install per zip in the chosen order.
		assertTrue(confirmFlash(order).contains("echo 'set tw_signed_zip_verify 0'>/cache/recovery/openrecoveryscript\n"
				+ "echo 'backup SDBOM nightly'>>/cache/recovery/openrecoveryscript\n"
				+ "echo 'wipe data'>>/cache/recovery/openrecoveryscript\n"
				+ "echo 'wipe cache'>>/cache/recovery/openrecoveryscript\n"
				+ "echo 'wipe dalvik'>>/cache/recovery/openrecoveryscript\n"
				+ "echo 'install ''" + path + "b.zip'>>/cache/recovery/openrecoveryscript\n"
				+ "echo 'install ''" + path + "a.zip'>>/cache/recovery/openrecoveryscript\n"));

		// Accepting the notice stores seen_recovery_msg, so it isn't shown at the next launch.
		flash = launch(FlashActivity.class, null);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("goomanager", Context.MODE_PRIVATE).getBoolean("seen_recovery_msg", false));
	}

	@Test
	public void addZipListsTheChosenFileCheckedAndFlashesIt() throws Exception {
		zips("a.zip");
		// A folder next to the downloads folder, so the chooser has to climb through storage to
		// reach it.
		File extra = new File(downloads.getParentFile(), "extra");
		extra.mkdirs();
		new File(extra, "custom.zip").createNewFile();
		FlashActivity flash = launch(FlashActivity.class, null);
		flash.findViewById(R.id.btnAddZip).performClick();
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, shadowOf(flash).getNextStartedActivity())
				.setup().get();
		// The chooser's rows are full paths, so the folder's row is found by its path.
		shadowOf(chooser.getListView()).performItemClick(rows(chooser.getListAdapter()).indexOf(extra.getPath()));
		String custom = new File(extra, "custom.zip").getPath();
		// Inside the folder: the parent row first, then the zip.
		assertEquals(Arrays.asList(extra.getParent(), custom), rows(chooser.getListAdapter()));
		shadowOf(chooser.getListView()).performItemClick(1);
		assertTrue(chooser.isFinishing());

		// The chooser's intent carries the zip, which FlashActivity lists first and checked, ahead
		// of a.zip.
		FlashActivity withZip = launch(FlashActivity.class, shadowOf(chooser).getNextStartedActivity());
		assertEquals(Arrays.asList(custom, "a.zip"), rows(list(withZip).getAdapter()));
		assertTrue(FlashActivity.mFileName[0].isChecked());
		shadowOf(list(withZip)).performItemClick(1);
		withZip.findViewById(R.id.btnOrder).performClick();
		String script = confirmFlash(Robolectric.buildActivity(FlashOrderActivity.class,
				shadowOf(withZip).getNextStartedActivity()).setup().get());
		// A zip from outside the downloads folder installs from its own path.
		assertTrue(script.contains("echo 'install ''" + custom + "'>>"));
		assertTrue(script.contains("echo 'install ''" + downloads.getPath() + "/a.zip'>>"));
	}

	@Test
	public void deleteSelectedThenDeleteAll() throws Exception {
		zips("a.zip", "b.zip");
		FlashActivity flash = launch(FlashActivity.class, null);
		shadowOf(list(flash)).performItemClick(0);
		// Removes only the checked first zip once the dialog is confirmed, and toasts when done.
		shadowOf(flash).clickMenuItem(R.id.menuDeleteSelected);
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("Operation complete", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("b.zip"), rows(list(flash).getAdapter()));

		shadowOf(flash).clickMenuItem(R.id.menuDeleteAll);
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		// Delete all, once confirmed, empties the downloads folder.
		assertEquals(0, downloads.list().length);
	}
}
