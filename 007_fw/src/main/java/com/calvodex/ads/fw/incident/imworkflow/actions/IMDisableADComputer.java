/*
 * Disables one Active Directory computer account whose name arrives in the userName input. execute
 * strips an optional domain prefix, resolves the domain from the input or the device's windows
 * credentials, and refuses excluded computers. It then asks the native handler to find the
 * computer by name under the default naming context and set its userAccountControl. Results go to
 * "status" as "true" or "false" and to an audit row, 2 on success and 3 on failure.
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
 * <p> This class used to disable the active directory computer:
 *     It will search the computer name which we are given, if it exists then it will disable otherwise not.
 *     Domain and search string are modified inside the try catch block itself.
 */
public class IMDisableADComputer extends IMBlockAction
{
    /**
     * <p> This method used to disable the active directory computer.
     */
    @Override
    public void execute(HashMap inputDetails, Properties status)
    {
        // Holds the native handler's result, so errors from the search-and-modify call can be
        // raised afterwards.
        ADSADErrorHandler errHdlr=null;
        try
        {
            String domainName = new String();
            String userName = (String) inputDetails.get("userName");
            // The input may carry a domain prefix, so "CORP/PC01" or "CORP\PC01" gives domain CORP
            // and computer PC01.
            if(userName.contains("/")){
                String [] components  = userName.split("/");
                userName = components[1];
                domainName = components[0];
            } else if(userName.contains("\\")) {
                String [] components  = userName.split("\\\\");
                userName = components[1];
                domainName = components[0];
            }

            if(userName==null || userName.length()==0 || userName.equals("%USERNAME%"))
            {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.no_username_provided"));
                status.put("status","false");
                return;
            }

            // The domain falls back from the prefix to the domainName input and then to
            // DOMAIN_NAME in the destination device's windows credentials. %DOMAIN% is treated as
            // missing each time.
            if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%"))
            {
                domainName=(String)inputDetails.get("domainName");
                if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%"))
                {
                    if(inputDetails.get("destinationDevice") == null) {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided"));
                        status.put("status","false");
                        return;
                    } else {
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
            }

            // When the named computer is this host and "localhost" is on the computer exclude
            // list, the run is refused with a dedicated message before the plain name check.
            if(CommonUtil.isSameHost(userName) && IMCacheManager.getInstance().presentInExcludeList("COMPUTER", "localhost")) {
                status.put("status", "false");
                addExecutionAudit(3,  rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost", new String[]{rb.getString("ads.incident_workflow.disable_computer")}));
                return;
            }
            // The exclude list lookup uses the bare computer name.
            if(IMCacheManager.getInstance().presentInExcludeList("COMPUTER",userName) )
            {
                status.put("status","false");
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.present_in_exclude_list", new String[]{userName}));
                return;
            }

            // The match is on the name attribute, not samAccountName, and escaping keeps filter
            // characters literal. For PC01 this gives
            // (&(objectClass=computer)(objectCategory=computer)(name=PC01)).
            String searchString="(&(objectClass=computer)"
                                +"(objectCategory=computer)(name="+CommonUtil.escapeSpecialCharacters(userName)+"))";
            Properties domainProps = new Properties();
            try{
                domainProps =  ADSDomainHandler.getDomainCredentialValues(domainName);
            }catch(Exception ex){
                logger.log(Level.INFO, "", ex);
                addExecutionAudit(3, rb.getString("ads.incident_workflow.exception_occurred_domain_cred"));
                status.put("status", "false");
                return;
            }
	    // One attribute change is described as a Properties entry holding the LDAP name, its value
	    // as a string and a count of one value.
	    ArrayList modifyAttributeList =new ArrayList();
            Properties prop=new Properties();
            // userAccountControl = 2 marks the account as disabled
            prop.put("DATA_HANDLER_TYPE",new Long(7L));
            prop.put("ATTRIB_VALUE_COUNT",new Long(1L));
            prop.put("ATTRIB_LDAP_NAME","userAccountControl");
            prop.put("ATTRIB_VALUE",String.valueOf(2));
            modifyAttributeList.add(prop);
            // Search and modify happen in one native call, and the remaining list arguments are
            // passed empty.
            errHdlr= ADSNativeHandler.searchAndModifyUser(domainProps,domainProps.getProperty("DEFAULT_NAMING_CONTEXT"),
                                      searchString, null, new ArrayList(),modifyAttributeList,
                                      new ArrayList() ,new ArrayList(),new ArrayList());
            // Any error recorded by the native call is raised here, so the success audit below
            // runs only when this returns normally.
            errHdlr.checkForException(searchString);
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.disable_comp_success", new String[]{domainName + "\\" + userName}));
            status.put("status", "true");
        }
        catch(ADSADException adExc)
        {
            // AD errors carry a bundle key that is translated for the audit. Any other exception
            // is logged and audited with its toString text.
            addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "", ex);
            addExecutionAudit(3, ex.toString());
            status.put("status", "false");
        }

    }
}
