/*
 * Builds report export files from result-view data. Each public export method works out an output
 * file name, renders temporary files for the views (and usually a summary page) through the given
 * ADMPExport, merges them into one stored file, deletes the temporaries and returns the stored
 * paths for zipping. exportView is the shared per-view step: it loads the data model, appends
 * extra columns, sizes the columns with calculateWidth and writes the rows, returning a page count
 * that PDF callers use for page offsets and bookmarks. Most state passes through the mutable
 * inputParams map (filename, AddToPgNumber, showLogo, SUMMARY_PARAMS and more) and through
 * reqParams, which fillRVReqParams retargets per view, so each key must be set before the call
 * that reads it. Row totals build up in exportResult under exportCount.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPPdfExport;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedReportsExportUtil {

    /**
     * Scratch directory for the per-view temporary files, resolved once when the class loads from
     * product.home or, failing that, server.home.
     */
    private static String tempStorageDir = getProductHome()+ File.separator + "temp"+ File.separator+ "jaspertemp";

    /* Export each view to seperate files */
    public static ArrayList exportToSeparateFiles(ADMPExport exportObj, ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject, String storageDir, AdventNetResourceBundle rb, boolean isForScheduler,Map exportResult,Map inputParams) throws Exception {
        // PDF requests take a separate path that writes a single merged file with bookmarks, a
        // summary page and an export password, instead of one file per output filter.
        if(exportType.equalsIgnoreCase("pdf")){
			return exportToSeparateFilesForPDF(exportObj, exportViewsList, reqParams, outputFilter, exportType, rvcDataObject, storageDir, rb, isForScheduler,exportResult,inputParams);
        }
    	ArrayList toBeZippedFiles = new ArrayList();
		// Both the final storage directory and the scratch directory must exist before any writer
		// or merge opens a file in them.
		createDirectory(storageDir);
		createDirectory(tempStorageDir);
		String tempFileName = "";
		String fileName = "";
		
		// showLogo is set once here and is not changed per filter, so every view page in this path
		// uses the request's logo setting.
		inputParams.put("showLogo",reqParams.getShowLogo());
		// Each output filter entry is a Hashtable holding objectName, reportName and an optional
		// inputId, and it yields its own stored file named after the localized object name plus
		// the export type as extension.
		for ( Object value : outputFilter ){
			Hashtable filterDetails = (Hashtable) value;
			String filterObjectName = (String)filterDetails.get("objectName");	
			String filterReportName = (String)filterDetails.get("reportName");
			fileName = storageDir + File.separator + ExportUtil.getReportName(filterObjectName, rb, true) + "." + exportType;
			// The temporary name is prefixed with the current milliseconds so that temporaries
			// from separate calls with the same report name do not clash. Every view of this
			// filter is written to this same temporary file.
			tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + ExportUtil.getReportName(filterObjectName, rb, true) + "." + exportType;
			ArrayList reqOutputFiltersList = new ArrayList();
			// With an inputId the data is narrowed to that one group by a single-entry JSON of the
			// form {"<inputId>": objectName}. Without it the filter list stays empty and the views
			// are queried without an output filter.
			if(filterDetails.get("inputId")!=null)
			{
				long groupId = (Long) filterDetails.get("inputId");
				JSONObject json = new JSONObject().put(String.valueOf(groupId), filterObjectName);
				reqOutputFiltersList.add(json);
			}
			// Pages returned by exportView are summed over the views; a total of zero means no
			// view had rows for this filter, and then no stored file is made for it.
			int pageCount = 0;
			for ( Object o1 : exportViewsList ){
				Hashtable viewConfig = (Hashtable) o1;
				String rvFilterHeading = (String)viewConfig.get("exportPageHeader");
				// Views without their own exportPageHeader fall back to the generic heading key,
				// which getRVFilterHeading may swap for a nested-group variant.
				if(rvFilterHeading == null)
				{
					rvFilterHeading = "admp.reports.common.export_page_heading_in";
					rvFilterHeading = getRVFilterHeading(rvFilterHeading,reqParams);
				}
				// The writer takes its target path from inputParams under "filename", so it is set
				// before each exportView call.
				inputParams.put("filename", tempFileName);
				pageCount += exportView(exportObj, viewConfig, filterReportName, exportType, reqParams, rb, reqOutputFiltersList, rvcDataObject, rvFilterHeading,isForScheduler,exportResult,inputParams); 
			}
			// Only filters that produced pages are merged and listed for zipping. For example, a
			// filter whose two views return 0 and 3 pages still gets a file, while one whose views
			// all return 0 is skipped.
			if(pageCount > 0)
			{
				ArrayList toBeExportedFiles = new ArrayList();
				toBeExportedFiles.add(tempFileName);
				toBeZippedFiles.add(fileName);
				File file1 = new File(fileName);
				OutputStream output = new FileOutputStream(file1);
				// The temporary file is merged into the stored file with an empty password, then
				// deleted; the stream is closed only after deleting, and an exception before that
				// leaves it open.
				exportObj.mergeFiles(toBeExportedFiles, output, "", filterObjectName);
				FileManager.deleteFiles(toBeExportedFiles);	
				output.close();		
			}
			
		}	
		// Holds one stored path per filter that produced pages; it is empty when no filter had
		// data.
		return toBeZippedFiles;
    }
    
    /* Export each view to seperate files with instersect of groups*/
    public static ArrayList exportToSeparateFilesWithIntersect(ADMPExport exportObj, ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject , String storageDir, AdventNetResourceBundle rb, boolean isForScheduler,Map exportResult,Map inputParams) throws Exception {
        // PDF requests go to the single-file PDF variant, which adds page offsets and bookmarks.
        if(exportType.equalsIgnoreCase("pdf")){
			return exportToSeparateFilesWithIntersectForPDF(exportObj,exportViewsList,reqParams,outputFilter,exportType,rvcDataObject,storageDir , rb, isForScheduler,exportResult,inputParams);
        }
		// Missing flags count as false because containsKey is checked before the Boolean is
		// unboxed.
		boolean isCustomReport = inputParams.containsKey("IS_CUSTOM_REPORT") && (boolean) inputParams.get("IS_CUSTOM_REPORT");
		boolean isRisk = inputParams.containsKey("isRisk") && (boolean) inputParams.get("isRisk");
		createDirectory(storageDir);
		createDirectory(tempStorageDir);
		ArrayList reqOutputFiltersList = new ArrayList();
		ArrayList toBeZippedFiles = new ArrayList();
		ArrayList toBeExportedFiles = new ArrayList();
		ArrayList summaryValList = new ArrayList();
		
		ArrayList summaryColList = new ArrayList();
		// Custom reports and report id 54 keep the common heading key. For other reports
		// IS_INTERSECT must be present, since unboxing a missing Boolean throws a
		// NullPointerException.
		String rvFilterHeading = "admp.reports.common.common_export_page_heading_in";
		if(!isCustomReport && reqParams.getReportId() != 54){
			rvFilterHeading = getRVFilterHeading(rvFilterHeading,reqParams,(boolean)inputParams.get("IS_INTERSECT"));
		}
		// EXPORT_SETTINGS is required; it supplies the file name and the scheduler naming options.
		HashMap exportParams = (HashMap) inputParams.get("EXPORT_SETTINGS");	
		String exportFileName = getExportFileName(exportParams, inputParams, reqParams, rb);
		// When output goes straight into the storage folder without overwriting, the scheduler
		// name and a timestamp are appended so runs stay apart, e.g. "Report" with scheduler
		// "Nightly" becomes "Report_Nightly_yyyy-MM-dd HH.mm.ss" filled with the current time.
		// Both flags must be present once DONT_CREATE_EXTRA_FOLDER is set.
		if(exportParams.containsKey("DONT_CREATE_EXTRA_FOLDER")){
			boolean dontCreateExtraFolder = (Boolean)exportParams.get("DONT_CREATE_EXTRA_FOLDER");
			boolean overWriteFiles = (Boolean)exportParams.get("OVERWRITE_FILES");
			if(dontCreateExtraFolder && !overWriteFiles){
				String tempReportName = exportFileName;
				exportFileName =  tempReportName+ "_"+ exportParams.get("SCHEDULER_NAME")+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format( (Calendar.getInstance()).getTimeInMillis());	
			}
		}		
		// A csvde export is written with the plain csv extension. The local exportType is
		// replaced, so every later check in this method treats it as csv.
		if(exportType.equalsIgnoreCase("csvde")){
			exportType="csv";
		}
		String fileName = ExportUtil.getStoragePath(storageDir)+ exportFileName + "." + exportType;
		// The first temporary file receives the summary page; tempFileName is reassigned below for
		// the view data.
		String tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + "Report Summary." + exportType;		
						
		// For risk exports the first view is queried once just to count its rows, and
		// objects_assessed in PARAMETER_MAP becomes the running exportCount plus that count, e.g.
		// 10 and 25 give "35", so the summary shows the total before any view is written.
		if(isRisk){
			Hashtable viewConfig = (Hashtable) exportViewsList.get(0);
			SelectionTableModel dataModel = getDataModel(viewConfig, reqParams, rb, reqOutputFiltersList, rvcDataObject,isForScheduler,inputParams);
			int rowCount = dataModel.getRowCount();
			int exportCount = exportResult.get("exportCount")!=null?(int)exportResult.get("exportCount"):0;
			LinkedHashMap parameterMap = (LinkedHashMap) inputParams.get("PARAMETER_MAP");
			parameterMap.put("admp.risk.report.objects_assessed", (exportCount+rowCount)+"");
		}
		int startIndex = 1;
		// SUMMARY_PARAMS refers to the same map object as PARAMETER_MAP, so the edits below change
		// the parameter map too.
		inputParams.put("SUMMARY_PARAMS", inputParams.get("PARAMETER_MAP"));
		inputParams.put("showSerialNumber", reqParams.getShowSerialNumber());
		inputParams.put("showLogo",reqParams.getShowLogo());
		inputParams.put("serialNo",startIndex);
		inputParams.put("filename",tempFileName);
		
		// iamAppId must be present. When it is 2, the domain-name entry, whose key is the
		// localized display name, is moved under the workspace-account key in the summary
		// parameters.
		if((int)inputParams.get("iamAppId") == 2){
			Map summaryParams = (HashMap) inputParams.get("SUMMARY_PARAMS");
			summaryParams.put("admp.reports.export.gapps.selected_workspaced_account",summaryParams.get(rb.getString("admp.common.attrib_disp_name.dn_domain_name")));
			summaryParams.remove(rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
		}
		
		// The EXPORT_SHOW_SUMMARY parameter turns off the summary page: unset means shown, "true"
		// in any case means shown, and any other value hides it.
		String exportShowSummaryStr = ADSMPersUtil.getSyMParameter("EXPORT_SHOW_SUMMARY");
		boolean showSummary = true;
		if(exportShowSummaryStr != null)
		{
			showSummary = Boolean.parseBoolean(exportShowSummaryStr);
		}
		// For risk exports the view list is emptied while the summary is built, so the summary
		// helpers add no per-view columns or counts; it is restored before the views are written.
		ArrayList tempExportViewsList = exportViewsList;
		if(isRisk){
			exportViewsList = new ArrayList();
		}
		if(showSummary){
			getSummaryColsForExport(inputParams, reqParams, summaryColList, exportViewsList,isCustomReport);
			getSummaryValuesForExport(inputParams, outputFilter, reqParams, summaryValList, reqOutputFiltersList, exportViewsList, rb, rvcDataObject, isForScheduler,isCustomReport);
			ArrayList summaryTableColumns = new ArrayList();
			// An empty column or value list is left out rather than wrapped, so the summary writer
			// receives no empty column set or row set.
			if(!summaryColList.isEmpty()){
				summaryTableColumns.add(summaryColList);
			}
			ArrayList summaryDataList = new ArrayList();
			if(summaryValList!=null && !summaryValList.isEmpty()){
				summaryDataList.add(summaryValList);		
			}		
			// CSV output gets no summary page; the summary file is rendered and queued for merging
			// only for other types.
			if(!exportType.equalsIgnoreCase("csv")){
				exportObj.fillSummaryReport(inputParams, summaryTableColumns, summaryDataList,ExportUtil.calcualteSummaryColumnWidths(summaryTableColumns,summaryDataList,rb));	
				toBeExportedFiles.add(tempFileName);
			}	
		}
			
		// Report id 40 sends every output filter at once, one JSON entry per group, so each view
		// is queried across all the chosen groups together.
		if(reqParams.getReportId() == 40){
			for ( int opFilterIndex = 0; outputFilter != null && opFilterIndex < outputFilter.size(); opFilterIndex++ ){
				Hashtable filterDetails = (Hashtable) outputFilter.get( opFilterIndex );
				long groupId = (Long) filterDetails.get("inputId");
				String filterObjectName = (String)filterDetails.get("objectName");
				JSONObject json = new JSONObject().put( String.valueOf(groupId),filterObjectName);
				reqOutputFiltersList.add(json);
			}	
		}
		// A second temporary file, named from the milliseconds and the export file name, takes the
		// data of every view in turn.
		tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + exportFileName + "." + exportType;
		inputParams.put("filename", tempFileName);
		if(isRisk){
			exportViewsList = tempExportViewsList;
		}
		// All views write to the same temporary file; their page counts are not used here.
		for ( int viewIndex = 0; viewIndex < exportViewsList.size(); viewIndex++ ){
				Hashtable viewConfig = (Hashtable) exportViewsList.get(viewIndex);				
				exportView(exportObj, viewConfig, "Specified", exportType, reqParams, rb,reqOutputFiltersList, rvcDataObject, rvFilterHeading,isForScheduler,exportResult,inputParams); 			
		}
		toBeExportedFiles.add(tempFileName);
		toBeZippedFiles.add(fileName);
		// The stored file is opened through ExportUtil, so UNC or local storage paths are handled
		// by that helper.
		OutputStream output = ExportUtil.getStorageOutputStream(fileName, "");
		// Summary file first, when it exists, then the view data, merged without a password.
		exportObj.mergeFiles(toBeExportedFiles, output, "", exportFileName);
		FileManager.deleteFiles(toBeExportedFiles);
		// A failure while closing is printed to standard output and not rethrown, so the stored
		// path is still returned.
		try{
			output.close();
			output.flush();	
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		
		return toBeZippedFiles;
    }
	
	/**
	 * Writes one PDF holding a view section for every output filter, preceded by an optional
	 * summary page whose table has one row per filter and one count column per view. Page offsets
	 * gathered from each exportView call number the pages, and bookmarkInputDetails records, per
	 * filter, each view's name and page count for the PDF writer.
	 */
	public static ArrayList exportToSeparateFilesForPDF(ADMPExport exportObj,ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject, String storageDir, AdventNetResourceBundle rb, boolean isForScheduler,Map exportResult,Map inputParams)throws Exception{
		createDirectory(storageDir);
		createDirectory(tempStorageDir);
		HashMap exportParams = (HashMap) inputParams.get("EXPORT_SETTINGS");
		String exportFileName = getExportFileName(exportParams, inputParams, reqParams, rb);
		// Same scheduler naming rule as the other paths: without overwrite, the scheduler name and
		// the current timestamp are appended.
		if(exportParams.containsKey("DONT_CREATE_EXTRA_FOLDER")){
		boolean dontCreateExtraFolder = (Boolean)exportParams.get("DONT_CREATE_EXTRA_FOLDER");
		boolean overWriteFiles = (Boolean)exportParams.get("OVERWRITE_FILES");
		if(dontCreateExtraFolder && !overWriteFiles){
			String tempReportName = exportFileName;
			exportFileName =  tempReportName+ "_"+ exportParams.get("SCHEDULER_NAME")+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format( (Calendar.getInstance()).getTimeInMillis());	
		  }
		}
		String tempFileName = "";
		String fileName = "";
		int AddToPgNumber = 0;
		String exportShowSummaryStr = ADSMPersUtil.getSyMParameter("EXPORT_SHOW_SUMMARY");
		boolean showSummary = true;
		if(exportShowSummaryStr != null)
		{
			showSummary = Boolean.parseBoolean(exportShowSummaryStr);
		}
		// With a summary page the view pages start at offset 1, so the first view page follows the
		// summary.
		if(showSummary){
			AddToPgNumber = 1;
		}			
		inputParams.put("AddToPgNumber",AddToPgNumber);
		// View pages are drawn without a logo; the request's logo setting is applied only to the
		// summary page below.
		inputParams.put("showLogo",false);
		ArrayList toBeZippedFiles = new ArrayList();
		ArrayList toBeExportedFiles = new ArrayList();
		ArrayList summaryValList = new ArrayList();
		ArrayList summaryColList = new ArrayList();
		ArrayList bookMarkInputDetails = new ArrayList();
		// index follows the position in outputFilter, so summaryValList.get(index) is the summary
		// row added for the current filter.
		int index = -1;
		for ( Object value : outputFilter ){
			index ++;
			Hashtable filterDetails = (Hashtable) value;
			String filterObjectName = (String)filterDetails.get("objectName");
			String filterReportName = (String)filterDetails.get("reportName");
			// For report id 54 the report name replaces the object name in the output filter, the
			// bookmark key and the temporary file name.
			if(reqParams.getReportId() == 54)
			{
				filterObjectName = reqParams.getReportName();
			}
			// One summary row per filter, keyed by the group-name label; exportView later adds
			// each view's row count to this same map through summaryCountMap.
			Map summaryValMap = new HashMap();
			summaryValMap.put("admp.common.attrib_disp_name.group_name", filterReportName);
			summaryValList.add(summaryValMap);
			ArrayList reqOutputFiltersList = new ArrayList();
			if(filterDetails.get("inputId")!=null)
			{
				long groupId = (Long) filterDetails.get("inputId");
				JSONObject json = new JSONObject().put(String.valueOf(groupId), filterObjectName);
				reqOutputFiltersList.add(json);
			}
			// Bookmark node for this filter: Key holds the object name, and Child will hold one
			// entry per view with a page count.
			Hashtable objectDetails = new Hashtable();
			objectDetails.put("Key",filterObjectName);
			ArrayList childList = new ArrayList();
			for ( Object o4 : exportViewsList ){
				Hashtable viewConfig = (Hashtable) o4;
				// Each view gets its own temporary file so its page count can be tracked; folder
				// special characters in the object name are replaced before it is used in the file
				// name.
				tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + CommonUtil.replaceFolderSplChars(filterObjectName) + "." + exportType;
				String rvFilterHeading = (String)viewConfig.get("exportPageHeader");
				if(rvFilterHeading == null)
				{
					rvFilterHeading = "admp.reports.common.export_page_heading_in";
					rvFilterHeading = getRVFilterHeading(rvFilterHeading,reqParams);
				}
				inputParams.put("filename",tempFileName);
				// The filter's summary map is passed in so the view's row count is recorded under
				// the view name, even when the count is zero.
				int pageCount  =  exportView(exportObj, viewConfig, filterReportName, exportType, reqParams, rb,reqOutputFiltersList, rvcDataObject, rvFilterHeading,isForScheduler,exportResult,inputParams,(Map)summaryValList.get(index)); 
				// Offsets accumulate over filters and views: with a summary page the offset starts
				// at 1, so a first view of 3 pages moves it to 4 for the next view.
				if(pageCount > 0)
				{	
					toBeExportedFiles.add(tempFileName);
					AddToPgNumber += pageCount;
					inputParams.put("AddToPgNumber",AddToPgNumber);
					Hashtable childDetails = new Hashtable();
					childDetails.put("Key",viewConfig.get("filterName"));
					childDetails.put("Count",pageCount);
					childList.add(childDetails);
				}
			
			}
			// A filter whose views had no rows gets no bookmark node, though its summary row with
			// zero counts is still shown.
			if(!childList.isEmpty())
			{
				objectDetails.put("Child",childList);
				bookMarkInputDetails.add(objectDetails);
			}
		}
		
		// The summary is rendered last because it needs the counts collected from the views. Its
		// offset is reset to 0, and it is inserted at index 0 so it leads the merged file.
		if(showSummary){
			tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + "Report Summary." + exportType;
			inputParams.put("filename",tempFileName);
			inputParams.put("AddToPgNumber",0);
			inputParams.put("SUMMARY_PARAMS", inputParams.get("PARAMETER_MAP"));
			// The summary columns are the group-name label followed by one column per view
			// filterName, matching the keys of the per-filter summary maps.
			getSummaryColumns(summaryColList,exportViewsList);
			inputParams.put("showLogo",reqParams.getShowLogo());
			ArrayList summaryTableColumns = new ArrayList();
			summaryTableColumns.add(summaryColList);
			ArrayList summaryDataList = new ArrayList();
			summaryDataList.add(summaryValList);
			exportObj.fillSummaryReport(inputParams,summaryTableColumns,summaryDataList,ExportUtil.calcualteSummaryColumnWidths(summaryTableColumns,summaryDataList,rb));
			toBeExportedFiles.add(0,tempFileName);	
		}	

		
		// The stored file is the only path returned, since all filters share one PDF.
		fileName = ExportUtil.getStoragePath(storageDir)+ exportFileName +"."+ exportType;
		toBeZippedFiles.add(fileName);
		((ADMPPdfExport)exportObj).setBookMarkParams(bookMarkInputDetails);
		((ADMPPdfExport)exportObj).setSummaryPageExists(showSummary);
		// The bookmarks and the summary flag are set on the PDF writer before merging so
		// mergeFiles can build the outline and page offsets.
		OutputStream output = ExportUtil.getStorageOutputStream(fileName, "");
		// The merged PDF uses the export password looked up for the requesting login.
		String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
		exportObj.mergeFiles(toBeExportedFiles, output, password,exportFileName);
		FileManager.deleteFiles(toBeExportedFiles);
		try{
			output.close();
			output.flush();	
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
			
		return toBeZippedFiles;
	}
	
	public static ArrayList exportToSeparateFilesWithIntersectForPDF(ADMPExport exportObj, ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject , String storageDir, AdventNetResourceBundle rb, boolean isForScheduler,Map exportResult,Map inputParams) throws Exception {
		
		// Missing flags count as false, as in the other paths.
		boolean isCustomReport = inputParams.containsKey("IS_CUSTOM_REPORT") && (boolean) inputParams.get("IS_CUSTOM_REPORT");
		boolean isRisk = inputParams.containsKey("isRisk") && (boolean) inputParams.get("isRisk");
		createDirectory(storageDir);
		createDirectory(tempStorageDir);
		ArrayList reqOutputFiltersList = new ArrayList();
		ArrayList toBeZippedFiles = new ArrayList();
		ArrayList summaryValList = new ArrayList();
		ArrayList toBeExportedFiles = new ArrayList();
		ArrayList summaryColList = new ArrayList();
		String rvFilterHeading = "admp.reports.common.common_export_page_heading_in";
		// Here the heading is refined whenever the IS_CUSTOM_REPORT key is absent, whatever its
		// value or the report id; IS_INTERSECT must then be present.
		if(!inputParams.containsKey("IS_CUSTOM_REPORT")){
			rvFilterHeading = getRVFilterHeading(rvFilterHeading,reqParams,(boolean)inputParams.get("IS_INTERSECT"));
		}
		String tempFileName = "";
		String fileName = "";
		HashMap exportParams = (HashMap) inputParams.get("EXPORT_SETTINGS");	
		String exportFileName = getExportFileName(exportParams, inputParams, reqParams, rb);
		if(exportParams.containsKey("DONT_CREATE_EXTRA_FOLDER")){
			boolean dontCreateExtraFolder = (Boolean)exportParams.get("DONT_CREATE_EXTRA_FOLDER");
			boolean overWriteFiles = (Boolean)exportParams.get("OVERWRITE_FILES");
			if(dontCreateExtraFolder && !overWriteFiles){
				String tempReportName = exportFileName;
				exportFileName =  tempReportName+ "_"+ exportParams.get("SCHEDULER_NAME")+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format( (Calendar.getInstance()).getTimeInMillis());	
			}
		}		
		// All views go into this one stored file, named from the export file name and export type.
		fileName = ExportUtil.getStoragePath(storageDir)+ exportFileName + "." + exportType;
		
		String exportShowSummaryStr = ADSMPersUtil.getSyMParameter("EXPORT_SHOW_SUMMARY");
		boolean showSummary = true;
		if(exportShowSummaryStr != null){
			showSummary = Boolean.parseBoolean(exportShowSummaryStr);
		}
		// A management result view hides the summary when isMgmtResultView is true, and shows it
		// when the flag is false even if EXPORT_SHOW_SUMMARY turned it off.
		if(inputParams.containsKey("isMgmtResultView"))
		{
			showSummary = !(boolean)inputParams.get("isMgmtResultView");
		}
		
		// Risk exports never get a summary page, which also keeps the view page offsets starting
		// at 0.
		if(isRisk){
			showSummary = false;
		}
		int AddToPgNumber = 0;
		if(showSummary){
			AddToPgNumber = 1;
		}			
		inputParams.put("AddToPgNumber",AddToPgNumber);
		// View pages carry a logo only for risk exports; the summary page uses the request's own
		// logo setting.
		inputParams.put("showLogo",isRisk);
		
		// Report id 40 queries each view across all chosen groups at once, one JSON entry per
		// group in a shared filter list.
		if(reqParams.getReportId() == 40)
		{
			for ( int opFilterIndex = 0; outputFilter != null && opFilterIndex < outputFilter.size(); opFilterIndex++ ){
				Hashtable filterDetails = (Hashtable) outputFilter.get( opFilterIndex );
				long groupId = (Long) filterDetails.get("inputId");
				String filterObjectName = (String)filterDetails.get("objectName");
				JSONObject json = new JSONObject().put( String.valueOf(groupId),filterObjectName);
				reqOutputFiltersList.add(json);
			}	
		}
		ArrayList bookMarkInputDetails = new ArrayList();
		// Each view gets its own temporary file, with the view index in the name, so its pages can
		// be counted and bookmarked.
		for ( int viewIndex = 0; viewIndex < exportViewsList.size(); viewIndex++ ){
			tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + exportFileName+viewIndex + "." + exportType;
			inputParams.put("filename", tempFileName);
			Hashtable viewConfig = (Hashtable) exportViewsList.get(viewIndex);				
			// Page counts build the running offset: a first view of 4 pages after a one-page
			// summary makes the next view start at offset 5.
			int pageCount = exportView(exportObj, viewConfig, "Specified", exportType, reqParams, rb,reqOutputFiltersList, rvcDataObject, rvFilterHeading,isForScheduler,exportResult,inputParams); 
			if(pageCount > 0)
			{	
				toBeExportedFiles.add(tempFileName);
				AddToPgNumber += pageCount;
				inputParams.put("AddToPgNumber",AddToPgNumber);
				Hashtable objectDetails = new Hashtable();
				// The bookmark key is the view's filterName, or OBJECT_NAME when the view config
				// has no filterName.
				String objectDetailsKey = viewConfig.get("filterName") == null ? viewConfig.get("OBJECT_NAME").toString() : viewConfig.get("filterName").toString();
				objectDetails.put("Key",objectDetailsKey);
				objectDetails.put("Count",pageCount);
				bookMarkInputDetails.add(objectDetails);
			}
			((ADMPPdfExport)exportObj).setBookMarkParams(bookMarkInputDetails);
			((ADMPPdfExport)exportObj).setSummaryPageExists(showSummary);
		}
		if(isRisk){
			exportViewsList = new ArrayList();
		}
		// Built after the views, with the offset reset to 0, and inserted at index 0 so the
		// summary opens the merged PDF.
		if(showSummary){
			tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + "Report Summary." + exportType;
			inputParams.put("filename",tempFileName);
			inputParams.put("AddToPgNumber",0);
			inputParams.put("SUMMARY_PARAMS", inputParams.get("PARAMETER_MAP"));
			inputParams.put("showLogo",reqParams.getShowLogo());
			
			// When iamAppId is 2 the domain-name entry, keyed by its localized display name, is
			// moved under the workspace-account key.
			if((int)inputParams.get("iamAppId") == 2){
				Map summaryParams = (HashMap) inputParams.get("SUMMARY_PARAMS");
				summaryParams.put("admp.reports.export.gapps.selected_workspaced_account",summaryParams.get(rb.getString("admp.common.attrib_disp_name.dn_domain_name")));
				summaryParams.remove(rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
			}
			
			// The column and value lists come from the same helpers as the non-PDF intersect
			// export, so both formats show matching summary tables.
			getSummaryColsForExport(inputParams, reqParams, summaryColList, exportViewsList,isCustomReport);
			getSummaryValuesForExport(inputParams, outputFilter, reqParams, summaryValList, reqOutputFiltersList, exportViewsList, rb, rvcDataObject, isForScheduler,isCustomReport);
			ArrayList summaryTableColumns = new ArrayList();
			if(!summaryColList.isEmpty()){
				summaryTableColumns.add(summaryColList);
			}		
			ArrayList summaryDataList = new ArrayList();
			if(summaryValList!=null && !summaryValList.isEmpty()){
				summaryDataList.add(summaryValList);		
			}	
			exportObj.fillSummaryReport(inputParams, summaryTableColumns, summaryDataList,ExportUtil.calcualteSummaryColumnWidths(summaryTableColumns,summaryDataList,rb));		
			toBeExportedFiles.add(0,tempFileName);	
		}	
			
		toBeZippedFiles.add(fileName);
		OutputStream output = ExportUtil.getStorageOutputStream(fileName, "");
		// The merged PDF is protected with the export password for the requesting login.
		String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
		exportObj.mergeFiles(toBeExportedFiles, output, password,exportFileName);
		FileManager.deleteFiles(toBeExportedFiles);
		try{
			output.close();
			output.flush();	
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		
		return toBeZippedFiles;
		
    }

    /* Export to single merged file */
    public static ArrayList exportToSingleFile(ADMPExport exportObj, ArrayList exportViewsList, RVReqParams reqParams, ArrayList outputFilter, String exportType, DataObject rvcDataObject, String storageDir ,AdventNetResourceBundle rb, boolean isForScheduler,Map exportResult,Map inputParams) throws Exception {
		
		// Missing IS_CUSTOM_REPORT counts as false.
		boolean isCustomReport = inputParams.containsKey("IS_CUSTOM_REPORT") && (boolean) inputParams.get("IS_CUSTOM_REPORT");
		createDirectory(storageDir);
		createDirectory(tempStorageDir);
		
		ArrayList reqOutputFiltersList = new ArrayList();
		ArrayList toBeZippedFiles = new ArrayList();
		ArrayList summaryValList = new ArrayList();
		ArrayList toBeExportedFiles = new ArrayList();
		ArrayList summaryColList = new ArrayList();
		String tempFileName = "";
		String fileName = "";
		HashMap exportSettings = (HashMap) inputParams.get("EXPORT_SETTINGS");	
		String exportFileName = getExportFileName(exportSettings, inputParams, reqParams, rb);
		// Same scheduler naming rule: without overwrite, the scheduler name and the current
		// timestamp are appended to the base name.
		if(exportSettings.containsKey("DONT_CREATE_EXTRA_FOLDER")){
			boolean dontCreateExtraFolder = (Boolean)exportSettings.get("DONT_CREATE_EXTRA_FOLDER");
			boolean overWriteFiles = (Boolean)exportSettings.get("OVERWRITE_FILES");
			if(dontCreateExtraFolder && !overWriteFiles){
				String tempReportName = exportFileName;
				exportFileName =  tempReportName+ "_"+ exportSettings.get("SCHEDULER_NAME")+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format( (Calendar.getInstance()).getTimeInMillis());	
			}
		}	
		fileName = ExportUtil.getStoragePath(storageDir)+ exportFileName + "." + exportType;		
		// VIEW_ID defaults to 1 when absent, and the filter is fixed at 5 and labelled "All", so
		// one combined view config is exported; exportViewsList feeds only the summary.
		Integer rvId = (Integer)inputParams.get("VIEW_ID");	
		Integer filterId = 5;
		if(rvId == null){
			rvId = 1;
		}
		// The view config comes from the result-view data, and its objectIdList is rebuilt for
		// filter 5 from the same data object.
		Hashtable viewConfig = RVHandler.getViewsDetailsForExport( rvcDataObject, rvId, rb);
		viewConfig.put("filterId", filterId);
		viewConfig.put("filterName", "All");
		viewConfig.put("objectIdList", RVUtil.getObjectIdsList( rvcDataObject, filterId));			
		// A missing exportPageHeader falls back to the generic heading key; IS_INTERSECT must be
		// present for the refinement.
		String rvFilterHeading = (String)viewConfig.get("exportPageHeader");	
		if(rvFilterHeading == null)
		{
			rvFilterHeading = "admp.reports.common.export_page_heading_in";
			rvFilterHeading = getRVFilterHeading(rvFilterHeading,reqParams,(boolean)inputParams.get("IS_INTERSECT"));
		}					
		inputParams.put("filename", tempFileName);
		// Marks the shared request as an all-view export; the flag stays set on reqParams after
		// this call.
		reqParams.setAllViewExport(true);
		int pageCount = 0;
		int AddToPgNumber = 0;
		int startIndex = 1;
		inputParams.put("showSerialNumber", reqParams.getShowSerialNumber());
		inputParams.put("showLogo",reqParams.getShowLogo());
		inputParams.put("serialNo",startIndex);
		
		String exportShowSummaryStr = ADSMPersUtil.getSyMParameter("EXPORT_SHOW_SUMMARY");
		boolean showSummary = true;
		if(exportShowSummaryStr != null)
		{
			showSummary = Boolean.parseBoolean(exportShowSummaryStr);
		}
		// The summary is rendered first, and the page count returned by fillSummaryReport becomes
		// the offset for the data pages, e.g. a two-page summary makes the data start at offset 2.
		if(showSummary){
			getSummaryColsForExport(inputParams, reqParams, summaryColList, exportViewsList,isCustomReport);	
			getSummaryValuesForExport(inputParams, outputFilter, reqParams, summaryValList, reqOutputFiltersList, exportViewsList, rb, rvcDataObject, isForScheduler,isCustomReport);
			
			tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + "Report Summary." + exportType;
			inputParams.put("summary_table_header_txt", "admp.reports.common.export.specified_groups");		
			inputParams.put("filename",tempFileName);
			inputParams.put("AddToPgNumber", AddToPgNumber);	
			inputParams.put("SUMMARY_PARAMS", inputParams.get("PARAMETER_MAP"));			
			ArrayList summaryTableColumns = new ArrayList();
			summaryTableColumns.add(summaryColList);
			ArrayList summaryDataList = new ArrayList();
			summaryDataList.add(summaryValList);			
			pageCount = exportObj.fillSummaryReport(inputParams, summaryTableColumns, summaryDataList,ExportUtil.calcualteSummaryColumnWidths(summaryTableColumns,summaryDataList,rb));
			toBeExportedFiles.add(tempFileName);	
		}	
		// Without a summary pageCount stays 0, so data pages start at offset 0.
		inputParams.put("AddToPgNumber", AddToPgNumber + pageCount);
		// Data pages carry no logo; only the summary used the request's logo setting.
		inputParams.put("showLogo",false);		
		tempFileName = tempStorageDir + File.separator + System.currentTimeMillis() + exportFileName +  "." + exportType;
		inputParams.put("filename", tempFileName);
		// The "All" view name is turned into the localized members label inside exportView before
		// the heading is formatted.
		exportView(exportObj, viewConfig, "Specified", exportType, reqParams, rb,reqOutputFiltersList, rvcDataObject, rvFilterHeading,isForScheduler,exportResult,inputParams);
		toBeExportedFiles.add(tempFileName);
  		
  		toBeZippedFiles.add(fileName);
		OutputStream output = ExportUtil.getStorageOutputStream(fileName, "");
		String password = "";
		// Only PDF output is merged with the login's export password; other types get an empty
		// password.
		if(exportType.equalsIgnoreCase("pdf"))
		{
			password =  PasswordUtil.getExportFilePassword(reqParams.getLoginId());
		}
		exportObj.mergeFiles(toBeExportedFiles, output, password,exportFileName);
		FileManager.deleteFiles(toBeExportedFiles);
		try{
			output.close();
			output.flush();	
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		
		return toBeZippedFiles;
    }
	
    /*Export each view into seperate file*/	
    public static int exportView(ADMPExport exportObj, Hashtable viewConfig, String filterObjectName, String exportType, RVReqParams reqParams, AdventNetResourceBundle rb, ArrayList reqOutputFiltersList,DataObject rvcDataObject, String rvFilterHeading, boolean isForScheduler,Map exportResult,Map inputParams) throws Exception {
		// Delegates with a fresh map, so the per-view row count recorded there is discarded.
		return exportView(exportObj,  viewConfig,  filterObjectName,  exportType,  reqParams,  rb,  reqOutputFiltersList, rvcDataObject,  rvFilterHeading,  isForScheduler, exportResult, inputParams, new HashMap());
	}
	
	/**
	 * Loads one view's data, sizes its columns and writes it to the file named by inputParams
	 * "filename". It returns the pages written, or 0 when the view has no rows, and it always adds
	 * the row count to exportResult's exportCount.
	 */
	public static int exportView(ADMPExport exportObj, Hashtable viewConfig, String filterObjectName, String exportType, RVReqParams reqParams, AdventNetResourceBundle rb, ArrayList reqOutputFiltersList,DataObject rvcDataObject, String rvFilterHeading, boolean isForScheduler,Map exportResult,Map inputParams,Map summaryCountMap) throws Exception 
	{
		boolean isCustomReport = inputParams.containsKey("IS_CUSTOM_REPORT") && (boolean) inputParams.get("IS_CUSTOM_REPORT");
		boolean isRisk = inputParams.containsKey("isRisk") && (boolean) inputParams.get("isRisk");
		// Custom reports name a view by TAB_NAME, other reports by filterName.
		String viewName = isCustomReport?(String)viewConfig.get("TAB_NAME"):(String)viewConfig.get("filterName");
		
		// For report id 54 in a management result view, the first objectIdList element selects the
		// label key: 1, 2 or 3 map to the users, groups or computers text, and any other value
		// keeps the view name.
		if(reqParams.getReportId() == 54 && inputParams.containsKey("isMgmtResultView") && (boolean)inputParams.get("isMgmtResultView"))
		{
			Integer objClassType = (Integer)((JSONArray)viewConfig.get("objectIdList")).get(0);
			if( objClassType.intValue() == 1 )
			{
				viewName = "admp.common.text.users";
			}	
			else if( objClassType.intValue() == 2 )
			{
				viewName = "admp.common.text.groups";
			}
			else if( objClassType.intValue() == 3 )
			{
				viewName = "admp.common.text.computers";
			}
		}
		// Extra columns are appended before widths are computed and before the rows are written.
		SelectionTableModel dataModel = getDataModel(viewConfig, reqParams, rb, reqOutputFiltersList, rvcDataObject,isForScheduler,inputParams);
		addAdditionalColumns(dataModel,inputParams,reqParams);
		Hashtable columnWidths = calculateWidth( dataModel, exportType, rb, reqParams,(HashMap) inputParams.get("EXPORT_SETTINGS"));
		// maxColumnWidth is taken out so only per-column entries reach the writer. The page column
		// width is that total plus 2 per column plus 2, e.g. 800 with 5 columns gives 812 and a
		// page width of 872; without the total the defaults 535 and 595 apply.
		Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");

		int pageColumnWidth = 535;
		if(widthValue != null){
			pageColumnWidth = widthValue.intValue()+(columnWidths.size() + 1)*2 ;
		}
		int pageWidth = pageColumnWidth+60;
		inputParams.put("pageColumnWidth", pageColumnWidth);
		inputParams.put("pageWidth", pageWidth);
		// The running total is kept in exportResult and copied into inputParams; the view's row
		// count is recorded in summaryCountMap under its name even when it is zero.
		int exportCount = exportResult.get("exportCount")!=null?(int)exportResult.get("exportCount"):0;
		int rowCount = dataModel.getRowCount();
		summaryCountMap.put(viewName, rowCount);
		exportResult.put("exportCount", exportCount+rowCount);
		inputParams.put("exportCount", exportResult.get("exportCount"));
		// A view with no rows writes nothing and returns 0, which callers read as "no file
		// produced".
		if( rowCount > 0 ){
			if(viewName.equalsIgnoreCase("All")){
				viewName=rb.getString("admp.common.attrib_disp_name.members");
			}
			// The heading pattern receives the view name as {0} and the filter object name as {1}.
			String heading = MessageFormat.format(rb.getString(rvFilterHeading), viewName,filterObjectName);
		
			// For standard reports with iamAppId 2 the heading is the export setting's
			// description; custom reports and report id 54 use the localized view name instead.
			if(!isCustomReport && reqParams.getReportId() != 54){
				if((int)inputParams.get("iamAppId") == 2){
					HashMap exportSettings = (HashMap) inputParams.get("EXPORT_SETTINGS");
					heading = (String)exportSettings.get("description");
				}
			}else{
				heading = rb.getString(viewName);
			}
			// An empty heading falls back to the DESCRIPTION of the generated report row.
			if(heading ==null || heading.isEmpty())
			{
				Row row = ReportHandler.getGeneratedReportDetails(reqParams.getGenerationId(),reqParams.getLoginId());
				heading = (String)row.get("DESCRIPTION");
			}
			int startIndex = 1;
			inputParams.put("showSerialNumber", reqParams.getShowSerialNumber());
			inputParams.put("serialNo", startIndex);
			Map headerParams = new HashMap();
			// Risk exports refresh objects_assessed with the running total and, for PDF, show the
			// description parameter; custom reports and report id 54 label the heading as object
			// type; the rest label it as description.
			if(isRisk){
				LinkedHashMap parameterMap = (LinkedHashMap) inputParams.get("PARAMETER_MAP");
				parameterMap.put("admp.risk.report.objects_assessed", (exportCount+rowCount)+"");
				if(exportType.equalsIgnoreCase("pdf")){
					headerParams.put(rb.getString("admp.reports_export.pageheader.description"),parameterMap.get("admp.common.attrib_disp_name.desc"));
				}
				viewName = (String)parameterMap.get("admp.risk.report.indicator_name");
			}else if(isCustomReport || reqParams.getReportId() == 54){
				headerParams.put(rb.getString("jsp.select_ad_objects.object_type"),heading);
			}else{
				headerParams.put(rb.getString("admp.reports_export.pageheader.description"),heading);
			}
			inputParams.put("HEADER_PARAMS", headerParams);
			inputParams.put("SHEET_NAME", viewName);
			// Risk pages show the parameter map as their summary block; every other view page gets
			// an empty map.
			inputParams.put("SUMMARY_PARAMS", isRisk?inputParams.get("PARAMETER_MAP"):new HashMap());
			Hashtable details = dataModel.getDetails();
			inputParams.put("tableKey",details.get("JOIN_TABLE_KEY"));
			// The writer receives the columns, rows, multi-value sids and widths, and its return
			// value is passed on as the page count.
			return  exportObj.exportReport(inputParams, dataModel.getColumns(), (ArrayList)dataModel.getTableData(), dataModel.getMultipleValueSids(), columnWidths);
				
		}
		
		return 0;
	}

    /*Calculate Max column widths*/
    public static Hashtable calculateWidth(SelectionTableModel dataModel, String reportType, AdventNetResourceBundle rb, RVReqParams reqParams, HashMap exportParams) {
	    // Base total width for the data columns; it shrinks to 510 when a serial-number column is
	    // shown.
	    int columnWidthNew = 535;
		
		boolean hasFlexibleWidth = true;
		// FIXED_EXPORT_WIDTH set to "true" in any case turns off flexible widths, so the total
		// stays at the base width.
		String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
		if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
			hasFlexibleWidth = false;
		}
		
		Hashtable columnWidths = new Hashtable();
		boolean showSerialNo = reqParams.getShowSerialNumber();
		Long loginId = reqParams.getLoginId();
		
		if ( showSerialNo )
		{
			columnWidthNew = 510;
		}

		int width = columnWidthNew/dataModel.getHeaderColumnCount();
		// Each cell is measured as the longer of its text and its header, times 6, plus 20, and
		// the largest result per column is kept; e.g. a 12-character value under an 8-character
		// header gives 92.
		for ( int j = 0; j < dataModel.getRowCount(); j++){
			for ( int k = 0; k < dataModel.getColumnCount(); k++ ){
				HashMap columnMap = dataModel.getColumnMap(k);
				Integer attributeId = (Integer) RVUtil.getColumnValue( columnMap,"ATTRIB_ID" );
				String displayName = (String)columnMap.get("ATTRIB_DISP_NAME");
				// A column is identified by ATTRIB_ID with ATTRIB_DISP_NAME, or by COLUMN_ID with
				// DISPLAY_NAME when ATTRIB_ID is absent.
				if ( attributeId == null ){
					attributeId = (Integer) RVUtil.getColumnValue( columnMap, "COLUMN_ID" );
					displayName = (String) columnMap.get("DISPLAY_NAME");
				}		
				displayName = rb.getString(displayName);
				Object obj = null;
				// For attribute 1037 outside csvde, values other than the all-days-permitted text
				// are converted with getLogonHoursAsString and written back into the model, so the
				// exported rows carry the converted text that was measured.
				if ( attributeId.equals(new Integer(1037)) && !reportType.toLowerCase().equals("csvde") ){
					obj = (String)dataModel.getValueAt( j, attributeId );	
					if ( !((String)obj).equalsIgnoreCase(rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted")) )
					{
						obj = ReportAttributesUtil.getLogonHoursAsString( (String)dataModel.getValueAt( j, attributeId ), rb, loginId,reportType );					
					}                          						
					dataModel.setValueAt(obj, j, attributeId);
				}
				else{
					obj = dataModel.getValueAt( j, attributeId );
				}
				if ( obj == null ){
					obj = "";
				}
				String str = obj.toString();	
				// In csvde output a lone "-" is measured as an empty value.
				if( reportType.toLowerCase().equals("csvde") && str.equals("-") )
				{
					str = "";
				}				
				int strLength = str.length();
				if(displayName.length()>strLength){
					strLength = displayName.length();
				}
				int length = strLength*6+20;
				// Fixed widths replace the estimate: 120 for the listed ids in xlsx only, 100 for
				// the four ids in any type, and 70 and 200 for the object class and specified
				// groups columns added by addSpecifiedGroupColumn.
				if(reportType.toLowerCase().equals("xlsx") && (attributeId.intValue()== 1040 || attributeId.intValue()== 1039 || attributeId.intValue()== 1029 || attributeId.intValue()== 1035 || attributeId.intValue()== 1030 || attributeId.intValue()== 1044 || attributeId.intValue()== 2008 || attributeId.intValue()== 2009 || attributeId.intValue()== 3011 || attributeId.intValue()== 3012 || attributeId.intValue()== 3019 || attributeId.intValue()== 5039 || attributeId.intValue()== 5040 || attributeId.intValue()== 6023 || attributeId.intValue()== 6024 || attributeId.intValue()== 8005 || attributeId.intValue()== 8006 || attributeId.intValue()== 1022 || attributeId.intValue()== 9054 || attributeId.intValue()== 9056 || attributeId.intValue()== 9057|| attributeId.intValue()== 10013|| attributeId.intValue()== 10014|| attributeId.intValue()== 11013|| attributeId.intValue()== 11014|| attributeId.intValue()== 1192|| attributeId.intValue()== 3033|| attributeId.intValue()== 7036|| attributeId.intValue()== 7037|| attributeId.intValue()== 1033|| attributeId.intValue()== 3025|| attributeId.intValue()== 1031 ||attributeId.intValue()== 17039 || attributeId.intValue()== 17040)){
					length = 120;
				}
				else if (attributeId.intValue()== 1221 || attributeId.intValue()== 1222 || attributeId.intValue()== 1223|| attributeId.intValue()== 1203 ){
					length = 100;
				}
				else if (attributeId.intValue()== 1000000 )
				{
					length = 70;
				}
				else if (attributeId.intValue()==1000001 )
				{
					length = 200;
				}
				// Only the widest value seen for each display name is kept.
				Integer len = (Integer) columnWidths.get(displayName);
				if ( len != null ){
					if ( length > len.intValue() ){
						columnWidths.put( displayName, new Integer( length ) );
					}
				}
				else {
					columnWidths.put( displayName,new Integer( length ) );	
				}
			}								
        }
		
		int calculatedMaxWidth = 0;
		// Flexible widths gain a twentieth plus 1, with integer division, e.g. 92 becomes 97, and
		// their sum becomes the running total.
		if(hasFlexibleWidth){
				for (Enumeration keys = columnWidths.keys(); keys.hasMoreElements();){
				String key = (String)keys.nextElement();
				int columnSize = ((Integer)columnWidths.get(key)).intValue();
				columnSize = columnSize + (columnSize/20 )+ 1;				
				columnWidths.put(key,new Integer(columnSize));
				calculatedMaxWidth += columnSize;
			}
		}
		ArrayList lengthyList = new ArrayList();
		int remTotalWidth = 0;		
		// Upper bound on the total: 14200 minus 2 per header column.
		int maxPDFColWidth = 142*100-dataModel.getHeaderColumnCount()*2;
		if( !reportType.toLowerCase().equals("csvde") && hasFlexibleWidth ){	
			// A total below the base width is padded evenly, e.g. base 535, total 435 and 5
			// columns give 20 more each and a total of 535; a total above the bound is capped,
			// though the column widths themselves are not shrunk.
			if ( !columnWidths.isEmpty() && calculatedMaxWidth < columnWidthNew ){
				int remainingWidth = columnWidthNew - calculatedMaxWidth;
				int widthToAddForEachColumn = remainingWidth/columnWidths.size();
				for (Enumeration keys = columnWidths.keys(); keys.hasMoreElements();){
					String key = (String)keys.nextElement();
					int columnSize = ((Integer)columnWidths.get(key)).intValue();
					columnSize = columnSize + widthToAddForEachColumn;				
					columnWidths.put(key,new Integer(columnSize));
				}
				calculatedMaxWidth = columnWidthNew;
			}
			else if(calculatedMaxWidth > maxPDFColWidth){
				calculatedMaxWidth = maxPDFColWidth;
			}
		}
		else{
			calculatedMaxWidth = columnWidthNew;
		}
		// Columns wider than the per-column average are collected, narrower ones add their slack
		// to a pool, and each wide column is reset to average plus an equal share of that pool;
		// e.g. average 100 and widths 60, 80, 150, 200 give a slack of 60, so both wide columns
		// become 130.
		width = calculatedMaxWidth/dataModel.getHeaderColumnCount();
		if( !reportType.toLowerCase().equals("csvde") ){
			for ( int i = 0; i < dataModel.getHeaderColumnCount(); i++ ){
				String displayName=rb.getString(dataModel.getColumnName(i).toString());			
				if( !columnWidths.isEmpty() && columnWidths.get( displayName ) != null ){				
					int w = ((Integer)columnWidths.get( displayName )).intValue();
					if( w > width ){
						lengthyList.add( displayName );
					}
					else{
						remTotalWidth += (width - w);
					}
				}
			}
			int extraWidth = 0;
			if ( lengthyList.size() > 0)
			{
				extraWidth  = remTotalWidth / lengthyList.size();
			}
			for ( int i = 0; i < lengthyList.size(); i++ )
			{
				String columnName = (String)lengthyList.get(i);
				((Integer)columnWidths.get(columnName)).intValue();
				columnWidths.put( columnName, new Integer(width+ extraWidth ));
			}
			// The total is reported only for flexible widths, so exportView keeps its default page
			// width otherwise.
			if ( !columnWidths.isEmpty() && hasFlexibleWidth ){
				columnWidths.put( "maxColumnWidth", new Integer(calculatedMaxWidth) );
			}
		}
		return columnWidths;
	}
    
	/**
     * @param String location
     *
     * method to create Directory @param location if it doesn't exists
     */
    public static void createDirectory( String location){
		// Paths that SmbjUtil accepts as UNC paths are created through SMB; others go through
		// mkdirs, which creates any missing parents, and its result is not checked.
		if(SmbjUtil.isValidUNCPath(location,true)){
			SmbjUtil.createDirectoryIfNotExists(location);
		}else{
			File file =  new File(location);
			file.mkdirs();
		}
    }

    /**
     * @return String - product home
     *
     * method to get product home
     */
    private static String getProductHome() {
		// Returns null when neither system property is set.
		String productHome = System.getProperty("product.home");
		if (productHome == null)
		productHome = System.getProperty("server.home");
		return productHome;
    }

	/**
     * @param String rvFilterHeading
	 * @param RVReqParams reqParams
     * @return rvFilterHeading
     *
     * method to get custom export page heading with exclude nested groups
     */
	public static String getRVFilterHeading(String rvFilterHeading,RVReqParams reqParams) {
		return getRVFilterHeading(rvFilterHeading, reqParams, false);
	}
	
	public static String getRVFilterHeading(String rvFilterHeading,RVReqParams reqParams,boolean isIntersect) 
	{
		// The checkbox data saved under the request's CVC data id decides the heading:
		// IsExcludeNestedGroups picks the with or without variant, intersect exports use the
		// common-members keys, and data without the flag keeps the key passed in.
		JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
		if(!isIntersect){
			if(obj.has("IsExcludeNestedGroups")){
				boolean isExcludeNestedGroups = (boolean) obj.get("IsExcludeNestedGroups");
				if(isExcludeNestedGroups){
					rvFilterHeading = "admp.reports.common.members_of_group_with_exclude_nested_groups";
				}else{
					rvFilterHeading = "admp.reports.common.members_of_group_withOut_exclude_nested_groups";
				}
			}
		}else{
			if(obj.has("IsExcludeNestedGroups")){
				boolean isExcludeNestedGroups = (boolean) obj.get("IsExcludeNestedGroups");
				if(isExcludeNestedGroups){
					rvFilterHeading = "admp.reports.common.common_members_of_groups_with_exclude_nested_groups";
				}else{
					rvFilterHeading = "admp.reports.common.common_members_of_groups_withOut_exclude_nested_groups";
				}
			}
		}
		return rvFilterHeading;
	}

	public static void getSummaryColumns(ArrayList summaryColList){
		// With no view list the summary gets two columns, the selected-objects label and the
		// object-count label.
		getSummaryColumns(summaryColList,null);
	}
	public static void getSummaryColumns(ArrayList summaryColList,ArrayList columns) {
		// With a view list there is one column per view filterName, and the group-name column is
		// put at index 0; an empty list gives only the group-name column.
		if(columns!=null){
			for(Object o : columns){
				Map value = (Hashtable)o;
				Map m = new HashMap();
				m.put("ATTRIB_DISP_NAME",value.get("filterName"));
            	m.put("ATTRIB_COLUMN_NAME",value.get("filterName"));
				summaryColList.add(m);
			}
			Map m = new HashMap();
			m.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.group_name");
            m.put("ATTRIB_COLUMN_NAME","admp.common.attrib_disp_name.group_name");
			summaryColList.add(0,m); 
		}
		else{
			Map m = new HashMap();
			m.put("ATTRIB_DISP_NAME","admp.reports.export.selected_objects");
            m.put("ATTRIB_COLUMN_NAME","admp.reports.export.selected_objects");
			summaryColList.add(m);
			m = new HashMap();
			m.put("ATTRIB_DISP_NAME","admp.reports.export.object_count");
            m.put("ATTRIB_COLUMN_NAME","admp.reports.export.object_count");
			summaryColList.add(m);
		}
		
		
	}
	
	/**
	 * Writes, into each result row, a comma-joined list of the names of the input selections that
	 * produced that object, under column id 1000001, and when asked copies OBJECT_CLASS under
	 * 1000000.
	 */
	private static void addSpecifiedGroupColumn(ArrayList data,Long genId,boolean addObjClassColumn)throws Exception{
			String tableName = "ADSMMembersReportResult";
			Table table = Table.getTable(tableName);
			SelectQuery query = new  SelectQueryImpl( table );
			query.addSelectColumn( Column.getColumn( tableName, "*" ) );
			query.addSelectColumn( Column.getColumn( "CVCInputSelectionData", "*" ) );
			// A single query loads every member-result row of this generation joined on INPUT_ID
			// to its input selection, so the per-row lookups below are done in memory.
			query.addJoin( new Join( table, Table.getTable( "CVCInputSelectionData" ),new String[] { "INPUT_ID" }, new String[] { "INPUT_ID" }, 1 ) );
			query.setCriteria(new Criteria(Column.getColumn(tableName,"REPORT_GENERATION_ID"),genId,0));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			
			// Each result row is matched by OBJECT_GUID, and the matched selection names are
			// joined with commas, e.g. "GroupA,GroupB"; a row with no match gets an empty string.
			for(Object o : data)
			{
				Map result = (HashMap)o;
				String guid = (String) result.get("OBJECT_GUID");
				String specifiedGroups = "";
				Iterator itr = dobj.getRows("CVCInputSelectionData",new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),guid,0));
				while (itr.hasNext())
				{
					Row r = (Row)itr.next();
					if(!specifiedGroups.isEmpty())
					{
						specifiedGroups += ",";
					}
					specifiedGroups += ((String) r.get("OBJECT_NAME")); 
				}
				// column ids of the added "specified groups" and "object class" columns
				result.put(1000001,specifiedGroups);
				if(addObjClassColumn)
				{
					result.put(1000000,result.get("OBJECT_CLASS"));
				}
			}
	}	
	
	private static void addAdditionalColumns(SelectionTableModel dataModel,Map inputParams,RVReqParams reqParams) throws Exception{
		// Extra columns apply only when the IS_CUSTOM_REPORT key is absent, the report id is not
		// 54, iamAppId is not 2 and ADDITIONAL_COLUMNS is set. The columns are appended to the
		// list returned by getColumns and the row values are filled through
		// addSpecifiedGroupColumn.
		if((!inputParams.containsKey("IS_CUSTOM_REPORT")) && reqParams.getReportId() != 54 && ((int)inputParams.get("iamAppId")) != 2)
		{
			ArrayList additionalColumns = (ArrayList)inputParams.get("ADDITIONAL_COLUMNS");
			if(additionalColumns!=null)
			{
				ArrayList columnList = dataModel.getColumns();
				columnList.addAll(additionalColumns);
				ArrayList dataList = (ArrayList)dataModel.getTableData();
				boolean addObjClassColumn = false;
				if(inputParams.containsKey("ADD_OBJ_CLASS_COLUMN"))
				{
					addObjClassColumn = (boolean)inputParams.get("ADD_OBJ_CLASS_COLUMN");
				}
				addSpecifiedGroupColumn(dataList,reqParams.getGenerationId(),addObjClassColumn);
			}
		}
		
	}
	/**
	 * Custom reports are read through CustomReportResultUtil using the tab's search properties;
	 * other reports first retarget the shared reqParams to this view and then query RVHandler.
	 */
	private static SelectionTableModel getDataModel(Hashtable viewConfig, RVReqParams reqParams, AdventNetResourceBundle rb, ArrayList reqOutputFiltersList,DataObject rvcDataObject, boolean isForScheduler,Map inputParams){
		
		boolean isCustomReport = inputParams.containsKey("IS_CUSTOM_REPORT") && (boolean) inputParams.get("IS_CUSTOM_REPORT");
		SelectionTableModel dataModel;
		
		if(isCustomReport){
			JSONObject searchProp = (JSONObject)inputParams.get("SEARCH_PROP");
			Hashtable rvreqParams = (Hashtable) inputParams.get("REQ_PARAMS");
			Integer tabId = (Integer)viewConfig.get("TAB_ID");
			// The tab id is written into the shared REQ_PARAMS table, so each call overwrites the
			// previous view's objectId.
			rvreqParams.put( "objectId", tabId );
			ReportResultUtil.setSelectedSids(rvreqParams, searchProp);
			dataModel = (SelectionTableModel) CustomReportResultUtil.getDataModel(rvreqParams, (JSONObject) searchProp.get(Integer.toString(tabId)), rb);
		}else{
			fillRVReqParams(reqParams, viewConfig, reqOutputFiltersList,(Integer)inputParams.get("VIEW_ID"));	
			// Report id 40 views carrying a TAB_ID also pass it as the criteria tab id; the value
			// stays on reqParams for later calls.
			if(reqParams.getReportId() ==40){
				if(viewConfig.get("TAB_ID")!=null){
					reqParams.setCriteriaTabId(String.valueOf(viewConfig.get("TAB_ID")));
				}
			}
			dataModel = (SelectionTableModel) RVHandler.getDataModel( rb, reqParams, rvcDataObject, true,isForScheduler);			
		}		
		return dataModel;
	}
	private static void fillRVReqParams(RVReqParams reqParams,Hashtable viewConfig,ArrayList reqOutputFiltersList,Integer viewId) 
	{		
		// VIEW_ID 5 with report id 54 forces result view 5 and filter 8; otherwise both come from
		// the view config. All other fields are always replaced, so each call fully retargets the
		// shared request.
		if(viewId != null && viewId == 5 && reqParams.getReportId() ==54){
			reqParams.setRvId(viewId);
			reqParams.setFilterId(8);
		}
		else{
			reqParams.setRvId((Integer) viewConfig.get("rvId"));
			reqParams.setFilterId((Integer) viewConfig.get("filterId"));
		}
		reqParams.setViewModelId((Integer) viewConfig.get("viewModelId"));
		reqParams.setObjectIdList((JSONArray) viewConfig.get("objectIdList"));
		reqParams.setFilterFlagId((Long) viewConfig.get("filterFlagId"));	
		reqParams.setOutputFilters(reqOutputFiltersList);
	}
	private static int getSummaryCount(Hashtable viewConfig, RVReqParams reqParams, AdventNetResourceBundle rb, ArrayList reqOutputFiltersList,DataObject rvcDataObject, boolean isForScheduler,Map inputParams){
		// Runs the full data query only to read its row count.
		SelectionTableModel dataModel = getDataModel(viewConfig,reqParams,rb,reqOutputFiltersList,rvcDataObject,isForScheduler,inputParams);
		return dataModel.getRowCount();
	}
	
	
	private static String getExportFileName(Map exportParams,Map inputParams,RVReqParams reqParams,AdventNetResourceBundle rb){
		// An explicit "fileName" setting is used as given. Otherwise the FILE_NAME pattern is
		// filled with the generated report's creation time, formatted for the login, and the
		// localized report name; that date is also stored in inputParams.
		String exportFileName = (String) exportParams.get("fileName");
		if(exportFileName == null){
			exportFileName = (String) exportParams.get("FILE_NAME");
			Row r = ReportHandler.getGeneratedReportDetails(reqParams.getGenerationId(),reqParams.getLoginId());
			Long time = (Long) r.get("CREATION_TIME");
			inputParams.put("date",(DateTimeUtil.getDateFormat(reqParams.getLoginId()).format(new Date(time.longValue()))));
			exportFileName = ExportUtil.applyReportFileNamePatterns((String)inputParams.get("date"),exportFileName,ExportUtil.getReportName(reqParams.getReportName(), rb, true));
		}
		// Surrounding spaces are trimmed and tabs become spaces.
		exportFileName = exportFileName.trim();
		exportFileName = exportFileName.replace("\t", " ");
		return exportFileName;
	}
	
	
	private static void getSummaryValuesForExport(Map inputParams, ArrayList outputFilter, RVReqParams reqParams, ArrayList summaryValList, ArrayList reqOutputFiltersList, ArrayList exportViewsList, AdventNetResourceBundle rb, DataObject rvcDataObject, boolean isForScheduler,boolean isCustomReport){
		// Custom reports, iamAppId 2 and report id 54 get one row per view holding its name and
		// row count; report id 40 gets one row per group; other reports get no rows.
		if( isCustomReport || (int)inputParams.get("iamAppId") == 2 || reqParams.getReportId() == 54){	
			for ( int viewIndex = 0; viewIndex < exportViewsList.size(); viewIndex++ ){
				Hashtable viewConfig = (Hashtable) exportViewsList.get(viewIndex);
				String viewName = isCustomReport?(String)viewConfig.get("TAB_NAME"):(String)viewConfig.get("filterName");
				int count = getSummaryCount(viewConfig, reqParams, rb, reqOutputFiltersList, rvcDataObject,isForScheduler,inputParams);
				Map summaryValMap = new HashMap();
				summaryValMap.put("admp.reports.export.object_count",count);
				summaryValMap.put("admp.reports.export.selected_objects",viewName);
				summaryValList.add(summaryValMap);
			}		
		}else if(reqParams.getReportId() == 40){
			// For intersect exports each group adds a name-only row and a JSON entry to the
			// caller's filter list, which the later view queries then use.
			if((boolean)inputParams.get("IS_INTERSECT")){
				for ( int opFilterIndex = 0; opFilterIndex < outputFilter.size(); opFilterIndex++ ){
					Hashtable filterDetails = (Hashtable) outputFilter.get( opFilterIndex );
					long groupId = (Long) filterDetails.get("inputId");
					String filterObjectName = (String)filterDetails.get("objectName");
					JSONObject json = new JSONObject().put( String.valueOf(groupId),filterObjectName);
					reqOutputFiltersList.add(json);
					Map summaryValMap = new HashMap();
					summaryValMap.put("admp.common.attrib_disp_name.group_name", filterObjectName);
					summaryValList.add(summaryValMap);
				}
			}else
			{
				for ( Object value : outputFilter ){
					Hashtable filterDetails = (Hashtable) value;
					String filterObjectName = (reqParams.getReportId() == 54)?reqParams.getReportName():(String)filterDetails.get("reportName");
					Map summaryValMap = new HashMap();
					summaryValMap.put("admp.common.attrib_disp_name.group_name", filterObjectName);
					summaryValList.add(summaryValMap);
					// A fresh list is assigned to the local parameter per filter, so the caller's
					// list is left as it was and each count is limited to this filter's group.
					reqOutputFiltersList = new ArrayList();
					if(filterDetails.get("inputId")!=null){
						long groupId = (Long) filterDetails.get("inputId");
						JSONObject json = new JSONObject().put(String.valueOf(groupId), filterObjectName);
						reqOutputFiltersList.add(json);
					}
					for ( Object o1 : exportViewsList ){
						Hashtable viewConfig = (Hashtable) o1;	
						int rowCount = getSummaryCount(viewConfig, reqParams, rb, reqOutputFiltersList, rvcDataObject,isForScheduler,inputParams);						
						// Counts are stored under the view filterName, matching the per-view
						// columns from getSummaryColumns.
						summaryValMap.put(viewConfig.get("filterName"),rowCount);
					}
				}
			}
		}
	}
	
	
	private static void getSummaryColsForExport(Map inputParams, RVReqParams reqParams, ArrayList summaryColList, ArrayList exportViewsList,boolean isCustomReport){
		// The first case needs at least one view, so a risk export, whose view list is emptied,
		// gets no summary columns. Report id 40 also sets the summary header text, and other
		// reports get no columns.
		if((isCustomReport || (int)inputParams.get("iamAppId") == 2 || reqParams.getReportId() == 54) && !exportViewsList.isEmpty()){
			getSummaryColumns(summaryColList);
		}else if(reqParams.getReportId() == 40){
			if((boolean)inputParams.get("IS_INTERSECT")){
				inputParams.put("summary_table_header_txt", "admp.reports.common.export.specified_groups");
				getSummaryColumns(summaryColList,new ArrayList());
			}else{
				inputParams.put("summary_table_header_txt", "admp.reports.common.export.specified_groups");
				getSummaryColumns(summaryColList,exportViewsList);
			}
		}
	}
	
}
