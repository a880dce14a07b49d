package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.DataObject;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRSaver;
import org.json.JSONArray;

/**
 * Builds Jasper print files for a report view in row batches, writes each batch to a temp .jrprint
 * file and hands the list of files to the exporter; the temp files are removed in every case.
 */
public class ReportExportUtil {

    static Logger reportLogger = Logger.getLogger("ReportLogger");
    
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
 }
