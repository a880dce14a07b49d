/*
 * Removes expired files from the cache directory that APFCacheStorageImpl writes to. A file's age
 * comes from its creation time or, when none is reported, its last-modified time.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.storage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class APFCacheStorageUtil {
	private static final Logger LOGGER = Logger.getLogger(APFCacheStorageUtil.class.getName());
	/**
	 * Walks the cache directory recursively and returns how many files it deleted. With days 0 the
	 * cutoff is the current moment, so nearly every file qualifies, while a negative value is
	 * rejected before anything is touched.
	 */
	public static int deleteFilesOlderThanDays(int days) {
        if (days < 0) throw new IllegalArgumentException("days must be >= 0");
        String baseDir = APFCacheStorageImpl.getBaseDirectoryPath();

        File base = new File(baseDir);
        if (!base.exists() || !base.isDirectory()) {
        	LOGGER.log(Level.FINE, "Base directory does not exist or is not a directory: {0}", baseDir);
            return 0;
        }

        // Example: days 7 gives a cutoff of now minus 604800000 ms, so a file created eight days
        // ago is older than the cutoff and is deleted.
        long cutoffMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        // A one-element array holds the count, because the lambda cannot assign a local int.
        int[] deletedCount = new int[]{0};

        // A failure in the walk itself ends the sweep, and the count of files deleted so far is
        // still returned.
        try (Stream<Path> paths = Files.walk(Paths.get(baseDir))) {
            paths.filter(p -> Files.isRegularFile(p))
                 .forEach(p -> {
                     // A file that cannot be read or deleted is logged and skipped, and the sweep
                     // continues with the next one.
                     try {
                         BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                         long created = attrs.creationTime() != null ? attrs.creationTime().toMillis() : 0L;
                         long lastModified = Files.getLastModifiedTime(p).toMillis();
                         // A creation time that is missing or 0 falls back to the last-modified
                         // time.
                         long fileTime = (created > 0) ? created : lastModified;
                         
                         if (fileTime < cutoffMillis) {
                             Files.deleteIfExists(p);
                             deletedCount[0]++;
                         }
                     } catch (Exception e) {
                    	 LOGGER.log(Level.WARNING, "Failed to evaluate/delete path: " + p, e);
                     }
                 });
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while walking cache directory for deletion: " + baseDir, e);
        }
        return deletedCount[0];
    }
}
