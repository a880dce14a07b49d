// Stand-in for the maker's framework utilities: file copy, delete, permission and property-file
// helpers, handing on to java.nio and Apache Commons IO.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    private FileUtils() {
    }

    /** Copies a file, or a directory with everything in it, replacing what is at the target. */
    public static void copyFile(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(src, dest);
        } else {
            org.apache.commons.io.FileUtils.copyFile(src, dest);
        }
    }

    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    public static void writeToFile(File file, Properties props, String comment) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        }
    }

    /** Deletes a file or a whole directory; true when nothing is left at the path. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = org.apache.commons.io.FileUtils.deleteQuietly(file);
        if (!deleted) {
            LOGGER.log(Level.WARNING, "Could not delete {0}", file);
        }
        return deleted;
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    /** Deletes each named file or directory; true when all are gone. */
    public static boolean deleteFiles(String[] paths) {
        boolean all = true;
        if (paths != null) {
            for (String path : paths) {
                all &= deleteFile(path);
            }
        }
        return all;
    }

    public static boolean deleteDir(String path) {
        return deleteFile(path);
    }

    /** Makes the file readable and executable by everyone and writable by its owner (755). */
    public static void changePermissionForFile(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("No such file: " + path);
        }
        if (OSCheckUtil.isWindows()) {
            return;
        }
        Set<PosixFilePermission> perms = java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x");
        Files.setPosixFilePermissions(file.toPath(), perms);
    }
}
