package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperPrint;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportExportUtil
{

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
		    ReportExporter.getInstance().exportAsHtml(printList, fileName, null);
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
			ReportExporter.getInstance().exportAsHtml(printList, fileName, null);	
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
	

}
