package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.hierynomus.smbj.share.DiskEntry;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the schedule-history grid for the advanced scheduler, one JSON row per Schedule_Audit
 * record, and also works out where each run's report files are kept, on a UNC share or on local
 * disk.
 */
public class SchedulerInputsUtil {

    public static JSONObject getAdvSchedulerHistoryList(JSONObject reqParams, ArrayList viewColumnList, ArrayList totalColumnList, Long loginId, AdventNetResourceBundle rb) {
        JSONObject responseObj = new JSONObject();
        Connection con = null;
        DataSet dataSet = null;
        JSONArray resultLists =  new JSONArray();
		try {
            Integer startIndex = (Integer) reqParams.getInt("startIndex");
            Integer range = (Integer) reqParams.getInt("range");
            boolean isNavigate = (boolean) reqParams.get("isNavigate");
            
            /** If user navigates record manually store the current page range in cache for future **/
            if(isNavigate){
                // Keeps the page size chosen by the user so later visits open with the same range.
                NavigateRangeUtil.setDefaultRange("ScheduleReports", (Integer) reqParams.getInt("range"), loginId);
            }

            /**Get Schedule Details and convert to list **/
            ArrayList schedulerList = getSchedulers(loginId, "ADSMAdvancedScheduler");
            Hashtable schedulerDetails;
            // Audit rows are limited to schedules returned for this login. If there are none, the
            // IN criteria gets an empty array.
            Long[] scheduleID = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long)schedulerDetails.get("SCHEDULE_ID");
            }

            Column column = new Column("Schedule_Audit","SCHEDULE_ID"); 
            String baseTableName = "Schedule_Audit";
            /** frame the select query **/
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            int index = 0;
            
            HashMap details;
            String columnName;
            String tName;
            for (index = 0; index < totalColumnList.size(); index++) {
                details = (HashMap) totalColumnList.get(index);
                columnName = (String) details.get("COLUMN_NAME");
                tName = (String) details.get("TABLE_NAME");
                query.addSelectColumn(Column.getColumn(tName, columnName));
            }
            /** Add criteria to get records of the schedules of this login **/
            Criteria criteria = new Criteria(column, (Object[])scheduleID, 8); // 8: IN
            query.setCriteria(criteria);
            query.setRange(new Range(startIndex, range));
            
            Boolean ascending;
            // If not given, the sort defaults to descending SCHEDULE_START_TIME, newest runs
            // first. sortCol is used as a Schedule_Audit column name.
            ascending = reqParams.has("sortingOrder") ? (Boolean) reqParams.get("sortingOrder") : false;
            String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "SCHEDULE_START_TIME";
            query.addSortColumn(new SortColumn(Column.getColumn("Schedule_Audit", sortColumn), ascending));

            try {
                con = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, con);

                JSONObject rowObj;
                ArrayList domainNames = new ArrayList();
                String desc = "";
                
