package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Builds a Jasper report from a JRXML template and the listener's rows, then writes it to the
 * response in the requested format.
 */
public class ReportExportUtil {

    public static int STARTING_SERIAL_NUMBER = 1;
    public static AdventNetResourceBundle rb = null;
    static Logger reportLogger = Logger.getLogger("ReportLogger");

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
}
