/*
 * Shows one file's details in two tabs and offers download, GApps and share actions for it.
 * onCreate reads the file's name, link, description and MD5 values from the launching intent's
 * extras into fields, builds the action list and wires its clicks. A download click runs
 * StartDownload off the main thread: it checks for a copy in the configured download folder,
 * deletes that copy on an MD5 mismatch, and then always opens WebViewActivity with the file link
 * and expected MD5.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class DownloadActivity extends Activity {

	private Boolean has_gapps = false;
	private String pathText;
	private String pathLink;
	private String gappsLink;
	private String fileDescription;
	private String fileMd5;
	private String gappsMd5;
	SharedPreferences settings;
	String DOWNLOAD_PATH;
	ListView list;
	ListAdapter adapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newdownloadactivity);
        Bundle extras = getIntent().getExtras();
        
        // Missing extras become an empty Bundle, so the getString calls below give null instead of
        // failing.
        if(extras == null) {
            extras = new Bundle();
        }
        
        pathText = extras.getString("pathText");
        pathLink = extras.getString("pathLink");
        gappsLink = extras.getString("gappsLink");
        fileDescription = extras.getString("fileDescription");
        fileMd5 = extras.getString("fileMd5");
        gappsMd5 = extras.getString("gappsMd5");
        System.out.println("Gapps md5 is "+gappsMd5+" : "+fileMd5);
        
        SharedPreferences settings    = getSharedPreferences("goomanager",
        		Context.MODE_PRIVATE);  
        // StartDownload looks for an existing copy in this folder; it defaults to a goomanager
        // folder on external storage when no download_path preference is stored.
        DOWNLOAD_PATH = settings.getString("download_path", Environment.getExternalStorageDirectory()+"/goomanager/");
        
        TabHost tabs=(TabHost)findViewById(R.id.tabhost);
	    tabs.setup();

        TabHost.TabSpec tab_one = tabs.newTabSpec("tab_one_btn_tab");

        tab_one.setContent(R.id.tab_download);

        tab_one.setIndicator("Download and share");

        tabs.addTab(tab_one);
        

        TabHost.TabSpec tab_two = tabs.newTabSpec("tab_two_btn_tab");

        tab_two.setContent(R.id.tab_file_info);

        tab_two.setIndicator("View Changelog");

        tabs.addTab(tab_two);
        
        String[] mStrings = {"download", "download", "share"};
        String[] mCaption = {"Begin download", "Download GApps", "Share"};
        // The row order sets the click positions. With a GApps link the rows are 0 download, 1
        // GApps, 2 share. With a null or empty link they are 0 download, 1 share.
        if(gappsLink == null || gappsLink.equals("")) {
        	String[] mStringsNoGapps = {"download", "share"};
        	String[] mCaptionNoGapps = {"Begin download", "Share"};
        	list = (ListView) findViewById(R.id.list);
        	adapter = new LazyAdapter(this, mStringsNoGapps, mCaptionNoGapps);
        	list.setAdapter(adapter);
        } else {
        	has_gapps = true;
        	list = (ListView) findViewById(R.id.list);
        	adapter = new LazyAdapter(this, mStrings, mCaption);
        	list.setAdapter(adapter);
        }
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				Intent webViewIntent = new Intent(DownloadActivity.this, WebViewActivity.class);
				switch(pos) {
					case 0:
						new StartDownload().execute("");
						break;
					case 1:
						// Position 1 is the GApps row only when has_gapps is set; otherwise it is
						// the share row.
						if(has_gapps) {
				        	webViewIntent.putExtra("fileMd5", gappsMd5);
				        	webViewIntent.putExtra("downloadLink", gappsLink);
				        	startActivity(webViewIntent);
						} else {
			        		// Triple slashes in the stored link collapse to one before the host is
			        		// prefixed, e.g. "///dev/rom.zip" becomes "/dev/rom.zip".
			        		String shareDownloadLink = pathLink.replace("///", "/");
			        		shareDownloadLink = "http://files.example"+shareDownloadLink;
			        		share(shareDownloadLink);
						}
						break;
					case 2:
		        		String shareDownloadLink = pathLink.replace("///", "/");
		        		shareDownloadLink = "http://www.files.example"+shareDownloadLink;
		        		share(shareDownloadLink);
		        		break;
				}
			}
        	
        });
        
        TextView txtFileName = (TextView) findViewById(R.id.txtFileName);
        txtFileName.setText("File name\n"+pathText);
        
        TextView txtFileDescription = (TextView) findViewById(R.id.txtDescription);
        // A null or empty description gets placeholder text; a real one is made scrollable inside
        // its view.
        if(fileDescription != null && !fileDescription.equals("")) {
        
            txtFileDescription.setText(fileDescription);
        	txtFileDescription.setMovementMethod(new ScrollingMovementMethod());
        } else {
        	txtFileDescription.setText("The developer has not input any information " +
        			"about this file.");
        }
	}
	
	/**
	 * Rejects names such as "../x" that resolve outside the folder. Both paths are canonicalized
	 * and a separator is appended to the folder, so folder /sdcard/goomanager gives base
	 * "/sdcard/goomanager/" and /sdcard/goomanager2/f does not match by prefix. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void share(String url) {
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Via mirror.example");
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
	    startActivity(Intent.createChooser(sharingIntent,"Select an action for sharing"));
	}	
	
	/**
	 * DOWNLOAD opens WebViewActivity with the host-prefixed file link and fileMd5. SHARE shares
	 * the link. GAPPS opens WebViewActivity with the GApps link and gappsMd5. Any other type value
	 * does nothing.
	 */
	class ButtonListener implements View.OnClickListener {

		private static final int DOWNLOAD = 1;
		private static final int SHARE = 2;
		private static final int GAPPS = 3;
		private int type;
		
		public ButtonListener(int type) {
			this.type = type;
		}


		public void onClick(View v) {
			Intent webViewIntent = new Intent(DownloadActivity.this, WebViewActivity.class);
			switch(type) {
			case DOWNLOAD:
				String downloadLink = pathLink.replace("///", "/");
				downloadLink = "http://mirror.example"+downloadLink;
				webViewIntent.putExtra("downloadLink", downloadLink);
				webViewIntent.putExtra("fileMd5", fileMd5);
				startActivity(webViewIntent);
				break;
			case SHARE:
				String shareDownloadLink = pathLink.replace("///", "/");
				shareDownloadLink = "http://www.mirror.example"+shareDownloadLink;
				share(shareDownloadLink);
				break;
			case GAPPS:
				webViewIntent.putExtra("fileMd5", gappsMd5);
	        	webViewIntent.putExtra("downloadLink", gappsLink);
	        	startActivity(webViewIntent);
				break;
			}
		}
		
	}
	
	/**
	 * folder and file are fields so that onPostExecute, which runs on the UI thread, can delete
	 * the file that doInBackground checked.
	 */
	private class StartDownload extends AsyncTask<String, Integer, String> {

		private File folder;
		private File file;
		
		@Override
        protected void onPostExecute(String result) {
			// Only INVALID_MD5 deletes the local copy; every result still goes on to
			// WebViewActivity.
			if(file != null && result != null && result.equals("INVALID_MD5"))
				file.delete();
			Intent webViewIntent = new Intent(DownloadActivity.this, WebViewActivity.class);
    		String downloadLink = pathLink.replace("///", "/");
    		downloadLink = "http://files.example"+downloadLink;
    		webViewIntent.putExtra("downloadLink", downloadLink);
    		webViewIntent.putExtra("fileMd5", fileMd5);
    		startActivity(webViewIntent);
		}
		
		/**
		 * Gives FILE_NOT_EXISTS when the folder isn't readable and writable, the name resolves
		 * outside it, or the file is missing or unreadable. Gives ALREADY_EXISTS when the file's
		 * MD5 equals fileMd5, and INVALID_MD5 otherwise, including when hashing throws.
		 */
		@Override
		protected String doInBackground(String... params) {
			folder = new File(DOWNLOAD_PATH);
			file = new File(folder, pathText);
			if(folder.canRead() && folder.canWrite() && isInsideFolder(folder, file)
					&& file.exists() && file.canRead()) {
				try {
					String computedMd5 = MD5Checksum.getMD5Checksum(file.getPath());
					System.out.println("Computed md5 "+computedMd5+":"+fileMd5);
					if(computedMd5 != null && computedMd5.equals(fileMd5))
						return "ALREADY_EXISTS";
					return "INVALID_MD5";
				} catch(Exception e) {
					e.printStackTrace();
				}
				return "INVALID_MD5";
			} else {
				return "FILE_NOT_EXISTS";
			}
		}
            
        
	}
           
}
