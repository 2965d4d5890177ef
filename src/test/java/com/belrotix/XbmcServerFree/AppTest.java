/*
 * Base class for integration tests that run on Robolectric. Before each test it writes a small
 * music library into a temporary sdcard folder, picks two free loopback ports, puts them into the
 * settings and starts the app through AndroidHost.start. After each test it stops the host.
 * Subclasses add settings by overriding settings(), then talk to the app over real sockets: HTTP
 * for the command and JSON-RPC APIs, UDP for event packets. They wait for effects with await,
 * which runs the main looper.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the app through the host's start (AndroidHost) on free loopback ports, over a music
 * folder of tagged and untagged files, and talks to it over real sockets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * JUnit deletes the folder after each test, so every test starts from the same files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected AndroidHost host;
	protected String music;
	protected int httpPort, eventPort;

	/** Settings written before the start; credentials by default none. */
	protected Map<String, String> settings() throws IOException {
		return new HashMap<String, String>();
	}

	@Before
	public void startApp() throws Exception {
		File sdcard = tmp.newFolder("sdcard");
		music = sdcard.getAbsolutePath() + "/Music";
		// Album_A holds two tagged songs, a .tbn and a cover.jpg, Album_B holds two untagged songs
		// and a text file, and Artist_Two holds one tagged song.
		writeSong("Artist_One/Album_A/01_Alpha.mp3", "Alpha", "Artist One", "Album A", "1999", 1, 17);
		writeSong("Artist_One/Album_A/02_Beta.mp3", "Beta", "Artist One", "Album A", "1999", 2, 17);
		writeFile("Artist_One/Album_A/01_Alpha.tbn", "alpha thumb".getBytes());
		writeFile("Artist_One/Album_A/cover.jpg", "album A cover".getBytes());
		writeSong("Artist_One/Album_B/01_Gamma.mp3", null, null, null, null, 0, 0);
		writeSong("Artist_One/Album_B/02_Delta.mp3", null, null, null, null, 0, 0);
		writeFile("Artist_One/Album_B/notes.txt", "not music".getBytes());
		writeSong("Artist_Two/Album_C/01_Epsilon.mp3", "Epsilon", "Artist Two", "Album C", "2005", 1, 8);
		// The subclass settings are read first, and the ports are put in afterwards so they
		// replace any the subclass gave.
		Map<String, String> settings = settings();
		httpPort = freePort();
		eventPort = freePort();
		settings.put("http_port", Integer.toString(httpPort));
		settings.put("event_port", Integer.toString(eventPort));
		host = AndroidHost.start(sdcard, settings);
	}

	@After
	public void stopApp() {
		// host stays null when start threw, and the check keeps that failure from being hidden by
		// a NullPointerException.
		if (host != null) host.stop();
	}

	protected static int freePort() throws IOException {
		// Port 0 asks the system for a free port, and the socket is closed again so the app can
		// bind it.
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** A 3-second song (48000 bytes at 128 kbit/s), with an ID3v1 tag when title is given. */
	private void writeSong(String path, String title, String artist, String album, String year, int track, int genre)
			throws IOException {
		// At 128 kbit/s, or 16000 bytes a second, 3 seconds comes to 48000 bytes.
		byte[] data = new byte[48000];
		if (title != null) {
			// The ID3v1 tag fills the last 128 bytes: "TAG", then title at 3, artist at 33, album
			// at 63 and year at 93, then track at 126 and genre at 127.
			int t = data.length - 128;
			System.arraycopy("TAG".getBytes(), 0, data, t, 3);
			String[] texts = { title, artist, album, year };
			int[] at = { 3, 33, 63, 93 };
			for (int i = 0; i < texts.length; i++) {
				byte[] b = texts[i].getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy(b, 0, data, t + at[i], b.length);
			}
			data[t + 126] = (byte) track;
			data[t + 127] = (byte) genre;
		}
		writeFile(path, data);
	}

	protected void writeFile(String path, byte[] data) throws IOException {
		File f = new File(music + "/" + path);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	// ---- HTTP over a real socket

	public static class Reply {
		public int status;
		public String headers;
		public byte[] bytes;
		public String body() { return new String(bytes, StandardCharsets.UTF_8); }
	}

	/**
	 * Sends one HTTP/1.1 request on the given socket and reads one reply, leaving the socket open
	 * so a caller can send more. Authorization is sent only when auth is given, and Content-Length
	 * only when body is non-null.
	 */
	protected Reply request(Socket socket, String method, String path, String body, String auth) throws IOException {
		byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		String head = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n"
				+ (auth == null ? "" : "Authorization: " + auth + "\r\n")
				+ (body == null ? "" : "Content-Length: " + content.length + "\r\n") + "\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.flush();
		InputStream in = socket.getInputStream();
		Reply reply = new Reply();
		StringBuilder headers = new StringBuilder();
		// The headers end at the first empty line, and end of stream also gives "", so the loop
		// stops there too.
		for (String line; !(line = readLine(in)).isEmpty(); ) headers.append(line).append('\n');
		reply.headers = headers.toString();
		// The second space-separated token of the status line, e.g. "200" from "HTTP/1.1 200 OK".
		reply.status = Integer.parseInt(reply.headers.split(" ")[1]);
		// Every reply must carry Content-Length; without it the regex leaves the headers unchanged
		// and parseInt throws NumberFormatException.
		int length = Integer.parseInt(reply.headers.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		reply.bytes = in.readNBytes(length);
		return reply;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Stops at LF or end of stream and drops CR, so CRLF and LF lines read the same.
		for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') line.write(c);
		return line.toString(StandardCharsets.UTF_8);
	}

	protected Reply request(String method, String path, String body, String auth) throws IOException {
		try (Socket socket = new Socket("localhost", httpPort)) {
			// A 5-second read timeout makes a server that does not answer fail the test with
			// SocketTimeoutException instead of hanging it.
			socket.setSoTimeout(5000);
			return request(socket, method, path, body, auth);
		}
	}

	/** The HTTP command API: GET /xbmcCmds/xbmcHttp?command=... */
	protected String cmd(String command) throws IOException {
		// URLEncoder uses form encoding, so a space in the command is sent as '+'.
		return request("GET", "/xbmcCmds/xbmcHttp?command=" + URLEncoder.encode(command, "UTF-8"), null, null).body();
	}

	/** JSON-RPC: POST /jsonrpc */
	protected JSONObject json(String method, String params) throws Exception {
		// params is placed in the body unchanged, so it must already be JSON text.
		String body = "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"id\":1,\"params\":" + params + "}";
		return new JSONObject(request("POST", "/jsonrpc", body, null).body());
	}

	// ---- event packets over UDP

	protected void sendEvent(int type, byte[] payload) throws IOException {
		sendEvent(type, 1, payload);
	}

	/** A packet that holds count payloads. */
	protected void sendEvent(int type, int count, byte[] payload) throws IOException {
		// The header is 32 bytes: "XBMC" at 0 to 3, 2 at byte 4, the type at 7, the count at 15
		// and the payload length big-endian at 16 and 17, for example 300 as 0x01, 0x2C. All other
		// header bytes stay zero.
		byte[] packet = new byte[32 + payload.length];
		System.arraycopy("XBMC".getBytes(), 0, packet, 0, 4);
		packet[4] = 2;
		packet[7] = (byte) type;
		packet[15] = (byte) count;
		packet[16] = (byte) (payload.length >> 8);
		packet[17] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, 32, payload.length);
		try (DatagramSocket socket = new DatagramSocket()) {
			// Each packet goes out from a new socket on an ephemeral local port.
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("localhost"), eventPort));
		}
	}

	protected void sendButton(String name) throws IOException {
		sendEvent(3, button(name));
	}

	protected static byte[] button(String name) {
		// The payload starts with six header bytes, then holds "R1" and the button name, each
		// ending in NUL.
		byte[] names = ("R1\0" + name + "\0").getBytes();
		byte[] payload = new byte[6 + names.length];
		payload[3] = 0x03; // BT_DOWN | BT_USE_NAME
		System.arraycopy(names, 0, payload, 6, names.length);
		return payload;
	}

	// ---- time

	/** Runs the main looper until the condition holds, for 5 seconds at most. */
	protected void await(Callable<Boolean> condition) throws Exception {
		// Up to 100 rounds of 50 ms of looper time make the 5 seconds. The final call reports a
		// condition that is still false as a failed assertion.
		for (int i = 0; i < 100 && !condition.call(); i++) host.idle(50);
		assertTrue("condition not reached", condition.call());
	}
}
