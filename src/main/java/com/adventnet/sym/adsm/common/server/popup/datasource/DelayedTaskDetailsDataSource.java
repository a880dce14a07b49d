/*
 * Builds the rows of a details popup for one queued or delayed task. fillTableDataModel splits the
 * request's task id "<table>_<id>", reads the task type and queued time from
 * ADSMBackgroundTaskQueue, and loads the column layout. It then picks a loader by table name and
 * task type. Each loader returns Properties keyed GROUP_NAME and MESSAGE, and filldata maps them
 * onto the configured columns. popupReqParams, searchTxt, loginId, queuedTime and count are
 * instance fields: they are written during fillTableDataModel and read later by the loaders and by
 * filldata, so init and getTaskId must run first.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUVHCache;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Only the table form of FillDataModel is filled here; the tree, add/remove and search fill
 * methods at the end of the class have empty bodies.
 */
public class DelayedTaskDetailsDataSource implements FillDataModel{
	
	/**
	 * Attribute names that getExportTaskDetails keeps. The entry at index i is shown under the
	 * label key at the same index in exportColVal, so "filePath" at index 1 becomes
	 * "admp.admin.export_mailbox.file_path".
	 */
	private String[] exportColkeys = {"HOME_MDB", "filePath"};
	/**
	 * Has one more entry than exportColkeys. Index 2 matches no key and is used only as the label
	 * of the queued-time row that getExportTaskDetails appends.
	 */
	private String[] exportColVal = {"admp.mgmt.user_mgmt.cre_single_user.text.home_mdb", "admp.admin.export_mailbox.file_path", "admp.admin.export_mailbox.created_on"};
	/**
	 * Total result count passed to setTotalResultCount in filldata. The background-task loaders
	 * set it, but the DelayedTasks path never assigns it, so that path reports whatever this
	 * instance held before.
	 */
	private int count = 0;
	
	//Popup Request Parameters 
	Long pdmId, queuedTime, loginId;
	
	//Model Objects
	PopupDataModel pdmObject;
    /**
     * Set by init. The paging loaders read getStartingIndex and getRange from it, and filldata
     * reads the login id, so it must not be used before init has run.
     */
    PopupReqParams popupReqParams;
    
    /**
     * Expected as "<table>_<id>", for example "DelayedTasks_42". fillTableDataModel overwrites it
     * from gettaskQueueId.
     */
    String uniqueId = null;
    /**
     * When non-empty, several loaders narrow their rows to values containing this text; null or
     * empty means no filtering.
     */
    String searchTxt = null;
	
	/**
	 * Sets placeholder values only; init fills the request-specific fields from the popup request.
	 */
	public DelayedTaskDetailsDataSource ()
	{
		uniqueId ="";
	    pdmId = 1l;
	    pdmObject = null;
	    popupReqParams = null;
	}
	 
	    /**
	     * Stores the request and resolves the PopupDataModel through PopupSingleton: first by
	     * popup id and login id, then by pdmId. fillTableDataModel calls this first and then reads
	     * pdmObject.
	     */
	    public void init (PopupReqParams popupReqParams){
	    	this.popupReqParams = popupReqParams;
	        pdmId = popupReqParams.getPDMId();
	        // init runs before the try block in fillTableDataModel, so an exception thrown along
	        // this call chain reaches the caller of fillTableDataModel.
	        pdmObject = PopupSingleton.getInstance().getPopupSelection (popupReqParams.getPopupId (),popupReqParams.getLoginId ()).getPDM (pdmId);

	    }

	    //For Table Data Model Implementation
	    public void fillTableDataModel (PopupReqParams popupReqParams, DataModel idataModel)
	    {
	    // The caller must pass a PopupTableDataModel. The cast runs outside the try block, so any
	    // other DataModel makes a ClassCastException reach the caller.
	    PopupTableDataModel popupTableModel = (PopupTableDataModel)idataModel;
	    init (popupReqParams);
	    // One string carries both the source table name and the numeric id, and both are split out
	    // below.
	    uniqueId = popupReqParams.gettaskQueueId ();
	        
	    //For single selection : 0 or Multiple Selection : 1
	    int isSingleOrMultiple = pdmObject.getIsSingleOrMultiple ();
	 
	    //Module name for getting configuration view columns
	    String cvModule="BackgroundDetails";

	        // Any exception below is printed and swallowed. Whatever setters on popupTableModel
	        // had already run keep their values, so the model may be only partly filled.
	        try{
	            loginId = popupReqParams.getLoginId();
	            searchTxt = popupReqParams.getSearchTxt();
	            String domainName = popupReqParams.getDomainName();
	            // When the request names no domain, the default domain is taken from
	            // HDTDomainHandler for the request's action id and auth object.
	            if(domainName == null || domainName.equals(""))
	            {
	            	Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());
	            	domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
	            }
	            // These defaults are kept when uniqueId has no '_'. Then no table-name branch
	            // below matches, and filldata receives an empty list.
	            String tableName = "";
	            Long taskQueueId =-1L;
	            if(uniqueId != null && uniqueId != "" && uniqueId.contains("_"))
	            {
	                // Only the first two parts are used: "ADSMBackgroundTaskQueue_1005" gives
	                // table "ADSMBackgroundTaskQueue" and id 1005. A non-numeric second part
	                // throws NumberFormatException, which the catch below handles.
	                String[] parts = uniqueId.split("_");
	                tableName = parts[0];
	                taskQueueId = Long.parseLong (parts[1]); 
	            }
	            
	            // Must run before the loaders. Besides returning TASK_ID, it stores QUEUED_TIME in
	            // queuedTime, which getExportTaskDetails formats later.
	            int taskType = getTaskId(taskQueueId);

	            // The column layout for module "BackgroundDetails" is looked up under
	            // DelegationUtil.ADMIN_LOGIN_ID, not under the requesting user.
	            Long cvId = ColumnConfiguration.getCVId(cvModule,DelegationUtil.ADMIN_LOGIN_ID);
	            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
	            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);

