/*
 * Checks how the application loads its settings: defaults when nothing is stored, and conversion
 * of an older "prefs" file into the default preferences.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class XbmcAppTest {
	@Test
	public void loadsDefaultSettings() {
		XbmcApp app = (XbmcApp) RuntimeEnvironment.getApplication();
		assertEquals(8080, app.mSettings.getHttpPortInt());
		assertEquals(9777, app.mSettings.getEventPortInt());
		// An unset userid is the empty string.
		assertEquals("", app.mSettings.userid);
		assertEquals(50, app.mSettings.volume);
	}

	@Test
	public void convertsOldPrefsAndDeletesThem() {
		XbmcApp app = (XbmcApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putInt("http_port", 8091).putString("userid", "me").putInt("volume", 20).commit();
		File old = new File(app.getFilesDir().getParent() + "/shared_prefs/prefs.xml");
		assertTrue(old.exists());

		// onCreate runs again so it finds the old file written above; the int port is stored back
		// as a string, the absent event port keeps its default, and the old file is deleted.
		app.onCreate();

		assertFalse(old.exists());
		assertEquals("8091", PreferenceManager.getDefaultSharedPreferences(app).getString("http_port", ""));
		assertEquals(8091, app.mSettings.getHttpPortInt());
		assertEquals(9777, app.mSettings.getEventPortInt());
		assertEquals("me", app.mSettings.userid);
		assertEquals(20, app.mSettings.volume);
	}
}
