package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ReportExportUtil {
    static Logger reportLogger = Logger.getLogger("ReportLogger");
    public static int STARTING_SERIAL_NUMBER = 1;
    public static AdventNetResourceBundle rb = null;

    private static OutputStream outputStream;
    private static int XLSX_SHEETNAME_MAX_LENGTH = 31;
    private static long tempRandomNumber = System.currentTimeMillis();
    private static Object syncObj = new Object();

    /**
     * To export report, given the report details as Row object and also
     * other parameters specific to report and the selected export format.
     * @return status of report generation - true if report generated successfully, false otherwise
     */
    public static boolean exportReport(Row reportDetails, String reportType, Map inputParams, String reportList, Long schedule_id, String dir, AbstractListener listener, int reportId, ReportFilterConfig rfConfig, ArrayList fileList, Long loginId) {
        try {
            Locale locale = listener.getLocale();
            if (locale == null) {
                locale = com.adventnet.sym.adsm.common.server.util.I18NUtil.getDefaultLocale(loginId);
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
            String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
            String reportName = (String) reportDetails.get("REPORT_NAME");
            String productHome = System.getProperty("product.home");
            String tempJRReportFileName = null;
            int addPageCount = 0;
            boolean isInline = checkIsInline(schedule_id);
            int exportCount = 0;

            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }

            String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator;
            String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            // The prefix mixes the schedule id with a random value below 1000 to separate the temp
            // files of different runs. Two runs of the same schedule can still draw the same
            // value.
            String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + schedule_id + "_" + new Random().nextInt(1000) + "_";
            File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
            file.mkdirs();
            ArrayList attributelist = rfConfig.getSelectedColumnsPropList();
            Properties sortColumnProp = rfConfig.getSortColumnProp();
            Integer attributeId = -1;
            String ascending = "true";
            if (!sortColumnProp.isEmpty()) {
                attributeId = (Integer) sortColumnProp.get("columnID");
                if (((String) sortColumnProp.get("sortBy")).equalsIgnoreCase("dsc")) {
                    ascending = "false";
                }
            }

            Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList reportFilterTableNames = new ArrayList();
            Criteria reportFilterCrit = null;
            Criteria reportColumnCrit = null;
            Criteria reportResultCrit = null;
            reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames);
            ArrayList schDomainNames = com.adventnet.sym.adsm.common.server.util.SchedulerUtil.getSchedulerDomains(schedule_id);
            // Only the first scheduler domain is passed. An empty domain list throws here, and the
            // outer catch turns that into a false return.
            reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, (String) schDomainNames.get(0), loginId, Integer.valueOf(reportId), reportDetails, listener.generationId, rb);

            // The rule filter and the column filter are ANDed together. If either one is null, the
            // other is used by itself, and if both are null no criteria are applied.
            if (reportFilterCrit == null) {
                reportFilterCrit = (reportColumnCrit != null ? reportColumnCrit : null);
            } else {
                reportFilterCrit = (reportColumnCrit != null ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit);
            }

            ArrayList list = new ArrayList();

            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName); //// jasper design object
            jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName, rb)); //setting the report name to the jasperdesign object.
            if (reportList.equals("true")) {
                inputParams.put("title", rb.getString(listener.title));
            } else {
                inputParams.put("title", " ");
            }

            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            inputParams.put("isInline", isInline);

            if (!inputParams.containsKey("showLogo")) {
                inputParams.put("showLogo", rfConfig.getReportShowLogo());
            }

            if (!inputParams.containsKey("showSerialNumber")) {
                inputParams.put("showSerialNumber", rfConfig.getReportShowSerialNumber());
            }

            // Unboxing throws if rfConfig returned null for the serial-number flag, or if the
            // caller passed a non-Boolean.
            boolean showSerialNo = (Boolean) inputParams.get("showSerialNumber");

            // Getting user configured Report filename from scheduler
            reportFileName = rfConfig.getReportFileName();

            if ((reportFileName != null) && !(reportFileName.equals(""))) {
                reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, reportFileName, JRFieldDesignUtil.getReportName(reportName, rb, true));
            } else {
                reportFileName = JRFieldDesignUtil.getReportName(reportName, rb, true);
            }

            // Every '/' is removed from the user-supplied name, so the result cannot point into a
            // subdirectory of dir. For example, "a/b/c" becomes "abc".
            if (reportFileName != null) {
                // Remove '/' characters from the file name
                String reportFileNameToSplit = reportFileName;

                Vector pathParts = new Vector();
                String currentPart = new String();

                for (int i = 0; i < reportFileNameToSplit.length(); i++) {
                    char pathSeparator = '/';
                    if (reportFileNameToSplit.charAt(i) == pathSeparator) {
                        pathParts.add(currentPart);
                        currentPart = new String();
                    } else {
                        currentPart = currentPart + reportFileNameToSplit.charAt(i);
                    }
                }

                pathParts.add(currentPart);
                String newreportFileName = "";

                for (int j = 0; j < pathParts.size(); j++) {
                    String name = (String) pathParts.elementAt(j);
                    newreportFileName += name;
                }

                reportFileName = newreportFileName;

                if (com.adventnet.sym.adsm.common.server.util.SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                    String reportFileNameTemp = reportFileName;
                    String scheduleName = com.adventnet.sym.adsm.common.server.util.SchedulerUtil.getSchedulerName(schedule_id);
                    scheduleName = com.adventnet.sym.adsm.common.server.util.CommonUtil.replaceFolderSplChars(scheduleName);

                    // Unless overwrite is on, a timestamp is appended so that each run writes a
                    // new file. With overwrite on, the name drops the timestamp, and repeated runs
                    // reuse the same file.
                    reportFileName += "_" + scheduleName + "_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis()));

                    if (com.adventnet.sym.adsm.common.server.util.SchedulerUtil.getFilesOverWrite(schedule_id)) {
                        reportFileName = reportFileNameTemp + "_" + scheduleName;
                    }
                }

                if (reportFileName.equalsIgnoreCase("%REPORTNAME%")) {
                    reportFileName = JRFieldDesignUtil.getReportName(reportName, rb, true);
                }

                // The extension is the lower-cased reportType, except that CSVDE maps to "csv".
                String fileNameWithPath = dir + ((dir.endsWith(File.separator)) ? "" : File.separator) + reportFileName + "." + ((reportType.equalsIgnoreCase("CSVDE")) ? "csv" : reportType.toLowerCase());
                fileList.add(fileNameWithPath);
            }

            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
            // The column header is cloned before fillBand adds the per-column elements to it. The
            // unfilled clone is what the CSV and single-sheet reports use.
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand defaultHeaderBand = (JRDesignBand) headerBand.clone();
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            if (isInline) {
                addEncodedLogoToInputParams(jasperDesign, inputParams);
                inputParams.put("IS_IGNORE_PAGINATION", true);
            }

            int startIndex = 1;
            Hashtable exportParams = JRFieldDesignUtil.exportSettings();
            boolean isSingleSheet = false;

            // A missing EXPORT_PER_ROW_COUNT counts as 0, which means the default chunk size. A
            // value of -1 also falls back to the default, but for xls types it switches on
            // single-sheet output. Any other value is used as the number of rows fetched per
            // chunk. A non-numeric value throws, and the outer catch turns that into a false
            // return.
            int exportPerRowCount = (exportParams.get("EXPORT_PER_ROW_COUNT") != null) ? (Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT"))) : 0;

            // The default chunk size is 20000 rows for any type containing "xls" and 3000 rows for
            // everything else.
            int noOfObjToFetch = (exportPerRowCount != 0 && exportPerRowCount != -1) ? exportPerRowCount : (reportType.toLowerCase().indexOf("xls") != -1 ? 20000 : 3000);

            if (reportType.toLowerCase().indexOf("xls") != -1 && exportPerRowCount == -1) {
                isSingleSheet = true;
            }

            // Report 957 takes a separate row source and column set through getACERows. Report 431
            // gathers its multi-values without passing the row list.
            if (reportId == 957) {
                attributelist = ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId);
                listener.updateAttributeList(null, attributelist);
                list = listener.getACERows(attributelist, attributeProp, new Boolean(ascending).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCrit);
            } else {
                attributelist = listener.updateAttributeList(attributelist);
                list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(ascending).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportResultCrit, reportFilterCrit, reportFilterTableNames, true, rfConfig);
            }
            exportCount = exportCount + list.size();

            if (reportId == 431) {
                ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey, null, Integer.valueOf(reportId));
            } else {
                ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey, null, Integer.valueOf(0), list, rfConfig.getViewType());
            }
            
            ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);

            ReportJRDataSource dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, STARTING_SERIAL_NUMBER, reportType);

            int pageColumnWidth = jasperDesign.getColumnWidth();

            boolean flexWidth = true;

            String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");

            if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
                flexWidth = false;
                pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
            }

            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, pageColumnWidth, flexWidth, showSerialNo, rb);
            Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");

            if (widthValue != null) {
                // Widen the design to the measured content plus 2 units of padding per column,
                // counting one extra slot. For example, a max width of 500 with 4 columns gives
                // 500 + 5 * 2 = 510 as the column width and 570 as the page width. This is skipped
                // when calculateWidth returns no "maxColumnWidth" entry.
                pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1) * 2;
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }

            if (reportType.toLowerCase().indexOf("csv") == -1) {
                if (reportId != 957) {
                    // tempRandomNumber is a shared static counter. The lock keeps two concurrent
                    // exports from getting the same summary temp file name.
                    synchronized (syncObj) {
                        tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + (tempRandomNumber++) + ".jrprint";
                    }

                    JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFilePath, basepath, tempJRReportFileName, rfConfig.getScheduleId() ,widthValue, inputParams, listener, reportType, loginId, null, rfConfig, reportFilterCrit, null, reportFilterTableNames, rb, locale, isInline);
                    addPageCount = (jPrint == null) ? 0 : jPrint.getPages().size();
                }
            }

            if (!columnWidths.isEmpty()) {
                JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, loginId, showSerialNo, locale);
            } else {
                JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, reportType, rb, locale);
            }

            // With a summary report prepended, the title band is emptied so the title does not
            // appear a second time on the data pages.
            if (addPageCount != 0) {
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);
            }

            // For XLS and CSV the page header prints only on page 1, so it is not repeated between
            // data rows.
            if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
                JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
                JRDesignExpression express = new JRDesignExpression();
                express.setValueClass(java.lang.Boolean.class);
                express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                pageHeader.setPrintWhenExpression(express);
            }

            // Inline HTML mail output hides both the page header and the page footer, and earlier
            // pagination was turned off for it.
            if (isInline) {
                JRDesignBand pageFooter = (JRDesignBand) jasperDesign.getPageFooter();
                JRDesignExpression express = new JRDesignExpression();
                express.setValueClass(java.lang.Boolean.class);
                express.setText("Boolean.FALSE");
                pageFooter.setPrintWhenExpression(express);

                JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
                JRDesignExpression headerExpress = new JRDesignExpression();
                headerExpress.setValueClass(java.lang.Boolean.class);
                headerExpress.setText("Boolean.FALSE");
                pageHeader.setPrintWhenExpression(headerExpress);
            }

            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            boolean isCSVExport = reportType.toLowerCase().indexOf("csv") != -1;
            JasperReport jasperReportBasedOnType = null;

            // A second report is compiled from the same design, so every change to the design made
            // before this point ends up in both compiled reports. CSV restores the column header
            // that was cloned before fillBand ran. Every other format also blanks the title band,
            // so only the first chunk keeps its title.
            if (isCSVExport) {
                jasperDesign.setColumnHeader(defaultHeaderBand);
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            } else {
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);

                // For a single-sheet XLS export the page header is suppressed and the original
                // column header is restored in the second report only. The jasperReport compiled
                // just above keeps the filled header.
                if (isSingleSheet) {
                    jasperDesign.setColumnHeader(defaultHeaderBand);
                    JRDesignBand pageHeaderBand = new JRDesignBand();
                    pageHeaderBand.setHeight(0);
                    jasperDesign.setPageHeader(pageHeaderBand);
                }
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }

            JRArrayList tempJRReportList = new JRArrayList();

            try {
                new ArrayList();
                int tmpTotalLines = 0;
                int currentLineCount = 0;
                if (!columnWidths.isEmpty()) {
                    int tempFileIndex = 0;
                    int AddToPgNumber = 0;

                    AddToPgNumber = addPageCount;

                    // Rows are paged in chunks: each pass writes the current chunk to its own temp
                    // .jrprint file and then fetches the rows from startIndex + noOfObjToFetch.
                    // The loop ends only when a fetch comes back empty. writeDataToJasperPrintFile
                    // returns the running page offset, so page numbers carry on across chunks.
                    while (!(list.isEmpty())) {
                        AddToPgNumber = writeDataToJasperPrintFile(tempJRReportList, tmpJRReportFilePrefix, inputParams, list, multipleValuesSids, AddToPgNumber, jasperReportBasedOnType, jasperReport, dataSource, defaultHeaderBand, reportType, locale, isSingleSheet, showSerialNo, startIndex, noOfObjToFetch, loginId);
                        // The sids map is replaced before the next fetch, so the next call fills a
                        // new map for the next chunk.
                        multipleValuesSids = new Hashtable();
                        startIndex += noOfObjToFetch;

                        if (reportId == 957) {
                            list = listener.getACERows(attributelist, attributeProp, new Boolean(ascending).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCrit);
                        } else {
                            list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(ascending).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportResultCrit, reportFilterCrit, reportFilterTableNames, rfConfig);
                        }

                        if (!(list.isEmpty())) {
                            exportCount = exportCount + list.size();
                            ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey, null, Integer.valueOf(0), list, rfConfig.getViewType());
                            ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                            // The data source starts serial numbers at the chunk's startIndex, so
                            // numbering carries on across chunks instead of restarting at
                            // STARTING_SERIAL_NUMBER.
                            dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, startIndex, reportType);
                            columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, null, columnWidths, pageColumnWidth, false, showSerialNo, rb);
                        }
                    }
                } else {
                    JasperFillManager.fillReportToFile(jasperReport, tmpJRReportFilePrefix + ".jrprint", inputParams);
                    tempJRReportList.add(tmpJRReportFilePrefix);
                }
                listener.setExportRowCount(exportCount);

            } catch (Exception e) {
                e.printStackTrace();
                tempJRReportList.deleteJRFiles();
                return false;
            }

            // The summary print is placed at index 0 so its pages come first. addPageCount is
            // nonzero only when insertSummaryReport returned pages, and that only happens for
            // non-CSV types when reportId is not 957.
            if (addPageCount != 0) {
                tempJRReportList.add(0, tempJRReportFileName);
            }

            try {
                exportReport(reportType, tempJRReportList, reportFileName, loginId, locale, listener, schedule_id ,dir, isInline);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                tempJRReportList.deleteJRFiles();
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * To check if schedule is inline
     */
    public static boolean checkIsInline(Long schedule_id) {
        boolean isInline = false;
        try {
            if (schedule_id != null) {
                // Any lookup failure, such as a missing row or a null ATTACHMENT_TYPE, is logged
                // and treated as not inline. A null schedule id is also not inline.
                Criteria crit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), schedule_id, 0);
                DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence(new boolean[0]).get("ADSMScheduler", crit);
                Row row = dataObj.getRow("ADSMScheduler");
                isInline = ((String) row.get("ATTACHMENT_TYPE")).equalsIgnoreCase("inlinehtml");
                if (isInline) {
                    reportLogger.log(Level.INFO, "report being generated for inline mail ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInline;
    }


    /*
     * To add logo image as encoded string in report parameters
     */
    public static void addEncodedLogoToInputParams(JasperDesign jasperDesign, Map inputParams) {
        try {
            JRDesignParameter param = new JRDesignParameter();
            param.setValueClass(String.class);
            param.setName("logo");
            // If the design already declares "logo", addParameter throws. The catch only logs
            // this, so the caller's logo handling goes on without a default logo.
            jasperDesign.addParameter(param);

            // A logo the caller already supplied is kept. The parameter is still declared on the
            // design so the template can refer to $P{logo}.
            if (!inputParams.containsKey("logo")) {
                inputParams.put("logo", getEncodedLogoString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
