/*
 * Stores string values and line-based lists as UTF-8 text files, one file per key named <key>.txt
 * under <server.home>/apf/apf-cache. Every operation first resolves the key through getPathForKey,
 * and a null, empty or disallowed key yields null, an empty list, zero or false without touching
 * any file. put replaces a file's content while putList appends lines to it, and getList and
 * getListLength read it back one line per entry. A key written by both put and putList therefore
 * mixes the two. I/O errors in the read and write methods are logged and turned into those same
 * empty results rather than thrown.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.storage;

import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFCacheStorageInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class APFCacheStorageImpl implements APFCacheStorageInterface {
	private static final Logger LOGGER = Logger.getLogger(APFCacheStorageImpl.class.getName());

	/**
	 * CREATE with TRUNCATE_EXISTING replaces any earlier value rather than appending to it. The
	 * result comes from reading the file back through get, so it is null when the key is rejected,
	 * when the write fails (a null value fails here too) or when the read-back fails.
	 */
	@Override
	public String put(String key, String value) {
        try {
        	Path path = getPathForKey(key);
            if(path == null) return null;
            
            // Write data as bytes
            Files.write(path, value.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            
            return get(key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in write to file cache :: " + e.getMessage(), e);
        }
        return null;
    }

	/**
	 * Returns null for a rejected key or a missing file. A file deleted between the isRegularFile
	 * check and the read lands in the NoSuchFileException branch, which logs only at FINE.
	 */
	@Override
	public String get(String key) {
        try {
        	Path path = getPathForKey(key);
            if(path == null || !Files.isRegularFile(path)) return null;

            byte[] bytes = Files.readAllBytes(path);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            LOGGER.log(Level.FINE, "No file found for the action");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting from file cache :: " + e.getMessage(), e);
        }
        return null;
    }

	/**
	 * APPEND adds to whatever the file already holds, so a call with [a, b] followed by a call
	 * with [c] leaves three lines: a, b, c. Each element is stored as its toString on its own
	 * line, so an element whose text contains a line break is read back as several entries.
	 */
	@Override
    public void putList(String key, List<Object> value) {
        try {
        	Path path = getPathForKey(key);
            if (path == null) return;

            try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                                                                StandardOpenOption.CREATE,
                                                                StandardOpenOption.APPEND)) {
                for (Object obj : value) {
                    writer.write(obj.toString());
                    writer.newLine();
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in writing list to file cache :: " + e.getMessage(), e);
        }
    }

    /**
     * Every line comes back as a String, whatever type was written, and a missing file gives an
     * empty list rather than null.
     */
    @Override
    public List<Object> getList(String key) {
        try {
        	Path path = getPathForKey(key);
            if(path == null || !Files.isRegularFile(path)) {
                return new ArrayList<>();
            }

            try (Stream<String> lines = Files.lines(path)) {
                return lines.map(line -> (Object) line)
                            .collect(Collectors.toList());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in reading list from file cache :: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns the zero-based lines from start to end inclusive. For example, start 2 and end 4
     * skips two lines and keeps three, or fewer if the file is shorter. Both bounds are narrowed
     * to int first, and a negative start makes skip throw, which is logged and gives an empty
     * list.
     */
    public List<Object> getList(String key, long startRange, long endRange) {
        try {
            Path path = getPathForKey(key);
            if (path == null || !Files.isRegularFile(path)) {
                return new ArrayList<>();
            }

            int start = (int) startRange;
            int end = (int) endRange;
            if (end < start) {
                return new ArrayList<>();
            }

            try (Stream<String> lines = Files.lines(path)) {
                // The limit is computed in long, so start 0 and end Integer.MAX_VALUE give
                // 2147483648 instead of overflowing to a negative int count.
                return lines.skip(start)
                            .limit((long) end - start + 1L)
                            .map(line -> (Object) line)
                            .collect(Collectors.toList());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting list range from file cache :: " + e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Counts lines, which matches the number of entries putList has appended in total. A missing
     * file gives 0.
     */
    @Override
    public long getListLength(String key) {
        try {
            Path path = getPathForKey(key);
            if (path == null || !Files.isRegularFile(path)) {
                return 0L;
            }
            try (Stream<String> lines = Files.lines(path)) {
                return lines.count();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting list length from file cache :: " + e.getMessage(), e);
        }
        return 0L;
    }
	
	/**
	 * A missing file is not an error, because deleteIfExists returns quietly. Other delete
	 * failures are logged at WARNING, not thrown.
	 */
	@Override
	public void remove(String key) {
	    try {
	        Path path = getPathForKey(key);
	        if (path != null) {
	            Files.deleteIfExists(path);
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.WARNING, "Error deleting cache file :: " + e.getMessage(), e);
	    }
	}
	
	/**
	 * Each key is removed on its own, so a rejected or missing key does not stop the rest.
	 */
	@Override
	public void removeKeys(String[] keys) {
		for(String key : keys) {
			remove(key);
		}
	}
	
	/**
	 * True only for an existing regular file, so a directory named like a key counts as absent.
	 */
	@Override
    public boolean containsKey(String key) {
        Path path = getPathForKey(key);
        return path != null && Files.isRegularFile(path);
    }

    /**
     * Allows only letters, digits, dot, underscore and hyphen, so a key cannot contain a path
     * separator.
     */
    private static final Pattern SAFE_KEY_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");
    private static final String FILE_EXT = ".txt";
    
    /**
     * Maps a key to <base>/<key>.txt, and a null result means every caller treats the key as
     * absent. The startsWith check compares the normalized candidate with the base directory and
     * rejects any path that falls outside it.
     */
    private Path getPathForKey(String key) {
    	if(key == null || key.isEmpty()) return null;
    	if (!SAFE_KEY_PATTERN.matcher(key).matches()) return null;
        Path baseDir = Paths.get(getBaseDirectoryPath());
        Path candidate = baseDir.resolve(key + FILE_EXT).normalize();
        // ensure path doesn't escape base dir
        if (!candidate.startsWith(baseDir)) return null;
        return candidate;
    }

	/**
	 * Shared with APFCacheStorageUtil, which deletes from the same directory. mkdirs creates any
	 * missing parents, and the check runs on every call, so a directory removed at runtime is
	 * recreated on the next access.
	 */
	protected static String getBaseDirectoryPath() {
        String dirPath = System.getProperty("server.home") + File.separator + "apf" + File.separator + "apf-cache";
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return dirPath;
    }
}
