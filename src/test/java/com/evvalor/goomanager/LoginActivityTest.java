/*
 * Exercises LoginActivity against the stub login server. The login helper fills in and submits the
 * form, and each test reads the outcome from shared preferences, the next started activity or the
 * latest toast. A stopped server leads to the failure branch.
 */
package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	/**
	 * Each call builds a fresh activity, so field text from an earlier call does not carry over;
	 * settle lets the background login finish before the caller checks results.
	 */
	private LoginActivity login(String username, String password) throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.txtUsername)).setText(username);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		return login;
	}

	@Test
	public void loginStoresTheHashAndLogoutClearsIt() throws Exception {
		SharedPreferences settings = app.getSharedPreferences("goomanager", Context.MODE_PRIVATE);
		LoginActivity login = login("tester", "secret");
		// A successful login stores a 32-character hash under mHash, the key the main screen reads
		// to show Logout.
		assertEquals(32, settings.getString("mHash", "").length());
		assertEquals(GooManagerActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());

		// Logout is requested through an intent extra, and it sets the hash to "" rather than
		// removing it, so the null default is never returned.
		Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("action", "logout")).setup();
		assertEquals("", settings.getString("mHash", null));
		assertEquals("You have been logged out!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invalidCredentialsAndUnreachableServerGiveTheirToasts() throws Exception {
		login("tester", "wrong");
		assertEquals("Invalid credentials.", ShadowToast.getTextOfLatestToast());

		// With the server stopped, even correct credentials end in the unreachable-server toast,
		// not the invalid-credentials one.
		stopServer();
		login("tester", "secret");
		assertEquals("Unable to reach the login server.", ShadowToast.getTextOfLatestToast());
	}
}
