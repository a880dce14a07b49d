package com.calvodex.rmp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;

import com.calvodex.rmp.common.LogWriter;

/**
 * File deletion helpers that log instead of throwing.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes the file, or the directory with everything in it. Returns true when nothing is left
     * at the path (also when nothing was there), false when the path is null or something could
     * not be deleted.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            return deleteDirectory(path);
        }
        try {
            Files.deleteIfExists(file.toPath());
            return true;
        } catch (IOException e) {
            LogWriter.general.log(Level.WARNING, "Unable to delete file " + path, e);
            return false;
        }
    }

    /**
     * Deletes the directory and its content. Symbolic links inside are removed, not followed.
     * Returns true when the directory is gone (also when it did not exist).
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return false;
        }
        Path root = new File(path).toPath();
        if (!Files.exists(root)) {
            return true;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (exc != null) {
                        throw exc;
                    }
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            LogWriter.general.log(Level.WARNING, "Unable to delete directory " + path, e);
            return false;
        }
    }
}
