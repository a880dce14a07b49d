/*
 * Serves the HTTP requests behind an Active Directory object migration screen and answers most of
 * them with JSON. It returns the checkbox GUIDs for a preview tab, splits the domains the user may
 * target into same-forest and trusted lists, and lets the client stop, poll or clear a migration
 * through the listener that MigrationController holds for each migration id. It also returns the
 * result grid layout and paged result rows. It exports results as a JasperReports document: a
 * settings summary page first, then the rows in batches. Stop, poll and paged-result calls expect
 * a listener to be registered for the id, because they use it without a null check.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.export.JasperDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.SummaryReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton holding stateless request handlers; each reads request parameters and
 * writes through ClientUtil or ReportExportUtil.
 */
public class MigrationAction {
	private static volatile MigrationAction instance = null;
	static final long USER_MIGRATION_ACTION_ID = 1934L;
	static final long GROUP_MIGRATION_ACTION_ID = 1937L;
	static final long CONTACT_MIGRATION_ACTION_ID = 1938L;
	static final long GPO_MIGRATION_ACTION_ID = 1939L;
	
	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized MigrationAction getInstance(){
		if(instance ==null) {
			instance = new MigrationAction();
		}
		return instance;
	}
	
	/**
	 * Tab 0 returns conflicted object GUIDs, tab 1 selected ones and tab 2 associated ones; any
	 * other tab id returns an empty array. A missing or non-numeric tab or migration id throws
	 * NumberFormatException to the caller.
	 */
	public void checkAllMigrationPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int tabId = Integer.valueOf(request.getParameter("currentTabId"));
		JSONObject out = new JSONObject();
		
		JSONArray allSelectedObjects = new JSONArray();
		
		long migrationId = Long.valueOf(request.getParameter("migrationId"));
		if(tabId == 0) {
			allSelectedObjects = ADMigrationUtil.geConflictedObjectsGUIDList(migrationId);
		} else if(tabId == 1) {
			allSelectedObjects = ADMigrationUtil.getSelectedObjectsGUIDList(migrationId);
		} else if(tabId == 2) {
			allSelectedObjects = ADMigrationUtil.getAssociatedObjectsGUIDList(migrationId);
		}
		
		out.put("selectedCheckBoxIds",allSelectedObjects);
		
