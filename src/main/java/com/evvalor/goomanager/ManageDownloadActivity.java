/*
 * Binds to DownloadService on create and, once connected, lists the service's current downloads by
 * their output file names; tapping a row cancels that download through the binder and closes the
 * screen. downloads and binder are filled only in onServiceConnected, and the adapter is set there
 * too, so no row can be tapped before both exist. With nothing running it toasts and finishes at
 * once. onDestroy unbinds the connection that onCreate bound.
 */
package com.evvalor.goomanager;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evvalor.goomanager.download.Download;
import com.evvalor.goomanager.download.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running downloads; choosing one cancels it.
 */
public class ManageDownloadActivity extends ListActivity {
	private DownloadService.LocalBinder binder;
	private List<Download> downloads;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.LocalBinder) service;
			// A separate list keeps row positions lined up with the names built below while the
			// user picks.
			downloads = new ArrayList<Download>(binder.getCurrentDownloads());
			if (downloads.size() == 0) {
				Toast.makeText(ManageDownloadActivity.this, "No downloads are running",
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			List<String> names = new ArrayList<String>();
			for (Download download : downloads) {
				// Only the file name shows, e.g. "/sdcard/goomanager/betarom-2.zip" becomes
				// "betarom-2.zip".
				names.add(new File(download.outputFile).getName());
			}
			setListAdapter(new ArrayAdapter<String>(ManageDownloadActivity.this,
					android.R.layout.simple_list_item_1, names));
		}

		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Tap a download to cancel it");
		bindService(new Intent(this, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The service is told which download to cancel by that Download's hashCode.
		binder.cancelDownload(downloads.get(position).hashCode());
		Toast.makeText(this, "Download cancelled", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}
}
