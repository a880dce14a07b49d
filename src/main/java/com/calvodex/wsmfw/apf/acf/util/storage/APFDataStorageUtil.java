package com.calvodex.wsmfw.apf.acf.util.storage;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFDataStorageInterface;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static wrappers over the data storage implementation. Most methods log failures and return null
 * or false. hasObject and isDataExistsInBucket throw, and readInputStream(String, boolean) can
 * throw if asked to.
 */
public class APFDataStorageUtil {

    private static final Logger LOGGER = Logger.getLogger(APFDataStorageUtil.class.getName());

    /**
     * To return an instance of APFDataStorageInterface object
     *
     * @return APFDataStorageInterface object
     * @throws Exception
     */
    private static APFDataStorageInterface getDFSImpl() throws Exception {
        // Resolved from the factory on every call, so nothing is cached in this class.
        return (APFDataStorageInterface) ObjectFactory.getInstance().getImpl("APF_DATA_STORAGE_IMPL");
    }

    /**
     * To get OutputStream to write the data
     *
     * @param objectName - path of the file
     * @return OutputStream
     */
    public static OutputStream getOutputStream(final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // The caller owns the returned stream and must close it; null means it could not be
            // obtained.
            return dfsImpl.getOutputStream(objectName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting output stream", e);
        }
        return null;
    }

