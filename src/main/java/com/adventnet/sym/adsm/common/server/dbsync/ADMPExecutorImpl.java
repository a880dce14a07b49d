/*
 * Applies rows received from database synchronization to local configuration. Each row is a JSON
 * object carrying MODULE_NAME, OPERATION and a COLUMNS array of NAME/VALUE pairs. Domain
 * configuration rows become a Properties set for the domain handler, which adds or updates the
 * domain; missing credentials, the LDAP SSL flag and the default-domain flag are filled in from
 * locally stored state. Centralized settings rows are merged into the stored settings, and rows of
 * any other module go to the inherited executor. Exceptions are logged, not thrown, and their
 * message becomes the returned result instead of "success".
 */
package com.adventnet.sym.adsm.common.server.dbsync;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.DashboardUtilTask;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExecutorImpl extends ExecutorImpl{

	
	/**
	 * Shared sync logger; every failure caught in execute is reported here at INFO level.
	 */
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Also returns "success" when the module is rejected or a domain row's operation is neither 1
	 * nor 2; only a caught exception changes the returned text.
	 */
	public String execute(JSONObject row){
		 String result = "success";
		 try{
			String moduleName = row.getString("MODULE_NAME");
			// Rows of a module rejected by the inherited check are acknowledged as success without
			// being applied.
			if(!canExecute(moduleName)){
				return result;
			}
		 if(moduleName.equals("DomainConfiguration")){
				Properties domainProperties = getDomainDetails(row);
				String domainName = domainProperties.getProperty("DomainName");
				String userName = domainProperties.getProperty("UserName");
				String password = domainProperties.getProperty("Password");
				// An empty JSON object from this lookup means the domain is not stored locally, so
				// the synced name and credentials are used unchanged.
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				
				if(domainDetails.length() != 0) {
					// The stored spelling of the domain name replaces the synced one and is used
					// for every later lookup and write.
					domainName = domainDetails.getString("DOMAIN_NAME");
					String oldUserName = domainDetails.has("USER_NAME") ? domainDetails.optString("USER_NAME") : null;
					// Credentials are taken from storage only when the row has no user name, so a
					// synced password without a user name is overwritten too.
					if(userName == null && oldUserName != null){
						// keep the stored credentials when none were synced
						userName = domainDetails.getString("USER_NAME");
						password = domainDetails.getString("PASSWORD");
					}
				}
				
				// Operation 1 adds the domain and 2 updates it; any other code is acknowledged
				// without changes.
				int operation = row.getInt("OPERATION");
				if(operation != 1 && operation != 2){
					return result;
				}
				
				String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
				String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");
				String isLdapsslEnabled = domainProperties.getProperty("IS_LDAP_SSL_ENABLED");
				// DCList arrives as one comma-separated string, e.g. "dc1,dc2" becomes a
				// two-element list; a row without DCList throws here, and the exception text is
				// returned.
				String[] dcs = domainProperties.getProperty("DCList").split(",");
				ArrayList<String> dcList = new ArrayList<String>(Arrays.asList(dcs));
				Properties prop = new Properties();
				prop.put("DOMAIN_NAME", domainName);
				// Credentials are put into the properties only when IsAuthRequired is "true" in
				// any case; otherwise authentication is marked off.
				if(authenticationRequired != null && authenticationRequired.equalsIgnoreCase("true")){
					prop.put("USER_DISTINGUISHED_NAME",userName);
					prop.put("PASSWORD", password);
					prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
				}
				else {
					prop.put("IS_AUTHENTICATION_REQUIRED", "false");
				}
				// Without a synced SSL flag, the value comes from whether the cached list of LDAP
				// SSL enabled domains holds this domain name.
				if(isLdapsslEnabled != null){
					prop.put("IS_LDAP_SSL_ENABLED", isLdapsslEnabled);
				}
				else{
					ArrayList LdapSSLenabledDomainList = DomainInfoCache.getInstance().getLdapSSLEnabledDomainList();
					String enableLDAPSSL = "false";
					if(LdapSSLenabledDomainList.contains(domainName)){
						enableLDAPSSL = "true";
					}
					prop.put("IS_LDAP_SSL_ENABLED",enableLDAPSSL);
				}
				prop.put("DOMAIN_CONTROLLER_LIST", dcList);
				// The domain counts as default when the row says so or when it already matches the
				// configured default domain, ignoring case.
				if(isDefaultDomain != null && isDefaultDomain.equalsIgnoreCase("true")){
					prop.put("IS_DEFAULT_DOMAIN", "true");
				}
				else {
					String defaultDomain = DomainUtil.getDefaultDomain();
					if(defaultDomain != null && defaultDomain.equalsIgnoreCase(domainName)){
						prop.put("IS_DEFAULT_DOMAIN", "true");
					}
					else{
						prop.put("IS_DEFAULT_DOMAIN", "false");
					}
				}

				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

				if(operation == 1){
					if(DomainHandler.addDomainDetails(prop,rb,!CommonUtil.isProductIntegrated())){     //domain is added without validation in integrated mode
						try {
							// The dashboard helper is loaded by class name at run time and must
							// implement DashboardUtilTask; any failure here is printed and does
							// not change the result.
							Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.dashboard.DashboardUtil");
							DashboardUtilTask dashbaordUtil = (DashboardUtilTask)classToInvoke.newInstance();			
							dashbaordUtil.addChartPointsForSyncDomain(ADMPAuthUtil.ADMIN_LOGIN_ID,domainName);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else {
					// On update, a row with no IsAuthRequired column only sets the default domain,
					// and only when it is flagged as default; a row with that column updates the
					// full domain details.
					if(authenticationRequired == null && prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")){
						DomainUtil.setDefaultDomain(domainName, true);
					}
					else if(authenticationRequired != null){
						DomainHandler.updateDomainDetails(prop,rb,!CommonUtil.isProductIntegrated());          //domain is updated without validation in integrated mode
					}
				}
				
				// Runs after either branch, so a synced SSL flag is applied even when the add or
				// update changed nothing.
				if(isLdapsslEnabled != null && authenticationRequired == null){     //LDAP SSL setting synced without authentication details
					DomainUtil.updateLDAPSSL(domainName, isLdapsslEnabled, true);
				}
			}
			else if(moduleName.equalsIgnoreCase("CentralizedSettings")){
				// Columns whose value is the text "null" are dropped, so only columns with values
				// are stored.
				JSONObject centralizedSettings = getRowDetails(row);
				row.getInt("OPERATION");
				// NTLM products are merged, not replaced: stored {a:true,b:false} plus synced
				// {b:true} gives {a:true,b:true}.
				if(centralizedSettings.has("NTLM_ENABLED_PRODUCTS")){
					JSONObject ntlmProducts = new JSONObject();
					String products = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
					if(products != null){
						ntlmProducts = new JSONObject(products);
					}
					JSONObject product = new JSONObject(centralizedSettings.getString("NTLM_ENABLED_PRODUCTS")); 
					Iterator keys = product.keys();
					while(keys.hasNext()){
						String key = (String)keys.next();
						ntlmProducts.put(key,product.get(key));
						try{
							// SAML is switched off when this product is enabled for NTLM; a value
							// that is not a boolean is only logged, and the loop continues.
							if(key.equals(CommonUtil.getProductTagName()) && product.getBoolean(key)){
								SAMLIDPAuthHandler.setSAMLStatus(false);
							}
						}catch(Exception e){
							out.log(Level.INFO,"Exception occurs while ntlm sync  :"+e.getMessage());
						}
					}
					centralizedSettings.put("NTLM_ENABLED_PRODUCTS",ntlmProducts.toString());
				}
				CommonUtil.setCentralizedSettings(centralizedSettings, new boolean[]{true});
			} else {
				return super.execute(row);
			}
		}catch(Exception e){
			// Some exceptions have a null message, so the exception's own text is returned
			// instead.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			out.log(Level.INFO, "Unable to Execute Row - Reason : "+result);
		}
		return result;
		
	}
	
	/**
	 * Copies each column's VALUE under its NAME; a later duplicate name overwrites an earlier one,
	 * and a column without VALUE makes the whole row fail.
	 */
	private Properties getDomainDetails(JSONObject row) throws Exception
	{
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
			for(int i = 0; i < columns.length(); i++)
			{
				JSONObject column = columns.getJSONObject(i);
				properties.put(column.getString("NAME"), column.getString("VALUE"));
			}
		return properties;
	}
	
	/**
	 * Same walk as getDomainDetails but returns JSON and skips values spelled "null" in any case.
	 */
	protected JSONObject getRowDetails(JSONObject row) throws Exception
	{
		JSONObject rowDetails = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
			for(int i = 0; i < columns.length(); i++)
			{
				JSONObject column = columns.getJSONObject(i);
				String value = column.getString("VALUE");
                if(value != null && !value.equalsIgnoreCase("null"))
                {
				rowDetails.put(column.getString("NAME"), column.getString("VALUE"));
                }
			}
			
		return rowDetails;
	}

	
}
