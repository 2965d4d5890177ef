/*
 * Checks the music library by two routes: SQL-like text sent as queryMusicDatabase commands, which
 * returns one line per row of <field> elements, and JSON-RPC AudioLibrary and Player calls, which
 * return objects that small helpers read. Every expectation assumes the same library of three
 * albums by two artists, two genres and five songs: Alpha and Beta on Album A, Gamma and Delta on
 * Album B, and Epsilon on Album C. The query helper strips the html wrapper so only rows remain,
 * and values flattens one key of each JSON item into a list that can be compared as text.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

public class LibraryTest extends AppTest {
	/**
	 * Wraps the statement in the queryMusicDatabase command and removes the opening and closing
	 * html lines, so a query with no rows, or one on an unknown table, yields an empty string.
	 */
	private String query(String sql) throws Exception {
		return cmd("queryMusicDatabase(" + sql + ")").replace("<html>\n", "").replace("</html>\n", "");
	}

	/**
	 * Reads key from each item in order with optString, so a missing key becomes an empty string
	 * rather than an exception, and numbers arrive as text, which is why years compare as "1999".
	 */
	private static ArrayList<String> values(JSONArray items, String key) throws Exception {
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) values.add(items.getJSONObject(i).optString(key));
		return values;
	}

	/**
	 * Returns the named array inside the reply's result object; a reply holding an error instead
	 * makes getJSONObject throw a JSONException.
	 */
	private JSONArray result(String method, String params, String key) throws Exception {
		return json(method, params).getJSONObject("result").getJSONArray(key);
	}

	@Test
	public void queryMusicDatabaseOverEachTable() throws Exception {
		// Fields follow the SELECT's column order and each row ends with a newline; Album B has no
		// year, shown here as NONE, while GetAlbums below reports it as 0.
		assertEquals("<field>1</field><field>Album A</field><field>Artist One</field><field>1999</field>\n"
				+ "<field>2</field><field>Album B</field><field>Artist One</field><field>NONE</field>\n"
				+ "<field>3</field><field>Album C</field><field>Artist Two</field><field>2005</field>\n",
				query("SELECT DISTINCT idAlbum, strAlbum, strArtist, iYear FROM albumview ORDER BY strAlbum"));
		// A column qualified with albumview still filters a query on album, and only Album C
		// matches.
		assertEquals("<field>Album C</field>\n", query("select strAlbum from album where albumview.strArtist = 'Artist Two'"));
		assertEquals("<field>1</field><field>Artist One</field>\n<field>2</field><field>Artist Two</field>\n",
				query("select idArtist, strArtist from artist"));
		// Without ORDER BY, genre rows come back sorted by name rather than by id, Jazz (id 2)
		// before Rock (id 1), and GetGenres keeps the same order.
		assertEquals("<field>2</field><field>Jazz</field>\n<field>1</field><field>Rock</field>\n",
				query("select idGenre, strGenre from genre"));
		assertEquals("<field>Rock</field>\n", query("select strGenre from genre where idGenre = 1"));
		assertEquals("<field>1</field>\n", query("select idAlbum from exgenresong where exgenresong.idGenre = 1 and iTrack > 0"));
		assertEquals("<field>2</field>\n", query("select idArtist from genremembers where idGenre = 2"));
		// A condition that matches nothing and a table that does not exist both return no rows
		// rather than error text.
		assertEquals("", query("select idSong from song where strGenre = 'Rock'"));
		assertEquals("", query("select strTitle from nosuchtable"));
	}

	@Test
	public void queryConditions() throws Exception {
		assertEquals("<field>Alpha</field>\n<field>Beta</field>\n",
				query("select strTitle from songview where lower(strAlbum) like '%album a%' ORDER BY strTitle"));
		assertEquals("<field>Gamma</field>\n<field>Epsilon</field>\n",
				query("select strTitle from songview where iTrack = 1 and strAlbum <> 'Album A'"));
		assertEquals("<field>Epsilon</field>\n<field>Beta</field>\n",
				query("select strTitle from songview where (upper(strArtist) = 'ARTIST TWO' or strTitle = 'Beta') and iDuration = 3"));
		assertEquals("<field>Delta</field>\n", query("select strTitle from songview where strTitle IN ('Delta', 'Omega')"));
		assertEquals("<field>Gamma</field>\n", query("select strTitle from songview where (strArtist = 'Artist One') and strTitle = 'Gamma'"));
		assertEquals("<field>" + music + "/Artist_Two/Album_C/</field><field>01_Epsilon.mp3</field>\n",
				query("select strPath, strFileName from songview where idAlbum IN (select idAlbum from albumview where strArtist = 'Artist Two')"));
	}

	@Test
	public void addToPlaylistFromDatabase() throws Exception {
		assertEquals("<html>\n<li>OK</html>\n", cmd("AddToPlaylistFromDB(songview; lower(songview.strArtist) = 'artist two')"));
		assertEquals("<html>\n<li>" + music + "/Artist_Two/Album_C/01_Epsilon.mp3\n</html>\n", cmd("getPlaylistContents(0)"));
		assertEquals("<html>\n<li>Error:No songs match</html>\n", cmd("AddToPlaylistFromDB(songview; strTitle = 'none')"));
		assertEquals("<html>\n<li>Error:Syntax error</html>\n", cmd("AddToPlaylistFromDB(strTitle = 'none')"));
	}

	@Test
	public void audioLibraryAlbumsArtistsGenres() throws Exception {
		JSONArray albums = result("AudioLibrary.GetAlbums", "{\"properties\":[\"artist\",\"year\",\"thumbnail\",\"artistid\"]}", "albums");
		assertEquals("[Album A, Album B, Album C]", values(albums, "label").toString());
		assertEquals("[Artist One, Artist One, Artist Two]", values(albums, "artist").toString());
		assertEquals("[1999, 0, 2005]", values(albums, "year").toString());
		assertEquals("[1, 1, 2]", values(albums, "artistid").toString());
		assertEquals("image://" + java.net.URLEncoder.encode(music + "/Artist_One/Album_A/cover.jpg", "UTF-8"),
				albums.getJSONObject(0).getString("thumbnail"));
		assertEquals("[Album C]", values(result("AudioLibrary.GetAlbums", "{\"filter\":{\"artistid\":2}}", "albums"), "label").toString());
		assertEquals("[Album C]", values(result("AudioLibrary.GetAlbums", "{\"filter\":{\"genreid\":2}}", "albums"), "label").toString());
		// Both limit bounds count: start 1, end 1 picks only index 1 of the name-sorted list Album
		// A, B, C, which is Album B.
		assertEquals("[Album B]", values(result("AudioLibrary.GetAlbums", "{\"limits\":{\"start\":1,\"end\":1}}", "albums"), "label").toString());

		assertEquals("[Artist One, Artist Two]", values(result("AudioLibrary.GetArtists", "{\"albumartistsonly\":true}", "artists"), "label").toString());
		assertEquals("[1, 2]", values(result("AudioLibrary.GetArtists", "{}", "artists"), "artistid").toString());
		JSONArray rock = result("AudioLibrary.GetArtists", "{\"filter\":{\"genreid\":1}}", "artists");
		assertEquals("[Artist One]", values(rock, "label").toString());
		assertEquals("[1]", values(rock, "artistid").toString());
		JSONArray genres = result("AudioLibrary.GetGenres", "{}", "genres");
		assertEquals("[Jazz, Rock]", values(genres, "label").toString());
		assertEquals("[2, 1]", values(genres, "genreid").toString());
	}

	@Test
	public void audioLibrarySongsAndPlayingThem() throws Exception {
		JSONObject songs = json("AudioLibrary.GetSongs", "{\"properties\":[\"title\",\"file\",\"duration\",\"track\"],\"filter\":{\"albumid\":1}}")
				.getJSONObject("result");
		assertEquals("[Alpha, Beta]", values(songs.getJSONArray("songs"), "title").toString());
		assertEquals("[3, 3]", values(songs.getJSONArray("songs"), "duration").toString());
		assertEquals("{\"start\":0,\"end\":3,\"total\":5}", songs.getJSONObject("limits").toString());
		assertEquals("[Epsilon]", values(result("AudioLibrary.GetSongs", "{\"filter\":{\"artistid\":2}}", "songs"), "label").toString());
		assertEquals("[Epsilon]", values(result("AudioLibrary.GetSongs", "{\"filter\":{\"genreid\":2}}", "songs"), "label").toString());
		// Start 1, end 2 covers indices 1 and 2, so two songs come back, and the limits object
		// echoes the bounds together with the library total of 5.
		JSONObject limited = json("AudioLibrary.GetSongs", "{\"limits\":{\"start\":1,\"end\":2}}").getJSONObject("result");
		assertEquals(2, limited.getJSONArray("songs").length());
		assertEquals("{\"start\":1,\"end\":2,\"total\":5}", limited.getJSONObject("limits").toString());

		// The songid is read from GetSongs rather than written in, so the test does not depend on
		// how ids are assigned.
		int epsilon = result("AudioLibrary.GetSongs", "{\"filter\":{\"artistid\":2}}", "songs").getJSONObject(0).getInt("songid");
		assertEquals("OK", json("Player.Open", "{\"item\":{\"songid\":" + epsilon + "}}").getString("result"));
		assertEquals("Playing Artist Two | Album C | Epsilon", host.service.getMediaStatus());
		assertEquals("Unknown songid 77", json("Player.Open", "{\"item\":{\"songid\":77}}").getJSONObject("error").getString("message"));

		// Opening an album starts its first track and fills playlist 0 with both of its songs.
		assertEquals("OK", json("Player.Open", "{\"item\":{\"albumid\":1}}").getString("result"));
		assertEquals("Playing Artist One | Album A | Alpha", host.service.getMediaStatus());
		assertEquals(2, json("Playlist.GetItems", "{\"playlistid\":0}").getJSONObject("result").getJSONArray("items").length());
	}
}
