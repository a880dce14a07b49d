/*
 * Executes a database-sync row, choosing its handling by MODULE_NAME. OMPADAPTenantSync rows
 * return success without action. Domain configuration rows are applied through the domain handlers
 * after a native domain lookup. Proxy and mail settings rows run the inherited execution and then
 * refresh the product's proxy settings or mail session, and any other module goes straight to the
 * inherited executor. The returned string is "success", the inherited result or an error message,
 * and exceptions are caught and turned into that message rather than thrown.
 */
package com.calvodex.o365.server.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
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
        String result = "success";
        try {
            String moduleName = jsonRow.optString("MODULE_NAME", null);
            int operation = jsonRow.getInt("OPERATION");

            if (moduleName.equals("OMPADAPTenantSync")) {
                return result;
            } else if (moduleName.equals("DomainConfiguration")) {
                // Column values arrive under mixed-case names, so each credential falls back from
                // UserName and Password to USER_NAME and PASSWORD.
                Properties domainProperties = getDomainDetails(jsonRow);

                String domainName = domainProperties.getProperty("DomainName");
                String userName = domainProperties.getProperty("UserName") == null ? domainProperties.getProperty("USER_NAME") : domainProperties.getProperty("UserName");
                String password = domainProperties.getProperty("Password") == null ? domainProperties.getProperty("PASSWORD") : domainProperties.getProperty("Password");

                JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                // If the domain is already stored, its stored name replaces the row's. Stored
                // credentials are used only when the row supplied no user name, and the password
                // is taken together with the user name.
                if (domainDetails.length() != 0) {
                    domainName = domainDetails.optString("DOMAIN_NAME", null);
                    if (domainDetails.has("USER_NAME") && userName == null) {
                        userName = domainDetails.optString("USER_NAME", null);
                        password = domainDetails.optString("PASSWORD", null);
                    }
                }
                // Only add (1) and update (2) operations are handled
                if (operation != 1 && operation != 2) {
                    return result;
                }

                String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
                String domainFlatName = domainProperties.getProperty("DomainFlatName");
                String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");

                // DCList is comma-separated, and each controller gets a priority counting from 1
                // in list order, e.g. "dc1,dc2" yields priorities 1 and 2; names are not trimmed.
                String[] dcs = domainProperties.getProperty("DCList").split(",");

                List<String> dcList = Arrays.asList(dcs);

                ArrayList dcArrayList = new ArrayList();
                long priority = 1;
                for (String dcName : dcList) {
                    Properties dcProp = new Properties();
                    dcProp.put("DOMAIN_CONTROLLER_NAME", dcName);
                    dcProp.put("PRIORITY_ID", priority);
                    dcArrayList.add(dcProp);
                    priority += 1;
                }

                // prop is the record passed to ADSDomainHandler and keeps the priority-tagged
                // controller list.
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

                // Credentials are stored only when the row carries IsAuthRequired at all;
                // IS_DEFAULT_DOMAIN is always written as "true" or "false".
                if (authenticationRequired != null) {
                    prop.put("USER_DISTINGUISHED_NAME", userName);
                    prop.put("PASSWORD", password);
                    prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
                }
                if (isDefaultDomain != null && isDefaultDomain.equalsIgnoreCase("true")) {
                    prop.put("IS_DEFAULT_DOMAIN", "true");
                } else {
                    prop.put("IS_DEFAULT_DOMAIN", "false");
                }
                prop.put("DOMAIN_CONTROLLER_LIST", dcArrayList);

                // domainProps is a copy for the native lookup: it swaps in the plain controller
                // name list and adds the domain and a bare user name.
                Properties domainProps = new Properties();
                domainProps.putAll(prop);

                domainProps.put("DOMAIN_CONTROLLER_LIST", dcList);
                domainProps.put("USER_DOMAIN_NAME", domainName);
                if (userName != null && userName.contains("@")) {
                    int pos = userName.indexOf('@');
                    domainProps.put("USER_NAME", userName.substring(0, pos));
                } else if (userName != null && userName.contains("\\")) {
                    int pos = userName.indexOf('\\');
                    domainProps.put("USER_NAME", userName.substring(pos + 1, userName.length()));
                } else if (userName != null) {
                    domainProps.put("USER_NAME", userName);
                }

                Properties props = ADSNativeHandler.getDomainDetails(domainProps);
                String errorMessage = null;
                ADSADErrorHandler errorHandler = null;
                // The row is applied only when there is no ERROR entry or getNativeErrorBySeverity
                // returns null for SEVERE.
                if (props.containsKey("ERROR")) {
                    errorHandler = (ADSADErrorHandler) props.get("ERROR");
                    errorMessage = ADDomainHandler.getNativeErrorBySeverity(errorHandler, "SEVERE");
                }
                if (errorMessage == null) {
                    // Add: an existing domain is updated instead of added twice; a new one becomes
                    // the default if none exists yet or the row marks it as default.
                    if (operation == 1) {
                        if (ADSDomainHandler.checkDomainExists(domainName)) {
                            ADSDomainHandler.updateDomainDetails(prop, new boolean[]{true});
                        } else {
                            ADSDomainHandler.addDomainDetails(prop, new boolean[]{true});
                            if (ADSDomainHandler.getDefaultDomainName() == null || prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
                                ADSDomainHandler.setDefaultDomain(domainName, new boolean[]{true});
                            }
                        }
                    } else {
                        // Update: without the authentication flag only the default-domain choice
                        // is applied, and only for a domain that exists; with the flag the full
                        // details are rewritten.
                        if (authenticationRequired == null && prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
                            if (ADSDomainHandler.checkDomainExists(domainName)) {
                                ADSDomainHandler.setDefaultDomain(domainName, new boolean[]{true});
                            }
                        } else if (authenticationRequired != null) {
                            ADSDomainHandler.updateDomainDetails(prop, new boolean[]{true});
                        }
                    }
                } else {
                    result = errorMessage;
                    out.log(Level.INFO, "Unable to Execute Row - Reason : " + errorMessage + "\n errorHandler: " + errorHandler.toString());
                }
                return result;
            } else if (moduleName.equals("ADSProxySettings")) {
                // The inherited execution runs first, so the settings read below reflect the
                // applied row; a failure afterwards is logged, but the inherited result is still
                // returned.
                String executedResult = super.execute(jsonRow);
                try {

                    JSONObject proxySettings = ProxyHandler.getProxySettings();
                    // An empty or missing SERVER_NAME resets the product proxy settings; otherwise
                    // the two removed keys are dropped before the settings are passed on.
                    if (!proxySettings.optString("SERVER_NAME").equals("")) {
                        proxySettings.remove("UNIQUE_ID");
                        proxySettings.remove("USE_IN_RESTAPI");
                        ProductHandler.updateProxySettings(proxySettings);
                    } else {
                        ProductHandler.resetProxySettings();
                    }
                    return executedResult;
                } catch (Exception e) {
                    out.log(Level.INFO, e.getMessage(), e);
                }
                return executedResult;

            } else if (moduleName.equals("ADSMailSettings")) {
                String executedResult = super.execute(jsonRow);
                try {
                    // Refreshes the mail session once the row has gone through the inherited
                    // executor; a failure here is logged without changing the returned result.
                    AlertMailer.updateSession();
                    return executedResult;
                } catch (Exception e) {
                    out.log(Level.INFO, e.getMessage(), e);
                }
                return executedResult;

            } else {
                return super.execute(jsonRow);
            }
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the returned result is
            // not null.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
            out.log(Level.INFO, "Unable to Execute Row - Reason : " + result);
        }
        return result;
    }

    /**
     * Flattens the row's COLUMNS array into NAME to VALUE properties; a column without VALUE is
     * stored as the text "null" rather than left out.
     */
    private Properties getDomainDetails(JSONObject row) throws Exception {
        Properties properties = new Properties();
        JSONArray columns = row.getJSONArray("COLUMNS");
        for (int i = 0; i < (columns.length()); i++) {
            JSONObject column = columns.getJSONObject(i);
            properties.put(column.optString("NAME", null), column.optString("VALUE", "null"));
        }
        return properties;
    }
}
