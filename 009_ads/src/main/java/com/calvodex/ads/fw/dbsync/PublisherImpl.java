/*
 * Turns changed persistence rows into sync events. Each addRow looks up the row's module from its
 * table and checks canPublish. It then opens an event row with createRow, adds columns through
 * addColumn and finishes with addRowtoEvent, in that order. Column names and values are mapped
 * through DBSyncModulesContainer in constructColumn. Favourite-report modules get extra columns
 * for the login, the category name or the report details. The ADSProductAPIS module is built from
 * REST API details instead of from the row's own columns.
 */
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

public class PublisherImpl extends Publisher{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Maps a table's original name to its sync module name; read once when the class loads and
	 * shared by all instances.
	 */
	protected static Map<String,String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
	
	@Override
	public void addRow(Row row) throws Exception
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		if (canPublish(moduleName))
		{
			// Product API rows take their own path and skip the operation index checks below.
			if(moduleName.equalsIgnoreCase("ADSProductAPIS")) 
			{
				addProductApi(row);
			}
			else
			{
				// For operation index 3 only the module's unique columns are sent; an operation
				// index other than 3 or 1 publishes nothing.
				if(operation == 3)
				{
					createRow(moduleName,operation);
					//filter primary table, and get actual module table details
					List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
					for(String uniqueColumn:uniqueColumns)
					{
						JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, uniqueColumn);
						if(columnSyncDetails != null) {
							JSONObject column = constructColumn(row, columnSyncDetails);
							addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
							// Favourite categories also carry the owner's login details, and
							// favourite reports carry the category name plus the category owner's
							// login details; passing 0 as the old category id makes the original
							// name equal the current one.
							if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.optString("NAME").equals("LOGIN_ID"))
							{
								getLoginDetails(Long.valueOf(column.optString("VALUE", null)));
							}
							if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.optString("NAME").equals("CATEGORY_ID"))
							{
								JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.optString("VALUE", null)));
								constructCategoryDetails(Long.valueOf(column.optString("VALUE", null)),0l);
								getLoginDetails(json.getLong("LOGIN_ID"));
							}
						}
					}			
					addRowtoEvent();
				}
				else if(operation == 1)
				{
					// For operation index 1 every column of the row is tried, and columns without
					// sync details for this table are skipped.
					List<Object> columnList = row.getColumns();
					createRow(moduleName,operation);
					for(Object columnName:columnList)
					{
						JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
						if(columnSyncDetails != null) {
							JSONObject column = constructColumn(row, columnSyncDetails);
							addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
							// Report params get the referenced favourite report's details added as
							// further columns.
							if(moduleName.equalsIgnoreCase("ADSMyFavReportParams") && column.optString("NAME").equals("FAV_REP_ID"))
							{
								constructFavReportParams(column);
							}
							if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.optString("NAME").equals("LOGIN_ID"))
							{
								getLoginDetails(Long.valueOf(column.optString("VALUE", null)));
							}
							if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.optString("NAME").equals("CATEGORY_ID"))
							{
								JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.optString("VALUE", null)));
								constructCategoryDetails(Long.valueOf(column.optString("VALUE", null)),0l);
								getLoginDetails(json.getLong("LOGIN_ID"));
							}
						}
					}
					// ProductSync rows also carry this server's product name as both value and
					// original value.
					if(moduleName.equalsIgnoreCase("ProductSync")) {
						String productName = CommonUtil.getProductName();
						addColumn("PUBLISHER_PRODUCT_NAME", productName, productName);
					}
					addRowtoEvent();
				}
			}
		}
	}
	
	/**
	 * The method should be called only for update of a tableRow.
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception
	{
		// Columns in the list that have no sync details for this table are skipped, as in the
		// other addRow.
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		if (canPublish(moduleName))
		{
			// Unique columns are appended to the caller's list, which is changed in place, so an
			// update always carries the identifying columns even when only other columns changed.
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for(String uniqueColumn:uniqueColumns)
			{
				if(!columnList.contains(uniqueColumn))
				{
					columnList.add(uniqueColumn);
				}
			}
			
			
			
			createRow(moduleName,operation);
			for(String columnName : columnList)
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if(columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
					if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.optString("NAME").equals("LOGIN_ID"))
					{
						getLoginDetails(Long.valueOf(column.optString("VALUE", null)));
					}
					if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.optString("NAME").equals("CATEGORY_ID"))
					{
						JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.optString("VALUE", null)));
						// Here the original CATEGORY_ID is passed, so a report moved between
						// categories carries both the new and the old category name.
						constructCategoryDetails(Long.valueOf(column.optString("VALUE", null)),Long.valueOf(column.optString("ORIGINAL_VALUE", null)));
						getLoginDetails(json.getLong("LOGIN_ID"));
					}
				}
			}
			addRowtoEvent();
		}
	}
	
	/**
	 * Reads the current and original raw values of the table column named by COLUMN_NAME and
	 * passes each, as a string, through DBSyncModulesContainer.getColumnValue. It returns them
	 * under NAME (the module's column name), VALUE and ORIGINAL_VALUE, and a null value is stored
	 * as the string "null".
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception
	{
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));
		if(columnSyncDetails != null)
		{
			value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
			
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));
		if(value != null)
		{
			result.put("VALUE", value.toString());
		}
		else
		{
			result.put("VALUE", "null");
		}
		if(originalValue != null)
		{
			result.put("ORIGINAL_VALUE", originalValue.toString());
		}else
		{
			result.put("ORIGINAL_VALUE", "null");
		}
		return result;
	}

	/**
	 * Publishes a product API row only when this server is the parent product or the row belongs
	 * to this product. PRODUCT_ID is replaced by PRODUCT_NAME and API_ID is left out. Any
	 * exception is logged at INFO and not rethrown.
	 */
	private void addProductApi(Row row) {
		try {
			Long productId = (Long)row.get("PRODUCT_ID");

			if(CommonUtil.isParentProduct() || productId.equals(CommonUtil.getProductId())){
				int operation = row.getOperationIndex();
				Long apiId = (Long) row.get("API_ID");
				JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);
				// The event is handed on unless the API details carry IS_DB_SYNC_ENABLED as false;
				// the row is still built in that case.
				boolean isAllowedonDBSync = true ;
				if(apiId != null){
					if(apiDetails.has("IS_DB_SYNC_ENABLED"))
						isAllowedonDBSync=apiDetails.getBoolean("IS_DB_SYNC_ENABLED");

					createRow("ADSProductAPIS",operation);

					JSONArray columns = apiDetails.names();
					for(int i=0; i<columns.length(); i++)
					{
						String columnName = columns.optString(i, null);
						if(columnName.equalsIgnoreCase("PRODUCT_ID")){
							addColumn("PRODUCT_NAME", CommonUtil.getProductName(productId.toString()), "");
						}
						else if(columnName.equalsIgnoreCase("API_ID")){
							// API_ID is not synced.
						}
						else{
							Object colDetails = apiDetails.get(columnName);
							addColumn(columnName, colDetails.toString(), "");
						}
					}
					if(isAllowedonDBSync){
						addRowtoEvent();
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
	}
	
	/**
	 * Reads the FAV_REP_ID value from the given column as a long, fetches that report's details,
	 * and adds each detail key as a column with a null original value.
	 */
	public void constructFavReportParams(JSONObject jsonRow) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put(jsonRow.optString("NAME"), jsonRow.get("VALUE"));
		json = MyFavRepHandler.getReportDetails(json.getLong("FAV_REP_ID"));
		Iterator<String> jsonIterator = json.keys();
		while(jsonIterator.hasNext())
		{
			String key = jsonIterator.next();
			addColumn(key, json.optString(key, null), null);
		}
	}
	
	/**
	 * Looks up the AaaLogin row for the id and adds USERNAME, DOMAIN_NAME and IS_PRODUCT_USER,
	 * which is true only when the domain equals the application's domain. Value and original value
	 * are the same, and when no row matches, no columns are added.
	 */
	public void getLoginDetails(long loginId) throws Exception
	{
		String tableName = "AaaLogin";
		Criteria crLoginId = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get(tableName, crLoginId);
		JSONObject json = new JSONObject();
		if(!dataObj.isEmpty())
		{
			json.put("USERNAME",(String) dataObj.getRow(tableName).get("NAME"));
			json.put("DOMAIN_NAME",(String) dataObj.getRow(tableName).get("DOMAINNAME"));
			if(json.optString("DOMAIN_NAME").equals(CommonUtil.getApplicationDomainName()))
			{
				json.put("IS_PRODUCT_USER", true);
			}
			else
			{
				json.put("IS_PRODUCT_USER", false);
			}
		}
		Iterator<String> jsonIterator = json.keys();
		while(jsonIterator.hasNext())
		{
			String key = jsonIterator.next();
			addColumn(key, json.optString(key, null), json.optString(key, null));
		}
		
	}
	
	/**
	 * Adds CATEGORY_NAME with the name of categoryId as value and, as original, the name of
	 * oldCategoryId unless that is 0. Example: categoryId 7 with oldCategoryId 4 gives value
	 * name(7) and original name(4); oldCategoryId 0 gives name(7) for both.
	 */
	private void constructCategoryDetails(Long categoryId,Long oldCategoryId) throws Exception
	{
		JSONObject json = new JSONObject();
		String key = "CATEGORY_NAME";
		Long id;
		
		if(oldCategoryId == 0)
		{
			id = categoryId;
		}
		else
		{
			id = oldCategoryId;
		}
		addColumn(key, MyFavRepHandler.getCategoryName(categoryId), MyFavRepHandler.getCategoryName(id));
	}

	/**
	 * Defaults to true, so a module whose details lack IS_DB_SYNC_ENABLED, or whose lookup throws,
	 * is still published.
	 */
	protected boolean canPublish(String moduleName) {
		boolean canPublish = true;
		try {
			JSONObject moduleDetails = FeatureUtil.getDBSyncModuleDetails(moduleName);
			if(moduleDetails.has("IS_DB_SYNC_ENABLED"))
				canPublish = moduleDetails.getBoolean("IS_DB_SYNC_ENABLED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canPublish;
	}

}
