/*
 * Checks FileListActivity's listing screens against the file server. Each screen is opened with
 * launch, which lets the activity's background fetch finish before rows() reads each row's title.
 * Tapping a folder starts another FileListActivity for it, and tapping a file starts
 * DownloadActivity with that file's path. An empty folder or an unreachable server shows its toast
 * and finishes the screen. The compatible list shows only some developer folders, and a search
 * intent lists the server's matches.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class FileListActivityTest extends AppTestBase {

	private static ListView files(FileListActivity activity) {
		// Every listing screen puts its rows in this view.
		return (ListView) activity.findViewById(R.id.lstBrowse);
	}

	@Test
	public void browseAllFilesOpensFoldersAndFiles() throws Exception {
		GooManagerActivity main = Robolectric.setupActivity(GooManagerActivity.class);
		// Row 1 of the main menu browses every file, starting at the server's top folder.
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(1);
		FileListActivity root = launch(FileListActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(Arrays.asList("devs", "gapps", "incremental"), rows(files(root).getAdapter()));

		// Row 1 is "gapps"; its intent opens that folder in a new FileListActivity.
		shadowOf(files(root)).performItemClick(1);
		FileListActivity gapps = launch(FileListActivity.class, shadowOf(root).getNextStartedActivity());
		assertEquals(Arrays.asList("gapps-ics-20120429.zip", "gapps-jb-20120726.zip", "gapps-jb-20121011-signed.zip"),
				rows(files(gapps).getAdapter()));

		// A zip row starts DownloadActivity with the file's server path rather than another
		// listing.
		shadowOf(files(gapps)).performItemClick(0);
		Intent download = shadowOf(gapps).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("/gapps/gapps-ics-20120429.zip", download.getStringExtra("pathLink"));
	}

	@Test
	public void emptyFolderAndUnreachableServerGiveTheirToasts() throws Exception {
		// The "path" extra picks the folder; this one has no files on the server.
		FileListActivity empty = launch(FileListActivity.class, new Intent().putExtra("path", "/devs/empty"));
		assertEquals("No roms were found", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		// stopServer kills the server until the next test's setup starts it again.
		stopServer();
		FileListActivity unreachable = launch(FileListActivity.class, new Intent().putExtra("path", "/devs"));
		assertEquals("Unable to retrieve file list", ShadowToast.getTextOfLatestToast());
		assertTrue(unreachable.isFinishing());
	}

	@Test
	public void compatibleRomsListOnlyWhatHoldsTheDevicesBoard() throws Exception {
		GooManagerActivity main = Robolectric.setupActivity(GooManagerActivity.class);
		// Row 0 of the main menu opens the compatible list, which shows "alpha" and "beta".
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
		FileListActivity devs = launch(FileListActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(Arrays.asList("alpha", "beta"), rows(files(devs).getAdapter()));

		shadowOf(files(devs)).performItemClick(1);
		FileListActivity beta = launch(FileListActivity.class, shadowOf(devs).getNextStartedActivity());
		// Under "beta" only "maguro" is listed.
		assertEquals(Arrays.asList("maguro"), rows(files(beta).getAdapter()));
	}

	@Test
	public void searchShowsTheServersResults() throws Exception {
		FileListActivity results = launch(FileListActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rom-1.0"));
		assertEquals(Arrays.asList("alpharom-1.0.zip", "alpharom-1.0-to-1.1.zip"), rows(files(results).getAdapter()));
	}
}
