/*
 * Handles DownloadManager broadcasts: a notification click opens the system downloads list, and a
 * finished download is located, hashed and reported. onReceive puts the file's URI into fileUri,
 * then FinishDownload computes its MD5 in the background and sets the title and text fields.
 * onPostExecute reads those fields to post a notification or start the recovery screen, so they
 * must be set before the task runs.
 */
package com.evvalor.goomanager;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

	public static Bundle extras = null;
	private String contentTitle;
	private String contentText;
	/**
	 * Static and overwritten by each broadcast; it also serves as the notification id.
	 */
	public static long downloadId;
	Uri fileUri;
	DownloadManager dm;
	NotificationManager notificationManager;
	
	public static final String PREFERENCES_FILE = "goomanager";

	private class FinishDownload extends AsyncTask<Void, Void, String> {

		private Context context;
		
		public FinishDownload(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Boolean show_notification = true;
			notificationManager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);
			Notification downloadComplete = new Notification(R.drawable.ic_launcher, 
					contentTitle,
					System.currentTimeMillis());

			downloadComplete.defaults |= Notification.DEFAULT_LIGHTS;
			downloadComplete.flags |= Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_SHOW_LIGHTS;	
			Intent notificationIntent;
			// The target is picked by file name. A .zip without "openrecovery-" leads to
			// FlashActivity. Any name containing "openrecovery-" opens GetRecoveryActivity at
			// once, with no notification. Anything else gets a notification that opens
			// NullActivity.
			if (fileUri != null && fileUri.getLastPathSegment().endsWith(".zip") && 
					!fileUri.getLastPathSegment().contains("openrecovery-")) {
				notificationIntent = new Intent(context, FlashActivity.class);
			} else if(fileUri != null 
					&& fileUri.getLastPathSegment().contains("openrecovery-")) {
				notificationIntent = new Intent(context, 
						GetRecoveryActivity.class);
				notificationIntent.putExtra("is_recovery", true);
				notificationIntent
						.putExtra("downloadedFile", fileUri.getPath());
				// Image recovery files are flagged, e.g. "openrecovery-x.img" gets is_img set to
				// true.
				if(fileUri.getLastPathSegment().endsWith(".img") 
						|| fileUri.getLastPathSegment().endsWith(".blob")) {
					notificationIntent.putExtra("is_img", true);
					Log.e("GOO", "File downloaded is a .img");
				}
				// Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				show_notification = false;
				context.startActivity(notificationIntent);
			} else {
				notificationIntent = new Intent(context, NullActivity.class);
			}
			if(show_notification) {
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);
	
				downloadComplete.setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);
				// The long id is cast to int, so only its low 32 bits identify the notification.
				notificationManager.notify((int) downloadId, downloadComplete);
			}
		}


		@Override
		protected String doInBackground(Void... params) {
			// With no URI, the failure title and text preset by onReceive stay as they are and
			// still reach onPostExecute.
			if(fileUri != null) {
				File flashableFile = new File(fileUri.getPath());
				try {
					String computedMd5 = MD5Checksum.getMD5Checksum(fileUri.getPath());
					System.out.println("key comparison to "+computedMd5);
					// The computed digest is looked up through Singleton and must map to "VALID";
					// any other value reports a mismatch. An exception while hashing or looking
					// up, including a null lookup result, reports that the MD5 could not be
					// computed.
					if(Singleton.getInstance().
							getExtra(computedMd5).equals("VALID")) {
						contentTitle = "Download Complete";
						contentText = "Download has completed successfully! "+fileUri.getLastPathSegment();
						System.out.println("key complete and valid");
					} else {
						contentTitle = "Md5sum mismatch!";
						contentText = "The downloaded file had an invalid md5sum";
					}
				} catch(Exception e) {
					e.printStackTrace();
					contentTitle = "Unable to compute md5";
					contentText = "GooManager was unable to compute the md5sum";
				}
			}
			return null;
			
		}

	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent downloadNotification = new Intent();
		downloadNotification
				.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		downloadNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 
		dm = (DownloadManager) context.
				getSystemService(Context.DOWNLOAD_SERVICE);
		downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		String action = intent.getAction();
		
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			context.startActivity(downloadNotification);
		}
	    if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		    // Up to Honeycomb, the local URI is read from a DownloadManager query; later versions
		    // ask for it by id.
		    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
		    	DownloadManager.Query q = new DownloadManager.Query();
		    	q.setFilterById(downloadId);
		    	Cursor c = dm.query(q);
		    	if (c.moveToFirst()) {
		    		String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		    		String status = c.getString(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		    		String reason = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));

		   	    	Log.d("GOO", "Status of file is "+status+" for reason "+reason);
		   	    	// With no local path the receiver returns without any notification, after
		   	    	// closing the cursor.
		   	    	if(path == null) {
		   	    		c.close();
		   	    		return;
		   	    	}
		    		fileUri = Uri.parse(path);
		    	}
		    	c.close();

		    } else {
		    	fileUri = dm.getUriForDownloadedFile(downloadId);
		    }
		    // Both branches run FinishDownload; the null case first presets a failure title and
		    // text.
		    if(fileUri == null) {
				contentTitle = "Download failed";
				contentText = "Download was not successful!";
				new FinishDownload(context).execute();
		    } else {
		    	new FinishDownload(context).execute();
		    }
		}
	}

}
