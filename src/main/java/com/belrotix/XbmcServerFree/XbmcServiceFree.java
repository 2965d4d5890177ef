/*
 * Runs as an Android service that hosts a media player together with two network server threads, a
 * web server and an event server, and reports activity to a UI handler. The start path shows the
 * notification, creates the player if needed and then starts each server thread once. Server
 * threads report connections through addClient, removeClient and the auth methods, which share the
 * synchronized current_clients table. UI text reaches the UI handler set by setUiHandler, and is
 * dropped while none is set. Both onCreate and a start must have run before server code can use
 * app or player.
 */
package com.belrotix.XbmcServerFree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.resursivepizza.shared.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

public class XbmcServiceFree extends Service {

	public enum ClientType { WEB, EVENT }
	/**
	 * Message payload for MSG_LOG, carrying a command name and its parameter to the UI handler.
	 */
	public static class LogEntry {
		public LogEntry(String cmd, String param) {
			this.cmd = cmd;
			this.param = param;
		}
		public String cmd, param;
	}

	public enum ClientAuth { UNKNOWN, NOT_REQUIRED, REQUIRED_NOT_DONE, REQUIRED_DONE }
	/**
	 * Per-address record of which server kinds currently have a connection open, plus the
	 * address's authentication state.
	 */
	class ClientEntry  {
		boolean is_web = false;
		boolean is_event = false;
		/**
		 * Set when the entry is created, from the settings as they are then, so app must already
		 * be set by onCreate.
		 */
		ClientAuth auth = getInitialAuth();

		@Override
		public String toString() {
			String s = "";
			if (is_web) 	s = s + "W";
			if (is_event) 	s = s + "E";
			return "[" + s + "]";
		}
	}
	
	private XbmcApp app = null;
	private XbmcPlayer player = null;
	
	private Thread threadHttp = null;
	private Thread threadEvent = null;
	
	private NotificationManager mNM = null;
	private Handler mUiHandler = null;
	
	// Paid or Free?
	private final boolean is_paid = isPaid();
	
	public PlaylistMgr playlistMgr = new PlaylistMgr();

    public static final int MSG_SERVER_STATUS = 10;
    public static final int MSG_MEDIA_STATUS = 20;
    public static final int MSG_LOG = 30;

    public void setUiHandler(Handler callback) {
    	mUiHandler = callback;
    }
    public synchronized PlaylistMgr getPlaylistMgr() { return playlistMgr; }

    
    /**
     * Returns false when no UI handler is registered, so status text produced before the activity
     * binds is dropped rather than queued.
     */
    public synchronized boolean setServerStatus(String s) {
		boolean sent = false;
    	if (mUiHandler != null) {
    		sent = mUiHandler.sendMessage(Message.obtain(mUiHandler, MSG_SERVER_STATUS, 0, 0, s));
    	}
    	return sent;
    }

    public synchronized boolean setMediaStatus(String s) {
		boolean sent = false;
    	if (mUiHandler != null) {
    		sent = mUiHandler.sendMessage(Message.obtain(mUiHandler, MSG_MEDIA_STATUS, 0, 0, s));
    	}
    	return sent;
    }

    public synchronized boolean addLog(String cmd, String param) {
		boolean sent = false;
    	if (mUiHandler != null) {
    		LogEntry logEntry = new LogEntry(cmd, param);
    		sent = mUiHandler.sendMessage(Message.obtain(mUiHandler, MSG_LOG, 0, 0, logEntry));
    	}
    	return sent;
    }

//	Free version
	public boolean isAbs(String p) { return true; }
	public String makeAbs(String p) { return p; }
	public String unAbs(String p) { return p; }
	
//	Music dirs
	private void getMusicDirs(ArrayList<String> dirs,File f,int depth) {
		// Depth starts at 0 for the root, so directories down to four levels below it are listed;
		// for example /mnt/a/b/c/Music is found at depth 3, while anything deeper is not reached.
		if (f != null && depth <= 3) {
			File[] nodes = f.listFiles();
			if (nodes != null) {
				for (File node: nodes) {
					if (node.isDirectory()) {
						String sDirName = node.getName(); 
						// DCIM folders and everything under them are skipped entirely.
						if (!sDirName.equalsIgnoreCase("DCIM")) {
							if (sDirName.equalsIgnoreCase("Music")) {
								dirs.add(node.getAbsolutePath());
							}
							
							// Recursion continues inside a matching Music folder too, so nested
							// Music folders are also collected.
							getMusicDirs(dirs,node,depth+1);
						}
					}
				}
			}
		}
	}
	