		ClientUtil.writeJSONResponse(response, out);
	}
	
	/**
	 * Returns the authorized domains other than the selected one, with each domain in only one
	 * list. Example: selected A, forest {A,B,C}, trusted {B,C,D}, authorized {A,B,D} gives
	 * forestDomains {B} and trustedDomains {D}. On any exception the stack trace is printed and
	 * whatever keys were already put are still written.
	 */
	public void getTargetDomains(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();


		try
		{

			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = request.getParameter("selectedDomain");
			long actionId = Long.parseLong(request.getParameter("actionId"));
			ArrayList<String> authorizedDomainList = DomainUtil.getAuthorizedDomainList(request, actionId);
			
			ArrayList<String> trustedDomains = DomainUtil.getDomainListByScope("cross-forest",domainName,loginId,authorizedDomainList,null,Boolean.valueOf(false));
			
			if(trustedDomains != null)
			{
				// retainAll and remove change the returned list in place, leaving only authorized
				// domains other than the source.
				trustedDomains.retainAll(authorizedDomainList);
				trustedDomains.remove(domainName);
			}

			ArrayList<String> forestDomains = DomainHandler.getForestDomains(domainName);
			if(forestDomains != null)
			{
				forestDomains.retainAll(authorizedDomainList);
				forestDomains.remove(domainName);
				
				if(trustedDomains != null)
				{
					// A domain in the same forest is dropped from the trusted list, so forest
					// membership takes precedence.
					trustedDomains.removeAll(forestDomains);
				}
			}

			responseObj.put("trustedDomains", FcJSONUtility.listToJSONArray(trustedDomains));
			responseObj.put("forestDomains", FcJSONUtility.listToJSONArray(forestDomains));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		ClientUtil.writeJSONResponse(response, responseObj);

	}

	/**
	 * Unregisters the listener before clearing the stored migration data; failures are only
	 * printed, and nothing is written to the response.
	 */
	public void clearMigrationID(HttpServletRequest request, HttpServletResponse response) {
		try {
			long migrationID = Long.valueOf(request.getParameter("migrationId"));
			MigrationController.getInstance().removeListenerForMigrationID(migrationID);
			ADMigrationUtil.clearMigrationID(migrationID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopMigration(HttpServletRequest request, HttpServletResponse response) {
		Long migrationId = Long.valueOf(request.getParameter("migrationId"));
		MigrationListener listener = MigrationController.getInstance().getListener(migrationId);
		listener.stop();
	}


	/**
	 * Builds the initial grid setup: the result columns, one default page-navigation entry for the
	 * logged-in user, and a sort on the first column with the sorting flag set to true. The column
	 * array must be non-empty, or getJSONObject(0) throws.
	 */
	public void getMigrationResultLayout(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		JSONArray displayColumns = ADMigrationUtil.getMigrationResultColumns(true,false);
		JSONArray filtersList = ADMigrationUtil.getOutputFilter(rb,true);
		JSONArray pgNavList =  new JSONArray();
		pgNavList.put(0, ReportClientUtil.getDefaultNavigationConfig(loginId));

		JSONObject out =  new JSONObject();
		out.put("columns", displayColumns);
		out.put("pageNavigation",pgNavList);
        JSONObject column = displayColumns.getJSONObject(0);
        String columnName = column.getString("ATTRIB_COLUMN_NAME");
		out.put("sortAttribColumn",columnName);
		out.put("filtersList",filtersList);
		out.put("sortingOrder",true);


		ClientUtil.writeJSONResponse(response, out);

	}

	/**
	 * Callers without rights for actionId get only {"isAuthorized":false}; everyone else gets the
	 * listener's current status JSON unchanged.
	 */
	public void getMigrationUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long actionId = Long.parseLong(request.getParameter("actionId"));
		if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
	    }

		Long migrationId = Long.valueOf(request.getParameter("migrationId"));
		MigrationListener listener = MigrationController.getInstance().getListener(migrationId);
		JSONObject dynamicDetails = listener.getDynamicStatusJSON();
		
		ClientUtil.writeJSONResponse(response, dynamicDetails);
	}

	/**
	 * Returns one page of result rows plus the columns and the updated navigation data, after the
	 * same authorization check as getMigrationUpdate. Paging comes from the first pageNavigateData
	 * entry, which is written back with totalCount and, when needed, a clamped startIndex.
	 */
	public void getMigrationMgmtResult(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		long actionId = Long.parseLong(request.getParameter("actionId"));
		if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
	    }
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		int startIndex = ((JSONObject)pageNavigateData.get(0)).getInt("startIndex");
		int numOfObjects = ((JSONObject)pageNavigateData.get(0)).getInt("range");
		String sortAttribColumn = params.optString("sortAttribColumn","");
		String filterCategory = params.optString("filterCategory","");
		Boolean sortingOrder = params.optBoolean("sortingOrder",true);
		Long migrationId = Long.valueOf(request.getParameter("migrationId"));
		Integer filterId = params.optInt("filterId",0);
		// The regex matches one backslash and the replacement writes two, so a\b becomes a\\b
		// before the search text reaches the count and row queries.
		String searchText = params.optString("searchText").replaceAll("\\\\","\\\\\\\\");
		int count = ADMigrationUtil.getResultCount(migrationId,searchText,filterId,filterCategory);
		
		((JSONObject)pageNavigateData.get(0)).put("totalCount",count);
		// A start past the total is moved to the first index of the last page. Example: count 45,
		// range 20 gives 45/20 = 2, times 20 is 40, plus 1 is 41. The range is the divisor here,
		// so it must be non-zero when this branch runs.
		if(startIndex > count){
			startIndex = (count/numOfObjects )* numOfObjects + 1;
			((JSONObject)pageNavigateData.get(0)).put("startIndex",startIndex);
		}
		
		boolean isNavigate = false;
			if(((JSONObject)pageNavigateData.get(0)).has("isNavigate")) {
				isNavigate = ((JSONObject)pageNavigateData.get(0)).getBoolean("isNavigate");
			}
			// Only when the client flags a navigation is the chosen range saved as this user's
			// default for "ReportResult".
			if(isNavigate){
				NavigateRangeUtil.setDefaultRange("ReportResult",((JSONObject)pageNavigateData.get(0)).getInt("range"),loginId);//No I18N
			}

		JSONArray resultList = ADMigrationUtil.getMigrationResultColumns(migrationId,startIndex,numOfObjects,sortAttribColumn,sortingOrder, searchText,filterId,filterCategory);
		JSONObject out = new JSONObject();
		MigrationListener listener = MigrationController.getInstance().getListener(migrationId);
		// GPO results, compared case-insensitively, get the column set without the SAM name
		// column; every other object type gets it.
		boolean hasSamName = !listener.getObjectType().equalsIgnoreCase("GPO");
		JSONArray displayColumns = ADMigrationUtil.getMigrationResultColumns(hasSamName,true);
		out.put("columns",displayColumns);
		out.put("resultList", resultList);
		out.put("pageNavigateData",pageNavigateData);

		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Exports the filtered and sorted migration results, with title as a resource bundle key and
	 * attributeList as the column definitions used for widths and bands. Malformed checkboxdata or
	 * params JSON throws before the try block and reaches the caller.
	 */
	void exportMigration(HttpServletRequest request, HttpServletResponse response, String title, ArrayList attributeList) {
		HttpSession session = request.getSession();
		Locale locale = I18NUtil.getDefaultLocale(request);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// The full name is looked up through the bundle and later fills the export description.
		String fullName = rb.getString(WorkFlowUtil.getFullName(loginId));

		String basepath = request.getSession().getServletContext().getRealPath("/");
		String reportFileName = basepath+"jasperreports"+File.separator+ "jrxml"+File.separator+"showAllUsersReport.xml";
		String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(System.currentTimeMillis()));

		Map<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("date", genTime);
		inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
		
		JRArrayList tempJRReportList = new JRArrayList();

        JSONObject checkBoxData =  new JSONObject(request.getParameter("checkboxdata"));
        JSONObject params = new JSONObject(request.getParameter("params"));
        
        String domainName = params.getString("domainName");
        String targetDomainName = params.getString("targetDomainName");
        long migrationId = params.getLong("migrationId");
        long filterId = params.optLong("filterId",0);
        String filterColumn = params.optString("filterCategory");
        String searchText = params.optString("searchText").replaceAll("\\\\","\\\\\\\\");
        boolean sortingOrder = params.optBoolean("sortingOrder",true);
         String exportType = params.getString("exportType");
         String sortAttribColumn = params.optString("sortAttribColumn");
		 
        if(exportType == null) 
            exportType = "";
        
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
  	
		try {
	
				// Falls back to server.home when product.home is not set; temporary report files
				// go under temp/jaspertemp there.
				String productHome = System.getProperty("product.home");
				if(productHome == null){
					productHome = System.getProperty("server.home");
				}
				// The prefix carries a random number from 0 to 999, so separate exports are
				// unlikely to reuse temporary file names.
				String tmpJRReportFilePrefix = productHome+ File.separator +"temp" + File.separator +"jaspertemp" + File.separator +"ExportReport_"+new Random().nextInt(1000)+"_";
				File file = new File(productHome+ File.separator +"temp" + File.separator +"jaspertemp"); //No I18N
				file.mkdirs();
	
				Hashtable exportParams = JRFieldDesignUtil.exportSettings();

				boolean isSingleSheet=false;
				// Batch size: an absent setting counts as 0. A value of 0 or -1 means 20000 rows
				// per batch for xls types and 5000 otherwise, and any other value is used as is.
				// For example, "-1" with xlsx gives 20000 and turns on single-sheet output, while
				// "2500" gives 2500.
				int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT")==null?0:Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT"));
				int noOfObjToFetch = exportPerRowCount == 0 || exportPerRowCount == -1 ? exportType.toLowerCase().contains("xls")? 20000 : 5000: exportPerRowCount;//NO I18N
				if(exportType.toLowerCase().contains("xls") && exportPerRowCount == -1){//NO I18N
					isSingleSheet = true;
				}
		
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				jasperDesign.setName(JRFieldDesignUtil.getReportName(title, rb));
				request.setAttribute("reportFileName", reportFileName);
				JRFieldDesignUtil.alignBands(exportType, jasperDesign, inputParams);
				JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(exportType, jasperDesign, locale, loginId);
				inputParams.put("title", rb.getString(title));

                inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));//NO I18N
                inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));//NO I18N

				int AddToPgNumber = 0;
				Hashtable<Object,Integer> columnWidths = null;
				Integer widthValue = null;
				JasperReport jasperReport = null;
                JasperReport jasperReportBasedOnType = null; 
				int startIndex = 0;
				
				// The first batch is fetched before the loop because it also drives the column
				// width calculation below.
				ArrayList list = ADMigrationUtil.getMigrationExportResultList(migrationId,startIndex,noOfObjToFetch,sortAttribColumn,sortingOrder, searchText, filterId, filterColumn);
				
				ReportJRDataSource dataSource = new ReportJRDataSource(list,new Hashtable(),true,ReportExportUtil.STARTING_SERIAL_NUMBER,exportType);							
                
				JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
				// The header is cloned before fillBand adds columns to it, so single-sheet output
				// and the batch writer get the unfilled header.
				JRDesignBand defaultHeaderBand = (JRDesignBand) headerBand.clone();
				int pageColumnWidth  =jasperDesign.getColumnWidth();
				boolean flexWidth = true;
				// A FIXED_EXPORT_WIDTH of "TRUE", in any case, swaps the template's column width
				// for the configured one and turns off flexible widths.
				String fixedExportWidth =(String)exportParams.get("FIXED_EXPORT_WIDTH");
				if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
					flexWidth = false;
					pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
				}
				// columnWidths is still null here, so widths are always computed, from the first
				// batch only.
				if(columnWidths == null) {
					columnWidths = JRDesignUtil.calculateWidth(attributeList, list, new Hashtable(),exportType,request,new Hashtable(),pageColumnWidth,flexWidth,showSerialNo, false,rb);
					// The total width is taken out so the map holds only per-column entries.
					widthValue = columnWidths.remove("maxColumnWidth");
					
					// Cap the width of column 11149 at 500
					if(columnWidths.get(11149) != null  && columnWidths.get(11149).intValue() > 500){
						// Removing the excess from the total keeps it consistent. Example: total
						// 1400 with this column at 700 gives 1400 - 200 = 1200, and the column is
						// stored as 500.
						widthValue =  widthValue.intValue()-(columnWidths.remove(11149).intValue() - 500);
						columnWidths.put(11149,500);
					}
				}
 				if(widthValue != null) {
					// Adds 2 units per column plus 2 more, and a page margin of 60. Example: total
					// 1200 over 5 columns gives 1212 and a page width of 1272.
					pageColumnWidth = widthValue.intValue() + ((columnWidths.size()+1)*2);
					jasperDesign.setColumnWidth(pageColumnWidth);
					jasperDesign.setPageWidth(pageColumnWidth+60); 
				}
			
				// This description is used only for the summary page; it is replaced before the
				// data pages are written.
				inputParams.put("desc",rb.getString("admp.mgmt.sub_heading.migration_summary")); //No I18N
				String summaryPdfFile = productHome+ File.separator +"temp" + File.separator +"jaspertemp" + File.separator +"SummaryReport_"+System.currentTimeMillis()+".jrprint";//No I18N
				JasperPrint jPrint = getSummaryPDFReport(checkBoxData,reportFileName,basepath,domainName, targetDomainName, summaryPdfFile,pageColumnWidth,inputParams,exportType,loginId,locale,rb);
				// The summary's page count becomes the starting offset for later page numbers. An
				// empty or null summary adds no print and no offset.
				AddToPgNumber = jPrint == null ? 0 : jPrint.getPages().size();
				if(AddToPgNumber != 0)
					tempJRReportList.add(jPrint);
				
	            // jasperReport is compiled from the design with filled bands. The design is then
	            // changed (zero-height title, optional reset header, no page footer for html or
	            // xlsx) and compiled again, and both reports go to the batch writer.
	            JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributeList, exportType, null, 0, rb, loginId, showSerialNo, false, locale);
				jasperReport = JasperCompileManager.compileReport(jasperDesign);

	            JRDesignBand titleBand = new JRDesignBand();
	            titleBand.setHeight(0);
	            jasperDesign.setTitle(titleBand);
	            if(isSingleSheet){//NO I18N

		            jasperDesign.setColumnHeader(defaultHeaderBand);
				}
	            if(exportType.toLowerCase().contains("html") || exportType.toLowerCase().contains("xlsx")){//NO I18N
	                jasperDesign.setPageFooter(null);
	            }
				jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);

				inputParams.put("desc",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.migration.export.description"),fullName));//NO I18N

				// Writes the current batch, moves startIndex on by one batch and fetches the next;
				// the loop ends when a fetch returns no rows. Example with 5000 per batch: the
				// first write gets index 1, the next fetch starts at 5000 and its data source
				// numbers from 5000. An empty first batch exports only the summary.
				while(!list.isEmpty()) {
					
					 AddToPgNumber = ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList,tmpJRReportFilePrefix, inputParams, list, new Hashtable<Integer,Integer>(), AddToPgNumber, jasperReportBasedOnType, jasperReport, dataSource, defaultHeaderBand, exportType, locale,isSingleSheet, showSerialNo,startIndex+1,noOfObjToFetch, loginId);
					 startIndex = startIndex +noOfObjToFetch;
					 list = ADMigrationUtil.getMigrationExportResultList(migrationId,startIndex,noOfObjToFetch,sortAttribColumn,sortingOrder, searchText, filterId, filterColumn);
					 if(!list.isEmpty())
					 {
						 dataSource = new ReportJRDataSource(list,new Hashtable(),true,startIndex,exportType);					 
					 }
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try{
			ReportExportUtil.exportReport(exportType, request, response, tempJRReportList, rb.getString(title),loginId,locale);
		}catch(Exception ex){
				ex.printStackTrace();
		}finally{
			// Temporary Jasper files are deleted whether or not the export succeeded.
			tempJRReportList.deleteJRFiles();
		}

	}

    
	/**
	 * Builds the settings summary as one name/value table: source domain, target domain, then one
	 * row per checkbox key found in the map below, with the checkbox's JSON value as is. Without
	 * checkbox data, or when an exception occurs, the new empty print is returned. A null from
	 * fillSummarySubReport is passed through, and exportMigration counts it as zero pages.
	 */
	private static JasperPrint getSummaryPDFReport(JSONObject checkBoxData, String reportFilePath,String basePath, String sourceDomain, String targetDomain, String tempJRReportFileName,Integer maxWidth,Map inputParams,String exportType,Long loginId, Locale locale,AdventNetResourceBundle rb)
	{
		JasperPrint jasperPrint = new JasperPrint();
		try{
			
			JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);	
			int pageWidth = 595;
			int pageColumnWidth = 535;
			// The defaults apply only to a null maxWidth; exportMigration always passes its
			// computed width, so the page is that width plus 60.
			if(maxWidth != null)
			{
                pageColumnWidth = maxWidth.intValue();
				pageWidth = pageColumnWidth+60;	
			}
            
            inputParams.put("pageColumnWidth",pageColumnWidth);
			inputParams.put("pageWidth",pageWidth);

			// subReportColumns and summaryDataList are parallel, with index j in both describing
			// one subreport; this method adds at most one entry to each.
			ArrayList<ArrayList<Hashtable>> subReportColumns = new ArrayList<ArrayList<Hashtable>>();
			ArrayList<Hashtable> subReportCols = new ArrayList<Hashtable>();	
			
			Hashtable<String,String> column = new Hashtable<String,String>();
			column.put("columnName",rb.getString("admp.mgmt.fc_layout_common.text_attribute_name"));
			column.put("fieldName","ATTRIB_DISP_NAME");
			subReportCols.add(column);		
			column = new Hashtable<String,String>();
			column.put("columnName",rb.getString("admp.mgmt.fc_layout_common.text_attribute_value"));
			column.put("fieldName","ATTRIB_VALUE");
			subReportCols.add(column);	



			ArrayList<ArrayList<Hashtable>> summaryDataList = new ArrayList<ArrayList<Hashtable>>();
			ArrayList<Hashtable> propList = new ArrayList<Hashtable>();

			
            if(checkBoxData != null && !checkBoxData.isEmpty())
			{

				if(sourceDomain != null)
				{
					java.util.Properties sourceDom = new Properties();
	                sourceDom.put("ATTRIB_DISP_NAME",rb.getString("admp.deleg.hdt_deleg.sourcedomain"));//No I18N
	                sourceDom.put("ATTRIB_VALUE",sourceDomain);                     //No I18N
					propList.add(sourceDom);
				}

				if(targetDomain != null )
				{
					java.util.Properties targetDom = new Properties();
	                targetDom.put("ATTRIB_DISP_NAME",rb.getString("admp.deleg.hdt_deleg.targetdomain")); //No I18N
	                targetDom.put("ATTRIB_VALUE",targetDomain); //No I18N
					propList.add(targetDom);
				}
                
                // Maps checkbox keys to bundle keys for their labels; a key not listed here
                // produces no row.
                HashMap<String,String> userCheckBox = new HashMap<String,String>();
                userCheckBox.put("userRights","admp.mgmt.user_mgmt.migration.updateuserrights");//No I18N
                userCheckBox.put("fixGroupMembership","admp.mgmt.group_mgmt.migration.fixmemberships");//No I18N
                userCheckBox.put("MigrateGrpSid","admp.mgmt.group_mgmt.migration.migrategroupsid");//No I18N
                userCheckBox.put("admtMigration","admp.mgmt.migration.admt_migration");//No I18N
                userCheckBox.put("copyGrpMembers","admp.mgmt.group_mgmt.migration.copygroupmembers");//No I18N
                
		         // Rows follow the JSONObject's key iteration order.
		         Iterator<String> keys = checkBoxData.keys();
                while(keys.hasNext()) 
                {
                    String key = keys.next();
                    String rbString = userCheckBox.get(key);
                    if(rbString !=  null)
                    {
    					java.util.Properties checkBoxval = new Properties();
                        checkBoxval.put("ATTRIB_DISP_NAME",rb.getString(rbString)); //No I18N
                        checkBoxval.put("ATTRIB_VALUE",checkBoxData.get(key)); //No I18N
    					propList.add(checkBoxval);
                    }
                    
				}
				
				summaryDataList.add(propList);
				subReportColumns.add(subReportCols);
			}

			// Nothing is compiled or filled when there was no checkbox data.
			if(!summaryDataList.isEmpty()){
				jasperPrint = fillSummarySubReport(jasperDesign,basePath,inputParams,subReportColumns,tempJRReportFileName,summaryDataList,exportType,loginId,rb,locale);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return jasperPrint;
	}

	/**
	 * Adds one subreport band per summary list to the main design and fills it into a single print
	 * saved to tempJRReportFileName. Returns null if any step throws.
	 */
	private static JasperPrint fillSummarySubReport(JasperDesign jasperDesign,String basePath,Map inputParams,ArrayList<ArrayList<Hashtable>> subReportColumns, String tempJRReportFileName,ArrayList summaryDataList,String exportType,Long loginId,AdventNetResourceBundle rb,Locale locale) {
		// A showSerialNumber or showLogo value in inputParams overrides the defaults;
		// exportMigration sets neither key.
		boolean showSerialNo = inputParams.containsKey("showSerialNumber")?((Boolean)inputParams.get("showSerialNumber")):JRFieldDesignUtil.getShowSerialNo();
		boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
		boolean addLogo = (inputParams.containsKey("showLogo")?(Boolean)inputParams.get("showLogo"):true)?true:false;
		JasperPrint jasperPrint = null;
		JasperReport jasperReport = null;
		String reportSummary = rb.getString("admp.deleg.hdt_deleg.migration_setting");
		try {
			jasperDesign.setName(reportSummary);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(exportType, jasperDesign, locale, loginId);
			// The xlsx setting that disables the title and header band also suppresses the logo.
			if(exportType.toLowerCase().contains("xlsx") && exportDisableTitleHeaderBandXlsx)//NO I18N
				addLogo = false;
			if(addLogo){
				JRFieldDesignUtil.addLogo(jasperDesign, exportType);
			}
			
			String reportFilePath = basePath+"jasperreports"+File.separator+ "jrxml"+File.separator+"SubReportDesign.xml";

			for(int j=0;j<summaryDataList.size();j++)
			{
				// x is the running horizontal offset. With serial numbers shown, the serial column
				// spans 0 to 50, and the name and value columns are 200 wide at 50 and 250.
				int x =0;
				JasperDesign subJasperDesign = JRXmlLoader.load(reportFilePath);
				JRDesignReportFont columnFont = null;
				JRDesignReportFont normalFont = null;
				JRDesignReportFont titleFont = null;
				
				JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(exportType, locale, loginId);  
				columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 9, true, false);
				normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 9, false, false);
				titleFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_Column", reportPDFFont, 12, true, false);

				JRDesignBand columnHeaderBand = (JRDesignBand)subJasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand)subJasperDesign.getDetail();
				// Only the first subreport gets the 30-high title text.
				if(j == 0){
					JRDesignBand titlebBand = (JRDesignBand) subJasperDesign.getTitle();
					titlebBand.setHeight(30);
					JRDesignStaticText staticText = JasperDesignUtil.getStaticText(0, 0, 150, 30, reportSummary);
					staticText.setFont(titleFont);
					titlebBand.addElement(staticText);
				}
				int width=200;
				columnHeaderBand.setHeight(60);
				detailBand.setHeight(30);

				if(showSerialNo){
					String displayName = rb.getString("admp.reports.common.export.Serial_no");
					JRFieldDesignUtil.addFieldToJasper(subJasperDesign, columnHeaderBand, detailBand,columnFont,normalFont, x,0, width-150, 30,60, displayName, "serialNo",rb,1L,exportType,locale);//No I18N
					x = x+50;
				}
				ArrayList<Hashtable> summaryCols = subReportColumns.get(j);
				for (Hashtable columnTable: summaryCols) 
				{
					JRFieldDesignUtil.addFieldToJasper(subJasperDesign, columnHeaderBand, detailBand,columnFont,normalFont, x,0, width, 30,60, (String)columnTable.get("columnName"), (String)columnTable.get("fieldName"),rb,loginId,exportType,locale);
					x = x+width;
				}

	            // This field's name must match the $F{MigrationSummary j} data source expression
	            // below, or the subreport gets no rows.
	            JRDesignField field = new JRDesignField();
	            field.setName("MigrationSummary"+j); 
	            field.setValueClass(JRDataSource.class);
	            jasperDesign.addField(field);

	            JRDesignSubreport subJasperReport = new JRDesignSubreport(subJasperDesign);
	            String jasperDir = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"adsm"+File.separator+"jasperreports"+File.separator+"jasper";//No I18N
	            String des = jasperDir+File.separator+"MigrationSummary"+j+".jasper"; //No I18N

	            JRDesignExpression dsExp = new JRDesignExpression();
	            dsExp.setValueClass(JRDataSource.class);
	            dsExp.setText("$F{MigrationSummary"+j+"}");

	            JRDesignExpression exp = new JRDesignExpression();
	            exp.setValueClass(java.lang.String.class);
	            // The path is embedded in a Java string literal inside the expression, so each
	            // backslash separator must be doubled.
	            des = des.replace("\\","\\\\");//No I18N
	            exp.setText("\""+des+"\"");
	            subJasperReport.setDataSourceExpression(dsExp);
	            subJasperReport.setExpression(exp);

	            // The subreport is compiled to that path before the main report is compiled and
	            // filled, because the subreport expression loads it from there.
	            JasperCompileManager.compileReportToFile(subJasperDesign, des);

	            JRDesignBand newBand = new JRDesignBand();
	            newBand.setHeight(60);
	            newBand.addElement(subJasperReport);

	            ((JRDesignSection)jasperDesign.getDetailSection()).addBand(newBand);
			}
			
	        if(exportType.toLowerCase().contains("html") || exportType.toLowerCase().contains("xlsx")){//NO I18N
	            jasperDesign.setPageFooter(null);
	        }

			jasperReport = JasperCompileManager.compileReport(jasperDesign);
			SummaryReportJRDataSource dataSource = new SummaryReportJRDataSource(summaryDataList, 1,showSerialNo);
			// The summary starts with no page offset; later data pages are offset by its page
			// count instead.
			inputParams.put("AddToPgNumber", 0);
			jasperPrint = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			// The print is saved to the temporary file passed in by the caller.
			JRSaver.saveObject(jasperPrint, tempJRReportFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jasperPrint;
	}



}
