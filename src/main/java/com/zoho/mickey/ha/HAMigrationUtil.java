/*
 * Copies installation files to a peer server and prepares Windows shares and network connections
 * for that copy. pushChanges builds a robocopy command on Windows, or an rsync-over-ssh command on
 * other systems that is written to sync.sh and run with sh. Both run from the server's bin
 * directory, so the relative "..\" and "../" sources resolve against the server directory. The
 * PowerShell helpers quote names, check or set SMB share encryption, and map or unmap a remote
 * path by feeding credentials to a script's prompts. loadPPMFileList fills a shared static list
 * that isExistInPPM later queries, so it must run first.
 */
package com.zoho.mickey.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HAMigrationUtil {

	private static final Logger LOGGER = Logger.getLogger(HAMigrationUtil.class.getName());	   
	/**
	 * Filled by loadPPMFileList and read by isExistInPPM. It is appended to and never cleared, so
	 * loading twice keeps duplicates; contains() is unaffected by them.
	 */
	private static List<String> filesInPPM = new ArrayList<>();

	/**
	 * Passed to ssh as the identity file only when pushChanges is called with useCredentials set;
	 * if it is missing, that call fails before anything runs.
	 */
	public static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");
	public static final File POWERSHELL_SCRIPT_FILE = Paths.get(AppResources.SERVER_HOME, "bin", "MapNetworkDrive.ps1").toFile();
	/**
	 * Takes an operation and a remote path. "connect" prompts twice with Read-Host for username
	 * and password and maps the path with no local drive letter; "disconnect" removes it. Any
	 * other operation does nothing.
	 */
	public static final String POWERSHELL_SCRIPT_CONTENT = "Param (\n" + 
			"    [Parameter(Mandatory=$True)] [string]$Operation,\n" + 
			"    [Parameter(Mandatory=$True)] [string]$RemotePath\n" + 
			")\n" + 
			"$network = New-Object -ComObject WScript.Network\n" + 
			"\n" + 
			"function connectRemoteServer{\n" + 
			"    $Username = Read-Host 'Enter Username:'\n" + 
			"    $Password = Read-Host 'Enter Password:'\n" + 
			"    $network.MapNetworkDrive('', $RemotePath, $false, $Username, $Password)\n" + 
			"}\n" + 
			"\n" + 
			"function disconnectRemoteServer{\n" + 
			"    $network.RemoveNetworkDrive($RemotePath)\n" + 
			"}\n" + 
			"\n" + 
			"\n" + 
			"if('connect' -ceq $Operation){\n" + 
			"    connectRemoteServer\n" + 
			"}\n" + 
			"elseif('disconnect' -ceq $Operation){\n" + 
			"    disconnectRemoteServer\n" + 
			"}";

	/**
	 * True only when the processor registered as "HA" reports the type "HA"; false when the XML
	 * file or the entry is absent.
	 */
	public static boolean isHAEnabled()	throws Exception{
		try {
			String type = "HA";
			String value = HAMigrationUtil.getType(type);
			return value!=null?value.equals(type):Boolean.FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static boolean isDataBaseHAEnabled()	throws Exception{
		try {
			String type = "DataBaseHA";
			// The lookup is still by the "HA" processor name; only the expected type differs, so
			// this is true when that processor reports "DataBaseHA".
			String value = HAMigrationUtil.getType("HA");
			return value!=null?value.equals(type):Boolean.FALSE;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * To parse module-startstop-processors.xml and checks list of Connectors
	 * added in ModuleStartStopProcessor and it's Type [HA/DataBaseHA]
	 * @param entry processor name
	 * @return HA_TYPE [HA/DataBaseHA]
	 * @throws Exception
	 */
	private static String getType(String entry) throws Exception {
		File file = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "module-startstop-processors.xml").toFile();
		if(!file.exists()){
			return null;
		}
		DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
		Document doc = docBuilder.parse(file);
		Element root = doc.getDocumentElement();
		NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
		int length = connList.getLength();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Element connectorEl = (Element) connList.item(i);
				// The first element whose PROCESSOR_NAME matches wins; later duplicates are never
				// read.
				if(connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)){
					String className = connectorEl.getAttribute("CLASSNAME");
					// The class is loaded by name and needs a public no-argument constructor; a
					// cast failure or reflection error propagates to the caller.
					HA instance = (HA) Class.forName(className).newInstance();
					return instance.getType();
				}
			}
		}
		return null;
	}

	/**
	 * To parse the PPM's inf.xml and collect the files it contains
	 */
	public static void loadPPMFileList(Properties properties) {
		// inf.xml sits one level above the backup directory under server.dir, and both system
		// properties must be set.
		Path infXmlPath = Paths.get(System.getProperty("server.dir"), System.getProperty("backUpDir"), "..", "inf.xml");
		LOGGER.log(Level.INFO, "Going to read file ::: {0}", infXmlPath.toAbsolutePath());
		XmlParser xmlParser = new XmlParser(infXmlPath.toString());
		Object context = properties.getProperty("context");
		// The "context" property selects one UpdateData entry. Every file name in each of its file
		// groups is appended to filesInPPM.
		UpdateData ud = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
		Vector v = ud.getContextVector();
		FileGroup fg;
		for (int i = 0; i < v.size(); i++) {
			fg = (FileGroup) v.get(i);
			Vector v1 = fg.getFileNameVector();
			for (int j = 0; j < v1.size(); j++) {
				filesInPPM.add(v1.get(j).toString());
			}
		}
	}

	public static boolean isExistInPPM(String fileName) {
		return filesInPPM.contains(fileName);
	}


	public static void pushChanges(String peerIP, String remoteInstallationDir,String dirName, List<String> toExclude, List<String> toExcludeFiles) throws Exception {
		pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, false, null);
	}

	public static void pushChanges(String peerIP, String remoteInstallationDir,String dirName, List<String> toExclude, List<String> toExcludeFiles, boolean isFile, String userName) throws Exception {
		pushChanges(peerIP, remoteInstallationDir,dirName, toExclude, toExcludeFiles, isFile, userName, false);
	}

	/**
	 * The shorter overloads default isFile to false, userName to null and useCredentials to false.
	 */
	public static void pushChanges(String peerIP, String remoteInstallationDir,String dirName, List<String> toExclude, List<String> toExcludeFiles, boolean isFile, String userName, boolean useCredentials) throws Exception {
		int exitValue = 0;
		boolean isWindows = UpdateManagerUtil.isWindows();
		File syncFile = null;
		List<String> commandList = new ArrayList<>();
		if(isWindows) {
			String fileName = null;
			if(isFile) {
				// A file path is split at its last separator: "conf\ha\auth.pem" becomes dirName
				// "conf\ha" and file filter "auth.pem", because robocopy takes a source directory
				// plus a file name. A bare name leaves dirName empty, so the server directory root
				// is used.
				if(dirName.contains(File.separator)) {
					String path = dirName;
					int index = path.lastIndexOf(File.separator);
					dirName = path.substring(0, index);
					fileName = path.substring(index+1);
				}else {
					fileName=dirName;
					dirName = "";
				}

			}
			commandList.add("C:\\windows\\system32\\robocopy");
			commandList.add("..\\"+dirName);
			commandList.add("\\\\" + peerIP + "\\" + remoteInstallationDir + "\\"+dirName);
			if(fileName!=null){
				commandList.add(fileName);
			}
			// /MIR, which also deletes extra files at the destination, applies only to whole
			// directories, never to a single-file copy.
			if(!isFile) {
				commandList.add("/MIR");
			}
			commandList.add("/tee");
			if(toExclude != null && toExclude.size() > 0){
				commandList.add("/XD");
				commandList.addAll(toExclude);
			}
			if(toExcludeFiles != null && toExcludeFiles.size() > 0){
				commandList.add("/XF");
				commandList.addAll(toExcludeFiles);
			}
			// 32 copy threads, with no retries and no wait between them, so a locked file fails at
			// once instead of stalling the sync.
			commandList.add("/MT:32");
			commandList.add("/R:0");
			commandList.add("/W:0");
		}else {
			List<String> linuxCommandList = new ArrayList<>();
			// The trailing slash makes rsync copy a directory's contents into the matching remote
			// directory. For "conf" and remote "/opt/app", the source is ../conf/ and the target
			// is /opt/app/conf/.
			String dirToMirror = isFile?dirName:(StringUtils.isEmpty(dirName)?"":(dirName + "/"));
			linuxCommandList.add("rsync");
			linuxCommandList.add("-aHAXxv");
			linuxCommandList.add("--numeric-ids");
			linuxCommandList.add("--progress");
			linuxCommandList.add("--delete");
			// Keeps the generated script itself from being mirrored or deleted on the peer.
			linuxCommandList.add("--exclude=sync.sh");
			if(CollectionUtils.isNotEmpty(toExclude)) {
				toExclude.forEach(dir -> linuxCommandList.add(quoteShellArgument("--exclude=" + dir)));
			}
			if(CollectionUtils.isNotEmpty(toExcludeFiles)) {
				toExcludeFiles.forEach(file -> linuxCommandList.add(quoteShellArgument("--exclude=" + file)));
			}
			linuxCommandList.add("-e");
			if(useCredentials) {
				if(!PEM_FILE_PATH.toFile().exists()) {
					throw new Exception("PEM file to authenticate with peer server does not exist");
				}
				// The literal double quotes keep the whole ssh command as one word when sh parses
				// sync.sh.
				linuxCommandList.add("\"ssh -i \"" + PEM_FILE_PATH.toAbsolutePath() + "\" -T -c aes128-ctr -o Compression=no -x\"");
			}else {
				linuxCommandList.add("\"ssh -T -c aes128-ctr -o Compression=no -x\"");
			}

			// Ends option parsing, so a path beginning with "-" is not read as an rsync option.
			linuxCommandList.add("--");
			linuxCommandList.add(quoteShellArgument("../"+dirToMirror));
			// The remote path is quoted twice. sh strips the outer quotes, so rsync gets
			// user@peer:'/opt/app/conf/' and the remote shell still sees a quoted path.
			linuxCommandList.add(quoteShellArgument((userName != null ? userName + "@" : "") + peerIP + ":" + quoteShellArgument(remoteInstallationDir + "/"+dirToMirror)));
			LOGGER.log(Level.INFO, "Writing comman to sync.sh file ::: {0}", linuxCommandList);
			syncFile = Paths.get(UpdateManagerUtil.getServerDir(), "sync.sh").toFile();
			// The "rw" mode does not truncate an existing file, so a leftover sync.sh is
			// truncated before the new command is written. The file is deleted only after a
			// successful sync.
			try (RandomAccessFile f = new RandomAccessFile(syncFile.getAbsolutePath(), "rw")) {
				f.setLength(0);
				for (String cmd : linuxCommandList) {
					f.write(cmd.toString().getBytes());
					f.write(" ".getBytes());
				}
			}
			commandList.add("sh");
			commandList.add(syncFile.getAbsolutePath());
			LOGGER.log( Level.INFO, "Command to be executed ::: {0}", commandList);
		}
		LOGGER.info("command to be executed to sync files" + commandList);
		exitValue= executeCommand(commandList);
		if(isWindows) {
			// Exit codes 8 to 16 and anything above 17 throw; 0 to 7 and exactly 17 pass.
			if(exitValue > 7 && exitValue < 17) {
				throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
			}
			if(exitValue > 17) {
				throw new Exception("Error in executing script. ErrorCode :[ " + exitValue + " ]");
			}
		}else {
			if(exitValue != 0) {
				throw new Exception("Error in mirroring Files. ErrorCode :[ " + exitValue + " ]");
			}
			// sync.sh is removed only on success; a non-zero exit throws first and leaves the
			// script in place.
			FileUtils.deleteFile(syncFile);
		}
		LOGGER.info("Mirroring completed. ExitValue :[ "+exitValue+" ]");
	}

	/**
	 * Splits a comma list and moves entries containing "*" into filesWithPattern. The loop walks
	 * the original array while each removal builds a new array, so "a.txt,*.log,b" yields "*.log"
	 * in the list and returns "a.txt,b".
	 */
	static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {
		String excludedFiles[] = toExcludeFiles.split(",");
		for(String file : excludedFiles) {
			if(file.contains("*")) {
				filesWithPattern.add(file);
				excludedFiles = ArrayUtils.removeElement(excludedFiles, file);
			}
		}
		return String.join(",", excludedFiles);
	}

	/**
	 * On Windows "/" is replaced by File.separator, and elsewhere "\", so mixed input gets the
	 * local separator. Blank entries are skipped; for example "conf/ha,,bin" with prefix "..\"
	 * gives "..\conf\ha" and "..\bin" on Windows.
	 */
	public static List<String> getList(String prefix, String prop, String suffix){
		if (prop == null) {
			throw new IllegalArgumentException("Property to be splitted cannot be null");
		}
		List<String> list = new ArrayList<>();
		String[] parts = prop.split(",");
		String separator  = UpdateManagerUtil.isWindows()?"/":"\\";
		for(String entry : parts){
			if(entry.trim().length()>0) {
				entry = entry.replace(separator, File.separator); 
				list.add((prefix + entry+suffix).trim());
			}
		}
		return list;
	}


	/**
	 * Treats any non-zero exit of Get-SmbShare as unsupported; always false off Windows.
	 */
	public static boolean isWinShareEncryptionSupported() throws Exception{
		if(!UpdateManagerUtil.isWindows()){
			return false;
		}

		List<String> isEncryptionSupported = new ArrayList<>();
		isEncryptionSupported.add("powershell.exe");
		isEncryptionSupported.add("-Command");
		isEncryptionSupported.add("\"Get-SmbShare\"");
		if (executePowerShellCommand(isEncryptionSupported) != 0) {
			return false;
		}
		return true;
	}



	public static boolean encryptWindowsShare(String shareName) throws Exception{

		if(!UpdateManagerUtil.isWindows()){
			return false;
		}

		// Rejected because each command is wrapped in double quotes for -Command, and a double
		// quote in the name would end that string early.
		if(shareName.contains("\"")) {
			throw new Exception("Invalid windows share name :: " + shareName);
		}
		String quotedShareName = quotePowerShellLiteral(shareName);

		List<String> isShareExists = new ArrayList<>();
		isShareExists.add("powershell.exe");
		isShareExists.add("-Command");
		isShareExists.add("\"Get-SmbShare -Name " + quotedShareName + "\"");
		// The steps run in order: the share must exist, an already encrypted share returns false
		// with no change, and only then is encryption set. True means this call changed it.
		if (executePowerShellCommand(isShareExists) != 0) {
			throw new Exception("windows share with name :: " + shareName + " does not exist");
		}

		List<String> isShareEncrypted = new ArrayList<>();
		isShareEncrypted.add("powershell.exe");
		isShareEncrypted.add("-Command");
		isShareEncrypted.add("\"Get-SmbShare -Name " + quotedShareName + " -EncryptData $true\"");
		if (executePowerShellCommand(isShareEncrypted) == 0) {
			return false;
		}

		List<String> encryptShare = new ArrayList<>();
		encryptShare.add("powershell.exe");
		encryptShare.add("-Command");
		encryptShare.add("\"Set-SmbShare -Name " + quotedShareName + " -EncryptData $true\"");
		// Suppresses the confirmation prompt so the command cannot wait for input.
		encryptShare.add("-Confirm:$false");
		if (executePowerShellCommand(encryptShare) == 0) {
			LOGGER.log(Level.INFO, "Windows share is encrypted in this system");
			return true;
		}
		throw new Exception("Exception occurred while setting encryption for windows share");
	}

	private static int executeCommand(List<String> commandList) throws InterruptedException, IOException {
		Process p = null;
		try {
			// Runs in <server>/bin so relative paths in the commands resolve from there; when no
			// server directory is known, dirPath is null.
			File dirPath = UpdateManagerUtil.getServerDir() != null ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
			p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
			UpdateManagerUtil.dump(p, LOGGER);
			p.waitFor();
			return p.exitValue();
		}finally {
			if(p != null) {
				// destroy in finally also stops the process when waiting is interrupted or dump
				// throws.
				p.destroy();
			}
		}
	}

	private static int executePowerShellCommand(List<String> commandList) throws InterruptedException, IOException {
		Process p = null;
		try {
			File dirPath = UpdateManagerUtil.getServerDir() != null ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
			p = UpdateManagerUtil.executeCommand(commandList, null, dirPath);
			// Closing the Stream explicitly to mark the end of the execution
			p.getOutputStream().close();
			UpdateManagerUtil.dump(p, LOGGER);
			p.waitFor();
			return p.exitValue();
		}finally {
			if(p != null) {
				p.destroy();
			}
		}
	}

	private static String quoteShellArgument(String value) {
		// Wraps in single quotes and turns each ' into '\'' (close, escaped quote, reopen), so a'b
		// becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private static String quotePowerShellLiteral(String value) {
		// Doubles straight and typographic single quotes, which PowerShell treats alike inside
		// single-quoted strings: it's becomes 'it''s'.
		return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
	}

	/**
	 * Escapes by doubling each double quote, so ab"c becomes ab""c; a null credential throws
	 * NullPointerException.
	 */
	public static String sanitizeCredential(String credential){
		if(credential.contains("\"")){
			credential = credential.replace("\"", "\"\"");
		}
		return credential;
	}

	/**
	 * False for any credential containing a double quote; null throws NullPointerException.
	 */
	public static boolean validateCredential(String credential){
		if(credential.contains("\"")){
			return false;
		}
		return true;
	}

	private static void executeConnectionCommand(List<String> commandList, String username, String password) {
		Process process = null;
		StringBuffer resultMessage = new StringBuffer();
		try {                
			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			process = processBuilder.start();

			// Username and password are written as two lines in the order the script's Read-Host
			// prompts ask, and closing the writer ends stdin.
			try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
				bufferedWriter.write(username + "\n");
				bufferedWriter.write(password + "\n");
				bufferedWriter.flush();
			}

			process.waitFor();
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
				String line = null;
				// Error output is gathered up to the first line starting with "At"; any gathered
				// text counts as a connection failure.
				while ((line = bufferedReader.readLine()) != null && !line.startsWith("At")) {
					resultMessage.append(line);
				}
			}

			if(resultMessage.length() != 0){
				throw new RuntimeException("Remote node connection failed. Message:: "+resultMessage);
			}
		} catch (Exception exception) {
			// The failure thrown just above is also caught here, so callers always get this
			// wrapper with the specific message kept as its cause.
			throw new RuntimeException("Exception occurred during connection command execution.", exception);
		}finally {
			if(process != null) {
				process.destroy();
			}
		}
	}

	public static void createConnection(String remotePath, String username, String password) {
		List<String> commandList = new ArrayList<>();
		commandList.add("powershell.exe");
		commandList.add("-ExecutionPolicy");
		commandList.add("Bypass");
		commandList.add("&");
		// The script path is placed in single quotes without escaping and invoked through the &
		// call operator; only the remote path goes through quotePowerShellLiteral.
		commandList.add("'"+POWERSHELL_SCRIPT_FILE.getAbsolutePath() +"'");
		commandList.add("connect");
		commandList.add(quotePowerShellLiteral(remotePath));
		executeConnectionCommand(commandList, username, password);
	}

	public static void deleteConnection(String remotePath) {
		List<String> commandList = new ArrayList<>();
		commandList.add("powershell.exe");
		commandList.add("-ExecutionPolicy");
		commandList.add("Bypass");
		commandList.add("&");
		commandList.add("'"+POWERSHELL_SCRIPT_FILE.getAbsolutePath() +"'");
		commandList.add("disconnect");
		commandList.add(quotePowerShellLiteral(remotePath));
		// Empty credentials are written only to fill stdin, since the disconnect branch of the
		// script never prompts.
		executeConnectionCommand(commandList, "", "");
	}
}
