package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Listener for user-modification actions; holds per-request results (password, Lync PIN, custom
 * script output) that setStatusMsgForResponse copies into the request.
 */
public class FcUserModificationListener extends FcADMgmtListener
{

	String distinguishedName = "";
	String password = null;
	String passwordType = null;
	String lyncPin = null;
	String 	mailBoxServer = null;
	String customScriptResult = "";
	protected Long triggeredBy  = null;
	
    
    public void setExchangeMailboxAttributes(Properties props, Properties exchangeServerDetails){
	   	try{
	   		if(mailBoxServer != null){
	   			int index = mailBoxServer.lastIndexOf("cn=");
	   			// Skips all Exchange policy steps when mailBoxServer has no "cn=" or nothing
	   			// follows it, so substring below always yields a non-empty tail. Example:
	   			// "...,cn=EX01" gives "EX01".
	   			if(index == -1 || mailBoxServer.trim().length() <=index+3) return;
	   			String exchangeServerName = mailBoxServer.substring(index+3);
	   			if(props.get("msExchMailboxTemplateLink") != null){
	   				String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
	   				String retentionPolicyResult = ADHandler.applyRetentionPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
	   				if(retentionPolicyResult.trim().length() > 0){
	   					String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.retention_policy"), rb.getString(retentionPolicyResult));
	   					if(!isBulkMgmt) setSingleUserErrorMessage(errorMsg);
	   					else nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(errorMsg));
	   					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
	   				}
	   			}
	   			if(props.get("msExchMailboxRecipientTemplate") != null){
	   				String retentionPolicy = props.getProperty("msExchMailboxRecipientTemplate");
	   				String managedMailboxResult = ADHandler.applyManagedMBPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
	   				if(managedMailboxResult.trim().length() > 0){
	   					String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.managed_policy"), rb.getString(managedMailboxResult));
	   					if(!isBulkMgmt) setSingleUserErrorMessage(errorMsg);
	   					else nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(errorMsg));
	   					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
	   				}
	   			}
	   			if(props.get("msExchUMMailBoxPolicy") != null){
	   				Properties umPolicyDetails = (Properties)props.get("msExchUMMailBoxPolicy");
	   				String policyName = (String)umPolicyDetails.get("policyName");
	   				String umPolicyResult = "";
	   				// An empty policyName means UM is to be turned off; only the disable result is
	   				// checked in that case.
	   				if(policyName.equals("")) umPolicyResult = ADHandler.disableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, exchangeServerDetails);
	   				else{
	   					// Disable runs first so enabling with the new policy starts from a cleared
	   					// UM state; its result is ignored and only the enable result is reported.
	   					ADHandler.disableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, exchangeServerDetails);
	   					umPolicyResult = ADHandler.enableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, policyName, (String)umPolicyDetails.get("extension"), (String)umPolicyDetails.get("pin"), (String)umPolicyDetails.get("resetPin"), (String)umPolicyDetails.get("SIPResourceIdentifier"), exchangeServerDetails);
		   			}
		   			// A non-blank result is a resource-bundle key for the failure; it marks the
		   			// status WARNING, not SEVERE, so the action still counts as a success.
		   			if(umPolicyResult.trim().length() > 0){
		   				String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.um_policy"), rb.getString(umPolicyResult));
	   					if(!isBulkMgmt) setSingleUserErrorMessage(errorMsg);
	   					else nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(errorMsg));
	   					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
		   			}
	   			}
	   		}
	   	}
	   	catch(Exception e){
	   		// Any exception here, including a null result from ADHandler or a missing policyName,
	   		// turns the whole status into SEVERE.
	   		handleExceptionAndSetErrorStatusMessage(e);
	   	}
	   }
    
    /**
     * Marks the status SEVERE, which makes setIsCreationSuccess report success only when no
     * earlier step failed this way.
     */
    public void handleExceptionAndSetErrorStatusMessage(Exception exception)
	{
		mgmtLog.log(Level.SEVERE,"Native Exception : "+exception.getMessage());
		exception.printStackTrace();
		nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
		nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
		if(isBulkMgmt)
			nativeStatusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+ getUnAuthFieldsErrorMsg());
		else
			setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+ getUnAuthFieldsErrorMsg());
	}

    public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception{
    	// The trigger source is passed to getProperties through the same property set as the LDAP
    	// values.
    	if(triggeredBy != null){
    		ldapVsValueProps.setProperty("triggeredBy", triggeredBy.toString());
    	}
    	getProperties(true, modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, "user", FcExecuteActionConstants.userModificationTemplateCategoryId);
    	String objectID = (String)ldapVsValueProps.get("o365ObjectID");
    	// Office 365 properties are gathered only for users with a non-empty o365ObjectID and only
    	// when some fields were modified.
    	if(objectID != null && !objectID.equals("") && modifiedFieldsContainer.size() > 0){
    		getO365Properties(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, "o365user", FcExecuteActionConstants.userModificationTemplateCategoryId);
        }
    }
  
    /**
	* Sets the Creation Status as success unless the status is SEVERE
	*/
	@Override
	public void setIsCreationSuccess(){
		if(nativeStatusProps != null){
			String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
			// Any status other than SEVERE, including WARNING, counts as success; CREATION_STATUS
			// must already be set or this throws.
			if(!creationStatus.equalsIgnoreCase("SEVERE")) setIsCreationSuccess(true);
		}
		else setIsCreationSuccess(false);
	}
	
	/**
	* Called to set the status msg for the response page to be displayed to the user.
	*/
	@Override
	public void setStatusMsgForResponse(HttpServletRequest request){
		request.setAttribute("statusProps", nativeStatusProps);
		request.setAttribute("password", password);
		request.setAttribute("passwordType", passwordType);
		request.setAttribute("lyncPin", lyncPin);
		request.setAttribute("customScriptResult", customScriptResult);
		hostId = request.getRemoteHost();
		// Requires a numeric templateId request parameter; a missing or non-numeric value throws
		// before the audit entry is written.
		Long tid = new Long(request.getParameter("templateId"));
		Properties toAudit = new Properties();
		toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));
		updateAuditEntries(null, toAudit, false);
	}
	/**
	* This updates the current audit entries
	* @return The audit trail id for future reference
	*/
	public Long updateAuditEntries() {
		return updateAuditEntries(null);
	}
	
	/**
	* This updates the current audit entries and adds the object ids to it	
	* @param auditObjectIdList ArrayList containing the object ids to add to the audit entries
	* @return The audit trail id for future reference
	*/
	public Long updateAuditEntries(ArrayList<Long> auditObjectIdList) {
		return updateAuditEntries(auditObjectIdList, null, false);
	}
}
