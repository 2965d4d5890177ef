/*
 * Wraps the app's default SharedPreferences, loading the server ports, credentials and volume into
 * fields. loadSettings must run before any getter, or the fields stay null except the credentials.
 * Ports are stored as strings and converted by Util.stringToInt on request.
 */
package com.belrotix.XbmcServerFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.resursivepizza.shared.Util;

public class XbmcSettings {
	// Preferences
	private SharedPreferences settings;
	
	// Ports
	private String http_port;
	private String event_port;

	public String userid = null;
	public String password = null;

	public int volume;
	
	private Resources mResources;
    private Context mContext;
	
	XbmcSettings(Context context) {
        mContext = context;
        mResources = mContext.getResources();
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public void loadSettings() {
		http_port = settings.getString("http_port", mResources.getString(R.string.pref_default_http_port));
		event_port = settings.getString("event_port", mResources.getString(R.string.pref_default_event_port));
		userid = settings.getString("userid", "");
		password = settings.getString("password","");
		// Volume defaults to 50 when it was never saved.
		volume = settings.getInt("volume", 50);
	}
	
	String getHttpPortStr() { return http_port; }
	int getHttpPortInt() { return Util.stringToInt(http_port); }
	
	String getEventPortStr() { return event_port; }
	int getEventPortInt() { return Util.stringToInt(event_port); }

	/**
	 * Volume is not compared, so a saved volume change alone does not count as a server settings
	 * change.
	 */
	boolean serverSettingsEquals(XbmcSettings other) {
		return 
			Util.eq(http_port,other.http_port) &&
			Util.eq(event_port,other.event_port) &&
			Util.eq(userid,other.userid) &&
			Util.eq(password,other.password);
	}

	@Override
	public String toString() { 
		return "{http_port="+http_port+", event_port="+event_port+", userid="+userid+", password="+password+"}";
	}

	public void saveVolume(int vol) {
		volume = vol;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("volume", volume);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();		
	}
}
