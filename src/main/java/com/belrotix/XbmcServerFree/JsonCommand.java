/*
 * Serves JSON-RPC 2.0 calls for a media player over HTTP. processSingleRequest checks the HTTP
 * method and path, parses the body into a method name, id and params object, and hands them to
 * doJsonCommand. doJsonCommand writes a reply object holding either a result or an error, which is
 * then serialized into the caller's buffer. Most handlers read or change state through the shared
 * player and playlist manager, and library queries go to AudioLibrary. The service supplies the
 * music folders, path conversion and the activity log, and a JSONException thrown inside a handler
 * becomes an internal-error reply instead of escaping.
 */
package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.FileOps;
import com.resursivepizza.shared.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no per-request fields: per-call data lives in locals and the passed-in reply objects,
 * while lasting state sits in the player and playlist manager.
 */
public class JsonCommand {
	/**
	 * Matched with startsWith, so any URI beginning with this text, query string included, is
	 * accepted.
	 */
	private static final String JSON_PREFIX   = "/jsonrpc";

	public XbmcServiceFree  service;
	private XbmcPlayer      player;
	public  PlaylistMgr     playlistMgr;

	JsonCommand(XbmcServiceFree service_, XbmcPlayer player_) {
		service = service_;
		player  = player_;
		
		// The playlist manager is fetched once here, so every handler shares the service's
		// instance.
		playlistMgr = service.getPlaylistMgr();
	}

	/**
	 * Writes one activity log entry per handled command; doJsonCommand calls it last, and only
	 * while is_log is still true.
	 */
	private void addLog(String cmd, String param) {
		service.addLog(cmd, param);
	}

