/*
 * Applies a submitted form's edits to an existing shared mailbox object in the directory and then
 * reports, audits and sends notifications for the result. doAction stores the request context in
 * fields and runs modifySharedMailbox. That method finds the fields that differ from the values
 * read from the directory, turns them into attribute lists and may move the object to a new
 * container. It then applies the changes through ADHandler calls and follows with archive, email
 * policy, address-book, group removal, full-access, send-as, rename and custom-script steps, each
 * writing into nativeStatusProps. getADValues and fillMandatoryFields cache the object's current
 * DN, server, version, names and groups in fields that the later steps read.
 * setStatusMsgForResponse runs afterwards: it copies the status to the request, writes the audit
 * record and fires notifications, so one instance holds one object's state across all these calls.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcSharedMailboxModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class FcSharedMailboxModificationListener extends FcADMgmtListener {

    /**
     * Filled from the directory's "name" value by fillMandatoryFields; it becomes the CN when a
     * container move builds the new DN, and is the user name in the audit log.
     */
    String fullName = "";
    /**
     * Taken from sAMAccountName; it is the object name in the audit record, a lookup key in
     * getSingleUserErrorMessage and the OBJECT_NAME passed to the custom script.
     */
    String samAccountName = "";
    /**
     * Current DN of the mailbox object. It is set by fillMandatoryFields and replaced by the new
     * DN after a successful container move, so every directory call that follows targets the
     * object's present location.
     */
    String distinguishedName = "";
    /**
     * LDAP filter built in modifySharedMailbox from the escaped DN. It is both the search used to
     * modify the object and one of the keys under which getSingleUserErrorMessage looks up errors.
     */
    String searchString = "";
    /**
     * Object GUID set through setGuid; getADValues and getFullPermissionDetails use it to read the
     * object, and the audit record stores it.
     */
    String guid = "";
    /**
     * When null or empty, the object is modified under the domain's default naming context.
     * Otherwise the object is modified only through the entries whose text ends its DN
     * (case-insensitive).
     */
    ArrayList authorizedOUList = null;
    ArrayList groupList = null;
    /**
     * Collects domain, name and the change lists during modifySharedMailbox;
     * setStatusMsgForResponse hands it to TechAuditAPI.auditLogs.
     */
    Hashtable auditLogProps = new Hashtable();
    /**
     * The part of legacyExchangeDN before the last "/cn=recipients/cn=" (matched
     * case-insensitively), or "" when that marker is absent. It is passed to each field component
     * when values are filled.
     */
    String legacyExchangeDN = "";
    /**
     * First homeMDB value read from the directory; stays null when the attribute was not read.
     */
    String mailboxDatabase = null;
    boolean isMailBoxEnabledUser = false;
    boolean isMailEnabledUser = false;
    /**
     * First msExchHomeServerName value read from the directory. It is the fallback server when the
     * form supplies none, and it selects the Exchange server used for full-access lookups.
     */
    String mailBoxServer = null;    
    /**
     * Non-null only after the form supplied a non-empty userName; setStatusMsgForResponse then
     * adds a "name" audit entry.
     */
    String modifiedFullName = null;
    ArrayList extendedRightsGuidList = new ArrayList();
    /**
     * Parsed from msExchVersion; 0 means no version was read. In that case the Exchange type is
     * not computed and the address-book step is skipped.
     */
    Long msExchVersion = 0L;
    /**
     * Set only when the object is moved to another container, to the DN it had before the move;
     * the audit uses it to show the source container.
     */
    String oldDistinguishedName = null;
    /**
     * Custom-attribute changes built from the custom field container. They are written by a
     * second, separate modify call after the main one succeeds, and are listed in the audit.
     */
    ArrayList<Hashtable> customList ; 
    String mailNickname = null;
    /**
     * Send-as entries currently on the object, as read by getSendAsList; setSendAsList compares
     * the submitted values against this list.
     */
    ArrayList<String> sendAsSIDList = new ArrayList<String>();
    /**
     * True once sendAsSIDList has been loaded, so setSendAsList does not read it a second time.
     */
    boolean isSendAsListUpdated = false;
    FcLayout executeFormLayout = null;
    /**
     * Output of the custom script, reset at the start of each doAction and published on the
     * request by setStatusMsgForResponse.
     */
    String customScriptResult = "";
    /**
     * Values supplied through setFieldValueList; modifySharedMailbox merges them into the
     * LDAP-name-to-value map through getLdapVsValuesFromAD.
     */
    Properties fieldValueList = new Properties();
    /**
     * Attributes the caller must read for this listener to work; fillMandatoryFields consumes most
     * of them, and getMandatoryFields returns them as a new list.
     */
    String[] mandatoryFields = new String[] {"sAMAccountName","name","distinguishedName","legacyExchangeDN","homeMDB","msExchHomeServerName","msExchVersion","proxyAddresses","mailNickname","manager"};
    /**
     * LDAP names that restrictFieldsFromEditing marks as restricted and unauthorized, so the
     * mailbox server and database fields cannot be edited.
     */
    String[] restrictedFields = new String[] {"msExchHomeServerName" ,"homeMDB"};
    /**
     * Value returned by getSelectedSubTab.
     */
    public static int MAIL_BOX_ENABLED_USER = 1;


	/**
	 * Convenience overload that runs the full doAction with no execute-form layout.
	 */
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId){
        this.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId, null);
	}

	/**
	 * Each argument is copied into a field before modifySharedMailbox runs, because that method
	 * and everything it calls read them from fields rather than parameters. customScriptResult is
	 * cleared so a reused instance cannot report the script output of an earlier run.
	 */
	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        this.creationId = creationId;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.adData = adData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        this.executeFormLayout = executeLayoutForm;
        this.customScriptResult = "";
        modifySharedMailbox();
	}

    public void setGuid(String guid){
        this.guid = guid;
    }
    /**
     * Returns whatever GUID was last set; it stays "" until setGuid is called.
     */
    public String getGuid(){
        return guid;
    }

    /**
     * Copies mandatoryFields into a new ArrayList on each call, so a caller may add or remove
     * entries without changing the array held by this instance.
     */
    @Override
    public ArrayList getMandatoryFields()
	{
		java.util.ArrayList ar = new java.util.ArrayList();
		java.util.Collections.addAll(ar, mandatoryFields);

		return ar;
	}
    /**
     * The domain name set here is read by nearly every later call, so it must be set before
     * getADValues or doAction.
     */
    public void setDomainName(String domainName){
        this.domainName = domainName;
    }

    public void setLoginId(Long loginId){
        this.loginId = loginId;
     }

    /**
     * Pass null or an empty list to skip the per-container check in modifySharedMailbox.
     */
    public void setAuthorizedOUList(ArrayList authorizedOUList){
        this.authorizedOUList = authorizedOUList;
    }
    /**
     * Must be set before doAction, because modifySharedMailbox merges these values into the LDAP
     * value map.
     */
    public void setFieldValueList(Properties fieldValue){
		this.fieldValueList = fieldValue;
	}
     /**
      * Each field is matched by the LDAP name of its first attribute only, so every field in the
      * container must carry at least one attribute. A field matching msExchHomeServerName or
      * homeMDB in any letter case is marked restricted and not authorized.
      */
     public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields){
		Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
		while (e.hasMoreElements())
		{
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			String ldapName = fcAttributesList.get(0).getAttribLdapName();
			for (int i = 0; i < restrictedFields.length; i++) {
				if( restrictedFields[i].equalsIgnoreCase(ldapName)){
					fcLayoutField.setIsRestricted(true);
					fcLayoutField.setIsAuthorized(false);
				}
			}
		}

	}
    /**
     * Reads the LDAP names the fields need, fetches those values for the GUID, then fills
     * mandatory state before the optional send-as read, and last pushes the values into the field
     * components. Any exception is printed and swallowed, so on failure the cached fields keep
     * their earlier values.
     */
    public void getADValues(Long templateCategoryId,FcFormDataContainer fcLayoutTabFields,FcFormDataContainer adDataContainer,Long loginId){
		try{
			ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId,fcLayoutTabFields);
			Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId, attribList);
			// The value for fullPermission is replaced by the list getFullPermissionDetails
			// builds, which needs the domain and GUID already set.
			if(attribList.contains("fullPermission"))
            {
            	valuesList.put("fullPermission",getFullPermissionDetails());
            }
            fillMandatoryFields(valuesList);
            // distinguishedName has just been refreshed by fillMandatoryFields, so the send-as
            // list is read for this object.
            if(attribList.contains("sendAs"))
            {
                sendAsSIDList = getSendAsList(distinguishedName);
                valuesList.put("sendAs", sendAsSIDList);
                isSendAsListUpdated = true;
            }
            fillADValues(fcLayoutTabFields, adDataContainer, valuesList, loginId, true);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
	}
    /**
     * Builds a fresh context Properties for every field, holding domain, login, legacy DN prefix,
     * account name, version and group details, then lets the field's component load its value from
     * the AD values.
     */
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList,Long loginId,boolean showADValue){
        try
        {
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while (e.hasMoreElements())
            {
				FcLayoutField fcLayoutField = e.nextElement();
				Properties prop = new Properties();
				prop.put("domainName",domainName);
				prop.put("loginId",loginId);
                // Properties is a Hashtable and rejects null values, so authObject is added only
                // when present.
                if (authObject != null) {
                    prop.put("authObj", authObject);
                }
				prop.put("legacyExchangeDN",legacyExchangeDN);
                prop.put("samAccountName",samAccountName);
				prop.put("cantChangePwdValue",cantChangePwdValue);
				prop.put("msExchVersion",msExchVersion);
				prop.put("groupDetailsTable",groupDetailsTable);
				// For components 42 and 62, when primaryGroupID was read and memberOfList exists,
				// the component gets only the filtered memberOf list and the primary group ID
				// instead of every value read.
				if(valuesList.containsKey("primaryGroupID") && memberOfList != null && ((fcLayoutField.getComponentId()).longValue() == 42L || (fcLayoutField.getComponentId()).longValue() == 62L))
				{
					Properties tempProp = new Properties();
					tempProp.put("memberOf", memberOfList);
					tempProp.put("primaryGroupID", valuesList.get("primaryGroupID"));
					fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField,adDataContainer, tempProp, prop, showADValue);
				}
                else
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField,adDataContainer,valuesList,prop,showADValue);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
	/**
	 * Each value arrives as a list and only its first element is used; a missing key leaves the
	 * matching field unchanged. If msExchVersion is not numeric, Long.parseLong throws, the catch
	 * prints it, and the DN, name, groups, proxy addresses and account name below are not read.
	 */
	public void fillMandatoryFields(Properties valuesList){
		try{
			ArrayList legacyDNValueList = (ArrayList)valuesList.get("legacyExchangeDN");
			if (legacyDNValueList != null) {
				String legacyDN = (String) legacyDNValueList.get(0);
				// Example: "/o=Org/ou=G/cn=Recipients/cn=abc" lowercases so the marker is found at
				// index 11, and substring(0, 11) of the original text gives "/o=Org/ou=G", keeping
				// the original letter case.
				int index = legacyDN.toLowerCase().lastIndexOf("/cn=recipients/cn=");
				if (index != -1) {
					this.legacyExchangeDN = legacyDN.substring(0, index);
				}
			}
            ArrayList mailNicknameValueList = (ArrayList)valuesList.get("mailNickname");
            if (mailNicknameValueList != null) {
				this.mailNickname = (String) mailNicknameValueList.get(0);
			}
			ArrayList mailBoxDatabaseValueList = (ArrayList) valuesList.get("homeMDB");
			if(mailBoxDatabaseValueList != null){
				this.mailboxDatabase = (String) mailBoxDatabaseValueList.get(0);
			}
			ArrayList mailBoxServerValueList = (ArrayList) valuesList.get("msExchHomeServerName");
			if(mailBoxServerValueList != null){
				this.mailBoxServer = (String) mailBoxServerValueList.get(0);
			}
			ArrayList mailBoxServerVersionList = (ArrayList) valuesList.get("msExchVersion");
				if(mailBoxServerVersionList  != null){
				this.msExchVersion =  Long.parseLong((String) mailBoxServerVersionList.get(0));
			}
			ArrayList distinguishedNameValueList = (ArrayList)valuesList.get("distinguishedName");
            if(distinguishedNameValueList != null){
                distinguishedName = (String) distinguishedNameValueList.get(0);
                // Keeps the DN held by the native properties equal to the one cached here, since
                // both are used when the change lists are applied.
                fcNativeProperties.setDN(distinguishedName);
            }
            ArrayList fullNameValueList = (ArrayList)valuesList.get("name");
            if(fullNameValueList != null)
                fullName = (String) fullNameValueList.get(0);

            ArrayList list = (ArrayList)valuesList.get("memberOf"); //memberOfList from AD is sent here.

            ArrayList primaryGrpList = (ArrayList)valuesList.get("primaryGroupID");
            // Called even when both lists are null; setMemberOfValues then leaves memberOfList
            // untouched.
            setMemberOfValues(list,primaryGrpList);
            ArrayList proxyAddressesValueList = (ArrayList) valuesList.get("proxyAddresses");
            if (proxyAddressesValueList != null) {
                // Stored only when the directory returned proxy addresses, otherwise the earlier
                // value is kept.
                existingProxyAddresses = proxyAddressesValueList;
            }
			ArrayList samAccountNameValueList = (ArrayList)valuesList.get("sAMAccountName");
            if(samAccountNameValueList != null)
                samAccountName = (String) samAccountNameValueList.get(0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    /**
     * Asks ADHandler for the full-access holders of the mailbox on the server in mailBoxServer, so
     * fillMandatoryFields must have set the server first. An empty reply, "[]" or the
     * extension-load error key returns an empty list. Otherwise the JSON array is resolved against
     * the user and group tables, fullPermissionList receives FcLayoutUtil's result and
     * dbValuesList is filled in place.
     */
    public ArrayList getFullPermissionDetails() throws Exception {
        ArrayList dbValuesList = new ArrayList();
        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
        String result = ADHandler.getMailBoxFullPermissionList(domainName,loginId,exchangeServerDetails,guid);
        if(result.equals("") || result.equals("[]")) //some exception
        {
            return dbValuesList;
        }
        else if(result.equals("admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll")) //Exchange Extension not found
        {
            return dbValuesList;
        }
        else
        {
            try
            {
                JSONArray domainDetailsArray = new JSONArray(result);
                // The JSON entries are looked up in both the user and group detail tables, because
                // a full-access holder may be either kind of object.
                String[] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                fullPermissionList = FcLayoutUtil.getFullPermissionDetails(tableArray,domainDetailsArray,domainName,dbValuesList);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return dbValuesList;
    }
    /**
     * Computes the difference between the current send-as list and the submitted one, removing
     * entries no longer present and adding new ones. Example: current {A,B,C}, submitted {B,C,D}:
     * the loop drops B and C from both copies, leaving {A} to delete and {D} to add. Both lists
     * are cloned so the stored and the caller's lists are not changed.
     */
    public void setSendAsList(ArrayList clientDNList)
    {
        if(!isSendAsListUpdated) //user haven't called getADvalues()
        {
            sendAsSIDList = getSendAsList(distinguishedName);
            isSendAsListUpdated = true;
        }
        ArrayList sIDListFromAD = new ArrayList();
        ArrayList clientDNListCopy = new ArrayList();
        sIDListFromAD = (ArrayList)sendAsSIDList.clone();
        clientDNListCopy = (ArrayList)clientDNList.clone();
        String sIDString = "";
        for(int i=0; i<clientDNListCopy.size();i++)
        {
            sIDString = (String)clientDNListCopy.get(i);
            if(sIDListFromAD.contains(sIDString))
            {
                sIDListFromAD.remove(sIDString);
                clientDNListCopy.remove(sIDString);
                // Stepping the index back after removing from clientDNListCopy keeps the next
                // element, which has moved into slot i, from being skipped.
                i--;
            }
        }
        Hashtable resultPropAdd = new Hashtable();
        Hashtable resultPropDelete = new Hashtable();
        String errorMsg = "";
        // Deletions run before additions, and errors from both calls are joined into one string so
        // the user sees a single send-as warning.
        if(!sIDListFromAD.isEmpty())//If there is anything to be removed
        {
            resultPropDelete = updateSendAsAttribute(sIDListFromAD,distinguishedName,"delete");
            errorMsg = getErrorStringForSendAs(resultPropDelete,errorMsg);
        }
        if(!clientDNListCopy.isEmpty())//if there is anything to add
        {
            resultPropAdd = updateSendAsAttribute(clientDNListCopy,distinguishedName,"add");
            errorMsg = getErrorStringForSendAs(resultPropAdd, errorMsg);
        }
        if(!errorMsg.equals(""))
        {
            setSendAsErrorMsg(errorMsg);
        }
    }
   /**
    * Appends the message to CREATION_MESSAGE, creating the list when needed, and sets the status
    * to WARNING. setProperty overwrites, so any earlier status value, SEVERE included, is
    * replaced.
    */
   public void setSendAsErrorMsg(String testString)
	{
		Hashtable hash               = new Hashtable();
		hash.put("ERROR_MESSAGE",testString);

		if(nativeStatusProps.get("CREATION_MESSAGE") == null)
		{
			nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
		}

		((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
		nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
	}

    /**
     * Rebuilds memberOfList from the groups the group lookup returns for the member DNs, and keeps
     * the full lookup table in groupDetailsTable for fillADValues. Above 40 groups the lookup goes
     * through loadMemberOfData, otherwise through GroupHandler.getGroupsPropFromDN; both are
     * scoped to the domain and to the shared-mailbox add-group action.
     */
    public void setMemberOfValues(ArrayList MemberOfList, ArrayList PrimaryGroupList) {
        Properties defaultprops;
        DomainUtil.getDefaultNamingContext(this.domainName);
        String[] columns = null;
        Hashtable authorizedGroupList = new Hashtable();
        if (MemberOfList != null) {
            memberOfList = new ArrayList();
            columns = (new String[]{"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUPTYPE", "GROUP_NAME"});
            String scope = "domain";
            if (MemberOfList.size() > 40) {
                authorizedGroupList = loadMemberOfData(MemberOfList, scope, FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId, authObject);
            } else {
                authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, MemberOfList, FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId, authObject, scope);
            }
            // Only the DNs returned in authorizedGroupList reach memberOfList, so member groups
            // the lookup leaves out are not shown.
            Iterator iter = authorizedGroupList.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Properties properties = (Properties) authorizedGroupList.get(key);
                memberOfList.add((String) properties.get("DISTINGUISHED_NAME"));
            }
            this.groupDetailsTable = authorizedGroupList;
        }
        // The primary group is not part of memberOf, so its RID is resolved to a group and its DN
        // is added once, without duplicating an existing entry.
        if (PrimaryGroupList != null) {
            String primaryGroupRID = (String) PrimaryGroupList.get(0);
            Properties primaryproperties = GroupHandler.getGroupDetailsFromRID(primaryGroupRID, domainName);
            defaultprops = primaryproperties;
            if (!(memberOfList.contains((String) defaultprops.get("Distinguished_Name")))) {
                memberOfList.add((String) defaultprops.get("Distinguished_Name"));
            }
        }
    }

    /**
     * Returns the constant MAIL_BOX_ENABLED_USER, which is 1.
     */
    @Override
	public int getSelectedSubTab() {
		return MAIL_BOX_ENABLED_USER;
	}

    /**
     * Runs the whole modification. Failures are turned into status entries in nativeStatusProps
     * rather than thrown, and an unexpected exception anywhere ends in the SEVERE catch block at
     * the bottom.
     */
    public void modifySharedMailbox(){
        try{
            // Starts as true and becomes false only in the no-changes branch;
            // setStatusMsgForResponse uses it to decide whether an audit record is needed.
            isChangesFound = true;

            mgmtLog.log(Level.INFO, " FcUser Modification Started ");
            setSourceAction("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt");
            FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
            // Compares the submitted values with the values read from the directory and puts only
            // the differing fields into modifiedFieldsContainer.
            FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,modifiedFieldsContainer,this.fromClientData,this.adData,this.rb, null, null);

            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
			// Custom-attribute fields are collected into their own container because they are
			// written by a separate modify call later.
			customFieldsContainer.splitCustomFields(modifiedFieldsContainer);

            // Attribute metadata is set for both containers before their values are converted into
            // attribute values below.
            FcSharedMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
            FcSharedMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);

			// When the group field changed in the form but adData does not report memberof as
			// modified, the current group values are read again for field 4106 alone, so the group
			// change is worked out against fresh directory data.
			if(this.isFieldModified("memberOf",modifiedFieldsContainer) && ! this.isFieldModified("memberof", this.adData)){
				 FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
				 tempModFieldsContainer.put(4106L,modifiedFieldsContainer.get(4106L));
				getADValues(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
			}
			// identification of changed field is done. Now convert the field values to corresponding attributes.
			FcSharedMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
			FcSharedMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);

			// The whole submitted form, not just the changed fields, is converted as well, so the
			// LDAP value map below sees every submitted value.
			FcSharedMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
			FcSharedMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
			Properties prop1 = new Properties();
			prop1.put("domainName", domainName);
			// get intermediatory hashmap for getLDAPValues and getCustomAttribs
			Properties ldapVsValueProps = FcSharedMailboxModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop1);
			// Values from the directory, supplied through setFieldValueList, are merged into the
			// map built from the submitted form.
			ldapVsValueProps = FcSharedMailboxModificationMgmtHandler.getInstance().getLdapVsValuesFromAD(fieldValueList,ldapVsValueProps);
			//To ensure that ldapvsValue Properties for custom attributes has mailboxserver entry
			if(mailBoxServer != null)
				ldapVsValueProps.setProperty("mailBoxServerName", mailBoxServer);
            // Built after the server entry is added, since custom attributes can read
            // mailBoxServerName from the map.
            customList = getCustomAttribsProperties(customFieldsContainer, true, ldapVsValueProps, "user");
			// When no full-access list has been loaded yet it is read now; only the side effect on
			// fullPermissionList matters, the returned list is dropped.
			if(fullPermissionList.isEmpty())
			{
				getFullPermissionDetails();
			}
			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
			// Fills the native properties with the property, modify, terminal-service and WinNT
			// lists, the raw props and the group list that the directory calls below apply.
			this.addAttributeToNativeProps(modifiedFieldsContainer,fcNativeProperties,ldapVsValueProps);

			Properties  props = fcNativeProperties.getProps();
            groupList = fcNativeProperties.getGroupList();

            String archiveDB = null;
            String archiveDomain = null;

            // The archive database and archive address are read only when the form set them; they
            // are used for the archive step and logged.
            if(props.get("msExchArchiveDatabaseLink") != null) {
                archiveDB = props.getProperty("msExchArchiveDatabaseLink");
            }
             if(props.get("msExchArchiveAddress") != null) {
                archiveDomain = props.getProperty("msExchArchiveAddress");
            }

			mgmtLog.log(Level.INFO, " User Modification : domainName " + domainName);
            mgmtLog.log(Level.INFO, " LoginId  " + loginId);
            mgmtLog.log(Level.INFO, " Full Name :"+fullName);
            mgmtLog.log(Level.INFO, " propsList " + fcNativeProperties.getPropList());
            mgmtLog.log(Level.INFO, " modifyList " + fcNativeProperties.getModifyList());
            mgmtLog.log(Level.INFO, " tsList " + fcNativeProperties.getTsList());
            mgmtLog.log(Level.INFO, " winNTAttributeList " + fcNativeProperties.getWinNTAttributeList());
            mgmtLog.log(Level.INFO, " GroupsList " + groupList);
            mgmtLog.log(Level.INFO, " To Be Removed from Group List " + toBeRemovedGroupList);
			mgmtLog.log(Level.INFO, " customList " + customList);
            mgmtLog.log(Level.INFO, " msExchArchiveDatabaseLink " + archiveDB);
             mgmtLog.log(Level.INFO, " msExchArchiveAddress " + archiveDomain);
                         mgmtLog.log(Level.INFO, " toBeRemovedFullPermissionList " + toBeRemovedFullPermissionList);
             mgmtLog.log(Level.INFO, " addedFullPermissionList " + addedFullPermissionList);

            // The audit log entries are taken from the lists before any directory call, so they
            // record what was requested.
            auditLogProps.put("domainName",domainName);
            auditLogProps.put("userName",fullName);
            auditLogProps.put("propList",fcNativeProperties.getPropList());
            auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
            auditLogProps.put("winNTAttributeList", fcNativeProperties.getWinNTAttributeList());
            auditLogProps.put("groupList",groupList);
            auditLogProps.put("toBeRemovedGroupList",toBeRemovedGroupList);
            auditLogProps.put("customList",customList);

            if(props.get("customScriptDetails") != null)
            {
                auditLogProps.put("CustomScriptDetails",(Properties)props.get("customScriptDetails"));
            }
			String OUName = null;
			// An OUName in the props means a move was requested. The caller must be authorized for
			// that container; if not, the status becomes SEVERE and the method returns before
			// anything is changed.
			if(props.get("OUName") != null){
				OUName = (String) props.get("OUName");
				if (!HelpdeskUtil.isAuthorizedOU(domainName,loginId,OUName,FcExecuteActionConstants.SharedMailboxselectContainerActionId,authObject)) {
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),OUName));
					return;
				}
            	// Example: fullName "Sales Box" and OUName "OU=Shared,DC=example,DC=com" give
            	// "CN=Sales Box,OU=Shared,DC=example,DC=com". When this equals the current DN the
            	// object is already there and no move is made.
            	String newdistinguishedName = "CN="+CommonUtil.escapeString(fullName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+OUName;
				if(!distinguishedName.equals(newdistinguishedName))
				{
					oldDistinguishedName = distinguishedName;
					try{
						Properties newDomainId = ADHandler.getDomainDetails(domainName,loginId,OUName);
             		 	// The DN is replaced only after moveObject returns, so all the modify,
             		 	// archive, rename and group calls that follow use the new location.
             		 	ADHandlerForMgmt.moveObject(domainName,newDomainId,oldDistinguishedName,OUName);
                		distinguishedName = newdistinguishedName;
						nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
						nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.reports.common.status_msg.successfully_updated_sh_mailbox"));
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
					}catch(LocalizedException le){
						le.printStackTrace();
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("usermanagement.messages.unable_modify_sh_mailbox"),le.getMessage(rb)));
						hash.put("NATIVE_ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving_sh_mailbox"),le.getMessage(rb)));

						if(nativeStatusProps.get("CREATION_MESSAGE") == null)
						{
							nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
						}
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						nativeStatusProps.setProperty("STATUS_MESSAGE","");
						nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						return;
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// searchDN keeps the raw DN for the suffix match against authorized containers, while
			// the escaped form goes into the LDAP filter so special characters in the DN do not
			// break the filter.
			final String searchDN = distinguishedName,updateDN = CommonUtil.escapeSpecialCharacters(distinguishedName);
            searchString = "(&(objectClass=user)(objectCategory=user)(distinguishedName="+updateDN+"))";
			// The map value for msExchPoliciesExcluded is kept in policyIncluded; the address-book
			// steps below run when it equals "true" in any letter case.
			String policyIncluded = (String)ldapVsValueProps.get("msExchPoliciesExcluded");
			String CREATION_STATUS = null;
            // The server submitted in the form wins; otherwise the server read from the directory
            // is used to look up the Exchange server details.
            String mailServer = (String)props.get("msExchHomeServerName");
            if(mailServer == null || mailServer.equals(""))
                mailServer=mailBoxServer;
			Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
            // With neither standard nor custom changes, no directory call is made: the status
            // reports success with the no-changes message and isChangesFound becomes false.
            // CREATION_STATUS stays null, so the group and full-access block below is skipped.
            if(modifiedFieldsContainer.size()<=0 && customFieldsContainer.size()<=0)
            {
                // No changes found for the mailbox
                mgmtLog.log(Level.INFO, "No value is changed for the SharedMailbox : "+ distinguishedName);
                nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
                nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
                isChangesFound = false;
            }
            else
            {
							// The configured default naming context is the search base when no
							// container restriction applies.
							Properties p = HDTDomainHandler.getConfiguredValues(domainName,loginId);
							String defaultNamingContext = p.getProperty("DEFAULT_NAMING_CONTEXT");

							Boolean updatePolicy = false;
							Integer exchType=0;
							// The email policy is refreshed only when msExchPoliciesIncluded
							// equals that fixed GUID string exactly.
							if ( props.get("msExchPoliciesIncluded") !=null && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}") ){
									updatePolicy = true;
							}

     					 	String hideAddressBook = (String)props.get("msExchHideFromAddressLists");

     					 	String recipientType = "mailBox";

             				// exchType stays 0 when no version was read, and 0 fails the 2010
             				// check below, so a requested archive then produces the archive error
             				// message.
             				if(msExchVersion != 0L)
							{
        				 		String exchVersion = ExchangeUtil.getExchangeVersion(msExchVersion);
								exchType =	ExchangeUtil.getExchType(exchVersion);
							}

							// No container restriction, so a single modify is run under the
							// default naming context.
							if((authorizedOUList != null && authorizedOUList.size() == 0) || (authorizedOUList == null)){
							statusObject = ADHandler.searchAndModifyUser(domainName,loginId, defaultNamingContext,searchString,StrUtil.getContainerDNFromDN(distinguishedName),null,fcNativeProperties.getPropList(),fcNativeProperties.getModifyList(),fcNativeProperties.getTsList(),fcNativeProperties.getWinNTAttributeList(),groupList,false);
							// nativeStatusProps is replaced with the outcome of the modify call,
							// so any status set earlier in this method, such as the success set
							// after a move, is dropped.
							nativeStatusProps = getSingleUserErrorMessage(statusObject);

							CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
							// Custom attributes are written in a second modify call with empty
							// change lists, only when custom changes exist and the main modify was
							// not SEVERE. Their errors are appended to the current messages.
							if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty()){
                                NativeError customError;
                                customError = ADHandler.searchAndModifyUser(domainName,loginId,defaultNamingContext,searchString,
                                    StrUtil.getContainerDNFromDN(distinguishedName),null,customList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),false);
									setSingleUserErrorMessage(customError,"admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes",searchString);
							}

		/*--------------------------------------------- Code For Archive Mailbox ---------------------------------------------*/
							if(CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")){
                                // The archive step runs when both archive values are present and
                                // at least one is non-empty. A non-empty archive address marks it
                                // remote. A non-empty reply from enableArchiveMailbox is treated
                                // as a resource key and downgrades the status to WARNING.
                                if(archiveDB != null && archiveDomain !=null && (!archiveDB.equals("") || !archiveDomain.equals("")))
                                {
                                    if(exchType >= 2010){
                                            boolean isRemote=false;
                                            if(!archiveDomain.equals("")){
                                               isRemote=true;
                                            }
                                            String msg="";
                                            msg = ADHandler.enableArchiveMailbox(domainName, loginId,distinguishedName, archiveDB, archiveDomain,exchangeServerDetails,isRemote);
                                            if (msg.length() > 0) {

                                            	Hashtable hash = new Hashtable();
												hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg)));
											    if(nativeStatusProps.get("CREATION_MESSAGE") == null)
											    {
												    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
											    }
											    ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
											    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
											    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
											    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");

                                            }
                                    }
                                    else
                                    {
										// For an Exchange type below 2010 the archive is not
										// enabled and a WARNING names the mailbox database taken
										// from homeMDB.
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
											    if(nativeStatusProps.get("CREATION_MESSAGE") == null)
											    {
												    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
											    }
											    ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
											    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
											    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
											    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                                    }
                                }
							}


		/*--------------------------------------------- Code To Update Email Policy ---------------------------------------------*/

                        if(updatePolicy && CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE"))
                        {
                            // Runs only when the fixed policy GUID was submitted and the modify
                            // was not SEVERE.
                            ADHandler.updateEmailPolicy(domainName,loginId,distinguishedName,exchangeServerDetails);
                        }


		/*--------------------------------------------- Code for Address Book ---------------------------------------------*/
							if(((hideAddressBook != null) || (props.get("msExchPoliciesIncluded") == null && props.get("mailAlias") != null && policyIncluded != null && policyIncluded.equalsIgnoreCase("true"))) && msExchVersion != 0L){
								// Runs when a hide-from-address-lists value was submitted, or when
								// no policy is included, an alias is set and policyIncluded is
								// "true"; either way a version must be known.
								ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
							}

							}else{

                        // Each authorized container whose text ends the object's DN, compared
                        // case-insensitively, gets the same modify sequence with that container as
                        // the search base. Nested matching containers run the sequence once per
                        // match. When none match, nothing is modified and CREATION_STATUS stays
                        // null.
                        for(int i=0; i<authorizedOUList.size(); i++)
	 					{

							if(searchDN.toLowerCase().endsWith(((String)authorizedOUList.get(i)).toLowerCase())){
							statusObject = ADHandler.searchAndModifyUser(domainName,loginId, (String)authorizedOUList.get(i),searchString,StrUtil.getContainerDNFromDN(distinguishedName),null,fcNativeProperties.getPropList(),fcNativeProperties.getModifyList(),fcNativeProperties.getTsList(),fcNativeProperties.getWinNTAttributeList(),groupList,false);
							nativeStatusProps = getSingleUserErrorMessage(statusObject);

							CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
							if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty()){
                                NativeError customError;
                                customError = ADHandler.searchAndModifyUser(domainName,loginId,(String)authorizedOUList.get(i),searchString,
                                    StrUtil.getContainerDNFromDN(distinguishedName),null,customList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),false);
									setSingleUserErrorMessage(customError,"admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes",searchString);
							}

		/*--------------------------------------------- Code For Archive Mailbox ---------------------------------------------*/

							if(CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE") ){
								                                // Here the version check comes before the
								                                // empty-value check: with type 2010 or later the
								                                // archive is enabled only if one of the two values
								                                // is non-empty.
								                                if(archiveDB != null && archiveDomain !=null)
                                {
                                    if(exchType >= 2010){
                                        if(!archiveDB.equals("") || !archiveDomain.equals(""))
                                        {
                                            boolean isRemote=false;
                                            if(!archiveDomain.equals("")){
                                               isRemote=true;
                                            }
                                            String msg="";
                                            msg = ADHandler.enableArchiveMailbox(domainName, loginId,distinguishedName, archiveDB, archiveDomain,exchangeServerDetails,isRemote);
                                            if (msg.length() > 0) {


                                            	Hashtable hash = new Hashtable();
												hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg)));
											    if(nativeStatusProps.get("CREATION_MESSAGE") == null)
											    {
												    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
											    }
											    ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
											    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
											    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
											    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");



                                            }
                                        }
                                    }
                                    else
                                    {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
											    if(nativeStatusProps.get("CREATION_MESSAGE") == null)
											    {
												    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
											    }
											    ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
											    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
											    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
											    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                                    }
                                }

							}


		/*--------------------------------------------- Code To Update Email Policy ---------------------------------------------*/

                        if(updatePolicy && CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE"))
                        {
                            ADHandler.updateEmailPolicy(domainName,loginId,distinguishedName,exchangeServerDetails);
                        }


		/*--------------------------------------------- Code for Address Book ---------------------------------------------*/
							if(((hideAddressBook != null && (hideAddressBook.equalsIgnoreCase("false") || exchType.intValue() == 2013)) || (props.get("msExchPoliciesIncluded") == null && props.get("mailAlias") != null && policyIncluded != null && policyIncluded.equalsIgnoreCase("true"))) && msExchVersion != 0L){
								ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
							}

						}
					}
                  }
									// Proxy addresses that were dropped because another object
									// already holds them are reported together. Each entry gives
									// PROXY_ADDRESS and USER_NAME; two entries become "msg1, msg2"
									// inside one WARNING message. This runs only when changes were
									// found.
									if(removedProxyAddresses.size() > 0){
							StringBuilder proxyError = new StringBuilder();
							for(int index = 0;index < removedProxyAddresses.size();index++){
							Hashtable hash =  removedProxyAddresses.get(index);
							if(index > 0)
								proxyError.append(", ");
							String proxyAddress = (String)hash.get("PROXY_ADDRESS");
							String assignedUserName = (String)hash.get("USER_NAME");
							proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"),proxyAddress,assignedUserName));
							}
							String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"),proxyError.toString());
							Hashtable errorHash = new Hashtable();
							errorHash.put("ERROR_MESSAGE",proxyErrorString);
							errorHash.put("NATIVE_ERROR_MESSAGE",".");
							if(nativeStatusProps.get("CREATION_MESSAGE") == null)
							{
								java.util.ArrayList errorList = new java.util.ArrayList();
								errorList.add(errorHash);
								nativeStatusProps.put("CREATION_MESSAGE", errorList);
							}
							else{
								((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
							}
							nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						}
					}

// handle other nativeattributes

						if(CREATION_STATUS!=null && !CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("WARNING"))
                        {
                            if(distinguishedName != null){


								// OU_BASED_DELEGATION is read as text and parsed, so any value
								// other than "true" in some letter case disables the OU-scoped
								// group list.
								Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
								if(!toBeRemovedGroupList.isEmpty()){
									String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
									 HashMap ouAndExcludeMapForAction = null;

									if (isOUDelegation) {
									/* if OU delegation is enabled, fetch the delegated OU and exclude map for the action. */
										ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId,authObject);
									}
						            // This local groupList is the set of groups the caller may
						            // manage and shadows the field of the same name inside this
						            // block.
						            ArrayList groupList = UserMgmtUtil.getGroupList(loginId,
                                    defaultNamingContext,ouAndExcludeMapForAction);

                        			// One modify entry for the member attribute holding this
                        			// object's DN, built once and reused for every group it is
                        			// removed from.
                        			ArrayList list = new ArrayList();
									Properties p = new Properties();
                        			p.put("ATTRIB_VALUE",distinguishedName);
                        			p.put("ATTRIB_VALUE_COUNT", new Long(1));
                        			p.put("DATA_HANDLER_TYPE", new Long(3));
                        			p.put("ATTRIB_LDAP_NAME","member");
                        			p.put("DW_CONTROL_CODE",new Long(4));
                        			list.add(p);
									for(int i = 0;i<toBeRemovedGroupList.size();i++){
										// Each removed group's DN is found in the manageable
										// groups to get its RID and then its SID. Groups that
										// cannot be resolved are skipped without a message. A
										// LocalizedException marks SEVERE with the group's display
										// name, and the loop goes on with the next group.
										Properties prop = UserMgmtUtil.getPropertiesfromDN((String)toBeRemovedGroupList.get(i),groupList);
										String groupSid = null;
										if(prop != null){
                         					 groupSid= UserMgmtUtil.getGroupSIDfromRID((String) prop.get("objectRID"),groupList);
										}
										if(groupSid != null){
											try{
	            			         			ADHandlerForMgmt.modifyGroup(domainName,loginId, groupSid, distinguishedName, list ,null);
        	    		               			}catch(LocalizedException le){
            							       			le.printStackTrace();
                            		  					Hashtable hash = new Hashtable();
					                   		  			hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.fc_layout.error_while_removing_group"),(String)prop.get("Display_Name")));

					                   		  			if(nativeStatusProps.get("CREATION_MESSAGE") == null)
					                  					{
					                   						nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
        			                     				}
           		    			               			((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
           		    			               			nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
               		    			           			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
               		    			           			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                          					   		}catch(Exception e){
	            					       				e.printStackTrace();
              							   			}
										}
									}
								}
								// Added holders are marked true and removed holders false, then
								// both go in one list and one setMailBoxRights2007 call; a
								// non-empty reply is a resource key and makes the status SEVERE.
								if(!toBeRemovedFullPermissionList.isEmpty() || !addedFullPermissionList.isEmpty()){
	   								ArrayList fullPermissionToNative = setFullPermissionToNative(addedFullPermissionList,true);
	   								fullPermissionToNative.addAll(setFullPermissionToNative(toBeRemovedFullPermissionList,false));
									String msg = ADHandler.setMailBoxRights2007(domainName, loginId, fullPermissionToNative, distinguishedName, exchangeServerDetails);

								if (msg != null && msg.length() != 0){
						Hashtable hash = new Hashtable();
							hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullpermission"),rb.getString(msg)));
							if(nativeStatusProps.get("CREATION_MESSAGE") == null)
							{
								nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
							}
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
							nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					   		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					   		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
								}
				                        }
							}
						}

				        // Send-as changes are applied whenever the form carried a sendAs value,
				        // whatever the status is at this point; setSendAsList adds or removes only
				        // the differences.
				        if(props.get("sendAs") != null)
				        {
				            setSendAsList((ArrayList)props.get("sendAs"));
				        }
		  // handle modify property and name
				if(props.getProperty("userName") != null  && !props.getProperty("userName").equals("")){
					modifiedFullName = props.getProperty("userName");
					mgmtLog.log(Level.INFO, "Modifying Name Attribute :" +props.getProperty("userName")+" for the User : "+distinguishedName);
					try{

					    ADHandlerForMgmt.modifyUserFullName(domainName,loginId,distinguishedName,modifiedFullName,null);

					}catch(LocalizedException le){
						le.printStackTrace();

		  				Hashtable hash = new Hashtable();
		  				hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullname"),le.getMessage(rb)));

		  				if(nativeStatusProps.get("CREATION_MESSAGE") == null)
		  				{
		   					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
		     			}
		    			((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
		    			nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
		    			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
		    			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				   	}catch (Exception e) {
						e.printStackTrace();
					}
				}
				Properties customScriptProps = (Properties)props.get("customScriptDetails");
				if(customScriptProps != null){
					// IGNORE_WARNING must be present and Boolean, or unboxing throws.
					boolean ignoreWarning = (Boolean)customScriptProps.get("IGNORE_WARNING");
					// The script runs on SUCCESS, or on WARNING when IGNORE_WARNING is true; its
					// result is kept for the response.
					if("SUCCESS".equalsIgnoreCase(CREATION_STATUS) || (ignoreWarning && "WARNING".equalsIgnoreCase(CREATION_STATUS))){
						customScriptProps.put("OBJECT_NAME",samAccountName);
						customScriptResult = customScriptExecution(customScriptProps);
					}
				}
//				if unauthorised field error status then consolidate messages and add it to the native statusprops
                if(!getUnAuthFieldsErrorMsg().equals(""))
                {
                    // Fields the caller was not allowed to change are reported through the
                    // single-object message method, or appended as text to CREATION_MESSAGE in
                    // bulk mode.
                    if(!isBulkMgmt) //If creation is single user
                    {
                        setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
                    }
                    else
                    {
                        nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + getUnAuthFieldsErrorMsg());
                    }
                }
                mgmtLog.log(Level.INFO, " Fc SharedMailbox Modification Listener finished ");
		}catch(Exception e){
			// Any exception not handled above ends in SEVERE with the internal-error text followed
			// by the unauthorized-field messages.
			mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
			e.printStackTrace();
            nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            if(isBulkMgmt)
            {
                nativeStatusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error") + ". " + getUnAuthFieldsErrorMsg()); //NO I18N
            }
            else
            {
                setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error") + ". " + getUnAuthFieldsErrorMsg());
            }

		}
	}
	/**
	 * Converts the changed fields into native property lists for a user-class object by calling
	 * getProperties with the modify flag set.
	 */
	public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer,FcNativeProperties fcNativeProps,Properties  ldapVsValueProps) throws Exception{
		getProperties(true,modifiedFieldsContainer,fcNativeProps, ldapVsValueProps,"user");
	}

	/**
	 * The attempt counts as successful unless the status is SEVERE; with no status props at all it
	 * is marked unsuccessful.
	 */
	@Override
	public void setIsCreationSuccess() {
		if (nativeStatusProps != null) {
			String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
			if (!creationStatus.equalsIgnoreCase("SEVERE")) {
				setIsCreationSuccess(true);
			}
		} else {
			setIsCreationSuccess(false);
		}
	}
    /**
     * Publishes the status and script result on the request, then writes the audit record,
     * refreshes domain data and triggers notifications. The audit part is skipped only when no
     * changes were found and every change list is null or empty.
     */
    @Override
    public void setStatusMsgForResponse(HttpServletRequest request) {
		request.setAttribute("statusProps",nativeStatusProps);
		request.setAttribute("customScriptResult",customScriptResult);
        try{
			if (!isChangesFound && (fcNativeProperties.getPropList() == null || fcNativeProperties.getPropList().size() == 0) && (fcNativeProperties.getModifyList() == null || fcNativeProperties.getModifyList().size() == 0) && (fcNativeProperties.getTsList() == null || fcNativeProperties.getTsList().size() == 0) && (fcNativeProperties.getWinNTAttributeList() == null || fcNativeProperties.getWinNTAttributeList().size() == 0) && (groupList == null || groupList.size() == 0) && (customList == null || customList.size() == 0)){
                return;
            }
            // The audit entry records the caller's remote host, the action code 10002 and the
            // mailbox object with its account name and GUID.
            String hostId = request.getRemoteHost();
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,10002,auditDataObj,rb);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,samAccountName,guid,domainName,auditDataObj,HDTAuditUtil.MAILBOX);
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id",object_id);

            // Audit-only entries are appended straight to the native property list returned here.
            ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
			ArrayList modifiedMemberOfValues = new ArrayList();
            // Group changes become one memberOf entry. Example: added G1 and removed G2 give
            // ["Added" heading, "G1", "<BR/>" + "Removed" heading, "G2"]; the line break before
            // the removed heading appears only when added groups came first.
            if(groupList != null && !groupList.isEmpty()){
				modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B><br/>");
				for(String addedGroup : (ArrayList<String>)groupList){
					modifiedMemberOfValues.add(addedGroup);
				}
            }
			if(toBeRemovedGroupList != null && !toBeRemovedGroupList.isEmpty()){
                String removedHeading = (modifiedMemberOfValues.isEmpty()? "":"<BR/>")+"<B>"+rb.getString("admp.audit.display_text.removed")+"</B><br/>";
                modifiedMemberOfValues.add(removedHeading);
				for(String removedGroup : (ArrayList<String>)toBeRemovedGroupList){
                    modifiedMemberOfValues.add(removedGroup);
                }
			}
			if(!modifiedMemberOfValues.isEmpty()){
					Properties grpList = new Properties();
                 	grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                 	grpList.put("ATTRIB_VALUE_COUNT", 2L);
                 	grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);
                	propList.add(grpList);
            }


            ArrayList moveUserAudit = new ArrayList();

            // A move is shown as the source container name taken from the old DN and the target
            // container name taken from the current DN.
            if(oldDistinguishedName != null)
            {
                 String ouname =  DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);

                 String movedFrom = "<B>"+rb.getString("admp.mgmt.common.text.move_from")+"</B><br/>" + ouname;

                  ouname =  DirectoryObjectUtil.getOUNameFromDN(distinguishedName);

                  String movedTo = "<br/><B>"+rb.getString("admp.mgmt.common.text.move_to")+"</B><br/>" + ouname;

                  moveUserAudit.add(movedFrom);
                  moveUserAudit.add(movedTo);

            }

            if(!moveUserAudit.isEmpty())
            {
                Properties movedList = new Properties();
                movedList.put("ATTRIB_LDAP_NAME", "container");
                movedList.put("ATTRIB_VALUE_COUNT", 2L);
                movedList.put("ATTRIB_VALUE", moveUserAudit);
			    propList.add(movedList);
            }

			// Each custom attribute becomes a "name : value<br/>" line inside one customAttributes
			// audit entry.
			if(!customList.isEmpty()){
				ArrayList customAttributeList = new ArrayList();
				for(Hashtable customAttribute : customList){
					String ldapVsValue = (String)customAttribute.get("ATTRIB_LDAP_NAME")+" : "+ customAttribute.get("ATTRIB_VALUE").toString()+"<br/>";
					customAttributeList.add(ldapVsValue);
				}
				Properties customAuditList = new Properties();
					                 		customAuditList.put("ATTRIB_LDAP_NAME", "customAttributes");
					                 		customAuditList.put("ATTRIB_VALUE_COUNT", customAttributeList.size());
					                		customAuditList.put("ATTRIB_VALUE", customAttributeList);
				propList.add(customAuditList);
			}

            if(modifiedFullName != null)
            {
                Properties nameList = new Properties();
                nameList.put("ATTRIB_LDAP_NAME", "name");
                nameList.put("ATTRIB_VALUE",modifiedFullName);
                propList.add(nameList);
            }
            Properties props= fcNativeProperties.getProps();
            String value = props.getProperty("msExchArchiveDatabaseLink");
            if(value != null && !value.equals(""))
            {
                  Properties localArcProps = new Properties();
                  // An archive database value of "0" is shown as the localized auto-select text
                  // rather than the raw value.
                  if(value.equals("0"))
                        value = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                  localArcProps.put("ATTRIB_LDAP_NAME","msExchArchiveDatabaseLink");
                  localArcProps.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_database"));
                  localArcProps.put("ATTRIB_VALUE",value);
                  propList.add(localArcProps);
            }
            value = props.getProperty("msExchArchiveAddress");
            if(value != null && !value.equals(""))
            {
                  Properties remoteArcProps = new Properties();
                  remoteArcProps.put("ATTRIB_LDAP_NAME","msExchArchiveAddress");
                  remoteArcProps.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_domain"));
                  remoteArcProps.put("ATTRIB_VALUE",value);
                  propList.add(remoteArcProps);
            }

            if(props.get("customScriptDetails") != null)
            {
                Properties customScriptDetails = (Properties)props.get("customScriptDetails");
                Properties customScript = new Properties();
                customScript.put("ATTRIB_LDAP_NAME","CustomScript");
                customScript.put("ATTRIB_VALUE_COUNT",1L);
                customScript.put("ATTRIB_VALUE",customScriptDetails.getProperty("SCRIPT_COMMAND"));
                propList.add(customScript);
            }

            ArrayList addedFullPermission = new ArrayList();
            ArrayList removedFullPermission = new ArrayList();
            ArrayList combinedFullPermissionList  = new ArrayList();
            ArrayList addedFullPermissionList1 = null;
            ArrayList toBeRemovedFullPermissionList1 = null;
            // The added and removed lists are cloned, so the matching below removes items from
            // copies and leaves the shared lists unchanged.
            if(addedFullPermissionList != null && !addedFullPermissionList.isEmpty()) //For audit
            {
                addedFullPermissionList1 = (ArrayList)addedFullPermissionList.clone();
                combinedFullPermissionList.addAll(addedFullPermissionList);
                addedFullPermission.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B><br/>");
            }
            if(toBeRemovedFullPermissionList != null && !toBeRemovedFullPermissionList.isEmpty()){
                toBeRemovedFullPermissionList1 = (ArrayList)toBeRemovedFullPermissionList.clone();
                combinedFullPermissionList.addAll(toBeRemovedFullPermissionList);
                String removedHeading = (addedFullPermission.isEmpty()? "":"<BR/>")+"<B>"+rb.getString("admp.audit.display_text.removed")+"</B><br/>";
                removedFullPermission.add(removedHeading);
            }
            if(!combinedFullPermissionList.isEmpty()){
                String[] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                String[] requiredColumns = {"DISTINGUISHED_NAME","SID_STRING"};
                String criteriaColumn = "SID_STRING";
                // Full-access SIDs are resolved to DNs through the user and group tables. Example:
                // added {S1,S2} with only S1 in the tables lists the DN of S1 and then the raw SID
                // S2 under the Added heading.
                ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,combinedFullPermissionList);
                for(int i=0;i<dbValuesList.size();i++)
                {
                    Properties dbValueProp = (Properties)dbValuesList.get(i);
                    String dnName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                    String sid = dbValueProp.getProperty("SID_STRING");
                    if(addedFullPermissionList1 != null && addedFullPermissionList1.contains(sid))
                    {
                        addedFullPermission.add(dnName);
                        addedFullPermissionList1.remove(sid);
                    }
                    if(toBeRemovedFullPermissionList1 != null && toBeRemovedFullPermissionList1.contains(sid))
                    {
                        removedFullPermission.add(dnName);
                        toBeRemovedFullPermissionList1.remove(sid);
                    }
                }
                if(addedFullPermissionList1 != null && !addedFullPermissionList1.isEmpty()) //Which remains here is not in the database
                {
                    addedFullPermission.addAll(addedFullPermissionList1);
                }
                if(toBeRemovedFullPermissionList1 != null && !toBeRemovedFullPermissionList1.isEmpty()) //Which remains here is not in the database
                {
                    removedFullPermission.addAll(toBeRemovedFullPermissionList1);
                }
            }
            ArrayList modifiedFullPermission = new ArrayList();
            if(!addedFullPermission.isEmpty())
            {
                modifiedFullPermission.addAll(addedFullPermission);
            }
            if(!removedFullPermission.isEmpty())
            {
                modifiedFullPermission.addAll(removedFullPermission);
            }
			if(!modifiedFullPermission.isEmpty()){
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "FullAccessRights");
                // Count 2 stands for the two sections, added and removed, not the number of
                // holders.
                grpList.put("ATTRIB_VALUE_COUNT", 2L); //added and removed only
                grpList.put("ATTRIB_VALUE", modifiedFullPermission);
                propList.add(grpList);
            }
            // Send-as is audited as the submitted set, not the difference: each SID is shown as
            // its DN when the tables know it, and unresolved SIDs are appended as raw SIDs.
            if(props.get("sendAs") != null)
            {
                ArrayList sIDList = (ArrayList)props.get("sendAs");
                ArrayList dNList = new ArrayList();
                ArrayList remainingSIDs = (ArrayList)sIDList.clone();
                String[] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                String[] requiredColumns = {"DISTINGUISHED_NAME","SID_STRING"};
                String criteriaColumn = "SID_STRING";
                ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,sIDList);
                for(int i=0;i<dbValuesList.size();i++)
                {
                    Properties dbValueProp = (Properties)dbValuesList.get(i);
                    dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));
                    remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
                }
                if(!remainingSIDs.isEmpty())
                {
                    dNList.addAll(remainingSIDs);
                }
                Properties sendAsProps = new Properties();
                sendAsProps.put("ATTRIB_LDAP_NAME","sendAs");
                sendAsProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.send_as"));
                sendAsProps.put("ATTRIB_VALUE",dNList);
                propList.add(sendAsProps);
            }
            /**added for auditing which template used for modification**/
            Long tid = new Long(request.getParameter("templateId"));
            Properties propToAudit = new Properties();
            propToAudit.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
            propToAudit.put("ATTRIB_VALUE", FcLayoutViewHandler.getLayoutName(tid,rb));
            propList.add(propToAudit);
            TechAuditAPI.getInstance().auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt"),rb.getString("jsp.UserManagement.UserAdmin.modify_single_sh_mailbox"),samAccountName,domainName,
                            propList,fcNativeProperties.getModifyList(),fcNativeProperties.getWinNTAttributeList(),fcNativeProperties.getTsList(),null,nativeStatusProps.getProperty("STATUS_MESSAGE"),object_id,auditDataObj,rb);

			// Builds the status text from STATUS_MESSAGE plus, for each message entry, an
			// error-code prefix when the code is present and not "0", the ERROR_MESSAGE looked up
			// in the resource bundle and any native message.
			String status = nativeStatusProps.getProperty("STATUS_MESSAGE");
					if(status == null)
					status = "";

				if(nativeStatusProps.get("CREATION_MESSAGE") == null)
				{
					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
				}
                ArrayList creationMsg  = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");

				if (creationMsg != null && !creationMsg.isEmpty()) {
		  			for (int i=0 ; i<creationMsg.size() ; i++) {

						Hashtable creationMessage = (Hashtable)creationMsg.get(i);

						String errorCode = (String)creationMessage.get("ERROR_CODE");

						if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {

							status = status + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+ " - "+ errorCode + " : " ;

						}

						status = status + rb.getString((String)creationMessage.get("ERROR_MESSAGE"));

						if(creationMessage.get("NATIVE_ERROR_MESSAGE") != null){
								status = status + creationMessage.get("NATIVE_ERROR_MESSAGE");

						}
					}

				}
				audit_info.put("error_msg",status);
			    HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
                // Cached domain user data is refreshed only when the modification was not SEVERE.
                if(!nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")){
                    DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"User"});
                }
				// The audit data object is saved only after the status has been added to it.
				CommonUtil.getPersistence().update(auditDataObj);
            TechAuditAPI.getInstance().auditLogs(loginId,auditLogProps,status,"Single User Modification ",rb);


            // Notifications and custom actions run only for single-object changes that were not
            // SEVERE. The manager DN comes from the user data field, or else from the submitted
            // field, or is "" when neither exists.
            if(!isBulkMgmt){
                if(nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE"))
                {
                    Integer userObjectId = 1;
                    String manager = "";
                    FcLayoutField field;
                    if(this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_MODIFICATION_MANAGER_FIELD_ID) != null){
                        field = this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_MODIFICATION_MANAGER_FIELD_ID);
                    }else{
                        field = this.fromClientData.get(FcExecuteActionConstants.SHARED_MAILBOX_MODIFICATION_MANAGER_FIELD_ID);
                    }

                    if (field != null) {
                        FcManager fcManager = (FcManager)field.getIComponent();
                        manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                    }
                    this.viewId = FcExecuteActionConstants.SMB_LAYOUT_VIEW_ID;
                    String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                    ArrayList<String> objectOUList = new ArrayList<String>();
                    objectOUList.add(ouName);
                    triggerNotifiation(audit_id,object_id,samAccountName,manager,null,userObjectId,ReportsUtil.SINGLE_SMB_MODIFICATION_REPORT_ID,domainName,rb,objectOUList);
                    triggerCustomAction(object_id,fullName,manager,null,userObjectId,ReportsUtil.SINGLE_SMB_MODIFICATION_REPORT_ID,domainName,rb,objectOUList);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Turns the modify call's error holder into status props by checking keys in order: domain
	 * name, DN, search filter, account name (when it differs from the filter) and then each group
	 * in groupList. Errors under the domain or DN return at once; filter or account errors return
	 * only when SEVERE and are otherwise gathered. Any gathered error gives WARNING; none gives
	 * SUCCESS with the updated message.
	 */
	public Properties getSingleUserErrorMessage(NativeError statusObject) {

		String statusMessage  = rb.getString("admp.reports.common.status_msg.successfully_updated_sh_mailbox");
		String errStatusMessage = rb.getString("admp.mgmt.common.statmsg.updated_with_errors");
		Properties statusProps = new Properties();
		java.util.ArrayList<Hashtable> messageList = new java.util.ArrayList<Hashtable>(); //Error/Warning List
   		java.util.ArrayList<Hashtable> errorList = new java.util.ArrayList<Hashtable>();
   		String errorSeverity = null;

		// For the domain and DN keys the severity is copied only when present, so the returned
		// props may lack CREATION_STATUS.
		if(statusObject.getErrorMessage(domainName,rb) != null){
               	errorList = statusObject.getErrorList(domainName);
                errorSeverity = statusObject.getSeverityLevel(domainName);
		if(errorSeverity != null){
						statusProps.setProperty("CREATION_STATUS", errorSeverity);
			    }
			statusProps.put("CREATION_MESSAGE",errorList);
	    	statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
	    	statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;
		}

		if(statusObject.getErrorMessage(distinguishedName,rb) != null){
            errorList = statusObject.getErrorList(distinguishedName);
            errorSeverity = statusObject.getSeverityLevel(distinguishedName);
 			if(errorSeverity != null){
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			}
		    statusProps.put("CREATION_MESSAGE",errorList);
	    	statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
	    	statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;

		}
		if (statusObject.getErrorMessage(searchString,rb) != null){
			errorList = statusObject.getErrorList(searchString);
            errorSeverity = statusObject.getSeverityLevel(searchString);
			if(errorSeverity != null && errorSeverity.equals("SEVERE")){
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.put("CREATION_MESSAGE",errorList);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
      			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				return statusProps;
			}
			if(!errorList.isEmpty()){
			for(Hashtable hashtable:errorList){
                messageList.add(hashtable);
			}
			}
		}

		// Skips the account-name lookup when it is the same text as the filter, so the same errors
		// are not gathered twice.
		if(!(searchString.equals(samAccountName)) ){
			if (statusObject.getErrorMessage(samAccountName,rb) != null){
				errorList = statusObject.getErrorList(samAccountName);
                errorSeverity = statusObject.getSeverityLevel(samAccountName);
				if(errorSeverity != null && errorSeverity.equals("SEVERE")){
					statusProps.setProperty("CREATION_STATUS", errorSeverity);
					statusProps.put("CREATION_MESSAGE",errorList);
					statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
      				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					return statusProps;
				}
				if(!errorList.isEmpty()){
				for(Hashtable hashtable:errorList){
                    messageList.add(hashtable);
				}
				}
			}
		}
		// Errors reported under a group DN are gathered as warnings; groupList must already be set
		// by the native property fill, since it is iterated directly.
		Iterator groupIter = groupList.iterator();
		while(groupIter.hasNext()){
            Object dn = groupIter.next();
			if(statusObject.getErrorMessage(dn,rb)!= null){
                errorList = statusObject.getErrorList(dn);
				if(!errorList.isEmpty()){
				for(Hashtable hashtable:errorList){
                    messageList.add(hashtable);
				}
				}
			}
		}
	     if(messageList.size()>0){
    	    statusProps.setProperty("CREATION_STATUS", "WARNING");
      		statusProps.setProperty("STATUS_MESSAGE", errStatusMessage);
     		statusProps.put("CREATION_MESSAGE",messageList);
		 	statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
	     	statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
	     	return statusProps;
	      }
 	      statusProps.setProperty("CREATION_STATUS", "SUCCESS");
	   	  statusProps.setProperty("STATUS_MESSAGE", statusMessage);
	   	  statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
          return statusProps;
	}
    /**
     * Each error under searchKey is resolved through the resource bundle, wrapped in the errorKey
     * template and appended to the existing CREATION_MESSAGE list. The error entries are changed
     * in place, and only the image is set, so CREATION_STATUS keeps its value.
     */
    public void setSingleUserErrorMessage(NativeError errHdlr, String errorKey, String searchKey) {

        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>(); //Error/Warning List
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        if (errHdlr.getErrorMessage(searchKey,rb) != null) {
            messageList = (ArrayList<Hashtable>) nativeStatusProps.get("CREATION_MESSAGE");
            if(messageList == null)
            {
                messageList = new ArrayList<Hashtable>();
            }
            errorList = errHdlr.getErrorList(searchKey);

            for (Hashtable hashtable: errorList) {
                String message = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                message = MessageFormat.format(rb.getString(errorKey), message);
                hashtable.put("ERROR_MESSAGE", message);
                messageList.add(hashtable);
            }
            nativeStatusProps.put("CREATION_MESSAGE", messageList);
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }
	/**
	 * Always reports a single-object operation.
	 */
	@Override
    public boolean getIsBulkMgmt() {
		return false;
	}
	@Override
	public Properties getNativeStatusProps() {
		return null;
	}
    @Override
	public void setSingleUserErrorMessage(String appsResult) {
	}


}
