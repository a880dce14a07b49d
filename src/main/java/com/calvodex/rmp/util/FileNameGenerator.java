package com.calvodex.rmp.util;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names for temporary files of one folder: each name is new for the folder, made of the time and a
 * running number, so threads sharing the generator never get the same name.
 */
public class FileNameGenerator {

	private final File directory;
	private final AtomicLong counter = new AtomicLong();

	public FileNameGenerator(String directory) {
		this.directory = new File(directory);
	}

	/** A file name (without folder) that no file of the folder has yet. */
	public String generateFileName() {
		String fileName;
		do {
			// The counter keeps names made in the same millisecond apart, and the loop skips names
			// already on disk. The name is only checked, no file is created.
			fileName = System.currentTimeMillis() + "_" + counter.incrementAndGet() + ".tmp";
		} while (new File(directory, fileName).exists());
		return fileName;
	}
}
