package com.belrotix.XbmcServerFree;

import com.resursivepizza.shared.FileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Numbered playlists of relative paths, the history of played files and the current playlist.
 * The web workers and the player's completion call it at once, so every public method is
 * synchronized.
 */
public class PlaylistMgr {
	public static final int DEFAULT_ID = 0;
	public static final int HISTORY_ID = 99;

	public static class Playlist {
		private final ArrayList<String> items = new ArrayList<String>();
		/** Position of the entry playing from this playlist, -1 before any has played. */
		private int position = -1;

		public int size() { return items.size(); }
		public String getRelativePath(int i) { return items.get(i); }
	}

	public static class Result {
		public String error = "";
		public String relativePath = "";
		public int iPosition = -1;
	}

	private final TreeMap<Integer, Playlist> playlists = new TreeMap<Integer, Playlist>();
	private int currentId = -1;

	public static boolean isHistoryId(int id) { return id == HISTORY_ID; }

	public int getDefaultPlaylistId() { return DEFAULT_ID; }

	public synchronized int getCurrentPlaylistId() { return currentId; }

	private Playlist get(int id) {
		Playlist playlist = playlists.get(id);
		if (playlist == null) {
			playlist = new Playlist();
			playlists.put(id, playlist);
		}
		return playlist;
	}

	public synchronized void setCurrentPlaylist(int id, boolean create) {
		if (create) get(id);
		currentId = id;
	}

	public synchronized ArrayList<Integer> getPlaylists() {
		return new ArrayList<Integer>(playlists.keySet());
	}

	public synchronized ArrayList<String> getItems(int id) {
		Playlist playlist = playlists.get(id);
		return playlist == null ? new ArrayList<String>() : new ArrayList<String>(playlist.items);
	}

	public synchronized Playlist getPlaylistCopy(int id) {
		Playlist copy = new Playlist();
		copy.items.addAll(getItems(id));
		return copy;
	}

	public synchronized void clearPlaylist(int id) {
		Playlist playlist = get(id);
		playlist.items.clear();
		playlist.position = -1;
	}

	public synchronized void addHistoryRelativePath(String relativePath) {
		get(HISTORY_ID).items.add(relativePath);
	}

	/** A file is appended; a folder appends the audio files below it. False when nothing was added. */
	public synchronized boolean addFileOrFolderToPlaylist(XbmcServiceFree service, int id, String relativePath) {
		File node = new File(service.makeAbs(relativePath));
		ArrayList<String> found = new ArrayList<String>();
		if (node.isDirectory()) {
			addAudioFiles(service, node, found);
		} else if (node.exists()) {
			found.add(relativePath);
		}
		get(id).items.addAll(found);
		return found.size() > 0;
	}

	private void addAudioFiles(XbmcServiceFree service, File dir, ArrayList<String> found) {
		for (File node : FileOps.getSortedDir(dir)) {
			if (node.isDirectory()) {
				addAudioFiles(service, node, found);
			} else if (XbmcCommand.extensionToType(FileOps.getExtension(node.getName())).equals("Audio")) {
				found.add(service.unAbs(node.getPath()));
			}
		}
	}

	public synchronized void addAlbumToPlaylist(int id, int albumId) {
		get(id).items.addAll(AudioLibrary.getAlbumFiles(albumId));
	}

	/** Appends to the current playlist, or to the default one when none is current. */
	public synchronized void addListToCurrentPlaylist(ArrayList<String> relativePaths) {
		get(currentId < 0 ? DEFAULT_ID : currentId).items.addAll(relativePaths);
	}

	public synchronized Result getPlaylistSong(int id, int n) {
		Result result = new Result();
		ArrayList<String> items = getItems(id);
		if (n < 0 || n >= items.size()) {
			result.error = "Error:No entry " + n + " in playlist " + id;
		} else {
			result.iPosition = n;
			result.relativePath = items.get(n);
		}
		return result;
	}

	/** The entry after position (-1 gives the first); it becomes the one playing, and the playlist current. */
	public synchronized Result getNextAndAdvance(int id, int position) {
		Result result = getPlaylistSong(id, position + 1);
		if (getItems(id).isEmpty()) {
			result.error = "Error:Playlist " + id + " is empty";
		} else if (result.iPosition < 0) {
			result.error = "Error:End of playlist " + id;
		} else {
			get(id).position = result.iPosition;
			currentId = id;
		}
		return result;
	}

	public synchronized int getPlaylistPosition(int id) {
		Playlist playlist = playlists.get(id);
		return playlist == null ? -1 : playlist.position;
	}

	public synchronized int getPlaylistCurrentPlaylistPosition() {
		return getPlaylistPosition(currentId);
	}
}