				while (dataSet.next()) {
					
                    rowObj = new JSONObject();
                    for (int c = 0; c < viewColumnList.size(); c++) {
                        details = (HashMap) viewColumnList.get(c);
                        columnName = (String) details.get("COLUMN_NAME");
                        // Fetched again for every column of every row, including columns that do
                        // not use it, so each row repeats this lookup once per view column.
                        Hashtable folderMessage = SchedulerUtil.getGeneratedReportDetailsFolder((Long) dataSet.getValue("AUDIT_ID"));
                        if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                            
                            // Uses the domains of the last matching schedule. If none match,
                            // domainNames keeps its value from the previous row. An empty list is
                            // shown as the localized "all domains" label; this adds the label into
                            // the schedule's own list object.
                            for (int i = 0; i < schedulerList.size(); i++) {
                                schedulerDetails = (Hashtable) schedulerList.get(i);
                                if (schedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    domainNames = (ArrayList) schedulerDetails.get("DOMAIN_NAME");
                                }
                            }
                            if (domainNames.size() == 0) {
                                domainNames.add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                            }
                            rowObj.put(columnName, domainNames.toString());
                        } 
                        else if(columnName.equalsIgnoreCase("DESCRIPTION")){
                            for (int i = 0; i < schedulerList.size(); i++) {
                                schedulerDetails = (Hashtable) schedulerList.get(i);
                                if (schedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    // desc is not reset between rows, so a row whose schedule is
                                    // not found shows the previous row's description.
                                    desc = rb.getString((String) schedulerDetails.get("DESCRIPTION"));
                                }
                            }
                            rowObj.put(columnName, desc);
                        }
                        else if (columnName.equalsIgnoreCase("REPORT_DETAILS")) {
                            if (!folderMessage.isEmpty()) {
                                String reportDir = (String) folderMessage.get("folderPath");
                                String schName = (String) dataSet.getValue("SCHEDULE_NAME");
                                String path = reportDir;
                                String href = "";
                                File f = new File(path);
                                String absolutePath = f.getAbsolutePath();
                                String defaultPath = System.getProperty("server.dir") + File.separator + "audit-data";
                                File file = new File(defaultPath);
                                String serverAbsolutePath = file.getAbsolutePath();
                                JSONArray reportFilesDetails = new JSONArray();
                                boolean reportAvailable = false;
                                ArrayList<String> types = new ArrayList<>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
                                String schedulerZipFileName = "";
                                // True when the stored path ends in a known report extension or
                                // ".zip", meaning it names files directly rather than a folder.
                                // With no dot, lastIndexOf returns -1 and the whole string is
                                // tested, so a plain folder path gives false.
                                boolean dontCreateExtraFolder = types.contains(reportDir.substring(reportDir.lastIndexOf(".") + 1).toUpperCase()) || reportDir.substring(reportDir.lastIndexOf(".") + 1).equalsIgnoreCase("zip");
                                // UNC paths are read through SmbjUtil, other paths through
                                // java.io.File. The emptiness check is made after the substring
                                // calls above, so it does not protect them.
                                if (!("").equals(reportDir) && reportDir != null && SmbjUtil.isValidUNCPath(reportDir, true)) {
                                    try {
                                        // The single-argument path URI percent-encodes spaces and
                                        // similar characters. Later lookups try the encoded form
                                        // first and fall back to the decoded one, so a folder
                                        // stored either way can still be found.
                                        URI uri = new URI(null, null, reportDir, null, null);
                                        reportDir = uri.toString();
                                        Object smbFolder = null;
                                        Object smbFile = null;
                                        if (!dontCreateExtraFolder) {
                                            schedulerZipFileName = "admp-reports.zip";
                                            smbFolder = SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            smbFile = SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"), schedulerZipFileName, false, false);
                                            if (smbFolder == null) {
                                                reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                                smbFolder = SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            }
                                        } else {
                                            // In file mode the stored value may hold several paths
                                            // joined by SchedulerUtil.FILE_LIST_SEPARATOR. The
                                            // separator is escaped with a backslash so that split
                                            // treats it as a literal character and not a regex
                                            // token.
                                            String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                            if (fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
                                                if (SmbjUtil.isDirectory(fileList[0], null)) {
                                                    reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0], types);
                                                    if (!reportFilesDetails.isEmpty()) {
                                                        smbFolder = SmbjUtil.getSmbJFile(fileList[0], reportFilesDetails.getJSONObject(0).getString("Link"), false, false);
                                                    } else {
                                                        smbFolder = null;
                                                    }
                                                } else {
                                                    // The entry is a single file, so its parent folder
                                                    // is listed. If the path has no backslash,
                                                    // lastIndexOf returns -1 and substring throws; the
                                                    // catch below then leaves the REPORT_DETAILS cell
                                                    // unset for this row.
                                                    String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
                                                    reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
                                                    if (!reportFilesDetails.isEmpty()) {
                                                        smbFolder = SmbjUtil.getSmbJFile(fileList[0], "", false, false);
                                                    } else {
                                                        smbFolder = null;
                                                    }
                                                }
                                                // This is set even when nothing was listed. The
                                                // display branch below also needs reportFilesDetails
                                                // to be non-empty, so an empty listing still falls
                                                // through to the link or to the no-data text.
                                                reportAvailable = true;
                                            } else {
                                                smbFile = SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"), "", false, false);
                                            }
                                        }
                                        // Folder mode only. A listed folder counts as available
                                        // only if it holds at least one file of a known type.
                                        if (smbFolder != null && !dontCreateExtraFolder) {
                                            reportFilesDetails = SmbjUtil.getSmbFilesInFolder(((DiskEntry) smbFolder).getUncPath(), types);
                                            if (reportFilesDetails.length() >= 1) {
                                                reportAvailable = true;
                                            }
                                        }
                                        if (smbFile != null) {
                                            String zipLink = ((DiskEntry) smbFile).getUncPath();
                                            // Backslashes become forward slashes so the UNC path
                                            // can be embedded in the quoted JavaScript string for
                                            // safeDownloadAttachment.
                                            zipLink = zipLink.replace("\\", "/");
                                            href = "javascript:safeDownloadAttachment('" + zipLink + "')";
                                        }
                                        String cannonialPath = "";
                                        if (!dontCreateExtraFolder) {
                                            if (smbFolder != null) {
                                                cannonialPath = ((DiskEntry) smbFolder).getUncPath();
                                            }
                                        } else if (smbFolder != null) {
                                            String parentPath = ((DiskEntry) smbFolder).getUncPath();
                                            // In file mode smbFolder points at a file, so its last
                                            // path segment is removed to get the containing folder
                                            // for "Loc".
                                            cannonialPath = parentPath.substring(0, parentPath.lastIndexOf("\\"));
                                        }
                                        // Both DiskEntry handles are closed before building the
                                        // output. If an exception is thrown earlier, these closes
                                        // are skipped.
                                        if (smbFolder != null) {
                                            ((DiskEntry) smbFolder).close();
                                        }
                                        if (smbFile != null) {
                                            ((DiskEntry) smbFile).close();
                                        }
                                        if (!cannonialPath.isEmpty()) {
                                            // A trailing separator is added so the client can
                                            // append a file name from FILES straight onto "Loc".
                                            if (!cannonialPath.endsWith("\\")) {
                                                cannonialPath = cannonialPath + "\\";
                                            }
                                        }
                                        String htmlStr = "";
                                        // The file list wins over the zip link, and the link wins
                                        // over the no-data text. When files are shown, the cell
                                        // itself stays empty and the data goes in "Loc" and
                                        // "FILES".
                                        if (reportAvailable && reportFilesDetails.length() > 0) {
                                            cannonialPath = cannonialPath.replace("\\", "/");
                                            rowObj.put("Loc", cannonialPath);
                                            rowObj.put("FILES", reportFilesDetails);
                                            rowObj.put(columnName, htmlStr);
                                        } else if (href != "") {
                                            htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + rb.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                            rowObj.put(columnName, htmlStr);
                                        } else {
                                            rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (!("").equals(reportDir) && reportDir != null) {
                                if(!dontCreateExtraFolder){
                                    // Paths under the server's audit-data folder are turned into a
                                    // relative "audit-data/..." form that is resolved from
                                    // product.home below. Any other folder keeps its absolute path
                                    // with backslashes doubled. For example, "C:\srv\audit-data\x"
                                    // becomes "audit-data\x\" and then "audit-data/x/".
                                    String[] pathArray = reportDir.split("audit-data");
                                    // Special characters are replaced first, then spaces become
                                    // underscores. With the fixed input "admp-reports" this should
                                    // give the file name "admp-reports.zip".
                                    schedulerZipFileName = CommonUtil.replaceFolderSplChars("admp-reports");
                                    schedulerZipFileName = schedulerZipFileName.replaceAll(" ", "_");
                                    schedulerZipFileName = schedulerZipFileName + ".zip";
                                    if (pathArray.length > 1 && absolutePath.startsWith(serverAbsolutePath)) {
                                         reportDir = "audit-data" + pathArray[pathArray.length - 1] + File.separator;
                                         reportDir = reportDir.replace("\\", "/");
                                    } else {
                                         reportDir = reportDir + File.separator;
                                         reportDir = reportDir.replace("\\", "\\\\");
                                    }
                                }else{
                                    reportDir = reportDir.replace("\\", "\\\\");
                                }
                                URI uri = new URI(null, null, reportDir, null, null);
                                reportDir = uri.toString();
                                // URI encoding leaves ';' unescaped, so it is escaped here by hand
                                // to keep the path intact when it is placed in the download link.
                                reportDir = reportDir.replace(";", "%3B");
                                File zipFile = null;
                                if (reportDir != null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder) {
                                    file= new File(System.getProperty("product.home") + File.separator + reportDir);
                                    zipFile = new File(System.getProperty("product.home") + File.separator + reportDir + schedulerZipFileName);
                                } else if(reportDir != null) {
                                    if (!dontCreateExtraFolder) {
                                        file = new File(reportDir);
                                        zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                        if (!file.exists()) {
                                           reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                           file = new File(reportDir);
                                        }
                                    } else {
                                        String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                        // This is done before the length check. split always
                                        // returns at least one element, so fileList[0] exists.
                                        // getParentFile returns null for a bare name, and the
                                        // "Loc" line below would then fail.
                                        file = new File(fileList[0]).getParentFile();
                                        if(fileList.length >= 1){
                                            if(fileList[0].endsWith("zip")){
                                                // The zip is looked up as the decoded stored value
                                                // with "admp-reports.zip" appended. In file mode
                                                // schedulerZipFileName is still empty at this point,
                                                // so only the decoded value itself is checked.
                                                zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                            }else{
                                                reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir, "UTF-8"), types);
                                                reportAvailable = true;
                                            }
                                        }
                                    }
                                }
                                // Folder mode only. The whole folder is listed and the row is
                                // marked available; whether anything was actually found is checked
                                // when the output is chosen.
                                if (file != null && file.exists() && !dontCreateExtraFolder) {
                                    reportFilesDetails = getFilesInFolder(file.toString(), types);
                                    reportAvailable = true;
                                }
                                if(zipFile!=null && zipFile.exists()){
                                    href = "javascript:safeDownloadAttachment('" + reportDir + schedulerZipFileName + "')";
                                }
                                String htmlStr = "";
                                if (reportAvailable && reportFilesDetails.length() > 0) {
                                    rowObj.put("Loc", (file.toString() + File.separator).replace("\\", "/"));
                                    rowObj.put("FILES", reportFilesDetails);
                                    rowObj.put(columnName, htmlStr);
                                 } else if (href != "") {
                                    htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + rb.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                    rowObj.put(columnName, htmlStr);
                                 } else{
                                    rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                 }
                             } else{
                                 rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                             }
                             } 
                             
                            else {
                                rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                            }
                         } else if (columnName.equalsIgnoreCase("MESSAGES")) {
                            if (!folderMessage.isEmpty()) {
                                 rowObj.put(columnName, rb.getString((String) folderMessage.get("message")));
                            }
                            else {
                                rowObj.put(columnName, "");
                            }
                         }

