/*
 * Drives the download flow end to end against the file server that AppTestBase starts.
 * DownloadActivity and RomUpdateActivity start WebViewActivity with a link and a checksum;
 * download() then replays the page load and starts DownloadService with the intent it receives.
 * The tests wait for the notification whose id is the download's hashCode plus 10 and check its
 * title and the saved file. They also cover a leftover part file with the ".goodownload" suffix,
 * cancelling from ManageDownloadActivity through the progress notification, sharing links, and the
 * DownloadManager path with its completion broadcast.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.evvalor.goomanager.download.Download;
import com.evvalor.goomanager.download.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class DownloadTest extends AppTestBase {
	/**
	 * A path under the server's files folder, so md5(ROM) hashes the very bytes the server sends.
	 */
	static final String ROM = "/devs/alpha/maguro/alpharom-1.0.zip";

	private DownloadActivity downloadPage(String md5) {
		return Robolectric.buildActivity(DownloadActivity.class, new Intent().putExtra("pathLink", ROM)
				.putExtra("pathText", "alpharom-1.0.zip").putExtra("fileMd5", md5)).setup().get();
	}

	@Test
	public void beginDownloadSavesTheCheckedFileAndItsNotificationOpensFlash() throws Exception {
		String hash = "0123456789abcdef0123456789abcdef";
		// The stored hash has to appear in the address the web view loads, as checked below.
		app.getSharedPreferences("goomanager", Context.MODE_PRIVATE).edit().putString("mHash", hash).commit();
		DownloadActivity page = downloadPage(md5(ROM));
		File corrupt = new File(downloads, "alpharom-1.0.zip");
		// A file already holding the target name but the wrong bytes; the download page must
		// delete it before starting the download.
		Files.write(corrupt.toPath(), "not the rom".getBytes());
		// Row 0 of the download page starts the download, and settle lets its background check
		// finish.
		shadowOf((ListView) page.findViewById(R.id.list)).performItemClick(0);
		settle();
		assertFalse(corrupt.exists());
		Intent webViewIntent = shadowOf(page).getNextStartedActivity();
		String link = "http://files.example" + ROM;
		assertEquals(link, webViewIntent.getStringExtra("downloadLink"));

		Download download = download(webViewIntent, link);
		assertEquals(link + "&hash=" + hash + "&android=true", loadedUrl);
		// Finished and failed downloads report under id hashCode + 10.
		Notification finished = awaitNotification(download.hashCode() + 10);
		assertEquals("Download finished", title(finished));
		assertEquals(md5(ROM), MD5Checksum.getMD5Checksum(download.outputFile));

		// The finished notification opens FlashActivity, which must list the new zip first and
		// already checked.
		Robolectric.buildActivity(FlashActivity.class, shadowOf(finished.contentIntent).getSavedIntent()).setup();
		assertEquals("alpharom-1.0.zip", FlashActivity.mFileName[0].getName());
		assertTrue(FlashActivity.mFileName[0].isChecked());
	}

	@Test
	public void wrongMd5LeavesNoFileAndAPartOrAWholeFileFinishes() throws Exception {
		String link = "http://files.example" + ROM;
		// A checksum that doesn't match the served file must leave neither the final file nor its
		// part behind.
		Download wrong = download(webView(link, "00000000000000000000000000000000"), link);
		assertEquals("Download failed: invalid checksum", title(awaitNotification(wrong.hashCode() + 10)));
		assertFalse(new File(wrong.outputFile).exists());
		assertFalse(new File(wrong.outputFile + ".goodownload").exists());

		byte[] rom = Files.readAllBytes(new File("stubs/server/files" + ROM).toPath());
		// A part holding the first 100 bytes; the download has to continue from it and still match
		// the whole file.
		Files.write(new File(wrong.outputFile + ".goodownload").toPath(), Arrays.copyOf(rom, 100));
		Download resumed = download(webView(link, md5(ROM)), link);
		assertEquals("Download finished", title(awaitNotification(resumed.hashCode() + 10)));
		assertEquals(md5(ROM), MD5Checksum.getMD5Checksum(resumed.outputFile));

		// A part as long as the file (saved before its rename): the server refuses its range
		new File(resumed.outputFile).delete();
		Files.write(new File(resumed.outputFile + ".goodownload").toPath(), rom);
		// Clearing notifications keeps an earlier "Download finished" under the same id from
		// satisfying the next wait.
		app.getSystemService(NotificationManager.class).cancelAll();
		Download whole = download(webView(link, md5(ROM)), link);
		assertEquals("Download finished", title(awaitNotification(whole.hashCode() + 10)));

		app.getSystemService(NotificationManager.class).cancelAll();
		// Runs once more with the finished file already in place and still expects success.
		Download again = download(webView(link, md5(ROM)), link);
		assertEquals("Download finished", title(awaitNotification(again.hashCode() + 10)));
	}

	@Test
	public void shareOffersTheFilesLink() {
		DownloadActivity page = downloadPage("");
		// Row 1 of the download page shares the link through a chooser.
		shadowOf((ListView) page.findViewById(R.id.list)).performItemClick(1);
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://files.example" + ROM, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void progressNotificationOpensManageDownloadsWhichCancelsIt() throws Exception {
		String big = "http://files.example/devs/beta/maguro/betarom-2.zip";
		Download download = download(webView(big, md5("/devs/beta/maguro/betarom-2.zip")), big);
		// The progress notification uses id 0, and the test waits until it carries an intent to
		// open.
		await(() -> notifications().getNotification(0) != null && notifications().getNotification(0).contentIntent != null);

		Intent manage = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		// Robolectric hands this running service's binder to the next bindService, so the activity
		// sees the live download.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(manage));
		ManageDownloadActivity activity = Robolectric.buildActivity(ManageDownloadActivity.class, manage).setup().get();
		settle();
		assertEquals(Arrays.asList("betarom-2.zip"), rows(activity.getListAdapter()));
		shadowOf(activity.getListView()).performItemClick(0);
		// After cancelling, the progress notification goes away, no finished notification appears,
		// and no file is left.
		await(() -> notifications().getNotification(0) == null);
		assertNull(notifications().getNotification(download.hashCode() + 10));
		assertFalse(new File(download.outputFile).exists());
	}

	@Test
	public void downloadManagerEnqueuesIntoTheDownloadPathAndReceiverReportsCompletion() throws Exception {
		Robolectric.buildActivity(DownloadManagerActivity.class, new Intent()
				.putExtra("downloadLink", "http://files.example" + ROM).putExtra("fileName", "alpharom-1.0.zip")).setup();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The first enqueued request has to save into the app's downloads folder under the given
		// file name.
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		assertEquals(Uri.fromFile(new File(downloads, "alpharom-1.0.zip")),
				shadowOf(request).getDestination());

		// Marking request 0 successful and broadcasting its completion makes the receiver post
		// notification 0.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		assertNotNull(awaitNotification(0));
	}

	@Test
	public void romUpdateRowsStartTheirDownloadsAndShare() throws Exception {
		RomUpdateActivity update = Robolectric.setupActivity(RomUpdateActivity.class);
		ListView rows = (ListView) update.findViewById(R.id.list);
		String[][] expected = {
				{ "https://www.goo.im/devs/alpha/maguro/alpharom-1.1.zip", md5("/devs/alpha/maguro/alpharom-1.1.zip") },
				{ "https://goo.im/gapps/gapps-jb-20121011-signed.zip", md5("/gapps/gapps-jb-20121011-signed.zip") },
				{ "https://goo.im/incremental/alpharom-1.0-to-1.1.zip", md5("/incremental/alpharom-1.0-to-1.1.zip") } };
		// Rows 0 to 2 each start WebViewActivity with their own link and the matching file's
		// checksum.
		for (int row = 0; row < expected.length; row++) {
			shadowOf(rows).performItemClick(row);
			Intent web = shadowOf(update).getNextStartedActivity();
			assertEquals(expected[row][0], web.getStringExtra("downloadLink"));
			assertEquals(expected[row][1], web.getStringExtra("fileMd5"));
		}
		// Row 3 shares a link on a different host from the download rows.
		shadowOf(rows).performItemClick(3);
		Intent send = shadowOf(update).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.goo-inside.me/devs/alpha/maguro/alpharom-1.1.zip", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
