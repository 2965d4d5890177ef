/*
 * Application object that decides at creation, from its runtime class name, whether this is the
 * paid or free build and sets the shared log tag to match. It then moves settings from an older
 * private preferences file into the default shared preferences, and only after that creates and
 * loads XbmcSettings. The settings object and the bound service are held in public fields, and
 * loadSettings reloads the settings on demand.
 */
package com.belrotix.XbmcServerFree;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.resursivepizza.shared.SharedMain;
import com.resursivepizza.shared.Util;

import java.io.File;

public class XbmcApp extends Application {

    private static final String PREFS_DIR = "shared_prefs";
    private static final String OLD_PREFS_NAME = "prefs"; // .xml
    public XbmcSettings mSettings = null;

    public XbmcServiceFree mBoundService = null;

    private boolean is_paid;

    /**
     * A subclass whose class name contains "Paid" marks the paid build; this base class's own name
     * does not, so it counts as free.
     */
    private boolean isPaidAtCreate() {
        String classname = this.getClass().toString();
        return classname.indexOf("Paid") >= 0;
    }

    public boolean isPaid() {
        return is_paid;
    }

    @SuppressWarnings("unused")
    public boolean isFree() {
        return !isPaid();
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // Computed once here; isPaid only returns the stored value.
        is_paid = isPaidAtCreate();

        MainActivity.LOG_TAG = SharedMain.setLogTag(is_paid ? "XbmcServerPaid" : "XbmcServerFree");

        // Migration runs before XbmcSettings is created, so converted values are already committed
        // when settings are first loaded.
        convertOldGeneralSettings();

        Log.i(MainActivity.LOG_TAG, "XbmcApp.onCreate: loading settings");
		mSettings = new XbmcSettings(this);
		mSettings.loadSettings();
	} // onCreate()

	public void loadSettings() {
        mSettings.loadSettings();
	}

	private void convertOldGeneralSettings() {
        // Builds the path of the old shared_prefs XML next to the files directory; its existence
        // is the only signal that migration is needed.
        String oldFilename = getFilesDir().getParent() + "/" + PREFS_DIR + "/" + OLD_PREFS_NAME + ".xml";
        File fOld = new File(oldFilename);
        if (!fOld.exists()) {
            Log.i(MainActivity.LOG_TAG, "convertOldGeneralSettings: No old settings, fine");
            return;
        }

        Log.i(MainActivity.LOG_TAG, "convertOldGeneralSettings: Converting old settings");
        SharedPreferences oldPref = getSharedPreferences(OLD_PREFS_NAME, MODE_PRIVATE);
        Resources res = getResources();
        // Missing old values fall back to the resource default ports, volume 50 and empty
        // credentials.
        int http_port  = oldPref.getInt("http_port",
                Util.stringToInt(res.getString(
                        R.string.pref_default_http_port)));
        int event_port = oldPref.getInt("event_port",
                Util.stringToInt(res.getString(
                        R.string.pref_default_event_port)));
        String userid   = oldPref.getString("userid",   "");
        String password = oldPref.getString("password", "");
        int volume      = oldPref.getInt("volume",     50);

        SharedPreferences newPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = newPref.edit();
        // Ports change from ints to strings in the new store, while volume stays an int.
        editor.putString("http_port",  Util.intToString(http_port));
        editor.putString("event_port", Util.intToString(event_port));
        editor.putString("userid",     userid);
        editor.putString("password",   password);
        editor.putInt("volume",     volume);
        editor.commit();

        //remove the old preferences
        fOld.delete();
        // The old file is deleted after the commit, so later starts find no old file and skip the
        // conversion.
        Log.i(MainActivity.LOG_TAG, "convertOldGeneralSettings: Converted old settings and deleted");
    }


}
