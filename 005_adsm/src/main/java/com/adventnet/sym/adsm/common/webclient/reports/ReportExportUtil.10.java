package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds Jasper print objects for custom report views and writes them out as xls, csv or html,
 * optionally with a summary page; temporary .jrprint files are deleted once the export ends.
 */
public class ReportExportUtil
{
	/**
	 * Exports all the views in the report into a single file, preceded by a summary page
	 * unless the export type is csv.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList exportAllConfig(ArrayList tabList, Hashtable reqParams, JSONObject searchProp, HashMap paramMap, String exportType,
			String storageDir, AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult) throws Exception
	{
		ArrayList<String> toBeZippedFiles = new ArrayList<String>();
		ArrayList<JasperPrint> printList = null;
		printList = new ArrayList<JasperPrint>();
		ArrayList summaryDetails = new ArrayList();
		JRArrayList tempJRReportList = new JRArrayList();
		
		// Each view adds its print object (if any) to printList and always adds one entry to
		// summaryDetails, so the summary lists views in tab order, empty ones included.
		for (int viewIndex = 0; viewIndex < tabList.size(); viewIndex++) {
			Hashtable viewConfig = (Hashtable) tabList.get(viewIndex);
			exportView(viewConfig, printList, summaryDetails, exportType, reqParams, rb, searchProp, isForScheduler, exportResult);
		}
		
		try {
			Long loginId = (Long) reqParams.get("loginId");
			Locale locale = (Locale) reqParams.get("locale");
			// Csv has no summary page, and with no printable views there is nothing to summarise,
			// so this step is skipped in both cases.
			if(exportType.toLowerCase().indexOf("csv") == -1 && printList.size()>0)
			{
				String productHome = System.getProperty("product.home");
				if(productHome == null)
					productHome = System.getProperty("server.home");
				String basepath = productHome + File.separator + "bin" + File.separator+".." + 
						File.separator + "webapps" + File.separator + "adsm" + File.separator ;
				String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + (String)reqParams.get("reportFileName") ;
	
				String reportName = (String) reqParams.get("REPORT_NAME");
	
				//Create temp folder
				String tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + 
						File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
				file.mkdirs();
					
				Map inputParams = new HashMap();
				inputParams.put("title", (String) reqParams.get("REPORT_NAME"));
				inputParams.put("desc", (String) paramMap.get("DESCRIPTION"));
				inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
				inputParams.put("date", (String) paramMap.get("CREATION_TIME"));
				inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
				inputParams.put("showLogo", reqParams.get("showLogo"));
				inputParams.put("showSerialNumber",reqParams.get("showSerialNumber"));
	
				JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, 
						tempJRReportFileName, null, inputParams, exportType, loginId, rb, locale, false);
				// The summary page is inserted at index 0 so it comes before every view page in
				// the exported file.
				printList.add(0, jPrint);
				tempJRReportList.add(tempJRReportFileName);
			}
	
		} 
		catch (Exception e) 
		{
			// A failure while building the summary is only logged; the views collected so far are
			// still exported below, just without the summary page.
			e.printStackTrace();
		}
		finally
		{
			// The temporary summary .jrprint file is removed whether or not the summary was built,
			// so it never outlives this call.
			tempJRReportList.deleteJRFiles();
		}
		
		// When no view produced a print object (for example, every view had zero rows), no file is
		// written and the returned list is empty.
		if (printList.size() > 0) 
		{
			String fileName = exportFile(printList, storageDir, exportType, (String) reqParams.get("REPORT_NAME"), (Long) reqParams.get("loginId"));
			toBeZippedFiles.add(fileName);
		}
		return toBeZippedFiles;
	}
	
	/*
	 * Export a single view
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void exportView(Hashtable tabProp, ArrayList<JasperPrint> printList, ArrayList summaryDetails, 
			String exportType, Hashtable reqParams, AdventNetResourceBundle rb, JSONObject searchProp, 
			boolean isForScheduler, Map exportResult) throws Exception 
	{
		String viewName = (String)tabProp.get("TAB_NAME");
		Integer tabId = (Integer)tabProp.get("TAB_ID");
		// Every call overwrites objectId in the shared reqParams, so the data model below reads
		// the current tab and not the one handled before it.
		reqParams.put("objectId", tabId);
		
		SelectionTableModel dataModel = (SelectionTableModel)CustomReportResultUtil.getDataModel(reqParams, 
				(JSONObject)searchProp.get(Integer.toString(tabId)), rb);
		// exportCount builds up across calls: views exported in turn with the same map add their
		// row counts, for example 10 + 0 + 5 = 15.
		int exportCount = exportResult.get("exportCount") != null ? (Integer)exportResult.get("exportCount"): 0;
		int rowCount = dataModel.getRowCount();
		exportResult.put("exportCount", exportCount+rowCount );
		
		if(dataModel.getRowCount()>0)
		{
			boolean showSerialNumber = true; 
			boolean showLogo = true;
			Integer addToPgNumber = null;
			// Display flags default to true and the page-number offset to null when the request
			// leaves them unset.
			if(reqParams.get("showSerialNumber") != null)
			{
				showSerialNumber = (Boolean) reqParams.get("showSerialNumber");
			}
			if(reqParams.get("showLogo") != null)
			{
				showLogo = (Boolean) reqParams.get("showLogo");
			}
			if(reqParams.get("AddToPgNumber") != null)
			{
				addToPgNumber = (Integer) reqParams.get("AddToPgNumber");
			}
				
			JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, viewName, rb, exportType, viewName, (Long) reqParams.get("loginId"), 
					(Locale)reqParams.get("locale"), false, showSerialNumber, showLogo, addToPgNumber);
	
			// A view's pages are added only for xls, csv or html export types; any other type
			// still counts the rows and adds a summary entry, but adds no pages.
			if((exportType.toLowerCase().indexOf("xls") != -1) || (exportType.toLowerCase().indexOf("csv") != -1)||(exportType.toLowerCase().indexOf("html")!=-1))
			{
				printList.add(objectJRPrint);
			}
	
		}

		// The summary entry is added even when the view has no rows, so the summary can show a
		// zero count for it.
		Hashtable objectProp = new Hashtable();
		objectProp.put("OBJECT_NAME", viewName);
		objectProp.put("count", dataModel.getRowCount());
		summaryDetails.add(objectProp);	
	}

	/*
	 * Exports a single custom report view to the response, with an optional summary page.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void exportConfig(Hashtable tabProp, Hashtable reqParams, JSONObject searchProp, HashMap paramMap, 
			HttpServletRequest request, HttpServletResponse response, String exportType, String storageDir,
			AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult, String exportName) throws Exception 
	{
		JRArrayList tempJRReportList = new JRArrayList();
		Long loginId = null;
		Locale locale = I18NUtil.getDefaultLocale(request);
		try
		{
			String productHome = System.getProperty("product.home");
			if(productHome == null)
				productHome = System.getProperty("server.home");
			HttpSession session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	
			String viewName = (String)tabProp.get("TAB_NAME");
			Integer tabId = (Integer)tabProp.get("TAB_ID");
			reqParams.put("objectId", tabId);
			
			ReportResultUtil.setSelectedSids(reqParams, searchProp);
			
			SelectionTableModel dataModel = (SelectionTableModel)CustomReportResultUtil.getDataModel(reqParams, (JSONObject)searchProp.get(Integer.toString(tabId)), rb);
			// This overwrites the count rather than adding to it, because this path exports a
			// single view.
			exportResult.put("exportCount", dataModel.getRowCount());
			// Unboxing throws here if showSerialNumber is missing; the exception is caught below,
			// and the method then returns without writing anything.
			boolean showSerialNo = (Boolean) reqParams.get("showSerialNumber");
		
			//Create jrprint object for the data
			JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, viewName, rb, exportType, viewName, (Long) reqParams.get("loginId"), 
					locale, true,((Boolean)reqParams.get("showSerialNumber")).booleanValue(), ((Boolean)reqParams.get("showLogo")).booleanValue());
			
			//Calculate Object width  - header
			Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
			// maxColumnWidth is removed from the map so that only per-column widths remain; its
			// value sets the width of the summary page.
			Integer widthValue = columnWidths.remove("maxColumnWidth");
		
			String tempJRReportFileName = null;
			if(JRFieldDesignUtil.getShowSummary())
			{
				//Create temp folder
				tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
				file.mkdirs();

				//Get Summary Data and create jrprint object ( summary information ) if active tab is not csv
				//Since result print supports only xls and html summary print object is ignored in case of csv
				if(exportType.toLowerCase().indexOf("csv") == -1)
				{
					String basepath = request.getSession().getServletContext().getRealPath("/");
					
					String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + (String)reqParams.get("reportFileName") ;
					String reportName = (String) reqParams.get("REPORT_NAME");

					Map inputParams = new HashMap();
					inputParams.put("title", (String) reqParams.get("REPORT_NAME"));
					inputParams.put("desc", (String) paramMap.get("DESCRIPTION"));
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					inputParams.put("date", (String) paramMap.get("CREATION_TIME"));
					inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					inputParams.put("showLogo", ((Boolean)reqParams.get("showLogo")).booleanValue());
					inputParams.put("showSerialNumber", ((Boolean)reqParams.get("showSerialNumber")).booleanValue());

					ArrayList summaryDetails = new ArrayList();
					Hashtable objectProp = new Hashtable();
					objectProp.put("OBJECT_NAME", viewName);
					objectProp.put("count", dataModel.getRowCount());
					summaryDetails.add(objectProp);

					ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, tempJRReportFileName, widthValue, 
							inputParams, exportType, loginId, rb, locale, false);
					tempJRReportList.add(tempJRReportFileName);
				}
			}

			// The random number plus the list size as suffix keeps each data file name apart from
			// the summary file; with a summary present the data file ends in "_1.jrprint", without
			// one in "_0.jrprint".
			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new Random().nextInt(1000) + "_";

			int tempJRReportListSize = tempJRReportList.size();
			tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize + ".jrprint";
			// The view is saved after the summary file, so tempJRReportList keeps the summary
			// first and exportReport writes the pages in that order.
			JRSaver.saveObject(objectJRPrint, tempJRReportFileName);
			tempJRReportList.add(tempJRReportFileName);
		}
		catch(Exception e)
		{
			// If preparation fails, the partial temp files are deleted and nothing is written to
			// the response; the caller sees no exception.
			e.printStackTrace();
			tempJRReportList.deleteJRFiles();
			return;
		}
		try
		{
			exportReport(exportType, request, response, tempJRReportList, exportName, loginId, locale);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		finally
		{
			// The temp files are removed after exportReport returns or fails, so they never stay
			// on disk.
			tempJRReportList.deleteJRFiles();
		}	
	}

	/*
	 * Exports the first view of the given list of result views to the response, with an optional summary page.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void exportConfig(ArrayList exportViewsList, RVReqParams reqParams, 
			HttpServletRequest request, HttpServletResponse response,String exportType, DataObject rvcDataObject, String storageDir,
			AdventNetResourceBundle rb, boolean isForScheduler, Map exportResult) throws Exception 
	{
		JRArrayList tempJRReportList = new JRArrayList();
		
		HttpSession session = request.getSession();
		Locale locale = I18NUtil.getDefaultLocale(request);
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Hashtable viewConfig = (Hashtable) exportViewsList.get(0);

		// The view name is the localized text for the filterName key of that first entry.
		String viewName = rb.getString((String)viewConfig.get("filterName"));
		reqParams.setFilterId((Integer) viewConfig.get("filterId"));
		reqParams.setRvId((Integer) viewConfig.get("rvId"));		
		reqParams.setViewModelId((Integer) viewConfig.get("viewModelId"));
		reqParams.setObjectIdList((JSONArray) viewConfig.get("objectIdList"));		
		reqParams.setFilterFlagId((Long) viewConfig.get("filterFlagId"));		

		// Unlike the overload above, the data model and print object are built outside the try
		// block, so failures here reach the caller as exceptions.
		SelectionTableModel dataModel = (SelectionTableModel)RVHandler.getDataModel(rb, reqParams, rvcDataObject, true, isForScheduler);	
		exportResult.put("exportCount", dataModel.getRowCount());		

		//Create jrprint object for the data
		JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, viewName, rb, exportType, viewName, reqParams.getLoginId(), locale, true,reqParams.getShowSerialNumber(),reqParams.getShowLogo());

		try
		{
			String productHome = System.getProperty("product.home");
			if(productHome == null)
				productHome = System.getProperty("server.home");
		
			boolean showSerialNo = reqParams.getShowSerialNumber();
			
			//Calculate Object width  - header
			Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);
			Integer widthValue = columnWidths.remove("maxColumnWidth");

			String tempJRReportFileName = null;
			if(JRFieldDesignUtil.getShowSummary())
			{
				//Create temp folder
				tempJRReportFileName = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
				file.mkdirs();

				//Get Summary Data and create jrprint object ( summary information ) if active tab is not csv
				//Since result print supports only xls and html summary print object is ignored in case of csv
				if(!(exportType.toLowerCase().contains("csv")))
				{
					String basepath = request.getSession().getServletContext().getRealPath("/");

					String reportFilePath = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml" ;

					String reportName =  reqParams.getReportName() ;
					Map<String,Object> inputParams = new HashMap<String, Object>();
					inputParams.put("title", reqParams.getReportName());
					
					// get the display name / description of the report
					DataObject reportDO = ReportHandler.getReportDetails(reqParams.getReportId());
					Row row = reportDO.getFirstRow("ADSMReports");	
					//Check report settings for description
					HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reqParams.getReportId(), Long.valueOf(reqParams.getGenerationId()), Boolean.FALSE);
					// toString() throws if the export settings have no description entry; the
					// exception then ends up in the catch below and the export is dropped.
					String description = exportSettings.get("description").toString();
					if(description != null && !description.equals("")){
						inputParams.put("desc", description);
					}
					else
					{						
					// When no description is set in the export settings, the report's DESCRIPTION
					// column is read as a resource key and its localized text is used.
					inputParams.put("desc", rb.getString((String) row.get("DESCRIPTION")));
					}
					
					inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
					inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
					
					Row r = ReportHandler.getGeneratedReportDetails(reqParams.getGenerationId(), loginId); 
					Long time = (Long) r.get("CREATION_TIME");
					// The creation time comes from the generated report row and is formatted with
					// the user's own date format.
					inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
					
					inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
					inputParams.put("showLogo", reqParams.getShowLogo());
					inputParams.put("showSerialNumber", reqParams.getShowSerialNumber());

					ArrayList<Object> summaryDetails = new ArrayList<Object>();
					Hashtable<String, Object> objectProp = new Hashtable<String, Object>();
					objectProp.put("OBJECT_NAME", viewName);
					objectProp.put("count", dataModel.getRowCount());
					summaryDetails.add(objectProp);

					ReportExportInputUtil.insertSummaryReport(summaryDetails, reportFilePath, basepath, tempJRReportFileName, widthValue, 
							inputParams, exportType, loginId, rb, locale, false);

					tempJRReportList.add(tempJRReportFileName);
				}
			}

			String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + "ExportReport_" + new Random().nextInt(1000) + "_";

			int tempJRReportListSize = tempJRReportList.size();
			tempJRReportFileName = tmpJRReportFilePrefix + tempJRReportListSize + ".jrprint";
			JRSaver.saveObject(objectJRPrint, tempJRReportFileName);
			tempJRReportList.add(tempJRReportFileName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			tempJRReportList.deleteJRFiles();
			return;
		}
		try
		{
			// A null locale is passed here, unlike the other overload, which passes the request
			// locale.
			exportReport(exportType, request, response, tempJRReportList, reqParams.getReportName(), loginId, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		finally
		{
			tempJRReportList.deleteJRFiles();
		}
	}
}
