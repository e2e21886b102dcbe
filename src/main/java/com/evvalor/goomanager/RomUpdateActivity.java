/*
 * Shows one available ROM update and offers to download or share it. The update JSON comes from
 * the "json" intent extra, or else from RomUpdateBootReciever.checkForUpdate. The code reads the
 * main file's path and md5, plus optional GApps and incremental packages, into fields. Two flags
 * then decide which action rows appear, and the click handler maps row positions back to actions
 * using the same flags, so both places must agree. Downloads open WebViewActivity with
 * "downloadLink" and "fileMd5" extras, and sharing goes through share().
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RomUpdateActivity extends Activity {

    ListAdapter adapter;
    
    String fileMd5;
    
    /**
     * Set in onCreate and read later by the click handlers; the GApps fields are set only when
     * has_gapps is true, and the incremental fields only when the update offers one.
     */
    String romFilePath = null;
    String gappsFilePath;
    String gappsMd5;
    String incrementalFilePath = null;
    String incrementalMd5;
    
    /**
     * Together these two flags select one of four row layouts in onCreate.
     */
    private Boolean has_gapps = false;
    private Boolean has_incremental = false;
    
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.newdownloadactivity);

	String fileName = null;
	String fileDescription = null;
	String json;

	if (getIntent().getStringExtra("json") != null) {
	    json = getIntent().getStringExtra("json");
	} else {
	    // checkForUpdate can return the "no_props" marker, which is not null, so it passes the
	    // check below and fails at JSON parsing instead.
	    json = RomUpdateBootReciever.checkForUpdate();
	}

	if (json == null) {
	    finish();
	    return;
	}

	try {

	    JSONObject jsonRoot = new JSONObject(json);

	    // New json object to fetch data from
	    JSONObject updateInfo = jsonRoot.getJSONObject("update_info");

	    // Read the details of the update file
	    fileName = updateInfo.getString("filename");
	    romFilePath = updateInfo.getString("path");
	    fileDescription = updateInfo.getString("description");
	    fileMd5 = updateInfo.getString("md5");

	    // "gapps_package" inside update_info is read as a number; a value above zero means a
	    // separate "gapps_package" object sits at the JSON root.
	    if (updateInfo.getInt("gapps_package") > 0) {
		JSONObject gapps = jsonRoot.getJSONObject("gapps_package");

		gappsFilePath = gapps.getString("path");
		gappsMd5 = gapps.getString("md5");
		
		has_gapps=true;
	    } else {
		has_gapps=false;
	    }
	    
	    // The incremental row is offered only when the package's previous_ro_version equals the
	    // installed version. For example, installed "100" against previous "99" leaves
	    // has_incremental false.
	    if (updateInfo.getInt("incremental_file") > 0) {
		JSONObject incremental_package = jsonRoot.getJSONObject("incremental_package");
		
		incrementalFilePath = incremental_package.getString("filename");
		incrementalMd5 = incremental_package.getString("md5");
		
		String mRomVersion = RomUpdateBootReciever.getRomVersion();
		
		if (incremental_package.getString("previous_ro_version").equals(mRomVersion)) {
		    has_incremental = true;
		}
	    } else {
		has_incremental = false;
	    }

	} catch (JSONException e) {
	    // finish() only asks the activity to close; onCreate keeps running below with whatever
	    // fields were parsed before the exception.
	    finish();
	    e.printStackTrace();
	}

	TabHost tabs = (TabHost) findViewById(R.id.tabhost);
	tabs.setup();

	TabHost.TabSpec tab_one = tabs.newTabSpec("tab_one_btn_tab");
	tab_one.setContent(R.id.tab_download);
	tab_one.setIndicator("Download and share");
	tabs.addTab(tab_one);

	TabHost.TabSpec tab_two = tabs.newTabSpec("tab_two_btn_tab");
	tab_two.setContent(R.id.tab_file_info);
	tab_two.setIndicator("View Changelog");
	tabs.addTab(tab_two);

	String[] mStrings;
	String[] mCaption;
	
	// The layouts always put the ROM download at position 0 and Share last, with GApps before the
	// incremental row when both are present; the click switch below relies on this order.
	if (has_gapps == false && has_incremental == false) {
	    mStrings = new String[] {"download", "share"};
	    mCaption = new String[] {"Begin download", "Share"};
	    list = (ListView) findViewById(R.id.list);
	    adapter = new LazyAdapter(RomUpdateActivity.this, mStrings, mCaption);
	    list.setAdapter(adapter);
	} else if (has_gapps == true && has_incremental == false) {
	    mStrings = new String[] {"download", "download", "share"};
	    mCaption = new String[] {"Begin download", "Download GApps", "Share"};
	    list = (ListView) findViewById(R.id.list);
	    adapter = new LazyAdapter(RomUpdateActivity.this, mStrings, mCaption);
	    list.setAdapter(adapter);
	} else if (has_gapps == false && has_incremental == true) {
	    mStrings = new String[] {"download", "download", "share"};
	    mCaption = new String[] {"Begin download", "Download incremental update (experimental)", "Share"};
	    list = (ListView) findViewById(R.id.list);
	    adapter = new LazyAdapter(RomUpdateActivity.this, mStrings, mCaption);
	    list.setAdapter(adapter);
	} else if (has_gapps == true && has_incremental == true) {
	    mStrings = new String[] {"download", "download", "download", "share"};
	    mCaption = new String[] {"Begin download", "Download GApps", "Download incremental update (experimental)", "Share"};
	    list = (ListView) findViewById(R.id.list);
	    adapter = new LazyAdapter(RomUpdateActivity.this, mStrings, mCaption);
	    list.setAdapter(adapter);
	}
	
	// Positions follow the layout table above. For example, with both flags true, 0 is the ROM, 1
	// is GApps, 2 is incremental and 3 is Share.
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	    	Intent webViewIntent = new Intent(RomUpdateActivity.this, WebViewActivity.class);

		switch (position) {
		case 0:
		    // Collapsing "///" to "/" lets a path such as "///devs/x.zip" become "/devs/x.zip"
		    // before the host prefix is added.
		    String downloadLink = romFilePath.replace("///", "/");
	    	    downloadLink = "https://www.goo.im"+downloadLink;
		    webViewIntent.putExtra("fileMd5", fileMd5);
		    webViewIntent.putExtra("downloadLink", downloadLink);
	            startActivity(webViewIntent);
	            break;		
		// Position 1 means Share when there are no extras, GApps when GApps exists, and otherwise
		// the incremental download.
		case 1:
		    if (has_gapps == false && has_incremental == false) {
	        	    String shareLink = romFilePath.replace("///", "/");
	        	    shareLink = "http://www.goo-inside.me"+shareLink;
        		    share(shareLink);
		    } else if (has_gapps == true && has_incremental == false) {
	                //download_gapps
		    	String downloadGappsLink = gappsFilePath.replace("///", "/");
		    	webViewIntent.putExtra("fileMd5", gappsMd5);
		    	downloadGappsLink = "https://goo.im"+downloadGappsLink;
		    	webViewIntent.putExtra("downloadLink", downloadGappsLink);
		        startActivity(webViewIntent);
		    } else if (has_gapps == false && has_incremental == true) {
			//download_incremental
			String downloadIncrementalLink = "https://goo.im/incremental/"+incrementalFilePath;
			webViewIntent.putExtra("fileMd5", incrementalMd5);
			webViewIntent.putExtra("downloadLink", downloadIncrementalLink);
		        startActivity(webViewIntent);
		    } else if (has_gapps == true && has_incremental == true) {
			    //download_gapps
			    	String downloadGappsLink = gappsFilePath.replace("///", "/");
			    	webViewIntent.putExtra("fileMd5", gappsMd5);
			    	downloadGappsLink = "https://goo.im"+downloadGappsLink;
			    	webViewIntent.putExtra("downloadLink", downloadGappsLink);
			        startActivity(webViewIntent);
		    }
		    break;
		// Position 2 means Share when exactly one extra exists and the incremental download when
		// both exist; with no extras the list has only two rows.
		case 2:
		    if (has_gapps == true && has_incremental == false) {
			// share
        	    String shareLink = romFilePath.replace("///", "/");
        	    shareLink = "http://www.goo-inside.me"+shareLink;
		    share(shareLink);
	            break;
		    } else if (has_gapps == false && has_incremental == true) {
			// share
        	    String shareLink = romFilePath.replace("///", "/");
        	    shareLink = "http://www.goo-inside.me"+shareLink;
		    share(shareLink);
	            break;
		    } else if (has_gapps == true && has_incremental == true) {
			//download_incremental
			String downloadIncrementalLink = "https://goo.im/incremental/"+incrementalFilePath;
			webViewIntent.putExtra("fileMd5", incrementalMd5);
			webViewIntent.putExtra("downloadLink", downloadIncrementalLink);
		        startActivity(webViewIntent);
	            break;
		    } else {
		        break;
		    }
		// Reached only in the four-row layout, where both flags are true.
		case 3:
		    // share
		    String shareLink = romFilePath.replace("///", "/");
		    shareLink = "http://www.goo-inside.me"+shareLink;
		    share(shareLink);
		    break;
		}
	    }
	});

	TextView txtFileName = (TextView) findViewById(R.id.txtFileName);
	txtFileName.setText("File name\n" + fileName);

	TextView txtFileDescription = (TextView) findViewById(R.id.txtDescription);

	// A missing or empty description gets placeholder text; scrolling is enabled only for real
	// text.
	if (fileDescription != null && !fileDescription.equals("")) {
	    txtFileDescription.setText(fileDescription);
	    txtFileDescription.setMovementMethod(new ScrollingMovementMethod());
	} else {
	    txtFileDescription.setText("The developer has not input any information about this file.");
	}
    }

    /**
     * Maps one of three type constants to an action: ROM download, GApps download, or share. Its
     * share link uses a different host prefix from the list handler.
     */
    class ButtonListener implements View.OnClickListener {

	private static final int DOWNLOAD = 1;
	private static final int SHARE = 2;
	private static final int DOWNLOAD_GAPPS = 3;

	private int type;

	public ButtonListener(int type) {
	    super();
	    this.type = type;
	}

	@Override
	public void onClick(View v) {
	    int type = this.type;
	    Intent webViewIntent = new Intent(RomUpdateActivity.this, WebViewActivity.class);

	    switch (type) {
	    case DOWNLOAD:
		String downloadLink = romFilePath.replace("///", "/");
	    	downloadLink = "https://goo.im"+downloadLink;
		webViewIntent.putExtra("fileMd5", fileMd5);
		webViewIntent.putExtra("downloadLink", downloadLink);
	        startActivity(webViewIntent);
	        break;
	    case DOWNLOAD_GAPPS:
	    	String downloadGappsLink = gappsFilePath.replace("///", "/");
	    	webViewIntent.putExtra("fileMd5", gappsMd5);
	    	downloadGappsLink = "https://goo.im"+downloadGappsLink;
	    	webViewIntent.putExtra("downloadLink", downloadGappsLink);
	        startActivity(webViewIntent);
	        break;
	    case SHARE:
	        String shareLink = romFilePath.replace("///", "/");
	        shareLink = "http://goo.im"+shareLink;
	        share(shareLink);
	        break;
	    }
	}
    }

    /**
     * Sends the link as plain text through a chooser, so the user picks the receiving app.
     */
    public void share(String link) {
	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	shareIntent.setType("text/plain");
	shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Via goo-inside.me");
	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
	startActivity(Intent.createChooser(shareIntent, "Select an action for sharing"));
    }

    /**
     * When first is null, second itself is returned rather than a copy; otherwise a new array
     * holds first then second, so {"a"} and {"b","c"} give {"a","b","c"}.
     */
    String[] concat(String[] first, String[] second) {
	String[] result = second;
	if (first != null) {
	    List<String> list = new ArrayList<String>(first.length + second.length);
	    Collections.addAll(list, first);
	    Collections.addAll(list, second);
	    result = list.toArray(new String[list.size()]);
	}
	return result;
    }
}
