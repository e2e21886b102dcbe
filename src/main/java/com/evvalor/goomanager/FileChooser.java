/*
 * Lets the user walk the external storage one folder at a time, then opens FlashActivity with the
 * chosen file's URI as the intent's data. fill rebuilds entries for a folder and installs a new
 * adapter over it, and onListItemClick reads that same list by position, so the two stay in step
 * only while fill is the sole writer of entries. Below the root, row 0 is the parent folder, which
 * the adapter labels "..".
 */
package com.evvalor.goomanager;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the external storage for a zip to add to the flash list.
 */
public class FileChooser extends ListActivity {
	/**
	 * Top of the browse: fill adds no parent row here, so the user can't climb above external
	 * storage.
	 */
	private File root;
	private File currentDir;
	private List<File> entries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		fill(root);
	}

	// List a folder: a row to go up, then its folders, then its files
	private void fill(File dir) {
		currentDir = dir;
		setTitle("Current Dir: " + dir.getName());
		File[] children = dir.listFiles();
		// listFiles returns null when the path isn't a readable folder; an empty array then gives
		// a list with only the parent row, or no rows at the root.
		if (children == null) {
			children = new File[0];
		}
		// File sorts by its path string, so names compare character by character on most devices,
		// where "B.zip" comes before "a.zip".
		Arrays.sort(children);
		entries = new ArrayList<File>();
		if (!dir.equals(root) && dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
		}
		for (File child : children) {
			if (child.isDirectory()) {
				entries.add(child);
			}
		}
		for (File child : children) {
			if (!child.isDirectory()) {
				entries.add(child);
			}
		}
		setListAdapter(new FileArrayAdapter(this, entries));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		File chosen = entries.get(position);
		if (chosen.isDirectory()) {
			fill(chosen);
		} else {
			Intent flashIntent = new Intent(this, FlashActivity.class);
			flashIntent.setData(Uri.fromFile(chosen));
			startActivity(flashIntent);
			// Finishing here means going back from FlashActivity skips the chooser.
			finish();
		}
	}

	private class FileArrayAdapter extends ArrayAdapter<File> {
		private LayoutInflater inflater;

		public FileArrayAdapter(Context context, List<File> files) {
			super(context, R.layout.file_view, files);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = inflater.inflate(R.layout.file_view, parent, false);
			}
			File file = getItem(position);
			TextView name = (TextView) row.findViewById(R.id.TextView01);
			TextView detail = (TextView) row.findViewById(R.id.TextView02);
			// Matches the parent row that fill adds first in every folder but the root.
			if (position == 0 && !currentDir.equals(root)) {
				name.setText("..");
				detail.setText("Parent Directory");
			} else if (file.isDirectory()) {
				name.setText(file.getName());
				detail.setText("Folder");
			} else {
				name.setText(file.getName());
				detail.setText("File Size: " + file.length());
			}
			return row;
		}
	}
}
