package com.evvalor.goomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooManagerActivityTest {

	private List<String> mainRows() throws Exception {
		GooManagerActivity main = Robolectric.setupActivity(GooManagerActivity.class);
		Host.settle();
		return Host.rows(((ListView) main.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void startShowsTheMenuWithLoginOrLogoutByTheStoredHash() throws Exception {
		assertEquals(Arrays.asList("Browse compatible ROMs", "Browse all files", "Check for updates",
				"Download gapps packages", "Reboot recovery", "Flash ROMs", "Settings", "Login"), mainRows());

		RuntimeEnvironment.getApplication().getSharedPreferences("goomanager", Context.MODE_PRIVATE).edit()
				.putString("mHash", "0123456789abcdef0123456789abcdef").commit();
		assertEquals("Logout", mainRows().get(7));
	}

	@Test
	public void aboutShowsItsTextAndBackClosesIt() throws Exception {
		GooManagerActivity main = Robolectric.setupActivity(GooManagerActivity.class);
		shadowOf(main).clickMenuItem(R.id.menuAbout);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		String text = ((TextView) about.findViewById(R.id.txtAbout)).getText().toString();
		assertEquals(about.getString(R.string.about), text);
		about.findViewById(R.id.btnBack).performClick();
		assertTrue(about.isFinishing());
	}
}
