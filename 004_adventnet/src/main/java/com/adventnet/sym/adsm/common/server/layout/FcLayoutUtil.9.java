package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {
    static Logger logg = Logger.getLogger("FcLogger");

/**
 * Copies the selected columns from ADSMGroupGeneralDetails into rows of tableName whose columnName
 * matches the group's DISTINGUISHED_NAME. Any exception is printed and yields false; the statement
 * and connection are always closed.
 */
public static boolean updateGroupDetails(String tableName , String columnName, DataObject dataObject, boolean isTempTable, List<String> cols, boolean isPPMProcess){

	Connection conn = null;
	Statement stat = null;
	try{
		String[] columns = {"OBJECT_GUID","GROUPTYPE"};

		
		// The caller's list is copied before the mandatory columns are appended, so the argument
		// is never changed. A null or empty list keeps just OBJECT_GUID and GROUPTYPE.
		if(cols!=null && !cols.isEmpty()){
		    cols = new ArrayList<String>(cols);
		    for( String colName: columns ){
		        if(!cols.contains(colName)){
		            cols.add(colName);
		        }
		    }
		    columns = cols.toArray( new String[cols.size()] );
		}
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String cri = "ADSMGroupGeneralDetails.DISTINGUISHED_NAME="+tableName+"."+columnName;
		
		String updateQuery ="";
		// With a temp table the same column list is passed as both source and target columns;
		// otherwise the regular update query is built.
		if(isTempTable){
			updateQuery = qGen.updateTempTable(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns), Arrays.asList(columns),
					cri, null);
			
		}else{
			updateQuery = qGen.getUpdateQuery(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns), 
					cri, null, new ArrayList());
		}
		RelationalAPI relAPI = RelationalAPI.getInstance();
		 conn = relAPI.getConnection();
		 stat = conn.createStatement();
		logg.log(Level.INFO, "Executing query: "+updateQuery);
		// A null query is logged and skipped rather than run, and the null-count check below still
		// happens.
		if(updateQuery!=null){
		   stat.executeUpdate(updateQuery);
		   logg.log(Level.INFO, "Executed query.");
		}else {
		    logg.log(Level.SEVERE, "The update query from Query Generator is null");
		}
		
		if(dataObject!=null && !isPPMProcess){

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column column = Column.getColumn(tableName, columnName);
			sq.addSelectColumn(column.count());
			// Counts rows of the work table whose OBJECT_GUID is still null after the update,
			// meaning rows no group row matched by distinguished name.
			Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), null, 0);
			sq.setCriteria(c);
			int count = DBUtil.getCount(sq);
			logg.log(Level.INFO,"Null count for tableName: "+tableName+" is "+count);
		
			Criteria refCri = new Criteria(Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME"),tableName,0);
					
			// Once every row has been resolved, the ADSMRefParameters entry named after the table
			// is deleted, if it is in the given dataObject, and true is returned. Every other path
			// returns false, including when the update succeeds but rows stay unresolved.
			if(count == 0){
			            if(dataObject.getRow("ADSMRefParameters",refCri)!=null){
				            CommonUtil.getPersistence().delete(refCri);
					 }
					return true;
			}
		}
		
	}catch(Exception e){
		e.printStackTrace();
	return false;
	}finally{
	    DBUtil.closeStmtAndConnection(stat, conn);
	}
	return false;
}

/**
 * Like updateGroupDetails, but it only updates rows whose OBJECT_INDEX_ID belongs to pending bulk
 * object creation requests, and always copies just OBJECT_GUID and GROUPTYPE.
 */
