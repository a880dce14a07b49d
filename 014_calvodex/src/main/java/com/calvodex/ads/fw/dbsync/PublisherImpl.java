package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class concrete implementation of {@link Publisher}. It is used to
 * construct the event row in the event.
 */
public class PublisherImpl extends Publisher {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	/**
	 * This will construct the event row for the specified row details. First
	 * identify the module for the row. For a delete, construct the event row
	 * from the unique columns of the module; for an add, construct it from all
	 * columns of the row.
	 * 
	 * @param row
	 *            the row for which event details are constructed
	 * @throws Exception
	 *             throws in case of errors while constructing the event row
	 *             details
	 */
	@Override
	public void addRow(Row row) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		// The table name is mapped to a sync module. Modules whose sync is turned off publish
		// nothing.
		String moduleName = tableModuleMap.get(tableName);
		if(canPublish(moduleName)) {
			if(moduleName.equalsIgnoreCase("ADSProductAPIS")) {
				addProductApi(row);
			} else if (operation == 3) {
				createRow(moduleName, operation);
				List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
				for (String uniqueColumn : uniqueColumns) {
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, uniqueColumn);
					if (columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.getString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
						// Favourite categories and reports also carry the login name and domain,
						// and reports carry the category name, alongside the numeric ids.
						if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.getString("NAME").equals("LOGIN_ID")) //NO i18N
						{
							getLoginDetails(Long.valueOf(column.getString("VALUE")));
						}
						if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.getString("NAME").equals("CATEGORY_ID")) //NO i18N
						{
							JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.getString("VALUE")));
							constructCategoryDetails(Long.valueOf(column.getString("VALUE")), 0L);
							getLoginDetails(json.getLong("LOGIN_ID"));
						}
					}
				}
				addRowtoEvent();
			} else if(operation == 1) {
				List<Object> columnList = row.getColumns();
				createRow(moduleName, operation);
				for (Object columnName : columnList) {
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if (columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.getString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
						if(moduleName.equalsIgnoreCase("ADSMyFavReportParams") && column.getString("NAME").equals("FAV_REP_ID")) //NO i18N
						{
							constructFavReportParams(column);
						}
						if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.getString("NAME").equals("LOGIN_ID")) //NO i18N
						{
							getLoginDetails(Long.valueOf(column.getString("VALUE")));
						}
						if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.getString("NAME").equals("CATEGORY_ID")) //NO i18N
						{
							JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.getString("VALUE")));
							constructCategoryDetails(Long.valueOf(column.getString("VALUE")), 0L);
							getLoginDetails(json.getLong("LOGIN_ID"));
						}
					}
				}
				// ProductSync add rows are stamped with this product's name as both the value and
				// the original value.
				if(moduleName.equalsIgnoreCase("ProductSync")) {
					String productName = CommonUtil.getProductName();
					addColumn("PUBLISHER_PRODUCT_NAME", productName, productName);
				}
				addRowtoEvent();
			}
		}
	}

	/**
	 * This will construct the event row for the specified row details. Then
	 * construct event rows for the modifications.
	 * 
	 * @param row
	 *            the row for which update details are constructed
	 * @param columnList
	 *            the column list for which update detials are constructed
	 * @throws Exception
	 *             throws in case of errors while constructing the update event row
	 *             details
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		if(canPublish(moduleName)) {
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for (String uniqueColumn : uniqueColumns) {
				// The unique columns are appended to the caller's list itself, so an update always
				// carries the keys needed to match the row on the receiving side.
				if (!columnList.contains(uniqueColumn)) {
					columnList.add(uniqueColumn);
				}
			}
			createRow(moduleName, operation);
			for (String columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.getString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
					if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.getString("NAME").equals("LOGIN_ID")) //NO i18N
					{
						getLoginDetails(Long.valueOf(column.getString("VALUE")));
					}
					if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.getString("NAME").equals("CATEGORY_ID")) //NO i18N
					{
						JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.getString("VALUE")));
						// An update passes the original category id, so both the new and the old
						// category names are sent.
						constructCategoryDetails(Long.valueOf(column.getString("VALUE")),Long.valueOf(column.getString("ORIGINAL_VALUE")));
						getLoginDetails(json.getLong("LOGIN_ID"));
					}
				}
			}
			addRowtoEvent();
		}
	}

	/**
	 * This will construct the column json details for the specified row with the
	 * specified column sync details.
	 * 
	 * @param row
	 *            the row from which column details will be retrieved
	 * @param columnSyncDetails
	 *            the details of the column present in the table
	 * @return the json details of the column
	 * @throws Exception
	 *             throws in case of errors while constructing the column details.
	 */
	private JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();
		Object value = null;
		// VALUE and ORIGINAL_VALUE both pass through getColumnValue for the column's table. A null
		// result is stored as JSONObject.NULL, so the key is always present.
		Object originalValue = row.getOriginalValue(columnSyncDetails.getString("COLUMN_NAME"));
		if (columnSyncDetails != null) {
			value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),columnSyncDetails.getString("COLUMN_NAME"),stringValue, columnSyncDetails);
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),columnSyncDetails.getString("COLUMN_NAME"),stringValue, columnSyncDetails);
		}
		// The column is published under its module column name, not its table column name.
		result.put("NAME", columnSyncDetails.getString("MODULE_COLUMN_NAME"));
		if(value != null) {
			result.put("VALUE", value.toString());
		} else {
			result.put("VALUE", JSONObject.NULL);
		}
		if(originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		} else {
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}
		return result;
	}

	private void addProductApi(Row row) {
		try {
			int operation = row.getOperationIndex();
			Long apiId = (Long) row.get("API_ID");
			Long productId = (Long) row.get("PRODUCT_ID");
			JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);
			boolean isAllowedonDBSync = true;
			if (apiId != null) {
				// The row is still built when the API has IS_DB_SYNC_ENABLED false, but it is only
				// added to the event when the flag is absent or true.
				if(apiDetails.has("IS_DB_SYNC_ENABLED")) {
					isAllowedonDBSync = apiDetails.getBoolean("IS_DB_SYNC_ENABLED");
				}
				createRow("ADSProductAPIS", operation);
				JSONArray columns = apiDetails.names();
				for (int i = 0; i < columns.length(); i++) {
					String columnName = columns.getString(i);
					// PRODUCT_ID is sent as the product's name and API_ID is left out. Every
					// column gets an empty original value.
					if (columnName.equalsIgnoreCase("PRODUCT_ID")) {
						addColumn("PRODUCT_NAME", CommonUtil.getProductName(productId.toString()), "");
					} else if (!columnName.equalsIgnoreCase("API_ID")) {
						Object colDetails = apiDetails.get(columnName);
						addColumn(columnName, colDetails.toString(), "");
					}
				}
				if(isAllowedonDBSync) {
					addRowtoEvent();
				}
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so one bad API row does not stop the rest of the
			// publish.
			out.log(Level.INFO, "",e);
		}
	}
	
	public void constructFavReportParams(JSONObject jsonRow) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put(jsonRow.getString("NAME"), jsonRow.get("VALUE"));
		// Every field of the favourite report's details is added as a column with a null original
		// value.
		json = MyFavRepHandler.getReportDetails(json.getLong("FAV_REP_ID"));

		Iterator<String> jsonIterator = json.keys(); 
		while (jsonIterator.hasNext())
		{
			String key = jsonIterator.next();
			addColumn(key, json.getString(key), null);
		}
	}
	
	public void getLoginDetails(long loginId) throws Exception
	{
		String tableName = "AaaLogin";
		Criteria crLoginId = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), Long.valueOf(loginId), 0);
		DataObject dataObj = CommonUtil.getPersistence().get(tableName, crLoginId);
		JSONObject json = new JSONObject();
		// If no login matches, no columns are added. Otherwise USERNAME, DOMAIN_NAME and
		// IS_PRODUCT_USER are added, with IS_PRODUCT_USER true only when the domain equals the
		// application's domain.
		if(!dataObj.isEmpty())
		{
			json.put("USERNAME", (String)dataObj.getRow(tableName).get("NAME"));
			json.put("DOMAIN_NAME", (String)dataObj.getRow(tableName).get("DOMAINNAME"));
			if(json.getString("DOMAIN_NAME").equals(CommonUtil.getApplicationDomainName()))
			{
				json.put("IS_PRODUCT_USER", true);
			}
			else
			{
				json.put("IS_PRODUCT_USER", false);
			}
		}
		Iterator<String> jsonIterator = json.keys(); 
		while (jsonIterator.hasNext())
		{
			String key = jsonIterator.next();
			addColumn(key, json.getString(key), json.getString(key));
		}
	}
	
	private void constructCategoryDetails(Long categoryId, Long oldCategoryId) throws Exception
	{
		JSONObject json = new JSONObject();
		String key = "CATEGORY_NAME";
		// An oldCategoryId of 0 marks an add or delete. In that case the original name is the
		// current category's name.
		Long id = oldCategoryId == 0 ? categoryId : oldCategoryId;
		addColumn(key, MyFavRepHandler.getCategoryName(categoryId), MyFavRepHandler.getCategoryName(id));
	}

	protected boolean canPublish(String moduleName) {
		// Publishing defaults to allowed when the module details lack IS_DB_SYNC_ENABLED or cannot
		// be read.
		boolean canPublish = true;
		try {
			JSONObject moduleDetails = FeatureUtil.getDBSyncModuleDetails(moduleName);
			if(moduleDetails.has("IS_DB_SYNC_ENABLED")) {
				canPublish = moduleDetails.getBoolean("IS_DB_SYNC_ENABLED");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canPublish;
	}
}
