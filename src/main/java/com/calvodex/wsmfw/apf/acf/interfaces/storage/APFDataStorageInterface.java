/*
 * Storage contract for named binary objects, grouped three ways: flat objects addressed only by
 * name, objects inside a named container, and objects under keys in a named bucket. Writes hand
 * back an OutputStream for the caller to fill. Reads return a byte array or InputStreams. Each
 * grouping has its own create, existence and remove calls, and removals report their outcome as a
 * boolean.
 */
package com.calvodex.wsmfw.apf.acf.interfaces.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public interface APFDataStorageInterface {

    public OutputStream getOutputStream(String objectName) throws Exception;

    /**
     * Same as the single-argument form, but it also takes a JSON object of implementation-specific
     * write options.
     */
    public OutputStream getOutputStream(String objectName, JSONObject options) throws Exception;

    public byte[] readObject(String objectName) throws Exception;

    public boolean removeObject(String objectName);

    public boolean doesObjectExist(String objectName) throws Exception;

    public InputStream readInputStream(String objectName);

    public void createContainer(String folderName);

    public boolean hasContainer(String folderName);

    public boolean removeContainer(String folderName);

    public OutputStream addDataInContainer(String folderName, String objectName);

    public OutputStream updateDataInContainer(String folderName, String objectName);

    /**
     * Returns one stream per object in the container, without their object names.
     */
    public List<InputStream> getAllDataFromContainer(String folderName);

    public InputStream getDataFromContainer(String folderName, String objectName);

    public boolean removeDataFromContainer(String folderName, String objectName);

    public boolean hasObject(String objectName) throws Exception;

    //Bucket
    public boolean createBucket(String bucketName);

    public boolean isBucketExists(String bucketName);

    public boolean removeBucket(String bucketName);

    public OutputStream addDataInBucket(String bucketName, String objectKey);

    /**
     * Returns only the keys; the data behind each key is read separately through
     * getDataFromBucket.
     */
    public List<String> getAllKeysFromBucket(String bucketName);

    public InputStream getDataFromBucket(String bucketName, String objectKey);

    public boolean removeDataFromBucket(String bucketName, String objectKey);

    public boolean isDataExistsInBucket(String bucketName, String objectKey) throws Exception;
}