	/**
	 * Returns true when dir is a configured music folder or lies below one, comparing canonical
	 * paths so '..' segments and links are resolved first. E.g. with base /sdcard/Music,
	 * /sdcard/Music/Rock passes, /sdcard/Music/../DCIM resolves to /sdcard/DCIM and fails, and
	 * /sdcard/MusicOld fails because the prefix must end in a separator.
	 */
	static boolean isInsideMusicDirs(XbmcServiceFree service, File dir) {
		try {
			String target = dir.getCanonicalPath();
			for (String s: service.getMusicDirs()) {
				String base = new File(service.makeAbs(s + "/")).getCanonicalPath();
				// Adding the separator stops a sibling whose name merely starts with the base from
				// matching; a base that already ends with one, such as the root, is used as is.
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				if (target.equals(base) || target.startsWith(prefix)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		// An IOException from canonicalization, or no matching folder, ends here with false, so
		// the directory listing comes back empty.
		return false;
	}

	/**
	 * Adds a JSON-RPC error member {code, message} to the reply; jsonrpc and id are already
	 * present, and callers return or finish without setting result.
	 */
	private void putError(int code, String message, JSONObject out) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		out.put("error", error);
	}
	
	/**
	 * Splits a millisecond count into hours, minutes, seconds and milliseconds. E.g. 3723456 gives
	 * 1 h, leaving 123456, then 2 min, leaving 3456, then 3 s and 456 ms; hours are not capped at
	 * 24.
	 */
	private JSONObject timeToJson(long ms) throws JSONException
	{
		JSONObject out = new JSONObject();
	    final long hours = ms/3600000;
	    ms = ms - (hours*3600000);
	    
	    final long minutes = ms/60000;
	    ms = ms - (minutes*60000);
	    
	    final long sec = ms/1000;
	    final long millisec = ms - sec*1000;
	    
	    out.put("hours"       , hours);
	    out.put("minutes"     , minutes);
	    out.put("seconds"     , sec);
	    out.put("milliseconds", millisec);
	    
	    return out;
	}
	
	/**
	 * Dispatches on the method name, compared case-insensitively, to one branch that fills out
	 * with a result or an error. jsonrpc and id are written first, so both appear in every reply,
	 * error replies included. Branches append a short description to log_param, and several clear
	 * is_log so their calls are not logged. The log entry is written at the very end, so an early
	 * return or a thrown JSONException skips it. Playlist.GetPosition sets neither result nor
	 * error.
	 */
	private void doJsonCommand(
		GentleJSONObject request, String method, int requestId, GentleJSONObject params, JSONObject out, WebWorker.Response response
	) throws JSONException {
		StringBuilder log_param = new StringBuilder();
		boolean is_log = true;

		out.put("jsonrpc", "2.0");
		out.put("id", requestId);
			
		if (method.equalsIgnoreCase("Application.GetProperties")) {
			JSONArray properties = params.getJSONArray("properties");
			JSONObject outj = new JSONObject();
			
			for (int i = 0; i < properties.length(); i++) {
				String thing = properties.getString(i);
				thing = thing != null ? thing : "";
				
				log_param.append(thing + " ");
				
				// Only volume and version are answered; any other requested name is simply left
				// out of the result.
				if (thing.equalsIgnoreCase("volume")) {
					outj.put(thing, player.getVolume());
				} else if (thing.equalsIgnoreCase("version")) {
					outj.put(thing, "12");
				}
			}
			
			out.put("result", outj);
		} else if (method.equalsIgnoreCase("Application.SetMute")) {
			// Volume 0 counts as muted; "toggle" or no value toggles
			String mute = params.getString("mute");
			if (Util.cne(mute, player.getVolume() == 0 ? "true" : "false")) player.toggleMute();
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("Application.SetVolume")) {
			int volume = params.getInt("volume", 0);
			player.setVolume(volume);
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("AudioLibrary.GetAlbums")) {
			// The AudioLibrary calls build the whole result from params and add their own log text
			// to log_param.
			out.put("result", AudioLibrary.getAlbums(params, log_param));
		} else if (method.equalsIgnoreCase("AudioLibrary.GetArtists")) {
			out.put("result", AudioLibrary.getArtists(params, log_param));
		} else if (method.equalsIgnoreCase("AudioLibrary.GetGenres")) {
			out.put("result", AudioLibrary.getGenres(params, log_param));
		} else if (method.equalsIgnoreCase("AudioLibrary.GetSongs")) {
			out.put("result", AudioLibrary.getSongs(params, log_param));
		} else if (method.equalsIgnoreCase("JSONRPC.Ping")) {
			out.put("result", "pong");
		} else if (method.equalsIgnoreCase("Files.GetDirectory")) {
			String directory = params.getString("directory");
			String media     = params.getString("media");
			final JSONArray children_ = new JSONArray();
			
			// The requested path is made absolute by the service and checked against the music
			// folders; outside them the reply is an empty files list, not an error.
			File dir = new File(service.makeAbs(directory));
			
			if (isInsideMusicDirs(service, dir)) for (File child: FileOps.getSortedDir(dir)) {
				JSONObject contents = new JSONObject();
				String trailer      = (child.isDirectory() ? "/" : "");
				// Each child path is the request's directory string plus the name, with '/' added
				// for folders. Since sources are returned with a trailing '/', /Music/ and folder
				// Rock give /Music/Rock/, which the client can send back as the next directory.
				contents.put("file", directory + child.getName() + trailer );
				contents.put("filetype",  child.isDirectory() ? "directory" : "file");	
				contents.put("label",  child.getName());
				
				children_.put(contents);
			}
			
			JSONObject result = new JSONObject();
			result.put("files", children_);
			out.put("result", result);
			
			log_param.append(directory);
			
		} else if (method.equalsIgnoreCase("Files.GetSources")) {
			String media = params.getString("media");
			
			if (media.equalsIgnoreCase("music")) {
				final JSONArray datas_ = new JSONArray();
				ArrayList<String> dirs = service.getMusicDirs();
				
				Log.i(MainActivity.LOG_TAG, "Found " + dirs.size() + " music dirs");
				
				// Zero folders yields one placeholder entry whose label says nothing was found;
				// one folder gets a fixed friendly label; two or more use each path as its own
				// label.
				switch (dirs.size()) {
				case 0:
					JSONObject hack = new JSONObject();
					hack.put("file", "/Music/");
					hack.put("label", "Sorry, could not find any music");
					datas_.put(hack);	
					break;
				case 1:
					Log.i(MainActivity.LOG_TAG, "Found one music dir");
					JSONObject jo = new JSONObject();
					jo.put("file" , dirs.get(0) + "/");
					jo.put("label", "Music on this Android");
					datas_.put(jo);
					break;
				default:
					for (String s: dirs) {
						JSONObject jo_ = new JSONObject();
						jo_.put("file" , s + "/");
						jo_.put("label", s);
						datas_.put(jo_);
					}
				}

				JSONObject result = new JSONObject();
				result.put("sources", datas_);
				out.put("result"  , result);
			} else {
				// Any other media type gets a single placeholder source whose label says only
				// music is served.
				JSONObject jo = new JSONObject();
				jo.put("file", "/DCIM/");
				jo.put("label", "Sorry, XBMC Server only supports music");
				JSONArray datas_ = new JSONArray();
				datas_.put(jo);
				
				JSONObject result = new JSONObject();
				result.put("sources", datas_);
				out.put("result"  , result);
			}
			
			log_param.append(media);
		} else if (method.equalsIgnoreCase("Files.PrepareDownload")) {
			is_log = false;
			String path   = params.getString("path");
  		    
			out.put("result", "OK");
  		    
			// With an empty path the reply stays the plain "OK"; otherwise it is replaced below by
			// a redirect descriptor pointing at the image/ URL.
			if (Util.hasContent(path)) {
			    // Expecting the value of path like: "/Music/Yepp"
                log_param.append(FileOps.basename(path));
				
				JSONObject details  = new JSONObject();
				// The path is url-encoded, like "image/%2FMusic%2FAccept%2F"
	  		    path = "image/" + URLEncoder.encode(path + "/");
				details.put("path", path);
					  			
				JSONObject result = new JSONObject();
				result.put ("details"   , details);
				result.put ("mode"      , "redirect");
				result.put ("protocol"  , "http");
			    out.put    ("result"    , result);  
			    
			    // The connection is closed after this reply instead of being kept open.
			    response.setKeepAlive(false);
			}
		} else if (method.equalsIgnoreCase("JSONRPC.Version")) {
			// Reports a fixed API version of 6.0.0.
			JSONObject vj = new JSONObject();
				vj.put("major" , 6);
				vj.put("minor" , 0);
				vj.put("patch" , 0);

			out.put("result", vj);
		} else if (method.equalsIgnoreCase("Player.GetActivePlayers")) {
            // id is read from the top-level request rather than params and goes only into
            // log_param.
            int id = request.getInt("id", 0);
			final JSONArray result = new JSONArray();
			
			// At most one player is reported, id 0 of type audio, and only while a current file is
			// set; otherwise the list is empty.
			if (player.isCurrentFile()) {
				JSONObject oneValue = new JSONObject();
					oneValue.put("playerid", 0);
					oneValue.put("type"    , "audio");
				result.put(oneValue);
			}
				
			out.put("result", result);
			
			is_log = false;
			log_param.append(Util.intToString(id));
		} else if (method.equalsIgnoreCase("Player.GetItem")) {
			JSONArray properties = params.getJSONArray("properties");
			JSONObject data_ = new JSONObject();
			int playerid = params.getInt("playerid", -1);
			HashSet<String> unhandled = new HashSet<String>();
			
			String file = player.getCurrentFile();
			
			// file, label and type are always filled from the current file, whatever properties
			// were requested; label comes from FileOps.nakedBasename of that file.
			data_.put("file", file);
			data_.put("label" , FileOps.nakedBasename(file));
			data_.put("type"  , "song");
			
			for (int i = 0; i < properties.length(); i++) {
				String thing = properties.getString(i);
				thing = thing != null ? thing : "";
				
				// artist and displayartist both map to the current artist; names matched by no
				// branch are collected in unhandled and not added to the item.
				if (thing.equalsIgnoreCase("artist") || thing.equalsIgnoreCase("displayartist")) {
					data_.put(thing, player.getCurrentArtist());
				} else if (thing.equalsIgnoreCase("album")) {
					data_.put(thing, player.getCurrentAlbum());
				} else if (thing.equalsIgnoreCase("duration")) {
					data_.put(thing, player.getDurationSeconds());
				} else if (thing.equalsIgnoreCase("genre")) {
					data_.put(thing, player.getCurrentGenre());
				} else if (thing.equalsIgnoreCase("file")) {
					data_.put(thing, player.getCurrentFile());
				} else if (thing.equalsIgnoreCase("title")) {
					data_.put(thing, player.getCurrentTitle());
				} else if (thing.equalsIgnoreCase("thumbnail")) {
					data_.put(thing, player.getCoverArtUrl());
				} else {
					unhandled.add(thing);
				}
			}
			
			if (unhandled.size() > 0) {
			}
			
			JSONObject full = new JSONObject();
				full.put("item"    , data_);
				// The position is looked up with the playerid taken from params.
				full.put("position", playlistMgr.getPlaylistPosition(playerid));

			out.put("result", full);
			
			log_param.append(file);
			is_log = false;
		} else if (method.equalsIgnoreCase("Player.GetProperties")) {
			JSONArray properties = params.getJSONArray("properties");
			JSONObject outj = new JSONObject();
			
			for (int i = 0; i < properties.length(); i++) {
				String thing = properties.getString(i);
				thing = thing != null ? thing : "";
				
				log_param.append(thing + " ");
				// Logging is turned off as soon as one property is present, so only a call with an
				// empty properties list gets logged.
				is_log = false;
				
				if (thing.equalsIgnoreCase("percentage")) {
					outj.put(thing, player.getPercentageFloat());
				} else if (thing.equalsIgnoreCase("position")) {
					outj.put(thing, playlistMgr.getPlaylistCurrentPlaylistPosition());
				} else if (thing.equalsIgnoreCase("speed")) {
					outj.put(thing, player.getSpeed());
				} else if (thing.equalsIgnoreCase("time")) {
					// time and totaltime come from the player as milliseconds and are turned into
					// the split object by timeToJson.
					outj.put(thing, timeToJson(player.getCurrentTime()));
				} else if (thing.equalsIgnoreCase("totaltime")) {
					outj.put(thing, timeToJson(player.getDuration()));
				} else if (thing.equalsIgnoreCase("type")) {
					outj.put(thing, player.getType());
				} else if (thing.equalsIgnoreCase("playlistid")) {
					outj.put(thing, player.getPlaylistId());
				} else if (thing.equalsIgnoreCase("thumbnail")) {
					outj.put(thing, player.getCoverArtUrl());
				}
			}
			
			out.put("result", outj);
		} else if (method.equalsIgnoreCase("Player.GoNext")) {
			player.playNext();
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("Player.GoPrevious")) {
			player.playPrevious();
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("Player.GoTo")) {
			int playerId = params.getInt("playerid", 0);
			int position = params.getInt("position", 0);
			
			player.setCurrentPosition(position);
			
			out.put("result", "OK");
			log_param.append(position);
		} else if (method.equalsIgnoreCase("Player.Open")) {
			// Only one way of opening is taken, checked in the order file, songid, playlistid,
			// albumid; the first key with content wins and the rest are ignored.
			GentleJSONObject item  = params.getJSONObject("item");
			String relFile         = item.getString("file");
			String strSongId       = item.getString("songid");
			String strPlaylistId   = item.getString("playlistid");
			String strAlbumId      = item.getString("albumid");
			
			// An item with no keys at all is rejected with error -1 before any branch is tried.
			if (item.isEmpty()) {
				putError(-1, "Nothing is specified in Player.Open command", out);
				return;
			}
			
			if (Util.hasContent(relFile)) {
				Log.i(MainActivity.LOG_TAG, "Player.Open: Player opening file " + relFile);
				
				// relFile is made absolute for playing, while the history receives the path
				// converted back by unAbs.
				String full = service.makeAbs(relFile);
			
				if (!player.playFile(full, XbmcPlayer.Source.DIRECTORY, -100, -100)) {
					Log.i(MainActivity.LOG_TAG, "Player.Open: file " + relFile + " could not play");
					putError(-1, "Could not play " + relFile, out);
					return;
				} else {
					playlistMgr.addHistoryRelativePath(service.unAbs(relFile));
					log_param.append(relFile);
					Log.i(MainActivity.LOG_TAG, "Player.Open: Started playing file " + full);
				}
			} else if (Util.hasContent(strSongId)) {
				Log.i(MainActivity.LOG_TAG, "Player.Open: Player opening song " + strSongId);
				
				int songId   = Util.stringToInt(strSongId);
				// When the file looked up for the song id passes Util.isSpace, the reply is an
				// "Unknown songid" error and nothing is played.
				String file  = AudioLibrary.getFileBySongId(songId);
				
				if (Util.isSpace(file)) {
					putError(-1, "Unknown songid " + songId, out);
					return;
				} else if (!player.playFile(file, XbmcPlayer.Source.DIRECTORY, -100, -100)) {
					Log.i(MainActivity.LOG_TAG, "Player.Open: file " + file + " could not play");
					putError(-1, "Could not play " + file, out);
					return;
				} else {
					playlistMgr.addHistoryRelativePath(service.unAbs(file));
					log_param.append(file);
					Log.i(MainActivity.LOG_TAG, "Player.Open: Started playing song " + songId);
				}
			} else if (Util.hasContent(strPlaylistId)) {
				int playlistId = Util.stringToInt(strPlaylistId);
				Log.i(MainActivity.LOG_TAG, "Player.Open: Player opening playlist " + playlistId);
				
				if (!player.playPlaylist(playlistId)) {
					Log.i(MainActivity.LOG_TAG, "Player.Open: playlist " + playlistId + " could not play");
					putError(-1, "Could not play playlist " + playlistId, out);
					return;
				} else {
					log_param.append("playlist " + strPlaylistId);
					Log.i(MainActivity.LOG_TAG, "Player.Open: Started playing playlist " + playlistId);
				}
			} else if (Util.hasContent(strAlbumId)) {
				int playlistId = Util.stringToInt(strPlaylistId);
				int albumId    = Util.stringToInt(strAlbumId);
				Log.i(MainActivity.LOG_TAG, "Player.Open: Player opening album " + albumId);
				
				// The playlist is cleared before the album is added, so it holds only that album
				// when playback starts.
				playlistMgr.clearPlaylist(playlistId);
				playlistMgr.addAlbumToPlaylist(playlistId, albumId);
				
				if (!player.playPlaylist(playlistId)) {
					Log.i(MainActivity.LOG_TAG, "Player.Open: playlist " + playlistId + " could not play");
					putError(-1, "Could not play playlist " + playlistId, out);
					return;
				} else {
					log_param.append("Album " + strAlbumId);
					Log.i(MainActivity.LOG_TAG, "Player.Open: Started playing album " + albumId);
				}
			} else {
				// Reached when item has keys but none of the four recognised ones has content; the
				// key names are logged to show what was sent.
				Log.e(MainActivity.LOG_TAG, "Player.Open: do not know how to handle: " + Util.flatten(item.getKeys(), " "));
				putError(-1, "Unknown item", out);
				return;
			}
			
			// Reached only when a branch above started playback; every failure has already
			// returned with an error in out.
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("Player.PlayPause")) {
			// On success the reply is the player's integer speed after the call.
			if (player.pause()) {
				JSONObject result = new JSONObject(); 
				result.put("speed", player.getSpeedInt());
				out.put("result", result);
			} else {
				putError(-1, "Could not pause.", out);
			}
		} else if (method.equalsIgnoreCase("Player.Seek")) {
			String strValue = params.getString("value");
			// value arrives as a string and is parsed to a float for seekPercent; the error
			// message quotes the original text.
			float  value      = Util.stringToFloat(strValue);

			if (player.seekPercent(value)) {
				out.put("result", "OK");
			} else {
				putError(-1, "Could not seek to " + strValue, out);
			}
		} else if (method.equalsIgnoreCase("Player.SetSpeed")) {
			String speed = params.getString("speed");
			
			// increment and decrement step the player by +10 or -10; any other value changes
			// nothing, yet the current integer speed is still returned.
			if (speed.equalsIgnoreCase("increment")) {
				player.step(10.0F);
			} else if (speed.equalsIgnoreCase("decrement")) {
				player.step(-10.0F);
			}
			
			JSONObject result    = new JSONObject(); 
			result.put("speed", player.getSpeedInt());
			out.put("result", result);
		} else if (method.equalsIgnoreCase("Player.Stop")) {
			if (player.stop()) {
				out.put("result", "OK");
			} else {
				putError(-1, "Could not stop.", out);
			}
		} else if (method.equalsIgnoreCase("Playlist.GetPlaylists")) {
			ArrayList<Integer> lists = playlistMgr.getPlaylists();
			
			// The ids are logged one by one before the reply is built.
			String dumpL = "Dump of playlists: ";
			for (Integer i: lists) {
				dumpL = dumpL + " " + i;
			}
			Log.i(MainActivity.LOG_TAG, dumpL);
			
			JSONArray out_ = new JSONArray();
				
			for (Integer i: lists) {
				JSONObject oneValue = new JSONObject();
					oneValue.put("playlistid", i);
					// Audio-only playlist for now
					oneValue.put("type"      , "audio");
				out_.put(oneValue);
			}
			
			out.put("result", out_);
		} else if (method.equalsIgnoreCase("Playlist.Add")) {
			int playlistid    = params.getInt("playlistid", 0);
			GentleJSONObject item = params.getJSONObject("item");
			String file     = item.getString("file");
			int    albumid  = item.getInt("albumid", -1);
			
			// A file or folder takes priority over albumid; with neither, or an albumid below 0,
			// nothing is added but the reply is still OK.
			if (Util.hasContent(file)) {
				playlistMgr.addFileOrFolderToPlaylist(service, playlistid, file);
				log_param.append("file " + file);
			} else if (albumid >= 0) {
				playlistMgr.addAlbumToPlaylist(playlistid, albumid);
				log_param.append("albumid " + albumid);
			}
			
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("Playlist.Clear")) {
			int playlistid = params.getInt("playlistid", 0);
			playlistMgr.clearPlaylist(playlistid);
			
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("Playlist.GetItems")) {
			JSONObject result = new JSONObject();
			int playlistid = params.getInt("playlistid", 0);
			JSONArray items_ = new JSONArray();
			
			ArrayList<String> items = playlistMgr.getItems(playlistid);
			
			for (int i=0; i<items.size(); i++) {
				String file = items.get(i);
				
				JSONObject item = new JSONObject();
				item.put("file", file);
				// Item ids are 1-based positions in the list, so the first file gets id 1.
				item.put("id"  , i+1);
				item.put("label", FileOps.nakedBasename(file));
				item.put("type", "song");
				items_.put(item);
			}
			
			result.put("items", items_);
			out.put("result", result);
		} else if (method.equalsIgnoreCase("Playlist.GetPosition")) {
			int playlistid = params.getInt("playlistid", 0);
			// No result is sent for this method
			Log.e(MainActivity.LOG_TAG, "GetPosition !!!!");
		} else if (method.equalsIgnoreCase("Playlist.Open")) {
			int playlistid = params.getInt("playlistid", 0);
			player.playPlaylist(playlistid);
			out.put("result", "OK");
		} else if (method.equalsIgnoreCase("System.GetInfoLabels")) {
			// Label names are read from the top-level params taken as an array. Such a body makes
			// the params-object parse fail, which leaves method and id set but params empty, so
			// request is read instead.
			JSONArray methods = request.getJSONArray("params");
			JSONObject jo = new JSONObject();
			
			for (int i = 0; i < methods.length(); i++) {
				String thing = methods.getString(i);
				log_param.append(thing + " ");
				
				// Only System.BuildVersion gets a value; other labels are left out.
				if (thing.equalsIgnoreCase("System.BuildVersion")) {
					// Substitute actual value
					jo.put(thing, "11");
				}
			}
			
			out.put("result", jo);
		} else if (method.equalsIgnoreCase("XBMC.GetInfoBooleans")) {
			JSONArray methods = params.getJSONArray("booleans");
			JSONObject jo = new JSONObject();
			
			for (int i = 0; i < methods.length(); i++) {
				String thing = methods.getString(i);
				thing = thing != null ? thing : "";
				
				log_param.append(thing + " ");
				
				// Only System.HasMediadvd is answered, and always with false.
				if (thing.equalsIgnoreCase("System.HasMediadvd")) {
					jo.put(thing, false);
				}
			}
			
			out.put("result", jo);
		} else if (method.equalsIgnoreCase("XBMC.GetInfoLabels")) {
			JSONArray methods = params.getJSONArray("labels");
			JSONObject jo = new JSONObject();
			
			for (int i = 0; i < methods.length(); i++) {
				String thing = methods.getString(i);
				thing = thing != null ? thing : "";
				
				log_param.append(thing + " ");
				
				// Only Network.MacAddress is answered, with fixed text; other labels are omitted.
				if (thing.equalsIgnoreCase("Network.MacAddress")) {
					// Substitute actual value
					jo.put(thing, "Busy");
				} 
			}
			
			out.put("result", jo);
		} else {
			// -32601 is the JSON-RPC 2.0 "method not found" code; an empty method name, from a
			// body without one, also ends up here.
			putError(-32601, "Method not found. " + method, out);
			Log.e(MainActivity.LOG_TAG, "Method not found " + method);
		}
		
		if (is_log) {
			addLog(method, log_param.toString());
		}
	}

	/**
	 * Handles one HTTP request. It resets the response, sets the JSON content type and clears out,
	 * then either sets an HTTP error status (405 for non-POST, 406 for a path outside the prefix)
	 * leaving out empty, or runs the JSON-RPC call and appends the serialized reply to out.
	 */
	public void processSingleRequest(WebWorker.Request request, WebWorker.Response response, StringBuilder out) {
	    response.init();
	    response.contentType = "application/json";
		out.setLength(0);
		
        Log.i(MainActivity.LOG_TAG, "jsonCommand.processSingleRequest: " + request.body);
        
    	if (Util.cne(request.method, "POST")) {
    		response.status    = 405; // 405 Method Not Allowed
    		response.statusMsg = "unsupported method type: " + request.method;
    	} else if (!request.uri.startsWith(JSON_PREFIX)) {
    		response.status    = 406; // 406 Not Acceptable
    		response.statusMsg = "unsupported uri: " + request.uri;
    	} else {
    		JSONObject jsonRequest = null;
    		String method_         = null;
    		int id_                = -1;
    		JSONObject params_     = null;
    		
    		try {
                JSONTokener tokener = new JSONTokener(request.body);

    			// nextValue returns whatever value the body holds; a body that is an array or
    			// scalar fails the cast, and that exception is caught together with the JSON
    			// errors.
    			jsonRequest = (JSONObject) tokener.nextValue();
    			
    			// Fields are read in this order and parsing stops at the first failure: without
    			// method, id stays -1 and params stays empty; without a params object, method and
    			// id are kept.
    			method_      = jsonRequest.getString("method");
    			id_          = jsonRequest.optInt("id", -1);
    			params_      = jsonRequest.getJSONObject("params");
    		} catch (JSONException | ClassCastException e) {
    		}
    		
    		// Each piece left null by a failed parse is replaced by an empty value, so
    		// doJsonCommand always gets non-null objects and an empty method falls through to the
    		// not-found error.
    		if (jsonRequest == null) {
    			jsonRequest = new JSONObject();
    		}
    		
    		if (method_ == null) {
    			method_ = "";
    		}
    		
    		if (params_ == null) {
    			params_ = new JSONObject();
    		}
    		
    		Log.i(MainActivity.LOG_TAG, "json-method: " + method_);
    		
			JSONObject outJSON = new JSONObject();
    		
    		try {
				doJsonCommand(
					new GentleJSONObject(jsonRequest), 
					method_, id_, new GentleJSONObject(params_), 
					outJSON,
					response
				);
			} catch (JSONException e) {
				try {
					// -32603 is the JSON-RPC internal error code; it is added to the same outJSON,
					// which already holds jsonrpc, id and whatever the handler wrote before
					// throwing.
					putError(-32603, "Internal error. " + e.getMessage(), outJSON);
				} catch (JSONException e2) {
				}
			}
			
    		// Android's org.json writes '/' as '\/'; both forms are valid JSON, and undoing the
    		// escape keeps paths such as /Music/ readable in the reply and the log.
    		String outS = outJSON.toString().replace("\\/", "/");
			Log.i(MainActivity.LOG_TAG, "reply=" + outS);

			out.append(outS);
    	}
	}
}
