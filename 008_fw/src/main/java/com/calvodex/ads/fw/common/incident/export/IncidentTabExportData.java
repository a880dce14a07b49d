/*
 * Builds a single-incident export. `init` reads the user, incident, time zone and locale from the
 * export details, turns the incident's database row into a map of display strings, and swaps in an
 * incident PDF design. `getExportItems` builds its item list once. Each configured tab's
 * whitelisted handler adds a data item when it has rows, and may add key/value pairs to the
 * profile map. A details item built from that map is then put first. `init` must run before the
 * other methods, since they read the fields it sets.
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
import com.calvodex.ads.fw.common.incident.constants.IncidentTableNameConstants;
import com.calvodex.ads.fw.common.incident.export.design.IncidentITextDesign;
import com.calvodex.ads.fw.common.incident.export.handler.IncidentTabDetailsExportHandler;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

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

public class IncidentTabExportData extends ExportData {

    /**
     * Public state filled by init and read by getIndexParams, setIncidentProfileDetails and
     * fetchExportItem.
     */
    public TimeZone timeZone;
    public String dateTimeFormat;
    public Long incidentId;
    public String incidentName;
    public JSONObject incidentProfileDetails;
    public String tabName;
    public Locale locale;
    /**
     * Cached result of fetchExportItem; stays null until getExportItems is first called.
     */
    List<ExportItem> exportItems;
    
    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        // optLong gives 0 when USER_ID is absent.
        this.setUserId(exportDetails.optLong("USER_ID"));
        // getLong throws JSONException when INCIDENT_ID is absent or not numeric, so an export
        // without it fails here.
        this.incidentId = exportDetails.getLong("INCIDENT_ID");
        // TimeZone.getTimeZone returns GMT for an unrecognised ID rather than failing.
        this.timeZone = TimeZone.getTimeZone(exportDetails.optString("TIMEZONE", TimeZone.getDefault().getID()));
        this.dateTimeFormat =  PersonalizeUtil.getDateTimeFormat(this.getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
        // LOCALE may arrive as a Locale object or as a "language,country" string, e.g. "en,US"
        // becomes new Locale("en", "US"); a string with any other number of commas, such as "en",
        // leaves locale null and the JVM default is used.
        Object localeObject = exportDetails.opt("LOCALE");
        if(localeObject != null && localeObject instanceof Locale) {
            this.locale = (Locale) localeObject;
        } else if(localeObject != null && localeObject instanceof String) {
            String[] localeString = ((String) localeObject).split(",");
            if(localeString.length == 2) {
                this.locale = new Locale(localeString[0], localeString[1]);
            }
        }
        if(this.locale == null) {
            this.locale = Locale.getDefault();
        }
        // Must come after locale, timeZone and dateTimeFormat are set, because the profile strings
        // are formatted with them; it also sets incidentName, which the next lines need.
        this.setIncidentProfileDetails(this.incidentId, this.getUserId());
        // Written back into exportDetails before super.init, which receives this updated object.
        exportDetails.put("INCIDENT_ID", this.incidentId);
        exportDetails.put("EXPORT_NAME", this.incidentName);
        // The export name is cut to the first 200 characters, e.g. a 250-character incident name
        // keeps only 200.
        this.setExportName(this.incidentName.length() > 200 ? this.incidentName.substring(0, 200) : this.incidentName);
        // The default design is replaced only for pdf exports; other types keep whatever design is
        // set.
        if(this.getDesign().equals(new DefaultITextDesign()) && "pdf".equals(this.getType())) {
        	this.setDesign(new IncidentITextDesign());
        }
        super.init(exportId, exportDetails);
    }
    
    @Override
    public JSONObject getIndexParams() throws Exception {
        JSONObject indexParams = new JSONObject();
        // The image path is server.home plus the configured relative path, with both slash kinds
        // turned into the platform separator.
        String baseImageUrl = System.getProperty("server.home") +File.separator+ ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
        // This bundle is chosen by user id, while the other methods choose theirs by locale.
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(Long.valueOf(this.getUserId()));
        
        JSONArray tableValues = new JSONArray();
        // Each table entry is a one-key object mapping a localized label to its value; generation
        // time uses the user's format and zone.
        tableValues.put(new JSONObject().put(adsResourceBundle.getString("ads.export.genTime"),TimeUtil.getMillisAsUserLocaleDateString(System.currentTimeMillis(),this.dateTimeFormat,this.timeZone)));
        // Reuses the created-time string already formatted into the profile map by
        // setIncidentProfileDetails.
        tableValues.put(new JSONObject().put(adsResourceBundle.getString("ads.incident.created_time"),this.incidentProfileDetails.optString("ads.incident.created_time")));
        
        indexParams.put("tableValues", tableValues);
        indexParams.put("indexImagePath", baseImageUrl);
        indexParams.put("reportName", incidentName);
        return indexParams;
    }
    
    /**
     * Fills incidentProfileDetails with localized display strings keyed by resource keys; the
     * details export item is built from this map later.
     */
    private void setIncidentProfileDetails(Long incidentId, Long userId) throws Exception {
        incidentProfileDetails = new JSONObject();
        ADSResourceBundle resourceBundle = null;
        try {
            resourceBundle = I18N.getInstance().getBundle(this.locale);
        } catch(Exception e) {
            // Any failure to load the bundle is reported as status code 1003.
            throw BaseStatusCode.getBaseStatusCode(1003);
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
        // Non-admin users are limited to incidents assigned to them through ADSIncidentVsUser.
        if(!UserHandler.isAdmin(userId)) {
            Criteria ownerCri = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(ownerCri);
        }
        // This one result is read for rows of ADSIncidents, ADSIncidentSeverity, ADSIncidentStatus
        // and ADSIncidentVsUser below.
        DataObject dataObject = DBHandler.getPersistenceObject().get(IncidentDBUtil.getIncidentSelectQuery(null, criteria));
        Row incidentRow = dataObject.getFirstRow("ADSIncidents");
        this.incidentName = incidentRow.get("INCIDENT_NAME").toString();
        incidentProfileDetails.put("ads.incident.name", this.incidentName);
        Object description = incidentRow.get("INCIDENT_DESCRIPTION");
        // A null description is shown as "-".
        incidentProfileDetails.put("ads.incident.description", description == null ? "-" : description.toString());
        incidentProfileDetails.put("ads.incident.created_by", incidentRow.get("CREATED_BY").toString());
        Long createdTime = (Long) incidentRow.get("CREATED_TIME");
        incidentProfileDetails.put("ads.incident.created_time", TimeUtil.getMillisAsUserLocaleDateString(createdTime, this.dateTimeFormat, this.timeZone));
        Long closedTime = (Long) incidentRow.get("CLOSED_TIME");
        // A null or -1 closed time means the incident is not closed and is shown as "-"; due date
        // is handled the same way.
        incidentProfileDetails.put("ads.incident.closed_time", closedTime != null && closedTime != -1 ? TimeUtil.getMillisAsUserLocaleDateString(closedTime, this.dateTimeFormat, this.timeZone) : "-");
        Long dueDate = (Long) incidentRow.get("DUE_DATE");
        incidentProfileDetails.put("ads.incident.due_date", dueDate != null && dueDate != -1 ? TimeUtil.getMillisAsUserLocaleDateString(dueDate, this.dateTimeFormat, this.timeZone) : "-");
        
        // Age runs to the close time, or to now for open incidents. E.g. an age of 90,061,000 ms
        // gives 1 day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute, giving "1 days  1 hours  1
        // minutes  " with the bundle's words.
        Long age = (closedTime != null && closedTime != -1 ? closedTime : System.currentTimeMillis()) - createdTime ;
        String ageStr = "";
        long ageDays = TimeUnit.MILLISECONDS.toDays(age);
        long ageHours = TimeUnit.MILLISECONDS.toHours(age) % 24;	
        long ageMins = TimeUnit.MILLISECONDS.toMinutes(age) % 60;	
        // Zero parts are left out, so an age under one minute leaves an empty string; every part
        // ends with two spaces.
        if(ageDays > 0) {
            ageStr = ageStr + ageDays + " " + resourceBundle.getString("ads.common.text.days") + "  ";
        }
        if(ageHours > 0) {
            ageStr = ageStr + ageHours + " " + resourceBundle.getString("ads.common.text.hours") + "  ";
        }
        if(ageMins > 0) {
            ageStr = ageStr + ageMins + " " + resourceBundle.getString("ads.common.text.minutes") + "  ";
        }
        incidentProfileDetails.put("ads.incident.age", ageStr);
        
        Object severityId = incidentRow.get("SEVERITY_ID");
        
        if(severityId != null) {
            // The severity row holds a resource key, which is translated through the bundle;
            // status below works the same way.
            String incidentSeverity = resourceBundle.getString(dataObject.getFirstRow("ADSIncidentSeverity").get("SEVERITY").toString());
            incidentProfileDetails.put("ads.incident.severity", incidentSeverity);
        }
        
        Object statusId = incidentRow.get("STATUS_ID");
        if(statusId != null) {
            String incidentStatus = resourceBundle.getString(dataObject.getFirstRow("ADSIncidentStatus").get("STATUS").toString());
            incidentProfileDetails.put("ads.incident.incident_status", incidentStatus);
        }
        
        // Shown when the result holds no assignee row.
        String incidentAssignee = resourceBundle.getString("ads.incident.unassigned");
        if(dataObject.containsTable("ADSIncidentVsUser")) {
            incidentAssignee = dataObject.getFirstRow("ADSIncidentVsUser").get("USER_NAME").toString();
        }
        incidentProfileDetails.put("ads.incident.incident_assignee", incidentAssignee);
    }

    /**
     * Builds one data item per tab that returns rows, then inserts the details item at the front.
     */
    public List<ExportItem> fetchExportItem() throws Exception {
    	ADSResourceBundle resourceBundle = null;
    	try {
    		resourceBundle = I18N.getInstance().getBundle(locale);
    	} catch(Exception e) {
    		throw BaseStatusCode.getBaseStatusCode(1003);
    	}
        List<ExportItem> exportItems = new ArrayList<ExportItem>();
        ExportItem exportItem;
        
        // Common parameters handed to each tab handler; each handler receives its own copy with
        // TAB added.
        JSONObject additionalParams = new JSONObject();
        additionalParams.put("INCIDENT_ID", this.incidentId);
        additionalParams.put("TIMEZONE", this.timeZone);
        additionalParams.put("EXPORT_TYPE", this.getType());
        additionalParams.put("USER_ID", this.getUserId());
        additionalParams.put("EXPORT_ID", this.getExportId());
        additionalParams.put("LOCALE", locale);
        
        // Tabs come in PRIORITY order from the tab-details table, so data items keep that order.
        JSONArray tabArr = this.getAvailableTabs();
        for(int i=0;i<tabArr.length();i++){
        	JSONObject tabDet = tabArr.optJSONObject(i);
        	String tabName = tabDet.optString("TAB_NAME");
        	String className = tabDet.optString("TAB_DATA_HANDLER_CLASS");
        	ExportItem tabExportItem = new ExportItem();
            DataSource tabDataSource = new ListDataSource();
            
            // Tab handler classes are loaded only from the whitelist
            ExportDataList tabDataList = (ExportDataList) new WhitelistedReflectionHandler().forName(IncidentTableNameConstants.ADSIncidentTabSecurityConstants.ALLOWED_TAB_HANDLER_CLASS, IncidentTableNameConstants.ADSIncidentTabSecurityConstants.ALLOWED_TAB_HANDLER_INTERFACE, className).newInstance();
            // Each handler gets its own copy of additionalParams carrying its own TAB value.
            tabDataList.setExportParams(new JSONObject(additionalParams, JSONObject.getNames(additionalParams)).put("TAB",tabName));
            // The data source fills its list by calling the tab handler.
            tabDataSource.init(1, this.getExportId(), tabDataList);
            
        	JSONArray list = ((ListDataSource) tabDataSource).getList();
        	// getJSONObject(0) throws JSONException if the handler produced an empty list.
        	JSONObject details = list.getJSONObject(0);
        	JSONArray additionalData = details.optJSONArray("ADDITIONAL_DATA");
        	if(additionalData != null) {
	        	for(int j=0;j<additionalData.length();j++){
	        		JSONObject temp = additionalData.getJSONObject(j);
	        		// Tab-provided values are merged into the profile map; a later tab overwrites
	        		// the same KEY, and a missing VALUE makes org.json put null, which removes
	        		// that key.
	        		incidentProfileDetails.put(temp.optString("KEY"), temp.optString("VALUE", null));
	        	}
	        }
        	// Tabs whose total count is zero add no item.
        	if(tabDataSource.getTotalCount() > 0) {
        		tabExportItem.setDataSource(tabDataSource);
        		tabExportItem.setParams(tabDataList.getExportParams());
        		tabExportItem.setIndexNeeded(false);
                tabExportItem.setType("data");
        		exportItems.add(tabExportItem);
        	}
        }
        
        // Built after the tab loop so it includes every value merged in from ADDITIONAL_DATA.
        exportItem = new ExportItem();
        DataSource dataSource = new ListDataSource();
        dataSource.init(1, this.getExportId(), new IncidentTabDetailsExportHandler(this.incidentProfileDetails, this.getType(),this.locale));
        exportItem.setDataSource(dataSource);
        exportItem.setIndexNeeded(false);
        exportItem.setTitle(resourceBundle.getString("ads.incident.export.details.title"));
        exportItem.setType("details");
        // Index 0 makes the details item the first exported item.
        exportItems.add(0, exportItem);
        return exportItems;
    }

    @Override
    public List<ExportItem> getExportItems() throws Exception {
        // The list is built on the first call and returned unchanged on later calls on the same
        // instance.
        if (exportItems == null) {
            exportItems = fetchExportItem();
        }
        return exportItems;
    }
    
    @Override
    public boolean completeModuleExport() {
        return false;
    }
    
    /**
     * Reads every row of ADSIncidentUITabDetails as TAB_NAME and handler class pairs.
     */
    protected JSONArray getAvailableTabs() throws DataAccessException, JSONException{
    	JSONArray tabList = new JSONArray();
    	SortColumn sortColumn = new SortColumn(Column.getColumn("ADSIncidentUITabDetails", "PRIORITY"), true);
    	DataObject dataObject = IncidentDBUtil.getEntireTableDO("ADSIncidentUITabDetails", null, sortColumn);
    	// A null or empty result yields an empty array, so the export then holds only the details
    	// item.
    	if(dataObject != null && !dataObject.isEmpty()) {
	    	Iterator it = dataObject.getRows("ADSIncidentUITabDetails");
	    	while(it.hasNext()) {
				Row row = (Row)it.next();
				JSONObject temp = new JSONObject();
				temp.put("TAB_NAME", row.get("TAB_NAME").toString());
				// Stored as the raw column value; fetchExportItem reads it back with optString.
				temp.put("TAB_DATA_HANDLER_CLASS", row.get("TAB_DATA_HANDLER_CLASS"));
				tabList.put(temp);
			}
    	}
		return tabList;
    }
}
