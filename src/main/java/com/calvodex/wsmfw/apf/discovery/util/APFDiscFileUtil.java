/*
 * Builds and removes per-process scratch files under the discovery temp folder. Every name getter
 * goes through getDataFetchFolderName, which resolves prefix/DISC_PROCESS_<discProcessId> and
 * creates that folder if it is absent. Asking for a file name therefore also creates the
 * directory. File lookups pass through SecurityFileUtil with a whitelist, and the delete methods
 * walk directory trees recursively.
 */
package com.calvodex.wsmfw.apf.discovery.util;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.wsmfw.apf.discovery.constants.APFDiscoveryConstant;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class APFDiscFileUtil {

	/**
	 * Shared by getFile and getFileWriter; the static block fills it once, with the temp folder
	 * prefix as its only entry.
	 */
	private static final ArrayList<String> WHITE_LISTED_FILE_PATH = new ArrayList<>();
		static {
			WHITE_LISTED_FILE_PATH.add(APFDiscoveryConstant.FileConstants.TEMP_FOLDER_PREFIX);
		}

	public static String getDataFetchFolderName(Long discProcessId) {
		String folderName = APFDiscoveryConstant.FileConstants.TEMP_FOLDER_PREFIX + File.separator + "DISC_PROCESS_" + discProcessId;
		createFolderIfNotExist(folderName);
		return folderName;
	}
	
	/**
	 * Example: discProcessId 42, discProfileId 7 and uniqueIdentifier 3 give
	 * prefix/DISC_PROCESS_42/7_DATA_FETCH_3.txt, using the platform's separator. A null argument
	 * is printed as the text null.
	 */
	public static String getDataFetchFileName(Long discProcessId,Long discProfileId,Long uniqueIdentifier) {
		String folderName = getDataFetchFolderName(discProcessId);
		return folderName + File.separator + discProfileId + "_DATA_FETCH_"+uniqueIdentifier+".txt";
	}
	
	public static String getMultiValueDataFetchFileName(Long discProcessId,Long discProfileId,Long uniqueIdentifier) {
		String folderName = getDataFetchFolderName(discProcessId);
		return folderName + File.separator + discProfileId + "_MULTI_VALUE_DATA_FETCH_"+uniqueIdentifier+".txt";
	}
	
	/**
	 * discProfileName and tempTableName go into the file name exactly as given, joined by
	 * underscores.
	 */
	public static String getTempFileName(Long discProcessId,Long discProfileId,String discProfileName,String tempTableName,Long uniqueIdentifier) {
		String folderName = getDataFetchFolderName(discProcessId);
		return folderName + File.separator + discProfileId + "_" + discProfileName + "_" + tempTableName + "_" + uniqueIdentifier + ".txt";
	}
	
	public static String getNewObjectFileName(Long discProcessId,Long discProfileId,Long uniqueIdentifier) {
		String folderName = getDataFetchFolderName(discProcessId);
		return folderName + File.separator + discProfileId + "_NEW_OBJECT_" + uniqueIdentifier + ".txt";
	}
	
	public static String getNewObjectTempFileName(Long discProcessId,Long discProfileId,Long uniqueIdentifier) {
		String folderName = getDataFetchFolderName(discProcessId);
		return folderName + File.separator + discProfileId + "_NEW_OBJECT_TEMP_" + uniqueIdentifier + ".txt";
	}
	
	public static String getDataFetchContainerFileName(Long discProcessId,Long discProfileId,Long fileContainerCounter) {
		String folderName = getDataFetchFolderName(discProcessId);
		return folderName + File.separator + discProfileId + "_DATA_FETCH_CONTAINER_"+fileContainerCounter+".txt";
	}
	
	/**
	 * The folder name comes from getDataFetchFolderName, so a missing folder is created first and
	 * then deleted.
	 */
	public static void removeDiscProfileDataFolder(Long discProcessId) {
		String folderName = getDataFetchFolderName(discProcessId);
		File directory = getFile(folderName);
		deleteDirectory(directory);
	}
	
	public static void deleteDiscProcessDataFolders() {
		// This uses new File directly instead of getFile. The filter matches any subfolder whose
		// name starts with DISC_PROCESS, which covers every folder getDataFetchFolderName creates.
		File tempFolder = new File(APFDiscoveryConstant.FileConstants.TEMP_FOLDER_PREFIX);
		if (!(tempFolder.exists() && tempFolder.isDirectory())) {
			return;
		}
		File[] discProcessDirs = tempFolder.listFiles(file -> file.isDirectory() && file.getName().startsWith("DISC_PROCESS"));
		if(discProcessDirs == null) {
			return;
		}
		for(File discProcessDir : discProcessDirs) {
			deleteDirectory(discProcessDir);
		}
	}
	
	/**
	 * Checked failures from the whitelist lookup are rethrown as unchecked exceptions, with the
	 * path in the message.
	 */
	public static File getFile(String pathName) {
        try {
            return SecurityFileUtil.getFile(pathName, WHITE_LISTED_FILE_PATH);
        } catch (Exception e) {
            throw new RuntimeException("Error while getting file for path: " + pathName, e);
        }
    }
	
	public static FileWriter getFileWriter(String pathName){
        try {
            return SecurityFileUtil.getFileWriter(pathName, WHITE_LISTED_FILE_PATH);
        } catch (Exception e) {
            throw new RuntimeException("Error while getting FileWriter for path: " + pathName, e);
        }
    }
	
	private static void createFolderIfNotExist(String folder) {
		File file = getFile(folder);
		if (file.exists()) {
			return;
		}
		file.mkdirs();
	}
	
	/**
	 * Returns false when the directory does not exist. When listFiles gives null, as for a plain
	 * file or an I/O error, it only tries to delete the entry itself.
	 */
	private static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files == null) {
				return directory.delete();
			}
			deleteFiles(files);
			return directory.delete();
		}
		return false;
	}
	
	/**
	 * Recurses into subdirectories and ignores each file delete result, so any file left behind
	 * makes the enclosing directory delete return false.
	 */
	private static void deleteFiles(File[] files) {
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else {
				file.delete();
			}
		}
	}
	
}
