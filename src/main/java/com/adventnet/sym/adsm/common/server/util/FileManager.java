package com.adventnet.sym.adsm.common.server.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * File helpers of the server: copying, deleting files and folders, hashes to check that a file
 * was not changed, and password protected zip archives of a folder (archived data, backups).
 */
public class FileManager {

    private static final Logger LOGGER = Logger.getLogger(FileManager.class.getName());

    /** Copies a file, making the target's folder; a failure is logged, as callers do not handle one. */
    public static void copyFile(File source, File target) {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, the copy fails
            // and that failure is logged below.
            parent.mkdirs();
        }
        try {
            // An existing target is overwritten.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot copy " + source + " to " + target, e);
        }
    }

    public static void createDirectoryIfNotPresent(String directory) {
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) {
            LOGGER.log(Level.WARNING, "Cannot create the folder " + directory);
        }
    }

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    public static boolean deleteFile(String path) {
        // A null path counts as deleted and returns true.
        return path == null || deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        if (!file.exists()) {
            return true;
        }
        // listFiles returns null when a folder cannot be read. Its children are then skipped, and
        // deleting the folder itself fails.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; any child left behind makes the folder delete fail,
                // and that result is what gets returned.
                deleteFile(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            LOGGER.log(Level.WARNING, "Cannot delete " + file);
        }
        return deleted;
    }

    /** Deletes a folder with everything in it (or a single file). */
    public static boolean deleteFiles(String path) {
        return deleteFile(path);
    }

    /** Deletes each of the files (paths or File objects) of the list. */
    public static void deleteFiles(Collection files) {
        if (files == null) {
            return;
        }
        for (Object file : files) {
            if (file instanceof File) {
                deleteFile((File) file);
            } else if (file != null) {
                deleteFile(file.toString());
            }
        }
    }

    /** Extension of the file name without the dot, in lower case; "" when it has none. */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "report.PDF" gives "pdf". ".profile" (dot at index 0) and "name." (trailing dot) both
        // give "".
        return dot <= 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** SHA-256 of the file's content, in hex. */
    public static String getFileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff keeps negative bytes as two hex digits, so a SHA-256 hash is
            // always 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** True when the file exists and its hash is the one recorded for it. */
    public static boolean checkFileIntegregrity(File file, String fileHash) {
        if (file == null || !file.isFile() || fileHash == null) {
            return false;
        }
        try {
            // The recorded hash is compared ignoring case and surrounding whitespace.
            return getFileHash(file).equalsIgnoreCase(fileHash.trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            return false;
        }
    }

    /** A writer to the file (made with its folder if needed), replacing what it held. */
    public static PrintWriter getWriter(String fileName) throws IOException {
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileWriter truncates the file and writes in the platform's default charset.
        return new PrintWriter(new FileWriter(file));
    }

    /** Zips the folder into "folder.zip" beside it, encrypted with AES-256 under the password. */
    public static void makeZip(String directory, String password) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        // Entries are stored relative to the folder's contents, so extractZip puts them straight
        // into the destination.
        parameters.setIncludeRootFolder(false);
        // The archive is named directory + ".zip", so "data" gives "data.zip" next to it. The
        // password must not be null.
        try (ZipFile zipFile = new ZipFile(directory + ".zip", password.toCharArray())) {
            zipFile.addFolder(new File(directory), parameters);
        }
    }

    /** Extracts a zip made by makeZip into the folder. */
    public static void extractZip(String zipFileName, String destination, String password) throws IOException {
        createDirectoryIfNotPresent(destination);
        try (ZipFile zipFile = new ZipFile(zipFileName, password.toCharArray())) {
            zipFile.extractAll(destination);
        }
    }
}
