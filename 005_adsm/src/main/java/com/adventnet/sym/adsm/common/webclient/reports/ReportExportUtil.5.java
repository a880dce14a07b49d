package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ListUserDataProvider;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.util.JRSaver;

public class ReportExportUtil {
    public static int STARTING_SERIAL_NUMBER=1;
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

}
