/*
 * Hands one download to the system DownloadManager and closes at once, without staying on screen.
 * onCreate reads the link and target file name from the intent extras, makes sure the configured
 * download folder exists, checks that the target resolves inside it, and enqueues a request that
 * writes there. Each failure is reported with a toast.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DownloadManagerActivity extends Activity {

	private String fileName = "";
	private String downloadLink = "";
	private DownloadManager dm;
	
	
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        
        setContentView(R.layout.main);
        
        downloadLink = extras.getString("downloadLink");
        fileName = extras.getString("fileName");
        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        
        SharedPreferences settings    = getSharedPreferences("goomanager",
        		Context.MODE_PRIVATE);
        String DOWNLOAD_PATH = settings.getString("download_path", Environment.getExternalStorageDirectory()+"/goomanager/");
        
    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink));

        File folder = new File(DOWNLOAD_PATH);
        boolean success = true;
        if (!folder.exists()) {
            // mkdir creates only the last path component, so it fails when parent folders are
            // missing.
            success = folder.mkdir();
        }
        if (!success) {
                    Toast.makeText(getApplicationContext(), "Unable to create download directory", 
                    		Toast.LENGTH_LONG).show();
                    this.finish();
        }
        File file = new File(folder, fileName);
        // The request is enqueued only when the folder is readable and writable and the name stays
        // inside it; a name like "../x" is refused with a toast.
        if(folder.canRead() && folder.canWrite() && isInsideFolder(folder, file)) {
    	    request.setDestinationUri(Uri.fromFile(file));
    	    // A SecurityException from enqueue is shown as a toast instead of ending the activity
    	    // with an error.
    	    try {
    	    	dm.enqueue(request);
    	    } catch (SecurityException e) {
                Toast.makeText(getApplicationContext(), "Unable to write to "+Uri.fromFile(file), 
                		Toast.LENGTH_LONG).show();
    	    }
        } else {
            Toast.makeText(getApplicationContext(), "Unable to write to "+Uri.fromFile(file), 
            		Toast.LENGTH_LONG).show();
        }
        // Close this activity
        this.finish();
    }

    /**
     * Canonical-prefix test with a separator appended to the folder, so a sibling folder whose
     * name starts the same does not match; an IOException counts as outside.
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
}
