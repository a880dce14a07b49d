package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.json.JSONObject;

/*
 * Listener that handles user modification in the form layout: it holds the
 * shared state, the action entry points, and the code that reads AD,
 * Exchange and Lync values for a user.
 */
public class  FcUserModificationListener extends FcADMgmtListener {
	String fullName                                               = "";
	String samAccountName                                         = "";
	String distinguishedName                                      = "";
	String guid                                                   = "";
	String objectID                                               = "";
	String searchString                                           = "";
	ArrayList authorizedOUList = null;
	ArrayList groupList                                           = null;
	Hashtable       auditLogProps                                 = new Hashtable();

	String legacyExchangeDN                                       = "";
	String mailNickname                                           = null;
	String mailboxDatabase                                        = null;
	boolean  isMailBoxEnabledUser                                 = false;
	boolean  isMailEnabledUser                                    = false;
	boolean  isRTCEnabled                                         = false;
	boolean  isO365Enabled                                        = false;
	String isO365ExchangeUser									  = "false";
	boolean	 canConnectToLyncServer								  = true;
	ArrayList selectedLyncAttributes                              = null;
	String lyncSIPAddress                                         = null;
	String dcFqdn                                                 = null;
	String password                                               = null;
	String passwordType                                           = null;
	String lyncPin                                                = null;
	String mailBoxServer                                          = null;
	String modifiedFullName                                       = null;
	long   pwdLastSetValue                                        = 0l;
	ArrayList extendedRightsGuidList                              = new ArrayList();
	Long msExchVersion                                            = 0L;
	String customScriptResult                                     = "";
	long userFlagsValue                                           = 0L;
	String oldDistinguishedName                                   = null;
	ArrayList<Hashtable> customList;
	ArrayList<String> sendAsSIDList                               = new ArrayList<String>();
	boolean isSendAsListUpdated                                   = false;
	boolean preventDeletion                                       = false;
	boolean isGsuiteConfigured                                    = false;
	String disablePolicyMessage									  = "";
	FcLayout executeFormLayout                                     = null;
	Properties fieldValueList									  = new Properties();
	DataObject auditDataObject									  = null;
	boolean isOverWriteADValue                                    = true;
	HashMap disablePolicyStatusMap = new HashMap();
	boolean isCopyObjectApplied                                   = false;
	String managerDN                                              = "";
	ArrayList extendedRightProps                                  = null;
	boolean getUserFlags                                          = true;
	Hashtable<String, String> emailVsGuidMap                                          = new Hashtable<String, String>();
	Hashtable GSuiteDetails								= null;
	protected Long triggeredBy = null;
	Properties configProps                                        = null;
	boolean isMgmtBulkModification                                = false;
	boolean isWFBulkAction = false;
	Properties hdtConfiguredProperties                            = null;
	ArrayList groupListForRemoveAction                       = null;

	String[] mandatoryFields                                      ={"userPrincipalName","sAMAccountName","name","distinguishedName",
		"legacyExchangeDN","mailNickname","targetAddress","homeMDB","userAccountControl",
		"msExchHomeServerName","pwdLastSet","msExchVersion","proxyAddresses",
		"msRTCSIP-PrimaryHomeServer","msRTCSIP-UserEnabled","msRTCSIP-PrimaryUserAddress",
		"msRTCSIP-OptionFlags","msNPAllowDialin","manager","o365ObjectID"};
	String[] lcsFields = { "msRTCSIP-Line", "msRTCSIP-PrimaryHomeServer","msRTCSIP-LineServer", 
							"msRTCSIP-InternetAccessEnabled", "msRTCSIP-UserEnabled",
						"msRTCSIP-OptionFlags", "msRTCSIP-ArchivingEnabled",
						"msRTCSIP-PrimaryUserAddress","msRTCSIP-FederationEnabled"};
	/**
	 * Kept in step with lyncPowershellAttributeNames below: the entry at each index names the same
	 * Lync setting, so the two arrays must stay equal in length and order.
	 */
	private static String[] productLyncLdapNames = {"lyncMobilityPolicy","lyncLocationPolicy","lyncExternalAccessPolicy","lyncArchivingPolicy","lyncClientVersionPolicy","lyncRegistrarPoolName","lyncVoicePolicy","lyncConferencePolicy","lyncTelephonyType","lyncSipAddress","lyncDialPlanPolicy","lyncLineUri","lyncPinPolicy","lyncLineServerUri","lyncClientPolicy","lyncPIN"};
	private static String[] lyncPowershellAttributeNames = {"MobilityPolicy","LocationPolicy","ExternalAccessPolicy","ArchivingPolicy","ClientVersionPolicy","RegistrarPool","VoicePolicy","ConferencingPolicy","Telephony","SipAddress","DialPlan","LineURI","PinPolicy","LineServerURI","ClientPolicy","IsPINSet"};
	String[] restrictedFields                                     = {"msExchHomeServerName","homeMDB","msExchAdminGroup","msRTCSIP-PrimaryHomeServer"};
	boolean mailToNoMail                                          = false;
	boolean mailboxToNoMail                                       = false;
	boolean noMailToMail                                          = false;
	boolean noMailtoMailbox                                       = false;
	String o365UserPrincipalName								  = ""; //NO I18N