                        else if (columnName.equalsIgnoreCase("TASK_EXECUTION_STATUS")) {
                            String status = rb.getString("admp.reports.sche_reports.common.text.failure");
                            // Any status other than success or processing, including unknown
                            // values, is shown as failure. A null status throws and ends the row
                            // loop through the outer catch.
                            if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                                status = rb.getString("admp.reports.sche_reports.common.text.success");
                            } else if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                                status = rb.getString("admp.reports.sche_reports.common.text.processing");
                            }
                            rowObj.put(columnName, status);
                        } else if (columnName.equalsIgnoreCase("SCHEDULE_NAME")){
                            rowObj.put(columnName, rb.getString((String) dataSet.getValue(columnName)));
                        }else {
                            rowObj.put(columnName, dataSet.getValue(columnName));

                        }
                    }
                    rowObj.put("SCHEDULE_ID", dataSet.getValue("SCHEDULE_ID"));
                    // The "auditId_" prefix gives each row a string ID for the client.
                    rowObj.put("ID", "auditId_" + dataSet.getValue("AUDIT_ID")); // AuditId
                    resultLists.put(rowObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, con);
            }
            responseObj.put("resultLists", resultLists);
            // The total ignores the page range and counts all audit rows for the same schedules,
            // so the client can page through them. It reuses the same criteria object as the page
            // query.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(baseTableName, "SCHEDULE_ID").count());
            query.setCriteria(criteria);
            responseObj.put("counts", DBUtil.getCount(query));
		} catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }


    /**
     * Builds report entries from an explicit separator-joined list of paths. Entries that are not
     * existing files, or whose type is not listed, are skipped. "Link" holds only the file name.
     */
    public static JSONArray getFilesFromFileList(String fileList,ArrayList<String> types) {
        JSONArray FileList = new JSONArray();
                
        String[] file = fileList.split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
        File[] listFiles = new File[file.length];
        for (int i = 0; i < file.length; i++) {
            JSONObject temp = new JSONObject();
            listFiles[i] = new File(file[i]);
            if (listFiles[i].isFile()) {
                String ext = FileManager.getFileExtension(listFiles[i]);
                if (types.contains(ext.toUpperCase())) {
                    try {
                        // replace removes every occurrence of ".ext" in the name, not just the
                        // final suffix.
                        temp.put("Name", listFiles[i].getName().replace("."+ext,""));
                        temp.put("Type", ext.toLowerCase());
                        temp.put("Modified",new SimpleDateFormat("d MMM yyyy hh:mm aaa").format(new Date(listFiles[i].lastModified())));
                        // A zero-length file is taken as a failed report.
                        temp.put("Status", listFiles[i].length() > 0 ? "Completed" : "Failed");
                        String link = listFiles[i].getName();
                        temp.put("Link", link);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FileList.put(temp);
                }
                
            }
        }
        return FileList;
    }
    /**
     * Lists report files directly inside a folder, without going into subfolders. A missing or
     * unreadable folder yields an empty array. Unlike getFilesFromFileList, "Status" here holds a
     * resource key and not plain text.
     */
    public static JSONArray getFilesInFolder(String Folder, ArrayList<String> types) {
        JSONArray fileList = new JSONArray();
        File folder = new File(Folder);
        File[] listFiles = folder.listFiles();
        if(listFiles != null){
        for (int i = 0; i < listFiles.length; i++) {
        JSONObject temp = new JSONObject();
            if (listFiles[i].isFile()) {
                String ext = FileManager.getFileExtension(listFiles[i]);
                    if (types.contains(ext.toUpperCase())) {
                        try {
                            temp.put("Name", listFiles[i].getName().replace("."+ext,""));
                            temp.put("Type", ext.toLowerCase());
                            temp.put("Modified",new SimpleDateFormat("d MMM yyyy hh:mm aaa").format(new Date(listFiles[i].lastModified())));
                            temp.put("Status", listFiles[i].length() > 0 ? "admp.admin.export_mailbox.status.completed" : "admp.common.attrib_disp_name.failed");
                            String link = listFiles[i].getName();
                            temp.put("Link", link);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                       fileList.put(temp);
                    } 
        }
      }
    }
        return fileList;
    }
}
