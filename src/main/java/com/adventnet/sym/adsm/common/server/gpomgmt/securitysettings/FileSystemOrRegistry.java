package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security settings of the folders File System (Files) and Registry.
 * It contains the code which is common to both the folders.
 *
 */
public class FileSystemOrRegistry extends SecuritySettings {

    private final String FILE_SYSTEM_TITLE = "[File Security]";
    private final String REGISTRY_TITLE = "[Registry Keys]";
    private JSONArray colDetails = null;
    private TreeMap<String, Long> objectNameVsId = null;
    private HashMap<Long, JSONObject> objectIdVsRowDetails = null;
    
    /**
     * After identifying the folder type(File System or Registry from folder id), invokes getObject Details
     * and sets the HashMap which will contain objectDetails in definedSecuritySettings.
     * @param HashMap details which contains folderId
     */
    @Override
    public void setCurrentStateInBean(HashMap details){
        try{
            // The file and registry maps are filled only while empty, so the lines under each
            // title are parsed once and later calls keep any in-memory edits made through
            // updateValues or deleteObjects.
            Properties titleVsValues = (Properties) definedSecuritySettings.get("titleVsValues");
            if(details.get("folderId").equals(GPOConstants.FILE_SYSTEM_FOLDER)){
                HashMap fileDetails = (HashMap) definedSecuritySettings.get("fileDetails");
                if(fileDetails.isEmpty()){
                    fileDetails.putAll(getObjectDetails(GPOConstants.FILE_SYSTEM_FOLDER, FILE_SYSTEM_TITLE, titleVsValues));
                }
            }else{
                HashMap registryDetails = (HashMap) definedSecuritySettings.get("registryDetails");
                if(registryDetails.isEmpty()){
                    registryDetails.putAll(getObjectDetails(GPOConstants.REGISTRY_FOLDER, REGISTRY_TITLE, titleVsValues));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * If the search data is provided, then response is sorted based on that search result 
     * and objectIdVsRowdetails hash map and compared with the searchResult and sorted result
     * is formed based on the searchResult.If the searchResult is empty, sorting is done on 
     * every data present.
     * 
     * @param JSONArray searchResult
     * @param String colName
     * @param boolean isAscending
     * @return JSONObject SortedResult which contains
     * JSONArray rowDetails, 
     * JSONArray settingOrObjectIds
     */
    @Override
    public JSONObject getSortedResultView(JSONArray searchResult, String colName, boolean isAscending) {
        JSONArray rowDetailsArray = new JSONArray();
        JSONObject rhsDetails = new JSONObject();
        JSONArray objectIds = new JSONArray();
        try{
            rhsDetails.put("msg", "success");
            rhsDetails.put("msgType", "success");
            rhsDetails.put("rowDetails", rowDetailsArray);
            rhsDetails.put("settingIdsOrObjectIds", objectIds);
            boolean isSortFromSearch = false;
            // A non-empty search result switches to filter mode. The returned ids are the search
            // ids in their given order, while the rows follow the name order of objectNameVsId.
            if(searchResult.length()>0){
               isSortFromSearch = true;
               rhsDetails.put("settingIdsOrObjectIds", searchResult);
            }
            // The list holds Integer values, so the ids from objectNameVsId are compared through
            // intValue(). Comparing a Long against an Integer would never match.
            List searchResultIds = FcJSONUtility.JSONArrayToList(searchResult);
            Set<Map.Entry<String, Long>> entries = null;
            //To get the list of entries in ascending and descending order based on isAscending
            if(isAscending){
                // Rows come out ordered by object name. objectNameVsId is a TreeMap, so the order
                // is case-sensitive String order.
                entries = objectNameVsId.entrySet();
            }else{
                entries = objectNameVsId.descendingMap().entrySet();
            }
            Iterator entriesItr = entries.iterator();
            // In search mode the walk stops as soon as every searched id has been matched. This
            // saves scanning the rest of the names.
            while (entriesItr.hasNext() && (!isSortFromSearch || (isSortFromSearch && searchResultIds.size()>0))) {
                Map.Entry<String, Long> entry = (Map.Entry<String, Long>) entriesItr.next();
                Long objectId = entry.getValue();
                // Removal goes by index because remove(Integer) would also be taken as
                // remove(Object). Passing the index avoids any ambiguity over which element goes.
                if(isSortFromSearch && searchResultIds.contains(objectId.intValue())){
                    rowDetailsArray.put((JSONObject)objectIdVsRowDetails.get(objectId));
                    //Once the objectId row is included, its objectId is removed from searchResult list.
                    searchResultIds.remove(searchResultIds.indexOf(objectId.intValue()));
                }     
                else if(!isSortFromSearch){
                    objectIds.put(objectId);
                    rowDetailsArray.put((JSONObject)objectIdVsRowDetails.get(objectId));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return rhsDetails;
        
    }
    
    /**
     * Will return RHS which covers column details, row details, add new objects text, button data, modal data,
     * object names(which will be used for auto-suggest), setting or object ids respectively.
     * @params HashMap details which contains folderId
     * @return JSONObject rhsDetails
     */
    @Override
    public JSONObject getRHS(HashMap details) {
        JSONArray colDetailsArray = new JSONArray();
        JSONArray rowDetailsArray = new JSONArray();
        JSONArray settingIdOrObjectIds = new JSONArray();
        JSONObject rhsDetails = new JSONObject();
        // All per-view state is reset here, so getSortedResultView, deleteObjects and the getters
        // describe only the folder last shown by getRHS.
        colDetails = null;
        rowDetails = new JSONArray();
        settingOrObjectIds = null;
        keyValueSplitter = "=";
        objectIdVsRowDetails = new HashMap<Long, JSONObject>();
        objectNameVsId = new TreeMap<String, Long>();
        try {
            Long folderId = (Long) details.get("folderId");
            rhsDetails.put("msg", "success");
            rhsDetails.put("msgType", "success");
            rhsDetails.put("colDetails", colDetailsArray);
            rhsDetails.put("rowDetails", rowDetailsArray);
            rhsDetails.put("settingIdsOrObjectIds", settingIdOrObjectIds);
            rhsDetails.put("folderId", folderId);
            rhsDetails.put("folderType", GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
            JSONObject colDetailsJson = new JSONObject();
            //colDetailsJson contains details required to ui for display in a column
            colDetailsJson.put("colName", rb.getString("admp.gpo_mgmt.security.i18n.object_name"));
            colDetailsJson.put("columnName", "ObjectName");
            colDetailsJson.put("isSortable", true);
            colDetailsJson.put("isSearchable", true);
            colDetailsJson.put("hasSearchIcon",true);
            colDetailsJson.put("iconClassName","gpo-search-icon");
            colDetailsJson.put("placeHolder",rb.getString("admp.mgmt.gpo_mgmt.placeholder.search_object"));
            colDetailsJson.put("width", "80%");
            colDetailsArray.put(colDetailsJson);
            colDetails = colDetailsArray;
            this.folderId = folderId;
            //Retrive details of folder, If folderId is file system or registry
            HashMap objectDetails = null;
            //Stores folder object ids and its names as key and value respectively
            HashMap objectIdVsName = null;
            if (folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER)) {
                //Stores details of files 
                objectDetails = (HashMap) definedSecuritySettings.get("fileDetails");
            } else if (folderId.equals(GPOConstants.REGISTRY_FOLDER)) {
                //Stores details about registrys
                objectDetails = (HashMap) definedSecuritySettings.get("registryDetails");
            }
            if (objectDetails != null) {
                //Retrive the objectId and its corresponding files or registry names.
                objectIdVsName = (HashMap) objectDetails.get("IdVsName");
            }
            String rowIdPrefix = "row_id_";
            Long objectId = 0L;
            //If objectIdVsName is not null and it is not empty
            if (objectIdVsName != null && !objectIdVsName.isEmpty()) {
                // Rows follow the HashMap's key order. Sorting by name happens later, in
                // getSortedResultView.
                Set keys = objectIdVsName.keySet();
                Iterator itr = keys.iterator();
                while (itr.hasNext()) {
                    JSONArray dataArray = new JSONArray();
                    JSONObject dataJSON = new JSONObject();
                    JSONObject rowDetailJSON = new JSONObject();
                    JSONObject linkJSON = new JSONObject();
                    objectId = (Long) itr.next();
                    String objectName = (String) objectIdVsName.get(objectId);
                    //dataJSON contains details about row data
                    dataJSON.put("text", objectName);
                    if (folderId.equals(GPOConstants.REGISTRY_FOLDER)) {
                        dataJSON.put("img", "icn-gpo-registry");
                    } else {
                        dataJSON.put("img", "icn-folder");
                    }
                    dataArray.put(dataJSON);
                    //rowDetailsJSON contains details about a row
                    rowDetailJSON.put("data", dataArray);
                    //linkJSON contains link details
                    linkJSON.put("id", objectId);
                    linkJSON.put("type", "fileSystemOrRegistry");
                    linkJSON.put("folderId", folderId);
                    linkJSON.put("folderType", GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
                    rowDetailJSON.put("linkDetails", linkJSON);
                    rowDetailJSON.put("rowId", rowIdPrefix + objectId);
                    rowDetailsArray.put(rowDetailJSON);
                    settingIdOrObjectIds.put(objectId);
                    objectIdVsRowDetails.put(objectId, rowDetailJSON);
                    // If two objects share a name, only the last id is kept for that name. The row
                    // for the earlier id still stays in objectIdVsRowDetails.
                    objectNameVsId.put(objectName, objectId);
                }
                rowDetails = rowDetailsArray;
                settingOrObjectIds = settingIdOrObjectIds;
            }
            //For file the behavioiur or add new button will be different when compared to registry
            if(folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER)){
                getAddNewFileDetails(rhsDetails);
            }else{
                getAddNewRegistryDetails(rhsDetails);
            }
            // modalDetails must already have been put by getAddNewFileDetails or
            // getAddNewRegistryDetails; getJSONObject throws if it is absent.
            JSONObject modalDetails = rhsDetails.getJSONObject("modalDetails");
            TreeSet temp = new TreeSet();
            temp.addAll(objectIdVsRowDetails.keySet());
            // The id offered for a new object is the highest existing id plus 10. For example, ids
            // 1, 2 and 3 give 13, and no ids give 1. This keeps it clear of the ids 1..n that
            // getObjectDetails hands out in file order.
            objectId = 1L;
            if(temp.isEmpty()){
                objectId = 1L;
            }else{
                objectId = (Long)temp.last()+10;
            }
            /**
             * Contains details of add new button for
             * and add button and add object's modal, so component details of ui for new object 
             * is retrieved, and those details are set for add new and add button's modal.
             */
            JSONObject compDetailsForUI = getComponentDetails(objectId, folderId);
            // The generic title from getComponentDetails would read "null Properties" for a new
            // object, so it is replaced with the add-object title.
            JSONObject msg = compDetailsForUI.getJSONObject("msg");
            msg.remove("modalTitle");
            msg.put("modalTitle", rb.getString("admp.gpo_mgmt.security.i18n.add_object"));
            JSONArray uiOrder = msg.getJSONArray("uiOrder");
            for(int i=0;i<uiOrder.length();i++){
                JSONObject compDetails = uiOrder.getJSONObject(i);
                // Only components with compTypeId 14 carry a securityDescriptor whose title is
                // overridden here. Every other component is left as is.
                if(compDetails.get("compTypeId").equals(14)){
                    JSONObject sdDetails = compDetails.getJSONObject("securityDescriptor").getJSONObject("sdDetails");
                    sdDetails.remove("sdTitle");
                    sdDetails.put("sdTitle", "admp.mgmt.gpo_mgmt.database_security");
                }
            }
            modalDetails.put("uiComponents", compDetailsForUI);
            List objectNames = new ArrayList();
            objectNames.addAll(objectNameVsId.keySet());
            rhsDetails.put("objectNames", FcJSONUtility.listToJSONArray(objectNames));
            // modalDetails is the same object already stored, so this put only re-sets the same
            // reference.
            rhsDetails.put("modalDetails", modalDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rhsDetails;
    }
    
    /**
     * Stores the details of add new relative to File and stores it in JSONObject rhsDetails.
     * @param JSONObject rhsDetails which contains necessaru details to display in the UI   
     */
    void getAddNewFileDetails(JSONObject rhsDetails){
        try{
            rhsDetails.put("hasButton", true);
            rhsDetails.put("buttonValue", rb.getString("admp.gpo_mgmt.security.i18n.add_file"));
            rhsDetails.put("noObjectsText1", rb.getString("admp.gpo_mgmt.security.i18n.no_files_available_t1"));
            rhsDetails.put("noObjectsText2", rb.getString("admp.gpo_mgmt.security.i18n.no_files_available_t2"));
            rhsDetails.put("removeText", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.remove_file"));
            rhsDetails.put("popupType", "chooseFileOrRegistry");
            JSONObject modalDetails = new JSONObject();
            modalDetails.put("isAdditionalButtonNeeded", true);
            modalDetails.put("modalTitle", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.add_file_or_folder"));
            modalDetails.put("subTitle", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.file_subTitle"));
            modalDetails.put("selectionText",rb.getString("admp.mgmt.gpo_mgmt.security.i18n.file_selection_key"));
            modalDetails.put("nodeClicked","initialRoot");
            modalDetails.put("folderType",GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
            modalDetails.put("folderId",GPOConstants.FILE_SYSTEM_FOLDER);
            modalDetails.put("domainName", domainName);
            modalDetails.put("serverName", serverDetails.getProperty("DC_NAME"));
            modalDetails.put("gpoGuid", gpoGuid);
            rhsDetails.put("modalDetails",modalDetails);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the details of add new relative to Registry and stores it in JSONObject rhsDetails.
     * @param JSONObject rhsDetails which contains necessaru details to display in the UI   
     */
    void getAddNewRegistryDetails(JSONObject rhsDetails){
        try{
            rhsDetails.put("hasButton", true);
            rhsDetails.put("buttonValue", rb.getString("admp.gpo_mgmt.security.i18n.add_key"));
            rhsDetails.put("noObjectsText1", rb.getString("admp.gpo_mgmt.security.i18n.no_keys_available_t1"));
            rhsDetails.put("noObjectsText2", rb.getString("admp.gpo_mgmt.security.i18n.no_keys_available_t2"));
            rhsDetails.put("removeText", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.remove_key"));
            rhsDetails.put("popupType", "chooseFileOrRegistry");
            JSONObject modalDetails = new JSONObject();
            modalDetails.put("isAdditionalButtonNeeded", false);
            modalDetails.put("modalTitle", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.select_registry_key"));
            modalDetails.put("subTitle", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.registry_subTitle"));
            modalDetails.put("selectionText",rb.getString("admp.mgmt.gpo_mgmt.security.i18n.registry_selection_key"));
            modalDetails.put("nodeClicked","initialRoot");
            modalDetails.put("folderType", GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
            modalDetails.put("folderId",GPOConstants.REGISTRY_FOLDER);
            modalDetails.put("serverName", serverName);
            modalDetails.put("gpoGuid", gpoGuid);
            modalDetails.put("domainName", domainName);
            rhsDetails.put("modalDetails", modalDetails);
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
    
    /**
     * Retrieves the component details of object with its id and folder id
     * @param long objectId
     * @param long folderId
     * @return JSONObject contains ui details of object
     */
    @Override
    public JSONObject getComponentDetails(long objectId, long folderId){
        JSONObject json = new JSONObject();
        JSONObject folderJSON = new JSONObject();
        JSONArray uiOrderArray = new JSONArray();
        try{
            json.put("msg", folderJSON);
            json.put("msgType", "success");
            json.put("settingOrObjectId", objectId);
            Long folderIdValue = folderId;
            HashMap definedSettings = definedSecuritySettings;
            //Stores details about objects(File or registery) from definedsecuritysettings
            //and its id and key is retrieved in objectDetails.
            HashMap idVsValues = null;
            String displayName = null;
            HashMap objectDetails = null;
            if(folderIdValue.equals(GPOConstants.FILE_SYSTEM_FOLDER)){
                objectDetails = (HashMap) definedSettings.get("fileDetails");
            }else if(folderIdValue.equals(GPOConstants.REGISTRY_FOLDER)){
                objectDetails = (HashMap) definedSettings.get("registryDetails");
            }
            // objectDetails is null for any folder other than file system or registry, so this
            // line throws. The resulting error is only logged.
            idVsValues = (HashMap) objectDetails.get("IdVsValues");
            HashMap idVsName = (HashMap) objectDetails.get("IdVsName");
            boolean state = false;
            //If objectId matches with any of key in idVsName, then it is a existing object
            //else, it is a new object
            if(idVsName!=null && idVsName.containsKey(objectId)){
                displayName = (String) idVsName.get(objectId);
                settingNameInFile = displayName;
                state = true;
            }
            String baseTableName = "FolderUIDetails";
            ArrayList folderIds = new ArrayList();
            folderIds.add(folderIdValue);
            DataObject folderUIDO = SecuritySettingsUtil.getDataObjectForUIComponents(folderIds, "FOLDER_ID", baseTableName);
            DataObject alertDO = CommonUtil.getPersistence().get("GPOAlertDetails",(Criteria) null);
            SecuritySettingsUtil.getSecurityComponentDetails(objectId, state, baseTableName, domainName, serverDetails.getProperty("OPERATING_SYSTEM"), folderIdValue, folderUIDO, alertDO, idVsValues, uiOrderArray, domainVsBuiltinObjects.get(domainName),rb);
            folderJSON.put("folderType", GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
            folderJSON.put("settingOrObjectId", objectId);
            folderJSON.put("folderId", folderIdValue);
            folderJSON.put("securitySettingName", displayName);
            //If displayName length exceeds 80 charaters, its length is restricted to 80 characters
            //and it is displayed in the modal title.
            if(displayName!=null && displayName.length()>80){
                displayName = displayName.substring(0,(int)80);
                displayName += "...";
            }
            folderJSON.put("modalTitle", displayName +" "+ rb
                        .getString("admp.gpo_mgmt.security.i18n.properties"));
            folderJSON.put("state", true);
            folderJSON.put("uiOrder", uiOrderArray);
        }catch(Exception e){
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Method to save the values of an existing object or to add a new object.
     * The line of the object is built from the component values and then
     * written into GPT.
     *
     * @param setttingOrObjectDetails JSON string containing the object id, folder id
     * and the component details along with the values in it.
     * @param loginId to get loginName for logging
     * @param hostId to get login host name for logging
     */
    @Override
    public JSONObject updateValues(String setttingOrObjectDetails, long loginId, String hostId){
        JSONObject returnDetails = new JSONObject();
        try{
            returnDetails.put("msgType", "error");
            JSONObject settingDetails = new JSONObject(setttingOrObjectDetails);
            // Whether the object is new or existing is decided by whether this id is already in
            // IdVsValues, not by the isDefined flag. isDefined is only passed on to
            // updateValuesToGPT.
            long objectId = settingDetails.getLong("settingOrObjectId");
            Long folderId = settingDetails.getLong("folderId");
            boolean state = settingDetails.getBoolean("isDefined");
            JSONArray componentsValues = settingDetails.getJSONArray("details");
            DataObject folderDetailsDO = CommonUtil.getPersistence().get("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), folderId, 0));
            String valueFormat = (String) folderDetailsDO.getRow("GPOFolderDetails").get("KEY_VALUE_FORMAT");
            String settingKeyInFile = settingNameInFile;
            String settingTitle = null;
            HashMap definedSettings = definedSecuritySettings;
            String folderName = null;
            HashMap objectDetails = null;
            if(folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER)){
                settingTitle = FILE_SYSTEM_TITLE;
                folderName = "admp.gpo_mgmt.win_folder_name_file_system";
                objectDetails = (HashMap) definedSettings.get("fileDetails");
            }else{
                settingTitle = REGISTRY_TITLE;
                folderName = "admp.gpo_mgmt.win_folder_name_registry";
                objectDetails = (HashMap) definedSettings.get("registryDetails");
            }
            HashMap idVsValues = (HashMap) objectDetails.get("IdVsValues");
            HashMap valueMap = null;
            boolean isNew = false;
            //objectId matches with key present in idVsValues then save operation is performed
            //Else-A new object is created.
            
            //save operation is performed. 
            if(idVsValues!=null && idVsValues.containsKey(objectId)){
                // The stored values are cloned so that getValuesStringForGpt changes a copy. The
                // copy replaces the stored map only after the GPT write has returned without an
                // exception.
                valueMap = (HashMap) ((HashMap)idVsValues.get(objectId)).clone();
            }else{
                //New object is created.
                isNew = true;
                String key = settingDetails.getString("key");
                // For a new object the key comes from the request, and settingNameInFile is moved
                // to it so that later saves in this session target the same line.
                settingNameInFile = key;
                settingKeyInFile = key;
                valueMap = new HashMap();
            }
            valueFormat = valueFormat.replace("%objectName%", settingKeyInFile);
            if (valueFormat.contains("&quot;")) {
                // In replaceAll the replacement "\\\"" is an escaped quote, so each &quot; becomes
                // a plain double quote in the line.
                valueFormat = valueFormat.replaceAll("&quot;", "\\\"");
            }
            valueFormat = getValuesStringForGpt(componentsValues, valueFormat, valueMap);
            // The part before the first comma is the object key of the line. updateValuesToGPT
            // uses it to find the existing line under the title.
            String[] words = valueFormat.split(",");
            // Writing to GPT and the remote copy is serialised per GPO through the shared sync
            // object, so concurrent edits to the same GPO cannot interleave their file writes.
            synchronized (GPOMgmtBean.getSyncObject(gpoUniqId)) {
                updateValuesToGPT(words[0], settingTitle, valueFormat, state);
                writeInRemoteGpt(settingTitle, -1);
            }
            //If idVsValues is null, it means this is the first object
            if(idVsValues==null){
                 idVsValues = new HashMap();
                 objectDetails.put("IdVsValues", idVsValues);
            }
            returnDetails.put("msg","success");
            returnDetails.put("msgType","success");
            idVsValues.put(objectId, valueMap);
            //A new object is created, so we put details of newly created object along with its id.
            if(isNew){
                HashMap IdVsName = (HashMap) objectDetails.get("IdVsName");
                if(IdVsName==null){
                    IdVsName = new HashMap();
                    objectDetails.put("IdVsName", IdVsName);
                }
                IdVsName.put(objectId, settingKeyInFile);
                JSONArray dataArray = new JSONArray();
                JSONObject dataJSON = new JSONObject();
                JSONObject rowDetailJSON = new JSONObject();
                JSONObject linkJSON = new JSONObject();
                dataJSON.put("text", settingKeyInFile);
                if (folderId.equals(GPOConstants.REGISTRY_FOLDER)) {
                    dataJSON.put("img", "icn-gpo-registry");
                } else {
                    dataJSON.put("img", "icn-gpo-folder-lock");
                }
                dataArray.put(dataJSON);
                rowDetailJSON.put("data", dataArray);
                linkJSON.put("id", objectId);
                linkJSON.put("type", "fileSystemOrRegistry");
                linkJSON.put("folderId",folderId);
                linkJSON.put("folderType",GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
                rowDetailJSON.put("linkDetails",linkJSON);
                rowDetailJSON.put("rowId", "row_id_"+objectId);
                returnDetails.put("newObject",rowDetailJSON);
                // The name and row maps are updated so that the sort and search in
                // getSortedResultView can see the new object without calling getRHS again.
                objectNameVsId.put(settingKeyInFile,objectId);
                objectIdVsRowDetails.put(objectId, rowDetailJSON);
                List objectNames = new ArrayList();
                objectNames.addAll(objectNameVsId.keySet());
                returnDetails.put("objectNames",FcJSONUtility.listToJSONArray(objectNames));
                objectNames = new ArrayList();
                objectNames.addAll(objectIdVsRowDetails.keySet());
                settingOrObjectIds = FcJSONUtility.listToJSONArray(objectNames);
                returnDetails.put("settingIdsOrObjectIds",settingOrObjectIds);
                // rowDetails is appended in place, so deleteObjects can later find this row by its
                // rowId.
                rowDetails.put(rowDetailJSON);
            }
            auditData(loginId, hostId, folderName, settingKeyInFile, componentsValues, valueMap);
        } catch (LocalizedException le) {
            le.printStackTrace();
            try {
                returnDetails.put("msg", le.getMessage(rb));
                returnDetails.put("msgType", "error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            try {
                e.printStackTrace();
                returnDetails.put("msg",e.getMessage());
                returnDetails.put("msgType","error");
            } catch (Exception Ee) {
                Ee.printStackTrace();
            }
        }
        return returnDetails;
    }
    
    /**
     * Method to get all the File Security Objects or Registry Objects with
     * their current values
     *
     * @param folderId Folder id used to decide whether to return File Security
     * or Registry objects
     * @param title Title for the Objects. This value is used to retrieve the
     * List of Objects from the Folder Objects List
     * @param titleVsValues Lines of the objects stored against their title
     * @return HashMap containing "IdVsName", which maps an ID representing the
     * Object to its name, and "IdVsValues", which maps the ID to a HashMap
     * containing the attribute names and their current values
     */
    HashMap getObjectDetails(Long folderId, String title, Properties titleVsValues) {
        HashMap objectDetails = new HashMap();
        HashMap idVsValues = new HashMap();
        HashMap idVsName = new HashMap();
        objectDetails.put("IdVsValues", idVsValues);
        objectDetails.put("IdVsName", idVsName);
        try {
            HashMap valueMap = null;
            String keyValueFormat = null;
            Iterator itr = null;
            String line = null;
            // Each line is split into three parts on the first '",' and the first ',"'. Part 0 is
            // the name, part 1 is the text between, and part 2 is the rest, with quotes removed.
            // For example, "a",2,"b" gives a, 2 and b. A line lacking either separator throws, and
            // the error is only logged, so the lines after it are not read.
            String[] lineWords = new String[3];
            DataObject gpoFolderDetails = CommonUtil.getPersistence().get("GPOFolderDetails", (Criteria) null);
            if (titleVsValues.containsKey(title)) {
                ArrayList objects = (ArrayList) titleVsValues.get(title);
                if (objects.size()>0) {
                    keyValueFormat = (String) gpoFolderDetails.getRow("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), folderId, 0)).get("KEY_VALUE_FORMAT");
                    keyValueFormat = removeQuotes(keyValueFormat);
                    // Ids start at 1 and follow the order of lines under the title. They are
                    // therefore stable only within one parse.
                    long objectId = 1L;
                    itr = objects.iterator();
                    while (itr.hasNext()) {
                        valueMap = new HashMap();
                        line = (String) itr.next();
                        if (keyValueFormat.contains("%")) {
                            // The % markers are stripped so that the format words can serve
                            // directly as value keys. Parts 1 and 2 of each line are stored under
                            // format words 1 and 2.
                            keyValueFormat = keyValueFormat.replaceAll("%", "");
                        }
                        String[] keyValueFormatWords = keyValueFormat.split(",");
                        lineWords[0] = removeQuotes(line.substring(0, line.indexOf("\",")));
                        lineWords[1] = removeQuotes(line.substring(line.indexOf("\",") + 2, line.indexOf(",\"")));
                        lineWords[2] = removeQuotes(line.substring((line.indexOf(",\"") + 2)));
                        for (int i = 0; i < 3; i++) {
                            if (i == 0) {
                                idVsName.put(objectId, lineWords[i]);
                            } else {
                                valueMap.put(keyValueFormatWords[i], lineWords[i]);
                            }
                            // The flag is rewritten on every pass, so after the loop it is always
                            // true for a parsed line.
                            if(i==2){
                                valueMap.put("isPermissionDefined", true);
                            }else{
                                valueMap.put("isPermissionDefined", false);
                            }
                        }
                        idVsValues.put(objectId, valueMap);
                        objectId = objectId + 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectDetails;
    }
    
    /**
     * Method to delete an object
     *
     * @param params JSON Object containing the objectId of the Object to delete,
     * and the loginId and hostId used for auditing
     * @return JSON Object containing the status of operation and the message to
     * be displayed on the client side
     */
    @Override
    public JSONObject deleteObjects(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            long objectId = params.getLong("objectId");
            String key = "";
            String title = "";
            HashMap objectDetails = null;
            HashMap objectIdVsName = null;
            String folderName = null;
            if(folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER)){
                objectDetails = (HashMap) definedSecuritySettings.get("fileDetails");
                title = FILE_SYSTEM_TITLE;
                folderName = "admp.gpo_mgmt.win_folder_name_file_system";
            }else if(folderId.equals(GPOConstants.REGISTRY_FOLDER)){
                objectDetails = (HashMap) definedSecuritySettings.get("registryDetails");
                title = REGISTRY_TITLE;
                folderName = "admp.gpo_mgmt.win_folder_name_registry";
            }
            if(objectDetails!=null){
            objectIdVsName = (HashMap) objectDetails.get("IdVsName");
            }
            // This throws if the id is unknown or the folder is neither file system nor registry.
            // The error is only logged, and an empty result is returned.
            key = objectIdVsName.get(objectId).toString();
            DataObject folderDO = CommonUtil.getPersistence().get("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), folderId, 0));
            String keyValueFormat = (String) folderDO.getRow("GPOFolderDetails").get("KEY_VALUE_FORMAT");
            String[] words = keyValueFormat.split(",");
            // The key is built the same way as words[0] in updateValues, so the same line is
            // found. The empty value with state false is passed to updateValuesToGPT for this
            // object.
            key = words[0].replace("%objectName%", key);
            if (key.contains("&quot;")) {
                key = key.replaceAll("&quot;", "\\\"");
            }
            synchronized (GPOMgmtBean.getSyncObject(gpoUniqId)) {
                updateValuesToGPT(key, title, "", false);
                writeInRemoteGpt(title, -1);
            }
            ((HashMap)objectDetails.get("IdVsValues")).remove(objectId);
            objectIdVsRowDetails.remove(objectId);
            // Quotes are stripped because objectNameVsId holds names without quotes.
            key = key.replace("\"", "");
            objectNameVsId.remove(key);
            // The audit reads the name from objectIdVsName, so it has to run before the id is
            // removed from that map.
            auditData(params.getLong("loginId"), params.getString("hostId"), folderName, objectIdVsName.get(objectId).toString(), null, null);
            objectIdVsName.remove(objectId);
            List objectNames = new ArrayList();
            objectNames.addAll(objectNameVsId.keySet());
            result.put("objectNames", FcJSONUtility.listToJSONArray(objectNames));
            objectNames = new ArrayList();
            objectNames.addAll(objectIdVsRowDetails.keySet());
            settingOrObjectIds = FcJSONUtility.listToJSONArray(objectNames);
            result.put("settingIdsOrObjectIds", settingOrObjectIds);
            int i=0;
            // If no row matches, i ends at rowDetails.length() and the copy below keeps every row.
            for(i=0;i<rowDetails.length();i++){
                JSONObject row = rowDetails.getJSONObject(i);
                String rowId = row.getString("rowId");
                if(rowId.equalsIgnoreCase("row_id_"+objectId)){
                    break;
                }
            }
            JSONArray tempRowDetails = new JSONArray();
            for(int j=0;j<rowDetails.length();j++){
                if(j!=i){
                    tempRowDetails.put(rowDetails.getJSONObject(j));
                }
            }
            rowDetails = tempRowDetails;
            result.put("msg", "success");
            result.put("msgType", "success");
        }catch(LocalizedException le){
            le.printStackTrace();
            try {
                result.put("msg", le.getMessage(rb));
                result.put("msgType", "error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    } 
    
    /**
     * Audits the add, modify or delete operation to Registry Key or File System
     *
     * @param folderName Key name of the Folder Name
     * @param objectName Name of the Object
     * @param componentsValues Component values of the Object, null for a delete
     * @param valueMap Current values of the Object
     */
    private void auditData(Long loginId, String hostId, String folderName, String objectName, JSONArray componentsValues, HashMap valueMap) throws Exception {
        DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11002), auditDataObj, rb);
        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
        Hashtable audit_info = new Hashtable();
        audit_info.put("object_id", object_id);
        String auditMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        ArrayList<Properties> modifyAttributeList = new ArrayList<Properties>();
        //Arraylist to hold the list of Properties
        Properties auditprop = new Properties();
        auditprop.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.module_name"));
        auditprop.put("ATTRIB_VALUE", rb.getString(folderName));
        modifyAttributeList.add(auditprop);
        auditprop = new Properties();
        // Null componentsValues marks a delete, which is audited as the object name with a deleted
        // status.
        if(componentsValues!=null){
            auditprop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.object_name"));
            auditprop.put("ATTRIB_VALUE", objectName);
            modifyAttributeList.add(auditprop);
            JSONObject json = null;
            //Retrieving data to form text properties
            for(int i=0;i<componentsValues.length();i++){
                json = componentsValues.getJSONObject(i);
                if(!json.has("securityDescriptor"))
                    break;
            }
            Long uniqId = json.getLong("uniqId");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SettingOptButtonMapping"));
            sq.addSelectColumn(Column.getColumn("SettingOptButtonMapping", "*"));
            sq.addSelectColumn(Column.getColumn("SettingOptButtonConfig", "*"));
            sq.addJoin(new Join("SettingOptButtonMapping", "SettingOptButtonConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            sq.setCriteria(new Criteria(Column.getColumn("SettingOptButtonMapping", "UNIQUE_COMPONENT_ID"), uniqId, 0));
            DataObject uiComponentsDO = CommonUtil.getPersistence().get(sq);
            json = new JSONObject();
            StringBuilder objectProps = new StringBuilder();
            // objectProps is filled by getOptButtonDetails through the JSON reference and then
            // recorded as the properties text.
            json.put("text", objectProps);
            json.put("forPopup", false);
            SecuritySettingsUtil.getOptButtonDetails(uniqId, uiComponentsDO, null, true, json,null, valueMap, rb);
            auditprop = new Properties();
            auditprop.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.text_properties"));
            auditprop.put("ATTRIB_VALUE", objectProps);
            modifyAttributeList.add(auditprop);
            auditprop = new Properties();
            auditprop.put("ATTRIB_LDAP_NAME", rb.getString("admp.gpo_mgmt.security.i18n.permission"));
            auditprop.put("ATTRIB_VALUE", getPermissionsStringForAudit(getPermissionsForAudit(componentsValues)));
        }else{
            auditprop.put("ATTRIB_LDAP_NAME", objectName);
            auditprop.put("ATTRIB_VALUE", rb.getString("admp.gpo_mgmt.security.i18n.deleted"));
        }
        modifyAttributeList.add(auditprop); //Adding the Properties to the Arraylist
        TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos"), gpoName, domainName, modifyAttributeList, new ArrayList<Properties>(), new ArrayList<Properties>(), new ArrayList<Properties>(), new ArrayList<Properties>(), auditMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
        audit_info.put("error_msg", auditMessage);
        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
        CommonUtil.getPersistence().update(auditDataObj);
    }

    @Override
    public HashMap getIdVsRowDetails() {
       // These getters return shallow clones, so callers can change the map but not the row JSON
       // objects inside it.
       return (HashMap)objectIdVsRowDetails.clone();
    }

    @Override
    public TreeMap getNameVsId() {
        return (TreeMap)objectNameVsId.clone();
    }
    
    @Override
    public JSONArray getColDetails() throws Exception{
        // colDetails is copied through its string form, so callers cannot change the stored column
        // JSON. It throws if getRHS has not yet set colDetails.
        return new JSONArray(colDetails.toString());
    }
}
