/*
 * Creates an Active Directory contact from the values a layout form collected, then records the
 * outcome as status properties and audit rows. doAction copies the call's context into inherited
 * fields and calls createContact. createContact maps form fields to attributes, resolves and
 * authorises the OU and calls ADHandler.addContact. It then applies custom attributes,
 * cross-domain groups, Exchange mail settings, delete protection and a custom script as follow-up
 * steps. The two error builders turn the returned NativeError into nativeStatusProps, whose
 * CREATION_MESSAGE is a list of hashtables in single mode and a plain string in bulk mode.
 * updateAuditEntries later reads that shared state to write the audit record, while createRequest
 * persists the form as a workflow request instead of creating the contact.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcContactMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance carries per-object state from createContact to setStatusMsgForResponse and
 * updateAuditEntries. reInit and doAction reset parts of that state so the instance can be reused
 * for the next object.
 */
public class FcContactCreationListener extends FcADMgmtListener{
    
	/**
	 * Raw, unescaped contact name. createContact reads it from the userName property, while
	 * preMgmtActions takes it from displayName. It is used for messages, audit rows and the GUID
	 * lookup.
	 */
	String userName =  null;
	String ouName = null;
	/**
	 * Same-domain group DNs taken from fcNativeProperties. Both error builders iterate it without
	 * a null check, so it must be set before either of them runs.
	 */
	ArrayList groupList = null ;
        Hashtable auditLogProps = new Hashtable();
	/**
	 * Reset to null on every doAction. When the property is present it enables mail enabling and
	 * the displayName default.
	 */
	String targetAddress = null;
	/**
	 * True when the admin group is Exchange 2007-style. It chooses which property list goes to
	 * addContact and whether the full list is written afterwards by searchAndModifyContact.
	 */
	boolean usePowerShell = false;
	/**
	 * Custom attribute rows for the contact. They are written by a modify call after the create,
	 * and each row is copied into the audit property list.
	 */
	ArrayList<Hashtable> customList;
	/**
	 * Output of the custom script, handed to the request by setStatusMsgForResponse.
	 */
	String customScriptResult="";
	/**
	 * Collects audit rows across calls when the running automation has notifications enabled; new
	 * rows are merged into it.
	 */
	DataObject auditDataObject = null;
	/**
	 * objectType "contact" is later passed to HDTAuditUtil.fillAuditObjDetails when the audit
	 * object row is written.
	 */
	public FcContactCreationListener() {
		super();
		this.defaultGroupRID = "";
		objectType="contact";
	}
	
