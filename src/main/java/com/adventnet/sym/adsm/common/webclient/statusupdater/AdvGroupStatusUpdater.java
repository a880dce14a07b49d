/*
 * Gathers the directory objects reported while a group-member report runs and turns the progress
 * into JSON status. init walks the report configuration to link each view to its view type and
 * filter ids, and each filter to its object ids and filter criteria id. updateStatus is then
 * called once per object. It skips any GUID it has already seen, counts each object under its
 * class and under every criteria id it matched, and keeps the first 25 property sets of each class
 * as sample rows. The progress setters record the current task and object, and errors are filed
 * under that task. getJSONObject joins the common status with tab counts and sample rows, or with
 * per-filter counts, depending on the request flags and the view type.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvGroupStatusUpdater extends AbstractStatusUpdater implements StatusUpdater{
    /**
     * Each value is a Hashtable with the key viewType, plus the key filterId holding the list of
     * filter ids, but only when the view type is 2.
     */
    private Hashtable rvIdVsFilterId; //Maps each rvId to its view type and filter ids.
    /**
     * Filter id to an ArrayList of distinct Integer object ids taken from
     * ADSMRVToObjectTypeMapping; the tab count and both row builders start from this list.
     */
    private Hashtable filterIdVsObjectId;
    private Hashtable objectIdVsAttributeId;
    /**
     * Filter id to the Long FILTER_CRITERIA_ID of its summary filter row; getCount turns it into a
     * string to look up its counter.
     */
    private Hashtable filterIdVsFilterCriteriaId;
    /**
     * Object id to object class name, filled with four fixed entries at the end of init; it turns
     * mapping ids into the class keys used by the count and row tables.
     */
    protected Hashtable objectIdVsObjectClass;
    /**
     * Holds Long counters under two kinds of String key: object class names and criteria id
     * strings, both raised by updateStatus.
     */
    private Hashtable filterIdVsCount;
    /**
     * Object class name to an ArrayList of at most 25 Properties, kept as sample rows for the
     * status preview.
     */
    private Hashtable objectClassVsRowDetails;
    /**
     * Starts true; it decides whether the common status carries generatedTime or a progress
     * statusMessage.
     */
    private boolean isCompleted;
    /**
     * GUIDs already counted, with null values; its size is the total count reported in the status.
     */
    private HashMap guidHash = null;
    /**
     * Criteria id strings, gathered only from views of type 2; both getFilterRulesFilterIdList and
     * getCriterias return this same list.
     */
    private ArrayList filterRuleFilterIdList = null;
    

	/**
	 * Every table is created here, so later calls never meet a null map; isCompleted stays true
	 * until setIsCompleted(false) is called.
	 */
	public AdvGroupStatusUpdater(){
        rvIdVsFilterId = new Hashtable();
        filterIdVsObjectId = new Hashtable();
        objectIdVsAttributeId = new Hashtable();
        filterIdVsFilterCriteriaId = new Hashtable();
        objectIdVsObjectClass = new Hashtable();
        filterIdVsCount = new Hashtable();
        objectClassVsRowDetails = new Hashtable();
        guidHash = new HashMap();
        filterRuleFilterIdList = new ArrayList();
		this.isCompleted = true;
		multiDCDetails = new Hashtable();
		taskStatus = new Hashtable();
    }
      
    /**
     * The method initializes the properties required for the updation of the report status for an AdventNetViewInstance or Custom View summary
     * @param rvcDataObject The complete detail of an AdventNetViewInstance or Custom View summary
     */
    public void init(DataObject rvcDataObject,Long cvcDataId){
		// The cvcDataId argument is ignored; setup depends only on the data object.
		init(rvcDataObject);
	}
     
      /**
       * Walks four nested levels: each view row, its sub-tab rows, each tab's summary filter rows,
       * and each filter's object type mappings. Any exception is printed and swallowed, so the
       * maps may be left partly filled.
       */
      public void init(DataObject rvcDataObject){
        try {
            Iterator itr = rvcDataObject.getRows("ADSMRVConfiguration");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                Integer rvId = (Integer)row.get("RV_ID");
                Integer viewType = (Integer)row.get("VIEW_TYPE");
                Hashtable filterDetails = new Hashtable();
                filterDetails.put("viewType", viewType);
                Iterator itr1 = rvcDataObject.getRows("ADSMRVSubTabConfiguration", new Criteria(Column.getColumn("ADSMRVSubTabConfiguration", "RV_ID"), rvId, 0));
                ArrayList filterIdList = new ArrayList();
                while(itr1.hasNext()){
                    Row subTabrow = (Row)itr1.next();
                    Integer tabId = (Integer)subTabrow.get("RV_TAB_ID");
                    Iterator innerItr = rvcDataObject.getRows("ADSMSummaryFilter", new Criteria(Column.getColumn("ADSMSummaryFilter", "RV_TAB_ID"), tabId, 0));
                    while(innerItr.hasNext()){
                        Row filtersRow = (Row)innerItr.next();
                        Integer filterId = (Integer)filtersRow.get("FILTER_ID");
                        Long filterCriteriaId = (Long)filtersRow.get("FILTER_CRITERIA_ID");
                        // The criteria id is stored as a string because updateStatus counts the
                        // CRITERIAS entries under string keys, and getCount looks them up the same
                        // way.
                        if(viewType.equals(2)){
                            filterRuleFilterIdList.add(filterCriteriaId.toString());
                        }
                        Iterator innerItr2 = rvcDataObject.getRows("ADSMRVToObjectTypeMapping", new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping", "FILTER_ID"), filterId, 0));
                        ArrayList objectIdList = new ArrayList();
                        while(innerItr2.hasNext()){
                            Row objectIdMappingRow = (Row)innerItr2.next();
                            Integer objectId = (Integer)objectIdMappingRow.get("OBJECT_ID");
                            // Duplicate object ids are dropped, so getTabFilterCount never adds
                            // one class's count twice for the same filter.
                            if(!objectIdList.contains(objectId))
                                objectIdList.add(objectId);
                        }
                        // If a filter id turns up again under another tab, its earlier entries
                        // here are overwritten, and it is added to filterIdList once more.
                        filterIdVsObjectId.put(filterId, objectIdList);
                        filterIdVsFilterCriteriaId.put(filterId, filterCriteriaId);
                        filterIdList.add(filterId);
                    }
                }
                // Only view type 2 stores its filter id list, and only the view type 2 branch of
                // getJSONObject reads it.
                if(viewType.equals(2)){
                    filterDetails.put("filterId", filterIdList);
                }
                rvIdVsFilterId.put(rvId, filterDetails);                
            }
            // These class names must equal the objClass strings given to updateStatus, or the tab
            // counts and sample rows will not find their entries.
            objectIdVsObjectClass.put(1, "user");
            objectIdVsObjectClass.put(2, "group");
            objectIdVsObjectClass.put(3, "computer");
            objectIdVsObjectClass.put(4, "contact");
          }catch (Exception ex) {
              ex.printStackTrace();
          }
    }
      
      public void init(Hashtable reportDomains){
    	  
      }

    /**
     * A repeated GUID returns at once, so each object is counted once. For example, two calls for
     * class user with GUID A, the first carrying CRITERIAS ["5","9"], leave user=1, 5=1 and 9=1.
     */
    public void updateStatus(Properties prop,String objClass,String guid){
        if(guidHash.containsKey(guid)){
            return;
        }
        // A missing class counter starts at 0, so the first object of a class sets it to 1.
        Long objCount =(Long) filterIdVsCount.get(objClass) ;
        if(objCount == null)
            objCount = 0L;
        filterIdVsCount.put(objClass, ++objCount);
        // CRITERIAS is read as a list of criteria id strings; each id gets its own counter in the
        // same table as the classes.
        ArrayList critValues = (ArrayList)prop.get("CRITERIAS");
        if(critValues != null){
            for(int i=0;i<critValues.size();i++){
                String criteriaId = (String)critValues.get(i);
                Long critCount =(Long) filterIdVsCount.get(criteriaId) ;
                if(critCount == null)
                    critCount = 0L;
                
                filterIdVsCount.put(criteriaId, ++critCount);
            }
        }
        
        ArrayList rowList = (ArrayList)objectClassVsRowDetails.get(objClass);
        if(rowList == null)
            rowList = new ArrayList();
        // Once 25 rows are stored for a class, later objects of that class are still counted but
        // are not kept as rows.
        if(rowList.size()<25){
            rowList.add(prop);
            objectClassVsRowDetails.put(objClass, rowList);
        }
        // The GUID is recorded only after all counting is done; only the key matters.
        guidHash.put(guid, null);
    }
    
        /**
     * This method is used to set the status of the report generation completion,
     * if the report is generated completly successfully or generation failed due to some reasons.
     * @param flag Indicating whether the report is generated completly or not.
     */
    public void setIsCompleted(boolean flag){
        isCompleted = flag;
    }
     
      /**
       * Task code to a Hashtable that maps object name to error.
       */
      private Hashtable taskStatus = null;
    /**
     * The last value given to setProgressTask; it is 0 before any call.
     */
    protected int currentTaskCode;
    /**
     * The last name given to setTaskObject; it is null until then.
     */
    private String currentObjectName = null;

    /**
     * Sets the status info regarding the task being executed during the generation of report.
     * @param taskCode Task code corresponding to any of the task of reports.
     */
    public void setProgressTask(int taskCode){
        this.currentTaskCode = taskCode;
    }

    /**
     * This method sets the name of the object in context as a progress. Like if 10 users are getting processed, this method
     * sets the objects processed currently.
     * @param obj Externally processed object.
     */
    public void setTaskObject(Object obj){
        // The object is cast to String, so a non-String argument throws ClassCastException.
        this.currentObjectName = (String) obj;
    }

    /**
     * Set the error. This status updation happens everytime when error occurs inside of the task get executed.
     * @param error Error encountered
     */
    public void setTaskError(Object error){
        // Errors are grouped under the current task code; a null object name is stored as the
        // empty string, and a second error for the same name in the same task replaces the first.
        Hashtable objects = (Hashtable) taskStatus.get(currentTaskCode);
        if(objects == null){
            objects = new Hashtable();
            taskStatus.put(currentTaskCode, objects);
        }
        objects.put(currentObjectName != null ? currentObjectName : "", error);
    }

    /**
     * Get the errors occurred while fetching the data.
     */
    public Hashtable getTaskErrors(AdventNetResourceBundle rb){
        // Merges every task's name-to-error table into one; if the same object name appears under
        // two tasks, only one of its errors remains.
        Enumeration keys = taskStatus.keys();
        Hashtable objectsVsError = new Hashtable();
        Integer taskCode = null;
        while(keys.hasMoreElements()){
            taskCode = (Integer)keys.nextElement();
            Hashtable objectNameVsErros =(Hashtable) taskStatus.get(taskCode);
            objectsVsError.putAll(objectNameVsErros);
        }
        return objectsVsError;
    }
    
    /**
     * Collects the integer ATTRIB_ID of each column object; if a column fails, the ids gathered up
     * to that point are returned.
     */
    private static JSONArray getAttributeListFromColumns(JSONArray columns){
		JSONArray attribList = new JSONArray();
		try{
			for(int i=0;i<columns.length();i++){
				attribList.put(columns.getJSONObject(i).getInt("ATTRIB_ID"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return attribList;
	}
	

    
    /**
     * When isEmber is false, the tab id picks a filter id and the key of the column array. For
     * example, tabId 3 gives filter 7 and reads columns from key "3", and the result is the tab
     * count plus sample rows. Otherwise the view's stored type decides the branch.
     */
    public JSONObject getJSONObject(JSONObject jsonObject,AdventNetResourceBundle rb){
        JSONObject statusJson = getCommonJSONObject(rb);
        JSONArray filterDetails = new JSONArray();
        try{
            boolean isEmber = jsonObject.getBoolean("isEmber");
            if(!isEmber){
            	 int filterId = 0;
                String tabIdStr = null;
            	 if(jsonObject.getInt("tabId") == 1){
            		filterId = 6;
            		tabIdStr = "1";
            	 }else if(jsonObject.getInt("tabId") == 3){
            		 filterId = 7;
            		 tabIdStr = "3";
            	 }
            	 JSONArray attribList = getAttributeListFromColumns(jsonObject.getJSONArray(tabIdStr));
            	 statusJson.put("tabCount", getTabFilterCount(filterId));
            	 statusJson.put("rowData", getRowDetails(attribList, filterId));
            	 return statusJson;
            }
            // The rvId must have been loaded by init; if it was not, rvDetails is null, the
            // exception is caught, and only the common status is returned.
            Integer rvId = (Integer) jsonObject.getInt("rvId");
            Hashtable rvDetails = (Hashtable) rvIdVsFilterId.get(rvId);
            int viewType = (Integer) rvDetails.get("viewType");
            if(viewType == 1){
                JSONObject json=null;
                try{
                    json=new JSONObject();
                    // In view type 1, the filter id and the attribute list come from the request,
                    // not from the stored configuration.
                    int filterId = (Integer) jsonObject.get("filterId");
                    statusJson.put("tabCount", getTabFilterCount(filterId));
                    JSONArray attributeList = (JSONArray) jsonObject.get("filterIdAttributeList");
                    statusJson.put("rowData", getRowDetailsForEmber(attributeList, filterId,rb));
                    filterDetails.put(json);
                    statusJson.put("dcDetails", new JSONObject());
                } catch(Exception ex) {
                    ex.printStackTrace();
                 }
            }
            else if(viewType == 2){
                ArrayList filterIdsList = (ArrayList) rvDetails.get("filterId");
                JSONObject json=null;
                try{
                    // Each configured filter gets its criteria count. For example, if filter 4 has
                    // criteria id 12 and three distinct objects matched criteria "12", the count
                    // is 3.
                    for(int index=0; index<filterIdsList.size(); index++){
                        json=new JSONObject();
                        int filterId = (Integer) filterIdsList.get(index);
                        json.put("filterId", filterId);
                        json.put("count", getCount(filterId));
                        filterDetails.put(json);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                 }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return statusJson;
    }

    /**
     * Adds up the class counters of every object id mapped to the filter. For example, ids 1 and 2
     * with 10 users and 4 groups give 14. An unknown filter causes an exception that is caught,
     * leaving 0.
     */
    private long getTabFilterCount(int filterId){
        ArrayList objectIdMappingList = (ArrayList) filterIdVsObjectId.get(filterId);
        long count = 0;
		try{
		        	for(int index=0; index<objectIdMappingList.size(); index++){
		            String objectClass = (String) objectIdVsObjectClass.get(objectIdMappingList.get(index));
		            if(filterIdVsCount.get(objectClass) != null)count += (Long) filterIdVsCount.get(objectClass);
		        	}
		              }catch(Exception ex){
		              	ex.printStackTrace();
				      			              }
        return count;
    }
    
    /**
     * The criteria id is turned into a string to match the keys written by updateStatus; the
     * result is 0 when nothing matched that criteria.
     */
    private long getCount(int filterId){
        Long filterCriteriaId = (Long) filterIdVsFilterCriteriaId.get(filterId);
        long count = 0;
        if(filterIdVsCount.get(filterCriteriaId.toString())!=null)
            count = (Long) filterIdVsCount.get(filterCriteriaId.toString());
        return count;
    }
    
    /**
     * Sample rows come only from the class of the first object id mapped to the filter. Each row
     * is an array of cells in attribute order, holding the escaped first value of the attribute's
     * list, or "-" when the Properties has no entry for that Integer attribute id.
     */
    private JSONArray getRowDetails(JSONArray filterIdAttributeList, int filterId){
        JSONArray rowDetails = new JSONArray();
        JSONObject json=null;
        JSONArray row=null;
        ArrayList objectIdMappingList = (ArrayList) filterIdVsObjectId.get(filterId);
        try{
            String objectClass = (String) objectIdVsObjectClass.get(objectIdMappingList.get(0));
            ArrayList rowDataList = (ArrayList) objectClassVsRowDetails.get(objectClass);
            for(int index=0; rowDataList !=null && index < rowDataList.size(); index++) {
                row=new JSONArray();
                Properties prop = (Properties)rowDataList.get(index);
                for(int innerIndex=0; innerIndex<filterIdAttributeList.length(); innerIndex++){
					Integer attribId = (Integer) filterIdAttributeList.get(innerIndex);
					if(prop.containsKey(attribId)){
						ArrayList value=(ArrayList)prop.get(attribId);
						row.put(ClientUtil.htmlEscape(ClientUtil.scriptEscape(value.get(0).toString())));
					}else{
						row.put("-");
					}
                }
                rowDetails.put(row);
            }
        }catch(Exception ex){
			ex.printStackTrace();
        }
        return rowDetails;
    }

    /**
     * Builds one object per sample row. Its default link keys are followed by each present
     * attribute's escaped first value, keyed by the attribute id string. COLUMNS has one cell per
     * attribute, and its VALUE first looks up the raw value as a resource-bundle key, then escapes
     * the result.
     */
    private JSONArray getRowDetailsForEmber(JSONArray filterIdAttributeList, int filterId,AdventNetResourceBundle rb){
        JSONArray rowDetails = new JSONArray();
        JSONObject json=null;
        JSONObject row=null;
        JSONArray resultColumns=null;
        ArrayList objectIdMappingList = (ArrayList) filterIdVsObjectId.get(filterId);
        try{
            String objectClass = (String) objectIdVsObjectClass.get(objectIdMappingList.get(0));
            ArrayList rowDataList = (ArrayList) objectClassVsRowDetails.get(objectClass);
            for(int index=0; rowDataList !=null && index < rowDataList.size(); index++) {
                // Each row starts with empty VALUE, CLASS, TITLE and ONCLICK_PARAMS and the action
                // openProperties, so these keys are present even when no attribute is found.
                row = new JSONObject().put("VALUE", "").put("CLASS", "").put("TITLE", "").put("ACTION", "openProperties").put("ONCLICK_PARAMS", "");
                resultColumns=new JSONArray();
                Properties prop = (Properties)rowDataList.get(index);
                for(int innerIndex=0; innerIndex<filterIdAttributeList.length(); innerIndex++){
		    		JSONObject attribProp = (JSONObject)filterIdAttributeList.get(innerIndex);
					Integer attribId = attribProp.getInt("ATTRIB_ID");
					JSONObject resultColumn = new JSONObject();
		    		if(prop.containsKey(attribId)){
		    			ArrayList value = (ArrayList)prop.get(attribId);
		    			row.put(attribId.toString(),ClientUtil.htmlEscape(ClientUtil.scriptEscape(value.get(0).toString())));
		    			resultColumn.put("VALUE", ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString(value.get(0).toString()))));
		    		}
		    		else{
		    			resultColumn.put("VALUE", "-");
		    		}
		    		resultColumn.put("IS_DEFAULT",true);
		    		resultColumns.put(resultColumn);
		    	}
				row.put("COLUMNS", resultColumns);
                rowDetails.put(row);
            }
        }catch(Exception ex){
			ex.printStackTrace();
        }
        return rowDetails;
    }

    /**
     * The generation time is formatted with the date format DateTimeUtil gives for login id 1, and
     * it is added only when the report is complete; otherwise the current progress message is
     * added instead. Exceptions while filling the object are swallowed, and whatever was built is
     * returned.
     */
    private JSONObject getCommonJSONObject(AdventNetResourceBundle rb){
		JSONObject jsonObject = new JSONObject();
                Long date =new Long(System.currentTimeMillis());
                Long loginId = 1L;
                SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
                String genTime = format.format(new Date(date));
        try{
            jsonObject.put("errorCount", getTaskErrors(rb).size());
            jsonObject.put("errors", new JSONArray());
            jsonObject.put("isCompleted", isCompleted);
            jsonObject.put("count",guidHash.size());
            jsonObject.put("isErrorOccurred", !getTaskErrors(rb).isEmpty());
            if(isCompleted){
                jsonObject.put("generatedTime",genTime);
            }
            else{
                jsonObject.put("statusMessage",getCurrentStatusMessage(rb));
            }
        }catch(Exception e){

        }
        return jsonObject;
    }
    /**
     * The message starts as the generic fetching-objects text and is replaced according to
     * currentTaskCode. The group and distribution-list tasks put the current object name into the
     * message with MessageFormat when a name is set.
     */
    protected String getCurrentStatusMessage(AdventNetResourceBundle rb){
        String message = rb.getString("admp.reports.adv_group_members.status.fetching_objects");
        if(currentTaskCode == StatusUpdater.TASKCODE.FETCHING_GROUP_MEMBERS.getValue()){
            if(currentObjectName != null){
                    message = MessageFormat.format(rb.getString("admp.reports.adv_group_members.status.fetching_members_of"), currentObjectName);
            }
            else{
                    message = rb.getString("admp.reports.adv_group_members.status.fetching_members");
            }
        }
        else if(currentTaskCode == StatusUpdater.TASKCODE.FETCHING_DL_MEMBERS.getValue()){
            if(currentObjectName != null){
                    message = MessageFormat.format(rb.getString("admp.reports.adv_group_members.status.fetching_dl_members_of"), currentObjectName);
            }
            else{
                    message = rb.getString("admp.reports.adv_group_members.status.fetching_dl_members");
            }
        }
        else if(currentTaskCode == StatusUpdater.TASKCODE.FETCHING_MEMBERS_FROM_ALL_DCS.getValue()){
            message = rb.getString("admp.reports.adv_group_members.status.fetching_dc_members");
        }
        else if(currentTaskCode == StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue()){
            message = rb.getString("admp.reports.common.stat_msg.process_interrupted_loading_fetched_data");
        }
        else if(currentTaskCode == 6){
            message = rb.getString("reports.final_report_page.generating_reports");

        }
        return message;
    }
    /**
     * Returns the stored list itself, the same one getCriterias returns.
     */
    public ArrayList getFilterRulesFilterIdList() {
        return filterRuleFilterIdList;
    }

    public boolean isCompleted() {
        return isCompleted;
    }
    private Hashtable multiDCDetails = null;

    private JSONArray getMultiDCCountDetails(){
        JSONObject jsonObject = null;
        JSONArray jsonArray = new JSONArray();
        Enumeration keys = multiDCDetails.keys();
        try{
            while(keys.hasMoreElements()){
                jsonObject = new JSONObject();
                Object dcName = keys.nextElement();
                Hashtable map = (Hashtable)multiDCDetails.get(dcName);
                jsonObject.put("dcName", dcName);
                jsonObject.put("count", map.get("count"));
                jsonObject.put("image", map.get("image"));
                jsonArray.put(jsonObject);
            }
        }
        catch(Exception e){

        }
        return jsonArray;
    }
    public ArrayList getCriterias() {
        return filterRuleFilterIdList;
    }
    
    public String getDefaultStatusMessage(AdventNetResourceBundle rb){
        return rb.getString("admp.report.adv_grp_members.stat_msg.selected_groups_empty");
    }
    /**
     * Returns 0 until setProgressTask has been called.
     */
    public int getCurrentTaskCode() {
        return this.currentTaskCode;
    }
	@Override
	public void updateErrorStatus(Hashtable errors) {
		
	}

	public void updateStatus(JSONArray jsonArray, String domainName) {
		
	}
	@Override
	public ArrayList<Hashtable> getErrorList() {
		return null;
	}
	
	public JSONObject getMultiDCDetails(){
		return null;
	}

	public void setProperties(String baseTableName,boolean isSyncEnabled, boolean isRowsUpdatedBySync) {
		
	}

	public void setIsRowUpdatedBySync(boolean isRowsUpdatedBySync) {
		
	}
	@Override
	public void setSyncStatusObject(ADSyncStatusObject syncStatusObject) {
		
	}
	@Override
	public Boolean getWaitingForSync() {
		return null;
	}
	@Override
	public void setWaitingForSync() {
	}

	@Override
	public ADSyncStatusObject getSyncStatusObject() {
		return null;
	}
}
