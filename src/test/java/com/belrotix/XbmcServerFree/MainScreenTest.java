/*
 * Drives the main screen of the running app under Robolectric: the notification and what it opens,
 * the server and media status lines, the log, and the menu's volume, about, settings and stop
 * actions. Status texts change only after requests are handled, so checks on them use await rather
 * than asserting at once. The settings test moves both servers to fresh ports and reassigns
 * httpPort and eventPort to those ports.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;

public class MainScreenTest extends AppTest {
	private MainActivity main() { return host.activity.get(); }

	private String text(int id) { return ((TextView) main().findViewById(id)).getText().toString(); }

	private NotificationManager notifications() {
		return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void startShowsStatusesLogAndNotification() throws Exception {
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		// The content intent of the single notification must reopen MainActivity; it is read back
		// as the intent saved in the pending intent.
		Intent opens = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Server is ready, no clients", text(R.id.server_status));
		assertEquals("Nothing playing", text(R.id.media_status));
		// While the raw socket stays open the status names the client's address, and once
		// try-with-resources closes it the status must fall back to no clients.
		try (Socket client = new Socket("localhost", httpPort)) {
			request(client, "GET", "/xbmcCmds/xbmcHttp?command=getShares(Music)", null, null);
			await(() -> text(R.id.server_status).equals("Connection from 127.0.0.1"));
		}
		await(() -> text(R.id.server_status).equals("Server is ready, no clients"));
		cmd("playFile(" + music + "/Artist_One/Album_B/01_Gamma.mp3)");
		await(() -> text(R.id.media_status).equals("Playing Artist One | Album B | Gamma"));
		// Newest entries come first: the playFile command, the connection that carried it, then
		// the earlier getShares request and the raw socket's connection.
		assertTrue(text(R.id.log).startsWith("playFile: " + music + "/Artist_One/Album_B/01_Gamma.mp3\n"
				+ "New client: 127.0.0.1\ngetShares: Music\nNew client: 127.0.0.1"));
	}

	@Test
	public void volumeDialogSetsAndSavesVolume() {
		shadowOf(main()).clickMenuItem(R.id.menu_volume);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar seek = (SeekBar) dialog.findViewById(R.id.vol_seek);
		assertEquals(50, seek.getProgress());
		// Moving the bar changes the service volume at once, but the value is saved to preferences
		// only when tracking stops, so 30 is live while the stored value is still 50.
		seek.setProgress(30);
		assertEquals(30, host.service.getVolume());
		assertEquals(50, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("volume", 50));
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("volume", 50));
	}

	@Test
	public void aboutShowsAddressPortVersionAndCopyright() {
		shadowOf(main()).clickMenuItem(R.id.menu_about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String listening = ((TextView) dialog.findViewById(R.id.about_listening)).getText().toString();
		// The pattern accepts either a single address, or another address joined to localhost with
		// "and", followed by the HTTP port.
		assertTrue(listening, listening.matches("Listening on IP-address(es)? (\\S+ and )?localhost port " + httpPort));
		String copyright = ((TextView) dialog.findViewById(R.id.about_copyright)).getText().toString();
		assertTrue(copyright, copyright.matches("v1\\.0 Copyright 2010-\\d{4}"));
	}

	@Test
	public void settingsChangeRestartsServersOnNewPortsWithNewCredentials() throws Exception {
		int oldPort = httpPort;
		shadowOf(main()).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main()).getNextStartedActivityForResult().intent;
		assertEquals(XbmcPreferences.class.getName(), intent.getComponent().getClassName());
		XbmcPreferences prefs = Robolectric.buildActivity(XbmcPreferences.class, intent).setup().get();
		// Free ports are picked and stored in the test fields before the settings are written, so
		// the requests later in this test go to the new ports.
		httpPort = freePort();
		eventPort = freePort();
		((EditTextPreference) prefs.findPreference("http_port")).setText(Integer.toString(httpPort));
		((EditTextPreference) prefs.findPreference("event_port")).setText(Integer.toString(eventPort));
		((EditTextPreference) prefs.findPreference("userid")).setText("user");
		// Returning from the settings screen, even with RESULT_CANCELED, is what makes the servers
		// restart with the edited values.
		shadowOf(main()).receiveResult(intent, Activity.RESULT_CANCELED, null);

		host.waitForServers();
		await(() -> text(R.id.server_status).equals("Server is started"));
		// With a userid set, a request without credentials gets 401, and the old HTTP port must
		// have been released.
		assertEquals(401, request("GET", "/xbmcCmds/xbmcHttp?command=getVolume()", null, null).status);
		assertTrue(AndroidHost.isFree(oldPort));
		// A button that arrives and shows up in the log confirms that the event server answers
		// after the restart.
		sendButton("stop");
		await(() -> text(R.id.log).contains("Button: stop"));
	}

	@Test
	public void stopStopsServersPlayerAndNotification() throws Exception {
		cmd("playFile(" + music + "/Artist_One/Album_B/01_Gamma.mp3)");
		shadowOf(main()).clickMenuItem(R.id.menu_stop);
		assertTrue(main().isFinishing());
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		// The service's media status returns to its initial text at once, while the screen's line
		// updates later, hence the await.
		assertEquals("(Initializing)", host.service.getMediaStatus());
		await(() -> text(R.id.media_status).equals("Nothing playing"));
		await(() -> AndroidHost.isFree(httpPort) && AndroidHost.isFreeUdp(eventPort));
	}
}
