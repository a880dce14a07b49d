/*
 * Applies one replicated configuration row to local state and returns "success" or an error text.
 * execute reads MODULE_NAME and OPERATION, then picks one of several paths: in demo mode nine
 * listed modules are skipped, and OMPADAPTenantSync is always skipped. DomainConfiguration rows
 * are handled here by rebuilding domain properties from the row's COLUMNS and checking them
 * through the native domain lookup. Proxy and mail rows run the parent executor first and then
 * refresh a product cache. Every other module goes straight to the parent executor.
 */
package com.calvodex.o365.server.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertMailer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365ExecutorImpl extends ExecutorImpl {
	private static Logger out = Logger.getLogger("O365Logger");

	@Override
	public String execute(JSONObject jsonRow) {
		// Any path that returns without an error keeps this value. The outer catch replaces it
		// with the exception text.
		String result = "success";
		try {
			String moduleName = jsonRow.optString("MODULE_NAME", null);
			int operation = jsonRow.getInt("OPERATION");

			// In demo mode these modules return success without changing anything, even for
			// DomainConfiguration.
			if (CommonUtil.isDemo() && (
					moduleName.equalsIgnoreCase("DomainConfiguration") ||
					moduleName.equalsIgnoreCase("CentralizedSettings") ||
					moduleName.equalsIgnoreCase("ADSProducts") || 
					moduleName.equalsIgnoreCase("TechnicianSync") || 
					moduleName.equalsIgnoreCase("TechnicianRoleSync") || 
					moduleName.equalsIgnoreCase("TechnicianStatusSync") || 
					moduleName.equalsIgnoreCase("OMPADAPTenantSync") ||
					moduleName.equalsIgnoreCase("ADSProxySettings") ||
					moduleName.equalsIgnoreCase("ADSMailSettings")
					)) 
			{
				return result;
			}
			
			if (moduleName.equals("OMPADAPTenantSync")) {									//No I18N
				return result;
			} 

			else if(moduleName.equals("DomainConfiguration")) {								//No I18N
				
				// Values that arrive without a VALUE entry come back as the literal string "null",
				// not as Java null.
				Properties domainProperties = getDomainDetails(jsonRow);
				String domainName = domainProperties.getProperty("DomainName");
				// Either key spelling is accepted. The camel-case key wins when both are present.
				String userName = domainProperties.getProperty("UserName") == null ? domainProperties.getProperty("USER_NAME") : domainProperties.getProperty("UserName");
				String password = domainProperties.getProperty("Password") == null ? domainProperties.getProperty("PASSWORD") : domainProperties.getProperty("Password");
				
				// Prefer the stored domain name and credentials when the domain is already known
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
				if(domainDetails.length() != 0)
				{
					// A domain that is already stored takes its stored name. Stored credentials
					// are used only when the row carried no user name, and the password is taken
					// along with that user.
					domainName = domainDetails.optString("DOMAIN_NAME", null);//No I18N
					if(domainDetails.has("USER_NAME") && userName == null)
					{
						userName = domainDetails.optString("USER_NAME",null);//No I18N
						password = domainDetails.optString("PASSWORD",null);//No I18N
					}
				}
				
				// Only operations 1 and 2 do any work. Every other operation code returns success
				// with nothing applied.
				if(operation == 1 || operation == 2)
				{
					String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
					String domainFlatName = domainProperties.getProperty("DomainFlatName");
					String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");
					
					// Controllers are ranked by their order in the list. For "dc1,dc2", dc1 gets
					// PRIORITY_ID 1 and dc2 gets 2.
					String[] dcs = domainProperties.getProperty("DCList").split(",");		//No I18N
					List<String> dcList = Arrays.asList(dcs);
					ArrayList dcArrayList = new ArrayList();
					long priority = 1;
					for(String dcName : dcList)
					{
						Properties dcProp = new Properties();
						dcProp.put("DOMAIN_CONTROLLER_NAME", dcName);
						dcProp.put("PRIORITY_ID", priority);
						dcArrayList.add(dcProp);
						priority += 1;
					}
					Properties prop = new Properties();
					prop.put("DOMAIN_NAME", domainName);
					if(domainProperties.containsKey("DomainDN")) {
						prop.put("DEFAULT_NAMING_CONTEXT", domainProperties.getProperty("DomainDN"));
					}
					if(domainProperties.containsKey("DomainFunctionalLevel")) {
						prop.put("FUNCTIONAL_LEVEL", domainProperties.getProperty("DomainFunctionalLevel"));
					}
					if(domainProperties.containsKey("DomainDNSName")) {
						prop.put("DOMAIN_DNS_NAME", domainProperties.getProperty("DomainDNSName"));
					}
					if(domainFlatName != null) {
						prop.put("DOMAIN_FLAT_NAME", domainFlatName);
					}
					// Credentials are copied only when the row says whether authentication is
					// required.
					if(authenticationRequired != null)
					{
						prop.put("USER_DISTINGUISHED_NAME", userName);
						prop.put("PASSWORD", password);
						prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
					}
					if(isDefaultDomain != null && isDefaultDomain.equalsIgnoreCase("true"))
					{
						prop.put("IS_DEFAULT_DOMAIN", "true");
					}
					else
					{
						prop.put("IS_DEFAULT_DOMAIN", "false");
					}
					// prop holds the per-controller Properties list used for storage. domainProps,
					// built next, replaces it with the plain name list for the native lookup.
					prop.put("DOMAIN_CONTROLLER_LIST", dcArrayList);
					Properties domainProps = new Properties();
					domainProps.putAll(prop);
					domainProps.put("DOMAIN_CONTROLLER_LIST", dcList);
					domainProps.put("USER_DOMAIN_NAME", domainName);//No I18N
					if(userName != null && userName.contains("@")) {	//No I18N
						int pos = userName.indexOf('@');
						domainProps.put("USER_NAME", userName.substring(0, pos));
					}
					else if(userName != null && userName.contains("\\")) {	//No I18N
						int pos = userName.indexOf('\\');
						domainProps.put("USER_NAME", userName.substring(pos+1, userName.length()));
					}
					else if(userName != null) {
						domainProps.put("USER_NAME", userName);	//No I18N
					}
					Properties props = ADSNativeHandler.getDomainDetails(domainProps);
					
					String errorMessage = null;
					ADSADErrorHandler errorHandler = null;

					// A native failure comes back under ERROR. Only a SEVERE-level message blocks
					// the add or update.
					if(props.containsKey("ERROR"))
					{
						errorHandler = (ADSADErrorHandler) props.get("ERROR");
						errorMessage = ADDomainHandler.getNativeErrorBySeverity(errorHandler, "SEVERE");	//No I18N
					}
					
					if(errorMessage == null) {
						// Operation 1 upserts the domain. A newly added domain becomes the default
						// when none exists yet or when the row asks for it.
						if(operation == 1) {
							if(ADDomainHandler.isDomainExists(domainName)) {
								out.log(Level.INFO,   "O365ExecutorImpl :: " +domainName + " already exists. Hence updating the domain"); //NO I18N
								ADSDomainHandler.updateDomainDetails(prop,new boolean[] {true});
							}
							else {
								out.log(Level.INFO,   "O365ExecutorImpl :: " +domainName + " not exists. Hence adding the domain");		//NO I18N
								ADSDomainHandler.addDomainDetails(prop,new boolean[] {true});
								if(ADSDomainHandler.getDefaultDomainName() == null || prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true"))
	                            {
									ADSDomainHandler.setDefaultDomain(domainName,new boolean[] {true});
								} 
							}
						} else {
							// Operation 2 without an auth flag can only promote an existing domain
							// to default. With the flag, it updates the stored details.
							if(authenticationRequired == null && prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true"))
							{
								if(ADDomainHandler.isDomainExists(domainName))
								{
									ADSDomainHandler.setDefaultDomain(domainName,new boolean[] {true});
								}
							}
							else if(authenticationRequired != null) {
								ADSDomainHandler.updateDomainDetails(prop,new boolean[] {true});
							}
						}
					}
					else {
						// The severe native error text is returned as the row's result instead of
						// "success".
						result = errorMessage;
						out.log(Level.INFO,  "Unable to Execute Row - Reason : " + errorMessage + "\n errorHandler: "+errorHandler.toString());
						
					}
				}
				return result;
			} else if(moduleName.equals("ADSProxySettings")) {		// No I18N
				String executedResult = super.execute(jsonRow);
				try 
				{
					JSONObject proxySettings = ProductHandler.getProxySettingsCache();
					// An empty SERVER_NAME after the parent update means the proxy was removed, so
					// the cached settings are reset instead of updated.
					if(proxySettings.optString("SERVER_NAME").equals("")) {	// reset the proxy settings on removing proxy settings
						ProductHandler.resetProxySettings();
					}
					else {
						// These two keys are dropped before the settings are handed to
						// ProductHandler.
						proxySettings.remove("UNIQUE_ID");	//NO I18N
						proxySettings.remove("USE_IN_RESTAPI");	//NO I18N
						ProductHandler.updateProxySettings(proxySettings);
					}
				}
				catch (Exception e)
				{
					// A failed cache refresh is only logged. The parent's result is still
					// returned.
					out.log(Level.INFO, e.getMessage(), e);
				}
				return executedResult;
			} else if(moduleName.equals("ADSMailSettings")) {		// No I18N  
				String executedResult = super.execute(jsonRow);
				try 
				{
					// The mail session is rebuilt after the parent stores the new settings, so
					// later alerts use them.
					AlertMailer.updateSession();
				}
				catch (Exception e)
				{
					out.log(Level.INFO, e.getMessage(), e);
				}
				return executedResult;
			}
			return super.execute(jsonRow);
		} catch (Exception e) {
			// Some exceptions have no message, so toString gives the caller a non-null reason.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			out.log(Level.INFO, "Unable to Execute Row - Reason : " +result );	//No I18N
		}
		return result;
	}

	/**
	 * Flattens the row's COLUMNS array of NAME/VALUE objects into Properties. A repeated NAME
	 * keeps its last value.
	 */
	private Properties getDomainDetails(JSONObject row) throws Exception
	{
		Properties properties = new Properties();

		JSONArray columns = row.getJSONArray("COLUMNS");						//No I18N

		for (int i = 0; i < columns.length(); i++)
		{
			JSONObject column = columns.getJSONObject(i);
			properties.put(column.optString("NAME", null), column.optString("VALUE", "null"));	//No I18N
		}
		return properties;
	}
}
