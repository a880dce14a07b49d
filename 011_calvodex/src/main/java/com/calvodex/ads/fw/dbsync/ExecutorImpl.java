/*
 * Applies one replicated database row to the local store. The row is a JSON object with
 * MODULE_NAME, OPERATION and a COLUMNS array of NAME, VALUE and ORIGINAL_VALUE entries. execute
 * first gates the row through canExecute(String). It then either hands the row to a
 * module-specific handler (mail, proxy, SSO, technicians, product APIs, feature flags, access
 * hosts) or rewrites some column values and falls into a generic path. There, OPERATION 1 adds or
 * updates, 2 updates and 3 deletes through rows, criteria and data objects built by the helpers,
 * all resolving tables through the static moduleTableMap.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;

import java.util.Arrays;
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

public class ExecutorImpl implements Executor {
	
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Maps a module name to its local table name. canExecute refuses any module with no entry
	 * here, so every branch of execute needs its module listed, including the special ones that
	 * never touch a table.
	 */
	protected static Map<String, String> moduleTableMap = null;
	/**
	 * Compared with parentAppName in the ADSFeatures branch. When the two match ignoring case,
	 * every incoming feature row is applied; otherwise only the names in syncAllowedADSFeatures
	 * are.
	 */
	protected static String productName = CommonUtil.getProductName();
	protected static String parentAppName = CommonUtil.getParentAppName();
	
	/******************************************************************************************************************
	 * static block to load the module to table mapping used for DB sync execution
	 *****************************************************************************************************************/
	
	static
	{
		moduleTableMap = DBSyncModulesContainer.getModuleTableMap();
	}
	
	/**
	 * Feature names that the ADSFeatures branch applies even on a product that is not the parent
	 * application.
	 */
	List syncAllowedADSFeatures =  Arrays.asList("FW_PRODUCT_ACCESS_HOSTS_SYNC");
	
	@Override
	public boolean canExecute(JSONObject row)
	{
		return true;
	}
	
	/**
	 * Returns "Success" both for applied rows and for skipped ones (a null row, a refused module,
	 * unmet handler conditions, an unknown OPERATION). Only a caught exception changes the result,
	 * to its message or, when that is null, to its toString. Several handlers return early.
	 * ProductSync, ADSMyFavCategory, ADSMyFavReportParams and ADSMyFavReports only rewrite the
	 * COLUMNS array in place and then continue into the generic persistence path below.
	 */
	@Override
	public String execute(JSONObject jsonRow)
	{
		String result = "Success";
		
		try
		{
			if(jsonRow != null)
			{
				String moduleName = jsonRow.optString("MODULE_NAME", null);
				String publisherProductName = jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME", null);
				if(canExecute(moduleName))
				{
					if(moduleName.equalsIgnoreCase("FwProductAccessHostDetails"))
					{
						// All fields are read before the operation is tested, so even a delete row
						// must carry IS_CUSTOM and a numeric LAST_USED_TIME; otherwise a read
						// throws and the row ends with an error result. getRowDetails holds every
						// value as text, and getBoolean and getLong parse texts such as "true" and
						// "12345".
						int operation = jsonRow.getInt("OPERATION");
					    JSONObject details = getRowDetails(jsonRow);
					    String hostName = details.getString("HOST_NAME");
					    Boolean isCustomHost = details.getBoolean("IS_CUSTOM");
					    Long eventProductId = CommonUtil.getProductId(details.optString("PRODUCT_ID"));
					    Long lastUsedTime = details.getLong("LAST_USED_TIME");

					    // Codes: 1 adds the host, 2 refreshes its last-used time, 3 deletes it.
					    // Any other code does nothing and still returns "Success".
					    if(operation == 1) {
					    	ProductAccessHostHandler.addHost(eventProductId,hostName,lastUsedTime,isCustomHost);
					    } else if(operation == 2) {
					    	ProductAccessHostHandler.updateHostUsageTime(eventProductId,hostName,lastUsedTime);
					    } else if(operation == 3) {
					    	ProductAccessHostHandler.deleteHost(eventProductId,details.getString("HOST_NAME"));
					    }
						
						return result;
					}
					if(moduleName.equalsIgnoreCase("ADSFeatures")) {
				        JSONObject newFeatures = getRowDetails(jsonRow);
				        String featureName = newFeatures.optString("FEATURE_NAME", null);
				        // Feature rows are applied only for add (1) and update (2); deletes are
				        // ignored. An absent IS_ENABLED or IS_DB_SYNC_ENABLED is passed on as null
				        // rather than false.
				        if (syncAllowedADSFeatures.contains(featureName) || productName.equalsIgnoreCase(parentAppName)) {
				          int operation = jsonRow.getInt("OPERATION");
				          if (operation == 1 || operation == 2) {
				            String name = newFeatures.optString("PRODUCT_ID", null);
				            Long productId = CommonUtil.getProductId(name);
				            Boolean isEnabled = newFeatures.has("IS_ENABLED") ? Boolean.valueOf(newFeatures.getBoolean("IS_ENABLED")) : null;
				            String dbSyncModuleName = null;
				            // getRowDetails turns a JSON null VALUE into the text "null", so that
				            // text is treated like a missing DB_SYNC_MODULE_NAME and leaves
				            // dbSyncModuleName null.
				            if (newFeatures.has("DB_SYNC_MODULE_NAME") && !"null".equalsIgnoreCase(newFeatures.optString("DB_SYNC_MODULE_NAME", null))) {
				              dbSyncModuleName = newFeatures.optString("DB_SYNC_MODULE_NAME", null);
				            }
				            Boolean isDBSyncEnabled = newFeatures.has("IS_DB_SYNC_ENABLED") ? Boolean.valueOf(newFeatures.getBoolean("IS_DB_SYNC_ENABLED")) : null;
				            FeatureUtil.setFeatureDetails(productId, featureName, isEnabled, dbSyncModuleName, isDBSyncEnabled, true);
				          } 
				        } 
				        return result;
				      } else {
						// Before the generic path, the first ProductId column is converted to suit
						// the local column mapping. With reference tables configured (the new
						// mapping), a numeric VALUE such as 101 becomes the product name for
						// "101", and ORIGINAL_VALUE is converted too. Without them, a VALUE
						// holding a name makes getLong throw, and the catch turns VALUE and
						// ORIGINAL_VALUE into product ids. A numeric VALUE under the old mapping,
						// or a name under the new one, is left as it is.
						if(moduleName.equalsIgnoreCase("ProductSync"))
						{
							boolean isNewMapping = false;
							JSONObject columnMapping = DBSyncModulesContainer.getColumnSyncDetailsForModule("ProductSync", "ProductId");
			                if(columnMapping.getJSONArray("REFERENCE_TABLES").length()>0)
			                {
			                	isNewMapping = true;
			                }
							JSONArray columns = jsonRow.getJSONArray("COLUMNS");
							for (int i = 0; i < columns.length(); i++) 
	    		            {
	    		                JSONObject column = columns.getJSONObject(i);
	    		               
	    		                if(column.optString("NAME").equalsIgnoreCase("ProductId"))
	    	    				{
	    		                	try
	    		                	{ 
		    		                	Long productId = column.getLong("VALUE");
		    		                	if(isNewMapping)
		    		                	{
		    		                		column.put("VALUE", CommonUtil.getProductName(productId.toString()));
		    			                	column.put("ORIGINAL_VALUE", CommonUtil.getProductName(column.optString("ORIGINAL_VALUE", null)));
		    		                	}
	    		                	}
	    		                	catch (Exception e) {
	    			                	if(!isNewMapping)
	    			                	{
	    			                		column.put("VALUE", CommonUtil.getProductId(column.optString("VALUE", null)));
	        			                	column.put("ORIGINAL_VALUE", CommonUtil.getProductId(column.optString("ORIGINAL_VALUE", null)));
	    			                	}
									}
	    		                	// The loop stops at the first ProductId column, whether or not
	    		                	// it was converted.
	    		                	break;
		    				   	}
	    		            }
						}
						else
						if(moduleName.equalsIgnoreCase("ADSMailSettings"))
						{
							// Reads the incoming and local mail settings and applies the incoming
							// ones only when the two are compatible; each rejection still returns
							// "Success". The incoming SERVER_NAME falls back to SERVER_HOST_NAME,
							// and the text "null" or an empty name counts as no server.
							int operation = jsonRow.getInt("OPERATION");
	    			    	if(operation == 1 || operation == 2) //To avoid deletion of mail settings.
	    					{
	    						boolean isModernMailSettingEnabled = MailHandler.isModernMailSettingEnabled(CommonUtil.getProductId()); 
	    			    		JSONObject newMailSettings = getRowDetails(jsonRow);
	    			    		String newServerName = newMailSettings.optString("SERVER_NAME", newMailSettings.optString("SERVER_HOST_NAME",null));
	    			    		
	    			    		newServerName = (!("null".equalsIgnoreCase(newServerName)) && !("".equalsIgnoreCase(newServerName))) ? newServerName : null;
	    			    		
	    			    		boolean isNewMailSettingIsSMTPModern = newMailSettings.has("IS_MODERN_SMTP_AUTH") ? newMailSettings.getBoolean("IS_MODERN_SMTP_AUTH") : false;
	    			    		String newFromMailId = newMailSettings.has("FROM_MAIL_ID") ? parseMailID(newMailSettings.optString("FROM_MAIL_ID", null)) : null;
	    			    		String newMailSettingMode = newMailSettings.has("MAIL_SETTING_TYPE") ?  newMailSettings.getString("MAIL_SETTING_TYPE") : "SMTP"; 
	    			    		String serverName = null;
		    					String fromMailId = null;
		    					String mailSettingMode = "SMTP";
		    					boolean isMailSettingIsSMTPModern = false;
		    					JSONObject mailSettings = MailHandler.getMailSettings();
		    					
	    					
	    						serverName = mailSettings.optString("SERVER_NAME", null);
	    						fromMailId = mailSettings.has("FROM_MAIL_ID") ? parseMailID(mailSettings.optString("FROM_MAIL_ID",null)) : null;
	    						mailSettingMode = mailSettings.has("MAIL_SETTING_TYPE") ?  mailSettings.getString("MAIL_SETTING_TYPE") : "SMTP";
	    						isMailSettingIsSMTPModern = mailSettings.has("IS_MODERN_SMTP_AUTH") ? mailSettings.getBoolean("IS_MODERN_SMTP_AUTH") : false;
	    						boolean isMailConfigured = MailHandler.isMailConfigured();
	    						// There are three rejections. The first is a row using modern SMTP
	    						// auth or API mode while modern mail settings are disabled for
	    						// this product. The second is local mail configured with a
	    						// different MAIL_SETTING_TYPE, ignoring case. The third is local
	    						// mail configured with a different modern-SMTP flag. Example:
	    						// local SMTP is configured and the incoming mode is API, so the
	    						// second test skips the row.
	    						if((!isModernMailSettingEnabled && (isNewMailSettingIsSMTPModern || newMailSettingMode.equals("API"))) || (isMailConfigured && (!(mailSettingMode.equalsIgnoreCase(newMailSettingMode)))) || isMailConfigured && (isNewMailSettingIsSMTPModern != isMailSettingIsSMTPModern))
	    						{
	    							return result;
	    						}
	    						else if(isMailConfigured && (isNewMailSettingIsSMTPModern || newMailSettingMode.equals("API")))
	    						{
	    							// When local mail is configured and the row uses modern SMTP
	    							// or API mode, the client id of both sides must match. The
	    							// incoming CREDENTIAL is JSON text and is parsed here, while
	    							// the local one is already an object. CLIENT_ID falls back to
	    							// CLIENT_KEY, and when the local settings have no CREDENTIAL
	    							// the check passes.
	    							JSONObject newCredentialObj = new JSONObject(newMailSettings.getString("CREDENTIAL")).getJSONObject("CREDENTIAL_JSON");
	    							JSONObject credentialObj = mailSettings.has("CREDENTIAL")?mailSettings.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON"):null;
	    							String newClientId =  newCredentialObj.optString("CLIENT_ID",newCredentialObj.optString("CLIENT_KEY"));
	    							String clientId = credentialObj != null ? credentialObj.optString("CLIENT_ID",credentialObj.optString("CLIENT_KEY")) : null;
	    							if(clientId != null && !clientId.equalsIgnoreCase(newClientId))
	    							{
		    							return result;
	    							}
	    						}
	    				    	
	    			    		if(((newServerName != null && (serverName==null || (serverName.equalsIgnoreCase(newServerName.toString())))) || newMailSettings.optString("MAIL_SETTING_TYPE").equalsIgnoreCase("API"))) {
	    			    			if(((serverName == null) || (fromMailId == null) || fromMailId.equalsIgnoreCase(newFromMailId))) {	
	    			    				
	    			    				// ADMIN_MAIL_ID precedence: the local value wins. Next
	    			    				// comes the parsed incoming one, unless it is missing or
	    			    				// the text "null". Last comes the parsed incoming from
	    			    				// address.
	    			    				if(mailSettings.has("ADMIN_MAIL_ID"))
	    			    				{
	    			    					newMailSettings.put("ADMIN_MAIL_ID",mailSettings.get("ADMIN_MAIL_ID"));
	    			    					
	    			    				}
	    			    		      else if(newMailSettings.has("ADMIN_MAIL_ID") && !("null".equalsIgnoreCase(newMailSettings.optString("ADMIN_MAIL_ID", null))))
	    			    		      {
	    			    		    	  newMailSettings.put("ADMIN_MAIL_ID",parseMailID(newMailSettings.optString("ADMIN_MAIL_ID",null)));
	    			    		      }
	    			    		      else
	    			    		      {
	    			    		    	  newMailSettings.put("ADMIN_MAIL_ID",newFromMailId);
	    			    		      }
	    			    			
	    			    				// Once the local side has both a server and a from
	    			    				// address, its raw FROM_MAIL_ID is kept. Otherwise the
	    			    				// parsed incoming address is written.
	    			    				if(serverName != null && fromMailId!=null)
	    			    				{
	    			    					newMailSettings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID"));
	    			    				}
	    			    				else
	    			    				{
	    			    					newMailSettings.put("FROM_MAIL_ID", newFromMailId);
	    			    				}
	    			    				// Dropped so that the row's HTML-format flag is not passed
	    			    				// to setMailSettings.
	    			    				newMailSettings.remove("ENABLE_HTML_FORMAT");	
	    			    				
    			    					// For SMTP, the incoming CONNECTION_SECURITY_ID is matched
    			    					// against the values of the local connection-security map
    			    					// and replaced by the key of the match. When nothing
    			    					// matches, the text "null" is stored instead.
    			    					if(newMailSettingMode.equalsIgnoreCase("SMTP")) {
		    			    				JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
		    			    				Iterator keys = jSecurityIDs.keys();
		    			    				String connectionSecurityID = "null";
		    			    				while(keys.hasNext()) {
		    			    					String key= (String)keys.next();
		    			    					if(jSecurityIDs.optString(key).equals(newMailSettings.optString("CONNECTION_SECURITY_ID", null))) {
		    			    						connectionSecurityID = key;
		    			    						break;
		    			    					}
		    			    				}
		    			    				newMailSettings.put("CONNECTION_SECURITY_ID", connectionSecurityID);
							                
						    				}
	    			    				
	    			    			    // The server is stored under SERVER_NAME, so an incoming
	    			    			    // SERVER_HOST_NAME is renamed before saving.
	    			    			    if(newMailSettings.has("SERVER_HOST_NAME"))
	    			    			    {
	    			    			    	newMailSettings.put("SERVER_NAME",newMailSettings.getString("SERVER_HOST_NAME"));
	    			    			    	newMailSettings.remove("SERVER_HOST_NAME");
	    			    			    }
	    			    			    MailHandler.setMailSettings(newMailSettings, true);
	    			    			}	
	    			    		}
	    					}
	    					return result;
						}
						else
						if(moduleName.equalsIgnoreCase("ADSProxySettings"))
						{
							// Add or update is applied only when the local proxy has no server
							// name or the same one ignoring case, and the incoming name is not the
							// text "null". Example: local "" with incoming "p1" is applied; local
							// "p0" with incoming "p1" is skipped. A null local proxy counts as
							// unconfigured because srvName stays empty.
							JSONObject proxySettings = getRowDetails(jsonRow);
			    			String serverName = proxySettings.optString("SERVER_NAME");
			    			int operation = jsonRow.getInt("OPERATION");
			    			if(operation == 1 || operation == 2) 
			    			{
			    				JSONObject proxy = ProxyHandler.getProxySettings();
			    				String srvName="";
	    						if(proxy != null) srvName = proxy.optString("SERVER_NAME");
			    				if(!srvName.equalsIgnoreCase(serverName) && !srvName.equals("") || serverName.equalsIgnoreCase("null"))
		    					{
		    						return result;
		    					}
		    					else
		    					{
			    					ProxyHandler.setProxySettings(proxySettings, true);
		    					}
			    			}
			    			else 
			    			if(operation == 3) //delete clears the proxy settings
			    			{
    							JSONObject proxy = new JSONObject();
	    						ProxyHandler.setProxySettings(proxy, true);
			    			}
			    			return result;
						}
						else
						if(moduleName.equalsIgnoreCase("ADSMyFavCategory")) {			    			
			    			// constructFavCategory swaps the user name for a local LOGIN_ID and,
			    			// on add, fills PRIORITY. A null result means the user has no local
			    			// login and the row is dropped; otherwise the rewritten row continues
			    			// to the generic path.
			    			jsonRow = constructFavCategory(jsonRow);
			    			if(jsonRow == null) {
			    				return result;
			    			}
						}
						else if(moduleName.equalsIgnoreCase("TechnicianSync")){
							// Technician modules are ignored unless the centralised technician
							// feature is enabled here. Add and update pass the parsed
							// DelegationDetails object and RoleDetails array, both of which arrive
							// as JSON text. Delete removes the technician for the publisher's
							// product, and the delegation cache is cleared after either.
							if(!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_FEATURE")){
								return result;
							}
							int operation = jsonRow.getInt("OPERATION");
							JSONObject userdetails = getRowDetails(jsonRow);
				            String userName = userdetails.getString("NAME");
				            String domainName = userdetails.getString("DOMAINNAME");
				            // Only the exact text "true" marks a product user; "TRUE" or a missing
				            // value gives false. TECHNICIAN_STATUS defaults to ACTIVE.
				            boolean isproductUser = userdetails.optString("IS_PRODUCT_USER","false").equals("true"); 
				            String userStatus = userdetails.optString("TECHNICIAN_STATUS","ACTIVE");
				            // Read with getString, so a row without the publisher tag throws and
				            // returns an error result.
				            String publisherProductTagName = jsonRow.getString("PUBLISHER_PRODUCT_TAG_NAME");
							Long productId = CommonUtil.getProductIdByTagName(publisherProductTagName);
							if( operation == 1 || operation == 2 ){	  
								JSONObject delegationDetails = null;
								if( userdetails.has("DelegationDetails")){
									delegationDetails = new JSONObject(userdetails.getString("DelegationDetails"));
								}
								JSONArray roleDetails = null;
								if( userdetails.has("RoleDetails")){
									roleDetails = new JSONArray(userdetails.optString("RoleDetails"));
								}
								CentralisedTechnicianHandler.addOrUpdateCentralisedTechnician(operation, userName, domainName, delegationDetails, roleDetails, productId,isproductUser,userStatus);
					            }
							else if(operation == 3){
								TechnicianHandler.deleteProductTechnician(userName, domainName, productId,isproductUser);
							}
							TechnicianUtil.clearDelegationCache();
							return result;
						}
						else if(moduleName.equalsIgnoreCase("TechnicianStatusSync"))
						{
							// Status rows update one technician for the publisher's product. NAME,
							// DOMAINNAME and TECHNICIAN_STATUS are required, and IS_PRODUCT_USER
							// defaults to false.
							if(!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_FEATURE")){
								return result;
							}
							JSONObject details = getRowDetails(jsonRow);
							String userName = details.getString("NAME");
							String domainName = details.getString("DOMAINNAME");
							boolean isproductUser = details.optString("IS_PRODUCT_USER","false").equals("true"); 
							String status = details.getString("TECHNICIAN_STATUS");
							Long productId = CommonUtil.getProductIdByTagName(publisherProductName); 
							TechnicianHandler.updateProductTechnicianStatus(userName, domainName, isproductUser, status, productId); 
							return result;
						}
						else if(moduleName.equalsIgnoreCase("TechnicianRoleSync"))
						{
							if(!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_FEATURE")){
								return result;
							}
							int operation = jsonRow.getInt("OPERATION");
							JSONObject details = getRowDetails(jsonRow);
							Long productId =  CommonUtil.getProductIdByTagName(publisherProductName);
							if(operation==1 || operation ==2 ){
								// NAME_OLD comes from the column's ORIGINAL_VALUE through
								// getRowDetails, so an update can carry the role's previous name.
								// It is null when the row has no ORIGINAL_VALUE for NAME.
								TechnicianHandler.addorUpdateTechnicianRoles(details.getString("NAME"), details.optString("NAME_OLD",null), productId);
							}
							else if(operation==3){
								TechnicianHandler.deleteTechnicianRoles(details.getString("NAME"), productId);
							}
							return result;
						}
						else if(TechnicianUtil.isTechnicianDelegationSyncModule(publisherProductName, moduleName)){
							// Modules that TechnicianUtil lists as delegation-sync modules for the
							// publisher product go to handleDelegationSyncModule, under the same
							// feature check.
							if(!FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_FEATURE")){
								return result;
							}
							handleDelegationSyncModule(moduleName, jsonRow);
							return result;
						}
					}
					// On add only, the report reference is resolved to the local FAV_REP_ID before
					// the generic insert.
					if(moduleName.equalsIgnoreCase("ADSMyFavReportParams")) {
		        		int operation = jsonRow.getInt("OPERATION");
		        		if(operation == 1) {			    			
				    		jsonRow = constructFavReportParams(jsonRow);
				    	}
					}
					// Rows whose user has no local login are dropped; otherwise CATEGORY_ID is
					// resolved locally before the generic path.
					if(moduleName.equalsIgnoreCase("ADSMyFavReports")) {
		    			jsonRow = constructFavReport(jsonRow);
		    			if(jsonRow == null) {
		    				return result;
		    			}
					}
					// Applied for any OPERATION, but only when the domain exists locally, FIPS
					// mode is off and the NTLM library is present. The running NTLM service for
					// the domain is destroyed before the new configuration is stored.
					if(moduleName.equalsIgnoreCase("SSOConfig")) 
					{
		        		JSONObject ssoConfig = getRowDetails(jsonRow);	
		        		boolean isDomainExists = ADSDomainHandler.checkDomainExists(ssoConfig.optString("DOMAIN_DNS_NAME", null));
		        		if(isDomainExists && !CommonUtil.isFIPSModeEnabled() && NTLMSSOUtil.isNTLMJarPresent())
		        		{
		        			NTLMSSOSettings.destroyNTLMService(ssoConfig.optString("DOMAIN_DNS_NAME", null));
			        		NTLMSSOUtil.setSSOConfiguration(ssoConfig,true);
		        		}
		        		return result;
					}	
					else
					if(moduleName.equalsIgnoreCase("CentralizedSettings"))
					{
						// On add or update, NTLM_ENABLED_PRODUCTS, a JSON object held as text, is
						// cut down to the entry whose key matches this product's TAG_NAME ignoring
						// case. Example: {"A":true,"B":false} on product B is stored as
						// {"B":false}. The text "null" is passed through unchanged.
						JSONObject centralizedSettings = getRowDetails(jsonRow);
						int operation = jsonRow.getInt("OPERATION");
		                if(operation == 1 || operation == 2) 
		                {
		                	if(centralizedSettings.has("NTLM_ENABLED_PRODUCTS"))
		                	{
		                		JSONObject ntlmProducts = new JSONObject();
			    				String enabledProducts = centralizedSettings.optString("NTLM_ENABLED_PRODUCTS", null);
			    				if(!enabledProducts.equalsIgnoreCase("null"))
			    				{
			    					JSONObject product = new JSONObject(enabledProducts);
			    					Iterator keys = product.keys();
			    					while(keys.hasNext())
			    		        	{
			    						String key = (String)keys.next();
			    						String tagName = CommonUtil.getADSProductDetails(CommonUtil.getProductName()).optString("TAG_NAME",null);
			    						if(key.equalsIgnoreCase(tagName))
			    						{
			    							ntlmProducts.put(key, product.get(key));
			    						}
		    				       }
		    				   
			    				   centralizedSettings.put("NTLM_ENABLED_PRODUCTS", ntlmProducts.toString());
			    				}
		                	}
		                	CommonUtil.setCentralizedSettings(centralizedSettings,true);
		                }
		                return result;				
					}
					else
					if(moduleName.equalsIgnoreCase("ADSProductAPIs")) //public api update
					{
						// Only adds are handled, and never for this product's own APIs. With a
						// publisher tag, the API is saved unless this is the parent product and
						// the API belongs to a product other than the publisher. Without a tag,
						// the API is added only when no entry exists yet for that product and API
						// name.
						JSONObject apiDetails = convertToAPIDetails(jsonRow);
						int operation = jsonRow.getInt("OPERATION");
		                if(operation == 1) {
							if(apiDetails.getLong("PRODUCT_ID") != CommonUtil.getProductId()) {
								if(jsonRow.has("PUBLISHER_PRODUCT_TAG_NAME")) {
									String publisherProductTagName = jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME", null);
									boolean isSourceProductAPI = apiDetails.getLong("PRODUCT_ID") == CommonUtil.getProductIdByTagName(publisherProductTagName);
									if(CommonUtil.isParentProduct() && !isSourceProductAPI) {
										return result;
									}
									RestAPIUtil.saveProductApis(apiDetails, true);
								} else {
									String apiName = apiDetails.optString("API_NAME", null);
									long productId = apiDetails.getLong("PRODUCT_ID");
									DataObject apIsDO = RestAPIUtil.getProductAPIsDO(productId, apiName);
									if(apIsDO == null || apIsDO.isEmpty()) {
										RestAPIUtil.addProductApis(apiDetails, true);
									}
								}
							}
		                }
		                return result;
					}
					    // The generic path covers every module not finished above. Deletes and
					    // writes go through the DBSyncPersistence bean, except for ProductSync
					    // adds.
					    int operation = jsonRow.getInt("OPERATION");
					    Persistence p = (Persistence)BeanUtil.lookup("DBSyncPersistence");
					    if (operation == 3) 
						{
						    	if (moduleName.equals("ProductSync")) {
					                if (jsonRow != null) 
					                {
					                	String tableName = moduleTableMap.get(moduleName);
						                JSONObject json = getRowDetails(jsonRow);
						                
						                JSONObject columnMapping = DBSyncModulesContainer.getColumnSyncDetailsForModule("ProductSync", "ProductId");
						                
						                if(columnMapping.getJSONArray("REFERENCE_TABLES").length()>0)
						                {
						                	// With reference tables configured, the rewrite
						                	// earlier in this call left a product name in
						                	// ProductId, so it is turned back into an id here.
						                	json.put("ProductId",(CommonUtil.getProductId(json.optString("ProductId", null))));
						                }
						                
						                Long productId =  json.getLong("ProductId");
						                // The product's subscription and distribution details are
						                // reset to "0" before its rows are removed.
						                DBSyncModulesContainer.storeSubscriptionDetails(String.valueOf(productId), "0");
						                DBSyncModulesContainer.storeDistributionDetails(productId, "0");
						                // Selects the product's own row: the one with this
						                // PRODUCT_ID whose INTEGRATED_PRODUCT_NAME is null or
						                // empty.
						                Criteria criteriaWithPID = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, 0);
						                Criteria cr = criteriaWithPID.and(new Criteria(Column.getColumn(tableName, "INTEGRATED_PRODUCT_NAME"), null,
						                            0)).or(criteriaWithPID.and(new Criteria(Column.getColumn(tableName, "INTEGRATED_PRODUCT_NAME"), "",
						                    0)));
								        DataObject dO = p.get(tableName, cr);
								        // Without such a row, only the rows matching the synced
								        // columns are deleted; with one, every row carrying the
								        // product id is removed. The product's access hosts are
								        // deleted in both cases.
								        if(dO.isEmpty())
								        {
								        	Criteria criteria = constructCriteria(jsonRow);
			    							if(criteria != null) {
			    								p.delete(criteria);
			    							}
								        }
								        else
								        {
								        	p.delete(criteriaWithPID);
								        }
								        ProductAccessHostHandler.deleteProductHosts(productId);
					                }
					                return result;
					            }    
							    // When no column has sync details, the criteria is null and
							    // nothing is deleted.
							    Criteria criteria = constructCriteria(jsonRow);
							    if (criteria != null) {
							      p.delete(criteria);
							    } 
							    return result;
						} 
					    
						if (operation == 1) {
					        // ProductSync adds are upserts keyed on PRODUCT_ID, made through the
					        // persistence from CommonUtil.getPersistence(true). Access hosts are
					        // then removed when isSameProduct reports a different product.
					        if (moduleName.equals("ProductSync")) {
					            Row row = constructRow(jsonRow);
					            if (row != null) {
					              String tableName = moduleTableMap.get(moduleName);
					              Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), row.get("PRODUCT_ID"), 0);
					              Persistence persistence = CommonUtil.getPersistence(true);
					              DataObject dataObject = persistence.get(tableName, criteria);
					              Long productId = Long.parseLong(row.get("PRODUCT_ID").toString());
					              if (dataObject.isEmpty()) {
					                dataObject = new WritableDataObject();
					                dataObject.addRow(row);
					                persistence.add(dataObject);
					              } else {
					                dataObject.updateRow(row);
					                persistence.update(dataObject);
					              } 
					              if (!CommonUtil.isSameProduct(productId)) {
					                ProductAccessHostHandler.deleteProductHosts(productId);
					              }
					            }  
					            return result;
					          } 
					        // ADSProducts rows are only updated; a product with no local row is
					        // not inserted.
					        if (moduleName.equals("ADSProducts")) {
					            Row row = constructRow(jsonRow);
					            if (row != null) {
					              Criteria criteria = constructCriteria(jsonRow);
					              if (criteria != null) {
					                DataObject dO = p.get("ADSProducts", criteria);
					                boolean isTableRowExists = !dO.isEmpty();
					                out.log(Level.INFO, "ADSProducts data sync: Product name - " + row.get("PRODUCT_NAME") + " row already exists - " + isTableRowExists);
					                if (isTableRowExists) {
					                  dO.updateRow(row);
					                  p.update(dO);
					                } 
					              } 
					            } 
					            return result;
					          } 

						    // Other adds are upserts. The criteria from the synced columns selects
						    // the existing row, which is updated; if there is none, a new row is
						    // inserted. A row without any synced column produces no criteria and
						    // is skipped.
						    Row row = constructRow(jsonRow);
						    if (row != null) 
						    {
							      Criteria criteria = constructCriteria(jsonRow);
							      if (criteria != null)
							      {
							        DataObject dO = p.get(moduleTableMap.get(moduleName), criteria);
							        if (dO.isEmpty())
							        {
							          DataObject dataObject = new WritableDataObject();
							          dataObject.addRow(row);
							          p.add(dataObject);
							        }
							        else 
							        {
							          dO.updateRow(row);
							          p.update(dO);
							        } 
							      } 
						    } 
						    return result;
						}  
					    
					    // Updates locate the row by its original unique values (see
					    // constructDataObject). For ADSProductInfos, CommonUtil.resetProductInfos
					    // is also called, even when no data object was built. Any other OPERATION
					    // value falls through to "Success".
					    if (operation == 2) {
						      DataObject dataObject = constructDataObject(jsonRow);
						      if (dataObject != null) {
						        p.update(dataObject);
						      }
						      if (moduleName.equals("ADSProductInfos")) {
						        CommonUtil.resetProductInfos();
						      }
						    } 
						    return result;
						} 
					} 
		} catch (Exception e) {
		    // The error text becomes the returned result, while the log records only the module
		    // name at INFO level.
		    result = (e.getMessage() != null) ? e.getMessage() : e.toString();
		    out.log(Level.INFO, "Unale to Execute DBSYNC for the module:" + jsonRow.optString("MODULE_NAME"));
		    out.log(Level.FINE, "Unable to Execute Row - Reason : " + result);
		  } 
		    return result;
	}

	/**
	 * Looks up COLUMN_NAME and DELEGATION_TYPE for this module in the delegation map, keyed first
	 * by the publisher's product id. Add and update pass that column's value and its _OLD
	 * counterpart, so a renamed entry carries its previous name. Delete requires the column and
	 * removes that delegation.
	 */
	protected void handleDelegationSyncModule(String moduleName, JSONObject jsonRow) throws Exception {
		int operation = jsonRow.getInt("OPERATION");
		JSONObject details = getRowDetails(jsonRow);
		String publisherProductTagName = jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME", null);
		Long productId = CommonUtil.getProductIdByTagName(publisherProductTagName);
		HashMap<String, String> delegationDetails = TechnicianHandler.getDelegationSyncModuleDetails().get(productId).get(moduleName);

		if(operation == 1 || operation == 2 ){
			TechnicianHandler.addorUpdateTechnicianDelegation( details.optString(delegationDetails.get("COLUMN_NAME")), details.optString(delegationDetails.get("COLUMN_NAME")+"_OLD",null), delegationDetails.get("DELEGATION_TYPE"), productId);
		}
		else if(operation == 3){
			TechnicianHandler.deleteTechnicianDelegation( details.getString(delegationDetails.get("COLUMN_NAME")), delegationDetails.get("DELEGATION_TYPE"), productId );
		}
	}
	
	/**
	 * Builds the AND of one condition per column that has sync details, using the mapped local
	 * column name and the VALUE translated by getColumnValueForExecutor. Example: synced columns A
	 * and B give (A) and (B). Columns without details add nothing, and if no column has details
	 * the result is null, which callers treat as nothing to match.
	 */
	protected Criteria constructCriteria(JSONObject jsonRow) throws Exception {
		  Criteria result = null;
		  if (jsonRow != null) {
		    String moduleName = jsonRow.optString("MODULE_NAME", null);
		    String tableName = moduleTableMap.get(moduleName);
		    JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		    for (int i = 0; i < jsonColumns.length(); i++) {
		      JSONObject jsonColumn = jsonColumns.getJSONObject(i);
		      String columnName = jsonColumn.optString("NAME", null);
		      String columnValue = jsonColumn.optString("VALUE", null);
		      JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
		      if (columnSyncDetails != null) {
		        String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.optString("COLUMN_NAME", null), columnValue, columnSyncDetails);
		        Criteria criteria = new Criteria(new Column(tableName, columnSyncDetails.optString("COLUMN_NAME", null)), value, 0);
		        if (result == null) {
		          result = criteria;
		          continue;
		        } 
		        result = result.and(criteria);
		      } 
		    } 
		  } 
		  return result;
	}
	
	/**
	 * Creates a Row for the module's table and sets each synced column whose translated value is
	 * non-null and non-empty, converted to the column's type by MetaDataUtil.convert. Unsynced or
	 * empty columns stay unset, so the Row can be empty. Null is returned only for a null jsonRow.
	 */
	protected Row constructRow(JSONObject jsonRow) throws Exception {
		  Row row = null;
		  if (jsonRow != null) {
		    String moduleName = jsonRow.optString("MODULE_NAME", null);
		    String tableName = moduleTableMap.get(moduleName);
		    JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		    row = new Row(tableName);
		    for (int i = 0; i < jsonColumns.length(); i++) {
		      JSONObject jsonColumn = jsonColumns.getJSONObject(i);
		      String columnName = jsonColumn.optString("NAME", null);
		      String columnValue = jsonColumn.optString("VALUE", null);
		      JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
		      if (columnSyncDetails != null) {
		        String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.optString("COLUMN_NAME", null), columnValue, columnSyncDetails);
		        if (value != null && !value.isEmpty())
		        {
		          row.set(columnSyncDetails.optString("COLUMN_NAME", null), MetaDataUtil.convert(value, row
		                .getColumnType(columnSyncDetails.optString("COLUMN_NAME", null))));
		        }
		      } 
		    } 
		  } 
		  return row;
	}
	
	/**
	 * Finds the existing row by its unique columns, matched on their ORIGINAL_VALUE so that a row
	 * whose key changed is still found. It then sets every synced column from its new VALUE and
	 * marks the row updated. If nothing matches, the empty DataObject is returned unchanged.
	 * Exceptions are logged, and whatever result held is returned (null if the lookup had not
	 * run).
	 */
	protected DataObject constructDataObject(JSONObject jsonRow) {
	    DataObject result = null;
	    try {
	      String moduleName = jsonRow.optString("MODULE_NAME", null);
	      String tableName = moduleTableMap.get(moduleName);
	      List<String> uniqueColumnList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);
	      Map<String, String> uniqueColumnValueMap = new HashMap<>();
	      Map<String, String> columnValueMap = new HashMap<>();
	      Map<String, String> updatableColumnValueMap = new HashMap<>();
	      JSONArray columnArray = jsonRow.getJSONArray("COLUMNS");
	      for (int i = 0; i < columnArray.length(); i++) {
	        JSONObject jsonColumn = columnArray.getJSONObject(i);
	        String columnName = jsonColumn.optString("NAME", null);
	        String columnValue = jsonColumn.optString("VALUE", null);
	        String originalValue = jsonColumn.optString("ORIGINAL_VALUE", null);
	        if (uniqueColumnList.contains(columnName)) {
	          JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
	          if (columnSyncDetails != null) {
	            String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails
	                .optString("COLUMN_NAME", null), originalValue, columnSyncDetails);
	            uniqueColumnValueMap.put(columnSyncDetails.optString("COLUMN_NAME", null), value);
	          } 
	        } 
	        // Keyed by column NAME, so a repeated name keeps its last VALUE.
	        columnValueMap.put(columnName, columnValue);
	      } 
	      result = getDataObject(tableName, uniqueColumnValueMap);
	      for (String columnName : columnValueMap.keySet()) {
	        JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
	        String value = columnValueMap.get(columnName);
	        if (columnSyncDetails != null) {
	          value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails
	              .optString("COLUMN_NAME", null), value, columnSyncDetails);
	          updatableColumnValueMap.put(columnSyncDetails.optString("COLUMN_NAME", null), value);
	        } 
	      } 
	      if (!result.isEmpty()) {
	        Row row = result.getFirstRow(tableName);
	        for (String columnName : updatableColumnValueMap.keySet()) {
	          row.set(columnName, MetaDataUtil.convert(updatableColumnValueMap
	                .get(columnName), row.getColumnType(columnName)));
	        } 
	        result.updateRow(row);
	      } 
	    } catch (Exception ex) {
	      out.log(Level.INFO, " ", ex);
	    } 
	    return result;
	  }
	
	/**
	 * ANDs one condition per map entry and reads through the Persistence bean rather than
	 * DBSyncPersistence.
	 */
	protected DataObject getDataObject(String tableName, Map<String, String> condition) throws Exception {
		  DataObject result = null;
		  Persistence p = (Persistence)BeanUtil.lookup("Persistence");
		  Criteria criteria = null;
		  Set<String> keySet = condition.keySet();
		  for (String columnName : keySet) {
		    if (criteria == null) {
		      criteria = new Criteria(new Column(tableName, columnName), 
		          condition.get(columnName), 0);
		      continue;
		    } 
		    criteria = criteria.and(new Column(tableName, columnName), 
		        condition.get(columnName), 0);
		  } 
		  result = p.get(tableName, criteria);
		  return result;
		}
	
	/**
	 * Turns the row into API details. PRODUCT_NAME becomes PRODUCT_ID, and API_PARAMS and
	 * HTTP_METHOD are parsed as JSON arrays (an empty array when VALUE is missing or null). Other
	 * columns are copied as text. On an exception it logs and returns what was built so far.
	 */
	private static JSONObject convertToAPIDetails(JSONObject jsonRow) {
		  JSONObject result = new JSONObject();
		  try {
		      JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		      for(int i=0;i < jsonColumns.length();i++)
		      {
		        JSONObject jsonColumn = jsonColumns.getJSONObject(i);
		        String columnName = jsonColumn.optString("NAME", null);
		        if(columnName.equalsIgnoreCase("PRODUCT_NAME")) {
		        	result.put("PRODUCT_ID", CommonUtil.getProductId(jsonColumn.optString("VALUE", null)));
		        }
		        else if(columnName.equalsIgnoreCase("API_PARAMS") || columnName.equalsIgnoreCase("HTTP_METHOD")) {
		        	result.put(columnName, new JSONArray(jsonColumn.optString("VALUE", new JSONArray().toString())));
		        }
		        else {
		        	result.put(columnName, jsonColumn.optString("VALUE", null));
		        }
		      }
		  } 
		  catch (Exception e) {
				out.log(Level.INFO,"",e);
		  }
		  return result;
	}
	
	
	/**
	 * Puts every column into one object, lets MyFavRepHandler.getReportId resolve the local report
	 * id, and writes it into the FAV_REP_ID column's VALUE. The index starts at 0, so without a
	 * FAV_REP_ID column the first column receives the id.
	 */
	public JSONObject constructFavReportParams(JSONObject jsonRow) throws Exception {
		JSONObject json = new JSONObject();
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		int index = 0;
		for(int i=0;i < jsonColumns.length();i++)
		{
		   JSONObject jsonColumn = jsonColumns.getJSONObject(i);
		   json.put(jsonColumn.optString("NAME"), jsonColumn.get("VALUE"));
		   if(jsonColumn.optString("NAME").equals("FAV_REP_ID")) {
			   index = i;
		   }
		}
		json = MyFavRepHandler.getReportId(json);
		jsonColumns.getJSONObject(index).put("VALUE", json.getLong("FAV_REP_ID"));
		jsonRow.put("COLUMNS", jsonColumns);
		return jsonRow;
	}
	
	/**
	 * Resolves the local LOGIN_ID from USERNAME: product users by the application domain, others
	 * by DOMAIN_DNS_NAME and DOMAIN_FLAT_NAME. It returns null when no login exists, which makes
	 * execute drop the row. For non-product users, ORIGINAL_VALUE is also set to the id. On add,
	 * setCategoryDetails supplies the PRIORITY that is written back.
	 */
	public JSONObject constructFavCategory(JSONObject jsonRow) throws Exception {
		JSONObject json = new JSONObject();
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		int priIndex = 0;
		int loginIndex = 0;
		for(int i=0;i < jsonColumns.length();i++)
		{
		   JSONObject jsonColumn = jsonColumns.getJSONObject(i);
		   json.put(jsonColumn.optString("NAME"), jsonColumn.get("VALUE"));
		   if(jsonColumn.optString("NAME").equals("PRIORITY")) {
			   priIndex = i;
		   }
		   if(jsonColumn.optString("NAME").equals("LOGIN_ID")) {
			   loginIndex = i;
		   }
		}
		
		if(json.optString("IS_PRODUCT_USER").equals("true")) {
			String domainName = CommonUtil.getApplicationDomainName();
			if(CommonUtil.getLoginId(json.optString("USERNAME",null), domainName) == null) {
				return null;
			}
			json.put("LOGIN_ID", CommonUtil.getLoginId(json.optString("USERNAME",null), domainName));
			jsonColumns.getJSONObject(loginIndex).put("VALUE", json.getLong("LOGIN_ID"));
		} else {
			String domainDNSName = json.optString("DOMAIN_DNS_NAME", null);
			String domainFlatName = json.optString("DOMAIN_FLAT_NAME", null);
			if(CommonUtil.getLoginId(json.optString("USERNAME",null), domainDNSName, domainFlatName) == null) {
				return null;
			}
			json.put("LOGIN_ID", CommonUtil.getLoginId(json.optString("USERNAME",null), domainDNSName, domainFlatName));
			jsonColumns.getJSONObject(loginIndex).put("VALUE", json.getLong("LOGIN_ID"));
			jsonColumns.getJSONObject(loginIndex).put("ORIGINAL_VALUE", json.getLong("LOGIN_ID"));
		}
		if(jsonRow.getInt("OPERATION") == 1) {
			json = MyFavRepHandler.setCategoryDetails(json);
			jsonColumns.getJSONObject(priIndex).put("VALUE", json.getLong("PRIORITY"));
		}
		jsonRow.put("COLUMNS", jsonColumns);
		return jsonRow;
	}
	
	/**
	 * Turns CATEGORY_NAME into the local CATEGORY_ID for the user, who is resolved as in
	 * constructFavCategory. ORIGINAL_VALUE gets the id of the old category name when one was sent,
	 * else the new id. Example: a report moved from "Daily" to "Weekly" gets VALUE = id of Weekly
	 * and ORIGINAL_VALUE = id of Daily. A user with no local login makes it return null.
	 */
	public JSONObject constructFavReport(JSONObject jsonRow) throws Exception {
		JSONObject json = new JSONObject();
		int catIndex =0;
		Long loginId = 0L;
		String catName = null;
		String oldCatName = null;
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		for(int i=0;i < jsonColumns.length();i++)
		{
		   JSONObject jsonColumn = jsonColumns.getJSONObject(i);
		   json.put(jsonColumn.optString("NAME"), jsonColumn.get("VALUE"));
		   if(jsonColumn.optString("NAME").equals("CATEGORY_NAME"))
		   {
			   catName = jsonColumn.optString("VALUE", null);
			   oldCatName = jsonColumn.optString("ORIGINAL_VALUE", null);
		   }
		   if(jsonColumn.optString("NAME").equals("CATEGORY_ID"))
		   {
			   catIndex = i;
		   }
		}
		if(json.optString("IS_PRODUCT_USER").equals("true")) {
			String domainName = CommonUtil.getApplicationDomainName();
			if(CommonUtil.getLoginId(json.optString("USERNAME",null), domainName) == null) {
				return null;
			}
			loginId = CommonUtil.getLoginId(json.optString("USERNAME",null), domainName);
			json.put("CATEGORY_ID", MyFavRepHandler.getCategoryId(catName, loginId));
			jsonColumns.getJSONObject(catIndex).put("VALUE", json.getLong("CATEGORY_ID"));
			if(oldCatName != null)
			{
				json.put("OLD_CATEGORY_ID", MyFavRepHandler.getCategoryId(oldCatName, loginId));
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE",  json.getLong("OLD_CATEGORY_ID"));
			}
			else
			{
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("CATEGORY_ID"));
			}
		} else {
			String domainDNSName = json.optString("DOMAIN_DNS_NAME", null);
			String domainFlatName = json.optString("DOMAIN_FLAT_NAME", null);
			if(CommonUtil.getLoginId(json.optString("USERNAME",null), domainDNSName, domainFlatName) == null) {
				return null;
			}
			loginId = CommonUtil.getLoginId(json.optString("USERNAME",null), domainDNSName, domainFlatName);
			json.put("CATEGORY_ID", MyFavRepHandler.getCategoryId(catName, loginId));
			jsonColumns.getJSONObject(catIndex).put("VALUE", json.getLong("CATEGORY_ID"));
			if(oldCatName != null)
			{
				json.put("OLD_CATEGORY_ID", MyFavRepHandler.getCategoryId(oldCatName, loginId));
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE",  json.getLong("OLD_CATEGORY_ID"));
			}
			else
			{
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("CATEGORY_ID"));
			}
		}
		jsonRow.put("COLUMNS", jsonColumns);
		return jsonRow;
    }
	
	/**
	 * Flattens COLUMNS into NAME mapped to the VALUE as text, adding NAME_OLD for each
	 * ORIGINAL_VALUE. Example: {NAME:"ROLE", VALUE:"r2", ORIGINAL_VALUE:"r1"} gives
	 * {"ROLE":"r2","ROLE_OLD":"r1"}. A numeric 5 becomes "5" and a JSON null becomes "null". A
	 * column without NAME or VALUE throws.
	 */
	protected JSONObject getRowDetails(JSONObject row) throws Exception
	{ 
		JSONObject rowDetails = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) 
        {
            JSONObject column = columns.getJSONObject(i);
            rowDetails.put(column.getString("NAME"),column.get("VALUE").toString());
			String originalValue = column.optString("ORIGINAL_VALUE", null);
			if(originalValue != null) {
				rowDetails.put(column.getString("NAME")+"_OLD",originalValue);
			}
        }
		return rowDetails;
	}
	
	/*******************************************************************************************************************
	 * Mail ID can be saved in different format, so we need to parse only genuine mail id and save that in DB
	 * 
	 * @param mailId
	 * @return genuine mail id
	 * @throws Exception
	 ******************************************************************************************************************/
	
	private String parseMailID(String mailId) throws Exception
	{
		try {
			StringTokenizer st=new StringTokenizer(mailId,",");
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
						stz.nextToken();
						individualMailId = stz.nextToken();
					}
				}
				if(finalMailId == null)
				{
					finalMailId = individualMailId;
				}
				else
				{
					finalMailId = finalMailId+","+individualMailId;
				}
			}
			if(finalMailId == null)
			{
				return mailId;
			}
			return finalMailId;
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception while converting MAIL ID : "+e.getMessage());	
		}
		return mailId;
	}
	
	/**
	 * This method checks for condition if db sync can be executed on the module
	 * @param moduleName - module name to be executed
	 * @return boolean if the execution can happen
	 */
	protected boolean canExecute(String moduleName) {
		
		// Starts as allowed, then the module's IS_DB_SYNC_ENABLED flag overrides that, and a
		// module missing from moduleTableMap is refused. If reading the module details throws, the
		// stack trace is printed and true is returned without the table-map check.
		boolean canExecute = true;
		try {
			JSONObject moduleDetails = FeatureUtil.getDBSyncModuleDetails(moduleName);
			if(moduleDetails.has("IS_DB_SYNC_ENABLED")) {
				canExecute = moduleDetails.getBoolean("IS_DB_SYNC_ENABLED");
			}
			if(!moduleTableMap.containsKey(moduleName)) {
				canExecute = false;
				out.log(Level.INFO, "Module {0} not available locally, so skipping execution", moduleName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canExecute;
		
	}

}
