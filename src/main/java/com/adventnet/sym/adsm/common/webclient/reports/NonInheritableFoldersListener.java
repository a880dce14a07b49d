/*
 * Builds and exports a folder report. doAction classifies the given path with FileServerMgmtUtil
 * and passes it to ADHandler.getNonInheritableFiles, which reports its results through the
 * supplied NativeListener. The first exportReport turns stored result rows into JasperReports
 * output. For list reports it fills 30000-row batches into temporary .jrprint files and exports
 * them by format. Otherwise it fetches every row at once and fills one in-memory print. alignBands
 * must edit the design and inputParams before compiling. The second exportReport handles
 * group-view export, optional mail setup and the static password flag.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONObject;

public class NonInheritableFoldersListener extends NTFSReportsListener {

    /**
     * Static, so the value written by the group-view exportReport is shared by every instance and
     * every request; it records whether the last password lookup found a non-empty export
     * password.
     */
    private static boolean isPasswordPresent;

    /**
     * Left empty, so the attribute list is used by this listener exactly as passed in, with no
     * check or change.
     */
    protected void checkAttributeList(ArrayList attributeList){

    }

    /**
     * The folder type string must not be null, since equalsIgnoreCase is called on it; only a type
     * of "SHARE", in any letter case, sets the share flag, and every other type leaves it false.
     */
    protected void doAction (String domainName, String path, String userDN, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception{
        System.out.println("Getting Non-InheritableFolders with directoryPath: "+path+"and userDn:"+userDN);

        boolean isShareFolderPath= false;
        if(FileServerMgmtUtil.getFolderType(path).equalsIgnoreCase("SHARE"))
        {
            isShareFolderPath=true;
        }

        ADHandler.getNonInheritableFiles(domainName, path, loginId, attributeList, isShareFolderPath, listener );
    }

    /**
     * Both capabilities are switched off for this report: the result view gets no output filter
     * and no permission column.
     */
    public boolean isResultViewOutputFilterAvailable()
    {
        return false;
    }
    public boolean isPermissionColumnIncluded()
    {
        return false;
    }


    /**
     * Takes one of two paths. When reportList is "true" it pages rows from the listener into
     * jrprint files and exports them itself, returning early. Otherwise it fetches all rows
     * through ReportResultUtil.getModifyRows, fills one in-memory JasperPrint and hands it to
     * ReportExportUtil.
     */
    public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request,HttpServletResponse response, String reportList, AbstractListener listener, ReportReqParams reqParams){
        String productHome = null;
        String basepath = null;
        // The temp/result_data folder under product.home, or server.home when that property is
        // absent, is where the batch jrprint files are written.
        productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        basepath = productHome + File.separator + "temp" + File.separator + "result_data" + File.separator;
        //itrating through all the Rows for Direct Pdf Creation

        try{
                String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
                ServletContext servletContext = request.getSession().getServletContext();
                String basepathForFile = servletContext.getRealPath("/");
                // REPORT_FILE_NAME is relative and is resolved against the web application root; a
                // value x.jrxml becomes <root>/jasperreports/jrxml/x.jrxml.
                reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
                String reportName = (String) reportDetails.get("REPORT_NAME");
                Locale locale = I18NUtil.getDefaultLocale(request);
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                HttpSession session = request.getSession();
                Integer attributeId = reqParams.getSortAttribId();
                // A missing sort id or -1 means no column was chosen, so the report's default sort
                // attribute is used instead.
                if(attributeId == null || attributeId.equals(new Integer(-1))){
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
                }
                Properties attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);//getting attribute details for the attributeId
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList tableNames = new ArrayList();
                Criteria crit = null;
                Long loginId = null;
                JRArrayList printNameList = new JRArrayList();//list of jrprint file paths used for the export
                int currentJrPrintNo=0;
                // The random UUID keeps concurrent exports from sharing file names; batches are
                // written as prefix0.jrprint, prefix1.jrprint and so on, in fill order.
                String jrPrintPrefix = basepath + "NTFSJrPrint-" + UUID.randomUUID().toString() + "-";
                int totalNumberOfRows = 0;
                int rangeStart=1;
                // With rangeStart 1 and 30000 rows per batch, the batches cover rows 1 to 30000,
                // then 30001 to 60000, and so on.
                int noOfObjects = 30000; //number of rows fetched per batch
                // showLogo defaults to true when the key is absent, and showSerialNo falls back to
                // JRFieldDesignUtil.getShowSerialNo(); either cast fails if the stored value is
                // not a Boolean.
                boolean showLogo = (!inputParams.containsKey("showLogo") || (Boolean)inputParams.get("showLogo"));
                boolean showSerialNo =inputParams.containsKey("showSerialNumber")?(Boolean)inputParams.get("showSerialNumber"):JRFieldDesignUtil.getShowSerialNo();
                ArrayList list = new ArrayList();
                //fetching data from result table to display out put
                if(reportList.equals("true"))
                {
                     // Only the first batch is fetched here, and it also sizes the columns before
                     // the loop; multipleValuesSids gathers the ids whose multiple values
                     // getMultipleValues then resolves.
                     Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
                     // This path applies no report filter, so only the column search criteria
                     // narrow the rows.
                     Criteria reportFilterCriteria = null;
                     list = listener.getRows(attributelist,attributeProp,new Boolean(reqParams.isSortOrder()).booleanValue(),rangeStart, noOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, new ArrayList());
                     ReportHandler.getMultipleValues(attributelist,multipleValuesSids,listener.tableKey);
                     ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);

                ReportJRDataSource dataSource = null;

                JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);                        //loading required .jrxml file 

                // This path sets the request attribute to the fixed name ADMPReport, while the
                // single-fill path below stores the resolved download name.
                request.setAttribute("reportFileName","ADMPReport");
                // This must run before the design is compiled, because it strips bands from the
                // design and sets IS_IGNORE_PAGINATION in inputParams, which the fill reads.
                alignBands(reportType,jasperDesign,inputParams);
                loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

                JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
                JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();

                // List reports get the bundle text for listener.title as their title; other
                // reports get a single space.
                if(reportList.equals("true"))
                {
                    inputParams.put("title",rb.getString(listener.title));
                }
                else
                {
                    inputParams.put("title"," ");
                }
                inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
                inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
                inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
                Hashtable exportParams = JRFieldDesignUtil.exportSettings();
                int pageColumnWidth = jasperDesign.getColumnWidth();
                boolean flexWidth = true;
                String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
                // FIXED_EXPORT_WIDTH set to "TRUE", in any letter case, turns off flexible widths
                // and takes the page column width from the export settings.
                if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
                    flexWidth = false;
                    pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
                }
                Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,new Hashtable(),pageColumnWidth,flexWidth,showSerialNo,rb);
                // calculateWidth returns per-column widths plus a maxColumnWidth entry; removing
                // that entry leaves only column entries, so size() counts the columns.
                Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");

                if(widthValue != null)
                {
                    // For example, a maxColumnWidth of 700 with 5 columns gives 700 + 6 * 2 = 712
                    // as the column width and 772 as the page width.
                    pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
                    jasperDesign.setColumnWidth(pageColumnWidth);
                    jasperDesign.setPageWidth(pageColumnWidth + 60);
                }
                JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
                JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);

                // Each pass compiles the design, fills the current batch into its own numbered
                // file, records its path and fetches the next 30000 rows. The loop ends when
                // getRows returns an empty list, and a failure here returns before any export.
                try {//filling the report batch by batch into jrprint files which are used for the export
                    while (!list.isEmpty()) {
                        totalNumberOfRows += list.size();
                        JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
                        JasperPrint print = null;
                        // The data source receives the batch's first row number along with its
                        // rows and resolved multiple values.
                        dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
                        //Create the report
                        JasperFillManager.fillReportToFile(jasperReport, jrPrintPrefix + currentJrPrintNo + ".jrprint", inputParams, dataSource);
                        printNameList.add(jrPrintPrefix + currentJrPrintNo + ".jrprint");
                        currentJrPrintNo += 1;
                        if (dataSource != null) {
                            dataSource = null;
                        }
                        rangeStart = rangeStart + noOfObjects;
                        list = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, new ArrayList());

                        ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
                        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                        columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, new Hashtable(), pageColumnWidth, flexWidth, showSerialNo, rb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Input Params After Filling " + inputParams);
                    return;
                }

                //exporting report

                if (inputParams.containsKey("fileName")) {
                    reportFileName = inputParams.get("fileName").toString();
                } else {
                    reportFileName = "ADMPReport";
                }

                HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
                locale = request.getLocale();
                // The export password is looked up for the session's login id and handed, with the
                // lower-cased type, to the exporter.
                String password = PasswordUtil.getExportFilePassword(loginId);
                ReportExporter exporter = new ReportExporter(reportType.toLowerCase(), password);

                // The format is chosen by substring match in the order pdf, jpg, html, xls, csv,
                // and the first match wins. Only the PDF branch resets the response before
                // writing.
                if (reportType.toLowerCase().indexOf("pdf") != -1) {
                    response.reset();
                    exporter.exportAsPdfWithHugeData(printNameList, reportFileName, response, locale, loginId);
                }
                else if (reportType.toLowerCase().indexOf("jpg") != -1) {
                    exporter.exportAsJpeg(printNameList, reportFileName, response);
                } else if (reportType.toLowerCase().indexOf("html") != -1) {
                    reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : " + reportFileName);
                    // A total above 30000 rows, meaning more than one full batch, passes true to
                    // the HTML exporter; 30000 rows passes false, while 30001 passes true.
                    if(totalNumberOfRows > 30000){
                        exporter.exportAsHtmlWithHugeData(printNameList, reportFileName, response, request.getSession(), true);
                    }
                    else{
                        exporter.exportAsHtmlWithHugeData(printNameList, reportFileName, response, request.getSession(), false);
                    }
                } else if (reportType.toLowerCase().indexOf("xls") != -1) {
                    exporter.exportAsXlsWithHugeData(printNameList, reportFileName, response, formatPatternMap, reportType);
                } else if (reportType.toLowerCase().indexOf("csv") != -1) {
                    exporter.exportAsCsvWithHugeData(printNameList, reportFileName, response, loginId);
                } else {
                    reportLogger.log(Level.INFO, "Invalid Report Type");
                }
                // The temporary jrprint files are removed once the export calls return without
                // throwing.
                printNameList.deleteJRFiles();
                return;
            }
            //fetching data from result table to display out put
            list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, null, new Boolean(reqParams.isSortOrder()).booleanValue(), -1, -1, multipleValuesSids, crit);
            ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
            ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);



        // Here the whole result sits in one data source and is filled once, with no batching or
        // jrprint files.
        ReportJRDataSource dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
        JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);                        //loading required .jrxml file

        if (inputParams.containsKey("fileName")) {
            reportFileName = inputParams.get("fileName").toString();
        } else {
            reportFileName = "ADMPReport";
        }
        // Here the request attribute receives the resolved download name rather than a fixed one.
        request.setAttribute("reportFileName", reportFileName);
        alignBands(reportType, jasperDesign, inputParams);
        loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
        JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
        Hashtable exportParams = JRFieldDesignUtil.exportSettings();
        int pageColumnWidth = jasperDesign.getColumnWidth();
        boolean flexWidth = true;
        String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
        if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
            flexWidth = false;
            pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
        }
        Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, new Hashtable(), pageColumnWidth, flexWidth, showSerialNo, rb);
        Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
        if (widthValue != null) {
            pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
            jasperDesign.setColumnWidth(pageColumnWidth);
            jasperDesign.setPageWidth(pageColumnWidth + 60);
        }
        JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
        JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale,loginId);
        // The design is compiled after fillBand and the width changes, so those edits to the
        // header and detail bands reach the report.
        JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

        JasperPrint print = null;
        try {
            if(reportList.equals("true"))
            {
                inputParams.put("title", rb.getString(listener.title));
            }
            else
            {
                inputParams.put("title", " ");
            }
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            // fillReport keeps the output in memory, and ReportExportUtil.exportReport then writes
            // it in the requested format.
            print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Input Params After Filling " + inputParams);
            return;
        }
        ReportExportUtil.exportReport(reportType, request, response, print, reportFileName, loginId);
    }
    catch (Exception e)
    {
        // Any failure while loading, compiling or exporting is printed and the method returns
        // normally, so the caller never sees the exception.
        e.printStackTrace();
        return;
    }
}
/**
 * For a type containing csv, the title, page header and page footer are emptied and set to height
 * zero. For xls only the page footer is emptied. Both then ignore pagination. html and pdf keep
 * pagination, and any other type leaves inputParams unchanged.
 */
