package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * Form bean of the user creation pages. The page fields (radio buttons, check boxes and lists) are
 * turned into the attribute columns that are stored for the new user. While the privilege check is
 * on, an attribute the technician may not modify keeps its earlier value.
 */
public class UserBean extends DynaValidatorForm
{
    protected Logger out = Logger.getLogger("ADMangLogger");

    private AddUserListener listener = null;

    private boolean checkPrivilege = false;
    private String securityType = null;
    private String securityDomainName = null;
    private ADMPAuthObject authObject = null;

    public AddUserListener getListener()
    {
        return listener;
    }

    public void setListener(AddUserListener listener)
    {
        this.listener = listener;
    }

    public void setCheckPrivilege(boolean checkPrivilege)
    {
        this.checkPrivilege = checkPrivilege;
    }

    /**
     * Keeps what the privilege check needs: the kind of operation, the domain and the
     * technician's authorization object from the session.
     */
    public void initSecurity(HttpServletRequest request, String type, String domainName)
    {
        HttpSession session = request.getSession();
        this.securityType = type;
        this.securityDomainName = domainName;
        this.authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
    }

    /**
     * An attribute with a modify action is authorized only when the technician holds that action
     * in the domain; key naming attributes and page-only fields always pass. The check applies to
     * modify operations only.
     */
    private boolean isAuthorized(String name)
    {
        // The check covers only operation types containing "modify", in any case. Create
        // operations, or a session without an authorization object, may write every attribute.
        if (authObject == null || securityType == null || securityType.toLowerCase().indexOf("modify") < 0)
        {
            return true;
        }
        Hashtable details = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", name);
        if (details == null || details.isEmpty())
        {
            return true;
        }
        String ldapName = (String) details.get("ATTRIB_LDAP_NAME");
        if (ldapName != null)
        {
            for (String keyLdapName : CommonUtil.KEY_LDAP_NAMES)
            {
                if (keyLdapName.equalsIgnoreCase(ldapName))
                {
                    return true;
                }
            }
        }
        Long actionId = (Long) details.get("MODIFY_ID");
        if (actionId == null)
        {
            return true;
        }
        return ClientUtil.checkAuthorization(authObject, securityDomainName, actionId.longValue());
    }

    public void set(String name, Object value)
    {
        set(name, value, checkPrivilege);
    }

    public void set(String name, Object value, boolean checkPrivilege)
    {
        // A refused value is dropped with only an INFO log, so the field keeps its earlier value
        // and the caller is not told.
        if (checkPrivilege && !isAuthorized(name))
        {
            out.log(Level.INFO, "Not authorized to modify " + name + ", the value is not changed");
            return;
        }
        super.set(name, value);
    }

    public void setOUNameInCSV(HttpServletRequest request, boolean isOUNameInCSV)
    {
        set("isOUNameInCSV", Boolean.valueOf(isOUNameInCSV), false);
        // The flag is kept both in the bean, bypassing the privilege check, and in the session.
        request.getSession().setAttribute("isOUNameInCSV", Boolean.valueOf(isOUNameInCSV));
    }

    /**
     * Fills the bean for a new user of a bulk creation: from the template when one is given,
     * otherwise from the defaults of the domain.
     */
    public void initAttributeDetails(HttpServletRequest request, String type, String domainName, long templateId, ArrayList groupList, boolean isWorkflowMode)
    {
        HttpSession session = request.getSession();
        // Groups from the session are used only when none are passed. If the session has none
        // either, the list stays null or empty as given.
        if (groupList == null || groupList.isEmpty())
        {
            ArrayList sessionGroups = (ArrayList) session.getAttribute("userCreationGroupList");
            if (sessionGroups != null)
            {
                groupList = sessionGroups;
            }
        }
        initSecurity(request, type, domainName);
        // The check stays off while the template or domain defaults are loaded; with it on, values
        // the technician may not modify would be dropped. In workflow mode it stays off afterwards
        // too.
        setCheckPrivilege(false);
        Long userCreationID = (Long) session.getAttribute("userCreationID");
        // Any templateId of zero or less means the domain defaults; userCreationID from the
        // session may be null.
        if (templateId > 0)
        {
            UserAttributeHandler.initAttributes(request, this, Long.valueOf(templateId), domainName, groupList);
        }
        else
        {
            UserAttributeHandler.initAttributes(request, this, domainName, groupList, userCreationID);
        }
        setCheckPrivilege(!isWorkflowMode);
    }

