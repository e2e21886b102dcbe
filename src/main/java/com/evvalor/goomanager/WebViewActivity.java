/*
 * Opens a download page in a WebView and watches where it navigates, then hands the real file
 * download to DownloadService. The link and expected MD5 come from the starting intent, as the
 * Google apps notification in RomUpdateReciever sets them. The page is first loaded with
 * "&android=true", and the download starts either when navigation reaches a "goodata" URL or when
 * a finished page's last path segment equals the wanted file name. Either callback builds the same
 * Download record, writes to the saved download folder, and closes the activity.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvalor.goomanager.download.Download;
import com.evvalor.goomanager.download.DownloadService;

import java.io.File;

public class WebViewActivity extends Activity {

	WebView mWebView;
	private String downloadLink;
	private Boolean isDownloading = false;
	private Boolean canGoBack = true;
	private String fileMd5 = "";
	private String fileName = "";
	File file;
	Intent intent;
	int notificationId;
	ProgressDialog dialog;
	NotificationManager notificationManager;
	PendingIntent pendingIntent;
	int Min=1000;
	int Max=35000;
    Notification notification = new Notification(R.drawable.ic_launcher, "Downloading file...", System.currentTimeMillis()); 

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewactivity);

		Bundle extras = getIntent().getExtras(); 
		downloadLink = "";
		// Math.random() is in [0, 1), so this gives 1000 + floor(r * 34001), a value from 1000 to
		// 35000 inclusive.
		notificationId = Min + (int) (Math.random() * ((Max - Min) + 1));
		dialog = new ProgressDialog(WebViewActivity.this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences  sharedPreferences = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
		String prefHash = sharedPreferences.getString("mHash", "");
		Log.d("GOO", "Downloading " + downloadLink);
		// only proceed when a downloadLink was provided
		if( extras.getString("downloadLink") != null && !extras.getString("downloadLink").equals("") ){
			Log.d("GOO", "Downloading (starting) " + downloadLink);
			downloadLink = extras.getString("downloadLink"); 
			fileMd5 = extras.getString("fileMd5"); 
			// The file name is the text after the last '/'. For a link ending in "/dir/rom.zip" it
			// is "rom.zip".
			fileName = downloadLink.substring(downloadLink.lastIndexOf('/')+1, downloadLink.length());
			// A stored hash is added as an extra query parameter on every load.
			if (prefHash != null && !prefHash.equals("")) 
				downloadLink += "&hash=" + prefHash;
			mWebView = (WebView) findViewById(R.id.webView);
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// isDownloading makes sure only one of the two callbacks starts the service.
					// finish() then closes the page.
					if( url.contains("goodata") && !isDownloading ){
						SharedPreferences  settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
						// The fallback folder is the same one used when no folder has been saved,
						// and it ends in '/' so the file name can be appended.
						String DOWNLOAD_PATH = settings.getString("download_path", Environment.getExternalStorageDirectory() + "/goomanager/");
						Log.d("GOO", "Getting " + url);
						Download downloadInformation = new Download();
						downloadInformation.fileLength = -1;
						downloadInformation.md5Sum = fileMd5;
						downloadInformation.outputFile = DOWNLOAD_PATH + fileName;
						downloadInformation.url = url;
						Intent service = new Intent(WebViewActivity.this, DownloadService.class);
						service.putExtra(DownloadService.DOWNLOAD_BUNDLE_KEY, downloadInformation);
						isDownloading = true;
						startService(service);
						finish();
					}
					// Returning false lets the WebView go on loading the URL itself.
					return false;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d("GOO", "Page finished " + url);
					super.onPageFinished(view, url);
					String urlName = url.substring(url.lastIndexOf('/')+1, url.length());
					// Back is blocked only on the first page, the one loaded with "&android=true",
					// and onBackPressed handles it.
					if( url.contains("&android=true") )
						canGoBack = false;
					else
						canGoBack = true;

					// The first page is skipped even if its name matches, so only a later page
					// that ends in the file name starts the download.
					if( !url.contains("&android=true") && urlName.equals(fileName) && !isDownloading ){
						SharedPreferences  settings = getSharedPreferences("goomanager", Context.MODE_PRIVATE);
						String DOWNLOAD_PATH = settings.getString("download_path", Environment.getExternalStorageDirectory() + "/goomanager/");
						Log.d("GOO", "Getting " + url);
						Download downloadInformation = new Download();
						downloadInformation.fileLength = -1;
						downloadInformation.md5Sum = fileMd5;
						downloadInformation.outputFile = DOWNLOAD_PATH + fileName;
						downloadInformation.url = url;
						Intent service = new Intent(WebViewActivity.this, DownloadService.class);
						service.putExtra(DownloadService.DOWNLOAD_BUNDLE_KEY, downloadInformation);
						isDownloading = true;
						startService(service);
						finish();
					}
				}
			});


			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			mWebView.getSettings().setSupportMultipleWindows(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// The suffix marks the first load, and the page callbacks look for it.
			mWebView.loadUrl(downloadLink + "&android=true");
		}
	}

	public void onBackPressed() {
		// Elsewhere Back behaves as usual. On the first page the WebView is destroyed before the
		// activity finishes.
		if( canGoBack )
			super.onBackPressed();
		else {
			mWebView.destroy();
			finish();
		}
	}

}