public void alignBands(String reportType, JasperDesign jasperDesign, Map inputParams) {
        if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
            if(reportType.toLowerCase().indexOf("csv") != -1){
                //removing the title (band)
                JRDesignBand pageheader = (JRDesignBand)jasperDesign.getTitle();
                JRElement[] elements = pageheader.getElements();
                for (int a = 0; a < elements.length; a++) {
                    pageheader.removeElement((JRDesignElement)elements[a]);
                }
                // With its elements gone and its height at zero, the band takes no space in the
                // output.
                pageheader.setHeight(0);

                //removing the pageheader (band)
                JRDesignBand pageheader1 = (JRDesignBand)jasperDesign.getPageHeader();
                JRElement[] elements1 = pageheader1.getElements();
                for (int a = 0; a < elements1.length; a++) {
                    pageheader1.removeElement((JRDesignElement)elements1[a]);
                }
                pageheader1.setHeight(0);
            }
            //removing the pagefooter (band)
            JRDesignBand pageFooter = (JRDesignBand)jasperDesign.getPageFooter();
            JRElement[] elements = pageFooter.getElements();
            for (int a = 0; a < elements.length; a++) {
                pageFooter.removeElement((JRDesignElement)elements[a]);
            }
            pageFooter.setHeight(0);
            // IS_IGNORE_PAGINATION makes the fill produce one continuous page, which suits
            // spreadsheet and CSV output.
            inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
        } else if (reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1) {
            inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
        }
    }