	public static int NO_MAIL_USER                                = 0;
	public static int MAIL_BOX_ENABLED_USER                       = 1;
	public static int MAIL_ENABLED_USER                           = 2;

	public static int NO_LCSLYNC_USER                             = 0;
	public static int LCS_ENABLED_USER                            = 1;
	public static int LYNC_ENABLED_USER                           = 2;
	public static int NO_O365_USER                                = 0;
	public static int O365_ENABLED_USER                           = 1;
	private boolean isDelegationCheckNeeded = true;

	public void doAction(Long creationId,String domainName, FcLayout executeLayout,FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId)
	{
		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId, null);
	}

	/**
	 * Every call replaces the per-action state and reloads the GSuite details before modifyUser
	 * runs; reInit is what clears the values left from the previous user.
	 */
	public void doAction(Long creationId,String domainName, FcLayout executeLayout,FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm)
	{
		this.creationId           = creationId;
		this.executeLayout        = executeLayout;
		this.fromClientData       = fromClientData;
		this.userData             = userData;
		this.adData               = adData;
		this.fcIamApps            = fcIamApps;
		this.loginId              = loginId;
		this.executeFormLayout    = executeLayoutForm;
		this.GSuiteDetails        = GoogleAppMgmtHandler.getGSuiteDetailsForCache();
		modifyUser();
	}	


	/**
	 * Resets per-user state so one listener can be reused for the next object; fields such as
	 * authorizedOUList, groupListForRemoveAction and the mail transition flags are not reset here.
	 */
	public void reInit()
	{
		super.reInit();
		fullName                    = "";
		samAccountName              = "";
		distinguishedName           = "";
		guid                        = "";
		objectID                    = "";
		searchString                = "";
		groupList                   = null;
		nativeStatusProps           = new Properties();
		legacyExchangeDN            = "";
		mailNickname                = null;
		mailboxDatabase             = null;
		isMailBoxEnabledUser        = false;
		isMailEnabledUser           = false;
		isRTCEnabled                = false;
		isO365Enabled               = false;
		canConnectToLyncServer      = true;
		selectedLyncAttributes 		= null;
		lyncSIPAddress              = null;
		dcFqdn                      = null;
		password                    = null;
		passwordType                = null;
		lyncPin                     = null;
		mailBoxServer               = null;
		modifiedFullName            = null;
		pwdLastSetValue             = 0;
		extendedRightsGuidList      = new ArrayList();
		msExchVersion               = 0L;
		customScriptResult          = "";
		userFlagsValue              = 0L;
		oldDistinguishedName        = null;
		customList                  = null;
		sendAsSIDList               = new ArrayList<String>();
		isSendAsListUpdated         = false;
		preventDeletion             = false;
		disablePolicyMessage		= "";
		
		executeFormLayout			= null;
		fieldValueList				= new Properties();
		isOverWriteADValue          = true;
		isCopyObjectApplied         = false;
		getUserFlags                = true;
	}

	public void setisOverWriteADValue (boolean isOverWriteADValue) {
		this.isOverWriteADValue = isOverWriteADValue;
	}

	public boolean getisOverWriteADValue () {
		return this.isOverWriteADValue;
	}
	public void setisCopyObjectApplied (boolean isCopyObjectApplied) {
		this.isCopyObjectApplied = isCopyObjectApplied;
	}

	public boolean getisCopyObjectApplied () {
		return this.isCopyObjectApplied;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getGuid()
	{
		return this.guid;
	}
	/**
	 * Returns a new list on each call, so callers may change it without affecting mandatoryFields.
	 */
	public ArrayList getMandatoryFields()
	{
		ArrayList ar = new ArrayList();
		Collections.addAll(ar,mandatoryFields);
		return ar;
	}

	public void setFieldValueList (Properties fieldValue)
	{
		this.fieldValueList = fieldValue;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}
	public void setLoginId(Long loginId)
	{
		this.loginId = loginId;
	}

	public boolean importCSVDetailsForAutomation(Long objectCreationId,DataObject dataObj,JSONObject errorDetailsObj,Vector headerVector,ArrayList<Vector> list,Long loginId,AdventNetResourceBundle rb,String domainName,Long selectedLayoutId,boolean isTemplateHeaderAvailable,int templateHeaderIndex){
		boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, null, dataObj, errorDetailsObj, headerVector, list, FcExecuteActionConstants.userModificationTemplateCategoryId, loginId, rb, domainName, isTemplateHeaderAvailable, templateHeaderIndex, selectedLayoutId, false, FcLayoutUtil.getDPValues(loginId,domainName,rb),isAutoExecution,unMappedADObjects);
		return status;
	}

	public void setAuthorizedOUList(ArrayList authorizedOUList){
		this.authorizedOUList = authorizedOUList;
	}

	public void setO365ObjectId (String objectId)
	{
		objectID = objectId;
	}

	public String getO365ObjectId () {
		return objectID;
	}

	/**
	 * Fields whose first attribute maps to a server or database placement attribute are shown but
	 * made read-only and unauthorized; the match ignores case.
	 */
	public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields)
	{
		for(Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();e.hasMoreElements();)
		{
			FcLayoutField fcLayoutField       = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

			// Assumes every layout field has at least one attribute; an empty list throws here.
			String ldapName = fcAttributesList.get(0).getAttribLdapName();

			for(int i=0;i<restrictedFields.length;i++)
			{
				if(restrictedFields[i].equalsIgnoreCase(ldapName))
				{
					fcLayoutField.setIsRestricted(true);
					fcLayoutField.setIsAuthorized(false);
				}
			}
		}
	}

	public void getADValues( Long templateCategoryId, FcFormDataContainer fcLayoutTabFields, FcFormDataContainer adDataContainer,Long loginId )
	{
		try{

			ArrayList attribList                         = FcExecuteFormFlow.getLDAPNames( templateCategoryId, fcLayoutTabFields);

			Properties valuesList                        = new Properties();
			if(attribList.contains("sendAs"))//NO I18N
			{
				sendAsSIDList                            = getSendAsList(distinguishedName);
				isSendAsListUpdated                      = true;
			}
			// Lync attributes are removed from the LDAP list because they are read separately
			// through getLyncAttributeValues below, not from AD.
			removeLyncAttributes( attribList );
			// get the AD properties of the object
			if(!attribList.isEmpty())
			{
				valuesList                               = FcExecuteFormFlow.getObjectProperties( guid, domainName, loginId, attribList, fcLayoutTabFields,objectID );
			}
			// setting send as details to the map in case of update from AD
			if(isSendAsListUpdated)
			{
				valuesList.put("sendAs", sendAsSIDList);
			}
			if(attribList.contains("AutoReply")){             
				ArrayList autoReplyDetails = getAutoReplyDetails();
				valuesList.put("AutoReply", autoReplyDetails);
			}

			// The distinguishedName!="" test compares references, not content, so it holds only
			// while the field still points at the "" literal it was initialised or reset to; a DN
			// built elsewhere that happens to be empty still passes.
			if(attribList.contains("preventDeletion") && distinguishedName!="")
			{
				preventDeletion = ADHandler.getACEsFromDN(domainName, this.loginId, distinguishedName, "preventDeletion", "");
				ArrayList temp = new ArrayList();
				temp.add(String.valueOf(preventDeletion));
				valuesList.put("preventDeletion", temp);
			}	
			// Without a "userFlags" attribute in the request the two-argument variant passes
			// false; either way the one-argument call below then runs as well, so the mandatory
			// fields are filled a second time.
			if(!attribList.contains("userFlags"))
			{
				fillMandatoryFields( valuesList, false );
			}
			else
			{
				fillMandatoryFields( valuesList );
			}
			fillMandatoryFields( valuesList);
            
			Properties lyncAttribValuesList = getLyncAttributeValues();
			if(lyncAttribValuesList!=null){
				valuesList.putAll(lyncAttribValuesList);
			}
			// Any exception during the read is only printed, and the form keeps whatever values
			// were filled before it.
			fillADValues( fcLayoutTabFields, adDataContainer, valuesList, loginId,true );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Each existing O365 list is replaced only when valuesList carries it, so values from an
	 * earlier fill survive when a key is absent.
	 */
	public void fillO365MandatoryFields(Properties valuesList)
	{
		ArrayList o365RolesList = (ArrayList) valuesList.get("existingO365Roles");// NO I18N
    	if(o365RolesList!=null){
    		 this.existingO365Roles = o365RolesList; 
    	 }  
		 ArrayList o365GroupMembersList = (ArrayList) valuesList.get("existingO365Members");// NO I18N
	        if(o365GroupMembersList!=null){
	           this.existingO365GroupMembers = o365GroupMembersList; 
	        }
	        ArrayList<Properties> o365LicenseList = (ArrayList) valuesList.get("Licenses");// NO I18N
	        if(o365LicenseList!=null){
	           this.existingO365Licenses = o365LicenseList; 
	        }
	}

	 public Properties getLyncAttributeValues(){
		 Properties lyncAttribValuesList = null;
		 try
			{
				if(isLyncEnabled&&selectedLyncAttributes!=null)
				{
					// skip the mobility policy attribute for older server versions
					if(this.lyncServerVersion.compareTo(327680L) <= 0)
					{
						selectedLyncAttributes.remove("MobilityPolicy");
					}	

					if(!selectedLyncAttributes.isEmpty()){


						// The DC is looked up once and kept in dcFqdn for the rest of the action;
						// reInit clears it so the next user gets a fresh lookup.
						if(dcFqdn==null)
						{
							dcFqdn            = getValidDCForLyncOperations(domainName ,loginId,StrUtil.getContainerDNFromDN(distinguishedName));
						}
						// RegistrarPool and SipAddress are always added to the query so every Lync
						// read returns the pool and address, even when the form did not select
						// them.
						String[] mandatoryLyncAttributes = {"RegistrarPool","SipAddress"};
						for(int i=0;i<mandatoryLyncAttributes.length;i++)
						{
							if(!selectedLyncAttributes.contains(mandatoryLyncAttributes[i]))
							{
								selectedLyncAttributes.add(mandatoryLyncAttributes[i]);
							}
						}
						lyncAttribValuesList = FcExecuteFormFlow.getLyncProperties(distinguishedName, this.rtcHomeServer, dcFqdn, selectedLyncAttributes, this.domainName, loginId);
						// A null or empty result is taken as an unreachable Lync server, and
						// canConnectToLyncServer stays false until reInit.
						if(lyncAttribValuesList==null||lyncAttribValuesList.isEmpty())
						{
							canConnectToLyncServer      = false;
						}
					}
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return lyncAttribValuesList;
	}
	public Long getLyncServerVersion(){
		return this.lyncServerVersion;
	}
	public  ArrayList getAutoReplyDetails() {
		Properties exchangeServerDetails;
		String message = "";
		ArrayList dbValuesList =  new ArrayList();
		try {
			
			exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
			message = ADHandler.getAutoReplyList(domainName, loginId, exchangeServerDetails, guid);
			// An empty reply from the server leaves the list empty; otherwise it always holds six
			// entries in the fixed order state, audience, internal message, external message,
			// start time, end time.
			if(!message.equals("")){
			// Strips CSS line-height percentages such as "line-height:150%;" from the reply bodies
			// before they are shown in the form.
			String LineHeightRegex = "line-height:[0-9]+%;";
			JSONObject jObject  = new JSONObject(message);
			dbValuesList.add(jObject.getString("AutoReplyState"));
			dbValuesList.add(jObject.getString("ExternalAudience"));
			dbValuesList.add(jObject.getString("InternalMessage").replaceAll(LineHeightRegex, ""));
			dbValuesList.add(jObject.getString("ExternalMessage").replaceAll(LineHeightRegex, ""));
			dbValuesList.add(jObject.get("StartTime").toString());
			dbValuesList.add(jObject.get("EndTime").toString());
			}
		} catch (Exception e) {
			System.out.println("Exception "+e);
		}		
		
		return dbValuesList;
	}         
	public void setSendAsList(ArrayList clientDNList)
	{
		// The current Send As list is read from AD only once per action; after getADValues or an
		// earlier call it is reused.
		if(!isSendAsListUpdated)
		{
			sendAsSIDList          = getSendAsList(distinguishedName);
			isSendAsListUpdated = true;
		}

		ArrayList addSendAsSID = new ArrayList();
		ArrayList delSendAsSID = new ArrayList();
		// Clones keep the cached AD list and the caller's list unchanged while the difference is
		// computed.
		ArrayList sIDListFromAD      = (ArrayList)sendAsSIDList.clone();
		ArrayList clientDNListCopy   = (ArrayList)clientDNList.clone();
		String sIDString               = "";
		// Entries present both on the client and in AD are removed from both copies, leaving only
		// SIDs to delete from AD and SIDs to add; i is stepped back because removing the current
		// entry shifts the next one into its place.
		for(int i=0; i<clientDNListCopy.size(); i++)
		{
			sIDString = (String) clientDNListCopy.get(i);
			if(sIDListFromAD.contains(sIDString))
			{
				sIDListFromAD.remove(sIDString);
				clientDNListCopy.remove(sIDString);
				i--;
			}
		}

		Hashtable resultPropAdd          = new Hashtable();
		Hashtable resultPropDelete       = new Hashtable();
		String errorMsg                = "";

		// Deletes run before adds, and errors from both are joined into one message so a failure
		// in one does not hide the other.
		if(!sIDListFromAD.isEmpty())
		{
			resultPropDelete = updateSendAsAttribute(sIDListFromAD,this.distinguishedName,"delete");// No I18N

			errorMsg = getErrorStringForSendAs(resultPropDelete, errorMsg);
		}
		if(!clientDNListCopy.isEmpty())
		{
			resultPropAdd = updateSendAsAttribute(clientDNListCopy,this.distinguishedName,"add");// No I18N

			errorMsg = getErrorStringForSendAs(resultPropAdd, errorMsg);
		}
		if(!errorMsg.equals(""))
		{
			setSendAsErrorMsg(errorMsg);
		}
	}
	/**
	 * Send As failures do not fail the modification: the message is appended to any existing
	 * CREATION_MESSAGE entries and the status is downgraded to WARNING.
	 */
	public void setSendAsErrorMsg(String testString) {
		Hashtable hash            = new Hashtable();
		hash.put("ERROR_MESSAGE",testString);// NO I18N
		if(nativeStatusProps.get("CREATION_MESSAGE")==null){// NO I18N
			nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());// NO I18N
		}
		((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);// NO I18N

		nativeStatusProps.setProperty("CREATION_STATUS","WARNING");// NO I18N
		nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");// NO I18N
		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");// NO I18N
		
	}
	public void fillADValues(FcFormDataContainer fcFormDataContainer,FcFormDataContainer adDataContainer,Properties valuesList, Long loginId, boolean showADValue)
	{
		fillADValues(fcFormDataContainer,adDataContainer,valuesList, loginId, showADValue, null);
	}
}