	private void ensureStandardMusicDirPresent(ArrayList<String> dirs) {
		File sd = Environment.getExternalStorageDirectory();
		String sExternalDir = sd.getAbsolutePath() + "/Music";
		
		boolean is_present = false;
		for (String dir: dirs) {
			// Case-insensitive match, so an already collected path differing only in case counts
			// as present and is not added twice.
			if (dir.equalsIgnoreCase(sExternalDir)) {
				is_present = true;
				break;
			}
		}
		if (is_present) {
			Log.i(MainActivity.LOG_TAG, "ensureStandardMusicDirPresent: Its there");
		} else {
			Log.i(MainActivity.LOG_TAG, "ensureStandardMusicDirPresent: Adding it");
			dirs.add(sExternalDir);
		}
	}
	
	/**
	 * Scans /mnt for folders named Music, then adds the standard external storage Music path if
	 * the scan did not return it.
	 */
	public ArrayList<String> getMusicDirs() {
		ArrayList<String> dirs = new ArrayList<String>();
		getMusicDirs(dirs,new File("/mnt"),0);
		ensureStandardMusicDirPresent(dirs);
		return dirs;
	}
	
	// Settings
	public XbmcSettings prefs = null;

	// Client authentication
	public boolean isAuthRequired() {
		// Authentication is required when either the user id or the password has content; both
		// come from the settings loaded in the application object.
		return Util.hasContent(app.mSettings.userid) || Util.hasContent(app.mSettings.password);
	}
	
	public ClientAuth getInitialAuth() { return isAuthRequired() ? ClientAuth.REQUIRED_NOT_DONE : ClientAuth.NOT_REQUIRED; }
	
	/**
	 * Only NOT_REQUIRED and REQUIRED_DONE permit access; UNKNOWN and REQUIRED_NOT_DONE are both
	 * refused.
	 */
	public static boolean isAllowed(ClientAuth auth) { return auth == ClientAuth.NOT_REQUIRED || auth == ClientAuth.REQUIRED_DONE; }

	// Client summary
	protected Hashtable<InetAddress, ClientEntry> current_clients = new Hashtable<InetAddress, ClientEntry>(); 

	private String makeClientSummary() {
		String s = "";
		// With two clients, for example, the loop joins both addresses with " and " and the result
		// reads "Connections from A and B"; three or more give only a count.
		switch (current_clients.size()) {
		case 0: 
			s = "Server is ready, no clients";
			break;
		case 1:
			for (InetAddress address : current_clients.keySet())
				s = "Connection from " + address.getHostAddress();
			break;
		case 2:
			for (InetAddress address : current_clients.keySet()) {
				if (!Util.isEmpty(s)) s = s + " and ";
				s = s + address.getHostAddress();
			}
			s = "Connections from " + s;
			break;
		default:
			s = "Connections from " + current_clients.size() + " clients";
			break;
		}
		return s;
	}
	
	private void sendClientSummary() { setServerStatus(makeClientSummary()); }
	
	/**
	 * A first connection from an address creates an entry, logs it and pushes a new summary; later
	 * connections of the other type from the same address only set the matching flag.
	 */
	public synchronized void addClient(InetAddress address, ClientType type) {
		ClientEntry entry = current_clients.get(address);
		if (entry == null) {
			entry = new ClientEntry();
			entry.is_web = type == ClientType.WEB;
			entry.is_event = type == ClientType.EVENT;
			current_clients.put(address,entry);
			addLog("New client",address.getHostAddress());
			sendClientSummary();
		} else {
			if (type == ClientType.WEB) entry.is_web = true;
			if (type == ClientType.EVENT) entry.is_event = true;
		}
			
	}

	public synchronized void setClientAuth(InetAddress address, ClientAuth auth) {
		ClientEntry entry = current_clients.get(address);
		if (entry != null) {
			entry.auth = auth;
		}
	}

	/**
	 * The default is returned for addresses without an entry, so callers pick what an unknown
	 * client gets.
	 */
	public synchronized ClientAuth getClientAuth(InetAddress address, ClientAuth default_auth) {
		ClientEntry entry = current_clients.get(address);
		return entry != null ? entry.auth : default_auth;
	}

	public synchronized void removeClient(InetAddress address, ClientType type) {
		ClientEntry entry = current_clients.get(address);
		if (entry != null) {
			if (type == ClientType.WEB) entry.is_web = false;
			if (type == ClientType.EVENT) entry.is_event = false;
			// The entry is dropped only once neither server type has a connection open.
			if (!entry.is_web && !entry.is_event) {
				// Keep the authorized client object
				if (entry.auth != ClientAuth.REQUIRED_DONE) {
					current_clients.remove(address);
					sendClientSummary();
				}
				if (current_clients.size() == 0) {
					System.gc();
				}
			}
		}
	}
	
