/*
 * Builds anomaly audit reports from the ADMPUEBAAnomalyReport and ADMPUEBAAnomalyEventDetails
 * tables and streams them through JasperReports as PDF, HTML, XLSX or CSV. exportReport works out
 * the format and view, trims the columns to the caller's selection, resolves the template path
 * under the product home, and then hands off to the standard or summary exporter. Both exporters
 * read the anomaly rows with getAnomalySummaryList and the per-anomaly parameters with
 * getProperties. They lay out columns on a loaded design, compile and fill it, and pass the prints
 * to an exporter that writes to the servlet response. The row count, the resource bundle, basepath
 * and the export file name are stored in static or inherited fields during an export, so the
 * getters return whatever the most recent export left there.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAConstants;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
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
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Report listener for the anomaly report; the inherited reportId selects both the view columns and
 * the ADSMReports row that the export uses.
 */
public class AnomalyReportListener extends HDTAuditReportListener {
    /**
     * Static, so every instance and every thread shares one count; setExportRowCount overwrites it
     * on each export, before the zero-row check.
     */
    private static int exportCount = 0;

    /**
     * Sets the inherited reportId, which exportReport and both exporters pass to
     * ReportAttributeHandler and ReportHandler to find this report's columns and template details.
     */
    public AnomalyReportListener() {
        reportId = 7008;
    }