	            // Every column map must hold both IS_UNIQUE_VALUE_COLUMN and
	            // IS_UNIQUE_DISPLAY_COLUMN as Booleans, because unboxing a missing flag throws
	            // NullPointerException.
	            for(int k=0; k<totalColumnList.size(); k++)
	            {
	                HashMap map = (HashMap)totalColumnList.get(k);
	                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
	                if(isUniqueColumn)
	                {
	                   popupTableModel.setUniqueColumnMap(map);
	                }
	                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
	                if(isUniqueDisplayColumn)
	                {
	                   popupTableModel.setUniqueDisplayColumnMap(map);
	                }
	            }
	            // For any task type other than 1 or 2, two headings are relabelled: group_name
	            // becomes attrib_name and message becomes attrib_value. Each column map is copied
	            // into a new map, so the maps returned by ColumnConfiguration are not modified.
	            if(!Arrays.asList(new Integer[]{1, 2}).contains(taskType)) {
	            	ArrayList newColList = new ArrayList();
	            	for(Object colMap : viewColumnList) {
	            		Iterator itr = ((HashMap)colMap).keySet().iterator();
	            		HashMap newColMap = new HashMap();
	            		while(itr.hasNext()) {
	            			String key = (String) itr.next();
	            			Object value = ((HashMap)colMap).get(key);
	            			// The key is matched ignoring case, and the DISPLAY_NAME value must be
	            			// non-null because toString is called on it.
	            			if(key.equalsIgnoreCase("DISPLAY_NAME")) {
	            				if(value.toString().equalsIgnoreCase("admp.common.delayed.group_name"))
	            					value = "admp.common.delayed.attrib_name";
	            				else if(value.toString().equalsIgnoreCase("admp.common.delayed.message"))
	            					value = "admp.common.delayed.attrib_value";
	            			}
	            			newColMap.put(key, value);
	            		}
	            		newColList.add(newColMap);
	            	}
	            	viewColumnList = newColList;
	            }
	            popupTableModel.setColumnList(viewColumnList);
	            // Single selection is set here whatever pdmObject reported above.
	            popupTableModel.setIsSingleOrMultiple(0);
	            // Fetched for every request whatever the table name, and shared by
	            // getViewProperties and getPropertiesDetailsOfO365 so the delayed-task query runs
	            // once. It is null when no row matches.
	            DataObject dataObj = getO365PropertiesDO(true, taskQueueId);
	            // For the three known tables this is a list of [object name, domain name], empty
	            // when no row is found. For any other table name it is null.
	            popupTableModel.setDetailsProperties (getViewProperties(taskQueueId, tableName, dataObj));
	            ArrayList DetailsValues = new ArrayList();
	            // ADSMExchangeExportStatus gets header properties from getViewProperties but no
	            // detail rows, so its table stays empty.
	            if(tableName.equals("DelayedTasks"))
	            {
	            	 DetailsValues = getPropertiesDetailsOfO365(taskQueueId, dataObj);
	            }
	            else if(tableName.equals("ADSMBackgroundTaskQueue"))
	            { 
	            	DetailsValues = getPropertiesDetails(taskQueueId,taskType,popupTableModel);
	            }
	           