public static boolean updateBulkGroupDetails(String tableName , String columnName, DataObject dataObject, boolean isPPMProcess){

	Connection conn = null;
	Statement stat = null;
	try{
		RelationalAPI relAPI = RelationalAPI.getInstance();
		conn = relAPI.getConnection();
		stat = conn.createStatement();
		
		String[] columns = {"OBJECT_GUID","GROUPTYPE"};
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		// The criterion ends in "in " on purpose; each batch adds a parenthesised, comma-separated
		// list of OBJECT_INDEX_ID values to it.
		String cri = "ADSMGroupGeneralDetails.DISTINGUISHED_NAME="+tableName+"."+columnName+" and "+tableName+".OBJECT_INDEX_ID in ";
		
		Table baseTable = Table.getTable("ADSMRequests");
		SelectQuery query = new SelectQueryImpl(baseTable);
		String updateQuery;
		query.addSelectColumn(Column.getColumn(null, "*"));	
		query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[] {"REQUEST_ID"},  new String[] {"REQUEST_ID"}, 2));
		query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 2));
		query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[] {"USER_CREATION_ID"}, new String[] {"OBJECT_CREATION_ID"}, 2));
        query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[] {"OBJECT_CREATION_ID"}, new String[] {"OBJECT_CREATION_ID"}, 2));
        // Only requests with STATUS 1 and WORKFLOW_STATUS compared to 4 by operator 7 are picked,
        // and the joins go from them through to their bulk-created object index rows.
        Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"),1, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"),4, 7));
        query.setCriteria(criteria);
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        if (!dataObj.isEmpty()) {
            Iterator it = dataObj.getRows("FcBulkObjectIndexDetails");
            int i=0;
            String indexStr = "";
    		while(it.hasNext()){
    			Row r = (Row) it.next();
    			Long objectIndexId = (Long)r.get("OBJECT_INDEX_ID");
                if (i==0){
                    indexStr+= Long.toString(objectIndexId);
                }else{
                    indexStr += ","+Long.toString(objectIndexId);
                }
    			i++;
    			// Index ids go into the IN list 100 at a time. For example, 250 matching rows give
    			// updates with 100, 100 and then 50 ids, the last one run by the block after the
    			// loop.
    			if(i==100){/* update in batches of 100 index ids */
    				String indexCri = cri+"("+indexStr+")";
    				logg.log(Level.INFO, "object index count"+i);
    				updateQuery  =	qGen.getUpdateQuery(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns),indexCri,null, new ArrayList());
    				logg.log(Level.INFO, "Executing bulk table query: "+updateQuery);
    				stat.executeUpdate(updateQuery);
    				logg.log(Level.INFO, "Executed bulk table query.");
    				i=0;
    				indexStr = "";
    			}
    		}
    		// Sends the ids still pending after the loop. When the total is an exact multiple of
    		// 100, i is 0 here and no empty IN list is built.
    		if(i!=0){
    			String indexCri = cri+"("+indexStr+")";
    			logg.log(Level.INFO, "object index count"+i);
    			updateQuery  =	qGen.getUpdateQuery(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns),indexCri,null, new ArrayList());
    			logg.log(Level.INFO, "Executing bulk table query: "+updateQuery);
                stat.executeUpdate(updateQuery);
    			logg.log(Level.INFO, "Executed bulk table query.");
    		}
		}
		
		if(dataObject!=null && !isPPMProcess){

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column column = Column.getColumn(tableName, columnName);
			sq.addSelectColumn(column.count());
			Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), null, 0);
			sq.setCriteria(c);
			int count = DBUtil.getCount(sq);
			logg.log(Level.INFO,"Null count for tableName: "+tableName+" is "+count);
		
			Criteria refCri = new Criteria(Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME"),tableName,0);
					
			// Same rule as in updateGroupDetails: true only when no row has a null OBJECT_GUID,
			// and then the table's reference parameter is deleted.
			if(count == 0){
	    		if(dataObject.getRow("ADSMRefParameters",refCri)!=null){
		    		CommonUtil.getPersistence().delete(refCri);
	    		}
		    	return true;
			}
		}
		
	}catch(Exception e){
		e.printStackTrace();
	return false;
	}finally{
	    DBUtil.closeStmtAndConnection(stat, conn);
	}
	return false;
}
/**
 * returns layout id vs. domain name Hashtable
 */
public static Hashtable<Long, String> getLayoutIdVsDomainName(){
	Hashtable<Long, String> layoutIdVsDomainName = new Hashtable();
	try{
	SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
	query.addSelectColumn(Column.getColumn("FcLayout","LAYOUT_ID"));
	query.addSelectColumn(Column.getColumn("FcLayout", "DOMAIN_NAME"));
	DataObject dataObject = CommonUtil.getPersistence().get(query);
	Iterator it = dataObject.getRows("FcLayout");
	while(it.hasNext()){
		Row row = (Row)it.next();
		Long layoutId = (Long)row.get("LAYOUT_ID");
		String domainName = (String)row.get("DOMAIN_NAME");
		// Layouts with no domain name are left out, because Hashtable rejects null values. On a
		// query error the map is returned with whatever was filled in so far.
		if(domainName!=null){
			layoutIdVsDomainName.put(layoutId, domainName);
		}
		
	}
	}catch(Exception e){
		e.printStackTrace();
	}
	return layoutIdVsDomainName;
}