    /**
     * Entry point for an export: resolves format and view, trims the columns, builds the template
     * path and delegates. It returns what the exporter returns: false only when the anomaly count
     * is zero, and true otherwise, including when an exception is caught here.
     */
    @Override
    public boolean exportReport(String schedulerName, String filePath, String attachmentType, String format, ArrayList techList, 
            Long loginId, long startTime, long endTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, 
            Criteria criteria, AdventNetResourceBundle rb, Long[] objectIds, Hashtable resultList, ArrayList viewColumnList, boolean fetchArchiveData, Long archiveTime, ArrayList selectedColumnList) {
        String reportType = "standard";
        boolean isEmptyReport = true;
        // Stores the bundle in an inherited static field, so code that reads it afterwards sees
        // the bundle of the latest export.
        AnomalyReportListener.rb = rb;
        // A format can carry the view as a suffix. For example "pdf_summary" becomes format "pdf"
        // and reportType "summary", while plain "pdf" keeps the default "standard".
        if (format != null && format.contains("_")) {
            String[] parts = format.split("_");	
            format = parts[0];
            reportType = parts[1];
        }
        // Spreadsheet and CSV output has no summary layout, so "xls_summary" or "csv_summary"
        // falls back to the standard view. The substring test on "xls" also catches "xlsx".
        if(reportType!=null&&reportType.equals("summary")&&format!=null&&(format.toLowerCase().indexOf("xls") !=-1||format.toLowerCase().indexOf("csv") !=-1)) {
            reportType="standard";
        }
        try {
            // The full view-column list for this report and login; it is narrowed below to the
            // columns the caller selected.
            ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId); //To get the attribute to be filtered.							
            // A clone is iterated while entries are removed from the original, which avoids
            // shifting the indexes of the list being walked.
            ArrayList attribListTemp = (ArrayList) attributelist.clone();
            for(int i=0;i<attribListTemp.size();i++){
                Properties attribProp = (Properties)attribListTemp.get(i);
                Integer attribId = (Integer)attribProp.get("ATTRIB_ID");
                // An empty selectedColumnList keeps every column. Otherwise each attribute whose
                // ATTRIB_ID is not in the selection is dropped.
                if(selectedColumnList.size()>0 && !selectedColumnList.contains(attribId)){
                    attributelist.remove(attribProp);
                }
            }
            // The default to pdf comes after the view check above, so a null format always ends in
            // the standard view.
            if(format == null){
                format = "pdf";
            }
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String reportFileName = (String)r.get("REPORT_FILE_NAME");
            String reportName = (String)r.get("REPORT_NAME");
            HashMap inputs = new HashMap();
            // The DESCRIPTION column of the report row is a bundle key, not display text, so it is
            // resolved through rb.
            inputs.put("desc",rb.getString((String)r.get("DESCRIPTION")));
            inputs.put("date",DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));			
            // The standard view always uses the AnomalyReport.xml template. The summary view keeps
            // the REPORT_FILE_NAME stored for the report.
            if(reportType.equals("standard")){
                reportFileName = "AnomalyReport.xml";
            }
            // Falls back to server.home when product.home is unset. If neither is set, the path
            // below starts with the text "null".
            productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");		
            }
            // basepath is an inherited field that both exporters read later for the temp
            // directory, the subreport and the details template, so it has to be set before
            // exportAuditReport runs.
            basepath = productHome+File.separator+"webapps"+File.separator+"adsm"+File.separator;
            reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
            isEmptyReport = exportAuditReport(reportFileName, format, attributelist, reportName, inputs, loginId, reportType, response, request, ascending ,sortColumn, criteria, rb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isEmptyReport;
    }

    /**
     * Chooses the exporter by view: "standard" goes to the standard exporter and any other value
     * to the summary exporter.
     */
    private boolean exportAuditReport(String reportFileName, String format ,ArrayList attributelist, String reportName, HashMap inputs,Long loginId, String reportType, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb) {
        if (reportType.equals("standard")) {
            return exportStandardViewAuditReport(reportFileName, format,attributelist,reportName,inputs,loginId,response, request, ascending, sortColumn, criteria, rb);  
        } else {
            return exportSummaryViewAuditReport(reportFileName, format,attributelist,reportName,inputs,loginId,response, request, ascending, sortColumn, criteria, rb);
        }
    }

    /**
     * This method returns the essential details of anomalies.
     * 
     * @param attributeList
     * @param startIndex
     * @param range
     * @param ascending
     * @param sortColumn
     * @param criteria
     * @param loginId
     * @return {@link Hashtable}<{@link String}, {@link ArrayList}> containing the anomaly ID List and List of essential anomaly details.
     */
    public static Hashtable<String, ArrayList> getAnomalySummaryList(ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria, Long loginId, AdventNetResourceBundle rb) {
        Hashtable<String, ArrayList> resultList = new Hashtable<>();
        ArrayList<Hashtable> summaryList = new ArrayList<Hashtable>();
        try {
            // Query Initialization
            SelectQuery sq = new SelectQueryImpl(new Table("ADMPUEBAAnomalyReport"));
            sq.setCriteria(criteria);
            ArrayList selectColumnList = new ArrayList();
            // Adding needed Column to Query.
            Boolean messageColumn = false, actualValueColumn = false, expectedValueColumn = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String table = attributeProperties.getProperty("TABLE_NAME");
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                // The ID is parsed through toString, so this loop accepts an Integer or a String
                // ATTRIB_ID. The reading loop further down casts it straight to Integer.
                Integer attributeId =Integer.valueOf(attributeProperties.get("ATTRIB_ID").toString());
                Column column = Column.getColumn(table, columnName);
                // Sorting is applied only when sortColumn matches the column name of one of the
                // listed attributes. Any other value leaves the query unsorted.
                if (sortColumn != null && sortColumn.equals(columnName)) {
                    sq.addSortColumn(new SortColumn(new Column(table, sortColumn), ascending));
                }
                selectColumnList.add(column);
                // These flags record which formatted attributes are requested, so the columns
                // their formatters depend on can be added later without selecting a column twice.
                if (attributeId.equals(ADMPUEBAConstants.MESSAGE_ATTRIB_ID)) {
                    messageColumn = true;
                }
                if (attributeId.equals(ADMPUEBAConstants.UEBA_ACTUAL_VALUE)) {
                    actualValueColumn = true;
                }
                if (attributeId.equals(ADMPUEBAConstants.UEBA_EXPECTED_VALUE)) {
                    expectedValueColumn = true;
                }
            }
            sq.addSelectColumns(selectColumnList);
            //Add some mandatory column to process.
            sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport","ANOMALY_ID"));
            // The message and value formatters read the anomaly type and pattern columns from the
            // same row. Those columns are therefore fetched whenever any of the three formatted
            // attributes is shown, together with whichever of the three value columns is not
            // already selected.
            if (expectedValueColumn || actualValueColumn || messageColumn) {
                sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_ANOMALY_TYPE"));
                sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "BASE_MODEL_PATTERN"));
                sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "PATTERN_ANOMALY_TYPE"));
                if (!expectedValueColumn){
                    sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_EXPECTED_VALUE"));
                }
                if (!actualValueColumn){
                    sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_ACTUAL_VALUE"));
                }
                if (!messageColumn) {
                    sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_ANOMALY_MESSAGE"));
                }
            }
            // A startIndex of -1 means no range, so the whole filtered result comes back. Both
            // exporters call the method this way.
            if (startIndex != -1) {
                sq.setRange(new Range(startIndex,range));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            ArrayList<Long> anomalyIdList = new ArrayList<>();
            // With no matching rows, both lists are returned empty rather than absent.
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADMPUEBAAnomalyReport");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    // Maps an attribute ID to its display string. Hashtable rejects null values,
                    // which is why null columns are skipped below and leave no key.
                    Hashtable<Integer, String> rowData = new Hashtable<>();
                    for (int i = 0; attributeList != null && i < attributeList.size(); i++) {
                        try {
                            Properties attributeProperties = (Properties) attributeList.get(i);
                            String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                            Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
                            if (row.get(columnName) != null) {
                                String columnValue = row.get(columnName).toString();
                                // Audit time is stored as epoch milliseconds and is turned into
                                // the login's date format. For example, a stored "1700000000000"
                                // becomes a formatted date string.
                                if (attributeId.equals(ADMPUEBAConstants.AUDIT_TIME_ATTRIB_ID)) {
                                    columnValue = DateTimeUtil.formatDate( Long.valueOf(columnValue),loginId);
                                } else if (attributeId.equals(ADMPUEBAConstants.ANOMALY_ID)) {
                                    anomalyIdList.add(Long.valueOf(columnValue));
                                } else if (attributeId.equals(ADMPUEBAConstants.UEBA_ACTUAL_VALUE)||attributeId.equals(ADMPUEBAConstants.UEBA_EXPECTED_VALUE)) {
                                    columnValue = ADMPUEBAUtil.getMessageValue(row, attributeId, columnValue,rb);
                                } else if (attributeId.equals(ADMPUEBAConstants.MESSAGE_ATTRIB_ID)) {
                                    // The message goes through the message formatter, whose last
                                    // argument here is true, and the row supplies the type and
                                    // pattern context selected above.
                                    columnValue = ADMPUEBAUtil.getAnomalyMessageValue(row, attributeId, columnValue,rb, true); 
                                }

                                // Every value, including formatted dates and IDs, is passed
                                // through rb.getString before it is stored.
                                rowData.put(attributeId, rb.getString(columnValue));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    summaryList.add(rowData);
                }

            }
            // Callers read the results back under the keys "anomalyIdList" and "summaryList". If
            // the query throws first, neither key is present and the callers' lookups return null.
            resultList.put("anomalyIdList", anomalyIdList);
            resultList.put("summaryList", summaryList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

    /**
     * Groups anomaly event parameters by anomaly ID. Each anomaly maps to a list of Hashtables
     * with AttrName and AttrValue keys, in the order the rows come back.
     */
    public static Hashtable<Long, ArrayList> getProperties(ArrayList anomalyList, Long loginId, ResourceBundle rb) {
        Hashtable<Long, ArrayList> propsList = new Hashtable<>();
        try {
            // Selects event-detail rows whose ANOMALY_ID relates to the collected IDs through
            // comparator 8.
            Criteria crit = new Criteria(Column.getColumn("ADMPUEBAAnomalyEventDetails", "ANOMALY_ID"), anomalyList.toArray(), 8);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUEBAAnomalyEventDetails", crit);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("ADMPUEBAAnomalyEventDetails");
                while (itr.hasNext()) {
                    Row eventRow = (Row) itr.next();
                    Long anomalyId = (Long) eventRow.get("ANOMALY_ID");
                    String paramName = (String) eventRow.get("PARAM_NAME");
                    String paramValue = (String) eventRow.get("PARAM_VALUE");
                    // Session key, audit ID and event ID rows are left out of the report entirely.
                    if (paramName.equalsIgnoreCase("SESSION_KEY") || paramName.equalsIgnoreCase("AUDIT_ID") || paramName.equalsIgnoreCase("EVENT_ID")){
                        continue;
                    } else if (paramName.equalsIgnoreCase("TIME") || paramName.equalsIgnoreCase("EXECUTION_FINISH_TIME") || paramName.equalsIgnoreCase("CREATION_TIME")) {
                        paramValue = DateTimeUtil.formatDate( Long.valueOf(paramValue),loginId);
                    } else {
                        // All other parameter values are treated as bundle keys and resolved
                        // through the passed bundle.
                        paramValue = rb.getString(paramValue);
                    }
                    // A list is created only after a row passes the skip test above, so an anomaly
                    // whose rows were all skipped, or that has no rows, has no key here rather
                    // than an empty list.
                    if (propsList.get(anomalyId) == null) {
                        propsList.put(anomalyId, new ArrayList<>());
                    }
                    ArrayList anomalyProp = propsList.get(anomalyId);
                    Hashtable<String,String> anomalyPropValues = new Hashtable<>();
                    anomalyPropValues.put("AttrName", paramName);
                    anomalyPropValues.put("AttrValue", paramValue);
                    anomalyProp.add(anomalyPropValues);                    
                    propsList.put(anomalyId, anomalyProp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return propsList;
    }


    /**
     * Summary view for PDF and HTML. It prints a main table of anomalies, then a details section
     * for each anomaly that has parameters. Each filled print is saved to a temp .jrprint file,
     * all the files are exported as one document, and they are deleted at the end.
     */
    private boolean exportSummaryViewAuditReport(String reportFileName, String format ,ArrayList attributelist,
            String reportName, HashMap inputs,Long loginId, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb){
        String reportType = "summary";
        int k=0;
        // A random ID in every temp file name keeps the files of exports that run at the same time
        // apart in the shared temp directory.
        String tempFileId = UUID.randomUUID().toString();
        String tempFilePath = basepath + "temp";
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        Locale locale=I18NUtil.getDefaultLocale(loginId);
        AnomalyReportListener.rb = rb;
        // A running page offset. It is passed into every fill so that the page numbers continue
        // across the separately filled prints, and it grows by each print's page count.
        int AddToPgNumber=0;
        if(request!=null){
            locale=I18NUtil.getDefaultLocale(request);
        }
        // Spreadsheet and CSV formats have no summary layout and are sent to the standard exporter
        // instead.
        if(format.toLowerCase().indexOf("xls") !=-1||format.toLowerCase().indexOf("csv") !=-1){
            return exportStandardViewAuditReport(reportFileName, format,attributelist,reportName,inputs,loginId,response, request, ascending, sortColumn, criteria, rb);
        }else{
            JRArrayList summaryViewPrintList = new JRArrayList();
            try{
                reportName = rb.getString(reportName);
                //Get the total count of anomalies. If 0, return as no data found.
                int count = AdminAuditReportAction.getCount(criteria, "ADMPUEBAAnomalyReport");
                // The count is recorded before the zero check, so getExportRowCount reports 0 for
                // an empty export.
                setExportRowCount(count);
                ArrayList anomalyResult = new ArrayList();
                ArrayList anomalyIdList = new ArrayList();
                // The query uses every view column, so the IDs and sort columns are available
                // whatever the user selected. The layout below uses the trimmed attributelist.
                ArrayList allAttribList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
                if (count == 0) {
                    return false;
                }
                if (ascending == null) {
                    ascending = "false";
                }
                Hashtable<String, ArrayList> resultList = getAnomalySummaryList(allAttribList, -1, -1, Boolean.parseBoolean(ascending), sortColumn, criteria,loginId,rb);
                anomalyResult = resultList.get("summaryList");
                anomalyIdList = resultList.get("anomalyIdList");
                Hashtable detailsHashTable = getProperties(anomalyIdList, loginId,rb);
                ArrayList summaryResultForDataSource = new ArrayList();
                for (int i=0;i<anomalyResult.size();i++){
                    Hashtable summaryRow = (Hashtable)anomalyResult.get(i);
                    // The row is cloned so that the marker set below does not change the rows that
                    // the details loop reads later.
                    summaryRow = (Hashtable)summaryRow.clone();
                    // Every row must carry an ANOMALY_ID value. Without one, parseLong throws, and
                    // the catch below ends the export.
                    Long anomalyId = Long.parseLong((String)summaryRow.get(ADMPUEBAConstants.ANOMALY_ID));
                    ArrayList detailsList = (ArrayList)detailsHashTable.get(anomalyId);
                    if(detailsList!=null&&detailsList.size()==0){
                        // When an anomaly's details list exists but is empty, its ID cell is
                        // replaced by the fixed anchor text "JR_PAGE_ANCHOR_0_1".
                        summaryRow.put(ADMPUEBAConstants.ANOMALY_ID, "JR_PAGE_ANCHOR_0_1");
                    }
                    summaryResultForDataSource.add(summaryRow);
                }
                JasperDesign jasperDesign =  JRXmlLoader.load(reportFileName);
                HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
                // Any '/' is stripped from the base name to give the exported file name. For
                // "AnomalyReport", nothing changes.
                reportFileName = getFormattedFileName("AnomalyReport");
                if(format.toLowerCase().indexOf("pdf")!=-1 || format.toLowerCase().indexOf("html")!=-1){
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }
                JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader(); 
                JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
                // Column widths come from the trimmed attributes and the row contents. An empty
                // result means there is nothing to lay out, and the no-data band is filled in
                // instead.
                Hashtable columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributelist, summaryResultForDataSource, new Hashtable(), format, reportType, ADMPUEBAConstants.ANOMALY_ID, true, true);
                if (!columnWidths.isEmpty()) {
                    JRDesignUtil.fillBandForAuditReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0, rb, loginId, reportType, showSerialNo, false,locale,ADMPUEBAConstants.ANOMALY_ID, true);
                } else {
                    JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
                }
                JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
                if(reportName != null){
                    inputs.put("title",reportName);
                }else{
                    inputs.put("title"," ");
                }								
                inputs.put("Description",rb.getString("admp.reports_export.pageheader.description"));
                inputs.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
                inputs.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
                // Creates the temp directory under basepath if it is missing, before the first
                // jrprint file is written.
                new File(tempFilePath).mkdirs();
                if (!columnWidths.isEmpty()) {
                    // Fills the table in chunks of splitNumber rows. For example, with 250 rows
                    // and a split of 100, startindex runs 1, 101, 201, and the sublists are
                    // [0,100), [100,200) and [200,250), because toIndex is capped at size+1.
                    for(int startindex = 1 ; startindex <= summaryResultForDataSource.size() ; startindex = startindex + splitNumber){
                        Hashtable inputParams = new Hashtable();
                        inputs.put("AddToPgNumber",AddToPgNumber);
                        int toIndex = startindex+splitNumber;
                        if(toIndex > summaryResultForDataSource.size()){
                            toIndex = summaryResultForDataSource.size()+1;
                        }
                        // The sublist is copied into a new list so the data source does not hold a
                        // view into the full list.
                        List sublist = summaryResultForDataSource.subList(startindex-1,toIndex-1);
                        ArrayList<String> summaryResultForDataSourceSublist = new ArrayList<>(sublist.size());
                        summaryResultForDataSourceSublist.addAll(sublist);
                        // startindex is passed so that serial numbers continue across chunks
                        // instead of starting again at 1 in each print.
                        ReportJRDataSource dataSource = new ReportJRDataSource(summaryResultForDataSourceSublist, inputParams, showSerialNo, startindex,reportType);

                        JasperPrint print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
                        AddToPgNumber+=print.getPages().size();
                        // Each filled print is written to disk and only its path is kept, so a
                        // large result is not held in memory as JasperPrint objects. k numbers the
                        // files in the order they are exported.
                        JRSaver.saveObject(print,tempFilePath+File.separator+"AuditReportDetails-"+tempFileId+"-"+k+".jrprint");
                        summaryViewPrintList.add(tempFilePath+File.separator+"AuditReportDetails-"+tempFileId+"-"+k+".jrprint");
                        k++;

                    }
                }else{
                    // With no columns, the report is filled once without a data source, which
                    // produces the no-data layout.
                    JasperPrint print = JasperFillManager.fillReport(jasperReport, inputs);
                    AddToPgNumber+=print.getPages().size();
                    JRSaver.saveObject(print,tempFilePath+File.separator+"AuditReportDetails-"+tempFileId+"-"+k+".jrprint");
                    summaryViewPrintList.add(tempFilePath+File.separator+"AuditReportDetails-"+tempFileId+"-"+k+".jrprint");

                }
                // The details template is loaded twice: once as is, and once with its detail and
                // column header bands hidden.
                String auditRepDetails = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"AuditReportDetails.xml";
                JasperDesign jasperDes =  JRXmlLoader.load(auditRepDetails);
                JasperDesign desWithoutDetailBand = JRXmlLoader.load(auditRepDetails);
                JRDesignBand detailsBand = (JRDesignBand)desWithoutDetailBand.getDetail();
                if(detailBand!=null){
                    JRDesignUtil.hideBand(detailsBand);
                }
                JRDesignBand columnHeaderBand = (JRDesignBand)desWithoutDetailBand.getColumnHeader();
                if(columnHeaderBand!=null){
                    JRDesignUtil.hideBand(columnHeaderBand);
                }
                HDTReportListener.setPDFFontForTitleBand(format, jasperDes, locale, loginId);
                // Declares a String parameter named auditPhoto on the details design before it is
                // compiled.
                JRDesignParameter param = new JRDesignParameter();
                param.setValueClass(String.class);
                param.setName("auditPhoto");
                jasperDes.addParameter(param);
                // For PDF, the text fields in the detail and summary bands get the locale's PDF
                // font at size 12, so that non-Latin text renders.
                if(format.toLowerCase().indexOf("pdf")!=-1){
                    JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
                    JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);

                    if(jasperDes.getDetail()!=null){

                        JRDesignBand subDetailBand = (JRDesignBand)jasperDes.getDetail();
                        JRElement[] elements1 = subDetailBand.getElements();
                        for (int i1=0; i1<elements1.length; i1++) {
                            if(elements1[i1] instanceof JRDesignTextField) {
                                ((JRDesignTextField)elements1[i1]).setFont(normalFont);
                            }
                        }
                    }
                    if(jasperDes.getSummary()!=null){
                        JRDesignBand summaryBand = (JRDesignBand)jasperDes.getSummary();
                        JRElement[] elements1 = summaryBand.getElements();
                        for (int i1=0; i1<elements1.length; i1++) {
                            if(elements1[i1] instanceof JRDesignTextField) {
                                ((JRDesignTextField)elements1[i1]).setFont(normalFont);
                            }
                        }
                    }
                }
                JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
                JasperReport jasperRepWithoutDetailBand = JasperCompileManager.compileReport(desWithoutDetailBand);
                // Walks the unmodified summary rows in table order, so each anomaly's details
                // section follows the main table in the same order.
                for (int i=0;i<anomalyResult.size();i++){
                    Hashtable summaryRow = (Hashtable)anomalyResult.get(i);
                    String anomalyIdStr = (String)summaryRow.get(ADMPUEBAConstants.ANOMALY_ID);
                    Long anomalyId = Long.parseLong(anomalyIdStr);
                    ArrayList detailsList = (ArrayList)detailsHashTable.get(anomalyId);
                    boolean isDetailsListEmpty = false;
                    JasperReport jReport = null;
                    // An anomaly with no details gets a blank placeholder row and the header-only
                    // design. isDetailsListEmpty then skips the fill below, so no details section
                    // is printed for it.
                    if(detailsList==null||detailsList.size()==0){
                        detailsList = new ArrayList();
                        isDetailsListEmpty = true;
                        jReport = jasperRepWithoutDetailBand;
                        Hashtable hash = new Hashtable();
                        hash.put("AttrName"," ");
                        hash.put("AttrValue", " ");
                        detailsList.add(hash);
                    }else{

                        jReport = jasperRep;
                    }
                    if(reportName != null){
                        inputs.put("title",reportName);
                    }else{
                        inputs.put("title"," ");
                    }
                    if(!isDetailsListEmpty) {
                        // The details header shows technician, event category, anomaly type and
                        // audit time taken from that anomaly's summary row. Missing keys put null
                        // into inputs.
                        if(summaryRow!=null){
                            inputs.put("TechnicianName",summaryRow.get(ADMPUEBAConstants.TECHNICIAN_ATTRIB_ID));
                            inputs.put("ObjectName",summaryRow.get(ADMPUEBAConstants.EVENT_CATEGORY_ATTRIB_ID));
                            inputs.put("ActionName",summaryRow.get(ADMPUEBAConstants.ANOMALY_TYPE_ATTRIB_ID));
                            inputs.put("ActionTime",(String)summaryRow.get(ADMPUEBAConstants.AUDIT_TIME_ATTRIB_ID));
                        }
                        // The labels come from fixed bundle keys. They are put into the same
                        // inputs map that every fill uses, so values set for one anomaly stay
                        // there for the next unless they are overwritten.
                        inputs.put("haveOrchesAudit", "false");
                        inputs.put("TechName",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
                        inputs.put("ObjName",rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_event_category"));
                        inputs.put("ActName",rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_type"));
                        inputs.put("ActTime",rb.getString("admp.deleg.hdt_deleg.hdd_reports.audit_time"));
                        inputs.put("summaryView",rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view").toLowerCase());
                        inputs.put("AttribName",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_name"));
                        inputs.put("AttribValue",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_value"));
                        inputs.put("Description",rb.getString("admp.reports_export.pageheader.description"));
                        inputs.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
                        inputs.put("Page",rb.getString("admp.reports_export.pagefooter.page")); 
                        inputs.put("ObjectId", Long.toString(anomalyId));

                        // The parameters are chunked by splitNumber in the same way as the main
                        // table, and every chunk is filled from the same compiled design.
                        for(int startindex = 1 ; startindex <= detailsList.size() ; startindex = startindex+splitNumber){
                            inputs.put("AddToPgNumber",AddToPgNumber);											
                            int toIndex = startindex+splitNumber;
                            if(toIndex > detailsList.size()){
                                toIndex = detailsList.size()+1;
                            }

                            List sublist = detailsList.subList(startindex-1,toIndex-1);
                            ArrayList<String> summaryResultForDataSourceSublist = new ArrayList<>(sublist.size());
                            summaryResultForDataSourceSublist.addAll(sublist);

                            ReportJRRewindableDataSource datasrc = new ReportJRRewindableDataSource(summaryResultForDataSourceSublist);
                            JasperPrint jrPrintObject = JasperFillManager.fillReport(jReport,inputs,datasrc);
                            AddToPgNumber+=jrPrintObject.getPages().size();
                            JRSaver.saveObject(jrPrintObject,tempFilePath+File.separator+"AuditReportDetails-"+tempFileId+"-"+k+".jrprint");
                            summaryViewPrintList.add(tempFilePath+File.separator+"AuditReportDetails-"+tempFileId+"-"+k+".jrprint");
                            k++;
                        }
                    }
                }
                // Passes the list of jrprint file paths to the exporter that reads prints from
                // files rather than from memory.
                auditReportExporterWithHugeData(summaryViewPrintList,format, reportFileName, response, request, locale,loginId);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            finally {
                // The temp jrprint files are deleted even when filling or exporting fails.
                summaryViewPrintList.deleteJRFiles();
            }
        }
        // Also reached after a caught exception, so only a zero count gives false.
        return true;
    }

    /**
     * This method returns the standard report for anomalies, which holds the details along with its properties.
     * @param reportFileName Name of the predefined report for anomalies
     * @param format Specifies the report-export format.
     * @param attributelist Essential columns that will be present in the report.
     * @param reportName Name that will be used to represent the report to the user.
     * @param inputs Extra Inputs needed by the report.
     * @param loginId Login ID of user who initiated the report.
     * @param response
     * @param request
     * @param ascending
     * @param sortColumn Column that is used to sort the result of query while querying anomaly details
     * @param criteria
     * @param rb
     */
    private boolean exportStandardViewAuditReport(String reportFileName, String format ,ArrayList attributelist, String reportName, HashMap inputs,Long loginId, HttpServletResponse response,
            HttpServletRequest request,String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb)
    {
        String reportType = "standard";
        // The locale of the login is the default. A request, when one is present, overrides it.
        Locale locale=I18NUtil.getDefaultLocale(loginId);
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        if(request!=null)
        {
            locale=I18NUtil.getDefaultLocale(request);
        }
        AnomalyReportListener.rb = rb;
        try {
            // reportName arrives as a bundle key and is resolved here before it is used as the
            // design and title name.
            reportName = rb.getString(reportName);
            //Get the total count of anomalies. If 0, return as no data found.
            int count = AdminAuditReportAction.getCount(criteria,"ADMPUEBAAnomalyReport");
            setExportRowCount(count);
            ArrayList anomalyResult = new ArrayList();
            ArrayList anomalyIdList = new ArrayList();
            ArrayList printList = new ArrayList();
            ArrayList allAttribList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId); //To get all the attribute to sort
            if (count == 0) {
                return false;
            }
            if (ascending == null) {
                ascending = "false";
            }
            // -1 and -1 ask for every matching row. The ascending string defaults to "false", so
            // the sort is descending unless "true" is passed.
            Hashtable<String, ArrayList> resultList = getAnomalySummaryList(allAttribList, -1, -1, Boolean.parseBoolean(ascending), sortColumn, criteria, loginId, rb);
            anomalyResult = resultList.get("summaryList");
            anomalyIdList = resultList.get("anomalyIdList");
            Hashtable detailsHashTable = getProperties(anomalyIdList, loginId,rb);
            boolean isDetailsAvailable = false;
            // For CSV, which cannot hold subreports, each anomaly's parameters are flattened into
            // its ANOMALY_ID cell. For example, [{AttrName "Host", AttrValue "pc1"}] becomes "Host
            // : pc1 ; ".
            if(format.toLowerCase().indexOf("csv") !=-1){
                for(int ii=0;ii<anomalyResult.size();ii++){
                    // The rows of anomalyResult are changed in place, and the data source built
                    // below reads these rewritten cells.
                    Hashtable row = (Hashtable)anomalyResult.get(ii);
                    ArrayList detailsList = null;
                    Long rowObjId = Long.parseLong((String)row.get(ADMPUEBAConstants.ANOMALY_ID));
                    detailsList = (ArrayList)detailsHashTable.get(rowObjId);
                    if(detailsList == null) {
                        detailsList = new ArrayList();
                    }
                    if(!detailsList.isEmpty()) {
                        isDetailsAvailable = true;
                    }
                    StringBuilder rowsString = new StringBuilder("");
                    for(int i=0;i<detailsList.size();i++){
                        Hashtable detailsRow = (Hashtable)detailsList.get(i);
                        rowsString.append(detailsRow.get("AttrName"));
                        rowsString.append(" : ");
                        rowsString.append(detailsRow.get("AttrValue"));
                        rowsString.append(" ; ");

                    }
                    // Markup tags such as bold and line breaks are stripped from the flattened
                    // text so they do not appear as literal text in the CSV.
                    String rowValue = rowsString.toString();
                    rowValue = rowValue.replaceAll("\\<B>", "");
                    rowValue = rowValue.replaceAll("\\</B>", "");
                    rowValue = rowValue.replaceAll("\\<br/>", "");
                    rowValue = rowValue.replaceAll("\\<span*>", "");
                    rowValue = rowValue.replaceAll("\\<//span>", "");
                    row.put(ADMPUEBAConstants.ANOMALY_ID,rowValue);
                }
            }
            ReportJRDataSource dataSource = new ReportJRDataSource(anomalyResult, new Hashtable(), showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER,format);		
            JasperDesign jasperDesign =  JRXmlLoader.load(reportFileName);
            HDTReportListener.setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
            jasperDesign.setName(reportName);

            // For non-CSV formats, each anomaly's parameter list is wrapped in a rewindable data
            // source keyed by the anomaly ID as a string. The template's subreport looks up its
            // rows through the SubReportDS parameter.
            HashMap JrRewindDS = new HashMap();
            if(format.toLowerCase().indexOf("csv") ==-1)
            {
                for (Object ent : detailsHashTable.entrySet())
                {
                    Map.Entry<Long, ArrayList> entry = (Map.Entry)ent;
                    if (entry.getKey() instanceof Long)
                    {

                        Long key = entry.getKey();
                        ArrayList resArraylist = entry.getValue();
                        // An empty list gets one blank row so the subreport still has a row to
                        // render. Any non-empty list marks that details exist.
                        if (resArraylist.size() == 0)
                        {

                            Hashtable rowHash = new Hashtable();
                            rowHash.put(new String("AttrName"), " ");
                            rowHash.put(new String("AttrValue"), " ");
                            resArraylist.add(rowHash);
                        }
                        else
                        {
                            isDetailsAvailable = true;
                        }

                        JrRewindDS.put(key.toString(), new ReportJRRewindableDataSource (resArraylist));
                    }
                }

                inputs.put("SubReportDS",JrRewindDS);
                // The subreport receives the PDF font name, encoding and language code as
                // parameters, because its fonts are not set from this design.
                JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
                inputs.put("font_name_val", reportPDFFont.getPdfFontName());
                inputs.put("font_encoding_val", reportPDFFont.getPdfEncoding());
                inputs.put("locale_code_val", locale.getLanguage());

                // Path of the precompiled subreport, passed to the template as the SubReportName
                // parameter.
                String subReportLoc = basepath+"jasperreports"+File.separator+"jasper"+File.separator+"AuditReportStandardSubreport.jasper";
                inputs.put("SubReportName",subReportLoc);
            }

            reportFileName = getFormattedFileName("AnomalyReport");
            // A setting that decides whether XLSX output also drops the title and page header
            // bands. CSV always drops them.
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();

            // PDF and HTML keep pagination. The XLS, XLSX and CSV branch strips the bands and
            // turns pagination off.
            if(format.toLowerCase().indexOf("xls") ==-1 && format.toLowerCase().indexOf("csv") ==-1){
                if(format.toLowerCase().indexOf("pdf")!=-1 || format.toLowerCase().indexOf("html")!=-1){
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }
            }else{
                // Removes every element from the title and page header bands and sets their height
                // to 0, so the output starts directly with the column header.
                if(format.toLowerCase().indexOf("csv") !=-1 || (exportDisableTitleHeaderBandXlsx && format.toLowerCase().indexOf("xlsx")!=-1)) {
                    JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
                    JRElement[] elements = titleBand.getElements();                   
                    for (int i=0; i<elements.length; i++) {
                        titleBand.removeElement((JRDesignElement)elements[i]);
                    }
                    titleBand.setHeight(0);

                    JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
                    elements = pageHeaderBand.getElements();
                    for (int i=0; i<elements.length; i++) {
                        pageHeaderBand.removeElement((JRDesignElement)elements[i]);
                    }
                    pageHeaderBand.setHeight(0);
                }
                // The page footer is emptied for every spreadsheet and CSV export, because page
                // numbers do not apply there.
                JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
                JRElement[] elements = pageFooterBand.getElements();
                for (int i=0; i<elements.length; i++) {
                    pageFooterBand.removeElement((JRDesignElement)elements[i]);
                }
                pageFooterBand.setHeight(0);

                // The summary band is emptied only for CSV. The "xls" test also matches "xlsx", so
                // both spreadsheet formats keep their summary.
                if(format.toLowerCase().indexOf("xls") ==-1) {
                    JRDesignBand summaryBand = (JRDesignBand)jasperDesign.getSummary();
                    elements = summaryBand.getElements();
                    for (int i=0; i<elements.length; i++) {
                        summaryBand.removeElement((JRDesignElement)elements[i]);
                    }
                    summaryBand.setHeight(0);
                }
                inputs.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
            }
            JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
            JRDesignBand summary = (JRDesignBand)jasperDesign.getSummary();
            JRDesignElement subreportElement = null;
            // The template's last detail element is taken out and kept as the subreport element.
            // It is added back after the generated columns only when details exist and the format
            // is not CSV.
            JRElement[] elements = detailBand.getElements();
            subreportElement = (JRDesignElement)elements[elements.length-1];

            detailBand.removeElement((JRDesignElement)elements[elements.length-1]);
            if(format.toLowerCase().indexOf("csv") !=-1) {
                // For CSV, the second-to-last detail element of the template is also removed.
                detailBand.removeElement((JRDesignElement)elements[elements.length-2]);
            }

            // When no anomaly has any parameters, the ANOMALY_ID column is removed from
            // attributelist. This changes the caller's list and means the empty details column is
            // not laid out.
            if(!isDetailsAvailable) {
                int i=0;

                for (i = 0; i < attributelist.size(); i++) {
                    Properties attributeProp = (Properties)attributelist.get(i);
                    Integer columnName1 = (Integer) attributeProp.get("ATTRIB_ID");
                    if(columnName1.equals(ADMPUEBAConstants.ANOMALY_ID)) {

                        break;
                    }
                }
                if(i < attributelist.size()) {
                    attributelist.remove(i);
                }
            }
            // Column widths are computed from the rows after any CSV rewriting, so the flattened
            // detail text counts toward the width of the ID column.
            Hashtable  columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributelist, anomalyResult, new Hashtable(), format, reportType,ADMPUEBAConstants.ANOMALY_ID,true,true);

            if (!columnWidths.isEmpty()) {
                JRDesignUtil.fillBandForAuditReport(columnWidths, jasperDesign, headerBand, detailBand, attributelist, format, null, 0, rb, loginId, reportType, showSerialNo, false,locale,ADMPUEBAConstants.ANOMALY_ID, true);

                JRDesignField field = new JRDesignField();
                field.setName("11150");
                field.setValueClass(String.class);

                jasperDesign.addField(field);
                // Re-adding the subreport after fillBandForAuditReport places it after the
                // generated column fields in the detail band.
                if(subreportElement != null && (format.toLowerCase().indexOf("csv") ==-1) && isDetailsAvailable) {
                    detailBand.addElement(subreportElement);
                }
                if(!isDetailsAvailable)
                {
                    // With no details anywhere, two more template detail elements and the last
                    // summary element are removed.
                    detailBand.removeElement((JRDesignElement)elements[elements.length-2]);
                    detailBand.removeElement((JRDesignElement)elements[elements.length-3]);
                    JRElement[] summaryEle = summary.getElements();
                    if(summaryEle.length>0) {
                        summary.removeElement((JRDesignElement)summaryEle[summaryEle.length-1]);
                    }
                }
            } else {
                JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
            }

            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            DateTimeUtil.getFormatPatternsMap(loginId);



            JasperPrint print=null;
            if(reportName != null){
                inputs.put("title",reportName);
            }else{
                inputs.put("title"," ");
            }								
            inputs.put("Description",rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
            // The data source is used only when columns were laid out. Otherwise the no-data
            // design is filled without one.
            if (!columnWidths.isEmpty()) {
                print = JasperFillManager.fillReport(jasperReport, inputs,dataSource);
            } else {
                print = JasperFillManager.fillReport(jasperReport, inputs);
            }
            printList.add(print);

            auditReportExporter(printList, format, reportFileName, response, request, locale, loginId);

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return true;
    }


    /**
     * Exports the filled prints held in memory. It picks the exporter by substring of the format,
     * strips whitespace from the file name, and applies the login's export password.
     */
    public static void auditReportExporter(ArrayList printList, String format, String reportFileName, HttpServletResponse response,HttpServletRequest request, Locale locale,Long loginId) throws Exception{
        String password = PasswordUtil.getExportFilePassword(loginId);
        ReportExporter exporter = new ReportExporter(format.toLowerCase(),password);
        // The order of the checks matters. A format containing "xlsx" is exported as XLSX, while
        // plain "xls" matches none of the branches and is only logged as an invalid report type.
        if(format.toLowerCase().indexOf("pdf") !=-1) {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsPdf(printList, reportFileName,response,locale,loginId);

        } else if(format.toLowerCase().indexOf("html") !=-1) {
            reportFileName = reportFileName.replaceAll("\\s", "");
            // HTML export needs a non-null request, because the session is taken from it.
            exporter.exportAsHtml(printList, reportFileName, response, request.getSession());
        } else if(format.toLowerCase().indexOf("xlsx") !=-1){
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsXlsx(printList, reportFileName, response);
        }else if(format.toLowerCase().indexOf("csv") !=-1){
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsCsv(printList, reportFileName, response,loginId);
        }
        else
        {
            reportLogger.log(Level.INFO, "Invalid Report Type");
        }

        // Records the file the exporter produced, for getExportFileName. This happens even when no
        // branch exported anything.
        setExportFileName(exporter.getExportFile());
    }

    /**
     * Same dispatch as auditReportExporter, but printList holds jrprint file paths. Only PDF and
     * HTML produce output here. The XLSX and CSV branches only log, and the summary exporter never
     * sends those formats here because it redirects them earlier.
     */
    public static void auditReportExporterWithHugeData(ArrayList printList, String format, String reportFileName, HttpServletResponse response,HttpServletRequest request, Locale locale,Long loginId) throws Exception{
        String password = PasswordUtil.getExportFilePassword(loginId);
        ReportExporter exporter = new ReportExporter(format.toLowerCase(),password);
        if(format.toLowerCase().indexOf("pdf") !=-1) {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsPdfWithHugeData(printList, reportFileName,response,locale,loginId);
        } else if(format.toLowerCase().indexOf("html") !=-1) {
            reportFileName = reportFileName.replaceAll("\\s", "");
            exporter.exportAsHtmlWithHugeData(printList, reportFileName, response, request.getSession(), true);
        } else if(format.toLowerCase().indexOf("xlsx") !=-1){
            reportLogger.log(Level.INFO, "TO");
        }else if(format.toLowerCase().indexOf("csv") !=-1){
            reportLogger.log(Level.INFO, "TO");
        }
        else
        {
            reportLogger.log(Level.INFO, "Invalid Report Type");
        }
        setExportFileName(exporter.getExportFile());    
    }

    /**
     * Removes every '/' from the name by splitting on it and joining the pieces. For example
     * "a/b/c" gives "abc", and a name with no slash comes back unchanged. null is returned as
     * null.
     */
    private static String getFormattedFileName(String reportFileName){

        if(reportFileName!=null) {

            String reportFileName1 = reportFileName;
            Vector vector = new Vector();
            String strTemp = new String();                                 
            for(int i=0;i<reportFileName1.length();i++) {
                // 0x2F is the character '/', the separator being removed.
                char c = 0x0002F;
                if(reportFileName1.charAt(i)==c) {
                    vector.add(strTemp);
                    strTemp = new String();
                }
                else
                    strTemp = strTemp+reportFileName1.charAt(i);
            }
            vector.add(strTemp);        
            String newreportFileName = "";
            for(int j=0;j<vector.size();j++) {
                String name = (String)vector.elementAt(j);
                newreportFileName = newreportFileName+name;
            }
            reportFileName = newreportFileName;
        }
        return reportFileName;
    }


    @Override
    public void setExportRowCount(int count){
        AnomalyReportListener.exportCount = count;
    }


    @Override
    public int getExportRowCount(){
        return AnomalyReportListener.exportCount;
    }

    /**
     * Writes the inherited static exportFileName. Both exporter methods call this after exporting.
     */
    public static void setExportFileName(String fileName){
        AnomalyReportListener.exportFileName = fileName;
    }

    /**
     * Returns the export file name from the most recent export that reached an exporter.
     */
    public static String getExportFileName(){
        return AnomalyReportListener.exportFileName;
    }
}
