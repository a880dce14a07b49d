/*
 * Builds the data for one compliance export job. The constructor registers a status updater and
 * fills the REST parameters with the caller's identity, taken from the current credential or from
 * USER_ID. It then selects report groups by export mode, keeping only products that are running,
 * and walks each group's reports. The results land in three structures: exportData grouped by
 * product, exportGroupData with one entry per group, and reportGroupCriteriaMap with one criteria
 * set per component. The call order matters because the later steps read the status updater, the
 * REST parameters and the scheduled flag set before them.
 */
package com.calvodex.ads.fw.compliance.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.export.ExportData;
import com.calvodex.ads.fw.export.ExportHistory;
import com.calvodex.ads.fw.export.ExportStatusUpdater;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceExportData extends ExportData {

	/**
	 * Set to true by getExportReportData whenever the export mode is not 3. Together with
	 * isScheduled(), it makes addReportData expand group elements into criteria.
	 */
	private boolean isMultiTabRequest = false;

	public boolean isMultiTabRequest() {
    return isMultiTabRequest;
  }

  public void setMultiTabRequest(boolean isMultiTabRequest) {
    this.isMultiTabRequest = isMultiTabRequest;
  }

  /**
   * Keyed by product ID as a string. Each value holds REPORT_LIST and, when the request had one,
   * DATE. The number of keys becomes the status updater's total count.
   */
  private JSONObject exportData = new JSONObject();
	
	/**
	 * One entry per report-group row, added only when the export mode is not 3.
	 */
	private ArrayList<JSONObject> exportGroupData = new ArrayList<>();
	
	/**
	 * Keyed by component ID. The first report of a component computes and stores its criteria, and
	 * later reports of the same component reuse that entry.
	 */
	private HashMap<Long,JSONObject> reportGroupCriteriaMap = new HashMap<>();
	
	// 0 = layout, 1 = tab, 2 = container, 3 (default) = report
	private int exportMode = 3;
	
	/**
	 * Stays null until setRestAPIRequiredParams runs, and is never null after that call.
	 */
	private Properties restAPIRequiredParams = null;

	public HashMap<Long , JSONObject> getReportGroupCriteriaMap() {
		return reportGroupCriteriaMap;
	}

	public void setReportGroupCriteriaMap(HashMap<Long , JSONObject> reportGroupCriteriaMap) {
		this.reportGroupCriteriaMap = reportGroupCriteriaMap;
	}


	public int getExportMode() {
		return exportMode;
	}

	public JSONObject getExportData() {
		return exportData;
	}

	public void setExportMode(int reportGroupLevel) {
		this.exportMode = reportGroupLevel;
	}
	
	public ArrayList<JSONObject> getExportGroupData() {
		return exportGroupData;
	}

	public Properties getRestAPIRequiredParams() {
		return restAPIRequiredParams;
	}

	/**
	 * Fills the given Properties with userName, domainName and isProductUser, and sets the user ID
	 * on the status updater. The identity comes from the current credential; without one it comes
	 * from the AaaLogin row for the request's USER_ID. With neither, the user ID is 0 and both
	 * names are empty. A null argument skips the fill and is replaced by an empty Properties.
	 */
	public void setRestAPIRequiredParams(Properties restAPIRequiredParams, JSONObject requestJson) throws JSONException, DataAccessException 
	{
		if(restAPIRequiredParams != null) {
			
			Long userId = 0L;
			String loginName = "";
			String domainName = "";

			if(AuthUtil.getUserCredential() != null)
			{
				Credential userCredential = AuthUtil.getUserCredential();
				userId = userCredential.getUserId();
				loginName = userCredential.getLoginName();
				domainName = userCredential.getDomainName();
			}
			else if(requestJson.has("USER_ID"))
			{
				userId = requestJson.getLong("USER_ID");
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
				if(dataObject != null && dataObject.containsTable("AaaLogin"))
				{
					Row loginRow = dataObject.getRow("AaaLogin");
					loginName = (String)loginRow.get("NAME");
					domainName = (String)loginRow.get("DOMAINNAME");
				}
			}
			// The status updater must already be set, or this call has nothing to act on; the
			// constructor sets it first for that reason.
			getStatusUpdater().setUserId(userId);
			// Both names are encoded with the one-argument URLEncoder.encode, which uses the
			// platform default charset.
			restAPIRequiredParams.put("userName", URLEncoder.encode(loginName));
			restAPIRequiredParams.put("domainName", URLEncoder.encode(domainName));
			restAPIRequiredParams.put("isProductUser", domainName.equals(CommonUtil.getApplicationDomainName())  ? "true" : "false");
		}
		if(restAPIRequiredParams == null) {
			restAPIRequiredParams = new Properties();
		}
		this.restAPIRequiredParams = restAPIRequiredParams;
	}

	public ComplianceExportData(JSONObject requestObject, Locale locale) throws BaseStatusCode {
		// Read first because populateExportData, called below, branches on the mode. The default
		// of 3 selects reports by ID.
		setExportMode(requestObject.optInt("EXPORT_MODE", 3));
		try {
			// Created and attached before setRestAPIRequiredParams, which writes the user ID onto
			// it.
			ExportStatusUpdater statusUpdater = new ComplianceExportStatusUpdater();
			super.setStatusUpdater(statusUpdater);
			super.setLocale(locale);
			
			statusUpdater.setCompletedCount(0L);
			// The filled Properties are also placed on the request, so the utilities that receive
			// requestObject see the same parameters.
			setRestAPIRequiredParams(new Properties(), requestObject);
			requestObject.put("REST_API_REQUEST_PARAMETERS", getRestAPIRequiredParams());
			// Must be set before populateExportData, because addReportData decides how to handle
			// criteria from isScheduled().
			setScheduled(requestObject.optBoolean("IS_SCHEDULED",false));
			populateExportData(requestObject, getExportMode());
			statusUpdater.setFormat(ExportData.FORMAT.getFormat(requestObject.optString("FORMAT", "PDF").toUpperCase()));
			// The request's EXPORT_ID is used only for scheduled exports; otherwise the ID set by
			// the base class is kept.
			if(requestObject.has("EXPORT_ID") && requestObject.optBoolean("IS_SCHEDULED",false))
			{
				setExportId(requestObject.getLong("EXPORT_ID"));
			}
			if(requestObject.has("Timezone"))
			{
				setTimeZone((TimeZone)requestObject.get("Timezone"));
				}
			// Registration happens only after population succeeds. A failed export is never
			// recorded in ExportHistory.
			ExportHistory.getInstance().add(getExportId(), statusUpdater);
		} catch (JSONException | DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * add the report and report groups related data to export data JSON
	 * @param requestObject  JSON containing the request parameters
	 * @param componentLevel export mode deciding which request ids select the reports
	 * @throws JSONException
	 * @throws BaseStatusCode 
	 */
	private void populateExportData(JSONObject requestObject, int componentLevel) throws JSONException, BaseStatusCode 
	{
		// Preprocessing runs before any key is read, so the mode checks below see the processed
		// request.
		ComplianceUtils.preProcessJSONForDataRequest(requestObject);
		// Only groups whose PRODUCT_ID is in this list are selected. Stopped products are dropped
		// from the query here.
		ArrayList<Long> runningProductIdsList = ComplianceUtils.getRunningProductIdsOfAllReports();
		Long[] runningProductIdsArray = runningProductIdsList.toArray(new Long[runningProductIdsList.size()]);
		Criteria runningProductCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), runningProductIdsArray, 8);
		
		Criteria reportCriteria = null;
		String exportName = null;
		
		DataObject dataObject = null;
		// Each mode needs its own key: LAYOUT_ID, TAB_IDS or TAB_ID, CONTAINER_ID, or REPORT_IDS
		// or REPORT_ID. When the key is missing, the method throws 7427.
		switch (componentLevel) {
		
			case 0:
				if (requestObject.has("LAYOUT_ID")) {
					long layoutId = requestObject.getLong("LAYOUT_ID");
					reportCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
			case 1:
				if (requestObject.has("TAB_IDS")) {
					JSONArray tabIdsArray = requestObject.getJSONArray("TAB_IDS");
					Long[] tabIds = JSONUtil.toLongArray(tabIdsArray);
					Criteria criteria2 = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabIds, 8);
					if(requestObject.has("REPORT_IDS"))
					{
						JSONArray reportIdsArray = requestObject.getJSONArray("REPORT_IDS");
						Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
						// Reports listed in REPORT_IDS are added with OR, so they are exported
						// even when they sit on none of the listed tabs.
						criteria2 = criteria2.or(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds, 8));
					}
					reportCriteria = criteria2;
				} else if (requestObject.has("TAB_ID")) {
					long tabId = requestObject.getLong("TAB_ID");
					reportCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
			case 2:
				if (requestObject.has("CONTAINER_ID")) {
					long groupId = requestObject.getLong("CONTAINER_ID");
					reportCriteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), groupId, 0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
			default:
				if(requestObject.has("REPORT_IDS"))
				{
					JSONArray reportIdsArray = requestObject.getJSONArray("REPORT_IDS");
					Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
					 reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds, 8);
				}
				else if (requestObject.has("REPORT_ID")) 
				{
					Long reportId = requestObject.getLong("REPORT_ID");
					reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails","REPORT_ID"),reportId,0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
		}
		// In every mode, LAYOUT_ID narrows the selection further. In mode 0 this repeats the
		// condition already built.
		if(requestObject.has("LAYOUT_ID"))
		{
			reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"),requestObject.getLong("LAYOUT_ID") , 0));
		}

		dataObject = ComplianceUtils.getReportDO(reportCriteria.and(runningProductCriteria));
		
		if (dataObject != null) 
		{
			try {
				exportName = getExportReportData(dataObject, requestObject);
			}
			catch(DataAccessException e)
			{
				e.printStackTrace();
				throw BaseStatusCode.getBaseStatusCode(7429);
			}
			// A null name means no group and report rows were processed. The cause is then
			// searched using the criteria without the running-product filter, so stopped products
			// are found. The first product that fails a check throws 1000 (not integrated), 1001
			// (not running) or 1002 (unsupported version). If every product passes, the method
			// throws 7427.
			if (exportName == null) {
				HashSet<Long> productIdsForCriteriaSet = ComplianceUtils.productsUnderATab(reportCriteria);
				for (Long productId : productIdsForCriteriaSet) {
					if (!ComplianceUtils.isProductIntegrated(productId)) {
						throw BaseStatusCode.getBaseStatusCode(1000);
					} else if (!runningProductIdsList.contains(productId)) {
						throw BaseStatusCode.getBaseStatusCode(1001);
					} else if (!ComplianceUtils.isProductVersionSupported(productId)) {
						throw BaseStatusCode.getBaseStatusCode(1002);
					}
				}
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			else {
				try {
					// When translation fails, the error is printed and the untranslated key is
					// kept as the export name.
					exportName = I18N.getInstance().getBundle(getLocale()).getString(exportName);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				
			}
			getStatusUpdater ().setExportName(exportName);
		} else {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Builds one report entry and appends it to its product's REPORT_LIST in exportData. It also
	 * appends the entry to reportGroupArray when one is given, which happens only in group modes.
	 * The return value is true only in that case. Criteria are computed just once per component
	 * ID.
	 */
	private boolean addReportData(JSONObject requestJSON, JSONArray reportGroupArray, Row reportRow, Long productId, Long componentId,boolean isMultipleRequest , ADSResourceBundle resourceBundle) throws JSONException, BaseStatusCode {
		boolean reportAddedToExportData = false;
		JSONObject report = new JSONObject();
		Long reportId = (Long) reportRow.get("REPORT_ID");
		report.put("REPORT_ID", reportId);
		report.put("PRODUCT_REPORT_NAME", (String)reportRow.get("PRODUCT_REPORT_NAME"));
		String reportName = (String)reportRow.get("REPORT_NAME");
		// EXPORT_REPORT_NAME keeps the untranslated resource key, while REPORT_NAME holds the
		// translated text.
		String exportName = reportName;
		reportName = resourceBundle.getString(reportName);
		report.put("REPORT_NAME", reportName);
		report.put("EXPORT_REPORT_NAME", exportName);
		report.put("COMPONENT_ID", componentId);
		
		JSONObject reportCriteria = null;
		
		//multiple criteria handling
		if(!reportGroupCriteriaMap.containsKey(componentId))
		{
			JSONObject reportCriteriaRequestJSON = new JSONObject();
			// If the request has no LAYOUT_ID, opt yields null, and putting null leaves the key
			// absent.
			reportCriteriaRequestJSON.put("LAYOUT_ID", requestJSON.opt("LAYOUT_ID"));
			
			if(requestJSON.has("TAB_ID"))
			{
				reportCriteriaRequestJSON.put("TAB_ID", requestJSON.get("TAB_ID"));
			}
			else if(requestJSON.has("CONTAINER_ID"))
			{
				reportCriteriaRequestJSON.put("CONTAINER_ID", requestJSON.get("CONTAINER_ID"));
			}

			if(requestJSON.has("REPORT_ID"))
			{
				reportCriteriaRequestJSON.put("REPORT_ID", requestJSON.get("REPORT_ID"));
			}
			if(requestJSON.has("REPORT_CRITERIA"))
			{
				reportCriteriaRequestJSON.put("REPORT_CRITERIA", requestJSON.getJSONObject("REPORT_CRITERIA"));
			}

			reportCriteriaRequestJSON.put("REST_API_REQUEST_PARAMETERS", getRestAPIRequiredParams());
			
			// reportCriteria stays null for every report after the first in a component. The
			// criteria branches below also require that no map entry exists yet, so they are
			// skipped for those reports.
			reportCriteria = ComplianceUtils.getReportCriteria(productId,reportCriteriaRequestJSON,false);
			// The caller's criteria are merged in only for unscheduled exports. Otherwise
			// REPORT_CRITERIA is removed from the request, which also affects components processed
			// later in the same export.
			if(requestJSON.has("REPORT_CRITERIA") && !isScheduled())
			{
				JSONObject reportCriteriaWithoutAdditionalCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
				reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaWithoutAdditionalCriteria);
			}
			else
			{
				requestJSON.remove("REPORT_CRITERIA");
			}

		}
		
		report.put("PRODUCT_ID", productId );
		report.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
		
		JSONObject reportJSONObject = null;
		JSONArray reportArray = null;
		
		// An existing product bucket is reused. DATE is copied only when the bucket is first
		// created.
		if(exportData.has(productId.toString()))
		{
			reportJSONObject = exportData.optJSONObject(productId.toString());
			reportArray = reportJSONObject.optJSONArray("REPORT_LIST");
		}
		else
		{
			reportArray = new JSONArray();
			reportJSONObject = new JSONObject();
			if(requestJSON.has("DATE"))
			{
				reportJSONObject.put("DATE", requestJSON.optJSONObject("DATE"));
			}
		}
		
		//adding criteria of reports
		if(isMultipleRequest && (isScheduled() || isMultiTabRequest()) && !reportGroupCriteriaMap.containsKey(componentId) && reportCriteria!=null && reportCriteria.has("GROUP_DATA"))
		{
			JSONArray criteriaArray = new JSONArray();//containing each group criteria
			JSONArray displayNameArray = new JSONArray();//containing each group name
			JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
			JSONObject groupObject = null;
			JSONArray elementsArray = null;
			JSONObject element = null;
			
			for(int i=0;i<groupArray.length();i++)
			{
				groupObject = groupArray.getJSONObject(i);
				elementsArray = groupObject.getJSONArray("ELEMENTS");
				
				for(int j=0;j<elementsArray.length();j++)
				{
					element = elementsArray.getJSONObject(j);
					JSONArray selectedElement = new JSONArray();
					String elementId = element.getString("ELEMENT_ID");
					String elementName = element.getString("ELEMENT_DISPLAY_NAME");
					selectedElement.put(elementId);
					element.put("CRITERIA_NAME", reportCriteria.getString("CRITERIA_NAME"));

					Iterator<String> keys = reportCriteria.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (!key.equalsIgnoreCase("GROUP_DATA") && !key.equalsIgnoreCase("SELECTED_ELEMENTS")
								&& !key.equalsIgnoreCase("CRITERIA_NAME")) {
							element.put(key, reportCriteria.get(key));
							element.put("ADDITIONAL_CRITERIA", true);
						}
					}
					element.put("SELECTED_ELEMENTS", selectedElement);
					criteriaArray.put(element);
                 	displayNameArray.put(elementName);	
				}
			}

			reportCriteria.remove("GROUP_DATA");
			JSONObject criteriaObject = new JSONObject();
			criteriaObject.put("CRITERIA_LIST", criteriaArray);
			criteriaObject.put("CRITERIA_NAME", displayNameArray);
			reportGroupCriteriaMap.put(componentId, criteriaObject);
		}
		else if(!reportGroupCriteriaMap.containsKey(componentId))
		{
			JSONArray criteriaArray = new JSONArray();
			JSONArray selectedElementName = new JSONArray();
			if ((isScheduled() || isMultiTabRequest()) && reportCriteria!=null &&  reportCriteria.has("GROUP_DATA")) {
				JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA"); 
			    JSONArray selectedElement = new JSONArray();
				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject groupObject = groupArray.getJSONObject(i);
					JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");

					for (int j = 0; j < elementsArray.length(); j++) {
						JSONObject element = elementsArray.getJSONObject(j);
						String elementId = element.getString("ELEMENT_ID");
						selectedElement.put(elementId);
					    selectedElementName.put(element.getString("ELEMENT_DISPLAY_NAME"));
					}
				}
				reportCriteria.put("SELECTED_ELEMENTS", selectedElement);
			}
			else if (reportCriteria.has("GROUP_DATA") && reportCriteria.has("SELECTED_ELEMENTS")){
				JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
				JSONArray selectedElement = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
				ArrayList<String> selectedElementsList = new ArrayList<String>();
				// With an empty selection nothing is lifted, and the criteria keep only their
				// top-level keys.
				if(selectedElement.length() > 0) {
					try
					{    
					
						String [] selectedElements = JSONUtil.getStringArray(selectedElement);
						selectedElementsList = new ArrayList<String>(Arrays.asList(selectedElements));
						for(int i=0;i<groupArray.length();i++)
						{
							JSONObject groupObject = groupArray.getJSONObject(i);
							JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
							
							for(int j=0;j<elementsArray.length();j++)
							{
								JSONObject element = elementsArray.getJSONObject(j);
								String elementId = element.getString("ELEMENT_ID");
								if(selectedElementsList.contains(elementId))
								{
									Iterator keys = element.keys();
									while (keys.hasNext()) {
									String key = (String)keys.next();
									if(!key.equalsIgnoreCase("ELEMENT_ID") && !key.equalsIgnoreCase("ELEMENT_BACKUP_ID") && !key.equalsIgnoreCase("ELEMENT_DISPLAY_NAME"))
									reportCriteria.put(key, element.get(key));
									}
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// GROUP_DATA is dropped, so only the flattened criteria are stored in the map.
			reportCriteria.remove("GROUP_DATA");
			criteriaArray.put(reportCriteria);
			JSONObject criteriaObject = new JSONObject();
			criteriaObject.put("CRITERIA_LIST", criteriaArray);
			criteriaObject.put("CRITERIA_NAME", selectedElementName);
			reportGroupCriteriaMap.put(componentId, criteriaObject);
		}
		
		// The bucket is put back under the product key so that a bucket created above enters
		// exportData.
		if(reportArray != null)
		{
			reportArray.put(report);
			reportJSONObject.put("REPORT_LIST", reportArray);
			exportData.put(productId.toString(), reportJSONObject);
		}
		
		// reportGroupArray is null in report mode (3), so the entry goes only to exportData and
		// the method returns false.
		if (reportGroupArray != null)
		{
			reportGroupArray.put(report);
			reportAddedToExportData = true;
		}
		else
		{
			reportAddedToExportData = false;
		}
		
		return reportAddedToExportData;
	}


	/**
	 * add the export report details to exportData (JSON)
	 * Throws a status code if a product of the reports is not integrated or not running
	 * @param dataObject DataObject containing the reports on a tab (records in ComplianceReportDetails table)
	 * @return the export name taken from the group, tab, layout or first report, depending on the export mode
	 * @throws DataAccessException 
	 */
	private String getExportReportData(DataObject dataObject, JSONObject requestJSON) throws DataAccessException, JSONException, BaseStatusCode {

		Row reportGroupRow;
		JSONArray reportArray = null;
		String exportName = null;
		HashSet<Long> workingProductIdsSet = new HashSet<Long>();
		ADSResourceBundle rb = null;
		try
		{
			 rb = I18N.getInstance().getBundle(getLocale());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Both tables must hold rows. Otherwise nothing is added and null is returned, which the
		// caller turns into an error.
		if (dataObject != null && dataObject.size("ComplianceReportDetails") > 0 && dataObject.size("ComplianceReportGroup") > 0) 
		{
			Iterator<Row> reportGroupRowIterator = dataObject.getRows("ComplianceReportGroup");
			// Outside report mode, the caller's additional criteria are removed at the top level
			// and inside the nested criteria object, and the export is marked multi-tab.
			if(exportMode != 3)
			{
				// removing additional criteria for multi tab request
				requestJSON.remove("REPORT_CRITERIA");
				if(requestJSON.has("criteria"))
				{
					JSONObject criteriaJSON = requestJSON.optJSONObject("criteria");
					criteriaJSON.remove("REPORT_CRITERIA");
				}
				
				setMultiTabRequest(true);
			}
			
			while (reportGroupRowIterator.hasNext()) 
			{
				reportGroupRow = reportGroupRowIterator.next();
				long productId = (Long) reportGroupRow.get("PRODUCT_ID");
				
				// Each product is checked only the first time it appears; later groups of the same
				// product skip the checks.
				if(!workingProductIdsSet.contains(productId))
				{
					if(!ComplianceUtils.isProductIntegrated(productId))
					{
						throw BaseStatusCode.getBaseStatusCode(1000);
					}
					else if(!ComplianceUtils.isProductRunning(productId))
					{
						throw BaseStatusCode.getBaseStatusCode(1001);
					}
				}

				workingProductIdsSet.add(productId);
				Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");
				String scheduledExportType = (String) reportGroupRow.get("SCHEDULED_EXPORT_CRITERIA_TYPE");
				// The row's type is compared with MULTIPLE_REQUEST ignoring case. A null type
				// gives false.
				boolean isMultipleRequest = ("MULTIPLE_REQUEST".equalsIgnoreCase(scheduledExportType));
				Row reportComponentRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId,0));
				String groupName = (String) reportComponentRow.get("COMPONENT_NAME");

				// Group modes start a new report array for each group. COMPONENT_ID is written
				// onto the request so later steps see the current group.
				if(getExportMode() != 3)
				{
					reportArray = new JSONArray();
					requestJSON.put("COMPONENT_ID",componentId);
				}
				
				// The export name is set once: mode 2 uses the first group's component name, mode
				// 1 the first tab row and mode 0 the layout name. These are untranslated keys,
				// which populateExportData translates afterwards.
				if( exportName == null)
				{
					if(getExportMode() == 2)
					{
						exportName = groupName;
					}
					else if (getExportMode() == 1)
					{
						Row tabRow = dataObject.getRow ("ADSLayoutTabs");
						exportName = (String) tabRow.get("TAB_NAME");
					}
					else if (getExportMode() == 0)
					{
						Row tabRow = dataObject.getRow ("ADSLayout");
						exportName = (String) tabRow.get("LAYOUT_NAME");
					}
				}
				
				// The group name is translated only after it may have been taken as the export
				// name, so the export name stays a resource key.
				groupName = rb.getString(groupName);
				Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails",new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId,0));

				while (reportRows.hasNext()) 
				{
					Row reportRow = reportRows.next();
					
					// In report mode the export name comes from the first report row.
					if(exportName == null && getExportMode() == 3)
					{
						exportName = rb.getString((String) reportRow.get("REPORT_NAME"));
					}

					Long reportId = (Long) reportRow.get("REPORT_ID");
					// REPORT_ID is written onto the request before addReportData, which reads it
					// when building criteria.
					requestJSON.put("REPORT_ID",reportId);
					addReportData(requestJSON, reportArray,reportRow, productId, componentId,isMultipleRequest,rb);
				}
				
				// GROUP_ID and COMPONENT_ID carry the same value. LAYOUT_ID becomes 0 when the
				// request has none, because optLong returns 0 for a missing key.
				if(getExportMode() != 3)
				{
					JSONObject reportGroupJSON = new JSONObject();
					reportGroupJSON.put("PRODUCT_ID",productId);
					reportGroupJSON.put("GROUP_ID",componentId);
					reportGroupJSON.put("COMPONENT_ID",componentId);
					reportGroupJSON.put("LAYOUT_ID",requestJSON.optLong("LAYOUT_ID"));
					reportGroupJSON.put("IS_GRAPH_FORMAT_REQUIRED",false);
					reportGroupJSON.put("GROUP_NAME",groupName);
					reportGroupJSON.put("REST_API_REQUEST_PARAMETERS",getRestAPIRequiredParams());
					reportGroupJSON.put("IS_MULTIPLE_REQUEST",isMultipleRequest);
					
					if(requestJSON.has("criteria"))
					{
						reportGroupJSON.put("criteria", requestJSON.optJSONObject("criteria"));	
					}

					
					
					reportGroupJSON.put("REPORT_LIST", reportArray);
					exportGroupData.add(reportGroupJSON);
				}
			}
			// Counts product buckets after every group has been added.
			getStatusUpdater().setTotalCount(exportData.length());
		}
		return exportName;
	}


}
