/*
 * Reads a media file's tags through MediaMetadataRetriever into the fields of an
 * XbmcPlayer.FixedAttributes, and logs any file it cannot read.
 */
package com.belrotix.XbmcServerFree;

import android.media.MediaMetadataRetriever;
import android.util.Log;

public class MetaData {
	/**
	 * Fills the attributes from the file's own tags; a tag the file lacks leaves its field empty.
	 * An unreadable file leaves them all empty.
	 */
	public static void get(String absFilename, XbmcPlayer.FixedAttributes attrib) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An unreadable or missing file throws here, a RuntimeException, before any field is
			// assigned, and the catch below handles it.
			retriever.setDataSource(absFilename);
			attrib.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			attrib.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			attrib.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			attrib.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			attrib.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			attrib.track = tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
			attrib.bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
			attrib.samplerate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
		} catch (RuntimeException e) {
			Log.i(MainActivity.LOG_TAG, "MetaData.get: could not read " + absFilename + ": " + e);
		} finally {
			// Release runs in finally so that the retriever is freed on both paths, and an
			// exception it throws is swallowed so it cannot replace the result.
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps a missing tag (null) to "", so the fields are never set to null.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