    /**
     * Stores the page fields of one user of a bulk creation.
     */
    public void saveUserDetails(HttpServletRequest request) throws Exception
    {
        setNamingAttributes(request);
        setSecurityAttributes(request);
        setPasswordAttributes(request);
        setTerminalAttributes(request);
        String mailEnabled = (String) get("mailEnabled");
        // Mail fields are set only for "mailBox" or "mail", in any case. Other values, including
        // null, skip them. Persisting comes last so it sees every value set above.
        if ("mailBox".equalsIgnoreCase(mailEnabled))
        {
            setExchangeAttributes(request);
            setEmailProxyAddresses(request, mailEnabled);
        }
        else if ("mail".equalsIgnoreCase(mailEnabled))
        {
            setMailEnableAttributes(request);
            setEmailProxyAddresses(request, mailEnabled);
        }
        UserAttributeHandler.addorUpdateUserAttributeDetails(this, request);
    }

    /**
     * Container and home folder: a local home folder has no drive, a connected one keeps the drive
     * and the network path.
     */
    public void setNamingAttributes(HttpServletRequest request) throws Exception
    {
        String containerText = request.getParameter("containerText");
        if (containerText != null)
        {
            set("container", containerText);
        }
        // Other values leave HOME_DRIVE and HOME_DIRECTORY as they were. "connect" keeps the drive
        // already set.
        String homeFolder = (String) get("homeFolder");
        if ("local".equalsIgnoreCase(homeFolder))
        {
            set("HOME_DRIVE", "");
            set("HOME_DIRECTORY", getString("localHomeDirectory", ""));
        }
        else if ("connect".equalsIgnoreCase(homeFolder))
        {
            set("HOME_DIRECTORY", getString("networkHomeDirectory", ""));
        }
    }

