/*
 * Exports the delayed-task report with JasperReports. exportReport resolves the template path,
 * then picks a flat standard layout for xls and csv and a paged summary layout for other formats.
 * Both layouts fetch summary rows and per-task property lists through DelayedTaskUtil, replace
 * each row's task id in column OBJECT_PROPERTIES_ID with the row's index, and key the property
 * lists by that index. The standard layout edits one loaded design, fills it once and hands the
 * print to auditReportExporter. The summary layout fills the summary rows and then each row's
 * properties in chunks, saving each chunk as a temp .jrprint file and exporting the list of files.
 * The static rb field and the basepath field are set by exportReport and read by the private
 * methods, so those methods only work when reached through it.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener;
import com.adventnet.sym.adsm.common.webclient.delegation.HDTReportListener;
import com.adventnet.sym.adsm.common.webclient.fileserver.ReportJRRewindableDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

public class DelayedTaskReportListener extends HDTAuditReportListener {

    /**
     * Key used in two ways. Its int value is the column key in each summary row Hashtable, which
     * first holds the task's id and is then overwritten with the row index (or, for csv, the
     * flattened property text). It is also matched against each column's ATTRIB_ID to find the
     * properties column in the layout.
     */
    public static Long OBJECT_PROPERTIES_ID = 11175L;
    
    /**
     * Sets the inherited reportId that exportReport uses to read the ADSMReports row and the view
     * columns.
     */
    public DelayedTaskReportListener() {
        reportId = 7010;
    }

    /**
     * Delegates to the full overload with an empty column list and an empty JSONObject for params,
     * so callers without filter params go through the same export path.
     */
    @Override
    public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, ArrayList selectedColumnList) {

        return exportReport(schedulerName, filePath, attachmentType, format, techList, loginId, startTime, endTime, response, request, ascending, sortColumn, criteria, rb, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime, new ArrayList(), new JSONObject());
    }

    
    /**
     * Returns the value from the chosen export method, or true when an exception is caught before
     * that method runs, since isEmptyReport starts as true.
     */
    @Override
    public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, ArrayList selectedColumnList, JSONObject params) {
        String reportType = "standard";
        boolean isEmptyReport = true;
        // rb is static, so this assignment is seen by all instances; the private export methods
        // below read it for every localized string.
        DelayedTaskReportListener.rb = rb;

        // Keeps only the text before the first underscore, e.g. "xlsx_2" becomes "xlsx", so the
        // later substring checks see the base format.
        if (format != null && format.contains("_")) {
            String[] parts = format.split("_");
            format = parts[0];
        }


        // Case-insensitive substring check: "xls", "xlsx" and "csv" pick the flat standard layout,
        // and anything else, including null, picks summary. A null format becomes "pdf" below,
        // after this choice, so null ends up as a summary pdf export.
        if (format != null && (format.toLowerCase().indexOf("xls") != -1 || format.toLowerCase().indexOf("csv") != -1)) {

            reportType = "standard";

        } else {
            reportType = "summary";
        }

        try {
            // Columns chosen for this login. This list drives the layout and is edited in place by
            // the export methods, while the row fetch uses the list returned without a login id.
            ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);

            if (format == null) {
                format = "pdf";
            }

            // The report's first ADSMReports row supplies the template file name, the report-name
            // resource key and the description resource key.
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportFileName = (String) r.get("REPORT_FILE_NAME");
            String reportName = (String) r.get("REPORT_NAME");

            HashMap inputs = new HashMap();
            // Both values go into the inputs map that is later passed as fill parameters.
            inputs.put("desc", rb.getString((String) r.get("DESCRIPTION")));
            inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));

            // The standard layout always uses DelayedTaskReport.xml; summary keeps the template
            // named in REPORT_FILE_NAME.
            if (reportType.equals("standard")) {
                reportFileName = "DelayedTaskReport.xml";
            }

            // Falls back to server.home when product.home is unset. With a home of /opt/app,
            // basepath becomes /opt/app/webapps/adsm/ and the template becomes
            // /opt/app/webapps/adsm/jasperreports/jrxml/DelayedTaskReport.xml.
            productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }

            basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
            reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;

            // Creating the temp dir for storing the intermediate report files
            File fileDiscriptor = new File(basepath + "temp");
            // mkdirs also creates missing parents and does nothing when the directory exists; the
            // summary path writes its chunked .jrprint files here.
            fileDiscriptor.mkdirs();

            // Technicians are passed as null and objectIds as a fresh one-slot array, so the
            // caller's objectIds are not forwarded.
            isEmptyReport = exportDelayedTaskReport(reportFileName, format, attributelist, reportName, null, startTime, endTime, inputs, filePath, loginId, reportType, response, request, ascending, sortColumn, criteria, new Long[1], resultList, viewColumnList, fetchArchiveData, archiveTime, params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEmptyReport;
    }

    /**
     * Only dispatches on reportType; all other arguments pass through unchanged.
     */
    private boolean exportDelayedTaskReport(String reportFileName, String format, ArrayList attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId, String reportType, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, JSONObject params) {
        if (reportType.equals("standard")) {
            return exportStandardViewDelayedTaskReport(reportFileName, format, attributelist, reportName, technicians, fromTime, toTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime, params);
        } else {
            return exportSummaryViewDelayedTaskReport(reportFileName, format, attributelist, reportName, technicians, fromTime, toTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime, params);
        }
    }

    /**
     * Builds one report in a single fill: summary rows with an optional properties subreport (pdf,
     * html, xls) or a flattened properties column (csv), then exports it. Returns true whenever it
     * finishes, including after a caught exception.
     */
    private boolean exportStandardViewDelayedTaskReport(String reportFileName, String format, ArrayList attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, JSONObject params) {

        String reportType = "standard";
        // The login locale is the default; a request locale, when a request exists, takes
        // precedence.
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();

        if(request != null) {
            locale = I18NUtil.getDefaultLocale(request);
        }
        try {

            // reportName arrives as a resource key and is replaced by its localized text, which is
            // used for the design name and the title.
            reportName = rb.getString(reportName);
            
            int count = 0;
            ArrayList result = new ArrayList();
            ArrayList resultUniqueValues = new ArrayList();
            Hashtable detailsHashTable = new Hashtable();
            ArrayList printList = new ArrayList();

            ArrayList allAttribList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
            
            // new Boolean(ascending) is true only for "true" in any letter case; null or any other
            // text gives false.
            Hashtable list = DelayedTaskUtil.getRowsForDelayedTaskReport(allAttribList, new Boolean(ascending), sortColumn, criteria, loginId, rb, params);
            resultUniqueValues = (ArrayList) list.get("resultList");
            // The row count is recorded before any columns are dropped or values reshaped.
            setExportRowCount(resultUniqueValues.size());

            // Property lists keyed by the task id string; each list holds Hashtables with AttrName
            // and AttrValue.
            Hashtable detailsHashTableUniqueValues = DelayedTaskUtil.getProperties(loginId, rb, resultList, viewColumnList);

            // Links summary rows to their properties by position. Row 0 with id "q7" that has
            // properties gives detailsHashTable {0L: list}, and the row's column becomes 0L. A row
            // whose id has no entry gets no map entry but still gets its index.
            for (int i = 0; i < resultUniqueValues.size(); i++) {
                Hashtable summaryRow = (Hashtable) resultUniqueValues.get(i);
                String taskQueueId = (String) summaryRow.get(OBJECT_PROPERTIES_ID.intValue());

                ArrayList detailsList = new ArrayList();

                if (detailsHashTableUniqueValues.containsKey(taskQueueId)) {
                    detailsList = (ArrayList) detailsHashTableUniqueValues.get(taskQueueId);
                    detailsHashTable.put(new Long(i), detailsList);
                }
                // The cast to long autoboxes to Long, matching the new Long(i) keys, so later get
                // calls with this value find the list.
                summaryRow.put(OBJECT_PROPERTIES_ID.intValue(), (long) i);
                result.add(summaryRow);
            }

            boolean isDetailsAvailable = false;

            // csv has no subreport, so each row's properties are folded into the row's own column
            // as text.
            if (format.toLowerCase().indexOf("csv") != -1) {

                for (int ii = 0; ii < result.size(); ii++) {

                    Hashtable row = (Hashtable) result.get(ii);
                    ArrayList detailsList = null;
                    Long rowObjId = (Long) row.get(OBJECT_PROPERTIES_ID.intValue());

                    detailsList = (ArrayList) detailsHashTable.get(rowObjId);

                    if (detailsList == null) {
                        detailsList = new ArrayList();
                    }

                    JRDesignUtil.addUserPhotos(detailsList, format, rb);

                    if (!detailsList.isEmpty()) {
                        isDetailsAvailable = true;
                    }

                    // Builds "name : value ; " per property. Two properties Title=Mgr and Dept=IT
                    // give "Title : Mgr ; Dept : IT ; ", and a row with no properties gets an
                    // empty string.
                    StringBuilder rowsString = new StringBuilder("");
                    for (int i = 0; i < detailsList.size(); i++) {
                        Hashtable detailsRow = (Hashtable) detailsList.get(i);

                        rowsString.append(detailsRow.get("AttrName"));
                        rowsString.append(" ");
                        rowsString.append(":");
                        rowsString.append(" ");
                        rowsString.append(detailsRow.get("AttrValue"));
                        rowsString.append(" ");
                        rowsString.append(";");
                        rowsString.append(" ");
                    }

                    String rowValue = rowsString.toString();
                    // Removes the markup tags listed in these patterns so they do not appear as
                    // literal text in the csv cell.
                    rowValue = rowValue.replaceAll("\\<B>", "");
                    rowValue = rowValue.replaceAll("\\</B>", "");
                    rowValue = rowValue.replaceAll("\\<br/>", "");
                    rowValue = rowValue.replaceAll("\\<span*>", "");
                    rowValue = rowValue.replaceAll("\\<//span>", "");

                    // The Long index is overwritten with the text, so after this loop the column
                    // no longer links to detailsHashTable.
                    row.put(OBJECT_PROPERTIES_ID.intValue(), rowValue);
                }
            }

            // Data source over all rows; serial numbers start at the shared
            // STARTING_SERIAL_NUMBER.
            ReportJRDataSource dataSource = new ReportJRDataSource(result, new Hashtable(), showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER, format);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
            jasperDesign.setName(reportName);
            HashMap JrRewindDS = new HashMap();
            // For every format except csv, each properties list becomes a rewindable data source
            // keyed by the row index as a string, e.g. "0", and the map reaches the subreport as
            // SubReportDS.
            if (format.toLowerCase().indexOf("csv") == -1) {

                for(Object ent : detailsHashTable.entrySet()) {
                    Map.Entry<Long, ArrayList> entry = (Map.Entry<Long, ArrayList>) ent ;
                    Long key = entry.getKey();
                    ArrayList resArraylist = entry.getValue();
                    if (resArraylist == null) {
                        resArraylist = new ArrayList();
                    }
                    // An empty list gets one "-" / "-" row. Any non-empty list marks details as
                    // available, which later keeps the properties column and the subreport.
                    if (resArraylist.size() == 0) {
                        Hashtable rowHash = new Hashtable();
                        rowHash.put(new String("AttrName"), "-");
                        rowHash.put(new String("AttrValue"), "-");
                        resArraylist.add(rowHash);
                    } else {
                        isDetailsAvailable = true;
                    }
                    JRDesignUtil.addUserPhotos(resArraylist, format, rb);
                    JrRewindDS.put(key.toString(), new ReportJRRewindableDataSource(resArraylist));
                }

                inputs.put("SubReportDS", JrRewindDS);

                JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
                inputs.put("font_name_val", reportPDFFont.getPdfFontName());
                inputs.put("font_encoding_val", reportPDFFont.getPdfEncoding());
                inputs.put("locale_code_val", locale.getLanguage());

                // Points the subreport at the compiled .jasper file under basepath, which must
                // already exist.
                String subReportLoc = basepath + "jasperreports" + File.separator + "jasper" + File.separator + "AuditReportStandardSubreport.jasper";
                inputs.put("SubReportName", subReportLoc);
            }

            // From here reportFileName holds the output file name, no longer the template path.
            reportFileName = getFormattedFileName("DelayedTaskReport");
            // Flat formats drop decoration. csv, and xlsx when the flag is set, lose the title and
            // page header, and all flat formats lose the page footer. Since "xlsx" contains "xls",
            // an xlsx export with the flag false keeps its title and header.
            if ((format.toLowerCase().indexOf("xls") != -1) || (format.toLowerCase().indexOf("csv") != -1)) {
                if ((format.toLowerCase().indexOf("csv") != -1) || (exportDisableTitleHeaderBandXlsx && format.toLowerCase().indexOf("xlsx")!=-1)) {
					JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
					JRElement[] elements = titleBand.getElements();
					for (int i = 0; i < elements.length; i++) {
						titleBand.removeElement((JRDesignElement) elements[i]);
					}
					titleBand.setHeight(0);
					JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
					elements = pageHeaderBand.getElements();
					for (int i = 0; i < elements.length; i++) {
						pageHeaderBand.removeElement((JRDesignElement) elements[i]);
					}
					pageHeaderBand.setHeight(0);
                }
                JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();

                JRElement[] elements = pageFooterBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    pageFooterBand.removeElement((JRDesignElement) elements[i]);
                }
                pageFooterBand.setHeight(0);

                // Within this branch the format contains xls or csv, so the summary band is
                // cleared only for csv.
                if (format.toLowerCase().indexOf("xls") == -1) {
                    JRDesignBand summaryBand = (JRDesignBand) jasperDesign.getSummary();

                    elements = summaryBand.getElements();
                    for (int i = 0; i < elements.length; i++) {
                        summaryBand.removeElement((JRDesignElement) elements[i]);
                    }
                    summaryBand.setHeight(0);
                }

                //xls is flat. Hence pagination should be ignored.
                inputs.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            } else if ((format.toLowerCase().indexOf("pdf") != -1) || (format.toLowerCase().indexOf("html") != -1)) {
                //html might have pagination. Hence pagination should be allowed
                inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
            }
            // The template's detail band is expected to end with the subreport element. It is
            // taken out here and re-added after the columns are laid out, so it stays last. The
            // elements array is a snapshot, so later indices refer to the original positions even
            // after removals.
            JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            JRDesignBand summary = (JRDesignBand) jasperDesign.getSummary();
            JRDesignElement subreportElement = null;
            JRElement[] elements = detailBand.getElements();
            subreportElement = (JRDesignElement) elements[elements.length - 1];
            detailBand.removeElement((JRDesignElement) elements[elements.length - 1]);

            // csv also drops the original second-to-last element, which needs at least two
            // elements in the band.
            if (format.toLowerCase().indexOf("csv") != -1) {
                detailBand.removeElement((JRDesignElement) elements[elements.length - 2]);
            }
            // Finds the properties column by ATTRIB_ID; if no column matches, i ends at the list
            // size and nothing is removed.
            Properties detailsProp = null;
            int i;
            for (i = 0; i < attributelist.size(); i++) {
                Properties attributeProp = (Properties) attributelist.get(i);
                Integer columnName1 = (Integer) attributeProp.get("ATTRIB_ID");

                if (columnName1.equals(OBJECT_PROPERTIES_ID.intValue())) {
                    detailsProp = attributeProp;
                    break;
                }
            }

            // Removing and re-appending moves the properties column to the end, or drops it when
            // no row has properties. The list belongs to the caller, so the change persists.
            if (i < attributelist.size()) {
                attributelist.remove(i);
            }
            if (isDetailsAvailable && detailsProp != null) {
                attributelist.add(detailsProp);
            }
            // Empty widths mean there are no columns to lay out, which selects the no-data band
            // and a fill without a data source.
            Hashtable columnWidths = JRDesignUtil.calculateWidthForDelayedTaskReport(attributelist, result, new Hashtable(), format, reportType);

            if (!columnWidths.isEmpty()) {
                JRDesignUtil.fillBandForDelayedTaskReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0, rb, loginId, reportType, showSerialNo, locale);

                // The subreport comes back only for non-csv output when details are present.
                if ((subreportElement != null)&& (format.toLowerCase().indexOf("csv") == -1) && isDetailsAvailable) {
                    detailBand.addElement(subreportElement);
                }

                // Without details, two more of the original detail elements and the last summary
                // element are removed, which relies on the band holding at least three elements.
                if (!isDetailsAvailable) {
                    detailBand.removeElement((JRDesignElement) elements[elements.length - 2]);
                    detailBand.removeElement((JRDesignElement) elements[elements.length - 3]);
                    JRElement[] summaryEle = summary.getElements();
                    if (summaryEle.length > 0) {
                        summary.removeElement((JRDesignElement) summaryEle[summaryEle.length - 1]);
                    }
                }

            } else {
                JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
            }

            // Compiles only after all band edits; design changes made after this line would not
            // reach the report.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            DateTimeUtil.getFormatPatternsMap(loginId);
            JasperPrint print = null;

            if (reportName != null) {
                inputs.put("title", reportName);
            } else {
                inputs.put("title", " ");
            }

            inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));

            // Without columns, the fill receives no data source.
            if (!columnWidths.isEmpty()) {
                print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
            } else {
                print = JasperFillManager.fillReport(jasperReport, inputs);
            }

            printList.add(print);

            // Exports the single print; the output name is stripped of whitespace only when
            // streaming.
            auditReportExporter(printList, format, reportFileName, filePath, response, request, locale, loginId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Produces the paged summary layout for non-flat formats and hands xls and csv to the standard
     * method. It requires a request: with none, nothing is exported and false is returned. Output
     * is assembled from many temp .jrprint files, which are deleted in the finally block.
     */
    private boolean exportSummaryViewDelayedTaskReport(String reportFileName, String format, ArrayList attributelist, String reportName, Long[] technicians, long fromTime, long toTime, HashMap inputs, String filePath, Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, JSONObject params) {

        String reportType = "summary";
        // k numbers every temp file across both the summary and the details phases, so file names
        // do not repeat within one export.
        int k = 0;
        // The random id keeps the temp file names of separate exports apart.
        String tempFileId = UUID.randomUUID().toString();
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        // Running page count passed to each fill as AddToPgNumber, so each chunk or details
        // section knows how many pages come before it.
        int AddToPgNumber = 0;

        if(request != null) {
            locale = I18NUtil.getDefaultLocale(request);
        }

        if ((format.toLowerCase().indexOf("xls") != -1) || (format.toLowerCase().indexOf("csv") != -1)) {
            return exportStandardViewDelayedTaskReport(reportFileName, format, attributelist, reportName, technicians, fromTime, toTime, inputs, filePath, loginId, response, request, ascending, sortColumn, criteria, objectIds, resultList, viewColumnList, fetchArchiveData, archiveTime, params);
        } else {
            if (request != null) {
                JRArrayList summaryViewPrintList = new JRArrayList();
                try {
                    reportName = rb.getString(reportName);

                    ArrayList summaryResult = new ArrayList();
                    ArrayList summaryResultUniqueValues = new ArrayList();
                    Hashtable detailsHashTable = new Hashtable();
                    ArrayList detailsPrintList = new ArrayList();

                    // Same fetch and index relinking as the standard method.
                    ArrayList allAttribList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                    
                    Hashtable list = DelayedTaskUtil.getRowsForDelayedTaskReport(allAttribList, new Boolean(ascending), sortColumn, criteria, loginId, rb, params);
                    summaryResultUniqueValues = (ArrayList) list.get("resultList");
                    setExportRowCount(summaryResultUniqueValues.size());
                    Hashtable detailsHashTableUniqueValues = DelayedTaskUtil.getProperties(loginId, rb, resultList, viewColumnList);
                    
                    for (int i = 0; i < summaryResultUniqueValues.size(); i++) {
                        Hashtable summaryRow = (Hashtable) summaryResultUniqueValues.get(i);
                        String taskQueueId = (String) summaryRow.get(OBJECT_PROPERTIES_ID.intValue());

                        ArrayList detailsList = new ArrayList();

                        if (detailsHashTableUniqueValues.containsKey(taskQueueId)) {
                            detailsList = (ArrayList) detailsHashTableUniqueValues.get(taskQueueId);
                            detailsHashTable.put(new Long(i), detailsList);
                        }
                        summaryRow.put(OBJECT_PROPERTIES_ID.intValue(), (long) i);
                        summaryResult.add(summaryRow);
                    }

                    // Set to true here, so the column removal below is skipped and the properties
                    // column stays in the layout.
                    boolean isDetailsAvailable = true;
                    ArrayList summaryResultForDataSource = new ArrayList();
                    // Works on clones, so the anchor text stored below changes only the
                    // data-source copy, while summaryResult keeps the Long index that the details
                    // loop casts back to Long. Row 2 without properties shows "JR_PAGE_ANCHOR_0_1"
                    // in the data source but keeps 2L in summaryResult.
                    for (int i = 0; i < summaryResult.size(); i++) {
                        Hashtable summaryRow = (Hashtable) summaryResult.get(i);
                        summaryRow = (Hashtable) summaryRow.clone();
                        Long taskQueueId = (Long) summaryRow.get(OBJECT_PROPERTIES_ID.intValue());

                        ArrayList detailsList = new ArrayList();

                        if (detailsHashTable.containsKey(taskQueueId)) {
                            detailsList = (ArrayList) detailsHashTable.get(taskQueueId);
                        }
                        if (detailsList.size() == 0) {
                            summaryRow.put(OBJECT_PROPERTIES_ID.intValue(), "JR_PAGE_ANCHOR_0_1");
                        }
                        summaryResultForDataSource.add(summaryRow);
                    }


                    JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                    HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);


                    reportFileName = getFormattedFileName("DelayedTaskReport");

                    // Formats other than pdf and html leave IS_IGNORE_PAGINATION unset.
                    if (format.toLowerCase().indexOf("pdf") != -1 || format.toLowerCase().indexOf("html") != -1) {
                        // pdf might have pagination cannot be ignored
                        // html might have pagination. Hence pagination should be allowed
                        inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
                    }
                    JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
                    JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

                    if (!isDetailsAvailable) {
                        int i;
                        for (i = 0; i < attributelist.size(); i++) {
                            Properties attributeProp = (Properties) attributelist.get(i);
                            Integer columnName1 = (Integer) attributeProp.get("ATTRIB_ID");

                            if (columnName1.equals(OBJECT_PROPERTIES_ID.intValue())) {
                                break;
                            }
                        }

                        if (i < attributelist.size()) {
                            attributelist.remove(i);
                        }
                    }

                    // Widths are computed from the anchored copies, which are the same rows that
                    // get filled.
                    Hashtable columnWidths = JRDesignUtil.calculateWidthForDelayedTaskReport(attributelist, summaryResultForDataSource, new Hashtable(), format, reportType);
                    if (!columnWidths.isEmpty()) {
                        JRDesignUtil.fillBandForDelayedTaskReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0, rb, loginId, reportType, showSerialNo, locale);

                    } else {
                        JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
                    }
                    JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
                    DateTimeUtil.getFormatPatternsMap(loginId);
                    if (reportName != null) {
                        inputs.put("title", reportName);
                    } else {
                        inputs.put("title", " ");
                    }

                    inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                    inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                    inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
 
                    // Creating the temp dir for storing the intermediate report files
                    File fileDiscriptor = new File(basepath + "temp");
                    // mkdir creates only the last directory, so basepath itself must already
                    // exist.
                    if (!fileDiscriptor.exists()) {
                        fileDiscriptor.mkdir();
                    }
                    JasperPrint print = null;
                    // Chunks are 1-based. With splitNumber 100 and 250 rows, the sublists are
                    // [0,100), [100,200) and [200,250). When toIndex passes the size, it becomes
                    // size+1, so the final slice still ends at the last row.
                    int startindex = 1;
                    if (columnWidths.size() !=0 )
                    {
                        
                        // The loop advances by splitNumber, which must be positive or the loop
                        // never ends.
                        while(startindex <= summaryResultForDataSource.size()) {
                            Hashtable inputParams =new Hashtable();

                            inputs.put("AddToPgNumber", AddToPgNumber);
                            int toIndex = startindex + splitNumber;
                            if (toIndex > summaryResultForDataSource.size()){
                                toIndex = summaryResultForDataSource.size() + 1;
                            }
                            List sublist = summaryResultForDataSource.subList(startindex-1, toIndex-1);
                            ArrayList<String> summaryResultForDataSourceSublist = new ArrayList<>(sublist.size());
                            summaryResultForDataSourceSublist.addAll(sublist);

                            // startindex also seeds the serial numbers, so with splitNumber 100
                            // the second chunk numbers its rows from 101.
                            ReportJRDataSource dataSource = new ReportJRDataSource(summaryResultForDataSourceSublist, inputParams, showSerialNo, startindex, reportType);

                            print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
                            // This chunk's pages are added before the next fill reads
                            // AddToPgNumber.
                            AddToPgNumber += print.getPages().size(); 
                            
                            // Each filled chunk is written to disk, and only its path is added to
                            // the list.
                            JRSaver.saveObject(print, basepath + "temp" + File.separator + "AuditReportDetails-" + tempFileId + "-" + k + ".jrprint");

                            summaryViewPrintList.add(basepath + "temp" + File.separator + "AuditReportDetails-" + tempFileId + "-" + k + ".jrprint");
                            k++;
                            
                            startindex += splitNumber;
                        }
                    }
                    else
                    {
                            // With no columns, a single fill without data still produces one file,
                            // so the list is never empty.
                            print = JasperFillManager.fillReport(jasperReport, inputs);
                          AddToPgNumber += print.getPages().size();  
                            JRSaver.saveObject(print, basepath + "temp" + File.separator + "AuditReportDetails-" + tempFileId + "-" + k + ".jrprint");
                            
                        summaryViewPrintList.add(basepath + "temp" + File.separator + "AuditReportDetails-" + tempFileId + "-" + k + ".jrprint");
                    }
                    
                    
                    // The same details template is loaded twice: jasperDes keeps all bands, while
                    // desWithoutDetailBand gets its detail and column header hidden for tasks with
                    // no properties.
                    String auditRepDetails = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "AuditReportDetails.xml";
                    JasperDesign jasperDes = JRXmlLoader.load(auditRepDetails);
                    JasperDesign desWithoutDetailBand = JRXmlLoader.load(auditRepDetails);
                    
                    JRDesignBand detailsBand = (JRDesignBand) desWithoutDetailBand.getDetail();                
                    if(detailBand != null)
                    {
                        JRDesignUtil.hideBand(detailsBand);
                    }
                    JRDesignBand columnHeaderBand = (JRDesignBand) desWithoutDetailBand.getColumnHeader();
                    if(columnHeaderBand != null){
                        JRDesignUtil.hideBand(columnHeaderBand);
                    }
                    HDTReportListener.setPDFFontForTitleBand(format, jasperDes, locale, loginId);
                    // The auditPhoto String parameter is declared only on the full design.
                    JRDesignParameter param = new JRDesignParameter();
                    param.setValueClass(java.lang.String.class);
                    param.setName("auditPhoto");
                    jasperDes.addParameter(param);

                    // pdf only: every text field in the full design's detail and summary bands
                    // gets a 12-point font built from the locale's PDF font, and other element
                    // types are untouched.
                    if (format.toLowerCase().indexOf("pdf") != -1) {
                        JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
                        JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);                    //No I18N
                        
                        JRElement elements1[];
                        if(jasperDes.getDetail() != null)
                        {
                                JRDesignBand subDetailBand = (JRDesignBand) jasperDes.getDetail();
                                elements1 = subDetailBand.getElements();
                                
                                for (int i = 0; i < elements1.length; i++) {
                                    if(elements1[i] instanceof JRDesignTextField){
                                        ((JRDesignTextField)elements1[i]).setFont(normalFont);
                                    }
                                }
                        }
                        if(jasperDes.getSummary() != null)
                        {
                                JRDesignBand summaryBand = (JRDesignBand) jasperDes.getSummary();
                                elements1 = summaryBand.getElements();
                                
                                for (int i = 0; i < elements1.length; i++) {
                                    if(elements1[i] instanceof JRDesignTextField){
                                        ((JRDesignTextField)elements1[i]).setFont(normalFont);
                                    }
                                }
                        }
                    }
                                        
                    // Both designs compile once and are reused for every task.
                    JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
                    JasperReport jasperRepWithoutDetailBand = JasperCompileManager.compileReport(desWithoutDetailBand);
                    // Walks the summary rows in their original order, using each row's index to
                    // find its list; rows with no entry in detailsHashTable add no details
                    // section.
                    for (int i = 0; i < summaryResult.size(); i++) {
                        Hashtable summaryRow = (Hashtable) summaryResult.get(i);
                        Long objId = (Long) summaryRow.get(OBJECT_PROPERTIES_ID.intValue());
                        ArrayList detailsList = (ArrayList) detailsHashTable.get(objId);
                        if (detailsList != null) {
                            boolean isDetailsListEmpty = false;
                            JasperReport jReport = null;
                            // An empty list gets one blank row so the fill still produces a
                            // section, and the report without the detail and column header bands
                            // is used. The row is appended to the list stored in detailsHashTable.
                            if (detailsList.size() == 0) {
                                isDetailsListEmpty = true;
                                jReport = jasperRepWithoutDetailBand;
                                Hashtable hash = new Hashtable();
                                hash.put("AttrName", " ");
                                hash.put("AttrValue", " ");
                                detailsList.add(hash);
                            } else {
                                jReport = jasperRep;
                            }

                            JRDesignUtil.addUserPhotos(detailsList, format, rb);
                            // inputs is one map reused for every fill, so each per-task key is set
                            // again here to replace the previous task's values.
                            if (reportName != null) {
                                inputs.put("title", reportName);
                            } else {
                                inputs.put("title", " ");
                            }

                            // Header values come from fixed column keys of the summary row; the
                            // else branch gives localized placeholder labels.
                            if (summaryRow != null) {
                                inputs.put("ObjectName", summaryRow.get(11174));
                                inputs.put("DomainName", summaryRow.get(11172));
                                inputs.put("TechnicianName", summaryRow.get(11173));
                                inputs.put("ActionName", summaryRow.get(11171));
                                inputs.put("ActionTime", summaryRow.get(11172));
                            } else {
                                inputs.put("ObjectName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name"));
                                inputs.put("DomainName", rb.getString("client.computermanagement.domainName"));
                            }

                            inputs.put("TechName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
                            inputs.put("ActName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
                            inputs.put("ObjName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.object_name")); 
                            inputs.put("ActTime", rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
                            inputs.put("summaryView", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view").toLowerCase());
                            inputs.put("AttribName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_name"));
                            inputs.put("AttribValue", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_value"));
                            inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                            inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                            inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
                            // ObjectId is the row index as text, not the task id.
                            inputs.put("ObjectId", objId.toString());
   
                            // startindex restarts for each task's properties, while AddToPgNumber
                            // and k keep counting.
                            startindex = 1;

                            // Same chunking as the summary pages: toIndex is capped only when it
                            // goes past the size. With splitNumber 100 and 100 details, the only
                            // slice is [0,100).
                            while(startindex <= detailsList.size()) {

                                inputs.put("AddToPgNumber", AddToPgNumber);

                                int toIndex = startindex + splitNumber;
                                if (toIndex > detailsList.size()){
                                    toIndex = detailsList.size() + 1;
                                }

                                List sublist = detailsList.subList(startindex-1, toIndex-1);
                                ArrayList<String> summaryResultForDataSourceSublist = new ArrayList<>(sublist.size());
                                summaryResultForDataSourceSublist.addAll(sublist);
                                ReportJRRewindableDataSource datasrc = new ReportJRRewindableDataSource(summaryResultForDataSourceSublist);

                                // Each chunk of properties fills the chosen report and is saved
                                // under a DelayedTaskReportDetails name. These files follow all
                                // the summary files in list order, so every task's section comes
                                // after the summary pages.
                                JasperPrint jrPrintObject = JasperFillManager.fillReport(jReport, inputs, datasrc);
                                AddToPgNumber += jrPrintObject.getPages().size();
                                JRSaver.saveObject(jrPrintObject, basepath + "temp" + File.separator + "DelayedTaskReportDetails-" + tempFileId + "-" + k + ".jrprint");
                                summaryViewPrintList.add(basepath + "temp" + File.separator + "DelayedTaskReportDetails-" + tempFileId + "-" + k + ".jrprint");
                                k++;
                                startindex += splitNumber;
                            }
                        }
                    }

                    summaryViewPrintList.addAll(detailsPrintList);
                    // The export takes the temp file paths in list order: summary chunks first,
                    // then each task's detail chunks.
                    auditReportExporterWithHugeData(summaryViewPrintList, format, reportFileName, filePath, response, request, locale, loginId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // deleteJRFiles runs in finally, so it is called after both success and
                    // failure.
                    summaryViewPrintList.deleteJRFiles();
                }

                // Returns true whenever a request was present, including after a caught exception.
                return true;
            }
        }

        return false;
    }
    
    /**
     * Writes printList in the requested format, either under filePath or, when filePath is null,
     * to the HTTP response, using the login's export password. It records the exporter's output
     * file through setExportFileName in every branch, including unknown formats.
     */
    public static void auditReportExporter(ArrayList printList, String format, String reportFileName, String filePath, HttpServletResponse response, HttpServletRequest request, Locale locale, Long loginId) throws Exception {
        String password = PasswordUtil.getExportFilePassword(loginId);
        ReportExporter exporter = new ReportExporter(format.toLowerCase(), password);

        // Formats are matched by case-insensitive substring, and xlsx is tested before xls because
        // "xlsx" also contains "xls".
        if ((format.toLowerCase().indexOf("pdf") != -1)) {
            if (filePath != null) {
                exporter.exportAsPdf(printList, reportFileName, new Long(0), filePath);
            } else {
                // Whitespace is stripped only from streamed names, e.g. "Delayed Task Report"
                // becomes "DelayedTaskReport".
                reportFileName = reportFileName.replaceAll("\\s", "");
                exporter.exportAsPdf(printList, reportFileName, response, locale, loginId);
            }

        } else if ((format.toLowerCase().indexOf("html") != -1)) {
            if (filePath != null) {
                exporter.exportAsHtml(printList, filePath + File.separator + reportFileName + ".html", new HashMap());
            } else {
                reportFileName = reportFileName.replaceAll("\\s", "");
                // Streaming html needs a non-null request for its session.
                exporter.exportAsHtml(printList, reportFileName, response, request.getSession());
            }
        } else if ((format.toLowerCase().indexOf("xlsx") != -1)) {
            if (filePath != null) {
                exporter.exportAsExcelForXlsx(printList, filePath + File.separator + reportFileName + ".xlsx", null); 
            } else {
                reportFileName = reportFileName.replaceAll("\\s", "");
                exporter.exportAsXlsx(printList, reportFileName, response);
            }
        } else if ((format.toLowerCase().indexOf("xls") != -1)) {
            // xls always writes under filePath; this branch has no streaming case.
            exporter.exportAsExcel(printList, filePath + File.separator + reportFileName + ".xls");

        } else if ((format.toLowerCase().indexOf("csv") != -1)) {
            if (filePath != null) {
                exporter.exportAsCsv(printList, filePath + File.separator + reportFileName + ".csv", loginId);
            } else {
                reportFileName = reportFileName.replaceAll("\\s", "");
                exporter.exportAsCsv(printList, reportFileName, response, loginId);
            }
        } else {
            // Unmatched formats are only logged, and nothing is written.
            reportLogger.log(Level.INFO, "Invalid Report Type");
        }
        setExportFileName(exporter.getExportFile());
    }

    /**
     * Removes every '/' from the name by splitting on it and joining the pieces, e.g. "a/b/c"
     * becomes "abc". Other characters, including backslashes, stay, and null is returned
     * unchanged.
     */
    private static String getFormattedFileName(String reportFileName) {


        if (reportFileName != null) {
            String reportFileName1 = reportFileName;
            Vector vector = new Vector();
            String strTemp = new String();
            for (int i=0; i< reportFileName1.length(); i++) {
                char c = '/' ;
                if (reportFileName1.charAt(i) == c) {
                    vector.add(strTemp);
                    strTemp = new String();
                } else {
                    strTemp = strTemp + reportFileName1.charAt(i);
                }
            }
            vector.add(strTemp);
            String newreportFileName = "";
            for (int j=0; j < vector.size(); j++) {
                String name = (String)vector.elementAt(j);
                newreportFileName = newreportFileName + name;
            }
            reportFileName = newreportFileName;
        }
        return reportFileName;
    }
}
