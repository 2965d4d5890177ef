/*
 * Runs a blocking HTTP accept loop on the calling thread and hands each connection to a WebWorker
 * on its own thread. httpMain stores the service, player and credentials in static fields, retries
 * binding the port, then accepts until is_run is cleared. Because accept blocks, stop clears that
 * flag and then connects back to the local port with a ServerStop request so the loop wakes and
 * re-checks it. All state is static, so a second httpMain call replaces the first one's fields.
 */
package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * WebServer is just a shell containing a static main method to start the web
 * server.  The real work is in the WebWorker class.
 */

public class WebServer implements HttpConstants {
	
	protected static XbmcServiceFree service;
	protected static XbmcPlayer player;
	protected static ServerSocket ss;
	protected static final int timeout = 30000;
	protected static String good_userid;
	protected static String good_password;
	/**
	 * Carriage return and line feed bytes that end HTTP header lines.
	 */
	public static final byte[] BYTE_HTTP_EOL = { 13, 10 };
	public static final String STR_HTTP_EOL = new String(BYTE_HTTP_EOL);

	protected static Properties props = new Properties();
	
	/**
	 * Volatile because stop writes it from another thread while the accept loop reads it.
	 */
	protected static volatile boolean is_run = true;

	public static String getOurHttpPortStr() {
		// Empty until a server socket has been bound.
		if (ss == null)
			return "";
		return Util.intToString(ss.getLocalPort());
	}

	// main background thread
	public static void httpMain(XbmcServiceFree service_in, XbmcPlayer player_in, int port, String user, String pass) {
		// Set here, so a stop issued before httpMain starts is undone; a stop during the bind
		// retries, while ss is still null, clears the flag with no wake-up, and the accept loop is
		// then skipped once binding succeeds.
		is_run = true;
		service = service_in;
		player = player_in;
		good_userid = user;
		good_password = pass;
		// Retry delays are 0, 1, ..., 9 s, so about 45 s at most before giving up.
		int retry_delay = 1000;
		Log.i(MainActivity.LOG_TAG, "WebServer: starting on port " + port);
	    ss = null;
	    for (int try_cnt=0; (ss == null && try_cnt < 10); try_cnt++) {
			try {
				ss = new ServerSocket(port);
			} catch (IOException e) {
				// Strips the exception class prefix so the log shows just the reason.
				String s = e.toString().replace("java.net.BindException: ", "");
				Log.i(MainActivity.LOG_TAG, "Could not create http server socket because " + s);
				service.addLog("Http Server", s);
				Util.sleep(try_cnt * retry_delay);
			}
		}
	    if (ss == null) {
			service.addLog("Http Server", "Gave up");
			return;
		}
	    service.setServerStatus("Server is started");

		for (;is_run;) {
			Socket socket;
			try {
				// Blocks until a client connects; after stop, the StopThread connection is what
				// returns here, and it still gets a worker before the loop re-checks is_run.
				socket = ss.accept();
			} catch (IOException e) {
				Log.i(MainActivity.LOG_TAG, "Could not accept http connection because " + e.toString());
				continue;
			}
			Log.i(MainActivity.LOG_TAG, "WebServer: new connection, starting worker");
			WebWorker w = new WebWorker(socket);
			Thread thread = new Thread(w, "WebWorker for socket=" + socket.toString());
			thread.start();
			Log.i(MainActivity.LOG_TAG, "WebServer: worker started");
		}
		try {
			ss.close();
		} catch (IOException e) {
		}
	    service.setServerStatus("Server is stopped");
		Log.i(MainActivity.LOG_TAG, "WebServer: exiting");
		return;
	}
	
	// convenience print method
	protected static void print(OutputStream out, String s) {
    	try {
			// Uses the platform default charset; write errors are logged and swallowed, so callers
			// get no sign of a failed send.
			out.write(s.getBytes());
		} catch (IOException ex) {
			Log.e(MainActivity.LOG_TAG, "WebServer.print: Could not send because " + ex.getMessage());
		}
    }

	// convenience print method
	protected static void print(OutputStream out, byte[] b) {
    	try {
			out.write(b);
		} catch (IOException ex) {
			Log.e(MainActivity.LOG_TAG, "WebServer.print: Could not send because " + ex.getMessage());
		}
    }

	private static class StopThread extends Thread {
		private int mPort;
		StopThread(int port) {
			mPort = port;
		}
		
		@Override
		public void run() {
			Log.i(MainActivity.LOG_TAG, "StopThread.run: start");
			Socket socket;
			try {
				// Connects to this server's own port on localhost to wake the blocked accept.
				socket = new Socket("localhost", mPort);
			} catch (UnknownHostException ex) {
				Log.i(MainActivity.LOG_TAG, "stop: could not create socket because " + ex.getMessage());
				return;
			} catch (IOException ex) {
				Log.i(MainActivity.LOG_TAG, "stop: could not create socket because " + ex.getMessage());
				return;
			}
			if (socket == null) {
				Log.i(MainActivity.LOG_TAG, "stop: could not connect to ourself, giving up");
				return;
			}
			Log.i(MainActivity.LOG_TAG, "StopThread.run: connected");
			OutputStream os;
			try {
				os = socket.getOutputStream();
			} catch (IOException ex) {
				Log.i(MainActivity.LOG_TAG, "stop: could not get output stream because " + ex.getMessage());
				close(socket);
				return;
			}
			Log.i(MainActivity.LOG_TAG, "StopThread.run: ouput stream created");
			// The request line is followed by two CR LF pairs, an empty header section, and
			// carries ServerStop() URL-encoded.
			print(os, "GET /xbmcCmds/xbmcHttp?command=ServerStop%28%29 HTTP/1.0" + STR_HTTP_EOL + STR_HTTP_EOL);
			try {
				os.flush();
			} catch (IOException ex) {
				Log.i(MainActivity.LOG_TAG, "StopThread.run: Could not send command because " + ex.getMessage());
			}
			// Keeps the socket open for a second so the server side can read the request before it
			// is closed.
			Util.sleep(1000);
			close(socket);
			Log.i(MainActivity.LOG_TAG, "StopThread.run: Finished");
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	/** Stop the webserver.  Singleton style. */
	public static boolean stop() {
		Log.i(MainActivity.LOG_TAG, "WebServer: stop");
		is_run = false;	
		if (ss != null) {
			// The port comes from the bound socket so the wake-up reaches this listener; when ss
			// is null only the flag is cleared.
			StopThread t = new StopThread(ss.getLocalPort());
			t.start();
		}
		// Returns true at once; shutdown finishes later on the accept thread.
		return true;
	}
}
