package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.FileOps;
import com.resursivepizza.shared.Util;

import net.iharder.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

public class XbmcCommand {
	public XbmcServiceFree service;
	private XbmcPlayer player;
	/**
	 * A single line-feed byte; STR_XBMC_EOL is the same value as a one-character string, used to
	 * end playlist entries.
	 */
	private static final byte[] BYTE_XBMC_EOL = { 10 };
	private static final String STR_XBMC_EOL = new String(BYTE_XBMC_EOL);
	/**
	 * Extensions are written in lower case, and isExt compares them ignoring case, so "MP3" still
	 * counts as audio. "tbn" is listed as an image as well as being the thumbnail extension.
	 */
	private static String[] audio_ext = { "mp3", "wav", "au", "ogg", "flac", "m4a", "aac" };
	private static String[] video_ext = { "3gp", "mpg", "mp4", "mov" };
	private static String[] image_ext = { "jpg", "png", "gif", "svg", "tbn", "bmp" };
	public PlaylistMgr playlistMgr;
	/**
	 * Uri prefix that both isMine and processSingleRequest require before a request is handled
	 * here.
	 */
	private static final String XBMC_PREFIX = "/xbmcCmds/";

	/**
	 * Numeric codes matched against the first parameter of the action command; for example
	 * action(12) pauses the player.
	 */
	private static final int ACTION_REWIND = 78;
	private static final int ACTION_PLAY = 79;
	private static final int ACTION_TO_END = 77;
	private static final int ACTION_PAUSE = 12;
	private static final int ACTION_STOP = 13;
	private static final int ACTION_FAST_FORWARD = 14;
	private static final int ACTION_FAST_BACK = 15;

	private static final String SPECIAL_PREFIX = "special://masterprofile/Thumbnails/";

	// -------------------------------------------------------------------------
	XbmcCommand(XbmcServiceFree service, XbmcPlayer player) {
		this.service = service;
		this.player = player;
		// The playlist manager reference is fetched once here and reused by every playlist
		// command.
		playlistMgr = service.getPlaylistMgr();
	}

	// -------------------------------------------------------------------------
	private void webheader(StringBuilder out) {
		// Inserts at position 0 instead of appending, so the opening tag lands at the very start
		// of the buffer even if text is already there.
		if (player.is_web_header) {
			// Browsable
			out.insert(0, "<html>\n");
		}
	}

	// -------------------------------------------------------------------------
	private void webfooter(StringBuilder out) {
		// Appended at the end, so callers run this after writing their content.
		if (player.is_web_footer) {
			print(out, "</html>\n");
		}
	}

	// -------------------------------------------------------------------------
	private static boolean isExt(String[] exts, final String target_ext) {
		// An empty extension returns false without scanning; otherwise the scan returns at the
		// first case-insensitive match.
		boolean found = false;
		if (!Util.isEmpty(target_ext)) {
			for (int i = 0; i < exts.length; i++) {
				if (target_ext.equalsIgnoreCase(exts[i])) {
					found = true;
					return found;
				}
			}
		}
		return found;
	}

	// ---------------------------------------------------------------------------
	private static boolean isAudioExt(final String target_ext) {
		return isExt(audio_ext, target_ext);
	}

	// ---------------------------------------------------------------------------
	private static boolean isVideoExt(final String target_ext) {
		return isExt(video_ext, target_ext);
	}

	// ---------------------------------------------------------------------------
	private static boolean isThumbnailExt(final String ext) {
		// Only "tbn" counts as a thumbnail; other image types are handled separately by
		// isImageExt.
		return Util.ceq(ext, "tbn");
	}

	// ---------------------------------------------------------------------------
	private static boolean isImageExt(final String target_ext) {
		return isExt(image_ext, target_ext);
	}

	// ---------------------------------------------------------------------------
	public static String extensionToType(final String ext) {
		// Tests run in the order audio, video, image. Anything in none of the lists becomes "All":
		// "png" gives "Image", "txt" gives "All".
		return isAudioExt(ext) ? "Audio" : isVideoExt(ext) ? "Video" : isImageExt(ext) ? "Image" : "All";
	}

