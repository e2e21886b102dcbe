/*
 * Checks for Google apps and ROM updates when its broadcast arrives, either from the repeating
 * alarm that SettingsActivity schedules or from a manual check that sets the "manual_check" or
 * "manual_gapps_check" extras. The Google apps check runs first, then the ROM check, and both need
 * the "check_for_updates" preference or a manual request, plus an active network. A found update
 * becomes a notification that opens WebViewActivity or RomUpdateActivity. A manual check that
 * finds nothing gets a NO_UPDATES broadcast carrying a status extra instead.
 */
package com.evvalor.goomanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RomUpdateReciever extends BroadcastReceiver {

	public static final String PREFERENCES_FILE = "goomanager";

	@Override
	public void onReceive(final Context context, final Intent intent){

		// Delivered by the system on the main thread: the checks wait for the network, so they run
		// on a thread of their own, as the manual checks already do
		final PendingResult pendingResult = goAsync();
		if (pendingResult != null){
			new Thread(new Runnable(){
				public void run(){
					onReceive(context, intent);
					pendingResult.finish();
				}
			}).start();
			return;
		}

		Bundle bundle = intent.getExtras();

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// The preference defaults to true, so checks run unless the user chose "never". A manual
		// check runs even then.
		if (sharedPreferences.getBoolean("check_for_updates",true) || (bundle != null && bundle.getBoolean("manual_check"))){
			
			ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conManager.getActiveNetworkInfo() != null){
				
				// Both checks block on the network while this thread waits.
				String gapps_result = RomUpdateBootReciever.checkForGappsUpdate();

				System.out.println("GOO: " + gapps_result);
				if (gapps_result == null || gapps_result.equals("") || gapps_result.equals("no_gapps_props")){
					// A manual Google apps check that finds nothing broadcasts its own status and
					// returns, so the ROM check is skipped for it.
					if (bundle != null && bundle.getBoolean("manual_gapps_check")){
						Intent i = new Intent();
						i.putExtra("status", "NO_GAPPS_UPDATES");
						i.setAction("com.evvalor.goomanager.NO_UPDATES");
						context.sendBroadcast(i);
						return;
					}else{
						Log.i("GooManager", "No update found.");
					}
				}
				// "no_gapps_props" also passes this test. Text that is not JSON makes the parse
				// throw, and the empty catch lets the ROM check go on.
				if (gapps_result != null && !gapps_result.equals("false") && !gapps_result.equals("")){

					try{
						JSONObject jsonObj = new JSONObject(gapps_result);
						// The reply's "path" is joined to the host to build the page that
						// WebViewActivity loads, and its "md5" is passed along for the download.
						String downloadLink = "https://goo.im" + jsonObj.getString("path");
						String gappsMd5 = jsonObj.getString("md5");
						Intent webViewIntent = new Intent(context, WebViewActivity.class);
						webViewIntent.putExtra("fileMd5", gappsMd5);
						webViewIntent.putExtra("downloadLink", downloadLink);
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = new Notification(R.drawable.ic_launcher, "Google apps update available.  Tap to download", System.currentTimeMillis()); 
						// FLAG_ONE_SHOT lets the pending intent be used only once.
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, webViewIntent, PendingIntent.FLAG_ONE_SHOT);
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.setLatestEventInfo(context, "Gapps update available", null, pendingIntent);
						// Google apps uses id 2 and ROM uses id 1, so both notifications can be
						// shown at once without one replacing the other.
						notificationManager.notify(2, notification);
					}catch(JSONException e){
						
					}
				}

				String result = RomUpdateBootReciever.checkForUpdate();

				// Any of these four results counts as no update. Only a manual check sends the
				// broadcast, while the log line is always written.
				if (result == null || result.equals("") || result.equals("false") || result.equals("no_props")){
					if (bundle != null && bundle.getBoolean("manual_check")){
						Intent i = new Intent();
						i.putExtra("status", "NO_UPDATES");
						i.setAction("com.evvalor.goomanager.NO_UPDATES");
						context.sendBroadcast(i);
					}
					Log.i("GooManager", "No update found.");
				} else {
					
					if (result.equals("no_props")){
            	    	Intent checkForUpdatesIntent = new Intent(context, RomUpdateReciever.class);
            	        PendingIntent checkForUpdatesPendingIntent = PendingIntent.getBroadcast(context, 0, checkForUpdatesIntent, 0);
            	        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            	        alarmManager.cancel(checkForUpdatesPendingIntent);
					}else{
						Log.i("GooManager", "Update found... starting notification for a proper activity");
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = new Notification(R.drawable.ic_launcher, "Rom update available", System.currentTimeMillis());

						Intent notificationIntent = new Intent(context, RomUpdateActivity.class);
						// The raw JSON reply is passed through unparsed, and RomUpdateActivity
						// reads it from the "json" extra.
						notificationIntent.putExtra("json", result);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

						Resources res = context.getResources();
						String textToDisplay = res.getString(R.string.romUpdateAvailable);

						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.setLatestEventInfo(context, textToDisplay, null, pendingIntent);

						notificationManager.notify(1, notification);
					}
				}
			}
		}
	}
}
