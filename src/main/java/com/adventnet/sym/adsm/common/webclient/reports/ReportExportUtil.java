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
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.FileInputStream;
import org.apache.commons.codec.binary.Base64;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.export.pdf.ReportsPdfExporter;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.design.JRDesignSection;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.util.JRSaver;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;
import java.text.MessageFormat;
import java.io.BufferedInputStream;
import java.net.URLEncoder;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.export.JRCustomTableDataSource;
import org.json.JSONException;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.webclient.export.pdf.NTFSReportsPdfExporter;
import java.io.FileOutputStream;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.Stack;
import java.io.IOException;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.calvodex.ads.fw.mail.MailHandler;
import java.io.PrintWriter;
import org.apache.commons.io.FileUtils;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;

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


  public static void addLogoToInputParams(JasperDesign jasperDesign, Map inputParams)
  {
    try
    {
      JRDesignParameter param = new JRDesignParameter();
      param.setValueClass(String.class);
      param.setName("logo");
      jasperDesign.addParameter(param);
      // The parameter is always declared on the design, but a logo value already supplied by the
      // caller is kept.
      if (!inputParams.containsKey("logo"))
      {
        Hashtable logoDetails = ClientUtil.getPageProps(null);
        String logoPath = (String)logoDetails.get("LOGO_PATH");
        logoPath = System.getProperty("server.dir") + "/webapps/adsm/" + logoPath;
        inputParams.put("logo", logoPath);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getEncodedLogoString()
  {
    String encodedLogo = null;
    try
    {
      Hashtable logoDetails = ClientUtil.getPageProps(null);
      String logoPath = (String)logoDetails.get("LOGO_PATH");
      logoPath = System.getProperty("server.dir") + "/webapps/adsm/" + logoPath;
      File file = new File(logoPath);
      try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
        byte[] bytes = new byte[(int)file.length()];
        fileInputStreamReader.read(bytes);
        encodedLogo = new String(Base64.encodeBase64(bytes), "UTF-8");
      }
      // Builds a data URI. If reading or encoding fails, the method returns null.
      encodedLogo = "data:image/gif;base64," + encodedLogo;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return encodedLogo;
  }

  public static boolean exportReportWithSubReport(Row reportDetails, String reportType, Map inputParams, String reportList, Long schedule_id, String dir, AbstractListener listener, int reportId, ReportFilterConfig rfConfig, Long loginId, ArrayList fileList)
  {
    Locale locale = listener.getLocale();
    // Falls back to the default locale for this login when the listener has none.
    if (locale == null) {
      locale = I18NUtil.getDefaultLocale(loginId);
    }
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);

    String productHome = System.getProperty("product.home");
    // Uses server.home when product.home is not set.
    if (productHome == null) {
      productHome = System.getProperty("server.home");
    }
    String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator;

    JRSwapFileVirtualizer virtualizer = null;

    JRArrayList printNameList = new JRArrayList();
    try {
      String jasperDir = basepath + "jasperreports" + File.separator + "jasper" + File.separator;
      // The swap file lives in the compiled-report folder, with 1024-byte blocks that grow by at
      // least 100 blocks at a time.
      JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
      // Keeps at most 50 pages in memory and pages the rest out to the swap file. Passing true
      // makes the virtualizer own the swap file, so cleanup() in the finally block also disposes
      // of it.
      virtualizer = new JRSwapFileVirtualizer(50, swapFile, true);

      ArrayList attributelist = new ArrayList();
      String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
      reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
      String reportName = (String)reportDetails.get("REPORT_NAME");
      String fileName = rfConfig.getReportFileName();
      if ((fileName != null) && (!(fileName.equals(""))))
      {
        // A configured file name pattern is expanded with the input parameters. Otherwise the
        // localized report name is used, and any non-empty result replaces the report name.
        fileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, fileName, JRFieldDesignUtil.getReportName(reportName, rb, true));
      }
      else
      {
        fileName = JRFieldDesignUtil.getReportName(reportName, rb, true);
      }

      if ((fileName != null) && (!(fileName.equals(""))))
      {
        reportName = fileName;
      }
      // The prefix combines the schedule id with a random number from 0 to 999, which separates
      // runs of the same schedule.
      String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + schedule_id + "_" + new Random().nextInt(1000) + "_";
      File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
      file.mkdirs();

      attributelist = rfConfig.getSelectedColumnsPropList();
      Properties sortColumnProp = rfConfig.getSortColumnProp();
      // Defaults to column -1 in ascending order. Only a sortBy value of "dsc" (any case) switches
      // the order to descending.
      Integer attributeId = Integer.valueOf(-1); String ascending = "true";
      if (!(sortColumnProp.isEmpty())) {
        attributeId = (Integer)sortColumnProp.get("columnID");
        if (((String)sortColumnProp.get("sortBy")).equalsIgnoreCase("dsc")) {
          ascending = "false";
        }
      }
      Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);

      Hashtable columnFilters = new Hashtable();
      ArrayList reportFilterTableNames = new ArrayList();
      Criteria reportFilterCrit = null;
      Criteria reportColumnCrit = null;
      Criteria reportResultCrit = null;
      reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames);
      reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, "", loginId, Integer.valueOf(reportId), reportDetails, listener.generationId, rb);
      // Combines the filter criteria and the column criteria with AND. When only one of them
      // exists, that one is used. When neither exists, the result stays null, meaning no filter.
      if (reportFilterCrit == null)
        reportFilterCrit = (reportColumnCrit != null) ? reportColumnCrit : null;
      else {
        reportFilterCrit = (reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit;
      }

      ArrayList list = new ArrayList();
      Hashtable columnWidths = new Hashtable();

      JasperPrint jrPrint = null;

      int currentJrPrintNo = 0;

      SubReportJRDataSource dataSource = null;
      int exportCount = 0;

      JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
      reportName = JRFieldDesignUtil.getReportName(reportName, rb);
      // The design name is HTML-escaped, while the file name below keeps the unescaped text.
      jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportName));
      reportFileName = reportName;
      // Drop every '/' from the report name so it can serve as a file name
      if (reportFileName != null)
      {
        String fileNameCopy = reportFileName;
        Vector v = new Vector();
        String segment = new String();
        for (int i = 0; i < fileNameCopy.length(); ++i)
        {
          char c = '/';
          if (fileNameCopy.charAt(i) == c) {
            v.add(segment);
            segment = new String();
          }
          else
          {
            segment = segment + fileNameCopy.charAt(i);
          }
        }
        // Adds the text after the last '/'. For example, "a/b/c" becomes "abc".
        v.add(segment);
        String newreportFileName = "";
        for (int j = 0; j < v.size(); ++j) {
          String name = (String)v.elementAt(j);
          newreportFileName = newreportFileName + name;
        }
        reportFileName = newreportFileName;
      }
      jrPrint = new JasperPrint();

      JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
      JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
      JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
      JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
      JasperReport jasperReport = null;

      // Inline exports embed the logo as a base64 data URI instead of a file path.
      boolean isInline = checkIsInline(schedule_id);
      if (isInline) {
        addEncodedLogoToInputParams(jasperDesign, inputParams);
      }

      // Subreports, the fill and the data fetch all run only when reportList is exactly "true".
      // For any other value, no .jrprint is made and exportReport receives an empty list.
      if (reportList.equals("true")) {
        attributelist = listener.getExportAttributesList();
      }

      inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
      inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
      inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
      inputParams.put("REPORT_VIRTUALIZER", virtualizer);

      boolean showLogo = rfConfig.getReportShowLogo();
      boolean showSerialNo = rfConfig.getReportShowSerialNumber();

      ArrayList subReportsList = listener.getSubreportDetails();

      boolean flexWidth = true;
      int pageColumnWidth = 0;

      if (reportList.equals("true"))
      {
        for (int i = 0; i < subReportsList.size(); ++i)
        {
          Properties prop = (Properties)subReportsList.get(i);
          String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
          String name = (String)prop.get("NAME");
          String subreportFileName = (String)prop.get("FILE_NAME");
          String heading = rb.getString((String)prop.get("HEADING"));

          String subReportFile = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + subreportFileName;
          String jasperFile = basepath + "jasperreports" + File.separator + "jasper" + File.separator + name + ".jasper";

          JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);

          int columnWidth = subJasperDesign.getColumnWidth();

          JRDesignBand hBand = (JRDesignBand)subJasperDesign.getColumnHeader();
          JRDesignBand dBand = (JRDesignBand)subJasperDesign.getDetail();

          subJasperDesign.setName(name);

          ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);

          listener.updateAttributeList(null, subAttributeList);

          ArrayList rowList = ReportResultUtil.getSharesRows(subAttributeList, listener, rb);

          Hashtable exportParams = JRFieldDesignUtil.exportSettings();

          int curColumnWidth = subJasperDesign.getColumnWidth();
          pageColumnWidth = curColumnWidth;

          String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
          if ((fixedExportWidth != null) && (fixedExportWidth.equalsIgnoreCase("TRUE")))
          {
            flexWidth = false;

            pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
          }

          columnWidths = JRDesignUtil.calculateWidth(subAttributeList, rowList, null, reportType, null, columnWidths, pageColumnWidth, false, showSerialNo, rb);

          // Removing the "maxColumnWidth" entry first means columnWidths.size() below counts only
          // real columns.
          Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");

          if (widthValue != null) {
            // Adds 2 units of padding per column plus one extra. With a max width of 500 and 4
            // columns: 500 + 5*2 = 510. The design's column width is set before the serial-number
            // allowance, so with serial numbers the page width is 510 + 50 + 60 = 620.
            pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1) * 2;
            subJasperDesign.setColumnWidth(pageColumnWidth);
            if (showSerialNo) {
              pageColumnWidth += 50;
            }
            subJasperDesign.setPageWidth(pageColumnWidth + 60);
          }

          JRDesignUtil.fillBandSubReport(columnWidths, subJasperDesign, hBand, dBand, subAttributeList, reportType, rb, loginId, locale, subReportFile, heading, false, showSerialNo);

          // Stores the prepared attributes and design back into the listener's subreport
          // properties, so fillBand and getExportData can read them.
          prop.put("ATTRIBUTE_LIST", subAttributeList);
          prop.put("SUBREPORT_DESIGN", subJasperDesign);

          // Compiles each subreport to <NAME>.jasper in the shared jasper folder, replacing any
          // earlier file with that name. The main report refers to the subreport through this
          // file.
          JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);
        }if (flexWidth) {
          // Uses the pageColumnWidth left by the last subreport in the loop. If that is 560, the
          // column width becomes 590 and the page width 685. When fixed export width is on, the
          // main design keeps its own widths.
          jasperDesign.setColumnWidth(pageColumnWidth + 30);
          jasperDesign.setPageWidth(pageColumnWidth + 125);
        }

        JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, rb, loginId, locale, subReportsList, showLogo);

        String serverName = "";
        for (AdmpInput admpInput : rfConfig.getInputList()) {
          // Takes the value of a single-valued input named serverName (any case). If several
          // match, the last one wins. If none match, the title suffix is empty.
          if ((admpInput.getIsMultiple()) || (!(admpInput.getName().equalsIgnoreCase("serverName")))) continue; serverName = admpInput.getValue();
        }

        Long genId = listener.generationId;
        Long value = ListenerUtil.getInputId(reportId, genId, "trusteesList");

        String inputName = serverName;
        if (reportList.equals("true")) {
          inputParams.put("title", rb.getString(listener.title) + " : " + inputName);
        }
        else {
          inputParams.put("title", " ");
        }

        ArrayList reportAttributelist = new ArrayList();

        reportAttributelist = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(reportId), loginId);
        listener.updateAttributeList(null, reportAttributelist);

        ArrayList sharesList = ReportResultUtil.getShares(value, genId, reportFilterCrit, attributeProp, Boolean.valueOf(ascending), attributelist);

        // An empty share list produces no print file. The row count stays 0, but export still runs
        // and the file path is still recorded.
        if (sharesList.size() != 0) {
          list = listener.getExportData(sharesList, attributelist, subReportsList);

          exportCount += list.size();

          dataSource = new SubReportJRDataSource(list, showSerialNo, rb);
          jasperReport = JasperCompileManager.compileReport(jasperDesign);
          // Each filled page set is written to its own numbered file in the base path. The names
          // are kept in printNameList for the export step and for deletion afterwards.
          JasperFillManager.fillReportToFile(jasperReport, basepath + "NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint", inputParams, dataSource);

          printNameList.add(basepath + "NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint");
          ++currentJrPrintNo;

          if (dataSource != null) {
            dataSource = null;
          }
        }
      }
      listener.setExportRowCount(exportCount);

      // A CSVDE report gets a .csv extension; every other type uses its own name in lower case.
      // The path is added before exporting, so it stays in fileList even if the export throws.
      String fileNameWithPath = ExportUtil.getStoragePath(dir) + reportFileName + "." + ((reportType.equalsIgnoreCase("CSVDE")) ? "csv" : reportType.toLowerCase());

      fileList.add(fileNameWithPath);

      exportReport(reportType, printNameList, reportFileName, loginId, locale, listener, schedule_id, dir, isInline);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure ends the export with false. Entries already added to fileList are not removed.
      return false;
    } finally {
      // Runs on success and on failure. It deletes the intermediate .jrprint files and releases
      // the swap file, so nothing filled here outlives the call.
      printNameList.deleteJRFiles();
      if (virtualizer != null) {
        virtualizer.cleanup();
      }
    }
    return true;
  }

	/**
	 * Exports the report as a single PDF written to the response. Rows are
	 * fetched in batches, each batch is written to a temporary PDF file and
	 * the files are merged into the response, then deleted.
	 * 
	 * @param reportDetails
	 *            the report row.
	 * @param reportType
	 *            the report type.
	 * @param attributelist
	 *            the attributes shown as columns.
	 * @param inputParams
	 *            the export parameters.
	 * @param request
	 *            the request, may be null.
	 * @param response
	 *            the response the PDF is written to.
	 * @param reportList
	 *            (true or false).
	 * @param listener
	 *            the report listener.
	 * @param reqParams
	 *            the report request parameters.
	 */
	@SuppressWarnings("unchecked")
	public static void exportPdfReport(
			Row reportDetails,
			String reportType,
			ArrayList attributelist,
			Map inputParams,
			HttpServletRequest request,
			HttpServletResponse response,
			String reportList,
			AbstractListener listener,
			ReportReqParams reqParams)
	{
		ArrayList tempReportPdfsList = new ArrayList();
		// Initializing variables
		String reportFileName = null;
		Long loginId = null;
		Locale locale = null;
		AdventNetResourceBundle rb = null;
		HttpSession session = null;
		if (request != null) {
			session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			locale = I18NUtil.getDefaultLocale(request);
			rb = ResourceBundleMgr.getInstance().getBundle(request);
		} else {
			if (inputParams.containsKey("loginId")) {
				loginId = (Long) inputParams.get("loginId");
				locale = I18NUtil.getDefaultLocale(loginId);
				rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			}
		}
		String summaryPdfFile = null;
		String tempReportPdfFileName = null;
		boolean summaryPdfFileExists = false;
		int exportCount = 0;
		try {
			String reportName = (String) reportDetails.get("REPORT_NAME");

			reportFileName = "ADMPReport";
			if (request != null) {
				request.setAttribute("reportFileName", reportFileName);
			}
			// With no request and no loginId in the parameters, rb stays null and the getString
			// calls below throw, which the catch block swallows.
			if (reportList.equals("true")) {
				inputParams.put("title", rb.getString(listener.title));
			} else {
				inputParams.put("title", " ");
			}
			inputParams.put("loginId", loginId);
			inputParams.put("locale", locale);
			inputParams.put("rb", rb);
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
			String productHome = System.getProperty("product.home");
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			// The random number (0 to 999) goes into the temp file prefix; each batch file then
			// adds its own print count, e.g. ExportReport_42_1.pdf, ExportReport_42_2.pdf.
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new Random().nextInt(1000) + "_";
			File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
			// The temp directory must exist before the summary and batch PDFs are written into it.
			file.mkdirs();
			int startIndex = 1;
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			// Batch size comes from the export settings if present, otherwise 5000 rows per fetch;
			// a non-numeric setting throws and ends the export.
			int noOfObjToFetch = (exportParams.get("EXPORT_PER_ROW_COUNT") != null) ? Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")) : 5000;
			Integer attributeId = reqParams.getSortAttribId();
			Integer reportId = reqParams.getReportId();
			Properties attributeProp = null;
			if (reportList.equals("true")) {
				if (attributeId == null || attributeId.equals(new Integer(-1))) {
					attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
				}
				attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
				// An attribute id that is not among the shown attributes yields no properties, so
				// sorting falls back to the report's default attribute.
				if (attributeProp == null) // fall back to the default sorting attribute
				{
					attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
					attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
				}
			}
			String modifyResultColumn = "";

			// The column name is always empty here, so the sort column is always looked up as
			// MESSAGE.
			if (modifyResultColumn == null || modifyResultColumn.equals("")) {
				modifyResultColumn = "MESSAGE";
			}
			Column sortColumn = ReportClientUtil.getSortColumn(listener.mgmtResultTableName, modifyResultColumn, attributelist);
			ArrayList list = new ArrayList();
			Hashtable multipleValuesSids = new Hashtable();
			ArrayList tableNames = new ArrayList();
			Criteria crit = null;
			Criteria columnSearchCriteria = null;
			Criteria reportFilterCriteria = null;
			if (reportList.equals("true")) {
				columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
				columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria, reqParams, tableNames);
				columnSearchCriteria = listener.getReportResultFilterCriteria(columnSearchCriteria, reqParams, tableNames);
				reportFilterCriteria = listener.getReportResultFilterCriteria(reqParams, null);
				if (listener instanceof RealLastLogonListener) {
					list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria,
							columnSearchCriteria, new ArrayList(), false, true);
				} else {
					list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria,
							columnSearchCriteria, new ArrayList());
				}
			} else {
				crit = ReportResultUtil.getModifiedSidCriteria(listener.mgmtResultTableName);
				list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, sortColumn, Boolean.valueOf(reqParams.isSortOrder())
						.booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, crit);
				// Adds the status column to the exported columns.
				Properties props = new Properties();
				props.put("ATTRIB_COLUMN_NAME", "STATUS");
				props.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
				props.put("ATTRIB_LDAP_NAME", "status");
				// The id 100000 is used for this added status column, which has no stored
				// attribute of its own.
				props.put("ATTRIB_ID", 100000);
				props.put("RELATIONAL_TYPE", 0);
				// This appends to the caller's attribute list, so the status column stays in the
				// list after the method returns.
				attributelist.add(props);
			}
			exportCount = list.size();
			ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
			ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
			int pageColumnWidth = 0;
			int pageWidth = 0;
			boolean flexWidth = true;
			String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
			// Only a fixed-width export with a page size set uses 535 as the starting column
			// width; otherwise it starts at 0 and is derived from the data.
			if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
				flexWidth = false;
				String exportPageSize = (String) exportParams.get("EXPORT_PAGE_SIZE");
				if (exportPageSize != null) {
					pageColumnWidth = 535;
				}
			}
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, new Hashtable(), pageColumnWidth, flexWidth, JRFieldDesignUtil.getShowSerialNo(), rb); // 535 in order to fit the report in a page.
			Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
			if (widthValue != null) {
				// Column width is the widest column plus 2 units per column and one extra gap,
				// e.g. max 500 with 10 columns gives 500 + 11 * 2 = 522.
				pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
			}
			// Page width adds a fixed 60 units of margin to the column width, so 522 becomes 582.
			pageWidth = pageColumnWidth + 60;
			inputParams.put("pageColumnWidth", pageColumnWidth);
			inputParams.put("pageWidth", pageWidth);
			int AddToPgNumber = 0;
			inputParams.put("AddToPgNumber", AddToPgNumber);
			inputParams.put("addLogoAndTitle", true);
			boolean showReportSummary = JRFieldDesignUtil.getShowSummary();

			// The summary is written only for report lists, and it comes first in the merge list
			// so its pages open the document.
			if (reportList.equals("true") && showReportSummary) {
				summaryPdfFile = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".pdf";
				int pageCount = ReportExportInputUtil.getSummaryPDFReport(summaryPdfFile, null, widthValue, inputParams, listener, reqParams, null, reportFilterCriteria,
						columnSearchCriteria, tableNames, false);
				if(pageCount>0) {
					tempReportPdfsList.add(summaryPdfFile);
				}
				AddToPgNumber += pageCount;
			}
			int printCount = 0;
			// Each pass writes one batch to its own temp file and then fetches the next batch; the
			// loop ends when a fetch returns no rows, so an empty first fetch writes no batch
			// file.
			while (!list.isEmpty()) {
				printCount++;
				// The serial number carries on from the batch's start index, so numbering
				// continues across batches instead of restarting at 1.
				inputParams.put("serialNo", startIndex);
				// Page numbers continue across files: each batch starts numbering after the pages
				// already produced, e.g. a 2-page summary makes the first batch start at page 3.
				inputParams.put("AddToPgNumber", AddToPgNumber);
				// Once any earlier page exists (summary or previous batch), logo and title are
				// turned off so they appear only on the first page of the merged PDF.
				if (AddToPgNumber > 0) {
					inputParams.put("addLogoAndTitle", false);
				}
				tempReportPdfFileName = tmpJRReportFilePrefix + printCount + ".pdf";
				ReportsPdfExporter exporter = new ReportsPdfExporter(tempReportPdfFileName);
				int pageCount = exporter.exportReport(inputParams, attributelist, list, multipleValuesSids, columnWidths);
				// A file that produced no pages is left out of the merge list.
				if(pageCount>0) {
					tempReportPdfsList.add(tempReportPdfFileName);
				}
				AddToPgNumber += pageCount;
				// A fresh table is needed because the next fetch fills it with only that batch's
				// multi-valued entries.
				multipleValuesSids = new Hashtable();
				// Start index is 1-based and moves forward one full batch, e.g. 1, 5001, 10001
				// with the default batch size of 5000.
				startIndex = startIndex + noOfObjToFetch;
				if (reportList.equals("true")) {
					list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, reportFilterCriteria,
							columnSearchCriteria, new ArrayList());
				} else {
					list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, sortColumn, Boolean.valueOf(
							reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids, crit);
				}
				// recalculate the column widths for every fetched batch
				if (!list.isEmpty()) {
					exportCount += list.size();
					ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
					ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
					// Widths from earlier batches are passed back in, so each recalculation can
					// take previous column widths into account.
					columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, false, rb);
					widthValue = (Integer) columnWidths.remove("maxColumnWidth");
					if (widthValue != null) {
						pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
					}
					pageWidth = pageColumnWidth + 60;
					inputParams.put("pageColumnWidth", pageColumnWidth);
					inputParams.put("pageWidth", pageWidth);
				}
			}
			// The row count adds up every non-empty batch that was fetched.
			listener.setExportRowCount(exportCount);
			response.setContentType("application/pdf");
			response.setHeader("content-disposition", "attachment; filename=ADMPReport.pdf");
			ReportsPdfExporter exporter = new ReportsPdfExporter();
			// The headers are set before anything is written, since a response cannot change them
			// after the output has started.
			exporter.mergeFiles(tempReportPdfsList, null, response.getOutputStream());
			// Temp files are deleted only after a successful merge; if anything before this
			// throws, the files remain on disk.
			FileManager.deleteFiles(tempReportPdfsList);
		} catch (Exception e) {
			// Errors are only printed, so the caller gets no exception and the response may be
			// empty or cut short.
			e.printStackTrace();
		}
	}

    public static void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ReportReqParams reqParams)
    {
        JRArrayList tempJRReportList = new JRArrayList();
        String reportFileName=null;
        Long loginId = null;
        Locale locale = null;
        AdventNetResourceBundle rb = null;
        HttpSession session = null;
        // Logo is shown unless the caller passes showLogo explicitly. A non-Boolean value there
        // would throw ClassCastException.
        boolean showLogo = !inputParams.containsKey("showLogo") || (Boolean) inputParams.get("showLogo") ;
        // An explicit showSerialNumber overrides the global export setting.
        boolean showSerialNo = inputParams.containsKey("showSerialNumber") ?(boolean) inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo();
        String viewOf= "Default";
        JSONObject dbFilterDetails = null;
        // With a request, the login, locale and bundle come from the session. Without one, they
        // come from inputParams' loginId. If neither is present, rb stays null, and the later
        // rb.getString calls fail into the catch block, which exports nothing.
        if(request != null) {
            // A request without a "params" parameter makes this JSONObject constructor throw
            // before the try block, so the exception escapes to the caller.
            JSONObject getparams = new JSONObject(request.getParameter("params"));
            if(getparams.has("viewOf") && getparams.get("viewOf") != null){
                viewOf = (String)getparams.get("viewOf");
            }
            if(getparams.has("dbFilterDetails") && getparams.get("dbFilterDetails") != null){
                dbFilterDetails = getparams.getJSONObject("dbFilterDetails");
            }
            session = request.getSession();
            loginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            locale = I18NUtil.getDefaultLocale(request);
            rb = ResourceBundleMgr.getInstance().getBundle(request);
        } else if(inputParams.containsKey("loginId")) {
            loginId = (Long)inputParams.get("loginId");
            locale = I18NUtil.getDefaultLocale(loginId);
            rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        }
        String summaryPrint = null;
        int addPageCount =  0 ;
        String tempJRReportFileName = null;
        int exportCount = 0;
        try
        {
            reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
            String basepath =null;
			if(request!=null){
				basepath = request.getSession().getServletContext().getRealPath("/");					
			}
			else if(inputParams.containsKey("basepath")){
					basepath = (String)inputParams.get("basepath");
			}
			// basepath is expected to end with a separator. If neither request nor basepath is
			// given, the path starts with the text "null".
			String reportFilePath =  basepath + "jasperreports" + java.io.File.separator + "jrxml" + java.io.File.separator +reportFileName;
            String reportName = (String) reportDetails.get("REPORT_NAME");
            // server.home is the fallback when product.home is not set.
            String productHome = System.getProperty( "product.home" );
            if ( productHome == null) {
            	productHome = System.getProperty( "server.home" );
            }
            // The random suffix lets concurrent exports share jaspertemp with a lower chance of
            // colliding. It takes only 1000 values, though, so collisions remain possible.
            String tmpJRReportFilePrefix = productHome+File.separator+"temp"+File.separator+"jaspertemp"+
                                        File.separator+"ExportReport_"+new Random().nextInt(1000)+"_";
            File file = new File(productHome+File.separator+"temp"+File.separator+"jaspertemp");
            file.mkdirs();
            Integer attributeId = reqParams.getSortAttribId();
            Integer reportId= reqParams.getReportId();
            Long generationId = reqParams.getGenerationId();
            Properties attributeProp=null;
            // reportList is compared as the string "true". Any other value takes the modify-rows
            // path.
            if(reportList.equals("true")) {
                // -1 or null means no sort attribute was requested, so the report's default sort
                // attribute is used.
                if(attributeId==null || attributeId.equals(new Integer(-1))) {
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
                }
                attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
                // A requested attribute that is not in attributelist also falls back to the
                // default.
                if (attributeProp == null ){
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
                    attributeProp= ListenerUtil.getAttributeProp(attributeId,attributelist);
                }
            }
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList tableNames = new ArrayList();
            Criteria crit = null;
            int startIndex = 1;
            Hashtable exportParams = JRFieldDesignUtil.exportSettings();
            boolean isSingleSheet = false;
            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null? Integer.parseInt((String) exportParams
                    .get("EXPORT_PER_ROW_COUNT")):0;
            // Setting 0 or -1 means no configured size: 20000 rows per chunk for xls and 5000 for
            // other types. For example, an xls export with 45000 rows is written as three chunks
            // of 20000, 20000 and 5000.
            int noOfObjToFetch = (exportPerRowCount == 0 || exportPerRowCount == -1) ? (reportType.toLowerCase().indexOf("xls") !=-1?20000:5000):exportPerRowCount;
            String modifyResultColumn = "";
            if(modifyResultColumn==null||modifyResultColumn.equals("")){
                modifyResultColumn="MESSAGE";
            }
            Column sortColumn=ReportClientUtil.getSortColumn(listener.mgmtResultTableName,modifyResultColumn,attributelist);
            // -1 for xls means put everything on one sheet. Repeated column and page headers are
            // then dropped further down.
            if(reportType.toLowerCase().indexOf("xls") !=-1 && exportPerRowCount == -1){
                isSingleSheet = true;
            }
            ArrayList list = new ArrayList();
            Criteria columnSearchCriteria = null, reportFilterCriteria = null, dbFilterCriteria = null;
            String isMemberOfOrMembers =""; HashMap memberBasedCriteriaMap =  new HashMap();
            final int CHUNK_SIZE = 300;
            List<String> selectedSIDs = new ArrayList<>();
            String[] selectedSidList = null;
            // Explicitly selected SIDs replace the column and report filters. Those criteria stay
            // null in that case.
            if(reportList.equals("true")) {
                if(inputParams.containsKey("selectedSids")) {
                    JSONArray arr= (JSONArray)inputParams.get("selectedSids");
                    for(int i=0;i<arr.length();i++){
                        selectedSIDs.add(arr.optString(i));
                    }
                    selectedSidList = selectedSIDs.toArray(new String[selectedSIDs.size()]);
                } else {
                    columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);
                    columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria,reqParams,tableNames);
                    columnSearchCriteria = listener.getReportResultFilterCriteria(columnSearchCriteria,reqParams,tableNames);
                    reportFilterCriteria = listener.getReportResultFilterCriteria(reqParams,reportFilterCriteria);
                }
                JSONArray dbFilters = dbFilterDetails == null ? null : dbFilterDetails.getJSONArray("filters");
                if(dbFilters != null && !dbFilters.isEmpty()){
                    HashMap dbCriteriaMap =  CustomReportUtil.getDBlevelFilterCriteria(dbFilters,tableNames,rb);
                    dbFilterCriteria = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
                    isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                    memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
                    memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
                }
                // The key column depends on the report family. O365 risk reports use OBJECT_ID by
                // default, GROUP_ID for groups and HASH_ID for last-activity rows.
                if (selectedSidList != null && selectedSidList.length > 0){
                    String tableName=null,primaryKeyCol= null;
                    if(!RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)){
                        HashMap tableDetails = ReportResultUtil.getResultTableAndColumn(listener.resultTableName,listener.tableKey,generationId);
                        tableName = (String) tableDetails.get("table");
                        primaryKeyCol = (String)tableDetails.get("column");
                    } else {
                        tableName = listener.resultTableName;
                        primaryKeyCol = "OBJECT_ID";
                        if(tableName.equalsIgnoreCase("O365Groups")){
                            primaryKeyCol = "GROUP_ID";
                        } else if(tableName.equalsIgnoreCase("O365OfficeUserLastActivity")){
                            primaryKeyCol = "HASH_ID";
                        }
                    }
                    String[] selectedSidChunkList = null;
                    // Fetch the selected rows in chunks to keep each criteria small
                    for(int currentChunkSize = 0; currentChunkSize < selectedSidList.length; currentChunkSize += CHUNK_SIZE){
                        // The last chunk is clipped to the array length. For example, 650 SIDs
                        // give the ranges 0-300, 300-600 and 600-650.
                        selectedSidChunkList = Arrays.copyOfRange(selectedSidList,currentChunkSize, Math.min(selectedSidList.length,currentChunkSize+CHUNK_SIZE));
                        Criteria selectedSidFilterCriteria = ReportResultUtil.getSelectedSidCriteria(tableName, selectedSidChunkList,primaryKeyCol);
                        // Every chunk fetches from startIndex 1, so each one is limited to
                        // noOfObjToFetch rows. Results accumulate in list.
                        appendResultToList(listener,list,reqParams,attributelist,attributeProp,startIndex,noOfObjToFetch,multipleValuesSids,selectedSidFilterCriteria,columnSearchCriteria,dbFilterCriteria,tableNames,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf);
                    }
                    // The later paging loop and the summary use this single criteria over all
                    // selected SIDs, not the chunks.
                    reportFilterCriteria = ReportResultUtil.getSelectedSidCriteria(tableName,selectedSidList,primaryKeyCol);
                } else {
                    appendResultToList(listener,list,reqParams,attributelist,attributeProp,startIndex,noOfObjToFetch,multipleValuesSids,reportFilterCriteria,columnSearchCriteria,dbFilterCriteria,tableNames,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf);
                }
            }
            else
            {
                crit = ReportResultUtil.getModifiedSidCriteria(listener.mgmtResultTableName);
                list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId,listener.baseTableName,listener.mgmtResultTableName,attributelist,sortColumn,Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids,crit, reportId);
                Properties props = new Properties();
                props.put("ATTRIB_COLUMN_NAME","STATUS");
                props.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
                props.put("ATTRIB_LDAP_NAME","status");
                // A synthetic STATUS column is appended to attributelist for modify reports. The
                // caller's list is changed by this.
                props.put("ATTRIB_ID",100000);
                props.put("RELATIONAL_TYPE",0);
                attributelist.add(props);
            }
            String tableKey=listener.tableKey;
            // When a per-generation result table exists, its rows are keyed by UNIQUE_ID instead
            // of the listener's key.
            if(ReportHandler.useTableName(listener.resultTableName)){
            	String tempTableName =AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            	if(tempTableName!=null){
            		tableKey="UNIQUE_ID";
            	}
            }
            exportCount= list.size();
            // Report 431 uses a separate multi-value lookup that does not take the row list.
            if(reportId.intValue() == 431){
                ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null,reportId);
            }
            else if(RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)){
                O365ReportResultUtil.getMultipleValuesForExport(attributelist, multipleValuesSids, "OBJECT_ID",rb);
            }else{
                ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null,new Integer(0),list,viewOf);
            }

            ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
            ReportJRDataSource dataSource = new ReportJRDataSource(list, multipleValuesSids,showSerialNo,STARTING_SERIAL_NUMBER,reportType);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);
            jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName,rb));
			if(inputParams.containsKey("fileName")){
				reportFileName = (String)inputParams.get("fileName");
			}
			else{
				reportFileName = "ADMPReport";
			}
			if(request!=null){
				request.setAttribute("reportFileName", reportFileName);
			}
            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand( reportType, jasperDesign, locale, loginId );
            if(request != null) {
            	loginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            }
            if(reportList.equals("true")) {
                inputParams.put("title",rb.getString(listener.title));
            } else {
                inputParams.put("title"," ");
            }
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            // The cloned header is restored later for CSV and single-sheet output, before fillBand
            // changes the original.
            JRDesignBand defaultHeaderBand = (JRDesignBand)headerBand.clone();
            JRBand[] detailBands = ((JRDesignSection)jasperDesign.getDetailSection()).getBands();
            // The last detail band is the one that gets filled with the columns.
            JRDesignBand detailBand = (JRDesignBand)detailBands[detailBands.length-1];
            int pageColumnWidth = jasperDesign.getColumnWidth();
            boolean flexWidth = true;
            String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
            if(fixedExportWidth!=null && fixedExportWidth.equalsIgnoreCase("TRUE")){
                flexWidth = false;
                pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
            }
            Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request,new Hashtable(),pageColumnWidth,flexWidth,JRFieldDesignUtil.getShowSerialNo(),false,rb,viewOf);
            Integer widthValue  =(Integer) columnWidths.remove("maxColumnWidth");
            if(widthValue!=null){
                // Adds 2 per column plus one. For example, a total width of 500 across 5 columns
                // gives a column width of 512 and a page width of 572.
                pageColumnWidth = widthValue.intValue()+((columnWidths.size()+1)*2);
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth+60);
            }
            // A summary is generated only for list reports that are not CSV. Its page count
            // offsets the page numbering of the data pages.
            if(reportList.equals("true") && reportType.toLowerCase().indexOf("csv") ==-1) {
                tempJRReportFileName = productHome+File.separator+"temp"+File.separator+"jaspertemp"+File.separator+"SummaryReport_"+System.currentTimeMillis()+".jrprint";
                JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFilePath,basepath,tempJRReportFileName, null, widthValue,inputParams,listener,reportType,loginId,reqParams,null,reportFilterCriteria,columnSearchCriteria,dbFilterCriteria,tableNames,rb,locale,false,null,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf);
                addPageCount = jPrint==null?0:jPrint.getPages().size();
            }
            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand,attributelist,reportType,null,0, rb,loginId,showSerialNo,false,locale,false,showLogo);
            // The summary already carries the title, so the data part gets an empty title band.
            if(addPageCount!=0){
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);
            }
            // For spreadsheet and CSV output, the page header prints only on page 1, so it does
            // not repeat between rows.
            if(reportType.toLowerCase().indexOf("xls") !=-1 || reportType.toLowerCase().indexOf("csv") !=-1){
                JRDesignBand pageHeader =  (JRDesignBand)jasperDesign.getPageHeader();
                JRDesignExpression express = new JRDesignExpression();
                express.setValueClass(Boolean.class);
                express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                pageHeader.setPrintWhenExpression(express);
            }
            // jasperReport keeps the full layout. jasperReportBasedOnType is compiled after the
            // design is changed per type, so the order of these two compiles matters.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            final boolean isCSVExport = reportType.toLowerCase().indexOf("csv") !=-1;
            JasperReport jasperReportBasedOnType = null;
            if(isCSVExport) {
                jasperDesign.setColumnHeader(defaultHeaderBand);
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            } else {
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);

                if(isSingleSheet) {
                    jasperDesign.setColumnHeader(defaultHeaderBand);
                    final JRDesignBand pageHeaderBand = new JRDesignBand();
                    pageHeaderBand.setHeight(0);
                    jasperDesign.setPageHeader(pageHeaderBand);
                }
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }
            // The title and labels are set again before the pages are written.
            if(reportList.equals("true")) {
                inputParams.put("title",rb.getString(listener.title));
            } else {
                inputParams.put("title"," ");
            }
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
            int AddToPgNumber = 0;
            AddToPgNumber = addPageCount;
            // Each pass writes the current chunk, then fetches the next one at startIndex +
            // noOfObjToFetch. It stops when a fetch returns no rows.
            while (!list.isEmpty()) {
                AddToPgNumber = writeDataToJasperPrintFile( tempJRReportList,
                        tmpJRReportFilePrefix,inputParams,list,multipleValuesSids,AddToPgNumber,
                        jasperReportBasedOnType,jasperReport,dataSource,defaultHeaderBand,reportType,locale,
                        isSingleSheet,showSerialNo,startIndex,noOfObjToFetch,loginId);
                // A fresh table for each chunk, so multi-values from the previous page are not
                // carried over.
                multipleValuesSids = new Hashtable();
                startIndex += noOfObjToFetch;
                if(reportList.equals("true"))
                {
                    list = listener.getRows(attributelist,attributeProp,reqParams.isSortOrder(),startIndex,noOfObjToFetch,multipleValuesSids,reportFilterCriteria,columnSearchCriteria,dbFilterCriteria,tableNames,new ArrayList(),isMemberOfOrMembers,memberBasedCriteriaMap,viewOf);
                }
                else
                {
                    list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId,listener.baseTableName,listener.mgmtResultTableName,attributelist,sortColumn,Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex, noOfObjToFetch, multipleValuesSids,crit, reportId);
                }
                if(!list.isEmpty()){
                    exportCount+=list.size();
                    ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null,new Integer(0),list,viewOf);
                    ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                    dataSource = new ReportJRDataSource(list, multipleValuesSids,showSerialNo,startIndex,reportType);
                    // Widths are recalculated for every chunk, starting from the previous ones,
                    // with flexible width turned off.
                    columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths,pageColumnWidth,false,rb);
                }
            }
            listener.setExportRowCount(exportCount);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure, the partial files are removed and no output is produced.
            tempJRReportList.deleteJRFiles();
            return;
        }

        try{
            if(addPageCount!=0){
                // The summary print goes first so that it leads the exported document.
                tempJRReportList.add(0,tempJRReportFileName);
            }
            // A saved export with zero rows writes nothing. Only pdf and csv are written when
            // saving.
            if(inputParams.containsKey("saveExport") && exportCount>0)
            {
                if(inputParams.containsKey("REPORT_FILE_NAME")){
                    reportFileName = (String) inputParams.get("REPORT_FILE_NAME");
                }
                
                String password = PasswordUtil.getExportFilePassword(loginId);
                final ReportExporter exporter = new ReportExporter(reportType, password);
                if(reportType.toLowerCase().indexOf("pdf") !=-1)
                {
                    if(inputParams.containsKey("REPORT_FILE_NAME")){
                        reportFileName = (String) inputParams.get("REPORT_FILE_NAME");
                    }
                    String fileName = FilenameUtils.getBaseName(reportFileName);
                    exporter.exportAsPdf(tempJRReportList, fileName, null, FilenameUtils.getFullPath(reportFileName));
                }
                else if(reportType.toLowerCase().indexOf("csv") !=-1){
                    exporter.exportAsCsv(tempJRReportList, reportFileName, loginId);
                }
            }
            else if(!inputParams.containsKey("saveExport")){
                // Without saveExport, the result is streamed through the response.
                exportReport(reportType, request, response, tempJRReportList, reportFileName, loginId, locale,listener);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }finally{
            //Remove all the temporary JRPRINT files created and all the JRPRINT file list
            tempJRReportList.deleteJRFiles();
        }

    }

	private static void appendResultToList(AbstractListener listener,
			ArrayList list, ReportReqParams reqParams,
			ArrayList attributelist, Properties attributeProp, int startIndex,
			int noOfObjToFetch, Hashtable multipleValuesSids,
			Criteria reportFilterCriteria, Criteria columnSearchCriteria, Criteria dbFiltercriteria,
			ArrayList tableNames, String isMemberOfOrMembers,HashMap memberBasedCriteriaMap,String viewOf) {
			// RealLastLogonListener takes a different getRows overload, which gets no DB filter
			// criteria and no table names.
			if (listener instanceof RealLastLogonListener) {
				list.addAll(listener.getRows(attributelist, attributeProp,
						Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex,
						noOfObjToFetch, multipleValuesSids, reportFilterCriteria,columnSearchCriteria,null,new ArrayList(),false, true, isMemberOfOrMembers,memberBasedCriteriaMap,viewOf));
			} else {
					list.addAll(listener.getRows(attributelist, attributeProp,
							Boolean.valueOf(reqParams.isSortOrder()).booleanValue(), startIndex,
							noOfObjToFetch, multipleValuesSids, reportFilterCriteria,columnSearchCriteria,dbFiltercriteria,tableNames,new ArrayList(), isMemberOfOrMembers,memberBasedCriteriaMap,viewOf));
						
			}


	}

	public static int writeDataToJasperPrintFile(JRArrayList tempJRReportList,
			String tmpJRReportFilePrefix, Map inputParams, ArrayList list,
			Hashtable multipleValuesSids,int AddToPgNumber, JasperReport jasperReportBasedOnType,
			JasperReport jasperReport, JRDataSource dataSource,
			JRDesignBand defaultHeaderBand, String reportType, Locale locale,
			boolean isSingleSheet, boolean showSerialNo, int startIndex,
			int noOfObjToFetch, Long loginId) throws Exception {

		int tempJRReportListSize = 0;
		// A copy is taken because rows are removed while chunking, which leaves the caller's list
		// untouched.
		ArrayList result = new ArrayList(list);

		JRDesignReportFont font = (JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
		boolean isCSVExport = (reportType.toLowerCase().indexOf("csv")!=-1?true:false);
                int listStartIndex = STARTING_SERIAL_NUMBER;
                ArrayList toBePrintedList = new ArrayList();
                // Each pass fills one chunk into its own .jrprint file, keeping a single fill
                // within the line limit. The loop ends once every row has been moved to a chunk,
                // and an empty list writes no file.
                while(!result.isEmpty())
                {
                    tempJRReportListSize = tempJRReportList.size();
                    // After the first file, the type-specific report replaces the one passed in,
                    // so only the first chunk is filled with the caller's jasperReport.
                    if (tempJRReportListSize >= 1) {
                            jasperReport = jasperReportBasedOnType;
                    }
                    int tmpTotalLines = 0;
                    int currentLineCount = 0;
                    // 450 lines per chunk applies to every format except XLS, which allows 20000.
                    int maxLinesCapable = 450;
                    if(reportType.toLowerCase().indexOf("xls")!=-1){
                    	maxLinesCapable = 20000;
                    }
                    // Take rows until the line limit is reached; a single oversized row is still taken alone
                    for (int indx1=0,listCount = result.size(); indx1 < listCount ;) {
                       currentLineCount = (((Hashtable) result.get(0)).get("maxRows") != null?((Integer) ((Hashtable) result.get(0)).get("maxRows")).intValue():1);
                       tmpTotalLines += currentLineCount;
                       if(tmpTotalLines <= maxLinesCapable)
                       {
                           toBePrintedList.add(result.remove(0));
                           indx1++;
                       }
                       else if(tmpTotalLines == currentLineCount)
                       {
                           toBePrintedList.add(result.remove(0));
                           break;
                       }
                       else
                       {
                           break;
                       }
                    }
                    
                    // A new data source is built for every chunk over the current slice only.
                    // Serial numbers continue through startIndex or listStartIndex, which both
                    // advance by the chunk size at the end of the pass.
                    if(dataSource instanceof ReportJRDataSource)
                    {
                        if(showSerialNo)
                            {
                                dataSource = new ReportJRDataSource(toBePrintedList,multipleValuesSids,showSerialNo,startIndex,reportType);
                            }
                        else{
                            dataSource = new ReportJRDataSource(toBePrintedList,multipleValuesSids,reportType);
                        }
                    }
                    else if(dataSource instanceof ListUserDataProvider)
                    {
                       if(showSerialNo)
                       {
                           dataSource = new ListUserDataProvider(toBePrintedList,showSerialNo,listStartIndex);
                       }
                       else
                       {
                           dataSource = new ListUserDataProvider(toBePrintedList);
                       }
                    }
                    
                    // The file suffix is the list size before this chunk is added, so names run 0,
                    // 1, 2 and so on. In single-sheet mode the size is 0 after each clear.
                    String tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize + ".jrprint";

                    inputParams.put("AddToPgNumber", AddToPgNumber);
                    JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
                    jasperPrint.setDefaultFont(font);
                    // AddToPgNumber carries the running page count across chunks, so each fill is
                    // told how many pages came before it and numbering continues. The caller gets
                    // the final total back.
                    AddToPgNumber = AddToPgNumber + jasperPrint.getPages().size();
                    // For single-sheet XLS, later chunks append their pages to the first
                    // JasperPrint, and the list is cleared so it only ever holds the name of the
                    // file holding the merged print. Chunks after the first then overwrite that
                    // combined object under the new file name.
                    if (reportType.toLowerCase().indexOf("xls")!=-1 && isSingleSheet ) {
                            List pageList = (List) jasperPrint.getPages();
                            JasperPrint jasperPrintSingle;
                            if (tempJRReportListSize == 0) {
                                    jasperPrintSingle = jasperPrint;
                            } else {
                                 // Element 0 is cast to JasperPrint here, yet line 162 adds file
                                 // name strings to this list.
                                 jasperPrintSingle = (JasperPrint) tempJRReportList.get(0);
                            }

                            if (tempJRReportListSize >= 1) {
                                    for (int pageNo = 0; pageNo < pageList.size(); pageNo++) {
                                            jasperPrintSingle.addPage((JRPrintPage) pageList.get(pageNo));
                                    }
                            }

                            tempJRReportList.clear();
                            JRSaver.saveObject(jasperPrintSingle, tempJRReportFileName);
                    } else {
                            JRSaver.saveObject(jasperPrint, tempJRReportFileName);
                            
                    }

                    tempJRReportList.add(tempJRReportFileName);
                    startIndex += toBePrintedList.size();
                    listStartIndex += toBePrintedList.size();
                    toBePrintedList.clear();
                }
                return AddToPgNumber;
	}

	public static void exportReport(int reportId, Long loginId,Long generationId,ReportTask listener, boolean zip, Long schedule_id,String storagePath,Integer count,ReportFilterConfig rfConfig, String description, ArrayList fileList) throws Exception{

		String reportType = null;
		
		reportType = SchedulerUtil.getReportType(schedule_id);
		
		// The export runs only when there are rows, but zipping below still runs on whatever
		// fileList already holds.
		if(count.intValue()>0){
			exportReport(reportId, loginId, generationId, listener, schedule_id, storagePath, reportType, rfConfig, description, fileList);			
		}
		
		if(zip){
			String password = PasswordUtil.getExportFilePassword(loginId);
			// In this mode the zip is named after the schedule, with folder special characters
			// replaced. It gets a timestamp unless overwrite is on, and the source files are
			// deleted. fileList is then left holding only the zip path.
			if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)){
				String scheduleName= SchedulerUtil.getSchedulerName(schedule_id);
				scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);
				String zipName;
				if (SchedulerUtil.getFilesOverWrite(schedule_id)) {
					zipName = scheduleName+".zip"; //Overwrite is active
				} else {
					zipName = scheduleName+"_"+ new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis()) +".zip";

				}
				if(SmbjUtil.isValidUNCPath(storagePath,true)){
					SmbjUtil.makeZipwithSmb(storagePath, password, fileList, null, zipName);
					SmbjUtil.deleteSMBDirectory(storagePath, false);
					fileList.removeAll(fileList);
					// UNC paths use a backslash separator no matter what the local file separator
					// is.
					fileList.add(storagePath + (storagePath.endsWith("\\")?"":"\\") + zipName);
				}else{
				ZipUtility.makeZip(storagePath, password,fileList,zipName);
				fileList.forEach(file-> new File((String)file).delete());
				fileList.removeAll(fileList);
				fileList.add(storagePath + (storagePath.endsWith(File.separator)?"":File.separator) + zipName);

				}
			}else{
				if(SmbjUtil.isValidUNCPath(storagePath,true)){
					SmbjUtil.makeZipwithSmb(storagePath, password, fileList, null, null);
				}else{
					ZipUtility.makeZip(storagePath, password,fileList,(String)null);	
				}
			}
		}		
	}  

	public static void exportReport(int reportId, Long loginId, Long generationId, ReportTask listenerRT,
			Long schedule_id, String storagePath, String reportType, ReportFilterConfig rfConfig, String description, ArrayList fileList) {
		ArrayList trusteesList = new ArrayList();
		trusteesList = listenerRT.getTrusteesList();
		String tile = "printPage";
		try{
			boolean isExportSuccess = false;
			Map inputParams=new HashMap();
			inputParams.put("loginId", loginId);
			AbstractListener listener = (AbstractListener)listenerRT;
			Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
			inputParams.put("date",DateTimeUtil.getDateFormat(loginId).format(new Date(((Long) row.get("CREATION_TIME")).longValue())));
                        // A non-empty description given by the caller takes precedence over the
                        // one stored with the generated report.
                        if(description != null && !description.isEmpty())
                        {
                            inputParams.put("desc",description);
                        }
                        else
                        {
                            inputParams.put("desc",(String)row.get("DESCRIPTION"));
                        }
			// When the schedule has no report type set, the export falls back to PDF.
			if(reportType == null)
			{
				reportType="pdf";
			}
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row r= obj.getFirstRow("ADSMReports");
			// Report 951 is exported through the sub-report path and skips the generic parameters
			// and the export factory below.
			if(reportId == 951)
			{
				isExportSuccess = exportReportWithSubReport(r, reportType, inputParams, "true", schedule_id, storagePath, listener, reportId,
						rfConfig,loginId,fileList);
			}
			else{
			inputParams.put("scheduleId",	schedule_id );

			inputParams.put("reportId",	reportId);
			inputParams.put("reportList","true");	
			inputParams.put("reportType",	reportType);
			inputParams.put("reportName",	(String)r.get("REPORT_NAME"));
			inputParams.put("trusteesList", trusteesList);
			inputParams.put("storagePath", storagePath);

			// For HTML exports, the schedule's mail attachment type is passed through when it is
			// configured.
			if (reportType.equalsIgnoreCase("HTML")) {
				Hashtable mailSenderSettings = SchedulerUtil.getMailSendingSettings((Long)inputParams.get("scheduleId"), "ADSMScheduler");
				if (mailSenderSettings != null && mailSenderSettings.containsKey("ATTACHMENT_TYPE")) {
					inputParams.put("attachmentType", (String) mailSenderSettings.get("ATTACHMENT_TYPE"));
				}
			}
			ExportDataSource eds = new ExportDataSource(inputParams, listener, rfConfig);
			eds.handleRequestAndResponseParameters(null,null,reportType);
			ADMPExportFactory aef = new ADMPExportFactory();   		 	
			ADMPExport exportObj = aef.createExportInstance(reportType);			

			// An unsupported report type yields no exporter, so nothing is added and the export
			// counts as failed.
			if (exportObj != null) {
				fileList.addAll(exportObj.startScheduledReportExport(eds));
				isExportSuccess = exportObj.getIsExportSuccess();
			}

			}

			// The audit record is written only after a successful export when privacy export
			// auditing is on, and its ID is stored on the listener.
			if (isExportSuccess && PrivacyHandler.getInstance().isExportAuditEnabled()){
				Long auditId = DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), "-", "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", (String)r.get("REPORT_NAME"), reportId, "[]", false, listener.getExportFileName(), reportType.toLowerCase(), storagePath, listener.getExportRowCount());
				listener.setExportAuditID(auditId);	
			}
		}
		catch (Exception e) 
		{   
			e.printStackTrace();
		}
	}

	/**
	 * @param reportList has a value of true if the export is to be done on the reportlist page
	 * else would have a value of false
	 */
	public static void exportReport(Row reportDetails,String reportType,
			ArrayList attributelist, Map inputParams,
			HttpServletRequest request,HttpServletResponse response,
			String reportList , AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams){
		JRArrayList tempJRReportList = new JRArrayList();
		try {
			String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");

			String tempJRReportFileName =null;
			String basepath = null;
			
			if(request != null){
				// With a request, design files are resolved under the web application root.
				// Without one, the caller must supply basepath in inputParams.
				basepath = request.getSession().getServletContext().getRealPath("/");
			} else if(request == null && inputParams.containsKey("basepath")){
				basepath = (String)inputParams.get("basepath");
			}
			
			reportFileName =basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			String reportName = (String)reportDetails.get("REPORT_NAME");

			Long loginId=(Long)1L;
			Locale locale = null;
			AdventNetResourceBundle rb = null;
			String viewOf = "Default";
			JSONObject dbFilterDetails=null;
			
			if(request != null){
				// The params request parameter must hold a JSON object. viewOf stays "Default"
				// when it is missing.
				JSONObject getparams = new JSONObject(request.getParameter("params"));
				if(getparams.has("viewOf") && (getparams.get("viewOf")!=null)){
				 viewOf = (String)getparams.get("viewOf");
				}
				if(getparams.has("dbFilterDetails") && (getparams.get("dbFilterDetails")!=null)){
				 dbFilterDetails = getparams.getJSONObject("dbFilterDetails");
				}
				HttpSession session = request.getSession();
				loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

				locale = I18NUtil.getDefaultLocale(request);
				rb = ResourceBundleMgr.getInstance().getBundle(request);
			} else if(inputParams.containsKey("loginId")){
				loginId=(Long)inputParams.get("loginId");
				locale = I18NUtil.getDefaultLocale(loginId);
			rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			}
			Integer reportId=(Integer)inputParams.get("reportId");

			Properties attributeProp=null;
			Hashtable multipleValuesSids = null;
			ArrayList tableNames = new ArrayList();
			Criteria crit = null;
			Criteria criteria	= null;
			ArrayList list = new ArrayList();

			ArrayList inputList = new ArrayList();
			ArrayList baseTables=null;

			LinkedHashMap<String, ArrayList> tableLists=new LinkedHashMap<String, ArrayList> ();
			HashMap<String, String> uniqueVsInputMap = new HashMap<String, String>();
			boolean uniqueRequired = false;
			Hashtable multiValuesList = new Hashtable();
			Hashtable columnWidths = new Hashtable();
			int pageColumnWidth = - 1;
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();

			int AddToPgNumber = 0;
			//exportCount holds the total number of rows to be exported
			int exportCount = 0;

			Criteria dbFilterCriteria = null;
			String isMemberOfOrMembers = "";
			HashMap memberBasedCriteriaMap = new HashMap();
			ArrayList memberbasedCritList = new ArrayList();
			Boolean isMembersBasedListPresent = false;
			JSONArray dbFilters = null;
			if(dbFilterDetails != null) {
				dbFilters = (JSONArray)dbFilterDetails.getJSONArray("filters");
			}
			
			 String productHome =System.getProperty("product.home");
			 if(productHome==null)
				 productHome=System.getProperty("server.home");
			//if the report export is done from the reportlist page
			if(reportList.equals("true"))
			{
				Integer attributeId=reqParams.getSortAttribId();
				// A missing sort attribute, or -1, falls back to the report's default sort
				// attribute.
				if(attributeId == null || attributeId.equals(new Integer("-1"))){
					attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
				}
				attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist); //get the sort attribute properties
				// If the chosen attribute is not in the attribute list, the default sort attribute
				// is used instead.
				if(attributeProp == null){
					attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
					attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist); //get the sort attribute properties
				}


				JSONArray rvcList = reqParams.getRvcFilters();
				
				ArrayList rvcListKeys = new ArrayList();
				for(int rl=0;rl<rvcList.length();rl++)
				{
					JSONObject inputs = rvcList.getJSONObject(rl);
					Iterator e = inputs.keys();
					while(e.hasNext())
					{
						String key = e.next().toString();
						rvcListKeys.add(key);
					}

				}

				for(int i=0;i<trusteesList.size();i++)
				{
					Hashtable inputs = (Hashtable)trusteesList.get(i);
					Long value = (Long)inputs.get("INPUT_ID");
					String key = value.toString();
					String INPUT_NAME_KEY=inputs.containsKey("INPUT_NAME")?"INPUT_NAME":"INPUT_PROPERTY_VALUE";
					String uniqueInputName=(String)inputs.get("INPUT_OBJECT_ID");
					String inputName=(String)inputs.get(INPUT_NAME_KEY);
					if(uniqueInputName != null) {
						uniqueVsInputMap.put(uniqueInputName,inputName);
						uniqueRequired=true;
					}
					// An empty rvc filter list exports every trustee. Otherwise only the inputs
					// whose id appears as a key in the filters are exported.
					if(rvcListKeys.size()<=0 || rvcListKeys.contains(key))
					{
						//collect the inputs being exported in an Arraylist
						Hashtable hash = new Hashtable();
						hash.put("INPUT_ID", value);	
						hash.put("INPUT_NAME", inputName);
						// inputList keeps the raw input name, taken before the JSON flattening
						// below.
						inputList.add(hash);	
						if(listener.getResultTableName().equalsIgnoreCase("ADSMSearchPermissionResult")){
							// For search permission results the input name is a JSON object, and
							// its values are joined with ", ". For example, two keys with values x
							// and y give "x, y", in key iteration order.
							JSONObject inputJSON = new JSONObject(inputName);
							inputName = "";
							Iterator it = inputJSON.keys();
							while(it.hasNext()){
								String inputKey = (String) it.next();
								String inputValue = inputJSON.getString(inputKey);
								if(!inputName.equals("")){
									inputName = inputName + ", ";
								}
								inputName = inputName + inputValue;
							}
						}

						//if the query is to be framed for the acl table in order to fetch the inputs and trustees together
						//set the attribute list to acl table
						if(listener.getResultTableName().equalsIgnoreCase("ADSMACLsReportResult")) 
						{
							// ACL reports fetch inputs and trustees together, so the export
							// columns replace the attribute list for the query.
							attributelist=ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId);
							attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist);

							crit=ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);

							criteria=crit;

							crit=listener.getReportResultFilterCriteria(reqParams,crit);

							list=listener.getACERows(attributelist,attributeProp,new Boolean(reqParams.isSortOrder()).booleanValue(),-1, -1, multipleValuesSids,crit);
							if(list.size() != 0){
								exportCount+=list.size();
								// Once any input carries INPUT_OBJECT_ID, uniqueRequired stays
								// true and all later entries are keyed by the object id. The
								// display name is looked up again through uniqueVsInputMap.
								tableLists.put((uniqueRequired?uniqueInputName:inputName), list);
								if(multipleValuesSids != null){
									multiValuesList.put((uniqueRequired?uniqueInputName:inputName),multipleValuesSids);
								}
								else{
									multiValuesList.put((uniqueRequired?uniqueInputName:inputName),new Hashtable());
								}
							}
						}
						else //not ACl report
						{
							// Each input gets a fresh table of multiple values so that values from
							// different inputs stay apart.
							multipleValuesSids=new Hashtable();
							attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist);
							Criteria columnSearchCriteria =ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);

							criteria = columnSearchCriteria;
							//Fetching db level filter criteria
							if(dbFilters != null && !dbFilters.isEmpty()) {
								// The database-level filter criteria are rebuilt for each input
								// from the same filter list.
								HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters,tableNames,rb);
				            	dbFilterCriteria  = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
				            	isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
				            	memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
				            	memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
				            }
							
							JSONArray rvcFilters = new JSONArray();
							JSONObject json = new JSONObject();
							json.put("inputId",key);
							json.put("objectGUID", inputName);
							rvcFilters.put(json);
							// The request's rvc filters are replaced for each input so that the
							// result criteria cover only this input. The full filter list was
							// already read into rvcListKeys.
							reqParams.setRvcFilters(rvcFilters);

							Criteria resultTableCriteria = listener.getReportResultFilterCriteria(reqParams,crit);
							if(listener instanceof UsersForGroupsListener){
							list = listener.getRows(attributelist,attributeProp,Boolean.valueOf(reqParams.isSortOrder()).booleanValue(),-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,dbFilterCriteria,new ArrayList(),false,true,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf); 	
							}else{
							    list = listener.getRows(attributelist,attributeProp,Boolean.valueOf(reqParams.isSortOrder()).booleanValue(),-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,dbFilterCriteria,new ArrayList(),isMemberOfOrMembers,memberBasedCriteriaMap,viewOf); 
							}

							String tableKey=listener.tableKey;
							if(ReportHandler.useTableName(listener.resultTableName))
							{
								String tempTableName=AdvancedReportsUtil.getResultAvailableForGenerationId(reqParams.getGenerationId());
								if(tempTableName!=null)
								{
									// When this generation has a result table available, rows are
									// matched to their multiple values by UNIQUE_ID instead of the
									// listener's table key.
									tableKey="UNIQUE_ID";
								}
							}
							ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null, Integer.valueOf(reqParams.getReportId()),list,viewOf);
							ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
							// An input with no rows gets no entry, so it produces no sheet or
							// section in the export.
							if(list.size() != 0){
								exportCount += list.size();
								tableLists.put((uniqueRequired?uniqueInputName:inputName),list);
								multiValuesList.put((uniqueRequired?uniqueInputName:inputName),multipleValuesSids);
							}
						}
					}
				}
			}
			//export not done from the reportlist page
			else{
				//when export is done from the edit/summary report page export all the field
				//in that particular page
				multipleValuesSids=new Hashtable();

				//fetch the value of the report
				list=ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, null,new Boolean(reqParams.isSortOrder()).booleanValue(),-1, -1, multipleValuesSids,crit);
				//Added for status attribute
				Properties props  = new Properties();
				props.put("ATTRIB_COLUMN_NAME","STATUS");
				props.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
				props.put("ATTRIB_LDAP_NAME","status");
				props.put("ATTRIB_ID",100000);
				props.put("RELATIONAL_TYPE",new Integer(0));
				// The status column is appended to the caller's attribute list, so it also appears
				// in the column widths and bands built later.
				attributelist.add(props);

				tableLists.put(reportName, list);
				multiValuesList.put(reportName,multipleValuesSids);
				exportCount+=list.size();
			}
			//set the total number of rows to be exported
			listener.setExportRowCount(exportCount);
			ReportJRDataSource dataSource = null;
			ArrayList printList = new ArrayList();
			int k=0;
			int continueSerialNo=1;

			//date format patterns used by the xlsx export
			HashMap formatPatternMap= DateTimeUtil.getFormatPatternsMap(loginId);
			if(reportList.equals("true")){
				// Report-list exports use the listener's title. Other exports use a blank title.
				inputParams.put("title", rb.getString(listener.title));
			}else
			{
				inputParams.put("title", " ");
			}
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));


			// The check uses "xls", so xlsx is matched as well.
			if(reportType.toLowerCase().indexOf("xls") != -1){ //no pagination for xls
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}

			// The summary report comes first in the print list, except for csv and for report
			// 6052.
			if(reportList.equals("true") && reportType.toLowerCase().indexOf("csv") == -1 && reportId.intValue() != 6052){//summary report goes first, except for csv

				// The summary print goes to a temporary .jrprint file named with the current time
				// in milliseconds, and the finally block deletes it again.
				tempJRReportFileName = productHome+File.separator+"temp"+File.separator+"jaspertemp"+File.separator+"SummaryReport_"+System.currentTimeMillis()+".jrprint";

				JasperPrint jPrint =  ReportExportInputUtil.insertSummaryReport(reportFileName,basepath,tempJRReportFileName,null, Integer.valueOf(535),  inputParams, listener,  reportType,  loginId, reqParams,  null, null,   criteria,  dbFilterCriteria,   tableNames,  rb, locale, false,inputList,isMemberOfOrMembers,memberBasedCriteriaMap,viewOf);
				if (jPrint != null){
					printList.add(jPrint);
					// Pages of the summary report are counted first, so the first input's pages
					// are numbered after them.
					AddToPgNumber = jPrint.getPages().size();
					tempJRReportList.add(tempJRReportFileName);
				}
			}

			// The logo is shown unless showLogo is given and set to false.
			boolean showLogo = !inputParams.containsKey("showLogo") || (Boolean)inputParams.get("showLogo");				
			// An explicit showSerialNumber parameter wins over the default from the export
			// settings.
			boolean showSerialNo=inputParams.containsKey("showSerialNumber")?((Boolean)inputParams.get("showSerialNumber")).booleanValue():JRFieldDesignUtil.getShowSerialNo();

			for(Map.Entry<String,ArrayList> e:tableLists.entrySet())
			{
				String key=e.getKey();
				list=tableLists.get(key);
				if(!multiValuesList.isEmpty()) {
					multipleValuesSids=(Hashtable)multiValuesList.get(key);
				} 
				//load the report design
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				 jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName, rb));
				JasperPrint print=new JasperPrint();
				//setting the alignment for the header and footer
				JRFieldDesignUtil.alignBands(reportType,jasperDesign,inputParams);

				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale,loginId);

				//Extracting header and detail band out of it
				JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
				pageColumnWidth =jasperDesign.getColumnWidth();

				boolean flexWidth=true;
				String fixedExportWidth=(String)exportParams.get("FIXED_EXPORT_WIDTH");

				// With a fixed export width, columns are sized into the width taken from the
				// export settings rather than stretched to fit their content.
				if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
					flexWidth=false;
					pageColumnWidth=JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
				}

				columnWidths =JRDesignUtil.calculateWidth(attributelist,list, multipleValuesSids,reportType, null, new Hashtable(),pageColumnWidth,flexWidth,showSerialNo,false,rb,viewOf);

				//widen the page when a maximum column width was calculated
				Integer widthValue=(Integer)columnWidths.remove("maxColumnWidth");
				if(widthValue != null){
					pageColumnWidth=widthValue.intValue()+((columnWidths.size()+1)*2);
					// Example: a maxColumnWidth of 500 with 4 remaining column entries gives 500 +
					// (4+1)*2 = 510 for the column width and 570 for the page width.
					jasperDesign.setColumnWidth(pageColumnWidth);
					jasperDesign.setPageWidth(pageColumnWidth+60);
				}
				//while reporttype is xls or csv print the page header only when the page number is one
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					JRDesignBand pageHeader = (JRDesignBand)jasperDesign.getPageHeader();
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					// xls and csv output has no pages, so the page header is printed only once, on
					// page 1, instead of repeating inside the data.
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					pageHeader.setPrintWhenExpression(express);

					if(reportType.toLowerCase().indexOf("csv") != -1){//only required for csv to avoid multiple header rows
						// k counts the inputs filled so far, so the zero-height column header is
						// used from the second input on and the csv keeps a single header row.
						if(k > 0){
							JRDesignBand columnHeader=new JRDesignBand();
							columnHeader.setHeight(0);
							jasperDesign.setColumnHeader(columnHeader);
						}
					}
				}

				JasperReport jasperReport=null;

				//jasper filling process takes place in this try catch
				//adds the columns created in the jrxml file with the data
				try
				{
					if(baseTables!=null)
					{
					JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,(String)(baseTables.get(k)),0,rb,loginId,showSerialNo,false,locale,false,showLogo);
					}
					else
					{
						JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
					}
					jasperReport= JasperCompileManager.compileReport(jasperDesign);
					if(reportType.toLowerCase().indexOf("csv") != -1){
						// For csv every input lands in one file, so serial numbers continue from
						// the previous input. Other formats restart at STARTING_SERIAL_NUMBER for
						// each input.
						dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo,continueSerialNo,reportType);
					}else{
						dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo,STARTING_SERIAL_NUMBER,reportType);//will be same for xlsx.xls,pdf too
					}

					if(reportList.equals("true")){
						// Each input's part gets its own title, made of the report title and the
						// input's display name.
						inputParams.put("title", rb.getString(listener.title) +" : "+(uniqueRequired?uniqueVsInputMap.get(key):key));
					}else
					{
						inputParams.put("title", " ");
					}
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
					// Page numbers run on after the summary report and after earlier inputs,
					// because AddToPgNumber holds the pages already printed.
					inputParams.put("AddToPgNumber",AddToPgNumber);

					print=JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					continueSerialNo=dataSource.getSerialNo();
					if(dataSource !=null)
						dataSource =null;
					// The print name becomes the xlsx sheet name: the input's display name for
					// report-list exports, otherwise the desc parameter.
					key = reportList.equals("true")?(uniqueRequired?uniqueVsInputMap.get(key):key):(String)inputParams.get("desc");
					key=JRFieldDesignUtil.getXlsxSheetName(rb.getString(key));
					print.setName(key);
					AddToPgNumber=AddToPgNumber+print.getPages().size();//this value should be added to the next page
					printList.add(print);
					print = null;
					k++;

				}catch(Exception ex)
				{
					ex.printStackTrace();
					System.out.println("Input Params After Filling "+inputParams);
					// If any input fails to fill, nothing is exported. The finally block still
					// removes the temporary files.
					return;
				}
			}   	
			// The download name falls back to ADMPReport when no fileName is given.
			if(inputParams.containsKey("fileName")){
				reportFileName=(String)inputParams.get("fileName");		
			}
			else{
				reportFileName = "ADMPReport";
			}
			if(request != null){
				request.setAttribute("reportFileName",reportFileName);
			}

			// The exporter receives the per-login export password along with the requested type.
			String password = PasswordUtil.getExportFilePassword(loginId);
			ReportExporter exporter =new ReportExporter(reportType,password);

			// For a saved export, output is written to the path in REPORT_FILE_NAME instead of the
			// response. Only pdf and csv are written in this branch.
			if(inputParams.containsKey("saveExport")){
				if(inputParams.containsKey("REPORT_FILE_NAME")){
					reportFileName = (String)inputParams.get("REPORT_FILE_NAME");
				}

				if(reportType.toLowerCase().indexOf("pdf") != -1)
				{
					exporter.exportAsPdf(printList, FilenameUtils.getBaseName(reportFileName), null, FilenameUtils.getFullPath(reportFileName));
				}
				else if(reportType.toLowerCase().indexOf("csv") != -1)
				{
					exporter.exportAsCsv(printList, reportFileName,loginId);
				}
			}else{
				if(reportType.toLowerCase().indexOf("pdf") != -1)
				{
					// The response is reset before the pdf is written, which drops any buffered
					// output already queued in it.
					response.reset();
					exporter.exportAsPdf(printList,reportFileName,response,locale,loginId);
				}
				else if(reportType.toLowerCase().indexOf("jpg") != -1)
				{
					exporter.exportAsJpeg(printList,reportFileName,response);

				}
				else if(reportType.toLowerCase().indexOf("html") != -1)
				{
					reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
					exporter.exportAsHtml(printList,reportFileName,response,request.getSession());
				}
				else if(reportType.toLowerCase().indexOf("xlsx") != -1)
				{

					exporter.exportAsXlsx(printList,reportFileName,response,formatPatternMap);
				}
				else
				if(reportType.toLowerCase().indexOf("xls") != -1)
				{
					exporter.exportAsXls(printList,reportFileName,response);
					System.out.println("inside xls report");
				}
				else if(reportType.toLowerCase().indexOf("csv") != -1)
				{

					exporter.exportAsCsv(printList,reportFileName,response,loginId);
				}
				else
				{
					reportLogger.log(Level.INFO,"Invalid Report Type");
				}
			}
			// The listener receives the name of the file written by the exporter.
			listener.setExportFileName(exporter.getExportFile());
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The temporary jrprint files are deleted on every path, including the early return
			// after a fill failure.
			tempJRReportList.deleteJRFiles();
		}
	}

    /**
     * The format is picked by substring tests on reportType, ignoring case. Any exception is
     * printed and swallowed, so callers never see a failure. The JR file list is cleared in every
     * case.
     */
    public static void exportReport(Row reportDetails, String reportType,
            ArrayList attributelist, Map inputParams, HttpServletRequest request,
            HttpServletResponse response, String reportList, AbstractListener listener,
            ArrayList trusteesList, ReportReqParams reqParams,
            String intersect) {
        com.adventnet.sym.adsm.common.webclient.reports.JRArrayList tempJRReportList = new com.adventnet.sym.adsm.common.webclient.reports.JRArrayList();

        try {
            String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
            String tempJRReportFileName = null;
            String basepath = request.getSession().getServletContext().getRealPath("/");
            reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;

            String reportName = (String)reportDetails.get("REPORT_NAME");

            Locale locale = I18NUtil.getDefaultLocale(request);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Integer reportId = (Integer)inputParams.get("reportId");
            Properties attributeProp = null;
            Hashtable columnsCriteria;
            Hashtable multipleValuesSids = null;
            ArrayList tableNames = new ArrayList();
            Criteria crit =null;
            Criteria criteria = null;
            ArrayList list = new ArrayList();
            ArrayList trusteesCustomerIdList = new ArrayList(); 
            String tableKey;
            ArrayList baseTables = null;
            TreeMap associatedMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Hashtable columnWidths = new Hashtable();
            columnsCriteria = new Hashtable();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            int pageColumnWidth = -1;
            Hashtable exportParams = JRFieldDesignUtil.exportSettings();
            int AddToPgNumber = 0;
            int exportCount = 0;

            String productHome =System.getProperty("product.home");
            // server.home is used only when product.home is not set.
            if(productHome ==null)
                productHome = System.getProperty("server.home");
            Integer attributeId = reqParams.getSortAttribId();
            // A null or -1 sort attribute means none was chosen, so the report's default sort
            // attribute is used.
            if (attributeId == null || attributeId.equals(new Integer(-1)))
            {
                attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
            }
            attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
            // The requested attribute may not be in attributelist. In that case it falls back to
            // the default sort so attributeProp is not null when rows are fetched.
            if ( attributeProp == null)
            {
                attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
                attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
            }
            // Initialise the hashtable to store the values when it has multiple
            // result
            multipleValuesSids = new Hashtable();
            int startIndex = -1;
            int limit = -1;
            boolean sortAscending = Boolean.valueOf(reqParams.isSortOrder()).booleanValue();
            attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);

            Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
            criteria = columnSearchCriteria;
            //get resultTable filter Criteria
            Criteria resultTableCriteria = listener.getReportResultFilterCriteria(reqParams, crit);
            
            // Both startIndex and limit are -1 here. The full list size is later reported to the
            // listener as the export row count.
            list = listener.getRows(attributelist, attributeProp, sortAscending, startIndex, limit, multipleValuesSids,resultTableCriteria,columnSearchCriteria,trusteesCustomerIdList,reqParams,intersect,Boolean.FALSE,Boolean.TRUE);

            tableKey = listener.tableKey;

            // When the result comes from a stored generation table, rows are keyed by UNIQUE_ID
            // rather than the listener's key. The multiple-value lookup below then has to use that
            // key.
            if(ReportHandler.useTableName(listener.resultTableName)){
            	String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(reqParams.getGenerationId());
            	if(tempTableName != null){
            		tableKey = "UNIQUE_ID";
            	}
            }

            // This fills multipleValuesSids in place for rows keyed by tableKey. It must run after
            // getRows, which seeds the same table.
            ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null, Integer.valueOf(reqParams.getReportId()));

            ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
            
            exportCount = list.size();
            listener.setExportRowCount(exportCount);
        
            ReportJRDataSource dataSource = null;
            ArrayList printList = new ArrayList();
            int tableIndex = 0;
            int continueSerialNo = 1;
            HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);

            inputParams.put("title", rb.getString(listener.title));
            
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            
            // This substring test also matches "xlsx", so both spreadsheet formats are filled as
            // one unpaginated page run.
            if(reportType.toLowerCase().indexOf("xls") != -1){
                inputParams.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
            }

            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            
            jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName,rb));
            JasperPrint print = new JasperPrint();
            JRFieldDesignUtil.alignBands(reportType,jasperDesign, inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign, locale,loginId);
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            pageColumnWidth = jasperDesign.getColumnWidth();
            boolean flexWidth = true;
            String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
            // With a fixed export width, the column width comes from the export settings instead
            // of the template. flexWidth is then false, so calculateWidth does not stretch the
            // columns.
            if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
                flexWidth = false;
                pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
            }
            boolean showLogo = true;
            if(inputParams.containsKey("showLogo")){
            	showLogo = (Boolean)inputParams.get("showLogo");
            }

            // An explicit showSerialNumber input overrides the global default. The same flag is
            // used for width calculation, band layout and the data source, so they stay
            // consistent.
            boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? (Boolean)inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo();

            columnWidths = JRDesignUtil.calculateWidth(attributelist, list,multipleValuesSids,reportType,pageColumnWidth,flexWidth, showSerialNo,rb);

            // The entry is removed rather than read, so the map holds only per-column widths. That
            // keeps size() a true column count for the padding below. A null result leaves the
            // template's width unchanged.
            Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");

            if(widthValue != null){
                // The maximum width is padded by 2 for each column plus one more. For example, 500
                // with 4 columns gives 500 + (4+1)*2 = 510 for the column width. The page is then
                // 60 wider, at 570.
                pageColumnWidth = widthValue + ((columnWidths.size()+1) * 2);
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }
            // Spreadsheet and CSV output have no real pages. The page header is limited to page 1
            // so it does not repeat between rows.
            if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
                JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();

                // Print the page header only on the first page
                JRDesignExpression express = new JRDesignExpression();
                express.setValueClass(java.lang.Boolean.class);
                express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE"); 

                pageHeader.setPrintWhenExpression(express); 

                if (reportType.toLowerCase().indexOf("csv") != -1 && tableIndex > 0){
                    JRDesignBand columnHeader = new JRDesignBand();
                    columnHeader.setHeight(0); 

                    jasperDesign.setColumnHeader(columnHeader);
                }
            }
            JasperReport jasperReport = null;
            try 
            {
                if (baseTables != null)
                {
                    JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, (String)baseTables.get(tableIndex),0,rb,loginId, showSerialNo, false,locale,false,showLogo);
                }
                else
                {
                    JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null,0,rb,loginId, showSerialNo, false,locale,false,showLogo);
                }
                jasperReport = JasperCompileManager.compileReport(jasperDesign);
                
                if (reportType.toLowerCase().indexOf("csv") != -1)
                {
                    // CSV continues numbering from continueSerialNo. Other formats restart at
                    // STARTING_SERIAL_NUMBER.
                    dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo,continueSerialNo, reportType);
                }else 
                {
                    dataSource = new ReportJRDataSource(list,multipleValuesSids,showSerialNo,STARTING_SERIAL_NUMBER,reportType);
                }
                
                // These header labels and the running page offset are stored in inputParams just
                // before filling. The fill reads them as report parameters.
                inputParams.put("title", rb.getString(listener.title));
                
                inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                
                inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                
                inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
                
                inputParams.put("AddToPgNumber",AddToPgNumber);
                print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
                // The serial number is read back after the fill, so a later table could continue
                // the count.
                continueSerialNo = dataSource.getSerialNo();
                if(dataSource!=null)
                {
            	   dataSource=null;
                }
                
                print.setName(rb.getString(listener.title));
                // The page offset accumulates the pages already printed. A subsequent print would
                // then number its pages after this one.
                AddToPgNumber = AddToPgNumber+print.getPages().size();
                printList.add(print);
                print = null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.out.println("Input Params After Filling "+inputParams);
                // A layout, compile or fill failure returns before any export, so nothing is
                // written to the response. The finally block still deletes the JR files.
                return;
            }
            // The input fileName becomes the download name. Otherwise a fixed default is used. The
            // template path held in reportFileName is no longer needed at this point.
            if(inputParams.containsKey("fileName"))
            {
            	reportFileName = inputParams.get("fileName").toString();
            }
            else
            {
            	reportFileName = "ADMPReport";
            }
            request.setAttribute("reportFileName",reportFileName);
            // The export password is looked up for the logged-in user and passed to the exporter
            // for every format.
            String password = PasswordUtil.getExportFilePassword(loginId);
            ReportExporter exporter = new ReportExporter(reportType,password);

            if (reportType.toLowerCase().indexOf("pdf") != -1)
            {
                // The response is reset before writing the PDF so no earlier buffered output or
                // headers are mixed into the binary file.
                response.reset();
                exporter.exportAsPdf(printList, reportFileName, response,locale, loginId);
            } else if (reportType.toLowerCase().indexOf("jpg") != -1) {
                exporter.exportAsJpeg(printList, reportFileName, response);
            } else if (reportType.toLowerCase().indexOf("html") != -1) {
                reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : " +reportFileName);
                exporter.exportAsHtml(printList, reportFileName, response ,request.getSession());
            } else if (reportType.toLowerCase().indexOf("xlsx") != -1 ) {
            	exporter.exportAsXlsx(printList, reportFileName, response ,formatPatternMap);
            } else if (reportType.toLowerCase().indexOf("xls") != -1 ){
            	exporter.exportAsXls(printList, reportFileName, response );
            	System.out.println("inside xls report");
            } else if (reportType.toLowerCase().indexOf("csv") != -1 ) {
                exporter.exportAsCsv(printList, reportFileName, response, loginId);
            } else {
                 reportLogger.log(Level.INFO,"Invalid Report Type");
            }
            
            // This is reached only when no exception was thrown. An unknown type still records
            // whatever file the exporter reports.
            listener.setExportFileName(exporter.getExportFile());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // This runs on success, failure and the early return alike.
            tempJRReportList.deleteJRFiles();
        }
        }

	/**
	 * Builds one Jasper print per input that returned rows, after an optional summary, and writes
	 * them as one file in dir. The target path is appended to fileList. Returns false on any
	 * exception instead of throwing.
	 */
	public static boolean exportReport(Row rptDetailsRow,String reportType, Map inputParams,String reportList, Long schedule_id,
	    String dir, AbstractListener listener, int reportId, ReportFilterConfig rfConfig, Long loginId, ArrayList trusteesList, ArrayList fileList) {
		
		JRArrayList tempJRFileList = new JRArrayList();// List used to store the temp jrfile for clearing
		try {
			Locale locale = listener.getLocale();
			if (locale == null) {
				locale = I18NUtil.getDefaultLocale(loginId);
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
			String reportFileName = (String) rptDetailsRow.get("REPORT_FILE_NAME");
			String reportName = (String) rptDetailsRow.get("REPORT_NAME");
			String productHome = System.getProperty("product.home");
			String tempJRReportFileName = null;
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps"
			    + File.separator + "adsm" + File.separator;
			reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;

			reportName = JRFieldDesignUtil.getReportName(reportName, rb);
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp"
			    + File.separator + schedule_id + "_" + new Random().nextInt(1000) + "_";
			File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
			// Creates the temp folder if it is missing, since the summary .jrprint is written into
			// it.
			file.mkdirs();
			ArrayList attributelist = rfConfig.getSelectedColumnsPropList();
			Properties sortColumnProp = rfConfig.getSortColumnProp();
			Integer attributeId = -1;
			String ascending = "true";
			int AddToPgNumber = 0;
			boolean isInline=checkIsInline(schedule_id);

			// Without a sort column, attributeId stays -1 and the order is ascending. Only "dsc",
			// in any case, switches to descending.
			if (!(sortColumnProp.isEmpty())) {
				attributeId = (Integer) sortColumnProp.get("columnID");
				String sortBy = (String) sortColumnProp.get("sortBy");
				if (sortBy.equalsIgnoreCase("dsc")) {
					ascending = "false";
				}
			}
			Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
			Hashtable multipleValuesSids = null;
			ArrayList reportFilterTableNames = new ArrayList();
			ArrayList list = new ArrayList();
			Hashtable tableLists = new Hashtable();
			Hashtable multiValuesList = new Hashtable();

			Criteria reportColumnCrit = null;
			Criteria reportFilterCrit = null;
			Criteria reportResultCrit = null;

			int exportCount = 0;
			// One query runs per trustee input, filtered by its INPUT_ID. Results are keyed by
			// display name, so two inputs with the same name keep only the later list.
			for (int i = 0; i < trusteesList.size(); i++) {
				Hashtable inputs = (Hashtable) trusteesList.get(i);
				Long value = (Long) inputs.get("INPUT_ID");
				String key = value.toString();
				// The display name comes from INPUT_NAME when present, otherwise from
				// INPUT_PROPERTY_VALUE.
				String INPUT_NAME_KEY = (inputs.containsKey("INPUT_NAME")) ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
				String inputName = (String) inputs.get(INPUT_NAME_KEY);
				// A fresh map for each input keeps multi-value data from leaking between inputs.
				multipleValuesSids = new Hashtable();
				attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
				reportFilterCrit = null;
				reportColumnCrit = null;

				reportResultCrit = null;
				reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig,
				    reportFilterTableNames, key);
				reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, "", loginId, reportId,
				    rptDetailsRow, listener.generationId,rb);
				list = listener.getRows(attributelist, attributeProp, Boolean.valueOf(ascending).booleanValue(), -1, -1,
				    multipleValuesSids, reportFilterCrit, reportColumnCrit, reportFilterTableNames, rfConfig);

				exportCount = exportCount + list.size();

				ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey, null,
				    Integer.valueOf(0), list, rfConfig.getViewType());

				ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
				// Inputs that return no rows are left out, so they get no table or sheet.
				// exportCount still includes every input.
				if (list.size() != 0) {
					tableLists.put(inputName, list);
					multiValuesList.put(inputName, multipleValuesSids);
				}
			}

			listener.setExportRowCount(exportCount);
			// Only the exact string "true" puts the localized title in the header; anything else
			// leaves a blank title.
			if (reportList.equals("true")) {
				inputParams.put("title", rb.getString(listener.title));
			} else {
				inputParams.put("title", " ");
			}
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("isInline", isInline);
			// Values the caller already put in inputParams take precedence over the filter
			// configuration.
			if (!inputParams.containsKey("showLogo")) {
				inputParams.put("showLogo", rfConfig.getReportShowLogo());
			}
			if (!inputParams.containsKey("showSerialNumber")) {
				inputParams.put("showSerialNumber", rfConfig.getReportShowSerialNumber());
			}
			// Both entries must be Booleans at this point, or the cast fails and the export
			// returns false.
			boolean showLogo = ((Boolean) inputParams.get("showLogo")).booleanValue();
			boolean showSerialNo = ((Boolean) inputParams.get("showSerialNumber")).booleanValue();
		
			// Spreadsheet output is produced as one continuous page.
			if (reportType.toLowerCase().indexOf("xls") != -1) {
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}		
			JRArrayList tempJRReportList = new JRArrayList();
			
			// CSV output gets no summary report; every other type starts with one.
			if (reportType.toLowerCase().indexOf("csv") == -1) {
				tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp"
					    + File.separator + "SummaryReport_"  +System.currentTimeMillis()+ ".jrprint";// jrprint path is set only here
				tempJRFileList.add(tempJRReportFileName);
				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName, basepath,
					    tempJRReportFileName, rfConfig.getScheduleId(), Integer.valueOf(700), inputParams, listener, reportType,
					    loginId, null, rfConfig, null, reportColumnCrit, reportFilterTableNames, rb, locale, isInline);
				if (jPrint != null) {
					tempJRReportList.add(jPrint);
					// Seeds the page offset with the summary's page count, so the first table's
					// pages follow the summary.
					AddToPgNumber = jPrint.getPages().size();
				}
			}

			JasperReport jasperReport = null;
			ReportJRDataSource dataSource = null;
			Hashtable columnWidths = new Hashtable();
			ArrayList baseTables = null;

			int pageColumnWidth = -1;

			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			int k = 0;

			int continueSerialNo = 1;//Making the serial number to continue 
			// Hashtable enumeration order is not insertion order, so tables may be written in any
			// order.
			Enumeration e = (Enumeration) tableLists.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				list = (ArrayList) tableLists.get(key);
				if (!(multiValuesList.isEmpty())) {
					multipleValuesSids = (Hashtable) multiValuesList.get(key);
				}

				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName, rb)));
				if (isInline) {
					addEncodedLogoToInputParams(jasperDesign, inputParams);
					// This value stays in inputParams, so inline exports ignore pagination for
					// every table from here on.
					inputParams.put("IS_IGNORE_PAGINATION", true);
				}
				JasperPrint print = new JasperPrint();
				JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
				JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
				pageColumnWidth = jasperDesign.getColumnWidth();

				boolean flexWidth = true;
				String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH"); //To get the value entered in property file;
				if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
					flexWidth = false;
					pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
				}

				columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType,
				    pageColumnWidth, flexWidth, showSerialNo, rb);
				Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
				if (widthValue != null) {
					// The widest column total plus 2 units of padding for every column and one
					// more. For example, maxColumnWidth 500 with 4 remaining entries gives 500 +
					// 5*2 = 510, and the page becomes 570 wide to leave a 60-unit margin.
					pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
					jasperDesign.setColumnWidth(pageColumnWidth);
					jasperDesign.setPageWidth(pageColumnWidth + 60);

				}

				if ((reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1)) {
					JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(java.lang.Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//Header shown only on the first page in xls and csv;
					pageHeader.setPrintWhenExpression(express);
					
					// k counts the tables already filled. From the second CSV table on, the column
					// header band is replaced, so the file has a single header row.
					if ((reportType.toLowerCase().indexOf("csv") != -1) && k > 0) {
						JRDesignBand columnHeader = new JRDesignBand();
						columnHeader.setHeight(0);//For CSV from the second table on, the column header has zero height.
						jasperDesign.setColumnHeader(columnHeader);
					}
				}

				if (isInline) {
					JRDesignBand pageFooter = (JRDesignBand) jasperDesign.getPageFooter();
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(java.lang.Boolean.class);
					express.setText("Boolean.FALSE");//Footer not showing for In-line export jrxml file;
					pageFooter.setPrintWhenExpression(express);

					JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
					JRDesignExpression headerExpress = new JRDesignExpression();
					headerExpress.setValueClass(java.lang.Boolean.class);
					headerExpress.setText("Boolean.FALSE");//Header not showing for In-line export jrxml file;
					pageHeader.setPrintWhenExpression(headerExpress);
				}
				try {
					if (baseTables != null) {
						JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType,
						    (String) baseTables.get(k), 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
					} else {
						JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType,
						    null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
					}
					jasperReport = JasperCompileManager.compileReport(jasperDesign);
					if (reportType.toLowerCase().indexOf("csv") != -1) {
						dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, continueSerialNo, reportType);
					} else {
						dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, STARTING_SERIAL_NUMBER,
						    reportType);
					}
					if (reportList.equals("true")) {
						inputParams.put("title", rb.getString(listener.title) + " : " + key);
					} else {
						inputParams.put("title", " ");
					}
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					// Offsets page numbers by the summary pages plus all tables filled so far, so
					// numbering runs on across the combined output.
					inputParams.put("AddToPgNumber", Integer.valueOf(AddToPgNumber));
					print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					
					// The next CSV table continues numbering from where this one stopped. Other
					// formats restart at STARTING_SERIAL_NUMBER for each table, as set above.
					continueSerialNo = dataSource.getSerialNo();
					if (dataSource != null) {
						dataSource = null;
					}

					// Sheet names derived from input names must be adjusted first, or .xlsx export
					// fails on invalid characters.
					key = JRFieldDesignUtil.getXlsxSheetName(key);//for the invalid input names as sheetName the .xlsx will failed
					print.setName(key);//To set the PageName for all the JasperPrint
					AddToPgNumber = AddToPgNumber + print.getPages().size();
					tempJRReportList.add(print);
					print = null;

					k++;
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("Input Params After Filling " + inputParams); //No I18N
					// A failure while filling any table aborts the whole export. The finally block
					// still removes the temporary files.
					return false;
				}
			}

			reportFileName = rfConfig.getReportFileName();
			if (reportFileName != null && !reportFileName.equals("")) {
				reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, reportFileName, reportName);
			} else {
				reportFileName = reportName;
			}

			if (reportFileName != null) {
				String fileNameCopy = reportFileName;
				Vector vector = new Vector();
				String segment = new String();
				// Splits the name on '/' and joins the pieces back together, so every slash is
				// dropped. For example, "Users/Locked" becomes "UsersLocked" and the file cannot
				// land in a subfolder of dir.
				for (int i = 0; i < fileNameCopy.length(); i++) {
					char separatorChar = '/';
					if (fileNameCopy.charAt(i) == separatorChar) {
						vector.add(segment);
						segment = new String();
					} else {
						segment = segment + fileNameCopy.charAt(i);
					}
				}
				vector.add(segment);
				String newreportFileName = "";
				for (int j = 0; j < vector.size(); j++) {
					String name = (String) vector.elementAt(j);
					newreportFileName = newreportFileName + name;
				}

				reportFileName = newreportFileName;

				if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
					String reportFileNameTemp = reportFileName;
					String scheduleName = SchedulerUtil.getSchedulerName(schedule_id);
					scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);

					// Without overwrite, each run gets a unique name from name, schedule and time.
					// The time pattern uses dots instead of colons so it stays valid in file
					// names.
					reportFileName += "_" + scheduleName + "_"
					    + (new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis())));

					// With overwrite on, the timestamp is left out so every run produces the same
					// name and replaces the previous file.
					if (SchedulerUtil.getFilesOverWrite(schedule_id)) {

						reportFileName = reportFileNameTemp + "_" + scheduleName;
					}
				}

				// A name equal to the literal placeholder is replaced by the resolved report name.
				if (reportFileName.equalsIgnoreCase("%REPORTNAME%")) {
					reportFileName = JRFieldDesignUtil.getReportName(reportName, rb, true);

				}

				// CSVDE exports get a ".csv" extension; every other type uses its own name in
				// lower case.
				String fileNameWithPath = dir + (dir.endsWith(File.separator) ? ("") : (File.separator)) + reportFileName
				    + "." + (reportType.equalsIgnoreCase("CSVDE") ? "csv" : reportType.toLowerCase());
				fileList.add(fileNameWithPath);

			}
			try {
				exportReport(reportType, tempJRReportList, reportFileName, loginId, locale, listener, schedule_id, dir,
					isInline);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// Runs on every return path, success or failure, so no temporary .jrprint file is left
			// behind.
			tempJRFileList.deleteJRFiles();// to delete the temp jr file from the disk at the end of the scheduled report
		}
	}

	/**
	 * Builds the export files through the intersect or the regular path, then sends them to the
	 * response as a zip protected with the login's export password.
	 */
	public static void exportAllConfig(ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, HttpServletResponse response, String storageDir,
			String exportType, DataObject rvcDataObject, AdventNetResourceBundle rb, boolean isForScheduler, boolean isIntersect, Map exportResult) throws Exception {
			ArrayList toBeZippedFiles = null;
			if(isIntersect){
			    toBeZippedFiles = exportAllConfigForIntersect(exportViewsList, reqParams, outputFilter, exportType, rvcDataObject, storageDir, rb, isForScheduler);
			}else{
			    toBeZippedFiles = exportAllConfig(exportViewsList, reqParams, outputFilter, exportType, rvcDataObject, storageDir, rb, isForScheduler, exportResult);
			}
			DataObject reportDO = ReportHandler.getReportDetails(reqParams.getReportId());
			Row row = reportDO.getFirstRow("ADSMReports");
			rb.getString((String) row.get("REPORT_NAME"));
			
			String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
			ZipUtility.makeZip(storageDir, password, toBeZippedFiles, response);	

	}

	/**
	 * Fills every configured view into one shared print list and writes a single file from it. The
	 * returned list is empty when no view produced a print.
	 */
	public static ArrayList exportAllConfigForIntersect(ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject, String storageDir, AdventNetResourceBundle rb, boolean isForScheduler) throws Exception {
		ArrayList reqOutputFiltersList = new ArrayList();// To get the output filter details like objectid, object name.
		ArrayList<String> toBeZippedFiles = new ArrayList<String>();
		ArrayList<JasperPrint> printList = new ArrayList<JasperPrint>();
		String rvFilterHeading = "admp.reports.common.common_export_page_heading_in";

		JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
		// The heading key changes only when the checkbox data carries the exclude nested groups
		// flag; otherwise the default heading is kept.
		if (obj.has("IsExcludeNestedGroups")) {
			boolean isExcludeNestedGroups = (Boolean) obj.get("IsExcludeNestedGroups");// To get the status of the exclude
			// nested group check box from the details.
			if (isExcludeNestedGroups) {
				rvFilterHeading = "admp.reports.common.common_members_of_groups_with_exclude_nested_groups";
			} else {
				rvFilterHeading = "admp.reports.common.common_members_of_groups_withOut_exclude_nested_groups";
			}
		}

		// Each output filter becomes a one-entry JSON object that maps the input id, as text, to
		// the object name.
		for (int i = 0; i < outputFilter.size(); i++) { // just preparing the map of objectId and objectName
			Hashtable filterDetails = (Hashtable) outputFilter.get(i);
			// The inputId entry must be a non-null Long, because it is unboxed here.
			long groupId = (Long) filterDetails.get("inputId");
			String filterObjectName = (String) filterDetails.get("objectName");
			JSONObject json = new JSONObject().put(String.valueOf(groupId), filterObjectName);
			reqOutputFiltersList.add(json);
		}

		for (int i=0; i<exportViewsList.size(); i++) {
			Hashtable viewConfig = (Hashtable) exportViewsList.get(i);
			exportView(viewConfig, printList, "All", exportType, reqParams, rb, reqOutputFiltersList, rvcDataObject, rvFilterHeading, isForScheduler, new HashMap());
		}
		if (printList.size() > 0) {
			String fileName = exportFile(printList, storageDir, exportType, reqParams.getReportName(), reqParams.getLoginId());
			toBeZippedFiles.add(fileName);
		}
		return toBeZippedFiles;
	}

	public static void exportView(Hashtable viewConfig, ArrayList<JasperPrint> printList, String filterObjectName, String exportType, RVReqParams reqParams, AdventNetResourceBundle rb, ArrayList reqOutputFiltersList, DataObject rvcDataObject,String rvFilterHeading, boolean isForScheduler, Map exportResult) throws Exception
	{
		String viewName=(String)viewConfig.get("filterName");
		reqParams.setFilterId((Integer)viewConfig.get("filterId"));
		reqParams.setRvId((Integer)viewConfig.get("rvId"));
		reqParams.setViewModelId((Integer)viewConfig.get("viewModelId"));
		reqParams.setObjectIdList((JSONArray)viewConfig.get("objectIdList"));
		reqParams.setFilterFlagId((Long)viewConfig.get("filterFlagId"));
		reqParams.setOutputFilters(reqOutputFiltersList);

		SelectionTableModel dataModel=(SelectionTableModel)RVHandler.getDataModel(rb,reqParams,rvcDataObject, true, isForScheduler);
		
		// exportResult is shared across calls, so the count accumulates over every view and output
		// filter; a missing key starts the running total at 0.
		int exportCount = (exportResult.get("exportCount")!=null?(Integer)exportResult.get("exportCount"):0);
        int rowCount = dataModel.getRowCount();
        exportResult.put("exportCount", exportCount + rowCount);
		
		// A view with no rows adds nothing to printList: it gets no summary page and no view page.
		if(rowCount>0){
			String heading=MessageFormat.format(rb.getString(rvFilterHeading),viewName,filterObjectName);
		
            try {
                String productHome = System.getProperty("product.home");
                // If product.home is not set, server.home is used instead; the temp and webapps
                // paths below are built from whichever one is found.
                if (productHome == null) {
                    productHome = System.getProperty("server.home");
                }
                // Summary report, placed ahead of the report pages

                boolean showSerialNo = reqParams.getShowSerialNumber();
                Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
                // The maxColumnWidth entry is taken out of the width table so that only per-column
                // widths remain; its value sizes the summary report.
                Integer widthValue = columnWidths.remove("maxColumnWidth");
                String tempJRReportFileName = null;
                if(JRFieldDesignUtil.getShowSummary())
                {
                    // The file name carries the current time in milliseconds, so two exports in
                    // the same directory get different temp files unless they start in the same
                    // millisecond.
                    tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
                    File f = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
                    // The temp directory is created on demand; mkdirs does nothing if it already
                    // exists.
                    f.mkdirs();

                    // CSV output gets no summary page; only other export types build one here.
                    if (!exportType.toLowerCase().contains("csv"))
                    {
                        Long loginId = reqParams.getLoginId();
                        String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator;
                        String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator +"showAllUsersReport.xml";
                        reqParams.getReportName();

                        Map<String, Object> inputParams = new HashMap<String,Object>();
                        inputParams.put("title", reqParams.getReportName());

                        DataObject reportDO = ReportHandler.getReportDetails(reqParams.getReportId());
                        // Assumes the report has a row in ADSMReports; its DESCRIPTION is used as
                        // a resource key, not as display text.
                        Row row = reportDO.getFirstRow("ADSMReports");
                        inputParams.put("desc", rb.getString((String)row.get("DESCRIPTION")));
                        inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                        inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                        Row r = ReportHandler.getGeneratedReportDetails(reqParams.getGenerationId(), reqParams.getLoginId());
                        Long time = (Long)r.get("CREATION_TIME");
                        // CREATION_TIME is unboxed into a Date here, so a generated-report row
                        // without it fails, and the catch below only logs the error.
                        inputParams.put("date", DateTimeUtil.getDateFormat(reqParams.getLoginId()).format(new Date(time)));

                        inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
                        inputParams.put("showLogo", reqParams.getShowLogo());
                        inputParams.put("showSerialNumber", reqParams.getShowSerialNumber());

                        ArrayList<Object> summaryDetails = new ArrayList<Object>();

                        Hashtable<String, Object> objectProp = new Hashtable<String, Object>();
                        objectProp.put("OBJECT_NAME", viewName);
                        objectProp.put("count", dataModel.getRowCount());
                        summaryDetails.add(objectProp);

                        Locale locale = I18NUtil.getDefaultLocale(loginId);
                        // The summary is written to the temp .jrprint file, added to printList and
                        // then deleted, so the returned JasperPrint is the only copy kept.
                        JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, tempJRReportFileName,widthValue, inputParams, exportType, loginId, rb, locale,false);
                        printList.add(jPrint);
                        File jrReportFile = new File(tempJRReportFileName);
                        jrReportFile.delete();
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

            JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, heading, rb, exportType, viewName, reqParams.getLoginId(), reqParams.getLocale(), false, reqParams.getShowSerialNumber(), reqParams.getShowLogo());
            // The view page is added only for types containing xls, csv or html; for other types
            // the page is built but not exported.
            if (exportType.toLowerCase().indexOf("xls") != -1 || exportType.toLowerCase().indexOf("csv") != -1 || exportType.toLowerCase().indexOf("html") != -1) {
                printList.add(objectJRPrint);
            }
		}
	}

	public static String exportFile(ArrayList<JasperPrint> printList, String storageDir, String exportType, String filterObjectName,Long loginId) throws Exception 
	{
	    HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
	    String fileName="";
	    filterObjectName=CommonUtil.replaceFolderSplChars(filterObjectName);
	    // For a UNC share the path is joined with a backslash, adding one only if storageDir lacks
	    // it; local paths use the platform separator.
	    boolean isSharedPath=SmbjUtil.isValidUNCPath(storageDir,true);
	    if(isSharedPath){
		    fileName = storageDir+((storageDir.endsWith("\\"))?"":"\\")+filterObjectName;
	    } else {
	    	fileName = storageDir+File.separator+filterObjectName;
	    }
	    // Order matters because of substring matching: xlsx is checked before xls, since "xlsx"
	    // also contains "xls".
	    if (exportType.toLowerCase().indexOf("html") != -1) {	
            fileName+=".html";
		    ReportExporter.getInstance().exportAsHtml(printList, fileName, (Map) null);
	    }else if(exportType.toLowerCase().indexOf("xlsx") != -1){
            fileName+=".xlsx";
            ReportExporter.getInstance().exportAsExcelForXlsx(printList, fileName, formatPatternMap);
	    }else if (exportType.toLowerCase().indexOf("xls") != -1) {
		    System.out.println("inside xls report");
            fileName+=".xls";
		    ReportExporter.getInstance().exportAsExcel(printList, fileName);
	    }else if (exportType.toLowerCase().indexOf("csv") != -1) {
            fileName+=".csv";
		    ReportExporter.getInstance().exportAsCsv(printList, fileName, loginId);
	    }
	    else{
		    System.out.println("Invalid Report Type");
	    }
	    return fileName;
	}

	public static ArrayList exportAllConfig(ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject, String storageDir, AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult) throws Exception
	{
		ArrayList reqOutputFiltersList=null;
		ArrayList<String> toBeZippedFiles = new ArrayList<String>();
		ArrayList<JasperPrint> printList = null;
		// Each output filter produces its own file; the views are gathered into a fresh printList,
		// and filter-specific output filters are rebuilt each pass.
		for(int opFilterIndex=0;opFilterIndex<outputFilter.size();opFilterIndex++){
			Hashtable filterDetails = (Hashtable)outputFilter.get(opFilterIndex);
			String filterObjectName=(String)(filterDetails.get("objectName"));
			reqOutputFiltersList=new ArrayList();
			// inputId must be a Long when present; it becomes the key of a one-entry JSON object
			// mapped to the object name.
			if(filterDetails.get("inputId")!=null){
				long groupId=(Long)(filterDetails.get("inputId"));
				JSONObject json=new JSONObject().put(String.valueOf(groupId), filterObjectName);
				reqOutputFiltersList.add(json);
			}
			printList = new ArrayList<JasperPrint>();
			for(int viewIndex=0;viewIndex<exportViewsList.size();viewIndex++){
				Hashtable viewConfig = (Hashtable)exportViewsList.get(viewIndex);
				String rvFilterHeading = (String)viewConfig.get("exportPageHeader");
				// With no exportPageHeader the heading key depends on the IsExcludeNestedGroups
				// check-box flag, falling back to the generic heading when the flag is absent.
				if(rvFilterHeading == null){
				    rvFilterHeading="admp.reports.common.export_page_heading_in";
				    JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
				    if(obj.has("IsExcludeNestedGroups"))
				    {
				        boolean isExcludeNestedGroups = (boolean)obj.get("IsExcludeNestedGroups");
				        if(isExcludeNestedGroups)
				        {
                            rvFilterHeading="admp.reports.common.members_of_group_with_exclude_nested_groups";
				        }
				        else
				        {
				            rvFilterHeading="admp.reports.common.members_of_group_withOut_exclude_nested_groups";
				        }
				    }
				}
			    exportView(viewConfig, printList, filterObjectName, exportType, reqParams, rb, reqOutputFiltersList, rvcDataObject,rvFilterHeading, isForScheduler, exportResult);
			}
			// Filters where every view was empty produce no file.
			if(printList.size()!=0){
			    // For report id 40 the file keeps the cleaned object name; every other report puts
			    // the report name in front of the raw object name.
			    if(reqParams.getReportId()!=40)
                {
			        filterObjectName = reqParams.getReportName()+"-"+(String)filterDetails.get("objectName");
                }
				String fileName = exportFile(printList, storageDir, exportType, filterObjectName,reqParams.getLoginId());
				toBeZippedFiles.add(fileName);
			}
		}
		return toBeZippedFiles;
	}

	public static void exportSingleConfig(Integer rvId, RVReqParams reqParams, ArrayList outputFilter, String exportType, HttpServletResponse response, DataObject rvcDO, String storageDir, AdventNetResourceBundle rb, boolean isForScheduler, Locale locale, Map exportResult) throws Exception
	{
		ArrayList<JasperPrint> printList = new ArrayList<JasperPrint>();
			Hashtable viewConfig = RVHandler.getViewsDetailsForExport(rvcDO, rvId, rb);
			String viewName=(String)viewConfig.get("filterName");
			reqParams.setFilterId((Integer)viewConfig.get("filterId"));
			reqParams.setRvId(rvId);
			reqParams.setViewModelId((Integer)viewConfig.get("viewModelId"));
			reqParams.setObjectIdList((JSONArray)viewConfig.get("objectIdList"));
			reqParams.setFilterFlagId((Long)viewConfig.get("filterFlagId"));

			SelectionTableModel dataModel=(SelectionTableModel)RVHandler.getDataModel(rb,reqParams, rvcDO, true, isForScheduler);
			// Unlike exportView, this overwrites exportCount instead of adding to it.
			exportResult.put("exportCount", dataModel.getRowCount());
			
			String rvFilterHeading = (String)viewConfig.get("exportPageHeader");
			JSONObject mgmtDetailsJsonObject = reqParams.getMgmtDetailsJson();
            // An exportHeading in the management details takes precedence over the view's
            // exportPageHeader; the check-box fallback runs only when both are missing.
            if (mgmtDetailsJsonObject != null && mgmtDetailsJsonObject.has("exportHeading")) {
                rvFilterHeading = mgmtDetailsJsonObject.getString("exportHeading");
            }
			if(rvFilterHeading == null){
			    rvFilterHeading="admp.reports.common.export_page_heading_in";
                JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
                if(obj.has("IsExcludeNestedGroups"))
                {
                    boolean isExcludeNestedGroups = (boolean)obj.get("IsExcludeNestedGroups");
                    if(isExcludeNestedGroups)
                    {
                        rvFilterHeading="admp.reports.common.members_of_group_with_exclude_nested_groups";
                    }
                    else
                    {
                        rvFilterHeading="admp.reports.common.members_of_group_withOut_exclude_nested_groups";
                    }
                }
			}
			String heading=MessageFormat.format(rb.getString(rvFilterHeading),viewName);

			String jrDesignName = viewName + "_" + System.currentTimeMillis();
			System.out.println("jrDesignName::" + jrDesignName);
			JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, heading, rb, exportType, jrDesignName, reqParams.getLoginId(), locale, false, reqParams.getShowSerialNumber(), reqParams.getShowLogo());
			printList.add(objectJRPrint);
		
		
		DateTimeUtil.getFormatPatternsMap(reqParams.getLoginId());
		String fileName = "";
		viewName=CommonUtil.replaceFolderSplChars(viewName);
		// Spaces become underscores for the file name; the header below URL-encodes the name and
		// turns any remaining "+" into %20.
		viewName=viewName.replace(' ','_');
		if (exportType.toLowerCase().indexOf("html") !=-1) {	
			fileName = storageDir+File.separator+viewName+".html";
			ReportExporter.getInstance().exportAsHtml(printList, fileName, (Map) null);	
			response.setContentType("application/html");
			response.setHeader("content-disposition","inline;filename="+URLEncoder.encode(viewName, "UTF-8").replace("+", "%20")+".html");
		}else if (exportType.toLowerCase().indexOf("xls") !=-1) {
			fileName = storageDir+File.separator+viewName+".xls";
			ReportExporter.getInstance().exportAsExcel(printList, fileName);
			response.setContentType("application/xls");
			response.setHeader("content-disposition","inline;filename="+URLEncoder.encode(viewName, "UTF-8").replace("+", "%20")+".xls");
		}else if (exportType.toLowerCase().indexOf("csv") !=-1) {
			fileName = storageDir+File.separator+viewName+".csv";
			ReportExporter.getInstance().exportAsCsv(printList, fileName, reqParams.getLoginId());
			response.setContentType("application/msexcel-comma");
			response.setHeader("content-disposition","attachment;filename="+URLEncoder.encode(viewName, "UTF-8").replace("+", "%20")+".csv");
		}
		else{
			// An unknown type returns before anything is streamed, so the response body stays
			// empty.
			System.out.println("Invalid Report Type");
			return;
		}
		
		byte[] buf = new byte[1024];
		long len;
		try{
	        String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
	        // If an export password is set for the login, the file is sent as a zip built by
	        // ZipUtility instead of being streamed raw.
	        if(password!=null && !password.equals(""))
	        {
	            ArrayList<String> fileList=new ArrayList<String>();
	            fileList.add(fileName);
	            ZipUtility.makeZip(storageDir,password,fileList,response);
	        }
	        else
	        {
				File f = new File(fileName);
				len=f.length();
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
				OutputStream out = response.getOutputStream();
				// Content length is cast to int, so a file of 2 GiB or more gets a wrong length
				// header.
				response.setContentLength((int)len);
				// The file is copied in 1024-byte blocks; for example a 2500-byte file takes three
				// reads of 1024, 1024 and 452 bytes.
				while (in != null && (len = in.read(buf)) != -1){
					out.write(buf, 0, (int)len);
				}
				in.close();
				out.close();
	        }
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

	public static void exportAllConfig(ArrayList tabList, Hashtable reqParams, JSONObject searchProp, HashMap paramMap, HttpServletRequest request, HttpServletResponse response, String storageDir, String exportType, AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult, String exportName) throws Exception
	{
		Long loginId = null;
		Locale locale=I18NUtil.getDefaultLocale(request);
		
		ArrayList<JasperPrint> printList = null;

		printList = new ArrayList<JasperPrint>();
		
		ArrayList summaryDetails = new ArrayList();
		JRArrayList tempJRReportList = new JRArrayList();
		ReportResultUtil.setSelectedSids(reqParams,searchProp);

		// AddToPgNumber is the page number the next view starts at; for example, views of 3 and 2
		// pages give starts of 1, 4 and 6.
		int AddToPgNumber = 1;
		for(int viewIndex=0;viewIndex<tabList.size();viewIndex++){
			reqParams.put("AddToPgNumber", AddToPgNumber);
			Hashtable viewConfig = (Hashtable)tabList.get(viewIndex);
			exportView(viewConfig, printList, summaryDetails, exportType, reqParams, rb,searchProp, isForScheduler, exportResult);
			// Relies on exportView adding one summaryDetails entry per view in order; the last
			// print's page count is added only when the view had rows.
			if(((Integer)(((Hashtable)(summaryDetails.get(viewIndex))).get("count"))).intValue()>0)
			{
				AddToPgNumber += printList.get(printList.size()-1).getPages().size();
			}
		}
		
		
		
		try{
			HttpSession session = request.getSession();
			loginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			// Summary report, placed ahead of the report pages
			if (exportType.toLowerCase().indexOf("csv") ==-1)
			{
				String basepath = request.getSession().getServletContext().getRealPath("/");
				String reportFilePath =  basepath + "jasperreports" + File.separator + "jrxml" + File.separator + (String)reqParams.get("reportFileName");

				String productHome = System.getProperty("product.home");
				if (productHome == null)
				{
					productHome = System.getProperty("server.home");
				}
				String tempJRReportFileName = productHome + File.separator + "temp" + File.separator +"jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File f = new File(productHome + File.separator + "temp" + File.separator +"jaspertemp");
				f.mkdirs();

				Map inputParams = new HashMap();
				inputParams.put("title", (String)reqParams.get("REPORT_NAME"));
				inputParams.put("desc", (String)paramMap.get("DESCRIPTION"));
				inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
				inputParams.put("date", (String)paramMap.get("CREATION_TIME"));

				inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
				inputParams.put("showLogo", ((Boolean)reqParams.get("showLogo")).booleanValue());
				inputParams.put("showSerialNumber", ((Boolean)reqParams.get("showSerialNumber")).booleanValue());

				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, tempJRReportFileName, null, inputParams, exportType, loginId, rb, locale, false);
				// The summary is put at index 0 so it comes before the view pages; for CSV no
				// summary is added.
				printList.add(0, jPrint);

				tempJRReportList.add(tempJRReportFileName);

			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			// Temp .jrprint files are deleted in finally, whether or not building the summary
			// succeeded.
			tempJRReportList.deleteJRFiles();
		}	
		// With no export name given, ADMPReport is used.
		if(exportName==null){
			exportName="ADMPReport";
		}
		exportReporter(exportType, printList, exportName, response, request, locale, null, loginId);
		
	}

	/**
	 * Exports all the views in the report into a single file, preceded by a summary page
	 * unless the export type is csv.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList exportAllConfig(ArrayList tabList, Hashtable reqParams, JSONObject searchProp, HashMap paramMap, String exportType,
			String storageDir, AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult) throws Exception
	{
		ArrayList<String> toBeZippedFiles = new ArrayList<String>();
		ArrayList<JasperPrint> printList = null;
		printList = new ArrayList<JasperPrint>();
		ArrayList summaryDetails = new ArrayList();
		JRArrayList tempJRReportList = new JRArrayList();
		
		// Each view adds its print object (if any) to printList and always adds one entry to
		// summaryDetails, so the summary lists views in tab order, empty ones included.
		for (int viewIndex = 0; viewIndex < tabList.size(); viewIndex++) {
			Hashtable viewConfig = (Hashtable) tabList.get(viewIndex);
			exportView(viewConfig, printList, summaryDetails, exportType, reqParams, rb, searchProp, isForScheduler, exportResult);
		}
		
		try {
			Long loginId = (Long) reqParams.get("loginId");
			Locale locale = (Locale) reqParams.get("locale");
			// Csv has no summary page, and with no printable views there is nothing to summarise,
			// so this step is skipped in both cases.
			if(exportType.toLowerCase().indexOf("csv") == -1 && printList.size()>0)
			{
				String productHome = System.getProperty("product.home");
				if(productHome == null)
					productHome = System.getProperty("server.home");
				String basepath = productHome + File.separator + "bin" + File.separator+".." + 
						File.separator + "webapps" + File.separator + "adsm" + File.separator ;
				String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + (String)reqParams.get("reportFileName") ;
	
				String reportName = (String) reqParams.get("REPORT_NAME");
	
				//Create temp folder
				String tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + 
						File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
				file.mkdirs();
					
				Map inputParams = new HashMap();
				inputParams.put("title", (String) reqParams.get("REPORT_NAME"));
				inputParams.put("desc", (String) paramMap.get("DESCRIPTION"));
				inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
				inputParams.put("date", (String) paramMap.get("CREATION_TIME"));
				inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
				inputParams.put("showLogo", reqParams.get("showLogo"));
				inputParams.put("showSerialNumber",reqParams.get("showSerialNumber"));
	
				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, 
						tempJRReportFileName, null, inputParams, exportType, loginId, rb, locale, false);
				// The summary page is inserted at index 0 so it comes before every view page in
				// the exported file.
				printList.add(0, jPrint);
				tempJRReportList.add(tempJRReportFileName);
			}
	
		} 
		catch (Exception e) 
		{
			// A failure while building the summary is only logged; the views collected so far are
			// still exported below, just without the summary page.
			e.printStackTrace();
		}
		finally
		{
			// The temporary summary .jrprint file is removed whether or not the summary was built,
			// so it never outlives this call.
			tempJRReportList.deleteJRFiles();
		}
		
		// When no view produced a print object (for example, every view had zero rows), no file is
		// written and the returned list is empty.
		if (printList.size() > 0) 
		{
			String fileName = exportFile(printList, storageDir, exportType, (String) reqParams.get("REPORT_NAME"), (Long) reqParams.get("loginId"));
			toBeZippedFiles.add(fileName);
		}
		return toBeZippedFiles;
	}

	/*
	 * Export a single view
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void exportView(Hashtable tabProp, ArrayList<JasperPrint> printList, ArrayList summaryDetails, 
			String exportType, Hashtable reqParams, AdventNetResourceBundle rb, JSONObject searchProp, 
			boolean isForScheduler, Map exportResult) throws Exception 
	{
		String viewName = (String)tabProp.get("TAB_NAME");
		Integer tabId = (Integer)tabProp.get("TAB_ID");
		// Every call overwrites objectId in the shared reqParams, so the data model below reads
		// the current tab and not the one handled before it.
		reqParams.put("objectId", tabId);
		
		SelectionTableModel dataModel = (SelectionTableModel)CustomReportResultUtil.getDataModel(reqParams, 
				(JSONObject)searchProp.get(Integer.toString(tabId)), rb);
		// exportCount builds up across calls: views exported in turn with the same map add their
		// row counts, for example 10 + 0 + 5 = 15.
		int exportCount = exportResult.get("exportCount") != null ? (Integer)exportResult.get("exportCount"): 0;
		int rowCount = dataModel.getRowCount();
		exportResult.put("exportCount", exportCount+rowCount );
		
		if(dataModel.getRowCount()>0)
		{
			boolean showSerialNumber = true; 
			boolean showLogo = true;
			Integer addToPgNumber = null;
			// Display flags default to true and the page-number offset to null when the request
			// leaves them unset.
			if(reqParams.get("showSerialNumber") != null)
			{
				showSerialNumber = (Boolean) reqParams.get("showSerialNumber");
			}
			if(reqParams.get("showLogo") != null)
			{
				showLogo = (Boolean) reqParams.get("showLogo");
			}
			if(reqParams.get("AddToPgNumber") != null)
			{
				addToPgNumber = (Integer) reqParams.get("AddToPgNumber");
			}
				
			JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, viewName, rb, exportType, viewName, (Long) reqParams.get("loginId"), 
					(Locale)reqParams.get("locale"), false, showSerialNumber, showLogo, addToPgNumber);
	
			// A view's pages are added only for xls, csv or html export types; any other type
			// still counts the rows and adds a summary entry, but adds no pages.
			if((exportType.toLowerCase().indexOf("xls") != -1) || (exportType.toLowerCase().indexOf("csv") != -1)||(exportType.toLowerCase().indexOf("html")!=-1))
			{
				printList.add(objectJRPrint);
			}
	
		}

		// The summary entry is added even when the view has no rows, so the summary can show a
		// zero count for it.
		Hashtable objectProp = new Hashtable();
		objectProp.put("OBJECT_NAME", viewName);
		objectProp.put("count", dataModel.getRowCount());
		summaryDetails.add(objectProp);	
	}

	/*
	 * Exports a single custom report view to the response, with an optional summary page.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void exportConfig(Hashtable tabProp, Hashtable reqParams, JSONObject searchProp, HashMap paramMap, 
			HttpServletRequest request, HttpServletResponse response, String exportType, String storageDir,
			AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult, String exportName) throws Exception 
	{
		JRArrayList tempJRReportList = new JRArrayList();
		Long loginId = null;
		Locale locale = I18NUtil.getDefaultLocale(request);
		try
		{
			String productHome = System.getProperty("product.home");
			if(productHome == null)
				productHome = System.getProperty("server.home");
			HttpSession session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	
			String viewName = (String)tabProp.get("TAB_NAME");
			Integer tabId = (Integer)tabProp.get("TAB_ID");
			reqParams.put("objectId", tabId);
			
			ReportResultUtil.setSelectedSids(reqParams, searchProp);
			
			SelectionTableModel dataModel = (SelectionTableModel)CustomReportResultUtil.getDataModel(reqParams, (JSONObject)searchProp.get(Integer.toString(tabId)), rb);
			// This overwrites the count rather than adding to it, because this path exports a
			// single view.
			exportResult.put("exportCount", dataModel.getRowCount());
			// Unboxing throws here if showSerialNumber is missing; the exception is caught below,
			// and the method then returns without writing anything.
			boolean showSerialNo = (Boolean) reqParams.get("showSerialNumber");
		
			//Create jrprint object for the data
			JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, viewName, rb, exportType, viewName, (Long) reqParams.get("loginId"), 
					locale, true,((Boolean)reqParams.get("showSerialNumber")).booleanValue(), ((Boolean)reqParams.get("showLogo")).booleanValue());
			
			//Calculate Object width  - header
			Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
			// maxColumnWidth is removed from the map so that only per-column widths remain; its
			// value sets the width of the summary page.
			Integer widthValue = columnWidths.remove("maxColumnWidth");
		
			String tempJRReportFileName = null;
			if(JRFieldDesignUtil.getShowSummary())
			{
				//Create temp folder
				tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
				file.mkdirs();

				//Get Summary Data and create jrprint object ( summary information ) if active tab is not csv
				//Since result print supports only xls and html summary print object is ignored in case of csv
				if(exportType.toLowerCase().indexOf("csv") == -1)
				{
					String basepath = request.getSession().getServletContext().getRealPath("/");
					
					String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + (String)reqParams.get("reportFileName") ;
					String reportName = (String) reqParams.get("REPORT_NAME");

					Map inputParams = new HashMap();
					inputParams.put("title", (String) reqParams.get("REPORT_NAME"));
					inputParams.put("desc", (String) paramMap.get("DESCRIPTION"));
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					inputParams.put("date", (String) paramMap.get("CREATION_TIME"));
					inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					inputParams.put("showLogo", ((Boolean)reqParams.get("showLogo")).booleanValue());
					inputParams.put("showSerialNumber", ((Boolean)reqParams.get("showSerialNumber")).booleanValue());

					ArrayList summaryDetails = new ArrayList();
					Hashtable objectProp = new Hashtable();
					objectProp.put("OBJECT_NAME", viewName);
					objectProp.put("count", dataModel.getRowCount());
					summaryDetails.add(objectProp);

					ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, tempJRReportFileName, widthValue, 
							inputParams, exportType, loginId, rb, locale, false);
					tempJRReportList.add(tempJRReportFileName);
				}
			}

			// The random number plus the list size as suffix keeps each data file name apart from
			// the summary file; with a summary present the data file ends in "_1.jrprint", without
			// one in "_0.jrprint".
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new Random().nextInt(1000) + "_";

			int tempJRReportListSize = tempJRReportList.size();
			tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize + ".jrprint";
			// The view is saved after the summary file, so tempJRReportList keeps the summary
			// first and exportReport writes the pages in that order.
			JRSaver.saveObject(objectJRPrint, tempJRReportFileName);
			tempJRReportList.add(tempJRReportFileName);
		}
		catch(Exception e)
		{
			// If preparation fails, the partial temp files are deleted and nothing is written to
			// the response; the caller sees no exception.
			e.printStackTrace();
			tempJRReportList.deleteJRFiles();
			return;
		}
		try
		{
			exportReport(exportType, request, response, tempJRReportList, exportName, loginId, locale);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		finally
		{
			// The temp files are removed after exportReport returns or fails, so they never stay
			// on disk.
			tempJRReportList.deleteJRFiles();
		}	
	}

	/*
	 * Exports the first view of the given list of result views to the response, with an optional summary page.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void exportConfig(ArrayList exportViewsList, RVReqParams reqParams, 
			HttpServletRequest request, HttpServletResponse response,String exportType, DataObject rvcDataObject, String storageDir,
			AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult) throws Exception 
	{
		JRArrayList tempJRReportList = new JRArrayList();
		
		HttpSession session = request.getSession();
		Locale locale = I18NUtil.getDefaultLocale(request);
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Hashtable viewConfig = (Hashtable) exportViewsList.get(0);

		// The view name is the localized text for the filterName key of that first entry.
		String viewName = rb.getString((String)viewConfig.get("filterName"));
		reqParams.setFilterId((Integer) viewConfig.get("filterId"));
		reqParams.setRvId((Integer) viewConfig.get("rvId"));		
		reqParams.setViewModelId((Integer) viewConfig.get("viewModelId"));
		reqParams.setObjectIdList((JSONArray) viewConfig.get("objectIdList"));		
		reqParams.setFilterFlagId((Long) viewConfig.get("filterFlagId"));		

		// Unlike the overload above, the data model and print object are built outside the try
		// block, so failures here reach the caller as exceptions.
		SelectionTableModel dataModel = (SelectionTableModel)RVHandler.getDataModel(rb, reqParams, rvcDataObject, true, isForScheduler);	
		exportResult.put("exportCount", dataModel.getRowCount());		

		//Create jrprint object for the data
		JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, viewName, rb, exportType, viewName, reqParams.getLoginId(), locale, true,reqParams.getShowSerialNumber(),reqParams.getShowLogo());

		try
		{
			String productHome = System.getProperty("product.home");
			if(productHome == null)
				productHome = System.getProperty("server.home");
		
			boolean showSerialNo = reqParams.getShowSerialNumber();
			
			//Calculate Object width  - header
			Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
			Integer widthValue = columnWidths.remove("maxColumnWidth");

			String tempJRReportFileName = null;
			if(JRFieldDesignUtil.getShowSummary())
			{
				//Create temp folder
				tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
				file.mkdirs();

				//Get Summary Data and create jrprint object ( summary information ) if active tab is not csv
				//Since result print supports only xls and html summary print object is ignored in case of csv
				if(!(exportType.toLowerCase().contains("csv")))
				{
					String basepath = request.getSession().getServletContext().getRealPath("/");

					String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml" ;

					String reportName =  reqParams.getReportName() ;
					Map<String,Object> inputParams = new HashMap<String, Object>();
					inputParams.put("title", reqParams.getReportName());
					
					// get the display name / description of the report
					DataObject reportDO = ReportHandler.getReportDetails(reqParams.getReportId());
					Row row = reportDO.getFirstRow("ADSMReports");	
					//Check report settings for description
					HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reqParams.getReportId(), Long.valueOf(reqParams.getGenerationId()), Boolean.FALSE);
					// toString() throws if the export settings have no description entry; the
					// exception then ends up in the catch below and the export is dropped.
					String description = exportSettings.get("description").toString();
					if(description != null && !description.equals("")){
						inputParams.put("desc", description);
					}
					else
					{						
					// When no description is set in the export settings, the report's DESCRIPTION
					// column is read as a resource key and its localized text is used.
					inputParams.put("desc", rb.getString((String) row.get("DESCRIPTION")));
					}
					
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					
					Row r = ReportHandler.getGeneratedReportDetails(reqParams.getGenerationId(), loginId); 
					Long time = (Long) r.get("CREATION_TIME");
					// The creation time comes from the generated report row and is formatted with
					// the user's own date format.
					inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
					
					inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					inputParams.put("showLogo", reqParams.getShowLogo());
					inputParams.put("showSerialNumber", reqParams.getShowSerialNumber());

					ArrayList<Object> summaryDetails = new ArrayList<Object>();
					Hashtable<String, Object> objectProp = new Hashtable<String, Object>();
					objectProp.put("OBJECT_NAME", viewName);
					objectProp.put("count", dataModel.getRowCount());
					summaryDetails.add(objectProp);

					ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, tempJRReportFileName, widthValue, 
							inputParams, exportType, loginId, rb, locale, false);

					tempJRReportList.add(tempJRReportFileName);
				}
			}

			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new Random().nextInt(1000) + "_";

			int tempJRReportListSize = tempJRReportList.size();
			tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize + ".jrprint";
			JRSaver.saveObject(objectJRPrint, tempJRReportFileName);
			tempJRReportList.add(tempJRReportFileName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			tempJRReportList.deleteJRFiles();
			return;
		}
		try
		{
			// A null locale is passed here, unlike the other overload, which passes the request
			// locale.
			exportReport(exportType, request, response, tempJRReportList, reqParams.getReportName(), loginId, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		finally
		{
			tempJRReportList.deleteJRFiles();
		}
	}

    public static void exportConfig(ArrayList exportViewsList,RVReqParams reqParams,HttpServletRequest request,HttpServletResponse response,String exportType,DataObject rvcDataObject,String storageDir, AdventNetResourceBundle rb,boolean isForScheduler,Integer reportId,Map exportResult) throws Exception
    {
        JRArrayList tempJRReportList = new JRArrayList();
        int tempJRReportListSize = 0;
        try{
            HttpSession session = request.getSession();
            Locale locale = I18NUtil.getDefaultLocale(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            Hashtable viewConfig = (Hashtable)exportViewsList.get(0);
            String viewName = rb.getString((String)viewConfig.get("filterName"));
            reqParams.setFilterId((Integer)viewConfig.get("filterId"));
            reqParams.setRvId((Integer)viewConfig.get("rvId"));
            reqParams.setViewModelId((Integer)viewConfig.get("viewModelId"));
            reqParams.setObjectIdList((JSONArray)viewConfig.get("objectIdList"));
            reqParams.setFilterFlagId((Long)viewConfig.get("filterFlagId"));

            String productHome = System.getProperty("product.home");
            if(productHome==null)
                productHome = System.getProperty("server.home");

            String tmpJRReportFilePrefix = productHome + File.separator+"temp" + File.separator +"jaspertemp"+File.separator+ new Random().nextInt(1000) + "_";
        
            File file = new File(productHome+File.separator+"temp"+ File.separator + "jaspertemp");
            file.mkdirs();
            int fromIndex = reqParams.getFromIndex();
            SelectionTableModel dataModel = (SelectionTableModel) RVHandler.getDataModel(rb,reqParams,rvcDataObject,true,isForScheduler);
            Long count = dataModel.getTotalResultCount();
            exportResult.put("exportCount",count);
            //setting default value for numberOfObject(row count) based on the exportType
            Hashtable exportParams =JRFieldDesignUtil.exportSettings();
            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null? Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
            // A setting of 0 or -1 falls back to 20000 rows per batch for any type containing
            // "xls", else 5000; any other value is used as the batch size.
            int numberOfObjects = (exportPerRowCount == 0 || exportPerRowCount == (-1) ) ? (exportType.toLowerCase().indexOf("xls") != -1 ? 20000 : 5000) : exportPerRowCount;
            boolean isSingleSheet = false;
            // Only -1 with an xls type merges every batch into one print so the workbook gets a
            // single sheet; a setting of 0 keeps one file per batch.
            if(exportType.toLowerCase().indexOf("xls") != -1 && exportPerRowCount == -1){
                isSingleSheet = true;
            }
            reqParams.setRange(numberOfObjects);
            JasperPrint objectJRPrint = null;
            JasperReport jasperReport = JasperDesignUtil.getJasperReportObject(dataModel, viewName, rb, exportType,viewName,reqParams.getLoginId(),locale,true,fromIndex,isSingleSheet);
            Map inputParams = new HashMap();
            boolean showSerialNo = reqParams.getShowSerialNumber();
            JasperReport jasperReport1=null;
            int AddToPgNumber=0;
            // Runs at least once, so an empty result still yields one filled file; with count
            // 12000, batch 5000 and fromIndex 1 the batches start at 1, 5001 and 10001, and the
            // loop stops once fromIndex reaches 15001.
            do
            {
                JRCustomTableDataSource dataSource = null;
                SelectionTableModel dataModelTemp = (SelectionTableModel) RVHandler.getDataModel(rb,reqParams,rvcDataObject,true,isForScheduler);
                // Reports filled after the first batch use a second design built with the current
                // fromIndex; it is built once, at the first index other than 1, and reused for all
                // later batches.
                if(fromIndex != 1 && jasperReport1==null)
                {
                jasperReport1 = JasperDesignUtil.getJasperReportObject(dataModel, viewName, rb, exportType,viewName,reqParams.getLoginId(),locale,true,fromIndex ,isSingleSheet,showSerialNo,reqParams.getShowLogo());
                }
                dataSource = new JRCustomTableDataSource(dataModelTemp,showSerialNo,fromIndex,exportType);
                // Only an exact "pdf" or "html" keeps page breaks; the other types are filled as
                // one long page.
                if(exportType.equals("pdf") || exportType.equals("html")) {
                    inputParams.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }
                else{
                    inputParams.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
                }
                // Carries the page total of earlier batches so page numbers continue across batch
                // files; 3 pages in batch one makes batch two start counting after 3.
                inputParams.put("AddToPgNumber", AddToPgNumber);
                if(fromIndex==1) 
                {
                objectJRPrint = JasperFillManager.fillReport(jasperReport,inputParams,dataSource);
                }
                else{
                objectJRPrint = JasperFillManager.fillReport(jasperReport1,inputParams,dataSource);
                }
                AddToPgNumber= AddToPgNumber+(objectJRPrint.getPages().size());
                fromIndex = fromIndex + numberOfObjects;
                // The next RVHandler.getDataModel call reads fromIndex from reqParams, so it must
                // be updated before the loop repeats.
                reqParams.setFromIndex(fromIndex);
                tempJRReportListSize = tempJRReportList.size();
                // The file index is the list size before adding, so names run _0, _1, _2 in normal
                // mode; in single-sheet mode the list is cleared each pass and later names use
                // index 1.
                String tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize +".jrprint";      
                 if((exportType.toLowerCase().indexOf("xls") != -1) && isSingleSheet){
                List pageList = objectJRPrint.getPages();
                JasperPrint jasperPrintSingle;
                 // On later passes the list entry at 0 is cast straight to JasperPrint and
                 // receives this batch's pages before the list is cleared and the merged print
                 // saved again.
                 if (tempJRReportListSize == 0){
                     jasperPrintSingle = objectJRPrint ;
                 }
                 else{
                             jasperPrintSingle = (JasperPrint)tempJRReportList.get(0);
                    }
                 
                 if (tempJRReportListSize >= 1) {
                        for(int pageNo = 0; pageNo < pageList.size(); pageNo++){
                            jasperPrintSingle.addPage((JRPrintPage) pageList.get(pageNo));
                        }
                 }
                    tempJRReportList.clear();
                    JRSaver.saveObject(jasperPrintSingle, tempJRReportFileName);
                }
                else
                {
                    JRSaver.saveObject(objectJRPrint, tempJRReportFileName);
                }
                tempJRReportList.add(tempJRReportFileName);
            }while(count >= fromIndex);       
            exportReport(exportType,request,response,tempJRReportList,reqParams.getReportName(),loginId,locale);
            
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
        // Runs on success and failure alike, deleting every temp file still in the list.
        tempJRReportList.deleteJRFiles();
        }
           
    }

    /**
     * Scheduler variant: same batching as the request variant, but it writes to storageDir and
     * returns the exported file name, or null when there are no rows or when an error occurs.
     */
    public static String exportConfig(ArrayList exportViewsList,RVReqParams reqParams,Long schedule_id,ArrayList outputFilter,String exportType,DataObject rvcDataObject,String storageDir,AdventNetResourceBundle rb,boolean isForScheduler,Integer reportId,Map exportResult) throws Exception
    {
        JRArrayList tempJRReportList = new JRArrayList();
        int tempJRReportListSize = 0;
        try{
            Locale locale = reqParams.getLocale();
            Long loginId = reqParams.getLoginId();
            Hashtable viewConfig = (Hashtable)exportViewsList.get(0);
            String viewName = rb.getString((String)viewConfig.get("filterName"));
            reqParams.setFilterId((Integer)viewConfig.get("filterId"));
            reqParams.setRvId((Integer)viewConfig.get("rvId"));
            reqParams.setViewModelId((Integer)viewConfig.get("viewModelId"));
            reqParams.setObjectIdList((JSONArray)viewConfig.get("objectIdList"));
            reqParams.setFilterFlagId((Long)viewConfig.get("filterFlagId"));

            String productHome = System.getProperty("product.home");
            if(productHome==null)
                productHome = System.getProperty("server.home");

            String tmpJRReportFilePrefix = productHome + File.separator+"temp" + File.separator +"jaspertemp"+File.separator+ new Random().nextInt(1000) + "_";
        
            File file = new File(productHome+File.separator+"temp"+ File.separator + "jaspertemp");
            file.mkdirs();
            int fromIndex = reqParams.getFromIndex();
            SelectionTableModel dataModel = (SelectionTableModel) RVHandler.getDataModel(rb,reqParams,rvcDataObject,true,isForScheduler);
            Long count = dataModel.getTotalResultCount();
            exportResult.put("exportCount",count);
            //setting default value for numberOfObject(row count) based on the exportType
            Hashtable exportParams =JRFieldDesignUtil.exportSettings();
            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT") != null? Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT")) : 0;
            int numberOfObjects = (exportPerRowCount == 0 || exportPerRowCount == (-1) ) ? (exportType.toLowerCase().indexOf("xls") != -1 ? 20000 : 5000) : exportPerRowCount;
            boolean isSingleSheet = false;
            if(exportType.toLowerCase().indexOf("xls") != -1 && exportPerRowCount == -1){
                isSingleSheet = true;
            }
            reqParams.setRange(numberOfObjects);
            JasperPrint objectJRPrint = null;
            // Unlike the request variant, an empty first page skips the export entirely and
            // returns null before any file is written.
            if(dataModel.getRowCount() <= 0)
            {
                return null;
            }
            JasperReport jasperReport = JasperDesignUtil.getJasperReportObject(dataModel, viewName, rb, exportType,viewName,reqParams.getLoginId(),locale,true,fromIndex,isSingleSheet,reqParams.getShowSerialNumber(),reqParams.getShowLogo());
            Map inputParams = new HashMap();
            // Batches take the serial-number flag from JRFieldDesignUtil, while the report designs
            // use reqParams.getShowSerialNumber(), so the two can differ.
            boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
            JasperReport jasperReport1=null;
            int AddToPgNumber=0;
            do
            {
                JRCustomTableDataSource dataSource = null;
                SelectionTableModel dataModelTemp = (SelectionTableModel) RVHandler.getDataModel(rb,reqParams,rvcDataObject,true,isForScheduler);
                if(fromIndex != 1 && jasperReport1==null)
                {
                jasperReport1 = JasperDesignUtil.getJasperReportObject(dataModel, viewName, rb, exportType,viewName,reqParams.getLoginId(),locale,true,fromIndex ,isSingleSheet,reqParams.getShowSerialNumber(),reqParams.getShowLogo());
                }
                dataSource = new JRCustomTableDataSource(dataModelTemp,showSerialNo,fromIndex,exportType);
                if(exportType.equals("pdf") || exportType.equals("html")) {
                    inputParams.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }
                else{
                    inputParams.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
                }
                inputParams.put("AddToPgNumber", AddToPgNumber);
                if(fromIndex==1) 
                {
                objectJRPrint = JasperFillManager.fillReport(jasperReport,inputParams,dataSource);
                }
                else{
                objectJRPrint = JasperFillManager.fillReport(jasperReport1,inputParams,dataSource);
                }
                AddToPgNumber= AddToPgNumber+(objectJRPrint.getPages().size());
                fromIndex = fromIndex + numberOfObjects;
                reqParams.setFromIndex(fromIndex);
                tempJRReportListSize = tempJRReportList.size();
                String tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize +".jrprint";      
                 if((exportType.toLowerCase().indexOf("xls") != -1) && isSingleSheet){
                List pageList = objectJRPrint.getPages();
                JasperPrint jasperPrintSingle;
                 if (tempJRReportListSize == 0){
                     jasperPrintSingle = objectJRPrint ;
                 }
                 else{
                             jasperPrintSingle = (JasperPrint)tempJRReportList.get(0);
                    }
                 
                 if (tempJRReportListSize >= 1) {
                        for(int pageNo = 0; pageNo < pageList.size(); pageNo++){
                            jasperPrintSingle.addPage((JRPrintPage) pageList.get(pageNo));
                        }
                 }
                    tempJRReportList.clear();
                    JRSaver.saveObject(jasperPrintSingle, tempJRReportFileName);
                }
                else
                {
                    JRSaver.saveObject(objectJRPrint, tempJRReportFileName);                }
                tempJRReportList.add(tempJRReportFileName);
            }while(count >= fromIndex);       
            String filterObjectName = reqParams.getReportName();
            // When an output filter is given, its first entry's objectName is used as the file
            // name in place of the report name.
            if(outputFilter.size() > 0){
                Hashtable filterDetails = (Hashtable) outputFilter.get(0);
                filterObjectName = (String) filterDetails.get("objectName");
            }
            String fileName = exportReport(exportType,tempJRReportList,filterObjectName,loginId,locale,null,schedule_id,storageDir,false);
            return fileName;
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            tempJRReportList.deleteJRFiles();
        }
        // Reached only after a caught exception, since the try block returns on every other path.
        return null;
    }

    /**
     * Method to export Jasper Report
     */   
    public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response,JasperPrint print,String reportFileName,Long loginId) throws Exception{
        exportReport(reportType,request,response,print,reportFileName,loginId,null,null);
    }

    public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response,JasperPrint print,String reportFileName,Long loginId,Map inputParams) throws Exception{
        exportReport(reportType,request,response,print,reportFileName,loginId,null,inputParams);
    }

    public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response,
                                    JasperPrint print,String reportFileName,Long loginId,AbstractListener listener) throws Exception

     {
        exportReport(reportType,request,response,print,reportFileName,loginId,listener,null);
     }

    /**
     * Chooses the exporter by substring match on the type, so the order matters: "xlsx" must be
     * tested before "xls", which also matches "xlsx".
     */
    public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response,
                                    JasperPrint print,String reportFileName,Long loginId,AbstractListener listener,Map inputParams) throws Exception 
    {
                Locale locale = Locale.US;
            // Format patterns are loaded for every type, though only the xlsx export uses them.
            HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
                // With no request, as in scheduled runs, the locale comes from the login's
                // settings; the Locale.US default is always overwritten.
                if(request != null){
                        locale = I18NUtil.getDefaultLocale(request);
                }else{
                        locale = I18NUtil.getDefaultLocale(loginId);
                }
                // The password comes from the login's settings and is passed to every exporter
                // type.
                String password = PasswordUtil.getExportFilePassword(loginId);
                ReportExporter exporter = new ReportExporter(reportType,password);
                if(reportType.toLowerCase().indexOf("pdf") != -1){
                        if(response != null) {
                                // Clears any headers or buffered output before the PDF is written;
                                // skipped when there is no response.
                                response.reset();
                        }
                        exporter.exportAsPdf(print,reportFileName,response,locale,loginId,inputParams); 
                }else if(reportType.toLowerCase().indexOf("jpg") != -1){
                        exporter.exportAsJpeg(print,reportFileName,response);
                }else if(reportType.toLowerCase().indexOf("html") != -1){
                        reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+ reportFileName);
                        HttpSession session = null;
                        // The HTML exporter gets a null session when no request is present.
                        if(request != null){
                                session = request.getSession();
                        }
                        exporter.exportAsHtml(print,reportFileName,response,session,inputParams); 
                }else if(reportType.toLowerCase().indexOf("xlsx") != -1){
                        exporter.exportAsXlsx(print,reportFileName,response,formatPatternMap,inputParams);
                }else if(reportType.toLowerCase().indexOf("xls") != -1){
                    exporter.exportAsXls(print,reportFileName,response);
                    System.out.println("inside xls report");

                }else if(reportType.toLowerCase().indexOf("csv") != -1){
                    exporter.exportAsCsv(print,reportFileName,response,loginId);
                    
                 }else{
                        // An unknown type only logs; nothing is exported, and the listener still
                        // receives whatever getExportFile returns.
                        reportLogger.log(Level.INFO,"Invalid Report Type");
                }
                
                if (listener != null) {
                    listener.setExportFileName(exporter.getExportFile());
                }
    }

    /**
    * Builds the sub-report designs, fills the summary print and the data prints
    * of every selected input, and exports them in the requested report type.
    * @param reportDetails row holding the report file name, name and id
    * @param reportType the export type (pdf, jpg, html, xls, csv)
    * @param attributelist attributes of the main report
    * @param inputParams report parameters
    * @param request incoming request object
    * @param response outgoing response object
    * @param reportList "true" to export the sub-report data
    * @param listener listener supplying the report rows
    * @param trusteesList inputs whose data is exported
    * @param reqParams request parameters of the report
    */
    public static void exportReportWithSubReport1( Row reportDetails,String reportType,ArrayList attributelist,
      Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams) 
     {


      	int rangeStart= 1;


        int noOfObjects = 30000;
	
	Properties attributeProp=null;
	HttpSession session 		= request.getSession();
	Integer attributeId = reqParams.getSortAttribId();
	JSONArray rVCFilters = null;
		
		rVCFilters = reqParams.getRvcFilters();
		
		ArrayList inputIdList = new ArrayList();

		// collect the input ids chosen in the filters
		try {
    			JSONObject rvcItem = null;
				// A null filter array throws a NullPointerException here, which this catch does
				// not handle.
				for(int i=0;i<rVCFilters.length();i++){
	                              rvcItem = (JSONObject) rVCFilters.get(i);
				      Iterator id = rvcItem.keys();
				      // Only the first key of each filter object is taken as the input id; the
				      // input loop below compares these keys to INPUT_ID as strings.
				      inputIdList.add(id.next());
				}


	        } catch (JSONException e1) {
	            e1.printStackTrace();
		   }

		// A missing sort attribute, or -1, falls back to the report's default sort attribute.
		if(attributeId == null || attributeId.equals(new Integer(-1)))
		{
			attributeId = ReportAttributesUtil.getDefaultSortingProp( (Integer) inputParams.get( "reportId" ),attributelist);
        }
		Hashtable multipleValuesSids=null;
		int k=0;
		int currentJrPrintNo 			= 0;
		int totalNoOfRows 				= 0;

		final String productHome = System.getProperty("product.home") == null ? System.getProperty("server.home") : System.getProperty("product.home");
		final String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRSwapFileVirtualizer virtualizer=null;
		JRArrayList printNameList = new JRArrayList();

      try
      {
        String basepathForFile = request.getSession().getServletContext().getRealPath("/");
        final String jasperDir = basepathForFile +"jasperreports"+File.separator+"jasper"+File.separator;
		// The swap file lives in the jasper directory with 1024-byte blocks and 100 blocks to
		// start; the virtualizer keeps at most 50 pages in memory and moves the rest to that file.
		JRSwapFile swapFile = new JRSwapFile(jasperDir,1024,100);
		virtualizer = new JRSwapFileVirtualizer(50,swapFile, true);

        String reportFileName = (String) reportDetails.get( "REPORT_FILE_NAME" );
        reportFileName = basepathForFile +"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
        String reportName = (String) reportDetails.get( "REPORT_NAME" );

        String reportId   = String.valueOf(reportDetails.get("REPORT_ID"));
		String type		   = request.getParameter("type");
        Locale locale = I18NUtil.getDefaultLocale(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ArrayList tableNames = new ArrayList();
		
		
		
		Criteria crit = null;
		ArrayList list=new ArrayList();
		Hashtable columnWidths = new Hashtable();

		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		SubReportJRDataSource dataSource=null;
		
		JasperDesign jasperDesign = JRXmlLoader.load( reportFileName );
		jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName,rb))); 
		

		JasperPrint summaryJp = new JasperPrint();
		JRFieldDesignUtil.alignBands(reportType,jasperDesign,inputParams);
        JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
        JRDesignBand headerBand         = (JRDesignBand)jasperDesign.getColumnHeader();
        JRDesignBand detailBand         = (JRDesignBand)jasperDesign.getDetail();
		JasperReport jasperReport=null;
		inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
		inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
		inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
		// The virtualizer is passed to every fill through the report parameters, so large prints
		// are paged to the swap file and not held whole in memory.
		inputParams.put("REPORT_VIRTUALIZER", virtualizer);

        // Without a showLogo entry the logo is shown. A showSerialNumber entry overrides the
        // default from JRFieldDesignUtil.
        final boolean showLogo = (!inputParams.containsKey("showLogo")) || (boolean)inputParams.get("showLogo");
	final boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? (Boolean) inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo();

        ArrayList subReportsList = listener.getSubreportDetails();

	/* For formating time in the report */
	final HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);

		boolean flexWidth = true;
		int pageColumnWidth=0;
		// When reportList is not "true", no print file is made and the exporter receives an empty
		// list.
		if(reportList.equals("true"))	
		{
			for(int i = 0; i < subReportsList.size(); i++)
			{
				Properties prop = (Properties)subReportsList.get(i);

				String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
				String name = (String)prop.get("NAME");

				String subreportFileName = (String)prop.get("FILE_NAME");
				String heading = rb.getString((String)prop.get("HEADING"));

				String subReportFile = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+subreportFileName;
				String jasperFile = basepathForFile+"jasperreports"+File.separator+"jasper"+File.separator+name+".jasper";

				JasperDesign subJasperDesign =JRXmlLoader.load(subReportFile);             
				pageColumnWidth=subJasperDesign.getColumnWidth();
				JRDesignBand hBand    = (JRDesignBand)subJasperDesign.getColumnHeader();
				JRDesignBand dBand    = (JRDesignBand)subJasperDesign.getDetail();
				
				subJasperDesign.setName(name);

				ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);
				ArrayList rowList=ReportResultUtil.getSharesRows1(subAttributeList,listener,rb);

				Hashtable exportParams = JRFieldDesignUtil.exportSettings();	
				pageColumnWidth=subJasperDesign.getColumnWidth();
				String fixedExportWidth=(String)exportParams.get("FIXED_EXPORT_WIDTH");
				// flexWidth is never reset to true, so a fixed width seen for one sub-report
				// applies to all the ones after it.
				if(fixedExportWidth !=null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
				flexWidth=false;
				pageColumnWidth=JRFieldDesignUtil.getPageColumnWidth(exportParams,subJasperDesign);
				}
						
				columnWidths = JRDesignUtil.calculateWidth(subAttributeList, rowList,null,reportType, request,columnWidths,pageColumnWidth,false,showSerialNo,rb);

				// maxColumnWidth is taken out of the map, so later code sees only real column
				// widths. Each column gets 2 extra units, plus 2 once more. For example, 400 with
				// 5 columns gives 400 + 6*2 = 412, and the page width becomes 412 + 60, or 462 +
				// 60 when serial numbers are shown.
				Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
				if(widthValue != null)
				{	

					pageColumnWidth=widthValue.intValue()+(columnWidths.size()+1)*2;
					subJasperDesign.setColumnWidth(pageColumnWidth);
					if(showSerialNo)
						pageColumnWidth=pageColumnWidth+50;
					subJasperDesign.setPageWidth(pageColumnWidth+60);
				}
										
				JRDesignUtil.fillBandSubReport(columnWidths, subJasperDesign, hBand,dBand,subAttributeList, reportType,rb,loginId,locale, subReportFile,heading, false,showSerialNo);
				
				// The compiled sub-report design and its attributes are stored in the sub-report
				// properties, which fillBand and getExportData then read from subReportsList.
				prop.put("ATTRIBUTE_LIST",subAttributeList);
				prop.put("SUBREPORT_DESIGN", subJasperDesign);
				// Each sub-report is compiled to name.jasper in the jasper directory, overwriting
				// any earlier file with the same name.
				JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);			
			}	
			// Fixed export width turns flexWidth off, and then the main design keeps its own
			// widths. Otherwise the main design is widened from the last sub-report's page column
			// width.
			if(flexWidth){
			jasperDesign.setColumnWidth(pageColumnWidth+30);
            jasperDesign.setPageWidth(pageColumnWidth+125);
			}

			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType,rb,loginId,locale,subReportsList,showLogo);

			String tempJRReportFileName = null;

			// CSV exports leave out the summary print, so the CSV output holds only the per-input
			// data prints.
			if(reportType.toLowerCase().indexOf("csv") == -1) 
			{
				tempJRReportFileName = basepath+"SummaryReport_"+System.currentTimeMillis()+".jrprint";
				String productBasePath = productHome+File.separator+"bin"+File.separator+".."+File.separator+"webapps"+File.separator+"adsm"+File.separator;
				inputParams.put("title", rb.getString(listener.title));

		                        
				Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);
		                        

				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName,productBasePath,tempJRReportFileName,null,new Integer(535),inputParams,listener,reportType,loginId,reqParams,null,null,columnSearchCriteria,tableNames,rb,locale,false);
		    
				// The summary print is saved to disk before any data print, so it is the first
				// entry in printNameList and the exporters get it first.
				JRSaver.saveObject(jPrint, tempJRReportFileName);
				printNameList.add(tempJRReportFileName);
			}

			for(int i=0;i<trusteesList.size();i++)
			{
				// The row offset is 1-based and is reset for each input, so every input's data is
				// read from its first row again.
				rangeStart = 1;
				Hashtable inputs = (Hashtable)trusteesList.get(i);
				Long value = (Long)inputs.get("INPUT_ID");
				Long genId = (Long)inputs.get("REPORT_GENERATION_ID");
				String key = value.toString();				
				// An empty filter list exports every input; otherwise only inputs whose id, as a
				// string, appears among the filter keys are exported.
				if((inputIdList.size() <= 0) || (inputIdList.contains(key) == true)) {
					String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME")?"INPUT_NAME":"INPUT_PROPERTY_VALUE";
					String inputName = (String)inputs.get(INPUT_NAME_KEY);
					jasperDesign.setName(inputName);
					if(reportList.equals("true"))
						{
							inputParams.put("title", rb.getString(listener.title) + " : " + inputName);
						}
					else
						{
							inputParams.put("title", " ");
						}

		                        
					Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);
		                        
					Criteria resultTableCriteria = listener.getOutputfilterCriteria(value,reqParams,null);


					multipleValuesSids=new Hashtable();
					attributeProp=ListenerUtil.getAttributeProp(attributeId,attributelist);
					ArrayList sharesList =listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()), rangeStart, noOfObjects,multipleValuesSids,resultTableCriteria,columnSearchCriteria,new ArrayList());
					ReportHandler.getMultipleValues(attributelist, multipleValuesSids,listener.tableKey);
					ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
					jasperReport = JasperCompileManager.compileReport( jasperDesign );

					// Rows are exported in pages of noOfObjects, and each page is filled into its
					// own numbered .jrprint file; the loop stops only when getRows returns an
					// empty page. For example, 65000 rows give pages starting at 1, 30001 and
					// 60001, and a fourth call starting at 90001 ends the loop.
					while(!sharesList.isEmpty())
					{	totalNoOfRows += list.size();
						if(sharesList.size()!=0)
						{
							list = listener.getExportData(sharesList, attributelist, subReportsList);

							dataSource=new SubReportJRDataSource(list,showSerialNo,rb);
							
							jasperReport = JasperCompileManager.compileReport( jasperDesign );
							// currentJrPrintNo runs across all inputs, not per input, so the print
							// file names stay unique for the whole export.
							JasperFillManager.fillReportToFile(jasperReport,basepath+"NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint",inputParams, dataSource);
							// Every file name added here is deleted in the finally block once the
							// export ends, whether it succeeds or fails.
							printNameList.add(basepath+"NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint");
							currentJrPrintNo = currentJrPrintNo + 1;
							if(dataSource!=null)
							{
								dataSource=null;
							}

						}
						rangeStart = rangeStart + noOfObjects;
						sharesList = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()), rangeStart, noOfObjects,multipleValuesSids,resultTableCriteria,columnSearchCriteria,new ArrayList());

					}
				}	
			}
	    }

		// From here on reportFileName is the name of the download, not the path of the jrxml file.
		if( inputParams.containsKey( "fileName" ) )
        {
          reportFileName = inputParams.get( "fileName" ).toString();
        }
        else
        {
          reportFileName = "ADMPReport";
        }

		request.setAttribute("reportFileName",reportFileName);

	/* for Reading the exported file password */
	String password = PasswordUtil.getExportFilePassword(loginId);

	final ReportExporter exporter=new ReportExporter(reportType,password);
	
			
  	if(reportType.toLowerCase().indexOf("pdf")!=-1)
	   {
	   	// The response is reset only before PDF export, which drops any buffered output and
	   	// headers.
	   	response.reset();
		exporter.exportAsPdfWithHugeData(printNameList,reportFileName,response,locale, loginId);
	   }
	   else if(reportType.toLowerCase().indexOf("jpg")!=-1)
	   {	
		exporter.exportAsJpeg(printNameList, reportFileName, response);
	   }
	   else if(reportType.toLowerCase().indexOf("html")!=-1)
	    {
		reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
		// Only type "print" calls the HTML export with false as the last argument; any other value
		// passes true.
		if(type != null && type.equals("print"))
		{
			exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),false);
		}
		else
		{
		    exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),true);
		}
	    }
	    else if(reportType.toLowerCase().indexOf("xls")!= -1)
	    {
		exporter.exportAsXlsWithHugeData(printNameList,reportFileName,response,formatPatternMap,reportType);
	    }
	    else if(reportType.toLowerCase().indexOf("csv") != -1)
	    {                   
		exporter.exportAsCsvWithHugeData(printNameList,reportFileName,response,loginId);
	    }	    
	    else
	    {
		reportLogger.log(Level.INFO,"Invalid Report Type");
	    }


     }//try
      catch ( Exception e )
      {
        e.printStackTrace();
		return;
      }
	  finally
	  {
		  // This cleanup also runs after the early return in the catch block, so temporary print
		  // files and swap data are removed on every path.
		  if(printNameList!=null)
		  {
			printNameList.deleteJRFiles();
		  }
		  if(virtualizer!= null)
		  {
			  virtualizer.cleanup();
		  }
	  }
    }

    public static void exportReportWithSubReport(final Row reportDetails, final String reportType,
            final ArrayList attributelist, final Map inputParams, final HttpServletRequest request,
            final HttpServletResponse response,
            final String reportList, final AbstractListener listener, final ArrayList trusteesList,
            final ReportReqParams reqParams) {

        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        // Falls back to server.home when product.home is unset. If both are unset, the path starts
        // with the text "null".
        final String basepath = productHome + File.separator + "temp" + File.separator + "result_data" + File.separator;
        JRSwapFileVirtualizer virtualizer = null;
        final JRArrayList printNameList = new JRArrayList();
        try {
            String basepathForFile = request.getSession().getServletContext().getRealPath("/");
            final String jasperDir = basepathForFile + "jasperreports" + File.separator + "jasper" + File.separator;
            // Swap file lives in the webapp's jasper directory, with 1024-byte blocks and an
            // initial 100 blocks; the virtualizer below keeps at most 50 pages in memory and
            // writes the rest to this file.
            final JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
            // The third argument lets the virtualizer shrink the swap file as pages are freed. It
            // is passed to every fill through REPORT_VIRTUALIZER and must be cleaned up in the
            // finally block, even when a fill throws.
            virtualizer = new JRSwapFileVirtualizer(50, swapFile, true);
            String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
            reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            final String reportName = (String) reportDetails.get("REPORT_NAME");
            final String reportId = String.valueOf(reportDetails.get("REPORT_ID"));
            final String type = request.getParameter("type");
            final Locale locale = I18NUtil.getDefaultLocale(request);
            // This local bundle shadows the static rb field, which this method never reads or
            // sets.
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final HttpSession session = request.getSession();
            final ArrayList tableNames = new ArrayList();
            Criteria crit = null;
            ArrayList list = new ArrayList();
            int exportCount = 0;
            final ArrayList inputList = new ArrayList();
            Hashtable columnWidths = new Hashtable();
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            int currentJrPrintNo = 0;
            SubReportJRDataSource dataSource = null;
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName, rb)));
            new JasperPrint();
            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(
                    reportType, jasperDesign, locale, loginId);
            final JRDesignBand headerBand = (JRDesignBand) jasperDesign
                    .getColumnHeader();
            final JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

            JasperReport jasperReport = null;
            Properties sortAttributeProp = null;
            if (reportList.equals("true")) {
                Integer sortAttributeId = reqParams.getSortAttribId();
                // Id -1 means no sort column was chosen. An id that no longer matches an attribute
                // in attributelist falls back to the report's default sorting attribute.
                if (sortAttributeId != null
                        && !sortAttributeId.equals(new Integer(-1))) {
                    sortAttributeProp = ListenerUtil.getAttributeProp(
                            sortAttributeId, attributelist);
                    if (sortAttributeProp == null) {
                        sortAttributeId = ReportAttributesUtil
                                .getDefaultSortingProp(Integer
                                        .parseInt(reportId), attributelist);
                        sortAttributeProp = ListenerUtil.getAttributeProp(
                                sortAttributeId, attributelist);
                    }
                }
            }

            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            inputParams.put("REPORT_VIRTUALIZER", virtualizer);
            // showLogo defaults to true when the key is absent. showSerialNumber falls back to the
            // global export setting.
            final boolean showLogo = !inputParams.containsKey("showLogo") ? true : (Boolean)inputParams.get("showLogo");
            final boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? ((Boolean)inputParams.get("showSerialNumber")).booleanValue() : JRFieldDesignUtil.getShowSerialNo();
            final ArrayList subReportsList = listener.getSubreportDetails();
            final HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
            boolean flexWidth = true;
            int pageColumnWidth = 0;
            if (reportList.equals("true")) {
                for (int i = 0; i < subReportsList.size(); i++) {
                    final Properties prop = (Properties) subReportsList.get(i);
                    final String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
                    final String name = (String) prop.get("NAME");
                    final String subreportFileName = (String) prop.get("FILE_NAME");
                    final String heading = rb.getString((String) prop.get("HEADING"));
                    final String subReportFile = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + subreportFileName;
                    final String jasperFile = basepathForFile + "jasperreports" + File.separator + "jasper" + File.separator + name + ".jasper";
                    final JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
                    subJasperDesign.getColumnWidth();
                    final JRDesignBand hBand = (JRDesignBand) subJasperDesign.getColumnHeader();
                    final JRDesignBand dBand = (JRDesignBand) subJasperDesign.getDetail();
                    subJasperDesign.setName(name);
                    final ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);
                    final ArrayList rowList = ReportResultUtil.getSharesRows(subAttributeList, listener, rb);
                    exportCount += rowList.size();
                    final Hashtable exportParams = JRFieldDesignUtil.exportSettings();
                    pageColumnWidth = subJasperDesign.getColumnWidth();
                    final String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
                    if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
                        flexWidth = false;
                        pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
                    }
                    // columnWidths is passed in and returned, so widths accumulate across
                    // subreports rather than being recomputed from scratch.
                    columnWidths = JRDesignUtil.calculateWidth(subAttributeList, rowList, null, reportType, request, columnWidths, pageColumnWidth, false, showSerialNo, rb);
                    // The max width is stored in the same table as the per-column widths, so it is
                    // removed before columnWidths.size() counts only real columns and before the
                    // table is reused by the next subreport and the main band.
                    final Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                    if (widthValue != null) {
                        // Width is the widest layout reported plus 2 units of padding per column,
                        // counting one extra slot. For example, a maxColumnWidth of 500 with 4
                        // remaining columns gives 500 + 5*2 = 510.
                        pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
                        subJasperDesign.setColumnWidth(pageColumnWidth);
                        if (showSerialNo) {
                            // Serial number column adds 50 to the page width only; the column
                            // width already set above excludes it.
                            pageColumnWidth = pageColumnWidth + 50;
                        }
                        subJasperDesign.setPageWidth(pageColumnWidth + 60);
                    }
                    JRDesignUtil.fillBandSubReport(columnWidths, subJasperDesign, hBand, dBand, subAttributeList, reportType, rb, loginId, locale, subReportFile, heading, false, showSerialNo);
                    prop.put("ATTRIBUTE_LIST", subAttributeList);
                    prop.put("SUBREPORT_DESIGN", subJasperDesign);
                    // Each subreport is compiled to <name>.jasper under the jasper directory. The
                    // main design filled below presumably loads these files, so all must be
                    // written before any fill.
                    JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);
                }
                // Main design is sized from the last subreport's pageColumnWidth, and only when no
                // subreport forced a fixed export width. One FIXED_EXPORT_WIDTH=TRUE turns flex
                // sizing off for the whole export.
                if (flexWidth) {
                    jasperDesign.setColumnWidth(pageColumnWidth + 30);
                    jasperDesign.setPageWidth(pageColumnWidth + 125);
                }
                JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, rb, loginId, locale, subReportsList, showLogo);
                final JSONArray rvcList = reqParams.getRvcFilters();
                final ArrayList rvcListKeys = new ArrayList();
                // Collects every key from every RVC filter object. An empty result means no
                // filter, and every trustee input is exported.
                for (int rl = 0; rl < rvcList.length(); rl++) {
                    final JSONObject inputs = rvcList.getJSONObject(rl);
                    final Iterator e = inputs.keys();
                    while (e.hasNext()) {
                        final String key = e.next().toString();
                        rvcListKeys.add(key);
                    }
                }

                for (int i = 0; i < trusteesList.size(); i++) {
                    final Hashtable inputs = (Hashtable) trusteesList.get(i);
                    final Long value = (Long) inputs.get("INPUT_ID");
                    final Long genId = (Long) inputs.get("REPORT_GENERATION_ID");
                    final String key = value.toString();
                    // Trustee entries may carry the display name under INPUT_PROPERTY_VALUE
                    // instead of INPUT_NAME.
                    final String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
                    final String inputName = (String) inputs.get(INPUT_NAME_KEY);
                    // Inputs are kept when no filter is given or their INPUT_ID string is among
                    // the filter keys.
                    if (rvcListKeys.size() <= 0 || rvcListKeys.contains(key)) {
                        final Hashtable hash = new Hashtable();
                        hash.put("INPUT_ID", value);
                        hash.put("INPUT_NAME", inputName);
                        inputList.add(hash);
                        // Design name and title are reset for each input. The design is recompiled
                        // per input so each print carries that input's name.
                        jasperDesign.setName(inputName);
                        if (reportList.equals("true")) {
                            inputParams.put("title", rb.getString(listener.title)+" : "+inputName);
                        } else {
                            inputParams.put("title", " ");
                        }
                        ArrayList reportAttributelist = new ArrayList();
                        reportAttributelist = ReportAttributeHandler.getInstance()
                                .getViewColumn((Integer) inputParams.get("reportId"), loginId);
                        crit = ReportResultUtil.getColumnSearchCriteria(reportAttributelist, reqParams, tableNames);
                        final ArrayList sharesList = ReportResultUtil.getShares(value, genId, crit, sortAttributeProp, Boolean.valueOf(reqParams.isSortOrder()), attributelist);
                        // exportCount sums subreport rows and share rows for every matching input,
                        // including inputs whose list is empty.
                        exportCount += sharesList.size();
                        // Inputs with no rows produce no .jrprint file, so file numbers stay
                        // contiguous and the exporter only sees non-empty prints.
                        if (sharesList.size() != 0) {
                            list = listener.getExportData(sharesList, attributelist, subReportsList);
                            dataSource = new SubReportJRDataSource(list, showSerialNo, rb);
                            jasperReport = JasperCompileManager.compileReport(jasperDesign);
                            // Each filled input is written to disk as NTFSJrPrint-<thread id>-<n>.jrprint
                            // rather than kept in memory. Its path is recorded in printNameList so
                            // the exporter can merge the files in order and the finally block can
                            // delete them.
                            JasperFillManager.fillReportToFile(jasperReport, basepath + "NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint", inputParams, dataSource);
                            printNameList.add(basepath + "NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint");
                            currentJrPrintNo++;
                            if (dataSource != null) {
                                dataSource = null;
                            }
                        }
                    }
                }
            }
            listener.setExportRowCount(exportCount);
            // From here reportFileName stops being the jrxml path and becomes the download name,
            // defaulting to ADMPReport.
            if (inputParams.containsKey("fileName")) {
                reportFileName = inputParams.get("fileName").toString();
            } else {
                reportFileName = "ADMPReport";
            }
            request.setAttribute("reportFileName", reportFileName);
            final String password = PasswordUtil.getExportFilePassword(loginId);
            final ReportExporter exporter = new ReportExporter(reportType, password);
            // Format is chosen by substring of reportType, checked in this order. A type
            // containing both pdf and xls is exported as PDF.
            if (reportType.toLowerCase().indexOf("pdf") != -1) {
                // Clears any buffered output and headers before the PDF bytes are streamed.
                response.reset();
                exporter.exportAsPdfWithHugeData(printNameList, reportFileName, response, locale, loginId);
            } else if (reportType.toLowerCase().indexOf("jpg") != -1) {
                exporter.exportAsJpeg(printNameList, reportFileName, response);
            } else if (reportType.toLowerCase().indexOf("html") != -1) {
                reportLogger.log(Level.INFO, "The reportFileName in abs " + "exportreport is : " + reportFileName);
                // Only type=print passes false to the HTML exporter; every other value, including
                // none, passes true.
                if (type != null && type.equals("print")) {
                    exporter.exportAsHtmlWithHugeData(printNameList, reportFileName, response, request.getSession(), false);
                } else {
                    exporter.exportAsHtmlWithHugeData(printNameList, reportFileName, response, request.getSession(), true);
                }
            } else if (reportType.toLowerCase().indexOf("xls") != -1) {
                exporter.exportAsXlsWithHugeData(printNameList, reportFileName, response, formatPatternMap, reportType);
            } else if (reportType.toLowerCase().indexOf("csv") != -1) {
                exporter.exportAsCsvWithHugeData(printNameList, reportFileName, response, loginId);
            } else {
                reportLogger.log(Level.INFO, "Invalid Report Type");
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs whether export succeeds or fails, so intermediate .jrprint files under
            // temp/result_data never outlive the request. The virtualizer is cleaned only if it
            // was created, since JRSwapFile construction can fail first.
            printNameList.deleteJRFiles();
            if(virtualizer != null){
                virtualizer.cleanup();
            }
        }
    }

	/*
	 * reportList specifies whether the title has to be appended with the
	 * list or input name.
	 */
