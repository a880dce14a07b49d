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
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.hierynomus.smbj.share.DiskEntry;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds one page of scheduler run history as JSON rows, each keyed by the requested view columns
 * plus SCHEDULE_ID and an "auditId_" prefixed ID, together with a total count. Any failure is
 * printed and whatever was built so far is returned.
 */
public class SchedulerInputsUtil {

    /*
     * get Scheduler audit details
     */
    public static JSONObject getSchedulerHistoryList(JSONObject requestParams, ArrayList viewCreateColumnlistWithAttr, ArrayList totalColumnList, Long loginId, AdventNetResourceBundle appResource) {
        JSONObject responseObj = new JSONObject();
        try {
            Integer startIndex = requestParams.getInt("startIndex");
            Integer range = requestParams.getInt("range");
            boolean isNavigate = (boolean) requestParams.get("isNavigate");
            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("ScheduleReports", requestParams.getInt("range"), loginId);
            }
            // Only audits of schedulers returned for this login are listed. Their IDs feed the IN
            // criteria below, and the same list is searched again per row for domain names and
            // descriptions.
            ArrayList schedulerList = getSchedulers(loginId, "ADSMScheduler");
            Long scheduleID[] = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                Hashtable schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long) schedulerDetails.get("SCHEDULE_ID");
            }
            Column column = new Column("Schedule_Audit", "SCHEDULE_ID");
            String baseTableName = "Schedule_Audit";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            for (int index = 0; index < totalColumnList.size(); index++) {
                HashMap details = (HashMap) totalColumnList.get(index);
                String columnName = (String) details.get("COLUMN_NAME");
                String tableName = (String) details.get("TABLE_NAME");
                query.addSelectColumn(Column.getColumn(tableName, columnName));
            }
            // Operator 8 is used here with an array of schedule IDs, so each audit row must belong
            // to one of this login's schedulers. The same criteria object is reused for the count
            // query, keeping the count consistent with the paged list.
            Criteria criteria = new Criteria(column, scheduleID, 8);
            query.setCriteria(criteria);
            // Range takes startIndex and range straight from the request. For example, startIndex
            // 1 and range 25 fetch the first 25 rows of the sorted result.
            query.setRange(new Range(startIndex, range));
            // When the request gives no sort, the newest runs come first: SCHEDULE_START_TIME is
            // sorted with ascending set to false.
            Boolean ascending = requestParams.has("sortingOrder") ? (Boolean) requestParams.get("sortingOrder") : false;
            String sortColumn = requestParams.has("sortCol") ? (String) requestParams.get("sortCol") : "SCHEDULE_START_TIME";
            query.addSortColumn(new SortColumn(Column.getColumn("Schedule_Audit", sortColumn), ascending));
            DataSet dataSet = null;
            Connection connection = null;
            JSONArray resultList = new JSONArray();
            try {
                // domainNames and desc are declared outside the row loop. A row whose SCHEDULE_ID
                // matches no scheduler keeps the value left by the previous row, and the first
                // such row gets the initial empty string or empty list.
                ArrayList domainNames = new ArrayList();
                String desc = "";
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    JSONObject rowObj = new JSONObject();
                    for (int j = 0; j < viewCreateColumnlistWithAttr.size(); j++) {
                        HashMap details = (HashMap) viewCreateColumnlistWithAttr.get(j);
                        String columnName = (String) details.get("COLUMN_NAME");
                        // The generated-report folder is looked up once per view column, not once
                        // per row. An empty table means no report location was recorded for this
                        // audit.
                        Hashtable folderMessage = SchedulerUtil.getGeneratedReportDetailsFolder((Long) dataSet.getValue("AUDIT_ID"));
                        if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                            for (int i = 0; i < schedulerList.size(); i++) {
                                Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);

                                if (SchedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    domainNames = (ArrayList) SchedulerDetails.get("DOMAIN_NAME");
                                }
                            }
                            // An empty domain list is taken to mean the schedule covers every
                            // domain, so a localized "all domains" label is shown. The label is
                            // added to the list the scheduler details hold, not to a copy.
                            if (domainNames.size() == 0) {
                                domainNames.add(appResource.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                            }
                            rowObj.put(columnName, domainNames.toString());
                        } else if (columnName.equalsIgnoreCase("DESCRIPTION")) {
                            for (int i = 0; i < schedulerList.size(); i++) {
                                Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);
                                if (SchedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    // DESCRIPTION holds a resource key, not display text, so it is
                                    // translated here.
                                    desc = appResource.getString((String) SchedulerDetails.get("DESCRIPTION"));
                                }
                            }
                            rowObj.put(columnName, desc);
                        } else if (columnName.equalsIgnoreCase("REPORT_DETAILS")) {
                            if (!folderMessage.isEmpty()) {
                                String reportDir = (String) folderMessage.get("folderPath");
                                String path = reportDir; 
                                String href = "";
                                JSONArray reportFilesDetails = new JSONArray();
                                boolean reportAvailableAsFiles = false;
                                String schedulerZipFileName = "";

                                ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
                                // A location ending in a report extension or in zip points at
                                // files or a zip directly. Any other location is treated as a
                                // folder that should contain admp-reports.zip and the report
                                // files. For example, "\\host\share\r.pdf" gives "pdf", which sets
                                // the flag. The extension is taken before the null and empty check
                                // that follows.
                                boolean dontCreateExtraFolder = (types.contains(reportDir.substring(reportDir.lastIndexOf(".") + 1).toUpperCase()) || (reportDir.substring(reportDir.lastIndexOf(".") + 1).equalsIgnoreCase("zip")));
                                
                                // UNC locations are read over SMB. Any other non-empty location is
                                // read from the local file system in the branch below.
                                if(reportDir!=null && !reportDir.equals("") && SmbjUtil.isValidUNCPath(reportDir, true)) {
                                    try {
                                        // Building a URI percent-encodes characters such as
                                        // spaces. Semicolons are escaped by hand because the URI
                                        // leaves them unencoded. The folder lookup first tries the
                                        // encoded form and retries with the decoded form only if
                                        // that fails.
                                        URI uri = new URI(null, null, reportDir, null, null);
                                        reportDir = uri.toString();
                                        reportDir = reportDir.replace(";", "%3B");
                                        Object zipDiskEntry = null;
                                        Object folderDiskEntry = null;
                                        if(!dontCreateExtraFolder){
                                            schedulerZipFileName = "admp-reports.zip";
                                            folderDiskEntry =  SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            zipDiskEntry =  SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"), schedulerZipFileName, false, false);
                                            
                                            if(folderDiskEntry==null){
                                                reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                                folderDiskEntry =  SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            }                          
                                        }
                                        else{
                                            // In the file form, the location may hold several
                                            // paths joined by FILE_LIST_SEPARATOR. Only the first
                                            // path decides whether to list a folder, list the
                                            // parent folder of a file, or treat the location as a
                                            // zip.
                                            String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                            if(fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
                                                if(SmbjUtil.isDirectory(fileList[0], null)) {
                                                	reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0], types);
    												if(!reportFilesDetails.isEmpty()) {
    													folderDiskEntry = SmbjUtil.getSmbJFile(fileList[0], reportFilesDetails.getJSONObject(0).getString("Link"), false, false);
    												} else {
    													folderDiskEntry=null;
    												}
                                                }
                                                else {
                                                	// For a single file, the files of its parent folder
                                                	// are listed. The DiskEntry is opened only when that
                                                	// listing is not empty.
                                                	String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
                                                	reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
                                                	if(!reportFilesDetails.isEmpty()) {
                                                		folderDiskEntry =  SmbjUtil.getSmbJFile(fileList[0], "", false, false);
                                                	} else {
                                                		folderDiskEntry = null;
                                                	}
                                                }
                                                reportAvailableAsFiles = true;
                                            }
                                            else {
                                                zipDiskEntry =  SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"), "", false, false);
                                            }
                                        }
                                        // For the folder form, report files are listed only when
                                        // the folder could be opened. A folder with at least one
                                        // matching file switches the row to the file list view.
                                        if(folderDiskEntry != null && !dontCreateExtraFolder) {
                                            reportFilesDetails = SmbjUtil.getSmbFilesInFolder(((DiskEntry) folderDiskEntry).getUncPath(), types);
                                            if(reportFilesDetails.length() >= 1)
                                            {
                                                reportAvailableAsFiles = true;
                                            }
                                        }
                                        if (zipDiskEntry != null) {
                                            String zipLink = ((DiskEntry) zipDiskEntry).getUncPath();
                                            zipLink = zipLink.replace("\\", "/");
                                            // The UNC path is changed to forward slashes before it
                                            // is placed in the javascript download call.
                                            href = "javascript:safeDownloadAttachment('"+zipLink+"')";
                                        }

                                        String htmlStr = "";
                                        // Files take precedence over the zip link. When files are
                                        // shown, the column value is an empty string and the
                                        // client builds links from "Loc" and "FILES". "Loc" always
                                        // ends with a slash, unless no location was found.
                                        if (reportAvailableAsFiles && reportFilesDetails.length() > 0) {
                                            String cannonialPath = "";
                                            if(!dontCreateExtraFolder){
                                                cannonialPath = ((DiskEntry) folderDiskEntry).getUncPath();
                                            }
                                            else if(folderDiskEntry != null) {
                                                String parentPath = ((DiskEntry) folderDiskEntry).getUncPath(); 
                                                cannonialPath =  parentPath.substring(0, parentPath.lastIndexOf("\\"));
                                            }
                                            if(!cannonialPath.isEmpty() && !cannonialPath.endsWith("\\")) {
                                                cannonialPath += "\\";
                                            }
                                            cannonialPath = cannonialPath.replace("\\", "/");
                                            rowObj.put("Loc", cannonialPath);
                                            rowObj.put("FILES", reportFilesDetails);
                                            rowObj.put(columnName,htmlStr);
                                        } else if (href != "") {
                                            htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + appResource.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                            rowObj.put(columnName,htmlStr);
                                        } else {
                                            rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                        }
                                        // Both SMB entries are closed only on the normal path. An
                                        // exception thrown earlier in this try block skips these
                                        // close calls.
                                        if (folderDiskEntry != null){
                                            ((DiskEntry) folderDiskEntry).close();
                                        }
                                        if (zipDiskEntry != null){
                                            ((DiskEntry) zipDiskEntry).close();
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                else if (!reportDir.equals("")) {
                                	// path still holds the raw stored location, because reportDir
                                	// is rewritten below. The absolute path is checked against
                                	// server.dir/audit-data to decide whether the folder can be
                                	// addressed relative to product.home.
                                	File f = new File(path);
                                    String absolutePath = f.getAbsolutePath();
                                    String defaultPath = System.getProperty("server.dir") + File.separator + "audit-data";
                                    File f1 = new File(defaultPath);
                                    String serverAbsolutePath = f1.getAbsolutePath();
                                    if (!reportDir.equals("") && reportDir != null) {
                                        String[] pathArray;
                                        if (!dontCreateExtraFolder) {
                                            pathArray = reportDir.split("audit-data");
                                            schedulerZipFileName = "admp-reports.zip";
                                            // Locations under the server's audit-data folder are
                                            // cut down to the part after the last "audit-data".
                                            // For example, ".../audit-data/x/y" becomes
                                            // "audit-data/x/y/". Other locations have their
                                            // backslashes doubled before URI encoding.
                                            if (pathArray.length > 1 && absolutePath.startsWith(serverAbsolutePath)) {
                                                reportDir = "audit-data" + pathArray[pathArray.length - 1] + File.separator;
                                                reportDir = reportDir.replace("\\", "/");
                                            } 
                                            else {
                                                reportDir = reportDir + File.separator;
                                                reportDir = reportDir.replace("\\", "\\\\");
                                            }
                                        }
                                        else {
                                            reportDir = reportDir.replace("\\", "\\\\");
                                        }
                                        URI uri = new URI(null, null, reportDir, null, null);
                                        reportDir = uri.toString();
                                        reportDir = reportDir.replace(";", "%3B");
                                        File zipFile = null;
                                        if (reportDir != null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder) {
                                            f1 = new File(System.getProperty("product.home") + File.separator + reportDir);
                                            zipFile = new File(System.getProperty("product.home") + File.separator + reportDir + schedulerZipFileName);
                                        } else if (reportDir != null) {
                                            if(!dontCreateExtraFolder){
                                                f1 = new File(reportDir);
                                                zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                                if (!f1.exists()) {
                                                    // As in the SMB branch, the URI-encoded path is
                                                    // tried first and the decoded path is used when the
                                                    // encoded folder does not exist.
                                                    reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                                    f1 = new File(reportDir);
                                                    zipFile = new File(reportDir + schedulerZipFileName);
                                                }
                                            }
                                            else {
                                                String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                                // In the file form, f1 becomes the parent folder of
                                                // the first listed file, so "Loc" names the folder
                                                // that holds the reports.
                                                f1 = (new File(fileList[0])).getParentFile();
                                                if(fileList.length >= 1 && !fileList[0].endsWith("zip")) {
                                                    reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir, "UTF-8"), types);
                                                    reportAvailableAsFiles = true;
                                                }
                                                else {
                                                  zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                              }
                                            }
                                        }
                                        if (f1 != null && f1.exists() && !dontCreateExtraFolder) {
                                            reportFilesDetails = getFilesInFolder(f1.toString(), types);
                                            reportAvailableAsFiles = true;
                                        }
                                        if (zipFile != null && zipFile.exists()) {
                                            // The link uses the encoded reportDir, while the
                                            // existence check used the decoded path.
                                            href = "javascript:safeDownloadAttachment('"+reportDir+schedulerZipFileName+"')";
                                        }
                                    }
                                    String htmlStr = "";
                                    if (reportAvailableAsFiles && reportFilesDetails.length() > 0) {
                                        rowObj.put("Loc", (f1.toString() + File.separator).replace("\\", "/"));
                                        rowObj.put("FILES", reportFilesDetails);
                                        rowObj.put(columnName,htmlStr);
                                    } else if (href != "") {
                                        htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + appResource.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                        rowObj.put(columnName,htmlStr);
                                    } else {
                                        rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                    }
                                } else { 
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                }
                            } else {
                                // The three built-in schedulers named here never store reports, so
                                // a specific message is shown for them instead of the generic "no
                                // data" text.
                                String schName = (String) dataSet.getValue("SCHEDULE_NAME");
                                if (schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")) {
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.report_wont_stored"));
                                } else {
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                }
                            }

                        } else if (columnName.equalsIgnoreCase("MESSAGES")) {
                            if (!folderMessage.isEmpty()) {
                                // The stored message is a resource key and is translated here.
                                rowObj.put(columnName, appResource.getString((String) folderMessage.get("message")));
                            } else {
                                String schName = (String) dataSet.getValue("SCHEDULE_NAME");
                                if (schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")) {
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.default_scheduler_wont_mailed"));
                                } else {
                                    rowObj.put(columnName, "");
                                }
                            }
                        } else if (columnName.equalsIgnoreCase("TASK_EXECUTION_STATUS")) {
                        	
                            // Any status other than success or processing, case-insensitive, is
                            // shown as failure.
                            String status = appResource.getString("admp.reports.sche_reports.common.text.failure");
                            if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                                status = appResource.getString("admp.reports.sche_reports.common.text.success");
                            } else if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                                status = appResource.getString("admp.reports.sche_reports.common.text.processing");
                            }
                            rowObj.put(columnName, status);
                        } else if (columnName.equalsIgnoreCase("SCHEDULE_NAME")) {
                            rowObj.put(columnName, appResource.getString((String) dataSet.getValue(columnName)));
                        } else {
                            rowObj.put(columnName, (Object) dataSet.getValue(columnName));
                        }
                    }
                    // SCHEDULE_ID and ID are always added, even if they are not view columns. The
                    // "auditId_" prefix gives each row a string identifier.
                    rowObj.put("SCHEDULE_ID", (Object) dataSet.getValue("SCHEDULE_ID"));
                    rowObj.put("ID", "auditId_" + dataSet.getValue("AUDIT_ID"));
                    resultList.put(rowObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The dataset and connection are released even when row building fails partway. In
                // that case the rows built so far are still returned.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            responseObj.put("resultList", resultList);
            // The count uses a fresh query with no range and no sort, so it reports the total
            // number of matching audits and not the page size.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            Column countColumn = Column.getColumn(baseTableName, "SCHEDULE_ID");
            query.addSelectColumn(countColumn.count());
            query.setCriteria(criteria);
            responseObj.put("count", DBUtil.getCount(query));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

}
