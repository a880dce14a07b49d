/*
 * Disables an Active Directory user account named in a workflow input map and reports the outcome
 * through the status Properties and execution audits. execute splits an optional DOMAIN/name or
 * DOMAIN\name prefix off the user name, resolves the domain, builds an escaped samAccountName
 * filter and loads that domain's credentials. It then asks the native handler to search for the
 * account and modify it. Every failure path writes a level-3 audit and sets status to "false";
 * only a completed modify writes a level-2 audit and sets "true".
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class IMDisableADUser extends IMBlockAction {

	public void execute(HashMap input, Properties status) {
		ADSADErrorHandler errHdlr = null;
		try {
			String domainName = new String();
			String userName = (String) input.get("userName");
			// For "CORP/jdoe" the domain becomes "CORP" and the name "jdoe"; with "a/b/c" only "b"
			// is kept. An input like "CORP/" leaves split with one element, so components[1]
			// throws and the generic catch audits it.
			if (userName != null && userName.contains("/")) {
				String[] components = userName.split("/");
				userName = components[1];
				domainName = components[0];
			}
			else if (userName != null && userName.contains("\\")) {
				// split takes a regex, so a single literal backslash must be written as four
				// characters in Java source.
				String[] components = userName.split("\\\\");
				userName = components[1];
				domainName = components[0];
			}
			// %USERNAME% is an unresolved placeholder and counts as a missing name.
			if (userName == null || userName.length() == 0 || userName.equals("%USERNAME%")) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.no_username_provided")); //No I18N
				status.put("status", "false"); //No I18N
				return;
			}
			// Domain lookup order: the prefix in the user name, then the domainName input, then
			// the DOMAIN_NAME from the destination device's windows credentials.
			if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
				domainName = (String) input.get("domainName");
				if (domainName == null || domainName.length() == 0 || domainName.equals("%DOMAIN%")) {
					if (input.get("destinationDevice") == null) {
						addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided")); //No I18N
						status.put("status", "false"); //No I18N
						return;
					}
					String destinationDevice = (String) input.get("destinationDevice");
					Properties credentialDetails = new Properties();
					credentialDetails.setProperty("credentialType", "windows");
					credentialDetails.setProperty("destinationDevice", destinationDevice);
					Properties credentials = IMUtil.getCredentials(credentialDetails, false);
					// A missing or empty DOMAIN_NAME in the device credentials ends the action the
					// same way as having no domain input at all.
					if (credentials.get("DOMAIN_NAME") == null || credentials.get("DOMAIN_NAME").toString().length() <= 0) {
						addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided")); //No I18N
						status.put("status", "false"); //No I18N
						return;
					}
					domainName = (String) credentials.get("DOMAIN_NAME");
				}
			}
			// For "jdoe" the filter is
			// (&(objectClass=user)(objectCategory=user)(samAccountName=jdoe)).
			String searchString = "(&(objectClass=user)(objectCategory=user)(samAccountName=" + CommonUtil.escapeSpecialCharacters(userName) + "))"; //No i18N
			Properties domainProps = new Properties();
			try {
				domainProps = ADSDomainHandler.getDomainCredentialValues(domainName);
			}
			catch (Exception ex) {
				// The exception text is dropped here; the audit only gets the fixed
				// credential-error message.
				addExecutionAudit(3, rb.getString("ads.incident_workflow.exception_occurred_domain_cred")); //No i18N
				status.put("status", "false"); //No i18N
				return;
			}
			// Writes userAccountControl = 2 (ACCOUNTDISABLE). This overwrites the existing flags
			// instead of adding the disable bit.
			ArrayList modifyAttributeList = new ArrayList();
			Properties prop = new Properties();
			prop.put("DATA_HANDLER_TYPE", new Long(7));
			prop.put("ATTRIB_VALUE_COUNT", new Long(1));
			prop.put("ATTRIB_LDAP_NAME", "userAccountControl");
			prop.put("ATTRIB_VALUE", String.valueOf(2));
			modifyAttributeList.add(prop);
			// The search is based at the domain's DEFAULT_NAMING_CONTEXT; the other lists are
			// passed empty because only the one attribute is changed.
			errHdlr = ADSNativeHandler.searchAndModifyUser(domainProps, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), searchString, null, new ArrayList(), modifyAttributeList, new ArrayList(), new ArrayList(), new ArrayList());
			// Throws ADSADException if the search or modify failed, which skips the success audit.
			errHdlr.checkForException(searchString);
			addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.disable_user_success", new String[] { domainName + "\\" + userName })); //No I18N
			status.put("status", "true"); //No i18N
		}
		catch (ADSADException adExc) {
			// The exception message is looked up as a resource key to get the audit text.
			addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
			status.put("status", "false"); //No i18N
		}
		catch (Exception ex) {
			// Anything else, such as a non-String input value failing its cast, is audited with
			// the exception's toString.
			addExecutionAudit(3, ex.toString());
			status.put("status", "false"); //No i18N

		}

	}

}
