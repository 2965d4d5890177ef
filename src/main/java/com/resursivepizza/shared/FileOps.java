/*
 * Path helpers for '/'-separated strings, plus small file queries and a whole-file read.
 */
package com.resursivepizza.shared;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileOps {
	/** The folder's entries sorted by name; empty, never null, when it cannot be listed. */
	public static File[] getSortedDir(File dir) {
		File[] nodes = dir.listFiles();
		if (nodes == null) return new File[0];
		// File.compareTo orders by full pathname, so entries in one folder sort by name,
		// case-sensitively on Unix.
		Arrays.sort(nodes);
		return nodes;
	}

	public static String getExtension(String path) {
		// The basename is taken first so that a dot in a folder name is not counted: "a.b/c" gives
		// "", and "x/y.tar.gz" gives "gz".
		String name = basename(path);
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}

	public static String removeExtension(String path) {
		int i = path.lastIndexOf('.');
		// A dot at or before the last slash belongs to a folder, so "d.x/f" is returned unchanged
		// and "d/f.mp3" becomes "d/f". A name that is only ".x", with no slash, becomes "".
		return i <= path.lastIndexOf('/') ? path : path.substring(0, i);
	}

	public static String changeExtension(String path, String ext) {
		return removeExtension(path) + "." + ext;
	}

	public static String dirname(String path) {
		int i = path.lastIndexOf('/');
		// Without a slash the result is "", and "/a" also gives "".
		return i < 0 ? "" : path.substring(0, i);
	}

	public static String basename(String path) {
		// Without a slash the whole string is returned; with a trailing slash the result is "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String nakedBasename(String path) {
		return removeExtension(basename(path));
	}

	public static boolean isExists(String path) {
		return new File(path).exists();
	}

	public static boolean isReadable(String path) {
		return new File(path).canRead();
	}

	public static long getSize(String path, long defaultSize) {
		File f = new File(path);
		// Folders and missing paths both give defaultSize.
		return f.isFile() ? f.length() : defaultSize;
	}

	public static byte[] readBinaryFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads 8 KB at a time until read returns -1 at end of file.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
