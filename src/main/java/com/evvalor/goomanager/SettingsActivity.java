/*
 * Shows the settings screen and turns the update frequency choice into two values in the
 * "goomanager" preferences, an hour interval and the check_for_updates flag that RomUpdateReciever
 * reads. It schedules or cancels the repeating alarm that fires that receiver. It also lets the
 * user pick a download folder, which is saved under "download_path" and read by WebViewActivity.
 * onCreate maps the stored values back to a list entry, and the listener methods write them.
 */
package com.evvalor.goomanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends PreferenceActivity
										implements Preference.OnPreferenceChangeListener, 
												   Preference.OnPreferenceClickListener { 
	
	private SharedPreferences mSharedPreferences;
	/**
	 * One editor is created in onCreate and shared by both handlers, and each handler commits its
	 * own changes.
	 */
	private SharedPreferences.Editor mSharedPreferencesEditor; 
	private ListPreference mUpdateFrequencyPreference;
	private Preference mDownloadPathPreference;
    
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.settings_preferences);
	    
	    mSharedPreferences = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
	    mSharedPreferencesEditor = mSharedPreferences.edit();
	    
	    mUpdateFrequencyPreference = (ListPreference) findPreference("update_timing");
	    mUpdateFrequencyPreference.setOnPreferenceChangeListener(this);
	    
	    mDownloadPathPreference = findPreference("download_path");
	    mDownloadPathPreference.setOnPreferenceClickListener(this);
	    mDownloadPathPreference.setSummary("'" + GooManagerActivity.DOWNLOAD_PATH + "'");
	    
	    // The default of 12 matches the default read in onPreferenceChange. An interval of -1
	    // stands for both "boot" and "never", and the flag tells them apart.
	    int hrInterval = mSharedPreferences.getInt("update_hours_interval",12);
	    
	    if (hrInterval == -1){
	    	if (mSharedPreferences.getBoolean("check_for_updates",true)){
	    		mUpdateFrequencyPreference.setValue("boot");
	    	}else{
	    		mUpdateFrequencyPreference.setValue("never");
	    	}
	    }else if (hrInterval == 2){
	    	mUpdateFrequencyPreference.setValue("2hrs");
	    }else if (hrInterval == 4){
	    	mUpdateFrequencyPreference.setValue("4hrs");
	    }else if (hrInterval == 12){
	    	mUpdateFrequencyPreference.setValue("12hrs");
	    }else if (hrInterval == 24){
	    	mUpdateFrequencyPreference.setValue("24hrs");
	    }else{
	    	mUpdateFrequencyPreference.setValue("48hrs");
	    }
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.equals(mDownloadPathPreference)){

	    	AlertDialog.Builder alertDownloadPath = new AlertDialog.Builder(this);
	        alertDownloadPath.setTitle("Download Path");
	        alertDownloadPath.setMessage("Files will be saved to:");

	        // Set an EditText view to get user input 
	        final EditText input = new EditText(this);
	        input.setText(GooManagerActivity.DOWNLOAD_PATH);
	        input.setSelected(true);
	        alertDownloadPath.setView(input);

	        alertDownloadPath.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          String value = input.getText().toString();
	          // The trailing slash matters because WebViewActivity builds the output file as this
	          // path plus the file name. For example, "/sdcard/roms" becomes "/sdcard/roms/".
	          if (!value.endsWith("/")) value += "/";
	          File folder = new File(value);

	          // The path is accepted if it is already a directory or if mkdirs creates it.
	          // Otherwise nothing is saved and a toast is shown.
	          if (folder == null || folder.isDirectory() || folder.mkdirs()){
		          mDownloadPathPreference.setSummary("'" + value + "'");
		          mSharedPreferencesEditor.putString("download_path", value);
		          mSharedPreferencesEditor.commit();
		          // The in-memory path is updated as well, so the summary that onCreate builds
		          // uses the new value without reading preferences again.
		          GooManagerActivity.DOWNLOAD_PATH = value;
		          
	          } else{
	        	  Toast.makeText(getApplicationContext(), value + " is not a valid directory", Toast.LENGTH_LONG).show();
	          }

	        }
	      });

	      alertDownloadPath.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          // Canceled.
	        }
	      });

	      alertDownloadPath.show();
		}else{
			// Returning false leaves clicks on other preferences to their default handling.
			return false;
		}
		
		return true;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue){
		if (preference.equals(mUpdateFrequencyPreference)) {
			String value = (String)newValue;
			if (value.equals("2hrs")){
				mSharedPreferencesEditor.putInt("update_hours_interval", 2);
				mSharedPreferencesEditor.putBoolean("check_for_updates", true);
			}
			if (value.equals("4hrs")){
				mSharedPreferencesEditor.putInt("update_hours_interval", 4);
				mSharedPreferencesEditor.putBoolean("check_for_updates", true);
			}
			if (value.equals("12hrs")){
				mSharedPreferencesEditor.putInt("update_hours_interval", 12);
				mSharedPreferencesEditor.putBoolean("check_for_updates", true);
			}else if (value.equals("24hrs")){
				mSharedPreferencesEditor.putInt("update_hours_interval", 24);
				mSharedPreferencesEditor.putBoolean("check_for_updates", true);
			}else if (value.equals("48hrs")){
				mSharedPreferencesEditor.putInt("update_hours_interval", 48);
				mSharedPreferencesEditor.putBoolean("check_for_updates", true);
			}else if (value.equals("boot")){
				mSharedPreferencesEditor.putInt("update_hours_interval", -1);
				mSharedPreferencesEditor.putBoolean("check_for_updates", true);
			}else if (value.equals("never")){
				mSharedPreferencesEditor.putInt("update_hours_interval", -1);
				mSharedPreferencesEditor.putBoolean("check_for_updates", false);
			}
			
			// Commit first so the new interval is visible when read back
			mSharedPreferencesEditor.commit();
			// The value is read back after the commit, so the interval comes from whatever was
			// stored, including one left unchanged by an unknown choice.
			int hrInterval = mSharedPreferences.getInt("update_hours_interval",12);
			if (hrInterval > 0){
		    	Intent checkForUpdatesIntent = new Intent(SettingsActivity.this, RomUpdateReciever.class);
		        PendingIntent checkForUpdatesPendingIntent = PendingIntent.getBroadcast(SettingsActivity.this, 0, checkForUpdatesIntent, 0);
		        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		        // Cancelling first clears any earlier schedule for the same receiver intent before
		        // the new one is set.
		        alarmManager.cancel(checkForUpdatesPendingIntent);
		        
		        // The first run and the period are both one interval away. For 4 hours that is 4 *
		        // 60 * 60 * 1000 = 14,400,000 ms. RTC alarms do not wake a sleeping device.
		        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+hrInterval * 60 * 60 * 1000L, (1000L * 60 * 60 * hrInterval), checkForUpdatesPendingIntent);	        
			}else{
		    	// "boot" and "never" both store -1, so periodic checks stop for either choice.
		    	Intent checkForUpdatesIntent = new Intent(SettingsActivity.this, RomUpdateReciever.class);
		        PendingIntent checkForUpdatesPendingIntent = PendingIntent.getBroadcast(SettingsActivity.this, 0, checkForUpdatesIntent, 0);
		        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		        alarmManager.cancel(checkForUpdatesPendingIntent);				
			}
  
			// Returning true lets the ListPreference keep the chosen value.
			return true;
		}
		
		return false;
	}
	
}
