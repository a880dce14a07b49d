/*
 * Applies rows received through database synchronization to local settings. It handles domain
 * configuration, SSO configuration and centralized NTLM product settings here, and hands any other
 * module to the base executor. Each row is a JSON object with MODULE_NAME, OPERATION and a COLUMNS
 * array of NAME/VALUE pairs. Two helpers flatten that array into Properties or a JSONObject.
 * execute returns "success" for rows it applies, skips or ignores, and returns the exception text
 * when a step throws, so a failing row comes back as a message instead of an exception.
 */
package com.calvodex.ads.server.db.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSExecutorImpl extends ExecutorImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Checks canExecute before dispatching on MODULE_NAME. Rows for ProductSync and ADSProducts
	 * are acknowledged with no action, and unmatched modules go to super.execute.
	 */
	@Override
	public String execute(JSONObject jsonRow) {
		String result = "success";
		try {
			String moduleName = jsonRow.optString("MODULE_NAME", null);
			// Rows that the base executor declines are reported as success and nothing is changed.
			if (!super.canExecute(moduleName)) {
				return result;
			}
			if (moduleName.equals("DomainConfiguration")) {
				Properties domainProperties = getDomainDetails(jsonRow);
				String domainName = domainProperties.getProperty("DomainName");
				String userName = domainProperties.getProperty("UserName");
				String password = domainProperties.getProperty("Password");
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				if (domainDetails.length() != 0) {
					domainName = domainDetails.optString("DOMAIN_NAME", null);
					// When the domain is already stored locally, its stored DOMAIN_NAME replaces
					// the incoming name. Stored credentials are used only when the row carried no
					// UserName, and in that case the user and password are both taken from the
					// store.
					if(domainDetails.has("USER_NAME") && userName == null) {
						userName = domainDetails.optString("USER_NAME", null);
						password = domainDetails.optString("PASSWORD", null);
					}
				}
				
				// 1 = add, 2 = update
				int operation = jsonRow.getInt("OPERATION");
				// Any other operation code, such as 3 for delete, is acknowledged without any
				// change.
				if (operation != 1 && operation != 2) {
					return result;

				}
				String authenticationRequired =  domainProperties.getProperty("IsAuthRequired");
				String domainFlatName = domainProperties.getProperty("DomainFlatName");
				String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");
				String isLDAPsslEnabled = domainProperties.getProperty("IS_LDAP_SSL_ENABLED");
				// A row without DCList fails here, and the text of the exception is returned as
				// the result.
				String[] dcs = domainProperties.getProperty("DCList").split(",");
				List dcList = Arrays.asList(dcs);
				ArrayList dcArrayList = new ArrayList();
				// Priorities follow list order starting at 1, so "dc1,dc2" gives dc1 priority 1
				// and dc2 priority 2. Names are not trimmed, so a space after a comma stays part
				// of the next name.
				long priority = 1;
				for (Object dcName: dcList) {
					Properties dcProp = new Properties();
					dcProp.put("DOMAIN_CONTROLLER_NAME", dcName.toString());
					dcProp.put("PRIORITY_ID", priority);
					dcArrayList.add(dcProp);
					priority++;
				}

				Properties prop = new Properties();
				prop.put("DOMAIN_NAME", domainName);
				if (domainProperties.containsKey("DomainDN")) {
					prop.put("DEFAULT_NAMING_CONTEXT", domainProperties.getProperty("DomainDN"));
				}
				if (domainProperties.containsKey("DomainFunctionalLevel")) {
					prop.put("FUNCTIONAL_LEVEL", domainProperties.getProperty("DomainFunctionalLevel"));
				}
				if (domainProperties.containsKey("DomainDNSName")) {
					prop.put("DOMAIN_DNS_NAME", domainProperties.getProperty("DomainDNSName"));
				}
				if (domainFlatName != null) {
					prop.put("DOMAIN_FLAT_NAME", domainFlatName);
				}
				// Credentials and the auth flag are added only when IsAuthRequired is present. On
				// update, that same presence decides whether updateDomainDetails runs at all.
				if (authenticationRequired != null){
					if (userName != null) {
						prop.put("USER_DISTINGUISHED_NAME", userName);
					}
					if (password != null) {
						prop.put("PASSWORD", password);
					}
					prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
				}
				// Any value other than a case-insensitive "true", including a missing value, is
				// stored as "false".
				if (isDefaultDomain != null && isDefaultDomain.equalsIgnoreCase("true")) {
					prop.put("IS_DEFAULT_DOMAIN", "true");
				} else {
					prop.put("IS_DEFAULT_DOMAIN", "false");
				}
                if(isLDAPsslEnabled != null){
					prop.put("IS_LDAP_SSL_ENABLED", isLDAPsslEnabled);
                } else {
					// With no incoming SSL flag, the current local setting for the domain is
					// looked up and stored instead.
					String CheckLdapSSLEnabled = Boolean.toString(ADSDomainHandler.isLDAPSSLEnabled(domainName));
					prop.put("IS_LDAP_SSL_ENABLED", CheckLdapSSLEnabled);
				}
				prop.put("DOMAIN_CONTROLLER_LIST", dcArrayList);
				if (operation == 1) {
					DomainHandler.addDomainDetails(prop,new boolean[]{true});
					// After an add, the domain becomes the default when no default exists yet or
					// when the row marks it as default.
					if (DomainHandler.getDefaultDomainName() != null && !prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
						return result;
					} else {
						DomainHandler.setDefaultDomain(domainName,new boolean[]{true});
						return result;
					}
				} else {
					// An update without the auth flag only adjusts the default and SSL settings.
					// The default is changed only for a domain that already exists locally.
					if(authenticationRequired == null){
						if (DomainHandler.checkDomainExists(domainName) && prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
							DomainHandler.setDefaultDomain(domainName,new boolean[]{true});
						}
						if(isLDAPsslEnabled != null){
							ADSDomainHandler.updateLDAPSSL(domainName,Boolean.parseBoolean(isLDAPsslEnabled),new boolean[]{true});
						}
						return result;
					}
					if(authenticationRequired != null){
						DomainHandler.updateDomainDetails(prop,new boolean[]{true});
					}
					return result;
				}

			} else if (moduleName.equalsIgnoreCase("SSOConfig")) {
				JSONObject ssoConfig = constructJSONObject(jsonRow);
				boolean isDomainExists = ADSDomainHandler.checkDomainExists(ssoConfig.optString("DOMAIN_DNS_NAME", null));
				// Only an enabled configuration for a locally known domain is applied. The
				// existing NTLM service for that DNS name is destroyed before the new
				// configuration is set.
				if (isDomainExists && ssoConfig.has("IS_ENABLED") && ssoConfig.getBoolean("IS_ENABLED")) {
					NTLMSSOSettings.destroyNTLMService(ssoConfig.optString("DOMAIN_DNS_NAME", null));
					NTLMSSOUtil.setSSOConfiguration(ssoConfig,new boolean[]{true});
				}
				return result;
			} else if (moduleName.equalsIgnoreCase("CentralizedSettings")) {
				JSONObject ntlmStatus = getRowDetails(jsonRow);
				int operation = jsonRow.getInt("OPERATION");
				// Incoming product flags are merged key by key into the stored JSON. For example,
				// stored {"a":true,"b":false} plus incoming {"b":true} gives {"a":true,"b":true}.
				if ((operation == 1 || operation == 2) && ntlmStatus.has("NTLM_ENABLED_PRODUCTS")) {
					JSONObject ntlmProducts = new JSONObject();
					String products = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
					if (products != null) {
						ntlmProducts = new JSONObject(products);
					}
					JSONObject product = new JSONObject(ntlmStatus.optString("NTLM_ENABLED_PRODUCTS", new JSONObject().toString()));
					Iterator keys = product.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						ntlmProducts.put(key, product.get(key));
					}
					CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS", ntlmProducts.toString());
				}
				return result;
			} else if (moduleName.equals("ProductSync") || moduleName.equals("ADSProducts")) {
				return result;
			}
			return super.execute(jsonRow);
		} catch (Exception e) {
			// Some exceptions carry no message, so toString supplies at least the class name. This
			// text replaces "success" as the row result.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			out.log(Level.INFO, "Unable to Execute Module : " + jsonRow.optString("MODULE_NAME"));
			out.log(Level.FINE, "Unable to Execute Row - Reason : " + result);
			return result;
		}

	}

	/**
	 * Flattens COLUMNS into Properties keyed by column NAME. When a name appears twice, the later
	 * value overwrites the earlier one.
	 */
	private Properties getDomainDetails(JSONObject row) throws Exception {
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			// Columns without a NAME or VALUE are skipped, so lookups for them return null.
			String name = column.optString("NAME", null);
			String value = column.optString("VALUE", null);
			if (name != null && value != null) {
				properties.put(name, value);
			}
		}
		return properties;
	}


	/**
	 * A column with no NAME is stored under the empty-string key. A null VALUE passed to org.json
	 * put removes that key rather than storing null.
	 */
	protected JSONObject getRowDetails(JSONObject row) throws Exception {
		JSONObject rowDetails = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			rowDetails.put(column.optString("NAME"), column.optString("VALUE", null));
		}
		return rowDetails;
	}
}
