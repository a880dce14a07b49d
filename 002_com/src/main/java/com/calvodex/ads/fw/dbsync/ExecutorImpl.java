/*
 * Applies one replicated sync row to this installation. The row is a JSON object with MODULE_NAME,
 * OPERATION and a COLUMNS array of NAME, VALUE and ORIGINAL_VALUE entries. execute first checks
 * that sync is enabled for the module. It then hands settings modules (features, mail, proxy, SSO,
 * centralized settings, product APIs) to their handlers, rewrites product ids and favourite-report
 * ids into local values, and otherwise maps the module to a table where operation 1 inserts or
 * updates, 2 updates and 3 deletes. The private builders turn COLUMNS into criteria, rows, data
 * objects or flat JSON, converting each value through DBSyncModulesContainer's per-column sync
 * details.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutorImpl implements Executor
{
	/**
	 * Only the catch blocks and helper failures write to this logger; execute reports failures
	 * through its return value.
	 */
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Read once when the class loads; every table lookup below goes through this map, so a module
	 * without an entry yields a null table name.
	 */
	private static Map<String, String> moduleTableMap = DBSyncModulesContainer.getModuleTableMap();
	/**
	 * This overload answers true for any row; execute does not call it and uses the module-name
	 * overload further down instead.
	 */
	@Override
	public boolean canExecute(JSONObject row)
	{
		return true;
	}
	/**
	 * Compared with parentAppName, case-insensitively, to decide whether incoming feature rows are
	 * applied on this instance.
	 */
	private static String productName = CommonUtil.getProductName();
	private static String parentAppName = CommonUtil.getParentAppName();
	/**
	 * Returns "Success" for every path that does not throw, including a null row, a disabled
	 * module, an unknown operation or a row that is skipped; only a caught exception replaces it
	 * with that exception's message.
	 */
	@Override
	public String execute(JSONObject jsonRow)
	{
		String result = "Success";
		try
		{
			if(jsonRow != null)
			{
				String moduleName = jsonRow.getString("MODULE_NAME");
				// Defaults to true, so a module with no recorded sync flag is still processed.
				if(canExecute(moduleName))
				{
					if(moduleName.equalsIgnoreCase("ADSFeatures"))
					{
						if(productName.equalsIgnoreCase(parentAppName))
						{
							JSONObject newFeatures = getRowDetails(jsonRow);
							int operation = jsonRow.getInt("OPERATION");
							// Deletes (operation 3) of feature rows are ignored.
							if(operation == 1 || operation == 2)
							{

								// The PRODUCT_ID column carries a product name, which is turned
								// into this installation's numeric id before storing.
								String name = newFeatures.getString("PRODUCT_ID");
								Long productId = CommonUtil.getProductId(name);

								String featureName = newFeatures.getString("FEATURE_NAME");

								// getRowDetails stores every value as a string, so getBoolean has
								// to parse "true" or "false"; an absent column passes null rather
								// than false.
								Boolean isEnabled = newFeatures.has("IS_ENABLED") ? Boolean.valueOf(newFeatures.getBoolean("IS_ENABLED")) : null;

								String dbSyncModuleName = null;

								// A literal "null" string is treated the same as an absent column.
								if(newFeatures.has("DB_SYNC_MODULE_NAME") && !"null".equalsIgnoreCase(newFeatures.getString("DB_SYNC_MODULE_NAME")))
								{
									dbSyncModuleName = newFeatures.getString("DB_SYNC_MODULE_NAME");
								}

								Boolean isDBSyncEnabled = newFeatures.has("IS_DB_SYNC_ENABLED") ? Boolean.valueOf(newFeatures.getBoolean("IS_DB_SYNC_ENABLED")) : null;

								FeatureUtil.setFeatureDetails(productId, featureName, isEnabled, dbSyncModuleName, isDBSyncEnabled, true);
							}
						}
						return result;
					}
					else if(moduleName.equalsIgnoreCase("ProductSync"))
					{	
						boolean isNewMapping = false;
						// Non-empty REFERENCE_TABLES means product references are kept as names;
						// otherwise they are kept as numeric ids.
						JSONObject columnMapping = DBSyncModulesContainer.getColumnSyncDetailsForModule("ProductSync", "ProductId");
						if(columnMapping.getJSONArray("REFERENCE_TABLES").length() > 0)
						{
							isNewMapping = true;
						}
						
						JSONArray columns = jsonRow.getJSONArray("COLUMNS");
						for(int i=0;i<columns.length(); i++)
						{
							JSONObject column = columns.getJSONObject(i);
							if(column.getString("NAME").equalsIgnoreCase("ProductId"))
							{
								try
								{
									// Succeeds only when the value is a numeric product id.
									Long productId = column.getLong("VALUE");
									// Numeric value with name mapping: for example, VALUE "7"
									// becomes the name of product 7, and ORIGINAL_VALUE is
									// converted the same way.
									if(isNewMapping)
									{
										column.put("VALUE", CommonUtil.getProductName(productId.toString()));
										column.put("ORIGINAL_VALUE", CommonUtil.getProductName(column.getString("ORIGINAL_VALUE")) );
									}
									// Stops at the first ProductId column, whether or not it was
									// rewritten.
									break;
								}
								catch(Exception e)
								{
									// A non-numeric value is taken as a product name; under id
									// mapping, both the value and the original value are converted
									// to local ids. Under name mapping it is already in the right
									// form.
									if(!isNewMapping)
									{
										column.put("VALUE", CommonUtil.getProductId(column.getString("VALUE")));
										column.put("ORIGINAL_VALUE", CommonUtil.getProductId(column.getString("ORIGINAL_VALUE")) );
									}
									break;
								}
							}
						}
					}
					else if(moduleName.equalsIgnoreCase("ADSMailSettings"))
					{
						int operation = jsonRow.getInt("OPERATION");
						// Deletes of mail settings leave the local configuration unchanged.
						if(operation == 1 || operation == 2)
						{
							JSONObject newMailSettings = getRowDetails(jsonRow);
							String newServerName = newMailSettings.has("SERVER_NAME") ? newMailSettings.getString("SERVER_NAME") : null;
							// The literal string "null" arriving from the sync row means no
							// server.
							newServerName = "null".equalsIgnoreCase(newServerName) ? null : newServerName;

							JSONObject mailSettings = MailHandler.getMailSettings();
							String serverName = mailSettings.has("SERVER_NAME") ?  mailSettings.getString("SERVER_NAME") : null;

							/// sync only when a new server is given and no server is configured or it is the same one
							if(newServerName != null && (serverName == null || serverName.equalsIgnoreCase(newServerName)))
							{
								// parseMailID reduces "Name <address>" entries to the bare address
								// so the two sides compare equal despite display names.
								String fromMailId = mailSettings.has("FROM_MAIL_ID") ? parseMailID(mailSettings.getString("FROM_MAIL_ID")) : null;
								String newFromMailId = newMailSettings.has("FROM_MAIL_ID") ? parseMailID(newMailSettings.getString("FROM_MAIL_ID")) : null;

								/// dont sync if a server is configured and the existing from mail differs from the new one
								if(serverName == null || fromMailId == null || fromMailId.equalsIgnoreCase(newFromMailId))
								{
									// When an admin address is already set locally, the incoming
									// one is removed from the payload. Otherwise it is filled from
									// the incoming admin address or, when that is absent or
									// "null", from the incoming from address.
									if(mailSettings.has("ADMIN_MAIL_ID"))
									{
										newMailSettings.remove("ADMIN_MAIL_ID");
									}
									else
									{
										if(newMailSettings.has("ADMIN_MAIL_ID") && !"null".equalsIgnoreCase(newMailSettings.getString("ADMIN_MAIL_ID")))
										{
											newMailSettings.put("ADMIN_MAIL_ID", parseMailID(newMailSettings.getString("ADMIN_MAIL_ID")));
										}
										else
										{
											newMailSettings.put("ADMIN_MAIL_ID", newFromMailId);
										}
									}
									// The from address is sent only when the local side had no
									// server or no from address. Otherwise it is removed, since
									// reaching this point means it already matches.
									if(serverName == null || fromMailId == null)
									{
										newMailSettings.put("FROM_MAIL_ID", newFromMailId);
									}
									else
									{
										newMailSettings.remove("FROM_MAIL_ID");
									}

									// The incoming row carries the security value, not its key, so
									// the local key-to-value map is searched in reverse. Without a
									// match the string "null" is stored, and a missing
									// CONNECTION_SECURITY_ID column throws, which is caught as a
									// failed result.
									JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
									Iterator keys = jSecurityIDs.keys();
									String key = null;
									String connectionSecurityID = "null";
									while(keys.hasNext())
									{
										key = (String)keys.next();
										if(jSecurityIDs.getString(key).equals(newMailSettings.getString("CONNECTION_SECURITY_ID")))
										{
											connectionSecurityID = key;
											break;
										}
									}
									newMailSettings.put("CONNECTION_SECURITY_ID", connectionSecurityID);
									MailHandler.setMailSettings(newMailSettings, true);
								}
							}
							return result;
						}
						return result;
					}
					else if(moduleName.equalsIgnoreCase("ADSProxySettings"))
					{
						// optString gives "" for a missing SERVER_NAME, so the check below still
						// runs.
						JSONObject proxySettings = getRowDetails(jsonRow);
						String serverName = proxySettings.optString("SERVER_NAME");
						int operation = jsonRow.getInt("OPERATION");
						if(operation == 1 || operation == 2)
						{
							JSONObject proxy = ProxyHandler.getProxySettings();
							String srvName = proxy != null ? proxy.optString("SERVER_NAME") : "";
							// Applied when the local proxy has no server or the same one
							// (case-insensitive), and the incoming name is not "null". For
							// example, local "" with incoming "p1" applies, and local "p0" with
							// incoming "p1" does not.
							if((srvName.equalsIgnoreCase(serverName) || srvName.equals("")) && !serverName.equalsIgnoreCase("null"))
							{
								ProxyHandler.setProxySettings(proxySettings, true);
							}
							return result;
						}
						else if(operation == 3)
						{
							JSONObject proxy = new JSONObject();
							ProxyHandler.setProxySettings(proxy, true);
							return result;
						}
						return result;
					}
					
					//myfav reports
					if(moduleName.equalsIgnoreCase("ADSMyFavCategory"))
					{
						jsonRow = constructFavCategory(jsonRow); 
						if(jsonRow == null)
						{
							return result;
						}
					}
					// Report ids are only resolved for additions; updates and deletes keep the ids
					// already in the row.
					if(moduleName.equalsIgnoreCase("ADSMyFavReportParams") && jsonRow.getInt("OPERATION") == 1 )
					{	
						jsonRow = constructFavReportParams(jsonRow);
					}
					if(moduleName.equalsIgnoreCase("ADSMyFavReports"))
					{
						jsonRow = constructFavReport(jsonRow); 
						if(jsonRow == null)
						{
							return result;
						}
					}
					//my fav ends here
					
					// sso settings
					if(moduleName.equalsIgnoreCase("SSOConfig"))
					{
						JSONObject ssoConfig = constructJSONObject(jsonRow);
						boolean isDomainExists = ADSDomainHandler.checkDomainExists(ssoConfig.getString("DOMAIN_DNS_NAME"));
						if(isDomainExists)
						{
							NTLMSSOSettings.destroyNTLMService(ssoConfig.getString("DOMAIN_DNS_NAME"));
							NTLMSSOUtil.setSSOConfiguration(ssoConfig, true);
						}
						return result;
					}
					
					// centralised settings
					if(moduleName.equalsIgnoreCase("CentralizedSettings"))
					{
						JSONObject centralizedSettings = constructJSONObject(jsonRow);
						int operation = jsonRow.getInt("OPERATION");
						// Centralized-settings deletes are ignored.
						if(operation == 1 || operation == 2)
						{
							if(centralizedSettings.has("NTLM_ENABLED_PRODUCTS"))
							{
								JSONObject ntlmProducts = new JSONObject();
								String enabledProducts = centralizedSettings.getString("NTLM_ENABLED_PRODUCTS");
								// Keeps only the entry whose key matches this product's tag name.
								// For example, {"A":true,"B":false} on the product tagged "B"
								// becomes {"B":false}, and with no match it becomes {}.
								if(!enabledProducts.equalsIgnoreCase("null")) 
								{
									JSONObject product = new JSONObject(enabledProducts);
									Iterator keys = product.keys();
									String key;
									while(keys.hasNext())
									{
										key= (String)keys.next();
										String tagName = CommonUtil.getADSProductDetails(CommonUtil.getProductName()).getString("TAG_NAME");
										if(key.equalsIgnoreCase(tagName))
										{
											ntlmProducts.put(key, product.get(key));
										}
									}
									// Stored back as a JSON string, the same form in which it
									// arrived.
									centralizedSettings.put("NTLM_ENABLED_PRODUCTS", ntlmProducts.toString());
								}
							}
							CommonUtil.setCentralizedSettings(centralizedSettings, true);
						}
						return result;
					}
					// Only additions are applied, and APIs belonging to this installation's own
					// product id are not re-added.
					if(moduleName.equalsIgnoreCase("ADSProductAPIs"))
					{
						JSONObject apiDetails = convertToAPIDetails(jsonRow);
						int operation = jsonRow.getInt("OPERATION");
						if(operation == 1)
						{
							if(apiDetails.getLong("PRODUCT_ID") != CommonUtil.getProductId())
							{
								RestAPIUtil.addProductApis(apiDetails, true);
							}
						}
						
						return result;
					}
					// Generic path: modules not handled above, plus ProductSync and the rewritten
					// favourite rows. Writes go through the bean named DBSyncPersistence, while
					// getDataObject reads through the bean named Persistence.
					int operation = jsonRow.getInt("OPERATION");
					Persistence p = (Persistence) BeanUtil.lookup("DBSyncPersistence");
					if(operation == 3)
					{
						if(moduleName.equals("ProductSync"))
						{
							if(jsonRow != null)
							{
								String tableName = moduleTableMap.get(moduleName);
								JSONObject json = constructJSONObject(jsonRow);
								
								JSONObject columnMapping = DBSyncModulesContainer.getColumnSyncDetailsForModule("ProductSync", "ProductId");
								if(columnMapping.getJSONArray("REFERENCE_TABLES").length() > 0)
								{
									// Under name mapping the earlier rewrite left a product name
									// here, so it is turned back into an id for the PRODUCT_ID
									// column.
									json.put("ProductId", CommonUtil.getProductId(json.getString("ProductId")));
								}
								// Matches this product's rows that have no integrated product name
								// (null or empty). When there are none, only the row described by
								// all its columns is deleted; when there are some, every row with
								// this product id is deleted.
								Criteria criteriaWithPID =  new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), json.getString("ProductId"), QueryConstants.EQUAL);
								Criteria cr = criteriaWithPID.and(new Criteria(Column.getColumn(tableName,"INTEGRATED_PRODUCT_NAME"), null,QueryConstants.EQUAL));
								cr = cr.or(criteriaWithPID.and(new Criteria(Column.getColumn(tableName,"INTEGRATED_PRODUCT_NAME"), "" ,QueryConstants.EQUAL)));
								DataObject dO = p.get(tableName, cr);
								if(dO.isEmpty())
								{
									Criteria criteria = constructCriteria(jsonRow);
									if(criteria != null)
									{
										p.delete(criteria);
									}
									return result;
								}
								else
								{
									p.delete(criteriaWithPID);
									
								}
							}
							return result;
						}
						
						// constructCriteria returns null when no column has sync details, and then
						// nothing is deleted.
						Criteria criteria = constructCriteria(jsonRow);
						if(criteria != null)
						{
							p.delete(criteria);
						}
						return result;
					}
					else if(operation == 1)
					{
						// An add is applied as an upsert: the row is looked up by all its synced
						// columns, inserted when absent and merged into the fetched data object
						// when present. A replayed add therefore does not insert a duplicate.
						Row row = constructRow(jsonRow);
						if(row != null)
						{
							Criteria criteria = constructCriteria(jsonRow);
							if(criteria != null)
							{
								DataObject dO = p.get(moduleTableMap.get(moduleName), criteria);
								if(dO.isEmpty())
								{
									DataObject dataObject = new WritableDataObject();
									dataObject.addRow(row);
									p.add(dataObject);
									return result;
								}
								else
								{
									dO.updateRow(row);
									p.update(dO);
									return result;
								}
							}
						}
					}
					else if(operation == 2)
					{
						// Null here means constructDataObject failed and logged the cause, so the
						// update is skipped but still reported as "Success".
						DataObject dataObject = constructDataObject(jsonRow);
						if(dataObject != null)
						{
							p.update(dataObject);
						}
						return result;
					}
				}
				
			}
		}
		catch(Exception e)
		{
			// Falls back to toString for exceptions without a message, so the caller always
			// receives a non-null string.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			out.log(Level.INFO,"Unale to Execute DBSYNC for the module:"+jsonRow.optString("MODULE_NAME"));
			out.log(Level.FINE,"Unable to Execute Row - Reason : "+ result);
		}
		return result;
	}

	/**
	 * Builds an AND of equality conditions, one per column that has sync details, on the converted
	 * value. For example, columns A=1 and B=x give A = 1 AND B = x. Columns without details are
	 * ignored, and null is returned when none qualify.
	 */
	private Criteria constructCriteria(JSONObject jsonRow) throws Exception
	{
		Criteria result = null;

		if(jsonRow != null)
		{
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = moduleTableMap.get(moduleName);
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
			for(int i=0; i<jsonColumns.length(); i++)
			{
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.getString("VALUE");
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
				
				if(columnSyncDetails != null)
				{
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);
					Criteria criteria = new Criteria(new Column(tableName, columnSyncDetails.getString("COLUMN_NAME")), value, QueryConstants.EQUAL);
					if(result == null)
					{
						result = criteria;
					}
					else
					{
						result = result.and(criteria);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds a Row for the module's table from the current VALUEs. Each value is converted by the
	 * sync details and then to the column's declared type. Null or empty converted values are not
	 * set, so those columns stay unset in the row.
	 */
	private Row constructRow(JSONObject jsonRow) throws Exception
	{
		Row row = null;

		if(jsonRow != null)
		{
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = moduleTableMap.get(moduleName);
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
			row = new Row(tableName);
			for(int i=0; i<jsonColumns.length(); i++)
			{
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.getString("VALUE");
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
				
				if(columnSyncDetails != null)
				{
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);
					if(value != null && !value.isEmpty()){
						row.set(columnSyncDetails.getString("COLUMN_NAME"), MetaDataUtil.convert(value, row.getColumnType(columnSyncDetails.getString("COLUMN_NAME"))));
					}
				}
			}
		}

		return row;
	}

	/**
	 * Locates the existing row by the unique columns' ORIGINAL_VALUE and overwrites it with every
	 * synced column's new VALUE. For example, a key changed from "a" to "b" is found under "a" and
	 * then set to "b". Any failure is logged and the result, possibly null, is returned.
	 */
	private DataObject constructDataObject(JSONObject jsonRow)
	{
		DataObject result = null;

		try
		{
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = moduleTableMap.get(moduleName);
			List<String> uniqueColumnList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);

			Map<String,String> uniqueColumnValueMap = new HashMap<String,String>();
			Map<String,String> columnValueMap = new HashMap<String,String>();
			Map<String,String> updatableColumnValueMap = new HashMap<String,String>();
			JSONArray columnArray = jsonRow.getJSONArray("COLUMNS");
			for(int i=0; i<columnArray.length(); i++)
			{
				JSONObject jsonColumn = columnArray.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.getString("VALUE");
				String originalValue = jsonColumn.getString("ORIGINAL_VALUE");

				if(uniqueColumnList.contains(columnName))
				{
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
					if(columnSyncDetails != null)
					{
						// ORIGINAL_VALUE, not VALUE, is used for the lookup so a row whose key
						// column itself changed is still found.
						String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), originalValue, columnSyncDetails);
						uniqueColumnValueMap.put(columnSyncDetails.getString("COLUMN_NAME"), value);
					}
				}

				// Keyed by the incoming column name; a repeated name keeps its last value.
				columnValueMap.put(columnName, columnValue);
			}

			result = getDataObject(tableName, uniqueColumnValueMap);
			for(String columnName : columnValueMap.keySet())
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
				String value = columnValueMap.get(columnName);
				if(columnSyncDetails != null)
				{
					value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), value, columnSyncDetails);
					updatableColumnValueMap.put(columnSyncDetails.getString("COLUMN_NAME"), value);
				}
			}
			// When no local row matches, the empty data object is returned unchanged, and updating
			// it has no row to change.
			if(!result.isEmpty())
			{
				// Only the first matching row is changed, even if the unique columns match
				// several.
				Row row = result.getFirstRow(tableName);
				for(String columnName : updatableColumnValueMap.keySet())
				{
					row.set(columnName, MetaDataUtil.convert(updatableColumnValueMap.get(columnName), row.getColumnType(columnName)));
				}
				result.updateRow(row);
			}
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, " ", ex);
		}
		return result;
	}

	/**
	 * Reads the table with an AND of equality conditions over every map entry; HashMap order does
	 * not matter for an AND.
	 */
	private DataObject getDataObject(String tableName, Map<String,String> condition) throws Exception
	{
		DataObject result = null;
		Persistence p = (Persistence) BeanUtil.lookup("Persistence");
		Criteria criteria = null;

		Set<String> keySet = condition.keySet();
		for(String columnName : keySet)
		{
			if(criteria == null)
			{
				criteria = new Criteria(new Column(tableName, columnName), condition.get(columnName), QueryConstants.EQUAL);
			}
			else
			{
				criteria = criteria.and(new Column(tableName, columnName), condition.get(columnName), QueryConstants.EQUAL);
			}
		}

		result = p.get(tableName, criteria);

		return result;
	}
	/**
	 * PRODUCT_NAME becomes the local PRODUCT_ID, API_PARAMS is parsed into a JSONArray and every
	 * other column is copied as a string. On failure the partial object is returned, and execute's
	 * getLong("PRODUCT_ID") then throws if that key was never set.
	 */
	private static JSONObject convertToAPIDetails(JSONObject jsonRow) {
		JSONObject result = new JSONObject();
		try {
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
			for(int i=0; i<jsonColumns.length(); i++)
			{
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				if(columnName.equalsIgnoreCase("PRODUCT_NAME"))
				{
					result.put("PRODUCT_ID", CommonUtil.getProductId(jsonColumn.getString("VALUE")));
				}
				else if(columnName.equalsIgnoreCase("API_PARAMS"))
				{
					result.put(columnName, new JSONArray(jsonColumn.getString("VALUE")));
				}
				else
				{
					result.put(columnName, jsonColumn.getString("VALUE"));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return result;
	}
	/**
	 * Collects the columns into a flat object, asks MyFavRepHandler for the local report id and
	 * writes it into the FAV_REP_ID column's VALUE. If that column is absent, index stays 0 and
	 * the first column receives the id.
	 */
	public JSONObject constructFavReportParams(JSONObject jsonRow) throws Exception
	{
		int index = 0;
		JSONObject json = new JSONObject();
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		for(int i=0;i<jsonColumns.length(); i++)
		{
			JSONObject jsonColumn = jsonColumns.getJSONObject(i);
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
			if(jsonColumn.getString("NAME").equals("FAV_REP_ID"))
			{
				index = i;
			}
		}
		json = MyFavRepHandler.getReportId(json);
		jsonColumns.getJSONObject(index).put("VALUE", json.getLong("FAV_REP_ID"));
		jsonRow.put("COLUMNS", jsonColumns);
		return jsonRow;
	}
	
	/**
	 * Replaces LOGIN_ID with the local login of USERNAME. The login is resolved in the application
	 * domain when IS_PRODUCT_USER is "true", and by DNS and flat domain names otherwise. Returns
	 * null when no local login exists. On additions the PRIORITY column is also replaced by what
	 * setCategoryDetails returns.
	 */
	public JSONObject constructFavCategory(JSONObject jsonRow) throws Exception
	{
		int priIndex=0, loginIndex=0;
		JSONObject json = new JSONObject();
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		for(int i=0;i<jsonColumns.length(); i++)
		{
			JSONObject jsonColumn = jsonColumns.getJSONObject(i);
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
			if(jsonColumn.getString("NAME").equals("PRIORITY"))
			{
				priIndex = i;
			}
			if(jsonColumn.getString("NAME").equals("LOGIN_ID"))
			{
				loginIndex = i;
			}
		}
		// The string comparison relies on constructing the flat object from column VALUEs, which
		// may be strings; a boolean true would not equal "true" here.
		if(json.getString("IS_PRODUCT_USER").equals("true"))
		{
			String domainName = CommonUtil.getApplicationDomainName();
			if(CommonUtil.getLoginId(json.getString("USERNAME"), domainName) == null)
			{
				return null;
			}
			json.put("LOGIN_ID", CommonUtil.getLoginId(json.getString("USERNAME"), domainName));
			jsonColumns.getJSONObject(loginIndex).put("VALUE", json.getLong("LOGIN_ID"));
		}
		else
		{
			// Only the domain branch also rewrites ORIGINAL_VALUE, so criteria built from original
			// values match the local login.
			String domainDNSName = json.getString("DOMAIN_DNS_NAME");
			String domainFlatName = json.getString("DOMAIN_FLAT_NAME");
			if(CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName,domainFlatName) == null)
			{
				return null;
			}
			json.put("LOGIN_ID", CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName,domainFlatName));
			jsonColumns.getJSONObject(loginIndex).put("VALUE", json.getLong("LOGIN_ID"));
			jsonColumns.getJSONObject(loginIndex).put("ORIGINAL_VALUE", json.getLong("LOGIN_ID"));
		}
		
		if(jsonRow.getInt("OPERATION") == 1)
		{
			json = MyFavRepHandler.setCategoryDetails(json);
			jsonColumns.getJSONObject(priIndex).put("VALUE", json.getLong("PRIORITY"));
		}
		jsonRow.put("COLUMNS", jsonColumns);
		return jsonRow;
	}
	/**
	 * Resolves the user's local login the same way as constructFavCategory, then replaces
	 * CATEGORY_ID with the local id of the category named in CATEGORY_NAME. Its ORIGINAL_VALUE is
	 * set to the id of the original category name. Returns null when the login is unknown.
	 */
	public JSONObject constructFavReport(JSONObject jsonRow) throws Exception
	{
		// Overwritten in both branches before use; 0 is never passed on.
		Long loginId = 0l;
		int catIndex=0;
		String catName = null, oldCatName = null;
		JSONObject json = new JSONObject();
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		for(int i=0;i<jsonColumns.length(); i++)
		{
			JSONObject jsonColumn = jsonColumns.getJSONObject(i);
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
			if(jsonColumn.getString("NAME").equals("CATEGORY_NAME"))
			{
				// getString throws when ORIGINAL_VALUE is missing, so oldCatName stays null only
				// when there is no CATEGORY_NAME column at all.
				catName = jsonColumn.getString("VALUE");
				oldCatName = jsonColumn.getString("ORIGINAL_VALUE");
			}
			if(jsonColumn.getString("NAME").equals("CATEGORY_ID"))
			{
				catIndex = i;
			}
		}
		if(json.getString("IS_PRODUCT_USER").equals("true"))
		{
			String domainName = CommonUtil.getApplicationDomainName();
			if(CommonUtil.getLoginId(json.getString("USERNAME"), domainName) == null)
			{
				return null;
			}
			loginId = CommonUtil.getLoginId(json.getString("USERNAME"), domainName);
			json.put("CATEGORY_ID", MyFavRepHandler.getCategoryId(catName, loginId));
			jsonColumns.getJSONObject(catIndex).put("VALUE", json.getLong("CATEGORY_ID"));
			
			if(oldCatName != null)
			{
				json.put("OLD_CATEGORY_ID", MyFavRepHandler.getCategoryId(oldCatName, loginId));
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("OLD_CATEGORY_ID"));
			}
			else{
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("CATEGORY_ID"));
			}
			
			
		}
		else
		{
			String domainDNSName = json.getString("DOMAIN_DNS_NAME");
			String domainFlatName = json.getString("DOMAIN_FLAT_NAME");
			if(CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName, domainFlatName) == null)
			{
				return null;
			}
			loginId = CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName,domainFlatName);
			json.put("CATEGORY_ID", MyFavRepHandler.getCategoryId(catName, loginId));
			jsonColumns.getJSONObject(catIndex).put("VALUE", json.getLong("CATEGORY_ID"));
			
			if(oldCatName != null)
			{
				json.put("OLD_CATEGORY_ID", MyFavRepHandler.getCategoryId(oldCatName, loginId));
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("OLD_CATEGORY_ID"));
			}
			else{
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("CATEGORY_ID"));
			}
		
		}
		jsonRow.put("COLUMNS", jsonColumns);
		return jsonRow;
	}
	
	/**
	 * Flattens COLUMNS into NAME to string VALUE; a repeated name keeps its last value.
	 */
	public static JSONObject constructJSONObject(JSONObject row) throws Exception
	{
		JSONObject json = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for(int i=0;i<columns.length(); i++)
		{
			JSONObject column = columns.getJSONObject(i);
			json.put(column.getString("NAME"), column.getString("VALUE"));
		}
		return json;
	}
	/**
	 * Splits a comma-separated list and keeps the part inside angle brackets for each entry. For
	 * example, "Name <p>,q" becomes "p,q". Input with no tokens, or any exception, returns the
	 * input unchanged. Entries keep surrounding spaces, so "a, b" becomes "a, b".
	 */
	private String parseMailID(String mailId) throws Exception
	{
		try
		{
			StringTokenizer st = new StringTokenizer(mailId, ",");
			String individualMailId = null;
			String finalMailId = null;
			while(st.hasMoreTokens())
			{
				individualMailId = st.nextToken();
				if(individualMailId.contains("<") && individualMailId.contains(">"))
				{
					StringTokenizer stz = new StringTokenizer(individualMailId, "<>");
					while(stz.hasMoreTokens())
					{
						// Skips the display-name token before the bracket and keeps the next one,
						// the address.
						stz.nextToken();
						individualMailId= stz.nextToken();
					}
				}
				if(finalMailId == null)
					finalMailId = individualMailId;
				else
					finalMailId = finalMailId + "," + individualMailId;
			}
			if(finalMailId == null)
			{
				return mailId;
			}
			return finalMailId;
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception while converting MAIL ID : " + e.getMessage());
			return mailId;
		}
	}
	/**
	 * Values are stored as strings, which is why callers parse booleans with getBoolean and
	 * compare against the literal "null".
	 */
	private JSONObject getRowDetails(JSONObject row) throws Exception
	{
		JSONObject rowDetails = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for(int i = 0; i < columns.length(); i++)
		{
			JSONObject column = columns.getJSONObject(i);
			rowDetails.put(column.getString("NAME"), column.getString("VALUE"));
		}
		return rowDetails;
	}
	/**
	 * Sync stays enabled unless the module's details carry IS_DB_SYNC_ENABLED set to false. A
	 * failed lookup prints its stack trace and also leaves it enabled.
	 */
	protected boolean canExecute(String moduleName)
	{
		boolean canExecute = true;
		try
		{
			JSONObject moduleDetails = FeatureUtil.getDBSyncModuleDetails(moduleName);
			if(moduleDetails.has("IS_DB_SYNC_ENABLED"))
			{
				canExecute = moduleDetails.getBoolean("IS_DB_SYNC_ENABLED");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return canExecute;
	}
}
