package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds an export file from a report's rows, fetching and rendering them in pages of
 * noOfObjToFetch so that a large result is never held all at once. Every page becomes a temporary
 * .jrprint file in tempJRReportList, and the files are deleted on every exit path.
 */
public class ReportExportUtil {
    /**
     * First serial number of the first page. Later pages are numbered from startIndex, which
     * advances by one page size per chunk.
     */
    public static int STARTING_SERIAL_NUMBER = 1;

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

}
