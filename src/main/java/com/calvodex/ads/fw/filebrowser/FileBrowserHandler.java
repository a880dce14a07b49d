/*
 * Lists folders, and optionally files, for a browsing dialog. The listing comes either from a
 * remote host through jcifs SMB with NTLM credentials, or from the local machine through
 * java.io.File. Both methods return the same status shape: accessDenied, errorMessage (a message
 * key or empty), isSuccess, and filesInFolder. filesInFolder is an array of entries, each with a
 * 1-based folderId, a name, a path, a UNC path and a directory flag. The status is first filled
 * with access-denied defaults that any exception leaves in place, and it is switched over only
 * after the listing completes.
 */
package com.calvodex.ads.fw.filebrowser;

import java.io.File;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.util.transport.TransportException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileBrowserHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static JSONObject getFolders(String deviceName, String urlToSearch, Boolean needFile, String adminUserName, String adminPassword) {
        JSONObject status = new JSONObject();
        JSONArray filesObtainedList = new JSONArray();
        try {
            // isSuccess starts true here, while getLocalFolders starts it false, so an exception
            // in this method returns isSuccess true alongside accessDenied true.
            status.put("accessDenied", true);
            status.put("errorMessage", "ads.filebrowser.text.access_denied");
            status.put("isSuccess", true);
            status.put("filesInFolder", filesObtainedList);
            String domain = "";
            if (null != adminUserName && !adminUserName.equalsIgnoreCase("-")) {
                // The split is on a single backslash, so DOM\admin gives domain DOM and user
                // admin; a name without a backslash, or "-", is kept whole.
                String[] domainuserName = adminUserName.split("\\\\");
                if (domainuserName.length > 1) {
                    domain = domainuserName[0];
                    adminUserName = domainuserName[1];
                }
            }
            if (domain == "") {
                // When no domain was split off, the device name is used as the NTLM domain.
                domain = deviceName;
            }
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, adminUserName, adminPassword);
            String url = "smb://";
            if (!urlToSearch.endsWith("/")) {
                url += (deviceName + urlToSearch.replace(":", "$") + "/");
            } else {
                url += (deviceName + urlToSearch.replace(":", "$"));
            }
            if (urlToSearch.contains("smb://")) {
                url = urlToSearch;
            }

            SmbFile dirFolder = new SmbFile(url, auth);
            if (dirFolder == null) {
                return null;
            }
            if ((dirFolder.toString() == null)) {
                return null;
            }

            // fCount is both the next 1-based folderId and, if it is still 1 afterwards, the sign
            // that nothing was listed.
            int fCount = 1;
            // listFiles is where the server is contacted, so authentication, name-resolution and
            // connection failures surface here as SmbException.
            for (SmbFile fileEntry: dirFolder.listFiles()) {
                if (fileEntry.isDirectory()) {
                    JSONObject fileObtained = new JSONObject();
                    fileObtained.put("folderId", fCount);
                    fileObtained.put("folderName", fileEntry.getName());
                    fileObtained.put("folderPath", fileEntry.getPath());
                    fileObtained.put("folderUncPath", fileEntry.getUncPath());
                    fileObtained.put("folderDir", true);
                    filesObtainedList.put(fileObtained);
                    fCount++;
                } else if (needFile){
                    JSONObject fileObtained = new JSONObject();
                    fileObtained.put("folderId", fCount);
                    fileObtained.put("folderName", fileEntry.getName());
                    fileObtained.put("folderPath", fileEntry.getPath());
                    fileObtained.put("folderUncPath", fileEntry.getUncPath());
                    fileObtained.put("folderDir", false);
                    filesObtainedList.put(fileObtained);
                    fCount++;
                }
            }
            if (fCount == 1) {
                // An empty or fully filtered folder gives isSuccess false but still clears
                // accessDenied and the error message.
                status.put("isSuccess", false);
            }

            status.put("filesInFolder", filesObtainedList);
            status.put("accessDenied", false);
            status.put("errorMessage", "");
            return status;

        } catch (SmbException ex) {
            try {
                // The root cause picks the message key. No cause or an unrecognised one keeps
                // access denied; UnknownHostException maps to no_host_found and TransportException
                // to host_unreachable.
                Throwable rootCode = ex.getRootCause();
                if (rootCode == null) {
                    status.put("errorMessage", "ads.filebrowser.text.access_denied");
                } else if (rootCode instanceof UnknownHostException) {
                    status.put("errorMessage", "ads.filebrowser.text.no_host_found");
                } else if (rootCode instanceof TransportException) {
                    status.put("errorMessage", "ads.filebrowser.text.host_unreachable");
                } else {
                    status.put("errorMessage", "ads.filebrowser.text.access_denied");
                }
                return status;
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while obtaining files and folders in FileBrowserHandler : getFolders() : " + e.toString());
                return status;
            }
        } catch (Exception ex) {
            // Other failures, such as a malformed URL, return the defaults with the access-denied
            // message.
            logger.log(Level.INFO, "Exception while obtaining files and folders in FileBrowserHandler : getFolders() : " + ex.toString());
            return status;
        }
    }

    public static JSONObject getLocalFolders(String urlToSearch, Boolean needFile, JSONArray drivesList) {
        JSONObject status = new JSONObject();
        JSONArray filesObtainedList = new JSONArray();
        try {
            // Starts as a failed, access-denied result, so any exception returns it unchanged.
            status.put("isSuccess", false);
            status.put("accessDenied", true);
            status.put("filesInFolder", filesObtainedList);
            status.put("errorMessage", "ads.filebrowser.text.access_denied");

            int fCount = 1;
            Map<String, String> drivesWithNames = new HashMap<>();
            // Each drivesList entry maps a drive value such as C: to a display name shown in its
            // place; a null list leaves the map empty.
            if (drivesList != null) {
                for (int i = 0; i < drivesList.length(); i++) {
                    String eachDrive = ((JSONObject) drivesList.get(i)).get("value").toString();
                    String displayName = ((JSONObject) drivesList.get(i)).get("displayName").toString();
                    drivesWithNames.put(eachDrive, displayName);
                }
            }
            // An empty path lists the machine's root drives instead of a folder's contents.
            if (urlToSearch.isEmpty()) {
                File[] rootDrives = File.listRoots();
                for (File drive : rootDrives) {
                    String drivePath = drive.toString();
                    // Drops the trailing separator, so a root such as C:\ becomes C:, the form
                    // that is compared with drivesList values.
                    String folderName = drivePath.substring(0, drivePath.length() - 1);
                    boolean isExists = true;
                    // isExists ends true when some entry matches the drive ignoring case, and
                    // false when none does. It also stays true when drivesList is empty, so an
                    // empty list shows every root.
                    for (int i = 0; i < drivesList.length(); i++) {
                        String eachDrive = ((JSONObject) drivesList.get(i)).get("value").toString();
                        if (folderName.equalsIgnoreCase(eachDrive)) {
                            isExists = true;
                            break;
                        } else {
                            isExists = false;
                        }
                    }
                    if (isExists) {
                        JSONObject fileObtained = new JSONObject();
                        fileObtained.put("folderId", fCount);
                        fileObtained.put("folderPath", drivePath);
                        // When display names exist, a matching drive shows its display name and
                        // gets it in its UNC path. For example, value C: with display name Data
                        // gives folderName Data and folderUncPath Data\. Unmatched drives keep
                        // their own names.
                        if (drivesWithNames.size() == 0) {
                            fileObtained.put("folderName", folderName);
                            fileObtained.put("folderUncPath", drivePath);
                        } else if (drivesWithNames.size() > 0) {
                            String replaceDriveName = drivesWithNames.get(folderName);
                            if (replaceDriveName != null) {
                                fileObtained.put("folderName", folderName.replace(folderName, replaceDriveName));
                                fileObtained.put("folderUncPath", drivePath.replace(folderName, replaceDriveName));
                            } else {
                                fileObtained.put("folderName", folderName);
                                fileObtained.put("folderUncPath", drivePath);
                            }
                        }
                        fileObtained.put("folderDir", true);
                        filesObtainedList.put(fileObtained);
                        fCount++;
                    }
                }
            } else {
                File filesInDirectory = new File(urlToSearch);
                // File.listFiles returns null for a path that is not a readable directory, so
                // iterating it throws and the defaults are returned.
                for (File file : filesInDirectory.listFiles()) {
                    String folderUncPath = file.getAbsolutePath();
                    if (drivesWithNames.size() > 0) {
                        // The first two characters are taken as drive letter and colon. For
                        // C:\logs\a.txt with C: mapped to Data, the UNC path becomes
                        // Data\logs\a.txt.
                        String driveLetter = folderUncPath.substring(0, 2);
                        String replaceDriveName = drivesWithNames.get(driveLetter);
                        if (replaceDriveName != null) {
                            folderUncPath = folderUncPath.replace(driveLetter, replaceDriveName);
                        }
                    }

                    // Without needFile only directories are listed; with it every entry is listed,
                    // and folderDir tells files from folders.
                    if (!needFile) {
                        if (file.isDirectory()) {
                            JSONObject fileObtained = new JSONObject();
                            fileObtained.put("folderId", fCount);
                            fileObtained.put("folderPath", file.getAbsolutePath());
                            fileObtained.put("folderName", file.getName());
                            fileObtained.put("folderUncPath", folderUncPath);
                            fileObtained.put("folderDir", true);
                            filesObtainedList.put(fileObtained);
                            fCount++;
                        }
                    } else {
                        JSONObject fileObtained = new JSONObject();
                        fileObtained.put("folderId", fCount);
                        fileObtained.put("folderPath", file.getAbsolutePath());
                        fileObtained.put("folderName", file.getName());
                        fileObtained.put("folderUncPath", folderUncPath);
                        fileObtained.put("folderDir", file.isDirectory());
                        filesObtainedList.put(fileObtained);
                        fCount++;
                    }
                }
            }
            // Success requires at least one listed entry, so an empty folder or a drive list that
            // matches no root leaves isSuccess false.
            status.put("isSuccess", true);
            if (fCount == 1) {
                status.put("isSuccess", false);
            }
            status.put("filesInFolder", filesObtainedList);
            status.put("accessDenied", false);
            status.put("errorMessage", "");
            return status;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while obtaining files and folders in FileBrowserHandler : getLocalFolders() : " + ex.toString());
            return status;
        }
    }
}
