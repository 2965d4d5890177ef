/*
 * Checks numbered playlists: adding files and whole folders, choosing the current playlist and
 * stepping through it, advancing automatically when a track ends, and clearing, first through the
 * command API and then through JSON-RPC. Songs last three seconds, so clock(3100) passes one track
 * end and clock(6200) passes two; html builds the wrapped reply that each command returns.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;

import java.time.Duration;

public class PlaylistTest extends AppTest {
	private String html(String body) { return "<html>\n" + body + "</html>\n"; }

	private void clock(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	@Test
	public void playlistPlaysItemByItemAndStopsAtItsEnd() throws Exception {
		String alpha = music + "/Artist_One/Album_A/01_Alpha.mp3";
		String album = music + "/Artist_One/Album_B";
		assertEquals(html("<li>OK"), cmd("AddToPlaylist(" + alpha + ";1)"));
		// A folder path adds each of its songs, so Album B adds Gamma and Delta after Alpha, while
		// a missing file is rejected and adds nothing.
		assertEquals(html("<li>OK"), cmd("AddToPlaylist(" + album + ";1)"));
		assertEquals(html("<li>Error:" + album + "/none.mp3 does not exist"), cmd("AddToPlaylist(" + album + "/none.mp3;1)"));
		// Id 99 reads the play history, which stays empty until something plays.
		assertEquals(html("<li>(No music played yet)"), cmd("getPlaylistContents(99)"));
		String contents = "<li>" + alpha + "\n<li>" + album + "/01_Gamma.mp3\n<li>" + album + "/02_Delta.mp3\n";
		assertEquals(html(contents), cmd("getPlaylistContents(1)"));
		// No playlist is current yet, which getCurrentPlaylist reports as -1, so choosing a song
		// fails.
		assertEquals(html("<li>Error:No current playlist"), cmd("setPlaylistSong(0)"));
		assertEquals(html("<li>-1"), cmd("getCurrentPlaylist()"));

		assertEquals(html("<li>OK"), cmd("setCurrentPlaylist(1)"));
		assertEquals(html("<li>1"), cmd("getCurrentPlaylist()"));
		// playNext starts the current playlist at entry 0; its reply is the only one here with a
		// newline inside the wrapper.
		assertEquals(html("<li>OK\n"), cmd("playNext()"));
		assertEquals("Playing Artist One | Album A | Alpha", host.service.getMediaStatus());
		assertEquals(html("<li>0"), cmd("getPlaylistSong()"));
		// Entries are numbered 0 to 2, so 3 is out of range.
		assertEquals(html("<li>Error:No entry 3 in playlist 1"), cmd("setPlaylistSong(3)"));

		clock(3100);
		assertEquals("Playing Artist One | Album B | Gamma", host.service.getMediaStatus());
		assertEquals(html("<li>1"), cmd("getPlaylistSong()"));
		// 6200 ms covers Gamma and Delta; after the last entry playback stops and the index stays
		// at 2 rather than wrapping around.
		clock(6200);
		assertEquals("Nothing playing", host.service.getMediaStatus());
		assertEquals(html("<li>2"), cmd("getPlaylistSong()"));
		assertEquals(html(contents), cmd("getPlaylistContents(99)"));

		assertEquals(html("<li>OK"), cmd("clearPlaylist(1)"));
		assertEquals(html("<li>(Playlist is empty)"), cmd("getPlaylistContents(1)"));
	}

	@Test
	public void playlistsOverJson() throws Exception {
		String beta = music + "/Artist_One/Album_A/02_Beta.mp3";
		assertEquals("[]", json("Playlist.GetPlaylists", "{}").getJSONArray("result").toString());
		json("Playlist.Add", "{\"playlistid\":2,\"item\":{\"file\":\"" + beta + "\"}}");
		// Adding the Artist_Two folder takes in the song from its Album_C subfolder, labelled with
		// the file name without its extension.
		json("Playlist.Add", "{\"playlistid\":2,\"item\":{\"file\":\"" + music + "/Artist_Two\"}}");
		JSONArray items = json("Playlist.GetItems", "{\"playlistid\":2}").getJSONObject("result").getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals(beta, items.getJSONObject(0).getString("file"));
		assertEquals("01_Epsilon", items.getJSONObject(1).getString("label"));
		// A playlist is listed only once it has items.
		assertEquals("[{\"playlistid\":2,\"type\":\"audio\"}]", json("Playlist.GetPlaylists", "{}").getJSONArray("result").toString());

		json("Playlist.Open", "{\"playlistid\":2}");
		assertEquals("Playing Artist One | Album A | Beta", host.service.getMediaStatus());
		json("Player.GoNext", "{\"playerid\":0}");
		assertEquals("Playing Artist Two | Album C | Epsilon", host.service.getMediaStatus());
		assertEquals(1, json("Player.GetProperties", "{\"properties\":[\"position\"]}").getJSONObject("result").getInt("position"));
		// Opening the playlist again restarts it at entry 0 rather than resuming at position 1.
		json("Player.Open", "{\"item\":{\"playlistid\":2}}");
		assertEquals("Playing Artist One | Album A | Beta", host.service.getMediaStatus());

		json("Playlist.Clear", "{\"playlistid\":2}");
		assertEquals(0, json("Playlist.GetItems", "{\"playlistid\":2}").getJSONObject("result").getJSONArray("items").length());
		assertEquals("Could not play playlist 2", json("Player.Open", "{\"item\":{\"playlistid\":2}}")
				.getJSONObject("error").getString("message"));
	}
}
