/*
 * Activity that finishes at once on creation, showing nothing.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.os.Bundle;

public class NullActivity extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	finish(); // close this activity
    }
}
