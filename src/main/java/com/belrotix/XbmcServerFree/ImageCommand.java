/*
 * Serves GET requests under /image/ by turning the URI into a local file path and writing that
 * file's bytes into the caller's buffer as a cacheable image/jpeg response. processSingleRequest
 * resets the response and buffer, extracts the filename, and reads the file only if it exists and
 * lies inside the music directories or is cover art. Otherwise the status is 404, and a failed
 * read gives 500 with the buffer emptied.
 */
package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.FileOps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class ImageCommand {
	private static final String IMAGE_PREFIX = "/image/";

	public boolean isMine(WebWorker.Request request) {
		return request.isGet() && request.uri.startsWith(IMAGE_PREFIX);
	}
	
	private static String extractImageFile(String uri) {
		String s = uri.substring(IMAGE_PREFIX.length());
		if(s.contains("%")){
			s = URLDecoder.decode(s);
		}
		final String image_prefix = "image://";
		if(s.startsWith(image_prefix)){
			s = s.substring(image_prefix.length());
		}
		if(!FileOps.isExists(s)){
			// drop a stray ".jpg/" segment and try that path instead
			s = s.replaceFirst(".jpg/", "");
		}
		return s;
	}

	/**
	 * Appends the whole file to out in 5 KB chunks; returns true only when the read finishes, and
	 * logs and returns false when the file is missing or a read fails.
	 */
	public static boolean readBinaryFile(String srcFile, ByteArrayOutputStream out) {
		// out is setup from caller

		Log.i(MainActivity.LOG_TAG, "ImageCommand.readBinaryFile: srcFile=" + srcFile);
		boolean result = false;
		try {
			InputStream in = new FileInputStream(srcFile);

			byte[] buf = new byte[0x1400]; // 5k
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			Log.i(MainActivity.LOG_TAG, "ImageCommand.readBinaryFile: Successfully read " + srcFile);
			result = true;
		}catch(FileNotFoundException ex){
			Log.i(MainActivity.LOG_TAG,
					   "ImageCommand.readBinaryFile: could not find " + ex.getMessage()+" in the specified directory.");
		}catch(IOException e){
			 Log.i(MainActivity.LOG_TAG, "ImageCommand.readBinaryFile: " + e.getMessage());           
		}

		return result;
	}

	public void processSingleRequest(WebWorker.Request request, WebWorker.Response response, ByteArrayOutputStream out) {
		response.init();
		response.contentType = "image/jpeg";
		response.setCache(true);
		response.setKeepAlive(false);
		out.reset();

		Log.i(MainActivity.LOG_TAG, "ImageCommand.processSingleRequest: uri=" + request.uri);
		final String filename = extractImageFile(request.uri);
		Log.i(MainActivity.LOG_TAG, "ImageCommand.processSingleRequest: extracted filename=" + filename);
		// Only files that exist and are inside the music directories or are cover art are served;
		// anything else gets 404.
		if(!FileOps.isExists(filename) || !(JsonCommand.isInsideMusicDirs(WebServer.service, new File(filename)) || AudioLibrary.isCoverArt(filename))){
			Log.e(MainActivity.LOG_TAG, "ImageCommand.processSingleRequest: file not found; filename=" + filename);
			response.status = 404; // not found
			response.statusMsg = "file not found: " + filename;
		}else {
			response.status = 200;
			response.statusMsg = "OK";

			boolean result = readBinaryFile(filename, out);
			Log.i(MainActivity.LOG_TAG, "ImageCommand.processSingleRequest: result=" + result);
			if(!result){
				response.status = 500; // internal server error
				response.statusMsg = "could not read file: " + filename;
				// Clears any partly read bytes so they are not sent with the 500 status.
				out.reset();
			}
		}
	}
}
