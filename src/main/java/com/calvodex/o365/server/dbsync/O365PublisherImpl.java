/*
 * Turns changed database rows into sync events, passing most tables to the base publisher and
 * handling AaaLogin, AaaUserStatus, ADSRoles and ADSDomainConfiguration rows specially. Each
 * custom event is built in a fixed order: createRow opens it, addColumn calls fill it, and
 * addRowtoEvent closes it, so helpers that add columns must run in between. Login and status
 * events add the user's sAMAccountName, AD domain and, for logins, technician status and
 * per-tenant role names. The static deletedUsers map supplies these details when a login is
 * deleted.
 */
package com.calvodex.o365.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365PublisherImpl extends PublisherImpl {
	private static Logger logger = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Maps a table name to the module name passed to createRow; filled once by the static
	 * initializer.
	 */
	private static Map<String, String> tableModuleMap;
	/**
	 * Keyed by user ID; a delete of an AaaLogin row reads AD_DOMAIN_NAME and sAMAccountName from
	 * this map, so an entry for that user has to be present by then.
	 */
	public static HashMap<Long, JSONObject> deletedUsers = new HashMap<>();
	static{
		tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
	}
	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		// Rows of any table outside these four go straight to the base publisher.
		if (!(tableName.equalsIgnoreCase("AaaUserStatus") || tableName.equalsIgnoreCase("AaaLogin") || tableName.equalsIgnoreCase("ADSRoles") || (tableName.equalsIgnoreCase("ADSDomainConfiguration")))) {
			super.addRow(row);
		} else {
			if (tableName.equalsIgnoreCase("AaaLogin")) {
				// Logins of the product's own authentication domains are not synced,
				// except when they are deleted.
				String domainName = (String) row.get("DOMAINNAME");
				if ((operation != 3) && ((domainName.equals(CommonUtil.getApplicationDomainName()) || domainName.equalsIgnoreCase("M365 Security Plus Authentication") || domainName.equalsIgnoreCase("Office365 Manager Plus Authentication")))) {
					return;
				}
				List<String> columnList = row.getColumns();
				// Operation -1 is sent as 2; every other value passes through, so a delete stays
				// 3.
				createRow(moduleName, operation == -1 ? 2 : operation);
				for (Object columnName : columnList) {
					// Only columns that have sync details for this table are sent; the rest are
					// dropped.
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if (columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.getString("NAME"), column.getString("VALUE"), column.optString("ORIGINAL_VALUE", null));
					}
				}
				Long userID = (Long) row.get("USER_ID");
				String loginName = (String) row.get("NAME");
				// Added after the column loop, so the resolved account name comes after any NAME
				// column mapped from the row; when no name is found, no extra NAME is added.
				String samAccountName = getSAMAccountName(userID,loginName, domainName,operation);
				if (samAccountName != null) {
					addColumn("NAME", samAccountName, null);
				}
				String adDomain;
				// For insert and update, the domain name comes from the user property table;
				// for delete, it comes from the deletedUsers map.
				if(operation == 3) {
					 adDomain = deletedUsers.get(userID).optString("AD_DOMAIN_NAME", null);
				}else {
					 adDomain = UserHandler.getAAAUserPropertyValue("AD_DOMAIN_NAME", userID);
				}
				if(adDomain!= null) {
					addColumn("DOMAINNAME", adDomain, null);
				}
				// Technician status and delegation columns are added only for insert and update,
				// and before addRowtoEvent closes the event.
				if(operation != 3) {
				handleTechnicianSync(userID);
				}
				addRowtoEvent();
			} else if (operation == 3) {
				super.addRow(row);
			} else if (tableName.equalsIgnoreCase("ADSRoles")) {
				//Handle sync of delegated Role details
				Object roleId = row.get("ROLE_ID");
				// A role in the excluded set produces no event at all.
				if (!HDTRoleHandler.getExcludedRoleIds().contains(roleId)) {
					super.addRow(row);
				}

			} else if (!tableName.equalsIgnoreCase("AaaUserStatus")) {
				List<String> columnList = row.getColumns();
				createRow(moduleName, operation);
				for (Object columnName : columnList) {
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if (columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);						
						// In this branch a missing NAME is sent as null and missing values fall
						// back to the text "null".
						addColumn(column.optString("NAME", null), column.optString("VALUE", "null"),column.optString("ORIGINAL_VALUE", "null"));					
					} 
				}				
				// Adds the domain's controller list; a failed lookup sends null.
				addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);	
				setCredentailDetails(row);
				addRowtoEvent();
			}
		}
	}

	/**
	 * Only AaaUserStatus rows get a custom event here: the new STATUS as TECHNICIAN_STATUS plus
	 * the user's name and domain; other tables use the base handling.
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception

	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		if (tableName.equals("AaaUserStatus")) {
			createRow(moduleName, operation);
			Long userId = (Long) row.get("USER_ID");
			addColumn("TECHNICIAN_STATUS", (String) row.get("STATUS"), null);
			handleTechnicianStatusSync(userId);
			addRowtoEvent();
		} else {
			super.addRow(row, columnList);
		}
	}

	/**
	 * Reads the user's first AaaLogin row and passes operation -1 so getSAMAccountName takes the
	 * insert/update path, which may also store the name as user properties.
	 */
	private void handleTechnicianStatusSync(Long userId) throws Exception 
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
		Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");
		String loginName = (String) aaaLoginRow.get("NAME");
		String domainName = (String) aaaLoginRow.get("DOMAINNAME");
		String userName = getSAMAccountName(userId,loginName, domainName,-1);
		if (userName == null) {
			userName = loginName;
		}
		// The user counts as a product user only when the login domain equals the application's
		// own domain.
		addColumn("IS_PRODUCT_USER", (domainName.equals(CommonUtil.getApplicationDomainName()) ? "true" : "false"), null);
		addColumn("NAME", userName, null);
		String adDomain;
		adDomain = UserHandler.getAAAUserPropertyValue("AD_DOMAIN_NAME", userId);
		// Without a stored AD_DOMAIN_NAME property, the login's own domain is sent instead.
		if (adDomain == null) {
			adDomain = (String) aaaLoginRow.get("DOMAINNAME");		
		}
		addColumn("DOMAINNAME", adDomain, null);	

	}

	/**
	 * Runs one query joining the user with its delegated tenants, status, roles and account
	 * configurations, then reads each table's rows from the single result.
	 */
	private void handleTechnicianSync(Long userID) throws Exception
	{
		JSONArray delegationArray = new JSONArray();
		SelectQuery vTenantQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		vTenantQuery.addJoin(new Join("AaaUser", "O365DelegatedVTenants", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
		vTenantQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" },	1));
		vTenantQuery.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
		vTenantQuery.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[] { "DELEGATED_TENANT" }, new String[] { "O365_ACCOUNT" }, 1));
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
		vTenantQuery.addSelectColumn(Column.getColumn(null, "*"));
		vTenantQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(vTenantQuery);
		Row aaauserStatusRow = dataObject.getFirstRow("AaaUserStatus");
		addColumn("TECHNICIAN_STATUS", (String) aaauserStatusRow.get("STATUS"), null);
		Iterator iterator = dataObject.getRows("O365AccountConfiguration");
		// With no account configuration rows, every role found for the user is grouped under
		// ALL_DELEGATIONS.
		if (!iterator.hasNext()) {
			JSONArray rolesArray = new JSONArray();
			Iterator rolesiterator = dataObject.getRows("ADSRoles");
			while (rolesiterator.hasNext()) {
				rolesArray.put(((Row) rolesiterator.next()).get("ROLE_NAME"));

			}
			delegationArray.put((new JSONObject()).put("ALL_DELEGATIONS", rolesArray));
		} else {
			// One entry per configured account, holding only the roles whose delegation row names
			// that account; for example two roles on tenantA give
			// {"Tenant":[{"tenantA":["RoleA","RoleB"]}]}.
			while (iterator.hasNext()) {
				JSONArray rolesArray = new JSONArray();
				String delegatedAccount = (String)((Row)iterator.next()).get("O365_ACCOUNT");
				Criteria criteria2 = new Criteria(Column.getColumn("O365DelegatedVTenants","DELEGATED_TENANT"), delegatedAccount, 0);			
				Iterator rolesiterator = dataObject.getRows("ADSRoles", criteria2, new Join("O365DelegatedVTenants", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
				while (rolesiterator.hasNext()) {
					rolesArray.put(((Row) rolesiterator.next()).get("ROLE_NAME"));
				}
				delegationArray.put((new JSONObject()).put(delegatedAccount, rolesArray));
			}
		}
		addColumn("DelegationDetails", (new JSONObject()).put("Tenant", delegationArray).toString(), null);
	}

	
	/**
	 * Tries sources in order: for a delete, the deletedUsers map; otherwise the sAMAccountName
	 * user property; then an AD query by userPrincipalName. Any exception is logged and the result
	 * is null.
	 */
	private String getSAMAccountName(Long userId,String loginName, String domainName,int operation) {

		String samAccountName = null;
		try {
			
			// A delete whose map entry has no sAMAccountName falls through to the AD query.
			if(operation == 3) {
				samAccountName = deletedUsers.get(userId).optString("sAMAccountName", null);
				if(samAccountName != null) {
					return samAccountName; //for delete, take the sAMAccountName from the deletedUsers map
				}
			}else {
			// Primary method to get samaccountName
			Criteria criteria = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "sAMAccountName", 0));
			DataObject dataObject = CommonUtil.getPersistence().get("AaaUserProperty", criteria);

				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("AaaUserProperty");
					samAccountName = (String)row.get("PROP_VALUE");
						return samAccountName;
				}
				}
			// AD api query as fallback method
			ArrayList<String> adAttribute = new ArrayList<String>();
			adAttribute.add("sAMAccountName");
			ArrayList attributeList = ADDomainHandler.getADUserAttribute("userPrincipalName", loginName + '@' + domainName, domainName, adAttribute);
			if ((attributeList != null) && (!attributeList.isEmpty()) && (attributeList.get(0) != null)) {
				// Uses the first value of sAMAccountName from the first returned entry.
				ArrayList upnlist = (ArrayList)((Properties)attributeList.get(0)).get("sAMAccountName");
				if ((upnlist != null) && (!upnlist.isEmpty())) {
					samAccountName = (String)upnlist.get(0);
					// Outside deletes, the AD result is stored so later calls find it in the
					// property table; the mapping value for user1 in corp.local is
					// user1_corp.local.
					if (operation != 3) {
						UserHandler.addUserProperty(userId, "sAMAccountName", samAccountName);
						UserHandler.addUserProperty(userId, "sAMAccountNameMapping", samAccountName + "_" + domainName);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getSAMAccountName: " + e.getMessage());
		}
		return samAccountName;
	}
	

	/**
	 * Sends both the current and the original raw value through
	 * DBSyncModulesContainer.getColumnValue, and labels them with MODULE_COLUMN_NAME; a null value
	 * becomes JSONObject.NULL so the VALUE and ORIGINAL_VALUE keys are always present.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception 
	{
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));
		if (columnSyncDetails != null) {
			value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),
					columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));
		if (value != null) {
			result.put("VALUE", value.toString());
		} else {
			result.put("VALUE", JSONObject.NULL);
		}
		if (originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		} else {
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}
		return result;
	}

	/**
	 * Returns the domain's controllers joined by CollectionUtil.listToCSV; any exception is logged
	 * and null is returned.
	 */
	private static String getDCList(String domainName) {
		String result = null;
		try {
			ADSDomainHandler.getDCList(domainName);
			List<String> dcList1 = ADDomainHandler.getDCsForDomain(domainName);
			result = CollectionUtil.listToCSV(dcList1);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Adds UserName and Password from the row's credential; a null CREDENTIAL_ID sends empty
	 * strings, a credential lookup returning null adds neither column, and exceptions are logged
	 * rather than thrown.
	 */
	private void setCredentailDetails(Row row) {
		try {
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if(credentialId != null){
				JSONObject credential = ADSDomainHandler.getCredential(credentialId);
				if(credential != null){
					addColumn("UserName", credential.optString("USER_NAME", null), null);
					addColumn("Password", credential.optString("PASSWORD", null), null);
				}
			}
			else{
				addColumn("UserName", "", null);
				addColumn("Password", "", null);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
