package com.belrotix.XbmcServerFree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: ports and credentials, kept in the default SharedPreferences. */
public class XbmcPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
