/*
 * Collects disk usage for the install folder, its esdata subfolder, the database and the drive,
 * and shapes it into JSON for display and charting. executeDiskSpaceAnalysisTask records one
 * timestamped sample for this server through DiskSpaceHandler. When clustering is on, it also asks
 * the other nodes to do the same through an async cluster message. getGraphData reads stored
 * samples for a time window, records a fresh sample first if none exist, and passes them to
 * formatAsHighchartsColumns. Each method that returns JSON catches and prints its own exceptions
 * and returns what it built before the failure, so callers may get partial or empty objects.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterWideChangeHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceAnalyseHandler {

    public static void executeDiskSpaceAnalysisTask() {
        // Because the local step catches its own errors, the broadcast is still sent when the
        // local sample fails.
        executeDiskSpaceAnalysisTaskForThisServer();
        if (ClusterUtil.isClusteringEnabled()) {
            executeDiskSpaceAnalysisTaskForAllNodes();
        }
    }

    public static void executeDiskSpaceAnalysisTaskForThisServer() {
        try {
            String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
            // Sizes use backslash-joined paths under the canonical install folder, the same layout
            // that getESDetails and getRootDirectoryDetails build.
            String esFolderPath = rootFolderPath + "\\esdata";

            Long installationDirectorySize = 0L, dbSize = 0L, esFolderSize = 0L;

            // The three figures come from different sources: two FileUtil folder sizes and the
            // DB_SIZE attribute that DBUtil reports.
            installationDirectorySize = FileUtil.getFolderSize(rootFolderPath);
            dbSize = DBUtil.getDBAttributes().getLong("DB_SIZE");
            esFolderSize = FileUtil.getFolderSize(esFolderPath);

            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
            Long time = cal.getTimeInMillis();
            // Stays null on a non-clustered server, so the stored sample carries no node id, and
            // getGraphData queries with the same null.
            Long nodeID = null;
            if (ClusterUtil.isClusteringEnabled()) {
                nodeID = ClusterUtil.getCurrNodeID();
            }

            DiskSpaceHandler.addDiskUsageReportData(time, installationDirectorySize, dbSize, esFolderSize, nodeID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void executeDiskSpaceAnalysisTaskForAllNodes() {
        try {
            // Sent asynchronously with no payload, so this method returns without waiting for the
            // other nodes.
            ClusterWideChangeHandler.castMessageAsync("ADMP_EXECUTE_DISK_SPACE_ANALYSIS", null, Boolean.FALSE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getDBDetails() {
        JSONObject dbDetail = new JSONObject();
        JSONObject dbDetailTemp = new JSONObject();
        try {
            dbDetailTemp = DiskSpaceHandler.getDBDetails(null);

            // optString with a null default yields null when DB_NAME is absent, and org.json then
            // leaves NAME out.
            dbDetail.put("NAME", dbDetailTemp.optString("DB_NAME", null));
            // getLong throws if DB_SIZE is missing, and the catch then returns only what was put
            // so far.
            long dbSize = dbDetailTemp.getLong("DB_SIZE");
            dbDetail.put("SIZE", dbSize);
            dbDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(dbSize)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbDetail;
    }

    public static JSONObject getESDetails(AdventNetResourceBundle rb) {
        JSONObject esDetail = new JSONObject();
        try {
            String rootFolderPath, esFolderPath;

            //elastic search
            rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
            esFolderPath = rootFolderPath + "\\esdata";

            Long esFolderSize = FileUtil.getFolderSize(esFolderPath);

            esDetail.put("NAME", rb.getString("admp.admin.diskspaceanalysis.text.elastic_search"));
            esDetail.put("SIZE", esFolderSize);
            esDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(esFolderSize));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return esDetail;
    }

    public static JSONObject getRootDirectoryDetails(AdventNetResourceBundle rb) {
        JSONObject directoryDetail = new JSONObject();
        JSONObject directoryDetailTemp = new JSONObject();
        try {
            String rootFolderPath;

            /* root folder details */
            //value to be passed to DiskSpaceHandler.getRootDirectoryDetails
            JSONObject split = new JSONObject();
            rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();

            //archive
            split.put(rb.getString("admp.admin.diskspaceanalysis.text.archive"), new JSONArray().put(rootFolderPath + "\\archive"));

            //backup
            split.put(rb.getString("admp.tab.rmp"), new JSONArray().put(rootFolderPath + "\\backup"));

            //logs
            split.put(rb.getString("admp.admin.diskspaceanalysis.text.logs"), new JSONArray().put(rootFolderPath + "\\logs"));

            //schedule reports folder
            split.put(rb.getString("admp.reports.common.text.schedule_reports"), new JSONArray().put(rootFolderPath + "\\audit-data"));

            directoryDetailTemp = DiskSpaceHandler.getRootDirectoryDetails(split);
            directoryDetail.put("PATH", directoryDetailTemp.optString("ROOT_FOLDER_PATH", null));
            long rootFolderSize = directoryDetailTemp.getLong("ROOT_FOLDER_SIZE");
            directoryDetail.put("SIZE", rootFolderSize);
            directoryDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(rootFolderSize)));

            JSONArray contentSplit = new JSONArray();
            // Every key of the answer other than the root size and path is treated as a size in
            // bytes, such as the labels sent above or OTHERS_SIZE.
            JSONArray names = directoryDetailTemp.names();
            for (int i = 0; i < names.length(); i++) {
                String name = names.optString(i, null);
                if (name.equals("ROOT_FOLDER_SIZE") || name.equals("ROOT_FOLDER_PATH")) {
                    continue;
                }
                long sizeInBytes = directoryDetailTemp.getLong(name);
                // Parts of zero bytes or less are left out of CONTENT_SPLIT.
                if (sizeInBytes > 0) {
                    JSONObject temp = new JSONObject();
                    // For OTHERS_SIZE the NAME set here is replaced a few lines below with the
                    // others label.
                    temp.put("NAME", rb.getString(name));
                    // The path is recovered by matching the key against the same labels used to
                    // build the split, and a key that matches none of them gets no PATH.
                    if (name.equals(rb.getString("admp.admin.diskspaceanalysis.text.archive"))) {
                        temp.put("PATH", rootFolderPath + "\\archive");
                    } else if (name.equals(rb.getString("admp.tab.rmp"))) {
                        temp.put("PATH", rootFolderPath + "\\backup");
                    } else if (name.equals(rb.getString("admp.admin.diskspaceanalysis.text.logs"))) {
                        temp.put("PATH", rootFolderPath + "\\logs");
                    } else if (name.equals(rb.getString("admp.reports.common.text.schedule_reports"))) {
                        temp.put("PATH", rootFolderPath + "\\audit-data");
                    } else if (name.equals("OTHERS_SIZE")) {
                        temp.put("NAME", rb.getString("admp.mgmt.comp_mgmt.mgmtname.lync_management.others"));
                        // This folder is not one of those sent in the split above; the path is
                        // only a display value for the OTHERS_SIZE entry.
                        temp.put("PATH", rootFolderPath + "\\others");
                    }
                    temp.put("SIZE", sizeInBytes);
                    temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(sizeInBytes)));
                    contentSplit.put(temp);
                }
            }
            directoryDetail.put("CONTENT_SPLIT", contentSplit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directoryDetail;
    }

    public static JSONObject getDriveDetails(AdventNetResourceBundle rb) {
        JSONObject driveDetail = new JSONObject();
        try {
            JSONObject driveSpace = DiskSpaceHandler.getDriveSpaceDetails();
            driveDetail.put("DRIVE", driveSpace.optString("DRIVE", null));

            Long size;
            size = driveSpace.getLong("USED_SPACE");
            driveDetail.put("USED_SPACE", new JSONObject()
                    .put("NAME", rb.getString("admp.admin.diskspaceanalysis.text.used_space"))
                    .put("SIZE", size)
                    .put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

            size = driveSpace.getLong("FREE_SPACE");
            driveDetail.put("FREE_SPACE", new JSONObject()
                    .put("NAME", rb.getString("admp.admin.diskspaceanalysis.text.free_space"))
                    .put("SIZE", size)
                    .put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

            size = driveSpace.getLong("TOTAL_SPACE");
            driveDetail.put("TOTAL_SPACE", new JSONObject()
                    .put("NAME", rb.getString("admp.admin.diskspaceanalysis.text.total_space"))
                    .put("SIZE", size)
                    .put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

            // Holds the same USED_SPACE and FREE_SPACE objects already put above, leaving the
            // total out, so the array lists just the two parts of the drive.
            JSONArray usageSeparation = new JSONArray();
            usageSeparation.put(driveDetail.getJSONObject("USED_SPACE"));
            usageSeparation.put(driveDetail.getJSONObject("FREE_SPACE"));

            driveDetail.put("USAGE_SEPARATION", usageSeparation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return driveDetail;
    }

    public static JSONObject getGraphData(JSONObject params, AdventNetResourceBundle rb) {
        JSONObject graphData = new JSONObject();
        try {
            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
            JSONArray report = new JSONArray();

            // getBoolean throws when isMonthlyReport is absent, and the catch then returns an
            // empty object.
            boolean isMonthlyReport = params.getBoolean("isMonthlyReport");
            String sizeUnit = params.optString("sizeUnit", null);
            Long clusterNodeID = null;

            if (ClusterUtil.isClusteringEnabled()) {
                clusterNodeID = ClusterUtil.getCurrNodeID();
            }

            long fromTime, toTime = cal.getTimeInMillis();

            // Monthly reports cover the past year and the others the past month, both windows
            // ending at the current time taken above.
            if (isMonthlyReport) {
                cal.add(Calendar.YEAR, -1);
                fromTime = cal.getTimeInMillis();
            } else {
                cal.add(Calendar.MONTH, -1);
                fromTime = cal.getTimeInMillis();
            }

            report = DiskSpaceHandler.getMemoryUsageReport(fromTime, toTime, isMonthlyReport, clusterNodeID);
            // An empty window triggers one analysis run so the current sample can be included. The
            // query is repeated only once, so the result can still be empty if that run fails.
            if (report.isEmpty()) {
                DiskSpaceAnalyseHandler.executeDiskSpaceAnalysisTask();
                report = DiskSpaceHandler.getMemoryUsageReport(fromTime, toTime, isMonthlyReport, clusterNodeID);
            }
            graphData.put("repData", formatAsHighchartsColumns(report, sizeUnit, rb));

            graphData.put("gtype", "line");
            graphData.put("isDateTime", true);
            // sizeUnit serves both as a bundle key for the axis label and, in the formatter, as
            // the switch between the 1024-squared and 1024-cubed divisors.
            graphData.put("axis_title", rb.getString("ads.diskspace.size") + " (" + rb.getString(sizeUnit) + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return graphData;
    }

    public static JSONArray formatAsHighchartsColumns(JSONArray report, String sizeUnit, AdventNetResourceBundle rb) {
        // Stays empty when the report is empty, since no column is added then.
        JSONArray cols = new JSONArray();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        // Locale.US symbols keep a dot as the decimal separator whatever the server locale, and
        // the pattern always gives two decimals.
        DecimalFormat decFormatter = new DecimalFormat("#0.00", symbols);
        try {
            if (report.length() > 0) {
                // Each column starts with its label and then holds one value per report row in row
                // order, so all four arrays have the same length.
                JSONArray date = new JSONArray().put("Date");
                JSONArray db = new JSONArray().put(rb.getString("admp.admin.databasesettings.database_name"));
                JSONArray rootFolder = new JSONArray().put(rb.getString("admp.admin.diskspaceanalysis.text.root_folder"));
                JSONArray es = new JSONArray().put(rb.getString("admp.admin.diskspaceanalysis.text.elastic_search"));

                // Worked numbers: with the MB unit the divisor is 1024*1024 = 1048576, so a
                // DB_SIZE of 52428800 bytes shows as 50.00. With any other unit it is 1073741824,
                // and the same size shows as 0.05.
                double divisor = 1024 * 1024 * (sizeUnit.equals("ads.diskspace.size_unit.mb") ? 1d : 1024d);
                for (int i = 0; i < report.length(); i++) {
                    JSONObject rowData = report.getJSONObject(i);
                    date.put(rowData.getLong("MONITOR_DATE"));
                    db.put(decFormatter.format(rowData.getDouble("DB_SIZE") / divisor));
                    // Rows without ES_SIZE get the number 0 instead of a formatted string.
                    es.put(rowData.has("ES_SIZE") ? (Object) decFormatter.format(rowData.getDouble("ES_SIZE") / divisor) : (Object) Integer.valueOf(0));
                    rootFolder.put(decFormatter.format(rowData.getDouble("ROOT_FOLDER_SIZE") / divisor));
                }

                cols.put(date);
                cols.put(db);
                cols.put(rootFolder);
                cols.put(es);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cols;
    }
}
