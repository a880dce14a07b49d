package com.calvodex.rmp.util.winutil;

import java.io.File;

/**
 * Folders on the local disks and network shares.
 */
public class DirectoryUtil {

	/** Creates the folder with its missing parents; true when it exists afterwards. */
	public static boolean createDirectoryIfNotExists(String path) {
		File directory = new File(path);
		// The result is false when the path is an existing file or when the folders cannot be
		// made.
		return directory.isDirectory() || directory.mkdirs();
	}
}