public static void exportReportForHugeData(
			Row reportDetails,
			String reportType,
			ArrayList attributelist,
			Map inputParams,
			HttpServletRequest request,
			HttpServletResponse response,
			String reportList,
			AbstractListener listener,
			ArrayList trusteesList,
			ReportReqParams reqParams)
	{
		
		// Falls back to server.home when product.home is not set, so the temp directory is still
		// resolved.
		String productHome = System.getProperty("product.home");
		if(productHome == null){
			productHome = System.getProperty("server.home");
		}
		String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRArrayList printNameList = new JRArrayList();
		try
		{
			String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
			String basepathForFile = request.getSession().getServletContext().getRealPath("/");
			reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
			String reportName = (String) reportDetails.get("REPORT_NAME");
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Integer sortAttribId = null;
			Integer reportId = (Integer)inputParams.get("reportId");
			
			sortAttribId = reqParams.getSortAttribId();
			
			// A missing sort attribute or one of -1 means the request did not choose one, so the
			// report's default sorting attribute is used instead.
			if(sortAttribId == null || sortAttribId.equals(new Integer(-1)))
			{
				sortAttribId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
			}
			Properties attributeProp = null;
			Hashtable multipleValuesSids = null;
			ArrayList tableNames = new ArrayList();
			Criteria crit = null;
			ArrayList list = new ArrayList();
			ArrayList inputList = new ArrayList();
			ArrayList baseTables = null;
			Hashtable tableLists = new Hashtable();
			Hashtable hashAllRecords = new Hashtable();
			Hashtable columnWidths = new Hashtable();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			int rangeStart = 1;
			int noOfObjects = 30000;
			int i=0 , k=0;
			int currentJrPrintNo = 0;
			int totalNoOfRows = 0;
			ReportJRDataSource dataSource = null;
			ArrayList trusteeSids = new ArrayList();
			JasperDesign jasperDesign = net.sf.jasperreports.engine.xml.JRXmlLoader.load(reportFileName);
			jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName, rb));
			JasperPrint print = new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale,loginId);
			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
			JasperReport jasperReport = null;
			if( reportList.equals("true") && listener.getResultTableName().equalsIgnoreCase("ADSMACLsReportResult") )
			{
				//Patch to map with the other columns
				attributelist = ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId); 	
			}
			inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
			// The logo is shown unless the caller explicitly passes showLogo=false.
			boolean showLogo = !inputParams.containsKey("showLogo") || (Boolean) inputParams.get("showLogo");

			// An explicit showSerialNumber parameter overrides the global export setting.
			boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? ((Boolean)inputParams.get("showSerialNumber")).booleanValue() : JRFieldDesignUtil.getShowSerialNo();
			
			// Date format patterns of the current user, used by the XLS export.
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
						
			if( reportList.equals("true") ) {
				
					if( listener.getResultTableName().equalsIgnoreCase("ADSMACLsReportResult"))
					{
						String tempJRReportFileName = null;
						int AddToPgNumber = 0;
						// CSV output has no summary page. Only the other formats get a summary
						// print, and its page count seeds AddToPgNumber.
						if( reportType.toLowerCase().indexOf("csv") == -1 )
						{
							tempJRReportFileName = basepath + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
							String productBasePath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator ;
							inputParams.put("title", rb.getString(listener.title));
							crit = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);					
							JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName, productBasePath, tempJRReportFileName, null, new Integer(535), inputParams, listener, reportType, loginId,reqParams, null, null, crit, tableNames, rb, locale, false);
							
							// The summary's page count becomes the starting offset, so the first
							// data page is numbered after the summary pages.
							AddToPgNumber = jPrint.getPages().size();
							JRSaver.saveObject(jPrint, tempJRReportFileName);
							printNameList.add(tempJRReportFileName);
						}
						
						
						tableNames = new ArrayList();
						JSONArray rvcList = reqParams.getRvcFilters();
						ArrayList rvcListKeys = new ArrayList();
						// Collects the input ids chosen in the rvc filters. If the list stays
						// empty, every trustee in trusteesList is exported.
						for( int rl=0; rl < rvcList.length(); rl++) {
							JSONObject inputs = rvcList.getJSONObject(rl);
							for(Iterator e = inputs.keys();e.hasNext();) {
								String key = e.next().toString();
								rvcListKeys.add(key);
							}
						}
						boolean bandFilled = false;
						// Each trustee is exported as its own run of chunks and gets its own
						// title. All chunks of all trustees append to the same printNameList, in
						// order.
						for(i=0;i <trusteesList.size();i++) {
							// Paging restarts for every trustee. Without this reset, the next
							// trustee would be read from the offset where the previous one ended.
							rangeStart = 1;
							noOfObjects = 30000;
							Hashtable inputs = (Hashtable)trusteesList.get(i);
						    Long value = (Long) inputs.get("INPUT_ID");
						    String key = value.toString();
						    String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
						    String inputName = (String) inputs.get(INPUT_NAME_KEY);
						    if( rvcListKeys.size() <= 0 || rvcListKeys.contains(key) ) {
						    
						    if( reportList.equals("true") ) {
						    	inputParams.put("title", rb.getString(listener.title) + " : "+ inputName);
						    }
						    else {
						    	inputParams.put("title", " ");
						    }
						    attributelist = ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId);
							attributeProp = ListenerUtil.getAttributeProp(sortAttribId, attributelist);
							crit = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
							crit = listener.getReportFilterCriteria(crit, reqParams,tableNames);
			 				crit = listener.getReportResultFilterCriteria(reqParams, crit);
			 				multipleValuesSids = new Hashtable();
							// Reads one chunk of at most noOfObjects rows, starting at rangeStart
							// (1-based). This call also fills multipleValuesSids for the chunk.
							list = listener.getACERows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, crit);				
							Hashtable exportParams = JRFieldDesignUtil.exportSettings();
							int pageColumnWidth = jasperDesign.getColumnWidth();
							boolean flexWidth = true;
							String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
							if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){						    	
								flexWidth = false;
								pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
							}
							columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths,  pageColumnWidth, flexWidth, showSerialNo, rb);	
							// calculateWidth returns the widest total under "maxColumnWidth". It
							// is removed here so that only real column entries remain when the map
							// is later used to lay out the bands.
							Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
							if(widthValue != null){				    	
				    			// Adds 2 units per column plus one, for the serial number and
				    			// blank columns. For example, maxColumnWidth 800 with 5 remaining
				    			// entries gives 800 + 6*2 = 812, and a page width of 872 after the
				    			// 60 margin.
				    			pageColumnWidth = widthValue.intValue() + (columnWidths.size()+1)*2; //(no of columns plus slno & blank)*2.
				    			jasperDesign.setColumnWidth(pageColumnWidth);
				    			jasperDesign.setPageWidth(pageColumnWidth+60);
				    		}
							// The header and detail bands belong to the shared design. They are
							// filled only once, so later trustees reuse the same columns instead
							// of adding them again.
							if( !bandFilled ) {
								JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
								bandFilled = true;
							}
							// Compiled after the width changes so the compiled report uses the
							// updated column and page widths.
							jasperReport = JasperCompileManager.compileReport(jasperDesign);
							
							// Keeps fetching chunks until an empty one comes back. Rows 1–30000,
							// then 30001–60000, and so on, each go to a separate .jrprint file so
							// that a chunk is never held in memory together with all the others.
							while(list.isEmpty() == (!true)) {
								
								totalNoOfRows += list.size();
								tableLists.put(inputName, list);
								if( multipleValuesSids == null ) {
									multipleValuesSids = new Hashtable();
								}
								dataSource =  new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);

								// currentJrPrintNo is never reset inside this call, so every chunk
								// of every trustee gets a distinct temp file name.
								String tempPrintName = basepath + "NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint";
								// Passes the number of pages already written, so page numbers
								// continue across the separate print files instead of restarting
								// at 1.
								inputParams.put("AddToPgNumber", AddToPgNumber);
								print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);																								
								JRSaver.saveObject(print, tempPrintName);
								AddToPgNumber += print.getPages().size();
								printNameList.add(tempPrintName);

								currentJrPrintNo++;
								if( dataSource != null ) {
									dataSource = null;
								}
								// A new map is needed for each chunk because the next fetch fills
								// it with that chunk's multi-valued entries.
								multipleValuesSids = new Hashtable();
								rangeStart = rangeStart + noOfObjects;
								list = listener.getACERows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, crit);
								// Recalculated with the previous widths passed in, so columns can
								// widen to fit the new chunk.
								columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, flexWidth, showSerialNo, rb);
							}
						  }
						}
					}
					else
					{
						String tempJRReportFileName = null;
						int AddToPgNumber = 0;

						JSONArray rvcList = reqParams.getRvcFilters();
						ArrayList rvcListKeys = new ArrayList();
						for( int rl=0; rl < rvcList.length(); rl++) {
							JSONObject inputs = rvcList.getJSONObject(rl);
							for(Iterator e = inputs.keys();e.hasNext();) {
								String key = e.next().toString();							
								rvcListKeys.add(key);
								
								//create the hashtable and add it the list 
								Hashtable hash = new Hashtable();
								// Each filter key is an input id in text form and is turned into
								// the INPUT_ID/INPUT_NAME pair that the summary expects. A key
								// that is not numeric makes Long.parseLong throw, which ends the
								// whole export.
								hash.put("INPUT_ID", Long.parseLong(key));
								hash.put("INPUT_NAME", inputs.getString(key));
								inputList.add(hash);
							}
						}

						// An empty selection is passed on as null rather than as an empty list.
						if( inputList.isEmpty() )
						{
							inputList = null;
						}
						if( reportType.toLowerCase().indexOf("csv") == -1 )
						{
							tempJRReportFileName = basepath + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
							String productBasePath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator ;
							inputParams.put("title", rb.getString(listener.title));
							Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);					
							JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName, productBasePath, tempJRReportFileName, null, new Integer(535), inputParams, listener, reportType, loginId,reqParams, null, null, columnSearchCriteria, tableNames, rb, locale, false, inputList);
							
							AddToPgNumber = jPrint.getPages().size();
							JRSaver.saveObject(jPrint, tempJRReportFileName);
							printNameList.add(tempJRReportFileName);
						}			
						tableNames = new ArrayList();
						Boolean fillband = true;

						for(i=0;i <trusteesList.size();i++) {
							rangeStart = 1;
							Hashtable inputs = (Hashtable)trusteesList.get(i);
							Long value = (Long) inputs.get("INPUT_ID");
							String key = value.toString();
							String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
							String inputName = (String) inputs.get(INPUT_NAME_KEY);

							if( rvcListKeys.size() <= 0 || rvcListKeys.contains(key)) {
								// The design is renamed for each input, so the report name follows
								// the trustee being exported.
								jasperDesign.setName(inputName);
								if( reportList.equals("true") ) {
									inputParams.put("title", rb.getString(listener.title) + " : "+ inputName);
								}
								else {
									inputParams.put("title", " ");
								}

								multipleValuesSids = new Hashtable();
								attributeProp = ListenerUtil.getAttributeProp(sortAttribId,attributelist);
								Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams, tableNames);
								Criteria resultTableCriteria = listener.getOutputfilterCriteria(value, reqParams,crit);

								list = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, resultTableCriteria, columnSearchCriteria, new ArrayList());							
								// Multi-valued attributes are resolved after the first chunk is
								// fetched and before the widths are measured.
								ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
								ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
								try {

									Hashtable exportParams = JRFieldDesignUtil.exportSettings();
									int pageColumnWidth = jasperDesign.getColumnWidth();

									boolean flexWidth = true;							    	
									String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
									if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){						    	
										flexWidth = false;
										pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
									}
									columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, flexWidth, showSerialNo, rb);

									Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
									if(widthValue != null){				    	
										pageColumnWidth = widthValue.intValue() + (columnWidths.size()+1)*2; //(no of columns plus slno & blank)*2.
										jasperDesign.setColumnWidth(pageColumnWidth);
										jasperDesign.setPageWidth(pageColumnWidth+60);
									}
									// Same rule as in the ACL branch: the bands are filled on the
									// first exported input only.
									if( fillband ) {
										JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb,loginId, showSerialNo, false, locale, false, showLogo);
										fillband = false;
									}
									jasperReport = JasperCompileManager.compileReport(jasperDesign);

									while(list.isEmpty() == (!true)) {
										totalNoOfRows += list.size();
										dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);

										String tempPrintName = basepath + "NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint";
										inputParams.put("AddToPgNumber", AddToPgNumber);
										print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);																								
										JRSaver.saveObject(print, tempPrintName);
										AddToPgNumber += print.getPages().size();
										printNameList.add(tempPrintName);

										currentJrPrintNo++;
										if( dataSource != null ) {
											dataSource = null;
										}
										// The map is set to null after the first chunk, so the
										// later chunks for this input are fetched and filled
										// without multi-value data.
										multipleValuesSids = null;
										rangeStart = rangeStart + noOfObjects;
										list = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, resultTableCriteria, columnSearchCriteria, new ArrayList());							
										columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, flexWidth, showSerialNo	, rb);
									}

								} catch(Exception ex) {
									ex.printStackTrace(); 
									System.out.println("Input Params After Filling " + inputParams);
									// A failure for one input stops the export without writing any
									// response, and the temp files are still removed by the
									// finally block.
									return;
								}
							}
						}

					}  
				}
				else {

					list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, null, new Boolean(reqParams.isSortOrder()).booleanValue(), -1, -1, multipleValuesSids, crit);
					totalNoOfRows += list.size();
					int columnWidth = 535;
					columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, new Hashtable(), columnWidth, false, showSerialNo, rb);
					dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
					JasperFillManager.fillReportToFile(jasperReport, basepath+"NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint", inputParams, dataSource);
					printNameList.add(basepath+"NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint");
					currentJrPrintNo++;
				}
				// Records the total number of rows actually filled across all chunks and inputs.
				listener.setExportRowCount(totalNoOfRows);
				if(inputParams.containsKey("fileName"))
				{
					reportFileName = inputParams.get("fileName").toString();
				}
				else
				{
					// Used as the download name when the caller gives no fileName.
					reportFileName  = "ADMPReport";
				}
				
				request.setAttribute("reportFileName",reportFileName);
				Boolean isDownload = true;
				String type = request.getParameter("type");
				// Only type=print turns off the download behaviour, and only the HTML export uses
				// that flag.
				if( type != null && type.equals("print")) {
					isDownload = false;
				}

				// Password protecting the exported file
				String password = PasswordUtil.getExportFilePassword(loginId);
				ReportExporter exporter = new ReportExporter(reportType,password);
				// The format is chosen by substring of reportType, in the order pdf, jpg, html,
				// xls, csv, so the first match wins.
				if( reportType.toLowerCase().indexOf("pdf") != -1 )
				{
					// Clears anything already buffered in the response before the PDF bytes are
					// written.
					response.reset();
					exporter.exportAsPdfWithHugeData(printNameList,reportFileName, response, locale,loginId);
				}
				else if( reportType.toLowerCase().indexOf("jpg") != -1 )
				{
					exporter.exportAsJpeg(printNameList, reportFileName, response);
				}
				else if( reportType.toLowerCase().indexOf("html") != -1 )
				{
					reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
					ReportExporter.getInstance().exportAsHtmlWithHugeData(printNameList,reportFileName, response, request.getSession(), isDownload);
				}
				else if( reportType.toLowerCase().indexOf("xls") != -1 )
				{
					exporter.exportAsXlsWithHugeData(printNameList, reportFileName, response, formatPatternMap, reportType);
				}
				else if( reportType.toLowerCase().indexOf("csv") != -1 )
				{
					exporter.exportAsCsvWithHugeData(printNameList,reportFileName, response, loginId);
				}
				else
				{
					reportLogger.log(Level.INFO, "Invalid Report Type");
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
		  // Always runs, on success and on failure, so that the chunk and summary .jrprint files
		  // do not build up in the temp directory.
		  printNameList.deleteJRFiles();	
		}
	}

    public static void exportDelayedTask(Hashtable viewConfig, RVReqParams reqParams, String exportType, DataObject rvcDataObject, AdventNetResourceBundle rb, Boolean isExport, HttpServletRequest request, HttpServletResponse response, Long loginId) {
        JRArrayList tempJRReportList = new JRArrayList();
        Locale locale = I18NUtil.getDefaultLocale(request);

        try {
            String viewName = (String) viewConfig.get("filterName");
            String header = rb.getString((String) viewConfig.get("exportPageHeader"));
            header = header + " : " + viewName;
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome=System.getProperty("server.home");
            }
            // The random prefix is in the range 0 to 999, so two exports running at once can get
            // the same prefix and overwrite each other's temp .jrprint files.
            String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + (new Random()).nextInt(1000) + "_";
            File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
            // mkdirs is a no-op when the folder already exists, and its result is not checked. If
            // it fails, the save below throws and is caught by the handler.
            file.mkdirs();

            SelectionTableModel dataModel = (SelectionTableModel) RVHandler.getDataModel(rb, reqParams, rvcDataObject, true,isExport);
            // The return value is discarded, so this call only has an effect if it has side
            // effects on the model.
            dataModel.getTotalResultCount();
            int fromIndex  = reqParams.getFromIndex();
            int tempFileSize = 0;
            JasperDesignUtil.calculateWidth(dataModel, exportType,rb,true);
            JasperReport jasperReport = JasperDesignUtil.getJasperReportObject(dataModel, header, rb, exportType, viewName, reqParams.getLoginId(), locale, true, fromIndex, false);
            JRCustomTableDataSource dataSource = new JRCustomTableDataSource(dataModel, true, fromIndex, exportType);
            Map inputParams = new HashMap();
            
            int AddToPgNumber = 0;
            // Only paged formats (pdf, html) keep page breaks. Every other format is filled as one
            // continuous page.
            if(exportType.equals("pdf") || exportType.equals("html")){
                inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
            } else {
                inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            }
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            // Zero page offset: this report is the only file in the list, so its numbering starts
            // at the beginning.
            inputParams.put("AddToPgNumber", AddToPgNumber);
            JasperPrint objectJRPrint = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
            // The post-increment keeps the suffix at 0 for this single file, for example
            // "42_0.jrprint".
            String tempJRReportFileName = tmpJRReportFilePrefix + tempFileSize++ + ".jrprint";
            JRSaver.saveObject(objectJRPrint, tempJRReportFileName);
            tempJRReportList.add(tempJRReportFileName);
            ReportExportUtil.exportReport(exportType, request, response, tempJRReportList, "ADMPReport", loginId, locale);
        } catch (Exception ex) {
            // All failures, including a failed export, are only printed. The caller gets no
            // exception, and the response may be left partly written.
            ex.printStackTrace();
        } finally {
            // Temp .jrprint files are deleted whether or not the export succeeded.
            tempJRReportList.deleteJRFiles();
        }
    }

    public static void exportReporter(String format, ArrayList printList, String reportFileName, HttpServletResponse response, HttpServletRequest request, Locale locale, String[] sheetNames, Long loginId) {
        try {
            String password = PasswordUtil.getExportFilePassword(loginId);
            ReportExporter exporter = new ReportExporter(format.toLowerCase(), password);
            // Branch order matters because of substring matching: "xlsx" contains "xls", so the
            // xlsx check has to come before the xls check. A format matching none of the branches
            // exports nothing and throws no error.
            if (format.toLowerCase().indexOf("pdf") != -1) {
                exporter.exportAsPdf(printList, reportFileName, response, locale, loginId);
            } else if (format.toLowerCase().indexOf("xlsx") != -1) {
                if(sheetNames != null) {
                    exporter.exportAsXlsxSheets(printList, reportFileName, response, sheetNames);
                } else {
                    exporter.exportAsXlsx(printList, reportFileName, response);
                }
            } else if (format.toLowerCase().indexOf("html") != -1) {
                // In html, the request parameter "type=print" picks the plain html export, and any
                // other value picks the large-data html export.
                String type=request.getParameter("type");
                if(type!=null && type.equalsIgnoreCase("print")){
                  exporter.exportAsHtml(printList, reportFileName, response, request.getSession());
                } else {
                   exporter.exportAsHtmlWithHugeData(printList, reportFileName, response, request.getSession(),true);
                }
            } else if (format.toLowerCase().indexOf("xls") != -1) {
                exporter.exportAsXls(printList, reportFileName, response);
            } else if (format.toLowerCase().indexOf("csv") != -1) {
                // Csv takes the login id from the session attribute, not from the loginId
                // argument.
                exporter.exportAsCsv(printList, reportFileName, response, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * Fills in the delegated domains and the OU restriction for one app. When customParams has no
      * "waadAccountId", or cannot be parsed, the request gets an empty domain list and no OU
      * restriction.
      */
     public static void setIamAppsDelegationDetails(RVReqParams reqParams, ADMPAuthObject authObj, String customParams, int iamAppId) {
        String entID = "";
        ArrayList delegatedO365Domains = new ArrayList();
        boolean applyOURestriction = false;
        try {
            JSONObject custParams = new JSONObject(customParams);
            if (custParams.has("waadAccountId")) {
                entID = custParams.getString("waadAccountId");
            }
        } catch (JSONException ex) {
            // A parse failure is only logged. entID stays empty, so the delegation lookup below is
            // skipped.
            reportLogger.log(Level.INFO, "json exception occurred while setting authorized domains in reqParams");
        }

        if (entID.length() > 0) {
            int[] iamAppIds = {iamAppId};
            delegatedO365Domains = authObj.getDelegatedIamAppDomains(entID, iamAppIds);
            // Only app id 3 takes part in OU restriction. For any other id, applyOURestriction
            // stays false.
            if (iamAppId == 3) {
                ArrayList objectIdList = CVCUtil.getObjectIdList(reqParams.getCvcDataId());
                // When the first object id is 7, the group restriction applies, and any other id
                // uses the user restriction. An empty list falls back to user.
                if (objectIdList.size() > 0 && ((Integer) objectIdList.get(0)).intValue() == 7) {    //for group cvc query
                    applyOURestriction = authObj.getApplyOURestriction(entID, "group");
                } else {
                    applyOURestriction = authObj.getApplyOURestriction(entID, "user");
                }
            }
        }
        reqParams.setApplyOURestriction(applyOURestriction);
        if (applyOURestriction) {
            // The authorized OU list is set only when the restriction applies. Otherwise any
            // earlier value on reqParams is left as it was.
            reqParams.setAuthOUList(O365DelegationUtil.getAuthorizedOUList(authObj, entID));
        }
        reqParams.setDelegatedO365Domains(delegatedO365Domains);
    } 

   /**
    * Delegates with no listener and no extra input parameters.
    */
   public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response, JRArrayList tempJRReportList, String reportFileName, Long loginId,Locale locale) throws Exception{
   	exportReport(reportType,  request, response,  tempJRReportList, reportFileName,  loginId, locale,null,null);
   	
   }

   public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response, JRArrayList tempJRReportList, String reportFileName, Long loginId,Locale locale,Map inputParams) throws Exception{
   	exportReport(reportType,  request, response,  tempJRReportList, reportFileName,  loginId, locale,null,inputParams);
   	
   }

   public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response, JRArrayList tempJRReportList, String reportFileName, Long loginId,Locale locale,AbstractListener listener) throws Exception{
   	exportReport(reportType,  request, response,  tempJRReportList, reportFileName,  loginId,  locale,  listener,null);
   }

    /**
     * Writes the export into the response for the format given. When a listener is passed, it gets
     * the export file name afterwards, even when the type was unrecognized.
     */
    public static void exportReport(String reportType,HttpServletRequest request,HttpServletResponse response, JRArrayList tempJRReportList, String reportFileName, Long loginId,Locale locale,AbstractListener listener,Map inputParams) throws Exception{
    String password = PasswordUtil.getExportFilePassword(loginId);
        ReportExporter exporter = new ReportExporter(reportType, password);
		// Format matching is by substring and the first match wins, so the xlsx branch must stay
		// ahead of the xls branch: "xlsx" also contains "xls" and would otherwise be exported as
		// xls. Matching is case-insensitive here, though the exporter is built with reportType as
		// given.
		if (reportType.toLowerCase().indexOf("pdf") != -1) {
			// Clearing buffered headers and content before the PDF is streamed keeps earlier
			// output out of the binary. The check allows a null response.
			if(response != null)
            response.reset();
            exporter.exportAsPdf(tempJRReportList, reportFileName, response, locale,loginId,inputParams);
        } else if (reportType.toLowerCase().indexOf("jpg") != -1) {
            // Jpeg is the only format handled here that the other exportReport variants do not
            // write.
            exporter.exportAsJpeg(tempJRReportList, reportFileName, response);
        } else if (reportType.toLowerCase().indexOf("html") != -1) {
            HttpSession session = null;
            if (request != null) {
                session = request.getSession();
             }
            reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
            exporter.exportAsHtml(tempJRReportList, reportFileName, response, session,inputParams);
        } else if (reportType.toLowerCase().indexOf("xlsx") != -1) {
            HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
            exporter.exportAsXlsx(tempJRReportList, reportFileName, response,formatPatternMap,inputParams);
        } else if (reportType.toLowerCase().indexOf("xls") != -1) {
            exporter.exportAsXls(tempJRReportList, reportFileName, response);
            System.out.println("inside xls report");
        } else if (reportType.toLowerCase().indexOf("csv") != -1) {
            exporter.exportAsCsv(tempJRReportList, reportFileName, response,loginId);
        } else {
            reportLogger.log(Level.INFO, "Invalid Report Type");
        }
        if(listener != null){
			listener.setExportFileName(exporter.getExportFile());	
		}
    }

    public static String exportReport(String reportType, JRArrayList tempJRReportList, String reportFileName, Long loginId,Locale locale,AbstractListener listener, Long schedule_id, String dir, boolean isInline) throws Exception{
		String password = PasswordUtil.getExportFilePassword(loginId);
        ReportExporter exporter = new ReportExporter(reportType, password);
		// Same substring rules as the servlet variant: xlsx must be checked before xls. An unknown
		// type only logs, and the returned name is whatever the exporter reports, which may be
		// empty or null if nothing was written.
		if (reportType.toLowerCase().indexOf("pdf") != -1) {
            exporter.exportAsPdf(tempJRReportList, reportFileName,schedule_id,dir,loginId, locale);
        } else if (reportType.toLowerCase().indexOf("jpg") != -1) {
            // JPEG is not exported to a file here
        } else if (reportType.toLowerCase().indexOf("html") != -1) {
        	if(isInline){
        		exporter.exportAsInlineHTML(tempJRReportList, reportFileName,schedule_id,dir);
        	} else {
				exporter.exportAsHTML(tempJRReportList, reportFileName,schedule_id,dir);
        	}
        } else if (reportType.toLowerCase().indexOf("xlsx") != -1) {
        	// Scheduled exports use the admin login's date formats, not the caller's loginId, so
        	// every xlsx file a schedule writes uses one set of patterns.
        	HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(DelegationUtil.ADMIN_LOGIN_ID);
            exporter.exportAsXLSX(tempJRReportList, reportFileName,schedule_id,dir,formatPatternMap);
        } else if (reportType.toLowerCase().indexOf("xls") != -1) {
            exporter.exportAsXls(tempJRReportList, reportFileName,schedule_id,dir);
        } else if (reportType.toLowerCase().indexOf("csv") != -1) {
            exporter.exportAsCSV(tempJRReportList, reportFileName, schedule_id, dir, loginId);
        } else {
            reportLogger.log(Level.INFO, "Invalid Report Type");
        }
        if(listener != null){
			listener.setExportFileName(exporter.getExportFile());
		}
        return exporter.getExportFile();
    }

    /**
     * Builds the column names, their widths and the total width for a sub-report table. A column
     * with no width entry gets 120, so three such columns give a pageWidth of 360.
     */
    public static Hashtable getSubReportTableColProps(ArrayList attributeList, Hashtable columnWidths, AdventNetResourceBundle rb){
        Hashtable subReportTableProp = new Hashtable();
        try{
            ArrayList columns = new ArrayList();
            Integer attribId;
            String columnName;
            String name;
            ArrayList colWidths = new ArrayList();
            int pageWidth = 0;
            for(int i=0; i<attributeList.size(); i++){
                Properties attributeProp = (Properties)attributeList.get(i);
                attribId = (Integer) attributeProp.get("ATTRIB_ID");
                columnName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
                name = rb.getString((String)attributeProp.get("ATTRIB_DISP_NAME"));
                columns.add(name);
                float colWidth = 120;
                Integer columnWidth;
                if(columnWidths.get(attribId) != null){
                    columnWidth = (Integer) columnWidths.get(attribId);
                    colWidth = columnWidth.floatValue();
                }
                colWidths.add(colWidth);
                // Each width is truncated to an int before being summed, so pageWidth can fall
                // below the sum of the float widths.
                pageWidth += (int)colWidth;
            }
            subReportTableProp.put("columns",columns);
            subReportTableProp.put("colWidths",colWidths);
            subReportTableProp.put("pageWidth",pageWidth);
        } catch (Exception e){
            e.printStackTrace();
        }
        return subReportTableProp;
    }

    /**
     * Exports grouped NTFS report results as PDF files, merges them, optionally
     * zips or mails them, and records the export row count and file name on the listener.
     */
    public static void exportGroupViewPdfReport (Row reportDetails, String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
    {
    	reportLogger.log(Level.INFO, "Exporting the NTFS group view result by using openpdf...");
    	
    	Boolean isSendMail = false;
		 if(inputParams.containsKey("sendmail"))
		 {
			 isSendMail = (Boolean)inputParams.get("sendmail");
		 }
		 
		 ArrayList printNameList = new ArrayList();
		 
		 String productHome = System.getProperty("product.home");

		 // This falls back to server.home when product.home is not set. Temporary PDFs are written
		 // under temp/result_data of whichever home is used.
		 if(productHome == null)
			 productHome = System.getProperty("server.home");

		 String basepath=productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		 
    	try
    	{	
    		 Locale locale = I18NUtil.getDefaultLocale(request);
             // This local bundle hides the static rb field, so that field is neither set nor read
             // here.
             AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
             HttpSession session = request.getSession();
             Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
             ReportBean bean = (ReportBean) session.getAttribute("ReportBean");

             boolean exportBasedOnInput = Boolean.FALSE;
             boolean exportBasedOnCount = Boolean.FALSE;
             
             // A missing limit defaults to 0, which turns off splitting by count. Any other value
             // makes the export write numbered files and return a zip.
             Long exportRowLimit = (inputParams.containsKey("exportRowLimit") ? (Long)inputParams.get("exportRowLimit") : 0L);
             if (!exportRowLimit.equals(0L)) 
             {
                 exportBasedOnCount  = Boolean.TRUE;
             }

             String reportName = (String) reportDetails.get("REPORT_NAME");
             String reportIdStr = String.valueOf(reportDetails.get("REPORT_ID"));
             Integer reportId = Integer.parseInt(reportIdStr);

             int rowCount = 0;
             ArrayList attachementKeys = new ArrayList();
             Criteria crit = null;
             Hashtable columnWidths = new Hashtable();

             int currentJrPrintNo =0;
             
             inputParams.put("rb", rb);
             inputParams.put("locale", locale);
             inputParams.put("loginId", loginId);
             inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
             inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
             inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
             boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || (boolean)inputParams.get("addLogoAndTitle");
             boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? (Boolean)inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo();
             boolean showHyphen = !inputParams.containsKey("showHyphen") || (Boolean)inputParams.get("showHyphen");
             
             Hashtable subReportTableProps = new Hashtable();
             ArrayList subReportsList = listener.getSubreportDetails();
             ArrayList subReportsListTemp = new ArrayList();
     		 // The result is discarded. The call stays only for whatever side effect it has for
     		 // this login.
     		 DateTimeUtil.getFormatPatternsMap(loginId);
         	int pageColumnWidth =0;
             Hashtable commonMultipleValuesSids = new Hashtable();
             boolean flexWidth = true;        	 
     	    JRFieldDesignUtil.exportSettings();
     	    inputParams.put("isFixedExportWidth",true);
             
             for(int i=0; i<subReportsList.size(); i++)
             {
                 Hashtable subReportTableProp = new Hashtable();
                 Properties prop = (Properties)subReportsList.get(i);
                 String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
                 String name = (String)prop.get("NAME");
                 String heading = rb.getString((String)prop.get("HEADING"));
                 
                 ArrayList subAttributeList = (ArrayList)listener.getSubReportAttributes(subReportId);
                 Integer attributeId = null;
                 Properties attributeProp = null;
                 
                 listener.updateAttributeList(bean, subAttributeList);
                 
                 attributeProp = (Properties)ListenerUtil.getAttributeProp(attributeId, subAttributeList);
                 Hashtable multipleValuesSids = new Hashtable();
                 
                 ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                 listener.authObject = authObject;
                 
                 ArrayList rowList = listener.getACERows(subAttributeList, attributeProp, true, -1, -1,multipleValuesSids, crit, subReportId);
                 reportLogger.log(Level.INFO, "ResultList count for " + name + " : " +  rowList);
                 // Only sub-reports that return rows are kept in subReportsListTemp and counted.
                 // The first element of rowList is taken as that sub-report's row count.
                 if(!rowList.isEmpty())
                 {
                     rowCount = rowCount + ((Integer)rowList.get(0)).intValue();  
                     
                     subReportsListTemp.add(prop);
                     commonMultipleValuesSids.putAll(multipleValuesSids);
                     
                     prop.put("ATTRIBUTE_LIST", subAttributeList);
                 }
                 
                 // columnWidths is passed back in on each pass, so widths build up across
                 // sub-reports and are not worked out per sub-report.
                 columnWidths =  JRDesignUtil.calculateWidth(subAttributeList, reportType, request, columnWidths, -1, flexWidth, showSerialNo, false,rb);
                 
                 subReportTableProp = (Hashtable)getSubReportTableColProps(subAttributeList, columnWidths, rb);
                 subReportTableProp.put("heading", heading);
                 
                 // pageColumnWidth ends up as the largest pageWidth over all sub-reports, so the
                 // shared page fits the widest table.
                 int pageWidth = (Integer)subReportTableProp.get("pageWidth");
                 if(pageColumnWidth < pageWidth)
                	 pageColumnWidth = pageWidth;
                 
                 subReportTableProps.put(name,subReportTableProp);                                                  
             }
             
             // A fixed 80 units are added to the widest sub-report table. For example, a widest
             // table of 500 gives a page width of 580, and every sub-report shares that width.
             pageColumnWidth = pageColumnWidth + 10 + 15 + 15 + 40;
             inputParams.put("pageWidth", pageColumnWidth);

             
             GroupResultRowsJRDataSource dataSource = null;
             
             
             
             ArrayList list =new ArrayList();;
             int AddToPgNumber =0;
             
             boolean showReportSummary = JRFieldDesignUtil.getShowSummary();
             // exportBasedOnInput is never set to true here, so this test reduces to reportId 803
             // with the summary setting on. When a summary is made, it goes first in
             // printNameList, so it lands at the front of the merged output.
             if((!exportBasedOnInput || inputList.size()<=1) && reportId==803 && showReportSummary){
             	
             	inputParams.put("title", rb.getString(listener.title));
             	inputParams.put("AddToPgNumber", AddToPgNumber);
             	inputParams.put("addLogoAndTitle", true);

             	int pageCount = -1;
             	String summaryPdfFile = basepath+"SummaryReport_" + (System.currentTimeMillis()) + ".pdf";
             	pageCount = ReportExportInputUtil.getSummaryPDFReport(summaryPdfFile, pageColumnWidth, inputParams, listener, false, inputList, subReportsListTemp);

             	if(pageCount > 0)
             		printNameList.add(summaryPdfFile);
             	// If the summary fails, pageCount stays -1 and AddToPgNumber drops by one. The
             	// page numbers of the later group PDFs shift with it.
             	AddToPgNumber += pageCount;
             }
             
             ArrayList<String> toBeZippedList = new ArrayList<String>();
             
             String fileName="ADMPReport";
             if(inputParams.containsKey("fileName"))
            	 fileName = (String)inputParams.get("fileName");
                     
         	 String password = PasswordUtil.getExportFilePassword(loginId);
         	 // The random value is below 1000, so two exports running at the same moment can pick
         	 // the same prefix and overwrite each other's temporary PDFs.
         	 String tempPrintNamePrefix = basepath+"NTFSJrPrint_" + new Random().nextInt(1000) + "_";
         	 Integer resultCount = 0;
         	 Integer fileCount = 0;             
                     for (int i = 0; i < inputList.size(); i++) 
                     {
                         Hashtable inputValues = (Hashtable) inputList.get(i);
                         String inputName = (String) inputValues.get("INPUT_NAME");
                         Long inputId = (Long) inputValues.get("INPUT_ID");
                         
                         list = listener.getGroupRowsExportData(inputValues,null,false,subReportsListTemp);
                         
                         reportLogger.log(Level.FINE, "Grouping thee data based on uniqueColValue - "+list.size());
                         
                         if (!list.isEmpty()) 
                         {
                             // Only the part after the last backslash is kept, so a name like
                             // DOMAIN\\share becomes share in the title.
                             inputName = inputName.substring((inputName.lastIndexOf("\\") + 1), inputName.length());
                             
                             // The special name ADMPReport gives a title with no input suffix.
                             String title = (inputName.equals("ADMPReport")) ? rb.getString(listener.title) : (rb.getString(listener.title) + " : " + inputName);
                             inputParams.put("title", title);
                             
                             for (int j = 0; j < list.size(); j++) 
                             {
                             	// currentJrPrintNo is never reset, so file names stay distinct
                             	// across all inputs and groups, for example NTFSJrPrint_42_0.pdf
                             	// and NTFSJrPrint_42_1.pdf.
                             	String tempPrintName = tempPrintNamePrefix + currentJrPrintNo + ".pdf";

                                 ArrayList subList = (ArrayList) list.get(j);
                                 
                                 reportLogger.log(Level.FINE, "Total no of unqiueColValue result in this print - "+subList.size());

                             	inputParams.put("AddToPgNumber", AddToPgNumber);
                                 inputParams.put("addLogoAndTitle", showLogo);
                                 
                                 dataSource = new GroupResultRowsJRDataSource(subList, showSerialNo, showHyphen, commonMultipleValuesSids, rb, loginId);

                                 int pageCount = -1;
                                 NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter(tempPrintName);
                                 pageCount = exporter.exportreport(dataSource,inputParams,subReportTableProps);
                                 
                                 resultCount = resultCount + dataSource.getTotalResultCount();
                            	 
                                 reportLogger.log(Level.FINE, "fillReportToFile completes...");
                            	                                 
                                 AddToPgNumber += pageCount;
                            	 printNameList.add(tempPrintName);
                            	 currentJrPrintNo++;
                            	 // The logo and title go only on the first group PDF, so the
                            	 // merged document carries them once. A summary PDF forces its own
                            	 // logo and title through addLogoAndTitle.
                            	 showLogo = false;
                            	 
                            	 // dataSource was assigned just above, so this check always
                            	 // passes. The connection is closed after every group PDF.
                            	 if(dataSource != null) 
                            	 {
                            		 dataSource.closeConnection();
                            		 dataSource = null;
                            	 }
                            	 
                            	 // Once the accumulated result count reaches exportRowLimit, the
                            	 // PDFs printed so far are merged into one numbered file, such as
                            	 // fileName_1.pdf, and the running count resets. The check runs
                            	 // only after a whole group has been printed, so one file can go
                            	 // past the limit by up to one group's worth of rows.
                            	 if(exportBasedOnCount && resultCount >= exportRowLimit)
                            	 {
                            		 fileCount++;
                            		 reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " +resultCount);
                            		 String destFileName = basepath+fileName+"_"+fileCount.toString()+".pdf";                                     	 
                                     exporter = new NTFSReportsPdfExporter(destFileName);
                                     exporter.mergeFiles(printNameList,password);
                                     FileManager.deleteFiles(printNameList);
                                     toBeZippedList.add(destFileName);
                                     printNameList = new ArrayList();
                                     resultCount = 0;
                            	 }
                             }
                         }                       
                         // This never runs while exportBasedOnInput stays false. When it does,
                         // each input would get its own merged file named by its INPUT_ID.
                         if(!exportBasedOnCount && exportBasedOnInput && inputList.size()>1)
                         {
                                     String destFileName = basepath+fileName+"_"+inputId.toString()+".pdf";
                                     NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter(destFileName);
                                     exporter.mergeFiles(printNameList,password);
                                     FileManager.deleteFiles(printNameList);
                                     
                                     toBeZippedList.add(destFileName);
                                     printNameList = new ArrayList();
                         }                       

                     }
                     
                     // This flushes whatever is left below the limit after the last input as one
                     // more numbered file. Without it, the tail of the results would never be
                     // merged or zipped.
                     if(exportBasedOnCount && resultCount>0)
                     {
                    	 fileCount++;
                    	 reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " +resultCount);
                		 String destFileName = basepath+fileName+"_"+fileCount.toString()+".pdf";
                         NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter(destFileName);
                         exporter.mergeFiles(printNameList,password);
                         FileManager.deleteFiles(printNameList);
                         
                         toBeZippedList.add(destFileName);
                         printNameList = new ArrayList();
                         resultCount = 0;
                     }
                     
                     if(isSendMail)
            		{
    					inputParams.put("exportCount", rowCount);
    					inputParams.put("Writer", response.getWriter());
            		}
                     
                     // In split mode the method returns once the zip is built. It does not reach
                     // setExportRowCount or setExportFileName, so the listener keeps its earlier
                     // values.
                     if(exportBasedOnCount || (exportBasedOnInput && inputList.size()>1)){
                    	 
                    	 
                    	 if(isSendMail)
                    	 {         			
                 			
                 			// For mail, the zip is written into
                 			// server.home/temp/SendReportAsMail/tempFolder and is not streamed.
                 			// That path uses server.home even when product.home is set.
                 			String tempFolder = (String)inputParams.get("tempFolder");
                 			String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail" + File.separator + tempFolder;
                 			inputParams.put("exportFileName", fileName+".zip");
                 			inputParams.put("fileExtension", "zip");
                 			ZipUtility.makeZip(storageDir, password, toBeZippedList, null, fileName+".zip");
                    	 }
                    	 
                    	 else
                    	 {
                    		 ZipUtility.makeZip(basepath, password, toBeZippedList, response, fileName+".zip");
                    	 }
                    	 
                    	 reportLogger.log(Level.INFO, "NTFS group view result export completes...");
                    	 return;
                     }
                     
                     String reportFileName = null;
                     if(inputParams.containsKey("fileName"))      
                     {	 
                    	 reportFileName = inputParams.get("fileName").toString();                    	
                     }
             		else
             			reportFileName = "ADMPReport";
                    	 
                     
                     NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter();
                     
                     if (!isSendMail)
                     {	
                    	 response.setContentType("application/pdf");
                    	 // Spaces come out as %20 rather than +, so the browser shows the intended
                    	 // file name. The name is URL-encoded before .pdf is added.
                    	 response.setHeader("content-disposition", "attachment; filename="+URLEncoder.encode(reportFileName, "UTF-8").replace("+", "%20")+".pdf");
                    	 exporter.mergeFiles(printNameList, password, response.getOutputStream());
                     }
                     
                     if(isSendMail)
                     {
                    	 String pswd = PasswordUtil.getExportFilePassword((Long)inputParams.get("loginId"));
             			OutputStream out = (OutputStream)inputParams.get("outputStream");
             			
             			// With a non-empty password, the mailed PDF is written to a file under the
             			// mail temp folder named by exportFileName, which replaces the caller's
             			// outputStream. Otherwise it goes to the supplied outputStream.
             			if(pswd!=null && !pswd.equals(""))
             			{
             				String path  = System.getProperty("server.home")+File.separator+"temp"+File.separator+"SendReportAsMail"+File.separator+ inputParams.get("tempFolder");
             				
             				File Dir = new File(path);
             				if(!Dir.exists()){
             					Dir.mkdirs();
             				}
             				File file = new File(path + File.separator + inputParams.get("exportFileName"));
             				out = new FileOutputStream(file);
             			}
             			
             			exporter.mergeFiles(printNameList, pswd, out);
             			inputParams.put("Writer", response.getWriter());
             			inputParams.put("exportCount", rowCount); 
                     }
                     
                     // This deletes the temporary PDFs that were merged into the response or mail
                     // output.
                     FileManager.deleteFiles(printNameList);
                     
                     listener.setExportRowCount(rowCount);
                     listener.setExportFileName(reportFileName);

             reportLogger.log(Level.INFO, "Group view result export completes...");             
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	/**
	* This method is used to export the NTFS group view result to PDF files
	* @param Row <code>reportDetails</code>
	* @param String <code>saveas</code>
	* @param Map <code>inputParams</code>
	* @param ArrayList <code>inputList</code>
	* @param Long <code>schedule_id</code>
	* @param String <code>dir</code>
	* @param AbstractListener <code>listener</code>
	* @param Long <code>customerId</code>
	* @param ReportFilterConfig <code>rfConfig</code>
	* @param ArrayList <code>fileList</code>
	*/
    public static void exportGroupViewPdfReport(Row reportDetails,String saveas,Map inputParams,ArrayList inputList, Long schedule_id, String dir, AbstractListener listener,Long customerId,ReportFilterConfig rfConfig,ArrayList fileList) {
        reportLogger.log(Level.INFO,"Exporting the NTFS group view result by using openpdf...");
        ArrayList printNameList = new ArrayList();
        String productHome = System.getProperty("product.home");
        if(productHome == null) {
            productHome = System.getProperty("server.home");
        }
        String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
        try {
            String reportName = (String) reportDetails.get("REPORT_NAME");
            String reportIdStr = String.valueOf((Object) reportDetails.get("REPORT_ID"));
            Integer.valueOf(Integer.parseInt(reportIdStr));
            Locale locale = I18NUtil.getDefaultLocale(customerId);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(customerId);
            // exportBasedOnInput is never set to true here, so the per-input split below and its
            // skip condition never take effect.
            boolean exportBasedOnInput = Boolean.FALSE;
            boolean exportBasedOnCount = Boolean.FALSE;
            Long exportRowLimit = rfConfig.getReportExportRowLimit();//ForCount
            // A row limit of 0 means no splitting by count. Any other value turns on numbered
            // output files. The limit is unboxed without a null check, so the config must supply a
            // value.
            if(!exportRowLimit.equals(0L)) {
                exportBasedOnCount = Boolean.TRUE;
            }
            Criteria crit = null;
            Hashtable columnWidths=new Hashtable();//For Page Width based on Flexwidth
            listener.getExportAttributesList();
            int currentJrPrintNo = 0;
            int rowCount = 0;
            inputParams.put("rb",rb);
            inputParams.put("locale",locale);
            inputParams.put("loginId",customerId);
            inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
            // A caller-supplied showSerialNumber takes precedence over the config. It must hold a
            // Boolean, because it is unboxed below.
            if(!inputParams.containsKey("showSerialNumber")) {
                inputParams.put("showSerialNumber",rfConfig.getReportShowSerialNumber());
            }
            inputParams.put("isFixedExportWidth",true);
            boolean showLogo = rfConfig.getReportShowLogo();
            boolean showSerialNo = (Boolean)inputParams.get("showSerialNumber");
            boolean showHyphen = rfConfig.getReportShowHyphen();
            Hashtable subReportTableProps = new Hashtable();
            ArrayList subReportsList =  listener.getSubreportDetails();
            ArrayList subReportsListTemp = new ArrayList();
            DateTimeUtil.getFormatPatternsMap(customerId);
            boolean flexWidth = true;
            int pageColumnWidth = 0;
            Hashtable commonMultipleValuesSids = new Hashtable();
            for(int i=0;i<subReportsList.size();i++){
                Hashtable subReportTableProp = new Hashtable();
                Properties prop = (Properties)subReportsList.get(i);
                String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
                String name = (String)prop.get("NAME");
                String subreportFileName = (String)prop.get("FILE_NAME");
                String heading = rb.getString((String)prop.get("HEADING"));
                ArrayList subAttributeList = null;
                if(name.equals("NTFS")) {
                    subAttributeList = rfConfig.getSelectedColumnsPropList();
                }
                else {
                    subAttributeList = listener.getSubReportAttributes(subReportId,true);
                }
                Integer attributeId = null;
                Properties attributeProp = null;
                listener.updateAttributeList(null, subAttributeList);
                attributeProp = ListenerUtil.getAttributeProp(attributeId,subAttributeList);//Attribute Prop for the selected Attributes
                Hashtable multipleValuesSids = new Hashtable();//for group export;
                ArrayList rowList = listener.getACERows(subAttributeList, attributeProp, true, -1, -1,multipleValuesSids,crit,subReportId);
                reportLogger.log(Level.INFO,"ResultList count for "+name+" : "+rowList);
                // Only subreports that returned rows are kept in subReportsListTemp and used for
                // the group export. The first element of rowList is taken as that subreport's row
                // count.
                if(!rowList.isEmpty()) {
                    rowCount+=((Integer)rowList.get(0)).intValue();
                    subReportsListTemp.add(prop);
                    commonMultipleValuesSids.putAll(multipleValuesSids);
                    prop.put("ATTRIBUTE_LIST", subAttributeList);
                }
                Hashtable flexWidthTable = JRFieldDesignUtil.exportSettings();
                String fixedExportWidth = (String)flexWidthTable.get("FIXED_EXPORT_WIDTH") ;
                if((fixedExportWidth != null) && (fixedExportWidth.equalsIgnoreCase("TRUE"))) {
                    flexWidth = false;
                }
                // columnWidths is passed back in and reassigned on each pass, so widths carry
                // across subreports. The flexWidth flag, once false, stays false for the rest of
                // the loop.
                columnWidths = JRDesignUtil.calculateWidth(subAttributeList,saveas,null,columnWidths,-1, flexWidth, showSerialNo, false, rb);
                subReportTableProp = getSubReportTableColProps(subAttributeList, columnWidths , rb);
                subReportTableProp.put("heading", heading);
                // The page width is the widest subreport table. The 80 added after the loop is
                // extra width beyond the widest table, so a 700-wide table gives a page width of
                // 780.
                int pageWidth =  (Integer)subReportTableProp.get("pageWidth");
                if(pageColumnWidth < pageWidth) {
                    pageColumnWidth =  pageWidth;
                }
                subReportTableProps.put(name, subReportTableProp);
            }
            pageColumnWidth = pageColumnWidth + 80;
            inputParams.put("pageWidth",pageColumnWidth);
            int AddToPgNumber = 0;
            String reportFileName = rfConfig.getReportFileName();
            if(reportFileName == null || reportFileName.equals("")) {
                reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
            }
            else {
                reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams,reportFileName,JRFieldDesignUtil.getReportName(reportName,rb,true));
            }
            if(reportFileName != null) {
                String fileNameCopy =  reportFileName;
                Vector v = new Vector();
                String segment = new String();
                // Every '/' is dropped from the file name so it cannot create a subdirectory. For
                // example, "a/b/c" becomes "abc".
                for(int i = 0; i < fileNameCopy.length(); i++){
                    char c = '/';
                    if(fileNameCopy.charAt(i) == c){
                        v.add(segment);
                        segment = new String();
                    }
                    else{
                        segment = segment + fileNameCopy.charAt(i);
                    }
                }
                v.add(segment);
                String name;
                String newreportFileName = "";
                for(int j = 0; j < v.size(); j++){
                    name = (String) v.elementAt(j);
                    newreportFileName = newreportFileName + name;
                }
                reportFileName = newreportFileName;
                if(SchedulerUtil.getDontCreateExtraFolder(schedule_id)){
                    String reportFileNameTemp = reportFileName ;
                    String scheduleName = SchedulerUtil.getSchedulerName(schedule_id);
                    scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);  
                    // When the schedule writes straight into the folder, the schedule name and a
                    // timestamp are appended so runs do not collide. If overwrite is on, the
                    // timestamp is left off so each run replaces the previous file.
                    reportFileName = reportFileName + "_"+scheduleName+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis()));
                    if(SchedulerUtil.getFilesOverWrite(schedule_id)){
                        reportFileName = reportFileNameTemp+"_"+scheduleName ;
                    }
                }
                // A name still equal to the raw %REPORTNAME% placeholder falls back to the
                // localized report name.
                if(reportFileName.equalsIgnoreCase("%REPORTNAME%")){
                    reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
                }
                // CSVDE exports use the .csv extension. Any other format uses its own name in
                // lower case. The path is recorded only when no split mode is active, because
                // split modes add their own numbered names.
                String fileNameWithPath = dir + File.separator + reportFileName + "." + (saveas.equalsIgnoreCase("CSVDE") ? "csv" : saveas.toLowerCase());
                if(!exportBasedOnCount && !exportBasedOnInput) {
                fileList.add(fileNameWithPath);
                }
            }
            String password = PasswordUtil.getExportFilePassword(customerId);
            ArrayList list = new ArrayList();
            GroupResultRowsJRDataSource dataSource = null;
            NTFSReportsPdfExporter exporter = null;
            // A random number in the range 0-999 keeps the temporary file names of concurrent
            // exports apart. The print number then keeps files within this export unique.
            String tempPrintNamePrefix = basepath+"NTFSJrPrint_"+new Random().nextInt(1000)+"_";
            String tempPrintName = null;
            Integer resultCount = 0;
            Integer fileCount = 0;
            for(int i=0;i<inputList.size();i++) {
                Hashtable inputValues = (Hashtable)inputList.get(i);
                String inputName = (String)inputValues.get("INPUT_NAME");
                Long inputId = (Long)inputValues.get("INPUT_ID");
                inputName.substring(inputName.lastIndexOf("\\")+1,inputName.length());
                inputParams.put("title",rb.getString(listener.title)+" : "+inputName);
                list = listener.getGroupRowsExportData(inputValues, rfConfig.getSelectedColumnsPropList(), true,subReportsListTemp);
                reportLogger.log(Level.FINE,"Grouping thee data based on uniqueColValue - "+list.size());
                boolean addLogo = true;
                for(int j=0;j<list.size();j++) {
                    tempPrintName = tempPrintNamePrefix+currentJrPrintNo+".pdf";
                    ArrayList subList = (ArrayList) list.get(j);
                    reportLogger.log(Level.FINE,"Total no of unqiueColValue result in this print - "+subList.size());
                    dataSource = new GroupResultRowsJRDataSource(subList,showSerialNo,showHyphen,commonMultipleValuesSids,rb,customerId);
                    // AddToPgNumber is the total page count of the earlier temporary files. It is
                    // passed in so page numbering continues across the merged result.
                    inputParams.put("AddToPgNumber",AddToPgNumber); // No I18N
                    inputParams.put("addLogoAndTitle",showLogo); // No I18N
                    inputParams.put("showHyphen",showHyphen); // No I18N
                    exporter  = new NTFSReportsPdfExporter(tempPrintName);
                    int pageCount = exporter.exportreport(dataSource,inputParams,subReportTableProps);
                    resultCount = resultCount+dataSource.getTotalResultCount();
                    reportLogger.log(Level.FINE,"fillReportToFile completes...");
                    AddToPgNumber += pageCount;
                    printNameList.add(tempPrintName);
                    currentJrPrintNo++;
                    addLogo = false;
                    // The data source is closed after each group so database connections are not
                    // held across the whole export.
                    if(dataSource != null) {
                        dataSource.closeConnection();
                        dataSource = null;
                    }
                    // Row-limit split. Once the accumulated result count reaches the limit, the
                    // temporary PDFs written so far are merged into a numbered file and the count
                    // starts again. The count is checked only after a whole group is written, so a
                    // file can exceed the limit. For example, with a limit of 1000 and groups of
                    // 600 rows, the first file holds 1200 rows.
                    if(exportBasedOnCount && resultCount >= exportRowLimit) {
                        fileCount = fileCount + 1;
                        reportLogger.log(Level.FINE,"export temp file :: "+fileCount+" - "+resultCount);
                        String destFileName = dir+File.separator+reportFileName+"_"+fileCount.toString()+".pdf";
                        exporter  = new NTFSReportsPdfExporter(destFileName);
                        exporter.mergeFiles(printNameList,password);
                        // Temporary files are deleted once merged, and a fresh list starts the
                        // next batch.
                        FileManager.deleteFiles(printNameList);
                        fileList.add(destFileName);
                        printNameList = new ArrayList();
                        resultCount = 0;
                    }
                }
                if(!exportBasedOnCount && exportBasedOnInput && inputList.size() > 1) {
                    String destFileName = dir+File.separator+reportFileName+"_"+inputId.toString()+".pdf";
                    exporter  = new NTFSReportsPdfExporter(destFileName);
                    exporter.mergeFiles(printNameList,password);
                    FileManager.deleteFiles(printNameList);
                    fileList.add(destFileName);
                    printNameList = new ArrayList();
                }
            }
            // Leftover rows from the last partial batch go into one more numbered file. When the
            // row count reached the limit exactly on the last group, resultCount is already 0 and
            // no empty file is written.
            if(exportBasedOnCount && resultCount > 0) {
                fileCount = fileCount + 1;
                reportLogger.log(Level.FINE,"export temp file :: "+fileCount+" - "+resultCount);
                String destFileName = dir+File.separator+reportFileName+"_"+fileCount.toString()+".pdf";
                exporter  = new NTFSReportsPdfExporter(destFileName);
                exporter.mergeFiles(printNameList,password);
                FileManager.deleteFiles(printNameList);
                fileList.add(destFileName);
                printNameList = new ArrayList();
                resultCount = 0;
            }
            // The split modes have already produced their files, so the single merged file below
            // is skipped. In these modes the export row count and file name are not set on the
            // listener either.
            if(exportBasedOnCount || (exportBasedOnInput && inputList.size() > 1)) {
                reportLogger.log(Level.INFO,"NTFS group view result export completes...");
                return;
            }
            // Default mode: every temporary PDF is merged into one file. The password from
            // PasswordUtil is passed to the merge for every output file.
            String destFileName = dir+File.separator+reportFileName+".pdf";
            exporter  = new NTFSReportsPdfExporter(destFileName);
            exporter.mergeFiles(printNameList,password);
            FileManager.deleteFiles(printNameList);
            listener.setExportRowCount(rowCount);
            listener.setExportFileName(reportFileName);
            reportLogger.log(Level.INFO,"NTFS group view result export completes...");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Report generated using jasperreport
	 */
	public static void exportGroupViewReport(Row reportDetails,String reportType,Map inputParams, ArrayList inputList,HttpServletRequest request,HttpServletResponse response, AbstractListener listener)
	{
		reportLogger.log(Level.INFO,"Exporting the group view result by using jasperPrint...");
		String productHome = System.getProperty("product.home");
		if(productHome==null) {
			productHome = System.getProperty("server.home");
		}
		String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRSwapFileVirtualizer virtualizer = null;
		JRArrayList printNameList = new JRArrayList();
		try
		{
			String basepathForFile=request.getSession().getServletContext().getRealPath("/");
			String jasperDir=basepathForFile+"jasperreports"+File.separator+"jasper"+File.separator;
			// Swapped pages are written under the compiled-report folder. The virtualizer is
			// passed to every fill through REPORT_VIRTUALIZER, and the finally block cleans it up.
			JRSwapFile swapFile = new JRSwapFile(jasperDir,1024,100);
			virtualizer= new JRSwapFileVirtualizer(50, swapFile, true);
			String reportFileName=(String)reportDetails.get("REPORT_FILE_NAME");
			reportFileName = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			String reportName = (String)reportDetails.get("REPORT_NAME");
			String reportIdStr = String.valueOf(reportDetails.get("REPORT_ID"));
			Integer reportId = Integer.parseInt(reportIdStr);
			String type = request.getParameter("type");
			int rowCount=0;
			Locale locale=I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			ReportBean bean=(ReportBean)session.getAttribute("ReportBean");
			ArrayList list = new ArrayList();
			Criteria crit=null;
			Hashtable columnLength=new Hashtable();
			Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean exportBasedOnInput = Boolean.FALSE;
			boolean exportBasedOnCount = Boolean.FALSE;
			// A limit of 0, or a missing key, means no splitting by count. Any other value
			// switches on count-based file splitting.
			Long exportRowLimit = inputParams.containsKey("exportRowLimit")?((Long)inputParams.get("exportRowLimit")).longValue():0L;
			if (!exportRowLimit.equals(0L)) {
				exportBasedOnCount = Boolean.TRUE;
			}
			
			ArrayList attributeList = listener.getExportAttributesList();
			int currentJrPrintNo = 0;
			GroupResultRowsJRDataSource dataSource = null;
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName,rb)));
			JasperPrint print = new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);					
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			JasperReport jasperReport = null;
			inputParams.put("rb", rb);
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("REPORT_VIRTUALIZER", virtualizer);
			// Logo and hyphen display default to true when the key is absent. The serial number
			// setting falls back to the global default.
			boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || ((Boolean)(inputParams.get("addLogoAndTitle")));
			boolean showSerialNo = inputParams.containsKey("showSerialNumber")?((Boolean) inputParams.get("showSerialNumber")).booleanValue():JRFieldDesignUtil.getShowSerialNo();
			boolean showHyphen = !inputParams.containsKey("showHyphen") ||((Boolean)(inputParams.get("showHyphen")));
			ArrayList subReportsList = listener.getSubreportDetails();
			ArrayList subReportsListTemp = new ArrayList();
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
			boolean flexWidth = true;
			int pageColumnWidth = 0;
			Hashtable commonMultipleValuesSids = new Hashtable();
			for(int i=0;i<subReportsList.size();i++)
			{
				Properties prop = (Properties)subReportsList.get(i);
				String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
				String name = (String)prop.get("NAME");
				// The generation id is added to the subreport name, which is also the compiled
				// .jasper file name, so separate runs do not write to the same file.
				name=name+listener.getGenerationId();
				prop.put("NAME", name);
				String subreportFileName = (String)prop.get("FILE_NAME");
				String heading = rb.getString((String)prop.get("HEADING"));
				String subReportFile = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+subreportFileName;
				String jasperFile = basepathForFile+"jasperreports"+File.separator+"jasper"+File.separator+name+".jasper";
				ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);
				Integer attributeId =null;
				Properties attributeProp=null;
				listener.updateAttributeList(bean, subAttributeList);
				attributeProp = ListenerUtil.getAttributeProp(attributeId,subAttributeList);
				Hashtable multipleValuesSids = new Hashtable();
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
				listener.authObject = authObject;
				// Passing -1 for both range arguments requests rows with no paging limit. The same
				// crit, which is null, is used for every subreport.
				ArrayList rowList = listener.getACERows(subAttributeList,attributeProp,true,-1,-1,multipleValuesSids,crit,subReportId);
				reportLogger.log(Level.INFO,"ResultList count for "+name+" : "+rowList);
				if(!rowList.isEmpty())
				{
					// The first element of the returned list is read as the row count for this
					// subreport. Subreports that return an empty list are left out of
					// subReportsListTemp and are not compiled.
					rowCount += ((Integer)rowList.get(0)).intValue();
					subReportsListTemp.add(prop);
					JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
					int columnWidth = subJasperDesign.getColumnWidth();
					JRDesignBand hBand = (JRDesignBand)subJasperDesign.getColumnHeader();
					JRDesignBand dBand = (JRDesignBand)subJasperDesign.getDetail();
					subJasperDesign.setName(name);
					// The multi-value ids from all subreports are merged here, because one data
					// source per group is built from them later.
					commonMultipleValuesSids.putAll(multipleValuesSids);
					Hashtable exportParams = JRFieldDesignUtil.exportSettings();					
					int pageColumnWidthForSub = subJasperDesign.getColumnWidth();
					String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
					// Turning on the fixed-width setting for any subreport turns off flexWidth for
					// the whole run, so the main design keeps its own width.
					if(fixedExportWidth!=null && fixedExportWidth.equalsIgnoreCase("TRUE"))
					{
						flexWidth = false;
						pageColumnWidthForSub = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);			
					}
					columnLength = JRDesignUtil.calculateWidth(subAttributeList,reportType,request,columnLength,pageColumnWidthForSub,flexWidth,showSerialNo,false,rb);
					Integer widthValue = (Integer)columnLength.remove("maxColumnWidth");						
					if(widthValue!=null)
					{
						// Adds 2 units of padding per column, plus one more, to the reported
						// maximum width. For example, a width of 500 over 4 columns gives 500 +
						// 5*2 = 510, and the page is made 60 wider than that.
						pageColumnWidthForSub = widthValue.intValue()+(columnLength.size()+1)*2;
						subJasperDesign.setColumnWidth(widthValue);
						subJasperDesign.setPageWidth(pageColumnWidthForSub+60);
						// pageColumnWidth keeps the widest subreport, so the main page below is
						// sized to fit every subreport.
						if(pageColumnWidth<pageColumnWidthForSub) pageColumnWidth = pageColumnWidthForSub;
					}
					else {
						// With no maximum width reported, the column width is the sum of the
						// computed column sizes, plus 50 for the serial number column. It is only
						// ever narrowed, never widened past the design's own column width.
						int newMaxSize = 0;
						Enumeration<Integer> keys = columnLength.keys();
						while(keys.hasMoreElements()) {
							Integer key = keys.nextElement();
							int colSize = (Integer)columnLength.get(key);
							newMaxSize += colSize;
						}
						if(showSerialNo) newMaxSize += 50;
						if(newMaxSize<columnWidth) subJasperDesign.setColumnWidth(newMaxSize);						
					}
					JRDesignUtil.fillBandGroupViewSubReport(columnLength,subJasperDesign,hBand,dBand,subAttributeList,reportType,rb,loginId,locale,subReportFile,heading,flexWidth,false,showSerialNo);
					prop.put("ATTRIBUTE_LIST", subAttributeList);
					prop.put("SUBREPORT_DESIGN", subJasperDesign);
					JasperCompileManager.compileReportToFile(subJasperDesign,jasperFile);
				}
			}
			
			// The main page is widened only in flexible-width mode. It gets 30 over the widest
			// subreport for columns and 125 for the page.
			if(flexWidth)
			{
				jasperDesign.setColumnWidth(pageColumnWidth+30);
				jasperDesign.setPageWidth(pageColumnWidth+125);
			}
			JRDesignUtil.fillGroupViewBand(columnLength,jasperDesign,headerBand,detailBand,attributeList,reportType,rb,loginId,locale,subReportsListTemp,showLogo);						
			int AddToPgNumber=0;
			boolean showReportSummary = JRFieldDesignUtil.getShowSummary();
			// The summary sheet is inserted only for report id 803, and only when the output is
			// not CSV. Its page count goes into AddToPgNumber so the pages that follow continue
			// the numbering.
			if((!exportBasedOnInput || inputList.size()<=1) && showReportSummary && (reportId.intValue() == 803) && (reportType.toLowerCase().indexOf("csv") == -1)) {
				//Insert the summary sheet.
				String tempJRReportFileName = basepath+"SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				String productBasePath=productHome+File.separator+"bin"+File.separator+".."+File.separator+"webapps"+File.separator+"adsm"+File.separator;
				inputParams.put("title", rb.getString(listener.title));
				print = ReportExportInputUtil.insertSummaryReport(reportFileName, productBasePath,tempJRReportFileName, Integer.valueOf(535), inputParams, listener, reportType, loginId, rb, locale, false,inputList, subReportsListTemp);
				AddToPgNumber += print.getPages().size();
				JRSaver.saveObject(print, tempJRReportFileName);
				printNameList.add(tempJRReportFileName);
			}
			ArrayList toBeZippedList = new ArrayList();
			// reportFileName is reused from here on as the output base name. It no longer holds
			// the jrxml path.
			reportFileName = "ADMPReport";
			if(inputParams.containsKey("fileName")){
				reportFileName = (String)inputParams.get("fileName");
			}
			Integer resultCount = 0;
			Integer fileCount = 0;
			for(int i=0;i<inputList.size();i++)
			{
				Hashtable inputValues = (Hashtable) inputList.get(i);
				String inputName = (String)inputValues.get("INPUT_NAME");
				//returns one list per unique column value
				Long inputId = (Long)inputValues.get("INPUT_ID");
				list = listener.getGroupRowsExportData(inputValues,null,false,subReportsListTemp);
				reportLogger.log(Level.FINE,"Grouping thee data based on uniqueColValue - "+list.size());
				if(!list.isEmpty())
				{ 
					// The sheet name is the part of the input name after the last backslash, or
					// the whole name when there is none.
					String sheetName = inputName.substring(inputName.lastIndexOf("\\")+1, inputName.length());
					jasperDesign.setName(CommonUtil.replaceFolderSplChars(StrUtil.unicodeEscape(EscapeUtil.escSplCharsAsHTML(sheetName))));					
					// The plain title is used for the default input name "ADMPReport". Any other
					// input name is appended after a colon.
					String title = inputName.equals("ADMPReport")?rb.getString(listener.title):rb.getString(listener.title)+" : "+inputName;
					inputParams.put("title",title);
					jasperReport = JasperCompileManager.compileReport(jasperDesign);
					for(int j=0;j<list.size();j++)
					{
						// The print counter and the thread id both go into the temp name, so
						// concurrent exports and successive prints do not overwrite one another.
						String tempPrintName = basepath+"NTFSJrPrint-"+ currentJrPrintNo+Thread.currentThread().getId()+".jrprint";
						ArrayList subList = (ArrayList) list.get(j);
						reportLogger.log(Level.FINE,"Total no of unqiueColValue result in this print - "+subList.size());
						dataSource = new GroupResultRowsJRDataSource(subList, showSerialNo, showHyphen,commonMultipleValuesSids, rb, loginId);
						// AddToPgNumber is the page offset carried across the separate prints. It
						// must be set before each fill so the page numbers continue across files
						// that are later merged.
						inputParams.put("AddToPgNumber", AddToPgNumber);
						print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
						reportLogger.log(Level.FINE,"fillReportToFile completes...");
						JRSaver.saveObject(print, tempPrintName);
						AddToPgNumber += print.getPages().size();
						resultCount = resultCount+dataSource.getTotalResultCount();
						reportLogger.log(Level.FINE,"tempPrint saved...");
						printNameList.add(tempPrintName);
						currentJrPrintNo++;
						// The data source's connection is closed once its print is saved. The
						// variable is set to null so nothing later reuses the closed source.
						if(dataSource != null){
							dataSource.closeConnection();
							dataSource = null;
						}	
						// When a row limit is set, the collected prints are flushed to a numbered
						// file once the running result count reaches the limit. The check runs
						// only after a whole group's print is filled, so a file can go past the
						// limit by up to one group's rows. For example, a limit of 1000 with
						// groups of 600 rows gives files of 1200 rows.
						if (exportBasedOnCount && resultCount>=exportRowLimit) {
							fileCount++;
							reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " + resultCount);
							String fileName=reportFileName+"_"+fileCount.toString();
							if (reportType.toLowerCase().indexOf("html") != -1) {
								ReportExporter.getInstance().exportAsHTML(printNameList, fileName, 0L, basepath);
								fileName +=".html";
							} else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
								ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, 0L, basepath,formatPatternMap);
								fileName +=".xlsx";
							} else if(reportType.toLowerCase().indexOf("csv") != -1) {
								ReportExporter.getInstance().exportAsCSV(printNameList, fileName, 0L, basepath, loginId);
								fileName +=".csv";
							}
							toBeZippedList.add(basepath+fileName);
							printNameList.deleteJRFiles();
							printNameList = new JRArrayList();
							resultCount = 0;						
						}
					}
				}
				if (!exportBasedOnCount && exportBasedOnInput && inputList.size() > 1) {
					String fileName = reportFileName+"_"+inputId.toString();
					if (reportType.toLowerCase().indexOf("html") != -1) {
						ReportExporter.getInstance().exportAsHTML(printNameList, fileName, 0L, basepath);
						fileName +=".html";
					} else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
						ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, 0L, basepath,formatPatternMap);
						fileName +=".xlsx";
					} else if(reportType.toLowerCase().indexOf("csv") != -1) {
						ReportExporter.getInstance().exportAsCSV(printNameList, fileName, 0L, basepath, loginId);
						fileName +=".csv";
					}
					toBeZippedList.add(basepath+fileName);
					printNameList.deleteJRFiles();
					printNameList = new JRArrayList();					
				}
			}
			// For this export mode there is no HTTP response. Files are written under the given
			// storage directory, so every export after this point uses that directory.
			if(inputParams.containsKey("isRAExport")){
        response = null;
        basepath = inputParams.get("storageDir")+File.separator;
      }
			// Flushes whatever is left after the last limit-triggered file. The check is
			// resultCount >= 1, so no empty trailing file is written when the last group landed
			// exactly on the limit.
			if (exportBasedOnCount && resultCount>=1) {
				fileCount++;
				reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " + resultCount);
				String fileName=reportFileName+"_"+fileCount.toString();
				if (reportType.toLowerCase().indexOf("html") != -1) {
					ReportExporter.getInstance().exportAsHTML(printNameList, fileName, 0L, basepath);
					fileName +=".html";
				} else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
					ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, 0L, basepath,formatPatternMap);
					fileName +=".xlsx";
				} else if(reportType.toLowerCase().indexOf("csv") != -1) {
					ReportExporter.getInstance().exportAsCSV(printNameList, fileName, 0L, basepath, loginId);
					fileName +=".csv";
				}
				toBeZippedList.add(basepath+fileName);
				printNameList.deleteJRFiles();
				printNameList = new JRArrayList();
				resultCount = 0;						
			}
			inputParams.put("exportCount",rowCount);
			Boolean isSendMail = false;
			if(inputParams.containsKey("sendmail")){
				isSendMail = (Boolean)inputParams.get("sendmail");
			}
			// Split exports end here and return. The numbered files go into one password-protected
			// zip, either in the mail staging folder or on the response, and the single-file
			// exporters below are skipped.
			if (exportBasedOnCount || (exportBasedOnInput && inputList.size() > 1)) {
					String password = PasswordUtil.getExportFilePassword(loginId);
					if(isSendMail){
						String tempFolder = (String)inputParams.get("tempFolder")	;
						String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail" + File.separator +tempFolder; 
						inputParams.put("exportFileName","ADMPReport.zip");
						inputParams.put("fileExtension","zip");
						ZipUtility.makeZip(storageDir, password, toBeZippedList, null, "ADMPReport.zip");
					}else {
						ZipUtility.makeZip(basepath, password, toBeZippedList, response, reportFileName + ".zip");
					}
					reportLogger.log(Level.INFO,"NTFS group view result export completes...");
					return;
			}
			
			
			if(inputParams.containsKey("fileName")){
				reportFileName = inputParams.get("fileName").toString();
			}
			else{
				reportFileName = "ADMPReport";
			}
			request.setAttribute("reportFileName", reportFileName);
			String password = PasswordUtil.getExportFilePassword(loginId);
			ReportExporter exporter = new ReportExporter(reportType,password);
			if(reportType.toLowerCase().indexOf("pdf") != -1){	
				// The response is reset before the PDF is streamed, so no earlier output comes
				// before the binary content.
				response.reset();			
				exporter.exportAsPdfWithHugeData(printNameList,reportFileName,response,locale,loginId);
			}
			else if(reportType.toLowerCase().indexOf("jpg") != -1){				
				exporter.exportAsJpeg(printNameList,reportFileName,response);
			}
			else if(reportType.toLowerCase().indexOf("html") != -1){
				reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
				if(type!=null && type.equals("print"))
				{
					exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),false,inputParams);
				}
				else
				{
					exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),false,inputParams);
				}
			}
			else if(reportType.toLowerCase().indexOf("xls") != -1){
				// XLS export is skipped when there are no prints, so no empty workbook is sent.
				if(!printNameList.isEmpty()) {
					exporter.exportAsXlsWithHugeData(printNameList,reportFileName,response,formatPatternMap,reportType,inputParams);
				}
			}
			else if(reportType.toLowerCase().indexOf("csv") != -1){
				exporter.exportAsCsvWithHugeData(printNameList,reportFileName,response,loginId,inputParams);
			}
			else {
				reportLogger.log(Level.INFO,"Invalid Report Type");
			}
			listener.setExportRowCount(rowCount);
			listener.setExportFileName(reportFileName);
			reportLogger.log(Level.INFO,"Group view result export completes...");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			// Temp .jrprint files and swap data are removed on every path, including the early zip
			// return and exceptions.
			printNameList.deleteJRFiles();
			if(virtualizer!=null){
				virtualizer.cleanup();
			}
		}
	}

	/**
	 * Files produced are appended to fileList. Any exception is only printed, so callers get no
	 * error signal and may find fileList partly filled.
	 */
	public static void exportGroupViewReport(final Row reportDetails, final String reportType, final Map inputParams, final ArrayList inputList, final Long schedule_id, final String dir, final AbstractListener listener, final Long loginId, final ReportFilterConfig rfConfig, final ArrayList fileList) {
		reportLogger.log(Level.INFO, "Exporting the NTFS group view result by using jasperPrint...");
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
		}
		final String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRSwapFileVirtualizer virtualizer = null;
		JRArrayList printNameList = new JRArrayList();
		try {
			final String basepathForFile = productHome+File.separator+"bin"+File.separator+".."+File.separator+"webapps"+File.separator+"adsm"+File.separator;
			final String jasperDir = basepathForFile + "jasperreports"+ File.separator+"jasper"+File.separator;
			// Swap file of 100 blocks of 1024 bytes lives beside the compiled .jasper files; the
			// virtualizer keeps at most 50 pages in memory and pages the rest out.
			final JRSwapFile swapFile = new JRSwapFile(jasperDir,1024,100);   
			virtualizer = new JRSwapFileVirtualizer(50,swapFile,true); 
			String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
			reportFileName = basepathForFile + "jasperreports"+ File.separator+"jrxml"+File.separator + reportFileName;
			final String reportName = (String) reportDetails.get("REPORT_NAME");
			final String reportIdStr = String.valueOf(reportDetails.get("REPORT_ID"));
			final Integer reportID = Integer.valueOf(Integer.parseInt(reportIdStr));
			final Locale locale=I18NUtil.getDefaultLocale(loginId);
			final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			int rowCount = 0;
			// Always false here, so the per-input file split further down never runs.
			final boolean exportBasedOnInput = Boolean.FALSE;
			boolean exportBasedOnCount = Boolean.FALSE;
			final Long exportRowLimit = rfConfig.getReportExportRowLimit();
			// A limit of 0 means no row limit: the whole report goes to one file. Any other value
			// splits output into numbered files.
			if(!exportRowLimit.equals(0L)) {
				exportBasedOnCount = Boolean.TRUE;
			}
			ArrayList list = new ArrayList();
			Criteria crit = null;
			list = new ArrayList();
			Hashtable columnWidths = new Hashtable();
			final ArrayList attributeList = listener.getExportAttributesList();
			int currentJrPrintNo = 0;
			GroupResultRowsJRDataSource dataSource = null;
			final JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName, rb)));
			JasperPrint print = new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType,jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign, locale , loginId);
			final JRDesignBand headerBand = (JRDesignBand) (jasperDesign.getColumnHeader());
			final JRDesignBand detailBand = (JRDesignBand) (jasperDesign.getDetail());
			JasperReport jasperReport = null;
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			// Handing the virtualizer to every fill lets large groups spill pages to the swap file
			// instead of holding them in memory.
			inputParams.put("REPORT_VIRTUALIZER",virtualizer);
			final boolean showLogo = rfConfig.getReportShowLogo();
			final boolean showSerialNo = rfConfig.getReportShowSerialNumber();
			final boolean showHyphen = rfConfig.getReportShowHyphen();
			boolean isInline = checkIsInline(schedule_id);
			if(isInline) {
				addEncodedLogoToInputParams(jasperDesign,inputParams);
			}
			ArrayList subReportsList = listener.getSubreportDetails();
			ArrayList subReportsListTemp = new ArrayList();
			final HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
			boolean flexWidth = true;
			int pageColumnWidth = 0;
			Hashtable commonMultipleValuesSids = new Hashtable();
			for (int i = 0; i < subReportsList.size(); i++) {
				final Properties prop = (Properties) subReportsList.get(i);
				final String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
				final String name = (String) prop.get("NAME");
				final String subreportFileName = (String) prop.get("FILE_NAME");
				final String heading = rb.getString((String) prop.get("HEADING"));
				final String subReportFile = basepathForFile + "jasperreports"+ File.separator+"jrxml"+File.separator + subreportFileName;
				String jasperFile = basepathForFile + "jasperreports"+ File.separator+"jasper"+File.separator + name+".jasper";
				final JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
				final int columnWidth = subJasperDesign.getColumnWidth();
				final JRDesignBand hBand = (JRDesignBand) subJasperDesign.getColumnHeader();
				final JRDesignBand dBand = (JRDesignBand) subJasperDesign.getDetail();
				subJasperDesign.setName(name);
				ArrayList subAttributeList = null;
				if (name.equals("NTFS")) {
					subAttributeList = rfConfig.getSelectedColumnsPropList();
				} else {
					subAttributeList = listener.getSubReportAttributes(subReportId, Boolean.valueOf(true));
				}
				Integer attributeId = null;
				Properties attributeProp = null;
				// Runs with a null attribute before the lookup so the list is updated first;
				// attributeId is always null at this point.
				listener.updateAttributeList(null, subAttributeList);
				attributeProp = ListenerUtil.getAttributeProp(attributeId, subAttributeList);
				final Hashtable multipleValuesSids = new Hashtable();
				// The -1, -1 arguments are passed as they stand. Element 0 of the result is read
				// as this subreport's row count.
				final ArrayList rowList = listener.getACERows(subAttributeList, attributeProp, true, -1, -1, multipleValuesSids, crit, subReportId);
				reportLogger.log(Level.INFO, "ResultList count for "+name+" : "+rowList);
				// Subreports without results are left out of subReportsListTemp, so neither their
				// layout nor their data reaches the main report.
				if(!rowList.isEmpty()) {
					rowCount = rowCount + ((Integer)rowList.get(0));
					subReportsListTemp.add(prop);
					commonMultipleValuesSids.putAll(multipleValuesSids);
					final Hashtable exportParams = JRFieldDesignUtil.exportSettings();
					int pageColumnWidthForSub = subJasperDesign.getColumnWidth();
					final String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
					if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
						flexWidth = false;
						pageColumnWidthForSub = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
					}
					columnWidths = JRDesignUtil.calculateWidth(subAttributeList, reportType, null, columnWidths, pageColumnWidthForSub, flexWidth, showSerialNo, false, rb);
					// maxColumnWidth is removed so the remaining entries are only per-column
					// widths; its size is then used to count columns.
					final Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
					if (widthValue != null) {
						// Adds 2 per column plus one. For example, a max of 500 across 4 columns
						// gives 500 + 5*2 = 510, and the page is 570 wide.
						pageColumnWidthForSub = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
						subJasperDesign.setColumnWidth(widthValue);
						subJasperDesign.setPageWidth(pageColumnWidthForSub+60);
						// The main report is sized to the widest subreport.
						if(pageColumnWidth < pageColumnWidthForSub) {
							pageColumnWidth = pageColumnWidthForSub;
						}
					} else {
						// Without a computed max, the column sum (plus 50 for a serial number
						// column) only shrinks the design; it is never widened.
						int newMaxSize = 0;
						for (final Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements();) {
							final Integer key = keys.nextElement();
							final int columnSize = (int) columnWidths.get(key);
							newMaxSize = newMaxSize + columnSize;
						}
						if (showSerialNo) {
							newMaxSize = newMaxSize + 50;
						}
						if(newMaxSize < columnWidth) {
							subJasperDesign.setColumnWidth(newMaxSize);
						}
					}
					JRDesignUtil.fillBandGroupViewSubReport(columnWidths, subJasperDesign, hBand, dBand, subAttributeList, reportType, rb, loginId, locale, subReportFile, heading, flexWidth, isInline, showSerialNo);
					prop.put("ATTRIBUTE_LIST", subAttributeList);
					prop.put("SUBREPORT_DESIGN", subJasperDesign);
					JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);
				}
			}
			// With no subreport holding data, nothing is exported and the export row count and
			// file name are never set on the listener.
			if(subReportsListTemp.size() == 0) {
				return;
			}
			// Fixed export width turns flexWidth off, so the main design then keeps its own
			// widths.
			if(flexWidth) {
				jasperDesign.setColumnWidth(pageColumnWidth +30);
				jasperDesign.setPageWidth(pageColumnWidth + 125);
			}
			JRDesignUtil.fillGroupViewBand(columnWidths ,jasperDesign, headerBand, detailBand, attributeList, reportType, rb, loginId, locale, subReportsListTemp, showLogo);
			Integer resultCount;
			Integer fileCount;
			int AddToPgNumber = 0;
			reportFileName = rfConfig.getReportFileName();
			if(reportFileName != null && !reportFileName.equals("")){
				reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, reportFileName, JRFieldDesignUtil.getReportName(reportName,rb,true));
			}
			else{
				reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
			}
			if(reportFileName != null) {
				final String fileNameCopy = reportFileName;
				final Vector segments = new Vector();
				// Splits on '/' and joins the parts again, which strips every slash so the name
				// cannot point into a subfolder of dir. For example, "a/b/c" becomes "abc".
				String segment = new String();
				for (int i = 0; i < fileNameCopy.length(); i++) {
					final char separator='/';
					if(fileNameCopy.charAt(i) == separator) {
						segments.add(segment);
						segment = new String();
					} else {
						segment = segment + fileNameCopy.charAt(i);
					}
				} 
				segments.add(segment);
				String newreportFileName="";
				for(int j=0;j<segments.size();j++) {
					final String name = (String)segments.elementAt(j);
					newreportFileName += name;
				}
				reportFileName = newreportFileName;
				if(SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
					String reportFileNameTemp = reportFileName;
					String scheduleName = SchedulerUtil.getSchedulerName(schedule_id);
					scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);
					// Timestamp uses dots instead of colons so it stays valid in file names.
					reportFileName = reportFileName+"_"+scheduleName+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis());
					// When overwriting is on, the timestamp is dropped so each run reuses the same
					// name.
					if(SchedulerUtil.getFilesOverWrite(schedule_id)) {
						reportFileName = reportFileNameTemp+"_"+scheduleName;
					}
				}
				if(reportFileName.equalsIgnoreCase("%REPORTNAME%")){
					reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
				}
				final String fileNameWithPath = dir + File.separator + reportFileName+"."+(reportType.equalsIgnoreCase("CSVDE")?"csv":reportType.toLowerCase());
				// Split exports add their numbered files as they are written, so the single-file
				// name is only listed here.
				if(!exportBasedOnCount && !exportBasedOnInput) {
					fileList.add(fileNameWithPath);
				}
			}
			resultCount = 0;
			fileCount = 0;
			for (int i = 0; i < inputList.size(); i++) {
				final Hashtable inputValues = (Hashtable) inputList.get(i);
				final String inputName = (String) inputValues.get("INPUT_NAME");
				final Long inputId = (Long) inputValues.get("INPUT_ID");
				// Keeps only the part after the last backslash. For example, "\\srv\\share\\dir"
				// gives "dir". A name with no backslash is kept whole.
				final String sheetName = inputName.substring(inputName.lastIndexOf("\\")+1, inputName.length());
				jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(sheetName));
				inputParams.put("title", rb.getString(listener.title) + " : " + inputName);
				// Recompiled per input because the design name (sheet name) changes per input.
				jasperReport = JasperCompileManager.compileReport(jasperDesign);
				list = listener.getGroupRowsExportData(inputValues, rfConfig.getSelectedColumnsPropList(), true, subReportsListTemp);
				reportLogger.log(Level.FINE, "Grouping thee data based on uniqueColValue - "+list.size());
				for (int j = 0; j < list.size(); j++) {
					final String tempPrintName = basepath+"NTFSJrPrint-"+Thread.currentThread().getId()+"-"+currentJrPrintNo+".jrprint";
					final ArrayList subList = (ArrayList) list.get(j);
					reportLogger.log(Level.FINE, "Total no of unqiueColValue result in this print - "+subList.size());
					dataSource = new GroupResultRowsJRDataSource(subList,showSerialNo,showHyphen,commonMultipleValuesSids,rb, loginId);
					// Carries the page offset so page numbers continue across the separate prints.
					inputParams.put("AddToPgNumber", AddToPgNumber);
					print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					reportLogger.log(Level.FINE, "fillReportToFile completes...");
					// Each group is saved to its own numbered .jrprint and released, so only file
					// names stay in memory. The number runs across all inputs so names never
					// clash.
					JRSaver.saveObject(print, tempPrintName);
					resultCount += dataSource.getTotalResultCount();
					AddToPgNumber = AddToPgNumber + print.getPages().size();
					reportLogger.log(Level.FINE, "tempPrint saved...");
					printNameList.add(tempPrintName);
					currentJrPrintNo ++;
					if(dataSource != null) {
						dataSource.closeConnection();
						dataSource = null;
					}
					// The check runs only after a whole group is filled, so a file can go past the
					// limit by up to one group's rows.
					if(exportBasedOnCount && resultCount >= exportRowLimit) {
						fileCount ++;
						reportLogger.log(Level.FINE, "export temp file :: "+fileCount+" - "+resultCount);
						String fileName = reportFileName+"_"+fileCount.toString();
						if(reportType.toLowerCase().indexOf("html")!=-1) {
							ReportExporter.getInstance().exportAsHTML(printNameList, fileName, Long.valueOf(0L), dir);
							fileName = fileName+".html";
						}
						else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
							ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, Long.valueOf(0L), dir, formatPatternMap);
							fileName = fileName+".xlsx";
						}
						else if(reportType.toLowerCase().indexOf("csv")!=-1) {
							ReportExporter.getInstance().exportAsCSV(printNameList, fileName, Long.valueOf(0L), dir, loginId);
							fileName = fileName+".csv";
						}
						fileList.add(dir+File.separator+fileName);
						// Temp prints are deleted once written, and a fresh list starts the next
						// numbered file.
						printNameList.deleteJRFiles();
						printNameList = new JRArrayList();
						resultCount = 0;
					}
				}
				if(!exportBasedOnCount && exportBasedOnInput && inputList.size() > 1) {
					String fileName = reportFileName+"_"+inputId.toString();
					if(reportType.toLowerCase().indexOf("html")!=-1) {
						ReportExporter.getInstance().exportAsHTML(printNameList, fileName, Long.valueOf(0L), dir);
						fileName = fileName+".html";
					}
					else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
						ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, Long.valueOf(0L), dir, formatPatternMap);
						fileName = fileName+".xlsx";
					}
					else if(reportType.toLowerCase().indexOf("csv")!=-1) {
						ReportExporter.getInstance().exportAsCSV(printNameList, fileName, Long.valueOf(0L), dir, loginId);
						fileName = fileName+".csv";
					}
					fileList.add(dir+File.separator+fileName);
					printNameList.deleteJRFiles();
					printNameList = new JRArrayList();
				}
			}
			// Writes the remainder below the limit as the last numbered file. When resultCount is
			// 0, no empty file is made.
			if(exportBasedOnCount && resultCount > 0) {
				fileCount ++;
				reportLogger.log(Level.FINE, "export temp file :: "+fileCount+" - "+resultCount);
				String fileName = reportFileName+"_"+fileCount.toString();
				if(reportType.toLowerCase().indexOf("html")!=-1) {
					ReportExporter.getInstance().exportAsHTML(printNameList, fileName, Long.valueOf(0L), dir);
					fileName = fileName+".html";
				}
				else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
					ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, Long.valueOf(0L), dir, formatPatternMap);
					fileName = fileName+".xlsx";
				}
				else if(reportType.toLowerCase().indexOf("csv")!=-1) {
					ReportExporter.getInstance().exportAsCSV(printNameList, fileName, Long.valueOf(0L), dir, loginId);
					fileName = fileName+".csv";
				}
				fileList.add(dir+File.separator+fileName);
				printNameList.deleteJRFiles();
				printNameList = new JRArrayList();
				resultCount = 0;
			}
			// Split exports are done; skipping the single-file export also skips setting the row
			// count and file name on the listener.
			if(exportBasedOnCount || (exportBasedOnInput && inputList.size() > 1)) {
				reportLogger.log(Level.INFO, "NTFS group view result export completes...");
				return;
			}
			// Matching is by substring, so a type containing both "html" and "xlsx" is handled as
			// the first match.
			if(reportType.toLowerCase().indexOf("pdf")!=-1) {
				ReportExporter.getInstance().exportAsPdf(printNameList, reportFileName, schedule_id, dir, loginId, locale);
			}
			else if(reportType.toLowerCase().indexOf("jpg")!=-1) {
				// Nothing is exported for the JPG type
			}
			else if(reportType.toLowerCase().indexOf("html")!=-1) {
				reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
				if(isInline) {
					ReportExporter.getInstance().exportAsInlineHTML(printNameList, reportFileName, schedule_id, dir);
				} else {
					ReportExporter.getInstance().exportAsHTML(printNameList, reportFileName, schedule_id, dir);
				}
			}
			else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
				ReportExporter.getInstance().exportAsXLSX(printNameList, reportFileName, schedule_id, dir, formatPatternMap);
			}
			else if(reportType.toLowerCase().indexOf("csv")!=-1) {
				ReportExporter.getInstance().exportAsCSV(printNameList, reportFileName, schedule_id, dir, loginId);
			}
			else {
				reportLogger.log(Level.INFO, "Invalid Report Type");
			}
			listener.setExportRowCount(rowCount);
			listener.setExportFileName(reportFileName);
			reportLogger.log(Level.INFO, "NTFS group view result export completes...");
		} catch(final Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike so temp .jrprint files and virtualizer swap data
			// do not build up.
			printNameList.deleteJRFiles();
			if(virtualizer != null) {
				virtualizer.cleanup();
			}
		}
	}

	/*
	 * Exports the rows of all inputs of every subreport into a single spreadsheet, filling the report
	 * in chunks of rows that are saved as temporary print files.
	 */
	public static void exportXlsxReportInSingleSheet( Row reportDetails,String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
	{
		JRArrayList printNameList = new JRArrayList();
		
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
			
		}
		String basepath = productHome+File.separator+"temp"+File.separator+
		"result_data"+File.separator;
		
		try {
			Locale locale                   = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb      = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session             = request.getSession();
			Long loginId                    = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
			String basepathForFile =  request.getSession().getServletContext().getRealPath("/");
			 reportFileName= basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			
			String reportName=(String)reportDetails.get("REPORT_NAME");
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			
			boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || (Boolean)inputParams.get("addLogoAndTitle");
			boolean showSerialNo = (inputParams.containsKey("showSerialNumber")?(Boolean)inputParams.get("showSerialNumber"):JRFieldDesignUtil.getShowSerialNo());
			
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
			Criteria crit = null;
			ReportJRDataSource dataSource = null;
			Hashtable multipleValuesSids = new Hashtable();
			Hashtable columnWidths = new Hashtable(); 
			
			// RVC filter 
			ArrayList rvcListKeys  = new ArrayList();
			// The resultFilters request parameter must hold JSON; if it does not, the exception is
			// caught below and nothing is exported.
			JSONObject resultFilters = new JSONObject(request.getParameter("resultFilters"));
			if(resultFilters.has("rvcFilter")) {
				JSONObject rvcFilter     = resultFilters.getJSONObject("rvcFilter");
				if(rvcFilter.has("trusteeList")){
					JSONArray outputFiltersList = rvcFilter.getJSONArray("trusteeList");
					for(int i = 0; i < outputFiltersList.length() ; i++) {
						JSONObject trustee = outputFiltersList.getJSONObject(i);
						Iterator trusteeIt = trustee.keys();
						while(trusteeIt.hasNext()){
							String inputId = (String)trusteeIt.next();
							rvcListKeys.add(inputId);
						}
					}
				}
			}
			
			int currentJrPrintNo=0;
			int AddToPgNumber=0;
			int noOfObjects=30000;
		
			ArrayList subReportsList = listener.getSubreportDetails();
			
			
			for(int j=0; j < subReportsList.size();j++){
			Properties prop = (Properties) subReportsList.get(j);
			
			String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
            String name = (String) prop.get("NAME");
            ArrayList attributelist = listener.getSubReportAttributes(subReportId);
            Integer attributeId = null;
            Properties attributeProp = null;
            listener.updateAttributeList(null,attributelist);
            attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setName(name);
            
            JasperPrint print =new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale, loginId);
			
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			JasperReport jasperReport= null;
			
			//Collects the titles and input ids of the inputs allowed by the RVC filter.
			ArrayList titleList = new ArrayList();
			// Reset for each subreport so the multi-value data of one subreport does not carry
			// into the next.
			multipleValuesSids = new Hashtable();
			
			Stack<Long> inputIdStack = new Stack<Long>();
			for(int i=0; i < inputList.size();i++){
			Hashtable inputs =(Hashtable) inputList.get(i);
			
			// An empty RVC key list lets every input through; otherwise only inputs whose id
			// appears as a trustee key are kept.
			if(rvcListKeys.size() <= 0 || rvcListKeys.contains(String.valueOf(inputs.get("INPUT_ID")))){ 
			String INPUT_NAME_KEY = (inputs.containsKey("INPUT_NAME") ? 
										"INPUT_NAME"  :"INPUT_PROPERTY_VALUE");
			titleList.add((String)inputs.get(INPUT_NAME_KEY));
			inputIdStack.push((Long)inputs.get("INPUT_ID"));
			}		
			}
			
			
			
			inputParams.put("title",rb.getString(listener.title));
			 int rangeStart = 1;
			// The first page of rows for the top input is fetched before the design is compiled,
			// because the column widths and page width are derived from these rows.
			ArrayList list = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputIdStack.peek());
			
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			int pageColumnWidth = jasperDesign.getColumnWidth();
			boolean flexWidth = true;
			String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
			if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
				flexWidth = false;
				pageColumnWidth =JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
			}

			columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
			/**Get the calculated column width which is used to set page width(page width =  column width + left margin + right margin)**/
			Integer widthValue   = (Integer)columnWidths.remove("maxColumnWidth");
			if(widthValue != null){
				// Page column width adds 2 units per column plus one. For example a widest width
				// of 500 over 4 columns gives 500 + (4+1)*2 = 510, and the page width becomes 570
				// after adding 60 for the margins.
				pageColumnWidth = (widthValue.intValue() + ((columnWidths.size() + 1)*2));//Updated the Page Column width with calculated width to check whether element exeeds pageWidth(Column width exeeds page width if the input name is so large  in single one row)
				jasperDesign.setColumnWidth(pageColumnWidth);
				jasperDesign.setPageWidth(pageColumnWidth + 60);
			}
			
			JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
			 jasperReport = JasperCompileManager.compileReport(jasperDesign);
		/* data Size is big. So We are going to get data from DB using no of input Ids & we set the object limit so till the object limit is reached. */
			 int startIndex = 0;
			 // The first page at range 1 is already in list, so the loop continues fetching from
			 // the next range.
			 rangeStart += noOfObjects;
			 ArrayList tempList = new ArrayList();
			// Rows are filled in chunks of at most noOfObjects (30000): each pass of this loop
			// gathers up to one chunk across the remaining inputs, fills it and saves it as one
			// print file, so memory holds only one chunk of rows at a time.
			while(!inputIdStack.empty()){
				
				// Rows left over from the last fetch of the previous pass go first into the new
				// chunk, so no row fetched past the chunk limit is lost.
				if(!tempList.isEmpty()){
					list.addAll(tempList);
					tempList.clear();
				}
				
				// Inputs are drained from the top of the stack, which is the last input pushed, so
				// rows appear in the reverse order of inputList.
				while(!inputIdStack.empty() && list.size() < noOfObjects){
					
					tempList = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputIdStack.peek());
					
					// If the whole fetched page fits, it is added and the next page of the same
					// input is requested; an empty page means the input is exhausted, so it is
					// popped and the range resets to 1 for the next input.
					if(list.size()+tempList.size() <= noOfObjects){
						if(tempList.isEmpty()){
							rangeStart=1;
							inputIdStack.pop();
							continue;
						}
						list.addAll(tempList);
						tempList.clear();
						rangeStart += noOfObjects;
					
					}else{
					
						// Only enough rows to reach the limit are taken. For example with 25000
						// rows in the chunk and 10000 fetched, 5000 are added and 5000 stay in
						// tempList for the next chunk.
						int nItemsToBeRetrieved=(noOfObjects - list.size());
						ArrayList subListItems= new ArrayList(tempList.subList(0, nItemsToBeRetrieved));
						tempList.subList(0, nItemsToBeRetrieved).clear();
						list.addAll(subListItems);
						rangeStart += noOfObjects;
						break;
						
					}
					
				}
				// Widths are recalculated for each chunk, and the same columnWidths table is
				// passed back in each time.
				columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
		
			// startIndex+1 carries the running row count into the data source, so serial numbers
			// continue across chunks instead of restarting at 1 in each print file.
			dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, startIndex+1, reportType);
			String tempPrintName = basepath+"NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint" ;
			//set based on the total page number till yet
			inputParams.put("AddToPgNumber",AddToPgNumber);
			print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			JRSaver.saveObject(print, tempPrintName);
			
			AddToPgNumber += print.getPages().size();
			
			printNameList.add(tempPrintName);
			currentJrPrintNo++;
			startIndex = startIndex + list.size();
			list.clear();	
		}
			}//LOOP For all the subReports Ends.
			
			
			
			ReportExporter exporter = new ReportExporter(reportType,PasswordUtil.getExportFilePassword(loginId));
			
			String exportFileName="ADMPReport";
			if(inputParams.containsKey("fileName")) {
				exportFileName = inputParams.get("fileName").toString();
			}
			request.setAttribute("reportFileName", exportFileName);
			
			exporter.exportAsXlsWithHugeData(printNameList,exportFileName, response, formatPatternMap, reportType,inputParams);						
		} catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			// The temporary print files are deleted whether or not the export succeeded.
			printNameList.deleteJRFiles();
		}
	}//export method

	/**
	 * Exports each input allowed by the RVC filter to its own spreadsheet file under a directory
	 * for the login id, then sends all of those files together as one password-protected zip.
	 */
	public static void exportReportInXLSXStdMode( Row reportDetails,String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response,AbstractListener listener)
	{
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
			
		}
		String basepath = productHome+File.separator+"temp"+File.separator+
		"result_data"+File.separator;
		try {		
			String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
			String basepathForFile =  request.getSession().getServletContext().getRealPath("/");
			 reportFileName= basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			String resultTableName = (String)reportDetails.get("RESULT_TABLE_NAME");
			String reportName      = (String)reportDetails.get("REPORT_NAME");
			String reportIdStr     = String.valueOf(reportDetails.get("REPORT_ID"));
			Integer reportId       = Integer.valueOf(Integer.parseInt(reportIdStr));
			Locale locale          = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb      = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session             = request.getSession();
			Criteria crit = null;
			ArrayList list=new ArrayList();
			Hashtable multipleValuesSids = new Hashtable();
			Hashtable columnWidths = new Hashtable(); 
			Long loginId                    = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			int k = 0;
			int currentJrPrintNo = 0;
			int totalNoOfRows = 0;
			ReportJRDataSource dataSource = null;
			ArrayList printList = new ArrayList();
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			
			boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || (Boolean)inputParams.get("addLogoAndTitle");
			boolean showSerialNo = (inputParams.containsKey("showSerialNumber")?(Boolean)inputParams.get("showSerialNumber"):JRFieldDesignUtil.getShowSerialNo());
			
			
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
		
			String tempJRReportFileName = null;
			int AddToPgNumber=0;
			
			// RVC filter 
			ArrayList rvcListKeys  = new ArrayList();
			JSONObject resultFilters = new JSONObject(request.getParameter("resultFilters"));
			if(resultFilters.has("rvcFilter")) {
				JSONObject rvcFilter     = resultFilters.getJSONObject("rvcFilter");
				if(rvcFilter.has("trusteeList")){
					JSONArray outputFiltersList = rvcFilter.getJSONArray("trusteeList");
					for(int i = 0; i < outputFiltersList.length() ; i++) {
						JSONObject trustee = outputFiltersList.getJSONObject(i);
						Iterator trusteeIt = trustee.keys();
						while(trusteeIt.hasNext()){
							String inputId = (String)trusteeIt.next();
							rvcListKeys.add(inputId);
						}
					}
				}
			}
		
			
			// Output files are kept per login id, so exports by different logins do not share a
			// directory.
			String storageDir = productHome+File.separator+"temp"+File.separator+"export"+File.separator+loginId;
			//Creating directory for export based on ADMP login id
			File dir = new File(storageDir);
			if(!dir.exists()) {
				dir.mkdirs();	
			}
			
			ArrayList subReportsList = listener.getSubreportDetails();
			
			for(int i=0; i < inputList.size();i++){
			Hashtable inputs =(Hashtable) inputList.get(i);
			
			Long inputId =(Long)inputs.get("INPUT_ID");
			String key = inputId.toString();
			String INPUT_NAME_KEY = (inputs.containsKey("INPUT_NAME") ? 
					"INPUT_NAME" : "INPUT_PROPERTY_VALUE");
			String inputName = (String)inputs.get(INPUT_NAME_KEY);
			// The title is set before the RVC check, so it is overwritten even for inputs that are
			// skipped.
			inputParams.put("title",rb.getString(listener.title)+" : "+inputName);
			if(rvcListKeys.size() <= 0 || rvcListKeys.contains(key)){ 
							// A fresh print list is kept for each input, so each spreadsheet holds
							// only that input's subreports.
							JRArrayList printNameList = new JRArrayList();
							
				for(int j=0; j < subReportsList.size();j++){
					Properties prop = (Properties) subReportsList.get(j);
					
					String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
		            String name = (String) prop.get("NAME");
		            String subreportFileName = (String) prop.get("FILE_NAME");
		            String heading = rb.getString((String) prop.get("HEADING"));
		            ArrayList attributelist = listener.getSubReportAttributes(subReportId);
		            Integer attributeId = null;
		            Properties attributeProp = null;
		            listener.updateAttributeList(null,attributelist);
		            attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
		            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
		            jasperDesign.setName(name);
		            
		            JasperPrint print =new JasperPrint();
					JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
					JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale, loginId);
					
					JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
					JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
					JasperReport jasperReport=null;
				
					// Paging restarts at range 1 for every subreport of every input.
					int rangeStart =1;
					 int noOfObjects=30000;
					
					multipleValuesSids = new Hashtable();
					list = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputId);
										
					Hashtable exportParams = JRFieldDesignUtil.exportSettings();
					int pageColumnWidth = jasperDesign.getColumnWidth();
					boolean flexWidth = true;
					String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
					if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
						flexWidth = false;
						pageColumnWidth =JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
					}
			
					columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
				/**Get the calculated column width which is used to set page width(page width =  column width + left margin + right margin)**/
					Integer widthValue   = (Integer)columnWidths.remove("maxColumnWidth");
					if(widthValue != null){
						pageColumnWidth = (widthValue.intValue() + ((columnWidths.size() + 1)*2));//Updated the Page Column width with calculated width to check whether element exeeds pageWidth(Column width exeeds page width if the input name is so large  in single one row)
						jasperDesign.setColumnWidth(pageColumnWidth);
						jasperDesign.setPageWidth(pageColumnWidth + 60);
				    }
					 
					JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
					jasperReport = JasperCompileManager.compileReport(jasperDesign);
				// Pages of rows are fetched, filled and saved one at a time until the listener
				// returns an empty page; each page becomes its own print file.
				while(!list.isEmpty()){
					totalNoOfRows += list.size();
					// Here rangeStart is the first row number of the page, so serial numbers
					// continue across pages within a subreport.
					dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
					String tempPrintName = basepath+"NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint" ;
					inputParams.put("AddToPgNumber",AddToPgNumber);
				print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
				JRSaver.saveObject(print, tempPrintName);
				AddToPgNumber += print.getPages().size();
								
				printNameList.add(tempPrintName);		
				currentJrPrintNo++;	
						
							if(dataSource != null){
								dataSource = null;
								
							}
					  // A fresh table is used for each page, so multi-value data from an earlier
					  // page is not kept.
					  multipleValuesSids = new Hashtable();
					  rangeStart += noOfObjects;
					 list = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputId);
					 columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
				}
					
					}//LOOP For all the subReports Ends.
				
				 
					ReportExporter exporter = ReportExporter.getInstance();
						// Files are written only for export types whose name contains "xls" and
						// only when at least one print file was produced.
						if(!printNameList.isEmpty() && reportType.toLowerCase().indexOf("xls") != -1) {
							String fileName = inputName;
							// Special characters are replaced in the input name before it is used
							// as a file name, because the name becomes part of a path.
							fileName = CommonUtil.replaceFolderSplChars(fileName);
							fileName = storageDir+File.separator+fileName;
							fileName += ".xls";
							exporter.exportAsXlsWithHugeData(printNameList,fileName, null, formatPatternMap, reportType);
							printList.add(fileName);
						}
						
						else{
							reportLogger.log(Level.INFO,"Invalid Report Type");
						}
							// The temporary print files of this input are deleted once its
							// spreadsheet is written, or when no spreadsheet is made.
							printNameList.deleteJRFiles();
						
						
						
					}
			}//LOOP For all the inputs Ends.
				
			// The row count covers every page of every subreport for every exported input.
			listener.setExportRowCount(totalNoOfRows);
			if(inputParams.containsKey("fileName")) {
				reportFileName = inputParams.get("fileName").toString();
			}
			else {
				reportFileName = "ADMPReport";
			}
			request.setAttribute("reportFileName", reportFileName);
			// Every generated spreadsheet in printList is zipped from the login's directory and
			// written to the response, using the login's export password.
			ZipUtility.makeZip(storageDir,PasswordUtil.getExportFilePassword(loginId),printList,response);	
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Writes one workbook per report in which the rows of every input and every subreport follow
     * one another. Rows are fetched in pages of noOfObjects and filled into temporary .jrprint
     * files of at most noOfObjects rows each. The finally block deletes those files whether or not
     * the export succeeds.
     */
    public static void exportXlsxReportInSingleSheet(Row reportDetails, 
    String reportType, 
    Map inputParams, 
    ArrayList inputList, 
    Long schedule_id, 
    String storageDir, AbstractListener listener, Long loginId, ReportFilterConfig rfConfig, ArrayList fileList) {
        JRArrayList printNameList = new JRArrayList();
        String productHome = System.getProperty("product.home"); //NO I18N
        if (productHome == null) {
            productHome = System.getProperty("server.home"); //NO I18N
        }
        String basepath = productHome + File.separator + "temp" + File.separator + "result_data" + File.separator; //NO I18N
        
        try {
            String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
            String basepathForFile = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator + "";//NO I18N
            reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;//NO I18N
            String reportName = (String) reportDetails.get("REPORT_NAME");
            Locale locale = I18NUtil.getDefaultLocale(loginId);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            Criteria crit = null;
            Hashtable multipleValuesSids = new Hashtable();
            Hashtable columnWidths = new Hashtable();
            int currentJrPrintNo = 0;
            int AddToPgNumber = 0;
            int noOfObjects = 30000;
            ReportJRDataSource dataSource = null;
            // These labels are shared by every fill, so they are set once before any subreport is
            // processed.
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description")); //NO I18N
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at")); //NO I18N
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page")); //NO I18N
            boolean showLogo = rfConfig.getReportShowLogo();
            boolean showSerialNo = rfConfig.getReportShowSerialNumber();
            HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId); 
            ArrayList subReportsList = listener.getSubreportDetails();
            for (int j = 0; j < subReportsList.size(); j++) {
                Properties prop = (Properties) subReportsList.get(j);
                String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));//NO I18N
                String name = (String) prop.get("NAME");//NO I18N
                ArrayList attributelist = listener.getSubReportAttributes(subReportId);
                Integer attributeId = null;
                Properties attributeProp = null;
                listener.updateAttributeList(null, attributelist);
                attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
                JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                jasperDesign.setName(name);
                JasperPrint print = new JasperPrint();
                JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
                JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
                JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();

                JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
                JasperReport jasperReport = null;
                ArrayList titleList = new ArrayList();
                multipleValuesSids = new Hashtable();
                Stack<Long> inputIdStack = new Stack();
                for (int i = 0; i < inputList.size(); i++) {
                  int rangeStart = 1;
                  Hashtable inputs = (Hashtable) inputList.get(i);
                  String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";//NO I18N
                  titleList.add((String) inputs.get(INPUT_NAME_KEY));

                  // The stack is popped from the top, so inputs are exported in the reverse of
                  // inputList order. An empty inputList makes peek throw EmptyStackException,
                  // which is caught below, and nothing is exported.
                  inputIdStack.push((Long) inputs.get("INPUT_ID"));//NO I18N
                }
                    
                inputParams.put("title", rb.getString(listener.title));  
                int rangeStart = 1;
                // The first page of the top input sizes the columns and compiles the report once
                // for the whole subreport. Later batches reuse the same compiled layout.
                ArrayList list = listener.getACERows(attributelist, attributeProp, true, rangeStart, noOfObjects, multipleValuesSids, crit, subReportId, inputIdStack.peek());
                Hashtable exportParams = JRFieldDesignUtil.exportSettings();
                int pageColumnWidth = jasperDesign.getColumnWidth();
                boolean flexWidth = true;
                String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
		// When the export settings ask for a fixed width, columns no longer flex, and the page
		// width comes from those settings instead of the design.
		if (fixedExportWidth!=null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
                    flexWidth=false;
                    pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
                }
                columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType,pageColumnWidth,flexWidth, showSerialNo, rb);
                // maxColumnWidth is removed before the size is read, so columnWidths.size() counts
                // only real columns.
                Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    // Each column, plus one more, gets 2 units of spacing. The page is then 60
                    // units wider than the column area for margins. With a width of 500 and 4
                    // columns this gives 500 + 5 * 2 = 510, and a page width of 570.
                    pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                    jasperDesign.setColumnWidth(pageColumnWidth);
                    jasperDesign.setPageWidth(pageColumnWidth + 60);
                }
                   JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
                jasperReport = JasperCompileManager.compileReport(jasperDesign);
                int startIndex = 0;
                rangeStart = rangeStart + noOfObjects;
                ArrayList tempList = new ArrayList();
                // Rows of all inputs are gathered into print files of at most noOfObjects rows each
                while(!inputIdStack.empty()) {
                    // These are rows left over from a page that overflowed the previous batch.
                    // They go first, so no fetched row is lost or fetched twice.
                    if(!tempList.isEmpty()) {
                        list.addAll(tempList);
                        tempList.clear();
                    }
                    // Keeps fetching pages for the input on top of the stack until the batch holds
                    // noOfObjects rows or no inputs remain.
                    while(!inputIdStack.empty() && list.size() < noOfObjects) {
                        tempList = listener.getACERows(attributelist, attributeProp, true, rangeStart, noOfObjects, multipleValuesSids, crit, subReportId, inputIdStack.peek());
                        if((list.size()+tempList.size())<= noOfObjects) {
                            // An empty page means the input is exhausted. It is popped, and paging
                            // restarts at row 1 for the next input.
                            if(tempList.isEmpty()) {
                                rangeStart=1;
                                inputIdStack.pop();
                                continue;
                            }
                            list.addAll(tempList);
                            tempList.clear();
                            // Only a page that was taken whole advances the offset here. A page
                            // that is split also advances it, because its remainder is already
                            // held in tempList.
                            rangeStart = rangeStart + noOfObjects;
                        }
                        else {
                                  // Takes just enough rows to reach noOfObjects and carries the
                                  // rest over in tempList. With 20000 rows in list and a 30000-row
                                  // page, 10000 rows are moved and 20000 stay for the next batch.
                                  // The break is needed because the stack still holds this input.
                                  int nItemsToBeRetrieved = noOfObjects - (list.size());
                                  ArrayList subListItems = new ArrayList(tempList.subList(0,nItemsToBeRetrieved));//NO OUTPUTSTRING
                                  tempList.subList(0,nItemsToBeRetrieved).clear();
                                  list.addAll(subListItems);
                                  rangeStart = rangeStart + noOfObjects;
                                  break;
                        }
                    }

                    columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, pageColumnWidth, flexWidth, showSerialNo, rb);
                    // The serial number starts at startIndex + 1, so numbering carries on across
                    // batch files. After a first batch of 30000 rows, the next batch starts at
                    // 30001.
                    dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, startIndex + 1, reportType);
                    // The file names use a counter that runs across all subreports, so no earlier
                    // batch file is overwritten. The thread id in the name keeps calls running at
                    // the same time from writing over each other's files.
                    String tempPrintName = basepath + "NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint";//NO I18N
                    // The page offset is the total page count of the files filled so far, so page
                    // numbers continue across the separate files.
                    inputParams.put("AddToPgNumber", AddToPgNumber);
                    print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
                    JRSaver.saveObject(print, tempPrintName);
                    // The offset must be updated after the fill, because it depends on how many
                    // pages this batch produced.
                    AddToPgNumber = AddToPgNumber + print.getPages().size();
                    printNameList.add(tempPrintName);
                    currentJrPrintNo++;

                    // The row count is added to startIndex before the clear, because clear empties
                    // the same list.
                    startIndex = startIndex + list.size();
                    list.clear();
                }
            }

            ReportExporter exporter = ReportExporter.getInstance();

            // The workbook is written only for xls-type report types, and only when at least one
            // batch file exists. The file name is the localized report name.
            if (!printNameList.isEmpty() && reportType.toLowerCase().indexOf("xls") != -1) {//NO I18N
                        String fileName = rb.getString(reportName);
                        fileName = storageDir + File.separator + fileName + ".xls";
                        exporter.exportAsXlsWithHugeData(printNameList, fileName, null, formatPatternMap, reportType);
                        fileList.add(fileName);
            } else {
                        reportLogger.log(Level.INFO, "Invalid Report Type"); //NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            printNameList.deleteJRFiles();
        }
    }

    /**
     * Writes one workbook per input. Each workbook is named after that input and holds all
     * subreports for it. Rows are fetched and filled in pages of noOfObjects, one .jrprint file
     * per page.
     */
    public static void exportReportInXLSXStdMode(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, Long schedule_id, String storageDir, AbstractListener listener, Long loginId, ReportFilterConfig rfConfig, ArrayList fileList) {
        String productHome = System.getProperty("product.home"); //NO I18N
        if (productHome == null) {
            productHome = System.getProperty("server.home"); //NO I18N
        }
        String basepath = productHome + File.separator + "temp" + File.separator + "result_data" + File.separator; //NO I18N
        try {
                        String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
                        String basepathForFile = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator + "";//NO I18N
                        reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;//NO I18N
                        String resultTableName = (String) reportDetails.get("RESULT_TABLE_NAME");
                        String reportName = (String) reportDetails.get("REPORT_NAME");
                        String reportIdStr = String.valueOf((Object) reportDetails.get("REPORT_ID"));
                        // REPORT_ID must hold a numeric value. Otherwise parseInt throws, and the
                        // whole export is abandoned in the catch below.
                        Integer reportId = Integer.valueOf(Integer.parseInt(reportIdStr));
                        Locale locale = I18NUtil.getDefaultLocale(loginId);
                        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
                        Criteria crit = null;
                        ArrayList list = new ArrayList();
                        Hashtable multipleValuesSids = new Hashtable();
                        Hashtable columnWidths = new Hashtable();
                        int k = 0;
                        int currentJrPrintNo = 0;
                        int totalNoOfRows = 0;
                        ReportJRDataSource dataSource = null;
                        inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description")); //NO I18N
                        inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at")); //NO I18N
                        inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page")); //NO I18N
                        boolean showLogo = rfConfig.getReportShowLogo();
                        boolean showSerialNo = rfConfig.getReportShowSerialNumber();
                        HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId); 
                        String tempJRReportFileName = null;
                        int AddToPgNumber = 0;
                        ArrayList subReportsList = listener.getSubreportDetails();
                        for (int i = 0; i < inputList.size(); i++) {
                                        Hashtable inputs = (Hashtable) inputList.get(i);
                                        Long inputId = (Long) inputs.get("INPUT_ID");//NO I18N
                                        String inputIdStr = inputId.toString();//NO I18N
                                        String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";//NO I18N
                                        String inputName = (String) inputs.get(INPUT_NAME_KEY);

                                        // The input name is added to the title, so each input's
                                        // workbook is labelled separately.
                                        inputParams.put("title", rb.getString(listener.title) + " : " + inputName);  

                                        JRArrayList printNameList = new JRArrayList();
                                        for (int j = 0; j < subReportsList.size(); j++) {
                                                        Properties prop = (Properties) subReportsList.get(j);
                                                        String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));//NO I18N
                                                        String name = (String) prop.get("NAME");//NO I18N
                                                        String subreportFileName = (String) prop.get("FILE_NAME");//NO I18N
                                                        String heading = rb.getString((String) prop.get("HEADING"));//NO I18N
                                                        ArrayList attributelist = null;
                                                        // The NTFS subreport uses the columns selected in
                                                        // the filter configuration. Other subreports take
                                                        // their attribute list from the listener.
                                                        if (name.equals("NTFS")) {//NO I18N
                                                                        attributelist = rfConfig.getSelectedColumnsPropList();
                                                        } else {
                                                                        attributelist = listener.getSubReportAttributes(subReportId, Boolean.valueOf(true));
                                                        }
                                                        Integer attributeId = null;
                                                        Properties attributeProp = null;
                                                        listener.updateAttributeList(null, attributelist);
                                                        attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
                                                        JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                                                        jasperDesign.setName(name);
                                                        JasperPrint print = new JasperPrint();
                                                        JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
                                                        JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
                                                        JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();

                                                        JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
                                                        JasperReport jasperReport = null;
                                                        int rangeStart = 1;
                                                        int noOfObjects = 30000;
                                                        multipleValuesSids = new Hashtable();
                                                        // The first page sizes the columns and compiles the
                                                        // report. An input with no rows for this subreport
                                                        // adds no file to the workbook.
                                                        list = listener.getACERows(attributelist, attributeProp, true, rangeStart, noOfObjects, multipleValuesSids, crit, subReportId, inputId);
                                                        Hashtable exportParams = JRFieldDesignUtil.exportSettings();
                                                        int pageColumnWidth = jasperDesign.getColumnWidth();
                                                        boolean flexWidth = true;
                                                        String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
                                                        if (fixedExportWidth!=null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
                                                                flexWidth=false;
                                                                pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
                                                        }
                                                        columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType,pageColumnWidth,flexWidth, showSerialNo, rb);
                                                        Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                                                        if (widthValue != null) {
                                                                pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1) * 2;
                                                                jasperDesign.setColumnWidth(pageColumnWidth);
                                                                jasperDesign.setPageWidth(pageColumnWidth + 60);
                                                        }
                                                           JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
                                                        jasperReport = JasperCompileManager.compileReport(jasperDesign);
                                                        while (!list.isEmpty()) {
                                                                        totalNoOfRows += list.size();
                                                                        // rangeStart is also the first serial number of the
                                                                        // page, so numbering continues from page to page.
                                                                        // The second page starts at 30001.
                                                                        dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
                                                                        String tempPrintName = basepath + "NTFSJrPrint-" + Thread.currentThread().getId() + "-" + currentJrPrintNo + ".jrprint";//NO I18N
                                                                        // The page offset accumulates across all inputs and
                                                                        // subreports in this call. It is never reset per
                                                                        // workbook.
                                                                        inputParams.put("AddToPgNumber", AddToPgNumber);
                                                                        print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
                                                                        JRSaver.saveObject(print, tempPrintName);
                                                                        AddToPgNumber = AddToPgNumber + print.getPages().size();
                                                                        printNameList.add(tempPrintName);
                                                                        currentJrPrintNo++;
                                                                        if (dataSource != null) {
                                                                                        dataSource = null;
                                                                        }
                                                                        // A fresh table is created before each fetch, so the
                                                                        // next page's multi-valued entries do not mix with
                                                                        // those already filled.
                                                                        multipleValuesSids = new Hashtable();
                                                                        rangeStart = rangeStart + noOfObjects;
                                                                        // An empty result ends the loop for this subreport.
                                                                        // The width computed afterwards does not change the
                                                                        // already compiled report.
                                                                        list = listener.getACERows(attributelist, attributeProp, true, rangeStart, noOfObjects, multipleValuesSids, crit, subReportId, inputId);
                                                                        columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType,pageColumnWidth,flexWidth, showSerialNo, rb);
                                                        }
                                        }

                                        ReportExporter exporter = ReportExporter.getInstance();

                                        // Only xls-type report types produce a file. CommonUtil
                                        // cleans the input name before it is used as a file name.
                                        if (!printNameList.isEmpty() && reportType.toLowerCase().indexOf("xls") != -1) {//NO I18N
                                                        String fileName = CommonUtil.replaceFolderSplChars(inputName);
                                                        fileName = storageDir + File.separator + fileName + ".xls";
                                                        exporter.exportAsXlsWithHugeData(printNameList, fileName, null, formatPatternMap, reportType);
                                                        fileList.add(fileName);
                                        } else {
                                                        reportLogger.log(Level.INFO, "Invalid Report Type"); //NO I18N
                                        }
                                        // Each input's batch files are deleted once its workbook
                                        // is written. An exception skips this step for the files
                                        // of the current input.
                                        printNameList.deleteJRFiles();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
    }

    /**
     * Passes null as the last argument to the five-argument overload.
     */
    public static void setMailParams(Map inputParams, Boolean isSendMail, String password, ReportReqParams reqParams) {
        setMailParams(inputParams, isSendMail, password, reqParams, null);
    }

    /**
     * Does nothing unless isSendMail is true. A null isSendMail throws NullPointerException on
     * unboxing.
     */
    public static void setMailParams(final Map inputParams, final Boolean isSendMail, final String password, final ReportReqParams reqParams, final ExportDataSource exportDS)
    {
        if (isSendMail)
        {
            final Hashtable inputParamsForMail = new Hashtable();
            inputParamsForMail.put("loginId", inputParams.get("loginId"));
            inputParamsForMail.put("writer", inputParams.get("Writer"));

            // Mail settings from reqParams take precedence. sendMailParamsJSON is read only when
            // reqParams is null.
            if (reqParams != null)
            {
                inputParamsForMail.putAll(reqParams.getSendMailParams().toMap());
            }
            else if (inputParams.containsKey("sendMailParamsJSON"))
            {
                inputParamsForMail.putAll((Map) inputParams.get("sendMailParamsJSON"));
            }

            inputParamsForMail.put("exportFileName", inputParams.get("exportFileName"));
            inputParamsForMail.put("fileExtension", inputParams.get("fileExtension"));
            // When both "date" and "GENERATED_TIME" are present, GENERATED_TIME wins because it is
            // written second.
            if (inputParams.containsKey("date"))
            {
                inputParamsForMail.put("generatedAt", inputParams.get("date"));
            }
            if (inputParams.containsKey("GENERATED_TIME"))
            {
                inputParamsForMail.put("generatedAt", inputParams.get("GENERATED_TIME"));
            }
            // The list holds one inner list with one table, and sendMail reads only index 0 of the
            // outer list. Extra summaries must go into that inner list, or sendMail will not count
            // them.
            final ArrayList<ArrayList<Hashtable>> summaryDataList = new ArrayList<ArrayList<Hashtable>>();
            final ArrayList<Hashtable> keyVsValueList = new ArrayList<Hashtable>();
            final Hashtable keyVsValue = new Hashtable();
            // The listener's row count is used when present. Otherwise the count falls back to the
            // caller-supplied "exportCount".
            if (exportDS != null)
            {
                inputParamsForMail.put("outputstream", exportDS.getOutputStream());
                if (exportDS.getListener() != null)
                {
                    keyVsValue.put("count", exportDS.getListener().getExportRowCount());
                }
                else
                {
                    keyVsValue.put("count", inputParams.get("exportCount"));
                }
            }
            else
            {
                inputParamsForMail.put("outputstream", inputParams.get("outputStream"));
                keyVsValue.put("count", inputParams.get("exportCount"));
            }
            keyVsValue.put("DOMAIN_NAME", inputParams.get("DOMAIN_NAME"));
            keyVsValueList.add(keyVsValue);
            summaryDataList.add(keyVsValueList);
            inputParamsForMail.put("summaryDataList", summaryDataList);
            inputParamsForMail.put("reportName", inputParams.get("reportName"));
            inputParamsForMail.put("ZipPassword", password);
            inputParamsForMail.put("tempFolder", inputParams.get("tempFolder"));
            inputParamsForMail.put("rb", inputParams.get("rb"));
            // The export stream is closed before sendMail runs, so the file on disk is complete
            // before it is attached. It must be a FileOutputStream or the cast throws
            // ClassCastException. Closing a FileOutputStream a second time, here or later in
            // sendMail, has no effect.
            try {
	              if(exportDS!=null) {
	            	   outputStream = (FileOutputStream)exportDS.getOutputStream();
	              }
	             else {
	            	 outputStream = (FileOutputStream)inputParams.get("outputStream");
	             }
                   outputStream.close();
	       } catch(IOException e) {
		    throw new RuntimeException(e);
	       } finally {
			   try {
			        outputStream.close();
		        } catch(IOException e) {
			     throw new RuntimeException(e);
		        }
	       }
            sendMail(inputParamsForMail);
        }
    }

    /**
     * Sends the report mail. Whatever happens, the finally block closes the stream, removes the
     * per-request temp folder and writes a JSON status to the writer. Any exception in the body is
     * caught and printed, so the caller gets the initial "sending failed" message with type
     * "Error".
     */
    public static void sendMail(Hashtable inputParams)
    {
        String messageType = "Error";
        // rb is a shared static field that parseMacro also reads. It must be assigned here before
        // parseMacro is called, and concurrent calls overwrite it for each other.
        rb = (AdventNetResourceBundle) inputParams.getOrDefault("rb",ResourceBundleMgr.getInstance().getBundle());

       String statusMessage = rb.getString("admp.reports.schedule_report.statmsg.sending_failed");
        String sts = "";

        PrintWriter writer = null;
        FileOutputStream outputstream = (FileOutputStream) inputParams.get("outputstream");
        Long loginId = (Long) inputParams.get("loginId");
        String tempFolder = (String) inputParams.get("tempFolder");
        // Per-request folder under server.home/temp/SendReportAsMail. It is deleted in the finally
        // block, so nothing placed here outlives this call.
        String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail" + File.separator + tempFolder;
        String date = (String) inputParams.get("generatedAt");
        ArrayList<Hashtable> summaryDataList = ((ArrayList<ArrayList<Hashtable>>) inputParams.get("summaryDataList")).get(0);
        Integer objCount = new Integer(0);
        StringBuilder domainList = new StringBuilder();
        String content;
        String reportName = (String) inputParams.get("reportName");
        // Sums the counts and joins the domain names with a leading comma, which is then stripped.
        // For example, counts 5 and 7 with domains A and B give 12 and ",A,B", which becomes
        // "A,B". Every "count" must be a non-null Integer or the unboxing throws.
        for (Hashtable value : summaryDataList)
        {
            objCount = objCount + (Integer) value.get("count");
            domainList.append(",").append(value.get("DOMAIN_NAME"));
        }
        // On an empty builder this replace is a no-op.
        domainList.replace(0, 1, "");
        try
        {
            writer = (PrintWriter) inputParams.get("writer");
            StringBuilder mailIdStr = new StringBuilder();
            StringBuilder ccmailIdStr = new StringBuilder();
            ArrayList loginIds = new ArrayList();
            ArrayList ccloginIds = new ArrayList();
            String mailPriority = "";
            ArrayList mailId = new ArrayList();
            ArrayList ccmailId = new ArrayList();
            String subject = new String();
            String[] ids;
            String str;
            int i;
            Long id;

            content = new String();
            // The macro strings are not parsed. Later checks only look for resource-key text
            // inside them to decide whether to add the technician's or the admin's addresses.
            if (inputParams.containsKey("emailMacros"))
            {
                mailIdStr.append(inputParams.get("emailMacros"));
            }
            // Login ids are separated by semicolons. Each id is resolved to an address further
            // down.
            if (inputParams.containsKey("loginIds"))
            {
                str = (String) inputParams.get("loginIds");
                ids = str.split(";");
                loginIds.addAll(Arrays.asList(ids));
            }
            if (inputParams.containsKey("ccloginIds"))
            {
                str = (String) inputParams.get("ccloginIds");
                ids = str.split(";");
                ccloginIds.addAll(Arrays.asList(ids));
            }
            if (inputParams.containsKey("ccemailMacros"))
            {
                ccmailIdStr.append(inputParams.get("ccemailMacros"));
            }
            if (inputParams.containsKey("mailPriority"))
            {
                mailPriority = (String) inputParams.get("mailPriority");
            }
            if (inputParams.containsKey("customEmails"))
            {
                mailId.addAll(Arrays.asList((inputParams.get("customEmails").toString()).split(";")));
            }
            if (inputParams.containsKey("cccustomEmails"))
            {
                ccmailId.addAll(Arrays.asList((inputParams.get("cccustomEmails").toString()).split(";")));
            }

            subject = (String) inputParams.get("subject");
            content = (String) inputParams.get("content");
            String attachmentType = "FILES";

            final Hashtable mailInputParams = new Hashtable();

            mailInputParams.put("subject", subject);
            mailInputParams.put("content", content);
            final SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
            Long time = System.currentTimeMillis();
            String genTime = format.format(new Date(time));
            final HashMap macroValues = new HashMap();
            // The result is keyed by loginId, and its value may hold several addresses separated
            // by commas.
            Hashtable hash = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList(Arrays.asList(new Long[]
            { loginId })));
            String technicianName = HelpdeskUtil.getName(loginId);
            final JSONObject mailSettings = MailHandler.getMailSettings();
            macroValues.put(rb.getString("admp.workflow.notification.macros.actiontile"), rb.getString("admp.reports.dashboard.send_mail"));
            macroValues.put(rb.getString("admp.admin.notification_template.automation.action_time"), genTime);
            macroValues.put(rb.getString("admp.workflow.notification.macros.modifiername"), technicianName);

            if (hash.get(loginId) != null)
            {
                str = (String) hash.get(loginId);
                ids = str.split(",");

                if (mailIdStr.indexOf("admp.workflow.notification.macros.modifiername") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                        	mailId.add(ids[i]);
                    }
                }
                if (ccmailIdStr.indexOf("admp.workflow.notification.macros.modifiername") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                        	ccmailId.add(ids[i]);
                    }
                }
            }
            if (loginIds.size() != 0)
            {
                for (i = 0; i < loginIds.size(); i++)
                {
                    // A login id that is not numeric throws NumberFormatException. The outer catch
                    // swallows it, so the user sees the failure message.
                    id = Long.parseLong((String) loginIds.get(i));
                    hash = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList(Arrays.asList(new Long[]
                    { id })));
                    if (hash.get(id) != null)
                    {
                        mailId.add((String) hash.get(id));
                    }
                }
            }
            if (ccloginIds.size() != 0)
            {
                for (i = 0; i < ccloginIds.size(); i++)
                {
                    id = Long.parseLong((String) ccloginIds.get(i));
                    hash = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList(Arrays.asList(new Long[]
                    { id })));
                    if (hash.get(id) != null)
                    {
                        ccmailId.add((String) hash.get(id));
                    }
                }
            }

            if (mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.isNull("ADMIN_MAIL_ID"))
            {
                str = (String) mailSettings.get("ADMIN_MAIL_ID");
                // ADMIN_MAIL_ID is split on commas, unlike the semicolon-separated custom lists.
                ids = str.split(",");

                if (mailIdStr.indexOf("admp.deleg.hdt_deleg.cre_role.action_name.admin") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                        mailId.add(ids[i]);
                    }
                }
                if (ccmailIdStr.indexOf("admp.deleg.hdt_deleg.cre_role.action_name.admin") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                            ccmailId.add(ids[i]);
                    }
                }
            }

            // Drop placeholder or empty addresses and note that some recipients had no mail address
            if ((mailId.size() > 0 && (mailId.contains("-") || mailId.contains(""))) || (ccmailId.size() > 0 && (ccmailId.contains("-") || ccmailId.contains(""))))
            {
                String address;
                int count = 0;
                for (i = 0; i < mailId.size(); i++)
                {
                    address = (String) mailId.get(i);
                    if (!address.equalsIgnoreCase("-") && !address.equalsIgnoreCase(""))
                    {
                        count++;
                    }
                    else
                    {
                    	    sts = rb.getString("admp.reports.error.requires_email.send_mail");
                        // Removing the entry shifts later elements down by one. Decrementing i
                        // re-checks the same index, so adjacent bad entries are both removed.
                        mailId.remove(i);
                        i--;
                    }
                }

                for (i = 0; i < ccmailId.size(); i++)
                {
                    address = (String) ccmailId.get(i);
                    if (!address.equalsIgnoreCase("-") && !address.equalsIgnoreCase(""))
                    {
                        count++;
                    }
                    else
                    {
                     		sts = rb.getString("admp.reports.error.requires_email.send_mail");
                        ccmailId.remove(i);
                        i--;
                    }
                }
                // This status is replaced further down by the outcome of the send. It only
                // survives if an exception skips that step.
                if (count == 0)
                {
                    messageType = "error";
                    statusMessage = rb.getString("admp.reports.error.requires_email.send_mail");
                }
            }
   
                // The macro keys are localized strings from rb, so they must match the macro text
                // in the template's language.
                macroValues.put(rb.getString("admp.reports.dashboard.report_name_macro"), reportName);
        
                macroValues.put(rb.getString("admp.reports.export.object_count_macro"),objCount);
                macroValues.put(rb.getString("admp.reports_export.pageheader.generated_at_macro"), date);
                macroValues.put(rb.getString("client.computermanagement.domainName"), domainList);

            // Only "subject" and "content" are parsed. Any other key put into mailInputParams
            // would also be processed as HTML content.
            final Hashtable parsedMacroResult = parseMacro(mailInputParams, macroValues);
            final Hashtable mailSenderSettings = new Hashtable();
            mailSenderSettings.put("MAIL_SUBJECT", parsedMacroResult.get("subject"));
            mailSenderSettings.put("MAIL_CONTENT", parsedMacroResult.get("content"));
            ArrayList fileList = null;
            // For zip exports the attachment is always the fixed file ADMPReport.zip in
            // storageDir. fileExtension must be non-null, or this throws before the mail is sent.
            if (((String) inputParams.get("fileExtension")).equalsIgnoreCase("zip"))
            {
                fileList = new ArrayList();
                attachmentType = "ZIP";
                fileList.add(storageDir + File.separator + "ADMPReport.zip");
            }
            mailSenderSettings.put("ATTACHMENT_TYPE", attachmentType);

            Map<String, String> acKnowledge = SendMailAPI.sendAttachedMail(mailId, ccmailId, mailPriority, null, "", storageDir, (String) inputParams.get("exportFileName"), (String) inputParams.get("ZipPassword"), null, rb, mailSenderSettings, null, null, "HTML", false, Boolean.valueOf(false), fileList);
            String stsmsg = acKnowledge.get("STATUS");
            // The send counts as a success only if STATUS equals this resource key, ignoring case.
            // A null STATUS throws and is reported as a failure.
            Boolean status = (stsmsg.equalsIgnoreCase("admp.reports.schedule_report.statmsg.successfully_sent"));
            // CC addresses are merged into mailId only after sending, so the audit records every
            // recipient in a single list.
            for (i = 0; i < ccmailId.size(); i++)
            {
                mailId.add(ccmailId.get(i));
            }
            NotificationHistoryAuditUtil.auditNotificationHistory((String) inputParams.get("templateName"), NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId, (String) inputParams.get("DOMAIN_NAME"), (String) inputParams.get("reportName"), acKnowledge, mailId);
            if (status)
            {
                messageType = "success";
                // sts holds the "requires email" note when any blank or "-" address was dropped.
                // The empty string literal adds nothing to the result.
                statusMessage = rb.getString("admp.common.text.mail_sent_success") + "" + sts;
            }
            else
            {
                messageType = "error";
                statusMessage = rb.getString("admp.reports.schedule_report.statmsg.sending_failed") + "" + sts;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // A null stream or writer throws NullPointerException here. That exception is not
                // an IOException, so it escapes this handler, and the temp folder cleanup or
                // status output may not run.
                outputstream.flush();
                outputstream.close();
                ReportHandler.deleteExportedFiles(storageDir);
                // deleteExportedFiles runs first, then the whole folder is removed, including the
                // zip attachment.
                FileUtils.deleteDirectory(new File(storageDir));
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("status", messageType);
                jsonObj.put("message", statusMessage);
                jsonObj.put("additionalCssClass", "admp-top-0");
                jsonObj.put("show", true);
                writer.print(jsonObj);
                writer.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Replaces macros in each entry of content. The subject gets plain substitution. All other
     * entries get HTML-escaped values and are then sanitized, because they are sent as HTML. This
     * uses the static rb, so sendMail or the caller must set it first.
     */
    public static Hashtable<String, String> parseMacro(Hashtable<String, String> content, HashMap valueForMacros)
    {
        ArrayList allMacros;
        final Hashtable<String, String> output = new Hashtable<String, String>();
        final NotificationTemplate notificationTemplate = new NotificationTemplate();

        for (Map.Entry<String, String> val : content.entrySet())
        {
            String message = val.getValue();
            allMacros = new ArrayList();
            allMacros.addAll(notificationTemplate.getAllMacros(message));
            if (val.getKey().equalsIgnoreCase("subject"))
            {
                message = StrUtil.replaceMacros(valueForMacros, message, rb);
            }
            else
            {
                message = StrUtil.replaceMacrosWithHTMLEscape(valueForMacros, message, rb);
                message = CommonUtil.checkAndSanitizeHTML(message);
            }
            output.put(val.getKey(), message);
        }
        return output;
    }
}
