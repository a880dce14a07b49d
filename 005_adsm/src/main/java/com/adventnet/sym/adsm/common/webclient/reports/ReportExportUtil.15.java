package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.JRCustomTableDataSource;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRSaver;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportExportUtil {

    static Logger reportLogger = Logger.getLogger("ReportLogger");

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
    
}