	@Override
    public void onCreate() {
        Log.i(MainActivity.LOG_TAG, "XbmcService.onCreate: service created");
        
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The application object holds the settings that ClientEntry, isAuthRequired and the
        // server runnables read.
        app = (XbmcApp)getApplicationContext();
    }

    public int getVolume() {  return player == null ? 0 : player.getVolume(); }
    public void setVolume(int v) { if (player != null) player.setVolume(v); }
    public String getMediaStatus() { return player == null ? "(Initializing)" : player.getStatus(); }
    public String getCurrentArtist() { return player == null ? null : player.getCurrentArtist(); }
    public synchronized String getServerStatus() { return makeClientSummary(); }
    
	private void startWebServerThread() {
		// A non-null thread means that server was started and not stopped since, so repeated start
		// commands do not create a second thread.
		if (threadHttp == null) {
			threadHttp = new Thread(webserver);
			threadHttp.start();
		}
	}
	
	private void startEventServerThread() {
		if (threadEvent == null) {
			threadEvent = new Thread(eventServer);
			threadEvent.start();
		}
	}

	private boolean isPaid() {
		return (this.getClass().toString().indexOf("Paid") >= 0); 
	}
	
	private int start(Intent intent, int flags, int startId) {
    	Log.i(MainActivity.LOG_TAG, "XbmcService.onStartCommand: Received start id " + startId + ": " + intent);

        // Display a notification about us starting.  We put an icon in the status bar.
        showNotification();

        // The player must exist before the server threads start, because each runnable reads
        // this.player when its thread begins running.
        if (player == null) {
        	player = new XbmcPlayer(this,app.mSettings.volume);
        }
        
        startWebServerThread();
        startEventServerThread();
        
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
	
    @Override
    public void onStart(Intent intent, int startId) {
        // Both start callbacks lead to the same start routine.
        start(intent,0,startId);
    }	
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return start(intent,flags,startId);
    }

    private void stopPlayer() {
    	if (player != null) {
    		player.stop();
    		player = null;
    	}
    }
    
    private void stopServers() {
    	Log.i(MainActivity.LOG_TAG, "XbmcService.stopServers");
    	// The servers are stopped through static stop methods, and the thread fields are cleared
    	// so that the start methods will create fresh threads.
    	if (this.threadHttp != null) {
    		WebServer.stop();
    		threadHttp = null;
    	}

    	if (this.threadEvent != null) {
    		EventServer.stop();
    		threadEvent = null;
    	}
    }

    public void restartServers() {
    	stopServers();
    	// Waits one second after stopping before the new threads are started.
    	Util.sleep(1000L);
    	startWebServerThread();
    	startEventServerThread();
    }

    private void stopNotification() {
        if (mNM != null) {
        	mNM.cancel(R.string.local_service_started);
        }

    }
    
    public void stopAll() {
    	stopServers();
    	stopPlayer();
        stopNotification();
        // Also called from onDestroy; each step checks its own null state, so a second call does
        // little beyond calling stopSelf again.
        stopSelf();    	
    }
    
	@Override
    public void onDestroy() {
    	Log.i(MainActivity.LOG_TAG, "XbmcService.onDestroy");
    	stopAll();
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Gives in-process clients that bind the actual service instance.
     */
    public class LocalBinder extends Binder {
    	XbmcServiceFree getService() { return XbmcServiceFree.this; }
    }
    
    public IBinder onBind(Intent intent) { return mBinder; }

    private Runnable webserver = new Runnable() {
        public void run() { 
        		// Port and credentials are read when the thread starts, so restartServers picks up
        		// settings changed since the previous start.
        		WebServer.httpMain(
        				XbmcServiceFree.this,
        				XbmcServiceFree.this.player,
        				XbmcServiceFree.this.app.mSettings.getHttpPortInt(),
        				XbmcServiceFree.this.app.mSettings.userid,
        				XbmcServiceFree.this.app.mSettings.password);
        }    
    };
    
    private Runnable eventServer = new Runnable() {
        public void run() { 
        		EventServer.eventMain(
        				XbmcServiceFree.this,
        				XbmcServiceFree.this.player,
        				XbmcServiceFree.this.app.mSettings.getEventPortInt());
        }    
    };

    private void showNotification() {
        CharSequence text = getText(R.string.local_service_started);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        // The same string resource id is used as the notification id here and in stopNotification,
        // which is how the cancel finds it.
        Notification notification = new Notification.Builder(app)
    			.setSmallIcon(R.drawable.xbmc_notify)
    			.setContentText(getText(is_paid ? R.string.local_service_label_paid : R.string.local_service_label_free))
    			.setWhen(Util.getTicks())
    			.setTicker(text)
    			.setContentIntent(contentIntent)
    			.build();

        // Send the notification.
        // The string id serves as a unique number; it is used later to cancel.
        mNM.notify(R.string.local_service_started, notification);
    }
}
