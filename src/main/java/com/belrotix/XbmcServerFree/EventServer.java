/*
 * Runs a UDP event server: eventMain binds a socket, then loops, receiving each packet into one
 * reused 1024-byte buffer, parsing a 32-byte big-endian header and HELO or BUTTON payloads, and
 * mapping button-down names to player actions. Senders of buttons are kept in current_clients with
 * the tick they were last seen, and a separate timeout thread drops idle ones and tells the
 * service. All state is static, so the server and its helpers share one socket, one client table
 * and one run flag. stop() clears the run flag and the timeout thread id, then sends a
 * header-sized packet to the bound port so the blocking receive returns.
 */
package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class EventServer {
	/**
	 * Button flag bits; of these only BT_DOWN is tested here.
	 */
	protected static final byte BT_DOWN = 0x2;
	protected static final byte BT_NO_REPEAT = 0x20;
	protected static final byte BT_VKEY = 0x40;
	private static final int HEADER_SIZE = 32;
	protected static final byte BT_UP = 0x4;
	protected static final byte BT_AXIS = (byte)0x80;
	protected static final byte BT_AXISSINGLE = 0;
	protected static final byte BT_USE_AMOUNT = 0x8;
	protected static final byte BT_QUEUE = 0x10;
	protected static final byte BT_USE_NAME = 0x1;
	/**
	 * Volatile because stop() clears it from another thread while the receive loop reads it.
	 */
	protected static volatile boolean is_run = true;
	/**
	 * Each timeout thread loops only while this equals its own id, so starting a new one or
	 * setting 0 in stop() ends the older thread after its next sleep.
	 */
	protected static volatile long current_timeout_thread_id = 0;
	/**
	 * Milliseconds, used both as the idle limit and as the timeout thread's sleep, so an idle
	 * client can stay listed for up to about twice this long.
	 */
	protected static int timeout = 30000;

	/**
	 * Maps each button-sending address to its last check-in tick; written by the receive loop and
	 * read by the timeout thread, which Hashtable's synchronized methods allow.
	 */
	protected static Hashtable<InetAddress, Long> current_clients =
				new Hashtable<InetAddress, Long>();
	protected static XbmcServiceFree service;
	protected static XbmcPlayer player;
	protected static DatagramSocket ss;

	/**
	 * Adding 0x100 gives every byte three hex digits and substring(1) keeps the last two, so byte
	 * 0x0A becomes "10a" then "0a", keeping the leading zero.
	 */
	private static String getHexString(byte[] b){
		String result = "0x";
		for (int i=0; i < b.length; i++) {
			result +=
					Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
	
	private static String hex(int n) {
		  // call toUpperCase() if that's required
		  return String.format("0x%x", n);
	}

	private static String hex(long n) {
		  // call toUpperCase() if that's required
		  return String.format("0x%x", n);
	}
	
	/**
	 * Reads two bytes big-endian, so bytes 0x01 0x02 give 0x0102 = 258; buf must hold index i+1.
	 */
	private static final int byteArrayToUnsignedShort(byte[] buf, int i) {
		int b0 = (buf[i+0] & 0xFF);
		int b1 = (buf[i+1] & 0xFF);
		return ((b0 << 8 | b1) & 0xffff);
	}

	/**
	 * Returns a long so values from 2^31 up stay positive: bytes FF FF FF FF give 4294967295.
	 */
	private static final long byteArrayToUnsignedInt(byte[] buf, int i) {
		long b0 = (buf[i+0] & 0xFF);
		long b1 = (buf[i+1] & 0xFF);
		long b2 = (buf[i+2] & 0xFF);
		long b3 = (buf[i+3] & 0xFF);
		return ((b0 << 24 | b1 << 16 | b2 << 8 | b3) & 0xffffffffL);
	}

	/**
	 * Holds one packet's header; parseHeader fills it and eventMain reuses one instance for every
	 * packet.
	 */
	private static class Header {
		Header(){
			sig = new byte[4];
		}
		byte[] sig; // [4] - should be XBMC
		public void clear() {
			udp_packet_len = 0;
			// A '?' signature makes isValidSig fail unless a new signature is copied in.
			sig[0] = '?';
			version = 0;
			type = 0;
			seq = 0;
			number_of_packets = 0;
			payload_size = 0;
			client_unique_token = 0;
		}
		int udp_packet_len;
		int version;
		int type; // PT_BUTTON = 3, PT_HELO = 1
		long seq;
		long number_of_packets; // gt 1 there is additional payloads
		int payload_size; // of this packet
		long client_unique_token; // unique value per client
		public String getSigStr(){
			return new String(sig);
		}
		public boolean isValidSig(){
			return sig[0] == 'X' && sig[1] == 'B' && sig[2] == 'M' && sig[3] == 'C';
		}
		public String getVersionStr(){
			return hex(version);
		}
		public String getClientId(){
			return hex(client_unique_token);
		}
		// is ok to continue with this packet
		public boolean isValid() {
			boolean result = false;
			if(udp_packet_len < HEADER_SIZE){
				Log.i(MainActivity.LOG_TAG, "EventServer: packet is too short len=" + udp_packet_len + ", rejected");
			}else if(!isValidSig()){
				Log.i(MainActivity.LOG_TAG, "EventServer: signature is wrong sig=" + getSigStr());
			}else {
				result = true;
			}
			return result;
		}
	}
	
	/**
	 * Layout read: signature 4, version 2, type 2, seq 4, packet count 4, payload size 2, token 4,
	 * which is 22 of the 32 header bytes; eventMain relies on isValid rather than the returned
	 * flag.
	 */
	private static boolean parseHeader(DatagramPacket receivePacket, Header header) {
		// 32 bytes long header
		boolean sig_ok = false;
		header.clear();
		header.udp_packet_len = receivePacket.getLength();
		byte[] buf = receivePacket.getData();
		if(header.udp_packet_len >= HEADER_SIZE){
			int i = 0, len = 4;
			System.arraycopy(buf, i, header.sig, 0, len); i += len;
			len = 2; header.version = byteArrayToUnsignedShort(buf, i); i += len;
			len = 2; header.type = byteArrayToUnsignedShort(buf, i); i += len;
			len = 4; header.seq = byteArrayToUnsignedInt(buf, i); i += len;
			len = 4; header.number_of_packets = byteArrayToUnsignedInt(buf, i); i += len;
			len = 2; header.payload_size = byteArrayToUnsignedShort(buf, i); i += len;
			header.client_unique_token = byteArrayToUnsignedInt(buf, i);
			sig_ok = true;
		}
		return sig_ok;
	}
	
	private static void dumpHeader(Header header) {
		Log.i(MainActivity.LOG_TAG, "--- header ---");
		Log.i(MainActivity.LOG_TAG, "udp packet len: " + header.udp_packet_len);
		Log.i(MainActivity.LOG_TAG, "sig: " + header.getSigStr());
		Log.i(MainActivity.LOG_TAG, "version: " + header.getVersionStr());
		Log.i(MainActivity.LOG_TAG, "type: " + header.type);
		Log.i(MainActivity.LOG_TAG, "seq: " + header.seq);
		Log.i(MainActivity.LOG_TAG, "number_of_packets: " + header.number_of_packets);
		Log.i(MainActivity.LOG_TAG, "payload_size: " + header.payload_size);
		Log.i(MainActivity.LOG_TAG, "client_unique_token: " + header.getClientId());
	}
	
	private static class HeloPayload {
		String client_name; // nul terminator
		public void clear() {
			client_name = "";
		}
	}

	private static class ButtonPayload {
		int code; // unsigned 16bits
		int flags; // unsigned 16bits
		int amount; // unsigned 16bits
		String map_name; // nul terminated
		String button_name; // nul terminated
		public void clear() {
			amount = 0;
			flags = 0;
			code = 0;
			button_name = "";
			map_name = "";
		}
	}
	
	/**
	 * Counts bytes from i up to a NUL or the buffer end and builds a string from them in the
	 * default charset: bytes 'a','b',0 give "ab"; a NUL at i, or i past the end, gives "".
	 */
	private static String parseString(byte []buf, int i) {
		int n = 0;
		for (;i<buf.length;i++){
			if(buf[i] == '\0') {break;}
			n++;
		}
		String s = "";
		if(n != 0){
			s = new String(buf, i - n, n);
		}
		
		return s;
	}
	
	private static int parseHeloPayload(DatagramPacket receivePacket, HeloPayload payload, int i) {
		payload.clear();
		byte[] buf = receivePacket.getData();
		payload.client_name = parseString(buf, i);
		// The +1 steps over the NUL terminator so i points at the next field.
		i+= payload.client_name.length() + 1;

		return i;
	}
	
	/**
	 * Reads the code, then each later field only while the buffer has room for it; the buffer is
	 * zeroed before each receive, so fields past the packet's end read as 0 or "". From offset 32,
	 * code is bytes 32-33, flags 34-35, amount 36-37, and map_name starts at 38.
	 */
	private static int parseButtonPayload(DatagramPacket receivePacket, ButtonPayload payload, int i) {
		payload.clear();
		byte[] buf = receivePacket.getData();
		int len = 2;
		payload.code = byteArrayToUnsignedShort(buf, i); i += len;
		if(i + 1 < buf.length){
			payload.flags = byteArrayToUnsignedShort(buf, i); i += len;
			if(i + 1 < buf.length){
				payload.amount = byteArrayToUnsignedShort(buf, i); i += len;
				if(i < buf.length){
					payload.map_name = parseString(buf, i); i += payload.map_name.length() + 1;
					if(i < buf.length){
						payload.button_name = parseString(buf, i); i += payload.button_name.length() + 1;
					}
				}
			}
		}
		return i;
	}
	
	private static void dumpButtonPayload(ButtonPayload payload) {
		Log.i(MainActivity.LOG_TAG, "--- button payload ---");
		Log.i(MainActivity.LOG_TAG, "code: " + payload.code);
		Log.i(MainActivity.LOG_TAG, "flags: " + payload.flags);
		Log.i(MainActivity.LOG_TAG, "amount: " + payload.amount);
		Log.i(MainActivity.LOG_TAG, "map_name: " + payload.map_name);
		Log.i(MainActivity.LOG_TAG, "button_name: " + payload.button_name);
	}
	
	private static final int PT_HELO   		= 0x1;
	private static final int PT_BUTTON 		= 0x03;

	/**
	 * HELO only logs the client name; BUTTON acts only when BT_DOWN (0x2) is set, so key-up
	 * packets are ignored, and names match case-insensitively.
	 */
	public static void doEventCommand(DatagramPacket receivePacket, Header header, HeloPayload heloPayload, ButtonPayload buttonPayload) {
		if(header.type == PT_HELO){
			Log.i(MainActivity.LOG_TAG, "Client Name: " + heloPayload.client_name);
			service.addLog("Client Name", heloPayload.client_name);
		}else if(header.type == PT_BUTTON) {
			if((buttonPayload.flags & BT_DOWN) == BT_DOWN){
				if(Util.isSpace(buttonPayload.button_name)){
					Log.i(MainActivity.LOG_TAG, "EventServer: got empty button name");
				}else {
					if(buttonPayload.button_name.equalsIgnoreCase("play")) {
						Log.i(MainActivity.LOG_TAG, "doEventCmd: good button: " + buttonPayload.button_name);
						player.play();
					}else if(buttonPayload.button_name.equalsIgnoreCase("skipminus")) {
						Log.i(MainActivity.LOG_TAG, "doEventCmd: good button: " + buttonPayload.button_name);
						player.rewind();
					}else if(buttonPayload.button_name.equalsIgnoreCase("stop")) {
						Log.i(MainActivity.LOG_TAG, "doEventCmd: good button: " + buttonPayload.button_name);
						player.stop();
					}else if(buttonPayload.button_name.equalsIgnoreCase("pause")) {
						Log.i(MainActivity.LOG_TAG, "doEventCmd: good button: " + buttonPayload.button_name);
						player.pause();
					} else if(buttonPayload.button_name.equalsIgnoreCase("skipplus")) {
						Log.i(MainActivity.LOG_TAG, "doEventCmd: good button: " + buttonPayload.button_name);
						player.toEnd();
					}else {
						Log.i(MainActivity.LOG_TAG, "doEventCmd: receieved a button we don't process: " + buttonPayload.button_name + ", ignoring");
					}
					// Any non-blank button, even an unhandled one, is logged and checks its sender
					// in.
					service.addLog("Button", buttonPayload.button_name);
					checkinClient(receivePacket.getAddress());
				}
			}
		}
	}

	/**
	 * Drops each client whose last check-in is older than timeout and tells the service it left as
	 * an EVENT client.
	 */
	private static void expireClients() {
		long now_time = Util.getTicks();
		for( Enumeration<InetAddress> e = current_clients.keys(); e.hasMoreElements();){
			InetAddress a = e.nextElement();
			long this_time = current_clients.get(a);
			if(now_time - this_time > timeout){
				Log.i(MainActivity.LOG_TAG, "EventServer: client " + a.getHostAddress() + " timedout");
				current_clients.remove(a);
				service.removeClient(a, XbmcServiceFree.ClientType.EVENT);
			}
		}		
	}

	private static void startTimeoutThread() {
		new Thread(new Runnable(){
			public void run(){
				long my_id = Thread.currentThread().getId();
				// Taking over the shared id stops any older timeout thread when it next wakes.
				current_timeout_thread_id = my_id;
				Log.i(MainActivity.LOG_TAG, "EventServer.timeoutThread: starting id=" + my_id);
				while (my_id == current_timeout_thread_id) {
					expireClients();
					Util.sleep(timeout);
				}
				Log.i(MainActivity.LOG_TAG, "EventServer.timeoutThread: exiting id=" + my_id);
			}
		}).start();
	}

	/**
	 * Refreshes the client's tick each time; the service is told only when the address is not yet
	 * listed, so each address is added once until it expires.
	 */
	private static void checkinClient(InetAddress address) {
		boolean is_there = current_clients.containsKey(address);
		long now_time = Util.getTicks(); 
		current_clients.put(address, now_time);
		if(!is_there){
			Log.i(MainActivity.LOG_TAG, "EventServer: new client " + address.getHostAddress());
			service.addClient(address, XbmcServiceFree.ClientType.EVENT);
		}
	}

	/**
	 * Blocks the calling thread until stop() ends the receive loop.
	 */
	public static void eventMain(XbmcServiceFree service_in, XbmcPlayer player_in, int port) {
		is_run = true;
		service = service_in;
		player = player_in;
		
		startTimeoutThread();

		Log.i(MainActivity.LOG_TAG, "EventServer: starting on port " + port);
		ss = null;
		int counter;
		// Up to 10 bind attempts, sleeping counter seconds after each failure: 0, 1, 2 ... so ten
		// failures wait 45 seconds in all.
		for(counter=0;ss == null && counter < 10; counter ++){
			try {
				ss = new DatagramSocket(port);
			} catch (IOException e) {
				String str = e.toString().replace("java.net.BindException: ", "");
				Log.i(MainActivity.LOG_TAG, "Could not create http server socket because " + str);
				service.addLog("Event Server", str);
				Util.sleep(counter * 1000);
			}
		}
		if(ss == null){
			// give up
			service.addLog("Event Server", "Gave up");
		}else {
			byte[] buf = new byte[1024];
			DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
			Header header = new Header();
			HeloPayload heloPayload = new HeloPayload();
			ButtonPayload buttonPayload = new ButtonPayload();
			// we want the security setting to remain static after we start for the life of this thread
			boolean is_auth_required = service.isAuthRequired();

			Log.i(MainActivity.LOG_TAG, "EventServer: bound to port OK");
			while(is_run){
				// clear what an earlier, longer packet left, so it is not read as this one's
				Arrays.fill(buf, (byte) 0);
				// A '?' at byte 0 fails the signature check if receive throws and leaves the
				// buffer as cleared.
				buf[0] = '?';
				try {
					ss.receive(receivePacket);
				} catch (IOException e) {
					Log.i(MainActivity.LOG_TAG, "Could not receive event on socket because " + e.toString());
				}
				
				parseHeader(receivePacket, header);

				// note that packet may be valid but not allowed to be processed
				boolean allowed = true;
				if(header.isValid()) {
					if(is_auth_required){
						// The sender's auth state decides whether its commands run; rejected
						// packets are only logged.
						XbmcServiceFree.ClientAuth auth = service.getClientAuth(receivePacket.getAddress(), XbmcServiceFree.ClientAuth.NOT_REQUIRED);
						allowed = XbmcServiceFree.isAllowed(auth);
						if(!allowed){
							Log.i(MainActivity.LOG_TAG, "EventServer: rejected command because auth=" + auth);
						}
					}
					if(allowed){
						int start = HEADER_SIZE;
						// each payload moves start on, so the loop ends when the packet is used up
						for(counter=0;counter<header.number_of_packets && start<header.udp_packet_len;counter++) {
							switch(header.type){
							case PT_HELO:
								start = parseHeloPayload(receivePacket, heloPayload, start);
								break;
							case PT_BUTTON:
								start = parseButtonPayload(receivePacket, buttonPayload, start);
								break;
							default:
								// Moving start to the end makes this the last pass; doEventCommand
								// then matches neither type and does nothing.
								start = header.udp_packet_len; // no payload of this type is read
								break;
							}
							doEventCommand(receivePacket, header, heloPayload, buttonPayload);
						}
					}
				}
			}
			ss.close();
			Log.i(MainActivity.LOG_TAG, "EventServer: exiting");
		}
	}

	/**
	 * Wakes the receive loop on its own thread, so stop() returns without waiting for the send and
	 * the one-second delay.
	 */
	private static class StopThread extends Thread {		
		private int mPort;
		StopThread(int port) {
			mPort = port;
		}

		public void run() {
			Log.i(MainActivity.LOG_TAG, "EventServer.stop: start");
			DatagramSocket sock = null;
			try {
				sock = new DatagramSocket();
			}catch (SocketException e) {}
			if(sock == null){
				Log.i(MainActivity.LOG_TAG, "EventServer.stop: could not make socket");
			}else {
				// Only the signature is set, so the packet passes isValid with type 0 and a packet
				// count of 0; the loop does nothing with it and then rechecks is_run.
				byte[] buf = new byte[HEADER_SIZE];
				InetAddress address = null;
				try {
					address = InetAddress.getByName("localhost");
				}catch (UnknownHostException e) {}
				DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, address, mPort);
				byte[] sig = new byte[] {'X','B','M','C'};
				System.arraycopy(sig, 0, buf, 0, sig.length);
				// send to our own port so the blocking receive returns
				try {
					sock.send(sendPacket);
				}catch (IOException e) {
					Log.i(MainActivity.LOG_TAG, "EventServer.stop: could not send");
					sock.close();
					return;
				}

				// give some time to receieve packet before we close the socket
				Util.sleep(1000L);
				sock.close();

				Log.i(MainActivity.LOG_TAG, "EventServer.stop: finished");
			}
		}
	}

	/**
	 * Always returns true; the wake-up packet is sent only if a socket was created.
	 */
	public static boolean stop() {
		// make the receive loop and the timeout thread exit
		is_run = false;
		current_timeout_thread_id = 0;

		Log.i(MainActivity.LOG_TAG, "EventServer: stop");

		if(ss != null){
			StopThread thread = new StopThread(ss.getLocalPort());
			thread.start();
		}

		return true;
	}
}
