/*
 * Shows a list of files and folders loaded in the background from the intent's extras. Choosing a
 * file opens DownloadActivity and choosing a folder opens another FileListActivity. AsyncLoadJson
 * shows a progress dialog, asks ReadJson for the list, stores a non-empty result in the Singleton
 * list and returns a status string. onPostExecute then either builds the list view or shows a
 * toast and finishes. The options menu opens other screens, runs a manual update check, or reboots
 * to recovery after confirmation.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListActivity extends Activity {
	
	/**
	 * Board name taken from the extras, or null; it is passed on to child folder lists and used in
	 * the empty-list message.
	 */
	private String mBoardName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelistactivity);
		
		Bundle extras = getIntent().getExtras();
		// An activity started without extras gets an empty bundle, so the later getString calls
		// return null instead of failing.
		if (extras == null) {
			extras = new Bundle();
		}
		
		this.mBoardName = extras.getString("board");
		ListFiles(extras);
	}
	
	/**
	 * Loads the file list in the background and shows it when done.
	 * @param extras The intent extras describing what to list
	 */
	public void ListFiles(Bundle extras) {
		extras.getString("path");
		AsyncLoadJson task = new AsyncLoadJson(extras);
		task.execute();
	}
	
	/**
	 * Binds the shared Singleton list to the row's two text fields, title and path. With an empty
	 * list it shows a toast, naming the board when one is known, and calls finish.
	 */
	private void AddArrayToList() {
		ArrayList<HashMap<String, String>> fileArrayList = Singleton.getInstance().getArrayList();
		
		if (fileArrayList.size() == 0) {
			if (mBoardName != null && !mBoardName.equals("")) {
				Toast.makeText(FileListActivity.this, "No roms were found for " + mBoardName, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(FileListActivity.this, "Unable to find any files in this folder", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
		// Final reference captured by the click listener; positions index into the same list the
		// adapter displays.
		final ArrayList<HashMap<String, String>> fileData = fileArrayList;
		
		ListView lstBrowse = (ListView) findViewById(R.id.lstBrowse);
		SimpleAdapter adapter = new SimpleAdapter(this, fileArrayList,
				R.layout.row, new String[] { "title", "path" }, new int[] { R.id.text1,
						R.id.text2 });
		lstBrowse.setAdapter(adapter);
		lstBrowse.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lstBrowse.setClickable(true);
		lstBrowse.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				
				// Entries with a filename are files, the rest are folders
				if (fileData.get(position).containsKey("filename")) {
					
					// Row maps may lack some of these keys; HashMap.get then returns null, which
					// is passed on as a null extra.
					final String pathLink = fileData.get(position).get("path");
					final String pathText = fileData.get(position).get("filename");
					final String gappsLink = fileData.get(position).get("gapps_link");
					final String fileDescription = fileData.get(position).get("description");
					final String fileMd5 = fileData.get(position).get("md5");
					final String gappsMd5 = fileData.get(position).get("gapps_md5");
					
					Intent i = new Intent(FileListActivity.this, DownloadActivity.class);
					i.putExtra("pathLink", pathLink);
					i.putExtra("pathText", pathText);
					i.putExtra("gappsLink", gappsLink);
					i.putExtra("gappsMd5", gappsMd5);
					i.putExtra("fileMd5", fileMd5);
					i.putExtra("fileDescription", fileDescription);
					startActivity(i);
					
				} else {
					
					// The board is passed along so that an empty subfolder's message can still
					// name it.
					Intent i = new Intent(FileListActivity.this, FileListActivity.class);
					i.putExtra("path", fileData.get(position).get("path"));
					i.putExtra("board", mBoardName);
					startActivity(i);
					
				}
				
			}

		});

	}
	
	/**
	 * Status strings link the two threads: SUCCESS for a non-empty list, NO_ROMS for an empty one,
	 * and FAILURE when ReadJson returned null.
	 */
	private class AsyncLoadJson extends AsyncTask<String, Integer, String> {

		/**
		 * Created along with the task, shown in onPreExecute and dismissed once the result is
		 * handled.
		 */
		ProgressDialog dialog = new ProgressDialog(FileListActivity.this);
		private Bundle mExtras;
		
		public AsyncLoadJson(Bundle extras) {
	        mExtras = extras;
	    }
		
		@Override
		protected void onPreExecute() {
			dialog.setTitle("Requesting list...");
			dialog.setMessage("Loading file list...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Handling SUCCESS relies on doInBackground having already stored the list in the
			// Singleton.
			if (result.equals("SUCCESS")) {
				AddArrayToList();
			}
			else if (result.equals("NO_ROMS")) {
				Toast.makeText(FileListActivity.this, "No roms were found", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(FileListActivity.this, "Unable to retrieve file list", Toast.LENGTH_SHORT).show();
				finish();
			}
				
			dialog.dismiss();
		}

		@Override
		protected String doInBackground(String... aurl) {
			String status = "FAILURE";
			
			ReadJson jsonRead = new ReadJson();
			ArrayList<HashMap<String, String>> fileArrayList = jsonRead.getFileArray(mExtras);
			
			if (fileArrayList != null && fileArrayList.size() > 0) {
				status = "SUCCESS";
				// Only non-empty lists are stored; AddArrayToList reads this list back on the main
				// thread.
				Singleton.getInstance().setArrayList(fileArrayList);
			}
			else if (fileArrayList != null && fileArrayList.size() == 0) {
				status = "NO_ROMS";
			}

			return status;
		}
	}
	
	/**
	 * Calls the receiver's onReceive directly on a background thread, with manual_check set,
	 * instead of sending a broadcast.
	 */
	private class CheckForUpdates extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Intent i = new Intent(getApplicationContext(),
					RomUpdateReciever.class);
			i.putExtra("manual_check", true);
			RomUpdateReciever rBroad = new RomUpdateReciever();
			rBroad.onReceive(getApplicationContext(), i);
			return null;
		}
		}
	
	/**
	 * Only Yes runs rebootRecoveryWithMsg and No does nothing; with setCancelable(false), the back
	 * key cannot dismiss the dialog without a choice.
	 */
	private void rebootRecovery() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	ExtendedCommandBuilder ecb = new ExtendedCommandBuilder(FileListActivity.this);
		        	ecb.rebootRecoveryWithMsg();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Confirm download, reboot, and install");
		builder.setMessage("By clicking yes, your phone will request root and reboot to recovery").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The search item may be absent from the menu; when present, its SearchView is linked to
        // this activity's searchable configuration.
        if (searchItem != null) {
          SearchView searchView = (SearchView) searchItem.getActionView();
          SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
          searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
         
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
        // Every path, including an unknown item id, returns true, so each selection is reported as
        // handled.
        switch (item.getItemId()) {
            case R.id.menuHome:
            	Intent homeActivity = new Intent(this, GooManagerActivity.class);
        		startActivity(homeActivity);
        		break;
            case R.id.menuFlash:
            	Intent flashActivity = new Intent(this, FlashActivity.class);
        		startActivity(flashActivity);
        		break;
            case R.id.menuRecovery:
            	rebootRecovery();
        		break;
            case R.id.menuInstallRecovery:
        		Intent installRecoveryIntent = new Intent(getApplicationContext(),GetRecoveryActivity.class);
        		startActivity(installRecoveryIntent);
        		break;
            case R.id.menuCheckForUpdates:
            	CheckForUpdates updateCheck = new CheckForUpdates();
            	updateCheck.execute("update");
            	break;
            case R.id.menuSettings:
            	intent = new Intent(this, SettingsActivity.class);
            	startActivity(intent);
            	break;
            case R.id.menuAbout:
            	intent = new Intent(this, AboutActivity.class);
            	startActivity(intent);
            	break;
        }
 
        return true;
    }

}
