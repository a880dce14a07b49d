/*
 * Gives file read, write, delete, existence and listing operations on local disk. Every public
 * operation turns a path into a file location through buildFilePath. A relative path is placed
 * under the server.home directory, then the optional ads.files.path folder, then an optional
 * user-id folder. An absolute path is used as it is. The "user" variants take the id from the
 * logged-in credential, and the "common" variants pass null so that no user folder is added.
 */
package com.calvodex.ads.fw.onpremise.file;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OnPremFileImpl implements FileAdapter {

    @Override
    public OutputStream writeUserFile(String filePath) throws Exception {
        // The id comes from the current authentication context, so this works only on a thread
        // that has a logged-in user credential.
        Long userID = AuthUtil.getUserCredential().getUserId();
        return writeFile(userID, filePath);
    }

    @Override
    public OutputStream writeCommonFile(String filePath) throws Exception {
        return writeFile(null, filePath);
    }

    @Override
    public OutputStream writeFile(Long userId, String filePath) throws Exception {
        // Missing parent directories are created first, so writing to a new nested path works.
        // FileOutputStream truncates an existing file, and the caller must close the returned
        // stream.
        File file = new File(buildFilePath(userId, filePath));
        checkAndMakeParentDir(file);
        return new FileOutputStream(file);
    }

    private void checkAndMakeParentDir(File file) throws IOException {
        // Files.createDirectories also creates any missing ancestors, and the exists check skips
        // the call when the parent is already there.
        if (!file.getParentFile().exists()) {
            Files.createDirectories(file.getParentFile().toPath());
        }
    }

    @Override
    public InputStream readUserFile(String filePath) throws Exception {
        Long userID = AuthUtil.getUserCredential().getUserId();
        return readFile(userID, filePath);
    }

    @Override
    public InputStream readCommonFile(String filePath) throws Exception {
        return readFile(null, filePath);
    }

    @Override
    public InputStream readFile(Long userId, String filePath) throws Exception {
        File file = new File(buildFilePath(userId, filePath));
        // If the built path is missing, filePath is tried as given, relative to the JVM working
        // directory. For an absolute filePath both checks look at the same file.
        if (!file.exists()) {
            file = new File(filePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("No file in the specified path");
            }
        }
        return new FileInputStream(file);
    }
    
    @Override
    public boolean deleteUserFile(String filePath) throws Exception{
        Long userID = AuthUtil.getUserCredential().getUserId();
        return deleteFile(userID, filePath);
    }
    @Override
    public boolean deleteCommonFile(String filePath) throws Exception{
        return deleteFile(null,filePath);
    }
    @Override
    public boolean deleteFile(Long userId,String filePath) throws Exception{
        File file = new File(buildFilePath(userId, filePath));
        // Unlike readFile there is no fallback here. The result is File.delete's own boolean,
        // which can be false even though the file exists.
        if (!file.exists()) {
            throw new IllegalArgumentException("No file in the specified path");
        }
        return file.delete();        
    }

    /**
     * Example: with server.home "/srv", ads.files.path "data", userId 7 and "a/b.txt", the result
     * is "/srv/data/7/a/b.txt". With userId null it is "/srv/data/a/b.txt". An absolute filePath
     * is returned unchanged and userId is ignored.
     */
    public static String buildFilePath(Long userId, String filePath) {
        if (new File(filePath).isAbsolute()) {
            return filePath;
        }
        // If server.home is not set, the StringBuilder constructor receives null and throws
        // NullPointerException.
        StringBuilder filePathBuilder = new StringBuilder(System.getProperty("server.home"));
        String filepath = ObjectFactory.getServiceProperty("ads.files.path", null);
        if (filepath != null) {
            filePathBuilder.append(File.separator).append(filepath);
        }
        if (userId != null) {
            filePathBuilder.append(File.separator).append(userId);
        }
        filePathBuilder.append(File.separator).append(filePath);
        return filePathBuilder.toString();
    }

    @Override
    public Boolean isCommonFileExists(String path) throws Exception {
        return isFileExists(null, path);
    }

    private Boolean isUserFileExists(String path) throws Exception {
        Long userID = AuthUtil.getUserCredential().getUserId();
        return isFileExists(userID, path);
    }

    private Boolean isFileExists(Long userId, String path) throws Exception {
        File file = new File(buildFilePath(userId, path));
        return file.exists();
    }

    @Override
    public List<String> getCommonFileNames(String parentPath, String filePrefix) throws Exception {
        return getFileNames(null, parentPath, filePrefix);
    }

    /**
     * Reads for an explicitly given user id rather than the logged-in user. It uses the same
     * fallback as readFile.
     */
    @Override
    public InputStream readUserFile(Long userId, String fileName) throws Exception {
        return readFile(userId, fileName);
    }
    
    private List<String> getUserFileNames(String parentPath, String filePrefix) throws Exception {
        Long userID = AuthUtil.getUserCredential().getUserId();
        return getFileNames(userID, parentPath, filePrefix);
    }

    private List<String> getFileNames(Long userId, String parentPath, String filePrefix) throws Exception {
        // A null prefix is rejected. An empty prefix matches every entry.
        if (filePrefix == null) {
            throw new IllegalArgumentException("file prefix cannot be null");
        }
        List<String> fileLists = new ArrayList<>();
        File folder = new File(buildFilePath(userId, parentPath));
        // Only bare names are collected, not full paths. Subdirectories with a matching name are
        // included too, and the order is whatever listFiles returns.
        for (final File file : folder.listFiles()) {
            if (file.getName().startsWith(filePrefix)) {
                fileLists.add(file.getName());
            }
        }
        return fileLists;
    }
}
