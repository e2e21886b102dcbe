/*
 * Checks the recovery features by what they send to the root shell. Commands written through su
 * are captured in a transcript file, which each step reads and then deletes so the next step
 * starts empty. The board named by ro.product.device chooses the path taken. installRecovery walks
 * the whole install flow, from the first confirmation to the GetRecoveryActivity that the finished
 * download opens.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RecoveryTest extends AppTestBase {

	@Test
	public void rebootRecoverySendsTheRebootCommandsThroughSu() throws Exception {
		GooManagerActivity main = Robolectric.setupActivity(GooManagerActivity.class);
		// Row 4 is Reboot recovery, and its confirmation dialog appears at once, with no settle
		// needed.
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(4);
		assertEquals("Confirm reboot recovery", latestDialog().getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// On a default board the transcript holds a plain reboot recovery with no trailing
		// newline, then the bundled reboot helper made executable and run.
		assertEquals("reboot recoverychmod 755 /data/data/com.evvalor.goomanager/reboot\n"
				+ "/data/data/com.evvalor.goomanager/reboot recovery\n", suTranscript());

		SU_TRANSCRIPT.delete();
		// On board tf201 a different branch writes boot-recovery to a block device before
		// rebooting; the menu item reaches the same confirmation as the list row.
		setDeviceProp("ro.product.device", "tf201");
		shadowOf(main).clickMenuItem(R.id.menuRecovery);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(suTranscript().startsWith("echo boot-recovery|dd of=/dev/block/mmcblk0p3 bs=1 seek=0; reboot"));
	}

	/**
	 * Install recovery for the board: confirm, find it on the server, confirm its download, download it;
	 * returns the GetRecoveryActivity that the finished download opens.
	 */
	private GetRecoveryActivity installRecovery(String board) throws Exception {
		// The board is set before the activity is built because setup reads it to choose the
		// recovery to look up.
		setDeviceProp("ro.product.device", board);
		GetRecoveryActivity find = Robolectric.setupActivity(GetRecoveryActivity.class);
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		// The file name found must start with openrecovery-twrp- and the board, which links the
		// lookup result to this device.
		assertTrue(latestDialog().getMessage().toString().contains("Filename: openrecovery-twrp-" + board));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent webView = shadowOf(find).getNextStartedActivity();
		String link = webView.getStringExtra("downloadLink");
		assertTrue(link.startsWith("https://goo.im/devs/OpenRecovery/" + board + "/"));
		// When the download finishes it starts GetRecoveryActivity again through the application,
		// so the test waits on the app's started activities rather than on find's.
		download(webView, link);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		GetRecoveryActivity install = Robolectric.buildActivity(GetRecoveryActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		settle();
		return install;
	}

	@Test
	public void installRecoveryPutsAZipThroughRecoveryAndAnImgThroughItsCommand() throws Exception {
		installRecovery("maguro");
		// On maguro the zip is installed by writing an update_package command for recovery and
		// then rebooting, so the test waits for the reboot before checking the command.
		String zip = downloads.getPath() + "/openrecovery-twrp-maguro-2.3.zip";
		await(() -> suTranscript().contains("reboot recovery"));
		assertTrue(suTranscript().contains("echo '--update_package=" + zip + "' > /cache/recovery/command\n"));

		SU_TRANSCRIPT.delete();
		installRecovery("grouper");
		// On grouper the img is written straight to the recovery partition with dd, with no
		// reboot, and a success toast follows.
		assertEquals("dd if='" + downloads.getPath() + "/openrecovery-twrp-grouper-2.3.img'"
				+ " of=/dev/block/platform/sdhci-tegra.3/by-name/SOS\n", suTranscript());
		assertEquals("Recovery has been installed!", ShadowToast.getTextOfLatestToast());

		SU_TRANSCRIPT.delete();
		installRecovery("crespo");
		// On crespo the img goes through the bundled flash_image helper instead of dd, as the last
		// command.
		assertTrue(suTranscript().endsWith("/data/data/com.evvalor.goomanager/flash_image recovery '"
				+ downloads.getPath() + "/openrecovery-twrp-crespo-2.2.img'\n"));

		// With root access turned off the su step fails, and the flow ends in an error toast.
		setDeviceProp("persist.sys.root_access", "0");
		installRecovery("grouper");
		assertEquals("Unable to install the recovery image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recoveryWithAManualInstallNoteShowsItInstead() throws Exception {
		// The server's tf201 entry carries a manual-install note, so after the download a dialog
		// is shown in place of any su command.
		GetRecoveryActivity install = installRecovery("tf201");
		assertTrue(latestDialog().getTitle().toString().startsWith("Your device may require manual installation"));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(install).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Confirming the note opens the board's folder page through a VIEW intent.
		assertEquals("https://goo.im/devs/OpenRecovery/tf201", page.getDataString());
		assertFalse(suTranscript().contains("recovery"));
	}
}
