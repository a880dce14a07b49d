/*
 * Runs the 7-Zip standalone binary as a child process to create or update zip archives, add files
 * to an existing archive and extract archives. Each public operation builds an argument list: the
 * binary path from get7zPath, a command letter, the archive path, switches, include and exclude
 * filters and an optional password. It then starts the process with stderr merged into stdout,
 * reads the output into the log and waits for the exit code. zip and appendInZip turn that code
 * into a JSON status under the STATUS_CODE and STATUS_MESSAGE keys, while unZip returns the raw
 * code. Logged commands go through maskPassword, which must rebuild exactly the string
 * getPasswordArgument produces.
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
	 * Values stored under the statusCode key: 0 when 7-Zip exits with 0, 2 when its output reports
	 * a full disk, 1 for any other nonzero exit.
	 */
	public static int success=0;
	public static int diskSpaceError=2;
	public static int otherError=1;
	/**
	 * Key names of the JSON object returned by zip and appendInZip.
	 */
	public static String statusCode="STATUS_CODE";
	public static String statusMessage="STATUS_MESSAGE";
	
    /**
     * Returns a status object rather than throwing on a 7-Zip failure; IOException and
     * InterruptedException still propagate when the process cannot be started or waited on.
     * includeContentDirectoryToo and includeFilesInContentDirectory each add their own argument,
     * so setting both passes the directory twice in two forms.
     */
    public static JSONObject zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo, boolean includeFilesInContentDirectory, List<String> includeFileList, List<String> excludeFileList, String archivePassword, String encAlgo, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException, JSONException {
    	JSONObject status=new JSONObject();
    	logger.log(Level.INFO,"Entered createZip(), backupDir :: [{0}], zipFileName :: [{1}], contentDirectory :: [{2}], includeContentDirectoryToo :: [{3}], includeFileList :: [{4}], excludeFileList :: [{5}]", new Object[]{zipFolder, zipFileName, contentDirectory, includeContentDirectoryToo, includeFileList, excludeFileList});

        // 7-Zip writes the archive into this folder, so it is created first when absent.
        if (!zipFolder.exists()) {
        	zipFolder.mkdirs();
        }
        logger.log(Level.INFO,"Going to create the Incremental/Full BackUpFile :: [{0}]", zipFileName);
        List<String> commandList = new ArrayList<>();
        commandList.add(get7zPath(sevenZipHome));
        // The "u" command creates the archive when it is missing and otherwise adds new and
        // changed files to it, so repeated calls with the same name grow one archive.
        commandList.add("u");
        //Archive
        commandList.add(zipFolder.getAbsolutePath() + File.separator + zipFileName);
        // Forces zip format whatever extension zipFileName has.
        commandList.add("-tzip");		//Type of Archive
        
        // Extra switches go after the archive path and before the file arguments.
        if(additionalCmd!=null && additionalCmd.size()>0){
        	commandList.addAll(additionalCmd);
        }
        
        // Passing the directory itself stores its entries under the directory's own name as the
        // top folder.
        if (includeContentDirectoryToo) {
            commandList.add(contentDirectory.getAbsolutePath());
        }
        // The trailing "*" adds the directory's contents, so entries sit at the archive root
        // without the directory name.
        if (includeFilesInContentDirectory) {
            commandList.add(contentDirectory.getAbsolutePath()+File.separator+"*");
        }
        
        if (includeFileList != null) {
            Iterator<String> fileIterator = includeFileList.iterator();
            while(fileIterator.hasNext()){
                String file = fileIterator.next();
                commandList.add("-i!" + file);
            }
        }
        if (excludeFileList != null) {
            Iterator<String> fileIterator = excludeFileList.iterator();
            while(fileIterator.hasNext()){
                String file = fileIterator.next();
                commandList.add("-x!" + file);
            }
        }
        // Appended last; nothing is added when the password is null or empty.
        addEncryptionToCommand(commandList, archivePassword, encAlgo);
        
        Process start = null;
        BufferedReader ipBuf = null;
        int exitValue;
        // Collects every output line, each preceded by a line separator, so the error text can be
        // searched after the exit.
        String data = "";                                                                            
        try {
        	logger.info("commandList: " + maskPassword(commandList, archivePassword));
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(commandList);
            // With stderr merged, one reader drains both streams and 7-Zip's error text also lands
            // in data.
            pb.redirectErrorStream(true);
            start = pb.start();

            ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String line = null;
            // The child's stdout is drained before waitFor(). If 7-Zip fills the pipe buffer while
            // nothing reads it, it blocks and waitFor() never returns. Stderr is merged into stdout.
            while ((line = ipBuf.readLine()) != null) {
            	data += System.lineSeparator() + line;
                logger.info(line);
            }
            // exitValue is only assigned here; if start() or reading throws, the exception leaves
            // the method after the finally block runs.
            start.waitFor();
            exitValue = start.exitValue();
        } finally {
            if (ipBuf != null) {
                ipBuf.close();
            }
            if (start != null) {
                // Also ends the child when reading or waiting threw before it finished.
                start.destroy();
            }
        }
        
        // The message runs from the first "System error:" to the end of the output, trimmed. For
        // example, output ending in "System error:" then "There is not enough space on the disk."
        // yields that text and code 2. Without that marker the generic message is kept, which
        // never contains the disk text, so the code is 1.
        if (exitValue != 0) {
    		String error = "Error Occured during Zipping";
			if (data.contains("System error:")) 
				error = data.substring(data.indexOf("System error:")).trim();
			status.put(statusMessage,error);
			if(error.contains("There is not enough space on the disk."))
				status.put(statusCode,diskSpaceError);
			else 
				status.put(statusCode,otherError);
		} else {
			status.put(statusMessage,"SUCCESS");
			status.put(statusCode,success);
		}

        logger.log(Level.INFO, "Exiting createZip() with value :: [{0}]", exitValue);
        return status;
    }

    /**
     * Same as the full overload with null password and algorithm, so no encryption switches are
     * added.
     */
    public static JSONObject appendInZip(String zipFilePath, List<String> includeFileList, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException, JSONException {
        return appendInZip(zipFilePath, includeFileList, (String) null, (String) null, additionalCmd, sevenZipHome);
    }

    /**
     * Throws IOException before running anything when the archive is missing. Files are chosen
     * only through the -i! switches, with no path arguments; since no working directory is set on
     * the ProcessBuilder, relative patterns resolve against this JVM's current directory.
     */
    public static JSONObject appendInZip(String zipFilePath, List<String> includeFileList, String archivePassword, String encAlgo, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException, JSONException {
    	JSONObject status=new JSONObject();
    	logger.log(Level.INFO, "Entered appendInZip(), zipFileName :: [{0}], includeFileList :: [{1}],", new Object[]{zipFilePath, includeFileList});
        
        if (!(new File(zipFilePath).exists())) {
        	throw new IOException("Zip File does not exists :: " +zipFilePath); 
        }
        logger.log(Level.INFO, "Going to append files to zip :: [{0}]", zipFilePath);
        List<String> commandList = new ArrayList<>();
        commandList.add(get7zPath(sevenZipHome));
        commandList.add("u");
        commandList.add(new File(zipFilePath).getAbsolutePath());
        commandList.add("-tzip");//Type of Archive
        
        if(additionalCmd!=null && additionalCmd.size()>0){
        	commandList.addAll(additionalCmd);
        }
        
        if (includeFileList != null) {
            for (String file : includeFileList) {
               commandList.add("-i!" + file);
            }
        }
        addEncryptionToCommand(commandList, archivePassword, encAlgo);
        
        Process start = null;
        BufferedReader ipBuf = null;
        int exitValue;
        String data = "";
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(commandList);
            pb.redirectErrorStream(true);
            start = pb.start();

            ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String line = null;
            while ((line = ipBuf.readLine()) != null) {
            	data += System.lineSeparator() + line;
                logger.info(line);
            }
            start.waitFor();
            exitValue = start.exitValue();
        } finally {
            if (ipBuf != null) {
                ipBuf.close();
            }
            if (start != null) {
                start.destroy();
            }
        }
        // Same classification as in zip: 2 for the disk-space text after "System error:",
        // otherwise 1.
        if (exitValue != 0) {
    		String error = "Error Occured during Zipping";
			if (data.contains("System error:")) 
				error = data.substring(data.indexOf("System error:")).trim();
			status.put(statusMessage,error);
			if(error.contains("There is not enough space on the disk."))
				status.put(statusCode,diskSpaceError);
			else 
				status.put(statusCode,otherError);
		} else {
			status.put(statusMessage,"SUCCESS");
			status.put(statusCode,success);
		}

        logger.log(Level.INFO, "Exiting appendInZip() with value :: [{0}]", exitValue);
        return status;
    }

    /**
     * Runs 7-Zip as the current user, with no sudo prefix.
     */
    public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword, ArrayList<String> additionalCmd, String sevenZipHome) throws IOException, InterruptedException {
    	return unZip(zipFile, destinationFolder, includeFileList, excludeFileList, archivePassword, additionalCmd, false, null, sevenZipHome);
    }
    
    /**
     * With runAsDifferentUser set, "sudo -u userName" is put in front of the binary, so userName
     * must be non-null then; ProcessBuilder.start throws NullPointerException for a null element.
     * Returns 7-Zip's exit code unchanged, 0 on success.
     */
    public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword, ArrayList<String> additionalCmd, boolean runAsDifferentUser, String userName, String sevenZipHome) throws IOException, InterruptedException {
        logger.log(Level.INFO, "Entered extract7zipFile() :: zipFileName :: [{0}]", zipFile);
        List<String> commandList = new ArrayList<>();
        
        if(runAsDifferentUser){
        	commandList.add("sudo");
        	commandList.add("-u");
        	commandList.add(userName);
        }
        
        commandList.add(get7zPath(sevenZipHome));
        // "x" extracts with full stored paths, and "-y" answers yes to every prompt, so existing
        // files are overwritten.
        commandList.add("x");
        commandList.add(zipFile.getCanonicalPath());
        commandList.add("-y");
        // The output folder follows "-o" with no space; a null folder gives "-otmp", a path
        // relative to the current working directory.
        commandList.add("-o" + (destinationFolder == null ? "tmp" : destinationFolder.getCanonicalPath()));
        
        if(additionalCmd!=null && additionalCmd.size()>0){
        	commandList.addAll(additionalCmd);
        }
        
        if (includeFileList != null) {
            Iterator<String> fileIterator = includeFileList.iterator();
            while(fileIterator.hasNext()){
                String file = fileIterator.next();
                commandList.add("-i!" + file);
            }
        }
        if (excludeFileList != null) {
            Iterator<String> fileIterator = excludeFileList.iterator();
            while(fileIterator.hasNext()){
                String file = fileIterator.next();
                commandList.add("-x!" + file);
            }
        }
        // Only the password is passed; extraction reads the encryption method from the archive, so
        // no -mem switch is added.
        if (archivePassword != null && archivePassword.length() > 0) {
            commandList.add(getPasswordArgument(archivePassword));
        }
        Process start = null;
        BufferedReader ipBuf = null;
        int exitValue;
        try {
        	logger.info("commandList: " + maskPassword(commandList, archivePassword));
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(commandList);
            pb.redirectErrorStream(true);
            start = pb.start();

            ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String line = null;
            // Output is only logged here, since this method reports the exit code alone.
            while ((line = ipBuf.readLine()) != null) {
                logger.info(line);
            }
            start.waitFor();
            exitValue = start.exitValue();
        } finally {
            if (ipBuf != null) {
                ipBuf.close();
            }
            if (start != null) {
                start.destroy();
            }
        }

        logger.log(Level.INFO, "Exiting extract7zipFile() with value :: [{0}]", exitValue);
        return exitValue;
    }
    
    /**
     * For example, password "secret" with encAlgo "AES256" appends "-psecret" and "-mem=AES256". A
     * non-null encAlgo is ignored when there is no password.
     */
    private static void addEncryptionToCommand(List<String> commandList, String archivePassword, String encAlgo){
        if (archivePassword != null && archivePassword.length() > 0) {
            commandList.add(getPasswordArgument(archivePassword));
            if(encAlgo != null) {
                commandList.add("-mem=" + encAlgo);
            }
        }
    }
    
    private static String getPasswordArgument(String archivePassword){
    	// The JVM quotes the argument itself when needed, so the password is passed as is.
    	// maskPassword() must build this same string, or the log will show the password in
    	// clear text.
    	return "-p" + archivePassword;
    }

    // Copy of the command with the password argument hidden, for logging
    private static List<String> maskPassword(List<String> commandList, String archivePassword){
        // With no password there is nothing to hide, so the caller's list itself is returned.
        if (archivePassword == null || archivePassword.length() == 0) {
            return commandList;
        }
        String passwordArgument = getPasswordArgument(archivePassword);
        List<String> maskedList = new ArrayList<>(commandList);
        // Changes a copy, so the list handed to ProcessBuilder keeps the real password; every
        // element equal to the full argument is replaced.
        for (int i = 0; i < maskedList.size(); i++) {
            if (passwordArgument.equals(maskedList.get(i))) {
                maskedList.set(i, "-p****");
            }
        }
        return maskedList;
    }

	/**
	 * On Windows the path is always 7za.exe under sevenZipHome. Elsewhere it is 7za, or 7zzs when
	 * 7za does not exist; 7zzs is returned even when it is missing too. On non-Windows systems the
	 * chosen path is passed to FileUtils.changePermissionForFile before it is returned.
	 */
	public static String get7zPath(String sevenZipHome) throws IOException, InterruptedException {
		String sevenZPath=null;
		if(CommonUtil.isWindows()){
			sevenZPath=sevenZipHome + File.separator + "7za.exe";
		}else{
			sevenZPath=sevenZipHome + File.separator + "7za";
			if(!new File(sevenZPath).exists()){
				//Fall back to the 7zzs binary when 7za is not present
				sevenZPath=sevenZipHome + File.separator + "7zzs";
			}
			FileUtils.changePermissionForFile(sevenZPath);
		}
		return sevenZPath;
	}

	/**
	 * The archive goes into zipFile's parent folder under zipFile's name, and entryToInclude is
	 * stored under its own name. No filters, extra switches or encryption algorithm are passed, so
	 * a given password uses 7-Zip's default zip method.
	 */
	public static JSONObject zip(File zipFile, File entryToInclude, String archivePassword, String sevenZipHome) throws InterruptedException, JSONException, IOException {
		return zip(zipFile.getParentFile(), zipFile.getName(), entryToInclude, true, false, null, null, archivePassword, null, null, sevenZipHome);
	}
}
