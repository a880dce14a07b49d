/*
 * Builds outgoing synchronization rows from changed database rows. Inserts and updates on
 * ADSDomainConfiguration get special handling, while other tables and domain deletes go to the
 * base publisher. For a domain row it opens a row with createRow and adds each mapped column with
 * its current and original value. It then appends a comma-joined domain controller list and the
 * credential columns, and closes the row with addRowtoEvent. DCList, UserName and Password are the
 * same names that ADSExecutorImpl reads when applying domain configuration rows.
 */
package com.calvodex.ads.server.db.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSPublisherImpl extends PublisherImpl{

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * The table-to-module map is fetched once at class load and is used to name the module for
	 * domain rows.
	 */
	private static Map tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	public ADSPublisherImpl() {
	}

	/**
	 * Sends every column of the row that has sync details. Columns without details in
	 * DBSyncModulesContainer are dropped.
	 */
	@Override
	public void addRow(Row row) throws Exception
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if(!tableName.equalsIgnoreCase("ADSDomainConfiguration"))
		{
			super.addRow(row);
		}
		// 3 = delete
		else if(operation == 3)
		{
			super.addRow(row);
		}
		else
		{
			String moduleName = (String)tableModuleMap.get(tableName);
			List columnList = row.getColumns();
			createRow(moduleName, operation);
			for(Object columnName : columnList.toArray())
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
				if(columnSyncDetails != null)
				{
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.optString("NAME",null), column.optString("VALUE",null), column.optString("ORIGINAL_VALUE",null));
				}
			}
            addColumn("DCList",getDCList(row.get("DOMAIN_NAME").toString()),null);
		 	setCredentailDetails(row);
			addRowtoEvent();
		}

	}

	/**
	 * Sends only the listed columns, after appending any of the module's unique columns that are
	 * missing. The caller's list is modified in place. Unlike the single-argument addRow, this
	 * method does not check the operation, so domain deletes also take this path.
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if(tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
			String moduleName = (String) tableModuleMap.get(tableName);
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for(String uniqueColumn : uniqueColumns) {
				if(!columnList.contains(uniqueColumn)){
					columnList.add(uniqueColumn);
				}
			}

			// If any one auth column is in the list, all auth columns are added to it. The array
			// holds one name, IS_AUTHENTICATION_REQUIRED.
			String[] authColumns = {"IS_AUTHENTICATION_REQUIRED"};
			boolean containsAuthChanges = false;
			for (String authColumn : authColumns) {
				if (columnList.contains(authColumn)) {
					containsAuthChanges = true;
					break;
				}
			}

			if (containsAuthChanges) {
				for (String authColumn : authColumns) {
					if (!columnList.contains(authColumn)){
						columnList.add(authColumn);
					}
 				}
			}

			createRow(moduleName, operation);



			for (String columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.optString("NAME", null), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
				}
			}
            addColumn("DCList",getDCList(row.get("DOMAIN_NAME").toString()),null);
			setCredentailDetails(row);
			addRowtoEvent();
		} else {
			super.addRow(row, columnList);
		}

	}
	/**
	 * Maps the table column to its module column name and converts both the current and original
	 * values through getColumnValue. A value that is null after conversion is sent as the text
	 * "null", not left out.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));
		if (columnSyncDetails != null) {
			value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));
		if (value != null) {
			result.put("VALUE", value.toString());
		} else {
			result.put("VALUE", "null");
		}
		if (originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		} else {
			result.put("ORIGINAL_VALUE", "null");
		}
		return result;
	}

	/**
	 * Joins the controllers with commas, so [dc1, dc2] gives "dc1,dc2", the form the executor
	 * splits. Returns null when the list is empty or the lookup throws.
	 */
	private static String getDCList(String domainName) {
		String result =  null;
		try {
			List<String> dcList = DomainHandler.getDCList(domainName);
			for(String dc : dcList) {
				if(result == null){
					result = dc;
				} else {
					result = result + "," + dc;
				}

			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Without a CREDENTIAL_ID, both credential columns are sent as empty strings. With an id whose
	 * lookup returns null, neither column is added.
	 */
	private void setCredentailDetails(Row row) {

		try {
			Long credentialId = (Long)row.get("CREDENTIAL_ID");
			if(credentialId != null) {
				JSONObject credential = com.calvodex.ads.fw.common.domain.ADSDomainHandler.getCredential(credentialId);
				if(credential != null) {
					addColumn("UserName" , credential.optString("USER_NAME",null), null);
					addColumn("Password" , credential.optString("PASSWORD",null),null); 
				}
			}else {
				addColumn("UserName","", null);
				addColumn("Password","",null);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
