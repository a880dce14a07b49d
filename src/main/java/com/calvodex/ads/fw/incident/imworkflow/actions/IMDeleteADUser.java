/*
 * Deletes an Active Directory user named in the workflow input. execute works out the account name
 * and domain, then searches the domain's default naming context by sAMAccountName. It requires
 * exactly one match and deletes that entry by distinguished name. Every outcome sets "status" and
 * writes an audit row, and ADSADException messages are used as resource keys.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class IMDeleteADUser extends IMBlockAction {

	public void execute(HashMap input, Properties status) {
		try {
			String domainName = new String();
			String userName = (String) input.get("userName");
			// A "DOMAIN/name" or "DOMAIN\name" value is split into domain and account, using only
			// the first two parts, so "CORP\jdoe" gives domain CORP and user jdoe.
			if (userName != null && userName.contains("/")) {
				String[] components = userName.split("/");
				userName = components[1];
				domainName = components[0];
			}
			else if (userName != null && userName.contains("\\")) {
				String[] components = userName.split("\\\\");
				userName = components[1];
				domainName = components[0];
			}
			// An unreplaced %USERNAME% placeholder counts as no user name.
			if (userName == null || userName.length() == 0 || userName.equals("%USERNAME%")) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.no_username_provided")); //No I18N
				status.put("status", "false"); //No I18N
				return;
			}

			// The domain comes from the user-name prefix, then the domainName input, then the
			// DOMAIN_NAME stored with the device's Windows credentials. An empty or placeholder
			// value falls through to the next source.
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
					if (credentials.get("DOMAIN_NAME") == null || credentials.get("DOMAIN_NAME").toString().length() <= 0) {
						addExecutionAudit(3, rb.getString("ads.incident_workflow.no_domain_provided")); //No I18N
						status.put("status", "false"); //No I18N
						return;
					}
					domainName = (String) credentials.get("DOMAIN_NAME");
				}
			}
			String searchString = "(&(objectClass=user)(objectCategory=user)(samAccountName=" + CommonUtil.escapeSpecialCharacters(userName) + "))"; //No I18N
			Properties domainProps = new Properties();
			// A failure to read the domain's credentials ends the block with its own audit message
			// instead of the exception text.
			try {
				domainProps = ADSDomainHandler.getDomainCredentialValues(domainName);
			}
			catch (Exception ex) {
				addExecutionAudit(3, rb.getString("ads.incident_workflow.exception_occurred_domain_cred")); //No I18N
				status.put("status", "false"); //No I18N
				return;
			}
			ArrayList<String> attributeList = new ArrayList<String>();
			attributeList.add("distinguishedName");
			ArrayList userProps = ADSNativeHandler.getObjectsWithOutListener(domainProps, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
			String dn = new String();
			// Zero matches and several matches both fail the block, so only a single, unambiguous
			// account is deleted.
			if (userProps.size() == 0) {
				addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.no_user_found", new String[] { userName })); //No I18N
				status.put("status", "false"); //No I18N
				return;
			}
			else if (userProps.size() > 1) {
				addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.multiple_users_found", new String[] { userName })); //No I18N
				status.put("status", "false"); //No I18N
				return;
			}
			else {
				Properties prop = (Properties) userProps.get(0);
				// distinguishedName comes back as a list of values; the first one is the DN used
				// for deletion.
				dn = (String) ((ArrayList) prop.get("distinguishedName")).get(0);
			}
			ADSNativeHandler.deleteUser(domainProps, dn);
			addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.delete_user_success", new String[] { domainName + "\\" + userName })); //No I18N
			status.put("status", "true"); //No I18N

		}
		catch (ADSADException adExc) {
			addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
			status.put("status", "false"); //No I18N
		}
		catch (Exception ex) {
			addExecutionAudit(3, ex.toString());
			status.put("status", "false"); //No I18N
		}
	}
}
