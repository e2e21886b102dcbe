package com.evvalor.goomanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activity for the flash tabs
 */
public class FlashActivity extends Activity {
	private static final String TAG = "GooManager.FlashActivity";
	public static FileName[] mFileName;
	private Boolean active = false;
	private SharedPreferences settings;
	private ArrayAdapter<FileName> mFileNameAdapter;
	private ListView mFlashListView;

	// dialog buttons
	private DialogInterface.OnClickListener dialogNegativeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent installRecoveryIntent = new Intent(getApplicationContext(),
					GetRecoveryActivity.class);
			startActivity(installRecoveryIntent);
		}
	};
	private DialogInterface.OnClickListener dialogPositiveListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// record that they are aware of the recovery message
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("seen_recovery_msg", true);
			editor.commit();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashactivity);

		// Test root access
		ExtendedCommandBuilder.hasSu();

		Uri data = getIntent().getData();
		if (data != null) {
			Singleton.getInstance().addManualFilesZip(data.getEncodedPath());
			Singleton.getInstance().setExtra(data.getEncodedPath(),
					"DOWNLOADED");
		}

		// setup flash listview and its listener
		mFlashListView = (ListView) findViewById(R.id.flashListView);
		mFlashListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				FileName fileName = mFileNameAdapter.getItem(position);
				fileName.toggleChecked();
				FileNameViewHolder viewHolder = (FileNameViewHolder) item
						.getTag();
				viewHolder.getCheckBox().setChecked(fileName.isChecked());
			}
		});
		getZipFiles(); // fills the flash listview

		// setup the button listeners
		Button btnFlash = (Button) findViewById(R.id.btnOrder);
		Button btnAddZip = (Button) findViewById(R.id.btnAddZip);
		btnFlash.setOnClickListener(new ButtonListener(
				ButtonListener.ORDER));
		btnAddZip.setOnClickListener(new ButtonListener(
				ButtonListener.ADD_ZIP));

		// check to see if we've already asked them about recoveries
		settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
		Boolean SEEN_RECOVERY_MSG = settings.getBoolean("seen_recovery_msg",
				false);

		// only fetch the recovery msg if we haven't seen it
		if (!SEEN_RECOVERY_MSG) {
			new GetRecoveryMsg().execute("");
		}
	}

	// keep track of active tab
	@Override
	public void onResume() {
		active = true;
		super.onResume();
	}

	// keep track of active tab
	@Override
	public void onPause() {
		active = false;
		super.onPause();
	}

	// Combine two string arrays
	String[] concat(String[] first, String[] second) {
		List<String> both = new ArrayList<String>(first.length + second.length);
		Collections.addAll(both, first);
		Collections.addAll(both, second);
		return both.toArray(new String[both.size()]);
	}

	// Get listing of flashable files in the GooManager folder
	private void getZipFiles() {
		// setup path string
		SharedPreferences settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
		final String DOWNLOAD_PATH = settings.getString("download_path",
				(Environment.getExternalStorageDirectory() + "/goomanager/"));

		String[] gooManagerFiles; // Filenames of the files found in GooManager
									// directory
		String[] gooManagerFilesAll, manualFiles;

		// create file object of GooManager dir
		File gooFolder = new File(DOWNLOAD_PATH);

		// only building list if the GooManager folder exists
		if (gooFolder.exists()) {
			Log.d(TAG,
					"GooManager folder location: "
							+ gooFolder.getAbsolutePath());

			gooManagerFilesAll = gooFolder.list(); // get all files
			manualFiles = Singleton.getInstance().getManualFiles();

			// merge manual files string array with discovered files
			if (manualFiles != null && gooManagerFilesAll != null) {
				gooManagerFiles = concat(gooManagerFilesAll, manualFiles);
			} else if (manualFiles != null) {
				gooManagerFiles = manualFiles;
			} else {
				gooManagerFiles = gooManagerFilesAll;
			}

			// sort files alphabetically
			if (gooManagerFiles != null)
				Arrays.sort(gooManagerFiles);
		} else {
			Toast.makeText(this, "No GooManager folder", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// return early when the folder could not be listed
		if (gooManagerFiles == null) {
			Toast.makeText(this, "No flashable zips found", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// check to see how many files end with .zip for our arry length
		int zipCount = 0;
		for (int i = 0; i < gooManagerFiles.length; i++) {
			if (gooManagerFiles[i].endsWith(".zip")) {
				zipCount++;
			}
		}

		// build array of zip files
		// TODO is this two part count needed anymore?
		mFileName = new FileName[zipCount]; // initialize array
		int listCount = 0;
		for (int i = 0; i < gooManagerFiles.length; i++) {
			if (gooManagerFiles[i].endsWith(".zip")) {
				mFileName[listCount] = new FileName(gooManagerFiles[i]);

				// If this zip was selected, check if it from a download
				// and then try to check it off the list
				if (Singleton.getInstance().getExtra(gooManagerFiles[i]) != null
						&& Singleton.getInstance().getExtra(gooManagerFiles[i])
								.equals("DOWNLOADED")) {
					mFileName[listCount].setChecked(true);
				}

				// keep track of our position in array
				listCount++;
			}
		}

		// log the found zips and make a list from them
		for (int i = 0; i < listCount; i++) {
			Log.d(TAG, "File Array: " + i + " " + mFileName[i].name);
		}
		ArrayList<FileName> fileList = new ArrayList<FileName>();
		fileList.addAll(Arrays.asList(mFileName));

		// setup the listView with our array of zips, checked file object array
		mFileNameAdapter = new FileNameArrayAdapter(this, fileList);
		mFlashListView.setAdapter(mFileNameAdapter);
	}

	/** Simple ListView holder class */
	public static class FileName {
		public String name = "";
		public boolean checked = false;

		// FileName constructors
		public FileName() {
		}

		public FileName(String name) {
			this.name = name;
		}

		public FileName(String name, boolean checked) {
			this.name = name;
			this.checked = checked;
		}

		// FileName getters/setters
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public String toString() {
			return name;
		}

		// basic flip method
		public void toggleChecked() {
			checked = !checked;
		}
	}

	/** Custom ArrayAdapter */
	static class FileNameArrayAdapter extends ArrayAdapter<FileName> {
		private LayoutInflater inflater;

		public FileNameArrayAdapter(Context context, List<FileName> fileList) {
			super(context, R.layout.flashactivitylistrow,
					R.id.flashRowTextView, fileList);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
		}

		/** Checkbox handling code for this arrayadapter */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// File to display
			FileName fileName = this.getItem(position);

			CheckBox checkBox;
			TextView textView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.flashactivitylistrow,
						null);
				// Find the child views.
				textView = (TextView) convertView
						.findViewById(R.id.flashRowTextView);
				checkBox = (CheckBox) convertView
						.findViewById(R.id.flashRowCheckBox);
				convertView.setTag(new FileNameViewHolder(textView, checkBox));
				// Hook up the onClick listener
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						FileName fileName = (FileName) cb.getTag();
						fileName.setChecked(cb.isChecked());
					}
				});
			} else {
				// Reuse existing row view
				// Drill down through the holder to get the views back
				FileNameViewHolder viewHolder = (FileNameViewHolder) convertView
						.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
			}
			// Update the views if necessary
			checkBox.setTag(fileName);
			checkBox.setChecked(fileName.isChecked());
			textView.setText(fileName.getName());
			return convertView;
		}
	}

	/** Static ViewHolder for the ListView */
	private static class FileNameViewHolder {
		private CheckBox checkBox;
		private TextView textView;

		public FileNameViewHolder(TextView textView, CheckBox checkBox) {
			this.checkBox = checkBox;
			this.textView = textView;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public TextView getTextView() {
			return textView;
		}
	}

	// create menu options
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.layout.flash_menu, menu);
		return true;
	}

	// show dialog to confirm a delete action they wish to do
	// TODO investigate showDialog of some type here
	private void confirmDelete(final String type) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					if (type.equals("ALL"))
						new RecursiveDelete().execute("");
					if (type.equals("SELECTED"))
						new DeleteSelected().execute("");
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Confirm deletion");
		builder.setMessage(
				"Are you sure you would like to do this?\n"
						+ "This operation cannot be undone.\n")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	// handles actions when a menu item is actually selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// switch on menu item ID
		switch (item.getItemId()) {
		case R.id.menuDeleteSelected:
			confirmDelete("SELECTED");
			break;
		case R.id.menuDeleteAll:
			confirmDelete("ALL");
			break;
		default:
			break;
		}
		return true;
	}

	private class DeleteSelected extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(String result) {
			getZipFiles();
			Toast.makeText(FlashActivity.this, "Operation complete",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
			String download_path = settings.getString("download_path",
					(Environment.getExternalStorageDirectory() + "/goomanager/"));
			// nothing listed yet, nothing to delete
			if (mFileName == null)
				return null;
			for (int i = 0; i < mFileName.length; i++) {
				if (mFileName[i].isChecked()) {
					File mFile = new File(download_path + mFileName[i].getName());
					if (mFile.canWrite())
						mFile.delete();
				}
			}
			return null;
		}
	}

	/**
	 * Recursive delete asynctask
	 */
	private class RecursiveDelete extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(String result) {
			getZipFiles();
			Toast.makeText(FlashActivity.this, "Operation complete",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
			String download_path = settings.getString("download_path",
					(Environment.getExternalStorageDirectory() + "/goomanager/"));
			File dir = new File(download_path);
			if (dir.isDirectory() && dir.canWrite()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
				return null;
			}
			return null;
		}
	}

	private class GetRecoveryMsg extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPostExecute(String result) {
			// return early if failed getting msg or if not the active tab
			if (result.equals("FAIL") || !active)
				return;

			// build dialog
			AlertDialog.Builder b = new AlertDialog.Builder(FlashActivity.this);
			b.setTitle("Important message about this feature");
			WebView wv = new WebView(FlashActivity.this);
			wv.loadData(result, "text/html", "utf-8");
			wv.setBackgroundColor(Color.TRANSPARENT);
			wv.getSettings().setDefaultTextEncodingName("utf-8");
			b.setView(wv);
			b.setCancelable(false);
			b.setNegativeButton("Try to find one for me", dialogNegativeListener);
			b.setPositiveButton("I already have one installed",
					dialogPositiveListener);
			b.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// fetch page HTML
			WebRequest wr = new WebRequest();
			String result = wr.get("http://updates.example/app_recovery_msg");

			// return error code on fail
			if (result == null || result.equals("")) {
				result = "FAIL";
			}
			return result;
		}
	}

	/**
	 * Button listener class
	 */
	class ButtonListener implements View.OnClickListener {
		private int type;
		private static final int ORDER = 1;
		private static final int ADD_ZIP = 2;

		public ButtonListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			switch (type) {
			case ORDER:
				Intent i = new Intent(FlashActivity.this,
						FlashOrderActivity.class);
				startActivity(i);
				break;
			case ADD_ZIP:
				Intent loadFileIntent = new Intent(FlashActivity.this,
						FileChooser.class);

				startActivity(loadFileIntent);
				break;
			}
		}
	}
}