    /**
     * Account expiry and the computers the user may log on to.
     */
    public void setSecurityAttributes(HttpServletRequest request) throws Exception
    {
        String accountExpiresStatus = (String) get("accountExpiresStatus");
        if (accountExpiresStatus != null)
        {
            // The value stays 0 for "never" and for an empty date or day count. "endOf" stores a
            // time converted by DateTimeUtil, while "Custom" and the period options store a day
            // count in the same column; "30" stores 30.
            Long ACCOUNT_EXPIRY_DATE = Long.valueOf(0L);
            if (accountExpiresStatus.equalsIgnoreCase("endOf"))
            {
                String dateString = getString("accountExpiresValue", "");
                if (!dateString.equals(""))
                {
                    // A date not in yyyy/MM/dd format throws ParseException out of
                    // saveUserDetails. The parsed value is local midnight.
                    Date date = new SimpleDateFormat("yyyy/MM/dd").parse(dateString);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.MILLISECOND, 0);
                    ACCOUNT_EXPIRY_DATE = DateTimeUtil.getFileTimeFromSystemTime(calendar.getTimeInMillis());
                }
            }
            else if (accountExpiresStatus.equalsIgnoreCase("Custom"))
            {
                String days = getString("customAccountExpiresDays", "");
                if (!days.equals(""))
                {
                    ACCOUNT_EXPIRY_DATE = Long.valueOf(days.trim());
                }
            }
            else if (!accountExpiresStatus.equalsIgnoreCase("never"))
            {
                // the period options carry their day count as the value
                ACCOUNT_EXPIRY_DATE = Long.valueOf(accountExpiresStatus);
            }
            set("ACCOUNT_EXPIRY_DATE", ACCOUNT_EXPIRY_DATE);
        }
        String logonToPermission = (String) get("logonToPermission");
        // An empty LOGON_TO means all computers. Other permission values leave it unchanged.
        if ("allComputers".equalsIgnoreCase(logonToPermission))
        {
            set("LOGON_TO", "");
        }
        else if ("followingComputers".equalsIgnoreCase(logonToPermission))
        {
            set("LOGON_TO", getString("logonSystems", ""));
        }
    }

    public void setPasswordAttributes(HttpServletRequest request) throws Exception
    {
        String PASSWORD_TYPE = (String) get("PASSWORD_TYPE");
        String PASSWORD = "";
        // Only "ownpassword" stores the entered password; every other type, or a missing
        // parameter, stores "".
        if (PASSWORD_TYPE != null && PASSWORD_TYPE.equalsIgnoreCase("ownpassword"))
        {
            PASSWORD = request.getParameter("enterPassword");
            if (PASSWORD == null)
            {
                PASSWORD = "";
            }
        }
        set("PASSWORD", PASSWORD);
    }

    /**
     * Terminal services fields; the reverse of AddUserClientUtil.setTSProperties.
     */
    public void setTerminalAttributes(HttpServletRequest request) throws Exception
    {
        String TS_REMOTE_HOME_DIRECTORY = (String) get("TS_REMOTE_HOME_DIRECTORY");
        // "1" takes the network path and "0" the local one; any other value leaves
        // TS_HOME_DIRECTORY unchanged.
        if ("1".equals(TS_REMOTE_HOME_DIRECTORY))
        {
            set("TS_HOME_DIRECTORY", getString("networkTsHomeDirectory", ""));
        }
        else if ("0".equals(TS_REMOTE_HOME_DIRECTORY))
        {
            set("TS_HOME_DIRECTORY", getString("localTsHomeDirectory", ""));
        }
        set("TS_INHERIT_INITIAL_PROGRAM", isChecked("tsInheritInitial") ? "0" : "1");
        set("TS_ALLOW_LOGON", isChecked("tsAllowLogOn") ? "1" : "0");
        set("TS_DC_DRIVES", isChecked("tsDcDrives") ? "1" : "0");
        set("TS_DC_PRINTERS", isChecked("tsDcPrinters") ? "1" : "0");
        set("TS_DC_DEFAULT_PRINTER", isChecked("tsDcDedaultPrinter") ? "1" : "0");
    }

    /**
     * Mailbox fields; the reverse of AddUserClientUtil.setExchangeAttributes. The mobile access
     * flag has bit 2 for no outlook mobile access, bit 4 for no up-to-date notifications (user
     * initiated sync) and bit 1 for no up-to-date notifications.
     */
    public void setExchangeAttributes(HttpServletRequest request) throws Exception
    {
        // With all three options disabled the value is 2 | 4 | 1 = 7; with only uis disabled it is
        // 4.
        int oma = 0;
        if ("omaDisable".equals(get("omaccess")))
        {
            oma |= 2;
        }
        if ("uisDisable".equals(get("uis")))
        {
            oma |= 4;
        }
        if ("updNotifyDisable".equals(get("updNotify")))
        {
            oma |= 1;
        }
        set("OMA", String.valueOf(oma));

        String days = getString("keepDelItemsDays", "");
        // Days are stored as seconds: 14 days gives 14 * 86400 = 1209600. A blank field leaves the
        // value unchanged; non-numeric text throws NumberFormatException.
        if (!days.trim().equals(""))
        {
            set("KEEP_DELETED_ITEMS", Long.valueOf(Long.parseLong(days.trim()) * 86400L));
        }

        setMessageRestriction("msgRestriction", "mRrecipientsDNList");

        // SEND_ON_BEHALF is always replaced, with an empty list when the field is absent.
        ArrayList sobDNList = toList(get("sobDNList"));
        set("SEND_ON_BEHALF", sobDNList);

        String MAIL_SERVER = (String) get("MAIL_SERVER");
        // "" and "0" both mean no mail server, so PROTOCOL_SETTINGS is left unchanged.
        if (MAIL_SERVER != null && !MAIL_SERVER.equals("") && !MAIL_SERVER.equals("0"))
        {
            Integer version = ExchangeUtil.getExchangeServerType(MAIL_SERVER);
            set("PROTOCOL_SETTINGS", getProtocolSettings((String) get("owaccess"), (String) get("pop"), (String) get("imap"), version));
        }
    }

    /**
     * Mail enabled user fields: the message restriction of the mail user.
     */
    public void setMailEnableAttributes(HttpServletRequest request) throws Exception
    {
        setMessageRestriction("meMsgRestriction", "meMRrecipientsDNList");
    }

    private void setMessageRestriction(String restrictionField, String recipientsField)
    {
        String restriction = (String) get(restrictionField);
        ArrayList recipients = toList(get(recipientsField));
        // The list not chosen is emptied, so at most one of accept and reject holds entries. A
        // null or unknown restriction leaves both unchanged.
        if ("fromExcept".equalsIgnoreCase(restriction))
        {
            set("REJECT_MESSAGES_FROM", recipients);
            set("ACCEPT_MESSAGES_FROM", new ArrayList());
        }
        else if ("onlyFrom".equalsIgnoreCase(restriction))
        {
            set("ACCEPT_MESSAGES_FROM", recipients);
            set("REJECT_MESSAGES_FROM", new ArrayList());
        }
        else if ("all".equalsIgnoreCase(restriction))
        {
            set("ACCEPT_MESSAGES_FROM", new ArrayList());
            set("REJECT_MESSAGES_FROM", new ArrayList());
        }
    }

    /**
     * The proxy address formats come from the page as one string separated by "|**|".
     */
    public void setEmailProxyAddresses(HttpServletRequest request, String mailEnabled) throws Exception
    {
        String formats = null;
        Boolean policyInclude = Boolean.TRUE;
        // mailEnabled must not be null. Any other value leaves formats null and returns below.
        if (mailEnabled.equalsIgnoreCase("mailBox"))
        {
            formats = request.getParameter("formatsForProxies");
            policyInclude = (Boolean) get("INCLUDE_POLICIES");
        }
        else if (mailEnabled.equalsIgnoreCase("mail"))
        {
            formats = request.getParameter("meFormatsForProxies");
            policyInclude = (Boolean) get("ME_INCLUDE_POLICIES");
        }
        if (formats == null)
        {
            return;
        }
        // StringTokenizer treats "|**|" as a set of delimiter characters, not a sequence: any run
        // of '|' or '*' splits, and empty tokens are dropped. For example, "a|**|b" gives "a" and
        // "b", and "a*b" gives "a" and "b" as well.
        StringTokenizer stringTokenizer = new StringTokenizer(formats, "|**|");
        ArrayList EMAIL_PROXY_ADDRESSES = new ArrayList();
        while (stringTokenizer.hasMoreTokens())
        {
            EMAIL_PROXY_ADDRESSES.add(stringTokenizer.nextToken());
        }
        set("EMAIL_PROXY_ADDRESSES", EMAIL_PROXY_ADDRESSES);
        // A null flag counts as include. The exclude value is set only when the flag is explicitly
        // false and is never cleared when it is true.
        if (policyInclude != null && !policyInclude.booleanValue())
        {
            set("MS_EXCH_EXCLUDE_POLICIES", "{26491CFC-9E50-4857-861B-0CB8DF22B5D7}");
        }
    }

    /**
     * Custom attributes of the page: the configured ones come as parameters named after their LDAP
     * names, the others as parallel ldapName / ldapValue parameters.
     */
    public void setCustomAttributes(HttpServletRequest request)
    {
        Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
        String[] confLdapNames = new String[0];
        if (customAttribProp.size() > 0)
        {
            confLdapNames = (String[]) customAttribProp.get("customAttribLDAPName");
        }
        // Values are parallel to the configured names; a missing parameter becomes "" so both
        // arrays keep the same length.
        String[] confLdapValues = new String[confLdapNames.length];
        for (int i = 0; i < confLdapNames.length; i++)
        {
            String value = request.getParameter(confLdapNames[i]);
            confLdapValues[i] = value == null ? "" : value;
        }
        set("CUSTOM_ATTRIB_LDAP_NAME", confLdapNames, false);
        set("CUSTOM_ATTRIB_LDAP_VALUE", confLdapValues, false);

        String[] ldapNamesArray = request.getParameterValues("ldapName");
        String[] ldapValuesArray = request.getParameterValues("ldapValue");
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        if (ldapNamesArray != null && ldapValuesArray != null)
        {
            // Pairs run up to the shorter array. An entry with an empty name is skipped together
            // with its value, so the lists stay aligned.
            for (int i = 0; i < ldapNamesArray.length && i < ldapValuesArray.length; i++)
            {
                if (!ldapNamesArray[i].equals(""))
                {
                    names.add(ldapNamesArray[i]);
                    values.add(ldapValuesArray[i]);
                }
            }
        }
        set("CUSTOM_ATTRIB_NAME", names.toArray(new String[names.size()]), false);
        set("CUSTOM_ATTRIB_VALUE", values.toArray(new String[values.size()]), false);
    }

    /**
     * Protocol settings value for the Exchange version of the mail server, as ExchFeaturesListener
     * picks them.
     */
    public ArrayList<String> getProtocolSettings(String owaccess, String pop, String imap, Integer version)
    {
        int index = 0;
        if (version != null)
        {
            int v = version.intValue();
            // For example, 2010 gives index 2, 2019 gives 4, and 2003 or a null version gives 0.
            // Every array below must keep the order base, X07, X10, X13, X16.
            index = v >= 2016 ? 4 : v >= 2013 ? 3 : v >= 2010 ? 2 : v >= 2007 ? 1 : 0;
        }
        String[] owaEnable = {UserMgmtUtil.HTTP_ENABLE, UserMgmtUtil.HTTP_ENABLE_X07, UserMgmtUtil.HTTP_ENABLE_X10, UserMgmtUtil.HTTP_ENABLE_X13, UserMgmtUtil.HTTP_ENABLE_X16};
        String[] owaDisable = {UserMgmtUtil.HTTP_DISABLE, UserMgmtUtil.HTTP_DISABLE_X07, UserMgmtUtil.HTTP_DISABLE_X10, UserMgmtUtil.HTTP_DISABLE_X13, UserMgmtUtil.HTTP_DISABLE_X16};
        String[] popEnable = {UserMgmtUtil.POP3_ENABLE, UserMgmtUtil.POP3_ENABLE_X07, UserMgmtUtil.POP3_ENABLE_X10, UserMgmtUtil.POP3_ENABLE_X13, UserMgmtUtil.POP3_ENABLE_X16};
        String[] popDisable = {UserMgmtUtil.POP3_DISABLE, UserMgmtUtil.POP3_DISABLE_X07, UserMgmtUtil.POP3_DISABLE_X10, UserMgmtUtil.POP3_DISABLE_X13, UserMgmtUtil.POP3_DISABLE_X16};
        String[] imapEnable = {UserMgmtUtil.IMAP4_ENABLE, UserMgmtUtil.IMAP4_ENABLE_X07, UserMgmtUtil.IMAP4_ENABLE_X10, UserMgmtUtil.IMAP4_ENABLE_X13, UserMgmtUtil.IMAP4_ENABLE_X16};
        String[] imapDisable = {UserMgmtUtil.IMAP4_DISABLE, UserMgmtUtil.IMAP4_DISABLE_X07, UserMgmtUtil.IMAP4_DISABLE_X10, UserMgmtUtil.IMAP4_DISABLE_X13, UserMgmtUtil.IMAP4_DISABLE_X16};
        ArrayList<String> list = new ArrayList<String>();
        // Anything but the disable value, including null, picks the enable setting.
        list.add("owaDisable".equalsIgnoreCase(owaccess) ? owaDisable[index] : owaEnable[index]);
        list.add("popDisable".equalsIgnoreCase(pop) ? popDisable[index] : popEnable[index]);
        list.add("imapDisable".equalsIgnoreCase(imap) ? imapDisable[index] : imapEnable[index]);
        return list;
    }

    /**
     * A copy of the bean with the same form definition; lists and tables are copied one level deep
     * so that later changes to the bean do not show in the copy.
     */
    public UserBean getClone(UserBean bean)
    {
        try
        {
            // This needs a no-argument constructor on the runtime class. The form definition is
            // shared, and the privilege fields are not copied, so the copy starts with the check
            // off and no authorization object. Callers must handle a null result.
            UserBean clone = bean.getClass().newInstance();
            clone.dynaClass = bean.dynaClass;
            clone.listener = bean.listener;
            clone.out = bean.out;
            Map values = new HashMap();
            for (Iterator it = bean.getMap().entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                values.put(entry.getKey(), copyValue(entry.getValue()));
            }
            clone.dynaValues = new HashMap(values);
            return clone;
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, "Unable to copy the user bean", e);
            return null;
        }
    }

    private static Object copyValue(Object value)
    {
        // Only these types are copied, one level deep; their elements and any other mutable value
        // are shared with the original.
        if (value instanceof ArrayList)
        {
            return ((ArrayList) value).clone();
        }
        if (value instanceof Hashtable)
        {
            return ((Hashtable) value).clone();
        }
        if (value instanceof HashMap)
        {
            return ((HashMap) value).clone();
        }
        if (value instanceof Object[])
        {
            return ((Object[]) value).clone();
        }
        return value;
    }

    private String getString(String name, String defaultValue)
    {
        Object value = get(name);
        // Non-string values are turned into their toString form.
        return value == null ? defaultValue : value.toString();
    }

    private boolean isChecked(String name)
    {
        Object value = get(name);
        if (value instanceof Boolean)
        {
            return ((Boolean) value).booleanValue();
        }
        // A Boolean is used as is. Otherwise only "true" or "on", in any case, count as checked;
        // "1" does not.
        return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("on"));
    }

    private static ArrayList toList(Object value)
    {
        // This always returns a new list, never null. A null or "" value gives an empty list, and
        // any other single value becomes one item.
        ArrayList list = new ArrayList();
        if (value instanceof Collection)
        {
            list.addAll((Collection) value);
        }
        else if (value instanceof Object[])
        {
            for (Object item : (Object[]) value)
            {
                list.add(item);
            }
        }
        else if (value != null && !value.toString().equals(""))
        {
            list.add(value);
        }
        return list;
    }
}
