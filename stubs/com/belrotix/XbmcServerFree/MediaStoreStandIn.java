/*
 * Builds its index once, in onCreate, from the files under the Music folder, so unlike the
 * platform's media store it does not pick up files that are added or removed later.
 */
package com.belrotix.XbmcServerFree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.resursivepizza.shared.FileOps;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the phone's media store and codecs, for the Robolectric host. It indexes the audio
 * files under <external storage>/Music, taking tags from each file's ID3v1 tag or else from its
 * path (Artist/Album/NN_Title.ext), and serves them as the "media" content provider, as
 * MediaPlayer media info and as MediaMetadataRetriever metadata. Durations are estimated from
 * the file size at 128 kbit/s.
 */
public class MediaStoreStandIn extends ContentProvider {
	static final String UNKNOWN = "<unknown>";
	static final int BYTES_PER_SECOND = 128000 / 8;
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
		"Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
		"Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
		"Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental",
		"Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul",
		"Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
		"Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk",
		"Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
		"Rock & Roll", "Hard Rock" };

	private SQLiteDatabase db;

	/** Indexes the music folder and registers the provider for the authority "media". */
	public static MediaStoreStandIn install() {
		// Like the device's player, refuse calls made in the wrong state (e.g. a new data source while paused).
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
				+ " album TEXT, album_id INTEGER, artist_id INTEGER, year INTEGER, track INTEGER,"
				+ " duration INTEGER, is_music INTEGER, genre_id INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT,"
				+ " artist_id INTEGER, minyear INTEGER, album_art TEXT)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER)");
		db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		ArrayList<File> files = new ArrayList<File>();
		findAudio(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music"), files);
		for (File f : files) index(f);
		db.execSQL("UPDATE artists SET number_of_albums ="
				+ " (SELECT COUNT(*) FROM albums WHERE albums.artist_id = artists._id)");
		return true;
	}

	private static void findAudio(File dir, List<File> files) {
		for (File f : FileOps.getSortedDir(dir)) {
			if (f.isDirectory()) findAudio(f, files);
			else if (XbmcCommand.extensionToType(FileOps.getExtension(f.getName())).equals("Audio")) files.add(f);
		}
	}

	private void index(File f) {
		String path = f.getAbsolutePath();
		HashMap<Integer, String> tags = readId3v1(f);
		String title = tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String track = tags.get(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		String name = FileOps.removeExtension(f.getName());
		String dir = f.getParentFile().getName();
		String grandDir = f.getParentFile().getParentFile().getName();
		if (title == null) title = name.replaceFirst("^\\d\\d", "").replace('_', ' ').trim();
		if (track == null && name.matches("^\\d\\d.*")) track = name.substring(0, 2);
		if (album == null) album = dir.equals("Music") ? UNKNOWN : dir.replace('_', ' ');
		if (artist == null) artist = dir.equals("Music") || grandDir.equals("Music") ? UNKNOWN : grandDir.replace('_', ' ');
		String year = tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String genre = tags.get(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// Duration comes from the file size alone, not from the audio stream as on a device: a
		// 3,200,000-byte file gives 3,200,000 × 1000 / 16,000 = 200,000 ms, whatever its real
		// bitrate.
		int duration = (int) (f.length() * 1000 / BYTES_PER_SECOND);

		long artistId = idOf("artists", "artist", artist, new ContentValues());
		ContentValues albumValues = new ContentValues();
		albumValues.put("artist", artist);
		albumValues.put("artist_id", artistId);
		albumValues.put("minyear", year);
		albumValues.put("album_art", findArt(f.getParentFile()));
		long albumId = idOf("albums", "album", album, albumValues);
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("title", title);
		values.put("artist", artist);
		values.put("album", album);
		values.put("album_id", albumId);
		values.put("artist_id", artistId);
		values.put("year", year);
		values.put("track", track);
		values.put("duration", duration);
		values.put("is_music", 1);
		if (genre != null) values.put("genre_id", idOf("genres", "name", genre, new ContentValues()));
		db.insert("audio", null, values);

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
		for (Integer key : tags.keySet()) ShadowMediaMetadataRetriever.addMetadata(path, key, tags.get(key));
		// Every file reports a bitrate of 128000 here, where the platform retriever reports the
		// stream's own bitrate.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(duration));
	}

	/** The id of the row whose column holds value, inserted with the other values when there is none. */
	private long idOf(String table, String column, String value, ContentValues others) {
		Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null, null);
		try {
			if (c.moveToFirst()) return c.getLong(0);
		} finally {
			c.close();
		}
		others.put(column, value);
		return db.insert(table, null, others);
	}

	private static String findArt(File dir) {
		for (File f : FileOps.getSortedDir(dir)) {
			if (FileOps.getExtension(f.getName()).matches("(?i)jpg|png")) return f.getAbsolutePath();
		}
		return null;
	}

	/** The file's ID3v1 tag (the last 128 bytes, starting "TAG"), by metadata key; empty without one. */
	static HashMap<Integer, String> readId3v1(File f) {
		HashMap<Integer, String> tags = new HashMap<Integer, String>();
		byte[] tag = new byte[128];
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			if (in.length() < 128) return tags;
			in.seek(in.length() - 128);
			in.readFully(tag);
		} catch (IOException e) {
			return tags;
		}
		if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return tags;
		putText(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, tag, 3, 30);
		putText(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag, 33, 30);
		putText(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag, 63, 30);
		putText(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, tag, 93, 4);
		if (tag[125] == 0 && tag[126] != 0) {
			tags.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, Integer.toString(tag[126] & 0xFF));
		}
		int genre = tag[127] & 0xFF;
		if (genre < GENRES.length) tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, GENRES[genre]);
		return tags;
	}

	private static void putText(HashMap<Integer, String> tags, int key, byte[] tag, int start, int length) {
		String text = new String(tag, start, length, StandardCharsets.ISO_8859_1);
		int nul = text.indexOf('\0');
		text = (nul < 0 ? text : text.substring(0, nul)).trim();
		if (!text.isEmpty()) tags.put(key, text);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The volume segment is ignored, so internal and external URIs read the same tables,
		// unlike the platform store, which keeps the volumes apart.
		List<String> segments = uri.getPathSegments(); // external, audio, <table>[, <id>, members]
		String table = segments.size() > 2 ? segments.get(2) : "";
		if (table.equals("media")) table = "audio";
		if (segments.size() == 5 && table.equals("genres") && segments.get(4).equals("members")) {
			table = "audio";
			String genre = "genre_id = ?";
			selection = selection == null ? genre : genre + " AND (" + selection + ")";
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = segments.get(3);
			if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selectionArgs = args;
		}
		if (!table.matches("audio|albums|artists|genres")) return null;
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * The platform media store answers getType with MIME types and writes rows on insert, update
	 * and delete; here getType and insert give null, and update and delete change nothing and
	 * return 0.
	 */
	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