	            //Table Data to display
	            filldata(popupTableModel,DetailsValues);
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
    
	}
	/**
	 * Returns TASK_ID of the queued task and, as a side effect, stores QUEUED_TIME in queuedTime.
	 * With no row or on error it returns 0, which getPropertiesDetails sends to
	 * getO365TaskDetails.
	 */
	private int getTaskId(Long taskQueueId) {
		int taskId = 0;
		 try {
			 Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), taskQueueId, 0);
	         DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
	         if(dObj != null & !dObj.isEmpty()) {
	        	 Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
	        	// The stored TASK_ID must be an Integer and QUEUED_TIME a Long. Any other type
	        	// throws ClassCastException, which is caught, leaving taskId at 0.
	        	taskId  = (int)r.get("TASK_ID");
	        	queuedTime = (long)r.get("QUEUED_TIME");
	         }
		 }catch(Exception e) {
			 e.printStackTrace();
		 }
		
		return taskId;
	}

	/**
	 * Chooses the header-property builder by table name. Each builder returns the same order,
	 * object name then domain name; an unknown name gives null.
	 */
	public ArrayList getViewProperties(Long taskQueueId,String tableName,DataObject dataObj)
    {
        if(tableName.equals("ADSMBackgroundTaskQueue")){
            return getBackgroundTaskViewProperties(taskQueueId,tableName);
        }
        else if(tableName.equals("ADSMExchangeExportStatus"))
        {
        	return getExchangeExportsProperties(taskQueueId,tableName);
        }
        else if(tableName.equals("DelayedTasks"))
        {
        	return getDelayedTaskProperties(taskQueueId, tableName,dataObj);
        }
        return null;
    }
    
	 /**
	  * Joins the queue row with its input rows on TASK_QUEUE_ID and keeps only the OBJECT_NAME
	  * input. It returns [VALUE of that input, DOMAIN_NAME of the queue row], or an empty list
	  * when nothing matches.
	  */
	 public ArrayList getBackgroundTaskViewProperties(Long taskQueueId,String tableName) {

	        ArrayList resultList = new ArrayList ();
	        try{
	        	Table baseTable = Table.getTable("ADSMBackgroundTaskQueue");
	            Table joinTable = Table.getTable("BackgroundTaskInputDetails");
	            Join innerJoin = new Join(baseTable, joinTable,new String[]{"TASK_QUEUE_ID"}, 
	            		new String[]{"TASK_QUEUE_ID"}, 2);
	            
	            SelectQuery query = new SelectQueryImpl(baseTable);
	            
	            Criteria c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
	            c = c.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "OBJECT_NAME", 0 )); 
	            query.setCriteria(c);
	            query.addJoin(innerJoin);
	            query.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "*"));
	            query.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "*"));
	            DataObject dataObject = CommonUtil.getPersistence().get(query);
	            // The add order is the contract with the popup: index 0 is the object name and
	            // index 1 is the domain.
	            if(!dataObject.isEmpty()){
	                Row row = dataObject.getFirstRow("BackgroundTaskInputDetails");
	                resultList.add((String)row.get("VALUE"));
	                row = dataObject.getFirstRow("ADSMBackgroundTaskQueue");
	                resultList.add((String)row.get("DOMAIN_NAME"));
	            }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return resultList; 
	    }

	 /**
	  * Matches requestId against REQUEST_ID in the given table. The stored distinguished name is
	  * reduced to a name with StrUtil.getNameFromDN before it is returned with DOMAIN_NAME.
	  */
	 public ArrayList getExchangeExportsProperties(Long requestId,String tableName)
	 	{
		 	ArrayList resultList = new ArrayList ();
	        try{
	        	Table baseTable = Table.getTable(tableName);
	            SelectQuery query = new SelectQueryImpl(baseTable);
	            query.addSelectColumn(Column.getColumn(tableName, "*"));
	            Criteria c = new Criteria(Column.getColumn(tableName, "REQUEST_ID"), requestId, 0);
	            query.setCriteria(c);
	            DataObject dataObject = CommonUtil.getPersistence().get(query);
	            if(!dataObject.isEmpty()){
	                Row row = dataObject.getFirstRow(tableName);
	                String dn = (String)row.get("DISTINGUISHED_NAME");
	                resultList.add(StrUtil.getNameFromDN(dn));
	                resultList.add((String)row.get("DOMAIN_NAME"));
	            }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return resultList; 
	}
	 /**
	  * Runs no query of its own. It reads the first row of the given table from the DataObject
	  * prefetched by getO365PropertiesDO, and returns an empty list when that object is null or
	  * empty.
	  */
	 public ArrayList getDelayedTaskProperties(Long delayedTaskId,String tableName,DataObject dataObject)
	 	{
		 	ArrayList resultList = new ArrayList(); 
	        try{
	        	if(dataObject != null && !dataObject.isEmpty()){
	                Row row = dataObject.getFirstRow(tableName);
	                resultList.add((String)row.get("OBJECT_NAME"));
	                resultList.add((String)row.get("DOMAIN_NAME"));
	            }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return resultList; 
	}
	 /**
	  * Builds one GROUP_NAME/MESSAGE row per DelayedTaskInputDetails row of the task, using only
	  * the prefetched DataObject. No further queries run.
	  */
	 public ArrayList getPropertiesDetailsOfO365(Long delayedTaskId, DataObject dataObj)
	 	{
		ArrayList resultList = new ArrayList(); 
		try {
			
	            if(dataObj != null && !dataObj.isEmpty()){
	                Criteria c = new Criteria(Column.getColumn("DelayedTaskInputDetails", "DELAYED_TASK_ID"), delayedTaskId, 0);
	                // The prefetched rows are filtered in memory by DELAYED_TASK_ID.
	                Iterator singleInputIterator = dataObj.getRows("DelayedTaskInputDetails", c);
	                while (singleInputIterator.hasNext())
	                {
	                	Row inputRow = (Row) singleInputIterator.next();
	                	String value="-";
	                	Long taskInputId = (Long) inputRow.get("TASK_INPUT_ID");
						String curAttrib = (String) inputRow.get("ATTRIB_NAME");
						
						// IS_MULTIPLE_VALUE must be non-null because it is unboxed in the test
						// below.
						Boolean isMulti = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");
						
						Properties prop = new Properties();
						prop.put("GROUP_NAME", curAttrib);
						if (!isMulti)
						{
							value = (String) inputRow.get("VALUE");
							// Values with an "S:" or "B:" prefix lose their first two characters,
							// so "S:abc" shows as "abc". ForwardingAddress is resolved to a
							// display name through O365MgmtHandler first. Non-prefixed
							// O365ProxyAddresses values keep the "-" placeholder.
							if(value.startsWith("S:") || value.startsWith("B:") )
							{
								if(curAttrib.equalsIgnoreCase("ForwardingAddress"))
								{
									value = EscapeUtil.htmlEscape(O365MgmtHandler.getDisplayNameForAudit(value.substring(2)));
								}
								else
								{
									value = EscapeUtil.htmlEscape(value.substring(2));
								}
							}
							else if (!curAttrib.equalsIgnoreCase("O365ProxyAddresses")) 
							{
								value = EscapeUtil.htmlEscape(value);
							}
						}
						else
						{
							// The multi-value rows were already left-joined into dataObj, so they
							// are picked out here by TASK_INPUT_ID. Each value is appended after
							// the starting "-" with a trailing newline, so values a and b give
							// "-a\nb\n".
							Iterator multiInputIterator = dataObj.getRows("DelayedTaskMultiInputDetails",new Criteria(Column.getColumn("DelayedTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
							while(multiInputIterator.hasNext()) {
								Row multiRow = (Row) multiInputIterator.next();
								String multiValue = (String)multiRow.get("VALUE");
								value = value + (multiValue == null ? null : EscapeUtil.htmlEscape(multiValue))+"\n";
							}
						}
						prop.put("MESSAGE", value);
						resultList.add(prop);
	                }
	            }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
		
	}
	 
	 /**
	  * Joins input rows with BackgroundTaskResult, then pages and sorts by input VALUE. It keeps
	  * only FOLDER_PATH, FOLDER_NAME and FOLDER_TYPE inputs under English labels, then appends one
	  * "Message" row taken from the first result row.
	  */
	 public ArrayList getFSMTaskDetails(Long taskQueueId) {
		 ArrayList resultList = new ArrayList();
		 try {
			 Table baseTable = Table.getTable("BackgroundTaskInputDetails");
	         Table joinTable = Table.getTable("BackgroundTaskResult");
	         Join innerJoin = new Join(baseTable,joinTable,new String[]{"TASK_QUEUE_ID"},new String[]{"TASK_QUEUE_ID"},2);
	         SelectQuery query = new SelectQueryImpl(baseTable);
	         Criteria c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
	         query.setCriteria(c);
	         query.addJoin(innerJoin);
	         query.addSelectColumn (Column.getColumn ("BackgroundTaskInputDetails", "*"));
	         query.addSelectColumn (Column.getColumn ("BackgroundTaskResult", "*"));
	         // The range applies to the joined rows, so a page can hold only part of the folder
	         // inputs, while the Message row is added on every non-empty page.
	         query.setRange (new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
	         query.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskInputDetails", "VALUE"),true));
	         DataObject dataObject = CommonUtil.getPersistence().get(query);
	         if(!dataObject.isEmpty()){
	        	 Iterator iterator = dataObject.getRows("BackgroundTaskInputDetails");
	        	 Properties prop = new Properties();
	        	 while (iterator.hasNext()) {
	        		 // A new Properties is made for each row. Rows with other attribute names
	        		 // leave it empty and are dropped by the isEmpty check.
	        		 prop = new Properties();
	        		 Row row = (Row) iterator.next();
	        		 String name= (String)row.get("ATTRIB_NAME");
	        		 String value= (String)row.get("VALUE");
	        		 if(name.equalsIgnoreCase("FOLDER_PATH")) {
	        			 prop.setProperty ("GROUP_NAME","Folder Path");
	        		 	}	       				
	        		 else if(name.equalsIgnoreCase("FOLDER_NAME")) {
	        			 prop.setProperty ("GROUP_NAME","Folder Name");
	        		 }	        			 
	        		 else if(name.equalsIgnoreCase("FOLDER_TYPE")) {
	        			 prop.setProperty ("GROUP_NAME","Folder Type");
	        		 }
					if(!prop.isEmpty()) {
						prop.setProperty ("MESSAGE", value);
						resultList.add(prop);
					}
	        	}
	        	prop = new Properties();
	        	Row row = (Row) dataObject.getFirstRow("BackgroundTaskResult");
	        	String message = (String)row.get("RESULT_MESSAGE");
	        	prop.setProperty ("GROUP_NAME","Message");
	        	prop.setProperty ("MESSAGE", message);	
	        	resultList.add(prop);
	         }	
			 
		 }catch (Exception e) {
			e.printStackTrace();
		}
		
		 return resultList;
	 }
	 
	 /**
	  * Dispatches on task type. For types 8, 9, 3 and 10, count is the size of the returned list.
	  * For 1, 2 and every other type, count is taken from DelayedTaskUtil.getSQCount before the
	  * range is applied.
	  */
	 public ArrayList getPropertiesDetails(Long taskQueueId,int taskType,PopupTableDataModel tableModel) {
		 ArrayList resultList = new ArrayList();
		 try {
			 if(taskType == 8) {
				 resultList = getReplicationDetails(taskQueueId);
				 count = resultList.size();
			 }
			 else if(taskType == 9) {
				 resultList = getTimeSyncDetails(taskQueueId);
				 count = resultList.size();
			 }
			 else if(taskType == 3) {
				 resultList = getExportTaskDetails(taskQueueId);
				 count = resultList.size();
			 }else if(taskType == 10) {
				 resultList = getFSMTaskDetails(taskQueueId);
				 count = resultList.size();
			 }else if(taskType == 1 || taskType == 2) {
				  // Types 1 and 2 list each multi-value entry of the ADD_GROUPS and REMOVE_GROUPS
				  // inputs as one row. GROUP_NAME is the entry value and MESSAGE is its
				  // ERROR_MESSAGE.
				  Table baseTable = Table.getTable("BackgroundTaskInputDetails");	         
		            Table joinTable = Table.getTable("BackgroundTaskMultiInputDetails");
		            Join innerJoin = new Join(baseTable, joinTable,new String[]{"TASK_INPUT_ID"}, 
		            		new String[]{"TASK_INPUT_ID"}, 2);	            
		            SelectQuery query = new SelectQueryImpl(baseTable); 
		            Criteria c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
		            String[] valueToDisplay = {"ADD_GROUPS","REMOVE_GROUPS"};
		            c = c.and( new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), valueToDisplay, 8));
		            
		             if(searchTxt != null && !searchTxt.isEmpty()){
		                    // The search text is wrapped in asterisks and matched against the
		                    // multi-input VALUE, so it narrows both the count and the page.
		                    c = c.and( new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "VALUE"), "*"+searchTxt+"*", 2));
		                }
		             query.setCriteria(c);
		             query.addJoin(innerJoin);
		             // getSQCount is called before the select columns and the range are added, so
		             // the query it receives carries only the criteria and the join.
		             count=DelayedTaskUtil.getSQCount(query,"BackgroundTaskMultiInputDetails","TASK_INPUT_ID");
		             query.addSelectColumn (Column.getColumn ("BackgroundTaskMultiInputDetails", "*"));
		             query.setRange (new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
		             query.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskMultiInputDetails", "VALUE"),true));
		             DataObject dataObject = CommonUtil.getPersistence().get(query);
		            if(!dataObject.isEmpty()){
		            	 Iterator iterator = dataObject.getRows("BackgroundTaskMultiInputDetails");
		            	 while (iterator.hasNext()) {
		            		 Row row = (Row) iterator.next();
		            		 Properties prop = new Properties();
		            		 prop.setProperty ("GROUP_NAME", (String)row.get("VALUE"));
		            		 String msg = ((String)row.get("ERROR_MESSAGE"));
		            		 // A null error message and the literal "SUCCESS" both show as an
		            		 // empty message; any other text is shown as stored.
		            		 if(msg == null)
		            		 {
		            			 msg = "";
		            		 }
		            		 else if(msg.equals("SUCCESS"))
		            			{
		            			 msg = "";
		            			}
		            		 prop.setProperty ("MESSAGE", msg);
		            		 resultList.add(prop);
		            	}
		            }
		            else
		            {
		            	// When no rows match, a task status of 0 sets IS_MEMBEROF_TASK_SUCCESS in
		            	// the model's additional-info JSON. That object must already exist on the
		            	// model.
		            	int status = DelayedTaskUtil.getTaskStatus(taskQueueId);
		            	if(status == 0)
		            	{
		            		JSONObject additionalObj = tableModel.getAdditionalInfoObj();
		            		additionalObj.put("IS_MEMBEROF_TASK_SUCCESS", Boolean.TRUE);
		            	}
		            }
			 } else {
				// Every type not handled above goes here, including the 0 returned by getTaskId
				// when the queue row is missing.
				resultList =  getO365TaskDetails(taskQueueId, taskType);
			 }
		 }catch(Exception e) {
			 e.printStackTrace();
		 }
		 
		 return resultList;
	 }
	 
	 /**
	  * Input attribute names kept out of getO365TaskDetails, both by the query criteria and by the
	  * check inside its row loop.
	  */
	 private String[] attrToSkip = {"ERROR_CODE_LIST","RETRY_TIME"};
	 //O365
	private ArrayList getO365TaskDetails(Long taskQueueId, int taskType) throws Exception {
		ArrayList resultList = new ArrayList();
		ArrayList<String> attribName = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackgroundTaskInputDetails"));
		Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
		// Excludes the attrToSkip names in the query itself. A search then narrows rows to VALUE
		// containing the text.
		crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), attrToSkip, 9))	;
		if (searchTxt != null && !searchTxt.isEmpty()) {
			crit = crit.and(
					new Criteria(Column.getColumn("BackgroundTaskInputDetails", "VALUE"), "*" + searchTxt + "*", 2));
		}

		sq.setCriteria(crit);
		// The total is counted before the range is set, so it covers all matching inputs rather
		// than the current page.
		count=DelayedTaskUtil.getSQCount(sq,"BackgroundTaskInputDetails","TASK_QUEUE_ID");
		sq.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "*"));
		sq.setRange (new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
		// Ascending TASK_INPUT_ID gives a fixed order, so consecutive pages of the same task
		// neither overlap nor skip rows.
		sq.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskInputDetails", "TASK_INPUT_ID"),true)); 
		DataObject dataObj = CommonUtil.getPersistence().get(sq);
		
		//Iterate over the input rows
		Iterator singleInputIterator = dataObj.getRows("BackgroundTaskInputDetails");
		while (singleInputIterator.hasNext())
		{
			Properties attribVal = new Properties();
			Row inputRow = (Row) singleInputIterator.next();
			String curAttrib = (String) inputRow.get("ATTRIB_NAME");
			// Applies the same exclusion again in memory, in addition to the query criteria.
			if(Arrays.asList(attrToSkip).contains(curAttrib)) {
				continue;
			}
			if(!attribName.contains(curAttrib))
			{
				attribName.add(EscapeUtil.htmlEscape(curAttrib));
				
			}
			
			Boolean isMulti = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");
			if (!isMulti)
			{
				String val="";
				String value = (String) inputRow.get("VALUE");
				// The "S:"/"B:" prefix is stripped only for task type 5. For other types, "S:abc"
				// falls through to the general branch and is escaped as "S:abc".
				if(taskType == 5 && (value.startsWith("S:") || value.startsWith("B:")) )
				{
					if(curAttrib.equalsIgnoreCase("ForwardingAddress"))
					{
						val = EscapeUtil.htmlEscape(O365MgmtHandler.getDisplayNameForAudit(value.substring(2)));
					}
					else
					{
						val = EscapeUtil.htmlEscape(value.substring(2));
					}
				}
				else if (curAttrib.equalsIgnoreCase("O365ProxyAddresses")) {
					val = value;
				}else if(curAttrib.equalsIgnoreCase("thumbnailPhoto")) {
					// String.valueOf turns a null VALUE into "null", which the check below maps to
					// "-" along with "" and "[]".
					String imageSrc = String.valueOf(value);
					if (imageSrc.equals("null") || imageSrc.isEmpty()
							|| imageSrc.equals("[]")) {
						imageSrc = "-";
					} else {
						File file = new File(imageSrc);
						// An existing file is shown by its relative path from UserPhotoMgmtUtil; a
						// path that does not exist is kept as stored.
						if (file.exists()) {
							imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
						}
						// Math.random() in [0,1) times 100000, floored, gives a suffix from 0 to
						// 99999. It makes the image URL differ between requests, so a browser
						// cache keyed on the URL does not serve an older image.
						imageSrc += "?v=" + (long) Math.floor(100000 * Math.random());
					}
					val = imageSrc;
				}
				else
				{
					val = EscapeUtil.htmlEscape (value);
				}
				attribVal.setProperty ("GROUP_NAME", curAttrib);
				attribVal.put("MESSAGE", val);
			}
			else
			{
				Long taskInputId = (Long) inputRow.get("TASK_INPUT_ID");
				// This query has no criteria. The entries for this input are picked out in memory
				// by TASK_INPUT_ID on the next lines.
				SelectQuery query = new SelectQueryImpl(Table.getTable("BackgroundTaskMultiInputDetails"));
				query.addSelectColumn(Column.getColumn(null, "*"));   
	            
				DataObject dObj = CommonUtil.getPersistence().get(query);
				Iterator multiInputIterator = dObj.getRows("BackgroundTaskMultiInputDetails",new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
				ArrayList ids = new ArrayList();
				ArrayList val = new ArrayList();
				while(multiInputIterator.hasNext()) {
					Row multiRow = (Row) multiInputIterator.next();
					ids.add((String)multiRow.get("VALUE"));
				}
				// EmailAddresses values are escaped as stored. teamsAndChannel is resolved through
				// O365TeamsMgmtUtil and every other attribute through O365MgmtHandler. MESSAGE
				// here is a list, which filldata turns into text such as "[a, b]".
				if(curAttrib.equalsIgnoreCase("EmailAddresses"))
					val = htmlEscapeAll(ids);
				else if(curAttrib.equalsIgnoreCase("teamsAndChannel")) {
					val= htmlEscapeAll(O365TeamsMgmtUtil.getDisplayNameForAudit(ids));
				}
				else
				{
					val = htmlEscapeAll(O365MgmtHandler.getDisplayNameForAudit(ids));
				}
				
				attribVal.setProperty ("GROUP_NAME", curAttrib);
				attribVal.put ("MESSAGE", val);
			}
			
			if(!attribVal.isEmpty())
			{
				resultList.add (attribVal);
			}
		}
		return resultList;

	}
	
	/**
	 * Returns a new list with each element HTML-escaped after String.valueOf. A null list gives
	 * null, null elements stay null, and the input list is not changed.
	 */
	private ArrayList htmlEscapeAll(ArrayList values) {
		if (values == null) {
			return null;
		}
		ArrayList escaped = new ArrayList();
		for (Object v : values) {
			escaped.add(v == null ? null : EscapeUtil.htmlEscape(String.valueOf(v)));
		}
		return escaped;
	}
	
	/**
	 * Lists the HOME_MDB and filePath inputs of an export task under their label keys, then always
	 * appends a queued-time row. There is no paging, and a search narrows only the input rows, not
	 * the appended row.
	 */
	private ArrayList getExportTaskDetails(Long taskQueueId) throws Exception{
		 ArrayList resultList = new ArrayList();
		 ArrayList tableRow = new ArrayList();
		 SelectQuery sq = new SelectQueryImpl(Table.getTable("BackgroundTaskInputDetails"));
		 sq.addSelectColumn(Column.getColumn(null, "*"));
		 Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
		 Criteria searchCrit = null;
		 if (searchTxt != null && !searchTxt.isEmpty()) {
				crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "VALUE"),
						"*" + searchTxt + "*", 2));
		 }
		 sq.setCriteria(crit);
		 Join join = new Join("BackgroundTaskInputDetails", "ADSMBackgroundTaskQueue", new String[] { "TASK_QUEUE_ID" }, new String[] { "TASK_QUEUE_ID" },
					1);
		 sq.addJoin(join);
		 DataObject dataObj = CommonUtil.getPersistence().get(sq);
		 Iterator singleInputIterator = dataObj.getRows("BackgroundTaskInputDetails");
		 List colKeysList = Arrays.asList(exportColkeys);
		 while (singleInputIterator.hasNext())
			{
				Properties attribVal = new Properties();
				Row inputRow = (Row) singleInputIterator.next();
				String curAttrib = (String) inputRow.get("ATTRIB_NAME");
				String value = (String) inputRow.get("VALUE");
					if(colKeysList.contains(curAttrib)) {
					 // The attribute is replaced by its label through the shared index. "HOME_MDB"
					 // is at index 0, so it is shown as
					 // "admp.mgmt.user_mgmt.cre_single_user.text.home_mdb".
					 curAttrib = exportColVal[colKeysList.indexOf(curAttrib)];
					 attribVal.setProperty ("GROUP_NAME", curAttrib);
					 attribVal.put ("MESSAGE", value);
					 if(!attribVal.isEmpty())
					 	{
						 resultList.add (attribVal);
					 	}
					}
				}
					
		 Properties attribVal = new Properties();
		 attribVal.setProperty ("GROUP_NAME", exportColVal[2]);
		 // The queued time is the value stored in queuedTime by getTaskId during
		 // fillTableDataModel, formatted with the user's formats from DateTimeUtil.
		 Hashtable props =	DateTimeUtil.getDateTimeFormats(loginId);
		 // The date and time formats are joined with one space. If the user had "dd/MM/yyyy" and
		 // "HH:mm", the pattern would be "dd/MM/yyyy HH:mm".
		 String format = props.get("dateFormat") + " " + props.get("timeFormat");
		 Date dateToformat = DateTimeUtil.getDateFromLong(format,
					queuedTime, loginId);
		String queuedDate = String.valueOf(new SimpleDateFormat(format).format(dateToformat));
		attribVal.put ("MESSAGE", queuedDate);
		 resultList.add(attribVal);	
		 return resultList;
	 }
	
	/**
	 * Only SOURCE_DC inputs give rows. GROUP_NAME is the DC name from ReplicationUVHCache's name
	 * cache, or the raw value when the cache has no entry. MESSAGE is the list of that input's
	 * multi values, shown as text such as "[x, y]".
	 */
	private ArrayList getReplicationDetails(Long taskQueueId) throws Exception 
	{
		ArrayList<Properties> resultList = new ArrayList<Properties>();
		Table baseTable = Table.getTable("BackgroundTaskInputDetails");	         
        Table joinTable = Table.getTable("BackgroundTaskMultiInputDetails");
		

        Criteria c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.setCriteria(c);
        query.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskInputDetails", "VALUE"),true));
        // Paging applies to the input rows only. The multi-value query below has no criteria, and
        // its rows are matched in memory by TASK_INPUT_ID.
        query.setRange (new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
        query.addSelectColumn(Column.getColumn(null, "*"));        
        
        DataObject inputTableDO = CommonUtil.getPersistence().get(query);
        
        query = new SelectQueryImpl(joinTable);
        query.addSelectColumn(Column.getColumn(null, "*"));        
        query.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskMultiInputDetails", "VALUE"),true));
        DataObject multiInputDataObject = CommonUtil.getPersistence().get(query);
        HashMap<String, String> dcNameCache = ReplicationUVHCache.getInstance().getDCNameCache();
        // If either DataObject is null or empty, the result is an empty list.
        if((inputTableDO != null && !inputTableDO.isEmpty()) && (multiInputDataObject != null && !multiInputDataObject.isEmpty()))
        {
        		Iterator inputItr = inputTableDO.getRows("BackgroundTaskInputDetails");
        		while(inputItr.hasNext())
        		{
        			Properties prop = new Properties();
        			Row inputRow = (Row) inputItr.next();
        			Long inputId = (Long) inputRow.get("TASK_INPUT_ID");
        			String attribName = (String) inputRow.get("ATTRIB_NAME");
        			String value = (String) inputRow.get("VALUE");
        			
        			if(attribName.equalsIgnoreCase("SOURCE_DC"))
        			{
        				String dcName = dcNameCache.containsKey(value) ? dcNameCache.get(value) : value;
        				Iterator multiItr = multiInputDataObject.getRows("BackgroundTaskMultiInputDetails", new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, 0));
        				ArrayList<String> valList = new ArrayList<String>();
        				while(multiItr.hasNext()) {
        					Row r = (Row) multiItr.next();
        					String val = (String) r.get("VALUE");
        					valList.add(val);
        				}
        				String attribValue = valList.toString();
        				// Since && binds tighter than ||, a row is kept when there is no search
        				// text, or when the text occurs in the DC name or in the joined value
        				// list.
        				if(searchTxt != null && !searchTxt.isEmpty() && (StrUtil.contains(dcName, searchTxt) || 
        						StrUtil.contains(attribValue, searchTxt)) || searchTxt == null || searchTxt.isEmpty()) {
        					
        					prop.put("GROUP_NAME", dcName);
        					prop.put("MESSAGE", attribValue);
        					resultList.add(prop);
        				}
        			}
        		}
        }	
        		// Sorts by GROUP_NAME after paging, so the order holds within one page only.
        		resultList.sort(Comparator.comparing(o -> o.getProperty("GROUP_NAME")));
        		return resultList;
	}
		
	
	/**
	 * Only OBJECT_NAME inputs give rows, with the stored value as GROUP_NAME. For a multi-value
	 * input the message is an ERROR_MESSAGE from its entries; otherwise it is the success label
	 * key.
	 */
	private ArrayList getTimeSyncDetails(Long taskQueueId) throws Exception 
	{
		ArrayList resultList = new ArrayList();
		Table baseTable = Table.getTable("BackgroundTaskInputDetails");	         
        Table joinTable = Table.getTable("BackgroundTaskMultiInputDetails");
		
        Criteria c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.setCriteria(c);
        query.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskInputDetails", "VALUE"),true));
        query.setRange (new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
        query.addSelectColumn(Column.getColumn(null, "*"));        
        
        DataObject inputTableDO = CommonUtil.getPersistence().get(query);
        
        query = new SelectQueryImpl(joinTable);
        query.addSelectColumn(Column.getColumn(null, "*"));        
        query.addSortColumn(new SortColumn(Column.getColumn("BackgroundTaskMultiInputDetails", "VALUE"),true));
        DataObject multiInputDataObject = CommonUtil.getPersistence().get(query);
        
        // Unlike getReplicationDetails, only the input rows must be present. The multi-value
        // DataObject is read only for inputs flagged IS_MULTIPLE_VALUE.
        if(inputTableDO != null && !inputTableDO.isEmpty())
        {
        		Iterator inputItr = inputTableDO.getRows("BackgroundTaskInputDetails");
        		while(inputItr.hasNext())
        		{
        			Properties prop = new Properties();
        			Row inputRow = (Row) inputItr.next();
        			Long inputId = (Long) inputRow.get("TASK_INPUT_ID");
        			String attribName = (String) inputRow.get("ATTRIB_NAME");
        			String value = (String) inputRow.get("VALUE");
        			Boolean isMultiValue = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");
        			
        			if(attribName.equalsIgnoreCase("OBJECT_NAME")) {
        				String message = null; 
        				if(isMultiValue) {
        					 Iterator multiItr = multiInputDataObject.getRows("BackgroundTaskMultiInputDetails", new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, 0));
        					 while(multiItr.hasNext()) {
        						 Row r = (Row) multiItr.next();
        						 // Each entry overwrites message, so the last entry returned wins.
        						 // With no entries the message stays null.
        						 message = (String) r.get("ERROR_MESSAGE");
        					 }
        				}else {
        					message =  "admp.reports.replication.mgmt.mgmt_time_sync_task_success";
        				}
        				// Uses the same keep rule as the replication loader: no search text, or
        				// the text occurs in the object name or the message.
        				if(searchTxt != null && !searchTxt.isEmpty() && (StrUtil.contains(value, searchTxt) || 
        						StrUtil.contains(message, searchTxt)) || searchTxt == null || searchTxt.isEmpty()) {
        					
        					prop.put("GROUP_NAME", value);
        					prop.put("MESSAGE", message);
        					resultList.add(prop);
        				}
        				
        			}
        		}
        	}
        
        return resultList;
	}
	
	/**
	 * Left empty: this source fills only the table model.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idatamodel) {
		
	}
	 
	//For TblDataModel - Filling the View Properties Data
	public void filldata(PopupTableDataModel popupTableModel,ArrayList DetailsValues){
		// Uses the column list set in fillTableDataModel. For each Properties, a column takes the
		// property whose key equals its COLUMN_NAME, so a column named MESSAGE shows the loader's
		// MESSAGE value.
		ArrayList columns = popupTableModel.getColumnList();
		Long userId = popupReqParams.getLoginId();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap  = popupTableModel.getUniqueDisplayColumnMap();
        ArrayList tableData = new ArrayList();
        ArrayList tableViewData = new ArrayList();
        if (DetailsValues.size() != 0)
        {
        	for(int i=0;i<DetailsValues.size();i++)
        	{
                   
        			// Every element of DetailsValues must be a Properties, or the cast throws.
        			Properties prop = (Properties)DetailsValues.get(i);
                    ArrayList tableRow = new ArrayList();
                    HashMap  tableRowMap = new HashMap();
                    String columnName = "";
                    for(int index=0; index<columns.size();index++)
                    {    
                        HashMap mapDetails = (HashMap)columns.get(index);
                        columnName = (String)mapDetails.get("COLUMN_NAME");
                        
                        Object value = prop.get(columnName);

                        // Properties without a value for a column add nothing to either row form.
                        // The positional tableRow can then be shorter than the column list, while
                        // tableRowMap keeps values by column name.
                        if(value != null)
                        {    
                        	
	                        // Values are stored as text, so list values from getO365TaskDetails
	                        // appear in ArrayList form, such as "[a, b]".
	                        tableRow.add(value.toString());
	                        tableRowMap.put(columnName,value.toString());
                        }

                    }	
	                    tableData.add(tableRow);
	                    tableViewData.add(tableRowMap);
               
           }
        }
        popupTableModel.setTableData(tableData);
        popupTableModel.setTableViewData(tableViewData);
        // The total is whatever count the loader last set, not the number of rows built here.
        popupTableModel.setTotalResultCount(count);
    }
	
	/**
	 * Selects DelayedTaskInputDetails joined to DelayedTasks on DELAYED_TASK_ID and to
	 * DelayedTaskMultiInputDetails on TASK_INPUT_ID. With isForSpecificId false there is no
	 * criteria and every delayed task is read. It returns null when nothing matches or on any
	 * exception, so callers check for null.
	 */
	public static DataObject getO365PropertiesDO(boolean isForSpecificId, Long delayedTaskId)
	{
		try{
            Table baseTable = Table.getTable("DelayedTasks");
            Table joinTable = Table.getTable("DelayedTaskInputDetails");
            Table joinTable1 = Table.getTable("DelayedTaskMultiInputDetails");

            SelectQuery query = new SelectQueryImpl(joinTable);

            Join innerJoin = new Join(joinTable,baseTable,new String[]{"DELAYED_TASK_ID"},new String[]{"DELAYED_TASK_ID"},2);            
            query.addJoin(innerJoin);
            // innerJoin is reused for the second join; both joins are added to the query before
            // criteria and columns are set.
            innerJoin = new Join(joinTable,joinTable1,new String[]{"TASK_INPUT_ID"},new String[]{"TASK_INPUT_ID"},1);            
            query.addJoin(innerJoin);
            
            Criteria crit = null;
            if(isForSpecificId){
                crit = new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), delayedTaskId,0);
            }

            if(crit != null)
            {
            	query.setCriteria(crit);
            }
            // All three tables are selected so that later readers can call getRows on any of them
            // from this one DataObject without querying again.
            query.addSelectColumn(Column.getColumn("DelayedTasks", "*"));
            query.addSelectColumn(Column.getColumn("DelayedTaskInputDetails", "*"));
            query.addSelectColumn(Column.getColumn("DelayedTaskMultiInputDetails", "*"));
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(dataObj.isEmpty())
            {
                return null;
            }
            return dataObj;
 	}catch(Exception e){
        e.printStackTrace();
    }
    return null;
	}

}
