/*
 * Answers music-library queries (albums, artists, genres, songs) by reading the Android media
 * store through the current activity and building JSON arrays whose items carry the requested
 * property names. Each public query reads optional "limits", "properties" and "filter" entries
 * from the params object. A non-negative filter genreid sends getAlbums, getArtists and getSongs
 * to a private variant that reads that genre's member tracks instead of the full table. Three
 * static maps carry state between calls: getAlbumFiles fills the file-to-album map read by
 * getFileAlbumId, getAlbums fills the cover-art map read by getCoverArt, and populateAlbumInfo
 * fills the album-to-artist map on first need. Every query method closes its cursor before
 * returning its result.
 */
package com.belrotix.XbmcServerFree;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.util.Log;

import com.resursivepizza.shared.FileOps;
import com.resursivepizza.shared.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioLibrary
{
	/**
	 * Filled only by getAlbumFiles, so getFileAlbumId knows a file only after its album's files
	 * have been listed.
	 */
	static private Hashtable<String,Integer> mFileToAlbum = new Hashtable<String,Integer> ();
	/**
	 * Album id to the raw album-art path from the media store. It is filled only when getAlbums is
	 * asked for "thumbnail", and it stores the path before any ".jpg" is added.
	 */
	static private Hashtable<Integer, String> mCoverArt = new Hashtable<Integer, String> ();

	/**
	 * Filled in one pass by populateAlbumInfo. getAlbums refills it only while it is empty, so
	 * albums added later are not picked up.
	 */
	static private Hashtable<Integer, Integer> mAlbumIdToArtistId =  new Hashtable<Integer, Integer> ();

	/**
	 * Row window applied to the raw cursor index, before rows are skipped for placeholders,
	 * duplicates or filters. Both ends are inclusive because loops break only when the index is
	 * greater than end.
	 */
	private static class Limits
	{
		int start = 0;
		/**
		 * With the default end, the i > end check never fires, so every row is read.
		 */
		int end = Integer.MAX_VALUE;
	}

	/**
	 * Defaults to start 0 and end Integer.MAX_VALUE when params is null; otherwise each bound
	 * falls back to its default if the limits object lacks it.
	 */
	public static Limits getLimits (GentleJSONObject params)
	{
		Limits limits = new Limits ();

		if (params != null)
		{
			GentleJSONObject obj = params.getJSONObject ("limits");

			limits.start = obj.getInt ("start", 0);
			limits.end = obj.getInt ("end", Integer.MAX_VALUE);
		}

		return limits;
	}

	/**
	 * Callers append their own fields to the returned array. A field the client already asked for
	 * is then handled twice, which is harmless because JSONObject.put replaces the earlier value.
	 */
	public static JSONArray getProperties (GentleJSONObject params)
	{
		return params == null ? new JSONArray () : params.getJSONArray ("properties");
	}

	/**
	 * Matches the "<unknown>" placeholder the media store uses for a missing tag, in any letter
	 * case.
	 */
	public static boolean isNonMusic (String title)
	{		
		return title.equalsIgnoreCase ("<unknown>");
	}

	/**
	 * Linear scan of the whole artist table. Returns "" when there is no activity, when no row has
	 * the id, or when the id belongs to the placeholder artist, because placeholder rows are
	 * skipped before the id is compared.
	 */
	public static String getArtistName (int requestedArtistId)
	{
		String result = "";

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			Cursor cursor = activity.managedQuery (Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, Audio.Artists.ARTIST );

			for (int i = 0; i < cursor.getCount (); i++)
			{
				cursor.moveToPosition (i);

				String strArtist     = cursor.getString (cursor.getColumnIndex (Audio.Artists.ARTIST));

				if (isNonMusic (strArtist))
					continue;

				int artistId = cursor.getInt (cursor.getColumnIndex (BaseColumns._ID));

				if (requestedArtistId == artistId)
				{
					result = strArtist;
					break;
				}
			}

			activity.stopManagingCursor (cursor);
			cursor.close ();
		}

		return result;
	}

	/**
	 * Each track row overwrites the entry for its album. An album with tracks by several artists
	 * therefore maps to the artist of the last such row in TRACK order.
	 */
	public static void populateAlbumInfo ()
	{
		Activity activity = MainActivity.getActivity ();

		Cursor cursor = activity.managedQuery (Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.TRACK);

		for (int i = 0; i < cursor.getCount (); i++)
		{
			cursor.moveToPosition (i);

			int artistid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ARTIST_ID));
			int albumid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ALBUM_ID));

			mAlbumIdToArtistId.put (albumid, artistid);
		}

		activity.stopManagingCursor (cursor);
		cursor.close ();
	}

	/**
	 * Genre member rows are tracks, so albums repeat and are deduplicated by album id. Limits
	 * count track rows: with start 0 and end 9, at most ten tracks are read, and that may yield
	 * fewer than ten albums.
	 */
	private static JSONObject getGenreAlbums (GentleJSONObject params, int requestedGenreId, StringBuilder log_param) throws JSONException
	{
		Limits limits = getLimits (params);

		JSONArray properties = getProperties (params);

		HashSet<Integer> seen = new HashSet<Integer> ();
		JSONObject result = new JSONObject ();
		JSONArray albums = new JSONArray ();

		HashSet<String> unknown = new HashSet<String> ();

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			Uri uri = null;

			try
			{
				uri = Audio.Genres.Members.getContentUri ("external", requestedGenreId);
			}
			catch (IllegalStateException e)
			{
				// The media store rejects the genre id here, so the result has no "albums" key and
				// nothing is logged.
				return result;
			}

			// Title, id and label are always sent so that every genre album can be shown and
			// opened.
			properties.put ("title");
			properties.put ("albumid");
			properties.put ("label");

			Cursor cursor = activity.managedQuery (uri, null, null, null, Audio.AudioColumns.ALBUM);

			for (int i = 0; i < cursor.getCount (); i++)
			{
				cursor.moveToPosition (i);

				if (i < limits.start)
					continue;

				if (i > limits.end)
					break;

				String strAlbum = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ALBUM));

				if (isNonMusic (strAlbum))
					continue;

				int albumid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ALBUM_ID));

				// Only the first track seen for an album supplies that album's artist and year,
				// and the cursor is sorted by album name.
				if (seen.contains (albumid))
					continue;

				seen.add (albumid);

				JSONObject item = new JSONObject ();

				for (int j = 0; j < properties.length (); j++)
				{
					String field = properties.getString (j);

					if (field.equals ("albumid"))
						item.put (field, albumid);
					else if (field.equals ("title") || field.equals ("label"))
						item.put (field, strAlbum);
					else if (field.equals ("artist") || field.equals ("displayartist"))
					{
						String artist = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ARTIST));

						item.put (field, artist);
					}
					else if (field.equals ("year"))
					{
						int year = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.YEAR));

						item.put (field, year);
					}
					else
						unknown.add (field);
				}

				albums.put (item);
			}

			if (unknown.size () > 0)
				Log.i (MainActivity.LOG_TAG, "getGenreAlbums: unknown properties " + Util.flatten (unknown, " "));

			activity.stopManagingCursor (cursor);
			cursor.close ();

			result.put ("albums", albums);

			log_param.append ("genre " + requestedGenreId);
		}

		return result;
	}

	static public String coverArtFileToUrl (String art_in)
	{
		String art = art_in;
		String result = "";

		if (Util.isSpace (art_in))
			;
		else
		{
			String ext = FileOps.getExtension (FileOps.basename (art_in));

			if (Util.isSpace (ext))
				art += ".jpg";

			result = "image://" + URLEncoder.encode (art);
		}

		return result;
	}

	/**
	 * Exact, case-sensitive string comparison over every element, stopping at the first hit.
	 */
	private static boolean jsonArrayContains (JSONArray array, String target) throws JSONException
	{
		boolean result = false;

		for (int j = 0; j < array.length (); j++)
		{
			String field = array.getString (j);

			if (field.equals (target))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * A non-negative filter genreid returns the genre result unchanged, ignoring any artistid.
	 * Otherwise the album table is scanned in album-name order, optionally restricted to one
	 * artist.
	 */
	public static JSONObject getAlbums (GentleJSONObject params, StringBuilder log_param) throws JSONException
	{
		JSONObject result = new JSONObject ();

		JSONArray albums = new JSONArray ();

		JSONArray properties = getProperties (params);

		GentleJSONObject filter = params.getJSONObject ("filter");

		String requestedArtistId = filter.getString ("artistid");
		int requestedGenreId = filter.getInt ("genreid", -1);

		String requestedArtistName = "";

		Limits limits  = getLimits (params);

		Log.i (MainActivity.LOG_TAG, "requestedArtistId=" + requestedArtistId);

		HashSet<String> unknown = new HashSet<String> ();

		if (requestedGenreId >= 0)
		{
			result = getGenreAlbums (params, requestedGenreId, log_param);
		}
		else
		{
			// The artist filter matches by name, not by id. An id that resolves to no name gives
			// "" and so lists all albums. For example, artistid "17" for an unknown artist returns
			// the whole table.
			if (Util.hasContent (requestedArtistId))
			{
				requestedArtistName = getArtistName (Util.stringToInt (requestedArtistId));

				log_param.append ("artist " + requestedArtistName);
			}
			else
				log_param.append ("all albums");

			Activity activity = MainActivity.getActivity ();

			if (activity != null)
			{
				// albumid and label are always sent so that each album can be identified and
				// shown.
				properties.put ("albumid");

				properties.put ("label");

				// The album-to-artist map is built only when a client actually asks for artistid,
				// because building it scans every track.
				if (jsonArrayContains (properties, "artistid"))
				{
					if (mAlbumIdToArtistId.size () == 0)
					{
						Log.i (MainActivity.LOG_TAG, "getAlbums: populateAlbumToArtist");
						populateAlbumInfo ();
					}
				}

				Cursor cursor = activity.managedQuery (Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, Audio.AlbumColumns.ALBUM);

				for (int i = 0; i < cursor.getCount (); i++)
				{
					cursor.moveToPosition (i);

					// Limits index the full album table, so the artist filter below can leave a
					// window with few or no matches.
					if (i < limits.start)
						continue;

					if (i > limits.end)
						break;

					// The placeholder check uses the album's artist, so albums with no artist tag
					// are never listed.
					String strArtist     = cursor.getString (cursor.getColumnIndex (Audio.AlbumColumns.ARTIST));

					if (isNonMusic (strArtist))
						continue;

					JSONObject item = new JSONObject ();

					if (Util.hasContent (requestedArtistName))
					{

						if (Util.cne (strArtist, requestedArtistName))
							continue;
					}

					int albumid = cursor.getInt (cursor.getColumnIndex (BaseColumns._ID));

					for (int j = 0; j < properties.length (); j++)
					{
						String field = properties.getString (j);

						if (field.equals ("albumid"))
							item.put (field, albumid);
						else if (field.equals ("label") || field.equals ("title"))
						{
							String albumName = cursor.getString (cursor.getColumnIndex (Audio.AlbumColumns.ALBUM));

							item.put (field, albumName);
						}
						else if (field.equals ("artist") || field.equals ("displayartist"))
							item.put (field, strArtist);
						else if (field.equals ("year"))
						{
							int year = cursor.getInt (cursor.getColumnIndex (Audio.AlbumColumns.FIRST_YEAR));

							item.put (field, year);
						}
						else if (field.equals ("thumbnail"))
						{
							// AlbumArt is a file
							String art = cursor.getString (cursor.getColumnIndex (Audio.AlbumColumns.ALBUM_ART));

							// A missing album-art path becomes "", which yields an empty thumbnail
							// and caches "" for getCoverArt.
							if (art == null)
								art = "";

							item.put (field, coverArtFileToUrl (art));

							mCoverArt.put (albumid, art);
						}
						else if (field.equals ("artistid"))
						{
							Integer artistid = mAlbumIdToArtistId.get (albumid);

							// artistid is left out when the album had no track in the map built by
							// populateAlbumInfo.
							if (artistid != null)
								item.put (field, artistid);
						}
						else if (field.equals ("genreid") ||
								field.equals ("rating") ||
								field.equals ("genre") ||
								field.equals ("description") ||
								field.equals ("fanart") ||
								field.equals ("playcount") ||
								field.equals ("albumlabel"))
							; // ignore
						else
							unknown.add (field);
					}

					albums.put (item);
				}

				if (unknown.size () > 0)
					Log.i (MainActivity.LOG_TAG, "getAlbums: unknown properties: " + Util.flatten (unknown, " "));

				activity.stopManagingCursor (cursor);
				cursor.close ();

				result.put ("albums", albums);
			}
		}

		return result;
	}

	/**
	 * Genre member rows are tracks sorted by artist name, so artists repeat and are deduplicated
	 * by artist id. Limits count track rows, not artists.
	 */
	private static JSONObject getGenreArtists (GentleJSONObject params, int genreid, StringBuilder log_param) throws JSONException
	{
		JSONArray properties = getProperties (params);

		Limits limits = getLimits (params);

		HashSet<Integer> seen =  new HashSet<Integer> ();

		JSONObject result = new JSONObject ();
		JSONArray artists = new JSONArray ();

		HashSet<String> unknown = new HashSet<String> ();

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			Uri uri = null;

			try
			{
				uri = Audio.Genres.Members.getContentUri ("external", genreid);
			}
			catch (IllegalStateException e)
			{
				// On a rejected genre id, the result has no "artists" key.
				return result;
			}

			// The artist id is added so each genre artist has an id field.
			properties.put ("label");
			properties.put ("title");
			properties.put ("artistid");

			Cursor cursor = activity.managedQuery (uri, null, null, null, Audio.AudioColumns.ARTIST);

			for (int i = 0; i < cursor.getCount (); i++)
			{
				cursor.moveToPosition (i);

				if (i < limits.start)
					continue;

				if (i > limits.end)
					break;

				String strArtist = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ARTIST));

				if (isNonMusic (strArtist))
					continue;

				int artistid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ARTIST_ID));

				if (seen.contains (artistid))
					continue;

				seen.add (artistid);

				JSONObject item = new JSONObject ();

				for (int j = 0; j < properties.length (); j++)
				{
					String field = properties.getString (j);

					if (field.equals ("artist") || field.equals ("displayartist"))
						item.put (field, strArtist);
					else if ((field.equals ("label") || field.equals ("title")))
						item.put (field, strArtist);
					else if (field.equals ("artistid"))
						item.put (field, artistid);
					else if ((field.equals ("description") || field.equals ("genre") || field.equals ("fanart") || field.equals ("thumbnail")))
						;
					else
						unknown.add (field);					
				}

				artists.put (item);
			}

			if (unknown.size () > 0)
				Log.i (MainActivity.LOG_TAG, "getGenreArtists: unknown properties: " + Util.flatten (unknown, " "));

			activity.stopManagingCursor (cursor);
			cursor.close ();

			result.put ("artists", artists);

			log_param.append ("genre " + genreid);
		}

		return result;
	}

	/**
	 * A non-negative filter genreid delegates to the genre variant; otherwise the full artist
	 * table is listed in name order.
	 */
	public static JSONObject getArtists (GentleJSONObject params, StringBuilder log_param) throws JSONException
	{
		JSONObject result = new JSONObject ();

		JSONArray artists = new JSONArray ();

		JSONArray properties = getProperties (params);

		// When set, artists whose album count is below one are dropped.
		boolean albumartistsonly = params.getBoolean ("albumartistsonly");

		int requestedGenreId = params.getJSONObject ("filter").getInt ("genreid", -1);

		Limits limits  = getLimits (params);

		HashSet<String> unknown = new HashSet<String> ();

		if (requestedGenreId >= 0)
		{
			result = getGenreArtists (params, requestedGenreId, log_param);
		}
		else
		{
			Activity activity = MainActivity.getActivity ();

			if (activity != null)
			{
				properties.put ("label");
				properties.put ("artist");

				Cursor cursor = activity.managedQuery (Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, Audio.Artists.ARTIST );

				for (int i = 0; i < cursor.getCount (); i++)
				{
					cursor.moveToPosition (i);

					if (i < limits.start)
						continue;

					if (i > limits.end)
						break;

					String strArtist     = cursor.getString (cursor.getColumnIndex (Audio.Artists.ARTIST));

					if (isNonMusic (strArtist))
						continue;

					JSONObject item = new JSONObject ();

					// artistid is always sent. It is set before the album-count check, so a
					// skipped row's item is simply discarded.
					item.put ("artistid", cursor.getInt (cursor.getColumnIndex (BaseColumns._ID)));

					int numAlbums = cursor.getInt (cursor.getColumnIndex (Audio.Artists.NUMBER_OF_ALBUMS));

					if (albumartistsonly && numAlbums < 1)
						continue;

					for (int j = 0; j < properties.length (); j++)
					{
						String field = properties.getString (j);

						if (field.equals ("artist") || field.equals ("displayartist"))
							item.put (field, strArtist);
						else if ((field.equals ("label") || field.equals ("title")))
							item.put (field, strArtist);
						else if ((field.equals ("description") || field.equals ("genre") || field.equals ("fanart") || field.equals ("thumbnail")))
							;
						else
							unknown.add (field);					
					}

					artists.put (item);
				}

				if (unknown.size () > 0)
					Log.i (MainActivity.LOG_TAG, "getArtists: unknown properties: " + Util.flatten (unknown, " "));

				activity.stopManagingCursor (cursor);
				cursor.close ();

				result.put ("artists", artists);

				log_param.append ("all artists");
			}
		}

		return result;
	}

	/**
	 * Every genre in name order, each item always carrying genreid and adding label and title when
	 * asked. Limits count raw rows, including skipped names.
	 */
	public static JSONObject getGenres (GentleJSONObject params, StringBuilder log_param) throws JSONException
	{
		Limits limits = getLimits (params);

		JSONArray properties = getProperties (params);
		JSONObject result = new JSONObject ();
		JSONArray genres = new JSONArray ();

		HashSet<String> unknown = new HashSet<String> ();

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			properties.put ("label");

			Cursor cursor = activity.managedQuery (Audio.Genres.EXTERNAL_CONTENT_URI, null, null, null, Audio.Genres.NAME);

			for (int i = 0; i < cursor.getCount (); i++)
			{
				cursor.moveToPosition (i);

				if (i < limits.start)
					continue;

				if (i > limits.end)
					break;

				String strGenre     = cursor.getString (cursor.getColumnIndex (Audio.Genres.NAME));

				// skip blank and purely numeric genre names
				if (Util.isSpace (strGenre) || Util.isNumeric (strGenre))
					continue;

				JSONObject item = new JSONObject ();

				item.put ("genreid", cursor.getInt (cursor.getColumnIndex (BaseColumns._ID)));

				for (int j = 0; j < properties.length (); j++)
				{
					String field = properties.getString (j);

					if ((field.equals ("label") || field.equals ("title")))
						item.put (field, strGenre);
					else if (field.equals ("thumbnail"))
						;
					else
						unknown.add (field);
				}

				genres.put (item);
			}

			if (unknown.size () > 0)
				Log.i (MainActivity.LOG_TAG, "getGenres: Unknown properties: " + Util.flatten (unknown, " "));

			activity.stopManagingCursor (cursor);
			cursor.close ();

			result.put ("genres", genres);

			log_param.append ("all genres");
		}

		return result;
	}

	/**
	 * Every filter key must equal the item's value as a string, according to Util.cne. An empty
	 * filter matches every item, and the first mismatch ends the check.
	 */
	private static boolean isMatch (GentleJSONObject filter, GentleJSONObject item)
	{
		boolean result = true;

		for (Iterator<String> it = filter.keys (); it.hasNext (); )
		{
			String key = it.next ();

			String required = filter.getString (key);
			String got = item.getString (key);

			if (Util.cne (required, got))
			{
				result = false;
				break;
			}
		}

		return result;
	}

	// filter = multiple of key-val pairs, logic and
	private static void filterToString (GentleJSONObject filter, StringBuilder sb)
	{
		for (Iterator<String> it = filter.keys (); it.hasNext (); )
		{
			String key = it.next ();

			String required = filter.getString (key);

			if (sb.length () != 0)
				sb.append (",");

			sb.append (key + " " + required + " ");
		}
	}

	/**
	 * Scans all tracks for the album, in TRACK order. Each path it returns is recorded in
	 * mFileToAlbum so that getFileAlbumId can later map the file back.
	 */
	public static ArrayList<String> getAlbumFiles (int requestedAlbumid)
	{
		ArrayList<String> result = new ArrayList<String> ();

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			Cursor cursor = activity.managedQuery (Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.TRACK);

			for (int i = 0; i < cursor.getCount (); i++) 
			{
				cursor.moveToPosition (i);

				int albumid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ALBUM_ID));

				if (albumid == requestedAlbumid)
				{
					String file = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DATA));

					result.add (file);

					mFileToAlbum.put (file,  albumid);
				}
			}

			activity.stopManagingCursor (cursor);
			cursor.close ();
		}

		return result;
	}

	/**
	 * Genre member tracks sorted by track number, deduplicated by track id; songid is always sent.
	 * Unlike getSongs, this adds no limits object, applies no filter and writes no log text.
	 */
	private static JSONObject getGenreSongs (GentleJSONObject params, int requestedGenreId) throws JSONException
	{
		JSONArray properties = getProperties (params);

		Limits limits = getLimits (params);

		HashSet<Integer> seen = new HashSet<Integer> ();

		JSONObject result = new JSONObject ();

		JSONArray songs = new JSONArray ();

		HashSet<String> unknown = new HashSet<String> ();

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			Uri uri = null;

			try
			{
				uri = Audio.Genres.Members.getContentUri ("external", requestedGenreId);
			}
			catch (IllegalStateException e)
			{
				// On a rejected genre id, the result has no "songs" key.
				return result;
			}

			properties.put ("label");

			Cursor cursor = activity.managedQuery (uri, null, null, null, Audio.AudioColumns.TRACK);

			for (int i = 0; i < cursor.getCount (); i++)
			{
				cursor.moveToPosition (i);

				if (i < limits.start)
					continue;

				if (i > limits.end)
					break;

				String title = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.TITLE));

				if (isNonMusic (title))
					continue;

				int trackid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns._ID));

				if (seen.contains (trackid))
					continue;

				seen.add (trackid);

				JSONObject item = new JSONObject ();

				item.put ("songid", trackid);

				for (int j = 0; j < properties.length (); j++)
				{
					String field = properties.getString (j);

					if (field.equals ("artist") || field.equals ("displayartist"))
					{
						String artist = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ARTIST));

						item.put (field, artist);
					}
					else if (field.equals ("label") || field.equals ("title"))
						item.put (field, title);
					else if (field.equals ("album"))
					{
						String album = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ALBUM));

						item.put (field, album);
					}
					else if (field.equals ("track"))
					{
						int track = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.TRACK));

						item.put (field, track);
					}
					else if (field.equals ("duration"))
					{
						String duration = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DURATION));

						int ms = Util.stringToInt (duration);

						// The store gives milliseconds; integer division turns them into whole
						// seconds, so 215900 becomes 215.
						item.put (field, ms/1000);
					}
					else if (field.equals ("file"))
					{
						String file = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DATA));

						item.put (field, file);
					}
					else
						unknown.add (field);
				}

				songs.put (item);
			}

			if (unknown.size () > 0)
				Log.i (MainActivity.LOG_TAG, "getGenreSongs: unknown properties: " + Util.flatten (unknown, " "));

			activity.stopManagingCursor (cursor);
			cursor.close ();

			result.put ("songs", songs);
		}

		return result;
	}

	/**
	 * Lists all tracks in TRACK order, or a genre's tracks when the filter has a non-negative
	 * genreid. Each remaining filter key is then checked against the built item.
	 */
	public static JSONObject getSongs (GentleJSONObject params, StringBuilder log_param) throws JSONException
	{
		JSONObject result = new JSONObject ();

		JSONArray songs = new JSONArray ();

		JSONArray properties = getProperties (params);

		GentleJSONObject filter = params.getJSONObject ("filter");

		int requestedGenreId = filter.getInt ("genreid", -1);

		Limits limits = getLimits (params);

		HashSet<String> unknown = new HashSet<String> ();

		if (requestedGenreId >= 0)
		{
			result = getGenreSongs (params, requestedGenreId);
		}
		else
		{
			Activity activity = MainActivity.getActivity ();

			if (activity != null)
			{
				// albumid and artistid are always added so that a filter on either key can be
				// checked by isMatch, even if the client did not request the field.
				properties.put ("albumid");
				properties.put ("artistid");
				properties.put ("label");

				Cursor cursor = activity.managedQuery (Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.TRACK);

				// This is to correct the limits start, end, total
				int actualStart = -1;
				int actualEnd = -1;
				int actualTotal = 0;

				for (int i = 0; i < cursor.getCount (); i++) 
				{
					cursor.moveToPosition (i);

					// if song does not pass limits, keep iterating
					if (i < limits.start)
						continue;

					// The limit is tested on the raw row index, before placeholder titles and
					// filter misses are skipped.
					if (i > limits.end)
						break;

					GentleJSONObject item = new GentleJSONObject ();

					int itemid = cursor.getInt (cursor.getColumnIndex (BaseColumns._ID));

					item.put ("songid", itemid);

					String title = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.TITLE));

					if (isNonMusic (title))
						continue;

					int isMusic = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.IS_MUSIC));

					for (int j = 0; j < properties.length (); j++)
					{
						String field = properties.getString (j);

						if (field.equals ("artist") || field.equals ("displayartist"))
						{
							String artist = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ARTIST));

							item.put (field, artist);
						}
						else if (field.equals ("artistid"))
						{
							int artistid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ARTIST_ID));

							item.put (field, artistid);
						}
						else if (field.equals ("label") || field.equals ("title"))
							item.put (field, title);
						else if (field.equals ("album"))
						{
							String album = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.ALBUM));

							item.put (field, album);
						}
						else if (field.equals ("albumid"))
						{
							int albumid = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.ALBUM_ID));

							item.put (field, albumid);
						}
						else if (field.equals ("disc"))
						{
							// disc is ignored
						}
						else if (field.equals ("track"))
						{
							int track = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns.TRACK));

							item.put (field, track);
						}
						else if (field.equals ("duration"))
						{
							String duration = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DURATION));

							int ms = Util.stringToInt (duration);

							item.put (field, ms/1000);
						}
						else if (field.equals ("file"))
						{
							String file = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DATA));

							item.put (field, file);
						}
						else if (field.equals ("thumbnail"))
							;
						else
							unknown.add (field);					
					}

					if (isMatch (filter, item))
					{
						// getJO unwraps the plain JSONObject that is stored in the reply.
						songs.put (item.getJO ());

						if (actualStart < 0)
							actualStart = i;

						actualEnd = i;
						actualTotal++;
					}
				}

				if (unknown.size () > 0)
					Log.i (MainActivity.LOG_TAG, "getSongs: unknown properties " + Util.flatten (unknown, " "));

				// The limits object is sent only when at least one song matched. Its total is the
				// full cursor row count, not the number of matches; for example, 500 tracks with 3
				// matches report total 500.
				if (actualStart >= 0)
				{
					JSONObject actualLimits = new JSONObject ();

					actualLimits.put ("start", actualStart);
					actualLimits.put ("end", actualEnd);
					actualLimits.put ("total", cursor.getCount  ());

					result.put ("limits", actualLimits);
				}

				activity.stopManagingCursor (cursor);
				cursor.close ();

				result.put ("songs", songs);

				// The log text describes only the filter keys, not the limits.
				filterToString (filter, log_param);
			}
		}

		return result;
	}

	/**
	 * Returns -1 for any file not yet recorded by getAlbumFiles.
	 */
	static public int getFileAlbumId (String filename)
	{
		int result = -1;

		Integer albumid = mFileToAlbum.get (filename);

		if (albumid != null)
			result = albumid.intValue ();

		return result;
	}

	/**
	 * Returns "" when getAlbums has not yet listed this album with a thumbnail, or when the album
	 * had no art.
	 */
	static public String getCoverArt (int albumid)
	{
		String cover = mCoverArt.get (albumid);

		return cover == null ? "" : cover;
	}

	/**
	 * True when the media library names the file as the cover art of an album.
	 */
	static public boolean isCoverArt (String file)
	{
		boolean result = false;

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			// Queried through the content resolver rather than managedQuery, so the cursor only
			// needs closing. The whole path must equal the stored album-art value exactly.
			Cursor cursor = activity.getContentResolver ().query (Audio.Albums.EXTERNAL_CONTENT_URI, null, Audio.AlbumColumns.ALBUM_ART + " = ?", new String[] { file }, null);

			result = cursor.getCount () > 0;

			cursor.close ();
		}

		return result;
	}

	/**
	 * Linear scan of all tracks that returns the id of the first row whose path matches, or -1
	 * when none matches or there is no activity.
	 */
	private static int getFileId (String requestedFile)
	{
		int result = -1;

		Activity activity = MainActivity.getActivity ();

		if (activity != null)
		{
			Cursor cursor = activity.managedQuery (Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.TRACK);

			for (int i = 0; i < cursor.getCount (); i++) 
			{
				cursor.moveToPosition (i);

				String file = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DATA));

				if (Util.ceq (file, requestedFile))
				{
					result = cursor.getInt (cursor.getColumnIndex (Audio.AudioColumns._ID));
					break;
				}
			}

			activity.stopManagingCursor (cursor);
			cursor.close ();
		}

		return result;
	}

	/**
	 * Selects by _ID, so at most one row is expected. The loop keeps the last row's path, and the
	 * method returns "" when no row or no activity exists.
	 */
	public static String getFileBySongId (int songid)
	{
		String result = "";

		Activity activity = MainActivity.getActivity ();

		if (activity == null)
			result = "";
		else
		{
			String [] whereVal = {Util.intToString (songid)};

			Cursor cursor = activity.managedQuery (Audio.Media.EXTERNAL_CONTENT_URI, null, Audio.Media._ID + "=?" , whereVal, Audio.AudioColumns.TRACK);

			for (int i = 0; i < cursor.getCount (); i++) 
			{
				cursor.moveToPosition (i);

				result = cursor.getString (cursor.getColumnIndex (Audio.AudioColumns.DATA));
			}

			activity.stopManagingCursor (cursor);
			cursor.close ();
		}

		return result;
	}

}
