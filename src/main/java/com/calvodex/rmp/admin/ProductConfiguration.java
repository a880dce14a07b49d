package com.calvodex.rmp.admin;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

/**
 * Setup steps of the product's own runtime.
 */
public class ProductConfiguration {

	/**
	 * Loads the Microsoft C runtime libraries (msvcr*.dll) shipped in the product's bin folder, which
	 * the native database and helper libraries need before they are started outside the server.
	 */
	public static void loadMsvcrDll() {
		// Case is ignored in the match. A missing bin folder makes listFiles answer null, and
		// nothing is loaded.
		File[] libraries = new File(RmpPaths.RMP_ROOT_DIR, "bin").listFiles((dir, name) -> name.toLowerCase().matches("msvcr.*\\.dll"));
		if (libraries == null) {
			return;
		}
		for (File library : libraries) {
			try {
				System.load(library.getAbsolutePath());
			} catch (Throwable e) {
				LogWriter.general.severe("Unable to load " + library.getName() + " : " + e.getMessage());
			}
		}
	}
}
