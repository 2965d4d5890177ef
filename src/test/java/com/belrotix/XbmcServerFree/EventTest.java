/*
 * Sends event packets over UDP and watches the log, the status views and the player. A packet of
 * type 1 names the client, and button packets pause, play, skip and stop the player. A packet can
 * hold more than one payload. A packet that is too short or has a different signature is ignored.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class EventTest extends AppTest {
	private String text(int id) { return ((TextView) host.activity.get().findViewById(id)).getText().toString(); }

	@Test
	public void heloAndButtonsDriveThePlayer() throws Exception {
		// The client name ends in NUL, and the log records it as "Client Name".
		sendEvent(1, "Remote\0".getBytes());
		await(() -> text(R.id.log).startsWith("Client Name: Remote"));
		// playFile through the command API starts Alpha, so the buttons have a song to act on.
		cmd("playFile(" + music + "/Artist_One/Album_A/01_Alpha.mp3)");

		sendButton("pause");
		await(() -> host.service.getMediaStatus().startsWith("Paused"));
		await(() -> text(R.id.server_status).equals("Connection from 127.0.0.1"));
		sendButton("play");
		await(() -> host.service.getMediaStatus().startsWith("Playing"));
		// After seeking to 50%, skipminus must bring the percentage below 10.
		cmd("seekPercentage(50)");
		sendButton("skipminus");
		await(() -> text(R.id.log).startsWith("Button: skipminus"));
		// The regex keeps only the digits after "<li>Percentage:" in the reply.
		assertTrue(Integer.parseInt(cmd("getCurrentlyPlaying()").replaceAll("(?s).*<li>Percentage:(\\d+).*", "$1")) < 10);
		sendButton("skipplus");
		// skipplus moves to Beta, the next file in Album_A. The status joins artist, album and
		// title with " | ".
		await(() -> host.service.getMediaStatus().equals("Playing Artist One | Album A | Beta"));
		byte[] pause = button("pause"), stop = button("stop"), both = new byte[pause.length + stop.length];
		System.arraycopy(pause, 0, both, 0, pause.length);
		System.arraycopy(stop, 0, both, pause.length, stop.length);
		// Two button payloads in one packet with count 2; "Nothing playing" shows that the second
		// one, stop, was handled too.
		sendEvent(3, 2, both);
		await(() -> host.service.getMediaStatus().equals("Nothing playing"));
		sendButton("stop");
		await(() -> host.service.getMediaStatus().equals("Nothing playing"));
		// The "\n" checks that the newest log line is exactly "Button: stop", so a stop with
		// nothing playing is still logged.
		await(() -> text(R.id.log).startsWith("Button: stop\n"));
	}

	@Test
	public void shortOrUnsignedPacketsAreIgnored() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// Shorter than the 32-byte header.
			byte[] shortPacket = "XBMC short".getBytes();
			socket.send(new DatagramPacket(shortPacket, shortPacket.length, InetAddress.getByName("localhost"), eventPort));
		}
		byte[] unsigned = new byte[40];
		// The signature differs from "XBMC" in one letter while the rest of the packet is well
		// formed.
		System.arraycopy("XBMD".getBytes(), 0, unsigned, 0, 4);
		unsigned[7] = 1;
		unsigned[15] = 1;
		System.arraycopy("Bad\0".getBytes(), 0, unsigned, 32, 4);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(unsigned, unsigned.length, InetAddress.getByName("localhost"), eventPort));
		}
		// Good is sent last, and the test counts on the earlier packets having had their turn once
		// Good shows in the log.
		sendEvent(1, "Good\0".getBytes());
		await(() -> text(R.id.log).contains("Client Name: Good"));
		assertFalse(text(R.id.log).contains("Client Name: Bad"));
	}
}
