package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ReportExportUtil {
    static Logger reportLogger = Logger.getLogger("ReportLogger");
    public static AdventNetResourceBundle rb = null;
    
    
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
                    // batch file is overwritten. The counter starts at 0 on every call, so files
                    // from an earlier call with the same number are replaced.
                    String tempPrintName = basepath + "NTFSJrPrint-" + currentJrPrintNo + ".jrprint";//NO I18N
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
                                                                        String tempPrintName = basepath + "NTFSJrPrint-" + currentJrPrintNo + ".jrprint";//NO I18N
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
}
