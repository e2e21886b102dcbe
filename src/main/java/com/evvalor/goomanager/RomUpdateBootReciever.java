/*
 * When it receives a broadcast, schedules a repeating alarm that sends RomUpdateReciever, based on
 * saved preferences. Static helpers read device properties through getprop and GApps properties
 * from a prop file. They build update-check requests from these values and run each request on the
 * AsyncTask thread pool. The calling thread still blocks until the reply arrives. Callers get raw
 * JSON, a "no_props" or "no_gapps_props" marker when required properties are missing, or null when
 * the wait fails.
 */
package com.evvalor.goomanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

public class RomUpdateBootReciever extends BroadcastReceiver {
    
    public static final String PREFERENCES_FILE = "goomanager";
    
    @Override
    public void onReceive(Context context, Intent intent) {
	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	// Defaults are checks enabled and a 12-hour interval; an interval of zero or less schedules
	// nothing.
	if (prefs.getBoolean("check_for_updates", true)) {
	    int hrInterval = prefs.getInt("update_hours_interval", 12);
	    if (hrInterval > 0) {
	        // Schedule the periodic update check
	      	Intent updateIntent = new Intent(context, RomUpdateReciever.class);
	      	// The same request code and intent give the same PendingIntent each time, so
	      	// cancelling it first replaces any earlier alarm instead of adding a second one.
	      	PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
	      	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	      	alarmManager.cancel(pendingUpdateIntent);
	      	// The first alarm fires at once; the long cast before multiplying avoids int overflow,
	      	// and 12 hours gives 43,200,000 ms.
	      	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), (long) hrInterval * 60 * 60 * 1000, pendingUpdateIntent);
	    }
	  }
    }

    /**
     * Reads only the first output line of getprop; an empty or absent primary value falls back to
     * backup, whose value is returned even if empty, and an IOException gives null.
     */
    private static String getPropertyValues(String primary, String backup) {
      String value=null;
      try {
          java.lang.Process process = Runtime.getRuntime().exec("getprop " + primary);
           BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
           String input = reader.readLine();
           reader.close();
           process.destroy();
           if (input != null && !input.equals("")) {
              value = input;
           } else if (backup!=null) {
                process = Runtime.getRuntime().exec("getprop " + backup);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                value = reader.readLine();
                reader.close();
                process.destroy();
           }
      } catch (IOException e) {
          value = null;
      }
      return value;
    }
    
    /**
     * Returns the text between the first and second "=" of the first line that starts with key, or
     * null when the file or key is absent; matching is by prefix, so a longer key sharing that
     * prefix also matches.
     */
    private static String getGappsPropertyValues(String key) {
	String value=null;
	File gProp = new File("/system/etc/g.prop");
	if (gProp != null && gProp.exists()) {
	try
	{
	    BufferedReader br = new BufferedReader(new FileReader(gProp));
	    String line;
	    while ((line = br.readLine()) != null)
		if (line.startsWith(key)) {
			value = line.split("=")[1];
			break;
		}
	    br.close();
	} catch (IOException e) {
	}
	}
	return value;
    }
    
    public static String getGappsPlatform() {
        return getGappsPropertyValues("ro.addon.platform");
    }
    
    /**
     * Takes the third dash-separated field, so "a-b-c-d" gives "c"; values with fewer than three
     * fields give null.
     */
    public static String getGappsVersion() {
	    String value = null;
	    String all = getGappsPropertyValues("ro.addon.version");
	    if (all != null && !all.equals("") && all.contains("-")) {
	    	String[] g_version = all.split("-");
	    	if (g_version.length > 2 && g_version[2] != null && !g_version[2].equals("")) {
	    		value = g_version[2];
	    	}
	    }
	    return value;
	}

    public static String getDeveloperId() {
        return getPropertyValues("ro.goo.developerid", "ro.rommanager.developerid");
    }
    
    public static String getBoardName() {
      return getPropertyValues("ro.product.device", null);
    }
    
    public static String getRomName() {
    	return getPropertyValues("ro.goo.rom", "ro.rommanager.developerid");
    }
    
    public static String getRomVersion() {
    	// When ro.goo.version is empty, the build's UTC timestamp property is used as the version.
    	return getPropertyValues("ro.goo.version", "ro.build.date.utc");
    }
    
    public static String checkForGappsUpdate() {
      final String mGooAddonPlatform = getGappsPlatform();
      final String mGooAddonVersion = getGappsVersion();

      String result;
      // A marker string rather than null is returned here, so callers can tell unsupported
      // packages apart from failed requests.
      if (mGooAddonPlatform == null || mGooAddonVersion == null || mGooAddonPlatform.equals("") || mGooAddonVersion.equals("")) {
        // Assuming that the gapps package is not supported!
        Log.i("GooManager", "GooManager updates are not supported for this gapps package. Aborting checks...");
        result = "no_gapps_props";
      } else {
        AsyncTask<Void, Void, String> webReq = new AsyncTask<Void, Void, String>() {
          @Override
          protected String doInBackground(Void... params) {
            String jsonResult;
            WebRequest jsonReq = new WebRequest();
            System.out.println("GOO: https://goo.im/json2/&action=gapps_update&gapps_platform=" + mGooAddonPlatform + "&gapps_addon_version=" + mGooAddonVersion);
            // Property values go into the query string without URL encoding.
            jsonResult = jsonReq.get("https://goo.im/json2/&action=gapps_update&gapps_platform=" + mGooAddonPlatform + "&gapps_addon_version=" + mGooAddonVersion);
            return jsonResult;
          }
        };
    
        // get() blocks the caller until the background request ends; interruption or a failed task
        // leaves result null.
        webReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        result = null;
        try {
          result = webReq.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
      }
      
      return result;
    }
    
    public static String checkForUpdate() {
    	final String mGooDeveloperId = getDeveloperId();
    	final String mGooBoardName = getBoardName();
      final String mGooRomName = getRomName();
      final String mGooRomVersion = getRomVersion();
      String result;
      // All four properties must be non-empty, otherwise "no_props" is returned without any
      // request.
      if (mGooDeveloperId == null || mGooBoardName == null || mGooRomName == null || mGooRomVersion == null || mGooDeveloperId.equals("") || mGooBoardName.equals("") || mGooRomName.equals("") || mGooRomVersion.equals("")) {
        // Assuming that the rom is not supported!
        Log.i("GooManager", "GooManager updates are not supported in this rom. Aborting checks...");
        result = "no_props";
      } else {
        AsyncTask<Void, Void, String> webReq = new AsyncTask<Void, Void, String>() {
          @Override
          protected String doInBackground(Void... params) {
            String jsonResult;
            WebRequest jsonReq = new WebRequest();
            jsonResult = jsonReq.get("https://goo.im/json2/&action=update&ro_developerid=" + mGooDeveloperId + "&ro_board=" + mGooBoardName + "&ro_rom=" + mGooRomName + "&ro_version=" + mGooRomVersion);
            return jsonResult;
          }
        };
    
        // As in checkForGappsUpdate, the calling thread waits on get(), and the result stays null
        // if the wait is interrupted or the task fails.
        webReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        result = null;
        try {
          result = webReq.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
      }
      
      return result;
    }
}
