package com.belrotix.XbmcServerFree;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The start command (see README): runs the app on the Robolectric host and serves until
 * -Dseconds=N have passed or the app's Stop stops the service, printing what the main screen
 * shows as it changes. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() {
		LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
		for (String key : new String[] { "http_port", "event_port", "userid", "password" }) {
			if (System.getProperty(key) != null) settings.put(key, System.getProperty(key));
		}
		AndroidHost host = AndroidHost.start(new File(System.getProperty("sdcard", "sdcard")), settings);
		System.out.println("Started: HTTP port " + host.app.mSettings.getHttpPortStr()
				+ ", event port " + host.app.mSettings.getEventPortStr());
		MainActivity main = host.activity.get();
		watch(main, R.id.server_status, "Server status: ");
		watch(main, R.id.media_status, "Media status: ");
		watch(main, R.id.log, "Log: ");
		long seconds = Long.parseLong(System.getProperty("seconds", "0"));
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end && !host.isStopped()) host.idle(100);
		host.stop();
		System.out.println("Stopped");
	}

	/** Prints the view's text now and its first line each time it changes. */
	private static void watch(MainActivity main, int id, final String label) {
		TextView view = (TextView) main.findViewById(id);
		System.out.println(label + view.getText());
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				System.out.println(label + s.toString().split("\n")[0]);
			}
		});
	}
}
