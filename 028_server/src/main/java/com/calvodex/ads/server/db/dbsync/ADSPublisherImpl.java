/*
 * Turns persisted rows into sync events for the module that DBSyncModulesContainer maps to their
 * table, and handles ADSDomainConfiguration rows specially. For that table, each addRow first
 * opens an event row with createRow. It then adds one converted column for each row column that
 * has sync details, appends DCList, UserName and Password columns, and closes the row with
 * addRowtoEvent. Other tables go to PublisherImpl unchanged, and so do ADSDomainConfiguration rows
 * with operation index 3 in the single-argument form. constructColumn converts both the current
 * and the original value of each column through DBSyncModulesContainer.getColumnValue.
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

public class ADSPublisherImpl extends PublisherImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Fetched once when the class loads and used only to pick the module name passed to createRow
	 * and to the unique-column lookup.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if (!tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
			super.addRow(row);
		} else {
			// Operation index 3 is forwarded to the generic publisher rather than being rebuilt
			// column by column.
			if (operation == 3) {
				super.addRow(row);
			} else {
				String moduleName = tableModuleMap.get(tableName);
				List<Object> columnList = row.getColumns();
				createRow(moduleName, operation);
				// Only columns with sync details reach the event; the other columns in the row are
				// dropped.
				for (Object columnName : columnList) {
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if (columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.getString("NAME"), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
					}
				}
				// A row without DOMAIN_NAME throws NullPointerException here, and the exception
				// reaches the caller; getDCList returns null when there is nothing to join.
				addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
				setCredentailDetails(row);
				// Must come after every addColumn call so that all the columns belong to the row
				// that createRow opened.
				addRowtoEvent();
			}
		}
	}

	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if (tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
			String moduleName = tableModuleMap.get(tableName);
			// The module's unique columns are added to the caller's list, so the list must be
			// modifiable. A list that holds only one changed column gains each unique column it
			// lacks, which lets the receiver identify the row.
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for (String uniqueColumn : uniqueColumns) {
				if (!columnList.contains(uniqueColumn)) {
					columnList.add(uniqueColumn);
				}	
			}
			// These columns travel together: if any of them is in the list, each missing one is
			// added.
			String[] authColumns = {
				"IS_AUTHENTICATION_REQUIRED"
			};
			boolean containsAuthChanges = false;
			for (String authColumn : authColumns) {
				if (columnList.contains(authColumn)) {
					containsAuthChanges = true;
					break;
				}
			}
			if (containsAuthChanges) {
				for (String authColumn : authColumns) {
					if (!columnList.contains(authColumn)) {
						columnList.add(authColumn);
					}
				}
			}
			createRow(moduleName, operation);
			for (String columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.getString("NAME"), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
				}
			}
			addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
			setCredentailDetails(row);
			addRowtoEvent();
		} else {
			super.addRow(row, columnList);
		}
	}

	/**
	 * Reads both the new and the original value of COLUMN_NAME and passes each as a string, or
	 * null, to getColumnValue. The result is stored under MODULE_COLUMN_NAME.
	 */
	private JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.getString("COLUMN_NAME"));
		if (columnSyncDetails != null) {
			value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
			String stringValue = (value == null) ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
			stringValue = (originalValue == null) ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
		}
		// A missing value is sent as JSON null so the VALUE and ORIGINAL_VALUE keys are always
		// present; the callers turn JSON null back into a null string.
		result.put("NAME", columnSyncDetails.getString("MODULE_COLUMN_NAME"));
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
	 * Joins the handler's list in order with commas, so [a, b] gives "a,b". An empty list, or an
	 * exception that is printed, gives null.
	 */
	private static String getDCList(String domainName) {
		String result = null;
		try {
			List<String> dcList = DomainHandler.getDCList(domainName);
			for (String dc : dcList) {
				if (result == null) {
					result = dc;
				} else {
					result = result + "," + dc;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * With no CREDENTIAL_ID, both columns are sent as empty strings; when getCredential returns
	 * null, neither column is added. Exceptions, including a CREDENTIAL_ID that is not a Long, are
	 * printed and keep whatever columns were already added.
	 */
	private void setCredentailDetails(Row row) {
		try {
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if (credentialId != null) {
				JSONObject credential = DomainHandler.getCredential(credentialId);
				if (credential != null) {
					addColumn("UserName", credential.getString("USER_NAME"), null);
					addColumn("Password", credential.getString("PASSWORD"), null);
				}
			}
			else{
				addColumn("UserName", "", null);
				addColumn("Password", "", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
