/*
 * Fetches a file listing or search result from the server as JSON and turns it into a list of
 * string maps, one per file or folder entry. getFileArray builds the request URL from a Bundle,
 * runs it through WebRequest, and parses the reply. fileList is a plain holder with a setter and
 * getter, and getFileArray does not fill it.
 */
package com.evvalor.goomanager;

import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadJson {
    
    /**
     * Base URL for folder listings; getFileArray appends the path and board as they are, while a
     * search query is URL-encoded.
     */
    private static final String DOWNLOAD_LINK = "http://goo.im/json2/&path=";
    public ArrayList<HashMap<String, String>> fileList;

    public void ListFiles(String path) {
    }

    public void setFileList(ArrayList<HashMap<String, String>> aFileList) {
	fileList = aFileList;
    }

    public ArrayList<HashMap<String, String>> getFileList() {
	return fileList;
    }

    /**
     * Returns null when the reply is null or empty or its JSON cannot be parsed. Returns an empty
     * list when the array holds no usable entries. A Bundle without "path" lists "/".
     */
    public ArrayList<HashMap<String, String>> getFileArray(Bundle b) {
	String path = b.getString("path");
	if (path == null) {
	    path = "/";
	}
	String board = b.getString("board");
	StringBuilder builder = new StringBuilder();
	// Only the presence of the "query" key picks search mode, and path and board are then ignored;
	// the same check below picks which array to read, so both must change together.
	if(b.containsKey("query")) {
	    // Search!
	    builder.append("http://goo.im/json2/");
	    builder.append("&action=search");
	    builder.append("&query=");
	    builder.append(URLEncoder.encode(b.getString("query")));
	} else {
	    // Get file list
	    builder.append(DOWNLOAD_LINK);
	    builder.append(path);
	    if (board != null) {
		builder.append("&ro_board=");
		builder.append(board);
	    }
	}
	WebRequest http = new WebRequest();

	String result = http.get(builder.toString());
	if (result == null || result.equals("")) {
	    return null;
	} else {
	    ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
	    try {
		JSONObject json = new JSONObject(result);
		JSONArray data;
		if(b.containsKey("query")) {
		    data = json.getJSONArray("search_result");
		} else {
		    data = json.getJSONArray("list");
		}
		for (int i = 0; i < data.length(); i++) {
		    JSONObject c = data.getJSONObject(i);

		    HashMap<String, String> map = new HashMap<String, String>();
		    // File entries are recognised by "filename", and only the listed keys are copied;
		    // folder titles are the last path segment, so "/devs/a/roms" gives "roms".
		    if (c.has("filename")) {
			for (String key : new String[] { "id", "filename", "path", "folder", "md5", "type", "description", "is_flashable", "modified", "downloads",
				"status", "additional_info", "short_url", "gapps_link", "gapps_md5" }) {
			    if (c.has(key)) {
				map.put(key, c.getString(key));
			    }
			}
			map.put("title", map.get("filename"));
		    } else if (c.has("folder")) {
			String folder_path = c.getString("folder");
			map.put("folder", folder_path);
			map.put("path", folder_path);
			map.put("title", folder_path.substring(folder_path.lastIndexOf('/') + 1));
		    }
		    // Entries with neither "filename" nor "folder" leave the map empty and are dropped.
		    if (!map.isEmpty()) {
			files.add(map);
		    }
		}
	    } catch (JSONException e) {
		return null;
	    }
	    return files;
	}
    }
}