/**
 * returns authorized WAAD licenses for the given WAAD tenant
 */
public static JSONArray getAuthorizedWaadLicenses(ADMPAuthObject authObject, String waadTenantId){
	com.adventnet.sym.adsm.common.server.DomainInfoCache domainInfoCache = DomainInfoCache.getInstance();
	Properties props = domainInfoCache.getWAADDomainProperties(waadTenantId);

	// Returns null when the tenant's properties are empty or have no SKU_DETAILS, and an empty
	// array only when the SKU details leave nothing authorized.
	if(!props.isEmpty()){
		if(props.containsKey("SKU_DETAILS")){
			JSONArray accountSKUDetailsList = (JSONArray)props.get("SKU_DETAILS");	
			return getAuthorizedWaadLicenses(accountSKUDetailsList, authObject, waadTenantId);
		}
	}
	
	return null;
}

/**
 * Keeps only the SKUs and service plans that authObject allows for domainName. Every SKU in the
 * result carries its filtered ServicePlans list.
 */
public static JSONArray getAuthorizedWaadLicenses(JSONArray accountSKUDetailsList, ADMPAuthObject authObject, String domainName){
	JSONArray newAccountSKUDetailsList = new JSONArray() ;
	try {
		Hashtable iamAppAccountDetails = authObject.getAuthorizedIamAppAccountDetails(domainName, 3);
		
		Hashtable licenseDetails = (Hashtable)iamAppAccountDetails.get("SelectedLicenseServiceHash");

		for(int i=0; i<accountSKUDetailsList.length() ; i++){
			JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(i);
			String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");

			JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
			JSONArray newServPlanList = new JSONArray() ;
			Hashtable selectedServicesHash = (Hashtable)licenseDetails.get(skuId);
			
			boolean isNoServiceSelected = true;
			//To check which service plans needs to be added
			for(int j=0; j<servPlanList.length(); j++){
				JSONObject servPlanDet = (JSONObject)servPlanList.get(j);
				String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
				String type = (String)servPlanDet.get("TYPE");

				// Plans whose TYPE is not "User" are always kept; a "User" plan is kept only when
				// selectedServicesHash marks it true. A missing hash or a missing plan entry
				// throws, and the catch ends the whole loop, so later SKUs are dropped.
				if(!type.equalsIgnoreCase("User") || (Boolean)selectedServicesHash.get(servicePlan)){
					newServPlanList.put(servPlanDet); // If Selected Service Plans
					// Only a kept "User" plan, or a SKU with exactly one plan, counts as a
					// selection. A SKU whose plans are all non-"User" (two or more of them) is
					// skipped.
					if(type.equalsIgnoreCase("User") || servPlanList.length()==1){
						isNoServiceSelected = false;
					}
				}
			}
			
			if(isNoServiceSelected){ //If none of the service plan selected
				continue;
			}
			else{ //If service plans need to be added to the layout
				// The SKU is copied through its JSON text so that replacing ServicePlans leaves
				// the caller's accountSKUDetailsList untouched.
				JSONObject newAccountSKUDet = new JSONObject(accountSKUDet.toString());
				newAccountSKUDet.put("ServicePlans", newServPlanList);
				newAccountSKUDetailsList.put(newAccountSKUDet);
			}

		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return newAccountSKUDetailsList;
}

/**
 * to check if any given custom attribute is available for 
 * a particular management action
 * @param templateCategoryId
 * @param ldapName
 */
public static boolean isAvailableLdapAttribute(Long templateCategoryId, String ldapName) {
	boolean isAvailable = false;
	String[] mgmtActions = new String[]{"userCreation", "userModification","contactCreation",
			"contactModification", "groupCreation", "groupModification", "sharedMailboxCreation", 
			"sharedMailboxModification", "linkedMailboxCreation", "rmMailboxCreation",
			"rmMailboxModification", "eqMailboxCreation", "eqMailboxModification",
			"computerCreation", "computerModification"};
	Long[] mgmtActionsTempCatIds = new Long[]{
			FcExecuteActionConstants.userCreationTemplateCategoryId,
			FcExecuteActionConstants.userModificationTemplateCategoryId,
			FcExecuteActionConstants.contactCreationTemplateCategoryId,
			FcExecuteActionConstants.contactModificationTemplateCategoryId,
			FcExecuteActionConstants.groupCreationTemplateCategoryId,
			FcExecuteActionConstants.groupModificationTemplateCategoryId,
			FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, 
			FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId, 
			FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, 
			FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, 
			FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId, 
			FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,
			FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,
			FcExecuteActionConstants.computerCreationTemplateCategoryId,
			FcExecuteActionConstants.computerModificationTemplateCategoryId};

	try {
		// The category's position in mgmtActionsTempCatIds picks its action name, so both arrays
		// must stay in the same order and length. A category that is not listed, or a null one,
		// gives false.
		int idx = Arrays.asList(mgmtActionsTempCatIds).indexOf(templateCategoryId);
		if (idx > -1 && idx < mgmtActions.length ){

			String mgmtAction = mgmtActions[idx];
			// The action name is wrapped in "*" so that operator 2 matches it anywhere inside the
			// MGMT_ACTIONS value.
			mgmtAction = "*"+mgmtAction+"*";
			Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMCustomFields", "MGMT_ACTIONS"), mgmtAction, 2));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCustomFields",crit);
			if(!dataObject.isEmpty()){
				isAvailable = true;
			}			
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	return isAvailable;
}

/**
 * returns the select container action id for the given template category
 * @param templateCategoryId
 */
public static Long getSelectContainerActionId(Long templateCategoryId) {
	// Unknown categories return 0, not null. A null templateCategoryId throws a
	// NullPointerException, because equals is called on it.
	Long actionId = 0L;
	if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.userCreationSelectContainerActionId;	
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.userModificationSelectContainerActionId;
	}	
	else if(templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.computerCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.computerModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.contactCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.contactModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.groupCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.groupModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.ouCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.ouModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) ) {
		actionId = FcExecuteActionConstants.SharedMailboxselectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) ) {
		actionId = FcExecuteActionConstants.RoomAndEquipmentMailboxselectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.LinkedMailboxSelectContainerActionId;
	}
	return actionId;
}

