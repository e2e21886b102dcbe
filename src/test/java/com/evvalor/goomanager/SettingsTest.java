/*
 * Checks how the boot receiver and the settings screen control the periodic ROM update check
 * through AlarmManager, and how the download folder is chosen. Preference changes are driven by
 * calling the activity's listener methods directly. Their effects are read back from the
 * goomanager shared preferences and from Robolectric's shadow alarm manager.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void bootSchedulesTheUpdateCheckWhichNotifiesWhenTheAlarmGoesOff() throws Exception {
		// A boot broadcast schedules the check, and settle lets the receiver finish before the
		// alarm is read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// With no interval stored, the check repeats every 12 hours.
		assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarm.interval);
		assertEquals(RomUpdateReciever.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the alarm's PendingIntent runs RomUpdateReciever, which against the stub server
		// posts notification 1 with the update-available title.
		alarm.operation.send();
		assertEquals(app.getString(R.string.romUpdateAvailable), title(awaitNotification(1)));
	}

	@Test
	public void frequencyIsStoredAndSchedulesOrCancelsTheAlarm() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		SharedPreferences prefs = app.getSharedPreferences("goomanager", Context.MODE_PRIVATE);
		// The value "4hrs" is stored as 4 under update_hours_interval, and the alarm is
		// rescheduled to repeat every 4 hours.
		settings.onPreferenceChange(settings.findPreference("update_timing"), "4hrs");
		assertEquals(4, prefs.getInt("update_hours_interval", 0));
		assertEquals(4 * AlarmManager.INTERVAL_HOUR, alarms().getNextScheduledAlarm().interval);

		// The value "never" turns the check off in preferences and cancels the alarm, leaving none
		// scheduled.
		settings.onPreferenceChange(settings.findPreference("update_timing"), "never");
		assertFalse(prefs.getBoolean("check_for_updates", true));
		assertNull(alarms().getNextScheduledAlarm());
	}

	private SettingsActivity enterDownloadPath(String path) {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.onPreferenceClick(settings.findPreference("download_path"));
		((EditText) latestDialog().getView()).setText(path);
		press(DialogInterface.BUTTON_POSITIVE);
		return settings;
	}

	@Test
	public void downloadPathIsMadeSavedAndShownOrABadOneRefused() throws Exception {
		File folder = new File(downloads.getParentFile(), "roms");
		SettingsActivity settings = enterDownloadPath(folder.getPath());
		// A folder that does not exist yet is created; the path is stored with a trailing slash,
		// and the summary shows it in single quotes.
		assertTrue(folder.isDirectory());
		assertEquals(folder.getPath() + "/", app.getSharedPreferences("goomanager", Context.MODE_PRIVATE)
				.getString("download_path", null));
		assertEquals("'" + folder.getPath() + "/'", settings.findPreference("download_path").getSummary().toString());

		File plainFile = new File(folder, "notes.txt");
		plainFile.createNewFile();
		// A path naming a regular file is refused with a toast, even with a slash appended.
		String bad = plainFile.getPath() + "/";
		enterDownloadPath(bad);
		assertEquals(bad + " is not a valid directory", ShadowToast.getTextOfLatestToast());
	}
}
