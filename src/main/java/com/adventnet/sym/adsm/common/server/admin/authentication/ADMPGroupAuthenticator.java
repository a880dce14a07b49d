/*
 * Grants and refreshes HDT and WFT access for a directory user, based on which delegated groups
 * and OUs the user belongs to. An instance starts either from a login name and domain, or from a
 * login id. With a name and domain, fetchUserDetails loads the user's GUID and DN from the user
 * table, or from Active Directory if the table has no row. With a login id, the constructor
 * resolves the domain, name, GUID and DN at once. getDelegatedGroupsForUser turns group membership
 * into HDT group ids and WFT policy ids, reading membership on a background Action thread under a
 * configurable time limit and falling back to stored linked-attribute data. autoAddHDTOrWFT
 * creates accounts from those ids, updateGroupAndResultData aligns an existing login's mappings
 * with them, and the two update flags pick which kind is processed.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedLoginException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianListener;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequester;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;

/**
 * Holds per-user state that the constructors, setters and lookups fill in. The GUID and DN must be
 * known before any group lookup runs. Apart from the static sync map, no field is guarded for use
 * from several threads.
 */
public class ADMPGroupAuthenticator {

	// Initialization of Logger
    private static Logger logger = Logger.getLogger(ADMPGroupAuthenticator.class.getName());