/**
 * Returns HashMap with LDAP Attribute Name as key and
 * ActionId/ModifyActionId (based on isModifyAction) as value
 * @param templateCategoryId
 * @param ldapHeaders
 * @param isModifyAction
 */
public static HashMap getActionIdMapByLdapNames(Long templateCategoryId, String[] ldapHeaders, boolean isModifyAction){
	HashMap ldapNameActionIdMap = new HashMap();
	try {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
		sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields","*"));
		sq.addSelectColumn(Column.getColumn("FcFieldToAttributes","*"));
		sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));

		sq.addJoin(new Join(Table.getTable("FcTemplateCategoryToFields"), Table.getTable("FcFieldToAttributes"),  new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 2));
		sq.addJoin(new Join(Table.getTable("FcFieldToAttributes"), Table.getTable("ADSMAttributeDetails"),  new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
		// Operator 8 matches ATTRIB_LDAP_NAME against any of the given headers, so headers with no
		// attribute in this category get no entry in the map.
		crit = crit.and( new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapHeaders, 8));
		sq.setCriteria(crit);
		DataObject attribObj = CommonUtil.getPersistence().get(sq);
		Iterator<?> it = attribObj.getRows("ADSMAttributeDetails");
		while(it.hasNext()){
			Row row = (Row)it.next();
			// The map value is MODIFY_ID for modify actions and ACTION_ID otherwise. If an LDAP
			// name shows up more than once, the last row read wins.
			if(isModifyAction){
				ldapNameActionIdMap.put(row.get("ATTRIB_LDAP_NAME"), row.get("MODIFY_ID"));
			}
			else{
				ldapNameActionIdMap.put(row.get("ATTRIB_LDAP_NAME"), row.get("ACTION_ID"));
			}
		}
	}catch (Exception e) {
		e.printStackTrace();
	}

	return ldapNameActionIdMap;
}

/**
 * Passes null as the third argument of the three-argument overload.
 */
public static void setActionIDsForFields(FcFormDataContainer fcFormDataContainer, Long templateCategoryId) {
	setActionIDsForFields(fcFormDataContainer, templateCategoryId, null);
}

}
