/*
 * Backs the system services folder of a security settings editor: it loads each service's startup
 * and permission values from parsed setting lines, shows them as a three-column table, sorts that
 * table, opens a per-service properties dialog and writes edits back with an audit record.
 * setCurrentStateInBean fills the shared "serviceIdVsValues" map in definedSecuritySettings.
 * getRHS reads that map to build the rows plus four index maps, and getSortedResultView,
 * updateValues and the getters read those maps, so getRHS must run before them.
 * getComponentDetails stores the service's name and section title, and updateValues uses both to
 * build and write the entry, so it must run first for the same service.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemServices extends SecuritySettings
{
    /**
     * Column header definitions from the latest getRHS call; getColDetails hands out a copy, never
     * this array itself.
     */
    private JSONArray colDetails = null;
    /**
     * Display name to service id, kept in name order for the ServiceName sort; if two services
     * share a display name, only the id put last is kept.
     */
    private TreeMap<String, Long> serviceNameVsServiceId = null;
    /**
     * Startup cell text to the ids showing that text; the text's natural order gives the Startup
     * sort, and each TreeSet keeps its ids ascending.
     */
    private TreeMap<String, TreeSet> startupVsServiceIds = null;
    /**
     * Permission cell text to the ids showing that text, used the same way for the Permission
     * sort.
     */
    private TreeMap<String, TreeSet> permissionVsServiceIds = null;
    /**
     * Service id to its row JSON; these are the same objects placed in rowDetails, so updateValues
     * edits reach both.
     */
    private HashMap<Long, JSONObject> serviceIdVsRowDetails = null;
    /**
     * Set when the service table check reports an error; while it is non-null, getRHS returns only
     * this message.
     */
    private String errorMsg = null;
    
    
    /**
     * Runs the service table check first; on an error status it stores the message and stops
     * without loading values. Otherwise, only when the shared serviceIdVsValues map is still
     * empty, it reads the services folder's KEY_VALUE_FORMAT and fills that same map object in
     * place from the parsed "titleVsValues". Filling in place matters because the other methods
     * fetch the map from definedSecuritySettings rather than from a return value. A non-empty map
     * is left as is, so a repeat call does not parse again. Exceptions are printed and swallowed.
     */
    @Override
    public void setCurrentStateInBean(HashMap details) 
    {
        try
        {
            Properties errorDetails = GPOMgmtUtil.checkAndPopulateServiceTable(serverDetails, domainName, rb);
            // A missing status is treated as success; the comparison ignores case.
            if(errorDetails.getProperty("status")!=null && errorDetails.getProperty("status").equalsIgnoreCase("error")){
                // This local shadows the field; the field is assigned from it just below.
                String errorMsg = errorDetails.getProperty("msg");
                if(errorMsg == null)
                {
                    errorMsg = rb.getString("admp.mgmt.gpo_mgmt.services_error");
                }
                // Keeping the message on the instance lets a later getRHS report it instead of
                // building the table.
                this.errorMsg = errorMsg;
                logger.log(Level.INFO,"Error Occurred!!! Error Message :: "+errorMsg);
                return;
            }
            HashMap serviceIdVsValues = (HashMap)definedSecuritySettings.get("serviceIdVsValues");
            if(serviceIdVsValues.isEmpty())
            {
                Properties titleVsValues = (Properties)definedSecuritySettings.get("titleVsValues");
                DataObject gpoFolderDetails = CommonUtil.getPersistence().get("GPOFolderDetails", (Criteria)null);
                // If the folder row is missing, the next line throws, the catch below runs and the
                // map stays empty.
                Row serviceSettingRow = gpoFolderDetails.getRow("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"),GPOConstants.SYSTEM_SERVICES_FOLDER, 0));
                String keyValueFormat = (String)serviceSettingRow.get("KEY_VALUE_FORMAT");
                // putAll adds to the map shared through definedSecuritySettings instead of
                // replacing it.
                serviceIdVsValues.putAll(this.getServiceSettingState(domainName, keyValueFormat, titleVsValues));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds all per-view state, then either returns the stored error or builds three columns
     * and one row per service of the domain. Each row has name, startup and permission cells. The
     * startup text comes from the option-button configuration applied to the service's values, and
     * the permission text depends only on isPermissionDefined. Every row is also indexed by id,
     * name, startup text and permission text for later sorting and updates. Exceptions are
     * swallowed, so a failure part-way still returns the success message with whatever rows were
     * added.
     */
    @Override
    public JSONObject getRHS(HashMap details) 
    {
        JSONArray colDetailsArray = new JSONArray();
        JSONArray rowDetailsArray = new JSONArray();
        JSONArray  settingOrObjectIds = new JSONArray();
        JSONObject rhsDetails = new JSONObject();
        colDetails = new JSONArray();
        // These inherited fields are set again only at the end of the loop, so they stay null when
        // the domain has no services or when a query throws.
        this.settingOrObjectIds = null;
        rowDetails = null;
        keyValueSplitter = "=";
        // Fresh maps on every call, so entries from an earlier view never mix into this one.
        serviceNameVsServiceId = new TreeMap<String, Long>();
        startupVsServiceIds = new TreeMap<String,TreeSet>();
        permissionVsServiceIds = new TreeMap<String,TreeSet>();
        serviceIdVsRowDetails = new HashMap<Long,JSONObject>();
    	try
        {
            // The error response carries only msg and msgType, with no column or row arrays, and
            // the index maps stay empty.
            if(errorMsg != null)
            {
                rhsDetails.put("msg",errorMsg);
                rhsDetails.put("msgType", "error");
                return rhsDetails;
            }
            rhsDetails.put("msg", "success");
            rhsDetails.put("msgType", "success");
            // The arrays go into the response before they are filled; JSONObject keeps the array
            // reference, so rows added later still appear in the returned object.
            rhsDetails.put("colDetails", colDetailsArray);
            rhsDetails.put("rowDetails",rowDetailsArray );
            rhsDetails.put("settingIdsOrObjectIds",settingOrObjectIds );
            folderId = GPOConstants.SYSTEM_SERVICES_FOLDER;
            rhsDetails.put("folderId", GPOConstants.SYSTEM_SERVICES_FOLDER);
            rhsDetails.put("folderType", GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE);
            AdventNetResourceBundle rb = this.rb;
            String domainName = this.domainName;
            HashMap serviceIdVsValue = (HashMap)definedSecuritySettings.get("serviceIdVsValues");
            boolean serviceSettingsDefined = false;
            // When this stays false, every row takes the else branch and shows the not-defined
            // text in both value cells.
            if((serviceIdVsValue != null) && (!serviceIdVsValue.isEmpty()))
            {
                serviceSettingsDefined = true;
            }
            // The columnName values "ServiceName", "Startup" and "Permission" are the names
            // getSortedResultView matches, ignoring case.
            JSONObject colDetailsJson = new JSONObject();
            colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.service_name"));
            colDetailsJson.put("width","40%");
            colDetailsJson.put("columnName","ServiceName");
            colDetailsJson.put("isSortable", true);
            colDetailsJson.put("isSearchable", true);
            colDetailsJson.put("hasSearchIcon", true);
            colDetailsJson.put("iconClassName","gpo-search-icon");
            colDetailsJson.put("placeHolder",rb.getString("admp.mgmt.gpo_mgmt.placeholder.search_service"));
            colDetailsArray.put(colDetailsJson);
            
            colDetailsJson = new JSONObject();
            colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.startup"));
            colDetailsJson.put("width","30%");
            colDetailsJson.put("columnName","Startup");
            colDetailsJson.put("isSortable", true);
            colDetailsArray.put(colDetailsJson);
            
            colDetailsJson = new JSONObject();
            colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.permission"));
            colDetailsJson.put("width","30%");
            colDetailsJson.put("columnName","Permission");
            colDetailsJson.put("isSortable", true);
            colDetailsArray.put(colDetailsJson);
            
            this.colDetails = colDetailsArray;
            
            /*
            *Retrieve services details from DomainNameServiceMapping
            */
            String serviceTable = "DomainNameServiceMapping";
            String rowIdPrefix = "row_id_";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(serviceTable));
            sq.addSelectColumn(Column.getColumn(serviceTable, "*"));
            // Limits rows to this domain plus a condition on SERVICE_ID, ordered by display name
            // ascending; that order applies only to this first view, because later sorts use the
            // index maps.
            sq.setCriteria(new Criteria(Column.getColumn(serviceTable,"DOMAIN_NAME"),domainName,0)
                    .and(new Criteria(Column.getColumn(serviceTable,"SERVICE_ID"),0,5)));
            sq.addSortColumn(new SortColumn(Column.getColumn(serviceTable,"SERVICE_DISPLAY_NAME"),true));            
            DataObject serviceDO = CommonUtil.getPersistence().get(sq);
            
            /*
            * Retrieve UI configurations
            */
            SelectQuery uiDetails = new SelectQueryImpl(Table.getTable("FolderUIDetails"));
            uiDetails.addSelectColumn(Column.getColumn("FolderUIDetails","*"));
            uiDetails.addSelectColumn(Column.getColumn("SettingOptButtonMapping","*"));
            uiDetails.addSelectColumn(Column.getColumn("SettingOptButtonConfig","*"));
            uiDetails.addJoin(new Join("FolderUIDetails","SettingOptButtonMapping",new String[]{"UNIQUE_COMPONENT_ID"},new String[]{"UNIQUE_COMPONENT_ID"},1));
            uiDetails.addJoin(new Join("SettingOptButtonMapping","SettingOptButtonConfig",new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},1));
            Criteria startupCrit = new Criteria(Column.getColumn("FolderUIDetails","COMPONENT_ID"), 11,0);
            startupCrit = startupCrit.and(new Criteria(Column.getColumn("FolderUIDetails","FOLDER_ID"),GPOConstants.SYSTEM_SERVICES_FOLDER,0));
            uiDetails.setCriteria(startupCrit);
            uiDetails.addSortColumn(new SortColumn(Column.getColumn("SettingOptButtonMapping", "PRIORITY"), true));
            DataObject uiDetailsDO = CommonUtil.getPersistence().get(uiDetails);
            // Takes the first FolderUIDetails row; if there is none this throws, and the response
            // keeps its success message with empty arrays.
            long uniqCompId = (Long) uiDetailsDO.getRow("FolderUIDetails").get("UNIQUE_COMPONENT_ID");
            if (!serviceDO.isEmpty())
            {
                Iterator iter = serviceDO.getRows(serviceTable);
                while (iter.hasNext())
                {
                    JSONObject json = new JSONObject();
                    json.put("forPopup", false);
                    StringBuilder textBuilder = new StringBuilder();
                    // The builder goes into json by reference, and after getOptButtonDetails runs
                    // with json its content is read as the startup text.
                    json.put("text", textBuilder);    
                    JSONArray dataArray = new JSONArray();
                    JSONObject dataJSON = new JSONObject();
                    JSONObject rowDetailJSON = new JSONObject();
                    JSONObject linkJSON = new JSONObject();
                    Row row = (Row) iter.next();
                    String serviceName = null;
                    String permissiontext = null;
                    String startupText = null;
                    long serviceId = (Long) row.get("SERVICE_ID");
                    //image
                    dataJSON.put("img", "icn-gpo-settings");
                    serviceName = (String) row.get("SERVICE_DISPLAY_NAME");
                    //Service name
                    dataJSON.put("text", serviceName);
                    dataArray.put(dataJSON);

                    // The Long keys from getServiceSettingState match the autoboxed long id here.
                    // The containsKey test runs before the cast and size call, and a present but
                    // empty map counts as not defined.
                    if(serviceSettingsDefined && (serviceIdVsValue==null || (serviceIdVsValue.containsKey(serviceId)))&&(((HashMap)serviceIdVsValue.get(serviceId)).size()!=0))
                    {
                        HashMap valueProp = (HashMap)serviceIdVsValue.get(serviceId);

                        /*
                        * Startup
                        */
                        dataJSON = new JSONObject();
                        // Alert details are passed as null here, while updateValues passes the
                        // GPOAlertDetails rows.
                        SecuritySettingsUtil.getOptButtonDetails(uniqCompId,uiDetailsDO,null, true,  json, null, valueProp,this.rb);
                        startupText = textBuilder.toString();
                        dataJSON.put("text", startupText);
                        dataArray.put(dataJSON);
                        /*
                        * Permission
                        */

                        if((Boolean)valueProp.get("isPermissionDefined"))
                        {
                            permissiontext = rb.getString("admp.mgmt.security.i18n.configured");
                        }
                        else
                        {
                            permissiontext = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
                        }
                        dataJSON = new JSONObject();
                        dataJSON.put("text", permissiontext);
                        dataArray.put(dataJSON);
                    }
                    else{
                        // Both value cells get the same not-defined text, so every such service
                        // lands in one startup group and one permission group.
                        dataJSON = new JSONObject();
                        startupText = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
                        permissiontext = startupText;
                        dataJSON.put("text", startupText);
                        dataArray.put(dataJSON);
                        dataJSON = new JSONObject();
                        dataJSON.put("text", permissiontext);
                        dataArray.put(dataJSON);
                    }
                    rowDetailJSON.put("data", dataArray);
                    linkJSON.put("id",serviceId);
                    linkJSON.put("type","systemService");
                    linkJSON.put("folderId",GPOConstants.SYSTEM_SERVICES_FOLDER);
                    linkJSON.put("folderType",GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE);
                    rowDetailJSON.put("linkDetails", linkJSON);
                    // For example, service id 42 gets row id "row_id_42".
                    rowDetailJSON.put("rowId",rowIdPrefix+serviceId);
                    rowDetailsArray.put(rowDetailJSON);
                    settingOrObjectIds.put(serviceId);
                    // The same rowDetailJSON object is kept here and in rowDetailsArray; later
                    // cell updates change both.
                    this.serviceIdVsRowDetails.put(serviceId,rowDetailJSON);
                    this.serviceNameVsServiceId.put(serviceName,serviceId);
                    // Groups ids by displayed text; for example, if services 3 and 7 both show
                    // startup text T, the map holds T -> {3, 7}.
                    TreeSet tempSet = startupVsServiceIds.containsKey(startupText) ? startupVsServiceIds.get(startupText) : new TreeSet();
                    tempSet.add(serviceId);
                    startupVsServiceIds.put(startupText, tempSet);

                    tempSet = permissionVsServiceIds.containsKey(permissiontext) ? permissionVsServiceIds.get(permissiontext) : new TreeSet();
                    tempSet.add(serviceId);
                    permissionVsServiceIds.put(permissiontext, tempSet);
                }
                // Assigned only when the domain has services; otherwise the inherited fields stay
                // null from the reset above.
                this.settingOrObjectIds = settingOrObjectIds;
                this.rowDetails = rowDetailsArray;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return rhsDetails;
    }

    /**
     * Rebuilds the row list in the order of the chosen column from the maps getRHS built. With an
     * empty searchResult it returns every row in that order, plus the ids in the same order. With
     * a non-empty one it returns only rows whose ids are in searchResult, and it returns
     * searchResult itself as the id list, unreordered. A column that is neither ServiceName nor
     * Startup is treated as Permission, and an unknown name always sorts Permission descending,
     * whatever isAscending says. Within one text group, ids always come out ascending, even for a
     * descending sort.
     */
    @Override
    public JSONObject getSortedResultView(JSONArray searchResult,String colName,boolean isAscending)
    {
        JSONArray rowDetailsArray = new JSONArray();
        JSONObject rhsDetails = new JSONObject();
        JSONArray objectIds = new JSONArray();
        try
        {
            rhsDetails.put("msg", "success");
            rhsDetails.put("msgType", "success");
            rhsDetails.put("rowDetails", rowDetailsArray);
            rhsDetails.put("settingIdsOrObjectIds",objectIds );
            boolean isSortFromSearch = false;
            if(searchResult.length() > 0)
            {
                isSortFromSearch = true;
                rhsDetails.put("settingIdsOrObjectIds",searchResult);
            }
                
            // Search ids are matched with objectId.intValue(), so a match needs Integer elements
            // in this list; a Long element never equals the Integer argument.
            List searchResultIds = FcJSONUtility.JSONArrayToList(searchResult);
            if(!colName.equalsIgnoreCase("ServiceName"))
            {
                Set<Map.Entry<String, TreeSet>> entries = null;
                if(isAscending && colName.equalsIgnoreCase("Startup"))
                {
                    entries = this.startupVsServiceIds.entrySet();
                }
                else if(colName.equalsIgnoreCase("Startup"))
                {
                    // Reverses the group order only, not the ids inside each group; for example,
                    // groups {"A": [5, 9], "B": [2]} descending give rows 2, 5, 9.
                    entries = this.startupVsServiceIds.descendingMap().entrySet();
                }
                else if(isAscending && colName.equalsIgnoreCase("Permission"))
                {
                    entries = this.permissionVsServiceIds.entrySet();
                }
                else
                {
                    entries = this.permissionVsServiceIds.descendingMap().entrySet();
                }
                Iterator entriesItr = entries.iterator();
                // In search mode the loop ends as soon as every search id has been matched and
                // removed.
                while(entriesItr.hasNext() && ((!isSortFromSearch) || (isSortFromSearch && (searchResultIds.size()>0)) ))
                {
                    Map.Entry<String, TreeSet<Long>> entry = (Map.Entry<String, TreeSet<Long>>)entriesItr.next();
                    TreeSet settingIdSet = entry.getValue();
                    Iterator itr = settingIdSet.iterator();
                    while(itr.hasNext())
                    {
                        Long objectId = (Long)itr.next();
                        if(isSortFromSearch && searchResultIds.contains(objectId.intValue()))
                        {
                            rowDetailsArray.put(this.serviceIdVsRowDetails.get(objectId));
                            // indexOf returns an int, so this calls remove by index and drops one
                            // matched occurrence; a duplicated search id needs one match per copy.
                            searchResultIds.remove(searchResultIds.indexOf(objectId.intValue()));
                        }
                        else if(!isSortFromSearch)
                        {
                            // The full id list is built only outside search mode, in the same
                            // order as the rows.
                            objectIds.put(objectId);
                            rowDetailsArray.put(this.serviceIdVsRowDetails.get(objectId));
                        }
                    }
                }
            }
            else
            {
                Set<Map.Entry<String, Long>> entries = null;
                if(isAscending)
                {
                    // Name order is TreeMap's case-sensitive String order, not the database order
                    // from getRHS.
                    entries = this.serviceNameVsServiceId.entrySet();
                }
                else
                {
                    entries = this.serviceNameVsServiceId.descendingMap().entrySet();
                }
                Iterator entriesItr = entries.iterator();
                while(entriesItr.hasNext() && ((!isSortFromSearch) || (isSortFromSearch && (searchResultIds.size()>0)) ))
                {
                    Map.Entry<String, Long> entry = (Map.Entry<String, Long>)entriesItr.next();
                    Long objectId = entry.getValue();
                    if(isSortFromSearch && searchResultIds.contains(objectId.intValue()))
                    {
                        rowDetailsArray.put(this.serviceIdVsRowDetails.get(objectId));
                        searchResultIds.remove(searchResultIds.indexOf(objectId.intValue()));
                    }
                    else if(!isSortFromSearch)
                    {
                        objectIds.put(objectId);
                        rowDetailsArray.put(this.serviceIdVsRowDetails.get(objectId));
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return rhsDetails;
    }
    
    /**
     * Loads the service's display name and internal name by id and marks the dialog as not defined
     * when the service has no values or an empty map. SecuritySettingsUtil then fills the UI
     * order. It stores the internal name and the fixed section title on the instance, and
     * updateValues builds and writes the entry from these, so this must be called for the same
     * service before updateValues. Exceptions are swallowed, and the response still says success
     * with whatever folderJSON holds by then.
     */
    @Override
    public JSONObject getComponentDetails(long objectId,long folderId)
    {
        JSONObject json = new JSONObject();
        JSONObject folderJSON = new JSONObject();
        JSONArray uiOrderArray = new JSONArray();
        try
        {
            json.put("msg",folderJSON);
            json.put("msgType","success");
            json.put("settingOrObjectId", objectId);
            boolean state = true;
            HashMap idVsValues = null;
            String displayName = null;
            String keyInFile = null;
            long serviceId = objectId;
            HashMap definedSettings = definedSecuritySettings;
            idVsValues = (HashMap) definedSettings.get("serviceIdVsValues");
            // Looked up by SERVICE_ID alone; if no row exists, getFirstRow yields nothing usable,
            // the next line throws and folderJSON stays empty.
            DataObject serviceDO = CommonUtil.getPersistence().get("DomainNameServiceMapping", new Criteria(Column.getColumn("DomainNameServiceMapping", "SERVICE_ID"),serviceId,0));
            displayName = (String) serviceDO.getFirstRow("DomainNameServiceMapping").get("SERVICE_DISPLAY_NAME");
            keyInFile = (String) serviceDO.getFirstRow("DomainNameServiceMapping").get("SERVICE_NAME");
            // A missing key and an empty map both give state false, matching how getRHS decides
            // the not-defined case.
            if((!idVsValues.containsKey(serviceId))  || (((HashMap) idVsValues.get(serviceId)).size() == 0))
            {
                state = false;
            }
            String baseTableName = "FolderUIDetails";
            ArrayList folderIds = new ArrayList(1);
            folderIds.add(folderId);
            DataObject folderUIDO = SecuritySettingsUtil.getDataObjectForUIComponents(folderIds, "FOLDER_ID", baseTableName);
            DataObject alertDO = CommonUtil.getPersistence().get("GPOAlertDetails", (Criteria) null);
            SecuritySettingsUtil.getSecurityComponentDetails(serviceId,state,baseTableName,domainName,serverDetails.getProperty("OPERATING_SYSTEM"),folderId,folderUIDO,alertDO,idVsValues,uiOrderArray,this.domainVsBuiltinObjects.get(domainName),this.rb);
            this.settingNameInFile = keyInFile;
            // This title matches the section key getServiceSettingState reads from titleVsValues.
            this.settingTitleInFile = "[" + "Service General Setting" + "]";
            folderJSON.put("folderType", GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE);
            folderJSON.put("defineCheckBoxComp", true);
            folderJSON.put("settingOrObjectId", objectId);
            folderJSON.put("folderId", GPOConstants.SYSTEM_SERVICES_FOLDER);
            // The full name is stored before the truncation below, so only modalTitle is
            // shortened.
            folderJSON.put("securitySettingName",displayName);
            // For example, a 100-character name becomes its first 80 characters plus "...", which
            // is 83 characters, before the properties suffix.
            if(displayName.length()>80)
            {
                displayName = displayName.substring(0,80);
                displayName = displayName+"...";
            }
            folderJSON.put("modalTitle",displayName+" "+rb.getString("admp.gpo_mgmt.security.i18n.properties"));
            folderJSON.put("state", state);
            folderJSON.put("uiOrder", uiOrderArray);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Applies one service's edit sent as JSON with settingOrObjectId, isDefined and details. It
     * builds the entry line from the folder's key-value format and writes it under a per-policy
     * lock. It then recomputes the startup and permission texts, moves the id between the sort
     * groups, patches the row cells and records an audit. msgType stays "error" unless every step
     * reaches the success lines; exceptions return their message instead.
     */
    @Override
    public JSONObject updateValues(String setttingOrObjectDetails,long loginId,String hostId) 
    {
        JSONObject returnDetails = new JSONObject();
        try{
            returnDetails.put("msgType", "error");
            JSONObject settingDetails = new JSONObject(setttingOrObjectDetails);
            long serviceId = settingDetails.getLong("settingOrObjectId");
            boolean state = settingDetails.getBoolean("isDefined");
            JSONArray componentsValues = settingDetails.getJSONArray("details");
            HashMap valueMap = null;
            // Loaded once and then kept on the instance; folderId is the inherited field getRHS
            // sets to the services folder.
            if(this.keyValueFormat == null)
            {
                DataObject folderDetailsDO = CommonUtil.getPersistence().get("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"),folderId,0));
                this.keyValueFormat = (String) folderDetailsDO.getRow("GPOFolderDetails").get("KEY_VALUE_FORMAT");
            }
            String settingTitle = this.settingTitleInFile;
            String valueFormat = this.keyValueFormat;
            String settingKeyInFile = this.settingNameInFile;
            // For example, with settingNameInFile "svc1", each "%objectName%" becomes "svc1"; if
            // getComponentDetails has not set the name, replace throws and the generic handler
            // returns an error.
            valueFormat = valueFormat.replace("%objectName%",settingKeyInFile);
            if(valueFormat.contains("&quot;"))
            {
                // The Java literal is backslash-quote, which a replaceAll replacement reads as a
                // plain quote, so each "&quot;" becomes a double quote.
                valueFormat = valueFormat.replaceAll("&quot;","\\\"");
            }
            HashMap definedSettings = definedSecuritySettings;
            HashMap serviceIdVsValues = (HashMap) definedSettings.get("serviceIdVsValues");
            if(serviceIdVsValues.containsKey(serviceId))
            {
                // A shallow copy, so the edits below do not touch the shared map until the new map
                // replaces it after the write.
                valueMap = (HashMap)((HashMap)serviceIdVsValues.get(serviceId)).clone();
            }
            else
            {
                valueMap = new HashMap();
            }
            // When the setting is turned off, the cleared map marks the service as not defined
            // everywhere else.
            if(state)
            {
                valueFormat = getValuesStringForGpt(componentsValues,valueFormat, valueMap);
            }
            else
            {
                valueMap.clear();
            }
            // words[0] is the first comma field of the built line and is passed on as the entry
            // key.
            String [] words = valueFormat.split(",");
            // Locking on the per-policy object from GPOMgmtBean keeps this update and the remote
            // write together against other edits to the same policy.
            synchronized(GPOMgmtBean.getSyncObject(gpoUniqId)){
                updateValuesToGPT(words[0], settingTitle, valueFormat, state);
                writeInRemoteGpt(settingTitle,-1);
            }
            
            String startup = "";
            String permission = "";
            // Stored even when not defined, as an empty map, which getRHS and getComponentDetails
            // both read as not defined.
            serviceIdVsValues.put(serviceId, valueMap);
            if(state && (serviceIdVsValues==null|| serviceIdVsValues.containsKey(serviceId)))
            {
                long uniqCompId = 0L;
                // The component whose compTypeId is 11 supplies the unique id for the startup
                // option buttons; if none is sent, uniqCompId stays 0.
                for(int i=0;i<componentsValues.length(); i++)
                {
                    JSONObject compVsdetails = componentsValues.getJSONObject(i);
                    int compId = compVsdetails.getInt("compTypeId");
                    if(compId == 11)
                    {
                        uniqCompId = compVsdetails.getLong("uniqId");
                    }
                }
                /*
                * Startup
                */
                HashMap valueProp = (HashMap)serviceIdVsValues.get(serviceId);
                // Unlike getRHS, this query starts from the mapping table, is filtered by the
                // single component's unique id and comes with the alert rows.
                SelectQuery uiDetails = new SelectQueryImpl(Table.getTable("SettingOptButtonMapping"));
                uiDetails.addSelectColumn(Column.getColumn("SettingOptButtonMapping","*"));
                uiDetails.addSelectColumn(Column.getColumn("SettingOptButtonConfig","*"));
                uiDetails.addJoin(new Join("SettingOptButtonMapping","SettingOptButtonConfig",new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},1));
                Criteria startupCrit = new Criteria(Column.getColumn("SettingOptButtonMapping","UNIQUE_COMPONENT_ID"),uniqCompId, 0);
                uiDetails.setCriteria(startupCrit);
                DataObject uiDetailsDO = CommonUtil.getPersistence().get(uiDetails);
                JSONObject json = new JSONObject();
                json.put("forPopup", false);
                StringBuilder textBuilder = new StringBuilder();
                json.put("text", textBuilder); 
                DataObject alertDo = CommonUtil.getPersistence().get("GPOAlertDetails", (Criteria)null);
                SecuritySettingsUtil.getOptButtonDetails(uniqCompId,uiDetailsDO,alertDo, true,  json, null, valueProp,rb);
                startup = textBuilder.toString();
                
                /*
                * Permission
                */
                if((Boolean)valueProp.get("isPermissionDefined"))
                {
                    permission = rb.getString("admp.mgmt.security.i18n.configured");
                }
                else
                {
                    permission = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
                }
            }else{
                startup = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
                permission = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
            }
            returnDetails.put("msg","success");
            returnDetails.put("msgType", "success");
            returnDetails.put("startup",startup);
            returnDetails.put("permission", permission);
            TreeSet serviceIdSet = null;
            // Removes the id from every startup group before adding it to the group of its new
            // text, so each id sits in exactly one group.
            for(Object m:this.startupVsServiceIds.entrySet())
            {
                Map.Entry<String, TreeSet<Long>> entry = (Map.Entry<String, TreeSet<Long>>)m;
                serviceIdSet = entry.getValue();
                if(serviceIdSet.contains(serviceId))
                {
                    serviceIdSet.remove(serviceId);
                }
            }
            serviceIdSet = this.startupVsServiceIds.containsKey(startup) ? this.startupVsServiceIds.get(startup): new TreeSet();
            serviceIdSet.add(serviceId);
            this.startupVsServiceIds.put(startup, serviceIdSet);
            removeEntryfromMap(this.startupVsServiceIds);
            
            JSONObject rowDetails =this.serviceIdVsRowDetails.get(serviceId);
            // Index 1 is the startup cell and index 2 the permission cell, following the name,
            // startup, permission order built in getRHS; the patched object is shared with
            // rowDetails.
            JSONObject dataJSON = rowDetails.getJSONArray("data").getJSONObject(1);
            dataJSON.put("text", startup);
            for(Object m:this.permissionVsServiceIds.entrySet())
            {
                Map.Entry<String, TreeSet<Long>> entry = (Map.Entry<String, TreeSet<Long>>)m;
                serviceIdSet = entry.getValue();
                if(serviceIdSet.contains(serviceId))
                {
                    serviceIdSet.remove(serviceId);
                }
            }
            serviceIdSet = this.permissionVsServiceIds.containsKey(permission) ? this.permissionVsServiceIds.get(permission): new TreeSet();
            serviceIdSet.add(serviceId);
            this.permissionVsServiceIds.put(permission, serviceIdSet);
            removeEntryfromMap(this.permissionVsServiceIds);
            
            rowDetails =this.serviceIdVsRowDetails.get(serviceId);
            dataJSON = rowDetails.getJSONArray("data").getJSONObject(2);
            dataJSON.put("text", permission);
            
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            // The audit rows are built in one data object and written by the single update at the
            // end of the block.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,11002, auditDataObj,rb);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,gpoName,domainName,auditDataObj);
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id",object_id);
            String auditMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
            
            ArrayList<Properties> modifyAttributeList	=	new ArrayList<Properties> ();
            Properties auditprop	=	new Properties();
            auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.module_name"));
            auditprop.put("ATTRIB_VALUE",rb.getString("admp.gpo_mgmt.win_folder_name_system_services"));
            modifyAttributeList.add(auditprop);
            auditprop	=	new Properties();
            auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.gpo_mgmt.security.i18n.service_name"));
            // Finds the display name by scanning for the id; if the id is missing from the map,
            // this attribute gets no value.
            for(Map.Entry e:this.serviceNameVsServiceId.entrySet())
            {
                if(((Long)e.getValue()).compareTo(serviceId) == 0)
                {
                    auditprop.put("ATTRIB_VALUE",e.getKey());
                    break;
                }
            }
            modifyAttributeList.add(auditprop);
            auditprop = new Properties();
            auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.gpo_mgmt.security.i18n.startup"));
            auditprop.put("ATTRIB_VALUE",startup);
            modifyAttributeList.add(auditprop);
            auditprop = new Properties();
            auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.gpo_mgmt.security.i18n.permission"));
            // The not-defined text is recorded as it is; otherwise the audit gets the detailed
            // permissions taken from the submitted components.
            if(permission.equalsIgnoreCase(rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined")))
            {
                auditprop.put("ATTRIB_VALUE",permission);
            }
            else
            {
                auditprop.put("ATTRIB_VALUE",getPermissionsStringForAudit(getPermissionsForAudit(componentsValues)));
            }
            modifyAttributeList.add(auditprop);
            TechAuditAPI api = TechAuditAPI.getInstance();
            api.auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"),rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos"),this.gpoName, this.domainName,modifyAttributeList, new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),auditMessage,(Long)audit_info.get("object_id"),auditDataObj,rb);
            audit_info.put("error_msg",auditMessage);
            HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);
            CommonUtil.getPersistence().update(auditDataObj);
        }catch (LocalizedException le)
		{
            le.printStackTrace();
            try{
                 returnDetails.put("msg",le.getMessage(this.rb));
                 returnDetails.put("msgType", "error");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
		}
        catch(Exception e)
        {
            try{
                e.printStackTrace();
                returnDetails.put("msg",e.getMessage());
                returnDetails.put("msgType", "error");
            }
            catch(Exception Ee){
                Ee.printStackTrace();
            }
         }

        return returnDetails;
    }
    /**
    * Reads the defined service settings of the given domain into a map of service id to setting values.
	* Services not yet known for the domain are added to DomainNameServiceMapping with a negative id.
    */
    HashMap getServiceSettingState(String domainName, String keyValueFormat,Properties titleVsValues){
    	HashMap serviceIdVsValue = new HashMap();
    	try{
            // Strips percent signs and, through removeQuotes, quotes, so each keyWords entry is a
            // bare field name; for example "%a%,%b%,%c%" gives keyWords a, b, c.
            keyValueFormat = keyValueFormat.replaceAll("%","");
            keyValueFormat = removeQuotes(keyValueFormat);
            /*
             * get defined service settings
             */
            String [] keyWords = keyValueFormat.split(",");
            if(titleVsValues.containsKey("[Service General Setting]"))
            {
                ArrayList settingLines = (ArrayList)titleVsValues.get("[Service General Setting]");
                DataObject serviceDO = CommonUtil.getPersistence().get("DomainNameServiceMapping", new Criteria(Column.getColumn("DomainNameServiceMapping","DOMAIN_NAME"),domainName,0));
                // An empty service table for the domain or an empty section yields an empty map.
                if((!serviceDO.isEmpty()) && (!settingLines.isEmpty()))
                {
                    Iterator linesIter = settingLines.iterator();
                    while(linesIter.hasNext())
                    {
                        String line = (String)linesIter.next();
                        line = removeQuotes(line);
                        String [] words = line.split(",");
                        HashMap valueProp = new HashMap();
                        // Matches the first field, with quotes removed, against SERVICE_NAME
                        // within this domain's rows only.
                        Row serviceRow = serviceDO.getRow("DomainNameServiceMapping", new Criteria(Column.getColumn("DomainNameServiceMapping", "SERVICE_NAME"),words[0].replaceAll("\"", ""), 0));
                        Long serviceId = null;
                        if(serviceRow !=null){
                            serviceId = (Long)serviceRow.get("SERVICE_ID");
                        }
                        else{
                            // Loads every row of the table for all domains, ordered by id
                            // ascending, so the first row holds the smallest id.
                            SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainNameServiceMapping"));
                            sq.addSelectColumn(Column.getColumn("DomainNameServiceMapping","*"));
                            sq.addSortColumn(new SortColumn(Column.getColumn("DomainNameServiceMapping","SERVICE_ID"), true));
                            DataObject tempDO = CommonUtil.getPersistence().get(sq);
                            if(!tempDO.isEmpty()){
                                Row minServiceIdRow = tempDO.getFirstRow("DomainNameServiceMapping");
                                Long minServiceId = (Long)minServiceIdRow.get("SERVICE_ID");
                                // A new id is -1 when the smallest id is positive, or one below
                                // the smallest otherwise; for example, smallest 12 gives -1 and
                                // smallest -3 gives -4. If the table is empty, no row is added and
                                // serviceId stays null.
                                if(minServiceId > 0L)
                                {
                                    serviceId = -1L;
                                }
                                else{
                                    serviceId = minServiceId-1;
                                }

                                // Both the display and internal names take the raw first field,
                                // since no display name is known for this service.
                                Row newServiceFound = new Row("DomainNameServiceMapping");
                                newServiceFound.set("SERVICE_ID", serviceId);
                                newServiceFound.set("SERVICE_DISPLAY_NAME", words[0].replaceAll("\"", ""));
                                newServiceFound.set("SERVICE_NAME", words[0].replaceAll("\"", ""));
                                newServiceFound.set("DOMAIN_NAME",domainName);
                                newServiceFound.set("SERVER_NAME","UnknownServer");
                                tempDO.addRow(newServiceFound);
                                // Persists the new row together with the rows already loaded into
                                // tempDO.
                                CommonUtil.getPersistence().update(tempDO);
                                logger.log(Level.INFO,"Unknown Service: "+words[0].replaceAll("\"","")+" found in domain : "+domainName);
                            }
                        }


                        // The map is registered before the loop fills it; a line of only one field
                        // therefore leaves an empty map, which other methods read as not defined.
                        serviceIdVsValue.put(serviceId, valueProp);
                        for(int i=1;i<words.length;i++)
                        {
                            valueProp.put(keyWords[i], words[i]);
                            // The flag is rewritten on each pass, so only the last field decides
                            // it: it is true only for lines with exactly three fields, for example
                            // "svc,2,x", and false for "svc,2".
                            if(i==2)
                            {
                                valueProp.put("isPermissionDefined",true);
                            }
                            else
                            {
                                valueProp.put("isPermissionDefined",false);
                            }
                        }
                    }
                }
            }
    	}
    	catch(Exception e)
    	{
            e.printStackTrace();
    	}
    	return serviceIdVsValue;
    }
    
    @Override
    public HashMap getIdVsRowDetails()
    {
        // Shallow copy: the map is new, but the row JSON objects are the shared ones.
        return (HashMap)this.serviceIdVsRowDetails.clone();
    }
    
    @Override
    public TreeMap getNameVsId()
    {
        // Shallow copy of the name-to-id map; changes to the copy do not affect the sort index.
        return (TreeMap)this.serviceNameVsServiceId.clone();
    }

    @Override
    public JSONArray getColDetails() throws Exception
    {
        // Serializing and parsing back gives a deep copy; before any getRHS call the field is null
        // and this throws.
        return new JSONArray(this.colDetails.toString());
    }

}