	@Override
	public void reInit()
	{
		// The superclass is reset first, and then this class's per-object results are cleared. A
		// reused listener therefore starts each object with an empty status and no groups.
		super.reInit();
		userName =  "";
		this.ouName = null;
		this.rusMessage="";
		this.groupList = null;
		nativeStatusProps  = new Properties();
		auditLogProps = new Hashtable();
	}
	
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData,FcFormDataContainer adData, FcIamApps fcIamApps,Long loginId,FcLayout executeLayoutForm) {
        // The form layout argument is not used; this overload only forwards to the eight-argument
        // version.
        doAction(creationId,domainName,executeLayout,fromClientData,userData,adData,fcIamApps,loginId);
    }
    
	@Override
	public  void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData,FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId){
		// createContact takes no arguments and reads all of these from fields, so they must be
		// stored before it is called. adData is not stored.
		this.creationId = creationId;
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.fcIamApps = fcIamApps;
		this.loginId = loginId;
		// These two are cleared on every call because createContact only assigns them when a
		// target address or an admin group is present, so stale values would otherwise carry over.
		targetAddress = null;
		usePowerShell = false;
		this.createContact();
    	// The OU cache is cleared after each contact, so the next doAction call resolves
    	// containers again.
    	clearIdentifiedOUs();
	}
	
	@Override
	public void setStatusMsgForWorkFlowResponse(HttpServletRequest request,Long requestId){
		// The name comes from the collected properties, not from the userName field.
		request.setAttribute("userName",fcNativeProperties.getProps().getProperty("userName"));
		request.setAttribute("ouName",ouName);
		// errorId holds whether the Workflow module is licensed, not an error code.
		Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
		
		// When the Workflow module is unlicensed outside the trial edition, the licence message is
		// reported whatever requestId holds. The remaining branches decode requestId: -2 means the
		// OU check failed, -3 means the description was too long, -1 means a generic failure, and
		// any other value is the new request id.
		if (!LicenseMgr.getInstance().isTrailEdition() && !errorId)
		{
			nativeStatusProps.setProperty("STATUS_MESSAGE",LicenseMgr.getInstance().getlicenseMessage("Workflow",rb));
			nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
		}
                else if (isBulkMgmt) {
                }
		else if(requestId.compareTo(new Long(-2)) == 0)//requestRaise failure 
		{	
			nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),requestId.toString()));
			nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
		}
		else if(requestId.compareTo(new Long(-3)) == 0)
		{	 ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
			// Any messages already stored under CREATION_MESSAGE are kept, and the new error is
			// appended to them.
			messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
			if(messageList == null){
				messageList = new ArrayList<Hashtable>();
			}
			Hashtable errorHash = new Hashtable();
			errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_desc_should_not_exceed_1024_characters"),requestId.toString()));
			messageList.add(errorHash);
			nativeStatusProps.put("CREATION_MESSAGE",messageList);
			nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
		}
		else if(requestId.compareTo(new Long(-1)) != 0)
		{
			// Example: requestId 57 falls through to this branch and is formatted into the success
			// text as "57".
			nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_contact.message_success"),requestId.toString()));
			nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
		}
		else
		{
			nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_contact.message_failure"));
			nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
		}
		// The attribute is set after the branches, so the request always carries
		// nativeStatusProps, including in bulk mode where no branch changes it.
		request.setAttribute("statusProps",nativeStatusProps);
	}
	

	/**
	 * Splits the custom fields of the form into their own container, maps them to attributes and
	 * builds the custom attribute list. It also fills fcNativeProperties from the whole form. On
	 * an exception the stack trace is printed and the list built so far is returned, which is
	 * empty if getCustomAttribsProperties had not returned yet.
	 */
	private ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData)
	{
		ArrayList<Hashtable> customListTemp = new ArrayList<Hashtable>();
		try {
			FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
			Properties prop = new Properties();
			prop.put("domainName",domainName);
			// The LDAP-to-value map is taken from the full form before the split, and the same map
			// feeds both the custom list and the native properties.
			Properties ldapVsValueProps = FcContactMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);
			customFieldsContainer.splitCustomFields(fromClientData);
			FcContactMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
			FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
                        customListTemp = getCustomAttribsProperties(customFieldsContainer,false,ldapVsValueProps,"contact");
        	        // This runs getProperties, which fills props and propList in
        	        // fcNativeProperties and may set stopExecution and duplicatedAttribute.
        	        // createContact checks these right after this method returns.
        	        this.addAttributeToNativeProps(fromClientData,fcNativeProperties,ldapVsValueProps);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return customListTemp;
	}
	
	/**
	 * Steps run in a fixed order: field mapping, duplicate check, OU resolution and authorisation,
	 * licence check, list splitting for the PowerShell path, AD create, and then follow-up
	 * modifications that run only when the create was not SEVERE. Failures are reported through
	 * nativeStatusProps rather than thrown, and the catch at the end turns any exception into a
	 * SEVERE status.
	 */
	public void createContact()
	{
		try
		{
			mgmtLog.log(Level.INFO," FcContactCreation Started ");
			setSourceAction("admp.mgmt.cont_mgmt.cre_contacts.mgmtname.contact_creation");
			// Cleared here so that a flag left by a previous object does not stop this one.
			stopExecution = false;

			// These handler calls annotate the fields of fromClientData in place. The custom
			// attribute step and getProperties read the annotated fields, so these calls run
			// before them.
			FcContactMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
			FcContactMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
			FcContactMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
			FcContactMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
			FcContactMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
			FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);			
			// The local variable refers to the same object as the field, so the property lists it
			// fills are the ones later read through this.fcNativeProperties.
			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
                        customList = updateCustomAttributeProperties(fromClientData);
                        // Set during property collection when a unique attribute is already taken;
                        // creation stops before any directory call is made.
                        if(stopExecution == true)
			{
				if(!isBulkMgmt){
					ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
					// Any earlier messages in the single-mode list are kept, and the duplicate
					// error is appended to them.
					messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
					if(messageList == null){
						messageList = new ArrayList<Hashtable>();
					}
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_contact"),duplicatedAttribute));
					// Code "0" is skipped when updateAuditEntries builds the audit text, so only
					// the message text is audited for this error.
					errorHash.put("ERROR_CODE","0");
					messageList.add(errorHash);
					nativeStatusProps.put("CREATION_MESSAGE",messageList);
                                        
				}
				else
					nativeStatusProps.setProperty("CREATION_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_contact"),duplicatedAttribute));
				// These three properties are set in both modes, so the duplicate case always ends
				// SEVERE with the error icon.
				nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				return;
			}
			
			Properties props = fcNativeProperties.getProps();

			// When the userName property is absent, userName is null and escapedUserName below
			// stays an empty string.
			userName =  props.getProperty("userName");
			ouName = props.getProperty("OUName");
			// When no OU was given, resolution and the common-container override are both skipped
			// and ouName stays null.
			if(ouName != null)
			{
				// In bulk mode a non-empty common container overrides the OU given for each row.
				if(isBulkMgmt && (commonContainerName!=null && !commonContainerName.equals("")))
					ouName=commonContainerName;
                                
                                //Creating nested OU's
                                String processedOUName = null;
                                String lowerCaseOuName = ouName.toLowerCase();
                                // Nested OUs are resolved at most once per distinct container,
                                // keyed case-insensitively, so rows that name the same OU in
                                // different case share one checkAndCreateParent call.
                                if(!identifiedOUs.containsKey(lowerCaseOuName)) {
                                    // The resolved container name is cached under the lower-cased
                                    // key for later objects handled by this instance.
                                    processedOUName = MgmtUtil.checkAndCreateParent(this.domainName, ouName,loginId);
                                    identifiedOUs.put(lowerCaseOuName, processedOUName);
                                }
                                // The map is read back even when the entry was just added. A null
                                // result leaves ouName as the caller gave it.
                                processedOUName = identifiedOUs.get(lowerCaseOuName);
                                if (processedOUName != null) {
                                    ouName = processedOUName;
                                }
			}
			rusMessage = "";
			// The result stays false when no branch below manages to authorise the OU.
			Boolean ouAuthorised = false;
			// Workflow runs check against the delegated OU list from authObject when one exists.
			// Interactive runs check against the container-selection action instead.
			if(isWorkflowExcution())
			{
				if(this.authObject != null)
				{
					// Example: a workflow with an authObject checks ouName against the OU list
					// that authObject allows for this domain; the login's own delegation is not
					// consulted.
					ArrayList delegatedOUList = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
					ouAuthorised = HelpdeskUtil.isAuthorizedOU(delegatedOUList,ouName);
				}
				else
					ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName,loginId,ouName);
			}
			else
			{
				// The interactive check also passes the contact-creation container-selection
				// action id and authObject to the helper.
				ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName,loginId,ouName,FcExecuteActionConstants.contactCreationSelectContainerActionId,authObject);
			}
			// The OU authorisation failure only blocks the run when AD is the target; non-AD runs
			// pass through.
			if ( isADSelected && ( !ouAuthorised ) )
			{
				nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
				if(!isBulkMgmt){

					ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
					messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
					if(messageList == null){
						messageList = new ArrayList<Hashtable>();
					}		
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),ouName));
					messageList.add(errorHash);
					nativeStatusProps.put("CREATION_MESSAGE",messageList);
					// In single mode the return comes right after the list is stored; in bulk mode
					// STATUS_MESSAGE and a string CREATION_MESSAGE are set instead, and the return
					// after the branch applies.
					return;
				}
				else
				{
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),ouName));
					nativeStatusProps.setProperty("CREATION_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),ouName));
				}
				return;
			}
			// Both lists come from getProperties. Same-domain groups go to addContact directly,
			// and other-domain groups are added later through addToCrossDomainGroups.
			groupList = fcNativeProperties.getGroupList();
			otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();
			String escapedUserName = "";
			// The escaped name is used for the CN and DN; the raw userName is kept for messages
			// and audit.
			if(userName != null) {
				// The characters listed in UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS are escaped in
				// the name used for the CN.
				escapedUserName = CommonUtil.escapeString(userName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
			}
			// Initialise exchange group details
			String adminGroup = null;
			String mailAlias = null;
			Integer exchType = 0 ;
			ArrayList<Hashtable> nonExchPropList = new ArrayList<Hashtable>();

			//check for exchange properties
			if (props.get("adminGroup") != null || (props.get("adminGroup") != "")){
				adminGroup = props.getProperty("adminGroup");
			}
			if (props.get("mailAlias") != null){
				mailAlias = props.getProperty("mailAlias");
			}
			if (props.get("targetAddress") != null){
				targetAddress = props.getProperty("targetAddress");
			}
			if (adminGroup != null){
				// An Exchange 2007-style admin group switches creation to the PowerShell path. In
				// that path only basic attributes go through addContact, and the rest are applied
				// afterwards.
				usePowerShell =  ExchangeUtil.checkExchangeGroup2007(adminGroup);
				exchType = ExchangeUtil.getAdminGroupType(adminGroup,domainName);
			}

			// The licence check comes after OU authorisation, so an unauthorised OU is reported
			// before any licence warning.
			boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("contactMgmt");

			// When the licence limit is exceeded, the run ends with a WARNING before anything is
			// written to AD.
			if(isLicenseExceeded){
				nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
				nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
				return;
			}

			else if(usePowerShell && !this.msExchPoliciesExcluded){
				// In PowerShell mode only these five attributes, plus proxyAddresses, reach
				// addContact. Example: propList [givenName, title, proxyAddresses, sn] ends as
				// nonExchPropList [givenName, proxyAddresses, sn] and propList [givenName, title,
				// sn]. The basic attributes stay in propList, so the later full modify writes them
				// again.
				ArrayList nonExchAttrList = new ArrayList();
				nonExchAttrList.add("givenName");
				nonExchAttrList.add("displayName");
				nonExchAttrList.add("sAMAccountName");
				nonExchAttrList.add("sn");
				nonExchAttrList.add("name");
				ArrayList<Hashtable> propList=this.fcNativeProperties.getPropList();
				for(int ind1 =0;ind1 <propList.size();ind1++)
				{

					String ldapName=(String)propList.get(ind1).get("ATTRIB_LDAP_NAME");
					if(nonExchAttrList.contains(ldapName))
					{
						nonExchPropList.add(propList.get(ind1));
					}

					else if(ldapName.equalsIgnoreCase("proxyAddresses"))
					{
						nonExchPropList.add(propList.get(ind1));
						// The entry is removed from the list being walked, so the index steps back
						// one to avoid skipping the element that moves into this slot.
						// proxyAddresses is kept only in nonExchPropList, so the PowerShell path
						// never writes it through the main property list.
						propList.remove(ind1);
						ind1--;
					}
				}
			}
			// Holds the Exchange custom attributes taken out of customList; they are written in
			// their own modify call after the main steps.
			ArrayList exchCustomList = new ArrayList();
			if(usePowerShell){
				// count is cached and decremented on each removal, so the loop stops at the list's
				// new end.
				int count = customList.size();

				for(int i=0; i<count; i++){
					Hashtable propAttributeHash=customList.get(i);
					String attribLdapName=(String)propAttributeHash.get("ATTRIB_LDAP_NAME");
					for(String attrib : UserMgmtUtil.exchCustAttribList){
						if(attrib.equalsIgnoreCase(attribLdapName)){
							exchCustomList.add(propAttributeHash);
							// Removing from customList shifts later entries down, so both the
							// index and the cached count are decremented. This entry is applied
							// later on its own through exchCustomList.
							customList.remove(i);
							i--;
							count--;
						}
					}
				}			
			}
			if(targetAddress != null){ //For newly created contact
				// A contact with a target address gets displayName defaulted to the contact name
				// when none was given.
				if(props.get("displayName") == null || props.get("displayName").equals("")){
					Hashtable displayNameHash = new Hashtable();
					displayNameHash.put("ATTRIB_LDAP_NAME","displayName");
					displayNameHash.put("ATTRIB_VALUE",userName);
					displayNameHash.put("ATTRIB_VALUE_COUNT",new Long(1));
					displayNameHash.put("DATA_HANDLER_TYPE",new Long(3));
					// The row goes into propList after nonExchPropList was built. In the
					// PowerShell path it is therefore applied by the later full modify rather than
					// by addContact.
					fcNativeProperties.getPropList().add(displayNameHash);
				}
			}
			// Without AD selected, status is NO_AD with an empty message, and the message type
			// (list or string) matches single or bulk mode.
			if(!isADSelected)
			{
				// NO_AD returns before any audit data or DN is built here; updateAuditEntries
				// still runs later but skips the AD-only rows.
				nativeStatusProps.setProperty("CREATION_STATUS", "NO_AD");
				nativeStatusProps.setProperty("STATUS_MESSAGE","");
				nativeStatusProps.setProperty("CREATION_IMAGE", "");
				if(!isBulkMgmt)
					nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
				else
					nativeStatusProps.put("CREATION_MESSAGE", new String());
				mgmtLog.log(Level.INFO," FcContactCreation Listener finished ");
				return;
			}
			mgmtLog.log(Level.INFO," Contact Creation : domainName "+domainName);
			mgmtLog.log(Level.INFO," LoginId  "+loginId);
			mgmtLog.log(Level.INFO," OU Name :"+ouName);
			mgmtLog.log(Level.INFO," User Name :"+userName);
			mgmtLog.log(Level.INFO," getPropsList "+fcNativeProperties.getPropList());
			mgmtLog.log(Level.INFO," nonExchPropList "+nonExchPropList );
			mgmtLog.log(Level.INFO," modifyList "+fcNativeProperties.getModifyList());
			mgmtLog.log(Level.INFO," GroupsList "+groupList);
			mgmtLog.log(Level.INFO," OtherDomGroupsList "+otherDomainGroupList.toString());

			// auditLogProps collects the name, lists and groups of this run under fixed keys, next
			// to the status kept in nativeStatusProps.
			auditLogProps.put( "domainName" , domainName);
			auditLogProps.put( "userName" , userName);
			auditLogProps.put( "propList" , fcNativeProperties.getPropList());

			auditLogProps.put( "modifyList" , fcNativeProperties.getModifyList());
			auditLogProps.put( "nonExchPropList" , nonExchPropList);

			ArrayList<String> fullGroupList = new ArrayList<String>();
                        // The audit group list combines same-domain groups with the distinguished
                        // names of every cross-domain group.
                        fullGroupList.addAll( groupList );
			// Each value of otherDomainGroupList is a list of Properties. Example: groupList [G1]
			// plus one other-domain entry holding G2 and G3 gives [G1, G2's DN, G3's DN].
			Enumeration e = otherDomainGroupList.elements();
			while((e != null) && (e.hasMoreElements())) {
				ArrayList<Properties> groups =  (ArrayList) e.nextElement();
				for(Properties otherDomainGroupProps: groups) {
					fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
                        }
			auditLogProps.put( "groupList" , fullGroupList);

			/*Added for custom script*/
			if(props.get("customScriptDetails") != null)
			{

				auditLogProps.put( "CustomScriptDetails" , (Properties) props.get("customScriptDetails"));

			}
			if( props.get("preventDeletion") != null )
				auditLogProps.put( "preventDeletion", (String) props.get("preventDeletion"));
			
			// Delayed tasks receive the escaped CN and the DN the contact will have, since the
			// object does not exist yet.
			Properties delayTaskProps = new Properties();
			delayTaskProps.put("cn", escapedUserName);
			// Example: user "Smith\, J" in "OU=Sales,DC=ex,DC=com" gives "CN=Smith\,
			// J,OU=Sales,DC=ex,DC=com".
			String dn = "CN="+escapedUserName+","+ouName;
			delayTaskProps.setProperty("objDN", dn);
			
			// Delayed tasks are queued before the contact exists, using the DN it will have.
			processDelayTasks(fcNativeProperties,delayTaskProps);
			if (isADSelected){
				if ((!usePowerShell)){
					// The standard path sends the whole propList. The PowerShell path below sends
					// only nonExchPropList, and both send the same modify list and groups.
					statusObject=ADHandler.addContact(domainName, loginId,ouName, escapedUserName, fcNativeProperties.getPropList(),fcNativeProperties.getModifyList(),groupList);
				}
				else{
					statusObject=ADHandler.addContact(domainName, loginId,ouName, escapedUserName,nonExchPropList,fcNativeProperties.getModifyList(),groupList);
				}
			}

			if (isBulkMgmt)
			{
				// The builder's result replaces nativeStatusProps entirely, so any entries stored
				// earlier in the run are dropped at this point.
				nativeStatusProps=getBulkContactErrorMessage(statusObject, escapedUserName);
			}
			else
				nativeStatusProps=getSingleContactErrorMessage(statusObject, escapedUserName);

                        // will contain status concerning basic template values
			String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
			
			//for searching contact in AD by DN
			String ldapSearchDN = CommonUtil.escapeSpecialCharacters("CN="+escapedUserName+","+ ouName);
			// The follow-up modify calls locate the new contact by its escaped DN through this
			// filter.
			String searchString="(&(objectClass=contact)(objectCategory=contact)(distinguishedName="+ldapSearchDN+"))";
			// Custom attributes are written only after a non-SEVERE create, because they modify
			// the existing object.
			if (!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
			{
				if(!customList.isEmpty() ){
					NativeError customError=ADHandler.searchAndModifyContact(domainName, loginId,ouName,searchString,null,customList,new ArrayList(),false);
					if(!isBulkMgmt)
						AddUserErrorHandler.setSingleUserCustomAttributesError(rb,nativeStatusProps,customError,searchString);
					else
						AddUserErrorHandler.setBulkUserCustomAttributesError(rb,nativeStatusProps,customError,searchString);
				}
			} 
			else{
				// hasError suppresses the delayed-task note in both the bulk success message and
				// the single-mode audit text.
				hasError=true;
			}

			// This is the same DN as the one given to the delayed tasks. It is used unescaped for
			// the group and Exchange calls, unlike searchString.
			String distinguishedName = "CN="+escapedUserName + ","+ ouName;
			StringBuilder otherDomainGroupError  = new StringBuilder();
			if (!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
			{
				if(!otherDomainGroupList.isEmpty())
				{
					// Cross-domain group errors are added to the message text only in bulk mode.
					otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
					if (otherDomainGroupError.length() > 0)
					{
						mgmtLog.log(Level.INFO,"other dom grp length > 0: "+ otherDomainGroupError.toString());
						if(isBulkMgmt)
						{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+ MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"),otherDomainGroupError.toString()));

						}
					}
				}
				// The inherited group error handling runs only after a non-SEVERE create, whether
				// or not other-domain groups exist.
				setGroupErrorMessage();
			}


			// to add additional exchange attr like msExchHideFromAddressLists and extension attr
			if (usePowerShell && !CREATION_STATUS.equalsIgnoreCase("SEVERE"))
			{
				String message = "";
				// The server details are looked up once and reused for both the mail-enable call
				// and the hide-from-address-lists call.
				Properties exchangeServerDetails=ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,adminGroup,loginId);

				// Mail enabling needs both a target address and an alias; otherwise message stays
				// empty.
				if (targetAddress != null && mailAlias != null){
					message = ADHandler.createMailEnabledContact2007(domainName, loginId,distinguishedName,mailAlias, targetAddress,exchangeServerDetails );
				}

				// A non-empty message means mail enabling failed. In that case a mail attribute is
				// queued for the modify below instead of hiding from address lists.
				if(message.length() != 0){
					// rusMessage is HTML-encoded text with a troubleshooting suffix.
					// updateAuditEntries later appends it to the audited status text.
					rusMessage = ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_contacts.statmsg.mail_enabled"),rb.getString(message)))+ rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					if(props.getProperty("mailAttribtueValue") != null && !this.msExchPoliciesExcluded)
					{
						Hashtable mailAttrHash= new Hashtable();
						mailAttrHash.put("ATTRIB_VALUE",(String)props.get("mailAttribtueValue"));
						mailAttrHash.put("ATTRIB_COLUMN_NAME","EMAIL_ADDRESS");
						mailAttrHash.put("ATTRIB_LDAP_NAME","mail");
						mailAttrHash.put("ATTRIB_DATA_TYPE",1);
						mailAttrHash.put("DATA_HANDLER_TYPE",3L);
						mailAttrHash.put("ATTRIB_VALUE_COUNT",1L);
						// 2 when the mail value is non-empty, 1 when it is empty.
						mailAttrHash.put("DW_CONTROL_CODE", ((String)props.get("mailAttribtueValue")).length() > 0  ? 2L : 1L );
						// The row joins propList before the full modify below, so the mail
						// attribute is written in that same call.
						this.fcNativeProperties.getPropList().add(mailAttrHash);


					}
				}
				else if(props.get("msExchHideFromAddressLists") != null  && (props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true"))){
					// An empty or blank result means the attribute was set; any other text is
					// treated as an error resource key in bulk mode or as the message itself in
					// single mode.
					String hideFromAddrListErr=ADHandler.setExchangeAttribute( domainName,loginId.longValue(), distinguishedName, "mailContact", "true",exchangeServerDetails,"msExchHideFromAddressLists");

					if(hideFromAddrListErr.trim().length() > 0 && isBulkMgmt){
						nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(hideFromAddrListErr));
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					}
					else if(hideFromAddrListErr.trim().length() > 0){
						ArrayList<Hashtable> messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
						if(messageList == null)
							messageList = new ArrayList<Hashtable>();
						Hashtable errorHash = new Hashtable();
						errorHash.put("ERROR_MESSAGE", hideFromAddrListErr);
						messageList.add(errorHash);
						nativeStatusProps.put("CREATION_MESSAGE",messageList);
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					}
				}
				mgmtLog.log(Level.INFO,"MailEnabled Contact status Message "+message+" objectName " +distinguishedName);
				// In the PowerShell path the full property list and groups are applied only now,
				// after addContact has created the basic object.
				NativeError exchPropError=ADHandler.searchAndModifyContact( domainName, loginId,ouName,searchString,null, fcNativeProperties.getPropList(), groupList, false);
				// Follow-up modify errors are merged into the status already built: appended to
				// the list in single mode, or joined onto the string in bulk mode.
				if (!isBulkMgmt) setSingleContactErrorMessage(exchPropError, searchString);
				else 
					setBulkContactErrorMessage(exchPropError, searchString);
			}

			//Reports proxy addresses that were removed because they already exist for other users.
			if(!(CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (removedProxyAddresses.size() > 0))
			{
				StringBuilder proxyError  = new StringBuilder();
				// Entries are joined with ", ". Example: two removed addresses give "a, b" inside
				// the removed-proxy message.
				for(int index = 0;index < removedProxyAddresses.size(); index++){
					Hashtable hash = removedProxyAddresses.get(index);
					if(index > 0)
						proxyError.append(", ");
					String proxyAddress = (String)hash.get("PROXY_ADDRESS");
					String assignedUserName = (String)hash.get("USER_NAME");
					proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), proxyAddress, assignedUserName));
				}
				
				String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"),proxyError.toString());
				if(isBulkMgmt){
					nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+proxyErrorString);
					
				}else{
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", proxyErrorString);
					// updateAuditEntries appends NATIVE_ERROR_MESSAGE after the message text, so
					// this entry ends with "." in the audit text.
					errorHash.put("NATIVE_ERROR_MESSAGE",".");
					if(nativeStatusProps.get("CREATION_MESSAGE")==null){
						ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
						errorList.add(errorHash);
						nativeStatusProps.put("CREATION_MESSAGE",errorList);
					}else{
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
					}
				}
				// A removed proxy address downgrades the result to WARNING even if creation
				// succeeded.
				nativeStatusProps.setProperty("CREATION_STATUS","WARNING");
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			}

			//apply the exchange custom attributes to the contact.
			if (!(CREATION_STATUS.equalsIgnoreCase("SEVERE")) &&  (!exchCustomList.isEmpty()) )
			{
				// Exchange custom attributes go through their own modify call with no group list,
				// after the proxy and mail steps.
				NativeError customError=ADHandler.searchAndModifyContact(domainName, loginId,ouName,searchString,null,exchCustomList,new ArrayList(),false);

				if(!isBulkMgmt)
					AddUserErrorHandler.setSingleUserCustomAttributesError(rb,nativeStatusProps,customError,searchString);
				else
					AddUserErrorHandler.setBulkUserCustomAttributesError(rb,nativeStatusProps,customError,searchString);

				// The Exchange custom attributes rejoin customList so the audit records them.
				customList.addAll(exchCustomList);
			}

			if (!CREATION_STATUS.equals("SEVERE"))
			{
				if( props.get("preventDeletion") != null )
				{
					String preventDeletion = (String)props.get("preventDeletion");
					if(preventDeletion.equalsIgnoreCase("true")){
					// Protection is added on the contact's own DN, which is built from the escaped
					// name and the resolved OU.
					updatePreventDeletion( "CN=" + escapedUserName + "," + ouName, "add");
					String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
					// The parent is also protected from deletion, unless the OU is the domain
					// root.
					if(!ouName.equalsIgnoreCase(defaultNamingcontext))
						updateParent(ouName) ;		
					}

				}
			}

			/* Added for custom script */
			Properties customScriptProps = (Properties) props.get("customScriptDetails");


			if( customScriptProps != null )
			{
				// IGNORE_WARNING must be present, because unboxing a missing value throws and the
				// catch below then marks the whole run SEVERE.
				boolean ignoreWarning = (Boolean)customScriptProps.get("IGNORE_WARNING");
				// The custom script runs on SUCCESS, or on WARNING only when IGNORE_WARNING is
				// set.
				if( ( CREATION_STATUS.equalsIgnoreCase( "SUCCESS" ) ) || (  ( ignoreWarning == true ) && (CREATION_STATUS.equalsIgnoreCase( "WARNING" ) ) ) )
				{

					// For bulk creation the custom script result is appended to the creation message
					customScriptProps.put( "OBJECT_NAME", userName);

					// The script receives the raw userName as OBJECT_NAME, set just above.
					customScriptResult= customScriptExecution(customScriptProps);
					// In single mode the result is not put into the message; it reaches the page
					// through setStatusMsgForResponse instead.
					if ( ( isBulkMgmt == true ) && ( (customScriptResult != null ) && ( !( customScriptResult.equals("") ) )  )  )
					{
						nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+customScriptResult);
					}
				}
			}


			//Setting the un-authorised fields error message
			if(!getUnAuthFieldsErrorMsg().equals("")){
				if(!isBulkMgmt)
					setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
				else
					nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+getUnAuthFieldsErrorMsg());

			}

			mgmtLog.log(Level.INFO," FcContactCreation Listener finished ");

		}
		catch(Exception e)
		{
			// Any exception marks the run SEVERE and still appends the unauthorised-fields
			// message.
			mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
			e.printStackTrace();

			// The exception overrides whatever status the earlier steps had set, even when AD had
			// already accepted the contact.
			nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");

			if (isBulkMgmt)
				nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
			else
				setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+getUnAuthFieldsErrorMsg());

		}
	}
	
	/**
	 * Error keys are checked in order: domain, OU, user name, escaped name, then each group.
	 * Domain and OU errors return at once whatever their severity. User errors return only when
	 * SEVERE; otherwise they are collected with the group errors into one WARNING.
	 */
	public Properties getBulkContactErrorMessage(com.adventnet.sym.adsm.common.server.NativeError statusObject,String escapedUserName)
	{			
		Properties statusProps = new Properties();
		StringBuilder messageBuilder = new StringBuilder();
		StringBuilder errCodeBuilder = new StringBuilder();
		String message = null;
		String errorSeverity = null;
		// Each key is looked up in a fixed order. The first hit on the domain or OU key decides
		// the whole result, including its error codes.
		if(statusObject.getErrorMessage(domainName,rb) != null)
		{
			message=statusObject.getErrorMessage(domainName,rb);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			errCodeBuilder.append(getErrorCodes(domainName, statusObject));
			if(errorSeverity != null)
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE",message);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			statusProps.setProperty("ERROR_CODE",errCodeBuilder.toString());
			return statusProps;
		}
		if(statusObject.getErrorMessage(ouName,rb) != null)
		{
			message=statusObject.getErrorMessage(ouName,rb);
			errorSeverity = statusObject.getSeverityLevel(ouName);
			errCodeBuilder.append(getErrorCodes(ouName, statusObject));
			if(errorSeverity != null)
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
			}
			statusProps.setProperty("CREATION_MESSAGE",message);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			statusProps.setProperty("ERROR_CODE",errCodeBuilder.toString());
			return statusProps;
		}
		// The raw name is checked before the escaped one. A non-SEVERE error here is only added to
		// messageBuilder and turns the final result into WARNING.
		if(statusObject.getErrorMessage(userName,rb) != null)
		{
			message=statusObject.getErrorMessage(userName,rb);
			errorSeverity = statusObject.getSeverityLevel(userName);
			errCodeBuilder.append(getErrorCodes(userName, statusObject));
			if(errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
				statusProps.setProperty("CREATION_MESSAGE",message);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				statusProps.setProperty("ERROR_CODE",errCodeBuilder.toString());
				return statusProps;
			}
			else
				messageBuilder.append(message);

		}
		// The escaped name is checked only when escaping changed the name, so the same error is
		// not reported twice.
		if(!userName.equals(escapedUserName) && statusObject.getErrorMessage(escapedUserName,rb) != null){
			message=statusObject.getErrorMessage(escapedUserName,rb);
			errorSeverity = statusObject.getSeverityLevel(escapedUserName);
			errCodeBuilder.append(getErrorCodes(escapedUserName, statusObject));
			if(errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
				statusProps.setProperty("CREATION_MESSAGE",message);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				statusProps.setProperty("ERROR_CODE",errCodeBuilder.toString());
				return statusProps;
			}
			else
				messageBuilder.append(message);
		}
		// Group error texts are appended to the user text with no separator, and each group's
		// codes are added whether or not that group has a message.
		Iterator itr = groupList.iterator();
		while(itr.hasNext())
		{
			Object object = itr.next();
			if(statusObject.getErrorMessage(object,rb) != null)
				messageBuilder.append(statusObject.getErrorMessage(object,rb));
			errCodeBuilder.append(getErrorCodes(object, statusObject));
		}
		// The WARNING text wraps all collected messages in the "created but errors occurred"
		// message.
		if(messageBuilder.length() > 0){
			statusProps.setProperty("CREATION_STATUS","WARNING");
			statusProps.setProperty("CREATION_MESSAGE",MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.successfully_created_contact_but_following_errors_occured"),messageBuilder.toString()));
			statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			statusProps.setProperty("ERROR_CODE",errCodeBuilder.toString());
			return statusProps;
		}
		// On success no CREATION_IMAGE is set, unlike the error and warning branches.
		statusProps.setProperty("CREATION_STATUS","SUCCESS");		
		String statusMsg = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_contact");
		// The delayed-task note is appended only when no error was recorded.
		if(delayedTaskDO!=null && !(delayedTaskDO.isEmpty()) && !hasError)
			statusMsg = statusMsg+rb.getString("admp.mgmt.delayed_task.audit_msg");
		statusProps.setProperty("CREATION_MESSAGE",statusMsg );
		statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
		statusProps.setProperty("ERROR_CODE",errCodeBuilder.toString());
		return statusProps;
	
	
	}
	@Override
	public String getErrorCodes(Object key, NativeError errHdlr) {
        StringBuilder errCodeBuilder = new StringBuilder();
		try {
			ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);
			if (errorList != null && !errorList.isEmpty()) {
				String errorCode = null;
				for (Hashtable hashtable : errorList) {
					
					errorCode = (String) hashtable.get("ERROR_CODE");
					if (errorCode != null) {
						
						errCodeBuilder
								.append((errCodeBuilder.length() > 0) ? "," + errorCode
										: errorCode);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errCodeBuilder.toString();
	}

	@Override
	public Long createRequest(String domainName, JSONObject wfCreateRequestJson,FcFormDataContainer fromClientData,FcFormDataContainer userData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId) {
		boolean isRequestCreated = false;
		Long requestId = -1L;
		try {
			this.domainName = domainName;
			this.fromClientData = fromClientData;
			this.userData = userData;
			this.loginId = loginId;
			Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
			if (!LicenseMgr.getInstance().isTrailEdition() && !errorId)
			{
				// -1 is the failure code; setStatusMsgForWorkFlowResponse turns it into the
				// generic failure message.
				return -1L;
			}
			setSourceAction("admp.mgmt.cont_mgmt.cre_contacts.mgmtname.contact_creation");
			// This fills customFieldsContainer, userName and ouName, which the fillDataObject
			// calls below depend on.
			preMgmtActions();

	        // A new creation id and an index id for this layout identify the rows persisted below;
	        // the ids are also kept in fields for auditing.
	        Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();

	        Long objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId,layoutId);
	        DataObject dataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
	        this.creationId = objectCreationId;
	        this.objectIndexId = objectIndexId;
	        // The form, custom field and user data containers are all mapped to attributes before
	        // fillDataObject stores them.
	        FcContactMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
	    	FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
	    	FcContactMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
	    	FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
	    	FcContactMgmtHandler.getInstance().updateFieldsAttributes(userData);
	    	FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(userData);
	    	// userData is stored under userDataId, while the form and its custom fields share
	    	// resultDataId; all three use the contact creation template category.
	    	FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId,Integer.valueOf(FcExecuteActionConstants.userDataId), userData,FcExecuteActionConstants.contactCreationTemplateCategoryId);
	        FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId,Integer.valueOf(FcExecuteActionConstants.resultDataId), fromClientData,FcExecuteActionConstants.contactCreationTemplateCategoryId);
	        FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId,Integer.valueOf(FcExecuteActionConstants.resultDataId), customFieldsContainer,FcExecuteActionConstants.contactCreationTemplateCategoryId);
			
			JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
			FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj,objectIndexId,FcExecuteActionConstants.resultDataId,selectedIamAppsJsonArray,templateCategoryId);
	        // The rows are persisted before the container check, so a -2 return leaves them
	        // stored.
	        CommonUtil.getPersistence().add(dataObj);
	        
	        // The container chosen on the form is compared with the requester's OU DNs just below.
	        String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
	        // Validates the container chosen by the user against the requester's OUs.
	        ArrayList ouList = WFRequesterUtil.getOUListDN(domainName,loginId);
	        // A non-empty requester OU list that does not directly contain the chosen container is
	        // widened, either to exact OU matches or to child OUs (ends-with match), depending on
	        // the exclude-child setting.
	        if(ouList.size()>0 && !ouList.contains(containerName))
	        {
	        	boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
	        	Criteria c = null;
	        	if (isExcludeChildOu)
	        		c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails",ouList);
	        	else
	        		c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails",ouList);
				ouList = OUUtil.getOUList(domainName, c);
				if(!ouList.contains(containerName))
				{
					// -2 signals an unauthorised container to setStatusMsgForWorkFlowResponse. The
					// data object has already been persisted at this point.
					return -2L;
				}
	        }
	        // The container and layout are linked to the creation id before the workflow request
	        // is created from it.
	        FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId,domainName,containerName,layoutId);
	        requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.contactCreationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}

	/**
	 * Prepares everything createRequest persists: the attribute mapping of the form, a fresh
	 * customFieldsContainer of split-out custom fields, and the native properties with userName
	 * and ouName read back from them.
	 */
	public void preMgmtActions() throws Exception{
		FcContactMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
		FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        prop.put("domainName",domainName);
        Properties ldapVsValueProps = FcContactMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);
        customFieldsContainer = new FcFormDataContainer();
        customFieldsContainer.splitCustomFields(fromClientData);
        FcContactMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
        FcContactMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
    	FcNativeProperties fcNativeProperties = this.fcNativeProperties;
		// getProperties fills the shared fcNativeProperties, which the two assignments below read.
		this.getProperties(false,fromClientData, fcNativeProperties,ldapVsValueProps,"contact");
		Properties props = fcNativeProperties.getProps();
		// Here userName comes from displayName, whereas createContact reads the userName property.
		userName = props.getProperty("displayName");
		ouName = props.getProperty("OUName");
	}
	@Override
	public boolean importCSVDetailsForAutomation( Long objectCreationId, DataObject dataObj, JSONObject errorDetailsObj,
			Vector headerVector, ArrayList<Vector> list, Long loginId,AdventNetResourceBundle rb, String domainName,Long selectedLayoutId,boolean isTemplateHeaderAvailable, int templateHeaderIndex) {
		// Delegates to addObjectDetailsForCreation with the contact creation template category and
		// the DP values for this login and domain, and returns its status.
		boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId,null, dataObj, errorDetailsObj, headerVector, list, FcExecuteActionConstants.contactCreationTemplateCategoryId, loginId, rb, domainName,isTemplateHeaderAvailable,templateHeaderIndex,selectedLayoutId,false,FcLayoutUtil.getDPValues(loginId, domainName, rb));
		return status;
    }
	/**
	 * Fills fcNativeProperties from the form for a contact; it is called from
	 * updateCustomAttributeProperties after the custom list is built.
	 */
	public void addAttributeToNativeProps(FcFormDataContainer fromClientData,FcNativeProperties fcNativeProperties,Properties ldapVsValueProps) throws Exception{
 	    this.getProperties(false,fromClientData, fcNativeProperties,ldapVsValueProps,"contact");
 	}
	@Override
	public void setStatusMsgForResponse(HttpServletRequest request) {
		// The request must carry a numeric templateId parameter, because the Long constructor
		// throws otherwise. Its layout name is audited as the template name.
		request.setAttribute("statusProps",nativeStatusProps);
		request.setAttribute("userName",userName);
		request.setAttribute("rusMessage",rusMessage);
		request.setAttribute("customScriptResult",customScriptResult);
		request.getRemoteHost();
		Long tid = new Long(request.getParameter("templateId"));
		Properties toAudit = new Properties();
		toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid,rb));
		updateAuditEntries(null,toAudit);
	}

	/**
	 * Both shorter overloads pass null for the missing arguments, so no object ids are collected
	 * and no template name is audited.
	 */
	public Long updateAuditEntries(){
		return updateAuditEntries(null);
	}

	
	public Long updateAuditEntries(ArrayList<Long> auditObjectIdList) {
		return updateAuditEntries(auditObjectIdList, null);
	}
	
	/**
	 * Builds one audit record for the contact, with its status text and attribute rows, and
	 * persists it. It then queues delayed tasks and, in single non-SEVERE runs outside workflow
	 * type 0, sends notifications. It returns the audit id, or 0 when an exception comes before
	 * fillAuditDetails; exceptions are printed, not thrown.
	 */
	public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit) {
		Long audit_id = 0L;
		Long object_id = 0L;
		try{
			
			// 3001 is used for bulk and 3009 for single. A workflow run then overrides this: type
			// 0 gives 3009, and any other type gives 3001.
			Integer reportId = 3001;
			if(!isBulkMgmt)	{	
				reportId = 3009;
				// A null status would throw here; the catch then prints the trace, and no audit
				// record is written.
				String status = nativeStatusProps.getProperty("CREATION_STATUS");
				if(!status.equalsIgnoreCase("SEVERE")){
				    String[] filters = {"CONTACT"} ;
				    // Cached contact data for the domain is refreshed only after a non-SEVERE
				    // single creation.
				    DomainHandler.updateDomainDatas(domainName, loginId, filters,false);
				}
			}
			// In bulk runs with delayed tasks, the memberOf entries of the groups are updated with
			// an empty property table.
			if(isBulkMgmt && delayedTaskDO!=null && !(delayedTaskDO.isEmpty()))
			{
				Hashtable groupProps = new Hashtable();
				updateBulkMemberOfEntries(groupList,groupProps);
			}
			if( isWorkflowExcution && ( workFlowType.compareTo(new Long(0) ) == 0 ) )
			{
					reportId = 3009;		
			}
			else if(isWorkflowExcution)
			{
					reportId = 3001;
			}

			// A null name becomes an empty string so the GUID lookup and the audit rows below
			// receive text.
			if(userName == null)
			{
				userName = "";
			}
			
			DataObject auditDataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
			String moduleName = "";
			// Example: workFlowType 3 audits the module as a REST API request. Types other than 0
			// to 3 leave the module name empty.
			if(this.workFlowType == 2){
				moduleName = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
			}
			else if(this.workFlowType == 3)
				moduleName = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
			else if(this.workFlowType == 1)
				moduleName = rb.getString("admp.auto.automation.heading.automation");
			else if(this.workFlowType ==0)
				moduleName = rb.getString("admp.home.feature.heading.workflow");
			
			Properties contactProps = new Properties();
			contactProps.put("name",userName);
			// The GUID is looked up by the raw contact name in this domain.
			String objectGuid = ContactUserHandler.getContactGUID(contactProps, domainName, true);
			audit_id=HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleName,requestId);
			object_id = HDTAuditUtil.fillAuditObjDetails( audit_id,objectIndexId,FcExecuteActionConstants.contactCreationTemplateCategoryId, userName,objectGuid, domainName, auditDataObj,objectType );
			
			Hashtable audit_info = new Hashtable();
			audit_info.put( "object_id" , object_id);
			// Only non-SEVERE contacts are added to the caller's list of object ids.
			if(auditObjectIdList != null && nativeStatusProps.getProperty("CREATION_STATUS")!=null && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE"))
			{
				// setting the object id for add to group
				auditObjectIdList.add(object_id);
			}
			ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
			Properties props = fcNativeProperties.getProps();
			// The group list is rebuilt here with null guards, since this method can run after
			// early returns that never set the groups.
			ArrayList<String> fullGroupList = new ArrayList<String>();
			if( groupList != null )
				fullGroupList.addAll( groupList );
			Enumeration e = (otherDomainGroupList != null) ? otherDomainGroupList.elements() : null;
			while((e != null) && (e.hasMoreElements())) {
				ArrayList<Properties> groups =  (ArrayList) e.nextElement();
				for(Properties otherDomainGroupProps: groups) {
					fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
                        }
			// The audit-only rows below (groups, OU, template, custom attributes) are appended to
			// the live property list.
			if( fullGroupList != null && (!fullGroupList.isEmpty() )  && isADSelected) {
				Properties grpList=new Properties();
				grpList.put("ATTRIB_LDAP_NAME","memberOf");
				// A value count of 2 marks this row as holding a list of DNs rather than a single
				// value.
				grpList.put("ATTRIB_VALUE_COUNT",new Long(2));
				grpList.put("ATTRIB_VALUE", fullGroupList);
				propList.add(grpList);
			}
			if( props.get("preventDeletion") != null)
			{
				Properties preventDeletionProps=new Properties();
				preventDeletionProps.put("ATTRIB_LDAP_NAME","preventDeletion");
				preventDeletionProps.put("ATTRIB_VALUE_COUNT",new Long(1));
				preventDeletionProps.put("ATTRIB_VALUE", (String)props.get("preventDeletion"));
				propList.add(preventDeletionProps);
			}
			// The target address is audited only on the PowerShell path; in the standard path it
			// is part of the property list.
			if( usePowerShell && targetAddress != null && isADSelected){
				Properties targetAddrList=new Properties();
				targetAddrList.put("ATTRIB_LDAP_NAME","targetAddress");
				targetAddrList.put("ATTRIB_VALUE_COUNT",new Long(1));
				targetAddrList.put("ATTRIB_VALUE", targetAddress);
				propList.add(targetAddrList);
			}

			if( props.get("customScriptDetails") != null )
			{
				Properties grpList=new Properties();
				Hashtable customscript = (Properties) props.get("customScriptDetails");
				grpList.put("ATTRIB_LDAP_NAME","Custom Script");
				grpList.put("ATTRIB_VALUE_COUNT",new Long(1));
				grpList.put("ATTRIB_VALUE",(String)customscript.get("SCRIPT_COMMAND"));
				propList.add(grpList);    
			}

			if(ouName != null && isADSelected) {
				Properties ouProp = new Properties();
				ouProp.put("ATTRIB_LDAP_NAME", "ouName");
				ouProp.put("ATTRIB_VALUE_COUNT",new Long(1));
				ouProp.put("ATTRIB_VALUE", ouName);
				propList.add(ouProp);
			}
			
			if( props.get("proxyAddresses") != null && isADSelected) {
				Properties proxyAddressProperties=new Properties();
				proxyAddressProperties.put("ATTRIB_LDAP_NAME","proxyAddresses");
				proxyAddressProperties.put("ATTRIB_VALUE_COUNT",new Long(1));
				proxyAddressProperties.put("ATTRIB_VALUE",props.get("proxyAddresses").toString());
				propList.add(proxyAddressProperties);
			}
			
			// Notifications and custom actions receive the contact's single OU in a list.
			ArrayList<String> objectOUList = new ArrayList<>();
			objectOUList.add(ouName);
			Properties fullNameProp = new Properties();
			// The full-name row is keyed by its display label rather than an LDAP name.
			fullNameProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.full_name"));
			fullNameProp.put("ATTRIB_VALUE_COUNT",new Long(1));
			fullNameProp.put("ATTRIB_VALUE", userName);
			propList.add(fullNameProp);
			//adding custom attributes to propList
			
			if(isADSelected)
			{
				// customList includes the Exchange custom attributes when they rejoined it after
				// their own modify, so those are audited as well.
				for(int ijk=0;ijk<customList.size();ijk++){
					Hashtable customHash=customList.get(ijk);
					Properties customProp= new Properties();
					customProp.put("ATTRIB_LDAP_NAME",customHash.get("ATTRIB_LDAP_NAME"));
					customProp.put("ATTRIB_VALUE_COUNT",new Long(1));
					customProp.put("ATTRIB_VALUE",customHash.get("ATTRIB_VALUE"));
					propList.add(customProp);
				}
				
				if(toAudit != null) {
					Properties propToAud = new Properties();
					propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
					propToAud.put("ATTRIB_VALUE",toAudit.getProperty("TEMPLATE_NAME"));
					propList.add(propToAud);
				}
			}
			this.updateO365AuditEntries(propList,FcExecuteActionConstants.contactCreationTemplateCategoryId);
			String creationStatus = "";
			// Example: STATUS_MESSAGE "Created" with one entry whose ERROR_CODE is "5" gives
			// "Created", the "but following errors occurred" text, "Error code - 5 : ", and then
			// the resolved ERROR_MESSAGE.
			if(!isBulkMgmt){
				if(nativeStatusProps.getProperty("STATUS_MESSAGE") != null )
				{
					creationStatus += nativeStatusProps.getProperty("STATUS_MESSAGE");
				}
				// In single mode, CREATION_MESSAGE is a list of hashtables. Each ERROR_MESSAGE is
				// looked up again as a resource key, and code "0" is left out of the text.
				ArrayList creationMsg = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
				if( creationMsg != null  && (!creationMsg.isEmpty()) )
				{
					if( (creationStatus != null) && (creationStatus.trim().length() > 0))
					{
						creationStatus += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
					}
					for(int i=0; i< creationMsg.size();i++){

						Hashtable creationMessage = (Hashtable)creationMsg.get(i);
						String errorCode = (String) creationMessage.get("ERROR_CODE");//error code to be added for audit report
						if(errorCode!=null && !(errorCode.equalsIgnoreCase("0"))){
							creationStatus +=  rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+" - "+errorCode+" : ";
						}
						creationStatus += rb.getString((String)creationMessage.get("ERROR_MESSAGE"));
						if(creationMessage.get("NATIVE_ERROR_MESSAGE")!=null)
							creationStatus +=  creationMessage.get("NATIVE_ERROR_MESSAGE");
					}
				}

				// rusMessage is joined with ", " when there is already text, and used alone
				// otherwise.
				if(!rusMessage.equals("")){
					if( (creationStatus != null) && (creationStatus.trim().length() > 0))
						creationStatus += ", " +rusMessage;
					else
						creationStatus += rusMessage;
				}

			}
			else{
				// In bulk mode, CREATION_MESSAGE is a plain string and rusMessage is appended to
				// it.
				creationStatus=(String)nativeStatusProps.get("CREATION_MESSAGE");
				if( rusMessage.trim().length() > 0){
					creationStatus += " " +rusMessage;
					nativeStatusProps.setProperty("CREATION_MESSAGE",creationStatus);
				}
			}

			// Bulk runs outside a type-0 workflow are audited as bulk creation; everything else is
			// audited as single creation.
			if( isBulkMgmt && ( !isWorkflowExcution || (workFlowType.compareTo(new Long(0) ) != 0 ) ) )	{
				if(isBulkMgmt)
				{			
					TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_contacts"), userName, domainName, propList, fcNativeProperties.getModifyList(),fcNativeProperties.getWinNTAttributeList(),  creationStatus, object_id,auditDataObj, rb);					
				}
			}
			else{
					
				TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_contacts"), userName, domainName, propList, fcNativeProperties.getModifyList(),fcNativeProperties.getWinNTAttributeList(),creationStatus, object_id,auditDataObj,rb);			    		
			}
			// An empty status text falls back to the generic success message.
			String statusMessage = "";
			if( ( creationStatus != null ) && (! creationStatus.isEmpty() ) )
				statusMessage = creationStatus;
			else
				statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_contact.statmsg.success_created_contact");
			if(delayedTaskDO!=null && !(delayedTaskDO.isEmpty()) && !isBulkMgmt && !hasError)
				statusMessage = statusMessage+rb.getString("admp.mgmt.delayed_task.audit_msg");
			audit_info.put("error_msg",statusMessage);
			HDTAuditUtil.fillAuditObjectStatus( audit_info , auditDataObj, rb);
			// The audit data object is persisted only after the status row has been filled.
			CommonUtil.getPersistence().update( auditDataObj );
			
			// Delayed tasks are registered against the audit object id, so they run after the
			// object row exists.
			addDelayedTask(object_id,reportId);
			// Notifications and custom actions fire only for non-workflow-type-0 single runs that
			// were not SEVERE.
			if(this.workFlowType != 0 && (!isBulkMgmt))
			{
				if(nativeStatusProps.getProperty("CREATION_STATUS") != null && !(nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")))
				{
					Integer userObjectId = 4;
					String manager = "";
					FcLayoutField field = null;
					if(userData.get(FcExecuteActionConstants.CONTACT_CREATION_MANAGER_FIELD_ID) != null)
					{
						field = userData.get(FcExecuteActionConstants.CONTACT_CREATION_MANAGER_FIELD_ID);
					} else {
						field = userData.get(FcExecuteActionConstants.CONTACT_CREATION_MANAGER_FIELD_ID);
					}
					if(field != null)
					{
						// The manager DN is taken from the FcManager component of the manager
						// field; without a field or DN it stays empty.
						FcManager fcManager = (FcManager)field.getIComponent();
						manager = fcManager.getDn() != null?fcManager.getDn():"";
					}
					// The view id is switched to the BCC layout view before notifications and
					// custom actions are triggered.
					this.viewId = FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID;
					triggerNotifiation(audit_id, object_id, userName, manager, null, userObjectId,ReportsUtil.SINGLE_CONTACT_CREATION_REPORT_ID, domainName, rb,objectOUList); 
					triggerCustomAction(object_id, userName, manager, null, userObjectId,ReportsUtil.SINGLE_CONTACT_CREATION_REPORT_ID, domainName, rb,objectOUList); 
				}
			}
			if(isWorkflowExcution())
			{
				// When the automation has notifications enabled, audit rows are kept together in
				// auditDataObject, merged across calls.
				NotificationMacro macro = (NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
				if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId")))
				{
					if(auditDataObject != null)
					{
						auditDataObject.merge(auditDataObj);
					} else {
						auditDataObject = auditDataObj;
					}
				}	
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return audit_id;
	}
	@Override
	public void setIsCreationSuccess() {
		if (nativeStatusProps != null )
		{	
			String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
			if( !creationStatus.equalsIgnoreCase("SEVERE") ){
				this.setIsCreationSuccess( true );
			}
		}
		else{
			this.setIsCreationSuccess( false );
		}
	}
	/**
	 * Each error's ERROR_MESSAGE key is replaced by its resolved text before it is added to the
	 * list.
	 */
	public void setSingleContactErrorMessage(NativeError errHdlr,String searchString ){
		
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		if(errHdlr.getErrorMessage(searchString,rb) != null ){
			
			// Errors are appended to any list already present, so earlier single-mode messages are
			// kept.
			messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
			if(messageList == null){
				messageList = new ArrayList<Hashtable>();
			}			
			errorList =errHdlr.getErrorList(searchString);
			Iterator itr = errorList.iterator();
			while(itr.hasNext())
			{
				Hashtable hashtable = (Hashtable)itr.next();
				String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
				// The hashtable from the NativeError is changed in place, so its ERROR_MESSAGE
				// holds resolved text from here on.
				hashtable.put("ERROR_MESSAGE",message);
				messageList.add(hashtable);
			}				
			nativeStatusProps.put("CREATION_MESSAGE",messageList);
			
			// Only the image is set; CREATION_STATUS is left as the earlier steps set it.
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");			
		}
	}
	
	public void setBulkContactErrorMessage(NativeError errHdlr, String searchString ){
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		String bulkMgmtMessage = new String();
		if(errHdlr.getErrorMessage(searchString,rb) != null ){
			// In bulk mode CREATION_MESSAGE is a String, and this cast relies on that.
			bulkMgmtMessage = (String)nativeStatusProps.get("CREATION_MESSAGE");
			if(bulkMgmtMessage == null){
				bulkMgmtMessage = new String();
			}
			errorList =errHdlr.getErrorList(searchString);
			Iterator itr = errorList.iterator();
			while(itr.hasNext())
			{
				Hashtable hashtable = (Hashtable)itr.next();
				String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
				// Messages are joined with ", " onto any existing bulk text.
				if(bulkMgmtMessage.length() == 0){
					bulkMgmtMessage = message;
				}
				else{
					bulkMgmtMessage=bulkMgmtMessage+", "+message;
				}
			}											
			nativeStatusProps.put("CREATION_MESSAGE",bulkMgmtMessage);
			
			// As in single mode, the status is kept and only the alert image is set.
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");			
		}
	}
	
	/**
	 * Single-mode counterpart of getBulkContactErrorMessage: it checks the domain, the escaped OU,
	 * the escaped name and then each group, and returns lists of error hashtables instead of
	 * joined text. Unlike the bulk version, the raw userName is not checked.
	 */
	public Properties getSingleContactErrorMessage(com.adventnet.sym.adsm.common.server.NativeError statusObject, String escapedUserName)
	{
		String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_contact.statmsg.success_created_contact");
		Properties statusProps = new Properties();
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		String errorSeverity = null;

		// The escaped OU shadows the field, so error lookups use the escaped form.
		String ouName = CommonUtil.escapeDN(this.ouName);
		if(statusObject.getErrorMessage(domainName,rb) != null)
		{
			errorList=statusObject.getErrorList(domainName);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			if(errorSeverity != null)
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE",errorList);
			if(errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE"))
			{
				// A non-SEVERE domain error still shows the success text, with the errors listed
				// below it.
				statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			} else {

				statusProps.setProperty("STATUS_MESSAGE", "");
			}
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;
		}
		if(statusObject.getErrorMessage(ouName,rb) != null)
		{
			errorList=statusObject.getErrorList(ouName);
			errorSeverity = statusObject.getSeverityLevel(ouName);
			if(errorSeverity != null)
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE",errorList);
			if(errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE"))
			{
				statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			} else {

				statusProps.setProperty("STATUS_MESSAGE", "");
			}
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");

			return statusProps;
		}
		if(statusObject.getErrorMessage(escapedUserName,rb) != null)
		{
			errorList=statusObject.getErrorList(escapedUserName);
			errorSeverity = statusObject.getSeverityLevel(escapedUserName);
			if(errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
				statusProps.put("CREATION_MESSAGE",errorList);
				if(errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE"))
				{
					statusProps.setProperty("STATUS_MESSAGE", statusMessage);
				} else {

					statusProps.setProperty("STATUS_MESSAGE", "");
				}
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");

				return statusProps;
			}
			else
			{
				// Non-SEVERE user errors are kept and turn the final result into WARNING.
				if(!errorList.isEmpty()){
					Iterator errItr = errorList.iterator();
					while(errItr.hasNext())
					{
						Hashtable hashtable = (Hashtable)errItr.next();
						messageList.add(hashtable);
					}
				}
			}
		}

		Iterator itr = groupList.iterator();
		while(itr.hasNext())
		{
			Object object = itr.next();
			if(statusObject.getErrorMessage(object,rb) != null){
				errorList=statusObject.getErrorList(object);
				if(!errorList.isEmpty()){
					Iterator errItr = errorList.iterator();
					while(errItr.hasNext())
					{
						Hashtable hashtable = (Hashtable)errItr.next();
						
						if ((String)hashtable.get("NATIVE_ERROR_MESSAGE") != null )
						{
							String nativeError = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
							// The group's name from its DN is appended so the user can see which
							// membership failed.
							String groupDisplayName = StrUtil.getNameFromDN(object.toString());
							nativeError += " ["+groupDisplayName+"]";
							// The hashtable is updated in place, so the group suffix also stays in
							// the NativeError's own list.
							hashtable.put("NATIVE_ERROR_MESSAGE",nativeError);
							
						}
						
						messageList.add(hashtable);
					}
				}
			}
		}
		
		String bgTaskMsg = getSuccessMsgString();
		// The background task text is stored in every non-returning case, both WARNING and
		// SUCCESS.
		statusProps.setProperty("BG_TASK_MSG",bgTaskMsg );
		// Any collected user or group error turns a created contact into a WARNING.
		if( messageList.size() > 0 )
		{
			statusProps.setProperty("CREATION_STATUS","WARNING");
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.put("CREATION_MESSAGE",messageList);
			statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
		}
		else
		{
			statusProps.setProperty("CREATION_STATUS","SUCCESS");
			
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
		}
		
		return statusProps;
	}
	@Override
	public boolean getIsBulkMgmt() {
		// Always false for this listener, regardless of isBulkMgmt.
		return false;
	}
	@Override
	public Properties getNativeStatusProps() {
		return this.nativeStatusProps;
	}
	/**
	 * Field values are not kept by this listener; the call has no effect.
	 */
	@Override
	public void setFieldValueList(Properties fieldValue) {
	}
	
	@Override
	public void setSingleUserErrorMessage(String errorMessage){
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		messageList=(ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
		if(messageList == null){
			messageList = new ArrayList<Hashtable>();
		}		
		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE",errorMessage);	
		messageList.add(errorHash);
		
		if(!isADSelected)
		{
			nativeStatusProps.put("CREATION_STATUS","SEVERE");
		}					
		nativeStatusProps.put("CREATION_MESSAGE",messageList);
		
		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");	
	}
	/**
	 * This method is used to map ldap name assigned to field and values assigned to that field against display name
	 * @param columnList
	 * @return map of column index to the display name and value of that column
	 */
	
	public HashMap ldapToDisplayMapping(ArrayList columnList){
		HashMap mapList = new HashMap();
		try {
			Enumeration<FcLayoutField> e = this.fromClientData.elements();
			boolean isO365ManagerUpdated = false;
			int o365ManagerColumnLocation = -1;

			while(e.hasMoreElements()){
				FcLayoutField fcLayoutField = e.nextElement();
				ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
				for(FcAttributes fcAttribute: fcAttributeList){
					Object attributeValue = fcAttribute.getAttribValue();
					String columnName = fcAttribute.getAttribColumnName();
					Properties prop = new Properties();
					// Each column whose map holds the attribute's column name gets the attribute's
					// display name and value. Example: a column map at index 2 holding
					// "EMAIL_ADDRESS" with COLUMN_NAME "Email", and a null value, gives {2:
					// {Email: "-"}}.
					for(int k=0;k<columnList.size();k++){

						HashMap map = (HashMap)columnList.get(k);
						if(map.get("COL_NAME").toString().equalsIgnoreCase("O365MANAGER")){
							o365ManagerColumnLocation = k;
						}
						if(map.containsValue(columnName)){
							if(columnName.equalsIgnoreCase("O365MANAGER")){
								isO365ManagerUpdated = true;
							}
							if(attributeValue == null){
								attributeValue = "-";
							}
							prop.put(map.get("COLUMN_NAME"),attributeValue);
							// A later field matching the same column replaces the entry at that
							// index.
							mapList.put(k, prop);	
						}
					}	
				}
			}
			// When an O365 manager column exists but no field filled it, the column still gets a
			// "-" placeholder.
			if(!isO365ManagerUpdated && o365ManagerColumnLocation!=-1){
				Properties prop = new Properties();
				prop.put("admp.common.attrib_disp_name.o365_manager","-");
				mapList.put(o365ManagerColumnLocation,prop);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapList;
	}
    
    /**
     * For workflow runs whose automation has notifications enabled, builds minimal audit rows
     * without status or attributes and merges them into auditDataObject. Nothing is persisted
     * here; exceptions are printed.
     */
    public void updateAuditEntriesForAutoNotification(){
    	Long audit_id = 0L;
    	Long object_id = 0L;
    	try{
    	if(isWorkflowExcution())
    	{
    			NotificationMacro macro = (NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
    			if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
			    		DataObject auditDataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
			    		Integer reportId = ReportsUtil.SINGLE_CONTACT_CREATION_REPORT_ID;
			    		// The bulk report id applies to bulk runs outside single-user-creation
			    		// workflow mode, and to workflow type 1.
			    		if((isBulkMgmt && !isSUCWorkflowMode) || workFlowType == 1){
			    			reportId = ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID;
			    		}
						// moduleUsed is derived from the workflow type only when unset; unknown
						// types give an empty string.
						if ( (moduleUsed == null ) || ( moduleUsed.isEmpty() ) ){
						    if(this.workFlowType == 2){
								moduleUsed = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
							}else if(this.workFlowType == 3){
								moduleUsed = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
							}else if(this.workFlowType == 1){
								moduleUsed = rb.getString("admp.auto.automation.heading.automation");
							}else if(this.workFlowType == 0){
								moduleUsed = rb.getString("admp.home.feature.heading.workflow");
							}else{
								moduleUsed = "";
							}
						}		    		
			        	// moduleUsed is stored in the field, so later calls reuse the value chosen
			        	// here.
			        	audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, reportId, auditDataObj, rb, moduleUsed ,requestId);
			        	// This overload receives no GUID and no object type, unlike the one used
			        	// in updateAuditEntries.
			        	object_id = HDTAuditUtil.fillAuditObjDetails( audit_id, objectIndexId ,FcExecuteActionConstants.contactCreationTemplateCategoryId, userName, domainName, auditDataObj);			
	                if(auditDataObject != null)
	                {
	                	auditDataObject.merge(auditDataObj);
	                } else {
	                	auditDataObject = auditDataObj;
	                }
    		    }
		}

    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    }
}
