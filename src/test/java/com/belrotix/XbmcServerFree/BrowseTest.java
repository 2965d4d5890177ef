/*
 * Lists shares and folders under the Music folder through the command API and through JSON-RPC,
 * and checks that requests reaching outside Music get an error or an empty list.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class BrowseTest extends AppTest {
	@Test
	public void sharesAndFoldersOverTheCommandApi() throws Exception {
		// Each share line reads "<li>label;path/", and execBuiltIn(ActivateWindow;Music) answers
		// with the same list.
		String shares = "<html>\n<li>Music on this Android;" + music + "/\n</html>\n";
		assertEquals(shares, cmd("getShares(Music)"));
		assertEquals(shares, cmd("execBuiltIn(ActivateWindow;Music)"));
		// Folder entries read name;path;flag, where 1 marks a subfolder and 0 a file.
		assertEquals("<html>\n<li>Artist_One;" + music + "/Artist_One/;1\n<li>Artist_Two;" + music + "/Artist_Two/;1\n</html>\n",
				cmd("getMediaLocation(Music;" + music + ")"));
		String album = music + "/Artist_One/Album_B/";
		// Only the two mp3 files of Album_B are listed; notes.txt is left out.
		assertEquals("<html>\n<li>01_Gamma.mp3;" + album + "01_Gamma.mp3;0\n<li>02_Delta.mp3;" + album + "02_Delta.mp3;0\n</html>\n",
				cmd("getMediaLocation(Music;" + album + ")"));
		assertEquals("<html>\n<li>" + album + "01_Gamma.mp3\n<li>" + album + "02_Delta.mp3\n</html>\n",
				cmd("getDirectory(" + album + ")"));
		assertEquals("<html>\n<li>Error:Folder does not exist: " + music + "/None/\n</html>\n",
				cmd("getDirectory(" + music + "/None/)"));
		// The sdcard folder exists, yet gets the same error as a missing folder because it lies
		// above Music.
		String sdcard = new java.io.File(music).getParent() + "/";
		assertEquals("<html>\n<li>Error:Folder does not exist: " + sdcard + "\n</html>\n", cmd("getDirectory(" + sdcard + ")"));
	}

	@Test
	public void sourcesAndFoldersOverJsonOnlyInsideMusic() throws Exception {
		// Checking the raw body shows that the slashes in the path are not escaped as "\/", which
		// a parsed JSONObject would hide.
		assertTrue(request("POST", "/jsonrpc", "{\"jsonrpc\":\"2.0\",\"method\":\"Files.GetSources\",\"id\":1,\"params\":{\"media\":\"music\"}}",
				null).body().contains("\"file\":\"" + music + "/\""));
		JSONArray sources = json("Files.GetSources", "{\"media\":\"music\"}").getJSONObject("result").getJSONArray("sources");
		assertEquals(1, sources.length());
		assertEquals(music + "/", sources.getJSONObject(0).getString("file"));

		JSONArray files = json("Files.GetDirectory", "{\"directory\":\"" + music + "/Artist_One/Album_B/\",\"media\":\"music\"}")
				.getJSONObject("result").getJSONArray("files");
		// The JSON listing has three entries, the two mp3 files and notes.txt, in name order.
		assertEquals(3, files.length());
		assertEquals(music + "/Artist_One/Album_B/01_Gamma.mp3", files.getJSONObject(0).getString("file"));
		assertEquals("file", files.getJSONObject(0).getString("filetype"));
		assertEquals("notes.txt", files.getJSONObject(2).getString("label"));

		// The temporary root is above Music, and "Music/../" resolves to the sdcard folder, so
		// both give an empty list.
		String outside = tmp.getRoot().getAbsolutePath() + "/";
		assertEquals(0, json("Files.GetDirectory", "{\"directory\":\"" + outside + "\"}")
				.getJSONObject("result").getJSONArray("files").length());
		assertEquals(0, json("Files.GetDirectory", "{\"directory\":\"" + music + "/../\"}")
				.getJSONObject("result").getJSONArray("files").length());
	}
}
