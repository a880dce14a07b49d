package com.calvodex.rmp.ad.gpo.policies;

import java.io.File;

public class PolicySettingUtil {

	/**
	 * The files directly in the folder whose name ends with the given extension; a folder that does
	 * not exist throws, which callers report as the files being missing.
	 */
	public static File[] finder(String dirName, final String extension) {
		// Case is ignored on both sides and the extension is given without its dot, so "pol"
		// matches "Registry.POL". listFiles also answers null on an I/O error.
		File[] files = new File(dirName).listFiles((dir, name) -> name.toLowerCase().endsWith("." + extension.toLowerCase()));
		if (files == null) {
			throw new IllegalArgumentException("No such folder: " + dirName);
		}
		return files;
	}
}
