/*
 * Turns changed persistence rows into sync events for the tables this product handles and hands
 * every other table to the inherited publisher. For one event row it calls createRow with the
 * module mapped to the table, then addColumn for each value, then addRowtoEvent, always in that
 * order. Login rows become technician rows with status and delegation details, role rows are
 * filtered, and domain configuration rows also carry the controller list read from local
 * configuration. The two-argument addRow handles column-level updates and widens the column list
 * so that unique and authentication columns are sent together.
 */
package com.adventnet.sym.adsm.common.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPPublisherImpl extends PublisherImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Maps a table name to its sync module name; read once when the class loads.
	 */
	private static Map<String,String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	public void addRow(Row domainRow) throws Exception
	{
		
		int operation = domainRow.getOperationIndex();
		String tableName = domainRow.getOriginalTableName();
        String moduleName = tableModuleMap.get(tableName);
		List<String> columnList = domainRow.getColumns();
		JSONObject columnSyncDetails = null;
		if(tableName.equalsIgnoreCase("AaaLogin")){	
			String domainName = (String) domainRow.get("DOMAINNAME");	
			// A login is sent when the operation is -1 or 3, or when the login belongs to a domain
			// other than the application domain; -1 is published as operation 2.
			if(operation == -1 || operation == 3 || !domainName.equals(CommonUtil.getApplicationDomainName())){
				createAndAddColumns(domainRow, moduleName, tableName, columnList,operation == -1?2:operation);
				// Logins of the application domain itself are flagged as product users.
				if(domainName.equals(CommonUtil.getApplicationDomainName())){
					addColumn("IS_PRODUCT_USER", "true", null);
				}
				// Operation 3 skips the status and delegation lookups.
				if(operation != 3){
					handleTechnicianSync(domainRow, operation);
				}
				addRowtoEvent();
			}
		}else if(tableName.equalsIgnoreCase("ADMPRoles")){
			if(canSyncRole(domainRow)){
				super.addRow(domainRow);
			}
		}
		else if(!tableName.equalsIgnoreCase("ADSMDomainConfiguration")){
			super.addRow(domainRow);
		}else{
			// For domain configuration, operation 3 goes to the parent; other operations send the
			// mapped columns plus DCList.
			if(operation == 3){
				super.addRow(domainRow);
			}else{
				createRow(moduleName, operation);
				for(Object columnName : columnList){
					columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if(columnSyncDetails != null){
						JSONObject column = constructColumn(domainRow, columnSyncDetails);
						// A JSONObject.NULL value becomes the text "null" through toString.
						addColumn(column.get("NAME").toString(), column.get("VALUE").toString(), column.get("ORIGINAL_VALUE").toString());
					}
				}
				addColumn("DCList", getDCList(domainRow.get("DOMAIN_NAME").toString()), null);
				addRowtoEvent();
			}
		}
	}

	/**
	 * True for ADMP roles outside the four reserved role ids, or for the limited admin role when
	 * isLog360LimitedLicense is true or the operation is 3. Because && binds tighter than ||, each
	 * side is evaluated whole: an ADMP role with the self-service id and operation 1 is not
	 * synced.
	 */
	private boolean canSyncRole(Row domainRow) {
		Long roleId = (Long) domainRow.get("ADMP_ROLE_ID");
		return domainRow.get("ROLE_TYPE").equals("ADMP") && !Arrays.asList(DelegationUtil.ADMIN_LIMITED_ROLE_ID,DelegationUtil.SELF_SERVICE_ROLE_ID,DelegationUtil.SDP_ADDON_ROLE_ID,DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID).contains(roleId)  
				||  (com.adventnet.sym.adsm.common.server.util.CommonUtil.isLog360LimitedLicense() || 3 == domainRow.getOperationIndex()) && roleId.equals(DelegationUtil.ADMIN_LIMITED_ROLE_ID);
	}

	private void handleTechnicianSync(Row domainRow, int operation) throws Exception {
		// Assumes a status row exists for the user; its STATUS is sent as TECHNICIAN_STATUS.
		Row aaaUserStatus = DBUtil.getFirstRow("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), (Long)domainRow.get("USER_ID"), 0));
		addColumn("TECHNICIAN_STATUS", (String)aaaUserStatus.get("STATUS"), null);
		// Delegation details are sent as {"Domain": [...]}, wrapping the per-domain role names
		// built by DBSyncHandler; the original value is the text "null".
		addColumn("DelegationDetails", new JSONObject().put("Domain", DBSyncHandler.getTechnicianSyncDelegDetails(domainRow)).toString(), "null");
	}

	/**
	 * Completes a status-only row with the login's name and domain, read from AaaLogin by USER_ID;
	 * assumes such a login row exists.
	 */
	private void handleTechnicianStatusSync(Long userId) throws Exception {
		String domainName;
		Row aaaLoginRow;
		Criteria userIdCriteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId, 0);
		DataObject dataObject=CommonUtil.getPersistence().get("AaaLogin", userIdCriteria);
		aaaLoginRow = dataObject.getFirstRow("AaaLogin");
		domainName = (String) aaaLoginRow.get("DOMAINNAME");
		addColumn("IS_PRODUCT_USER", domainName.equals(CommonUtil.getApplicationDomainName()) ? "true" : "false", null);
		addColumn("NAME", (String)aaaLoginRow.get("NAME"), null);
		addColumn("DOMAINNAME", (String)aaaLoginRow.get("DOMAINNAME"), null);
	}

	/**
	 * Starts a new event row and adds each listed column that has sync details for the table;
	 * columns without details are left out.
	 */
	private void createAndAddColumns(Row domainRow, String moduleName, String tableName, List<String> columnList,int operation) throws Exception {
    	JSONObject columnSyncDetails;
		createRow(moduleName, operation);
		for(Object columnName : columnList){
			columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
			if(columnSyncDetails != null){
				JSONObject column = constructColumn(domainRow, columnSyncDetails);
				addColumn(column.get("NAME").toString(), column.get("VALUE").toString(), column.get("ORIGINAL_VALUE").toString());
			}
		}
	}

	/**
	 * Column-level variant: columnList names the changed columns and is extended in place for
	 * domain configuration rows, so the caller's list changes too.
	 */
	public void addRow(Row domainRow, List<String> columnList) throws Exception
	{
		int operation = domainRow.getOperationIndex();
		String tableName = domainRow.getOriginalTableName();
		if(tableName.equals("AaaUserStatus")) {
			String moduleName = tableModuleMap.get(tableName);
			createRow(moduleName, operation);
			Long userId = (Long)domainRow.get("USER_ID");
			addColumn("TECHNICIAN_STATUS", (String)domainRow.get("STATUS"), null);
			handleTechnicianStatusSync(userId);
			addRowtoEvent();
		}
        else if(tableName.equalsIgnoreCase("ADSMDomainConfiguration"))
		{
			String moduleName = tableModuleMap.get(tableName);
			// The module's unique columns are always included, e.g. an update of only PASSWORD
			// still sends them.
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			
			for(String uniqueColumn : uniqueColumns ){
				if(!columnList.contains(uniqueColumn)){
					columnList.add(uniqueColumn);
				}
			}
			
//			If any authentication column is updated, all of them are sent
			String[] authColumns = {"IS_AUTHENTICATION_REQUIRED","USER_DISTINGUISHED_NAME","PASSWORD"};
			boolean containsAuthChanges = false;
			for(String authColumn : authColumns){
				if(columnList.contains(authColumn)){
					containsAuthChanges = true;
					break;
				}
			}
			// E.g. a change to PASSWORD alone also sends IS_AUTHENTICATION_REQUIRED and
			// USER_DISTINGUISHED_NAME.
			if(containsAuthChanges){
				for(String authColumn : authColumns){
					if(!columnList.contains(authColumn)){
						columnList.add(authColumn);
					}
				}
			}
			createRow(moduleName, operation);
			for(String columnName : columnList)
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if(columnSyncDetails != null){
					JSONObject column = constructColumn(domainRow, columnSyncDetails);
					addColumn(column.getString("NAME"), column.getString("VALUE"), column.getString("ORIGINAL_VALUE"));
				}
			}
			// DCList is rebuilt from stored configuration, not from the changed row.
			addColumn("DCList", getDCList(domainRow.get("DOMAIN_NAME").toString()), null);
			addRowtoEvent();
		}
		else{
			super.addRow(domainRow, columnList);
		}
	}
	
	/**
	 * Reads the column's current and original values, converts both through the module container,
	 * and returns NAME (the module column name), VALUE and ORIGINAL_VALUE, using JSONObject.NULL
	 * for absent values.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception
	{
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.getString("COLUMN_NAME"));
		if(columnSyncDetails != null)
		{
			value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
			String stringValue = value != null ? value.toString() : null;
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
			stringValue = originalValue != null ? originalValue.toString() : null;
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
		}
		
		result.put("NAME",columnSyncDetails.getString("MODULE_COLUMN_NAME"));
		
		if(value != null)
		{
			result.put("VALUE",value.toString());
		}
		else
		{
			result.put("VALUE", JSONObject.NULL);
		}
		
		if(originalValue != null)
		{
			result.put("ORIGINAL_VALUE",originalValue.toString());
		}
		else
		{
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}
		
		return result;
	}
     /**
      * Joins the domain's controllers with commas, e.g. [dc1, dc2] gives "dc1,dc2"; returns null
      * for an empty list or a failed lookup, and the failure is only printed.
      */
     private static String getDCList(String domainName) 
	 {     
		 String result = null;
		 try {  
		 Properties domainProperties = DomainHandler.getConfiguredValuesForModify(domainName);
		 List<String> dcList = (List<String>)domainProperties.get("DOMAIN_CONTROLLER_LIST");
		 for (String dc : dcList) {
			 if (result == null) {
				 result = dc;
			 }
			 else {
				 result = result + "," + dc;
			 }
		 }
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	 }  	
}
