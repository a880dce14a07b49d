/*
 * Builds the content of an incident export. init reads the user, incident id, time zone, date
 * format and locale from the export request, loads the incident into a localized key/value JSON,
 * and switches PDF exports to the incident design. getExportItems then builds the item list once:
 * a details item fed from that JSON, followed by one item for each configured tab whose handler
 * class is loaded by name and returns rows. getIndexParams supplies the cover page values. init
 * must run first, because the other methods read incidentName, locale, timeZone and
 * incidentProfileDetails, which it sets.
 */
package com.calvodex.ads.fw.common.incident.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.export.design.IncidentITextDesign;
import com.calvodex.ads.fw.common.incident.export.handler.IncidentTabDetailsExportHandler;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>IncidentTabExportData</code> class with all the required details for fetching the particular tab data.
 *
 */
public class IncidentTabExportData extends ExportData {

	/**
	 * The time zone to use for formatting the incident data.
	 */
	public TimeZone timeZone;
	
	/**
	 * The date-time format to use.
	 */
	public String dateTimeFormat;

	/**
	 * The id of the incident for which the data has to be generated.
	 */
	public Long incidentId;

	/**
	 * The name of the incident for which the data has to be generated.
	 */
	public String incidentName;
	
	/**
	 * Json containing the incident-related details.
	 */
	public JSONObject incidentProfileDetails;
	
	/**
	 * The name of the particular tab to be fetched
	 */
	public String tabName;
	
	/**
	 * Locale used for resource bundles and tab handlers; init never leaves it null.
	 */
	public Locale locale;
	
	/**
	 * Cached item list; it stays null until the first getExportItems call fills it.
	 */
	List<ExportItem> exportItems;
	
	@Override
	public void init(Long exportId, JSONObject exportDetails) throws Exception 
	{
		// optLong yields 0 when USER_ID is absent, so the later personalization and bundle lookups
		// use user 0.
		setUserId(exportDetails.optLong("USER_ID"));
		// getLong throws a JSONException when INCIDENT_ID is missing or not numeric, which aborts
		// init.
		this.incidentId = exportDetails.getLong("INCIDENT_ID");
		// Falls back to the JVM default zone id; TimeZone.getTimeZone maps an unrecognized id to
		// GMT rather than failing.
		this.timeZone = TimeZone.getTimeZone(exportDetails.optString("TIMEZONE", TimeZone.getDefault().getID()));
		this.dateTimeFormat = PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
		// Locale may arrive either as a Locale object or as a "language,country" string
		Object localeObject = exportDetails.opt("LOCALE");
		if( localeObject != null && localeObject instanceof Locale) {
			locale = (Locale)localeObject;
		} else if(localeObject != null && localeObject instanceof String) {
			// For example "en,US" becomes Locale("en","US"); "en" or "en,US,x" splits into 1 or 3
			// parts, leaves locale null and falls through to the default below.
			String[] localeString = ((String)localeObject).split(",");
			if(localeString.length == 2){
				locale = new Locale(localeString[0], localeString[1]);
			}
		}
		if(locale == null) {
			locale = Locale.getDefault();
		}
		
		// Must come after the time zone, format and locale are set, since the profile dates and
		// bundle use them; it also sets incidentName.
		setIncidentProfileDetails(incidentId);
		exportDetails.put("INCIDENT_ID", incidentId);
		// The parsed id and the loaded name are written into the details passed to super.init.
		exportDetails.put("EXPORT_NAME", incidentName);
		// Caps the export name at 200 characters, e.g. a 250-character name keeps its first 200,
		// while EXPORT_NAME above keeps the full name.
		setExportName(incidentName.length() > 200 ? incidentName.substring(0, 200): incidentName);
		// Only PDF exports whose current design equals a fresh default design get the incident
		// design; any other design is kept.
		if(getDesign().equals(new DefaultITextDesign()) && "pdf".equals(getType()))
		{
			setDesign(new IncidentITextDesign());
		
		}
		// Base initialization runs last, after the design has been chosen.
		super.init(exportId, exportDetails);
	}

