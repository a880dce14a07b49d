/*
 * Backs the web form that creates and edits user-creation templates by filling the bean's
 * attribute store, reached through the inherited set and get, and by writing that store back. For
 * a new template, init sets defaults and choice lists, then hands off to
 * initDomainSpecificAttributes, which fills the domain-bound lists and then calls initPermissions.
 * modifyTemplate loads a stored template, converts its values into the form's keys and rebuilds
 * the same lists around them. saveTemplate runs the request-driven set* steps, collects the
 * attribute names worth saving, computes a few encoded values and passes the tables to
 * UserTemplateHandler as a new or updated template. The methods share conventions that must change
 * together: the LCS option flag 0/1/16/17, the sip:/tel: prefix, "0" as the placeholder DN, the
 * exclude-policies string, "on"/"checked" checkboxes, and the group list kept in the session as
 * userCreationGroupList.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserCreationScriptHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Declares no fields of its own. Every value lives in the attribute store behind the inherited set
 * and get, keyed by names that the form, saveTemplate and modifyTemplate must agree on. Callers
 * fill the store with init for a new template, or with modifyTemplate for an existing one, and
 * saveTemplate reads the same keys back.
 */
public class UserTemplateBean extends UserBean
{
    /**
     * Prepares the store for a new template. It sets a unique default name, the naming-format
     * choices, the organization lists, and the terminal-session and account-expiry choices. It
     * then adds the custom attribute names and finally everything tied to a domain, through
     * initDomainSpecificAttributes. Any exception inside the try is printed and swallowed, so the
     * caller gets a partly filled store rather than an error when a lookup fails part way.
     */
    public void init(HttpServletRequest request) throws Exception
    {
        Locale locale = request.getLocale();
        // The bundle for the request's locale supplies every label set below, so all the lists
        // built here come out in the requesting user's language.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try
        {
            // The operation parameter is kept in the store. Only the value new triggers the
            // naming-format defaults further down.
            String operation = request.getParameter("operation");
            set("operation", operation);
            HttpSession session = request.getSession();
            // The session login id scopes both the template lookup here and the domain and group
            // lookups made later in initDomainSpecificAttributes.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            // default template name 
            ArrayList templates = UserTemplateHandler.getTemplates(loginId, "TEMPLATE_NAME", Boolean.valueOf(true));
            // Only the names are needed for the collision check below. Each entry returned by
            // getTemplates is a Hashtable, and its TEMPLATE_NAME value is collected.
            ArrayList nameList = new ArrayList();
            for (int i = 0; i < templates.size(); i++)
            {
                nameList.add(((Hashtable) templates.get(i)).get("TEMPLATE_NAME"));
            }

            // 1000 is choosen to avoid infinite loop
            boolean isExists = false;
            String name = null;
            // Tries the numbered default name for i = 1, 2, … and stops at the first one that is
            // not already taken, comparing without regard to case. For example, if the names for 1
            // and 2 exist but not 3, the loop breaks at i = 3. If all 999 candidates are taken,
            // the loop ends without a break and name holds the candidate for 999, which already
            // exists.
            for (int i = 1; i < 1000; i++)
            {
                isExists = false;
                // MessageFormat substitutes i into the bundle pattern, so the wording comes from
                // the locale and only the number changes between tries.
                name = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_template.text.templateuser"), i);
                for (int j = 0; j < nameList.size(); j++)
                {
                    String tempName = (String) nameList.get(j);
                    // The inner loop does not stop at a match. One match is enough to reject the
                    // candidate; later matches only set the flag again.
                    if (name.equalsIgnoreCase(tempName))
                    {
                        isExists = true;
                    }
                }
                if (isExists == false)
                {
                    break;
                }
            }
            set("TEMPLATE_NAME", name);
            set("TEMPLATE_DESCRIPTION", "");

            // naming formats
            setNamingFormats(request);

            // default values
            if (get("operation").equals("new"))
            {
                // Only a brand-new template (operation new) gets its naming-format attributes
                // preloaded from the stored default settings. A failure here is printed, and the
                // rest of init continues without those defaults.
                try
                {
                    Hashtable hash = FormatClientUtil.getDefaultNamingFormatSettings();
                    // formatColumnNames lists the attribute names. Each is set to whatever the
                    // defaults table holds under the same key.
                    for (int i = 0; i < UserMgmtUtil.formatColumnNames.length; i++)
                    {
                        set(UserMgmtUtil.formatColumnNames[i], hash.get(UserMgmtUtil.formatColumnNames[i]));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // account options
            String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(
                    System.currentTimeMillis()));
            set("accountExpiresValue", dateString);
            
            // organization
            String[] ldapNameArray = {"TITLE", "COMPANY", "DEPARTMENT", "OFFICE"};
            // The three arrays are parallel. Index i pairs the LDAP attribute name, the name used
            // to look up configured organization values, and the store key that receives the list.
            // For example, index 2 reads the DEPT values into deptList.
            String[] attribNameArray = {"TITLE", "COMPANY", "DEPT", "OFFICE"};
            String[] attribListNameArray = {"titleList", "companyList", "deptList", "officesList"};
            for (int i = 0; i < ldapNameArray.length; i++)
            {
                // This overload lists only the configured values. modifyTemplate uses the other
                // overload, so that a template's stored value missing from the configuration is
                // still offered.
                setOrgAttribList(ldapNameArray[i], attribNameArray[i], attribListNameArray[i], rb);
            }

            // home folder
            set("homeDriveList", UserMgmtUtil.homeDriveList);
            set("HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size() - 1));

            // terminal services home folder
            set("tsHomeDriveList", UserMgmtUtil.homeDriveList);

            // session get values
            set("disconnectionValues", UserMgmtUtil.sessionValuesList);
            // The session labels are built by translating each resource key of sessionLabelList in
            // order, so label i lines up with value i of sessionValuesList. The same pair of lists
            // serves the disconnection, active-session and idle-session drop-downs.
            ArrayList sessionLabels = new ArrayList();
            for (int i = 0; i < UserMgmtUtil.sessionLabelList.size(); i++)
            {
                sessionLabels.add(i, rb.getString(UserMgmtUtil.sessionLabelList.get(i)));
            }
            set("disconnectionLabel", sessionLabels);
            set("activeSessionValues", UserMgmtUtil.sessionValuesList);
            set("activeSessionLabel", sessionLabels);
            set("idleSessionValues", UserMgmtUtil.sessionValuesList);
            set("idleSessionLabel", sessionLabels);
            
            // Account options
            set("accountExpiresOptions", UserTemplateUtil.accountExpiresOptions);
            // These ten labels are stored beside accountExpiresOptions as a separate array, so any
            // pairing between the two is by position. setAccountExpires later selects the option
            // that matches a stored expiry.
            String[] accountExpiresOptionValues = {
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_never"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_end_of"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_7_days"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_15_days"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_1_month"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_2_months"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_3_months"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_6_months"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_1_year"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_custom")};
            set("accountExpiresOptionValues", accountExpiresOptionValues);
            
            // Getting the Custom Attribute List
            Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
            // When the returned Properties is empty, neither array is set. Otherwise its two
            // entries hold String arrays of display names and LDAP names, which
            // setCustomAttributeValues later indexes in parallel.
            if (customAttribProp.size() > 0)
            {
                String[] customDisplayNames = (String[]) customAttribProp.get("customAttribDisplayName");
                String[] customLdapNames = (String[]) customAttribProp.get("customAttribLDAPName");
                set("CUSTOM_ATTRIB_DISPLAY_NAME", customDisplayNames);
                set("CUSTOM_ATTRIB_LDAP_NAME", customLdapNames);

            }
            // Runs last because the domain-bound values (groups, mail servers, container,
            // permissions) depend on a chosen domain and are reset there on every call.
            // modifyTemplate reuses it for the same purpose.
            initDomainSpecificAttributes(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Fills everything that depends on the template's domain: the domain choice, the group
     * membership defaults, the LCS and mail-server lists, the default container, empty manager and
     * logon restrictions, and the default permissions. Besides the store, it writes the group list
     * to the session under userCreationGroupList. Exceptions are printed and swallowed, leaving
     * whatever was set before the failure.
     */
    public void initDomainSpecificAttributes(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        try
        {
            // The domain comes from templateDomainName when the form posted one. Otherwise it is
            // chosen from the domains this login is authorized for.
            String domainName = request.getParameter("templateDomainName");
            Properties domainProps = null;
            if(domainName==null){
                // Prefers the configured default domain when the login is authorized for it, and
                // otherwise takes the first authorized domain. With no authorized domains,
                // domainName stays null and is passed on as such. For example, authorized [a, b]
                // with default b gives b, while authorized [a, b] with default c gives a.
                ArrayList<String> domainNameList = ClientAuthorizationUtil.getAuthorizedDomainList(request,Long.valueOf(1004L));
                String defaultDomain=DomainUtil.getDefaultDomain();
                if(domainNameList.contains(defaultDomain)){
                    domainName = defaultDomain;
                }else if(!domainNameList.isEmpty()){
                    domainName = domainNameList.get(0);
                }
            }
            // DEFAULT_NAMING_CONTEXT and DOMAIN_DNS_NAME from these configured values drive the
            // group lookup, the mail server domain and the UPN suffix set below.
            domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            String defaultNamingContext = domainProps.getProperty("DEFAULT_NAMING_CONTEXT");
            set("MAIL_SERVER_DOMAIN_NAME", domainProps.getProperty("DOMAIN_DNS_NAME"));
            //get the available groups 
            ArrayList groupList = UserMgmtUtil.getGroupList(loginId, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"));
            // The session copy is stored before the reload further down. That reload only
            // reassigns the local variable, so the session keeps the list fetched here.
            session.setAttribute("userCreationGroupList", groupList);

            //get the domain names 
            ArrayList domainDetailsList = HDTDomainHandler.getConfiguredList((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
            // Only the DOMAIN_NAME of each configured domain is kept, giving a plain list of names
            // for the domain drop-down.
            ArrayList<String> domainList = new ArrayList<String>();
            for (Object object : domainDetailsList)
            {
                Properties properties = (Properties) object;
                domainList.add(properties.getProperty("DOMAIN_NAME"));
            }
            set("domainList", domainList);
            set("TEMPLATE_DOMAIN_NAME", domainName);

            //Group Properties
            //Domain user and primary group
            ArrayList<Properties> MEMBER_OF = new ArrayList<Properties>();

            // load the groups of the domain when none are available yet
            if (groupList == null || groupList.isEmpty() == true)
            {
                // When the group list is null or empty, GroupHandler.init is asked to load the
                // domain's groups and the list is read again, so the RID lookup below has groups
                // to search.
                GroupHandler.init(domainName, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), 109);
                groupList = UserMgmtUtil.getGroupList(loginId, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"));
            }
            // The group with RID 513 in this domain is looked up and used both as the only initial
            // membership and as the primary group. If the lookup yields null, MEMBER_OF holds that
            // null and PRIMARY_GROUP stays an empty Properties.
            Properties groupProps = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
            MEMBER_OF.add(groupProps);
            set("MEMBER_OF", MEMBER_OF);

            Properties PRIMARY_GROUP = new Properties();
            if (groupProps != null)
            {
                // A clone is stored, so that later changes to the primary group entry do not alter
                // the entry held inside MEMBER_OF.
                PRIMARY_GROUP = (Properties) groupProps.clone();
            }
            set("PRIMARY_GROUP", PRIMARY_GROUP);

            // mail enable attributes
            ArrayList mailServersList = new ArrayList();
            ArrayList mailBoxStoresList = new ArrayList();
            ArrayList mailServers = new ArrayList();
            ArrayList mailServerDNs = new ArrayList();
            ArrayList mailBoxStores = new ArrayList();
            ArrayList mailBoxStoreDNs = new ArrayList();
            String mailBoxVersion = "";
            
            ArrayList LCSServersList = new ArrayList();
            ArrayList LCSServers = new ArrayList();
            ArrayList LCSServerDNs = new ArrayList();
            // getLCSServers answers with two parallel lists: display names at index 0 and DNs at
            // index 1. An empty DN list is replaced by a single placeholder label from the bundle,
            // paired with the DN "0". An empty outer list leaves both lists empty.
            LCSServersList = LCSServerHandler.getLCSServers(domainName);
            if (!LCSServersList.isEmpty())
            {
                LCSServers = (ArrayList) LCSServersList.get(0);
                LCSServerDNs = (ArrayList) LCSServersList.get(1);

                if (LCSServerDNs.isEmpty())
                {
                    LCSServers = new ArrayList();
                    LCSServers.add(rb.getString("admp.mgmt.user_mgmt.cre_template.text.no_live_communication_servers_available"));
                    LCSServerDNs = new ArrayList();
                    LCSServerDNs.add("0");
                }
            }
            set("LCSServers", LCSServers);
            set("LCSServerDNs", LCSServerDNs);
            
            // Mail servers come in the same two-list shape. Mailbox stores are fetched only for
            // the first server's DN. With no server DN, both server lists become a single
            // placeholder with DN "0", and the store lists then also fall back to a placeholder
            // with "0". modifyTemplate tests for that "0" DN to mean no server or store.
            mailServersList = ExchangeHandler.getExchangeServers(domainName);
            if (mailServersList != null && !mailServersList.isEmpty())
            {
                mailServers = (ArrayList) mailServersList.get(0);
                mailServerDNs = (ArrayList) mailServersList.get(1);
            }
            if (mailServerDNs != null && !mailServerDNs.isEmpty())
            {
                mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, (String) mailServerDNs.get(0));
            }
            else
            {
                mailServers = new ArrayList();
                mailServers.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mail_server"));
                mailServerDNs = new ArrayList();
                mailServerDNs.add("0");
            }
            if (mailBoxStoresList != null && !mailBoxStoresList.isEmpty())
            {
                mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
                mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
            }
            if (mailBoxStores == null || mailBoxStores.isEmpty())
            {
                mailBoxStores = new ArrayList();
                mailBoxStores.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mailbox_stores"));
                mailBoxStoreDNs = new ArrayList();
                mailBoxStoreDNs.add("0");
            }
            // Because of the fallback above, this DN list always has an element 0 here. The server
            // type is therefore requested even for the placeholder "0" when the domain has no
            // server.
            if (mailServerDNs != null && !mailServerDNs.isEmpty())
            {
                mailBoxVersion = ExchangeUtil.getExchangeServerType((String) mailServerDNs.get(0)).toString();
            }
            ArrayList mailGroupsList = new ArrayList();
            ArrayList msExchAdminGroupDisplayList = new ArrayList();
            ArrayList msExchAdminGroupDNList = new ArrayList();

            // Admin groups use the same two-list shape and the same placeholder rule when the DN
            // list is empty.
            mailGroupsList = ExchangeUtil.getExchangeAdminGroups(domainName);
            if (!mailGroupsList.isEmpty())
            {
                msExchAdminGroupDisplayList = (ArrayList) mailGroupsList.get(0);
                msExchAdminGroupDNList = (ArrayList) mailGroupsList.get(1);
                if (msExchAdminGroupDNList.isEmpty())
                {
                    msExchAdminGroupDisplayList = new ArrayList();
                    msExchAdminGroupDisplayList.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_admin_group"));
                    msExchAdminGroupDNList = new ArrayList();
                    msExchAdminGroupDNList.add("0");
                }
            }
            // The default container is derived from the domain's naming context and its OU list.
            // After this, a new template starts as not mail-enabled, with the first server, store
            // and admin-group DNs preselected. The placeholder entries above make sure the server
            // and store lists have an element 0.
            ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
            String containerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList);
            set("container", containerName);

            set("mailEnabled", "no");
            set("mailServers", mailServers);
            set("mailServerDNs", mailServerDNs);
            set("mailBoxStores", mailBoxStores);
            set("mailBoxStoreDNs", mailBoxStoreDNs);
            set("mailVersion", mailBoxVersion);
            set("MAIL_SERVER", mailServerDNs.get(0));
            set("MAIL_BOX_STORE", mailBoxStoreDNs.get(0));
            set("msExchAdminGroupDisplayList", msExchAdminGroupDisplayList);
            set("msExchAdminGroupDNList", msExchAdminGroupDNList);
            set("MS_EXCH_ADMIN_GROUP", msExchAdminGroupDNList.get(0));
            set("UPN_SUFFIX", domainProps.getProperty("DOMAIN_DNS_NAME"));

            // set the remaining attribs
            set("MANAGER", "");
            set("LOGON_TO", "");
            set("logonToPermission", "allComputers");
            set("logonSystems", "");
            set("managerText", "");
            
            // user permissions attributes
            initPermissions(domainName, rb);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Resets the permission attributes to the defaults for the domain. List-valued permissions are
     * replaced only when the default list is non-empty, string ones always become empty, and
     * Boolean ones take the default at the same index of permsBooleanPropsDefaultValues. That
     * array therefore needs at least as many entries as permsBooleanProps. modifyTemplate calls
     * this first and then overlays the stored permissions.
     */
    public void initPermissions(String domainName, AdventNetResourceBundle rb)
    {
        try
        {
            // permissions
            Hashtable permissionsTable = UserPermissionsUtil.getDefaultPermissions(domainName, rb);

            for (String string : UserPermissionsUtil.permsListProps)
            {
                ArrayList list = (ArrayList) permissionsTable.get(string);
                // An empty or missing default leaves any list already in the store untouched
                // rather than clearing it.
                if(list!=null && !list.isEmpty()) {
                    set(string, list);
                }
            }

            for (String string : UserPermissionsUtil.permsStringProps)
            {
                set(string, "");
            }

            for (int i = 0; i < UserPermissionsUtil.permsBooleanProps.length; i++)
            {
                set(UserPermissionsUtil.permsBooleanProps[i],
                        UserPermissionsUtil.permsBooleanPropsDefaultValues[i]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the choices for ten naming-format drop-downs. Each key in namingFormats gets a
     * two-element list: a table holding the format labels under "format", then a table holding the
     * rule labels under "rule". The matching key in namingFormatValues gets the same shape holding
     * codes, so position k of a label list pairs with position k of its code list.
     */
    public void setNamingFormats(HttpServletRequest request)
    {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        // The two arrays are parallel. Entry i of namingFormatValues holds the codes for entry i
        // of namingFormats, and both begin with the logon-name format.
        String[] namingFormats = {"logonNameFormat", "samNameFormat", "displayNameFormat",
                "fullNameFormat", "emailAddressFormat", "mailAliasFormat",
                "simpleDisplayNameFormat", 
                "meMailAliasFormat", "meSimpleDisplayNameFormat",
                "targetAddressFormat"};
        String[] namingFormatValues = {"logonNameFormatValues", "samNameFormatValues", "displayNameFormatValues",
                "fullNameFormatValues", "emailAddressFormatValues", "mailAliasFormatValues",
                "simpleDisplayNameFormatValues", 
                "meMailAliasFormatValues", "meSimpleDisplayNameFormatValues",
                "targetAddressFormatValues"};

        // The displayList and valueList returned by getNamingFormats are shared by every format.
        // They are cloned per key below, so the inserted entries never reach the source lists or
        // another key's copy.
        Hashtable<String, ArrayList> hashtable = FormatClientUtil.getNamingFormats(rb);
        ArrayList formatDisplayList = hashtable.get("displayList");
        ArrayList formatValueList = hashtable.get("valueList");
        
        Hashtable<String, ArrayList> ruleHashtable = FormatClientUtil.getNamingFormatRules(rb);
        ArrayList ruleDisplayList = ruleHashtable.get("displayList");
        ArrayList ruleValueList = ruleHashtable.get("valueList");
        
        for (String string : namingFormats)
        {
            ArrayList list = new ArrayList();
            Hashtable formatListTable = new Hashtable();
            // For example, with displayList [A, B], the logonNameFormat list becomes [Empty label,
            // A, B], while every other key gets [Empty label, same-as-logon-name label, A, B].
            // With codes [a, b], the value lists become [-1, a, b] and [-1, 0, a, b] to stay
            // aligned with them.
            ArrayList formatList = (ArrayList) formatDisplayList.clone();
            formatList.add(0, rb.getString("admp.common.text.Empty"));

            // The logon-name format is the only one that does not get the same-as-logon-name
            // choice at index 1.
            if (!string.equals("logonNameFormat"))
            {
                formatList.add(1,
                        rb.getString("admp.mgmt.user_mgmt.cre_template.text.same_as_logonname"));
            }

            formatListTable.put("format", formatList);
            list.add(formatListTable);

            Hashtable ruleListTable = new Hashtable();
            // Rules get no extra entries. Each key simply receives its own shallow copy of the
            // rule labels.
            ArrayList ruleList = (ArrayList) ruleDisplayList.clone();
            ruleListTable.put("rule", ruleList);
            list.add(ruleListTable);
            

            set(string, list);
        }

        for (String string : namingFormatValues)
        {
            ArrayList list = new ArrayList();
            Hashtable formatListTable = new Hashtable();
            ArrayList formatList = (ArrayList) formatValueList.clone();
            // -1 stands for the empty format
            formatList.add(0, Long.valueOf(-1L));

            // Mirrors the label-list insertions exactly. If either side changes, the other must
            // change with it, or labels and codes shift out of step by one position.
            if (!string.equals("logonNameFormatValues"))
            {
                // 0 stands for "same as logon name"
                formatList.add(1, Long.valueOf(0L));
            }

            formatListTable.put("format", formatList);
            list.add(formatListTable);

            Hashtable ruleListTable = new Hashtable();
            ArrayList ruleList = (ArrayList) ruleValueList.clone();
            ruleListTable.put("rule", ruleList);
            list.add(ruleListTable);
            

            set(string, list);
        }
    }

    
    /*
     * sets the password attributes
     */
    public void setTemplatePasswordAttributes(HttpServletRequest request) throws Exception
    {
        // PASSWORD_TYPE must already be in the store. Only the value ownpassword (in any case)
        // copies the posted enterPassword; every other type saves an empty password, so a typed
        // password is dropped when another type is chosen.
        String PASSWORD_TYPE = (String) get("PASSWORD_TYPE");
        String PASSWORD = "";

        //Password Properties
        if (PASSWORD_TYPE.equalsIgnoreCase("ownpassword"))
        {
            PASSWORD = request.getParameter("enterPassword");
        }
        else
        {
            PASSWORD = "";
        }
        set("PASSWORD", PASSWORD);
    }

    /**
     * Email addresses based on the Formats 
     * @param request
     * @param mailEnabled
     * @throws Exception
     */
    public void setEmailProxyAddressesFormats(HttpServletRequest request, String mailEnabled) throws Exception
    {
        try
        {
            // With these defaults, a mailEnabled value other than mailBox or mail yields an empty
            // address list with policies included. The mailbox and mail-enable modes read separate
            // request fields and separate include-policy flags.
            String formats = "";
            Boolean policyInclude = true;
            if (mailEnabled.equalsIgnoreCase("mailBox"))
            {
                formats = request.getParameter("formatsForProxies");
                // The flag is unboxed at the policy check below, so INCLUDE_POLICIES (or
                // ME_INCLUDE_POLICIES in mail mode) must be in the store when this mode is chosen.
                policyInclude = (Boolean) get("INCLUDE_POLICIES");
            }
            else if (mailEnabled.equalsIgnoreCase("mail"))
            {
                formats = request.getParameter("meFormatsForProxies");
                policyInclude = (Boolean) get("ME_INCLUDE_POLICIES");
            }

            // StringTokenizer treats each character of "|**|" as a delimiter and skips empty
            // tokens. For example, "first|**|second" yields the two entries first and second.
            StringTokenizer stringTokenizer = new StringTokenizer(formats, "|**|");
            ArrayList EMAIL_PROXY_ADDRESSES = new ArrayList();
            while (stringTokenizer.hasMoreTokens())
            {
                EMAIL_PROXY_ADDRESSES.add(stringTokenizer.nextToken());
            }
            set("EMAIL_PROXY_ADDRESSES", EMAIL_PROXY_ADDRESSES);
            // When policies are excluded, MS_EXCH_EXCLUDE_POLICIES gets the fixed identifier
            // string, and modifyTemplate compares against the same string to turn the include flag
            // off again on load. When policies are included, nothing is set here, so a value
            // already in the store stays.
            if (!policyInclude)
            {
                set("MS_EXCH_EXCLUDE_POLICIES","{26491CFC-9E50-4857-861B-0CB8DF22B5D7}");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Saving the attribs into the Database 
     * @param request
     * @param loginId
     * @throws Exception
     */
    public void saveTemplate(HttpServletRequest request, Long loginId)
            throws Exception
    {
        // template id 
        String templateId = request.getParameter("templateId");

        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        // The set* calls run first, so that the security, terminal, mail and password values taken
        // from the request are in the store before the name lists below read it. Only one mail
        // branch runs: mailBox gets mailbox attributes, mail gets mail-enable attributes, and any
        // other value skips both.
        setSecurityAttributes(request);
        setTerminalAttributes(request);
        // mailEnabled must be present. Nothing in this method catches exceptions, so a failure
        // here reaches the caller.
        String mailEnabled = (String) get("mailEnabled");
        if (mailEnabled.equalsIgnoreCase("mailBox"))
        {
            setExchangeAttributes(request);
            setEmailProxyAddressesFormats(request, mailEnabled);
        }
        else if (mailEnabled.equalsIgnoreCase("mail"))
        {
            setMailEnableAttributes(request);
            setEmailProxyAddressesFormats(request, mailEnabled);
        }
        setTemplatePasswordAttributes(request);
        // A posted containerText overrides the container chosen earlier. When the parameter is
        // absent, the stored value is kept.
        String containerText = request.getParameter("containerText");
        if (containerText != null)
        {
            set("container",containerText);
        }
        // attribs table contains the attributes which needs to be saved 
        ArrayList<String> toBeAddedAttributes = new ArrayList<String>();
        // checks for empty attribute values
        for (Object object : UserTemplateUtil.userTemplateAttribsCheckEmpty)
        {
            // Each entry of userTemplateAttribsCheckEmpty is a String array of attribute names. A
            // name is queued only when its stored value is non-null, and the cast requires those
            // values to be Strings.
            String[] strings = (String[]) object;
            for (String string : strings)
            {
                String attributeValue = (String) get(string);
                if (attributeValue != null)
                {
                    toBeAddedAttributes.add(string);
                }
            }
        }

        // check for attributes which needs to be saved
        for (Object object : UserTemplateUtil.userTemplateAttribsNoCheck)
        {
            // Names in userTemplateAttribsNoCheck are queued whatever their value is.
            String[] strings = (String[]) object;
            for (String string : strings)
            {
                get(string);
                toBeAddedAttributes.add(string);
            }
        }

        if (mailEnabled.equalsIgnoreCase("MailBox"))
        {
            // For mailbox templates, both Exchange property groups are queued only for non-null
            // values. The mode comparison ignores case, so MailBox and mailBox are the same mode.
            for (String string : UserTemplateUtil.userTemplateExchangePropCheckEmpty)
            {

                Object attributeValue = get(string);
                if (attributeValue != null)
                {
                    toBeAddedAttributes.add(string);
                }
            }
            for (String string : UserTemplateUtil.userTemplateExchangePropNoCheck)
            {
                Object attributeValue = get(string);
                if (attributeValue != null)
                {
                    toBeAddedAttributes.add(string);
                }
            }
        }
        else if (mailEnabled.equalsIgnoreCase("Mail"))
        {
            // Mail-enabled templates queue the check-empty group by non-null value and the
            // no-check group unconditionally. They also queue MAPI_RECIPIENT and
            // INTERNET_ENCODING, whose values are replaced by fixed constants when the table is
            // built below.
            for (String string : UserTemplateUtil.userTemplateMailEnablePropCheckEmpty)
            {
                Object attributeValue = get(string);
                if (attributeValue != null)
                {
                    toBeAddedAttributes.add(string);
                }
            }
            for (String string : UserTemplateUtil.userTemplateMailEnablePropNoCheck)
            {
                toBeAddedAttributes.add(string);
            }
            toBeAddedAttributes.add("MAPI_RECIPIENT");
            toBeAddedAttributes.add("INTERNET_ENCODING");
        }

        // LCS
        Boolean LCSEnabled = (Boolean) get("LCS_ENABLED");
        // LCS_ENABLED is always saved. It is unboxed on the next line, so it must be non-null.
        toBeAddedAttributes.add("LCS_ENABLED");
        if (LCSEnabled)
        {
            // LCS_DEVICE_LINE_URI_FORMAT and LCS_OPTION_FLAG are queued unconditionally, because
            // their values are computed from other attributes below rather than read directly. The
            // other LCS names are queued only when non-null.
            for (String string : UserTemplateUtil.userTemplateLCSAttributesFormat)
            {
                if (string.equalsIgnoreCase("LCS_DEVICE_LINE_URI_FORMAT"))
                {
                    toBeAddedAttributes.add(string);
                }
                else
                {
                    Object attributeValue = get(string);
                    if (attributeValue != null)
                    {
                        toBeAddedAttributes.add(string);
                    }
                }
            }
			for (String string : UserTemplateUtil.userTemplateLCSAttributes)
            {
                if(string.equalsIgnoreCase("LCS_OPTION_FLAG"))
                {
                    toBeAddedAttributes.add("LCS_OPTION_FLAG");
                }
                else 
                {
                    Object attributeValue = get(string);
                    if (attributeValue != null)
                    {
                        toBeAddedAttributes.add(string);
                    }
                }
              
            }
        }

        // Multi-valued attributes are held as ArrayLists and queued only when the list is
        // non-empty, so an empty selection is not saved.
        for (String string : UserTemplateUtil.userTemplateMultiValuAttribs)
        {
            ArrayList list = (ArrayList) get(string);
            if (list != null && !list.isEmpty())
            {
                toBeAddedAttributes.add(string);
            }
        }

        // mailEnabled attributes
        if (mailEnabled.equalsIgnoreCase("no"))
        {
            // ArrayList.remove drops the first occurrence only. The EMAIL_ADDRESS_FORMAT removed
            // here is added back by the check further down, so in effect only the other three
            // names stay out of a template that is not mail-enabled.
            toBeAddedAttributes.remove("PROTOCOL_SETTINGS");
            toBeAddedAttributes.remove("EMAIL_ADDRESS_FORMAT");
            toBeAddedAttributes.remove("MAIL_ALIAS_FORMAT");
            toBeAddedAttributes.remove("SIMPLE_DISPLAY_NAME_FORMAT");
        }
        // mailEnabled, PASSWORD_TYPE and PASSWORD are always saved. modifyTemplate reads
        // mailEnabled back to restore the mode.
        toBeAddedAttributes.add("mailEnabled");

        toBeAddedAttributes.add("PASSWORD_TYPE");
        toBeAddedAttributes.add("PASSWORD");

        // Country Code based Settings
        Integer COUNTRY_CODE = (Integer) get("COUNTRY_CODE");
        out.log(Level.INFO, "COUNTRY_CODE : "+COUNTRY_CODE);
        // The three country names are saved for every existing template (a templateId that is
        // present, even if empty) and for a new template only when COUNTRY_CODE is not -1. For a
        // new template COUNTRY_CODE must be non-null. For an existing one, the short-circuit never
        // evaluates it.
        if(templateId!=null || !COUNTRY_CODE.equals(-1)){
            toBeAddedAttributes.add("COUNTRY_CODE");
            toBeAddedAttributes.add("COUNTRY");
            toBeAddedAttributes.add("COUNRTY_TWO_DIGIT_CODE");
        }

        // EMAIL_ADDRESS_FORMAT is always saved
        if(!toBeAddedAttributes.contains("EMAIL_ADDRESS_FORMAT")){
            toBeAddedAttributes.add("EMAIL_ADDRESS_FORMAT");
        }
        
        // template user table
        
        Hashtable userDetailsTable = new Hashtable();
        // These four values go into the table directly, outside the queued names, together with
        // MODIFIED_TIME in milliseconds since the epoch.
        userDetailsTable.put("TEMPLATE_NAME", get("TEMPLATE_NAME"));
        userDetailsTable.put("TEMPLATE_DESCRIPTION", get("TEMPLATE_DESCRIPTION"));
        userDetailsTable.put("ITERATE_NAMES", get("ITERATE_NAMES"));
        userDetailsTable.put("CUSTOM_SCRIPT", get("CUSTOM_SCRIPT"));
        userDetailsTable.put("MODIFIED_TIME", System.currentTimeMillis());
        // A name queued twice collapses into one table entry, and the later put wins. Four names
        // get values built here instead of read from the store.
        for (String string : toBeAddedAttributes)
        {
            if(string.equalsIgnoreCase("INTERNET_ENCODING")) {
                userDetailsTable.put("INTERNET_ENCODING", "1310720");
            } else if(string.equalsIgnoreCase("MAPI_RECIPIENT")) {
                userDetailsTable.put("MAPI_RECIPIENT", "FALSE");
            } else if(string.equalsIgnoreCase("LCS_OPTION_FLAG")) {
                // The option flag packs two Booleans: IM only gives 1, remote control only gives
                // 16, both give 17 (1 + 16), and neither leaves 0. Both attributes must be
                // non-null to unbox. modifyTemplate decodes exactly these four values.
                Boolean IMEnabled = (Boolean) get("LCS_IM_ENABLED");
                Boolean remoteEnabled = (Boolean) get("LCS_REMOTE_CONTROL");
                int value = 0;
                if( IMEnabled && remoteEnabled){
                    value = 17;
                }
                if(!IMEnabled && remoteEnabled){
                    value = 16;
                }
                if(IMEnabled && !remoteEnabled){
                    value = 1;
                }
                userDetailsTable.put(string, value);
            } else if(string.equalsIgnoreCase("LCS_DEVICE_LINE_URI_FORMAT")) {
                // A true LCS_DEVICE_URI selects the TEL URI, and false selects the SIP URI.
                // modifyTemplate tells the two apart again by the "tel:" or "sip:" prefix of the
                // saved string.
                Boolean deviceURI = (Boolean) get("LCS_DEVICE_URI");
                String value = "";
                if(deviceURI){
                    value = (String) get("LCS_DEVICE_TEL_URI");
                }else{
                    value = (String) get("LCS_DEVICE_SIP_URI");
                }
                userDetailsTable.put(string, value);
            } else {
                userDetailsTable.put(string, get(string));
            }
        }

        // user permissions
        Hashtable userTemplatePerms = new Hashtable();
        // A missing permission value is filled with a neutral default (empty string, false or an
        // empty list) and written back to the store. This gives every permission a value, and the
        // bean matches what is saved.
        for (String string : UserPermissionsUtil.permsStringProps)
        {
            if(get(string)==null){
                set(string, "");
            }
            userTemplatePerms.put(string, get(string));
        }
        for (String string : UserPermissionsUtil.permsBooleanProps)
        {
            if(get(string)==null){
                set(string, Boolean.valueOf(false));
            }
            userTemplatePerms.put(string, get(string));
        }
        for (String string : UserPermissionsUtil.permsListProps)
        {
            if(get(string)==null){
                set(string, new ArrayList());
            }
            userTemplatePerms.put(string, get(string));
        }

        // Custom attributes
        ArrayList<Properties> customAttribsList = new ArrayList<Properties>();
        // Configured custom attributes are read from request parameters named after their LDAP
        // names. A parameter that is present is saved even when it is empty; an absent one is
        // skipped.
        Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
        if (customAttribProp.size() > 0)
        {
            String[] customLdapNames = (String[]) customAttribProp.get("customAttribLDAPName");
            for (int i = 0; i < customLdapNames.length; i++) 
            {
                String customLdapValue = request.getParameter(customLdapNames[i]);
                if(customLdapValue!=null) {
                    Properties properties = new Properties();
                    properties.setProperty("CUSTOM_ATTRIB_NAME", customLdapNames[i]);
                    properties.setProperty("CUSTOM_ATTRIB_VALUE", customLdapValue);
                    customAttribsList.add(properties);
                }
            }
            
        }
        // Ad-hoc pairs come from the parallel ldapName and ldapValue parameters, where index i of
        // each forms one pair. A pair is kept only when both parts are non-empty, so names [a, b]
        // with values [x, ""] keep only a=x. The values array is read at the names' positions, so
        // it must be present and at least as long.
        String[] ldapNamesArray = request.getParameterValues("ldapName");
        String[] ldapValuesArray = request.getParameterValues("ldapValue");
        if (ldapNamesArray != null)
        {
            for (int i = 0; i < ldapNamesArray.length; i++)
            {
                if (!ldapNamesArray[i].equalsIgnoreCase("") && !ldapValuesArray[i].equalsIgnoreCase(""))
                {
                    Properties properties = new Properties();
                    properties.setProperty("CUSTOM_ATTRIB_NAME", ldapNamesArray[i]);
                    properties.setProperty("CUSTOM_ATTRIB_VALUE", ldapValuesArray[i]);
                    customAttribsList.add(properties);
                }
            }
        }

        // Custom Script
        Boolean customScript = (Boolean) get("CUSTOM_SCRIPT");
        // Every custom script property gets a value, with null turned into an empty string in both
        // the store and the table. The table goes to saveTemplate for a new template, and to
        // updateCustomScriptProps with the CUSTOM_SCRIPT flag for an existing one.
        Hashtable customScriptTable = new Hashtable();
        for (String string : UserMgmtUtil.customScriptProps)
        {
            if(get(string)==null){
                set(string, "");
            }
            customScriptTable.put(string, get(string));
        }

        // Iteration Settings
        Hashtable iterationTable = new Hashtable();
        // Three iteration settings are plain values copied from the store. Every other setting is
        // a checkbox and is true only when the request carries exactly "on" for it; an unchecked
        // box sends no parameter, so it saves false. modifyTemplate turns these Booleans back into
        // "checked" or an empty string.
        for (String string : UserTemplateUtil.TEMPLATE_ITERATION_SETTINGS)
        {
            if(string.equals("ITERATE_BEGIN_INDEX") || string.equals("ITERATION_FIXD_LEN") || string.equals("ITERATION_FILLED_CHAR"))
            {
                iterationTable.put(string, get(string));
            }
            else
            {
                if(request.getParameter(string)!=null && request.getParameter(string).equals("on")) {
                    iterationTable.put(string, true);
                }else {
                    iterationTable.put(string, false);
                }
            }
        }
        
        // A missing or empty templateId means a new template: CREATION_TIME is stamped and
        // everything goes through one saveTemplate call. Otherwise the id is parsed as a long, so
        // a non-numeric id throws NumberFormatException to the caller. The template and its script
        // settings are then updated in two separate calls.
        if (templateId == null || templateId.equals(""))
        {
            userDetailsTable.put("CREATION_TIME", System.currentTimeMillis());
            UserTemplateHandler.saveTemplate(rb, loginId, userDetailsTable, toBeAddedAttributes, userTemplatePerms, customAttribsList,customScriptTable,iterationTable);
        }
        else
        {
            UserTemplateHandler.updateTemplate(Long.parseLong(templateId), userDetailsTable, toBeAddedAttributes, userTemplatePerms, customAttribsList, iterationTable);
            UserCreationScriptHandler.updateCustomScriptProps(Long.parseLong(templateId), customScript,customScriptTable);
        }
    }

    /**
     * Modify the Template 
     * @param request
     * @throws Exception
     */
    public void modifyTemplate(HttpServletRequest request) throws Exception
    {
        // Loads a stored template into the store for editing, then rebuilds the domain-bound
        // choice lists around it. The authorization check and the templateId parse run before the
        // try, so an unauthorized login or a missing or non-numeric id raises to the caller. Later
        // failures are printed, and the method still sets the templateId request attribute.
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        Long templateId = Long.parseLong(request.getParameter("templateId"));
        // authorized or not checking 
        if (UserTemplateHandler.isAuthorized(loginId, templateId) == false)
        {
            // The check uses the session login id. The message is fixed text and is not taken from
            // the bundle.
            throw new Exception("You are not authorized to modify this template");
        }
        
        try
        {
            // The naming-format choice lists do not depend on the template and are rebuilt the
            // same way as for a new template.
            setNamingFormats(request);
            Hashtable templateDetails = UserTemplateHandler.getTemplateDetails(templateId);
            
            //LCS Interface information
            Boolean lcsEnabled = (Boolean) templateDetails.get("LCS_ENABLED");
            
            // Decodes what saveTemplate encoded. An option flag of 0, 1, 16 or 17 sets the IM and
            // remote-control Booleans (1 means IM only, 16 means remote only). Any other value
            // leaves both unset.
            if(lcsEnabled!=null){
                if(lcsEnabled){
                    Integer optionFlag = new Integer(0); 
                    
                    optionFlag = (Integer) templateDetails.get("LCS_OPTION_FLAG");
                    
                    if(optionFlag!=null){
                        if(optionFlag == 0){
                            set("LCS_IM_ENABLED", false);
                            set("LCS_REMOTE_CONTROL", false);
                        }else if(optionFlag == 1){
                            set("LCS_IM_ENABLED", true);
                            set("LCS_REMOTE_CONTROL", false);
                        }else if(optionFlag == 16){
                            set("LCS_IM_ENABLED", false);
                            set("LCS_REMOTE_CONTROL", true);
                        }else if(optionFlag == 17){
                            set("LCS_IM_ENABLED", true);
                            set("LCS_REMOTE_CONTROL", true);
                        }
                    }
                    
                    // When LCS is enabled, the saved device URI must be present. A "sip:" prefix
                    // selects SIP mode and a "tel:" prefix selects TEL mode; any other prefix sets
                    // neither.
                    String deviceURI = (String) templateDetails.get("LCS_DEVICE_LINE_URI_FORMAT");
                    
                    if(deviceURI.startsWith("sip:")){
                        set("LCS_DEVICE_URI", false);
                        set("LCS_DEVICE_SIP_URI", deviceURI);
                    }else if(deviceURI.startsWith("tel:")){
                        set("LCS_DEVICE_URI", true);
                        set("LCS_DEVICE_TEL_URI", deviceURI);
                    }
                    
                }
            }
            
            
            // The key enumeration is taken now but walked only after the domain and group list are
            // known, because MEMBER_OF and the recipient display names need them. A template
            // without a mailEnabled value is treated as not mail-enabled during the walk.
            Enumeration enumeration = templateDetails.keys();
            String mailEnabled = "no";
            if(templateDetails.get("mailEnabled") != null ){
                mailEnabled = (String) templateDetails.get("mailEnabled");
            }
            String domainName = (String) templateDetails.get("TEMPLATE_DOMAIN_NAME");
            // A template saved without TEMPLATE_DOMAIN_NAME falls back to the login's selected
            // domain for the lookups here, and initDomainSpecificAttributes runs to fill the
            // domain defaults. That call picks its own domain from the request or the authorized
            // list, which need not be the same domain.
            if (domainName == null)
            {
                Properties defaultDomain = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = defaultDomain.getProperty("DOMAIN_NAME");
                initDomainSpecificAttributes(request);
            }
            Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            
            //get the domain names 
            ArrayList domainDetailsList = HDTDomainHandler.getConfiguredList((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
            ArrayList<String> domainList = new ArrayList<String>();
            for (Object object : domainDetailsList)
            {
                Properties properties = (Properties) object;
                domainList.add(properties.getProperty("DOMAIN_NAME"));
            }
            set("domainList", domainList);
            set("TEMPLATE_DOMAIN_NAME", domainName);

            //Organisation info
            String[] ldapNameArray = {"TITLE", "COMPANY", "DEPARTMENT", "OFFICE"};
            String[] attribNameArray = {"TITLE", "COMPANY", "DEPT", "OFFICE"};
            String[] attribListNameArray = {"titleList", "companyList", "deptList", "officesList"};
            for (int i = 0; i < ldapNameArray.length; i++)
            {
                // This overload adds the template's stored value to the list when the configured
                // values lack it, so the value is still offered on the form.
                setOrgAttribList(templateDetails, ldapNameArray[i], attribNameArray[i], attribListNameArray[i], rb);
            }
            
            
            // The group list for the template's domain resolves saved MEMBER_OF DNs back to group
            // entries in the walk below. Afterwards it becomes the session's
            // userCreationGroupList.
            ArrayList groupList = UserMgmtUtil.getGroupList(loginId, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"));
            // Each stored key is either transformed into the form's keys or copied unchanged.
            // Date, timeout and retention values become Long, a few flags become Boolean, and
            // ACCOUNT_STATUS, USER_FLAGS and COUNTRY_CODE become Integer, all through
            // AddUserClientUtil from their string form. TEMPLATE_NAME and TEMPLATE_DESCRIPTION go
            // through the bundle as resource keys, and TEMPLATE_DOMAIN_NAME is skipped because it
            // was set above. Hashtable order is unspecified.
            while (enumeration.hasMoreElements())
            {
                String element = (String) enumeration.nextElement();
                if (element.equalsIgnoreCase("MEMBER_OF"))
                {
                    ArrayList<Properties> arrayList = new ArrayList<Properties>();
                    ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                    for (String string : list)
                    {
                        // Saved memberships are DNs. Each DN is matched in the domain's group
                        // list, and a DN with no match is dropped rather than kept as a bare
                        // string.
                        Properties properties = UserMgmtUtil.getPropertiesfromDN(string, groupList);
                        if (properties != null)
                        {
                            arrayList.add(properties);
                        }
                    }
                    set(element, arrayList);
                }
                else if (element.equalsIgnoreCase("REJECT_MESSAGES_FROM") || element.equalsIgnoreCase("ACCEPT_MESSAGES_FROM"))
                {
                    // The reject and accept lists write the same recipient keys. If both are
                    // non-empty, the one the enumeration reaches last decides the lists and the
                    // restriction mode. The first DN is preselected, and the mail mode chooses
                    // between the plain keys and the me-prefixed keys. For a template that is not
                    // mail-enabled, the lists are built but nothing is set.
                    ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                    if (!list.isEmpty())
                    {
                        ArrayList mRrecipientsDNList = new ArrayList();
                        ArrayList mRrecipientsDisplayList = new ArrayList();
                        
                        for (String string : list)
                        {
                            mRrecipientsDNList.add(string);
                            mRrecipientsDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                        }

                        if (mailEnabled.equalsIgnoreCase("MailBox"))
                        {
                            set("mRrecipientsDNList", mRrecipientsDNList);
                            set("mRrecipientsDisplayList", mRrecipientsDisplayList);
                            set("mRrecipientsSelect",mRrecipientsDNList.get(0));
                            
                            if (element.equalsIgnoreCase("REJECT_MESSAGES_FROM"))
                            {
                                set("msgRestriction", "fromExcept");
                            }
                            else if(element.equalsIgnoreCase("ACCEPT_MESSAGES_FROM"))
                            {
                                set("msgRestriction", "onlyFrom");
                            } else {
                                set("msgRestriction", "all");
                            }
                        }
                        else if (mailEnabled.equalsIgnoreCase("Mail"))
                        {
                            set("meMRrecipientsDNList", mRrecipientsDNList);
                            set("meMRrecipientsDisplayList", mRrecipientsDisplayList);
                            set("meMRrecipientsSelect",mRrecipientsDNList.get(0));
                            
                            if (element.equalsIgnoreCase("REJECT_MESSAGES_FROM"))
                            {
                                set("meMsgRestriction", "fromExcept");
                            }
                            else if(element.equalsIgnoreCase("ACCEPT_MESSAGES_FROM"))
                            {
                                set("meMsgRestriction", "onlyFrom");
                            } else {
                                set("meMsgRestriction", "all");
                            }
                        }
                    } 
                }
                else if (element.equalsIgnoreCase("SEND_ON_BEHALF"))
                {
                    // Send-on-behalf DNs get display names from the same lookup and fill the sob
                    // keys whatever the mail mode is.
                    ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                    if (!list.isEmpty())
                    {
                        ArrayList sobDNList = new ArrayList();
                        ArrayList sobDisplayList = new ArrayList();
                        for (String string : list)
                        {
                            sobDNList.add(string);
                            sobDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                        }
                        set("sobDNList", sobDNList);
                        set("sobDisplayList", sobDisplayList);
                        set("sobSelect",sobDNList.get(0));
                    }
                }
                else if (element.equalsIgnoreCase("PROTOCOL_SETTINGS"))
                {
                    // Protocol entries are markers from three families: the plain, _X07 and _X10
                    // constants of UserMgmtUtil. Each marker switches web access, POP or IMAP on
                    // or off, later entries override earlier ones, and a protocol without a marker
                    // stays enabled. For example, [POP3_DISABLE, IMAP4_DISABLE_X10] gives
                    // owaEnable, popDisable and imapDisable.
                    ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                    String encoding = "ISO-8859-1";
                    
                    String owaccess = "owaEnable";
                    String pop = "popEnable";
                    String imap = "imapEnable";
                    String special = "§";
                    if (!list.isEmpty())
                    {
                        for (String string : list)
                        {
                            if (string.equalsIgnoreCase(UserMgmtUtil.HTTP_ENABLE)) {
                                owaccess = "owaEnable";
                            } else if (string.equalsIgnoreCase(UserMgmtUtil.HTTP_DISABLE)) {
                                owaccess = "owaDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.POP3_ENABLE)) {
                                pop = "popEnable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.POP3_DISABLE)) {
                                pop = "popDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.IMAP4_ENABLE)) {
                                imap = "imapEnable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.IMAP4_DISABLE)) {
                                imap = "imapDisable";
                            } else if (string.equalsIgnoreCase(UserMgmtUtil.HTTP_ENABLE_X07)) {
                                owaccess = "owaEnable";
                            } else if (string.equalsIgnoreCase(UserMgmtUtil.HTTP_DISABLE_X07)) {
                                owaccess = "owaDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.POP3_ENABLE_X07)) {
                                pop = "popEnable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.POP3_DISABLE_X07)) {
                                pop = "popDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.IMAP4_ENABLE_X07)) {
                                imap = "imapEnable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.IMAP4_DISABLE_X07)) {
                                imap = "imapDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.HTTP_ENABLE_X10)) {
                                owaccess = "owaEnable";
                            } else if (string.equalsIgnoreCase(UserMgmtUtil.HTTP_DISABLE_X10)) {
                                owaccess = "owaDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.POP3_ENABLE_X10)) {
                                pop = "popEnable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.POP3_DISABLE_X10)) {
                                pop = "popDisable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.IMAP4_ENABLE_X10)) {
                                imap = "imapEnable";
                            }else if (string.equalsIgnoreCase(UserMgmtUtil.IMAP4_DISABLE_X10)) {
                                imap = "imapDisable";
                            }                            
                        }
                    }
                    set("owaccess", owaccess);
                    set("pop", pop);
                    set("imap", imap);
                }
                else if (element.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES"))
                {
                    // Proxy address formats go to the mailbox keys or the mail-enable keys
                    // according to the mode, with the first entry preselected. An empty list, or a
                    // template that is not mail-enabled, sets nothing.
                    ArrayList list = (ArrayList) templateDetails.get(element);
                    if (!list.isEmpty())
                    {                        
                        if (mailEnabled.equalsIgnoreCase("MailBox")) {
                            set("proxyAddressFormat", list);
                            set("emailProxyAddresses", list.get(0));
                        }else if (mailEnabled.equalsIgnoreCase("Mail")) {
                            set("meProxyAddressFormat", list);
                            set("meEmailProxyAddresses", list.get(0));
                        }
                    }
                }
                else if (element.equalsIgnoreCase("LOGON_TO"))
                {
                    // A non-empty LOGON_TO switches the form to the followingComputers option with
                    // that list. LOGON_TO itself is copied either way.
                    String string = (String) templateDetails.get(element);
                    if (string != null && !string.equalsIgnoreCase(""))
                    {
                        set("logonToPermission", "followingComputers");
                        set("logonSystems", string);
                    }
                    set(element, string);

                }
                else if (element.equalsIgnoreCase("PASSWORD_LAST_SET") || element.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") || element.equalsIgnoreCase("KEEP_DELETED_ITEMS") || element.equalsIgnoreCase("TS_END_DISCONNECTION") || element.equalsIgnoreCase("TS_ACTIVE_SESSION") || element.equalsIgnoreCase("TS_IDLE_SESSION"))
                {
                    set(element, AddUserClientUtil.getLongValue(templateDetails.get(element).toString()));
                }
                else if (element.equalsIgnoreCase("REQUIRE_AUTH") || element.equalsIgnoreCase("DELIVER_AND_REDIRECT") || element.equalsIgnoreCase("USE_DEFAULT_STORAGE")||element.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS")||element.equalsIgnoreCase("ME_HIDDEN_TO_ADDRESSLISTS") || element.equalsIgnoreCase("ME_REQUIRE_AUTH") )
                {
                    set(element, AddUserClientUtil.getBooleanValue(templateDetails.get(element).toString()));
                }
                else if(element.equalsIgnoreCase("ACCOUNT_STATUS") || element.equalsIgnoreCase("USER_FLAGS") || element.equalsIgnoreCase("COUNTRY_CODE"))
                {
                    set(element, AddUserClientUtil.getIntegerValue(element, templateDetails.get(element).toString()));
                } 
                else if (element.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES") )
                {
                    // Only a case-insensitive match with the string written by
                    // setEmailProxyAddressesFormats turns the include flag off, for the mode the
                    // template was saved in. Any other value leaves the flag as it is.
                    if (templateDetails.get(element)!= null && ( (String) templateDetails.get(element)).equalsIgnoreCase("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}"))
                    {
                        if (mailEnabled.equalsIgnoreCase("MailBox"))
                        {
                            set("INCLUDE_POLICIES", false);
                        } else if (mailEnabled.equalsIgnoreCase("mail")) {
                            set("ME_INCLUDE_POLICIES", false);
                        }
                    }
                }
                else if(element.equalsIgnoreCase("TEMPLATE_NAME") || element.equalsIgnoreCase("TEMPLATE_DESCRIPTION"))
                {
                    set(element, rb.getString((String) templateDetails.get(element)));
                }
                else if(!element.equalsIgnoreCase("TEMPLATE_DOMAIN_NAME"))
                {
                    set(element, templateDetails.get(element));
                }
            }
            
            // Runs after the walk because it reads ACCOUNT_EXPIRY_DATE as a Long, the type the
            // walk converts it to.
            setAccountExpires();
            
            session.setAttribute("userCreationGroupList", groupList);
            // The naming context for the RID lookups comes from DomainInfoCache, keyed by the
            // domain name.
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            //Group Properties
            //Domain user and primary group
            String primaryGroupRID = (String) get("PRIMARY_GROUP_ID");
            Properties PRIMARY_GROUP = new Properties();
            // MEMBER_OF here is the list built during the walk, so the template must have had a
            // MEMBER_OF key. The primary group is appended to this list.
            ArrayList<Properties> MEMBER_OF = (ArrayList<Properties>) get("MEMBER_OF");
            
            // A stored PRIMARY_GROUP_ID RID selects the primary group. Without one, RID 513 is
            // used and written back as PRIMARY_GROUP_ID, so the store stays consistent. In both
            // cases a clone of the group entry is appended to MEMBER_OF.
            if (primaryGroupRID != null && !primaryGroupRID.equals(""))
            {
                PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID, groupList, defaultNamingContext);
                Properties groupProps = (Properties) PRIMARY_GROUP.clone();
                MEMBER_OF.add(groupProps);
            }
            else 
            {
                Properties groupProps = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
                MEMBER_OF.add(groupProps);
                PRIMARY_GROUP = (Properties) groupProps.clone();
                set("PRIMARY_GROUP_ID", "513");
            }
            
            set("MEMBER_OF", MEMBER_OF);
            set("PRIMARY_GROUP", PRIMARY_GROUP);
            
            set("homeDriveList",UserMgmtUtil.homeDriveList);
            // A non-empty HOME_DRIVE means a network home folder: connect mode, with
            // HOME_DIRECTORY as the network path. Otherwise the drive resets to the last entry of
            // homeDriveList, as for a new template, and HOME_DIRECTORY is treated as a local path.
            if(!((String)get("HOME_DRIVE")).equals("")) {
                set("homeFolder","connect");
                set("networkHomeDirectory",(String)get("HOME_DIRECTORY"));
            }else{
                set("HOME_DRIVE",UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size()-1));
                set("localHomeDirectory",(String)get("HOME_DIRECTORY"));
            }
            String TS_REMOTE_HOME_DIRECTORY = (String)get("TS_REMOTE_HOME_DIRECTORY");
            // TS_REMOTE_HOME_DIRECTORY "1" marks a network terminal-services home. Any other value
            // resets the drive to the last list entry and treats the path as local. The value must
            // be present as a String.
            if(TS_REMOTE_HOME_DIRECTORY.equals("1")) {
                set("networkTsHomeDirectory",(String)get("TS_HOME_DIRECTORY"));
            }else{
                set("TS_HOME_DRIVE",UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size()-1));
                set("localTsHomeDirectory",(String)get("TS_HOME_DIRECTORY"));
            }
            String manager = (String)get("MANAGER");
            // MANAGER must be present. A manager DN is shown by its display name when SidTableUtil
            // finds one, and by the DN itself otherwise.
            if (!manager.equals("") )
            {
                String managerText = SidTableUtil.getDisplayNameFromDN(domainName, manager, 1);
                if (managerText != null)
                {
                    set("managerText", managerText);
                }
                else
                {
                    set("managerText", manager);
                }
            }
            
            String forwardTo = (String) get("FORWARD_TO");
            // FORWARD_TO must be present as well. A non-empty DN gets a display name for the form.
            if (!forwardTo.equals("") ) {
                set("forwardToText",UserMgmtUtil.getMOBDisplayNameFromDN(domainName, forwardTo));
            }
            
            //session get values
            set("tsHomeDriveList",UserMgmtUtil.homeDriveList);
            // The session labels and account-expiry labels are rebuilt exactly as in init, because
            // the walk restores only saved values, not the choice lists.
            ArrayList sessionLabels = new ArrayList();
            for(int i=0;i<UserMgmtUtil.sessionLabelList.size();i++) {
                sessionLabels.add(i, rb.getString(UserMgmtUtil.sessionLabelList.get(i)));
            }
            set("disconnectionValues",UserMgmtUtil.sessionValuesList);
            set("disconnectionLabel",sessionLabels);
            set("activeSessionValues",UserMgmtUtil.sessionValuesList);
            set("activeSessionLabel",sessionLabels);
            set("idleSessionValues",UserMgmtUtil.sessionValuesList);
            set("idleSessionLabel",sessionLabels);
            
            // Account options
            set("accountExpiresOptions", UserTemplateUtil.accountExpiresOptions);
            String[] accountExpiresOptionValues = {
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_never"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_end_of"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_7_days"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_15_days"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_1_month"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_2_months"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_3_months"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_6_months"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_1_year"),
                    rb.getString("admp.mgmt.user_mgmt.common.text.end_of_session_custom")};
            set("accountExpiresOptionValues", accountExpiresOptionValues);
            
            //set the terminal services categories
            String TS_INHERIT_INITIAL_PROGRAM = (String)get("TS_INHERIT_INITIAL_PROGRAM");
            // Only a stored "0" changes a checkbox, and the sense differs between boxes. "0" turns
            // tsInheritInitial on, but turns the logon, drive, printer and default-printer boxes
            // off. Any other value leaves the state already in the store.
            if(TS_INHERIT_INITIAL_PROGRAM.equals("0")) {
                set("tsInheritInitial",Boolean.valueOf(true));
            }
            String TS_ALLOW_LOGON = (String)get("TS_ALLOW_LOGON");
            if(TS_ALLOW_LOGON.equals("0")) {
                set("tsAllowLogOn",Boolean.valueOf(false));
            }
            String TS_DC_DRIVES = (String)get("TS_DC_DRIVES");
            if(TS_DC_DRIVES.equals("0")) {
                set("tsDcDrives",Boolean.valueOf(false));
            }
            String TS_DC_PRINTERS = (String)get("TS_DC_PRINTERS");
            if(TS_DC_PRINTERS.equals("0")) {
                set("tsDcPrinters",Boolean.valueOf(false));
            }
            String TS_DC_DEFAULT_PRINTER = (String)get("TS_DC_DEFAULT_PRINTER");
            if(TS_DC_DEFAULT_PRINTER.equals("0")) {
                set("tsDcDedaultPrinter",Boolean.valueOf(false));
            }
            // KEEP_DELETED_ITEMS is a Long after the walk. It is divided by the 86400 seconds of a
            // day using integer division, so 1209600 gives 14 and 100000 gives 1.
            Long KEEP_DELETED_ITEMS = (Long)get("KEEP_DELETED_ITEMS");
            Long days = (KEEP_DELETED_ITEMS)/86400;
            set("keepDelItemsDays",days.toString());
            String OMA = (String)get("OMA");
            String omaccess="omaEnable";
            String uis = "uisEnable";
            String updNotify = "updNotifyEnable";
            // OMA codes map to three switches: 0 leaves all enabled; 1 turns update notification
            // off; 2 turns OMA off; 3 turns OMA and update notification off; 4 or 5 turn UIS and
            // update notification off; 7 turns all three off. An empty, missing or unlisted code
            // keeps all three enabled.
            if(OMA!=null && !OMA.equals("")){
                if(OMA.equals("0")){
                    omaccess="omaEnable";
                    uis = "uisEnable";
                    updNotify = "updNotifyEnable";
                }
                else if(OMA.equals("2")){
                    omaccess="omaDisable";
                    uis = "uisEnable";
                    updNotify = "updNotifyEnable";
                }
                else if(OMA.equals("4")){
                    omaccess="omaEnable";
                    uis = "uisDisable";
                    updNotify = "updNotifyDisable";
                }
                else if(OMA.equals("5")){
                    omaccess="omaEnable";
                    uis = "uisDisable";
                    updNotify = "updNotifyDisable";
                }
                else if(OMA.equals("1")){
                    omaccess="omaEnable";
                    uis = "uisEnable";
                    updNotify = "updNotifyDisable";
                }
                else if(OMA.equals("3")){
                    omaccess="omaDisable";
                    uis = "uisEnable";
                    updNotify = "updNotifyDisable";
                }
                else if(OMA.equals("7")){
                    omaccess="omaDisable";
                    uis = "uisDisable";
                    updNotify = "updNotifyDisable";
                }
            }
            set("omaccess",omaccess);
            set("uis", uis);
            set("updNotify", updNotify);
            String mailServerDnsName = (String) get("MAIL_SERVER_DOMAIN_NAME");
            // A template without a stored mail DNS name or UPN suffix gets the domain's DNS name,
            // the same default that initDomainSpecificAttributes uses.
            if (mailServerDnsName == null || mailServerDnsName.equals(""))
            {
                out.log(Level.INFO, "As Mail Server DNS Name is empty, setting default domain DNS Name");
                set("MAIL_SERVER_DOMAIN_NAME", domainProps.getProperty("DOMAIN_DNS_NAME"));
            }
            String upnSuffix = (String) get("UPN_SUFFIX");
            if (upnSuffix == null || upnSuffix.equals(""))
            {
                out.log(Level.INFO, "As UPN Suffix is empty, setting default domain DNS Name");
                set("UPN_SUFFIX", domainProps.getProperty("DOMAIN_DNS_NAME"));
            }
            
            ArrayList LCSServersList = new ArrayList();
            ArrayList LCSServers = new ArrayList();
            ArrayList LCSServerDNs = new ArrayList();
            // The LCS server lists are read again for the template's domain, with the same
            // placeholder rule as in initDomainSpecificAttributes.
            LCSServersList = LCSServerHandler.getLCSServers(domainName);
            if (!LCSServersList.isEmpty())
            {
                LCSServers = (ArrayList) LCSServersList.get(0);
                LCSServerDNs = (ArrayList) LCSServersList.get(1);

                if (LCSServerDNs.isEmpty())
                {
                    LCSServers = new ArrayList();
                    LCSServers.add(rb.getString("admp.mgmt.user_mgmt.cre_template.text.no_live_communication_servers_available"));
                    LCSServerDNs = new ArrayList();
                    LCSServerDNs.add("0");
                }
            }
            set("LCSServers", LCSServers);
            set("LCSServerDNs", LCSServerDNs);
            ArrayList mailServersList = new ArrayList();
            ArrayList mailBoxStoresList = new ArrayList();
            ArrayList mailServers = new ArrayList();
            ArrayList mailServerDNs = new ArrayList();
            ArrayList mailBoxStores = new ArrayList();
            ArrayList mailBoxStoreDNs = new ArrayList();
            String mailBoxVersion = "";
            
            // mailEnabled is set provisionally here: MailBox when servers exist and no when none
            // do. The template's own saved mode overwrites this later when it has one.
            mailServersList = ExchangeHandler.getExchangeServers(domainName);
            if (mailServersList != null && !mailServersList.isEmpty())
            {
                mailServers = (ArrayList) mailServersList.get(0);
                mailServerDNs = (ArrayList) mailServersList.get(1);
                set("mailEnabled", "MailBox");
            }
            if (mailServerDNs != null && !mailServerDNs.isEmpty())
            {
                mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, (String) mailServerDNs.get(0));
            }
            else
            {
                mailServers = new ArrayList();
                mailServers.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mail_server"));
                mailServerDNs = new ArrayList();
                mailServerDNs.add("0");
                set("mailEnabled", "no");
            }
            String MAIL_SERVER = (String) get("MAIL_SERVER");
            // The template's saved MAIL_SERVER is kept only if it is still in the domain's server
            // list. Otherwise the first DN is used, which is "0" when there are no servers. For
            // example, a saved server that is no longer listed falls back to the first listed
            // server.
            if (MAIL_SERVER == null || MAIL_SERVER.equals("0") || MAIL_SERVER.equals("") || !(mailServerDNs.contains(MAIL_SERVER)))
            {
                MAIL_SERVER = (String) mailServerDNs.get(0);
            }
            // Mailbox stores are fetched for the chosen server, not the first one. A "0" server
            // goes straight to the placeholder store list.
            if(MAIL_SERVER.equals("0")){
                mailBoxStores = new ArrayList();
                mailBoxStores.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mailbox_stores"));
                mailBoxStoreDNs = new ArrayList();
                mailBoxStoreDNs.add("0");
            }else{
                mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, MAIL_SERVER);
                if (mailBoxStoresList != null && !mailBoxStoresList.isEmpty())
                {
                    mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
                    mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
                }
                if (mailBoxStores == null || mailBoxStores.isEmpty())
                {
                    mailBoxStores = new ArrayList();
                    mailBoxStores.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mailbox_stores"));
                    mailBoxStoreDNs = new ArrayList();
                    mailBoxStoreDNs.add("0");
                }
            }
            // The version string is taken from the first listed server DN.
            if (mailServerDNs != null && !mailServerDNs.isEmpty())
            {
                mailBoxVersion = ExchangeUtil.getExchangeServerType((String) mailServerDNs.get(0)).toString();
            }
            set("mailServers", mailServers);
            set("mailServerDNs", mailServerDNs);
            // The chosen server and first store are held only in local variables and decide
            // whether mailEnabled drops to no. The store's MAIL_SERVER and MAIL_BOX_STORE are not
            // rewritten here.
            String MAIL_BOX_STORE = "0";
            if(mailBoxStoreDNs != null && !mailBoxStoreDNs.isEmpty()){
                MAIL_BOX_STORE = (String) mailBoxStoreDNs.get(0);
            }
            set("mailBoxStores", mailBoxStores);
            set("mailBoxStoreDNs", mailBoxStoreDNs);
            set("mailVersion", mailBoxVersion);
           
            if(MAIL_SERVER.equals("0") || MAIL_BOX_STORE.equals("0")){
                set("mailEnabled", "no");
            } 
            ArrayList mailGroupsList = new ArrayList();
            ArrayList msExchAdminGroupDisplayList = new ArrayList();
            ArrayList msExchAdminGroupDNList = new ArrayList();

            // Admin groups follow the same two-list shape and placeholder rule as in
            // initDomainSpecificAttributes.
            mailGroupsList = ExchangeUtil.getExchangeAdminGroups(domainName);
            if (!mailGroupsList.isEmpty())
            {
                msExchAdminGroupDisplayList = (ArrayList) mailGroupsList.get(0);
                msExchAdminGroupDNList = (ArrayList) mailGroupsList.get(1);
                if (msExchAdminGroupDNList.isEmpty())
                {
                    msExchAdminGroupDisplayList = new ArrayList();
                    msExchAdminGroupDisplayList.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_admin_group"));
                    msExchAdminGroupDNList = new ArrayList();
                    msExchAdminGroupDNList.add("0");
                }
            }
            set("msExchAdminGroupDisplayList", msExchAdminGroupDisplayList);
            set("msExchAdminGroupDNList", msExchAdminGroupDNList);
            
            // When the form posts templateDomainName, initDomainSpecificAttributes reapplies the
            // defaults for that domain. This overwrites values loaded above, such as MEMBER_OF,
            // PRIMARY_GROUP, container, MAIL_SERVER, MANAGER, LOGON_TO, the session group list and
            // the permission defaults.
            if(request.getParameter("templateDomainName") != null) {
                initDomainSpecificAttributes(request);
            }
            
            // restore the mail enable state saved with the template
            String templateMailEnabled = (String) templateDetails.get("mailEnabled");
            // Must come after both the provisional server checks and any
            // initDomainSpecificAttributes call, because each of them overwrites mailEnabled. A
            // template with no saved mode keeps whatever they chose.
            if (templateMailEnabled != null)
            {
                set("mailEnabled", templateMailEnabled);
            }
            
            // Defaults are applied first, then the stored permissions overlay them. Only non-empty
            // strings, non-null Booleans and non-empty lists replace a default, and an empty
            // stored table leaves all the defaults in place.
            initPermissions(domainName, rb);
            Hashtable userPermsTable = UserPermissionsHandler.getInstance().getTemplatePermissions(templateId);
            
            if(!userPermsTable.isEmpty()) {
                for (String string : UserPermissionsUtil.permsStringProps)
                {
                    String string2 = (String) userPermsTable.get(string);
                    if (string2 != null && !string2.equalsIgnoreCase(""))
                    {
                        set(string, string2);
                    }
                }
                
                
                for (String string : UserPermissionsUtil.permsBooleanProps)
                {
                    Boolean bool = (Boolean) userPermsTable.get(string);
                    if (bool != null)
                    {
                        set(string, bool);
                    }
                }
                
                for (String string : UserPermissionsUtil.permsListProps)
                {
                    ArrayList list = (ArrayList) userPermsTable.get(string);
                    if(list!=null && !list.isEmpty()) {
                        set(string, list);
                    }
                }
            }
            // Splits the stored custom attributes into configured and ad-hoc ones for the form.
            setCustomAttributeValues(templateId);
            
            // CUSTOM_SCRIPT is unboxed, so the stored template must carry it. Script properties
            // are loaded only when it is true.
            if((Boolean)templateDetails.get("CUSTOM_SCRIPT")) {
                Hashtable customScriptTable = UserCreationScriptHandler.getCustomScriptProps(templateId);
                for (String string : UserMgmtUtil.customScriptProps)
                {
                    set(string, customScriptTable.get(string));
                }
            }
            
            Boolean iterationEnabled = (Boolean) templateDetails.get("ITERATE_NAMES");
            // ITERATE_NAMES must be present as well. Checkbox settings go into request attributes
            // as "checked" or an empty string, while the three value settings go into the store,
            // mirroring the parsing in saveTemplate.
            if(iterationEnabled) {
                Hashtable iterationTable = UserTemplateHandler.getIterationSettings(templateId);
                for (String string : UserTemplateUtil.TEMPLATE_ITERATION_SETTINGS)
                {
                    if(string.equals("ITERATE_BEGIN_INDEX") || string.equals("ITERATION_FIXD_LEN") || string.equals("ITERATION_FILLED_CHAR"))
                    {
                        set(string, iterationTable.get(string));
                    }
                    else
                    {
                        // Each checkbox Boolean must be present in the stored iteration settings
                        // so that it can be unboxed.
                        if((Boolean) iterationTable.get(string)){
                            request.setAttribute(string,"checked");
                        }else{
                            request.setAttribute(string,"");
                        }
                    }
                }
            }
            
        }catch(Exception e) {
            e.printStackTrace();
        }
        // Set after the try, so the form still receives the id when loading failed part way.
        request.setAttribute("templateId", templateId);
    }
    
    /**
     * Setting the AccountExpires option 
     */
    public void setAccountExpires() {
        // Turns the stored ACCOUNT_EXPIRY_DATE, which must be non-null, into the form's option and
        // date. Zero, or a value at or above the large upper bound, means never. Values up to
        // 36500 are a day count: a count found in accountExpiresPeriods selects that period, and
        // any other count selects Custom with customAccountExpiresDays set (say to 45, when 45 is
        // not listed). Larger values are file times, shown as yyyy/MM/dd under endOf. Otherwise
        // the date shown is today.
        Long ACCOUNT_EXPIRY_DATE = (Long) get("ACCOUNT_EXPIRY_DATE");
        String accountExpiresStatus = "never";
        String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(
                System.currentTimeMillis()));
        if (!ACCOUNT_EXPIRY_DATE.equals(Long.valueOf(0)) && ACCOUNT_EXPIRY_DATE < 5223372036854775807L) {
            if(ACCOUNT_EXPIRY_DATE<=36500L) { // account expiry in days
                int[] periods = UserTemplateUtil.accountExpiresPeriods;
                
                int period = -1;
                for (int z = 0; z < periods.length; z++)
                {
                    // The comparison unboxes the Long and compares numbers, not references. The
                    // loop does not break, but any further match can only repeat the same value.
                    if(periods[z] == ACCOUNT_EXPIRY_DATE) {
                        period = periods[z];
                        accountExpiresStatus = String.valueOf(period);
                    }
                }
                if (period == -1) {
                    accountExpiresStatus = "Custom";
                    set("customAccountExpiresDays",ACCOUNT_EXPIRY_DATE.toString());
                }
            }else{  // account expiry as a file time
                accountExpiresStatus = "endOf";
                dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(
                        DateTimeUtil.getSystemTimeFromFileTime(ACCOUNT_EXPIRY_DATE)));
            }
        }else{ // Never
            accountExpiresStatus = "never";
        }
        out.log(Level.INFO, "DATE STRING:: "+dateString+", accountExpiresStatus : "+accountExpiresStatus+" and the ACCOUNT_EXPIRY_DATE : "+ACCOUNT_EXPIRY_DATE);
        set("accountExpiresStatus", accountExpiresStatus); 
        set("accountExpiresValue", dateString);
    }
    
    /**
     * Sets the Organization Attributes from ADSM Database
     * @param ldapName
     * @param attribName
     * @param attribListName
     * @param rb
     */
    private void setOrgAttribList(String ldapName, String attribName, String attribListName,AdventNetResourceBundle rb) {
        try {
            ArrayList<String> attribList = new ArrayList<String>();
            // comboAttribs returns the rows configured for this organization attribute. Each row's
            // ORG_ATTRIB_NAME is a resource key, so the list holds translated names. A failure is
            // printed, and the list key is left unset.
            DataObject dataObject = AdminUtil.comboAttribs(attribName);
            for(Iterator it = dataObject.getRows("ADSMOrgAttributes"); it.hasNext();){
                Row r = (Row) it.next();
                attribList.add(rb.getString( (String) r.get("ORG_ATTRIB_NAME")));
            }
            set(attribListName, attribList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the Organization Attributes from ADSM Database
     * @param templateDetails
     * @param ldapName
     * @param attribName
     * @param attribListName
     * @param rb
     */
    private void setOrgAttribList(Hashtable templateDetails, String ldapName, String attribName, String attribListName,AdventNetResourceBundle rb) {
        try {
            ArrayList<String> attribList = new ArrayList<String>();
            String attribVal = "";
            // The template's stored value is read under the LDAP name, while the configured values
            // are looked up by the attribute name. The two differ only for DEPARTMENT and DEPT.
            if(templateDetails.get(ldapName)!=null) {
                attribVal = (String) templateDetails.get(ldapName);
            }
            DataObject dataObject = AdminUtil.comboAttribs(attribName);
            for(Iterator it = dataObject.getRows("ADSMOrgAttributes"); it.hasNext();){
                Row r = (Row) it.next();
                attribList.add(rb.getString( (String) r.get("ORG_ATTRIB_NAME")));
            }
            // The comparison is against the translated names, so a stored value equal to one of
            // them is not repeated. An empty or missing stored value adds nothing.
            if(!attribVal.equals("") && !attribList.contains(attribVal)){
                attribList.add(attribVal);
            }
            set(attribListName, attribList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Splits the custom attributes stored with the template in two. Names that are not configured
     * user-creation custom attributes become the parallel CUSTOM_ATTRIB_NAME and
     * CUSTOM_ATTRIB_VALUE arrays. Every configured name gets a slot in CUSTOM_ATTRIB_LDAP_VALUE,
     * aligned with its display and LDAP name and empty when nothing is stored. For example,
     * configured [dept2] with stored {dept2=x, room=5} gives LDAP values [x], plus ad-hoc names
     * [room] with values [5].
     */
    private void setCustomAttributeValues(Long templateId) {
        ArrayList<Properties> arrayList = UserTemplateHandler.getCustomAttributes(templateId);
        Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
        ArrayList configuredLdapNameList = new ArrayList();
        if (customAttribProp.size() > 0)
        {
            String[] customLdapNames = (String[]) customAttribProp.get("customAttribLDAPName");
            for (String ldapName : customLdapNames)
            {
                configuredLdapNameList.add(ldapName);
            }
        }
        // setting the non configured custom attributes 
        if(!arrayList.isEmpty()) {
            // With no stored attributes, the ad-hoc arrays are not set at all, so any earlier
            // values stay in the store.
            ArrayList<String> additionalLdapNamesList = new ArrayList<String>();
            ArrayList<String> additionalLdapValuesList = new ArrayList<String>();
            
            for (Properties properties : arrayList)
            {
                String ldapNameStr = properties.getProperty("CUSTOM_ATTRIB_NAME");
                String ldapValueStr = properties.getProperty("CUSTOM_ATTRIB_VALUE");
                if(!configuredLdapNameList.contains(ldapNameStr))
                {
                    additionalLdapNamesList.add(ldapNameStr);
                    additionalLdapValuesList.add(ldapValueStr);
                }
            }
            // The lists become String arrays, the same type that init stores for the configured
            // names.
            String[] additionalLdapNamesArray = new String[additionalLdapNamesList.size()];
            additionalLdapNamesList.toArray(additionalLdapNamesArray);
            
            String[] additionalLdapValuesArray = new String[additionalLdapValuesList.size()];
            additionalLdapValuesList.toArray(additionalLdapValuesArray);
            
            set("CUSTOM_ATTRIB_NAME", additionalLdapNamesArray);
            set("CUSTOM_ATTRIB_VALUE", additionalLdapValuesArray);
        }
        
        if (customAttribProp.size() > 0)
        {
            String[] customDisplayNames = (String[]) customAttribProp.get("customAttribDisplayName");
            String[] customLdapNames = (String[]) customAttribProp.get("customAttribLDAPName");
            
            ArrayList<String> configuredDisplayNamesList = new ArrayList<String>();
            ArrayList<String> configuredLdapNamesList = new ArrayList<String>();
            ArrayList<String> configuredLdapValuesList = new ArrayList<String>();
            // For each configured name, the whole stored list is searched. If a name was stored
            // more than once, the last value wins.
            for (int i = 0; i < customLdapNames.length; i++)
            {
                String ldapValuesStr = "";
                for (Properties properties : arrayList)
                {
                    String ldapNameStr = properties.getProperty("CUSTOM_ATTRIB_NAME");
                    if(customLdapNames[i].equals(ldapNameStr))
                    {
                        ldapValuesStr = properties.getProperty("CUSTOM_ATTRIB_VALUE");
                    }
                    
                }
                // customDisplayNames is read at the LDAP-name position, so the configuration must
                // list the display names in the same order and have at least as many of them.
                configuredDisplayNamesList.add(customDisplayNames[i]);
                configuredLdapNamesList.add(customLdapNames[i]);
                configuredLdapValuesList.add(ldapValuesStr);
            }
            
            String[] configuredDisplayNamesArray = new String[configuredDisplayNamesList.size()];
            configuredDisplayNamesList.toArray(configuredDisplayNamesArray);

            String[] configuredLdapNamesArray = new String[configuredLdapNamesList.size()];
            configuredLdapNamesList.toArray(configuredLdapNamesArray);

            String[] configuredLdapValuesArray = new String[configuredLdapValuesList.size()];
            configuredLdapValuesList.toArray(configuredLdapValuesArray);

            set("CUSTOM_ATTRIB_DISPLAY_NAME",configuredDisplayNamesArray);
            set("CUSTOM_ATTRIB_LDAP_NAME", configuredLdapNamesArray);
            set("CUSTOM_ATTRIB_LDAP_VALUE", configuredLdapValuesArray);
        }
    }
}
