/*
 * Tests playback of the library songs through both the command API and JSON-RPC, and checks the
 * results against the service's media status text and the getCurrentlyPlaying fields.
 * Robolectric's media player moves on only as the main looper clock advances, so clock(ms) lets
 * playing time pass, and track ends, positions and seeks all depend on it. The songs used last
 * three seconds, which fixes the numbers below; for example, 1500 ms is half a track.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class PlayTest extends AppTest {
	/**
	 * Alpha and Beta are the two songs of the same album folder, so moving next or previous from
	 * one reaches the other.
	 */
	private String alpha() { return music + "/Artist_One/Album_A/01_Alpha.mp3"; }
	private String beta() { return music + "/Artist_One/Album_A/02_Beta.mp3"; }

	private String playing() { return host.service.getMediaStatus(); }

	private void clock(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/**
	 * Pulls one field out of the newline-separated <li>Name:value listing; (?s) lets .* span
	 * lines, and the captured group stops at the end of that field's line.
	 */
	private String nowPlaying(String field) throws Exception {
		clock(0); // a seek completes on the main looper
		return cmd("getCurrentlyPlaying()").replaceAll("(?s).*<li>" + field + ":([^\n]*)\n.*", "$1");
	}

	@Test
	public void playPauseStopAndControlOverTheCommandApi() throws Exception {
		assertEquals("<html>\n<li>OK\n</html>\n", cmd("playFile(" + alpha() + ")"));
		assertEquals("Playing Artist One | Album A | Alpha", playing());
		// pause answers with a bare OK, without the html wrapper that playFile's reply carries.
		assertEquals("OK", cmd("pause()"));
		assertEquals("Paused Artist One | Album A | Alpha", playing());
		cmd("action(79)");
		assertEquals("Playing Artist One | Album A | Alpha", playing());
		cmd("action(12)");
		assertEquals("<html>\n<li>OK\n</html>\n", cmd("playFile(" + beta() + ")"));
		assertEquals("Playing Artist One | Album A | Beta", playing());

		cmd("seekPercentage(50)");
		assertEquals("50", nowPlaying("Percentage"));
		cmd("action(78)");
		assertEquals("0", nowPlaying("Percentage"));
		cmd("action(13)");
		assertEquals("Nothing playing", playing());
		// A missing file is refused with an error naming its path, and playNext with nothing
		// playing also returns an error instead of starting anything.
		assertEquals("<html>\n<li>Error:File " + music + "/none.mp3 does not exist\n</html>\n", cmd("playFile(" + music + "/none.mp3)"));
		assertEquals("<html>\n<li>Error:Nothing currently playing</html>\n", cmd("playNext()"));
	}

	@Test
	public void nextPreviousAndEndOfTrackMoveThroughTheFolder() throws Exception {
		cmd("playFile(" + alpha() + ")");
		assertEquals("<html>\n<li>OK\n</html>\n", cmd("playNext()"));
		assertEquals("Playing Artist One | Album A | Beta", playing());
		json("Player.GoPrevious", "{\"playerid\":0}");
		assertEquals("Playing Artist One | Album A | Alpha", playing());
		json("Player.GoNext", "{\"playerid\":0}");
		assertEquals("Playing Artist One | Album A | Beta", playing());
		json("Player.GoPrevious", "{\"playerid\":0}");
		// The GoPrevious above returned to Alpha; 100 ms after action(77) Beta is playing, and
		// 3000 ms later Beta, the last song in its folder, ends with nothing after it.
		cmd("action(77)");
		clock(100);
		assertEquals("Playing Artist One | Album A | Beta", playing());
		clock(3000);
		assertEquals("Nothing playing", playing());
		// History id 99 lists every play in order: Alpha from playFile, Beta from playNext, Alpha,
		// Beta and Alpha from the three JSON moves, then Beta from action(77).
		assertEquals("<html>\n<li>" + alpha() + "\n<li>" + beta() + "\n<li>" + alpha() + "\n<li>" + beta() + "\n<li>" + alpha()
				+ "\n<li>" + beta() + "\n</html>\n", cmd("getPlaylistContents(99)"));
	}

	@Test
	public void playAndControlOverJson() throws Exception {
		assertEquals("Could not play " + music + "/none.mp3",
				json("Player.Open", "{\"item\":{\"file\":\"" + music + "/none.mp3\"}}").getJSONObject("error").getString("message"));
		assertEquals("OK", json("Player.Open", "{\"item\":{\"file\":\"" + alpha() + "\"}}").getString("result"));
		// Speed 0 means paused and 100 means playing; opening Beta while Alpha is paused starts
		// Beta playing, so the next toggle pauses again.
		assertEquals(0, json("Player.PlayPause", "{\"playerid\":0}").getJSONObject("result").getInt("speed"));
		assertEquals("OK", json("Player.Open", "{\"item\":{\"file\":\"" + beta() + "\"}}").getString("result"));
		assertEquals(0, json("Player.PlayPause", "{\"playerid\":0}").getJSONObject("result").getInt("speed"));
		assertEquals(100, json("Player.PlayPause", "{\"playerid\":0}").getJSONObject("result").getInt("speed"));
		assertEquals("OK", json("Player.Seek", "{\"playerid\":0,\"value\":50}").getString("result"));
		clock(0);
		// Increment moves the position forward from 50 to about 60 percent, which is 300 ms of a
		// three-second track, and decrement brings it back to 50.
		json("Player.SetSpeed", "{\"playerid\":0,\"speed\":\"increment\"}");
		clock(0);
		assertEquals(60.0, json("Player.GetProperties", "{\"properties\":[\"percentage\"]}")
				.getJSONObject("result").getDouble("percentage"), 0.1);
		json("Player.SetSpeed", "{\"playerid\":0,\"speed\":\"decrement\"}");
		clock(0);
		JSONObject props = json("Player.GetProperties", "{\"properties\":[\"percentage\",\"time\",\"totaltime\",\"speed\",\"type\"]}")
				.getJSONObject("result");
		assertEquals(50.0, props.getDouble("percentage"), 0.1);
		// Half of a 3 s track is 1500 ms, reported as 1 second plus 500 milliseconds.
		assertEquals(1, props.getJSONObject("time").getInt("seconds"));
		assertEquals(500, props.getJSONObject("time").getInt("milliseconds"));
		assertEquals(3, props.getJSONObject("totaltime").getInt("seconds"));
		assertEquals("OK", json("Player.Stop", "{\"playerid\":0}").getString("result"));
		assertEquals("Nothing playing", playing());

		// with no duration there is no percentage to send, and the reply says so
		writeFile("empty.mp3", new byte[0]);
		// MediaInfo(0, 0) gives this file zero duration; -32603 is the JSON-RPC internal-error
		// code that the reply then carries.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music + "/empty.mp3"), new ShadowMediaPlayer.MediaInfo(0, 0));
		cmd("playFile(" + music + "/empty.mp3)");
		assertEquals(-32603, json("Player.GetProperties", "{\"properties\":[\"percentage\"]}").getJSONObject("error").getInt("code"));
	}

	@Test
	public void seekWithNothingPlayingLeavesThePlayerReady() throws Exception {
		cmd("playFile(" + alpha() + ")");
		cmd("stop()");
		// A seek after stop is accepted and must not leave the player unable to take the next
		// playFile.
		assertEquals("OK", json("Player.Seek", "{\"playerid\":0,\"value\":50}").getString("result"));
		assertEquals("<html>\n<li>OK\n</html>\n", cmd("playFile(" + alpha() + ")"));
		assertEquals("Playing Artist One | Album A | Alpha", playing());
	}

	@Test
	public void nowPlayingFromTagsElsePathAndMovingTime() throws Exception {
		assertTrue(cmd("getCurrentlyPlaying()").contains("<li>Filename:[Nothing Playing]"));
		assertEquals("[]", json("Player.GetActivePlayers", "{}").getJSONArray("result").toString());

		cmd("playFile(" + alpha() + ")");
		String now = cmd("getCurrentlyPlaying()");
		// Tags supply title, artist, album, genre and year, Thumb points to the .tbn file beside
		// the song, and Changed reads True on the first query after a new song starts.
		for (String line : new String[] { "Title:Alpha", "Artist:Artist One", "Album:Album A", "Genre:Rock", "Year:1999",
				"Track:1", "Type:Audio", "PlayStatus:Playing", "Duration:00:03", "Time:00:00", "Percentage:0",
				"Thumb:" + music + "/Artist_One/Album_A/01_Alpha.tbn", "Bitrate:128000", "Changed:True" }) {
			assertTrue(line + " in " + now, now.contains("<li>" + line + "\n"));
		}
		clock(1500);
		assertEquals("00:01", nowPlaying("Time"));
		// 1500 ms of a 3 s track is 50 percent, and the pattern accepts any value from 50 to 59.
		assertTrue(nowPlaying("Percentage").matches("5\\d"));
		assertEquals("False", nowPlaying("Changed"));

		cmd("playFile(" + music + "/Artist_One/Album_B/02_Delta.mp3)");
		now = cmd("getCurrentlyPlaying()");
		// For Delta, Genre comes out empty and Thumb prints null.
		for (String line : new String[] { "Title:Delta", "Artist:Artist One", "Album:Album B", "Genre:", "Track:2", "Thumb:null" }) {
			assertTrue(line + " in " + now, now.contains("<li>" + line + "\n"));
		}

		assertEquals("[{\"playerid\":0,\"type\":\"audio\"}]", json("Player.GetActivePlayers", "{}").getJSONArray("result").toString());
		JSONObject item = json("Player.GetItem", "{\"playerid\":0,\"properties\":[\"title\",\"artist\",\"album\",\"duration\",\"file\"]}")
				.getJSONObject("result").getJSONObject("item");
		assertEquals("Delta", item.getString("title"));
		assertEquals("Artist One", item.getString("artist"));
		assertEquals("Album B", item.getString("album"));
		assertEquals(3, item.getInt("duration"));
		assertEquals(music + "/Artist_One/Album_B/02_Delta.mp3", item.getString("file"));
	}
}
