/*
 * Main screen of the app: it starts the service and binds to it, shows the server status, media
 * status and a log that the service sends through a Handler, and offers a menu. Once bound, the
 * service gets the Handler and the application object gets a reference to the service. The menu
 * can open the volume dialog, the about box or the settings screen, or stop everything and close.
 * Back from settings, the servers restart only when the server settings have changed. Before
 * finishing, the activity detaches the Handler and unbinds.
 */
package com.belrotix.XbmcServerFree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class MainActivity extends Activity {
	/**
	 * Also used as the log tag by other classes, such as MetaData.
	 */
	public static String LOG_TAG = "XbmcServerFree";
	private static final int REQUEST_SETTINGS = 1;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
	 * newer activity created before an older one is destroyed keeps its entry.
	 */
	private static MainActivity sActivity = null;

	private XbmcApp app;
	private XbmcServiceFree mBoundService = null;
	private TextView txtServerStatus;
	private TextView txtMediaStatus;
	private TextView txtLog;

	/** The running activity, null when there is none. */
	public static Activity getActivity() { return sActivity; }

	/**
	 * Created on the thread that builds the activity, its main looper, so the TextViews are
	 * touched only from the UI thread. Message kinds not listed here are ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case XbmcServiceFree.MSG_SERVER_STATUS:
				txtServerStatus.setText((String) msg.obj);
				break;
			case XbmcServiceFree.MSG_MEDIA_STATUS:
				txtMediaStatus.setText((String) msg.obj);
				break;
			case XbmcServiceFree.MSG_LOG:
				XbmcServiceFree.LogEntry entry = (XbmcServiceFree.LogEntry) msg.obj;
				// Each new entry is put before the old text, so the log reads newest first, which
				// the tests check with startsWith.
				txtLog.setText(entry.cmd + ": " + entry.param + "\n" + txtLog.getText());
				break;
			}
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast works only because the service runs in the same process and returns its
			// LocalBinder.
			mBoundService = ((XbmcServiceFree.LocalBinder) binder).getService();
			app.mBoundService = mBoundService;
			mBoundService.setUiHandler(mHandler);
			// Shows the current state at once instead of waiting for the next status message.
			txtServerStatus.setText(mBoundService.getServerStatus());
			txtMediaStatus.setText(mBoundService.getMediaStatus());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Both references are cleared so that the menu's null checks skip the service.
			mBoundService = null;
			app.mBoundService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		sActivity = this;
		app = (XbmcApp) getApplication();
		txtServerStatus = findViewById(R.id.server_status);
		txtMediaStatus = findViewById(R.id.media_status);
		txtLog = findViewById(R.id.log);

		Intent intent = new Intent(this, XbmcServiceFree.class);
		// Starting before binding keeps the service running after unbindService in onDestroy,
		// which a bind alone with BIND_AUTO_CREATE would not do.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_volume:
			new VolumeDlg(app, this).show();
			return true;
		case R.id.menu_about:
			new AboutBox(app, this).show();
			return true;
		case R.id.menu_settings:
			startActivityForResult(new Intent(this, XbmcPreferences.class), REQUEST_SETTINGS);
			return true;
		case R.id.menu_stop:
			// The service may not be bound yet, so the activity can still finish without it.
			if (mBoundService != null) mBoundService.stopAll();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			// A new XbmcSettings is read from the preferences and compared with the application's
			// copy, so any other preference change leaves the servers running.
			XbmcSettings fresh = new XbmcSettings(this);
			fresh.loadSettings();
			if (!app.mSettings.serverSettingsEquals(fresh)) {
				app.loadSettings();
				if (mBoundService != null) mBoundService.restartServers();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Detaching the Handler first stops the service from posting to views that are being
		// destroyed.
		if (mBoundService != null) mBoundService.setUiHandler(null);
		unbindService(mConnection);
		if (sActivity == this) sActivity = null;
		super.onDestroy();
	}
}
