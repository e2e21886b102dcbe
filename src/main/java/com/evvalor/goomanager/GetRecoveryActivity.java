/*
 * Finds, downloads and installs a recovery for this device. On first launch it asks for
 * confirmation, queries the goo.im JSON endpoint for the device board and, after a second
 * confirmation, passes the download link and md5 to WebViewActivity. When started with a
 * "downloadedFile" extra, onResume installs that file instead. It shows a manual-install page if
 * the Singleton holds a recovery description, runs InstallRecoveryImg when "is_img" is set, and
 * otherwise calls ExtendedCommandBuilder.installRecovery. It shares state through Singleton
 * extras: "ro_board", "recovery_description" and "device_install_command".
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRecoveryActivity extends Activity
{
	/**
	 * Prefixes the JSON queries, the relative "path" from the response, and the manual install
	 * page URL.
	 */
	private final static String DOMAIN = "https://goo.im";
	private final static String JSON_PATH = DOMAIN
			+ "/json2&action=recovery&ro_board=";

	String ro_board = "";
	String downloadLink = "";
	String fileMd5 = "";
	String fileName = "";
	String description = "";

	/**
	 * Never null after onCreate, because a missing Bundle is replaced with an empty one; onResume
	 * reads it without a check.
	 */
	private Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.installrecovery);

		// Fetch the device's install command in the background and store it in the Singleton
		new GetInstallCommand().execute("");

		ro_board = ExtendedCommandBuilder.getPropertyValues("ro.product.device", null);

		// Treat m7spr as m7wls
		if(ro_board.equals("m7spr")) ro_board = "m7wls";

		extras = getIntent().getExtras();
		// Saved so dialogListener can later build the board's manual install page URL.
		Singleton.getInstance().setExtra("ro_board", ro_board);
		if(extras == null){
			extras = new Bundle();
		}

		// Without a downloaded file this is the lookup path; with one, the install happens in
		// onResume instead.
		if(extras.getString("downloadedFile") == null
				|| extras.getString("downloadedFile").equals("")){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							// When "is_recovery" is set, Yes starts no lookup and the activity
							// stays open.
							if(!extras.getBoolean("is_recovery"))
								new GetRecoveryFromUrl(JSON_PATH + ro_board).execute("");
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							finish();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Confirm Recovery Install");
			builder.setMessage("Are you sure you would like to do this?\n"
					+ "This will download and write a recovery image to your device.\n")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		}
	}

	class ButtonListener implements View.OnClickListener
	{
		private static final int INSTALL_RECOVERY = 1;

		private int type;

		public ButtonListener(int type)
		{
			this.type = type;
		}

		@Override
		public void onClick(View v)
		{
			switch(type){
				case INSTALL_RECOVERY:
					if(!extras.getBoolean("is_recovery"))
						new GetRecoveryFromUrl(JSON_PATH + ro_board).execute("");
					break;
			}
		}
	}

	/**
	 * Fetches the recovery JSON on a background thread behind a non-cancelable progress dialog.
	 */
	private class GetRecoveryFromUrl extends AsyncTask<String, Integer, String>
	{
		ProgressDialog dialog;
		private String mUrl;

		private GetRecoveryFromUrl(String url)
		{
			this.mUrl = url;
		}

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(GetRecoveryActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("OpenRecoveryScript recovery download");
			dialog.setMessage("Looking for recoveries...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result)
		{
			dialog.dismiss();
			// A null, empty or literal "false" response counts as no recovery and closes the
			// activity.
			if(result != null && !result.equals("") && !result.equals("false"))
				processRecoveryJSON(result);
			else{
				Toast.makeText(getApplicationContext(), "No recoveries were found for your device", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			WebRequest web = new WebRequest();
			return web.get(mUrl);
		}
	}

	/**
	 * Parses the response and asks the user to confirm the download. Unparseable JSON or a
	 * response missing "path", "md5" or "filename" closes the activity with a toast.
	 */
	private void processRecoveryJSON(String json)
	{
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException j) {
			Toast.makeText(getApplicationContext(), "Unable to find a recovery for your device :( Check back later!",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		if(jsonObj != null)
		{
			if(jsonObj.has("path") && jsonObj.has("md5") && jsonObj.has("filename")){
				try {
					downloadLink = jsonObj.getString("path");
					fileMd5 = jsonObj.getString("md5");
					fileName = jsonObj.getString("filename");
					// "description" is not part of the has() check above, so a response without it
					// is handled by the catch below.
					description = jsonObj.getString("description");

					Singleton.getInstance().setExtra("recovery_description", description);

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case DialogInterface.BUTTON_POSITIVE:
									Intent webViewIntent = new Intent(getApplicationContext(), WebViewActivity.class);
									// "path" is relative, so it is joined to DOMAIN to form the
									// full download URL.
									webViewIntent.putExtra("downloadLink", DOMAIN + downloadLink);
									webViewIntent.putExtra("fileMd5", fileMd5);
									startActivity(webViewIntent);
									finish();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									finish();
									break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle("Confirm download, reboot, and install");
					builder.setMessage("Are you sure you would like to do this?\n\nBy clicking yes, the recovery will download "
							+ "and install.  Your device may reboot in the process.\n\nFilename: "
							+ fileName + "\n")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();

				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "Unable to find a recovery for your device.\n Check back later!",
							Toast.LENGTH_SHORT).show();
					finish();
				}

			} else {
				Toast.makeText(getApplicationContext(), "Unable to find a recovery for your device :( Check back later!",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Opens the board's OpenRecovery page in an external viewer; this activity stays open behind
	 * it.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(DOMAIN + "/devs/OpenRecovery/" + Singleton.getInstance().getExtra("ro_board")));
			startActivity(i);
		}
	};

	private DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Runs after onCreate and on each return to the activity. It does something only when a
	 * downloaded file was passed in.
	 */
	@Override
    public void onResume()
    {
        super.onResume();
        String downloadedFile = extras.getString("downloadedFile");
        Boolean is_img = extras.getBoolean("is_img");
        Log.d("GOO", downloadedFile+":"+is_img.toString());
        if(downloadedFile != null && !downloadedFile.equals("") 
        		&& extras.getString("downloadedFile") != null
        		&& !extras.getString("downloadedFile").equals("")){
        	
        	// A real description (not empty and not the standard "no description" text) means
        	// manual installation, so nothing is flashed automatically.
        	if(Singleton.getInstance().getExtra("recovery_description") != null
        			&& !Singleton.getInstance().getExtra("recovery_description").equals("")
        			&& !Singleton.getInstance().getExtra("recovery_description").equals(getResources().getString(R.string.no_recovery_description_msg))){
        		AlertDialog.Builder b = new AlertDialog.Builder(GetRecoveryActivity.this);
        	    b.setTitle("Your device may require manual installation " + Singleton.getInstance().getExtra("recovery_description"));
        	    b.setCancelable(false);
        	    WebView wv = new WebView(GetRecoveryActivity.this); 
        	    // The description is rendered as HTML inside the dialog.
        	    wv.loadData(Singleton.getInstance().getExtra("recovery_description"), "text/html", "utf-8");
        	    wv.setBackgroundColor(Color.TRANSPARENT);
        	    wv.getSettings().setDefaultTextEncodingName("utf-8");
        	    b.setView(wv);
        	    b.setNegativeButton("Cancel recovery install", cancelDialogListener);
        	    b.setPositiveButton("Take me to the manual install page", dialogListener);
        	    b.show();
        	}
        	else if(is_img != null && is_img == true){
        		new InstallRecoveryImg(extras.getString("downloadedFile"), GetRecoveryActivity.this).execute("");
        	}
        	else{
	            ExtendedCommandBuilder.installRecovery(extras.getString("downloadedFile"));
	            finish();
        	}
        }
    }
	
	/**
	 * Writes a downloaded .img recovery off the UI thread. A null result from installRecoveryImg
	 * counts as failure, and the activity closes whatever the outcome.
	 */
	private class InstallRecoveryImg extends AsyncTask<String, Integer, String> {
		
		ProgressDialog dialog = new ProgressDialog(GetRecoveryActivity.this);
		String result = "";
		String imgPath = "";
		Context mContext;
		ExtendedCommandBuilder ecb;
		
		public InstallRecoveryImg(String imgPath, Context mContext) {
			this.mContext = mContext;
			this.imgPath = imgPath;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setMessage("Installing recovery image...");
			dialog.show();
			
			// Built here on the UI thread, before doInBackground runs.
			ecb = new ExtendedCommandBuilder(mContext);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(GetRecoveryActivity.this, "Unable to install the recovery image", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GetRecoveryActivity.this, "Recovery has been installed!", Toast.LENGTH_LONG).show();
			}
			GetRecoveryActivity.this.finish();
		}

		@Override
		protected String doInBackground(String... params) {
			result = ecb.installRecoveryImg(imgPath);
			return result;
		}
		
	}
	
	/**
	 * Fetches the device's install command for the board reported by RomUpdateBootReciever, which
	 * may differ from the ro_board used for the lookup. A null result leaves any earlier Singleton
	 * value in place.
	 */
	private class GetInstallCommand extends AsyncTask<String, Integer, String> 
	{
		@Override
		protected void onPostExecute(String result) {
            if(result != null) {
                Singleton.getInstance().setExtra("device_install_command", result);
            }
    	}
    	
    	@Override
        protected String doInBackground(String... params) {
    		String board = RomUpdateBootReciever.getBoardName();
    		return new WebRequest().get(DOMAIN + "/json2&action=get_install_command&ro_board=" + board);
    	}
    }
}
