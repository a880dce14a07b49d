/*
 * Reads and writes files on SMB shares addressed by UNC paths such as \\server\share\folder, using
 * the smbj client with one stored credential, and several storage helpers fall back to the local
 * file system for other paths. getCredential loads the credential from the ADSMCredentials table
 * and caches it per module name. getDiskShare turns it into a cached connection and session per
 * server and a cached share per \\server\share, and each path helper splits the UNC string into
 * server, share and share-relative folder before asking getDiskShare for the share. Report code
 * builds on this to create output folders, list and delete report files, build an optionally
 * AES-encrypted zip and attach files to mail. setCredential refreshes the credential cache and
 * discards the cached connections, sessions and shares, so the next access authenticates again.
 */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.utils.SmbFiles;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmbjUtil {
	
	private static Logger logger = Logger.getLogger(SmbjUtil.class.getName());
	/**
	 * Credential lists from getCreds, keyed by the module string passed to getCredential, which
	 * may be the combined "DEFAULT,FILE_SERVER_MGMT" key; empty lookups are not stored, so a
	 * missing row is queried again on every call.
	 */
	private static Hashtable<String,ArrayList<String>> credentialMap			= new Hashtable<String,ArrayList<String>>();
	/**
	 * Authenticated sessions keyed by server name; getDiskShare reuses one only while its
	 * connection is still connected.
	 */
	private static Hashtable<String, Session>		   sessionMap				= new Hashtable<String,Session>();
	/**
	 * Connected shares keyed by the UNC prefix \\server\share; closeSmbUtil leaves any share found
	 * here open so it can be reused.
	 */
	private static Hashtable<String, DiskShare >	   shareMap					= new Hashtable<String, DiskShare>();
	/**
	 * Connections keyed by server name, one per server, reused by getDiskShare while connected.
	 */
	private static Hashtable<String,Connection>		   connectionMap				= new Hashtable<String,Connection>();
	
	private static String   SHARE_PATH_AUTH_TABLE                 = "ADSMCredentials";
	
	/**
	 * Values of the MODULE column; a row shared by both modules stores them joined by a comma, as
	 * DEFAULT,FILE_SERVER_MGMT.
	 */
	private static String SHARE_PATH_AUTH_MODULE_DEFAULT			= "DEFAULT";
	
	private static String SHARE_PATH_AUTH_MODULE_FILE_SERVER			= "FILE_SERVER_MGMT";
	
	/**
	 * Message keys that the permission check can return as errors: the fallback invalid_location
	 * plus each key handleSmbException can produce; authentication_required is not in the set.
	 */
	public static HashSet<String> smbErrorSet = new HashSet<>();
	
	static {
		smbErrorSet.add("client.reports.SchedulerAction.text.invalid_location");
		smbErrorSet.add("client.reports.SchedulerAction.text.access_denied");
		smbErrorSet.add("client.reports.SchedulerAction.no_host_found");
		smbErrorSet.add("client.reports.SchedulerAction.host_unreachable");
		smbErrorSet.add("client.reports.SchedulerAction.authentication_failed");
	}
	
	/**
	 * Prefers a row stored under DEFAULT alone and only then the row shared by DEFAULT and
	 * FILE_SERVER_MGMT; an empty list means no SMB credential is configured, which
	 * isValidUNCPath(path, true) treats as SMB being off.
	 */
	public static ArrayList<String> getCredential() {
		ArrayList<String> creds = getCredential(SHARE_PATH_AUTH_MODULE_DEFAULT, true);
		if(!creds.isEmpty()) {
			return creds;
		}
		return getCredential(SHARE_PATH_AUTH_MODULE_DEFAULT + "," + SHARE_PATH_AUTH_MODULE_FILE_SERVER, true);
	}
	
	/**
	 * With the flag false, a module without its own row falls back to the shared
	 * DEFAULT,FILE_SERVER_MGMT row.
	 */
	public static ArrayList<String> getCredential(String moduleName) {
		return getCredential(moduleName, false);
	}
	
	/** 
	 * 
	 * @param moduleName module whose credential is looked up
	 * @param useOnlyProvidedModuleName if false, the combined default/file server credential also matches
	 * @return 0th index holds username, 1st holds password, 2nd holds domain name, 3rd holds logon name
	 */
	public static ArrayList<String> getCredential(String moduleName, boolean useOnlyProvidedModuleName) {
		// The cache is keyed by moduleName alone, so a result found through the shared-row
		// fallback is later returned for that module even when the flag is true.
		if(credentialMap.containsKey(moduleName)) {
			return credentialMap.get(moduleName);
		}
		ArrayList<String> creds = new ArrayList<>();
		try {
			SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable(SHARE_PATH_AUTH_TABLE));
			query.addSelectColumn(Column.getColumn(SHARE_PATH_AUTH_TABLE, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(SHARE_PATH_AUTH_TABLE, "USERNAME"));
			query.addSelectColumn(Column.getColumn(SHARE_PATH_AUTH_TABLE, "PASSWORD"));
			// Selects rows whose MODULE column matches moduleName; with the flag false the shared
			// row is OR-ed into the same query.
			Criteria criteria =  new Criteria(Column.getColumn(SHARE_PATH_AUTH_TABLE, "MODULE"), moduleName, 0);
			if(!useOnlyProvidedModuleName) {
				criteria = criteria.or(new Criteria(Column.getColumn(SHARE_PATH_AUTH_TABLE, "MODULE"), SHARE_PATH_AUTH_MODULE_DEFAULT + "," + SHARE_PATH_AUTH_MODULE_FILE_SERVER, 0));
			}
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(SHARE_PATH_AUTH_TABLE);
				// Only the first returned row is used; when both a module row and the shared row
				// match, the one returned first by the query wins.
				if(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					// getCreds splits the stored logon into user, password, domain and logon; a
					// blank username or password gives an empty list, which is cached too.
					creds = getCreds((String)row.get("USERNAME"), (String)row.get("PASSWORD"));
					credentialMap.put(moduleName,creds);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return creds;
	}
	
	/**
	 * Writes to the shared DEFAULT,FILE_SERVER_MGMT row when one exists, so a single credential
	 * serving both modules stays in one row; otherwise the DEFAULT row is created or updated.
	 */
	public static void setCredential(String username, String password, boolean isEnabled) {
		ArrayList<String> creds = getCredential(SHARE_PATH_AUTH_MODULE_DEFAULT + "," + SHARE_PATH_AUTH_MODULE_FILE_SERVER, true);
		if(creds.isEmpty()) {
			setCredential(username, password, isEnabled, SHARE_PATH_AUTH_MODULE_DEFAULT);
		} else {
			setCredential(username, password, isEnabled, SHARE_PATH_AUTH_MODULE_DEFAULT + "," +SHARE_PATH_AUTH_MODULE_FILE_SERVER);
		}
	}
	
	public static void setCredential(String username, String password, boolean isEnabled, String moduleName) {
		try {
			SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable(SHARE_PATH_AUTH_TABLE));
			query.addSelectColumn(Column.getColumn(SHARE_PATH_AUTH_TABLE, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(SHARE_PATH_AUTH_TABLE, "USERNAME"));
			query.addSelectColumn(Column.getColumn(SHARE_PATH_AUTH_TABLE, "PASSWORD"));
			query.setCriteria(new Criteria(Column.getColumn(SHARE_PATH_AUTH_TABLE, "MODULE"), moduleName, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// No row yet: a row is inserted only when enabling; disabling a credential that was
			// never stored leaves the table as it is.
			if(dataObject.isEmpty()) {
				if(isEnabled) {
					DataObject dob = CommonUtil.getPersistence().constructDataObject();
					Row row = new Row(SHARE_PATH_AUTH_TABLE);
					row.set("USERNAME", username);
					row.set("PASSWORD", password);
					row.set("MODULE", moduleName);
					dob.addRow(row);
					CommonUtil.getPersistence().add(dob);
				}
			} else {
				// An existing row is updated in place when enabling and deleted when disabling;
				// only the first matching row is touched.
				if(isEnabled) {
					Row row = dataObject.getFirstRow(SHARE_PATH_AUTH_TABLE);
					row.set("USERNAME", username);
					row.set("PASSWORD", password);
					row.set("MODULE", moduleName);
					dataObject.updateRow(row);
				} else {
					dataObject.deleteRow(dataObject.getFirstRow(SHARE_PATH_AUTH_TABLE));
				}
				CommonUtil.getPersistence().update(dataObject);
			}
			// Lookups for DEFAULT and FILE_SERVER_MGMT may have cached the shared row through
			// getCredential's fallback, so those entries are dropped and the next lookup reads the
			// table again.
			if(moduleName.equals(SHARE_PATH_AUTH_MODULE_DEFAULT +"," + SHARE_PATH_AUTH_MODULE_FILE_SERVER)) {
				if(credentialMap.containsKey(SHARE_PATH_AUTH_MODULE_DEFAULT)) {
					credentialMap.remove(SHARE_PATH_AUTH_MODULE_DEFAULT);
				}
				if(credentialMap.containsKey(SHARE_PATH_AUTH_MODULE_FILE_SERVER)) {
					credentialMap.remove(SHARE_PATH_AUTH_MODULE_FILE_SERVER);
				}
			}
			if(isEnabled) {
				credentialMap.put(moduleName, getCreds(username, password));
			} else {
				credentialMap.remove(moduleName);
			}
			// Replacing the three caches makes every later getDiskShare open a new connection,
			// session and share authenticated with the new credential; the old objects are only
			// dropped from these maps here.
			sessionMap = new Hashtable<>();
			shareMap = new Hashtable<>();
			connectionMap = new Hashtable<>();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prepares the output folder for one scheduled report run and returns its UNC path, or "" when
	 * an error occurs before the path is set. overWrite with dontCreateExtraFolder writes into
	 * filePath itself after deleting earlier outputs of this schedule; overWrite alone reuses
	 * filePath\reports\<schedule> after emptying it; with neither flag a new
	 * filePath\reports\<date>\<schedule><time> folder is created.
	 */
	public static String makeDirectory(Long loginId, Long scheduleId, String scheduleName, String filePath, boolean overWrite, boolean dontCreateExtraFolder) {
		String directory = "";
		String createdDirectory = "";
		try {
			// A trailing backslash lets folder names be appended directly, e.g. \\srv\share
			// becomes \\srv\share\.
			if(!filePath.endsWith("\\"))
				filePath+="\\";
			// Spaces are removed before the name is used in folders and suffix matching, so "Daily
			// Audit" becomes "DailyAudit".
			scheduleName = scheduleName.replaceAll(" ", "");
			if (overWrite) {
				if(dontCreateExtraFolder) {
					directory = "";
					// isOverWrite true makes getSmbJDirectory create any missing folders before
					// the listing below.
					Directory smbDirectory = getSmbJDirectory(filePath, "", false, true);
					DiskShare share = smbDirectory.getDiskShare();
					if(isExists(share) && isDirectory(filePath, share)) {
						String listPath = getListPath(filePath);
						for (FileIdBothDirectoryInformation fileEntry : share.list(listPath)) {
							String fileName = fileEntry.getFileName();
					    	fileName =removeExtension(fileName);
					    	// Earlier outputs of this schedule are recognised by the name before
					    	// the extension ending in _<schedule>, e.g. Logons_DailyAudit.pdf for
					    	// schedule DailyAudit.
					    	if(fileName.endsWith("_"+scheduleName)){
					    		try {
									// Files are deleted by opening them with delete-on-close and
									// closing; a failure on one file is printed and the loop moves
									// on.
									File f = getSmbJFile(filePath, fileEntry.getFileName(), true, false);
									f.deleteOnClose();
									f.close();
					    		}catch(Exception e) {
									e.printStackTrace();
								}
					    	}
						}
					}
					closeSmbUtil(null, null, smbDirectory);
				} else {
					// Without the date layer each run of a schedule writes into
					// reports\<schedule>, so every existing entry other than . and .. is removed
					// first.
					directory = ("reports\\" + scheduleName);
					Directory smbJDirectory = getSmbJDirectory(	filePath + directory, "", false,	true);
					if(isExists(smbJDirectory.getDiskShare()) && isDirectory(filePath + directory, smbJDirectory.getDiskShare())) {
						String listDir = getListPath(filePath + directory);
						for (FileIdBothDirectoryInformation fileEntry : smbJDirectory.getDiskShare().list(listDir)) {
							try {
								String fileName = fileEntry.getFileName();
								if(fileName.equalsIgnoreCase(".") || fileName.equalsIgnoreCase("..")) {
									continue;
								}
								File f = getSmbJFile(filePath + directory, fileEntry.getFileName(), true, false);
								f.deleteOnClose();
								f.close();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					closeSmbUtil(null, null, smbJDirectory);
				}
			} 
			// When overWrite is false but dontCreateExtraFolder is true, directory stays empty and
			// filePath itself is returned.
			if (!overWrite && !dontCreateExtraFolder) {
				Long time = System.currentTimeMillis();
				Date date = new Date(time);

				String dateFormat = "yyyy-MM-dd";
				// Gives folders of the form reports\yyyy-MM-dd\<schedule>hh-mm-ss, so runs of one
				// schedule on one day share a date folder and differ by the time suffix.
				String timeFormat = "hh-mm-ss";

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				String formattedCurrentDate = simpleDateFormat.format(date);
				// Removes any commas, slashes or spaces from the formatted date so it stays a
				// single path segment.
				formattedCurrentDate = formattedCurrentDate.replaceAll("[,/ ]",	"");

				SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(timeFormat);
				String formattedCurrentTime = simpleTimeFormat.format(date);
				
				directory = "reports\\" + formattedCurrentDate + "\\"+ scheduleName + formattedCurrentTime;
			}
			createdDirectory = filePath + directory;
			// mkdirs runs under the class lock so concurrent runs creating the same parent folders
			// do so one at a time; the handle is closed at once because only the folder is needed.
			synchronized (SmbjUtil.class) {
				Directory directory1 = getSmbJDirectory(createdDirectory, "", true, true);
				closeSmbUtil(null, null, directory1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return createdDirectory;
	}
	
	/**
	 * Deletes every file directly inside sharePath but not the folder itself. The folder is opened
	 * with throwException true, so an unreachable path goes to the outer catch before anything is
	 * deleted.
	 */
	public static void deleteSMBDirectory(String sharePath, boolean deleteZip) {
		try {
			Directory smbDirectory = getSmbJDirectory(sharePath, "", true, false); 
			DiskShare share = smbDirectory.getDiskShare();
			String listPath = getListPath(sharePath);
			for(FileIdBothDirectoryInformation fileEntry: share.list(listPath)) {
				try {
					String fileName = fileEntry.getFileName();
					if(fileName.equalsIgnoreCase(".") || fileName.equalsIgnoreCase("..")) {
						continue;
					}
					// The test is on the name ending in zip, without a dot and ignoring case, so
					// Report.ZIP is kept too unless deleteZip is true.
					if(fileName.toLowerCase().endsWith("zip") && !deleteZip) {
						continue;
					}
					File f = getSmbJFile(sharePath, fileEntry.getFileName(), true, false);
					f.deleteOnClose();
					f.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			closeSmbUtil(null, null, smbDirectory);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a UNC path into the share-relative folder smbj expects: each double backslash is
	 * removed, the rest split on single backslashes, the first two parts skipped as server and
	 * share and the others joined with /. \\srv\share\reports\x gives reports/x, and \\srv\share
	 * gives "", meaning the share root.
	 */
	private static String getListPath(String sharePath) throws Exception {
		sharePath = sharePath.replace("\\\\", "");
		String pathArray[] = sharePath.split("\\\\");
		String folderName = "";
		for(int i =2; i<pathArray.length; i++) {
			folderName += (folderName.length() > 0 ? "/" : "") + pathArray[i]; 
		}
		return folderName;
	}
	
	/**
	 * Lists files in sharePath whose extension, upper-cased, is in types, so types must hold
	 * upper-case extensions such as PDF. Each match becomes a JSON object with its name without
	 * extension, lower-case type, formatted write time, status and size; an error returns the list
	 * built so far.
	 */
	public static JSONArray getSmbFilesInFolder(String sharePath,ArrayList<String> types){
		JSONArray fileList = new JSONArray();
		try{
			Directory smbDirectory = getSmbJDirectory(sharePath, "", false, false); 
			DiskShare share = smbDirectory.getDiskShare();
			String listPath = getListPath(sharePath);
			for(FileIdBothDirectoryInformation fileEntry: share.list(listPath)) {
				JSONObject temp = new JSONObject();
				String fileName = fileEntry.getFileName();
				String ext = getFileExtension(fileName);
				if(fileName.equalsIgnoreCase(".") || fileName.equalsIgnoreCase("..") || !types.contains(ext.toUpperCase())) {
					continue;
				}
				Date lasModified = fileEntry.getLastWriteTime().toDate();
				// A zero-byte file is reported as Failed, any content as Completed.
				String status = fileEntry.getEndOfFile() > 0 ? "Completed" : "Failed";
				temp.put("Name", fileName.replace("."+ext,""));
				temp.put("Type", ext.toLowerCase());
				temp.put("Modified", new SimpleDateFormat("d MMM yyyy hh:mm aaa").format(lasModified));
				temp.put("Status", status);
				temp.put("Link", fileName);
				temp.put("length", fileEntry.getEndOfFile());
				fileList.put(temp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileList;
	}
	
	/**
	 * Streams the zip to a servlet response; see the six-argument form.
	 */
	public static void makeZipwithSmb(String storageDir, String password,ArrayList<String> list, HttpServletResponse response, String zipName) {
		makeZipwithSmb(storageDir, password, list, response, zipName, null);
	}
	
	/**
	 * Builds a zip in a local temp folder named by the current millis, copies it to
	 * storageDir\zipName on the share, and then either streams it to response and empties
	 * storageDir, or copies it to output and deletes the zipped files. zipName defaults to
	 * admp-reports.zip when null or empty.
	 */
	public static void makeZipwithSmb(String storageDir, String password,ArrayList<String> list, HttpServletResponse response, String zipName, OutputStream output) {
		try {
			String folderName = String.valueOf(System.currentTimeMillis());
			String tempDir = System.getProperty("server.dir") + java.io.File.separator + "audit-data" + java.io.File.separator +"SmbJutil"+java.io.File.separator+folderName;
			// All backslashes in the temp path are turned into forward slashes.
			tempDir = tempDir.replaceAll("\\\\", "/");
			String zipDir = storageDir;
			java.io.File zpff = new java.io.File(tempDir);
			if(!zpff.exists()) {
				zpff.mkdirs();
			}
			if(zipName == null || zipName.equals("")) {
				tempDir+=java.io.File.separator+"admp-reports.zip";
				zipName = "admp-reports.zip";
			} else {
				tempDir+=java.io.File.separator+zipName;
			}
			// FILE_OVERWRITE_IF creates the remote zip, or truncates an existing one, before any
			// source file is read.
			File zpf = getSmbJFile(zipDir, zipName, false, true);
			zpff = new java.io.File(tempDir);
			// Removes a leftover local zip of the same name so zip4j starts a new archive instead
			// of adding to an old one.
			if(zpff.exists()) {
				zpff.delete();
			}
			ZipFile zipFile = new ZipFile(tempDir);
			ZipParameters zp = new ZipParameters();
			zp.setCompressionMethod(CompressionMethod.DEFLATE);
			zp.setCompressionLevel(CompressionLevel.NORMAL);
			// A non-empty password switches every entry to AES-256 encryption; otherwise entries
			// are only deflated.
			if(password != null && !password.equals("")){
				zp.setEncryptFiles(true);
		        zp.setEncryptionMethod(EncryptionMethod.AES);
		        zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		        zipFile.setPassword(password.toCharArray());
			}
			if(list != null) {
				for(String file : list) {	
					File f;
					String path;
					// Entries starting with a double backslash are absolute UNC paths; anything
					// else is a name inside storageDir.
					if(file != null && !file.isEmpty() && file.startsWith("\\\\")){
						f = getSmbJFile(file, "", false, false);
						path = file;
					}else{
						f = getSmbJFile(storageDir, file, false, false);
						path = storageDir + "\\" + file;
					}
					// Only plain files are zipped; each entry takes the last segment of its UNC
					// path as its name inside the zip.
					if(isExists(f.getDiskShare()) && !f.getFileInformation().getStandardInformation().isDirectory()) {
						String fileName = f.getUncPath();
						fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
						zp.setFileNameInZip(fileName);
						InputStream inzp = f.getInputStream();
						zipFile.addStream(new BufferedInputStream(inzp), zp); 	
	
						inzp.close();
						f.close();
					}
				}
			} else {
				// With no list, every file directly in storageDir is zipped, subfolders skipped,
				// and each path is collected in list.
				Directory dir = getSmbJDirectory(storageDir, "", false, false);
				if(isExists(zpf.getDiskShare()) && isDirectory(storageDir, zpf.getDiskShare())) {
					DiskShare share = dir.getDiskShare();
					list = new ArrayList<>();
					String listPath = getListPath(storageDir);
					for(FileIdBothDirectoryInformation fileEntry: share.list(listPath)) {
						String fileName = fileEntry.getFileName();
						if(fileName.equalsIgnoreCase(".") || fileName.equalsIgnoreCase("..") || isDirectory(storageDir + "\\" +fileName, share)) {
							continue;
						}
						zp.setFileNameInZip(fileName);
						File file = getSmbJFile(storageDir, fileName, false, false); 
						if(isExists(file.getDiskShare())){
							InputStream inzp = file.getInputStream();
							zipFile.addStream(new BufferedInputStream(inzp), zp);
			
							String path = file.getPath();
							list.add(path);
							inzp.close();
						}
						file.close();
					}
				}
			}
			// Copies the finished local zip into the remote zip opened above in 1 KB chunks.
			FileInputStream fis=null;
			OutputStream sof = null;
			try {
				fis = new FileInputStream(tempDir);
				sof = zpf.getOutputStream();
				byte[] bytes = new byte[1024];
				int length;
				while ((length = fis.read(bytes)) >= 0) {
					sof.write(bytes, 0, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				if(fis != null) {
					fis.close();
				}
				if(sof != null) {
					sof.close();
				}
			}
			zpf.close();
			
			// The response path names the download ADMPReports.zip whatever zipName is and then
			// deletes every file in storageDir, zips included; the stream path deletes only the
			// entries of list.
			if (response != null) {
				response.reset();
				response.setContentType("application/zip");
				response.setHeader("content-disposition","attachment;filename=ADMPReports.zip");
				Files.copy(Paths.get(tempDir), response.getOutputStream());
				deleteSMBDirectory(storageDir, true);
			} else if (output != null) {
				Files.copy(Paths.get(tempDir), output);
				deleteFile(list);
			}
			// The local temp zip is removed in both cases; its millis-named folder is left in
			// place.
			zpff = new java.io.File(tempDir);
			if(zpff.exists()) {
				zpff.delete();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds report files from an SMB folder to a mail multipart. FILES attaches each UNC path in
	 * fileList or, with an empty list, each file in directory, skipping zips; ZIP attaches one zip
	 * found in directory. Failures are printed and leave the multipart with whatever was already
	 * added.
	 */
	public static void addSMBAttachementToMail(String directory, ArrayList fileList, String attachType, boolean isNotification, String scheduleName, Multipart multipart   ) {
		try {
	    	if (attachType.equalsIgnoreCase("FILES")) {
				File[] fList = null;
				ArrayList<String> fileNames = new ArrayList<String>();
				if (fileList != null && !fileList.isEmpty()) {
					int len = fileList.size();
					fList = new File[len];
					for (int i = 0; i < fileList.size(); i++) {
						fList[i] = getSmbJFile((String) fileList.get(i), "", false, false);
						// Uses the name reported by the server, falling back to the last segment
						// of the UNC path.
						String fileName = fList[i].getFileInformation().getNameInformation();
						if(fileName == null || fileName.isEmpty()){
							fileName = (String) fileList.get(i);
							fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
						}
						fileNames.add(fileName);
					}
				} else {
					fList = null;
					ArrayList<File> list = new ArrayList<File>();
					Directory dir = getSmbJDirectory(directory, "", false, false);
					if(isExists(dir.getDiskShare()) && dir.getFileInformation().getStandardInformation().isDirectory()) {
						DiskShare share = dir.getDiskShare();
						String listPath = getListPath(directory);
						for(FileIdBothDirectoryInformation fileEntry: share.list(listPath)) {
							String fileName = fileEntry.getFileName();
							if(fileName.equalsIgnoreCase(".") || fileName.equalsIgnoreCase("..") || isDirectory(directory + "\\" +fileName, share)) {
								continue;
							}
							File file = getSmbJFile(directory, fileName, false, false);
							fileNames.add(fileName);
							list.add(file);
						}
					}
					fList = list.toArray(new File[list.size()]);
				}
				// Nothing to attach: returns before the multipart is touched.
				if(fList == null || fList.length == 0){
					return;
				}
				for (int i = 0; i < fList.length; i++) {
					// Names are MIME-encoded with B encoding in the platform file encoding;
					// fileNames and fList share indexes, so the name at i belongs to the file at
					// i.
					String attachName = MimeUtility.encodeText(fileNames.get(i), System.getProperty("file.encoding"), "B");
					// Zip files are not attached in FILES mode.
					if(attachName.toLowerCase().endsWith(".zip")) {
						continue;
					}
					MimeBodyPart messageBodyPart = new MimeBodyPart();    					
					InputStream inStream = fList[i].getInputStream();
					// ByteArrayDataSource reads the whole stream into memory, so the stream and
					// file can be closed right after the part is added.
					DataSource source = new ByteArrayDataSource(inStream, new MimetypesFileTypeMap().getContentType(attachName));
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(attachName);
					multipart.addBodyPart(messageBodyPart);                    
					inStream.close();
					closeSmbUtil(null, fList[i], null);
				}
			} else if (attachType.equalsIgnoreCase("ZIP")) {
				File localFile = null;
				String attName = "";
				if(fileList != null && fileList.size()>=1){
			    	String path = (String)fileList.get(0);
			    	// With fileList, the zip is named by the last segment of its first entry and
			    	// opened inside directory.
			    	attName = MimeUtility.encodeText(path.substring(path.lastIndexOf("\\")+1), System.getProperty("file.encoding"), "B");
			    	localFile = getSmbJFile(directory, attName, true, false);
				}else{						
					// AuditReport.zip is the name for notifications; otherwise the attachment is
					// named <schedule>.zip.
					attName = "AuditReport.zip";
					if (!isNotification) {
						attName = MimeUtility.encodeText((scheduleName+".zip"), System.getProperty("file.encoding"), "B");
					}
					try {
						// Tries directory itself as the zip, then directory\<attName>, then
						// directory\admp-reports.zip, each later attempt running only when the
						// earlier one throws.
						localFile = getSmbJFile(directory, "", true, false);
					} catch (Exception e1) {	
						
						logger.log(Level.INFO, "SmbjUtil add smb to mail 1 " + e1.getMessage());
						  
						if(localFile != null) {
							localFile.close();
					    }
						try {
							localFile = getSmbJFile(directory, attName, true, false);
						}catch (Exception e2) {
						
							logger.log(Level.INFO, "SmbjUtil add smb to mail 2 " + e2.getMessage());
							if(localFile != null) {
								localFile.close();
							}
							localFile = getSmbJFile(directory, "admp-reports.zip", true, false);
						}
					}
				}	 				
				MimeBodyPart messageBodyPart = new MimeBodyPart();    
				InputStream inStream = localFile.getInputStream();
				DataSource source = new ByteArrayDataSource(inStream, "application/zip");
				messageBodyPart.setDataHandler(new DataHandler(source));
				messageBodyPart.setFileName(attName);                        
				multipart.addBodyPart(messageBodyPart);
				inStream.close();
				localFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
	    }
	}
	
	/**
	 * Opens a file under a UNC path with full access; sharePath is split as in getListPath and
	 * fileName, when non-empty, becomes the last segment. isOverWrite uses FILE_OVERWRITE_IF,
	 * which creates or truncates the file; otherwise FILE_OPEN needs it to exist. With
	 * throwException false a failure is logged and null returned, so the caller must check the
	 * result.
	 */
	public static File getSmbJFile(String sharePath, String fileName, boolean throwException, boolean isOverWrite)throws Exception {	
		File result = null;
		DiskShare share = null;
		try {
			sharePath = sharePath.replace("\\\\", "");
			String pathArray[] = sharePath.split("\\\\");
			// A path with no share segment, such as \\srv, leaves pathArray with one element and
			// fails here, following the throwException rule.
			String serverName = pathArray[0];
			String shareName = pathArray[1];
			String folderName = "";
			for(int i =2; i<pathArray.length; i++) {
				folderName += (folderName.length() > 0 ? "/" : "") + pathArray[i]; 
			}
			share = getDiskShare(serverName, shareName);
			if(fileName != null && !fileName.isEmpty()) {
				folderName += "/"+fileName;
			}
			if(isOverWrite) {
				result = share.openFile(folderName, EnumSet.of(AccessMask.GENERIC_ALL), null,SMB2ShareAccess.ALL,SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
			} else {
				result = share.openFile(folderName, EnumSet.of(AccessMask.GENERIC_ALL), null,SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
			}	
		}catch(Exception e) {
			if(throwException) {
				throw e;
			} else {
				logger.log(Level.INFO, "SmbjUtil get smbFile : " + e.getMessage());
				if(share != null) {
					share.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * True only when the resolved path names an existing file; a path that resolves to the share
	 * root gives false, and errors are printed and give false.
	 */
	public static boolean isSmbFileExists(String sharePath, String fileName, boolean throwException, boolean isOverWrite)throws Exception {
		boolean isExists = false;
		DiskShare share = null;
		try {
			sharePath = sharePath.replace("\\\\", "");
			String pathArray[] = sharePath.split("\\\\");
			String serverName = pathArray[0];
			String shareName = pathArray[1];
			String folderName = "";
			for(int i =2; i<pathArray.length; i++) {
				folderName += (folderName.length() > 0 ? "/" : "") + pathArray[i]; 
			}
			share = getDiskShare(serverName, shareName);
			if(fileName != null && !fileName.isEmpty()) {
				folderName += "/"+fileName;
			}
			if(!folderName.isEmpty()) {
				isExists = share.fileExists(folderName);
			} else {
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}
	
	/**
	 * Same resolution as isSmbFileExists but for folders; the share root counts as existing
	 * whenever the share is connected.
	 */
	public static boolean isSmbFolderExists(String sharePath, String fileName, boolean throwException, boolean isOverWrite)throws Exception {
		boolean isExists = false;
		DiskShare share = null;
		try {
			sharePath = sharePath.replace("\\\\", "");
			String pathArray[] = sharePath.split("\\\\");
			String serverName = pathArray[0];
			String shareName = pathArray[1];
			String folderName = "";
			for(int i =2; i<pathArray.length; i++) {
				folderName += (folderName.length() > 0 ? "/" : "") + pathArray[i]; 
			}
			share = getDiskShare(serverName, shareName);
			if(fileName != null && !fileName.isEmpty()) {
				folderName += "/"+fileName;
			}
			if(!folderName.isEmpty()) {
				isExists = share.folderExists(folderName);
			} else {
				return share.isConnected();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}
	
	/**
	 * Opens a directory, creating it first only when isOverWrite is set.
	 */
	public static Directory getSmbJDirectory(String sharePath, String folderName, boolean throwException, boolean isOverWrite) throws Exception {
		return getSmbJDirectory(sharePath, folderName, throwException, isOverWrite, false, "");
	}
	
	/**
	 * Opens sharePath/folderName as a directory for reading attributes. isOverWrite creates the
	 * whole path first with mkdirs; addTempFolder instead discards the computed path, then creates
	 * and opens tempFolder taken relative to the share root. Failures throw when throwException is
	 * set, otherwise they are logged and null is returned.
	 */
	public static Directory getSmbJDirectory(String sharePath, String folderName, boolean throwException, boolean isOverWrite, boolean addTempFolder, String tempFolder) throws Exception {
		Directory directory = null;
		try {
			sharePath = sharePath.replace("\\\\", "");
			String pathArray[] = sharePath.split("\\\\");
			String serverName = pathArray[0];
			String shareName = pathArray[1];
			String folderPath = "";
			for(int i =2; i<pathArray.length; i++) {
				folderPath += (folderPath.length() > 0 ? "/" : "") + pathArray[i]; 
			}
			DiskShare share = getDiskShare(serverName, shareName);
			if(!folderName.isEmpty()) {
				folderPath += "/"+folderName;
			}
			if(isOverWrite || addTempFolder) {
				if(addTempFolder) {
					folderPath = tempFolder;
				}
				new SmbFiles().mkdirs(share, folderPath);
			}
			directory = share.openDirectory(folderPath, EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES),null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		}catch(Exception e) {
			if(throwException) {
				throw e;
			} else {
				logger.log(Level.INFO, "SmbjUtil getSmbJDirectory : " + e.getMessage());
			}
		}
		return directory;
	}
	
	/**
	 * Opens a file or folder with full access; share.open returns whichever kind the entry is.
	 * Path and failure rules match getSmbJFile, except the share is not closed on failure.
	 */
	public static DiskEntry getSmbJDiskEntry(String sharePath, String folderOrFileName, boolean throwException, boolean isOverWrite) throws Exception{
		DiskEntry result = null;
		try {
			sharePath = sharePath.replace("\\\\", "");
			String pathArray[] = sharePath.split("\\\\");
			String serverName = pathArray[0];
			String shareName = pathArray[1];
			String folderPath = "";
			for(int i =2; i<pathArray.length; i++) {
				folderPath += (folderPath.length() > 0 ? "/" : "") + pathArray[i]; 
			}
			DiskShare share = getDiskShare(serverName, shareName);
			if(!folderOrFileName.isEmpty()) {
				folderPath += "/"+folderOrFileName;
			}
			if(isOverWrite) {
				result = share.open(folderPath, EnumSet.of(AccessMask.GENERIC_ALL), null,SMB2ShareAccess.ALL,SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
			} else {
				result = share.open(folderPath, EnumSet.of(AccessMask.GENERIC_ALL), null,SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
			}
		}catch(Exception e) {
			if(throwException) {
				throw e;
			} else {
				logger.log(Level.INFO, "SmbjUtil get getSmbJDiskEntry : " + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Returns a connected share for \\server\share, reusing or rebuilding the cached connection,
	 * session and share in that order; each layer is reused only while connected and is written
	 * back to its cache. On a failure with sessionReset false, the server's connection and session
	 * and this share are dropped from the caches and the call is retried once with sessionReset
	 * true, which rethrows a second failure.
	 */
	public static DiskShare getDiskShare(String serverName, String shareName, boolean sessionReset)throws Exception {
		DiskShare share = null;
		String link = "\\\\" + serverName + "\\" + shareName;
		try {
			Connection connection = null;
			Session session = null;
			if(connectionMap.containsKey(serverName)) {
				connection = connectionMap.get(serverName);
			}
			if(connection == null || !connection.isConnected()) {
				SmbConfig smbConfig;
				try { 
					// Limits negotiation to the listed SMB 2 dialects; if that configuration
					// cannot be built, the library defaults are used.
					smbConfig = SmbConfig.builder()
				            .withDialects(SMB2Dialect.SMB_2_0_2, SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2XX)
				            .build();
				}catch(Exception e) {
					smbConfig = SmbConfig.builder().build();
				}
				
	            SMBClient client = new SMBClient(smbConfig);
	            connection = client.connect(serverName);
			}
            connectionMap.put(serverName, connection);
			if(sessionMap.containsKey(serverName)){
				session = sessionMap.get(serverName);
			}
			// Authenticates with getCredential(): user, password and domain at indexes 0, 1 and 2;
			// with no credential stored, index 0 is missing and the call fails into the retry
			// path.
			if(session == null || !session.getConnection().isConnected()) {
				ArrayList<String> creds = getCredential();
				AuthenticationContext ac = new AuthenticationContext(creds.get(0), creds.get(1).toCharArray(),creds.get(2));
				session = connection.authenticate(ac);
			}
			sessionMap.put(serverName,session);
			if(shareMap.containsKey(link)) {
				share = shareMap.get(link);
			}
			if(share == null || !share.isConnected()) {
				share = (DiskShare) session.connectShare(shareName);
			}
			shareMap.put(link,share);
			return share;
		}catch(Exception e) {
			if(sessionReset) {
				throw e;
			} else {
				logger.log(Level.INFO, "Session cleared for server  : " + serverName);
				resetSession(link, serverName);
				return getDiskShare(serverName, shareName, true);
			}
		}
	}
	
	/**
	 * Only removes the cache entries, so the next getDiskShare rebuilds all three layers.
	 */
	private static void resetSession(String link, String serverName) throws Exception{
		if(connectionMap.containsKey(serverName)) {
			connectionMap.remove(serverName);
		}
		if(sessionMap.containsKey(serverName)){
			sessionMap.remove(serverName);
		}
		if(shareMap.containsKey(link)) {
			shareMap.remove(link);
		}
	}
	
	public static DiskShare getDiskShare(String serverName, String shareName)throws Exception {
		return getDiskShare(serverName, shareName, false);
	}
	
	public static ArrayList<String> getCreds(String logonName, String password){
		ArrayList<String> creds = new ArrayList<String>();
		try {
			if(logonName != null && !logonName.isEmpty() && password != null && !password.isEmpty()) {
				String tempArray[] = logonName.split("\\\\");
				String domain = tempArray.length > 1 ? tempArray[0] : "";
				String username = tempArray[tempArray.length-1];
				creds.add(username);
				creds.add(password);
				creds .add(domain);
				creds .add(logonName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return creds;
	}
	
	/**
	 * With checkSmbAuthenticationEnabled, a UNC path counts only while an SMB credential is
	 * stored; the helpers below use this to send UNC paths to the local file branch when there is
	 * no credential.
	 */
	public static boolean isValidUNCPath(String path, boolean checkSmbAuthenticationEnabled) {
		boolean isUNCPath = isValidUNCPath(path);
		if(checkSmbAuthenticationEnabled) {
			return isUNCPath && !(getCredential().isEmpty());
		}
		return isUNCPath;
	}
	
	public static boolean isValidUNCPath(String path){
		if(path == null) {
			return false;
		}
		// Needs two leading backslashes, a server segment, a backslash and at least one more
		// character: \\srv\share matches, \\srv and \\srv\ do not.
		String uncPathRegex = "^\\\\\\\\[^\\\\]+\\\\[^\\\\]+.*$";
		return Pattern.matches(uncPathRegex, path);
	}
	
	/**
	 * Opens the entry at filePath and reads its standard information; an entry that cannot be
	 * opened gives false.
	 */
	public static boolean isDirectory(String filePath, DiskShare diskShare) throws Exception {
		DiskEntry diskEntry = getSmbJDiskEntry(filePath, "", false, false);
		boolean result = diskEntry != null && diskEntry.getFileInformation().getStandardInformation().isDirectory();
		if(diskEntry != null) {
			diskEntry.close();
		}
		return result;
	}
	
	/**
	 * Checks only that the share is connected, not that any path on it exists.
	 */
	public static boolean isExists(DiskShare diskShare) {
		return diskShare.isConnected();
	}
	
	public static String removeExtension(String fileName) { 
	    if (fileName == null) return null; 
	    int index = FilenameUtils.indexOfExtension(fileName); 
	    return (index == -1) ? fileName : fileName.substring(0, index); 
	} 
	
	/**
	 * Takes the text after the last dot; a leading dot or no dot gives "", so .profile gives ""
	 * and a.b.pdf gives pdf.
	 */
	public static String getFileExtension(String fileName){
		if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
			return fileName.substring(fileName.lastIndexOf(".")+1);
		else
			return "";
	}
	
	/**
	 * Validates that the UNC path is reachable with the stored credential,
	 * optionally creating a temporary folder and a touch file.
	 * @param createFile true to create and delete a touch file in the path
	 * @param addTempFolder true to create tempFolder on the share
	 * @param tempFolder
	 * @return if ""(empty) - ok else error
	 */
	public static String isValidDirectory(String path, boolean createFile, boolean addTempFolder, String tempFolder) {
		String response = "";
		try {
			// Paths that are not UNC, or UNC paths with no stored credential, are reported as
			// valid without any network access.
			if(!isValidUNCPath(path, true)) {
				return response;
			}
			String error = checkPermissionAndAuthenticate(path, createFile, addTempFolder, tempFolder);
			if(error.isEmpty()) {
				return response;
			}
			return error;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Returns "" when path opens, and the optional temp folder and touch file can be created;
	 * otherwise it returns a message key. A missing credential gives authentication_required, SMB
	 * failures map through handleSmbException, and any other failure gives invalid_location.
	 */
	private static String checkPermissionAndAuthenticate(String path, boolean createFile, boolean addTempFolder, String tempFolder) {
		String status = "";
		try {
			// The current millis suffix keeps the touch file name apart from existing files and
			// from checks started in other milliseconds.
			String touchFileName = "check_permission_" + System.currentTimeMillis(); 
			ArrayList<String> creds = getCredential();
			if(!creds.isEmpty()) {
				try {
					// Throws on failure so that handleSmbException can turn the SMB status into a
					// message key. When addTempFolder is set, tempFolder is created below the
					// given path.
					getSmbJDirectory(path, addTempFolder ? tempFolder : "", true, addTempFolder);
					if(!path.endsWith("\\")) {
						path += "\\";
					}
					// The touch file goes into path\tempFolder, which is path itself when
					// tempFolder is empty.
					path = path+tempFolder;
					if(createFile) {
						// Creating the file with overwrite proves write access, and
						// delete-on-close removes it again when it is closed.
						File touchFile = getSmbJFile(path, touchFileName, true, true);
						touchFile.deleteOnClose();
						touchFile.close();
					}
				}catch(Exception smb) {
					smb.printStackTrace();
					status = handleSmbException(smb);
				}
				return status;
			}
			return "client.reports.SchedulerAction.text.authentication_required";
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return "client.reports.SchedulerAction.text.invalid_location";
	}

	/**
	 * Maps smbj status names found in the exception message to message keys, checked in order with
	 * the first match winning; any other status gives invalid_location.
	 */
	public static String  handleSmbException(Exception smbException){
		String message = smbException.getMessage();
		String result = "client.reports.SchedulerAction.text.invalid_location";
		if(message.contains("STATUS_ACCESS_DENIED")) {
			result = "client.reports.SchedulerAction.text.access_denied";
		} else if(message.contains("STATUS_INVALID_SMB")) {
			result = "client.reports.SchedulerAction.no_host_found";
		} else if(message.contains("STATUS_INVALID_DEVICE_REQUEST")) {
			result = "client.reports.SchedulerAction.host_unreachable";
		} else if(message.contains("STATUS_LOGON_FAILURE")) {
			result = "client.reports.SchedulerAction.authentication_failed";
		}
		return result;
	}
	
	/**
	 * Takes the name of the folder that holds smbFile and drops its last eight characters, e.g.
	 * \\srv\share\reports\d\Daily10-15-30\x.pdf gives Daily. A folder name shorter than eight
	 * characters throws, which is printed and gives null.
	 */
	public static String getSchedulerNameFromFilePath(File smbFile) {
		String name = null;
		try {
			String filePath = smbFile.getUncPath();
			String parentPath = filePath.substring(0, filePath.lastIndexOf("\\"));
			String folderName = parentPath.substring(parentPath.lastIndexOf("\\")+1);
			if(folderName.endsWith("\\")) {
				folderName = folderName.substring(0, folderName.length()-1);
			}
			name = folderName.substring(0, folderName.length()-8);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Closes only the first non-null argument, together with its share when that share is not
	 * held in the cache, since a cached share may be in use by other threads.
	 */
	public static void closeSmbUtil(DiskEntry entry, File file, Directory directory) {
		try {
			DiskShare share = null;
			if (entry != null) {
				share = entry.getDiskShare();
				entry.close();
			} else if (file != null) {
				share = file.getDiskShare();
				file.close();
			} else if (directory != null) {
				share = directory.getDiskShare();
				directory.close();
			}
			// containsValue compares against every cached share, so a share obtained through
			// getDiskShare stays open for reuse.
			if (share != null && !shareMap.containsValue(share)) {
				share.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same splitting as getListPath, but returns "" instead of throwing on malformed input.
	 */
	public static String getFolderPath(String path) {		
		String folderPath = "";
		try {
			path = path.replace("\\\\", "");
			String pathArray[] = path.split("\\\\");			
			for(int i =2; i<pathArray.length; i++) {
				folderPath += (folderPath.length() > 0 ? "/" : "") + pathArray[i]; 
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return folderPath;
	}
	
	/**
	 * isOverWrite true creates each missing folder along the path; failures are only logged.
	 */
	public static void createDirectoryIfNotExists(String dir) {
		try {
			getSmbJDirectory(dir, "", true, true);
		} catch(Exception e) {
			logger.log(Level.INFO, "SmbjUtil get createDirectoryIfNotExists : " + e.getMessage());
		}
	}
	
	/**
	 * Deletes each listed path: UNC paths, while a credential is stored, through SMB
	 * delete-on-close, and other strings as local files. null entries are skipped, and each
	 * failure is printed without stopping the loop.
	 */
	public static void deleteFile(ArrayList pdfFiles) {
		for (int index = 0; index < pdfFiles.size(); index++) {
			String fileName = "";
			fileName = (String) pdfFiles.get(index);
			try {
				if (fileName != null) {
					if(isValidUNCPath(fileName, true)){
						File smbFile = getSmbJFile(fileName, "", false, false);
						smbFile.deleteOnClose();
						smbFile.close();
					}else{
						java.io.File tmpFile = new java.io.File(fileName);
						tmpFile.delete();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the login fields of the domain details with the SMB credential, preferring a row
	 * stored for FILE_SERVER_MGMT alone over the shared row. USER_NAME and USER_DISTINGUISHED_NAME
	 * both receive the user part without the domain; with no credential the details come back
	 * unchanged.
	 */
	public static Properties getModifiedDomainDetails(String domainName, Long loginId) throws Exception{
		Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
		ArrayList<String> creds = getCredential(SHARE_PATH_AUTH_MODULE_FILE_SERVER, true);
		if(creds.isEmpty()) {
			creds = getCredential(SHARE_PATH_AUTH_MODULE_DEFAULT+","+SHARE_PATH_AUTH_MODULE_FILE_SERVER, true);
		}
		if(!creds.isEmpty()) {
			domainDetails.put("USER_NAME", creds.get(0));
			domainDetails.put("USER_DISTINGUISHED_NAME", creds.get(0));
			domainDetails.put("PASSWORD", creds.get(1));
		}
		return domainDetails;
	}
	
	/**
	 * Opens a stream on a UNC file over SMB or on a local file, and the caller closes it; null is
	 * returned when opening fails.
	 */
	public static InputStream getInputStream(String storagePath){
		InputStream result = null;
		try {
			if(isValidUNCPath(storagePath, true)) {
				return getSmbJFile(storagePath, "", false, false).getInputStream();
			} else {
				return new FileInputStream(storagePath);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Copies a remote file into the local target folder under the last segment of the source path,
	 * in 8 KB chunks.
	 */
	public static void remoteCopyToLocal(String source, String target) {
		InputStream inputStream = null;
	    OutputStream outputStream = null;
		try {
			File smbFile = getSmbJFile(source, "", false, false);
			inputStream = smbFile.getInputStream();
			outputStream = new FileOutputStream(target + java.io.File.separator + getFileName(source));
			byte[] buffer = new byte[8192];
	        int bytesRead;
	        while ((bytesRead = inputStream.read(buffer)) != -1) {
	            outputStream.write(buffer, 0, bytesRead);
	        }     
	        smbFile.closeNoWait();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
				outputStream.close();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Non-UNC paths, and UNC paths while no credential is stored, are checked on the local file
	 * system. For \\server\share alone the share's connection state decides; a deeper path exists
	 * only when its entry can be opened, and any failure leaves the result false.
	 */
	public static boolean isDiskEntryExists(String storagePath){
		boolean exists = false;
		try{
			if(!isValidUNCPath(storagePath, true)) {
				return new java.io.File(storagePath).exists();
			}
			storagePath = storagePath.replace("\\\\", "");
			String pathArray[] = storagePath.split("\\\\");
			String serverName = pathArray[0];
			String shareName = pathArray[1];
			if(pathArray.length == 2){
				DiskShare share = getDiskShare(serverName, shareName);
				exists = share.isConnected();
			} else {
				DiskEntry entry = getSmbJDiskEntry(storagePath,"", false, false);
				exists = entry != null ? true : false;
				entry.close();
			}
		}catch(Exception e){
			logger.log(Level.INFO, "SmbjUtil get isDiskEntryExists : " + e.getMessage());
		}
		return exists;
	}
	
	/**
	 * Returns full paths of every entry directly under storagePath, files and folders alike, as
	 * UNC paths over SMB or through listFiles locally. Errors are printed and return what was
	 * collected so far.
	 */
	public static ArrayList<String> getFilePathList(String storagePath){
		ArrayList<String> list = new ArrayList<String>();
		try{
			if(isValidUNCPath(storagePath, true)){
				DiskShare share = null;
				Directory smbDirectory = null;
				String listPath = getListPath(storagePath);
				// For the share root the share itself is listed; storagePath loses its leading
				// double backslash here, so it is added back to each result, e.g. \\srv\share
				// yields \\srv\share\a.pdf.
				if(listPath.isEmpty()) {
					storagePath = storagePath.replace("\\\\", "");
					String pathArray[] = storagePath.split("\\\\");
					String serverName = pathArray[0];
					String shareName = pathArray[1];
					share = getDiskShare(serverName, shareName);
				}else{
					smbDirectory = getSmbJDirectory(storagePath, "", false, false);
					share = smbDirectory.getDiskShare();
				}
				for(FileIdBothDirectoryInformation fileEntry: share.list(listPath)) {
					String fileName = fileEntry.getFileName();
					if(fileName.equalsIgnoreCase(".") || fileName.equalsIgnoreCase("..")) {
						continue;
					}
					String filePath = (listPath.isEmpty() ? "\\\\" : "") +storagePath+ (storagePath.endsWith("\\") ? "" : "\\") + fileName;
					list.add(filePath);
				}
				if(smbDirectory != null){
					smbDirectory.close();
				}
			}else{
				java.io.File[] fileList = new java.io.File(storagePath).listFiles();
				for(int i=0; i < fileList.length; i++){
					list.add(fileList[i].getPath());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Last write time in epoch milliseconds, read over SMB or from the local file; 0 when it
	 * cannot be read.
	 */
	public static Long getLastModified(String storagePath){
		Long lastModified = (long)0;
		try{
			if(isValidUNCPath(storagePath, true)) {
				File file = getSmbJFile(storagePath, "", false, false);
				lastModified = file.getFileInformation().getBasicInformation().getLastWriteTime().toEpochMillis();	
				file.close();
			} else {
				lastModified = new java.io.File(storagePath).lastModified();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return lastModified;
	}
	
	/**
	 * For UNC paths the hash is that of a java.io.File built from the path string, computed only
	 * after the remote file opens; 0 is returned on failure.
	 */
	public static int getHashCode(String storagePath){
		int hashCode = 0;
		try{
			if(isValidUNCPath(storagePath, true)) {
				File file = getSmbJFile(storagePath, "", false, false);
				if(file != null) {
					try {
						hashCode = new java.io.File(storagePath).hashCode();
					}catch(Exception e) {
						hashCode = file.hashCode();
					}				
				}
				file.close();
			} else {
				hashCode = new java.io.File(storagePath).hashCode();
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return hashCode;
	}
	
	/**
	 * For UNC paths this is the text after the last backslash, e.g. \\srv\share\r\a.pdf gives
	 * a.pdf.
	 */
	public static String getFileName(String storagePath){
		String fileName = "";
		try{
			if(isValidUNCPath(storagePath, true)) {
				int lastIndex = storagePath.lastIndexOf("\\");
				fileName = storagePath.substring(lastIndex+1);
			} else {
				fileName = new java.io.File(storagePath).getName();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}
	
	/**
	 * The UNC path as reported by smbj, or java.io.File's path locally; "" on failure.
	 */
	public static String getPath(String storagePath) {
		String path = "";
		try{
			if(isValidUNCPath(storagePath, true)) {
				File file = getSmbJFile(storagePath, "", false, false);
				path = file.getUncPath();
				file.close();
			} else {
				path = new java.io.File(storagePath).getPath();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * For UNC paths, true only for an existing file; a path to the share root gives false.
	 */
	public static boolean isFile(String storagePath) {
		boolean isExists = false;
		try {
			if(isValidUNCPath(storagePath, true)) {
				isExists = isSmbFileExists(storagePath, "", false, false);
			} else {
				isExists = new java.io.File(storagePath).isFile();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}
	
	/**
	 * For UNC paths, true for an existing folder or for a share root whose share is connected.
	 */
	public static boolean isDirectory(String storagePath) {
		boolean isExists = false;
		try {
			if(isValidUNCPath(storagePath, true)) {
				isExists = isSmbFolderExists(storagePath, "", false, false);
			} else {
				isExists = new java.io.File(storagePath).isDirectory();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}
	
}
