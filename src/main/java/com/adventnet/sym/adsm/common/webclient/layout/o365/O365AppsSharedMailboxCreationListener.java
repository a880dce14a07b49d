/*
 * Creates an Office 365 shared mailbox from a form request. doAction stores the request context,
 * resets the status and calls createSharedMailbox. That method loads the tenant configuration,
 * fills the attribute lists through initAttributeIAMValues and creates the mailbox. On success it
 * builds the message, takes the ImmutableId entry out of the user attributes and hands it to a
 * background O365SetUserImmutableId thread, then appends any custom script output. A syslog entry
 * is sent unless the tenant configuration is missing.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;

import java.util.ArrayList;
import java.util.Properties;

public class O365AppsSharedMailboxCreationListener extends O365AppsUserCreationListener {

	private void createSharedMailbox(){
		attribListToNative	= new ArrayList();
		attributeList			= new ArrayList();
		exchangeAttribToNative	= new ArrayList();
		delegAttribToNative	= new ArrayList();
		
		nativeStatusProperties.put("isSuccess",false);
		nativeStatusProperties.put("message","");	
		
		Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName,loginId);
		if(o365ConfigProp==null){
			nativeStatusProperties.put("message", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
			return;
		}
		String o365TenantId = o365ConfigProp.getProperty("username");
		o365ConfigProp.getProperty("password");
		initAttributeIAMValues(o365ConfigProp,false);

		boolean isSuccess = false;
		
		// The creation call receives the delegation list as well, and it writes the
		// UserPrincipalName that is later used to set the immutable ID.
		isSuccess = O365MgmtUtil.addNewSharedMailbox(nativeStatusProperties, o365TenantId, exchangeAttribToNative, rb,delegAttribToNative,sourceAction, loginId);
		
		if(isSuccess){
		
			// The creation call's own message is joined directly after the success text, with no
			// separator added.
			String successMsg = rb.getString("admp.mgmt.office365.shared_mailbox_created_successfully") + nativeStatusProperties.getProperty("message");
			
			// The directory-sync note is added only when the creation type is 1 and AD is also
			// selected.
			if(o365UserCreationType.equals(1) && getisADSelected()) {
				successMsg += " "+rb.getString("admp.mgmt.o365.shared_mailbox_creation_info_dirsync");
			}
			nativeStatusProperties.put("message",successMsg);
			nativeStatusProperties.put("isSuccess",true);
			
			// An empty Properties is the default, so the thread does nothing when no ImmutableId
			// entry exists, because its run checks that the size is greater than 0.
			Properties immutableIdProps =new Properties();
			for (int index = 0; index < attribListToNative.size(); index++) {
			    Properties property = attribListToNative.get(index);
			    String paramName = property.getProperty("PARAMETER");
			    if(paramName.equals("ImmutableId")) {
			        immutableIdProps = property;
			        // Only the first ImmutableId entry is removed, and the loop breaks at once, so
			        // the index shift caused by remove never affects the loop.
			        attribListToNative.remove(index);
			        break;
			    }
			    
			}
			// The thread is started and not joined, so doAction returns and the status is reported
			// before the immutable ID is written.
			O365SetUserImmutableId  setImmutableIdObj = new O365SetUserImmutableId(o365TenantId,nativeStatusProperties.getProperty("UserPrincipalName"),immutableIdProps,rb);
			setImmutableIdObj.start();
			// Custom script output is appended only on success, using the shared mailbox creation
			// key.
			String customScriptResult = checkCustomScript("admp.mgmt.fc_layout.o365_sm_creation");
			if(customScriptResult!=null && !customScriptResult.equals(""))
				nativeStatusProperties.put("message",nativeStatusProperties.getProperty("message")+"  "+customScriptResult);
		}
		
		// This runs on failure too, logging whatever message the creation call left in the status.
		sendSysLogs(rb.getString("admp.mgmt.fc_layout.o365_sm_creation"), nativeStatusProperties.getProperty("message"),o365TenantId);
	}
	
	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		this.creationId		= creationId;
		this.domainName		= domainName;
		this.executeLayout	= executeLayout;
		this.fromClientData	= fromClientData;
		this.userData		= userData;
		this.fcIamApps		= fcIamApps;
		this.loginId		= loginId;
		nativeStatusProperties = new Properties();

		createSharedMailbox();
	}

	@Override
	public Properties getNativeStatusProps() {
		return nativeStatusProperties;
	}

	@Override
	public void setRb(AdventNetResourceBundle rb) {
		this.rb	= rb;		
	}

}