    public static OutputStream getOutputStream(final String objectName, JSONObject additionalParams) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // additionalParams is passed through unchanged, and its keys mean whatever the
            // implementation reads from them.
            return dfsImpl.getOutputStream(objectName, additionalParams);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting output stream", e);
        }
        return null;
    }

    /**
     * To get byte details from the object
     *
     * @param objectName - path of the file
     * @return byte data
     */
    public static byte[] getData(final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // Null is returned on any failure, so it cannot be told apart from a read that yields
            // null.
            return dfsImpl.readObject(objectName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading a data", e);
        }
        return null;
    }

    /**
     * To remove a object from storage
     *
     * @param objectName - path of the file
     * @return true if removal is successful
     */
    public static boolean removeData(final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // False covers both an unsuccessful removal and an exception.
            return dfsImpl.removeObject(objectName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing action data", e);
        }
        return false;
    }

    /**
     * To check whether available in storage
     *
     * @param objectName - path of the file
     * @return true if available otherwise false.
     */
    public static boolean doesObjectExist(final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // False on error, so a storage failure reads as "not present"; use hasObject when the
            // error needs to be seen.
            return dfsImpl.doesObjectExist(objectName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking a object presence", e);
        }
        return false;
    }

    /**
     * To get InputStream from the object
     *
     * @param objectName - path of the file
     * @return InputStream
     */
    public static InputStream readInputStream(final String objectName) {
        try {
            // The overload with false never throws APFException, so this catch only guards against
            // unchecked exceptions, which are swallowed without logging.
            return readInputStream(objectName, false);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static InputStream readInputStream(final String objectName, boolean throwException) throws APFException {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.readInputStream(objectName);
        } catch (Exception e) {
            // When throwException is true, the failure is wrapped with the object name and
            // rethrown without being logged here, so the caller decides how to report it.
            if (throwException) {
                throw new APFException("Unable to read file :: " + objectName, e);
            }
            LOGGER.log(Level.SEVERE, "Exception occurred while reading file - " + objectName, e);
        }
        return null;
    }

    /**
     * To create a container in storage
     *
     * @param containerName - container name
     */
    public static void createContainer(final String containerName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // A failed creation is only logged, so callers cannot tell whether the container
            // exists.
            dfsImpl.createContainer(containerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating a container", e);
        }
    }

    /**
     * To check whether the given container is exist or not.
     *
     * @param containerName - container name
     * @return true if container was present.
     */
    public static boolean hasContainer(final String containerName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // False on error, which looks the same as an absent container.
            return dfsImpl.hasContainer(containerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking a container ", e);
        }
        return false;
    }

    /**
     * To remove the container from strorage
     *
     * @param containerName - container name
     * @return true if container removal was sucessfull
     */
    public static boolean removeContainer(final String containerName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.removeContainer(containerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing a container ", e);
        }
        return false;
    }

    /**
     * To get a OutputStream to write the data to a container
     *
     * @param containerName - container name
     * @param batchId       - batchId
     * @return OutputStream
     */
    public static OutputStream addDataInContainer(final String containerName, final String batchId) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // Returns a stream that the caller must close. Both this and updateDataInContainer
            // return an OutputStream for a batchId, and how adding differs from updating is up to
            // the implementation.
            return dfsImpl.addDataInContainer(containerName, batchId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding data in a container ", e);
        }
        return null;
    }

    /**
     * To get a OutputStream to write the data to a container
     *
     * @param containerName - container name
     * @param batchId       - batchId
     * @return OutputStream
     */
    public static OutputStream updateDataInContainer(final String containerName, final String batchId) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.updateDataInContainer(containerName, batchId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating data in a container ", e);
        }
        return null;
    }

    /**
     * To get all data from the container
     *
     * @param containerName - container name
     * @return InputStream list
     */
    public static List<InputStream> getAllDataFromContainer(final String containerName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // The caller must close every stream in the list; null means the read failed.
            return dfsImpl.getAllDataFromContainer(containerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting all from a container ", e);
        }
        return null;
    }

    /**
     * To a get a particular data from the container
     *
     * @param containerName - container name
     * @param batchId       - batchId
     * @return InputStream
     */
    public static InputStream getDataFromContainer(final String containerName, final String batchId) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.getDataFromContainer(containerName, batchId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting data from a container ", e);
        }
        return null;
    }

    /**
     * To remove a specified data from container
     *
     * @param containerName - container name
     * @param batchId       - batchId
     * @return true if removal was successful
     */
    public static boolean removeDataFromContainer(final String containerName, final String batchId) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.removeDataFromContainer(containerName, batchId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing data from a container ", e);
        }
        return false;
    }

    /**
     * To check whether object available in storage
     *
     * @param objectName - path of the file
     * @return true if available otherwise false.
     * @throws Exception
     */
    public static boolean hasObject(String objectName) throws Exception {
        // Unlike doesObjectExist, exceptions are thrown here, so "absent" and "error" stay
        // distinct.
        final APFDataStorageInterface dfsImpl = getDFSImpl();
        return dfsImpl.hasObject(objectName);
    }

    /**
     * To create a bucket with specified bucket name
     *
     * @param bucketName - bucket name
     * @return true if creation is success
     */
    public static boolean createBucket(final String bucketName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // False covers both an unsuccessful creation and an exception.
            return dfsImpl.createBucket(bucketName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating a bucket ", e);
        }
        return false;
    }

    /**
     * To check whether the given bucket is exist or not.
     *
     * @param bucketName - bucket name
     * @return true if bucket was present.
     */
    public static boolean isBucketExists(final String bucketName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.isBucketExists(bucketName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking a bucket ", e);
        }
        return false;
    }

    /**
     * To remove the bucket from storage
     *
     * @param bucketName - bucket name
     * @return true if bucket removal was sucessfull
     */
    public static boolean removeBucket(final String bucketName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.removeBucket(bucketName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing a bucket ", e);
        }
        return false;
    }

    /**
     * To get a OutputStream to write the data to a bucket
     *
     * @param bucketName - bucket name
     * @param objectName - object name (key)
     * @return OutputStream
     */
    public static OutputStream addDataInBucket(final String bucketName, final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.addDataInBucket(bucketName, objectName);
        } catch (Exception e) {
            // The log message says "container" although this writes to a bucket; null means no
            // stream is available.
            LOGGER.log(Level.SEVERE, "Exception occurred while adding data in a container ", e);
        }
        return null;
    }

    /**
     * To get all keys names in the bucket
     *
     * @param bucketName - bucket name
     * @return keys
     */
    public static List<String> getAllKeysFromBucket(final String bucketName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // Null is returned on failure, while an empty list is whatever the implementation
            // returns for an empty bucket.
            return dfsImpl.getAllKeysFromBucket(bucketName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting all keys from a bucket ", e);
        }
        return null;
    }

    /**
     * To a get a particular data from the bucket
     *
     * @param bucketName - bucket name
     * @param objectName - object name
     * @return InputStream
     */
    public static InputStream getDataFromBucket(final String bucketName, final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            // The caller must close the returned stream; null means it could not be obtained.
            return dfsImpl.getDataFromBucket(bucketName, objectName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting data from a bucket ", e);
        }
        return null;
    }

    /**
     * To remove a specified data from bucket
     *
     * @param bucketName - bucket name
     * @param objectName - object name
     * @return true if removal was successful
     */
    public static boolean removeDataFromBucket(final String bucketName, final String objectName) {
        try {
            final APFDataStorageInterface dfsImpl = getDFSImpl();
            return dfsImpl.removeDataFromBucket(bucketName, objectName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing data from a bucket ", e);
        }
        return false;
    }

    /**
     * To check whether object available in bucket
     *
     * @param bucketName - bucket name
     * @param objectName - object name
     * @return true if available otherwise false.
     * @throws Exception
     */
    public static boolean isDataExistsInBucket(String bucketName, String objectName) throws Exception {
        // Exceptions are thrown, so a storage failure is not reported as missing data.
        final APFDataStorageInterface dfsImpl = getDFSImpl();
        return dfsImpl.isDataExistsInBucket(bucketName, objectName);
    }
}
