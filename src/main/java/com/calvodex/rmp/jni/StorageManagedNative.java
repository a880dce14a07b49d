package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls into the native storage library that writes, reads, encrypts and moves backup data in the
 * repositories (Windows paths, Azure blob, S3 and Wasabi). Each native call answers a JSON text; the
 * result, or its "errorMessage", is handed back as a JSONObject.
 */
public class StorageManagedNative {

	/**
	 * System.loadLibrary maps this name to CalvoDexRMPStorage.dll on Windows.
	 */
	private static final String LIBRARY_NAME = "CalvoDexRMPStorage";

	static {
		try {
			LogWriter.general.info("StorageManagedNative loadLibrary : " + LIBRARY_NAME + ".dll");
			System.loadLibrary(LIBRARY_NAME);
		} catch (Exception e) {
			LogWriter.general.severe("Unable to load " + LIBRARY_NAME + " : " + LogWriter.getStackTrace(e));
		}
	}

	private static native String nativeEncryptString(String plainText);

	private static native String nativeWriteData(long repositoryId, String backupPath, String base64Data, String secretKey, boolean createSubFolders);

	private static native String nativeEncryptAndMoveFile(long repositoryId, String backupPath, String filePath, String secretKey);

	private static native String nativeReadData(long repositoryId, long pathId, String counter, String secretKey);

	private static native String nativeDeleteData(long repositoryId, String filesByPathId);

	private static native String nativeDownloadFileDecrypted(long localRepositoryId, String destinationPath, long repositoryId, long pathId, String sourceFilePath, String secretKey);

	private static native String nativeMoveBlobData(String accountName, String accountKey, int repositoryType, String rootFolder, String localPath, String pathSuffix, boolean toCloud);

	private static native String nativeMoveS3Data(String accessKey, String secretKey, int repositoryType, String rootFolder, String region, String localPath, String pathSuffix, boolean toCloud);

	private static native String nativeValidateS3Storage(String accessKey, String secretKey, int storageType, String rootFolder);

	private static native String nativeCalculateS3Usage(String accessKey, String secretKey, int storageType, String rootFolder, String region);

	private static native String nativeDeleteS3Directory(String accessKey, String secretKey, int storageType, String rootFolder, String region, String pathSuffix);

	private static native String nativeDeleteBlobDirectory(String accountName, String accountKey, int repositoryType, String rootFolder, String pathSuffix);

	/**
	 * A null or empty answer becomes an object holding only "errorMessage", so callers test for
	 * that key rather than for null. A non-empty answer that is not JSON throws JSONException to
	 * the caller.
	 */
	private static JSONObject toJSON(String result) {
		return (result == null || result.isEmpty()) ? new JSONObject().put("errorMessage", "No response from the native storage library") : new JSONObject(result);
	}

	/**
	 * This returns the native text as it is, not wrapped as JSON and with no empty-answer
	 * handling.
	 */
	public static String encryptString(String plainText) {
		return nativeEncryptString(plainText);
	}

	/** Writes Base64 data into the repository under the backup path, in the numbered sub folders of that path. */
	public static JSONObject writeData(long repositoryId, String backupPath, String base64Data, String secretKey) {
		// createSubFolders is true here, so the data goes into the numbered sub folders under
		// backupPath.
		return toJSON(nativeWriteData(repositoryId, backupPath, base64Data, secretKey, true));
	}

	/** Writes Base64 data directly in the backup path. */
	public static JSONObject writeDataWithoutSubFolders(long repositoryId, String backupPath, String base64Data, String secretKey) {
		return toJSON(nativeWriteData(repositoryId, backupPath, base64Data, secretKey, false));
	}

	public static JSONObject encryptAndMoveFile(long repositoryId, String backupPath, String filePath, String secretKey) {
		return toJSON(nativeEncryptAndMoveFile(repositoryId, backupPath, filePath, secretKey));
	}

	/** Reads back the entry stored under the path id and counter; its Base64 content is in "data". */
	public static JSONObject readData(long repositoryId, long pathId, String counter, String secretKey) {
		return toJSON(nativeReadData(repositoryId, pathId, counter, secretKey));
	}

	/** Deletes the stored entries, given as counters by path id. */
	public static JSONObject deleteData(long repositoryId, Map<String, ? extends List<String>> filesToDelete) {
		// The map is sent as one JSON object of path id to counters. For example, {"12": ["3",
		// "4"]} deletes counters 3 and 4 stored under path id 12.
		return toJSON(nativeDeleteData(repositoryId, new JSONObject(filesToDelete).toString()));
	}

	public static JSONObject downloadFileDecrypted(long localRepositoryId, String destinationPath, long repositoryId, long pathId, String sourceFilePath, String secretKey) {
		return toJSON(nativeDownloadFileDecrypted(localRepositoryId, destinationPath, repositoryId, pathId, sourceFilePath, secretKey));
	}

	public static JSONObject moveDataFromWindows(String accountName, String accountKey, int repositoryType, String rootFolder, String sourcePath, String pathSuffix) {
		// toCloud is true, so the data under the local sourcePath moves to the blob root folder
		// plus pathSuffix.
		return toJSON(nativeMoveBlobData(accountName, accountKey, repositoryType, rootFolder, sourcePath, pathSuffix, true));
	}

	public static JSONObject moveDataToWindows(String accountName, String accountKey, int repositoryType, String rootFolder, String destinationPath, String pathSuffix) {
		// toCloud is false, so the direction is reversed: blob data under rootFolder plus
		// pathSuffix comes down to destinationPath.
		return toJSON(nativeMoveBlobData(accountName, accountKey, repositoryType, rootFolder, destinationPath, pathSuffix, false));
	}

	public static JSONObject moveS3DataFromWindows(String accessKey, String secretKey, int repositoryType, String rootFolder, String region, String sourcePath, String pathSuffix) {
		// This is the same direction as moveDataFromWindows, for S3-type storage, which also needs
		// the region.
		return toJSON(nativeMoveS3Data(accessKey, secretKey, repositoryType, rootFolder, region, sourcePath, pathSuffix, true));
	}

	public static JSONObject moveS3DataToWindows(String accessKey, String secretKey, int repositoryType, String rootFolder, String region, String destinationPath, String pathSuffix) {
		// toCloud is false, so the data comes from S3 into destinationPath.
		return toJSON(nativeMoveS3Data(accessKey, secretKey, repositoryType, rootFolder, region, destinationPath, pathSuffix, false));
	}

	public static JSONObject validateS3Storage(String accessKey, String secretKey, int storageType, String rootFolder) {
		return toJSON(nativeValidateS3Storage(accessKey, secretKey, storageType, rootFolder));
	}

	public static JSONObject calculateS3Usage(String accessKey, String secretKey, int storageType, String rootFolder, String region) {
		return toJSON(nativeCalculateS3Usage(accessKey, secretKey, storageType, rootFolder, region));
	}

	public static JSONObject deleteS3Directory(String accessKey, String secretKey, int storageType, String rootFolder, String region, String pathSuffix) {
		return toJSON(nativeDeleteS3Directory(accessKey, secretKey, storageType, rootFolder, region, pathSuffix));
	}

	public static JSONObject deleteBlobDirectory(String accountName, String accountKey, int repositoryType, String rootFolder, String pathSuffix) {
		return toJSON(nativeDeleteBlobDirectory(accountName, accountKey, repositoryType, rootFolder, pathSuffix));
	}
}
