/*
 * Holds one shared, eagerly created instance that screens use to pass state to each other. The
 * state is string extras kept in a Bundle, a list of user-selected file paths, a cancel-download
 * marker and the download file list. Fields are public and also reachable through getters and
 * setters, with no locking beyond getInstance.
 */
package com.evvalor.goomanager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Singleton { 

    //Singleton
	private static Singleton instance = new Singleton(); 
	
    protected Singleton(){ 
    	fileArrayList = null; 
    	cancelDownload = "";
    	manualFiles = null; 
    	extras = null;
   } 
    
    /**
     * The Bundle is created on first use, so either accessor works before anything has been
     * stored.
     */
    public void setExtra(String key, String data){
    	if (extras == null){
    		extras = new Bundle();
    	}
    	extras.putCharSequence(key, data);
    }
    
    public String getExtra(String key){
    	if (extras == null){
    		extras = new Bundle();
    	}
    	// A key that was never set returns null.
    	return extras.getString(key);
    }
    
    public Bundle extras;

	/////// Files a user has selected
	public String[] manualFiles;
	
    public String[] getManualFiles(){ 
    	return this.manualFiles; 
    } 

    /**
     * The zip path is wrapped in a one-element array so it can be appended through concat.
     */
    public void addManualFilesZip(String filesZip){ 
   		String[] fileArray = new String[1];
   		fileArray[0] = filesZip;
    	this.manualFiles = concat(this.manualFiles,fileArray);
    } 

    public void setManualFiles(String[] mf){ 
    	this.manualFiles = mf; 
    } 

	/////// Cancel download
    public String cancelDownload;

    public String getCancelDownload(){ 
    	return this.cancelDownload; 
    } 

    public void setCancelDownload(String cd){ 
    	this.cancelDownload = cd; 
    } 
    
	////// Download File List
	public ArrayList<HashMap<String,String>> fileArrayList;

    public ArrayList<HashMap<String, String>> getArrayList(){ 
    	return this.fileArrayList; 
    } 

    public void setArrayList(ArrayList<HashMap<String, String>> myVar){ 
    	this.fileArrayList = myVar; 
    } 
    
    public static synchronized Singleton getInstance(){ 
    	return instance; 
    } 
    
    /**
     * When first is null, second is returned as it is. Otherwise a new array holds both in order,
     * for example ["a.zip"] and ["b.zip"] give ["a.zip", "b.zip"].
     */
    String[] concat(String[] first, String[] second) {
		if (first == null) {
		  return second;
		}
		List<String> both = new ArrayList<String>(first.length + second.length);
		Collections.addAll(both, first);
		Collections.addAll(both, second);
		second = both.toArray(new String[both.size()]);
		
		return second;
	}
}