    private String loginName;
    /**
     * Set only by the id constructor or setLoginID. The update paths and the exclude-group-data
     * checks in getDelegatedGroupsForUser read it.
     */
    private Long loginID;

   
    /**
     * With the fixed domain-name literal checked in initHDTDetails and updateGroupAndResultData,
     * the group logic is bypassed entirely.
     */
    private String domainName;
    /**
     * Read by the database fallback in getAllGroupsForUser, which maps this GUID to a unique id
     * through ObjectUVHCache.
     */
    private String objectGuid;
    /**
     * Needed by the membership search, by the OU suffix match in setTechnicianGroupandOUList and
     * by checkIfManager. A null value makes those steps throw.
     */
    private String distinguishedName;
    /**
     * True by default. While true, the unchanged-membership shortcuts apply, the active-id
     * filtering in getDelegatedGroupsForUser is skipped, and createNewHDT also refreshes
     * group-based WFT data.
     */
    private Boolean isLogin = Boolean.TRUE;
    /**
     * Parsed from the stored parameter each time an instance is built. -1 means
     * getAllGroupsForUser waits for the membership thread with no limit.
     */
    private Float timeLimit = Float.parseFloat(ADSMPersUtil.getSyMParameter("GROUP_HDT_LOGIN_NATIVE_CALL_TIME_OUT")); // in seconds
    /**
     * When true, the Action thread never searches the user's primary group or that group's
     * parents.
     */
    private Boolean skipPrimaryGroupCheck = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("GROUP_HDT_LOGIN_SKIP_PRIMARY_GROUP_CHECK"));

    public AdventNetResourceBundle rb;

    /**
     * Both update flags start true, so both kinds are processed. Each of the two setters below
     * leaves exactly one of them true.
     */
    private Boolean isHDTechnicianUpdate = Boolean.TRUE;
    private Boolean isWFTechnicianUpdate = Boolean.TRUE;
    /**
     * Set by checkIfManager during getDelegatedGroupsForUser, then read by createNewWFT. It stays
     * false if the WFT flag is off.
     */
    private boolean isManager = false;

    /**
     * Shared by all instances. Records "ADD" for logins created by createNewHDT and "UPDATE" for
     * non-direct HDT logins refreshed by updateGroupAndResultData. Writers here synchronize on the
     * map itself.
     */
    public static HashMap<Long, String> loginIDVsDBSyncType = new HashMap<Long, String>();
    /**
     * Leaves the GUID and DN null. fetchUserDetails, or the matching setters, must supply them
     * before getDelegatedGroupsForUser runs.
     */
    public ADMPGroupAuthenticator(String loginName, String domainName, AdventNetResourceBundle rb) {
        this.loginName = loginName;
        this.domainName = domainName;
        this.rb = rb;
    }

    /**
     * Resolves the domain, login name, GUID and DN at once through initHDTDetails. Any failure
     * there surfaces as a LoginException.
     */
    public ADMPGroupAuthenticator(Long loginID, AdventNetResourceBundle rb) throws Exception {
        this.loginID = loginID;
        this.rb = rb;
        initHDTDetails();
    }

    public void setLoginID(Long loginID){
    	this.loginID = loginID;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /**
     * Restricts later processing to HDT groups only; WFT policies are then neither looked up nor
     * applied.
     */
    public void setTechnicianUpdate(){
    	this.isWFTechnicianUpdate = Boolean.FALSE;
        this.isHDTechnicianUpdate = Boolean.TRUE;
    }
    /**
     * Restricts later processing to WFT policies only; HDT groups are then neither looked up nor
     * applied.
     */
    public void setWorkflowTechnicianUpdate(){
    	this.isWFTechnicianUpdate = Boolean.TRUE;
        this.isHDTechnicianUpdate = Boolean.FALSE;
    }
    public void setIsLogin(Boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setResourceBundle(AdventNetResourceBundle rb) {
        this.rb = rb;
    }
    /**
     * Persists the new value as well, so instances built later read it from the stored parameter.
     */
    public void setTimeLimitForLogin(Float seconds) {
        ADSMPersUtil.updateSyMParameter("GROUP_HDT_LOGIN_NATIVE_CALL_TIME_OUT",seconds.toString());
        this.timeLimit = seconds;
    }
    /**
     * Despite the parameter name, true disables the primary-group search. The value is stored for
     * later instances and also applied to this one.
     */
    public void setSkipPrimaryGroupCheck(Boolean checkPrimaryGroup) {
        ADSMPersUtil.updateSyMParameter("GROUP_HDT_LOGIN_SKIP_PRIMARY_GROUP_CHECK",checkPrimaryGroup.toString());
        this.skipPrimaryGroupCheck = checkPrimaryGroup;
    }

    public Float getTimeLimitForLogin() {
        return timeLimit;
    }
    public Boolean isSkipPrimaryGroupCheck(){
        return skipPrimaryGroupCheck;
    }


    /**
     * Loads the user's attributes into Properties keyed by LDAP attribute name, so callers see the
     * same keys whichever source is used. As a side effect it sets objectGuid and
     * distinguishedName, which the group lookups need. The user table is tried first; the
     * directory is queried only when no row matches.
     */
    public Properties fetchUserDetails() throws LoginException {
        Properties userProperties = new Properties();

        // Parallel to columnLDAPNames: index i maps a table column to its LDAP key. For example,
        // index 3 maps EMAIL_ADDRESS to "mail". Adding a column needs the matching name at the
        // same index.
        String[] columnNames = {"OBJECT_GUID", "SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "EMAIL_ADDRESS",
                "DESCRIPTION", "FIRST_NAME", "LAST_NAME", "DISPLAY_NAME", "INITIAL", "FULL_NAME"};

        String[] columnLDAPNames = {"objectGUID", "sAMAccountName", "distinguishedName", "mail", "description",
                "givenName", "sn", "displayName", "initials", "name"};

        try {

            // Fetched before the branch but used only by the directory fallback.
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), loginName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            // Only rows whose IS_DELETED equals 1 match, alongside the same account name and
            // domain name.
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            for (int i = 0; i < columnNames.length; i++) {
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", columnNames[i]));
            }

            DataObject dataobject = CommonUtil.getPersistence().get(query);
            // Takes the first matching row, or null when none matches, which sends the lookup to
            // the directory.
            Row row = dataobject.getRow("ADSMUserGeneralDetails");

            if (row != null) {
                for (int i = 0; i < columnNames.length; i++) {
                    // Every listed column is cast to String. A null value becomes "-" in
                    // setUserProperties, so the output never holds null values.
                    String columnValue = (String) row.get(columnNames[i]);
                    if (columnNames[i].equals("OBJECT_GUID")) {
                        setObjectGuid(columnValue);
                    } else if (columnNames[i].equals("DISTINGUISHED_NAME")) {
                        setDistinguishedName(columnValue);
                    }
                    setUserProperties(columnLDAPNames[i], columnValue, userProperties);
                }
            } else {
                // The login name is escaped before it is placed in the LDAP filter. This filter
                // matches user person objects with that account name.
                String bindString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName=" + EscapeUtil.escapeLdapSearchStr(loginName) + "))";
                ArrayList<String> attributeList = new ArrayList<String>();
                for (String ldapName : DelegationUtil.ADMP_USER_LDAP_ATTRIBUTES) {
                    attributeList.add(ldapName);
                }

                ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);
                // Only the first match is used. An empty result makes get(0) throw, and the catch
                // below turns that into the localized LoginException.
                Properties userprop = (Properties) (list.get(0));
                ArrayList userDNList = (ArrayList) userprop.get("distinguishedName");
                String userDN = (String) userDNList.get(0);
                for (String attributeName : attributeList) {
                    ArrayList attributeValueList = (ArrayList) userprop.get(attributeName);
                    if (attributeValueList != null) {
                        // For a multi-valued attribute, only the first value is kept. An absent
                        // attribute or a null first value is stored as "-".
                        String attributeValue = (String) attributeValueList.get(0);
                        if(attributeValue!=null) {
                        	userProperties.setProperty(attributeName, attributeValue);
                        } else {
                        	userProperties.setProperty(attributeName, "-");
                        }
                    } else {
                        userProperties.setProperty(attributeName, "-");
                    }
                }
                // A result without objectGUID fails here with a NullPointerException, which also
                // ends in the LoginException below.
                String guid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
                setObjectGuid(guid);
                setDistinguishedName(userDN);
            }

            return userProperties;
        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException(rb.getString("admp.login.statmsg_error_occured_fetching_details"));
        }
    }

    /**
     * Fetches the user, resolves delegated groups, then creates or associates the HDT account and
     * after that the WFT account. When WFT policies exist, an HDT failure is held back so WFT
     * creation still runs. If the WFT step then fails, the HDT error is thrown in its place. If
     * the WFT step succeeds, the held HDT error is only printed and the method returns normally.
     */
    public void autoAddHDTOrWFT() throws Exception {
        Properties userProperties = fetchUserDetails();
        Hashtable groupAndPolicy = getDelegatedGroupsForUser();
        ArrayList hdtGroupList = (ArrayList) groupAndPolicy.get("HDT_GROUP_ID_LIST");
        ArrayList wftPolicyList = (ArrayList) groupAndPolicy.get("WFT_POLICY_ID_LIST");

	    // Decides whether HDT errors are deferred. With no WFT policies, any HDT error is thrown
	    // at once.
	    boolean checkForIndependentWFT = wftPolicyList != null && wftPolicyList.size() != 0;
        String hdtErrMsg="";
        String errorCode="";
        try {
            // HDT creation needs the HDT flag and at least one matched group id.
            if(isHDTechnicianUpdate && hdtGroupList!= null && hdtGroupList.size()>0) {
                createNewHDT(hdtGroupList, userProperties);
            }
        }
        catch (LocalizedLoginException lle) {
            if (!checkForIndependentWFT) {
                throw lle;
            } else {
                // Keeps both the message and the error code, so the localized form can be rebuilt
                // after the WFT attempt.
                hdtErrMsg = lle.getMessage();
                errorCode = lle.getErrorCode();
                lle.printStackTrace();
            }
        } catch (Exception e) {
            if(!checkForIndependentWFT){
                throw e;
            }
            else {
                // Only the message is kept here. errorCode stays "", so a later localized WFT
                // error is not replaced by this one.
                hdtErrMsg = e.getMessage();
                e.printStackTrace();
            }
        }

        try {
            // Since WFT is independent of the HDT, should throw the HDT before the WFT if any error occurs
            if(isWFTechnicianUpdate && wftPolicyList!= null && wftPolicyList.size()>0){
                createNewWFT(wftPolicyList, userProperties);
            }

        }
        catch (LocalizedLoginException lle){
            // The HDT error wins only when both its message and its code were captured. Otherwise
            // the WFT's own localized error propagates.
            if(!"".equalsIgnoreCase(hdtErrMsg) && !errorCode.isEmpty()) {
                throw new LocalizedLoginException(hdtErrMsg, errorCode);
            }
            else {
                throw lle;
            }
        } catch (LoginException e) {
            // A held HDT message is rethrown as a plain Exception, which loses its LoginException
            // type.
            if (!"".equalsIgnoreCase(hdtErrMsg)) {
                throw new Exception(hdtErrMsg);
            } else {
                throw e;
            }
        }
    }

    /**
     * Stores "-" in place of null, because Properties rejects null values.
     */
    private void setUserProperties(String objectName, String objectValue, Properties userProperties) {
        if (objectValue != null) {
            userProperties.put(objectName, objectValue);
        } else {
            userProperties.put(objectName, "-");
        }
    }

    /**
     * Adds requester data only for a non-empty list. Any failure is printed and swallowed, so it
     * never aborts WFT creation.
     */
    private void createNewRequester(ArrayList<Hashtable> requesterGroupList, Properties userProperties){
        try {
            if(requesterGroupList.size() > 0){
                WFRequester.addRequesterByPolicy(requesterGroupList, userProperties, domainName, rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds or creates the login for the user's account name in the domain's flat name. It then
     * maps the given policies and their boards to it, sets up requester data when the login ends
     * up a requester, and updates rule assignments. Manager macros are reconfigured only if
     * checkIfManager found the user to be a manager.
     */
    public Boolean createNewWFT(ArrayList policyList, Properties userProperties) throws Exception {
        Properties domainProperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
        JSONArray licenseCheckedBoardIds = WorkflowGroupHandler.getBoardIds(policyList);
        // Returns 0 when no account exists, as the check below relies on; the account name comes
        // from userProperties.
        Long wftloginID = TechnicianHandler.getAvailableAccountLoginId(userProperties.getProperty("sAMAccountName"),domainProperties.getProperty("DOMAIN_FLAT_NAME"));
        // Logins that are already HDT skip this license check. Otherwise the check may strip
        // restricted boards from licenseCheckedBoardIds, or throw.
        if (!HelpdeskUtil.isHDT(wftloginID)) {
            WorkFlowUserHandler.checkLicenseAndRemoveRestrictedBoardIds(licenseCheckedBoardIds, true, rb);
        }
        if(wftloginID == 0) {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // Created with false and role -1L, unlike createNewHDT, which passes true and the
            // Administrator role id.
            TechnicianHandler.addADUser(userProperties,domainName,domainProperties.getProperty("DOMAIN_FLAT_NAME"),false,-1L,dataObject);
            Row loginRow = dataObject.getFirstRow("AaaLogin");
            // The holder is taken before the account is stored; its value is read only after
            // createUserAccount has stored the account.
            UniqueValueHolder loginIdUniq = (UniqueValueHolder) loginRow.get("LOGIN_ID");
            AuthUtil.createUserAccount(dataObject);
            wftloginID = (Long) loginIdUniq.getValue();
        }
        // Passes true here, while the refresh path in updateGroupAndResultDataOfWFT passes false
        // for the same flag.
        WorkflowGroupHandler.updateWFTByDelegatedGroups(wftloginID, policyList,rb, licenseCheckedBoardIds,true);
	    WorkflowGroupHandler.addLoginVsPolicyMapping(policyList,wftloginID);
        // Checked after the policy update, so requester policies apply only when the login has
        // become, or stays, a requester.
        if (WorkFlowUserHandler.isRequester(wftloginID)) {
            ArrayList<Hashtable> reqPolicyList = WorkflowGroupHandler.getRequesterPoliciesOnly(policyList);
            createNewRequester(reqPolicyList, userProperties);
        }

    	WFRuleHandler.updateWFRuleAssignGroupTechnicians(policyList,wftloginID);
    	if(isManager){
    		WFAssigneeMacroHandler.reconfigureManagerMacro(distinguishedName);
    	}

        return Boolean.TRUE;
    }

    /**
     * Finds or creates the HDT login for loginName, maps the groups and refreshes result data and
     * role. It then runs a final license check. A login created by this call is deleted again if
     * that check fails. A new login is recorded as "ADD" in the shared map. Returns false only
     * when an existing login fails the first license check.
     */
    private Boolean createNewHDT(ArrayList groupList, Properties userProperties) throws Exception {
        Properties domainProperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
        String domainFlatName = (String) domainProperties.get("DOMAIN_FLAT_NAME");

        // The same role id is used to create a new login and to associate an existing one.
        Long mLiteRoleId = AuthUtil.getRoleId("Administrator");
        Boolean isNewUserCreated = Boolean.FALSE;
        // Looks up by the instance's loginName, not userProperties. updateGroupAndResultData
        // therefore passes empty Properties safely only while an account already exists.
        Long availableLoginID = TechnicianHandler.getAvailableAccountLoginId(loginName,domainFlatName);
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

        Long loginId;
        if(availableLoginID==0) {
            // For a new login, a failed license check propagates before anything is created.
            if (!LicenseMgr.getInstance().isSDPModuleLicensed()) {
                TechnicianHandler.checkLicenseRestriction(rb);
            }
            TechnicianHandler.addADUser(userProperties,domainName, domainFlatName,true, mLiteRoleId,dataObject);
            Row loginRow = dataObject.getFirstRow("AaaLogin");
            UniqueValueHolder loginIdUniq = (UniqueValueHolder) loginRow.get("LOGIN_ID");
            AuthUtil.createUserAccount(dataObject);
            loginId = (Long) loginIdUniq.getValue();
            isNewUserCreated = Boolean.TRUE;
        }
        else {
            // For an existing login, a failed license check is printed and the method returns
            // false without changing that login.
            try {
                if (!LicenseMgr.getInstance().isSDPModuleLicensed()) {
                    TechnicianHandler.checkLicenseRestriction(rb);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // The self-service role is removed before the login is associated as a technician.
            if(TechnicianHandler.isSelfServiceUser(loginName,domainFlatName)) {
                TechnicianHandler.removeSelfServiceRole(loginName, domainFlatName);
            }

            TechnicianHandler.associateADUser(mLiteRoleId,dataObject,availableLoginID,new ArrayList(),new Hashtable(),domainName,new Hashtable(),Boolean.FALSE);
            loginId = availableLoginID;
        }
        
        
       		
            // Order matters: group mapping, then result data derived from it, then the account
            // role.
            TechnicianDataHandler.updateHDTByDelegatedGroups(loginId, groupList,rb);
            TechnicianDataHandler.updateResultDataOfHDT(loginId);
            TechnicianHandler.manageAccountRole(loginId);
            // Only on login and only for a login that is also a WFT.
            if(isLogin && WorkFlowUserHandler.isWft(loginId)){
            	//updation required only for login case
            	WorkflowGroupHandler.getHandler().updateGroupBasedWFT(loginId,rb);
            }
        
        
        try {
            // Any failure here deletes a login this call created, so a failed attempt leaves no
            // half-built account. An existing login is kept.
            TechnicianHandler.checkSDPLicenseRestriction(rb, loginId);
        }
        
        catch (Exception e) {
        	if(isNewUserCreated){
                TechnicianListener.delete(loginId, null, "false", "false", rb);
            }

            throw e;
        		
        }
        
        
    
        // Recorded under the same lock used for "UPDATE" entries, after the license check has
        // passed.
        if(isNewUserCreated){
        	synchronized(loginIDVsDBSyncType){
        		loginIDVsDBSyncType.put(loginId , "ADD");
        	}
        }
        return Boolean.TRUE;
    }
    /**
     * Fills hdtGroupIdList and wftPolicyIdList in place. A delegated group is taken when its
     * OBJECT_GUID equals one of the user's group GUIDs, ignoring case. An OU policy is taken when
     * the user's DN ends with that OU's DN.
     */
    private void setTechnicianGroupandOUList(List<Properties> hdtGroupList, List<Properties> wfPolicyList, ArrayList hdtGroupIdList,List<Long> wftPolicyIdList,ArrayList userGroupList)
    {
        for (Properties prop : hdtGroupList) {
            String objectGuid = prop.getProperty("OBJECT_GUID");
            for(int i=0;i<userGroupList.size();i++)
            {
            	String userGroupGuid = (String) userGroupList.get(i);
            	// A GUID that appears twice in userGroupList adds its group id twice.
            	if(userGroupGuid.equalsIgnoreCase(objectGuid))
            	{
            		Long groupID = (Long) prop.get("GROUP_ID");
    	            hdtGroupIdList.add(groupID);
            	}
 
        	}	
        }
        for (Properties prop : wfPolicyList) {
        	String objectGuid = prop.getProperty("OBJECT_GUID");
        	for(int i=0;i<userGroupList.size();i++)
            {
            	String userGroupGuid = (String) userGroupList.get(i);
            	if(userGroupGuid.equalsIgnoreCase(objectGuid))
            	{
            		Long groupID = (Long) prop.get("GROUP_ID");
    	            wftPolicyIdList.add(groupID);
            	}
            }
        }
        // OU policies are matched by DN suffix, not by group membership. For example,
        // "CN=Ann,OU=Sales,DC=ex,DC=com" ends with "OU=Sales,DC=ex,DC=com", so that OU's policy is
        // added.
        List ouList = RequesterPolicyHandler.getOuList(domainName);
        for(Properties prop: (List<Properties>)ouList){
            String ouDN = prop.getProperty("DISTINGUISHED_NAME");
            if(distinguishedName.toLowerCase().endsWith(ouDN.toLowerCase())){
                // Unboxes POLICY_ID; a row without it would throw here.
                long policyId= (long)(Long)prop.get("POLICY_ID");
                wftPolicyIdList.add(Long.valueOf(policyId));
            }
        }
    
    }

    /**
     * Returns the HDT group ids under HDT_GROUP_ID_LIST and the WFT policy ids under
     * WFT_POLICY_ID_LIST, filling only the lists whose update flag is set. The directory is
     * queried only when some delegated group list is non-empty. Otherwise the result holds just
     * the special policy ids added below.
     */
    private Hashtable<String, List> getDelegatedGroupsForUser() throws Exception {
        Hashtable<String, List> groupAndPolicy = new Hashtable<String, List>();
        List<Long> wftPolicyIdList = new ArrayList<Long>();
        ArrayList hdtGroupIdList = new ArrayList();
        List<Properties> hdtGroupList = new ArrayList<Properties>();
        List<Properties> wftPolicyList = new ArrayList<Properties>();
        if(isHDTechnicianUpdate) {
            // isExcludeGroupData returns a string here, so the check is a text comparison with
            // "false".
            if(ADMPGroupDelegationUtil.isExcludeGroupData(loginID).equalsIgnoreCase("false")) {
                hdtGroupList = ADMPGroupDelegationUtil.getHdtGroupListForDomain(domainName);
            }
        }
        if (isWFTechnicianUpdate) {
            // Also stores isManager on the instance for createNewWFT.
            isManager = checkIfManager();
            if(!WorkflowGroupHandler.isExcludeGroupData(loginID)) {
                wftPolicyList = ADMPGroupDelegationUtil.getWftGroupListForDomain(domainName);
            }
            // Policy -2 is added outright when self-request is enabled for the domain. It bypasses
            // GUID matching.
            if (SelfRequesterUtil.isDomainEnabledForSelfRequest(domainName)) {
                wftPolicyIdList.add(Long.valueOf(-2L));
            }
            // Policy -3 needs both the policy to be enabled and the user to be a manager.
            if (WorkflowGroupHandler.isPolicyEnabled(-3L) && isManager ) {
                wftPolicyIdList.add(Long.valueOf(-3L));
            }
        }
        if (!hdtGroupList.isEmpty() || !wftPolicyList.isEmpty()) {

        	  
            Set<String> delegatedGroupsGuid = new HashSet<String>();
            for (Properties prop : hdtGroupList) {
                String objectGuid = prop.getProperty("OBJECT_GUID");
                   
                		// HDT GUIDs are added as they are, while blank WFT GUIDs are skipped. The
                		// set drops GUIDs shared by both lists, so each is searched once.
                		delegatedGroupsGuid.add(objectGuid);
            }
            for (Properties prop : wftPolicyList) {
                String objectGuid = prop.getProperty("OBJECT_GUID");
                if(!objectGuid.trim().isEmpty()) {
                    delegatedGroupsGuid.add(objectGuid);
                }
            }
            // Can block for up to the configured time limit, or indefinitely when the limit is -1.
            ArrayList userGroupList = getAllGroupsForUser(new ArrayList<String>(delegatedGroupsGuid));
            
            setTechnicianGroupandOUList(hdtGroupList, wftPolicyList, hdtGroupIdList, wftPolicyIdList,  userGroupList);                     
            // Outside login, the matched ids are narrowed to active ones. Login keeps every match.
            if(!isLogin && isHDTechnicianUpdate && hdtGroupIdList.size()>0) {
                hdtGroupIdList = ADMPGroupDelegationUtil.getActiveGroupIds(hdtGroupIdList);
            }
            if(!isLogin && isWFTechnicianUpdate && wftPolicyIdList.size()>0) {
                wftPolicyIdList = WFRequesterUtil.getActiveRequesterGroupIds(wftPolicyIdList);
            }
        }            

        // Both keys are always present, although a list may be empty.
        groupAndPolicy.put("HDT_GROUP_ID_LIST", hdtGroupIdList);
        groupAndPolicy.put("WFT_POLICY_ID_LIST", wftPolicyIdList);
        return groupAndPolicy;
    }

    /**
     * Runs the directory membership search on an Action thread and polls it. If the thread
     * outlives the time limit or fails, it rebuilds membership from stored linked-attribute rows
     * and returns group GUIDs in the same form. The thread adds its results to groupList in one
     * addAll after its whole search returns.
     */
    private ArrayList getAllGroupsForUser(ArrayList delegatedGroupGuidList) throws Exception {
        ArrayList groupList = new ArrayList();
        logger.log(Level.INFO, "Going to get memberOf Details for user:: " + distinguishedName);
        com.adventnet.sym.adsm.common.server.admin.authentication.ADMPGroupAuthenticator.Action action = new com.adventnet.sym.adsm.common.server.admin.authentication.ADMPGroupAuthenticator.Action(distinguishedName, domainName, groupList, delegatedGroupGuidList);
        action.start();

        // Counts 100 ms ticks, so a limit is compared in tenths of a second. For example, a limit
        // of 2.5 allows 25 ticks, about 2.5 seconds, before the loop stops.
        Float timeTakenForNative = 0f;
        Float seconds = getTimeLimitForLogin();

        // -1 is considered to proceed till completion of Native LDAP Call
        while (action.isAlive() && (seconds.equals(-1f) || timeTakenForNative < seconds * 10)) {
            Thread.sleep(100);
            timeTakenForNative += 1;
        }
        // Converts ticks back to seconds: 25 ticks logs as 2.5.
        logger.log(Level.INFO, "Time taken for getting memberOf Details:: " + (timeTakenForNative / 10) + " seconds");
        // If the thread is still running once the time limit has passed, or has failed, group
        // membership is rebuilt from the stored linked-attribute data instead of waiting any longer.
        if(action.isAlive() || action.failure != null) {
            // Needs objectGuid to be set; it is mapped to the unique id used by the
            // linked-attribute tables.
            Long uniqueId = ObjectUVHCache.getInstance().getUserUVH(objectGuid);
            SelectQuery sq = LinkedAttributesUtil.getBackLinkValues(uniqueId, "ADSMLinkedAttrMemberDetails",
                    new Integer[]{Integer.valueOf(1), Integer.valueOf(2)});
            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            if (dataObject != null) {
                logger.log(Level.INFO, "Getting details from native getting late. Getting details from DB");
                ArrayList<Long> groupIdList = new ArrayList<>();
                // Runs its own query for the same rows and walks them recursively, so indirect
                // parent groups are included.
                getMemberOfListFromDataBase(uniqueId, groupIdList);
                ArrayList tempList = new ArrayList<>();
                for (Long uniqId : groupIdList) {
                    // Maps each unique id back to a GUID so the list matches the thread's output
                    // format. This list is not limited to delegated groups, but the GUID matching
                    // in setTechnicianGroupandOUList filters it.
                    String guid = ObjectUVHCache.getInstance().getGuid(uniqId);
                    tempList.add(guid);
                }
                // The thread keeps appending into the original groupList, so the list is swapped
                // for the database result while the thread is still running or has failed. A thread
                // that has finished without failing has already filled the original list.
                if(action.isAlive() || action.failure != null) {
                    groupList = tempList;
                }
            }
        }
        return groupList;
    }

    /**
     * Asks the directory whether any user has this user's DN as its manager attribute, and logs
     * the time taken in milliseconds.
     */
    private boolean checkIfManager(){
        logger.info("Going to check if the user is a manager:: " + distinguishedName);
        boolean isManager;
        long startTime = System.nanoTime();
        // The DN is escaped before it is placed in the LDAP filter.
        String ldapQuery = "(&(objectCategory=person)(objectClass=user)(manager="+CommonUtil.escapeSpecialCharacters(distinguishedName)+"))";
        isManager = ADHandler.checkObjectExist(domainName, DelegationUtil.ADMIN_LOGIN_ID, ldapQuery, null);
        // Nanoseconds to milliseconds, cut to whole ms by the cast: 2,500,000 ns logs as 2.
        long timeTaken =(long) ( (System.nanoTime() - startTime) / 1000000.0);
        logger.info("Time taken to check if the user is manager:: " + timeTaken + " ms");
        logger.info("Is " + loginName + " a manager? " + isManager);
        return isManager;
    }

    /**
     * Depth-first walk from uniqueId along FRONTLINK_OBJECT_ID links, adding each reached id once
     * to groupList. The list doubles as the visited set, so a cycle of links still ends.
     */
    public static void getMemberOfListFromDataBase(Long uniqueId, ArrayList<Long> groupList) throws Exception {
        SelectQuery sq = LinkedAttributesUtil.getBackLinkValues(uniqueId, "ADSMLinkedAttrMemberDetails",
                new Integer[]{Integer.valueOf(1), Integer.valueOf(2)});
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Iterator it = dataObject.getRows("ADSMLinkedAttrMemberDetails");
        Row row;
        while (it.hasNext()) {
            row = (Row) it.next();
            Long uniqId = (Long) row.get("FRONTLINK_OBJECT_ID");
            // contains is a linear search, so the cost grows with the square of the number of
            // groups reached.
            if (!groupList.contains(uniqId)) {
                groupList.add(uniqId);
                getMemberOfListFromDataBase(uniqId, groupList);
            }
        }
    }

    /**
     * Refreshes an existing login. HDT group mappings are updated, or an HDT login is created when
     * the user has none. WFT policies are updated, or a WFT login is created. On login, work is
     * skipped when the matched ids equal the stored mapping.
     */
    public void updateGroupAndResultData() throws Exception {
        // For the fixed domain-name literal that initHDTDetails may set, only HDT result data and
        // the role are refreshed. Group lookup is skipped, since that domain has no DN or GUID
        // here.
        if(domainName.equalsIgnoreCase("ADManager Plus Authentication")){
            if(isHDTechnicianUpdate){
                TechnicianDataHandler.updateResultDataOfHDT(loginID);
                TechnicianHandler.manageAccountRole(loginID);
            }
            return;
        }
        Hashtable groupAndPolicy = getDelegatedGroupsForUser();
        if (isHDTechnicianUpdate) {
            ArrayList groupList = (ArrayList) groupAndPolicy.get("HDT_GROUP_ID_LIST");
            Boolean isHDT = HelpdeskUtil.isHDT(loginID);

            Boolean isUpdationRequired = Boolean.TRUE;
            if (isHDT) {
                ArrayList<Long> mappedGroupList = ADMPGroupDelegationUtil.getMappedGroupList(new ArrayList<Long>(Arrays.asList(loginID)));
                // Same size and nothing left after removeAll means the same ids. For example,
                // mapped [5, 7] and new [7, 5] leave [] after removeAll, so no update runs.
                if (isLogin && groupList.size() == mappedGroupList.size()) {
                    mappedGroupList.removeAll(groupList);
                    if (mappedGroupList.size() == 0) {
                        isUpdationRequired = Boolean.FALSE;
                    }
                }
                if (isUpdationRequired) {
                    updateGroupAndResultDataOfHDT(groupList);
                    // Direct users get no "UPDATE" entry.
                    if(!TechnicianDataHandler.isDirectUser(loginID)) {
                        synchronized (loginIDVsDBSyncType) {
                            loginIDVsDBSyncType.put(loginID, "UPDATE");
                        }
                    }
                }
            }else{
                if(groupList!= null && groupList.size()>0) {
                    // createNewHDT finds the existing account by loginName, so these empty
                    // properties are not read in that case.
                    createNewHDT(groupList, new Properties());
                }
            }
        }

        if (isWFTechnicianUpdate) {
            ArrayList wftPolicyIdList = (ArrayList) groupAndPolicy.get("WFT_POLICY_ID_LIST");
            Boolean isUpdationRequired = Boolean.TRUE;
            // Read before the WFT check, because both branches below compare against or rebuild
            // this mapping.
            List<Long> mappedGroupList = WorkflowGroupHandler.getPolicyIdForLoginId(loginID);
            if (WorkFlowUserHandler.isWft(loginID)) {

                if (isLogin && wftPolicyIdList.size() == mappedGroupList.size()) {
                    mappedGroupList.removeAll(wftPolicyIdList);
                    if (mappedGroupList.size() == 0) {
                        isUpdationRequired = Boolean.FALSE;
                    }
                } else if(WorkflowGroupHandler.isExcludeGroupData(loginID)) {
                    List<Long> builtInPolicies = new ArrayList<>(WorkflowGroupHandler.BUILT_IN_POLICIES);
                    builtInPolicies.retainAll(wftPolicyIdList);
                    // Existing special mappings are cleared first, so the built-in ones added next
                    // replace them instead of piling up.
                    removeSpecialPolicies();
                    if(!builtInPolicies.isEmpty()) {
                        addSpecialPolicies(builtInPolicies);
                    }
                    WorkFlowUserHandler.updateAuthorizedRoles(loginID);
                    // The full WFT update is skipped after this direct handling.
                    isUpdationRequired = Boolean.FALSE;

                }

                if (isUpdationRequired) {
                    updateGroupAndResultDataOfWFT(wftPolicyIdList);
                } else if (!RequesterDataHandler.isTypeDataAvailableForRequester(loginID, DelegationUtil.RESULT_DATA)) {
                    WFRequesterUtil.updateResultDataOfRequester(loginID);
                }

            } else {
                if(wftPolicyIdList!= null && !wftPolicyIdList.isEmpty()) {
                    Properties userProperties = HelpdeskUtil.getLoginUserDetails(loginID);
                    // createNewWFT looks up the account by sAMAccountName, so the stored login
                    // name is copied under that key.
                    userProperties.setProperty("sAMAccountName", userProperties.getProperty("LOGIN_NAME"));
                    createNewWFT(wftPolicyIdList, userProperties);
                }
            }
        }
    }

    /**
     * Collects the requester policy ids from the list, then either updates requester policies or
     * removes requester policy data, and refreshes requester result data. Failures are printed and
     * swallowed.
     */
    private void updatePolicyAndResultDataOfRequester(ArrayList<Long> policyIdList) {
        ArrayList<Hashtable> requesterGroupList = WorkflowGroupHandler.getRequesterPoliciesOnly(policyIdList);
        ArrayList<Long> reqPolicyIdList = new ArrayList();
        for(int index=0;index < requesterGroupList.size();index++){
            Hashtable hash = requesterGroupList.get(index);
            reqPolicyIdList.add((Long) hash.get("policyID"));
        }
        try{
            // Branches on the size of the full policy list, not the requester subset. A non-empty
            // list without requester policies calls the update with an empty id list.
            if(policyIdList.size()>0) {
                RequesterHandler.updateRequesterByPolicies(loginID, reqPolicyIdList);
            }
            else{
                RequesterHandler.removeRequesterData(loginID, DelegationUtil.POLICY_DATA);
            }

            WFRequesterUtil.updateResultDataOfRequester(loginID);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Merges the boards of all given policies without duplicates and adds the login to them. It
     * then re-enables a forced-out user and maps the policies to the login.
     */
    private void addSpecialPolicies(List<Long> policies) {
        Set<Long> combinedBoards = new HashSet<Long>();
        for(long policyId : policies) {
            combinedBoards.addAll(WorkflowGroupHandler.getBoardIds(Long.valueOf(policyId)));
        }
        WorkFlowUserHandler.addBoardMembersForPolicy(loginID, new JSONArray(combinedBoards));
        WorkFlowUserHandler.enableForcedOutUser(loginID);
        // The login is disabled again when it is not an active WFT.
        if (!WorkFlowUserHandler.isWftActive(loginID)) {
            WorkFlowUserHandler.disableWfTechnician(loginID);
        }
        WorkflowGroupHandler.addLoginVsPolicyMapping(policies,loginID);
    }

    /**
     * Order matters: board memberships and mappings are removed before direct-user mappings are
     * re-added.
     */
    private void removeSpecialPolicies() {
        WorkFlowUserHandler.removeBoardMembersForPolicy(loginID);
        WorkflowGroupHandler.removeLoginVsPolicyMapping(loginID);
        WorkflowGroupHandler.addDirectUsersForWftPolicyMapping(loginID);

    }

    /**
     * Applies a new policy list to an existing WFT login. The board license check may empty the
     * list. Board membership and the login-policy mapping are replaced, and rule assignments are
     * updated. Requester data is removed when the login stops being a requester, and updated
     * otherwise. A final license check may throw.
     */
    private void updateGroupAndResultDataOfWFT(ArrayList<Long> policyIdList) throws Exception {
        // Captured before the update, so a change from requester to non-requester can be spotted.
        boolean wasAlreadyRequester = WorkFlowUserHandler.isRequester(loginID);
        JSONArray licenseCheckedBoardIds = WorkflowGroupHandler.getBoardIds(policyIdList);

        try {
            // REVIEWER technicians and HDT logins skip the board license check.
            if (!WorkFlowUserHandler.isTechnician("REVIEWER", loginID) && !HelpdeskUtil.isHDT(loginID)) {
                WorkFlowUserHandler.checkLicenseAndRemoveRestrictedBoardIds(licenseCheckedBoardIds, true, rb);
            }
        } catch (LoginException e) {
            policyIdList = new ArrayList<Long>(); // no need to assign any policies if they're forced out for restricted technicians
            e.printStackTrace();
        }
        WorkflowGroupHandler.updateWFTByDelegatedGroups(loginID, policyIdList,rb, licenseCheckedBoardIds,false);
        // Removing before adding replaces the whole mapping instead of merging it.
        WorkflowGroupHandler.removeLoginVsPolicyMapping(loginID);
	    WorkflowGroupHandler.addLoginVsPolicyMapping(policyIdList,loginID);
        boolean isRequester = WorkFlowUserHandler.isRequester(loginID);
	    WFRuleHandler.updateWFRuleAssignGroupTechnicians(policyIdList,loginID);
        // Only a login that was a requester and is no longer one loses requester data. Every other
        // login gets its requester policies refreshed.
        if(wasAlreadyRequester && !isRequester) {
            WorkFlowUserHandler.removeRequester(loginID);
        } else {
            updatePolicyAndResultDataOfRequester(policyIdList);
        }

        try {
            // Failures propagate unchanged after all mappings above are already written.
            TechnicianHandler.checkSDPLicenseRestriction(rb, loginID);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Replaces an HDT login's group mappings with groupList, or removes group data when the list
     * is empty. Result data and the role are refreshed afterwards. On login it returns early when
     * the groups are unchanged.
     */
    private void updateGroupAndResultDataOfHDT(ArrayList<Long> groupList) throws Exception{

        ArrayList prevGroupIdList = ADMPGroupDelegationUtil.getGroupIdsForLoginId(loginID);
        // On login, a stored mapping that contains -1 is left untouched.
        if (prevGroupIdList.contains(-1L) && isLogin) {
            return;
        }
        // An empty list removes group data but still refreshes result data and the role below.
        if (groupList == null || groupList.size() == 0) {
            TechnicianDataHandler.removeHDTData(loginID, DelegationUtil.GROUP_DATA);
        } else {
            // Same-set check as in updateGroupAndResultData. For example, previous [3, 4] and new
            // [4, 3] return without writing.
            if ((prevGroupIdList.size() == groupList.size()) && isLogin) {
                prevGroupIdList.removeAll(groupList);
                if (prevGroupIdList.size() == 0) {
                    return;
                }
            }
                TechnicianDataHandler.updateHDTByDelegatedGroups(loginID, groupList,rb);
            }
        // Runs after both the removal and the update branch.
        TechnicianDataHandler.updateResultDataOfHDT(loginID);
            TechnicianHandler.manageAccountRole(loginID);

        try {
            TechnicianHandler.checkSDPLicenseRestriction(rb, loginID);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fills domainName, loginName, objectGuid and distinguishedName for a login id. For the fixed
     * domain-name literal it sets only the domain and returns, leaving the GUID and DN null. Every
     * failure becomes the same localized LoginException.
     */
    private void initHDTDetails() throws Exception {
        try{
             if(HDTDomainHandler.getUserDomainFlatName(loginID).equalsIgnoreCase("ADManager Plus Authentication")){
                 setDomainName("ADManager Plus Authentication");
                 return;
             }
             setDomainName((String)HDTDomainHandler.getUserDomainDetails(loginID).get("DOMAIN_NAME"));

            SelectQuery query = new SelectQueryImpl(Table.getTable("AAALOGIN"));
            Criteria crit = new Criteria(Column.getColumn("AAALOGIN", "LOGIN_ID"), loginID, 0);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("AAALOGIN", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AAALOGIN", "NAME"));

            DataObject dataobject = CommonUtil.getPersistence().get(query);
            // A login id with no row makes getRow return null; the resulting exception surfaces
            // through the catch below.
            setLoginName((String)dataobject.getRow("AAALOGIN").get("NAME"));

            query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));

            crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), loginName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName, 0));
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            dataobject = CommonUtil.getPersistence().get(query);

            Row row = dataobject.getRow("ADSMUserGeneralDetails");
            // The stored user row supplies the GUID and DN without a directory call.
            if (row != null) {
                    setObjectGuid((String) row.get("OBJECT_GUID"));
                    setDistinguishedName((String) row.get("DISTINGUISHED_NAME"));
            } else {
                // Directory fallback keyed on the account name, asking only for the two attributes
                // needed.
                String bindString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+EscapeUtil.escapeLdapSearchStr(loginName)+"))";

                ArrayList<String> attributeList = new ArrayList<String>();
                attributeList.add("objectGUID");
                attributeList.add("distinguishedName");
                Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
                ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);

                // An empty result is logged and reported. A null list fails at get(0) instead and
                // ends in the same message through the catch.
                if (list!=null && list.size() == 0) {
                    logger.log(Level.INFO, "User account not found while initHDTDetails");
                    throw new LoginException(rb.getString("admp.login.statmsg_error_occured_fetching_details"));
                }
                Properties userprop = (Properties) (list.get(0));
                setObjectGuid((String)((ArrayList) userprop.get("objectGUID")).get(0));
                setDistinguishedName((String)((ArrayList) userprop.get("distinguishedName")).get(0));
            }
         }
        catch (Exception e) {
            e.printStackTrace();
            throw new LoginException(rb.getString("admp.login.statmsg_error_occured_fetching_details"));
        }
    }

    /**
     * Background worker for the membership search. It is an inner class, so it reads the outer
     * skipPrimaryGroupCheck. Its domainName and distinguishedName fields shadow the outer ones.
     */
    protected class Action extends Thread{

        /**
         * The caller's list, passed by reference; run adds the results to it.
         */
        ArrayList memberOfList;
        String domainName ="";
        String distinguishedName ="";
        ArrayList delegatedGroupGuidList;
        AdventNetResourceBundle rb;
        /**
         * Written by the worker when it fails and read by the polling thread. volatile makes the
         * write visible to that thread.
         */
        volatile Exception failure;


        public Action(String distinguishedName, String domainName, ArrayList memberOfList, ArrayList delegatedGroupGuidList){
            this.memberOfList = memberOfList;
            this.distinguishedName = distinguishedName;
            this.domainName = domainName;
            this.delegatedGroupGuidList = delegatedGroupGuidList;
            super.setName("ADMPGrpAuthThread");

        }

        /**
         * Returns the GUIDs of delegated groups the user belongs to, directly or through nesting.
         * For the listed domain functional levels it uses one in-chain query filtered to the
         * delegated GUIDs. Otherwise it walks parent groups recursively. When fewer groups match
         * than were delegated, the primary group and its parents are searched too, unless that
         * check is turned off.
         */
        private ArrayList getMemberOfList() throws Exception {
            ArrayList groupList = new ArrayList();
            String bindString = getBindString(distinguishedName, delegatedGroupGuidList);
            int delegatedGroupSize = delegatedGroupGuidList.size();

            ArrayList<String> attributeList = new ArrayList<String>();
            attributeList.add("objectGUID");
            attributeList.add("distinguishedName");
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList list;
            String domainFuncLevel = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
            logger.log(Level.INFO, "Domain Functional Level is:" + domainFuncLevel);
            // Only these exact functional-level strings, ignoring case, use the single query. A
            // null or any other level takes the recursive path.
            if (domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2") || domainFuncLevel.equalsIgnoreCase("Windows Server 2012") || domainFuncLevel.equalsIgnoreCase("Windows Server 2012 R2") || domainFuncLevel.equalsIgnoreCase("Windows Server 2016"))) {
                list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);
                for (Properties userprop : (List<Properties>) list) {
                    String objectguid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
                    if (!groupList.contains(objectguid)) {
                        groupList.add(objectguid);
                    }
                }
                // Runs only while some delegated group is still unmatched.
                if (!isSkipPrimaryGroupCheck() && groupList.size() < delegatedGroupSize) {
                    logger.log(Level.INFO, "Getting primary Group and its parent group list");
                    Properties userdetails = ADMPUserHandler.getUserPropertiesWithGroupDetails(domainName, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), distinguishedName);
                    Properties PRIMARY_GROUP = (Properties) userdetails.get("primaryGroupID");
                    String primaryGroupDN = PRIMARY_GROUP.getProperty("Distinguished_Name");
                    String guid = PRIMARY_GROUP.getProperty("objectGUID");
                    // The primary group itself counts only if it is delegated and not already
                    // found.
                    if (!groupList.contains(guid) && delegatedGroupGuidList.contains(guid)) {
                        groupList.add(guid);
                    }
                    // Searches the groups that contain the primary group, limited to delegated
                    // GUIDs.
                    bindString = getBindString(primaryGroupDN, delegatedGroupGuidList);
                    list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);

                    for (Properties userprop : (List<Properties>) list) {
                        String objectguid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
                        if (!groupList.contains(objectguid)) {
                            groupList.add(objectguid);
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "Getting memberOf details using recursive method");
                ArrayList groupDnList = new ArrayList();
                getMemberOfListUsingRecursive(distinguishedName, domainDetails, attributeList, groupDnList, groupList);
                if(!isSkipPrimaryGroupCheck() && groupList.size()<delegatedGroupSize) {
                        logger.log(Level.INFO, "Getting primary Group and its parent group list");
                        Properties userdetails = ADMPUserHandler.getUserPropertiesWithGroupDetails(domainName, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), distinguishedName);
                        Properties PRIMARY_GROUP = (Properties) userdetails.get("primaryGroupID");
                        String primaryGroupDN = PRIMARY_GROUP.getProperty("Distinguished_Name");
                        String guid = PRIMARY_GROUP.getProperty("objectGUID");
                        if (!groupList.contains(guid) && delegatedGroupGuidList.contains(guid)) {
                            groupList.add(guid);
                            // The primary group's DN is marked visited so the recursive walk does
                            // not revisit it.
                            groupDnList.add(primaryGroupDN);
                        }
                        getMemberOfListUsingRecursive(primaryGroupDN, domainDetails, attributeList, groupDnList, groupList);
                    }

            }
            return groupList;
        }

        /**
         * Builds an LDAP filter that matches groups containing the DN, directly or through
         * nesting, and whose GUID is one of the delegated ones. For a DN "CN=A,DC=x" and GUIDs g1
         * and g2 the result is
         * "(&(objectCategory=group)(member:1.2.840.113556.1.4.1941:=CN=A,DC=x)(|(objectGUID=h1)(objectGUID=h2)))",
         * where h1 and h2 are the hex forms of the GUIDs.
         */
        private String getBindString(String distinguishedName, ArrayList<String> delegatedGroupGuidList) {
            String bindString = "";
            // Parentheses in a DN would break the filter, so they are escaped; other characters
            // are left as they are.
            if (distinguishedName.contains("(") || distinguishedName.contains(")")) {
                distinguishedName = CommonUtil.escapeParenthesisCharacters(distinguishedName);
            }
            // This matching rule OID is the Active Directory in-chain rule, which matches the
            // member attribute through any depth of nesting.
            bindString = "(&(objectCategory=group)(member:1.2.840.113556.1.4.1941:=" + distinguishedName + ")(|";
            for (String guid : delegatedGroupGuidList) {
                bindString += "(objectGUID=" + StrUtil.getHexCodeForGuid(guid) + ")";
            }
            bindString = bindString + "))";
            return bindString;
        }

        /**
         * Depth-first walk up the direct-member chain from a DN. Each group DN is recorded in
         * groupDnList so it is visited once, and each delegated GUID is added to groupGuidList
         * once.
         */
        private void getMemberOfListUsingRecursive(String distinguishedName, Properties domainDetails, ArrayList attributeList, ArrayList groupDnList, ArrayList groupGuidList) {
            String groupDistinguishedName;
            String groupGuid;
            if (distinguishedName.contains("(") || distinguishedName.contains(")")) {
                distinguishedName = CommonUtil.escapeParenthesisCharacters(distinguishedName);
            }

            // Matches only groups that list this DN directly; nesting comes from the recursion.
            String bindString = "(&(objectCategory=group)(member=" + distinguishedName + "))";
            ArrayList<Properties> list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);
            for (Properties userprop : list) {
                groupDistinguishedName = (String) ((ArrayList) userprop.get("distinguishedName")).get(0);
                groupGuid = (String) ((ArrayList) userprop.get("objectGUID")).get(0);
                if (!groupDnList.contains(groupDistinguishedName)) {
                    groupDnList.add(groupDistinguishedName);
                    if (delegatedGroupGuidList.contains(groupGuid) && !groupGuidList.contains(groupGuid)) {
                        groupGuidList.add(groupGuid);
                    }
                    // Once every delegated GUID is found, this level returns. Callers keep
                    // looping, but each further group they record hits this same check before any
                    // deeper query.
                    if (delegatedGroupGuidList.size() == groupGuidList.size()) {
                        return;
                    }
                    getMemberOfListUsingRecursive(groupDistinguishedName, domainDetails, attributeList, groupDnList, groupGuidList);
                }
            }
        }
        
        /**
         * Runs the whole search and adds the results in one addAll. On an exception nothing is
         * added; the exception is stored in failure for getAllGroupsForUser.
         */
        @Override
        public void run()
        {
            try {
               memberOfList.addAll(getMemberOfList());
            }catch(Exception e) {
                e.printStackTrace();
                failure = e;
            }
        }

    }


}
