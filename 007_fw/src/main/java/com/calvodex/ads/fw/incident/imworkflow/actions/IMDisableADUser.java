/*
 * Disables one Active Directory user account named in the workflow input. execute splits an
 * optional domain prefix from the name, resolves the domain from the input or the destination
 * device's windows credentials, and refuses users on the exclude list. It then finds the user by
 * samAccountName under the default naming context and sets userAccountControl in a single native
 * search-and-modify call. Every path sets "status" to "true" or "false" and adds an audit row, 2
 * on success and 3 on failure.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * <p> This class used to disable the active directory user:
 *     It will search the username which we are given, if it exists then it will disable otherwise not.
 *     Domain and search string are modified inside the try catch block itself.
 */
public class IMDisableADUser extends IMBlockAction
{
    /**
     * <p> This method used to disable the active directory user.
     */

    @Override
    public void execute(HashMap inputDetails, Properties status)
    {
        ADSADErrorHandler errHdlr = null;
        try {
            String domainName = new String();
            String userName = (String) inputDetails.get("userName");

            // A prefixed name is split, so "CORP/svc01" and "CORP\svc01" both give domain CORP and
            // user svc01. The backslash split needs the regex "\\\\".
            if(userName.contains("/")){
                String [] components  = userName.split("/");
                userName = components[1];
                domainName = components[0];
            } else if(userName.contains("\\")) {
                String [] components  = userName.split("\\\\");
                userName = components[1];
                domainName = components[0];
            }

            // The %USERNAME% placeholder is rejected the same way as an empty name.
            if (userName == null || userName.length() == 0 || userName.equals("%USERNAME%")) {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.no_username_provided"));
                status.put("status", "false");
                return;
            }

            // Domain sources are tried in order: the name prefix, the domainName input, then
            // DOMAIN_NAME from the destination device's windows credentials. %DOMAIN% counts as
            // missing.
            if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
                domainName = (String) inputDetails.get("domainName");
                if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
                    if(inputDetails.get("destinationDevice") == null) {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided"));
                        status.put("status", "false");
                        return;
                    }
                    String destinationDevice = (String) inputDetails.get("destinationDevice");
                    Properties credentialDetails = new Properties();
                    credentialDetails.setProperty("credentialType", "windows");
                    credentialDetails.setProperty("destinationDevice", destinationDevice);
                    Properties credentials = IMUtil.getCredentials(credentialDetails , false);
                    if(credentials.get("DOMAIN_NAME") == null || credentials.get("DOMAIN_NAME").toString().length() <= 0) {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided"));
                        status.put("status", "false");
                        return;
                    }else {
                        domainName = (String) credentials.get("DOMAIN_NAME");
                    }
                }
            }

            // The exclude list is checked with the bare user name, before any directory access.
            if (IMCacheManager.getInstance().presentInExcludeList("USER", userName)) {
                status.put("status", "false");
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.present_in_exclude_list", new String[]{userName}));
                return;
            }

            // Escaping keeps filter characters literal. For svc01 the filter reads
            // (&(objectClass=user)(objectCategory=user)(samAccountName=svc01)).
            String searchString = "(&(objectClass=user)"
                                + "(objectCategory=user)(samAccountName="+ CommonUtil.escapeSpecialCharacters(userName)+"))";
            Properties domainProps = new Properties();
            // A failure to load the domain's stored credentials is audited with its own message
            // and stops the run.
            try {
                domainProps = ADSDomainHandler.getDomainCredentialValues(domainName);
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
                addExecutionAudit(3, rb.getString("ads.incident_workflow.exception_occurred_domain_cred"));
                status.put("status", "false");
                return;
            }

            // The single change is described as Properties: the attribute name, its value as a
            // string and a value count of one.
            ArrayList modifyAttributeList = new ArrayList();
            Properties prop = new Properties();
            // userAccountControl = 2 marks the account as disabled
            prop.put("DATA_HANDLER_TYPE", new Long(7L));
            prop.put("ATTRIB_VALUE_COUNT", new Long(1L));
            prop.put("ATTRIB_LDAP_NAME", "userAccountControl");
            prop.put("ATTRIB_VALUE", String.valueOf(2));
            modifyAttributeList.add(prop);
            // Search and modify run in one native call, and the other list arguments are passed
            // empty.
            errHdlr = ADSNativeHandler.searchAndModifyUser(domainProps, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), searchString, null,
                    new ArrayList(), modifyAttributeList, new ArrayList(), new ArrayList(), new ArrayList());
            // Errors recorded by the native call are raised here, so the success audit runs only
            // if this returns normally.
            errHdlr.checkForException(searchString);
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.disable_user_success", new String[]{domainName + "\\" + userName}));
            status.put("status", "true");
        } catch(ADSADException adExc) {
            // AD errors carry a bundle key that is translated for the audit. Other exceptions are
            // logged and audited with their toString text.
            addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        } catch(Exception ex) {
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(3, ex.toString());
            status.put("status", "false");
        }
    }
}
