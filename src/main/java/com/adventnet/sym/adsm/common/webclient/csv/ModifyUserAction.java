/*
 * Serves the single-user modification page in two modes. When the request carries an "Update User"
 * parameter, it turns the submitted form into attribute change lists, writes them to the directory
 * through ADHandler, then adjusts group membership, the name, home folders and mail settings, and
 * records an audit entry. Otherwise, given a guid parameter, it reads the user's current
 * attributes and fills the form bean for editing. The two modes share session state: loading
 * stores the target DN under "updateDN" and a clone of the filled bean under "CLONE_BEAN", and an
 * update compares the submitted bean against that clone, so a load must come before an update in
 * the same session.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AddUserClientUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ExtendedAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserAttributeHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Keeps only a logger as instance state; request data lives in locals, the form bean and the
 * session.
 */
public class ModifyUserAction extends CSVUserAction {
    /**
     * Logger for INFO traces of group removals, name changes and loaded attribute values.
     */
    Logger out = Logger.getLogger("ADMangLogger");

    /**
     * Always returns the "modifySingleUser" forward. Exceptions raised inside the try block are
     * caught and turned into the "message" request attribute instead of being thrown, so the page
     * shows both success and failure. Which mode runs depends only on whether the "Update User"
     * parameter is present, or else whether a guid parameter is given.
     */
    public ActionForward singleModify(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
                .getBundle(locale);
        // A single view serves the load result, the update result and errors alike.
        String forward = "modifySingleUser"; // NO I18N
        String message = "";
        // Gets the domain and then, for each updated user, that user's account, DN and change
        // lists. The keys are the same on every pass, so later users overwrite earlier ones and
        // only the last user's values remain.
        Hashtable logProps = new Hashtable();
        try {
            HttpSession session = request.getSession();
            CSVUserBean bean = (CSVUserBean)form;
            String domainName = request.getParameter("domainName");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String hostId = request.getRemoteHost();
            Properties properties = null;
            // Without a domainName parameter the technician's selected domain is used and its name
            // is read back from DOMAIN_NAME. Otherwise the configured values of the named domain
            // are loaded. The resulting properties supply DEFAULT_NAMING_CONTEXT, DOMAIN_DNS_NAME
            // and the connection settings that getObjectString uses.
            if (domainName == null) {
                properties = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = properties.getProperty("DOMAIN_NAME");
            } else {
                properties = HDTDomainHandler.getConfiguredValues(domainName,
                        loginId);
            }
            logProps.put("domainName", domainName);
            String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT"); // No I18N
            // The group list is reloaded on every request and shared through the session with the
            // page. The update path also uses it to turn group RIDs into SIDs when removing
            // memberships.
            ArrayList primaryGroupList = UserMgmtUtil.getGroupList(loginId,
                    defaultNamingContext);
            session.setAttribute("userCreationGroupList", primaryGroupList);
            request.setAttribute("type", "singleModify"); // NO I18N

            boolean updateBean = false;
            // Only the presence of this parameter matters; its value is never read.
            if (request.getParameter("Update User") != null) {
                // One audit data object collects the header and per-user details and is persisted
                // after each user is processed.
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(6008), auditDataObj, rb);
                Properties prop = new Properties();
                // The clone saved by the last load or successful update is the "before" state. It
                // is compared with the submitted bean to find changed values and dropped groups.
                CSVUserBean bmBean = (CSVUserBean) session
                        .getAttribute("CLONE_BEAN");
                String updateDN = (String) session.getAttribute("updateDN");
                // Security setup and the privilege flag come before saveUserDetails, which copies
                // the request into the bean in "modify" mode. Account properties are then derived
                // from the freshly saved values.
                bean.initSecurity(request, "singleModify", domainName);
                bean.setCheckPrivilege(true);
                bean.saveUserDetails(request, "modify");
                AddUserClientUtil.setAccountProperties(bean, domainName);
                ADMPAuthObject authObject = (ADMPAuthObject) session
                        .getAttribute("ADMP_AUTH_OBJECT");
                Hashtable domainVsIds = authObject.getDomainActionMap();
                Long[] ids = authObject.getActionArray();
                // Each returned table pairs a USER_INDEX with a USER_VALUES list holding the
                // differences between the submitted bean and the clone for the DN held in
                // updateDN.
                ArrayList<Hashtable> userDetailsList = AddUserClientUtil
                        .getUpdatedBean(bean, bmBean, updateDN, "singleModify",
                                domainName, domainVsIds);
                CSVUserListener listener = (CSVUserListener) bean
                        .getListener();
                // The listener is created lazily on the first update and then reused from the
                // bean. initListener needs the login id, the allowed action ids, the per-domain
                // action map and the group list.
                if (listener == null) {
                    bean.initListener((Long) session
                            .getAttribute("ADMP_SESSION_LOGIN_ID"), ids,
                            domainVsIds, primaryGroupList, request);
                    listener = (CSVUserListener) bean.getListener();
                }
                // Custom attributes must be copied from the request before getCustomAttributeList
                // runs, because that method reads them back from the bean.
                bean.setCustomAttributes(request);
                ArrayList customList = getCustomAttributeList(domainName, bean);
                for (Hashtable hashtable : userDetailsList) {
                    Long userIndex = (Long) hashtable.get("USER_INDEX");
                    ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable
                            .get("USER_VALUES");

                    ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
                    ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
                    ArrayList<String> groupList = new ArrayList<String>();
                    Properties props = new Properties();

                    // The listener fills the freshly created lists, groupList and props as output
                    // parameters. It splits the user's values into regular, modify,
                    // terminal-service and NT attribute entries plus scalar values such as name
                    // and password.
                    listener.getProperties("modify", valuesList, propList,
                            modifyList, tsList, winNTAttributeList, groupList,
                            props, "User");

                    // searchDN keeps the raw DN for the case-insensitive suffix match against
                    // authorized OUs. updateDN is escaped so it can sit inside the LDAP filter,
                    // e.g. "(&(objectClass=user)(objectCategory=user)(distinguishedName=<escaped
                    // DN>))".
                    String searchDN = updateDN;
                    updateDN = CommonUtil.escapeSpecialCharacters(updateDN);
                    String searchString = "(&(objectClass=user)(objectCategory=user)(distinguishedName="
                            + updateDN + "))"; // NO I18N
                    String distinguishedName = "";
                    if (props.get("distinguishedName") != null) { // NO I18N
                        distinguishedName = props
                                .getProperty("distinguishedName");
                    }
                    String userName = "";
                    if (props.get("userName") != null) { // NO I18N
                        userName = props.getProperty("userName");
                    }
                    // Reads the current sAMAccountName from the directory for auditing;
                    // getObjectString returns null if the lookup fails.
                    String samAccountName = getObjectString(updateDN,
                            properties, "sAMAccountName");

                    // password stays null unless the form supplied one. A null password is passed
                    // as-is to searchAndModifyUser and leaves the audit list without a password
                    // entry.
                    String password = null;
                    if (props.get("password") != null) { // NO I18N
                        password = props.getProperty("password");
                    }
                    String remoteHomeDir = "";
                    if (props.get("remoteHomeDir") != null) { // NO I18N
                        remoteHomeDir = props.getProperty("remoteHomeDir"); //NO I18N

                    }
                    String tsRemoteHomeDir = "";
                    if (props.get("tsRemoteHomeDir") != null) { // NO I18N
                        tsRemoteHomeDir = props.getProperty("tsRemoteHomeDir");
                    }

                    /** ------Adding exchange2007 policy-------- **/
                    boolean updatePolicy = false;
                    // The policy attribute is added only when msExchPoliciesIncluded equals this
                    // exact value and the chosen mail server passes
                    // ExchangeUtil.checkExchange2007. updatePolicy then makes updateEmailPolicy
                    // run once the modify finishes without SEVERE status.
                    if ((props.get("msExchPoliciesIncluded") != null)
                            && (props.get("msExchPoliciesIncluded")
                                    .equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}"))) {
                        String mailServer = (String) bean.get("MAIL_SERVER");
                        if (mailServer != null) {
                            if (ExchangeUtil.checkExchange2007(mailServer)) {
                                Hashtable msExchPoliciesIncluded = new Hashtable();
                                msExchPoliciesIncluded.put("ATTRIB_LDAP_NAME",
                                        "msExchPoliciesIncluded");
                                msExchPoliciesIncluded.put("ATTRIB_VALUE",
                                        "{26491CFC-9E50-4857-861B-0CB8DF22B5D7}");
                                msExchPoliciesIncluded.put(
                                        "ATTRIB_VALUE_COUNT", new Long(1));
                                msExchPoliciesIncluded.put("DATA_HANDLER_TYPE",
                                        new Long(3));
                                propList.add(msExchPoliciesIncluded);
                                updatePolicy = true;
                            }
                        }
                    }
                    /** ------Adding exchange2007 policy-------- **/
                    String hideAddressBook = (String) props
                            .get("msExchHideFromAddressLists");
                    // recipientType carries the bean's mailEnabled value, which the load path sets
                    // to "no", "mail" or "mailBox".
                    String recipientType = (String) bean.get("mailEnabled");
                    boolean ex2007 = false;
                    String mailServer = (String) bean.get("MAIL_SERVER");
                    String adminGroup = (String) bean.get("MS_EXCH_ADMIN_GROUP");
                    System.out.println("Admin Group :: "+adminGroup); // NO I18N
                    // ex2007 is set if either the mail server or the admin group passes its check.
                    // The admin group covers users whose bean has no mail server, since loading
                    // fills MS_EXCH_ADMIN_GROUP from legacyExchangeDN.
                    if ((mailServer != null && ExchangeUtil.checkExchange2007(mailServer))
                            || (adminGroup != null && ExchangeUtil.checkExchangeGroup2007(adminGroup))) {
                        ex2007 = true;
                    }
                    /**  Audit **/
                    logProps.put("SAM Account Name", samAccountName);
                    logProps.put("DistinguihedName", updateDN);
                    logProps.put("propList", propList);
                    logProps.put("tsList", tsList);
                    if(groupList !=null){
                        logProps.put("groupList", groupList);
                    }
                    logProps.put("modifyList", modifyList);
                    logProps.put("winNTAttributeList", winNTAttributeList);
                    // Registers this account as an audited object. Its id is kept in audit_info so
                    // the final status can be attached to it later.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, samAccountName, domainName, auditDataObj);
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);
                    // The technician's authorized OUs decide where the search for the user may
                    // start.
                    ArrayList ouList = ClientAuthorizationUtil
                            .getAuthorizedOUList(request, domainName);
                    NativeError error = null;
                    String CREATION_STATUS = null;
                    /** ------Adding exchange2007 policy-------- **/
                    Properties exchangeServerDetails = new Properties();
                    // Server details come from the mail server when one is set, else from the
                    // admin group. With neither, the details stay an empty Properties.
                    if (mailServer != null) {
                        exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
                    } else if(adminGroup != null){
                        exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
                    }
                    /** ------Adding exchange2007 policy-------- **/
                    if (ouList != null && ouList.size() != 0) {
                        for (int i = 0; i < ouList.size(); i++) {
                            String dn = ((String) ouList.get(i)).toLowerCase();
                            String s = searchDN.toLowerCase();
                            if (s.endsWith(dn)) {
                                error = ADHandler.searchAndModifyUser(
                                        domainName, loginId,
                                        (String) ouList.get(i), searchString,
                                        StrUtil.getContainerDNFromDN(updateDN),
                                        password, propList, modifyList, tsList,
                                        winNTAttributeList, groupList, false);
                                // Converts the native error into status properties, including
                                // CREATION_STATUS, STATUS_MESSAGE and CREATION_MESSAGE, which are
                                // read below. The localized success text is used when there is no
                                // error.
                                prop = AddUserErrorHandler.getSingleUserErrorMessage(rb,domainName, searchString,samAccountName, distinguishedName, groupList, error,
                                        rb.getString("admp.reports.common.status_msg.successfully_updated"));
                                if (!customList.isEmpty()) {
                                    // Custom attributes are written in a second call that carries
                                    // only customList, with no password and empty other lists. Its
                                    // error is merged into the same prop, so the page shows one
                                    // combined result.
                                    NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, (String) ouList.get(i), searchString, StrUtil.getContainerDNFromDN(updateDN), null, customList, new ArrayList(), new ArrayList(), new ArrayList(),new ArrayList(), false);
                                    AddUserErrorHandler.setSingleUserCustomAttributesError(rb, prop, customError, searchString);
                                }

                                // The status is read after the custom-attribute result has been
                                // merged into prop.
                                CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                                /** ------Adding exchange2007 policy-------- **/
                                if (updatePolicy && CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                    ADHandler.updateEmailPolicy(domainName, loginId, distinguishedName, exchangeServerDetails);
                                }
                                /** ------Adding exchange2007 policy-------- **/

                                if (hideAddressBook != null && ex2007 && hideAddressBook.equalsIgnoreCase("false")) {
                                    ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, recipientType, hideAddressBook, exchangeServerDetails, "msExchHideFromAddressLists");
                                }
                                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("WARNING")) {
                                    break;
                                }
                            }
                        }
                    } else {

                        // Without OU restrictions the whole default naming context is searched,
                        // and the same modify, custom-attribute and mail steps run once.
                        error = ADHandler.searchAndModifyUser(domainName,
                                loginId, defaultNamingContext, searchString,
                                StrUtil.getContainerDNFromDN(updateDN),
                                password, propList, modifyList, tsList,
                                winNTAttributeList, groupList, false);
                        prop = AddUserErrorHandler.getSingleUserErrorMessage(rb,domainName, searchString,samAccountName, distinguishedName, groupList, error,
                                rb.getString("admp.reports.common.status_msg.successfully_updated"));

                        if (!customList.isEmpty()) {
                            NativeError customError = ADHandler
                                    .searchAndModifyUser(domainName, loginId,
                                            defaultNamingContext,
                                            searchString, StrUtil.getContainerDNFromDN(updateDN),
                                            null, customList, new ArrayList(),
                                            new ArrayList(), new ArrayList(),
                                            new ArrayList(), false);
                            AddUserErrorHandler.setSingleUserCustomAttributesError(rb,
                                    prop, customError, searchString);
                        }

                        CREATION_STATUS = prop
                                .getProperty("CREATION_STATUS");
                        /** ------Adding exchange2007 policy-------- **/
                        if (updatePolicy) {
                        	if ( CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")){
                                ADHandler.updateEmailPolicy(domainName, loginId, distinguishedName, exchangeServerDetails);
                            }
                        }

                        /** ------Adding exchange2007 policy-------- **/
                        if(hideAddressBook != null && ex2007 && hideAddressBook.equalsIgnoreCase("false")) {
                            ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, recipientType, hideAddressBook,  exchangeServerDetails, "msExchHideFromAddressLists");
                        }

                    }

                    // Follow-up changes (group removals, rename, home folders) run only when the
                    // status is present and neither SEVERE nor WARNING.
                    if (CREATION_STATUS != null
                            && !CREATION_STATUS
                                    .equalsIgnoreCase("SEVERE") && !CREATION_STATUS
                                    .equalsIgnoreCase("WARNING")) {

                        if (distinguishedName != null) {

                            // Groups in the pre-edit MEMBER_OF that are missing from the submitted
                            // MEMBER_OF are the removals. For example, before [A, B] and after [B]
                            // gives memberList [A]. Matching relies on equals of the Properties
                            // entries.
                            ArrayList bmList = (ArrayList) bmBean
                                    .get("MEMBER_OF"); // NO I18N
                            ArrayList amList = (ArrayList) bean.get("MEMBER_OF"); // NO I18N
                            ArrayList memberList = new ArrayList();
                            ArrayList removeList = new ArrayList();
                            for (int i = 0; i < bmList.size(); i++) {
                                if (!amList.contains(bmList.get(i))) {
                                    memberList.add(bmList.get(i));
                                }
                            }
                            String primaryGroupId = (String) bean
                                    .get("PRIMARY_GROUP_ID"); // NO I18N
                            if (memberList != null && !memberList.isEmpty()) {
                                for (Object object : memberList) {
                                    Properties proper = (Properties) object;
                                    String objectRID = proper
                                            .getProperty("objectRID"); // NO I18N
                                    String remGrpDistinguishedName = proper
                                            .getProperty("Distinguished_Name");
                                    // The primary group, whose RID equals PRIMARY_GROUP_ID, is
                                    // never removed here. Every other dropped group's DN is also
                                    // added to groupList so the audit's memberOf entry lists it.
                                    if (!objectRID.equals(primaryGroupId)) {
                                        groupList
                                                .add(remGrpDistinguishedName);
                                        removeList.add(objectRID);
                                    }
                                }
                                if (removeList != null && !removeList.isEmpty()) {
                                    // One change entry naming the member attribute with the user's
                                    // DN and a fixed control code is built once and reused for
                                    // every group removal.
                                    ArrayList list = new ArrayList();
                                    Properties p = new Properties();
                                    p.put("ATTRIB_VALUE", distinguishedName);
                                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                                    p.put("DATA_HANDLER_TYPE", new Long(3));
                                    p.put("ATTRIB_LDAP_NAME", "member");
                                    p.put("DW_CONTROL_CODE", new Long(4));
                                    list.add(p);

                                    for (int i = 0; i < removeList.size(); i++) {
                                        // RIDs are turned into group SIDs through the session
                                        // group list, and groups with no SID are skipped. A
                                        // failure on one group is printed and the remaining groups
                                        // are still processed.
                                        String groupSid = UserMgmtUtil
                                                .getGroupSIDfromRID(
                                                        (String) removeList
                                                                .get(i),
                                                        primaryGroupList);
                                        out.log(Level.INFO,"Removing User from the Group : "+groupSid); // NO I18N
                                        if (groupSid != null) {
                                            try {
                                                ADHandlerForMgmt.modifyGroup(
                                                        domainName, loginId,
                                                        groupSid,
                                                        distinguishedName,
                                                        list, null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            // The primary group is appended to the submitted membership so the
                            // redisplayed form shows it alongside the other groups.
                            Properties PRIMARY_GROUP = (Properties) bean
                                    .get("PRIMARY_GROUP"); // NO I18N
                            amList.add(PRIMARY_GROUP);
                            bean.set("MEMBER_OF", amList); // NO I18N

                            // The form's proxyAddress field is refreshed from
                            // EMAIL_PROXY_ADDRESSES for redisplay.
                            bean.set("proxyAddress", bean
                                    .get("EMAIL_PROXY_ADDRESSES")); // NO I18N

                            // A changed name is applied by a separate call after the attribute
                            // modify, using the DN taken from the listener's props.
                            if (userName != null && !userName.equals("")) {
                                out.log(Level.INFO,"Modifying Name Attribute :"+userName+" for the User : "+distinguishedName );
                                ADHandlerForMgmt.modifyUserFullName(domainName,
                                        loginId, distinguishedName, userName,
                                        null);
                            }
                            // One access-control entry for the user's DN is built once and given
                            // to both folder creations below.
                            ArrayList aceList = new ArrayList();
                            Properties ps = new Properties();
                            ps.put("ACCESS_MASK", new Long(2032127));
                            ps.put("ACE_TYPE", new Long(0));
                            ps.put("INHERIT_TYPE_FLAG", new Long(3));

                            ps.put("DN", updateDN);
                            aceList.add(ps);

                            // A folder is created only for paths starting with a backslash. Local
                            // paths and empty values are skipped, and the result is recorded in
                            // prop under "homeDir".
                            if (!remoteHomeDir.equals("")
                                    && remoteHomeDir.startsWith("\\")) {
                                try {
                                    NativeError nativeError = ADHandlerForMgmt
                                            .createFolder(domainName, loginId,
                                                    remoteHomeDir, null,
                                                    distinguishedName, aceList,
                                                    536870912L);
                                    AddUserErrorHandler.setSingleUserHFError(rb, domainName,
                                            prop, nativeError, "homeDir"); // NO I18N
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The same rule applies to the terminal-service home folder, with the
                            // result recorded under "tsHomeDir".
                            if (!tsRemoteHomeDir.equals("")
                                    && tsRemoteHomeDir.startsWith("\\")) {
                                try {
                                    NativeError nativeError = ADHandlerForMgmt
                                            .createFolder(domainName, loginId,
                                                    tsRemoteHomeDir, null,
                                                    distinguishedName, aceList,
                                                    536870912L);
                                    AddUserErrorHandler.setSingleUserHFError(rb, domainName,
                                            prop, nativeError, "tsHomeDir"); // NO I18N
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The result page receives the submitted password, which may be null.
                    request.setAttribute("password", password); // NO I18N
                    // These entries are appended after all directory writes, so they only feed the
                    // audit record: memberOf (including removed groups), the new name and the
                    // password with its localized display name.
                    if (groupList != null && !groupList.isEmpty()) {
                        Properties grpList = new Properties();
                        grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                        grpList.put("ATTRIB_VALUE_COUNT", Long.valueOf(2));
                        grpList.put("ATTRIB_VALUE", groupList);
                        propList.add(grpList);
                    }
                    if (userName != null && !userName.equals("")) {
                        Properties nameList = new Properties();
                        nameList.put("ATTRIB_LDAP_NAME", "name");
                        nameList.put("ATTRIB_VALUE", userName);
                        propList.add(nameList);
                    }
                    if (password != null) {
                        Properties pwdProps = new Properties();
                        pwdProps.put("ATTRIB_LDAP_NAME", "password");
                        pwdProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.password")); // NO I18N
                        pwdProps.put("ATTRIB_VALUE", password);
                        propList.add(pwdProps);
                    }
                    /** SINGLE USER MODIFICATION AUDIT **/
                    System.out.println("Single user modification error prop: "+prop);
                    // Records the modification with the change lists and the status message
                    // against this user's audit object.
                    TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mod_sing_user.mgmtname.mod_sing_user"),samAccountName,domainName,propList, modifyList, winNTAttributeList, tsList,null, prop.getProperty("STATUS_MESSAGE"), (Long)audit_info.get("object_id"), auditDataObj,rb);
                    ArrayList creationMsg;
                    // The status defaults to STATUS_MESSAGE. If CREATION_MESSAGE holds entries,
                    // each one overwrites it, so only the last is kept, formatted as "<error code
                    // label> - <code> : <localized message><native message>".
                    String status = prop.getProperty("STATUS_MESSAGE"); //NO I18N
                    if((creationMsg = (ArrayList) prop.get("CREATION_MESSAGE")) != null && !creationMsg.isEmpty()){

                        for (int i = 0; i < creationMsg.size(); i++) {

                            Hashtable creationMessage = (Hashtable) creationMsg
                                    .get(i);
                            status = rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " //NO I18N
                                    + creationMessage.get("ERROR_CODE") + " : " //NO I18N
                                    + rb.getString((String) creationMessage.get("ERROR_MESSAGE")) //NO I18N
                                    + creationMessage
                                            .get("NATIVE_ERROR_MESSAGE"); // NO I18N

                        }

                    }
                    // The final status is attached to this user's audit object and the audit data
                    // is persisted once per user.
                    audit_info.put("error_msg", status);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    CommonUtil.getPersistence().update(auditDataObj);
                }
                String LOGON_NAME = (String) bean.get("LOGON_NAME"); // NO I18N
                String upnPrefix = "", upnSuffix = "";

                int dnsNameIndex = LOGON_NAME.lastIndexOf("@");
                if (dnsNameIndex > 0) {
                    upnPrefix = LOGON_NAME.substring(0, dnsNameIndex);
                    upnSuffix = LOGON_NAME.substring(dnsNameIndex + 1);
                } else {
                    upnPrefix = LOGON_NAME;
                    upnSuffix = properties.getProperty("DOMAIN_DNS_NAME");
                }
                bean.set("LOGON_NAME", upnPrefix, false);
                bean.set("UPN_SUFFIX", upnSuffix);
                request.setAttribute("statusProps", prop); // NO I18N
                // Only a SUCCESS status refreshes the clone. After a WARNING or failure, the next
                // submit still compares against the older snapshot.
                String CREATION_STATUS = (String)prop.get("CREATION_STATUS");
                if(CREATION_STATUS != null && CREATION_STATUS.equalsIgnoreCase("SUCCESS")){
                    updateBean = true;
                }
            } else {
                // Load path. Nothing is read, and the clone is left alone, unless a guid parameter
                // is present.
                String guid = request.getParameter("guid");
                if (guid != null) {
                    updateBean = true;
                    // The bean is reset from the mapping and privilege checks are turned off while
                    // it is filled from directory data.
                    bean.initialize(mapping);
                    bean.setCheckPrivilege(false);
                    // The DN and sAMAccountName come from the stored user row when one exists.
                    // Otherwise they are filled later from the directory read.
                    Row r = DirectoryObjectAPI.getInstance().getUserObject(
                            guid);
                    String distinguishedName = null, objectName = null;
                    if (r != null) {
                        distinguishedName = (String) (r
                                .get("DISTINGUISHED_NAME")); // NO I18N
                        objectName = (String) (r.get("SAM_ACCOUNT_NAME"));
                    }
                    // Keeps the text between the braces, e.g. "{abc-123}" becomes "abc-123". This
                    // bare form is used for the GUID bind string and the terminal-service lookup.
                    guid = guid.substring(guid.indexOf("{") + 1, guid
                            .indexOf("}"));
                    String bindString = "";
                    // Binds by DN when it is known, else by the "<GUID=...>" form.
                    if (distinguishedName == null) {
                        bindString = "<" + "GUID=" + guid + ">"; // NO I18N
                    } else {
                        bindString = distinguishedName;
                    }

                    // The attributes to read are every configured user attribute's LDAP name, any
                    // custom attributes configured for "userModification", and legacyExchangeDN,
                    // which is needed to derive the admin group.
                    ArrayList<String> attrList = new ArrayList<String>();
                    ArrayList<Hashtable> userList = AddUserHandler.getInstance().getAttributeDetailsFromDB();
                    for (Hashtable hash : userList) {
                        attrList.add((String) (hash.get("ATTRIB_LDAP_NAME"))); // NO I18N
                    }
                    Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userModification"); // NO I18N
                    if (customAttribProp.size() > 0) {
                        String[] customLdapNames = ((String[]) (String[]) customAttribProp.get("customAttribLDAPName"));
                        for (int i = 0; i < customLdapNames.length; i++) {
                            attrList.add(customLdapNames[i]);
                        }
                    }
                    attrList.add("legacyExchangeDN"); //NO I18N
                    Properties userDetails = ADHandler.getObjectProperties(domainName, loginId, bindString,attrList);
                    
                    /** User Management TS Properties **/
                    ArrayList tslist = new ArrayList();
                    tslist.add("TerminalService");
                    Properties tsDetails = ADHandler.getUserTerminalObjects(domainName,loginId,guid,tslist);
                    out.log(Level.INFO,"Terminal Properties : "+tsDetails);
                    if(tsDetails != null)
                        userDetails.putAll((Properties)tsDetails.get("TerminalService")) ;
                    
                    // The SID attribute is checked under both spellings, and its first value is
                    // kept in the session.
                    ArrayList objectList = (ArrayList) userDetails.get("objectSid");
                    if(objectList == null){
                        objectList = (ArrayList) userDetails.get("objectSID");
                    }
                    String objectSID = (String) objectList.get(0);
                    session.setAttribute("objectSID", objectSID); //NO I18N
                    out.log(Level.INFO,"Property Values are : "+userDetails);
                    // The names are filled from the directory read only when the stored row did
                    // not supply them.
                    if (objectName == null) {
                        ArrayList valueList = (ArrayList) (userDetails
                                .get("sAMAccountName")); // NO I18N
                        if(valueList != null)
                            objectName = (String) (valueList.get(0));
                    }
                    if (distinguishedName == null) {
                        ArrayList valueList = (ArrayList) (userDetails
                                .get("distinguishedName")); // NO I18N
                        if(valueList != null)
                            distinguishedName = (String) (valueList.get(0));
                    }
                    ArrayList legacyDNList = (ArrayList) (userDetails.get("legacyExchangeDN"));
                    String legacyDN ="";
                    if(legacyDNList != null){
                        legacyDN = (String) (legacyDNList.get(0));
                    }
                    // legacyExchangeDN is cut before its last "/cn=recipients/cn=", matched in any
                    // case, and the rest becomes the admin group. For example,
                    // "/o=Org/ou=Grp/cn=Recipients/cn=ann" becomes "/o=Org/ou=Grp". When the
                    // attribute is absent this stays "".
                    int index = legacyDN.toLowerCase().lastIndexOf("/cn=recipients/cn=");
                    if(index != -1){
                        legacyDN = legacyDN.substring(0,index);
                    }
                    bean.set("MS_EXCH_ADMIN_GROUP",legacyDN);
                    // Later update submits read this DN back as updateDN.
                    session.setAttribute("updateDN", distinguishedName); // NO I18N
                    // The can't-change-password flag and its USER_FLAGS value are set only when
                    // the check is true, so the reset bean keeps its defaults otherwise.
                    boolean userCannotChangePassword = ADHandlerForMgmt.checkCantChangePassword(domainName, loginId, objectName, distinguishedName);
                    if(userCannotChangePassword){
                        bean.set("USER_CANT_CHANGE_PWD", userCannotChangePassword);
                        bean.set("USER_FLAGS", 64);
                    }

                    String mailEnabled = "no";
                    String mailNickName = null;
                    String targetAddress = null;
                    String homeMDB = null;

                    // Reads the alias, target address and mailbox store. Alias plus target address
                    // gives "mail", alias plus store gives "mailBox", and anything else leaves
                    // "no". When all three are present, "mail" wins because it is tested first.
                    for (Hashtable hash : userList) {
                        String column = (String) hash.get("ATTRIB_COLUMN_NAME"); // NO I18N
                        if (column.equals("MAIL_ALIAS") || column.equals("ME_MAIL_ALIAS") || column.equals("TARGET_ADDRESS") || column.equals("MAIL_BOX_STORE")) { // No I18N
                            ArrayList<String> valueList = (ArrayList<String>) userDetails.get((String) hash.get("ATTRIB_LDAP_NAME")); // NO I18N
                            if (valueList != null && !valueList.isEmpty()) {
                                if (column.equals("MAIL_ALIAS") || column.equals("ME_MAIL_ALIAS")) { // No I18n
                                    mailNickName = valueList.get(0);
                                } else if(column.equals("TARGET_ADDRESS")) { //No I18N
                                    targetAddress = valueList.get(0);
                                } else if(column.equals("MAIL_BOX_STORE")){ //No I18N
                                    homeMDB = valueList.get(0);
                                }
                            }
                        }
                    }
                    if(mailNickName != null && targetAddress != null){
                        mailEnabled = "mail"; // No i18n
                    } else if(mailNickName != null && homeMDB != null){
                        mailEnabled = "mailBox"; // No I18N
                    }
                    bean.set("mailEnabled", mailEnabled); // No I18N
                    out.log(Level.INFO,"Mail Enabled Action : "+mailEnabled);
                    Set extendedLdapList = ExtendedAttributesUtil.getDistinctMembersList("ATTRIB_COLUMN_NAME");

                    // Fills the bean column by column and skips DN and GUID. RELATIONAL_TYPE 1
                    // columns pass their whole value list. TS_ columns pass a plain non-empty
                    // value. Extended columns pass the first value. Other columns are copied only
                    // when MODIFY_ID is present and below 1600, and the rest are left as
                    // initialized.
                    for (Hashtable hash : userList) {
                        String column = (String) hash.get("ATTRIB_COLUMN_NAME"); // NO I18N
                        Integer attribId = (Integer) hash.get("ATTRIB_ID"); // NO I18N
                        if (column.equalsIgnoreCase("DISTINGUISHED_NAME") || column.equalsIgnoreCase("OBJECT_GUID")) {
                            continue;
                        }

                        Integer relationalType = (Integer) hash.get("RELATIONAL_TYPE"); // NO I18N
                        Object value = "-";
                        ArrayList<String> valueList = null;
                        if (relationalType.equals(1)) {
                            valueList = (ArrayList<String>) userDetails.  get((String) hash.get("ATTRIB_LDAP_NAME")); // NO I18N
                            UserAttributeHandler.modifyMultipleValuedAttributes(bean, domainName, loginId, column, valueList, primaryGroupList,mailEnabled);
                        } else {

                            if (column.startsWith("TS_")) {
                                value = userDetails.get((String) hash.get("ATTRIB_LDAP_NAME")); // NO I18N
                                if (value != null && !value.equals("")) {
                                    UserAttributeHandler.modifySingleValuedAttributes(bean, domainName, column, value, mailEnabled);
                                }
                            } else if (extendedLdapList.contains(column)) {
                                valueList = (ArrayList<String>) userDetails.get((String) hash.get("ATTRIB_LDAP_NAME")); // NO I18N
                                if (valueList != null && !valueList.isEmpty()) {
                                    value = valueList.get(0);
                                    UserAttributeHandler.modifySingleValuedAttributes(bean, domainName, column, value, mailEnabled);
                                }
                            } else if (hash.get("MODIFY_ID") != null && (Long) hash.get("MODIFY_ID") < 1600) {  // NOI18N
                                valueList = (ArrayList<String>) userDetails.get((String) hash.get("ATTRIB_LDAP_NAME")); // NO I18N
                                if (valueList != null && !valueList.isEmpty()) {
                                    value = valueList.get(0);
                                    UserAttributeHandler.modifySingleValuedAttributes(bean, domainName, column, value, mailEnabled);
                                }
                            }

                        }
                    }

                    // Setting special cases
                    UserAttributeHandler.modifyGeneralValuedAttributes(request, bean, domainName, loginId, properties, primaryGroupList);

                    // The three custom-attribute arrays are parallel by index. "ts" names take the
                    // plain merged value, which may be null. Other names take the first list
                    // value, and boolean types become "TRUE" or "FALSE" through getBooleanValue. A
                    // missing value gives "".
                    if (customAttribProp.size() > 0) {
                        String[] customDisplayNames = ((String[]) (String[]) customAttribProp.get("customAttribDisplayName"));
                        String[] customLdapNames = ((String[]) (String[]) customAttribProp.get("customAttribLDAPName"));
                        String[] customDataTypes = ((String[]) (String[]) customAttribProp.get("customAttribDataType"));
                        String[] customLdapValues = new String[customDisplayNames.length];

                        for (int i = 0; i < customDisplayNames.length; i++) {
                            String value = "";
                            if (customLdapNames[i].startsWith("ts")) {
                                value = (String) userDetails.get(customLdapNames[i]);

                            } else {
                                ArrayList valueList = (ArrayList) userDetails.get(customLdapNames[i]);
                                if (valueList != null && !valueList.isEmpty()) {
                                    value = (String) valueList.get(0);
                                    if (customDataTypes[i].equalsIgnoreCase("boolean")) {
                                        value = AddUserClientUtil.getBooleanValue(value).toString().toUpperCase();
                                    }
                                }
                            }

                            customLdapValues[i] = value;
                        }

                        bean.set("CUSTOM_ATTRIB_DISPLAY_NAME",customDisplayNames);
                        bean.set("CUSTOM_ATTRIB_LDAP_NAME", customLdapNames);
                        bean.set("CUSTOM_ATTRIB_LDAP_VALUE", customLdapValues);

                    }

                    // getExchangeServers is read as [display names, DNs]. With no servers, a
                    // single localized placeholder with DN "0" is shown.
                    ArrayList mailServersList = new ArrayList();
                    mailServersList = ExchangeHandler.getExchangeServers(domainName);
                    ArrayList mailBoxStoresList = new ArrayList();
                    ArrayList mailServers = new ArrayList();
                    ArrayList mailServerDNs = new ArrayList();
                    ArrayList mailBoxStores = new ArrayList();
                    ArrayList mailBoxStoreDNs = new ArrayList();
                    boolean exch2007 = false;

                    if (mailServersList == null || mailServersList.isEmpty()) {
                    } else {
                        mailServers = (ArrayList) mailServersList.get(0);
                        mailServerDNs = (ArrayList) mailServersList.get(1);

                    }
                    if (mailServerDNs == null || mailServerDNs.isEmpty()) {
                        mailServers = new ArrayList();
                        mailServers
                                .add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mail_server"));
                        mailServerDNs = new ArrayList();
                        mailServerDNs.add("0");


                    } else {
                        // A blank or "0" MAIL_SERVER falls back to the first server DN. The
                        // fallback is used only to list mailbox stores and test the version; the
                        // bean's value is not changed.
                        String MAIL_SERVER = (String) bean.get("MAIL_SERVER"); // NO I18N
                        if (MAIL_SERVER == null || MAIL_SERVER.equals("0")
                                || MAIL_SERVER.equals("")) {
                            MAIL_SERVER = (String) mailServerDNs.get(0);
                        }
                        mailBoxStoresList = ExchangeHandler.getMailBoxStores(
                                domainName, MAIL_SERVER);
                        if(ExchangeUtil.checkExchange2007(MAIL_SERVER)){
                            exch2007 = true;
                        }

                    }
                    // Mailbox stores follow the same [names, DNs] shape and placeholder rule as
                    // the servers.
                    if (mailBoxStoresList == null || mailBoxStoresList.isEmpty()) {
                    } else {
                        mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
                        mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
                    }
                    if (mailBoxStores == null || mailBoxStores.isEmpty()) {
                        mailBoxStores = new ArrayList();
                        mailBoxStores
                                .add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mailbox_stores"));
                        mailBoxStoreDNs = new ArrayList();
                        mailBoxStoreDNs.add("0");


                    }


                    String owaccess = (String) bean.get("owaccess"); // NO I18N
                    String pop = (String) bean.get("pop"); // NO I18N
                    String imap = (String) bean.get("imap"); // NO I18N
                    ArrayList<String> PROTOCOL_SETTINGS = new ArrayList<String>();
                    // Protocol settings are built only when servers exist, from the owaccess, pop
                    // and imap values and the version of the bean's MAIL_SERVER.
                    if (mailServersList == null || mailServersList.isEmpty()) {
                    } else {
                        String MAIL_SERVER = (String) bean.get("MAIL_SERVER"); // NO I18N
                        Integer version = ExchangeUtil.getExchangeServerType(MAIL_SERVER);
                        PROTOCOL_SETTINGS =bean.getProtocolSettings(owaccess, pop, imap,version);
                        bean.set("PROTOCOL_SETTINGS", PROTOCOL_SETTINGS);
                    }

                    // The form's dropdowns read these four lists.
                    bean.set("mailServers", mailServers); // NO I18N
                    bean.set("mailServerDNs", mailServerDNs); // NO I18N
                    bean.set("mailBoxStores", mailBoxStores); // NO I18N
                    bean.set("mailBoxStoreDNs", mailBoxStoreDNs); // NO I18N

                }
            }

            // The snapshot is saved after a load or a successful update. The next update compares
            // the submitted bean against it.
            if (updateBean) {
                CSVUserBean clonedBean = (CSVUserBean) bean.getClone(bean);
                session.setAttribute("CLONE_BEAN", clonedBean);
            }
            // The domain and configured-domain list are published on both paths so the page can
            // render the domain selector.
            session.setAttribute("userCreationDomain", domainName);
            request.setAttribute("domainProps", properties);
            request.setAttribute("domainList", HDTDomainHandler
                    .getConfiguredList(loginId));
        } catch (LocalizedException le) {
            // A localized error message is wrapped in the "error in modifying user" template; a
            // null message is left as null.
            message = le.getMessage(rb);
            if (message != null) {
                message = MessageFormat.format(
                        rb.getString("admp.mgmt.user_mgmt.mod_sing_user.statmsg_error_in_modifying_user"),
                        message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure shows the exception's raw message.
            message = e.getMessage();
        }
        request.setAttribute("message", message); // NO I18N

        return mapping.findForward(forward);
    }

    /**
     * Searches the domain's default naming context for a user/person with the given DN and returns
     * the first value of ldapName. The caller passes an already escaped DN. Any failure, such as
     * no match or a missing attribute, is printed and yields null.
     */
    private String getObjectString(String loginName, Properties properties,
            String ldapName) {
        String string = null;
        try {
            ArrayList attrList = new ArrayList();
            attrList.add(ldapName);
            String searchString = "(&(objectClass=user)(objectCategory=person)(distinguishedName="
                    + loginName + "))";
            ArrayList list = ADHandler.getObjectsWithOutListener(properties,
                    properties.getProperty("DEFAULT_NAMING_CONTEXT"),
                    attrList, searchString);
            Properties userDetails = (Properties) list.get(0);
            ArrayList disList = (ArrayList) userDetails.get(ldapName);
            string = ((String) disList.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /** ---------Adding Custom Attributes to single user modification ---------**/
    private ArrayList getCustomAttributeList(String domainName, CSVUserBean bean){
        
        // Merges two pairs of parallel arrays by attribute name: the submitted
        // CUSTOM_ATTRIB_NAME/VALUE, where every value is kept even if empty, and the configured
        // CUSTOM_ATTRIB_LDAP_NAME/VALUE, where empty values are skipped. For example, names [dept,
        // dept] with values [a, b], plus configured [dept] with [""], gives dept = [a, b].
        ArrayList customList = new ArrayList();
        
        String[] customLdapNames = (String[]) (String[]) bean.get("CUSTOM_ATTRIB_NAME");
        String[] customLdapValues = (String[]) (String[]) bean.get("CUSTOM_ATTRIB_VALUE");
        
        String[] confCustomLdapNameArray = (String[]) (String[]) bean.get("CUSTOM_ATTRIB_LDAP_NAME");
        String[] confCustomLdapValueArray = (String[]) (String[]) bean.get("CUSTOM_ATTRIB_LDAP_VALUE");

        // The table maps each attribute name to its accumulated value list, so a repeated name
        // adds values instead of replacing them.
        Hashtable customTable = new Hashtable();
        
        for (int i = 0; i < customLdapNames.length; i++) {

            ArrayList customValueList = (ArrayList) customTable.get(customLdapNames[i]);

            if (customValueList == null) {
                customValueList = new ArrayList();
            }
            customValueList.add(customLdapValues[i]);
            customTable.put(customLdapNames[i], customValueList);

        }

        for (int i = 0; i < confCustomLdapNameArray.length; i++) {

            ArrayList customValueList = (ArrayList) customTable.get(confCustomLdapNameArray[i]);

            if (customValueList == null) {
                customValueList = new ArrayList();
            }
            if (!confCustomLdapValueArray[i].equals("")) {
                customValueList.add(confCustomLdapValueArray[i]);
            }
            customTable.put(confCustomLdapNameArray[i], customValueList);

        }

        // Hashtable key order is unspecified, so the order of the returned entries can vary
        // between calls.
        Enumeration enumeration = customTable.keys();

        while (enumeration.hasMoreElements()) {

            String attributeName = (String) enumeration.nextElement();
            ArrayList values = (ArrayList) customTable.get(attributeName);

            // Names whose lists stayed empty produce no entry. Each value is passed through the
            // domain's format substitution before use.
            if (values != null && values.size() > 0) {
            	ArrayList values2 = new ArrayList();
            	for(Object object : values)
            	{
            		String format = (String)object;
            		format = FormatClientUtil.getFormatValue(domainName,format,bean,new ArrayList());
            		values2.add(format);
            	}
            	// A single value is stored as-is and several values as a list, with
            	// ATTRIB_VALUE_COUNT giving the count in either case.
            	int count = values2.size();
                Hashtable hash = new Hashtable();
                hash.put("ATTRIB_LDAP_NAME", attributeName);
                hash.put("DATA_HANDLER_TYPE", (long) 3);
                hash.put("ATTRIB_VALUE_COUNT", new Long(count));
                if (count == 1) {
                    hash.put("ATTRIB_VALUE", values2.get(0));
                } else {
                    hash.put("ATTRIB_VALUE", values2 );
                }
                customList.add(hash);
            }

        }
        return customList;
    }

}
