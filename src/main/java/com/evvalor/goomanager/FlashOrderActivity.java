/*
 * Lets the user order, confirm and flash the files checked in FlashActivity.mFileName.
 * getSelectedFiles copies the checked names into the static mZipArray. The adapter is built over a
 * separate ArrayList that holds the same SelectedFileName objects, so the up/down arrows reorder
 * by swapping names between neighbouring entries and then redrawing the list. The backup checkbox
 * asks for a name and stores it in the Singleton extra "backupName". The flash button asks for
 * confirmation, then hands the ordered names and the three checkbox states to
 * ExtendedCommandBuilder.flashRom.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlashOrderActivity extends Activity
{
	private final static String TAG = "GooManager.FlashOrderActivity";
	private ListView mFlashOrderListView;
	private CheckBox mCbCache, mCbData, mCbBackup;
	/**
	 * Static so the static FlashListArrayAdapter's click handlers can reach it; it is rebuilt on
	 * each onCreate by getSelectedFiles.
	 */
	static SelectedFileName[] mZipArray;
	static ArrayAdapter<SelectedFileName> mZipOrderAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashoptions);

		mFlashOrderListView = (ListView)findViewById(R.id.flashOrderListView);
		mCbCache = (CheckBox)findViewById(R.id.cacheCheckBox);
		mCbData = (CheckBox)findViewById(R.id.dataCheckBox);
		mCbBackup = (CheckBox)findViewById(R.id.backupCheckBox);
		Button btnFlash = (Button)findViewById(R.id.btnFlash);
		btnFlash.setOnClickListener(new ButtonListener(ButtonListener.FLASH));

		// The name dialog opens only when the box becomes checked. Unchecking it, including the
		// setChecked(false) below, does not open it.
		mCbBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked){
					AlertDialog.Builder alert = new AlertDialog.Builder(FlashOrderActivity.this);
					alert.setTitle("Name your backup");
					alert.setMessage("If you would like your backup to be called something else, enter it here.");

					// Set an EditText view to get user input
					final EditText input = new EditText(FlashOrderActivity.this);
					alert.setView(input);

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Editable value = input.getText();
							// A blank or whitespace-only name keeps the box checked but clears any
							// earlier name, so the default label and an empty "backupName" are
							// used.
							if(value.toString().trim().equals("")){
								mCbBackup.setText("Create backup");
								Singleton.getInstance().setExtra("backupName", "");
								return;
							}
							
							// Only letters, digits, '-' and '_' pass, up to 64 characters after
							// trimming. For example "nightly_2" gives the label "Create backup
							// [nightly_2]", while "my backup" fails on the space.
							if(value.toString().trim().matches("([a-zA-Z0-9-_])+")
									&& value.toString().trim().length() <= 64){
								mCbBackup.setText("Create backup [" + value.toString().trim() + "]");
								Singleton.getInstance().setExtra("backupName", value.toString().trim());
							}
							else{
								AlertDialog invalidCharsDialog = new AlertDialog.Builder(FlashOrderActivity.this).create();
								invalidCharsDialog.setTitle("Invalid backup name");
								invalidCharsDialog.setMessage("Your backup must be under 64 characters and not contain anything "
										+ "other than A-Z, 0-9, '-', or '_'");
								invalidCharsDialog.setButton("Continue", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Rejecting the name also unchecks the box, so a flash
										// never asks for a backup with a name that failed
										// validation.
										mCbBackup.setChecked(false);
										return;
									}
								});
								invalidCharsDialog.show();
								return;
							}
							
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mCbBackup.setText("Create backup");
							Singleton.getInstance().setExtra("backupName","");
							return;
						}
					});
					alert.show();
				}
			}
			
		});

		getSelectedFiles();

		ArrayList<SelectedFileName> selectedList = new ArrayList<SelectedFileName>();
		// Copies the element references, not the objects, so name swaps made through mZipArray
		// show up in this list.
		selectedList.addAll(Arrays.asList(mZipArray));

		// With nothing selected the user is told and the activity is asked to close. The adapter
		// is still set up below with the empty list.
		if(selectedList.size() == 0){
			Toast.makeText(getApplicationContext(),
					"You must select a file before flashing", Toast.LENGTH_LONG).show();
			finish();
		}

		mZipOrderAdapter = new FlashListArrayAdapter(this, selectedList);
		mFlashOrderListView.setAdapter(mZipOrderAdapter);
	}

	/**
	 * Maps a button to an action through a type code; only FLASH is handled, and any other code
	 * does nothing.
	 */
	class ButtonListener implements View.OnClickListener
	{
		private static final int FLASH = 1;

		private int type;

		public ButtonListener(int type)
		{
			this.type = type;
		}

		@Override
		public void onClick(View v)
		{
			switch(type){
				case FLASH:
					prepareFlash();
					break;
			}
		}
	}

	/**
	 * Fills mZipArray with the checked entries in two passes: first count them to size the array,
	 * then copy their names. For example, 4 files with #1 and #3 checked give tempSize 2 and
	 * mZipArray [name1, name3], in their original order.
	 */
	private void getSelectedFiles()
	{
		int tempSize = 0;

		// Without a file list the array is still set to length 0, so onCreate and prepareFlash can
		// read mZipArray without a null check.
		if(FlashActivity.mFileName == null){
			finish();
			Toast.makeText(getApplicationContext(), "No files were found.", Toast.LENGTH_SHORT).show();
			mZipArray = new SelectedFileName[0];
			return;
		}

		// Get how many files were checked
		for(int i = 0 ; i < FlashActivity.mFileName.length ; i++){
			if(FlashActivity.mFileName[i].isChecked()) tempSize++;
		}
		mZipArray = new SelectedFileName[tempSize];
		int j = 0;
		// Populate mZipArray so that it only holds the selected (checked) files
		for(int i = 0 ; i < FlashActivity.mFileName.length ; i++){
			if(FlashActivity.mFileName[i].isChecked()){
				Log.d(TAG, "Selected to flash: " + i + " " + FlashActivity.mFileName[i].name);
				mZipArray[j] = new SelectedFileName(FlashActivity.mFileName[i].name);
				j++;
			}
		}
		Log.d(TAG, "mZipArray.size: " + mZipArray.length);
	}

	/**
	 * Takes the names and the three checkbox states when Flash is tapped. The confirm dialog then
	 * acts on those values, even if the boxes change while it is open.
	 */
	private void prepareFlash()
	{
		// Pass flashRom() a String[] containing only the list of files to be flashed
		final String[] finalZip = new String[mZipArray.length];
		for(int i = 0 ; i < mZipArray.length ; i++){
			finalZip[i] = mZipArray[i].getName();
		}
		final boolean wipeCache = mCbCache.isChecked();
		final boolean wipeData = mCbData.isChecked();
		final boolean createBackup = mCbBackup.isChecked();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Toast.makeText(FlashOrderActivity.this, "Preparing to Flash", Toast.LENGTH_SHORT).show();
						ExtendedCommandBuilder ecb = new ExtendedCommandBuilder(FlashOrderActivity.this);
						ecb.flashRom(finalZip, wipeCache, wipeData, createBackup, getApplicationContext());
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						finish();
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through Yes, which starts the flash, or No,
		// which closes this activity.
		builder.setCancelable(false);
		builder.setTitle("Confirm flash");
		builder.setMessage("Are you sure you would like to continue?  Flashing the wrong file could cause serious damage" +
				" to your device.")
		.setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", dialogClickListener)
		.show();
	}

	@SuppressWarnings("unused")
	private static class FlashListViewHolder
	{
		private ImageButton btnUp, btnDown;
		private TextView textView;

		public FlashListViewHolder(TextView textView, ImageButton btnUp, ImageButton btnDown)
		{
			this.btnUp = btnUp;
			this.btnDown = btnDown;
			this.textView = textView;
		}

		public ImageButton getBtnUp()
		{
			return btnUp;
		}

		public ImageButton getBtnDown()
		{
			return btnDown;
		}

		public TextView getTextView()
		{
			return textView;
		}
	}

	/**
	 * Wraps one file name. toString returns the name, so an ArrayAdapter showing it by default
	 * displays the plain file name.
	 */
	public static class SelectedFileName
	{
		public String name = "";
		public boolean checked = false;

		public SelectedFileName()
		{}

		public SelectedFileName(String name)
		{
			super();
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Shows each file with up/down arrows. The arrows change mZipArray, not the adapter's list;
	 * this works only because both hold the same objects.
	 */
	static class FlashListArrayAdapter extends ArrayAdapter<SelectedFileName>
	{
		private LayoutInflater inflater;

		public FlashListArrayAdapter(Context context, List<SelectedFileName> fileList)
		{
			super(context, R.layout.flashoptionslistrow, R.id.orderRowTextView, fileList);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView textView;
			final SelectedFileName flashName = getItem(position);

			if(convertView == null){
				convertView = inflater.inflate(R.layout.flashoptionslistrow, null);
				textView = (TextView)convertView.findViewById(R.id.orderRowTextView);
				ImageButton btnUp = (ImageButton)convertView.findViewById(R.id.btnOrderUp);
				ImageButton btnDown = (ImageButton)convertView.findViewById(R.id.btnOrderDown);
				FlashListViewHolder viewHolder = new FlashListViewHolder(textView, btnUp, btnDown);
				convertView.setTag(viewHolder);
				// The arrows move the row's current file: getView sets it each time the row is shown
				btnUp.setTag(flashName);
				btnDown.setTag(flashName);

				btnUp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						int tmpId;
						// The arrow finds its row by name and swaps with the first matching entry,
						// so rows are expected to have distinct names.
						String tmpFile = ((SelectedFileName) v.getTag()).getName();
						for(int i = 0 ; i < mZipArray.length ; i++){
							if(tmpFile.equals(mZipArray[i].name)){
								tmpId = i;
								// The top row has no neighbour above, so nothing is swapped. For
								// [a,b,c], pressing up on b gives [b,a,c].
								if(tmpId < 0 || tmpId - 1 < 0) continue;
								String tmpFile2 = mZipArray[i - 1].getName();
								mZipArray[tmpId - 1].setName(tmpFile);
								mZipArray[tmpId].setName(tmpFile2);
								break;
							}
						}
						for(int i = 0 ; i < mZipArray.length ; i++){
							Log.d(TAG, "Flash Order: " + i + " " + mZipArray[i].name);
						}
						// Redraws the rows so each one reads its object's new name.
						mZipOrderAdapter.notifyDataSetChanged();
					}
				});

				btnDown.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						int tmpId;

						String tmpFile = ((SelectedFileName) v.getTag()).getName();
						for(int i = 0 ; i < mZipArray.length ; i++){
							if(tmpFile.equals(mZipArray[i].name)){
								tmpId = i;
								// The last row has no neighbour below, so nothing is swapped. For
								// [a,b,c], pressing down on b gives [a,c,b].
								if(tmpId >= mZipArray.length - 1 || tmpId + 1 > mZipArray.length - 1) continue;
								String tmpFile2 = mZipArray[i + 1].getName();
								mZipArray[tmpId + 1].setName(tmpFile);
								mZipArray[tmpId].setName(tmpFile2);
								break;
							}
						}
						for(int i = 0 ; i < mZipArray.length ; i++){
							Log.d(TAG, "Flash Order: " + i + " " + mZipArray[i].name);
						}

						mZipOrderAdapter.notifyDataSetChanged();
					}
				});
			}
			else{
				FlashListViewHolder viewHolder = (FlashListViewHolder)convertView.getTag();
				// A recycled row now shows a different file, so both arrows are pointed at it
				// before the row is reused.
				viewHolder.getBtnUp().setTag(flashName);
				viewHolder.getBtnDown().setTag(flashName);
				textView = viewHolder.getTextView();
			}

			textView.setText(flashName.getName());
			return convertView;
		}

	}
}
