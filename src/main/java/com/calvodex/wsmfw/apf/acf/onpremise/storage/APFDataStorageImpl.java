/*
 * Stores named objects, containers and buckets as plain files under <server.home>/apf. Objects are
 * files named <name>.txt in the common subdirectory, while containers and buckets are both
 * subdirectories of apf holding one file per entry. Write methods return an OutputStream and read
 * methods an InputStream, which the caller owns and must close. When a file cannot be opened, the
 * error is logged and null comes back. Names are joined into paths exactly as given, and the
 * directory helpers create apf and common on demand but nothing below them.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.storage;

import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFDataStorageInterface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class APFDataStorageImpl implements APFDataStorageInterface {
	private static final Logger LOGGER = Logger.getLogger(APFDataStorageImpl.class.getName());
    /**
     * Files.newOutputStream with no options creates the file or truncates an existing one, so
     * writing replaces the object's old content.
     */
    @Override
    public OutputStream getOutputStream(String objectName) throws Exception {
        try {
            String filePath = getCommonDirectoryPath() + File.separator + objectName + ".txt";
            File file = new File(filePath);
            OutputStream outputStream = Files.newOutputStream(file.toPath());
            return outputStream;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting an output stream :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * additionalParams is not read, so this behaves exactly like the one-argument form.
     */
    @Override
    public OutputStream getOutputStream(String objectName, JSONObject additionalParams) throws Exception {
        return getOutputStream(objectName);
    }

    /**
     * Reads the whole object into memory and returns null when the file cannot be opened. The
     * try-with-resources closes the stream from readInputStream even if reading fails.
     */
    @Override
    public byte[] readObject(String objectName) throws Exception {
        InputStream inputStream = readInputStream(objectName);
        if(inputStream == null) return null;
        try (InputStream in = inputStream) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * File.delete returns false without throwing when the object does not exist or cannot be
     * deleted.
     */
    @Override
    public boolean removeObject(String objectName) {
        String filePath = getCommonDirectoryPath() + File.separator + objectName + ".txt";
        File file = new File(filePath);
        return file.delete();
    }

    @Override
    public boolean doesObjectExist(String objectName) throws Exception {
        return hasObject(objectName);
    }

    /**
     * Returns null when the object is missing or unreadable. The error is logged at SEVERE, so a
     * plain missing object is logged at that level too.
     */
    @Override
    public InputStream readInputStream(String objectName) {
        try {
            String filePath = getCommonDirectoryPath() + File.separator + objectName + ".txt";
            File file = new File(filePath);
            return Files.newInputStream(file.toPath());
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while getting an input stream :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * mkdir creates one level only, which works because getBaseDirectoryPath has already made apf.
     * Its result is not checked.
     */
    @Override
    public void createContainer(String containerName) {
        String dirPath = getBaseDirectoryPath() + File.separator + containerName;
        File dirFile = new File(dirPath);
        dirFile.mkdir();
    }

    /**
     * True for any existing path of that name, whether file or directory.
     */
    @Override
    public boolean hasContainer(String containerName) {
        String dirPath = getBaseDirectoryPath() + File.separator + containerName;
        File dirFile = new File(dirPath);
        return dirFile.exists();
    }

    /**
     * File.delete removes only an empty directory, so a container that still holds entries is kept
     * and false is returned.
     */
    @Override
    public boolean removeContainer(String containerName) {
        String dirPath = getBaseDirectoryPath() + File.separator + containerName;
        File dirFile = new File(dirPath);
        return dirFile.delete();
    }

    /**
     * Entries are files named <batchId>.txt inside the container. The container directory is not
     * created here, so writing into one that does not exist fails and returns null.
     */
    @Override
    public OutputStream addDataInContainer(String containerName, String batchId) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + containerName + File.separator + batchId + ".txt";
            File file = new File(filePath);
            OutputStream outputStream = Files.newOutputStream(file.toPath());
            return outputStream;
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while adding a element to the container :: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public OutputStream updateDataInContainer(String containerName, String batchId) {
        return null;
    }

    /**
     * Opens one stream per regular file, skipping subdirectories, in the order listFiles returns
     * them, which is not defined, and the caller must close every stream. Returns null when the
     * directory is missing and an empty list when it exists but holds no files.
     */
    @Override
    public List<InputStream> getAllDataFromContainer(String containerName) {
        try {
            List<InputStream> inputStreamList = null;
            String dirPath = getBaseDirectoryPath() + File.separator + containerName;
            File[] files = new File(dirPath).listFiles();
            if(files != null) {
                inputStreamList = new ArrayList<>();
                for(File file : files) {
                    if(file.isFile()) {
                        inputStreamList.add(Files.newInputStream(file.toPath()));
                    }
                }
            }
            return inputStreamList;
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while getting all elements in the container :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uses the same <batchId>.txt name as addDataInContainer and returns null if that entry is
     * missing.
     */
    @Override
    public InputStream getDataFromContainer(String containerName, String batchId) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + containerName + File.separator + batchId + ".txt";
            File file = new File(filePath);
            InputStream inputStream = Files.newInputStream(file.toPath());
            return inputStream;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting a element from the container :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns false when the entry is missing or cannot be deleted.
     */
    @Override
    public boolean removeDataFromContainer(String containerName, String batchId) {
        String filePath = getBaseDirectoryPath() + File.separator + containerName + File.separator + batchId + ".txt";
        File file = new File(filePath);
        return file.delete();
    }

    /**
     * Checks only that the path exists, so a directory named <name>.txt inside common also counts.
     */
    @Override
    public boolean hasObject(String objectName) throws Exception {
        String filePath = getCommonDirectoryPath() + File.separator + objectName + ".txt";
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * The result of mkdir is not used, so true means only that no exception was thrown, including
     * when the bucket already existed.
     */
    @Override
    public boolean createBucket(String bucketName) {
        try {
            String dirPath = getBaseDirectoryPath() + File.separator + bucketName;
            File dirFile = new File(dirPath);
            dirFile.mkdir();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while creating bucket :: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean isBucketExists(String bucketName) {
        String dirPath = getBaseDirectoryPath() + File.separator + bucketName;
        File dirFile = new File(dirPath);
        return dirFile.exists();
    }

    /**
     * Like removeContainer, this deletes only an empty bucket.
     */
    @Override
    public boolean removeBucket(String bucketName) {
        String dirPath = getBaseDirectoryPath() + File.separator + bucketName;
        File dirFile = new File(dirPath);
        return dirFile.delete();
    }

    /**
     * Writes <objectName>.txt, but the read, remove and exists methods below take the object name
     * without adding .txt. They therefore expect the full file name, such as the names
     * getAllKeysFromBucket returns.
     */
    @Override
    public OutputStream addDataInBucket(String bucketName, String objectName) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + bucketName + File.separator + objectName + ".txt";
            File file = new File(filePath);
            OutputStream outputStream = Files.newOutputStream(file.toPath());
            return outputStream;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while adding a element to the bucket :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns bare file names including their extension. Returns null when the bucket directory is
     * missing and an empty list when it holds no files.
     */
    @Override
    public List<String> getAllKeysFromBucket(String bucketName) {
        try {
            List<String> fileNameList = null;
            String dirPath = getBaseDirectoryPath() + File.separator + bucketName;
            File[] files = new File(dirPath).listFiles();
            if(files != null) {
                fileNameList = new ArrayList<>();
                for(File file : files) {
                    if(file.isFile()) {
                        fileNameList.add(file.getName());
                    }
                }
            }
            return fileNameList;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting all elements in the bucket :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * objectName is the full file name, as listed by getAllKeysFromBucket, and null comes back
     * when that file cannot be opened.
     */
    @Override
    public InputStream getDataFromBucket(String bucketName, String objectName) {
        try {
            String filePath = getBaseDirectoryPath() + File.separator + bucketName + File.separator + objectName;
            File file = new File(filePath);
            InputStream inputStream = Files.newInputStream(file.toPath());
            return inputStream;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting a element from the bucket :: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public boolean removeDataFromBucket(String bucketName, String objectName) {
        String filePath = getBaseDirectoryPath() + File.separator + bucketName + File.separator + objectName;
        File file = new File(filePath);
        return file.delete();
    }

    @Override
    public boolean isDataExistsInBucket(String bucketName, String objectName) throws Exception {
        String filePath = getBaseDirectoryPath() + File.separator + bucketName + File.separator + objectName;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Each call checks for apf and creates it if needed. mkdir creates no missing parents, so this
     * succeeds only when the server.home directory already exists.
     */
    private static String getBaseDirectoryPath() {
        String dirPath = System.getProperty("server.home") + File.separator + "apf";
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdir();
        }
        return dirPath;
    }

    /**
     * Calls getBaseDirectoryPath first so that apf exists before common is created beneath it.
     */
    private static String getCommonDirectoryPath() {
        String dirPath = getBaseDirectoryPath() + File.separator + "common";
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdir();
        }
        return dirPath;
    }
}