	@Override
	public JSONObject getIndexParams() throws Exception {
		
		JSONObject indexParams = new JSONObject();
		// Joins server.home with the configured image path after turning both slash kinds into the
		// platform separator, e.g. "export/images/baseImage.jpg" becomes
		// "export\images\baseImage.jpg" on Windows.
		String baseImageUrl = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("ads.export.base_image_url","export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
		ADSResourceBundle adsResourceBundle=I18N.getInstance().getBundle(getUserId());
		JSONArray tableValues=new JSONArray();
		tableValues.put(new JSONObject().put(adsResourceBundle.getString("ads.export.genTime"),CommonUtil.millisecondsToDate(System.currentTimeMillis(), dateTimeFormat, timeZone)));
		// Reuses the creation time already formatted during init instead of formatting it again.
		tableValues.put(new JSONObject().put(adsResourceBundle.getString("ads.incident.created_time"),incidentProfileDetails.optString("ads.incident.created_time")));
		indexParams.put("tableValues", tableValues);
		indexParams.put("indexImagePath", baseImageUrl);
		indexParams.put("reportName", incidentName);
		return indexParams;
	}		
	
	/**
	 * This method is used to get the incident details and forms a JSON object which is used to show the details in the profile view.
	 * @param incidentId
	 * @throws Exception 
	 */
	private void setIncidentProfileDetails(Long incidentId) throws Exception 
	{
		// Rebuilt on every call, so no keys from an earlier load remain.
		incidentProfileDetails = new JSONObject();
		ADSResourceBundle resourceBundle=null;
		try {
			resourceBundle=I18N.getInstance().getBundle(locale);
		} catch(Exception e) {
			// Any failure to load the bundle is reported as status code 1003.
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
		// The select query carries the joined severity, status and assignee tables that are read
		// further down from the same data object.
		DataObject dataObject = DBHandler.getPersistenceObject().get(IncidentDBUtil.getIncidentSelectQuery(null, criteria));
		Row incidentRow = dataObject.getFirstRow("ADSIncidents");
		this.incidentName = incidentRow.get("INCIDENT_NAME").toString();
		incidentProfileDetails.put("ads.incident.name", incidentName);
		Object description = incidentRow.get("INCIDENT_DESCRIPTION");
		// A null description is shown as "-".
		incidentProfileDetails.put("ads.incident.description", description == null ? "-" : description.toString());
		incidentProfileDetails.put("ads.incident.created_by", incidentRow.get("CREATED_BY").toString());
		Long createdTime = (Long)incidentRow.get("CREATED_TIME");
		incidentProfileDetails.put("ads.incident.created_time", CommonUtil.millisecondsToDate(createdTime, dateTimeFormat, timeZone));
		Long closedTime = (Long)incidentRow.get("CLOSED_TIME");
		// A null or -1 closing time means the incident is still open and is shown as "-"; the due
		// date below uses the same convention.
		incidentProfileDetails.put("ads.incident.closed_time", (closedTime == null || closedTime == -1L ) ?  "-" : CommonUtil.millisecondsToDate(closedTime, dateTimeFormat, timeZone));
		Long dueDate = (Long)incidentRow.get("DUE_DATE");
		incidentProfileDetails.put("ads.incident.due_date",(dueDate == null || dueDate == -1L ) ?  "-" : CommonUtil.millisecondsToDate(dueDate, dateTimeFormat, timeZone));
		// An open incident ages until now, a closed one until its closing time
		Long age = ((closedTime == null || closedTime == -1L ) ?  System.currentTimeMillis() :closedTime) - createdTime;
		String ageStr = "";
		// Example: created at 0 and closed at 90,061,000 ms gives 1 day, 1 hour and 1 minute; the
		// leftover second is dropped.
		long ageDays = TimeUnit.MILLISECONDS.toDays(age);
		long ageHours = TimeUnit.MILLISECONDS.toHours(age) % 24;
		long ageMins = TimeUnit.MILLISECONDS.toMinutes(age) % 60;
		// Zero units are left out, so an age under one minute yields an empty string.
		if(ageDays > 0) 
		{
			ageStr += ageDays + " " + resourceBundle.getString("ads.common.text.days") +"  ";
		}
		if(ageHours > 0) 
		{
			ageStr += ageHours + " " + resourceBundle.getString("ads.common.text.hours")+"  ";
		}
		if(ageMins > 0) 
		{
			ageStr += ageMins + " " + resourceBundle.getString("ads.common.text.minutes")+"  ";
		}
		incidentProfileDetails.put("ads.incident.age", ageStr);
		Object severityId = incidentRow.get("SEVERITY_ID");
		if(severityId!=null) {
			// The stored severity text is used as a bundle key to get its localized label; status
			// is handled the same way.
			String incidentSeverity = resourceBundle.getString(dataObject.getFirstRow("ADSIncidentSeverity").get("SEVERITY").toString());
			incidentProfileDetails.put("ads.incident.severity", incidentSeverity);
		}
		Object statusId = incidentRow.get("STATUS_ID");
		if(statusId!=null) {
			String incidentStatus = resourceBundle.getString(dataObject.getFirstRow("ADSIncidentStatus").get("STATUS").toString());
			incidentProfileDetails.put("ads.incident.incident_status", incidentStatus);
		}
		// Stays "unassigned" unless the data object holds an assignee row.
		String incidentAssignee = resourceBundle.getString("ads.incident.unassigned");
		if(dataObject.containsTable("ADSIncidentVsUser"))
		{
			incidentAssignee = dataObject.getFirstRow("ADSIncidentVsUser").get("USER_NAME").toString();
		}
		incidentProfileDetails.put("ads.incident.incident_assignee", incidentAssignee);
	}

	/**
	 * The method used to generate individual export data items and forms a list of items.
	 * @return list of export items: the incident details followed by every tab that has data
	 * @throws Exception
	 */
	public List<ExportItem> fetchExportItem() throws Exception 
	{
		ADSResourceBundle resourceBundle=null;
		try {
			resourceBundle=I18N.getInstance().getBundle(locale);
		} catch(Exception e) {
			// Uses the same bundle lookup and 1003 error mapping as setIncidentProfileDetails.
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		List<ExportItem> exportItems = new ArrayList<>();
		ExportItem exportItem;
		DataSource dataSource;
		
		// The details item comes first and is added even when no tab has data.
		exportItem = new ExportItem();
		dataSource = new ListDataSource();
		dataSource.init(1, getExportId(), new IncidentTabDetailsExportHandler(incidentProfileDetails, getType(), locale));
		exportItem.setDataSource(dataSource);
		exportItem.setIndexNeeded(false);
		exportItem.setTitle(resourceBundle.getString("ads.incident.export.details.title"));
		exportItem.setType("details");
		exportItems.add(exportItem);	
		
		JSONObject additionalParams = new JSONObject();
		additionalParams.put("INCIDENT_ID", incidentId);
		additionalParams.put("TIMEZONE", timeZone);
		additionalParams.put("EXPORT_TYPE", getType());
		additionalParams.put("USER_ID", getUserId());
		additionalParams.put("EXPORT_ID", getExportId());
		// Each handler gets its own copy of these params carrying its own TAB value.
		additionalParams.put("LOCALE", locale);

		ExportItem tabExportItem;
		DataSource tabDataSource;
		JSONArray tabArr = getAvailableTabs();
		for (int i = 0; i < tabArr.length(); i++) 
		{
			JSONObject tabDet = tabArr.optJSONObject(i);
			String tabName = tabDet.optString("TAB_NAME");
			String className = tabDet.optString("TAB_DATA_HANDLER_CLASS");
			
			tabExportItem = new ExportItem();
			tabDataSource = new ListDataSource();
			// The configured class needs a public no-argument constructor and must be an
			// ExportDataList, or the cast fails and the whole export fails.
			ExportDataList tabDataList = (ExportDataList) Class.forName(className).newInstance(); 
			tabDataList.setExportParams(new JSONObject(additionalParams, JSONObject.getNames(additionalParams)).put("TAB", tabName));
			tabDataSource.init(1, getExportId(), tabDataList);
			// Tabs whose handler returns no rows are skipped; no title is set on tab items.
			if(tabDataSource.getTotalCount() > 0) {
				tabExportItem.setDataSource(tabDataSource);
				tabExportItem.setParams(tabDataList.getExportParams());
				tabExportItem.setIndexNeeded(false);
				tabExportItem.setType("data");
				exportItems.add(tabExportItem);
			}
		}
		return exportItems;
	}

	@Override
	public List<ExportItem> getExportItems() throws Exception 
	{
		// Built once per instance; later calls return the same list even if the tab configuration
		// changes.
		if( exportItems == null )
		{
			exportItems = fetchExportItem();
		}
		return exportItems;
	}
	
	/**
	 * Get all the tabs which can be displayed in the incident details page
	 * @return tab names with their data handler classes, ordered by priority
	 * @throws DataAccessException 
	 * @throws JSONException 
	 */
	protected JSONArray getAvailableTabs() throws DataAccessException, JSONException 
	{
		JSONArray tabList = new JSONArray();
		// true sorts by PRIORITY in ascending order, which sets the order of tabs in the export.
		SortColumn sortColumn = new SortColumn(Column.getColumn("ADSIncidentUITabDetails", "PRIORITY"), true);
		DataObject dataObject = IncidentDBUtil.getEntireTableDO("ADSIncidentUITabDetails", null, sortColumn);
		// A null or empty result gives an empty array, leaving only the details item.
		if(dataObject != null && !dataObject.isEmpty()) 
		{
			Iterator it = dataObject.getRows("ADSIncidentUITabDetails");
			while(it.hasNext()) 
			{
				Row row = (Row)it.next();
				JSONObject temp = new JSONObject();
				temp.put("TAB_NAME", row.get("TAB_NAME").toString());
				// The handler class value is stored as it is; fetchExportItem reads it back with
				// optString.
				temp.put("TAB_DATA_HANDLER_CLASS", row.get("TAB_DATA_HANDLER_CLASS"));
				tabList.put(temp);
			}
		}
		return tabList;
	}

	@Override
	public boolean completeModuleExport() 
	{
		// Always reports false to the base export flow for this export type.
		return false;
	}
}