/**
 * Group-view export. A non-empty sendmail parameter is parsed as JSON and turns on mail setup. Tab
 * selections and the report's path inputs are then gathered, and the work is handed to
 * ReportExportUtil.
 */
public void exportReport(Row reportDetails, String reportType, Map inputParams, HttpServletRequest request, HttpServletResponse response, AbstractListener listener){
        try{

            Boolean isSendMail = false;
            JSONObject reqParamsJSON=new JSONObject();
            if(request.getParameter("sendmail")!=null && request.getParameter("sendmail").length()>0)
            {
                // Inside this guard the length is already above zero, so the flag is true; invalid
                // JSON throws, and the outer catch prints the error.
                isSendMail  = request.getParameter("sendmail").length() > 0 ;
                reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
            }

            // An empty password counts as none when setting the shared static flag.
            String password = PasswordUtil.getExportFilePassword(loginId);
            isPasswordPresent = password != null && !password.isEmpty();

            if(isSendMail)
            {
                String reportName = (String)reportDetails.get("REPORT_NAME");
                inputParams.put("reportName", reportName);

                // The reportId request parameter must parse as an integer; otherwise parseInt
                // throws and the outer catch prints the error.
                Integer reportId=Integer.parseInt(request.getParameter("reportId"));
                inputParams.put("REPORT_ID",reportId);

                inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
                inputParams.put("sendmail",isSendMail);

                // Domain names are joined with commas and no trailing comma: a, b, c becomes
                // "a,b,c", and an empty list gives "".
                ArrayList domainList = ListenerUtil.getDomainList(generationId);
                String domainStr = "";
                for(int i = 0; i < domainList.size(); i++){
                    if(i == 0){
                        domainStr = (String)domainList.get(i);
                    }
                    else{
                        domainStr = domainStr + "," + (String)domainList.get(i);
                    }
                }

                inputParams.put("loginId" , loginId);
                inputParams.put("DOMAIN_NAME" , domainStr);
                inputParams.put("rb", rb);

                // The response headers are set from the password, type and fileName before either
                // exporter writes the body.
                ExportDataSource eds = new ExportDataSource(inputParams,null);
                eds.setResponseHeader(response,password,reportType,(String)inputParams.get("fileName"),inputParams);
            }

            // Tab selection details are added to inputParams before the exporters read them.
            fillTabSelectionDetails(request, inputParams);

            // The path entry of this report's input values is the list handed to both exporters.
            HashMap inputHash = ListenerUtil.getInputValues(generationId, this.reportId, request);
            ArrayList inputList = (ArrayList)inputHash.get("path");

             // A type containing pdf goes to the PDF group-view exporter, and every other type
             // goes to the general one.
             if(reportType.toLowerCase().indexOf("pdf") != -1){
                    ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
                }
                else{
                    ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
                }

             // Mail parameters are set after the export whether or not mail was requested, based
             // on isSendMail and the password.
             ReportExportUtil.setMailParams(inputParams,isSendMail,password,null);

        }
        catch(Exception e)
        {
            // Errors are printed and swallowed, so the request ends without an exception.
            e.printStackTrace();
        }
    }
}
