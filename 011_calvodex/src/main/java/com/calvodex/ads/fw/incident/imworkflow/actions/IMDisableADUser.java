/*
 * Disables an Active Directory user named in the input by setting userAccountControl through the
 * native LDAP handler. It records "true" or "false" under "status" and audits every outcome. The
 * domain is resolved in order: a prefix in the user name, the domainName input, then the
 * DOMAIN_NAME of the Windows credentials for destinationDevice. Users on the cache manager's
 * exclude list are left untouched.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.HashMap;
import java.util.logging.Level;

public class IMDisableADUser extends IMBlockAction {

    @Override
    public void execute(HashMap input, java.util.Properties status) {
        ADSADErrorHandler errHdlr = null;
        try {

            String domainName = new String();
            String userName = (String) input.get("userName");

            // A qualified name splits into domain and user, e.g. "CORP/jdoe" or "CORP\jdoe" gives
            // domain CORP and user jdoe. Only the first two parts are read.
            if (userName.contains("/")) {
                String[] components = userName.split("/");
                userName = components[1];
                domainName = components[0];
            } else if (userName.contains("\\")) {
                String[] components = userName.split("\\\\");
                userName = components[1];
                domainName = components[0];
            }

            // The literal %USERNAME% counts as unfilled, the same as an empty name; the same rule
            // applies to %DOMAIN% below.
            if (userName == null || userName.length() == 0 || userName.equals("%USERNAME%")) {
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_username_provided"));
                status.put("status", "false");
                return;
            }

            if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) { // DOMAIN_NAME IS NOT PROVIDED
                domainName = (String) input.get("domainName");
                if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
                    // Without destinationDevice there are no credentials to read a domain from, so
                    // the action fails here.
                    if (input.get("destinationDevice") == null) {
                        addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_domain_provided"));
                        status.put("status", "false");
                        return;
                    }
                    String destinationDevice = (String) input.get("destinationDevice");
                    java.util.Properties credentialDetails = new java.util.Properties();
                    credentialDetails.setProperty("credentialType", "windows");
                    credentialDetails.setProperty("destinationDevice", destinationDevice);
                    java.util.Properties credentials = IMUtil.getCredentials(credentialDetails, false);
                    if (credentials.get("DOMAIN_NAME") == null || credentials.get("DOMAIN_NAME").toString().length() <= 0) {
                        addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.no_domain_provided"));
                        status.put("status", "false");
                        return;
                    } else {
                        domainName = (String) credentials.get("DOMAIN_NAME");
                    }
                }
            }

            // The exclude-list check uses the bare user name, after any domain prefix has been
            // removed.
            if (IMCacheManager.getInstance().presentInExcludeList("USER", userName)) { // IF THE USER IS PRESENT IN EXCLUDE LIST THEN DO NOTHING //NO I18N
                status.put("status", "false");
                addExecutionAudit(Integer.valueOf(3), rb.handleGetObject("ads.incident_workflow.present_in_exclude_list", new String[]{userName}));
                return;
            }
            // The name is escaped before entering the LDAP filter, which matches a user whose
            // samAccountName or distinguishedName equals that value.
            String escapedUsername = com.calvodex.ads.fw.common.util.CommonUtil.escapeSpecialCharacters(userName);
            String searchString = "(&(objectClass=user)(objectCategory=user)(|(samAccountName=" + escapedUsername + ")(distinguishedName=" + escapedUsername + ")))"; //NO I18N            

            java.util.Properties domainProps = new java.util.Properties();
            // A failure to load the domain credentials gets its own audit message and stops the
            // action before any LDAP call.
            try {
                domainProps = com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainCredentialValues(domainName);
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
                addExecutionAudit(Integer.valueOf(3), rb.getString("ads.incident_workflow.exception_occurred_domain_cred"));
                status.put("status", "false");
                return;
            }

            java.util.ArrayList modifyAttributeList = new java.util.ArrayList();
            java.util.Properties prop = new java.util.Properties();
            prop.put("DATA_HANDLER_TYPE", new Long(7L)); //NO I18N
            prop.put("ATTRIB_VALUE_COUNT", new Long(1));
            prop.put("ATTRIB_LDAP_NAME", "userAccountControl"); //NO I18N
            // userAccountControl value 2 marks the account as disabled
            prop.put("ATTRIB_VALUE", String.valueOf(2));
            modifyAttributeList.add(prop);
            // The search starts at the domain's DEFAULT_NAMING_CONTEXT. The single property set in
            // modifyAttributeList carries the change, and every other list is passed empty.
            errHdlr = ADSNativeHandler.searchAndModifyUser(domainProps, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), searchString, null, new java.util.ArrayList(), modifyAttributeList, new java.util.ArrayList(), new java.util.ArrayList(), new java.util.ArrayList());
            // If this throws, the success audit and status true are skipped, and one of the
            // catches below records the failure.
            errHdlr.checkForException(searchString);
            addExecutionAudit(Integer.valueOf(2), rb.handleGetObject("ads.incident_workflow.disable_user_success", new String[]{domainName + "\\" + userName}));
            status.put("status", "true");
        } catch (com.calvodex.ads.fw.ldap.ad.ADSADException adExc) {
            // ADSADException carries a message key that is looked up in the bundle; other
            // exceptions are audited with their toString text.
            addExecutionAudit(Integer.valueOf(3), rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(Integer.valueOf(3), ex.toString());
            status.put("status", "false");
        }
    }
}
