/*
 * Drives the 7za command-line tool to create or update zip archives, add files to an existing one,
 * and extract them. Each operation builds an argument list: the tool path from get7zPath, a
 * command letter, the archive, then switches and file patterns. It starts that list as a child
 * process with stderr merged into stdout, logs every output line and waits for the exit. zip and
 * appendInZip turn the exit value into a JSON object under the STATUS_CODE and STATUS_MESSAGE
 * keys, while unZip returns the raw exit value.
 */
package com.calvodex.ads.fw.onpremise.util;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SevenZipUtil {

	private static Logger logger = Logger.getLogger(SevenZipUtil.class.getName());
	/**
	 * Codes stored under statusCode: 0 for exit value 0, 2 when the error text reports no disk
	 * space, and 1 for any other failure.
	 */
	public static int success = 0;
	public static int diskSpaceError = 2;
	public static int otherError = 1;
	public static String statusCode = "STATUS_CODE";
	public static String statusMessage = "STATUS_MESSAGE";

	/**
	 * contentDirectory is read only when one of the two include flags is set. The first flag adds
	 * the directory itself; the second adds only what is inside it, through a trailing wildcard.
	 */
	public static JSONObject zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo, boolean includeFilesInContentDirectory, List<String> includeFileList, List<String> excludeFileList, String archivePassword, String encAlgo, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException, JSONException {
		JSONObject status = new JSONObject();
		logger.log(Level.INFO, "Entered createZip(), backupDir :: [{0}], zipFileName :: [{1}], contentDirectory :: [{2}], includeContentDirectoryToo :: [{3}], includeFileList :: [{4}], excludeFileList :: [{5}]", new Object[] { zipFolder, zipFileName, contentDirectory, includeContentDirectoryToo, includeFileList, excludeFileList});
		if (!zipFolder.exists()) {
			zipFolder.mkdirs();
		}
		logger.log(Level.INFO, "Going to create the Incremental/Full BackUpFile :: [{0}]", zipFileName);
		List<String> commandList = new ArrayList<String>();
		commandList.add(get7zPath(sevenZipHome));
		// The u command updates the archive, creating it when absent, and -tzip forces zip format
		// whatever the file name.
		commandList.add("u");
		commandList.add(zipFolder.getAbsolutePath() + File.separator + zipFileName);
		commandList.add("-tzip");
		// Extra switches go after the archive path and before the file arguments.
		if(additionalCmd!=null && additionalCmd.size()>0) {
			commandList.addAll(additionalCmd);
		}
		if(includeContentDirectoryToo) {
			commandList.add(contentDirectory.getAbsolutePath());
		}
		if(includeFilesInContentDirectory) {
			commandList.add(contentDirectory.getAbsolutePath() + File.separator + "*");
		}
		if(includeFileList != null) {
			Iterator<String> fileIterator = includeFileList.iterator();
			while (fileIterator.hasNext()) {
				String file = fileIterator.next();
				// -i! and -x! pass each entry to 7-Zip as a name or wildcard pattern to include or
				// exclude.
				commandList.add("-i!" + file);
			}
		}
		if(excludeFileList != null) {
			Iterator<String> fileIterator = excludeFileList.iterator();
			while (fileIterator.hasNext()) {
				String file = fileIterator.next();
				commandList.add("-x!" + file);
			}
		}
		addEncryptionToCommand(commandList, archivePassword, encAlgo);
		
		Process start = null;
		BufferedReader ipBuf = null;
		String line = null;
		String data = "";
		try {
			logger.info("commandList: "+maskPassword(commandList));
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(commandList);
			pb.redirectErrorStream(true);
			start = pb.start();
			ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
			// stdout is read to its end before waitFor so the child cannot block on a full pipe.
			// stderr is merged into stdout, so 7-Zip's error text also reaches data.
			while ((line = ipBuf.readLine()) != null) {
				data = data + System.lineSeparator() + line;
				logger.info(line);
			}
			start.waitFor();
		} finally {
			if (ipBuf != null) {
				ipBuf.close();
			}
			if(start!=null) {
				start.destroy();
			}
		}
	
		// exitValue can be read here because waitFor has already returned. If start() threw, the
		// exception left the method before this line, so start is not null.
		int exitValue = start.exitValue();

		if (exitValue != 0) {
			String error = "Error Occured during Zipping";
			// On failure the message is everything from the first "System error:" in the output to
			// its end, trimmed. Without that marker the generic text is kept, and the disk-space
			// check looks only at this message.
			if(data.contains("System error:")) {
				error = data.substring(data.indexOf("System error:")).trim();
			}
			status.put(statusMessage, error);
			if(error.contains("There is not enough space on the disk.")) {
				status.put(statusCode, diskSpaceError);
			}
			else {
				status.put(statusCode, otherError);
			}
		}
		else {
			status.put(statusMessage, "SUCCESS");
			status.put(statusCode, success);
		}
		
		logger.log(Level.INFO, "Exiting createZip() with value :: [{0}]", exitValue);
		return status;
	}

	
	/**
	 * Delegates with a null password and algorithm, so no encryption switches are added.
	 */
	public static JSONObject appendInZip(String zipFilePath, List<String> includeFileList, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException, JSONException {
		return appendInZip(zipFilePath, includeFileList, (String)null, (String)null, additionalCmd, sevenZipHome);
	}
	
	/**
	 * Unlike zip, the archive must already exist, or an IOException is thrown before 7za runs.
	 * Files come only from the -i! patterns and additionalCmd, with no content directory or
	 * exclude patterns.
	 */
	public static JSONObject appendInZip(String zipFilePath, List<String> includeFileList, String archivePassword, String encAlgo, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException, JSONException {
		JSONObject status = new JSONObject();
		logger.log(Level.INFO, "Entered appendInZip(), zipFileName :: [{0}], includeFileList :: [{1}],", new Object[] { zipFilePath, includeFileList });
		if(!new File(zipFilePath).exists()) {
			throw new IOException("Zip File does not exists :: "+zipFilePath );
		}
		logger.log(Level.INFO, "Going to append files to zip :: [{0}]", zipFilePath);
		List<String> commandList = new ArrayList<String>();
		commandList.add(get7zPath(sevenZipHome));
		commandList.add("u");
		commandList.add(new File(zipFilePath).getAbsolutePath());
		commandList.add("-tzip");
		if(additionalCmd!=null && additionalCmd.size()>0) {
			commandList.addAll(additionalCmd);
		}
		
		if(includeFileList != null) {
			for(String file : includeFileList) {
				commandList.add("-i!" + file);
			}
		}
		addEncryptionToCommand(commandList, archivePassword, encAlgo);
		
		Process start = null;
		BufferedReader ipBuf = null;
		String line = null;
		String data = "";
		try {
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(commandList);
			pb.redirectErrorStream(true);
			start = pb.start();
			ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
			while ((line = ipBuf.readLine()) != null) {
				data = data + System.lineSeparator() + line;
				logger.info(line);
			}
			start.waitFor();
		} finally {
			if (ipBuf != null) {
				ipBuf.close();
			}
			if(start!=null) {
				start.destroy();
			}
		}
	
		int exitValue = start.exitValue();

		if (exitValue != 0) {
			String error = "Error Occured during Zipping";
			if(data.contains("System error:")) {
				error = data.substring(data.indexOf("System error:")).trim();
			}
			status.put(statusMessage, error);
			if(error.contains("There is not enough space on the disk.")) {
				status.put(statusCode, diskSpaceError);
			}
			else {
				status.put(statusCode, otherError);
			}
		}
		else {
			status.put(statusMessage, "SUCCESS");
			status.put(statusCode, success);
		}
		
		logger.log(Level.INFO, "Exiting appendInZip() with value :: [{0}]", exitValue);
		return status;
	}

	/**
	 * Runs without sudo, as the JVM's own user.
	 */
	public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException {
		return unZip(zipFile, destinationFolder, includeFileList, excludeFileList, archivePassword, additionalCmd,false,(String)null,sevenZipHome);
	}
	
	public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword, ArrayList<String> additionalCmd, boolean runAsDifferentUser, String userName, String sevenZipHome) throws IOException, InterruptedException {
		logger.log(Level.INFO, "Entered extract7zipFile() :: zipFileName :: [{0}]", zipFile);
		List<String> commandList = new ArrayList<String>();
		// With runAsDifferentUser set, the whole command is prefixed by sudo -u userName, so
		// userName must be non-null then; ProcessBuilder rejects null arguments.
		if(runAsDifferentUser) {
			commandList.add("sudo");
			commandList.add("-u");
			commandList.add(userName);
		}
		commandList.add(get7zPath(sevenZipHome));
		// x extracts with full paths, and -y answers yes to every prompt, so existing files are
		// overwritten without asking.
		commandList.add("x");
		commandList.add(zipFile.getCanonicalPath());
		commandList.add("-y");
		// A null destination extracts into tmp, resolved against the child's working directory,
		// which ProcessBuilder inherits from the JVM.
		commandList.add("-o" + (destinationFolder == null ? "tmp" : destinationFolder.getCanonicalPath()));
		if(additionalCmd!=null && additionalCmd.size()>0) {
			commandList.addAll(additionalCmd);
		}
		
		if(includeFileList != null) {
			Iterator<String> fileIterator = includeFileList.iterator();
			while (fileIterator.hasNext()) {
				String file = fileIterator.next();
				commandList.add("-i!" + file);
			}
		}
		if(excludeFileList != null) {
			Iterator<String> fileIterator = excludeFileList.iterator();
			while (fileIterator.hasNext()) {
				String file = fileIterator.next();
				commandList.add("-x!" + file);
			}
		}
		// Only the password switch is passed here; extraction adds no -mem switch.
		if (archivePassword != null && archivePassword.length() > 0) {
			commandList.add(getPasswordArgument(archivePassword));
		}

		Process start = null;
		BufferedReader ipBuf = null;
		String line = null;
		try {
			logger.info("commandList: "+maskPassword(commandList));
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(commandList);
			pb.redirectErrorStream(true);
			start = pb.start();
			ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
			while ((line = ipBuf.readLine()) != null) {
				logger.info(line);
			}
			start.waitFor();
		} finally {
			if (ipBuf != null) {
				ipBuf.close();
			}
			if(start!=null) {
				start.destroy();
			}
		}
		int exitValue = start.exitValue();
		logger.log(Level.INFO, "Exiting extract7zipFile() with value :: [{0}]", exitValue);
		// Returns 7za's exit value unchanged, with 0 for success and no JSON mapping as in zip.
		return exitValue;
	}

	/**
	 * Nothing is added for a null or empty password, and encAlgo is then ignored. Otherwise,
	 * encAlgo "AES256" adds -mem=AES256 after the -p switch.
	 */
	private static void addEncryptionToCommand(List<String> commandList, String archivePassword, String encAlgo) {
		if (archivePassword != null && archivePassword.length() > 0) {
			commandList.add(getPasswordArgument(archivePassword));
			if (encAlgo != null) {
				commandList.add("-mem=" + encAlgo);
			}
		}
	}

	private static String getPasswordArgument(String archivePassword) {
		// The JVM quotes the argument itself when needed, so the password is passed as is.
		return "-p" + archivePassword;
	}

	// hides the archive password switch when the command is logged
	private static String maskPassword(List<String> commandList) {
		List<String> masked = new ArrayList<String>();
		for (String arg : commandList) {
			// Any argument beginning with -p is shown as -p****, not just the password switch.
			masked.add(arg.startsWith("-p") ? "-p****" : arg);
		}
		return masked.toString();
	}

	/**
	 * On Windows the path ends in 7za.exe. Elsewhere, FileUtils.changePermissionForFile is called
	 * on 7za on every call before its path is returned.
	 */
	public static String get7zPath(String sevenZipHome) throws IOException, InterruptedException {
		String sevenZPath = null;
		if(CommonUtil.isWindows()) {
			sevenZPath = sevenZipHome + File.separator + "7za.exe";
		}
		else {
			FileUtils.changePermissionForFile(sevenZipHome + File.separator + "7za");
			sevenZPath = sevenZipHome + File.separator + "7za";
		}
		return sevenZPath;
	}
	
	/**
	 * Archives one file or folder into zipFile, including the entry itself, with no patterns,
	 * method switch or extra arguments. zipFile needs a parent path, since that folder is created
	 * when missing.
	 */
	public static JSONObject zip(File zipFile, File entryToInclude, String archivePassword, String sevenZipHome) throws InterruptedException, JSONException, IOException {
		return zip(zipFile.getParentFile(), zipFile.getName(), entryToInclude, true, false, null, null, archivePassword, null, null, sevenZipHome);
	}
}
