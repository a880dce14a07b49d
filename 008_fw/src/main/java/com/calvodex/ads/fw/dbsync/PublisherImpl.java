/*
 * Turns changed persistence rows into sync events for the modules that their tables map to,
 * provided that module's DB sync flag is not switched off. Each published row follows the same
 * sequence: createRow opens it with a module name and operation index, addColumn calls fill it,
 * and addRowtoEvent hands it over. Column values come from constructColumn, which maps table
 * columns to module column names and values. Favourite-report, favourite-category and
 * mail-settings modules get extra columns looked up from other tables or handlers. Product API
 * rows go through their own path. The table-to-module map is static and shared by every instance.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.mail.MailHandler;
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
	
	/**
	 * Records exceptions that addProductApi catches and does not rethrow.
	 */
	private static java.util.logging.Logger out = Logger.getLogger("ADSDBSyncLogger");
	
	/**
	 * Read once when the class loads; both addRow overloads look up each row's original table name
	 * in it.
	 */
	protected static Map<String,String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap(); 
	
	/**
	 * Product API rows go to addProductApi whatever their operation. Deletes publish only the
	 * module's unique columns. Updates publish every column the row reports. Any other operation
	 * index on another module adds nothing.
	 */
	public void addRow(Row row) throws Exception
	{
		int operation = row.getOperationIndex(); 
		String tableName = row.getOriginalTableName();
		// A table with no module mapping gives a null module name, and such a row is not
		// published.
		String moduleName = PublisherImpl.tableModuleMap.get(tableName);
		if(moduleName != null && canPublish(moduleName)) {
			if(moduleName.equalsIgnoreCase("ADSProductAPIS")) {
				addProductApi(row);
			}
			// operation index 3: delete
			else if(operation == 3)
			{
				createRow(moduleName, operation);
				// A unique column that has no sync details for this table is skipped.
				List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
				for(String uniqueColumn : uniqueColumns)
				{
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, uniqueColumn);
					if(columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails) ;
						addColumn(column.optString("NAME",null), column.optString("VALUE") ,  column.optString("ORIGINAL_VALUE"));
						// Long.valueOf throws on the text "null" that constructColumn writes for a
						// missing value, so a null LOGIN_ID ends the method with an exception.
						if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.optString("NAME").equals("LOGIN_ID")) {
							getLoginDetails(Long.valueOf(column.optString("VALUE",null)));
						}
						if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.optString("NAME").equals("CATEGORY_ID")) {
							JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.optString("VALUE",null)));
							// Passing 0 as the old id makes constructCategoryDetails use the
							// current category's name for both the new and the original
							// CATEGORY_NAME.
							constructCategoryDetails(Long.valueOf(column.optString("VALUE",null)), 0l);
							getLoginDetails(json.getLong("LOGIN_ID"));
						}
					}
				}
				addRowtoEvent();
			}
			// operation index 1: update
			else if(operation == 1) {
				// Each column entry is matched to sync details by its toString name.
				List<Object> columnList = row.getColumns();
				createRow(moduleName, operation);
				for(Object columnName : columnList)
				{
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if(columnSyncDetails != null) {
						JSONObject column = constructColumn(row, columnSyncDetails) ;
						// The mail server name is not added directly; constructMailCredentialObj
						// decides which columns stand in for it.
						if(moduleName.equalsIgnoreCase("ADSMailSettings") && column.optString("NAME").equalsIgnoreCase("SERVER_NAME")) {
							constructMailCredentialObj(column);
						} else {
							addColumn(column.optString("NAME",null), column.optString("VALUE") ,  column.optString("ORIGINAL_VALUE"));
							if(moduleName.equalsIgnoreCase("ADSMyFavReportParams") && column.optString("NAME").equals("FAV_REP_ID")) {
								// Adds every field of the favourite report's details alongside
								// FAV_REP_ID.
								constructFavReportParams(column);
							}
							if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.optString("NAME").equals("LOGIN_ID")) {
								getLoginDetails(Long.valueOf(column.optString("VALUE",null)));
							}
							if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.optString("NAME").equals("CATEGORY_ID")) {
								JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.optString("VALUE",null)));
								constructCategoryDetails(Long.valueOf(column.optString("VALUE",null)), 0l);
								getLoginDetails(json.getLong("LOGIN_ID"));
							}
						}
					}
				}
				// ProductSync updates also carry the publishing product's name, used as both the
				// new and the original value.
				if(moduleName.equalsIgnoreCase("ProductSync")){
					String productName = CommonUtil.getProductName();
					addColumn("PUBLISHER_PRODUCT_NAME", productName, productName);
				}
				addRowtoEvent();
			}
		}
	}
	
	/**
	 * Publishes the caller's columns plus any of the module's unique columns that are missing, for
	 * any operation index. Missing unique columns are appended to columnList itself, so the
	 * caller's list grows.
	 */
	public void addRow(Row row, List<String> columnList) throws Exception{
		
		int operation = row.getOperationIndex(); 
		String tableName = row.getOriginalTableName();
		String moduleName = PublisherImpl.tableModuleMap.get(tableName);
		if(canPublish(moduleName)) {
		List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
		for(String uniqueColumn : uniqueColumns)
		{
			if(!columnList.contains(uniqueColumn))
			{
				columnList.add(uniqueColumn);
			}
		}
		createRow(moduleName, operation);
		for(String columnName : columnList)
		{
			JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
			if(columnSyncDetails != null) {
				JSONObject column = constructColumn(row, columnSyncDetails) ;
				if(moduleName.equalsIgnoreCase("ADSMailSettings") && column.optString("NAME").equalsIgnoreCase("SERVER_NAME")) {
					constructMailCredentialObj(column);
				} else {
					addColumn(column.optString("NAME",null), column.optString("VALUE") ,  column.optString("ORIGINAL_VALUE"));
					if(moduleName.equalsIgnoreCase("ADSMyFavCategory") && column.optString("NAME").equals("LOGIN_ID")) {
						getLoginDetails(Long.valueOf(column.optString("VALUE",null)));
					}
					if(moduleName.equalsIgnoreCase("ADSMyFavReports") && column.optString("NAME").equals("CATEGORY_ID")) {
						JSONObject json = MyFavRepHandler.getCategoryDetails(Long.valueOf(column.optString("VALUE",null)));
						// An ORIGINAL_VALUE of "null" becomes 0, which means the category has no
						// earlier value. Example: value 7 and original 5 give a new CATEGORY_NAME
						// from category 7 and an original from category 5. Value 7 and original
						// "null" give the name of 7 for both.
						constructCategoryDetails(Long.valueOf(column.optString("VALUE",null)), "null".equals(column.optString("ORIGINAL_VALUE",null)) ? 0l : Long.valueOf(column.optString("ORIGINAL_VALUE",null)));
						getLoginDetails(json.getLong("LOGIN_ID"));
					}
				}
			}
		}
		addRowtoEvent();
		}
	}
	
	/**
	 * Returns NAME, VALUE and ORIGINAL_VALUE for one column. NAME is MODULE_COLUMN_NAME. Both
	 * values are read by COLUMN_NAME, turned into strings and passed through
	 * DBSyncModulesContainer.getColumnValue. A null result is stored as the text "null", never as
	 * a JSON null.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception{
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));
		if(columnSyncDetails != null) {
			value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));
		
		if(value != null) {
			result.put("VALUE", value.toString());
		}else {
			result.put("VALUE", "null");
		}
		
		if(originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		}else {
			result.put("ORIGINAL_VALUE", "null");
		}
		return result;
	}
	
	/**
	 * A product that is not the parent publishes only rows for its own product id. Any exception
	 * is logged and the row is dropped, not rethrown.
	 */
	private void addProductApi(Row row) {
		try {
			Long productId = (Long) row.get("PRODUCT_ID");
			if(!CommonUtil.isParentProduct() && !productId.equals(CommonUtil.getProductId())) {
				return ;
			}
			int operation = row.getOperationIndex();
			Long apiId = (Long) row.get("API_ID");
			JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);
			// Publishing stays on when the API details lack IS_DB_SYNC_ENABLED. When the flag is
			// false, the row is still built but addRowtoEvent is skipped.
			boolean isAllowedonDBSync = true;
			if(apiId != null) {
				if(apiDetails.has("IS_DB_SYNC_ENABLED")) {
					isAllowedonDBSync = apiDetails.getBoolean("IS_DB_SYNC_ENABLED");
				}
				
				createRow("ADSProductAPIS", operation);
				
				JSONArray columns = apiDetails.names();
				
				String columnName;
				Object colDetails;
				
				for(int i=0; i< columns.length(); i++) {
					columnName = columns.optString(i, null);
					// PRODUCT_ID is sent as PRODUCT_NAME and API_ID is left out. Every column gets
					// an empty original value.
					if(columnName.equalsIgnoreCase("PRODUCT_ID")) {
						addColumn("PRODUCT_NAME", CommonUtil.getProductName(productId.toString()),"");
						continue;
					}
					if(columnName.equalsIgnoreCase("API_ID")) {
						continue;
					}
					colDetails = apiDetails.get(columnName);
					addColumn(columnName, colDetails.toString(), "");
				}
				if(isAllowedonDBSync) { 
					addRowtoEvent();
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "",e);
		}
	}
	
	/**
	 * Puts the column's value under its name so it can be read back as a long. Each field of the
	 * report's details then becomes a column with a null original value.
	 */
	public void constructFavReportParams(JSONObject jsonRow) throws Exception{
		
		JSONObject json = new JSONObject();
		json.put(jsonRow.optString("NAME"), (Object)jsonRow.get("VALUE"));
		
		json =MyFavRepHandler.getReportDetails(json.getLong("FAV_REP_ID"));
		
		Iterator<String> jsonIterator = json.keys();
		
		while(jsonIterator .hasNext()) {
			String key = jsonIterator .next();
			addColumn(key, json.optString(key, null), null);
		}
	}
	
	/**
	 * Adds USERNAME, DOMAIN_NAME and IS_PRODUCT_USER, each with the same new and original value.
	 * IS_PRODUCT_USER is true only when the login's domain equals the application domain name.
	 * When no AaaLogin row matches, nothing is added.
	 */
	public void getLoginDetails(long loginId) throws Exception {
		String tableName = "AaaLogin";
		// comparator 0: equal
		Criteria crLoginId = new Criteria(Column.getColumn(tableName,"LOGIN_ID"), loginId , 0);
		DataObject dataObj = CommonUtil.getPersistence().get(tableName, crLoginId);
		JSONObject json = new JSONObject();
		if(!dataObj.isEmpty()) {
			json.put("USERNAME", (String)dataObj.getRow(tableName).get("NAME"));
			json.put("DOMAIN_NAME", (String)dataObj.getRow(tableName).get("DOMAINNAME"));
			if(json.optString("DOMAIN_NAME").equals(CommonUtil.getApplicationDomainName())) {
				json.put("IS_PRODUCT_USER", true);
			}
			else {
				json.put("IS_PRODUCT_USER", false);
			}
		}
		Iterator<String> jsonIterator = json.keys();
		
		while(jsonIterator .hasNext()) {
			String key = jsonIterator .next();
			addColumn(key, json.optString(key, null), json.optString(key, null));
		}	
	}
	
	private void constructCategoryDetails(Long categoryId,Long oldCategoryId ) throws Exception {
		
		JSONObject json = new JSONObject();
		String key = "CATEGORY_NAME";
		// An old id of 0 means there is no earlier category, so the original name is looked up
		// with the current id.
		Long id = oldCategoryId == 0 ? categoryId : oldCategoryId;
		addColumn(key, MyFavRepHandler.getCategoryName(categoryId), MyFavRepHandler.getCategoryName(id));
	}
	
	/**
	 * Returns false only when the module's details hold IS_DB_SYNC_ENABLED set to false. If
	 * reading the details throws, the stack trace is printed and the method returns true.
	 */
	protected boolean canPublish(String moduleName) {
		boolean canPublish = true;
		try {
			JSONObject moduleDetails = FeatureUtil.getDBSyncModuleDetails(moduleName);
			if(moduleDetails.has("IS_DB_SYNC_ENABLED")) {
				canPublish = moduleDetails.getBoolean("IS_DB_SYNC_ENABLED");
			} 
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
		return canPublish;
	}
	
	/**
	 * When modern mail settings are configured, SERVER_NAME is sent as SERVER_HOST_NAME, followed
	 * by each field of the mail credential details. Otherwise the column is added unchanged.
	 */
	private void constructMailCredentialObj( JSONObject column ) throws Exception{
		boolean isModernMailSetting = MailHandler.isModernMailSettingConfigured();
		if(isModernMailSetting) {
			addColumn("SERVER_HOST_NAME", column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
			JSONObject json = MailHandler.constructMailCredentialDetails();
			Iterator<String> jsonIterator = json.keys();
			while(jsonIterator .hasNext()) {
				String key = jsonIterator .next();
				addColumn(key, json.optString(key, null), json.optString("ORIGINAL_VALUE"));
			}	
		} else {
			addColumn(column.optString("NAME",null), column.optString("VALUE") ,  column.optString("ORIGINAL_VALUE"));
		}
	}
	
}
