/*
 * Maps file reads, writes and deletes onto the local filesystem under the server home directory.
 * User operations take the ID from the current login credential and use a folder named after it,
 * while common operations use no user folder. All paths come from buildFilePath.
 */
package com.calvodex.ads.fw.onpremise.file;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 *	Onpremise file implementation of users and common files
 */
public class OnPremFileImpl implements FileAdapter {
	
	@Override
	public OutputStream writeUserFile(String relativePath) throws Exception {
		// The ID comes from the credential of the current caller and selects that user's
		// subfolder.
		Long userID = AuthUtil.getUserCredential().getUserId();
		return writeFile(userID, relativePath);
	}
	
	@Override
	public OutputStream writeCommonFile(String relativePath) throws Exception {
		return writeFile(null, relativePath);
	}
	
	@Override
	public OutputStream writeFile(Long userId, String relativePath) throws Exception {
		File file = new File(buildFilePath(userId,relativePath));
		// Missing parent folders are created first so FileOutputStream can open the file; an
		// existing file is overwritten.
		checkAndMakeParentDir(file);
		return new FileOutputStream(file);
	}
	
	private void checkAndMakeParentDir(File file) {
		// Recurses up to the first existing ancestor, then creates each missing folder on the way
		// back down, outermost first.
		if(!file.getParentFile().exists()) {
			checkAndMakeParentDir(file.getParentFile());
			file.getParentFile().mkdir();
		}
	}
	
	@Override
	public InputStream readUserFile(String relativePath) throws Exception {
		Long userID = AuthUtil.getUserCredential().getUserId();
		return readFile(userID, relativePath);
	}
	
	@Override
	public InputStream readCommonFile(String relativePath) throws Exception {
		return readFile(null, relativePath);
	}
	
	@Override
	public InputStream readFile(Long userId, String relativePath) throws Exception {
		File file = new File(buildFilePath(userId, relativePath));
		if(!file.exists()) {
			// As a fallback the path is tried as given, resolved against the working directory
			// unless absolute, with no server home or user folder.
			file = new File(relativePath);
			if(!file.exists()) {
				throw new IllegalArgumentException("No file in the specified path");
			}
		}
		return new FileInputStream(file);
	}
	
	@Override
	public boolean deleteUserFile(String relativePath) throws Exception {
		Long userID = AuthUtil.getUserCredential().getUserId();
		return deleteFile(userID, relativePath);
	}
	
	@Override
	public boolean deleteCommonFile(String relativePath) throws Exception {
		return deleteFile(null, relativePath);
	}
	
	@Override
	public boolean deleteFile(Long userId, String relativePath) throws Exception {
		File file = new File(buildFilePath(userId, relativePath));
		if(!file.exists()) {
			// Unlike readFile there is no fallback; the result is false if the file exists but
			// could not be removed.
			throw new IllegalArgumentException("No file in the specified path");
		}
		return file.delete();
	}	
	
	/**
	 * Method to construct file path in filesystem based on userID and relative file path
	 * @param userId 
	 * @param relativePath
	 * @return fileSystemPath in filesystem eg serverHome/filesPath/userID/relativePath
	 */
	public static String buildFilePath(Long userId, String relativePath) {
		// Example: server.home /opt/ads, ads.files.path files, user 7 and path a/b.txt give
		// /opt/ads/files/7/a/b.txt where / is the separator.
		StringBuilder filePathBuilder = new StringBuilder(System.getProperty("server.home"));
		String filepath = ObjectFactory.getServiceProperty("ads.files.path",null);
        if(filepath != null) {
            filePathBuilder.append(File.separator).append(filepath);
        }
		if (userId != null) {
			filePathBuilder.append(File.separator).append(userId);
		}
		filePathBuilder.append(File.separator).append(relativePath);
		return filePathBuilder.toString();
	}
}
