/*
 * Shows the app's main menu as an eight-row list, where each row opens another activity, starts a
 * background task or asks to reboot to recovery. On creation it reads the saved login hash and
 * download folder from the shared "goomanager" preferences. It also starts background tasks that
 * fetch a server message and copy each bundled asset into the app's data directory. If launched
 * with a data URI, it looks up that file and opens the download screen. A broadcast receiver,
 * registered in onResume and removed in onPause, turns "no updates" results into toasts.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GooManagerActivity extends Activity
{	
	/**
	 * Set once in onCreate from the stored hash; it decides whether the last row reads Login or
	 * Logout and whether the login screen is told to log out.
	 */
	boolean isLoggedin = false;
	ListView list;
	LazyAdapter adapter;
	public static final String DATA_DIRECTORY = "/data/data/com.evvalor.goomanager/";
	public static final String TAG = "GooManager";
	/**
	 * Public static and overwritten in every onCreate from the "download_path" preference, falling
	 * back to a goomanager folder on external storage; it only holds that value once onCreate has
	 * run.
	 */
	public static String DOWNLOAD_PATH = "";
	BroadcastReceiver receiver;
	IntentFilter updateFilter;
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ExtendedCommandBuilder.hasSu();
		settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
		// An empty string means logged out, both as the default here and as the value
		// LoginActivity writes on logout.
		String prefHash = settings.getString("mHash", "");
		DOWNLOAD_PATH = settings.getString("download_path", Environment
				.getExternalStorageDirectory() + "/goomanager/");

		// Execute all AsyncTasks
		new GetImportantMessages().execute("");
		new CopyAssets().execute("");

		// If we came from a web page, go to download page
		Uri zipPath = getIntent().getData();
		// Present when the activity is started from a link to a file; only the URI's path part is
		// sent on for the lookup.
		if (zipPath != null)
		{
			new GetFileInfo(zipPath.getPath()).execute("");
		}

		if (prefHash != null && !prefHash.equals(""))
		{
			isLoggedin = true;
		}
		else
		{
			isLoggedin = false;
		}

		// The two arrays are parallel, so index n pairs icon mStrings[n] with caption mCaption[n];
		// that index is also the position the click switch below handles, so reordering rows means
		// changing all three together.
		String mStrings[] =
			{ "icon_install", "icon_browse", "icon_update", "icon_gapps",
					"icon_reboot", "icon_flash_rom", "icon_settings",
					"icon_login" };

		String mCaption[] = new String[8];
		mCaption[0] = "Browse compatible ROMs";
		mCaption[1] = "Browse all files";
		mCaption[2] = "Check for updates";
		mCaption[3] = "Download gapps packages";
		mCaption[4] = "Reboot recovery";
		mCaption[5] = "Flash ROMs";
		mCaption[6] = "Settings";
		mCaption[7] = isLoggedin ? "Logout" : "Login";

		list = (ListView) findViewById(R.id.list);
		adapter = new LazyAdapter(this, mStrings, mCaption);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Default intent used by the browse row; rows that need other extras or other
				// screens build their own.
				Intent i = new Intent(GooManagerActivity.this,
						FileListActivity.class);
				switch (position)
				{
				case 0: // Install ROM
					Intent romDownloadsIntent = new Intent(
							GooManagerActivity.this, FileListActivity.class);
					// Sends the board name together with the /devs path, the same pair
					// ButtonListener's DOWNLOAD_ROMS case sends.
					romDownloadsIntent.putExtra("board",
							RomUpdateBootReciever.getBoardName());
					romDownloadsIntent.putExtra("path", "/devs");
					startActivity(romDownloadsIntent);
					break;
				case 1: // Browse Files
					// Passes an empty path, the same value the Home menu item and ButtonListener's
					// BROWSE_FILES case use.
					i.putExtra("path", "");
					startActivity(i);
					break;
				case 2: // Check for updates
					CheckForUpdates updateCheck = new CheckForUpdates();
					updateCheck.execute("update");
					break;
				case 3: // Download gapps
					new GetLatestGapps(GooManagerActivity.this).execute();
					break;
				case 4: // Reboot recovery
					rebootRecovery();
					break;
				case 5: // Flash ROMs
					Intent flashActivity = new Intent(GooManagerActivity.this,
							FlashActivity.class);
					startActivity(flashActivity);
					break;
				case 6: // Settings
					Intent settingsIntent = new Intent(GooManagerActivity.this,
							SettingsActivity.class);
					startActivity(settingsIntent);
					break;
				case 7: // Login
					Intent loginActivity = new Intent(GooManagerActivity.this,
							LoginActivity.class);
					if (isLoggedin)
					{
						loginActivity.putExtra("action", "logout");
					}
					startActivity(loginActivity);
					// The menu closes because LoginActivity starts a fresh GooManagerActivity on
					// logout, on successful login and on Back, so isLoggedin and the last caption
					// are rebuilt from preferences.
					finish();
					break;
				}
			}
		});

		// Register a receiver to get notified if updates available or not
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Broadcasts without extras, or with any other status value, are ignored silently.
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					String status = extras.getString("status");
					if (status != null && status.equals("NO_UPDATES"))
					{
						Toast.makeText(getApplicationContext(),
								"No updates for your rom were found",
								Toast.LENGTH_LONG).show();
					}
					else if (status != null && status.equals("NO_GAPPS_UPDATES"))
					{
						Toast.makeText(getApplicationContext(),
								"No gapps updates were found",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		// Only this action is matched; the NO_GAPPS_UPDATES branch above runs when a broadcast
		// with this action carries that status.
		updateFilter = new IntentFilter("com.evvalor.goomanager.NO_UPDATES");
	}

	// Receiver registration
	public void onResume()
	{
		super.onResume();
		// Registered only while visible; onPause unregisters the same receiver, and the pair must
		// stay balanced because Android throws when unregistering a receiver that is not
		// registered.
		registerReceiver(receiver, updateFilter);
	}

	// Receiver unregistration
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(receiver);
	}

	public void onDestroy()
	{
		super.onDestroy();
		// Detaches the adapter so the list stops referencing it once the activity is destroyed.
		list.setAdapter(null);
	}

	/**
	 * Asks for confirmation first: only Yes builds an ExtendedCommandBuilder and requests the
	 * reboot, while No just closes the dialog.
	 */
	private void rebootRecovery()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Yes was clicked, so let's reboot
					ExtendedCommandBuilder ecb = new ExtendedCommandBuilder(
							GooManagerActivity.this);
					ecb.rebootRecoveryWithMsg();

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No was clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				GooManagerActivity.this);
		// Not cancelable, so Back or a tap outside cannot dismiss it; the user must pick Yes or
		// No.
		builder.setCancelable(false);
		builder.setTitle("Confirm reboot recovery");
		builder.setMessage(
				"By clicking yes, your phone will request root and reboot to recovery")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Maps a type code to a file-list destination (the gapps folder, the /devs ROM list with board
	 * name, or an empty path); any other code does nothing.
	 */
	class ButtonListener implements View.OnClickListener
	{
		private final static int DOWNLOAD_GAPPS = 1;
		private final static int BROWSE_FILES = 2;
		private final static int DOWNLOAD_ROMS = 5;

		// Clears the cached images and refreshes the list
		public DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				adapter.imageLoader.clearCache();
				adapter.notifyDataSetChanged();
			}
		};

		private int type;

		public ButtonListener(int type)
		{
			this.type = type;
		}

		public void onClick(View v)
		{
			// Display file list page passing path param
			Intent i = new Intent(GooManagerActivity.this, FileListActivity.class);
			switch (type)
			{
			case DOWNLOAD_GAPPS:
				i.putExtra("path", "/gapps");
				startActivity(i);
			break;
			case DOWNLOAD_ROMS:
				Intent romDownloadsIntent = new Intent(GooManagerActivity.this,
						FileListActivity.class);
				romDownloadsIntent.putExtra("board",
						RomUpdateBootReciever.getBoardName());
				romDownloadsIntent.putExtra("path", "/devs");
				startActivity(romDownloadsIntent);
			break;
			case BROWSE_FILES:
				i.putExtra("path", "");
				startActivity(i);
			break;
			default:
			break;
			}
		}
	}

	/**
	 * A null or empty server reply becomes the "FAIL" marker, which onPostExecute treats as
	 * nothing to show; any other text, including a reply of literally FAIL, is decided by that
	 * comparison.
	 */
	private class GetImportantMessages extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			WebRequest web = new WebRequest();

			String result = web.get("http://goo.im/message");
			if (result == null || result.equals(""))
			{
				result = "FAIL";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (!result.equals("FAIL"))
			{
				// Display alert message that contains important information
				new AlertDialog.Builder(GooManagerActivity.this)
						.setTitle("Important message").setMessage(result)
						.setPositiveButton("Continue",
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										// Do nothing.
									}
								}).show();
			}
		}
	}

	/**
	 * Shows a non-cancelable progress dialog while requesting JSON details for one file path, then
	 * opens DownloadActivity with its path, filename, description and md5.
	 */
	private class GetFileInfo extends AsyncTask<String, Integer, String>
	{

		ProgressDialog dialog = new ProgressDialog(
				GooManagerActivity.this);
		private String url;

		public GetFileInfo(String url)
		{
			this.url = url;
		}

		@Override
		protected void onPreExecute()
		{
			dialog.setTitle("Please wait");
			dialog.setMessage("Requesting file information...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			WebRequest web = new WebRequest();
			// The path is URL-encoded so it travels as one query value; for example /devs/a b.zip
			// becomes %2Fdevs%2Fa+b.zip.
			return web.get("https://goo.im/json2&action=info&path="
					+ URLEncoder.encode(url));
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Dismissed before any checks so the dialog closes on every outcome.
			dialog.dismiss();
			if (result != null && !result.equals(""))
			{
				try
				{
					// All four keys are required; if any is missing, getString throws
					// JSONException and the user sees the same toast as for an empty reply.
					JSONObject fileInfo = new JSONObject(result);
					String pathLink = fileInfo.getString("path");
					String pathText = fileInfo.getString("filename");
					String fileDescription = fileInfo.getString("description");
					String fileMd5 = fileInfo.getString("md5");

					// Go to the download activity and pass in file parameters
					Intent i = new Intent(GooManagerActivity.this,
							DownloadActivity.class);
					i.putExtra("pathLink", pathLink);
					i.putExtra("pathText", pathText);
					i.putExtra("fileMd5", fileMd5);
					i.putExtra("fileDescription", fileDescription);
					startActivity(i);
				}
				catch (JSONException e)
				{
					Toast.makeText(
							GooManagerActivity.this,
							"Unable to retrieve file information",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(GooManagerActivity.this,
						"Unable to retrieve file information",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Calls RomUpdateReciever.onReceive directly on the background thread with a manual_check
	 * extra instead of sending a broadcast; the string argument passed to execute is not read.
	 */
	private class CheckForUpdates extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// Sending "manual_check" intention which will activate
			// RomUpdateReceiver's onReceive method
			Intent i = new Intent(GooManagerActivity.this,
					RomUpdateReciever.class);
			i.putExtra("manual_check", true);
			RomUpdateReciever receiver = new RomUpdateReciever();
			receiver.onReceive(getApplicationContext(), i);
			return null;
		}
	}

	/**
	 * Lists the root of the assets and hands each entry name to copyFile.
	 */
	private class CopyAssets extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			AssetManager assetManager = getAssets();
			String[] files = null;
			try
			{
				files = assetManager.list("");
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
			for (String filename : files)
			{
				copyFile(filename);
			}
			return null;
		}
	}

	/**
	 * Copies one asset to /data/data/<package>/<filename> in 1 KB chunks, replacing any existing
	 * file; an exception is only logged, so that file is skipped and the caller carries on.
	 */
	private void copyFile(String filename)
	{
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try
		{

			in = assetManager.open(filename);
			newFileName = "/data/data/" + this.getPackageName() + "/"
					+ filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at end of stream, and only the bytes actually read are written, so a
			// last partial chunk of 300 out of 1024 bytes writes 300.
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

		}
		catch (Exception e)
		{
			Log.d("tag", e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.layout.menu, menu);

		MenuItem search = menu.findItem(R.id.menu_search);
		// The search item may be absent from the inflated menu, so the SearchView is wired to this
		// activity's searchable config only when the item exists.
		if (search != null)
		{
			SearchView searchView = (SearchView) search.getActionView();
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Built up front for the Home item; the other items create their own intents.
		Intent i = new Intent(this, FileListActivity.class);
		switch (item.getItemId())
		{
		case R.id.menuRecovery:

			rebootRecovery();

			break;

		case R.id.menuCheckForUpdates:

			// Sending "manual_check" intention which will activate
			// RomUpdateReceiver's onReceive method
			CheckForUpdates updateCheck = new CheckForUpdates();
			updateCheck.execute("update");

			break;

		case R.id.menuInstallRecovery:

			Intent installRecoveryIntent = new Intent(getApplicationContext(),
					GetRecoveryActivity.class);
			startActivity(installRecoveryIntent);

			break;

		case R.id.menuHome:
			i.putExtra("path", "");
			startActivity(i);
		break;

		case R.id.menuFlash:

			Intent flashActivity = new Intent(this, FlashActivity.class);
			startActivity(flashActivity);

			break;

		case R.id.menuSettings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);

			break;

		case R.id.menuAbout:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		}
		// Returns true for every item, unknown ids included, so the selection is always reported
		// as handled.
		return true;
	}
}
