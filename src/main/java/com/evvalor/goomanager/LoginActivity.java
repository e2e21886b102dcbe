/*
 * Logs the user in or out of the account whose hash is stored under "mHash" in the shared
 * "goomanager" preferences. Opened with action "logout", it clears the hash, starts the main menu
 * and finishes. Otherwise a login click starts GetHash, which sends the entered credentials in the
 * background and stores the reply only if it is 32 characters long. A stored 32-character hash
 * counts as already logged in and closes the screen.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

public class LoginActivity extends Activity
{
	EditText txtUsername, txtPassword;
	private String loginURL = "http://goo-inside.me/salt";
	private String hash;
	private String username;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginactivity);

		SharedPreferences settings = getSharedPreferences("goomanager",
				Context.MODE_PRIVATE);

		// If logged out from main menu
		Bundle extras = getIntent().getExtras();
		// Missing extras are replaced with an empty Bundle so the action lookup below needs no
		// null check.
		if (extras == null)
		{
			extras = new Bundle();
		}
		if (extras.getString("action") != null
				&& extras.getString("action").equals("logout"))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("mHash", "");
			editor.commit();
			Toast.makeText(getApplicationContext(), "You have been logged out!",
					Toast.LENGTH_SHORT).show();
			Intent i = new Intent(this, GooManagerActivity.class);
			startActivity(i);
			finish();
		}

		// Handle button clicks
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new ButtonListener(
				ButtonListener.LOGIN));

		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);

		String prefHash = settings.getString("mHash", "");

		if (prefHash.length() == 32)
		{
			Toast.makeText(this, "You are already logged in!",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	class ButtonListener implements Button.OnClickListener
	{
		private final static int LOGIN = 1;

		private int type;

		public ButtonListener(int type)
		{
			this.type = type;
		}

		public void onClick(View v)
		{
			switch (type)
			{
			case LOGIN:
				new GetHash().execute("go");
				break;
			}
		}
	}

	private class GetHash extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			WebRequest web = new WebRequest();

			username = txtUsername.getText().toString();
			password = txtPassword.getText().toString();

			// The reply goes into the hash field rather than the return value; onPostExecute,
			// which runs after this method, reads it from there.
			hash = web.get(loginURL + "&username="
					+ URLEncoder.encode(username) + "&password="
					+ URLEncoder.encode(password));
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Three outcomes: a 32-character reply is taken as a valid hash, any other non-null
			// reply as rejected credentials, and null as no reply from the server.
			if (hash != null && hash.length() == 32)
			{
				Toast.makeText(LoginActivity.this,
						"Thanks for supporting us!  You are now logged in.",
						Toast.LENGTH_LONG).show();

				SharedPreferences settings = getSharedPreferences("goomanager",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("mHash", hash);
				editor.commit();

				Intent i = new Intent(LoginActivity.this,
						GooManagerActivity.class);
				startActivity(i);
				finish();
			}
			else if (hash != null)
			{
				Toast.makeText(LoginActivity.this, "Invalid credentials.",
						Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(LoginActivity.this, "Unable to reach the login server.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Back always starts a new main menu so its Login/Logout caption is rebuilt from preferences.
	 */
	public void onBackPressed()
	{
		Intent i = new Intent(this, GooManagerActivity.class);
		startActivity(i);
		finish();
	}
}
