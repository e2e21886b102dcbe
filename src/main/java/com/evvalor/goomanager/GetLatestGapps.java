/*
 * Fetches details of the newest Google apps package for the device's Android release in the
 * background, then offers to download it. The progress dialog opened in onPreExecute is dismissed
 * in onPostExecute, which parses the JSON reply and asks the user. Yes opens DownloadActivity with
 * the file's path, name, MD5 and description as extras, and No opens FileListActivity at /gapps.
 * The context and dialog fields are shared between the UI-thread callbacks.
 */
package com.evvalor.goomanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLatestGapps extends AsyncTask<Void, Void, String> {

    private Context context;
    private ProgressDialog dialog;

    public GetLatestGapps(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setTitle("Requesting google apps listing");
        dialog.setMessage("Requesting google apps information for your device...");
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        String json = null;
        WebRequest webReq = new WebRequest();
        // The platform code comes from the API level, with later checks overriding earlier ones:
        // SDK 15 gives "ICS", SDK 17 passes both checks and ends as "JB", and anything below 14
        // stays "GB".
        String androidVersion = "GB";

        if (Build.VERSION.SDK_INT >= 14) {
            androidVersion = "ICS";
        }

        if (Build.VERSION.SDK_INT >= 16) {
            androidVersion = "JB";
        }

        // The raw reply is returned unchanged, and a null or empty result is dealt with in
        // onPostExecute.
        json = webReq.get("https://goo.im/json2&action=gapps_update&gapps_platform=" + androidVersion + "&gapps_addon_version=1");

        return json;
    }

    @Override
    protected void onPostExecute(final String json) {
        // dismiss the progress dialog after receiving data from API
        dialog.cancel();

        // A null or empty reply skips the prompt, so the progress dialog closes with nothing shown
        // after it.
        if (!(json == null || json.equals(""))) {
            try {
                // JSON Object
                JSONObject fileData = new JSONObject(json);
                // get the latest version
                final String pathLink = fileData.getString("path");
                final String pathText = fileData.getString("filename");
                final String fileDescription = fileData.getString("description");
                final String fileMd5 = fileData.getString("md5");

                // The intent is built before the prompt and is final so the anonymous listener can
                // capture it and launch it later.
                final Intent i = new Intent(context, DownloadActivity.class);

                i.putExtra("pathLink", pathLink);
                i.putExtra("pathText", pathText);
                i.putExtra("fileMd5", fileMd5);
                i.putExtra("fileDescription", fileDescription);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, so which decides between downloading
                        // and browsing the /gapps listing.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                context.startActivity(i);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Intent fileListActivity = new Intent(context, FileListActivity.class);
                                fileListActivity.putExtra("path", "/gapps");
                                context.startActivity(fileListActivity);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Back cannot dismiss the prompt, so the user must pick Yes or No.
                builder.setCancelable(false);
                builder.setTitle("Download latest google apps?");
                builder.setMessage("Would you like to download the latest google apps for your device?").
                        setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            } catch (JSONException e) {
                // A malformed reply, or one missing any of the four keys, ends here with only a
                // stack trace and no prompt.
                e.printStackTrace();
            }
        }
    }
}
