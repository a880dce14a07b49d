/*
 * Reads, writes, deletes and lists files on the local file system. Every relative path is resolved
 * by buildFilePath to a folder under a base path, an optional ads.files.path service folder and,
 * for per-user files, a folder named after the user id. User variants take the id from the current
 * AuthUtil credential. Common variants pass null, so no user folder is added. Writing creates
 * missing parent folders first, and reading falls back to the path exactly as given.
 */
package com.calvodex.ads.fw.onpremise.file;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OnPremFileImpl implements FileAdapter
{
	@Override
	public OutputStream writeUserFile(String filePath) throws Exception
	{
		Long userID = AuthUtil.getUserCredential().getUserId(); 
		return writeFile(userID, filePath);
	}

	@Override
	public OutputStream writeCommonFile(String filePath) throws Exception
	{
		return writeFile(null,filePath);
	}

	@Override
	public OutputStream writeFile(Long userId,String filePath) throws Exception
	{
		// FileOutputStream truncates an existing file at this path rather than appending to it.
		File file = new File(buildFilePath(userId,filePath));
		checkAndMakeParentDir(file);
		return new FileOutputStream(file);
	}

	public OutputStream overWriteUserFile(String filePath) throws Exception
	{
		return null;
	}

	public OutputStream overWriteFile(Long userId, String filePath) throws Exception
	{
		return null;
	}

	public OutputStream overWriteFile(Long userId, String filePath, String blockId) throws Exception 
	{
		return null;
	}

	public OutputStream overWriteFile(Long userId, String filePath, String blockId, String resourceId) throws Exception 
	{
		return null;
	}

	private void checkAndMakeParentDir(File file) throws IOException
	{
		// Missing folders, such as a new user's id folder, are made first so that FileOutputStream
		// does not fail with FileNotFoundException; createDirectories also makes every missing
		// ancestor.
		if(!file.getParentFile().exists())
		{
			Files.createDirectories(file.getParentFile().toPath());
		}
	}

	public InputStream readUserFile(String filePath) throws Exception
	{
		Long userID = AuthUtil.getUserCredential().getUserId();
		return readFile(userID, filePath);
	}

	@Override
	public InputStream readCommonFile(String filePath) throws Exception
	{
		return readFile(null,filePath);
	}

	public InputStream readFile(Long userId, String filePath) throws Exception
	{
		File file = new File(buildFilePath(userId,filePath));
		// When the resolved path does not exist, the raw filePath is tried as given, relative to
		// the working directory, before an IllegalArgumentException is thrown.
		if(!file.exists())
		{
			file = new File(filePath);
			if(!file.exists())
			{
				throw new IllegalArgumentException("No file in the specified path");
			}
		}
		return new FileInputStream(file);
	}

	public boolean deleteUserFile(String filePath) throws Exception
	{
		Long userID = AuthUtil.getUserCredential().getUserId();
		return deleteFile(userID, filePath);
	}

	@Override
	public boolean deleteCommonFile(String filePath) throws Exception
	{
		return deleteFile(null,filePath);
	}

	public boolean deleteFile(Long userId, String filePath) throws Exception
	{
		// Unlike readFile there is no fallback to the raw path here; the result is whatever
		// File.delete returns, which is false when the entry could not be removed.
		File file = new File(buildFilePath(userId,filePath));
		if(!file.exists())
		{
			throw new IllegalArgumentException("No file in the specified path");
		}

		return file.delete();
	}

	/**
	 * Absolute paths are returned unchanged. Example: with clustering off, server.home /opt/ads,
	 * ads.files.path files, userId 7 and filePath reports/a.csv, the result is
	 * /opt/ads/files/7/reports/a.csv where the separator is /. With ads.files.path unset, the
	 * files segment is left out.
	 */
	public static String buildFilePath(Long userId, String filePath)
	{
		if(new File(filePath).isAbsolute())
		{
			return filePath;
		}
		Boolean isClusteringEnabled = FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP");
		String initialPath;
		// The base folder comes from the cluster adapter only when FAILOVER_LB_RP is configured;
		// otherwise the server.home system property is used.
		if(isClusteringEnabled)
		{
			initialPath = ADSObjectBuilder.getClusterAdapter().getADSInitialFilePath();
		}
		else {
			initialPath = System.getProperty("server.home");
		}
		// If server.home is unset, initialPath is null and this constructor throws
		// NullPointerException.
		StringBuilder filePathBuilder = new StringBuilder(initialPath);
		String filepath = ObjectFactory.getServiceProperty("ads.files.path",null);
		if(filepath != null)
		{
			filePathBuilder.append(File.separator).append(filepath);
		}
		if(userId != null)
		{
			filePathBuilder.append(File.separator).append(userId);
		}
		filePathBuilder.append(File.separator).append(filePath);
		return filePathBuilder.toString();
	}

	public Boolean isCommonFileExists(String path) throws Exception
	{
		return isFileExists(null, path);
	}
	
	private Boolean isUserFileExists(String path) throws Exception
	{
		Long userID = AuthUtil.getUserCredential().getUserId();
		return isFileExists(userID, path);
	}
	
	private Boolean isFileExists(Long userId, String path) throws Exception
	{
		File file = new File(buildFilePath(userId,path));
		return file.exists();
	}
	
	public List<String> getCommonFileNames(String parentPath, String filePrefix) throws Exception
	{
		return getFileNames(null, parentPath, filePrefix);
	}
	
	public InputStream readUserFile(Long userId,String fileName) throws Exception {
		return readFile(userId, fileName);
	}
	
	private List<String> getUserFileNames(String parentPath, String filePrefix) throws Exception
	{
		Long userID = AuthUtil.getUserCredential().getUserId();
		return getFileNames(userID,parentPath,filePrefix);
	}
	
	private List<String> getFileNames(Long userId, String parentPath, String filePrefix) throws Exception
	{
		if(filePrefix == null)
		{
			throw new IllegalArgumentException("file prefix cannot be null"); // null check for file prefix
		}
		List<String> fileLists = new ArrayList<>();
		File folder = new File(buildFilePath(userId,parentPath));
		// listFiles returns null when the folder is missing or not a directory, which gives an
		// empty list.
		File[] files = folder.listFiles();
		if(files == null)
		{
			return fileLists;
		}
		for (final File file : files)
		{
			// Only direct children are checked, by case-sensitive name prefix, and folders match
			// as well as files. An empty prefix matches every entry, and bare names rather than
			// paths are returned.
			if(file.getName().startsWith(filePrefix))
			{
				fileLists.add(file.getName());
			}
		}
		return fileLists;
	}

    public OutputStream encryptFile(String fileId, OutputStream out, boolean useGZIP, String refreshToken) throws Exception
    {
        return null;
    }

	public InputStream decryptFile(String fileId, InputStream in, boolean useGZIP, String refreshToken) throws Exception {
		return null;
	}
}
