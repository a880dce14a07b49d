package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class FcUserModificationListener extends FcADMgmtListener {

	 String fullName ="";
     String samAccountName ="";
     String distinguishedName="";
	 String guid="";
     String searchString="";
	 ArrayList authorizedOUList=null;
	 ArrayList groupList=null; 
    String mailNickname=null;
    String mailboxDatabase =null;
    ArrayList selectedLyncAttributes=null;
    String password=null;
       boolean mailToNoMail =false;
       boolean mailboxToNoMail =false;
       boolean noMailToMail=false;
       boolean noMailtoMailbox=false;
    private boolean isDelegationCheckNeeded = true;

	 
	public void setSingleUserErrorMessage(NativeError errHdlr, String errorKey, String searchKey)
	{
		ArrayList messageList = new ArrayList();
		ArrayList errorList = new ArrayList();

		if ( errHdlr.getErrorMessage(searchKey, rb) != null )
		{
			messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
			if( messageList == null ){
				messageList = new ArrayList();
			}

			errorList = errHdlr.getErrorList(searchKey);
			for(Hashtable hashtable : (List<Hashtable>)errorList) {
					String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
					message = MessageFormat.format(rb.getString(errorKey), new Object[] { message });
					hashtable.put("ERROR_MESSAGE", message);
					messageList.add(hashtable);
			}		

			nativeStatusProps.put("CREATION_MESSAGE", messageList);
			
			if(messageList.size() > 0)
				nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");	
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
		}
	}	


	public void setBulkUserErrorMessage(NativeError errHdlr, String errorKey, String searchKey)
	{
		ArrayList messageList = new ArrayList();
		ArrayList errorList = new ArrayList();

		if ( errHdlr.getErrorMessage(searchKey, rb) != null )
		{
			errorList = errHdlr.getErrorList(searchKey);

			for(Hashtable hashtable : (List<Hashtable>)errorList) {
					String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
					message = MessageFormat.format(rb.getString(errorKey), new Object[] { message });
					nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + message);
			}
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
		}

	}

	public Properties getBulkUserErrorMessage(NativeError statusObject)
	{
		String statusMessage = rb.getString("admp.ad_mgmt.modify_user.successfully_updated__user");
		Properties statusProps = new Properties();
		StringBuilder messageBuilder = new StringBuilder();
		StringBuilder errCodeBuilder = new StringBuilder();
		String message = null;
		String errorSeverity = null;

		if (statusObject.getErrorMessage(domainName, rb) != null)
		{
			message = statusObject.getErrorMessage(domainName, rb);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			errCodeBuilder.append(getErrorCodes(domainName, statusObject));
			if ( errorSeverity != null )
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			statusProps.put("CREATION_MESSAGE",message);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
			return statusProps;
		}
		else if (statusObject.getErrorMessage(fullName, rb) != null)		   
		{
			message = statusObject.getErrorMessage(fullName, rb);
			errorSeverity = statusObject.getSeverityLevel(fullName);
			errCodeBuilder.append(getErrorCodes(fullName, statusObject));
			if (errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.setProperty("CREATION_MESSAGE", message);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
				return statusProps;
			}
			else
			{
				messageBuilder.append(message);
			}
		}
		else if (statusObject.getErrorMessage(searchString, rb) != null)
		{
			if (statusObject.getErrorMessage(searchString, rb) != null)
			{
				message = statusObject.getErrorMessage(searchString, rb);
				errorSeverity = statusObject.getSeverityLevel(searchString);
				errCodeBuilder.append(getErrorCodes(searchString, statusObject));
				if (errorSeverity != null && errorSeverity.equals("SEVERE"))
				{
					statusProps.setProperty("CREATION_STATUS", errorSeverity);
					statusProps.setProperty("CREATION_MESSAGE", message);
					statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
					return statusProps;
				}
				else
				{
					messageBuilder.append(message);
				}				
			}
		}
		if (!fullName.equals(samAccountName)) //If selected attribute is different from the actual sAMAccountName
		{
			if (statusObject.getErrorMessage(samAccountName, rb) != null)		   
			{
				message = statusObject.getErrorMessage(samAccountName, rb);
				errorSeverity = statusObject.getSeverityLevel(samAccountName);
				errCodeBuilder.append(getErrorCodes(samAccountName, statusObject));
				if (errorSeverity != null && errorSeverity.equals("SEVERE"))
				{
					statusProps.setProperty("CREATION_STATUS", errorSeverity);
					statusProps.setProperty("CREATION_MESSAGE", message);
					statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
					return statusProps;
				}
				else
				{
					messageBuilder.append(message);
				}
			}							
		}
		Iterator it = groupList.iterator();
        while (it.hasNext())
        {
			Object dnGrp  = it.next();
			if (statusObject.getErrorMessage(dnGrp, rb) != null)
			{
				messageBuilder.append(statusObject.getErrorMessage(dnGrp, rb));
			}
			errCodeBuilder.append(getErrorCodes(dnGrp, statusObject));
		}

		if (messageBuilder.length() > 0)
		{
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			statusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.updated_with_errors"));
			statusProps.setProperty("CREATION_MESSAGE", messageBuilder.toString());
			statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
		}
		else
		{
			String delayedTaskMsg =getSuccessMsgString();
			statusMessage=statusMessage+delayedTaskMsg;
			statusProps.setProperty("CREATION_STATUS", "SUCCESS");
			statusProps.setProperty("CREATION_MESSAGE", statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
		}
		
		return statusProps;
	}

	@Override
	public boolean getIsBulkMgmt() {
		return false;
	}

	@Override
	public Properties getNativeStatusProps() {
		return null;
	}
	
	@Override
	public void setSingleUserErrorMessage(String errorMessage)
	{
		ArrayList messageList = new ArrayList();
		
		messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
		if( messageList == null ){
			messageList = new ArrayList();
		}

		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE",errorMessage);
		messageList.add(errorHash);
		nativeStatusProps.put("CREATION_MESSAGE", messageList);
		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");

	}

	@Override
	public boolean isAuthorizedObject()
	{
		boolean isAuthorizedObject=false;
		if ((Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) && isWorkFlowMode == false)
		{
			return HelpdeskUtil.isAuthorizedObject(distinguishedName,domainName, DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID,authObject,false);
		}
		else if ( authorizedOUList == null || authorizedOUList.size() == 0 || distinguishedName == null )
		{
			isAuthorizedObject = true;
		}
		else
		{
			for(int i=0;i<authorizedOUList.size();i++)
			{
				String dn = ((String)authorizedOUList.get(i)).toLowerCase();
				String s = distinguishedName.toLowerCase();
				if(s.endsWith(dn))
				{
					isAuthorizedObject = true;
				}
			}
		}
		return isAuthorizedObject;
	}

	@Override
	public void removeLyncAttributes(ArrayList attribList){
    	selectedLyncAttributes= new ArrayList();
    	attribList.remove("IsPINSet");
    	for(int i=0;i<productLyncLdapNames.length;i++){
    		if(attribList.remove(productLyncLdapNames[i])){
    			if(productLyncLdapNames[i].equalsIgnoreCase("lyncTelephonyType"))	{
    				selectedLyncAttributes.add("EnterpriseVoiceEnabled");
    				selectedLyncAttributes.add("RemoteCallControlTelephonyEnabled");
    				selectedLyncAttributes.add("AudioVideoDisabled");
    			}
    			else{
    			selectedLyncAttributes.add(lyncPowershellAttributeNames[i]);
    			}
    		}
    	}
    }

	/**
	* Applies a change of the user's Exchange state (mail user / mailbox / none).
	* @param exchangeServerDetails
	* @param props
	* @return the error message, empty when nothing failed
	*/
	private String updateExchProperties(Properties exchangeServerDetails,Properties props){
		String errorMsg="";
			try{

            if(mailToNoMail){ //Delete mail user
            	if(exchangeServerDetails != null && !exchangeServerDetails.isEmpty()){
            		String exchUserErr=ADHandler.deleteMailUser(domainName,loginId,getGuid(),exchangeServerDetails,distinguishedName);
					if(exchUserErr.trim().length()>0){
					    errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mail.error"),new Object[] {rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
            	}else{
            		mgmtLog.log(Level.INFO,"exchangeServerDetails is null or empty: "+exchangeServerDetails);
            		errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mail.error"),new Object[] {rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.cannot_delete_legacy_mail_user")});
            	}
		        	
				
            }else if(noMailToMail){ //Create mail enabled user
                String mailAlias=props.get("mailAlias")!=null?props.getProperty("mailAlias"):mailNickname;
                String targetAddress=props.get("targetAddress")!=null?props.getProperty("targetAddress"):existingTargetAddress;
                if(mailAlias !=null && targetAddress !=null){
                String exchUserErr=ADHandler.createMailEnabled2007 (domainName,
														               loginId,
														               distinguishedName,
														             mailAlias,
														             targetAddress,
														             exchangeServerDetails);
                	if(exchUserErr.trim().length()>0){
					    errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mail_enabled"),new Object[] { rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
                }else{
                	mgmtLog.log(Level.INFO,"Cannot create mail enabled user.either mailAlias or targetAddress is null");
					mgmtLog.log(Level.INFO,"modified mailAlias- ",props.get("mailAlias"));
					mgmtLog.log(Level.INFO,"modified targetAddress- ",props.get("targetAddress"));
					mgmtLog.log(Level.INFO,"AD mailAlias- ",mailNickname);
					mgmtLog.log(Level.INFO,"AD targetAddress- ",existingTargetAddress);
				}
            }else if (mailboxToNoMail){ //Disable mailbox
            	if(exchangeServerDetails != null && !exchangeServerDetails.isEmpty()){
            		String exchUserErr=ADHandler.disableMailBox(domainName,loginId,getGuid(),exchangeServerDetails,distinguishedName);
					if(exchUserErr.trim().length()>0 && !exchUserErr.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox")){
					    errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mailbox.error"),new Object[] {rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
            	}else{
            		mgmtLog.log(Level.INFO,"exchangeServerDetails is null or empty: "+exchangeServerDetails);
            		errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mailbox.error"),new Object[] {rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.cannot_delete_legacy_mailbox_user")});
            	} 			
            }else if(noMailtoMailbox){ //create mailbox enabled user
                String mailAlias=props.get("mailAlias")!=null?props.getProperty("mailAlias"):mailNickname;
                String mailBoxStore=props.get("homeMDB")!=null?props.getProperty("homeMDB"):mailboxDatabase;
                if(mailAlias !=null && mailBoxStore !=null){
            	 ArrayList mbrRights=new ArrayList();
                 String exchUserErr=ADHandler.createMailBox2007(domainName,
    										                    loginId.longValue(),
    										                    distinguishedName,
    										                    mailAlias,
    										                    mailBoxStore,
    										                    exchangeServerDetails,
    										                    mbrRights);
	               if(exchUserErr.trim().length()>0){
	    					  errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mailbox_enabled"),new Object[] { rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
				}
               }else{
               	mgmtLog.log(Level.INFO,"Cannot create mailbox enabled user.either mailAlias or mailboxdatabase is null");
				mgmtLog.log(Level.INFO,"modified mailAlias- ",props.get("mailAlias"));
				mgmtLog.log(Level.INFO,"modified mailboxDatabase- ",props.get("mailboxDatabase"));
				mgmtLog.log(Level.INFO,"AD mailAlias- ",mailNickname);
				mgmtLog.log(Level.INFO,"AD mailboxDatabase- ",mailboxDatabase);
			}            
            }           
			}catch(Exception ex){
			}
		
		return errorMsg;
	}
    /**
     * This class runs a new thread to trigger Orchestration for User Modification report and also to run a sync.
     */
    private class TriggerPostOrchestration extends Thread
    {
    	private final Long audit_id, object_id;
    	private final ArrayList<String> objectOUList;
    	private final String manager;
    	private final Integer userObjectId;
    	private final String ouName;
    	private final ArrayList<String> roleActionIds;
    	
    	public TriggerPostOrchestration(Long audit_id, Long object_id, ArrayList<String> objectOUList, String manager, Integer userObjectId, String ouName, ArrayList<String> roleActionIds)
    	{
    		this.audit_id = audit_id;
    		this.object_id = object_id;
    		this.objectOUList = objectOUList;
    		this.manager = manager;
    		this.userObjectId = userObjectId;
    		this.ouName = ouName;
    		this.roleActionIds = roleActionIds;
    	}

    	@Override
    	public void run()
    	{
    		sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1013");

        	if (manager == null || manager.isEmpty())
        	{
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_ATTR));
        	}
        	else
        	{
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR));
        	}
            
            Properties userProps = new Properties();
            userProps.put("samAccountName", samAccountName);
            LinkedHashMap<String, String> guidOUnameMap = new LinkedHashMap<String, String>();
            guidOUnameMap.put(guid, ouName);

            Hashtable nameVsDetails = new Hashtable();
            Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
            if (manager != null && !manager.equals(""))
            {
            	managerAndPwd.put("manager", manager);
            }
            if (password != null && !password.equals(""))
            {
            	managerAndPwd.put("password", password);
            }
            if (samAccountName != null && !samAccountName.equals(""))
            {
            	nameVsDetails.put(samAccountName, managerAndPwd);
            }
            
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(new ArrayList(Collections.singletonList(audit_id)), new ArrayList(Collections.singletonList(object_id)),
                    guidOUnameMap, Integer.valueOf(1), nameVsDetails,
                    loginId, reportId, roleActionIds, domainName, rb);
            orchestrationTrigger.start();
            
            //Triggering notification
            triggerNotifiation(audit_id, object_id, samAccountName, manager, password, userObjectId, ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID, domainName, rb, objectOUList, null, null, roleActionIds);
    	}
    }

	public boolean getIsDelegationCheckNeeded() {
		return isDelegationCheckNeeded;
	}

	public void setDelegationCheckNeeded(boolean delegationCheckNeeded) {
		isDelegationCheckNeeded = delegationCheckNeeded;
	}
	 
}
