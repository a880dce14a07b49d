/*
 * Loads and saves an Exchange mailbox user object from a layout form. Directory attributes go
 * through LDAP modify calls, and calendar booking settings go through Exchange PowerShell cmdlets.
 * fillMandatoryFields caches the object's DN, server, version, legacy DN and account name in
 * instance fields. getADValues then fills form fields by merging an LDAP read with a one-time
 * PowerShell read. doAction stores the form containers and runs modifyResourceMailbox, which
 * records each outcome in nativeStatusProps; setStatusMsgForResponse publishes that status, builds
 * the audit record from the same instance state and triggers notifications, so the instance holds
 * state for one object across these calls.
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
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellResultParser;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class FcResourceMailboxModificationListener extends FcADMgmtListener{

    /**
     * Identity of the edited object, filled by fillMandatoryFields from the first value of 'name',
     * 'sAMAccountName' and 'distinguishedName'. distinguishedName is replaced after a successful
     * OU move, so every later step targets the new location.
     */
    String fullName = "";
    String samAccountName = "";
    String distinguishedName = "";
    /**
     * LDAP filter built in modifyResourceMailbox from the escaped DN. getSingleUserErrorMessage
     * also uses it as a lookup key into the NativeError results, so it has to match the filter
     * passed to searchAndModifyUser.
     */
    String searchString="";
    /**
     * Object GUID used as the -Identity of both the calendar read and write cmdlets, and stored in
     * the audit object record.
     */
    String guid = "";
    /**
     * When null or empty, modifications search from the domain's default naming context. Otherwise
     * only OUs whose DN is a suffix of the object's DN are used as search bases.
     */
    ArrayList authorizedOUList = null;
    /**
     * Groups to add, taken from fcNativeProperties. The list is also scanned for per-group errors
     * and listed under the 'added' heading of the memberOf audit entry.
     */
    ArrayList groupList =null;

    /**
     * Summary handed to TechAuditAPI.auditLogs. It is filled in modifyResourceMailbox and read in
     * setStatusMsgForResponse, so it only carries data after a modification has run.
     */
    Hashtable auditLogProps = new Hashtable();
    /**
     * Holds only the organisation prefix of the stored legacyExchangeDN, the text before the last
     * '/cn=Recipients/cn='. It is passed to form components while their values are filled.
     */
    String legacyExchangeDN = "";
    /**
     * homeMDB and msExchHomeServerName values. mailBoxServer selects which Exchange server details
     * are fetched for every PowerShell call.
     */
    String mailboxDatabase = null;
    boolean isMailBoxEnabledUser = false;
    boolean isMailEnabledUser = false;
    String mailBoxServer = null;
    String modifiedFullName = null;
    ArrayList extendedRightsGuidList = new ArrayList();
    /**
     * Raw msExchVersion. The value 0 means none was read, which keeps the Exchange type at 0,
     * selects the pre-2010 cmdlets and skips the address-list update.
     */
    Long msExchVersion = 0l;
    /**
     * Set only when a move to another OU was attempted. A non-null value adds the 'moved from /
     * moved to' container entry to the audit.
     */
    String oldDistinguishedName = null;
    /**
     * Custom attribute modifications built from the custom fields container. They are written in a
     * separate searchAndModifyUser call after the main one.
     */
    ArrayList<Hashtable> customList;
    String mailNickname=null;
    /**
     * Output of the custom script, handed to the response in setStatusMsgForResponse. It stays
     * empty when no script ran.
     */
    String customScriptResult = "";
    ArrayList<String> sendAsSIDList = new ArrayList<String>();

    /**
     * Cache of the calendar settings read through PowerShell. The flag keeps getADValues from
     * running the cmdlet again for later tabs of the same object, and pSData is merged over the
     * LDAP values.
     */
    boolean isPSDataLoaded = false;
    Properties pSData = new Properties();

    /**
     * Attributes fillMandatoryFields relies on regardless of which form fields are shown.
     * getMandatoryFields hands out a fresh copy of this list.
     */
    String[] mandatoryFields = {"sAMAccountName","name","distinguishedName","legacyExchangeDN",
                                "homeMDB","msExchHomeServerName","msExchVersion","proxyAddresses","mailNickname","manager"};

    /**
     * restrictFieldsFromEditing marks fields for these attributes as restricted and unauthorised.
     * Each name is matched case-insensitively against the field's first LDAP name.
     */
    String[] restrictedFields = {"msExchHomeServerName","homeMDB"};

    /**
     * Calendar settings that are not read over LDAP. Any of these in a tab's attribute list is
     * removed before the LDAP read and supplied from the PowerShell result instead.
     */
    String[] powerShellProperties = {"AllowConflicts", "ScheduleOnlyDuringWorkHours","ForwardRequestsToDelegates","DeleteAttachments","DeleteComments","RemovePrivateProperty","DeleteSubject","AddOrganizerToSubject","DeleteNonCalendarItems","TentativePendingApproval","OrganizerInfo","DeleteNonCalendarItems","AutomateProcessing","AddAdditionalResponse","TentativePendingApproval","BookingWindowInDays","MaximumDurationInMinutes","MaximumConflictInstances","ConflictPercentageAllowed","AllBookInPolicy","AllRequestInPolicy","AllRequestOutOfPolicy","AdditionalResponse","RequestOutOfPolicy","BookInPolicy","ResourceDelegates","AllowRecurringMeetings","EnforceSchedulingHorizon"};

    /**
     * Sub-tab number returned by getSelectedSubTab.
     */
    public static int MAIL_BOX_ENABLED_USER = 1;

    /**
     * Runs the resource mailbox modification for the given layout data.
     * @param creationId
     * @param domainName
     * @param executeLayout
     * @param fromClientData
     * @param userData
     * @param adData
     * @param fcIamApps
     * @param loginId
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm)
    {
        // The extra executeLayoutForm argument is not used; the call is forwarded to the
        // eight-argument form.
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId)
    {
        // Stores the request's containers and ids in inherited fields, because
        // modifyResourceMailbox reads them from there rather than taking parameters. The
        // domainName argument is not assigned here, so the modification uses whatever
        // setDomainName stored.
        this.creationId=creationId;
        this.executeLayout=executeLayout;
        this.fromClientData=fromClientData;
        this.userData=userData;
        this.adData=adData;
        this.fcIamApps=fcIamApps;
        this.loginId=loginId;
        modifyResourceMailbox();
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtListener#setGuid(java.lang.String)
     */
    public void setGuid(String guid){
        this.guid = guid;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtListener#getGuid()
     */
    public String getGuid(){
        return guid;
    }

    /**
     * Returns a new list on each call, so callers may add to it without changing mandatoryFields.
     */
    public ArrayList getMandatoryFields(){
        ArrayList ar = new ArrayList();
        Collections.addAll(ar, mandatoryFields);
        return ar;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtListener#setDomainName(java.lang.String)
     */
    public void setDomainName(String domainName){
        this.domainName = domainName;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtListener#setLoginId(java.lang.Long)
     */
    public void setLoginId(Long loginId){
        this.loginId = loginId;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtListener#setAuthorizedOUList(java.util.ArrayList)
     */
    public void setAuthorizedOUList(ArrayList authorizedOUList){
        // A null or empty list makes modifications use the default naming context as the search
        // base.
        this.authorizedOUList = authorizedOUList;
    }

    /**
     *
     * @param fcLayoutTabFields
     */
    public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields){
        // Walks every field of the tab and checks only the first attribute's LDAP name, so each
        // field is expected to carry at least one attribute. Example: a field whose first
        // attribute is 'homeMDB' becomes restricted and unauthorised, so the mailbox database
        // cannot be edited through this form.
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();

        while(e.hasMoreElements()){
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for( int i = 0; i < restrictedFields.length; i++){

                if(restrictedFields[i].equalsIgnoreCase(ldapName)){
                    fcLayoutField.setIsRestricted(true);
                    fcLayoutField.setIsAuthorized(false);
                }
            }
        }
    }

    /**
     *
     * @param templateCategoryId
     * @param fcLayoutTabFields
     * @param adDataContainer
     * @param loginId
     */
    public void getADValues(Long templateCategoryId, FcFormDataContainer fcLayoutTabFields, FcFormDataContainer adDataContainer, Long loginId){
        // Reads the values for one tab. The LDAP names of the tab's fields are collected,
        // PowerShell-only names are stripped so the LDAP read does not request them, and the
        // calendar settings are fetched at most once per instance. Any exception is printed and
        // the tab's fields are left unfilled.
        try {
            ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcLayoutTabFields);
            // isContainsPowerShellAttributes removes the names from attribList in place, so it has
            // to run before getObjectProperties receives the list.
            boolean hasPowerShellAttr = isContainsPowerShellAttributes(attribList);
            Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId,attribList);
            if(hasPowerShellAttr && !isPSDataLoaded){
                getPowerShellValues();
                isPSDataLoaded = true;
            }
            // putAll lets a PowerShell value replace an LDAP value under the same key. pSData
            // stays empty until a PowerShell read succeeds, so a tab without calendar fields gets
            // only LDAP values.
            valuesList.putAll(pSData);
            fillADValues(fcLayoutTabFields,adDataContainer, valuesList, loginId, true);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the calendar settings of the object identified by guid into pSData. It depends on
     * domainName, mailBoxServer, msExchVersion, loginId and distinguishedName being filled first.
     * exchType stays 0 when msExchVersion is 0, so an unknown version gets the older
     * Get-MailboxCalendarSettings. A version mapping to 2010 or later gets Get-CalendarProcessing.
     */
    public void getPowerShellValues()throws Exception{
        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailBoxServer);
        Integer exchType = 0;

        if (msExchVersion != 0) {
            String exchVersion = ExchangeUtil.getExchangeVersion(msExchVersion);
            exchType = ExchangeUtil.getExchType(exchVersion);
        }

        String toSend = "$calendardetails =  Get-CalendarProcessing ";

        if(exchType < 2010 ){
            toSend = "$calendardetails =  Get-MailboxCalendarSettings ";
        }

        // Post-processing script attached as the multi-query. For BookInPolicy, RequestInPolicy
        // and RequestOutOfPolicy it keeps the legacy DNs and adds a matching '...Display'
        // property: the Get-ADObject Name when a lookup by legacyExchangeDN finds one, else the
        // text after '/cn=Recipients/cn=' (18 characters, hence $ind+18), else an empty string.
        // Example: '/o=Org/cn=Recipients/cn=room1' with no directory match shows 'room1'.
        // ResourceDelegates is always rewritten as an array, empty when unset.
        String multiQuery = "if($calendardetails.BookInPolicy){$policy = $calendardetails | select -ExpandProperty BookInPolicy;"+
                            "if($policy){$userdn = $policy;$dn = @();$display = @();"+
                            "foreach($i in $userdn){"+
                            "$dn=$dn+$i;"+
                            "$ind=$i.IndexOf('/cn=Recipients/cn=');"+
                            "if($ind -gt 0){$temp=Get-ADObject -LDAPFilter ('(legacyExchangeDN='+$i+')')|Select -ExpandProperty Name;"+
                            "if($temp.Length -gt 0){"+
                            "$display=$display+$temp;}"+
                            "else{"+
                            "$display=$display+$i.Substring($ind+18);}"+
                            "}else {"+
                            "$display=$display + '';"+
                            "};"+
                            "};Add-Member -InputObject $calendardetails -MemberType NoteProperty -Name BookInPolicyDisplay -Value $display;$calendardetails.BookInPolicy = $dn;Clear-Variable dn,userdn,policy,display;"+
                            "};"+
                            "};"+
                            "if($calendardetails.RequestInPolicy){$policy = $calendardetails | select -ExpandProperty RequestInPolicy;"+
                            "if($policy){$userdn = $policy; $dn = @();$display = @();foreach($i in $userdn){$dn=$dn+$i;"+
                            "$ind=$i.IndexOf('/cn=Recipients/cn=');"+
                            "if($ind -gt 0){$temp=Get-ADObject -LDAPFilter ('(legacyExchangeDN='+$i+')')|Select -ExpandProperty Name;"+
                            "if($temp.Length -gt 0){"+
                            "$display=$display+$temp;}"+
                            "else{"+
                            "$display=$display+$i.Substring($ind+18);}"+
                            "}else {"+
                            "$display=$display + '';"+
                            "};"+
                            "};Add-Member -InputObject $calendardetails -MemberType NoteProperty -Name RequestInPolicyDisplay -Value $display;$calendardetails.RequestInPolicy = $dn;Clear-Variable dn,userdn,policy,display; "+
                            "};"+
                            "};"+
                            "if($calendardetails.RequestOutOfPolicy){$policy = $calendardetails | select -ExpandProperty RequestOutOfPolicy;"+
                            "if($policy){$userdn = $policy;$dn = @();$display = @();foreach($i in $userdn){"+
                            "$dn=$dn+$i;"+
                            "$ind=$i.IndexOf('/cn=Recipients/cn=');"+
                            "if($ind -gt 0){$temp=Get-ADObject -LDAPFilter ('(legacyExchangeDN='+$i+')')|Select -ExpandProperty Name;"+
                            "if($temp.Length -gt 0){"+
                            "$display=$display+$temp;}"+
                            "else{"+
                            "$display=$display+$i.Substring($ind+18);}"+
                            "}else {"+
                            "$display=$display + '';"+
                            "};"+
                            "};Add-Member -InputObject $calendardetails -MemberType NoteProperty -Name RequestOutOfPolicyDisplay -Value $display;$calendardetails.RequestOutOfPolicy = $dn;Clear-Variable dn,userdn,policy,display; "+
                            "};};"+
                            "if($calendardetails.ResourceDelegates){$policy = $calendardetails | Select -ExpandProperty ResourceDelegates;"+
                            "if($policy){$dn = @();"+
                            "foreach($item in $policy){"+
                            "$dn += $item;};Add-Member -InputObject $calendardetails -MemberType NoteProperty -Name ResourceDelegates -Value $dn -Force;"+
                            "$calendardetails.ResourceDelegates = $dn;Clear-Variable -Name policy,dn -ErrorAction SilentlyContinue;}"+
                            "}else{"+
                            "$dn=@();Add-Member -InputObject $calendardetails -MemberType NoteProperty -Name ResourceDelegates -Value $dn -Force; Clear-Variable -Name dn -ErrorAction SilentlyContinue;"+
                            "};$calendardetails";


        // The chosen read cmdlet becomes the command, guid its -Identity, and the script above is
        // attached as the multi-query.
        PowerShellCommand powerShellCommand = new PowerShellCommand(toSend);
        powerShellCommand.setIdentity(guid);
        powerShellCommand.setMultiQuery(multiQuery);

        String result = ADHandler.executePowershellCMD(domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails);


        // An empty result leaves pSData unchanged. A parsed result that is not a Properties object
        // is ignored too, so data from an earlier read survives.
        if(!result.equals(""))
        {
            Object temp = PowerShellResultParser.parsePowerShellString(result);
            if (temp instanceof Properties) {
                pSData = (Properties)temp;
            }
        }
    }

    /**
     * Removes the PowerShell-only attributes from the given LDAP attribute list.
     * @param attribList
     * @return true if any PowerShell attribute was present
     */
    private boolean isContainsPowerShellAttributes(ArrayList attribList) {
        // removeAll mutates the caller's list and returns true when at least one element was
        // removed. Example: ['mail','BookingWindowInDays'] becomes ['mail'] and the method returns
        // true.
        List powershellList = Arrays.asList(powerShellProperties);
        ArrayList returnList = new ArrayList(powershellList.size());
        returnList.addAll(powershellList);
        return attribList.removeAll(returnList);
    }

    /**
     * Method to fill values from AD.
     * @param fcFormDataContainer
     * @param adDataContainer
     * @param valuesList
     * @param loginId
     * @param showADValue
     */
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList, Long loginId, boolean showADValue)
    {
        try
        {
            // Each field's component sets its own value from valuesList. prop carries the
            // per-object context the components may use and is rebuilt for every field. authObj is
            // added only when an auth object exists. An exception from one component ends the
            // loop, leaving later fields unfilled.
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while(e.hasMoreElements())
            {
                FcLayoutField fcLayoutField = e.nextElement();
                Properties prop = new Properties();
                prop.put("domainName",domainName);
                prop.put("loginId",loginId);
                if(authObject != null){
                    prop.put("authObj",authObject);
                }
                prop.put("legacyExchangeDN",legacyExchangeDN);
                prop.put("samAccountName",samAccountName);
                prop.put("cantChangePwdValue", cantChangePwdValue);
                prop.put("msExchVersion", msExchVersion);
                fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer,valuesList, prop, showADValue);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the first value of each mandatory attribute into instance fields. A missing attribute
     * leaves the previous value. Order matters on failure: a non-numeric msExchVersion throws
     * inside the try, so distinguishedName, name, proxyAddresses and sAMAccountName, read after
     * it, are not filled.
     */
    public void fillMandatoryFields(Properties valuesList){
        try{
            ArrayList legacyDNValueList = (ArrayList)valuesList.get("legacyExchangeDN");
            if(legacyDNValueList != null){
                String legacyDN = (String)legacyDNValueList.get(0);
                // Case-insensitive search for the last marker. Example: '/o=Org/ou=Admin
                // Group/cn=Recipients/cn=room1' gives legacyExchangeDN '/o=Org/ou=Admin Group'. A
                // value without the marker leaves the field unchanged.
                int index = legacyDN.toLowerCase().lastIndexOf("/cn=recipients/cn=");

                if(index != -1){
                    legacyExchangeDN= legacyDN.substring(0,index);
                }
            }
            ArrayList mailNicknameValueList = (ArrayList)valuesList.get("mailNickname");
            if(mailNicknameValueList != null){
                mailNickname = (String)mailNicknameValueList.get(0);
            }


            ArrayList mailBoxDatabaseValueList = (ArrayList)valuesList.get("homeMDB");

            if(mailBoxDatabaseValueList != null){
                mailboxDatabase = (String)mailBoxDatabaseValueList.get(0);
            }

            ArrayList mailBoxServerValueList = (ArrayList)valuesList.get("msExchHomeServerName");

            if(mailBoxServerValueList != null){
                mailBoxServer = (String)mailBoxServerValueList.get(0);
            }

            ArrayList mailBoxServerVersionList = (ArrayList)valuesList.get("msExchVersion");

            if(mailBoxServerVersionList != null){
                msExchVersion = Long.parseLong((String)mailBoxServerVersionList.get(0));
            }

            ArrayList distinguishedNameValueList = (ArrayList)valuesList.get("distinguishedName");

            if(distinguishedNameValueList != null){
                distinguishedName = (String)distinguishedNameValueList.get(0);
                // The DN is also stored in fcNativeProperties, which the later modify calls draw
                // their lists from.
                fcNativeProperties.setDN(distinguishedName);
            }

            ArrayList fullNameValueList = (ArrayList)valuesList.get("name");

            if(fullNameValueList != null){
                fullName = (String)fullNameValueList.get(0);
            }

            ArrayList proxyAddressesValueList = (ArrayList)valuesList.get("proxyAddresses");

            if(proxyAddressesValueList != null){
                // The whole proxyAddresses list is kept in the inherited existingProxyAddresses,
                // not just its first entry.
                existingProxyAddresses = proxyAddressesValueList;
            }

            ArrayList samAccountNameValueList = (ArrayList)valuesList.get("sAMAccountName");

            if(samAccountNameValueList != null){
                samAccountName = (String)samAccountNameValueList.get(0);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public int getSelectedSubTab(){

        return MAIL_BOX_ENABLED_USER;
    }

    /**
     * Applies the submitted changes in a fixed order and records the outcome in nativeStatusProps.
     * The order is: an optional OU move, the main attribute write, custom attributes, archive,
     * email policy, address-list visibility, calendar settings, group removal, full access and
     * rename. isChangesFound starts true and is cleared only when neither modified nor custom
     * fields exist. Any unexpected exception ends the run with a SEVERE status.
     */
    public void modifyResourceMailbox(){
        try {
            mgmtLog.log(Level.INFO, " FcResourceMailbox Modification Started ");
            setSourceAction("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt");
            isChangesFound=true;
            FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
            // Created empty and attached to fcNativeProperties. Only if parameters reach it
            // through that object does the calendar Set cmdlet run near the end.
            PowerShellCommand powerShellCommand = new PowerShellCommand();
            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
            initClientData(modifiedFieldsContainer,customFieldsContainer);
            FcNativeProperties fcNativeProperties = this.fcNativeProperties;
            fcNativeProperties.setPowerShellCommand(powerShellCommand);
            Properties ldapVsValueProps = new Properties();

            addAttributeToNativeProps(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps);

            // Custom attribute changes are kept apart from the main attribute lists so they can be
            // written in their own modify call once the main one is not SEVERE.
            customList = getCustomAttribsProperties(customFieldsContainer,true,ldapVsValueProps, "user");

            Properties prop1=new Properties();
            prop1.put("domainName",domainName);
            // Recomputes LDAP name to value pairs directly from the client data. Only
            // msExchPoliciesExcluded is used, as the 'true' switch in the later address-list
            // condition.
            Properties ldapVsValueProps1=FcUserModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop1);
            String policyIncluded=(String)ldapVsValueProps1.get("msExchPoliciesExcluded");

            Properties props =  fcNativeProperties.getProps();

            groupList = fcNativeProperties.getGroupList() ;

            String archiveDB = null;
            String archiveDomain = null;

            // Archive database and remote archive address decide, in enableArchiveMailbox, between
            // a local archive (database given) and a remote one (address non-empty).
            if(props.get("msExchArchiveDatabaseLink") != null){
                archiveDB = props.getProperty("msExchArchiveDatabaseLink");
            }
            if(props.get("msExchArchiveAddress") != null){
                archiveDomain = props.getProperty("msExchArchiveAddress");
            }

            mgmtLog.log(Level.INFO, " User Modification : domainName "+domainName);
            mgmtLog.log(Level.INFO, " LoginId  " +loginId);
            mgmtLog.log(Level.INFO, " propsList " +fcNativeProperties.getPropList());
            mgmtLog.log(Level.INFO, " modifyList " +fcNativeProperties.getModifyList());
            mgmtLog.log(Level.INFO, " tsList " +fcNativeProperties.getTsList());
            mgmtLog.log(Level.INFO, " winNTAttributeList " +fcNativeProperties.getWinNTAttributeList());
            mgmtLog.log(Level.INFO, " GroupsList " +groupList);
            mgmtLog.log(Level.INFO, " To Be Removed from Group List " +toBeRemovedGroupList);
            mgmtLog.log(Level.INFO, " customList " +customList);
            mgmtLog.log(Level.INFO, " msExchArchiveDatabaseLink "+archiveDB);
            mgmtLog.log(Level.INFO, " msExchArchiveAddress "+archiveDomain);
            mgmtLog.log(Level.INFO, " toBeRemovedFullPermissionList " +toBeRemovedFullPermissionList);
            mgmtLog.log(Level.INFO, " addedFullPermissionList " +addedFullPermissionList);

            // Filled here and consumed by auditLogs in setStatusMsgForResponse.
            auditLogProps.put("domainName", domainName);
            auditLogProps.put("userName", fullName);
            auditLogProps.put("propList", fcNativeProperties.getPropList());
            auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
            auditLogProps.put("winNTAttributeList", fcNativeProperties.getWinNTAttributeList());
            auditLogProps.put("groupList", groupList);
            auditLogProps.put("toBeRemovedGroupList", toBeRemovedGroupList);
            auditLogProps.put("customList",customList);

            if (props.get("customScriptDetails") != null) {
                auditLogProps.put("CustomScriptDetails",(Properties) props.get("customScriptDetails"));

            }
            // A selected OU moves the object when the rebuilt DN differs from the current one.
            // Example: fullName 'Room1' and OUName 'OU=Rooms,DC=x,DC=com' give
            // 'CN=Room1,OU=Rooms,DC=x,DC=com'. If that already equals distinguishedName, no move
            // happens. The name is escaped with the user-name escape set before it is placed in
            // the CN.
            if(props.get("OUName") != null){
                String OUName = (String)props.get("OUName");

                String newdistinguishedName = "CN="+CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+OUName;

                if(!distinguishedName.equals(newdistinguishedName))
                {
                    // oldDistinguishedName is set before the move so the audit can show the source
                    // OU. distinguishedName switches to the new value only after moveObject
                    // returns.
                    oldDistinguishedName = distinguishedName;
                    try
                    {
                        ADHandlerForMgmt.moveObject(domainName,ADHandler.getDomainDetails(domainName, loginId, OUName),oldDistinguishedName,OUName);
                        distinguishedName = newdistinguishedName;
                        nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
                        nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified"));
                        nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
                    }
                    catch(LocalizedException le)
                    {
                        le.printStackTrace();
                        Hashtable hash = new  Hashtable();
                        hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("usermanagement.messages.unable_modify_mailbox"),le.getMessage(rb)));
                        hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving"),le.getMessage(rb)));
                        if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                            nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                        }
                        ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                        nativeStatusProps.setProperty("STATUS_MESSAGE", "");
                        nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                        nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                        nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                        // A localized move failure ends the whole modification as SEVERE, and no
                        // attribute change is applied.
                        return;
                    }
                    catch(Exception e)
                    {
                        // Other exceptions are only printed, and processing continues with the
                        // unchanged DN.
                        e.printStackTrace();
                    }
                }
            }

            // searchDN keeps the raw DN for the OU suffix test, while the escaped copy goes into
            // the filter. Example filter:
            // '(&(objectClass=user)(objectCategory=user)(distinguishedName=CN=Room1,OU=Rooms,DC=x,DC=com))'.
            String searchDN = distinguishedName;
            String updateDN = CommonUtil.escapeSpecialCharacters(distinguishedName);

            searchString="(&(objectClass=user)(objectCategory=user)(distinguishedName="+updateDN+"))";
            // Stays null when nothing changed or no authorised OU matches. Later steps then skip
            // group removal, full access changes and the custom script, because each requires a
            // non-null, non-failing value.
            String CREATION_STATUS = null;

            // Get Exchange Server Properties.
            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
            // exchType is derived from msExchVersion and stays 0 when the version is unknown. It
            // is compared with 2010 and 2013 below to pick cmdlets, archive support and the
            // address-list rule.
            Integer exchType = 0;

            if (msExchVersion != 0) {
                String exchVersion = ExchangeUtil.getExchangeVersion(msExchVersion);
                exchType = ExchangeUtil.getExchType(exchVersion);
            }

            // Directory work runs only when some field or custom field changed. Otherwise the else
            // branch reports 'no changes' with SUCCESS.
            if(modifiedFieldsContainer.size() > 0 || customFieldsContainer.size() > 0)
            {
                Properties properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");

                Boolean updatePolicy = false;

                // updatePolicy is true only when msExchPoliciesIncluded equals the one fixed GUID
                // string checked here. It then triggers updateEmailPolicy after a non-SEVERE save.
                if(props.get("msExchPoliciesIncluded") != null && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")){
                    updatePolicy = true;
                }

                String hideAddressBook = (String)props.get("msExchHideFromAddressLists");
                String recipientType="mailBox";

                // Without authorised OUs the search base is the domain's default naming context.
                if(authorizedOUList == null || authorizedOUList.size() == 0){
                    statusObject = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,
                                                                 StrUtil.getContainerDNFromDN(distinguishedName), null, fcNativeProperties.getPropList(),fcNativeProperties.getModifyList(),
                                                                 fcNativeProperties.getTsList(),fcNativeProperties.getWinNTAttributeList(),groupList,false);
                    // nativeStatusProps is replaced by the outcome of the main modify call, which
                    // drops any earlier status such as the move success.
                    nativeStatusProps = getSingleUserErrorMessage(statusObject);

                    CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");

                    // Custom attributes go in a second call with empty modify, terminal-services,
                    // WinNT and group lists. Its errors are added as messages without changing
                    // CREATION_STATUS.
                    if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty())
                    {
                        NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,
                                                                                     StrUtil.getContainerDNFromDN(distinguishedName), null,customList,new ArrayList(),new ArrayList(), new ArrayList(),new ArrayList(),false);
                        setSingleUserErrorMessage(customError,"admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes",searchString);
                    }

                    // Archive handling needs both archive values present and at least one
                    // non-empty. On 2010 or later, a non-empty archive address means a remote
                    // archive, and a non-empty return from enableArchiveMailbox is a resource key
                    // shown as a WARNING. On older versions a warning naming the homeMDB database
                    // is added instead.
                    if(CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE") && archiveDB != null && archiveDomain != null && (!archiveDB.equals("") || !archiveDomain.equals("")))
                    {
                        if(exchType >= 2010){
                            boolean isRemote = false;

                            if(!archiveDomain.equals("")) {
                                isRemote = true;
                            }

                            String msg = "";
                            msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails,isRemote);

                            if(msg.length() > 0)
                            {
                                Hashtable hash = new Hashtable();
                                hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg)));
                                if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                                }
                                ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                                nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                            }
                        }
                        else{
                            Hashtable hash = new Hashtable();
                            hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
                            if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                            }
                            ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                            nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        }
                    }

                    if(updatePolicy == true && CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")){
                        ADHandler.updateEmailPolicy(domainName, loginId, distinguishedName,exchangeServerDetails);
                    }

                    // The hide-from-address-lists update runs in two cases. One is when that
                    // attribute was submitted. The other is when no policy inclusion but a mail
                    // alias was submitted and the client set msExchPoliciesExcluded to true. A
                    // known msExchVersion is always required, and the update is not gated on
                    // CREATION_STATUS.
                    if(((hideAddressBook != null)|| (props.get("msExchPoliciesIncluded") == null && props.get("mailAlias") != null && policyIncluded!=null && policyIncluded.equalsIgnoreCase("true")))
                    && msExchVersion != 0){
                        ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
                    }
                }
                else{
                    // Each authorised OU that the object's DN ends with, compared in lower case,
                    // is used as a search base. Example: 'CN=Room1,OU=Rooms,DC=x,DC=com' matches
                    // 'ou=rooms,dc=x,dc=com'. The loop does not stop at the first match, so every
                    // matching OU repeats the whole sequence.
                    for(int i=0;i<authorizedOUList.size();i++)
                    {
                        String dn = ((String)authorizedOUList.get(i)).toLowerCase();
                        String s = searchDN.toLowerCase();

                        if(s.endsWith(dn))
                        {
                            statusObject = ADHandler.searchAndModifyUser(domainName, loginId, (String)authorizedOUList.get(i), searchString,
                                    StrUtil.getContainerDNFromDN(distinguishedName), null, fcNativeProperties.getPropList(),fcNativeProperties.getModifyList(),
                                    fcNativeProperties.getTsList(),fcNativeProperties.getWinNTAttributeList(),groupList,false);
                            nativeStatusProps = getSingleUserErrorMessage(statusObject);

                            CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");

                            if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty())
                            {
                                NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, (String)authorizedOUList.get(i), searchString,
                                                                                             StrUtil.getContainerDNFromDN(distinguishedName), null,customList,new ArrayList(),new ArrayList(), new ArrayList(),new ArrayList(),false);
                                setSingleUserErrorMessage(customError,"admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes",searchString);
                            }

                            // Here the non-empty check sits inside the 2010 test, so on older
                            // versions the archive warning is added even when both archive values
                            // are empty.
                            if(CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE") && archiveDB != null && archiveDomain != null)
                            {
                                if(exchType >= 2010){
                                    if(!archiveDB.equals("") || !archiveDomain.equals(""))
                                    {
                                        boolean isRemote = false;

                                        if(!archiveDomain.equals("")) {
                                            isRemote = true;
                                        }

                                        String msg = "";
                                        msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails,isRemote);

                                        if(msg.length() > 0)
                                        {
                                            Hashtable hash = new Hashtable();
                                            hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg)));
                                            if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                                nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                                            }
                                            ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                                            nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                                            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                                            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                                        }
                                    }
                                }
                                else{
                                    Hashtable hash = new Hashtable();
                                    hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
                                    if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                        nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                                    }
                                    ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                                    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                                    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                                }
                            }

                            if(updatePolicy == true && CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")){
                                ADHandler.updateEmailPolicy(domainName, loginId, distinguishedName,exchangeServerDetails);
                            }

                            // In this branch a submitted hide value counts only when it is 'false'
                            // or the Exchange type is 2013.
                            if((((hideAddressBook != null) && (hideAddressBook.equalsIgnoreCase("false") || exchType == 2013))
                            || (props.get("msExchPoliciesIncluded") == null && props.get("mailAlias") != null && policyIncluded!=null && policyIncluded.equalsIgnoreCase("true")))
                            && msExchVersion != 0){
                                ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
                            }
                        }
                    }
                }

                // Each entry of removedProxyAddresses carries PROXY_ADDRESS and USER_NAME. These
                // are formatted with the already-exists message and joined by ', ' into one
                // WARNING message.
                if(removedProxyAddresses.size() > 0){
                    StringBuilder proxyError=new StringBuilder();

                    for(int index=0;index < removedProxyAddresses.size();index++){
                        Hashtable hash = removedProxyAddresses.get(index);

                        if(index > 0){
                            proxyError.append(", ");
                        }

                        String proxyAddress = (String)hash.get("PROXY_ADDRESS");
                        String assignedUserName = (String)hash.get("USER_NAME");

                        proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user") , proxyAddress,assignedUserName));

                    }

                    String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"),proxyError.toString());
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE",proxyErrorString);
                    // A NATIVE_ERROR_MESSAGE of '.' is appended after the message text when the
                    // audit status string is built.
                    errorHash.put("NATIVE_ERROR_MESSAGE",".");

                    if(nativeStatusProps.get("CREATION_MESSAGE") == null){
                        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
                        errorList.add(errorHash);
                        nativeStatusProps.put("CREATION_MESSAGE",errorList);
                    }else{
                        ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
                    }
                    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                }
            }
            else{
                // Nothing to write, so isChangesFound is cleared. setStatusMsgForResponse skips
                // the audit when that holds and no native list carries changes either.
                mgmtLog.log(Level.INFO, "No value is changed for the Resource Mailbox : "+distinguishedName);
                nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
                nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
                isChangesFound=false;
            }

            // Calendar parameters are applied after the LDAP work, even in the no-changes branch.
            // Set-CalendarProcessing is used, or Set-MailboxCalendarSettings when exchType is
            // below 2010, including 0. Any non-blank output counts as an error and marks
            // nativeStatusProps SEVERE, while the local CREATION_STATUS keeps its earlier value.
            if (powerShellCommand.hasParams()){

                String command = "Set-CalendarProcessing";
                //Version check
                if(exchType < 2010 ){
                    command = "Set-MailboxCalendarSettings";
                }
                powerShellCommand.addCommand(command);

                powerShellCommand.setIdentity(guid);
                String msg = ADHandler.executePowershellCMD(domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails);

                if(msg.trim().length() > 0){
                    ArrayList<Hashtable> messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");

                    if(messageList == null)
                        messageList = new ArrayList<Hashtable>();

                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE",msg);

                    messageList.add(errorHash);

                    nativeStatusProps.put("CREATION_MESSAGE", messageList);
                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                }
            }

            // Group removal and full-access changes run only when the local CREATION_STATUS from
            // the main modify call is neither SEVERE nor WARNING. Warnings added later to
            // nativeStatusProps do not block them.
            if(CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("WARNING") && distinguishedName != null)
            {
                if(!toBeRemovedGroupList.isEmpty())
                {
                    String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                    ArrayList groupList = UserMgmtUtil.getGroupList(loginId,defaultNamingContext);
                    ArrayList list = new ArrayList();
                    // One modification entry with the object's DN as the 'member' value is reused
                    // for every group. Each DN to remove is looked up in the domain's group list
                    // and turned into a SID from its objectRID. A group not found there is skipped
                    // without a message.
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", distinguishedName);
                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                    p.put("DATA_HANDLER_TYPE", new Long(3));
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", new Long(4));
                    list.add(p);

                    for(int i=0;i<toBeRemovedGroupList.size();i++)
                    {
                        Properties prop = UserMgmtUtil.getPropertiesfromDN((String)toBeRemovedGroupList.get(i),groupList);

                        String groupSid =null;

                        if(prop != null)
                        {
                            groupSid = UserMgmtUtil.getGroupSIDfromRID((String)prop.get("objectRID"), groupList);
                        }

                        if(groupSid != null)
                        {
                            try
                            {
                                // A localized failure records a SEVERE message naming the group,
                                // then the loop goes on with the next group.
                                ADHandlerForMgmt.modifyGroup(domainName, loginId, groupSid, distinguishedName, list, null);
                            }
                            catch(LocalizedException le)
                            {
                                le.printStackTrace();
                                Hashtable hash = new  Hashtable();
                                hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout.error_while_removing_group"),(String)prop.get("Display_Name")));
                                if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                                }
                                ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Additions (flag true) come first and removals (flag false) follow in one list,
                // sent in a single setMailBoxRights2007 call. A non-empty return is a resource key
                // reported as SEVERE.
                if(!toBeRemovedFullPermissionList.isEmpty() || !addedFullPermissionList.isEmpty())
                {
                    ArrayList fullPermissionToNative = setFullPermissionToNative(addedFullPermissionList,true);
                    fullPermissionToNative.addAll(setFullPermissionToNative(toBeRemovedFullPermissionList,false));

                    String msg = ADHandler.setMailBoxRights2007(domainName, loginId, fullPermissionToNative, distinguishedName,exchangeServerDetails);

                    if(msg != null && msg.length() != 0){
                        Hashtable hash = new  Hashtable();
                        hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullpermission"), rb.getString(msg)));
                        if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                            nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                        }
                        ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                        nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                        nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                        nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                    }
                }
            }

            // A submitted userName renames the object after all other changes, using the current
            // distinguishedName, which is the new one after a move. modifiedFullName is set before
            // the call, so the 'name' audit entry appears even if the rename fails.
            if(props.getProperty("userName") != null && !props.getProperty("userName").equals("")){
                modifiedFullName = props.getProperty("userName");
                mgmtLog.log(Level.INFO, "Modifying Name Attribute :"+props.getProperty("userName")+ " for the User : "+distinguishedName);
                try{
                    ADHandlerForMgmt.modifyUserFullName(domainName, loginId, distinguishedName, modifiedFullName, null);
                }catch(LocalizedException le){
                    le.printStackTrace();
                    Hashtable hash = new  Hashtable();
                    hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullname"), le.getMessage(rb)));
                    if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                        nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                    }
                    ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                    nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

         // Custom Script Execution
           Properties customScriptProps = (Properties)props.get("customScriptDetails");
          // The custom script runs only after a SUCCESS, or after a WARNING when IGNORE_WARNING is
          // true. IGNORE_WARNING has to be present because it is unboxed. The object's
          // sAMAccountName is passed as OBJECT_NAME.
          if(customScriptProps != null){
                boolean ignoreWarning = (Boolean)customScriptProps.get("IGNORE_WARNING");
                if("SUCCESS".equalsIgnoreCase(CREATION_STATUS) || (ignoreWarning &&  "WARNING".equalsIgnoreCase(CREATION_STATUS)))
                {
                    customScriptProps.put("OBJECT_NAME",samAccountName);
                    customScriptResult = customScriptExecution(customScriptProps);
                }
            }

            // Fields the operator was not authorised to change are reported last. In bulk mode the
            // text is appended to CREATION_MESSAGE as a plain string.
            if(!getUnAuthFieldsErrorMsg().equals(""))
            {
                if(!isBulkMgmt)
                {
                    setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
                }
                else
                {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+getUnAuthFieldsErrorMsg());
                }

            }
            mgmtLog.log(Level.INFO, " FcResourceMailbox Modification Listener finished ");
        } catch(Exception e) {
            // Any unexpected failure marks the whole result SEVERE with an internal-error message
            // plus the unauthorised-fields text.
            mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
            e.printStackTrace();
            nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
            if(isBulkMgmt)
            {
                nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error") + ". "+ getUnAuthFieldsErrorMsg());
            }
            else
            {
                setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error") + ". " + getUnAuthFieldsErrorMsg());
            }

        }
    }

    public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps)throws Exception{

    }

    public void setIsCreationSuccess()
    {
        // Success means any status other than SEVERE. A SEVERE status sets nothing, so the
        // inherited flag keeps its prior value. Missing status properties set it false.
        if(nativeStatusProps != null)
        {
            String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
            if(!creationStatus.equalsIgnoreCase("SEVERE"))
            {
                setIsCreationSuccess(true);
            }
        }
        else
        {
            setIsCreationSuccess(false);
        }
    }

    public void setStatusMsgForResponse(HttpServletRequest request)
    {
        // Publishes the status and the script output as request attributes, then writes the audit
        // record unless nothing changed. The audit is skipped only when isChangesFound is false
        // and every native list, groupList and customList is empty. Exceptions are printed, and
        // the request attributes stay set.
        request.setAttribute("statusProps", nativeStatusProps);
        request.setAttribute("customScriptResult", customScriptResult);
        try {
            if (!isChangesFound && (fcNativeProperties.getPropList() == null || fcNativeProperties.getPropList().size() == 0) && (fcNativeProperties.getModifyList() == null || fcNativeProperties.getModifyList().size() == 0)
                    && (fcNativeProperties.getTsList() == null || fcNativeProperties.getTsList().size() == 0) && (fcNativeProperties.getWinNTAttributeList() == null || fcNativeProperties.getWinNTAttributeList().size() == 0)
                    && (groupList == null || groupList.size() == 0) && (customList == null || customList.size() == 0)) {

            } else {
                String hostId = request.getRemoteHost();
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();

                // Audit header and object rows go into one DataObject, which is persisted once
                // near the end after the status text is filled in.
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, getReportId(), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, samAccountName, guid, domainName, auditDataObj, HDTAuditUtil.MAILBOX);
                Hashtable audit_info = new Hashtable();
                audit_info.put("object_id", object_id);

                ArrayList<Hashtable> propList = fcNativeProperties.getPropList();

                PowerShellCommand powerShellCommand = fcNativeProperties.getPowerShellCommand();
                // Audit entries held by the calendar PowerShell command are appended, so calendar
                // changes appear alongside the LDAP changes.
                propList.addAll(powerShellCommand.getAuditList());

                ArrayList modifiedMemberOfValues = new ArrayList();

                // The memberOf entry is an 'added' heading followed by group DNs, then a 'removed'
                // heading followed by removed DNs. The removed heading starts with a break only
                // when an added part exists. Example: one added and no removed group gives [added
                // heading, groupDN].
                if(groupList != null && !groupList.isEmpty()) {
                    modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B><br/>");

                    for(String addedGroup : (ArrayList<String>)groupList){
                        modifiedMemberOfValues.add(addedGroup);
                    }
                }

                if(toBeRemovedGroupList != null && !toBeRemovedGroupList.isEmpty()) {
                    String removedHeading = (modifiedMemberOfValues.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B><br/>";
                    modifiedMemberOfValues.add(removedHeading);

                    for(String removedGroup : (ArrayList<String>)toBeRemovedGroupList){
                        modifiedMemberOfValues.add(removedGroup);
                    }
                }

                if(!modifiedMemberOfValues.isEmpty()){
                    Properties grpList = new Properties();
                    grpList.put("ATTRIB_LDAP_NAME","memberOf");
                    grpList.put("ATTRIB_VALUE_COUNT",2l);
                    grpList.put("ATTRIB_VALUE",modifiedMemberOfValues);
                    propList.add(grpList);
                }

                ArrayList  moveUserAudit = new ArrayList();

                // The container entry shows the OU of the old DN and the OU of the current DN. It
                // exists only when modifyResourceMailbox set oldDistinguishedName.
                if(oldDistinguishedName != null){
                    String ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                    String movedFrom = "<B>"+ rb.getString("admp.mgmt.common.text.move_from") +"</B><br/>"+ouname;
                    ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                    String movedTo = "<br/><B>"+ rb.getString("admp.mgmt.common.text.move_to") +"</B><br/>"+ouname;
                    moveUserAudit.add(movedFrom);
                    moveUserAudit.add(movedTo);
                }

                if(!moveUserAudit.isEmpty()){
                    Properties movedList = new Properties();
                    movedList.put("ATTRIB_LDAP_NAME","container");
                    movedList.put("ATTRIB_VALUE_COUNT",2l);
                    movedList.put("ATTRIB_VALUE",moveUserAudit);
                    propList.add(movedList);
                }

                // Each custom attribute becomes 'name : value<br/>'. ATTRIB_VALUE is converted
                // with toString, so each entry needs a non-null value.
                if(!customList.isEmpty()){

                    ArrayList customAttributeList = new ArrayList();

                    for(Hashtable customAttribute : customList){

                        String ldapVsValue =  (String)customAttribute.get("ATTRIB_LDAP_NAME")+" : "+ customAttribute.get("ATTRIB_VALUE").toString()+"<br/>";
                        customAttributeList.add(ldapVsValue);
                    }

                    Properties customAuditList = new Properties();
                    customAuditList.put("ATTRIB_LDAP_NAME","customAttributes");
                    customAuditList.put("ATTRIB_VALUE_COUNT",customAttributeList.size());
                    customAuditList.put("ATTRIB_VALUE",customAttributeList);
                    propList.add(customAuditList);
                }

                if(modifiedFullName != null){
                    Properties nameList = new Properties();
                    nameList.put("ATTRIB_LDAP_NAME","name");
                    nameList.put("ATTRIB_VALUE",modifiedFullName);
                    propList.add(nameList);
                }

                Properties props = fcNativeProperties.getProps();

                // An archive database value of '0' is shown as the auto-select text instead of the
                // raw value.
                String value = props.getProperty("msExchArchiveDatabaseLink");

                if(value != null && !value.equals(""))
                {
                    Properties localArcProps = new Properties();
                    if(value.equals("0"))
                    {
                        value =  rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                    }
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

                // Full access rights use the same added/removed layout as the memberOf entry.
                ArrayList modifiedFullPermission = new ArrayList();

                if(addedFullPermissionList != null && !addedFullPermissionList.isEmpty()) {
                    modifiedFullPermission.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B><br/>");

                    for(String addedGroup : (ArrayList<String>)addedFullPermissionList){
                        modifiedFullPermission.add(addedGroup);
                    }
                }

                if(toBeRemovedFullPermissionList != null && !toBeRemovedFullPermissionList.isEmpty()) {
                    String removedHeading = (modifiedFullPermission.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B><br/>";
                    modifiedFullPermission.add(removedHeading);

                    for(String removedGroup : (ArrayList<String>)toBeRemovedFullPermissionList){
                        modifiedFullPermission.add(removedGroup);
                    }
                }

                if(!modifiedFullPermission.isEmpty()){
                    Properties grpList = new Properties();
                    grpList.put("ATTRIB_LDAP_NAME","FullAccessRights");
                    grpList.put("ATTRIB_VALUE_COUNT",2l);
                    grpList.put("ATTRIB_VALUE",modifiedFullPermission);
                    propList.add(grpList);
                }

                // sendAs SIDs are resolved to DNs through the user and group tables. SIDs with no
                // row are kept as SIDs after the resolved DNs. Example: [S1, S2] with a row only
                // for S1 whose DN is D1 gives [D1, S2].
                if(props.get("sendAs") != null) {
                    ArrayList sIDList = (ArrayList)props.get("sendAs");
                    ArrayList dNList = new ArrayList();
                    ArrayList remainingSIDs = (ArrayList)sIDList.clone();
                    String[] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                    String[] requiredColumns = {"DISTINGUISHED_NAME","SID_STRING"};
                    String criteriaColumn = "SID_STRING";
                    ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList);

                    for(int i = 0; i < dbValuesList.size(); i++) {
                        Properties dbValueProp = (Properties )dbValuesList.get(i);

                        dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));
                        remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
                    }

                    if(!remainingSIDs.isEmpty()){
                        dNList.addAll(remainingSIDs);
                    }

                    Properties sendAsProps= new  Properties();
                    sendAsProps.put("ATTRIB_LDAP_NAME","sendAs");
                    sendAsProps.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.send_as"));
                    sendAsProps.put("ATTRIB_VALUE",dNList);
                    propList.add(sendAsProps);
                }

                // templateId has to be a numeric request parameter. A missing or non-numeric value
                // throws and skips the rest of the audit.
                Long tid = Long.parseLong(request.getParameter("templateId"));
                Properties propToAudit = new Properties();
                propToAudit.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                propToAudit.put("ATTRIB_VALUE",FcLayoutViewHandler.getLayoutName(tid, rb));
                propList.add(propToAudit);

                // The status text starts from STATUS_MESSAGE and appends every CREATION_MESSAGE
                // entry. Each entry's ERROR_MESSAGE is looked up as a resource key, prefixed by
                // its ERROR_CODE unless that is '0', and followed by any NATIVE_ERROR_MESSAGE.
                String status = nativeStatusProps.getProperty("STATUS_MESSAGE");

                if (status == null) {
                    status = "";
                }

                if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                }
                ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                if (creationMsg != null && !creationMsg.isEmpty()) {
                    for (int i = 0; i < creationMsg.size(); i++) {
                        Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                        String errorCode = (String) creationMessage.get("ERROR_CODE");

                        if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                            status = status + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                        }

                        status = status + rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                        if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
                            status = status + creationMessage.get("NATIVE_ERROR_MESSAGE");
                        }
                    }
                }

                // The action name is read back from the audit row that fillAuditDetails wrote,
                // then localized.
                String actionName = (String)auditDataObj.getFirstRow("ADSMAuditDetails").get("ACTION_NAME");

                TechAuditAPI.getInstance().auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt"),rb.getString(actionName)
                        ,samAccountName,domainName,propList,fcNativeProperties.getModifyList(),fcNativeProperties.getWinNTAttributeList(),fcNativeProperties.getTsList(),null,status,object_id,auditDataObj, rb);

                audit_info.put("error_msg", status);

                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

                // updateDomainDatas for the 'User' type runs only when the result is not SEVERE.
                if(!nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE"))
                {
                    DomainHandler.updateDomainDatas(domainName, loginId,new String[] {"User"});
                }

                CommonUtil.getPersistence().update(auditDataObj);

                TechAuditAPI.getInstance().auditLogs(loginId, auditLogProps, status, "Single User Modification ", rb);
                // Notifications and custom actions fire only for single-object runs whose status
                // is set and not SEVERE. The manager field is looked up in this order: room field
                // in userData, room field in fromClientData, equipment field in userData, then
                // equipment field in fromClientData. A missing field or a null manager DN gives an
                // empty manager.
                if (!isBulkMgmt) {
                    if (nativeStatusProps.getProperty("CREATION_STATUS") == null || nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                    } else {
                        Integer userObjectId = 1;

                        String manager = "";
                        FcLayoutField field;
                        if(userData.get(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_MANAGER_FIELD_ID) != null){
                            field = userData.get(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_MANAGER_FIELD_ID);
                        }else if(fromClientData.get(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_MANAGER_FIELD_ID) != null){
                            field = fromClientData.get(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_MANAGER_FIELD_ID);
                        }else if(userData.get(FcExecuteActionConstants.EQUIPMENT_MAILBOX_MODIFICATION_MANAGER_FIELD_ID) != null) {
                            field = userData.get(FcExecuteActionConstants.EQUIPMENT_MAILBOX_MODIFICATION_MANAGER_FIELD_ID);
                        }else{
                            field = fromClientData.get(FcExecuteActionConstants.EQUIPMENT_MAILBOX_MODIFICATION_MANAGER_FIELD_ID);
                        }

                        if(field != null){
                            FcManager fcManager= (FcManager)field.getIComponent();
                            manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                        }
                        // viewId is set before the triggers run, and the OU list passed to them
                        // holds only the object's current OU.
                        viewId = FcExecuteActionConstants.RMB_LAYOUT_VIEW_ID;
                        String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                        ArrayList<String>  objectOUList = new ArrayList<String>();
                        objectOUList.add(ouName);
                        triggerNotifiation(audit_id, object_id, samAccountName, manager, null, userObjectId, getReportId(), domainName, rb,objectOUList);
                        triggerCustomAction(object_id, fullName, manager, null, userObjectId, getReportId(), domainName, rb,objectOUList);
                    }
                }


            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public Properties getSingleUserErrorMessage(NativeError statusObject){

        // Maps the NativeError from the main modify call to status properties by checking keys in
        // order: domain name, DN, search filter, sAMAccountName, then each added group. A domain
        // or DN error returns at once with its own severity, and CREATION_STATUS stays unset if
        // that severity is null. Filter and account errors return only when SEVERE; otherwise
        // their entries are collected with group errors. Any collected entry yields WARNING, and
        // none yields SUCCESS.
        String  statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        String errorSeverity = null;
        // search for domain DN
        if(statusObject.getErrorMessage(domainName, rb) != null)
        {
            errorList = statusObject.getErrorList(domainName);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            if(errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE",errorList);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");

            return statusProps;
        }

        // search for user DN
        if(statusObject.getErrorMessage(distinguishedName, rb) != null)
        {
            errorList = statusObject.getErrorList(distinguishedName);
            errorSeverity = statusObject.getSeverityLevel(distinguishedName);
            if(errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE",errorList);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");

            return statusProps;
        }

        // search for converted DN string DN
        if(statusObject.getErrorMessage(searchString, rb) != null)
        {
            errorList = statusObject.getErrorList(searchString);
            errorSeverity = statusObject.getSeverityLevel(searchString);
            if(errorSeverity != null && errorSeverity.equals("SEVERE"))
            {
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.put("CREATION_MESSAGE",errorList);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else
            {
                if(!errorList.isEmpty())
                {
                    for( Iterator it = errorList.iterator();it.hasNext();)
                    {
                        Hashtable hashtable = (Hashtable)it.next();
                        messageList.add(hashtable);
                    }
                }
            }
        }

        // search for samAccountName.
        if(!searchString.equals(samAccountName) && statusObject.getErrorMessage(samAccountName, rb) != null)
        {
            // Reached only when searchString differs from samAccountName, so the same key is not
            // collected twice.
            errorList = statusObject.getErrorList(samAccountName);
            errorSeverity = statusObject.getSeverityLevel(samAccountName);
            if(errorSeverity != null && errorSeverity.equals("SEVERE"))
            {
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.put("CREATION_MESSAGE",errorList);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else
            {
                if(!errorList.isEmpty())
                {
                    for( Iterator it = errorList.iterator();it.hasNext();)
                    {
                        Hashtable hashtable = (Hashtable)it.next();
                        messageList.add(hashtable);
                    }
                }
            }
        }

        // Errors keyed by a group in groupList are collected as warnings. groupList has to be
        // non-null here, and modifyResourceMailbox sets it before calling this method.
        for(Object object: groupList)
        {
            if(statusObject.getErrorMessage(object, rb) != null){
                errorList = statusObject.getErrorList(object);
                if(!errorList.isEmpty()){
                    for( Iterator it = errorList.iterator();it.hasNext();){
                        Hashtable hashtable = (Hashtable)it.next();
                        messageList.add(hashtable);
                    }
                }
            }
        }
        if(messageList.size() > 0)
                {
                    statusProps.setProperty("CREATION_STATUS","WARNING");
                    statusProps.setProperty("STATUS_MESSAGE",statusMessage);
                    statusProps.put("CREATION_MESSAGE",messageList);
                    statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
                    return statusProps;
                }
                statusProps.setProperty("CREATION_STATUS","SUCCESS");
                statusProps.setProperty("STATUS_MESSAGE",statusMessage);
                statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
    }

    public void setSingleUserErrorMessage(NativeError errHdlr,String errorKey,String searchKey){
        // Appends the errors keyed by searchKey to CREATION_MESSAGE. Each entry's ERROR_MESSAGE is
        // resolved as a resource key, inserted as {0} into the errorKey template and written back
        // into the same entry. Only the image changes to the alert icon, and CREATION_STATUS is
        // left as it was.
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();

        // search for converted DN string DN
        if(errHdlr.getErrorMessage(searchKey, rb) != null)
        {
            messageList =(ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
            if(messageList == null)
            {
                messageList = new ArrayList<Hashtable>();
            }
            errorList = errHdlr.getErrorList(searchKey);
            for( Iterator it = errorList.iterator();it.hasNext();)
            {
                Hashtable hashtable = (Hashtable)it.next();
                String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
                message = MessageFormat.format(rb.getString(errorKey), message);
                hashtable.put("ERROR_MESSAGE", message);
                messageList.add(hashtable);
            }
            nativeStatusProps.put("CREATION_MESSAGE",messageList);
            nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
        }
    }

    public void initClientData(FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer customFieldsContainer){}

    public Integer getReportId(){
        // Report id 0 is passed to the audit header and to the notification and custom-action
        // triggers.
        return 0;
    }

    public void setFieldValueList(Properties fieldValue) {}

    public boolean getIsBulkMgmt() {
        return false;
    }

    @Override
    public void setSingleUserErrorMessage(String appsResult) {
    }

    @Override
    public Properties getNativeStatusProps() {
        return null;
    }

    @Override
    /**
     * Method for getting Template category.
     */
    public Long getTemplateCategoryId() {
        return 0L;
    }
}