	// ---------------------------------------------------------------------------
	private static final int SHARE_UNKNOWN = 0;
	private static final int SHARE_AUDIO = 10;
	private static final int SHARE_VIDEO = 20;
	private static final int SHARE_IMAGE = 30;
	private static final int SHARE_VISUAL = 40;
	private static final int SHARE_ALL = 50;
	private int shareTypeToInt(final String strType) {
		// Maps the share names used by getShares ("Music", "Video", "Pictures") plus "Visual" and
		// "All". Any other string gives SHARE_UNKNOWN, which listMedia filters the same way as
		// SHARE_ALL.
		return Util.ceq(strType, "Music") ? SHARE_AUDIO
			: Util.ceq(strType, "Video") ? SHARE_VIDEO
			: Util.ceq(strType, "Pictures") ? SHARE_IMAGE
			: Util.ceq(strType, "Visual") ? SHARE_VISUAL
			: Util.ceq(strType, "All") ? SHARE_ALL
			: SHARE_UNKNOWN;
	}

	// ---------------------------------------------------------------------------
	private static void print(StringBuilder out, String s) {
		out.append(s);
	}

	// ---------------------------------------------------------------------------
	private static final int LIST_SIMPLE = 10;
	private static final int LIST_EXTRA = 20;
	private void listMedia(StringBuilder out, final String strType, final String dir, final int format) {
		Log.i(MainActivity.LOG_TAG, "listMedia: dir="+dir);
		// dir is relative and is made absolute first. The checks run in order: exists and inside a
		// music folder, then readable, then a directory. A path outside the music folders gets the
		// same "does not exist" reply as a missing one.
		File f = new File(service.makeAbs(dir));
		if (!f.exists() || !JsonCommand.isInsideMusicDirs(service, f)) {
			print(out, "<li>Error:Folder does not exist: " + dir + "\n");
		} else if (!f.canRead()) {
			print(out, "<li>Error:XBMC Server does not have permission to read: " + dir + "\n");
		} else if (!f.isDirectory()) {
			print(out, "<li>Error:Not a folder: " + dir + "\n");
		} else {
			File[] nodes = FileOps.getSortedDir(f);
			if (nodes.length == 0) {
				print(out, "<li>Error:Folder is empty: " + dir + "\n");
			} else {
				int intType = shareTypeToInt(strType);
				// Adds a separator only when dir lacks one, so both "/Music" and "/Music/" joined
				// with "a.mp3" give "/Music/a.mp3".
				final String dir_trailing = Util.eq(Util.right(dir, 1), "/") ? "" : "/";
				int hits = 0;
				for (int k = 0; k < nodes.length; k++) {
					String nodeName = nodes[k].getName();
					String dir_flag = "1";
					// Directories skip the type filter and are always listed, with flag "1".
					if (!nodes[k].isDirectory()) {
						dir_flag = "0";
						final String ext = FileOps.getExtension(nodeName);
						// There is no default case, so SHARE_ALL and SHARE_UNKNOWN let every file
						// through. A continue skips the count, the output and the hash entry for
						// that file.
						switch (intType) {
						case SHARE_AUDIO:
							if (!isAudioExt(ext)) continue;
							break;
						case SHARE_VIDEO:
							if (!isVideoExt(ext)) continue;
							break;
						case SHARE_IMAGE:
							if (!isImageExt(ext)) continue;
							break;
						case SHARE_VISUAL:
							if (!(isVideoExt(ext) || isImageExt(ext))) continue;
							break;
						}
					}
					
					// Counts every listed entry, folders included; the "No files found" error
					// appears only when the filter removed everything.
					++hits;
					
					// Folders get a trailing slash, for example "/Music/Rock/", and that slash is
					// part of the hashed path.
					final String this_trailing = nodes[k].isDirectory() ? "/" : "";
					final String full = dir + dir_trailing + nodeName + this_trailing;
					if (format == LIST_SIMPLE) {
						print(out, "<li>"+full+"\n");
					} else {
						// For example, "<li>Rock;/Music/Rock/;1" for a folder or
						// "<li>a.mp3;/Music/a.mp3;0" for a file.
						print(out, "<li>"+nodeName+";"+full+";"+dir_flag+"\n");
					}

					// Remember the hash so special:// thumbnail urls can be mapped back to the file
					final String formatHash = Crc32.computeAsHexLowerCase(full);
					// The key is type/first hex digit/hash, matching the path after
					// SPECIAL_PREFIX. A hash "9c41" listed as Music gives "Music/9/9c41". Listing
					// the same path again overwrites the entry; this class only ever adds entries.
					final String firstDigit = formatHash.substring(0, 1);
					final String key = strType+"/"+firstDigit+"/"+formatHash;
					player.hash_to_filename.put(key, full);
				}
				if (hits == 0) {
					print(out, "<li>Error:No " + strType + " files found\n");
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	private String extractProtocol(final String url) {
		final int i = url.indexOf("://");
		return (i < 0) ? "" : url.substring(0, i);
	}
	
	// ---------------------------------------------------------------------------
	private String specialToFile(final String url) {
		// A url without the prefix is returned unchanged. A prefixed url gives null when its key
		// is unknown, for example when no listing of that type has run yet; otherwise it gives the
		// absolute path of the listed file.
		String retVal = url;
		if (url.startsWith(SPECIAL_PREFIX)) {
			String key = url.substring(SPECIAL_PREFIX.length());
			key = FileOps.removeExtension(key);
			Log.i(MainActivity.LOG_TAG, "Looking up key="+key);
			final String filename = player.hash_to_filename.get(key);
			if (filename == null) {
				Log.i(MainActivity.LOG_TAG, "Could not find key="+key);
				retVal = null;
			} else {
				Log.i(MainActivity.LOG_TAG, "Found key="+key+" file="+filename);
				retVal = service.makeAbs(filename);
			}
		}
		return retVal;
	}
	
	// ---------------------------------------------------------------------------
	@SuppressWarnings("unused")
	private String fileToSpecial(final String target_filename) {
		// Reverse lookup by linear scan of the whole table. The first key found in enumeration
		// order wins, and null is returned when no entry matches.
		String retVal = null;
		final Enumeration<String> keys = player.hash_to_filename.keys();
		while (keys.hasMoreElements()) {
			final String key = keys.nextElement();
			final String this_filename = player.hash_to_filename.get(key);
			if (Util.ceq(this_filename, target_filename)) {
				retVal = SPECIAL_PREFIX + key + ".tbn";
				break;
			}
		}
		return retVal;
	}
	
	// ---------------------------------------------------------------------------
	private String findThumbnailInDir(final String dirname) {
		// Returns null for a blank name or when listFiles gives null, which happens for a
		// non-directory or an I/O error. The first .tbn file ends the scan at once; otherwise the
		// last image seen in listing order is used.
		String retVal = null;
		if (!Util.isSpace(dirname)) {
			final File dir = new File(dirname);
			final File[] nodes = dir.listFiles();
			if (nodes != null) {
				String imageNode = null;
				for(int i = 0; i < nodes.length; i++){
					final String nodeName = nodes[i].getName();
					final String ext = FileOps.getExtension(nodeName);
					if (isThumbnailExt(ext)) {
						return dirname + "/" + nodeName;
					} else {
						if (isImageExt(ext)) {
							imageNode = nodeName;
						}
					}
				}
				if (imageNode != null) {
					retVal = dirname + "/" + imageNode;
				}
			}
		}
		return retVal;
	}
	
	// ---------------------------------------------------------------------------
	private String findThumbnailForFile(final String full) {
		// Fallback chain: the file itself if it is an existing .tbn, then a sibling with the same
		// base name and a .tbn extension, then any image in the same folder. "/Music/a/song.mp3"
		// gives "/Music/a/song.tbn" if that exists, otherwise for example "/Music/a/cover.jpg".
		String retVal = null;
		final String ext = FileOps.getExtension(full);
		if (isThumbnailExt(ext) && FileOps.isExists(full)) {
			// A file that ends with *.tbn should be used as is
			retVal = full;
		} else {
			// Otherwise look to see if there is a file of same name with extension tbn
			final String attempt = FileOps.changeExtension(full, "tbn");
			if (FileOps.isExists(attempt)) {
				retVal = attempt;
			} else {
				// Otherwise look inside the directory
				retVal = findThumbnailInDir(FileOps.dirname(full));
			}
		}
		return retVal;
	}
	
	// ---------------------------------------------------------------------------
	private void playFile(StringBuilder out, final String filename, final String type) {
		// Checks existence, then readability, then the player's own result. Only a successful
		// start adds the file to the play history.
		final String full = service.makeAbs(filename);
		if (!FileOps.isExists(full)) {
			Log.i(MainActivity.LOG_TAG, "playFile: "+filename+" does not exist");
			print(out, "<li>Error:File "+filename+" does not exist\n");
		} else if (!FileOps.isReadable(full)) {
			Log.i(MainActivity.LOG_TAG, "playFile: "+filename+" is not readable");
			print(out, "<li>Error:File "+filename+" is not readable\n");
		} else if (!player.playFile(full, XbmcPlayer.Source.DIRECTORY, -100, -100)) {
			Log.i(MainActivity.LOG_TAG, "playFile: "+filename+" could not play");
			print(out, "<li>Error:Sorry could not play file "+filename+"\n");
		} else {
			Log.i(MainActivity.LOG_TAG, "playFile: OK "+filename);
			playlistMgr.addHistoryRelativePath(service.unAbs(filename));
			print(out, "<li>OK\n");
		}
	}
	
	// ---------------------------------------------------------------------------
	private void playNext(StringBuilder out) {
		// Needs a current file or a pending override before asking the player for the next one.
		if (!player.isCurrentOrCurrentOverride()) {
			print(out, "<li>Error:Nothing currently playing");
		} else if (!player.playNext()) {
			print(out, "<li>Error:Could not play next");
		} else {
			print(out, "<li>OK\n");
		}
	}

	// ---------------------------------------------------------------------------
	private static String extractXbmcCommandLine(final String uri) {
		// Everything after the first '=' in the uri: "/xbmcCmds/xbmcHttp?command=getVolume()"
		// gives "getVolume()". With no '=', the command line is empty.
		final int i = uri.indexOf('=');
		return (i < 0) ? "" : uri.substring(i+1);
	}

	// -------------------------------------------------------------------------
	private static String extractCommand(final String cmdLine) {
		// Text before the first '(', or the whole line when there is none, so "stop" alone is also
		// a command.
		final int i = cmdLine.indexOf('(');
		return (i < 0) ? cmdLine : cmdLine.substring(0, i);
	}

	// -------------------------------------------------------------------------
	private static String extractParameters(final String cmdLine) {
		// Takes the text between the first '(' and the last ')', so brackets inside a parameter
		// survive: "playFile(/a (live).mp3)" gives "/a (live).mp3". If either bracket is missing,
		// the result is "".
		final int i = cmdLine.indexOf('(');
		final int j = cmdLine.lastIndexOf(')');
		return (i < 0 || j < 0) ? "" : cmdLine.substring(i+1, j);
	}

	// ---------------------------------------------------------------------------
	public class SafeArrayList extends ArrayList<String> {
		private static final long serialVersionUID = -3434185159024811570L;

		@Override
		public String get(final int i) {
			return (i < 0 || i >= this.size()) ? "" : super.get(i);
		}
	};
	/**
	 * A blank string gives an empty list, so every get returns "". Items are trimmed and inner
	 * empty items are kept, but String.split drops trailing empties: "Music; /Music/" gives
	 * [Music, /Music/], and "a;;" gives [a].
	 */
	private SafeArrayList splitParameters(final String parameters) {
		SafeArrayList result = new SafeArrayList();
		if (!Util.isSpace(parameters)) {
			final String[] items = parameters.split(";");
			for(String param : items) {
				param = param.trim();
				result.add(param);
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------
	private boolean fileDownload(String url, StringBuilder out) {
		// Returns whether the call should be logged. On success the reply is the file as base64
		// text, with no header or footer. The literal "null" is the placeholder currentlyPlaying
		// reports as Thumb when it finds no thumbnail, and it is answered as not found without
		// logging.
		boolean is_log = true;
		Log.i(MainActivity.LOG_TAG, "fileDownload: top url="+url);

		if (Util.ceq(url, "null")) {
			is_log = false;
			webheader(out);
			print(out, "<li>Error:file not found\n");
			webfooter(out);
		} else {
			final String protocol = extractProtocol(url);
			if (Util.ceq(protocol, "special")) {
				is_log = false;
				final String file = specialToFile(url);
				if (file == null) {
					Log.i(MainActivity.LOG_TAG, "fileDownload: Could not convert url="+url+" into a file");
					webheader(out);
					print(out, "<li>Error:hash not found\n");
					webfooter(out);
					return is_log;
				} else {
					final String thumbnail = findThumbnailForFile(file);
					if (thumbnail == null) {
						Log.i(MainActivity.LOG_TAG, "fileDownload: file "+file+" does not have a thumbnail");
						webheader(out);
						print(out, "<li>Error:not thumbnail for file "+file+"\n");
						webfooter(out);
						return is_log;
					} else {
						url = thumbnail;
					}
				}
			} else if (Util.hasContent(protocol)) {
				webheader(out);
				print(out, "<li>Error:Unknown protocol: "+protocol+"\n");
				webfooter(out);
				return is_log;
			} else {
				// Should already be abs, but just in case
				if (!service.isAbs(url)) {
					url = service.makeAbs(url);
				}
			}
			Log.i(MainActivity.LOG_TAG, "fileDownload: middle url="+url);
			byte[] fileBytes;
			try {
				// Only files in the music folders, or the library's cover art, are sent
				if (!JsonCommand.isInsideMusicDirs(service, new File(url)) && !AudioLibrary.isCoverArt(url))
					throw new IOException("not shared: " + url);
				fileBytes = FileOps.readBinaryFile(url);
			} catch (IOException e) {
				Log.i(MainActivity.LOG_TAG, "fileDownload: Could not read file "+url);
				webheader(out);
				print(out, "<li>Error:file not found\n");
				webfooter(out);
				return is_log;
			}
			Log.i(MainActivity.LOG_TAG, "read file ok bytes="+fileBytes.length);
			// The whole file is held in memory and then appended as one base64 string.
			out.append(Base64.encodeBytes(fileBytes));
			Log.i(MainActivity.LOG_TAG, "fileDownload: Sent file "+url+" OK");
		}
		return is_log;
	}
	
	// ---------------------------------------------------------------------------
	@SuppressWarnings("unused")
	private void dumpArrayList(final SafeArrayList a) {
		for (int i = 0; i < a.size(); i++) {
			Log.i(MainActivity.LOG_TAG, "a["+i+"]="+a.get(i));
		}
	}

	// ---------------------------------------------------------------------------
	private void addLog(final String cmd, final String param) {
		service.addLog(cmd, param);
	}

	// ---------------------------------------------------------------------------
	private void addToPlaylist(final String strRelativeNode, final String strPlaylistId, StringBuilder out) {
		// A blank id means the current playlist, and a negative id, whether given or current,
		// falls back to the default one. For example, id "" with current -1 uses the default
		// playlist. The absolute path is checked on disk and then turned back into a relative path
		// for the manager.
		int iPlaylistId;
		if (Util.isSpace(strPlaylistId)) {
			iPlaylistId = playlistMgr.getCurrentPlaylistId();
		} else {
			iPlaylistId = Util.stringToInt(strPlaylistId);
		}
		if (iPlaylistId < 0) {
			iPlaylistId = playlistMgr.getDefaultPlaylistId();
		}
		final String abs = service.makeAbs(strRelativeNode);
		final File node = new File(abs);
		if (!node.exists()) {
			out.append("<li>Error:"+abs+" does not exist");
		} else {
			if (!playlistMgr.addFileOrFolderToPlaylist(service, iPlaylistId, service.unAbs(abs))) {
				out.append("<li>Error:Could not add file/filder "+abs);
			} else {
				out.append("<li>OK");
			}
		}
	}

	// ---------------------------------------------------------------------------
	private void clearPlaylist(final String strPlaylist, StringBuilder out) {
		// The id is passed on without checks, and the reply is always OK.
		final int iPlaylist = Util.stringToInt(strPlaylist);
		playlistMgr.clearPlaylist(iPlaylist);
		out.append("<li>OK");
	}

	// ---------------------------------------------------------------------------
	private void setCurrentPlaylist(final String strPlaylist, StringBuilder out) {
		final int iPlaylistId = Util.stringToInt(strPlaylist);
		// Also points the player's next-song override at the new playlist, with an empty file and
		// song index -1.
		playlistMgr.setCurrentPlaylist(iPlaylistId, true);
		player.setPlayNextOverride("", iPlaylistId, -1);
		out.append("<li>OK");
	}

	// ---------------------------------------------------------------------------
	private void getCurrentPlaylist(StringBuilder out) {
		// Writes the id as the manager returns it, which can be negative.
		print(out, "<li>"+playlistMgr.getCurrentPlaylistId());
	}

	// ---------------------------------------------------------------------------
	private void getPlaylistContents(StringBuilder out, final String strId) {
		// Each entry ends with STR_XBMC_EOL. An empty list gets one placeholder line, which
		// differs for the history playlist.
		final int id = Util.stringToInt(strId);
		final PlaylistMgr.Playlist playlist = playlistMgr.getPlaylistCopy(id);
		if (playlist.size() == 0) {
			print(out, "<li>" + (PlaylistMgr.isHistoryId(id) ? "(No music played yet)":"(Playlist is empty)"));
		} else {
			for (int i = 0; i < playlist.size(); i++) {
				print(out, "<li>" + playlist.getRelativePath(i) + STR_XBMC_EOL);
			}
		}
	}

	// ---------------------------------------------------------------------------
	private void setPlaylistSong(StringBuilder out, final String strSong) {
		// Picks a song of the current playlist by index and hands it to the player as an override
		// instead of calling playFile. An error text from the manager is sent back as it is.
		final int iPlaylistId = playlistMgr.getCurrentPlaylistId();
		final int iSong = Util.stringToInt(strSong);
		if (iPlaylistId < 0) {
			print(out, "<li>Error:No current playlist");
		} else {
			final PlaylistMgr.Result info = playlistMgr.getPlaylistSong(iPlaylistId, iSong);
			if (Util.hasContent(info.error)) {
				print(out, "<li>" + info.error);
			} else {
				final String abs_filename = service.makeAbs(info.relativePath);
				player.setPlayNextOverride(abs_filename, iPlaylistId, iSong);
				print(out, "<li>OK");
			}
		}
	}

	// ---------------------------------------------------------------------------
	private void getPlaylistSong(StringBuilder out) {
		final int position = playlistMgr.getPlaylistCurrentPlaylistPosition();
		print(out, "<li>" + position);
	}

	// ---------------------------------------------------------------------------
	private void currentlyPlaying(StringBuilder out, final boolean is_extended) {
		// is_extended drops the newlines, so all fields run together, separated only by "<li>".
		// Type and thumbnail are computed again only when changed_str is "True", and the results
		// are written into attrib. The thumbnail is reported as a relative path or "null".
		final String abs_filename = player.getCurrentFile();
		if (Util.isEmpty(abs_filename)) {
			webheader(out);
			print(out, "<li>Filename:[Nothing Playing]");
			webfooter(out);
		} else {
			final String eol = is_extended ? "" : "\n";
			final String rel_filename = service.unAbs(abs_filename);
			final String ext = FileOps.getExtension(abs_filename);
			// Refresh type and thumbnail only when the attributes changed
			final XbmcPlayer.FixedAttributes attrib = player.getFixedAttributes();
			if (Util.ceq(attrib.changed_str, "True")) {
				attrib.type = extensionToType(ext);
				// thumb
				final String thumb_attempt_abs = findThumbnailForFile(abs_filename);
				if (Util.isEmpty(thumb_attempt_abs)) {
					// TODO: Default thumbnail
					attrib.thumbnail = "null";
				} else {
					attrib.thumbnail = service.unAbs(thumb_attempt_abs);
				}
			}
			// Fields are written in this fixed order; URL repeats the relative filename.
			print(out, "<li>Filename:"+rel_filename+eol);
			print(out, "<li>PlayStatus:"+player.getPlayStatus()+eol);
			print(out, "<li>SongNo:"+attrib.song_no+eol);
			print(out, "<li>Type:"+attrib.type+eol);
			print(out, "<li>Title:"+attrib.title+eol);
			print(out, "<li>Track:"+attrib.track+eol);
			print(out, "<li>Artist:"+attrib.artist+eol);
			print(out, "<li>Album:"+attrib.album+eol);
			print(out, "<li>Genre:"+attrib.genre+eol);
			print(out, "<li>Year:"+attrib.year+eol);
			print(out, "<li>URL:"+rel_filename+eol);
			print(out, "<li>Lyrics:"+attrib.lyrics+eol);
			print(out, "<li>Bitrate:"+attrib.bitrate+eol);
			print(out, "<li>Samplerate:"+attrib.samplerate+eol);
			print(out, "<li>Thumb:"+attrib.thumbnail+eol);
			print(out, "<li>Time:"+player.getCurrentTimeStr()+eol);
			print(out, "<li>Duration:"+attrib.duration+eol);
			print(out, "<li>Percentage:"+player.getPercentageStr()+eol);
			print(out, "<li>File size:"+attrib.filesize+eol);
			print(out, "<li>Changed:"+attrib.changed_str+eol);
		}
	}

	// -------------------------------------------------------------------------
	private void setResponseFormat(final SafeArrayList params, StringBuilder out) {
		// Parameters are read as name/value pairs: "WebHeader;true;WebFooter;true" turns both
		// flags on. With an odd count, the last name gets "" through SafeArrayList. Every pair is
		// stored, but only these two names change a flag.
		for (int i = 0; i < params.size(); i += 2) {
			final String name = params.get(i);
			final String val = params.get(i+1);
			player.response_format.put(name, val);
			if (Util.ceq(name, "WebHeader")) {
				player.is_web_header = Util.ceq(val, "true");
			}
			if (Util.ceq(name, "WebFooter")) {
				player.is_web_footer = Util.ceq(val, "true");
			}
		}
		// Uses the flags just set, so this reply is already wrapped the new way.
		webheader(out);
		print(out, "<li>OK\n");
		webfooter(out);
	}

	// -------------------------------------------------------------------------
	public void action(final String strAction, StringBuilder out) {
		// A code with no case below, or a value that does not parse, changes nothing, and the
		// reply is still OK.
		final int action = Util.stringToInt(strAction);
		switch(action) {
		case ACTION_PAUSE:
			player.pause();
			break;
		case ACTION_PLAY:
			player.play();
			break;
		case ACTION_STOP:
			player.stop();
			break;
		case ACTION_TO_END:
			player.toEnd();
			break;
		case ACTION_REWIND:
			player.rewind();
			break;
		}
		webheader(out);
		print(out, "<li>OK\n");
		webfooter(out);
	}

	// -------------------------------------------------------------------------
	private void getShares(final String type, StringBuilder out) {
		// Remembers the type in player.current_type, which getDirectory later uses as its filter.
		// Lines read "label;path". With one music folder, a fixed label is used. With several,
		// each path is also its label. With none, a placeholder points to /Music/.
		player.current_type = type;
		webheader(out);
		if (Util.ceq(type, "Music")) {
			final ArrayList<String> dirs = service.getMusicDirs();
			switch (dirs.size()) {
			case 0:
				print(out, "<li>Sorry, could not find any Music;/Music/\n");
				break;
			case 1:
				print(out, "<li>Music on this Android;"+dirs.get(0)+"/\n");
				break;
			default:
				for (final String s : dirs) {
					print(out, "<li>"+s+";"+s+"/\n");
				}
				break;
			}
		} else if (Util.ceq(type, "Video")) {
			// TODO: Move /DCIM/Camera/ into constant
			print(out, "<li>Videos on this Android;/DCIM/Camera/\n");
		} else if (Util.ceq(type, "Pictures")) {
			// TODO: Move /DCIM/Camera/ into constant
			print(out, "<li>Images on this Android;/DCIM/Camera/\n");
		} else {
			print(out, "<li>Error:Unknown share: "+type+"\n");
		}
		webfooter(out);
	}
	
	// -------------------------------------------------------------------------
	private void execBuiltIn(final String which, final String type, StringBuilder out) {
		// Only ActivateWindow is known; its second parameter becomes the share type, and getShares
		// writes its own header and footer.
		if (Util.cne(which, "ActivateWindow")) {
			webheader(out);
			print(out, "<li>Error:Do not know builtIn "+which+"\n");
			webfooter(out);
		} else {
			getShares(type, out);
		}
	}
	
	// -------------------------------------------------------------------------
	public void doXbmcCommand(final WebWorker.Request request, final String cmdLineIn, StringBuilder out) {
		// For example, "getMediaLocation(Music;/Music/)" gives cmd "getMediaLocation" and aParam
		// [Music, /Music/]. log_param defaults to the first parameter.
		String cmd = extractCommand(cmdLineIn);

		final String parameters = extractParameters(cmdLineIn);
		final SafeArrayList aParam = splitParameters(parameters);

		boolean is_log = true;
		String log_param = aParam.get(0);

		if (Util.isSpace(cmd)) {
			webheader(out);
			out.append("<li>Error:no command");
			webfooter(out);
		} else {
			if (Util.ceq(cmd, "action")) {
				action(aParam.get(0), out);
			} else
			if (Util.ceq(cmd, "AddToPlaylist")) {
				webheader(out);
				addToPlaylist(aParam.get(0), aParam.get(1), out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "AddToPlaylistFromDB")) {
				webheader(out);
				// Query receives the raw parameter string, not the split list, so its own syntax
				// may contain semicolons.
				Query.addToPlaylistFromDB(this, parameters, out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "clearPlaylist")) {
				webheader(out);
				clearPlaylist(aParam.get(0), out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "execBuiltIn")) {
				execBuiltIn(aParam.get(0), aParam.get(1), out);
			} else
			if (Util.ceq(cmd, "fileDownload")) {
				final String url = aParam.get(0);
				is_log = fileDownload(url, out);
			} else
			if (Util.ceq(cmd, "getCurrentPlaylist")) {
				webheader(out);
				getCurrentPlaylist(out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "getCurrentlyPlaying")) {
				// Don't bother logging
				is_log = false;
				// The fourth parameter picks the one-line extended form; if it is missing, ""
				// gives false.
				final String strExtended = aParam.get(3);
				final boolean is_extended = Util.ceq(strExtended, "true");
				webheader(out);
				currentlyPlaying(out, is_extended);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "getDirectory")) {
				final String dir = aParam.get(0);
				webheader(out);
				// The type from the last getShares is used unless dir starts with /Music, which
				// always forces Music. With no stored type, /DCIM gives Visual and anything else
				// gives All, which is not filtered. For example, stored "Pictures" with dir
				// "/Music/x" gives Music.
				String type = player.current_type;
				if (Util.isEmpty(type)) {
					if (dir.startsWith("/Music")) {
						type = "Music";
					} else if (dir.startsWith("/DCIM")) {
						type = "Visual";
					} else {
						type = "All";
					}
				}
				if (dir.startsWith("/Music")) {
					type = "Music";
				}
				listMedia(out, type, dir, LIST_SIMPLE);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "getMediaLocation")) {
				final String type = aParam.get(0);
				final String dir = aParam.get(1);
				// Logs the folder rather than the type for this command.
				log_param = dir;
				webheader(out);
				listMedia(out, type, dir, LIST_EXTRA);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "getPlaylistContents")) {
				webheader(out);
				getPlaylistContents(out, aParam.get(0));
				webfooter(out);
			} else
			if (Util.ceq(cmd, "getPlaylistSong")) {
				webheader(out);
				getPlaylistSong(out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "getShares")) {
				getShares(aParam.get(0), out);
			} else
			if (Util.ceq(cmd, "getSystemInfo")) {
				// Don't bother logging
				is_log = false;
				// Only system info number 120 is answered, with a fixed version line.
				if (Util.ceq(log_param, "120")) {
					log_param = "version";
					webheader(out);
					print(out, "<li>9.11 r26017 (like)\n");
					webfooter(out);
				} else {
					webheader(out);
					print(out, "<li>Error:Do not know that systeminfo number\n");
					webfooter(out);
				}
			} else
			if (Util.ceq(cmd, "getVolume")) {
				// Don't bother logging
				is_log = false;
				// getVolume, pause, seekPercentage and stop reply with bare text and no header or
				// footer.
				print(out, Util.intToString(player.getVolume()) + "\n");
			} else
			if (Util.ceq(cmd, "pause")) {
				player.pause();
				print(out, "OK");
			} else
			if (Util.ceq(cmd, "playFile")) {
				final String filename = aParam.get(0);
				final String type = aParam.get(1);
				webheader(out);
				playFile(out, filename, type);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "playNext")) {
				webheader(out);
				playNext(out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "queryMusicDatabase")) {
				webheader(out);
				Query.queryMusicDatabase(parameters, out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "seekPercentage")) {
				final String strPercent = aParam.get(0);
				final int percent = Util.stringToInt(strPercent);
				// The first parameter is parsed as an integer percentage and passed to the player
				// as it is.
				player.seekPercent(percent);
				print(out, "OK\n");
			} else
			if (Util.ceq(cmd, "setCurrentPlaylist")) {
				webheader(out);
				setCurrentPlaylist(aParam.get(0), out);
				webfooter(out);
			} else
			if (Util.ceq(cmd, "setPlaylistSong")) {
				webheader(out);
				setPlaylistSong(out, aParam.get(0));
				webfooter(out);
			} else
			if (Util.ceq(cmd, "setResponseFormat")) {
				setResponseFormat(aParam, out);
			} else
			if (Util.ceq(cmd, "stop")) {
				player.stop();
				print(out, "OK\n");
			} else {
				Log.i(MainActivity.LOG_TAG, "doXbmcCommand: unknown cmd >"+cmd+"<");
				webheader(out);
				print(out, "<li>Error:Unknown command "+cmd+"\n");
				webfooter(out);
			}

			// Runs after dispatch, so a handler can clear is_log or change log_param first.
			if (is_log) {
				addLog(cmd, log_param);
			}
		}
	}

	// -------------------------------------------------------------------------
	public boolean isMine(final WebWorker.Request request) {
		// Accepts only GET requests whose uri starts with the command prefix.
		return request.isGet() && request.uri.startsWith(XBMC_PREFIX);
	}

	// ---------------------------------------------------------------------------
	public void processSingleRequest(final WebWorker.Request request, WebWorker.Response response, StringBuilder out) {
		// Resets the response and empties the buffer so it holds only this reply. The content type
		// is text/html even for base64 downloads, and the 405 and 406 errors leave the body empty.
		response.init();
		response.contentType = "text/html";
		out.setLength(0);

		if (Util.cne(request.method, "GET")) {
			response.status = 405;
			response.statusMsg = "unsupported method type: " + request.method;
		} else if (!request.uri.startsWith(XBMC_PREFIX)) {
			response.status = 406;
			response.statusMsg = "unsupported uri: " + request.uri;
		} else {
			// The command line follows the first '=' of the uri: command(parameter1;parameter2;...)
			final String cmdLine = extractXbmcCommandLine(request.uri);
			Log.i(MainActivity.LOG_TAG, "cmdLine: "+cmdLine);
			doXbmcCommand(request, cmdLine, out);
		}
	}
}
