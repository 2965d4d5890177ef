/*
 * Covers how artwork and files leave the server: base64 replies to fileDownload for a thumbnail
 * hash URL or a direct path, the PrepareDownload redirect and the /image/ HTTP route, refusal of
 * paths outside the music folder, and reuse of a kept-alive connection. A hash URL resolves only
 * after getMediaLocation has listed the folder that holds the song, so each lookup here comes
 * after such a listing.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.iharder.Base64;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

public class ThumbnailImageTest extends AppTest {
	/**
	 * Builds the URL from the lowercase hex CRC of the path and files it under a subfolder named
	 * by the hash's first character.
	 */
	private String thumbnailUrl(String path) {
		String hash = Crc32.computeAsHexLowerCase(path);
		return "special://masterprofile/Thumbnails/Music/" + hash.charAt(0) + "/" + hash + ".tbn";
	}

	@Test
	public void thumbnailsAndFilesAsBase64() throws Exception {
		// Pins the checksum to a fixed check value for "123456789" and shows that letter case in
		// the input does not change the result.
		assertEquals("0376e6e7", Crc32.computeAsHexLowerCase("123456789"));
		assertEquals(Crc32.computeAsHexLowerCase("abc"), Crc32.computeAsHexLowerCase("ABC"));
		String album = music + "/Artist_One/Album_A/";
		String alpha = album + "01_Alpha.mp3";
		// Before any folder has been listed, the hash is unknown.
		assertEquals("<html>\n<li>Error:hash not found\n</html>\n", cmd("fileDownload(" + thumbnailUrl(alpha) + ")"));
		String epsilon = music + "/Artist_Two/Album_C/01_Epsilon.mp3";
		writeFile("Artist_Two/Album_C/folder.jpg", "album C cover".getBytes());
		cmd("getMediaLocation(Music;" + album + ")");
		cmd("getMediaLocation(Music;" + music + "/Artist_Two/Album_C/)");
		// Alpha's hash resolves to its own thumbnail, and Epsilon's resolves to the folder.jpg
		// written above.
		assertEquals(Base64.encodeBytes("alpha thumb".getBytes()), cmd("fileDownload(" + thumbnailUrl(alpha) + ")"));
		assertEquals(Base64.encodeBytes("album C cover".getBytes()), cmd("fileDownload(" + thumbnailUrl(epsilon) + ")"));
		cmd("getMediaLocation(Music;" + music + "/Artist_One/)");
		// Listing Artist_One registers the Album_B folder, but that folder has no image, so its
		// hash gives a different error.
		assertEquals("<html>\n<li>Error:not thumbnail for file " + music + "/Artist_One/Album_B/\n</html>\n",
				cmd("fileDownload(" + thumbnailUrl(music + "/Artist_One/Album_B/") + ")"));
		assertEquals(Base64.encodeBytes("album A cover".getBytes()), cmd("fileDownload(" + album + "cover.jpg)"));
		assertEquals("<html>\n<li>Error:file not found\n</html>\n", cmd("fileDownload(" + album + "none.jpg)"));
		assertEquals("<html>\n<li>Error:Unknown protocol: ftp\n</html>\n", cmd("fileDownload(ftp://host/a.jpg)"));
	}

	@Test
	public void imagesPreparedThenFetched() throws Exception {
		String cover = music + "/Artist_One/Album_A/cover.jpg";
		JSONObject prepared = json("Files.PrepareDownload", "{\"path\":\"" + cover + "\"}").getJSONObject("result");
		assertEquals("redirect", prepared.getString("mode"));
		String path = prepared.getJSONObject("details").getString("path");
		// The redirect path is image/ plus the URL-encoded file path with a trailing slash, and
		// fetching it returns the raw bytes with a JPEG content type.
		assertEquals("image/" + java.net.URLEncoder.encode(cover + "/", "UTF-8"), path);
		Reply image = request("GET", "/" + path, null, null);
		assertEquals(200, image.status);
		assertTrue(image.headers.contains("Content-Type: image/jpeg"));
		assertArrayEquals("album A cover".getBytes(), image.bytes);

		String art = json("AudioLibrary.GetAlbums", "{\"properties\":[\"thumbnail\"]}").getJSONObject("result")
				.getJSONArray("albums").getJSONObject(0).getString("thumbnail");
		assertArrayEquals("album A cover".getBytes(), request("GET", "/image/" + art, null, null).bytes);
		assertEquals(404, request("GET", "/image/" + music + "/none.jpg", null, null).status);
	}

	@Test
	public void filesOutsideTheMusicFolderAreNotSent() throws Exception {
		File outside = new File(new File(music).getParent(), "private.jpg");
		Files.write(outside.toPath(), "private".getBytes());
		// A file just above the music folder gets the same replies as a missing file.
		assertEquals("<html>\n<li>Error:file not found\n</html>\n", cmd("fileDownload(" + outside + ")"));
		assertEquals(404, request("GET", "/image/" + outside, null, null).status);
	}

	@Test
	public void keptAliveConnectionSendsOnlyEachRequestsBody() throws Exception {
		try (Socket socket = new Socket("localhost", httpPort)) {
			socket.setSoTimeout(5000);
			assertEquals("pong", new JSONObject(request(socket, "POST", "/jsonrpc",
					"{\"jsonrpc\":\"2.0\",\"method\":\"JSONRPC.Ping\",\"id\":1,\"params\":{\"label\":\"Café\"}}", null).body()).getString("result"));
			Reply unsupported = request(socket, "GET", "/other", null, null);
			// Each reply must carry only its own body: an unsupported path gets 406 with no bytes,
			// and the next reply on the same socket still parses.
			assertEquals(406, unsupported.status);
			assertEquals(0, unsupported.bytes.length);
			Reply image = request(socket, "GET", "/image/" + music + "/Artist_One/Album_A/cover.jpg", null, null);
			assertArrayEquals("album A cover".getBytes(), image.bytes);
		}
	}

	@Test
	public void stoppedServerClosesKeptAliveConnections() throws Exception {
		try (Socket socket = new Socket("localhost", httpPort)) {
			socket.setSoTimeout(5000);
			String ping = "{\"jsonrpc\":\"2.0\",\"method\":\"JSONRPC.Ping\",\"id\":1}";
			assertEquals(200, request(socket, "POST", "/jsonrpc", ping, null).status);
			WebServer.stop();
			// A request on a connection that is already open is still answered after the server
			// stops, and then the connection closes, so read returns -1.
			assertEquals(200, request(socket, "POST", "/jsonrpc", ping, null).status);
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
