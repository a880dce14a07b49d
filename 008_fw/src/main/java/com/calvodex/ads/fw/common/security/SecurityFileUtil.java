/*
 * Guards file access by resolving a path to its canonical form and testing it against allowed and
 * blocked directory entries before any file object, stream, writer, Path or delete is made. Each
 * accessor calls filePathCheck; on failure the accessors throw BaseStatusCode 7434, while the
 * delete methods log and return false. Overloads that take no list fall back to
 * SecurityConstants.WHITELISTEDPATHS, and varargs overloads copy their entries into an ArrayList.
 * Canonicalization resolves . and .. segments and symbolic links, so a path such as base/../etc is
 * judged by where it really leads.
 */
package com.calvodex.ads.fw.common.security;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFileUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Yields false when the canonical path cannot be read, because the null path is then passed on
     * and never matches.
     */
    public static boolean isFilePathMatched(File file, ArrayList<String> pathList) {
        String filePath = null;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Error while getting filepath : ", ioe);
        }
        return isFilePathMatched(filePath, pathList);
    }

    public static boolean isFilePathMatched(String filePath, String... whiteList) {
        // With no varargs the list is empty, so nothing matches and the result is false.
        ArrayList<String> pathList = new ArrayList<String>(Arrays.asList(whiteList));
        return isFilePathMatched(filePath, pathList);

    }

    /**
     * Both the candidate and every entry are canonicalized before comparing. An IOException on any
     * entry stops the loop and returns false, even if a later entry would have matched.
     */
    public static boolean isFilePathMatched(String filePath, ArrayList<String> pathList) {
        boolean isMatched = false;
        try {
            if (filePath != null) {
                filePath = Paths.get(filePath).toFile()
                        .getCanonicalPath();
                for (String path : pathList) {
                    // Matches the entry itself or a path beneath it, so an entry /a/b does not
                    // match /a/bc.
                    String allowedPath = new File(path).getCanonicalPath();
                    // The separator is added only when it is missing, so a root entry such as /
                    // stays usable as its own prefix instead of becoming //.
                    String allowedPrefix = allowedPath.endsWith(File.separator) ? allowedPath : allowedPath + File.separator;
                    if (filePath.equals(allowedPath) || filePath.startsWith(allowedPrefix)) {
                        isMatched = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error while checking isFilePathMatched : ", e);
        }
        return isMatched;
    }

    public static Boolean filePathCheck(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws IOException {
        // filePath must not be null, because new File throws NullPointerException for it.
        File file = new File(filePath);
        return filePathCheck(file, whiteListedPaths, blackListedPaths);
    }

    /**
     * A null list skips its test, so with both lists null every path passes, while an empty
     * whitelist rejects every path. Example: with whitelist /srv and blacklist /srv/secret,
     * /srv/data/a.txt gives true and /srv/secret/k gives false.
     */
    public static Boolean filePathCheck(File file, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws IOException {
        Boolean isFilePathCheck = true;
        if (whiteListedPaths != null) {
            isFilePathCheck = isFilePathMatched(file.getCanonicalPath(), whiteListedPaths);
        }
        if (blackListedPaths != null) {
            isFilePathCheck = isFilePathCheck && !isFilePathMatched(file.getCanonicalPath(), blackListedPaths);
        }
        return isFilePathCheck;
    }

    /**
     * A separator is appended to both sides before comparing, so the checks work on whole
     * segments: entry /data lists /data and /data/in but not /database. A null dirPath or an
     * IOException gives false.
     */
    public static boolean isListedDirectory(String dirPath, ArrayList<String> listedDirs) {
        boolean isListed = false;
        try {
            if (dirPath != null) {
                dirPath = Paths.get(dirPath).toFile().getCanonicalPath() + File.separator;
                for (String listedDir : listedDirs) {
                    listedDir = Paths.get(listedDir).toFile().getCanonicalPath() + File.separator;
                    if (dirPath.equals(listedDir) || dirPath.startsWith(listedDir)) {
                        isListed = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error while checking isListedPath : ", e);
        }
        return isListed;
    }

    public static File getFile(String filePath, String... whiteList) throws IOException, BaseStatusCode {
        // An empty varargs list makes filePathCheck fail, so the call throws.
        ArrayList<String> pathList = new ArrayList<String>(Arrays.asList(whiteList));
        return getFile(filePath, pathList);
    }

    public static File getFile(String filePath, ArrayList<String> whiteListedPaths) throws BaseStatusCode, IOException {
        return getFile(filePath, whiteListedPaths, null);
    }

    public static File getFile(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws BaseStatusCode, IOException {
        if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
            // The check runs on the canonical form, but the File returned is built from the
            // original string, so it keeps any relative or .. segments.
            File file = new File(filePath);
            return file;
        } else {
            // Every throwing accessor here uses this same code, so callers cannot tell from it
            // which list rejected the path.
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }

    public static FileInputStream getFileInputStream(String filePath, ArrayList<String> whiteListedPaths) throws IOException, BaseStatusCode {
        return getFileInputStream(filePath, whiteListedPaths, null);
    }

    public static FileInputStream getFileInputStream(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws IOException, BaseStatusCode {
        // A file that does not exist still passes the check, then fails here with
        // FileNotFoundException when the stream opens on the original string.
        if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            return fileInputStream;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }

    public static FileInputStream getFileInputStream(File file, ArrayList<String> whiteListedPaths) throws BaseStatusCode, IOException {
        return getFileInputStream(file, whiteListedPaths, null);
    }

    public static FileInputStream getFileInputStream(File file, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws BaseStatusCode, IOException {
        if (filePathCheck(file, whiteListedPaths, blackListedPaths)) {
            FileInputStream fileInputStream = new FileInputStream(file);
            return fileInputStream;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }

    public static FileOutputStream getFileOutputStream(String filePath, ArrayList<String> whiteListedPaths) throws IOException, BaseStatusCode {
        File file = new File(filePath);
        // Opens with append set to false, so an existing file is truncated.
        return getFileOutputStream(file, whiteListedPaths, null, false);
    }

    public static FileOutputStream getFileOutputStream(File file, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths, Boolean append) throws BaseStatusCode, IOException {
        if (filePathCheck(file, whiteListedPaths, blackListedPaths)) {
            // append is unboxed, so it must not be null.
            FileOutputStream fileOutputStream = new FileOutputStream(file, append);
            return fileOutputStream;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }

    public static FileOutputStream getFileOutputStream(File file, ArrayList<String> whiteListedPaths) throws IOException, BaseStatusCode {
        return getFileOutputStream(file, whiteListedPaths, null, false);
    }

    public static FileWriter getFileWriter(String filePath, ArrayList<String> whiteListedPaths) throws BaseStatusCode, IOException {
        return getFileWriter(filePath, whiteListedPaths, null, false);
    }

    public static FileWriter getFileWriter(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths, Boolean append) throws BaseStatusCode, IOException {
        if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
            // When append is true, writes go to the end of an existing file; when false, its
            // contents are replaced.
            FileWriter fileWriter = new FileWriter(filePath, append);
            return fileWriter;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }

    public static Path getPath(String filePath) throws IOException, BaseStatusCode {
        // Uses the single default entry, the server.dir directory, as the only allowed root.
        return getPath(filePath, SecurityConstants.WHITELISTEDPATHS);
    }

    public static Path getPath(String filePath, String... whiteListPath) throws IOException, BaseStatusCode {
        ArrayList<String> whiteListedPaths = new ArrayList<String>(Arrays.asList(whiteListPath));
        return getPath(filePath, whiteListedPaths);
    }

    public static Path getPath(String filePath, ArrayList<String> whiteListedPaths) throws IOException, BaseStatusCode {
        return getPath(filePath, whiteListedPaths, null);
    }

    public static Path getPath(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws IOException, BaseStatusCode {
        if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
            Path path = Paths.get(filePath);
            return path;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }

    public static boolean deleteIfExists(String filePath) throws IOException {
        // Deleting through the default list only touches files under the server.dir directory.
        return deleteIfExists(filePath, SecurityConstants.WHITELISTEDPATHS);
    }

    public static boolean deleteIfExists(String filePath, ArrayList<String> whiteListedPaths) throws IOException {
        return deleteIfExists(filePath, whiteListedPaths, null);
    }

    public static boolean deleteIfExists(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws IOException {
        Boolean isFileDeleted;
        if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
            // Returns false when nothing exists at the path; a non-empty directory makes
            // Files.deleteIfExists throw DirectoryNotEmptyException instead.
            isFileDeleted = Files.deleteIfExists(Paths.get(filePath));
        } else {
            logger.log(Level.SEVERE, "The given file is not from secured Path");
            isFileDeleted = false;
        }
        return isFileDeleted;
    }

    public static boolean deleteFile(File file) throws IOException {
        return deleteFile(file, SecurityConstants.WHITELISTEDPATHS);
    }

    public static boolean deleteFile(File file, ArrayList<String> whiteListedPaths) throws IOException {
        return deleteFile(file, whiteListedPaths, null);
    }

    public static boolean deleteFile(File file, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths) throws IOException {
        boolean isDeleted = false;
        if (filePathCheck(file, whiteListedPaths, blackListedPaths)) {
            // File.delete reports failure as false rather than throwing, so a failed delete and a
            // rejected path both give false.
            isDeleted = file.delete();
        } else {
            logger.log(Level.SEVERE, "The given file is not from secured Path");
        }
        return isDeleted;
    }

    public static RandomAccessFile getRandomAccessFile(File file, String mode, ArrayList<String> whiteListedPathList) throws IOException, BaseStatusCode {
        return getRandomAccessFile(file, mode, whiteListedPathList, null);
    }

    public static RandomAccessFile getRandomAccessFile(File file, String mode, ArrayList<String> whiteListedPathList, ArrayList<String> blackListedPathList) throws IOException, BaseStatusCode {
        if (filePathCheck(file, whiteListedPathList, blackListedPathList)) {
            // mode is passed straight to RandomAccessFile, which accepts r, rw, rws or rwd and
            // throws IllegalArgumentException for anything else.
            return new RandomAccessFile(file, mode);
        } else {
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
    }
}
