package com.belrotix.XbmcServerFree;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.resursivepizza.shared.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

/**
 * Stand-in for the Android host's part, on Robolectric: points the external storage at a folder,
 * installs the media store stand-in, writes the given settings as the settings screen would,
 * creates and starts XbmcServiceFree and hands its binder to bindService, as Android does, then
 * launches MainActivity. Used by the start command and the tests.
 */
public class AndroidHost {
	public final XbmcApp app;
	public final XbmcServiceFree service;
	public final ActivityController<MainActivity> activity;
	private final MediaStoreStandIn mediaStore;

	private AndroidHost(File sdcard, Map<String, String> settings) {
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
		mediaStore = MediaStoreStandIn.install();
		app = (XbmcApp) RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (Map.Entry<String, String> setting : settings.entrySet()) editor.putString(setting.getKey(), setting.getValue());
		editor.commit();
		app.loadSettings();

		service = Robolectric.buildService(XbmcServiceFree.class, new Intent(app, XbmcServiceFree.class))
				.create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, XbmcServiceFree.class), service.onBind(null));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		waitForServers();
	}

	public static AndroidHost start(File sdcard, Map<String, String> settings) {
		return new AndroidHost(sdcard, settings);
	}

	/** Waits until both servers are bound to the ports in the app's settings. */
	public void waitForServers() {
		int http = app.mSettings.getHttpPortInt(), event = app.mSettings.getEventPortInt();
		for (int i = 0; i < 200 && !(bound(WebServer.ss, http) && EventServer.ss != null
				&& !EventServer.ss.isClosed() && EventServer.ss.getLocalPort() == event); i++) {
			idle(50);
		}
	}

	private static boolean bound(ServerSocket ss, int port) {
		return ss != null && !ss.isClosed() && ss.getLocalPort() == port;
	}

	/** Lets ms pass in real time, running the main looper's messages and clock along with it. */
	public void idle(long ms) {
		Util.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public boolean isStopped() {
		return shadowOf(service).isStoppedBySelf();
	}

	/** Stops the app as its Stop does, closes the activity and waits until both ports are free. */
	public void stop() {
		int http = app.mSettings.getHttpPortInt(), event = app.mSettings.getEventPortInt();
		service.stopAll();
		activity.pause().stop().destroy();
		mediaStore.shutdown();
		for (int i = 0; i < 200 && !(isFree(http) && isFreeUdp(event)); i++) idle(50);
	}

	static boolean isFree(int port) {
		try (ServerSocket ss = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static boolean isFreeUdp(int port) {
		try (DatagramSocket ds = new DatagramSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
