/*
 * Static helpers and lookup tables for the user, group, naming-format and photo management
 * screens. Parallel arrays pair attribute column names with default values, labels or tables, and
 * a static block copies some of them into lists and a hash when the class loads. Many methods
 * build a SelectQuery or Criteria over one management table, fetch it through
 * CommonUtil.getPersistence(), and turn the rows into Properties, Hashtables or JSON, printing any
 * exception so the caller gets an empty, zero or null result instead. The getFormatValue overloads
 * expand %attribute% tokens, and importPhotoForBulkMgmt uses that expansion to match photo file
 * names against users found by getUsers, recording matches in a temporary table that getObjectId
 * and getUnmatchedPhotoList read back. Shared state is the lazily filled idVsLdapName cache plus
 * public static arrays and lists that are not final.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.AdmpTask;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * User Management Utilities
 */
public class UserMgmtUtil {

    /**
     * Group type bit masks. getGroupList writes the strings "2" and "4" as a group's groupType,
     * which are the values of the global and domain-local constants here.
     */
    public static final int ADS_GROUP_TYPE_GLOBAL_GROUP = 0x00000002;

    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 0x00000004;

    /**
     * Has the same value as ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP, so a test against either constant
     * gives the same result.
     */
    public static final int ADS_GROUP_TYPE_LOCAL_GROUP = 0x00000004;

    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 0x00000008;

    /**
     * The literal 0x80000000 does not fit in a positive int, so this constant is Integer.MIN_VALUE
     * (-2147483648). Test it with a bitwise AND rather than with < or >, and take care when
     * widening, because a cast to long sign-extends it to 0xFFFFFFFF80000000.
     */
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;

    /**
     * User account-control bit masks. The trailing number on each line is the bit position, e.g.
     * 0x0200 is 1 << 9 and 0x10000 is 1 << 16. The ACCOUNT_STATUS default of 512 in
     * securityPropDefaultValues has the same value as ADS_UF_NORMAL_ACCOUNT.
     */
    public static final int ADS_UF_SCRIPT = 0x0001; // 0

    public static final int ADS_UF_ACCOUNTDISABLE = 0x0002; // 1

    public static final int ADS_UF_HOMEDIR_REQUIRED = 0x0008; // 3

    public static final int ADS_UF_LOCKOUT = 0x0010; // 4

    public static final int ADS_UF_PASSWD_NOTREQD = 0x0020; // 5

    public static final int ADS_UF_PASSWD_CANT_CHANGE = 0x0040; // 6

    public static final int ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED = 0x0080; // 7

    public static final int ADS_UF_TEMP_DUPLICATE_ACCOUNT = 0x0100; // 8

    public static final int ADS_UF_NORMAL_ACCOUNT = 0x0200; // 9

    public static final int ADS_UF_INTERDOMAIN_TRUST_ACCOUNT = 0x0800; // 11

    public static final int ADS_UF_WORKSTATION_TRUST_ACCOUNT = 0x1000;// 12

    public static final int ADS_UF_SERVER_TRUST_ACCOUNT = 0x2000; // 13

    public static final int ADS_UF_DONT_EXPIRE_PASSWD = 0x10000; // 16

    public static final int ADS_UF_MNS_LOGON_ACCOUNT = 0x20000; // 17

    public static final int ADS_UF_SMARTCARD_REQUIRED = 0x40000; // 18

    public static final int ADS_UF_TRUSTED_FOR_DELEGATION = 0x80000; // 19

    public static final int ADS_UF_NOT_DELEGATED = 0x100000; // 20

    public static final int ADS_UF_USE_DES_KEY_ONLY = 0x200000; // 21

    public static final int ADS_UF_DONT_REQUIRE_PREAUTH = 0x400000; // 22

    public static final int ADS_UF_PASSWORD_EXPIRED = 0x800000; // 23

    /**
     * 0x1000000 is 1 << 24. Every mask in this group sets a different single bit within the low 25
     * bits, so any combination joined with | fits in an int without overflow.
     */
    public static final int ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION = 0x1000000; // 24

    /**
     * Distinct powers of two, 1, 2 and 4, so these codes can be OR-ed into one mask without two
     * codes sharing a bit.
     */
    public static final int SID_IDENTIFIER_USERS = 1;

    public static final int SID_IDENTIFIER_GROUPS = 2;

    public static final int SID_IDENTIFIER_SECURITY_PRINCIPALS = 4;

    /**
     * An opaque brace-wrapped GUID string; nothing in this class parses or compares it.
     */
    public static final String MS_EXCH_POLICIES_EXCLUDED = "{26491CFC-9E50-4857-861B-0CB8DF22B5D7}";

    public static final String[] essentialAttrib = { "DISPLAY_NAME" };

    // table name
    private static String USER_ATTRIBUTE_TABLE = "ADSMAUNamingAttributes";

    /**
     * Public and not final. updateNewDO copies the rows of this table that belong to each user by
     * USER_INDEX, so reassigning the name redirects those copies to another table.
     */
    public static String USER_CUSTOM_ATTRIB_TABLE = "ADSMAUCustomAttributes";

    /**
     * Lazy cache from lower-cased ATTRIB_LDAP_NAME to ATTRIB_ID. The first getAttributeId call
     * fills it and nothing refreshes it afterwards, so attribute rows added later are not seen
     * until the class is loaded again.
     */
    private static Hashtable idVsLdapName = null;

    /**
     * Attribute metadata table. getActionId and getCustomAttributeActionId read ACTION_ID and
     * MODIFY_ID from it, and getAttributeId fills its cache from it.
     */
    private static String ATTRIBUTE_DETAILS = "ADSMAttributeDetails";

    // Datatype values
    public static final int DN_STRING_DATA_TYPE = 1;

    /**
     * Fixed data type codes, not array indexes; the gaps between 1, 3, 6 and 9 are intended
     * values.
     */
    public static final int STRING_DATA_TYPE = 3;

    public static final int BOOLEAN_DATA_TYPE = 6;

    public static final int UTC_CODED_DATA_TYPE = 9;

    public static final boolean CROP_EXCH_PHOTO = true;

    public static final boolean SCALE_EXCH_PHOTO = true;

    private static String encoding = null;

    static {
        // Static initialisers run in source order, and this block sits above the IMAP4 and POP3
        // strings, so they embed ISO-8859-1. If the block were moved below those fields, each of
        // them would contain the text null in place of the encoding.
        encoding = "ISO-8859-1";
    }

    // separator used in the protocol setting strings
    public static String special = "\u00A7";

    /**
     * Each protocol setting is one string whose fields are joined by special, the section sign
     * U+00A7. The first field names the protocol and the second is 1 in an ENABLE string and 0 in
     * the matching DISABLE string. The remaining fields are identical in both, and many are empty,
     * so the number of separators fixes the field layout.
     */
    public static String HTTP_ENABLE = "HTTP" + special + "1" + special + "1" + special + special + special + special + special + special;

    public static String HTTP_DISABLE = "HTTP" + special + "0" + special + "1" + special + special + special + special + special + special;

    /**
     * encoding fills the fifth field of the IMAP4 and POP3 strings (name, flag, 1, 4, encoding),
     * so these lines depend on the static block above having already run.
     */
    public static String IMAP4_ENABLE = "IMAP4" + special + "1" + special + "1" + special + "4" + special + encoding + special + "0" + special + "1" + special + "0" + special + "0";

    public static String IMAP4_DISABLE = "IMAP4" + special + "0" + special + "1" + special + "4" + special + encoding + special + "0" + special + "1" + special + "0" + special + "0";

    public static String POP3_ENABLE = "POP3" + special + "1" + special + "1" + special + "4" + special + encoding + special + "0" + special + special + special;

    public static String POP3_DISABLE = "POP3" + special + "0" + special + "1" + special + "4" + special + encoding + special + "0" + special + special + special;

    // Exchange2007
    public static String HTTP_ENABLE_X07 = "OWA" + special + "1";

    /**
     * The versioned sets differ from the unversioned ones. OWA replaces HTTP and carries only two
     * fields, while IMAP4, POP3 and MAPI keep the name and the 1 or 0 flag followed only by empty
     * fields. The number of those empty fields varies between the X07, X10, X13 and X16 sets.
     */
    public static String HTTP_DISABLE_X07 = "OWA" + special + "0";

    public static String IMAP4_ENABLE_X07 = "IMAP4" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";;

    public static String IMAP4_DISABLE_X07 = "IMAP4" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";;

    public static String POP3_ENABLE_X07 = "POP3" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";;

    public static String POP3_DISABLE_X07 = "POP3" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String MAPI_ENABLE_X07 = "MAPI" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String MAPI_DISABLE_X07 = "MAPI" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    // Exchange2010
    public static String HTTP_ENABLE_X10 = "OWA" + special + "1";

    public static String HTTP_DISABLE_X10 = "OWA" + special + "0";

    public static String IMAP4_ENABLE_X10 = "IMAP4" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";;

    public static String IMAP4_DISABLE_X10 = "IMAP4" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";;

    public static String POP3_ENABLE_X10 = "POP3" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";;

    public static String POP3_DISABLE_X10 = "POP3" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String MAPI_ENABLE_X10 = "MAPI" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String MAPI_DISABLE_X10 = "MAPI" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    // Exchange2013
    public static String HTTP_ENABLE_X13 = "OWA" + special + "1";

    public static String HTTP_DISABLE_X13 = "OWA" + special + "0";

    /**
     * Unlike the X07 and X10 strings, the X13 IMAP4 and POP3 strings end with a separator, leaving
     * an empty last field. An equality test against the value from another set therefore fails
     * even when the flag matches.
     */
    public static String IMAP4_ENABLE_X13 = "IMAP4" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special;

    public static String IMAP4_DISABLE_X13 = "IMAP4" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special;

    public static String POP3_ENABLE_X13 = "POP3" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special;

    public static String POP3_DISABLE_X13 = "POP3" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special;

    public static String MAPI_ENABLE_X13 = "MAPI" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String MAPI_DISABLE_X13 = "MAPI" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    // Exchange2016
    public static String HTTP_ENABLE_X16 = "OWA" + special + "1";

    public static String HTTP_DISABLE_X16 = "OWA" + special + "0";

    /**
     * The X16 MAPI strings end with a separator, while the X13 MAPI strings end with an empty
     * field after the last separator, so the two are not interchangeable in string comparisons.
     */
    public static String IMAP4_ENABLE_X16 = "IMAP4" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String IMAP4_DISABLE_X16 = "IMAP4" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String POP3_ENABLE_X16 = "POP3" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String POP3_DISABLE_X16 = "POP3" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "";

    public static String MAPI_ENABLE_X16 = "MAPI" + special + "1" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special;

    public static String MAPI_DISABLE_X16 = "MAPI" + special + "0" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special + "" + special;

    // common prefixes
    public static String IMAP4_DISABLE_Prefix = "IMAP4" + special + "0";

    /**
     * Each prefix is the first two fields of the matching DISABLE strings. For example,
     * IMAP4_DISABLE_Prefix is the start of IMAP4_DISABLE and of IMAP4_DISABLE_X07, _X10, _X13 and
     * _X16, so a startsWith test against the prefix matches a disable string from any of these
     * sets.
     */
    public static String POP3_DISABLE_Prefix = "POP3" + special + "0";

    public static String MAPI_DISABLE_Prefix = "MAPI" + special + "0";

    /**
     * OWA_DISABLE_Prefix is the start of the versioned HTTP_DISABLE_X07 to _X16 strings, whose
     * first field is OWA. HTTP_DISABLE_Prefix is the start of the unversioned HTTP_DISABLE only.
     */
    public static String OWA_DISABLE_Prefix = "OWA" + special + "0";

    public static String HTTP_DISABLE_Prefix = "HTTP" + special + "0";

    /**
     * Each entry is a single character. The source text "\\" stands for one backslash and "\"" for
     * one double quote.
     */
    public static final String[] USERNAME_ESCAPE_CHARECTERS = { "\\", "<", ">", "=", ",", ";", "#", "\"", "+" };

    public static final String[] DN_ESCAPE_CHARECTERS = { "/" };

    public static final String[] SAMNAME_SPL_CHARECTERS = { "/", "\\", "]", ":", ";", "=", ",", "?", "<", ">", "@", "'", "#", "\"", "|", "*", "?", "+", "[" };

    /**
     * Display labels paired by index with operatingSystemListValues: the label at index i belongs
     * with the value at index i. Adding, removing or reordering an entry in one array without the
     * other shifts every later pair.
     */
    public static final String[] operatingSystemList = { "Windows 2000", "Windows 2000 - SP1", "Windows 2000 - SP2", "Windows 2000 - SP3", "Windows 2000 - SP4", "Windows XP", "Windows XP - SP1",
            "Windows XP - SP2", "Windows XP - SP3", "Windows 2000 Server", "Windows 2000 Server - SP1", "Windows 2000 Server - SP2", "Windows 2000 Server - SP3", "Windows 2000 Server - SP4",
            "Windows Server 2003", "Windows Server 2003 - SP1", "Windows Server 2003 - SP2", "Windows Server 2003 - SP3", "Windows Server 2003 Enterprise", "Windows Server 2003 R2", "Windows Vista Enterprise",
            "Windows Vista Business", "Windows Vista Ultimate", "Windows Vista Enterprise - SP1", "Windows Vista Business - SP1", "Windows Vista Ultimate - SP1", "Windows Vista Enterprise - SP2",
            "Windows Vista Business - SP2", "Windows Vista Ultimate - SP2", "Windows Server 2008 Standard - SP1", "Windows Server 2008 Enterprise - SP1", "Windows Server 2008 Datacenter - SP1",
            "Windows Server 2008 Standard - Sp2", "Windows Server 2008 Enterprise - Sp2", "Windows Server 2008 Datacenter - Sp2", "Windows Server 2008 R2 Standard", "Windows Server 2008 R2 Enterprise",
            "Windows Server 2008 R2 Datacenter", "Windows Server 2008 R2 Foundation", "Windows Server 2008 R2 Standard - SP1", "Windows Server 2008 R2 Enterprise - SP1", "Windows 7 Ultimate",
            "Windows 7 Professional", "Windows 7 Enterprise", "Windows 7 Enterprise - SP1", "Windows 7 Ultimate - SP1", "Windows 7 Professional - SP1", "Windows 7 Enterprise - SP2",
            "Windows 7 Ultimate - SP2", "Windows 7 Professional - SP2", "Windows 8 Pro", "Windows 8 Enterprise", "Windows Server 2012 Standard", "Windows Server 2012 Enterprise", "Windows Server 2012 Datacenter",
            "Windows Server 2012 Foundation", "Windows 8.1 Pro", "Windows 8.1 Enterprise",
            "Windows 10 Pro", "Windows 10 Enterprise" };

    /**
     * Values spell service packs as a ":Service Pack n" suffix, and some contain an asterisk. A
     * value therefore cannot be derived from its label by rewriting text; it has to be taken from
     * the same index.
     */
    public static final String[] operatingSystemListValues = { "Windows 2000 Professional", "Windows 2000 Professional:Service Pack 1", "Windows 2000 Professional:Service Pack 2",
            "Windows 2000 Professional:Service Pack 3", "Windows 2000 Professional:Service Pack 4", "Windows XP Professional", "Windows XP Professional:Service Pack 1", "Windows XP Professional:Service Pack 2",
            "Windows XP Professional:Service Pack 3", "Windows 2000 Server", "Windows 2000 Server:Service Pack 1", "Windows 2000 Server:Service Pack 2", "Windows 2000 Server:Service Pack 3",
            "Windows 2000 Server:Service Pack 4", "Windows Server 2003", "Windows Server 2003:Service Pack 1", "Windows Server 2003:Service Pack 2", "Windows Server 2003:Service Pack 3",
            "Windows Server* 2003 Enterprise", "Windows Server 2003 R2", "Windows Vista* Enterprise", "Windows Vista* Business", "Windows Vista* Ultimate", "Windows Vista* Enterprise:Service Pack 1",
            "Windows Vista* Business:Service Pack 1", "Windows Vista* Ultimate:Service Pack 1", "Windows Vista* Enterprise:Service Pack 2", "Windows Vista* Business:Service Pack 2",
            "Windows Vista* Ultimate:Service Pack 2", "Windows Server* 2008 Standard:Service Pack 1", "Windows Server* 2008 Enterprise:Service Pack 1", "Windows Server* 2008 Datacenter:Service Pack 1",
            "Windows Server* 2008 Standard:Service Pack 2", "Windows Server* 2008 Enterprise:Service Pack 2", "Windows Server* 2008 Datacenter:Service Pack 2", "Windows Server* 2008 R2 Standard",
            "Windows Server* 2008 R2 Enterprise", "Windows Server* 2008 R2 Datacenter", "Windows Server* 2008 R2 Foundation", "Windows Server 2008 R2 Standard:Service Pack 1",
            "Windows Server 2008 R2 Enterprise:Service Pack 1", "Windows 7 Ultimate", "Windows 7 Professional", "Windows 7 Enterprise", "Windows 7 Enterprise:Service Pack 1",
            "Windows 7 Ultimate:Service Pack 1", "Windows 7 Professional:Service Pack 1", "Windows 7 Enterprise:Service Pack 2", "Windows 7 Ultimate:Service Pack 2", "Windows 7 Professional:Service Pack 2",
            "Windows 8 Pro", "Windows 8 Enterprise", "Windows Server 2012 Standard", "Windows Server 2012 Enterprise", "Windows Server 2012 Datacenter", "Windows Server 2012 Foundation", "Windows 8.1 Pro",
            "Windows 8.1 Enterprise", "Windows 10 Pro", "Windows 10 Enterprise" };

    // General Props Properties

    public static String[] userNamingProp = { "FIRST_NAME", "LAST_NAME", "INITIAL", "LOGON_NAME", "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "FULL_NAME", "DESCRIPTION", "EMPLOYEE_ID" };

    /**
     * attribsCheckEmpty, attribsCheckDefault and attribsDefaultValues below are built from these
     * arrays. An array initialiser stores references, so a change to an element here is also seen
     * through the two-dimensional arrays.
     */
    public static String[] securityPropCheckEmpty = { "SCRIPT_PATH", "PROFILE_PATH", "HOME_DIRECTORY", "LOGON_TO", "PASSWORD_LAST_SET" };

    /**
     * Paired by index with securityPropDefaultValues: ACCOUNT_EXPIRY_DATE gets 0L,
     * PRIMARY_GROUP_ID "513", USER_FLAGS 0, ACCOUNT_STATUS 512 and HOME_DRIVE an empty string.
     */
    public static String[] securityPropCheckDefault = { "ACCOUNT_EXPIRY_DATE", "PRIMARY_GROUP_ID", "USER_FLAGS", "ACCOUNT_STATUS", "HOME_DRIVE" };

    /**
     * Integer 0 and Long 0L are not equal under equals, so the boxed type written for each default
     * matters to any equals comparison against a stored value.
     */
    public static Object[] securityPropDefaultValues = { 0L, "513", 0, 512, "" };

    public static String[] userContactProp = { "STREET_ADDRESS", "P_O_BOX", "CITY", "STATE_PROVINCE", "ZIP_POSTAL_CODE", "TELEPHONE_NUMBER", "HOME_PHONE", "PAGER", "MOBILE", "FAX", "IP_PHONE",
            "WEB_PAGE", "TITLE", "DEPARTMENT", "COMPANY", "OFFICE", "MANAGER", "NOTES" };

    public static String[] terminalPropCheckEmpty = { "TS_PROFILE_PATH", "TS_HOME_DIRECTORY", "TS_INITIAL_PROGRAM", "TS_WORKING_DIRECTORY" };

    /**
     * Paired by index with terminalPropDefaultValues, 13 entries each. For example, TS_HOME_DRIVE
     * at index 11 gets "Z:" and ALLOW_DIALIN at index 12 gets "-1".
     */
    public static String[] terminalPropCheckDefault = { "TS_ALLOW_LOGON", "TS_DC_DRIVES", "TS_DC_PRINTERS", "TS_DC_DEFAULT_PRINTER", "TS_END_DISCONNECTION", "TS_ACTIVE_SESSION", "TS_IDLE_SESSION",
            "TS_BROKEN_TIMEOUT", "TS_RECONNECT", "TS_SHADOWING", "TS_INHERIT_INITIAL_PROGRAM", "TS_HOME_DRIVE", "ALLOW_DIALIN" };

    /**
     * The three session timeout entries default to 0l, the value that sessionValues pairs with the
     * never label.
     */
    public static Object[] terminalPropDefaultValues = { "1", "1", "1", "1", 0l, 0l, 0l, "0", "0", "1", "1", "Z:", "-1" };

    // ExchangeProperties Properties

    public static String[] exchange2007MailBox = { "OUT_MESSAGE_SIZE", "IN_MESSAGE_SIZE", "RECIPIENT_LIMITS", "WARN_AT", "PROHIBIT_SEND_MESSAGES_AT", "PROHIBIT_SEND_REC_MESSAGES_AT",
            "SIMPLE_DISPLAY_NAME", "FORWARD_TO", "MAIL_ALIAS", "MS_EXCH_EXCLUDE_POLICIES", "REQUIRE_AUTH", "PERMANENT_DELETION", "KEEP_DELETED_ITEMS", "HIDDEN_TO_ADDRESSLISTS", "OMA",
            "DELIVER_AND_REDIRECT", "USE_DEFAULT_STORAGE", "MAIL_SERVER", "MAIL_BOX_STORE", "EMAIL_ADDRESS", "REJECT_MESSAGES_FROM", "ACCEPT_MESSAGES_FROM", "SEND_ON_BEHALF", "PROTOCOL_SETTINGS",
            "EMAIL_PROXY_ADDRESSES" };

    /**
     * Names shared with the mailbox list carry an ME_ prefix here, such as ME_MAIL_ALIAS beside
     * MAIL_ALIAS. EMAIL_ADDRESS, MS_EXCH_EXCLUDE_POLICIES, REJECT_MESSAGES_FROM and
     * ACCEPT_MESSAGES_FROM appear unprefixed in both lists.
     */
    public static String[] exchange2007MailEnabled = { "ME_IN_MESSAGE_SIZE", "ME_SIMPLE_DISPLAY_NAME", "EMAIL_ADDRESS", "ME_MAIL_ALIAS", "TARGET_ADDRESS", "MS_EXCH_EXCLUDE_POLICIES",
            "ME_REQUIRE_AUTH", "ME_HIDDEN_TO_ADDRESSLISTS", "MS_EXCH_ADMIN_GROUP", "REJECT_MESSAGES_FROM", "ACCEPT_MESSAGES_FROM", "INTERNET_ENCODING", "MAPI_RECIPIENT" };

    public static String[] exchangePropCheckEmpty = { "OUT_MESSAGE_SIZE", "IN_MESSAGE_SIZE", "RECIPIENT_LIMITS", "WARN_AT", "PROHIBIT_SEND_MESSAGES_AT", "PROHIBIT_SEND_REC_MESSAGES_AT",
            "SIMPLE_DISPLAY_NAME", "FORWARD_TO", "EMAIL_ADDRESS", "MAIL_ALIAS", "MS_EXCH_EXCLUDE_POLICIES" };

    /**
     * Paired by index with exchangePropDefaultValues, six entries each: REQUIRE_AUTH false,
     * PERMANENT_DELETION "0", KEEP_DELETED_ITEMS 0l, HIDDEN_TO_ADDRESSLISTS false, OMA "0" and
     * DELIVER_AND_REDIRECT false.
     */
    public static String[] exchangePropCheckDefault = { "REQUIRE_AUTH", "PERMANENT_DELETION", "KEEP_DELETED_ITEMS", "HIDDEN_TO_ADDRESSLISTS", "OMA", "DELIVER_AND_REDIRECT" };

    public static Object[] exchangePropDefaultValues = { false, "0", 0l, false, "0", false };

    public static String[] exchangePropNoCheck = { "USE_DEFAULT_STORAGE" };

    public static String[] exchangeServerAttributes = { "MAIL_SERVER", "MAIL_BOX_STORE" };

    public static String[] mailEnablePropCheckEmpty = { "ME_IN_MESSAGE_SIZE", "ME_SIMPLE_DISPLAY_NAME", "EMAIL_ADDRESS", "ME_MAIL_ALIAS", "TARGET_ADDRESS", "MS_EXCH_EXCLUDE_POLICIES" };

    public static String[] mailEnablePropCheckDefault = { "ME_REQUIRE_AUTH", "ME_HIDDEN_TO_ADDRESSLISTS" };

    /**
     * Paired by index with mailEnablePropNoCheckValues, so INTERNET_ENCODING goes with "1310720"
     * and MAPI_RECIPIENT with "FALSE".
     */
    public static String[] mailEnablePropNoCheck = { "INTERNET_ENCODING", "MAPI_RECIPIENT" };

    public static String[] mailEnablePropNoCheckValues = { "1310720", "FALSE" };

    /**
     * Pairs with mailEnablePropCheckDefault, so both ME_ flags default to false.
     */
    public static Object[] mailEnablePropDefaultValues = { false, false };

    // Multi valued attributes

    public static String[] multiValuAttribs = { "MEMBER_OF", "REJECT_MESSAGES_FROM", "ACCEPT_MESSAGES_FROM", "SEND_ON_BEHALF", "PROTOCOL_SETTINGS", "EMAIL_PROXY_ADDRESSES", "MEMBERS",
            "BULK_FOLDER_PATH", "BULK_OBJECT_GUID", "BULK_DISTINGUISHED_NAME", "BULK_SAM_ACCOUNT_NAME", "BULK_PERMISSION", "BULK_OBJECT_NAME", "SEND_AS" };

    /**
     * Table names paired by index with multiValuAttribs, 14 entries each; for example MEMBER_OF
     * goes with ADSMAUMemberOf and BULK_OBJECT_NAME with ADSMAUObjectSID. updateNewDO walks this
     * array and reads dataObjects[i] for table i, so the caller's array must follow the same order
     * and be at least this long.
     */
    public static String[] multiValuAttribsTables = { "ADSMAUMemberOf", "ADSMAUExchUnAuth", "ADSMAUExchAuth", "ADSMAUExchPublicDelegates", "ADSMAUProtocolSettings", "ADSMAUProxyAddresses",
            "ADSMAUGroupMembers", "ADSMAUFolderPath", "ADSMAUObjectGUID", "ADSMAUDistinguishedName", "ADSMAUSamaccountName", "ADSMAUPermissionDetails", "ADSMAUObjectSID", "ADSMAUExchSendAs" };

    /**
     * The bulk lists pair by index in their own order, which differs from multiValuAttribs. For
     * example, SEND_ON_BEHALF at index 2 pairs with FcBulkUserPublicDelegatesVals, and
     * REJECT_MESSAGES_FROM at index 3 pairs with FcBulkUserUnAuthVals.
     */
    public static String[] multiValueAttribsForBulk = { "MEMBER_OF", "MEMBERS", "SEND_ON_BEHALF", "REJECT_MESSAGES_FROM", "ACCEPT_MESSAGES_FROM", "EMAIL_PROXY_ADDRESSES", "SEND_AS" };

    public static String[] multiValueAttribsTablesForBulk = { "FcBulkUserMemberOfVals", "FcBulkUserMemberVals", "FcBulkUserPublicDelegatesVals", "FcBulkUserUnAuthVals", "FcBulkUserAuthVals",
            "FcBulkUserProxyAddressesVals", "FcBulkUserSendAsVals" };

    /**
     * The rows line up across arrays: attribsCheckDefault[0] with attribsDefaultValues[0] for the
     * security names, and [1] with [1] for the terminal names. attribsCheckEmpty has no matching
     * value array.
     */
    public static String[][] attribsCheckEmpty = { UserMgmtUtil.userNamingProp, UserMgmtUtil.securityPropCheckEmpty, UserMgmtUtil.userContactProp, UserMgmtUtil.terminalPropCheckEmpty };

    public static String[][] attribsCheckDefault = { UserMgmtUtil.securityPropCheckDefault, UserMgmtUtil.terminalPropCheckDefault };

    public static Object[][] attribsDefaultValues = { UserMgmtUtil.securityPropDefaultValues, UserMgmtUtil.terminalPropDefaultValues };

    /**
     * Drive letters D: through Z:, 23 entries in order, copied into homeDriveList by the static
     * block.
     */
    public static String[] drives = { "D:", "E:", "F:", "G:", "H:", "I:", "J:", "K:", "L:", "M:", "N:", "O:", "P:", "Q:", "R:", "S:", "T:", "U:", "V:", "W:", "X:", "Y:", "Z:" };

    // default session values
    public static Long[] sessionValues = { 0L, 60000L, 300000L, 600000L, 900000L, 1800000L, 3600000L, 7200000L, 10800000L, 14400000L, 18000000L, 36000000L, 86400000L, 172800000L };

    /**
     * Resource keys paired by index with sessionValues, which are in milliseconds. 0 pairs with
     * the never key; 60000 is one minute, 3600000 one hour, 36000000 ten hours (index 11, ten_hr)
     * and 172800000 two days (index 13, two_days).
     */
    public static String[] sessionLabel = { "admp.mgmt.user_mgmt.common.text.end_of_session_never", "admp.mgmt.user_mgmt.common.text.end_of_session_one_min",
            "admp.mgmt.user_mgmt.common.text.end_of_session_five_min", "admp.mgmt.user_mgmt.common.text.end_of_session_ten_min", "admp.mgmt.user_mgmt.common.text.end_of_session_fifteen_min",
            "admp.mgmt.user_mgmt.common.text.end_of_session_thirty_min", "admp.mgmt.user_mgmt.common.text.end_of_session_one_hr", "admp.mgmt.user_mgmt.common.text.end_of_session_two_hr",
            "admp.mgmt.user_mgmt.common.text.end_of_session_three_hr", "admp.mgmt.user_mgmt.common.text.end_of_session_four_hr", "admp.mgmt.user_mgmt.common.text.end_of_session_five_hr",
            "admp.mgmt.user_mgmt.common.text.end_of_session_ten_hr", "admp.mgmt.user_mgmt.common.text.end_of_session_one_day", "admp.mgmt.user_mgmt.common.text.end_of_session_two_days" };

    public static String[] userListProps = { "SESSION_ID", "DOMAIN_NAME", "CONTAINER_NAME", "TEMPLATE_ID", "CREATION_TIME", "LOGIN_ID", "ITERATE_NAMES" };

    /* AttributeTable */
    public static String[] attributeTableProps = { "ATTRIB_ID", "ATTRIB_COLUMN_NAME", "AU_TABLE_NAME" };

    /* Attribute */
    public static String[] attributeProp = { "ATTRIB_ID", "ATTRIB_LDAP_NAME", "ATTRIB_COLUMN_NAME", "ATTRIB_DISP_NAME", "ATTRIB_DATA_TYPE", "AU_TABLE_NAME", "TABLE_NAME", "DATA_HANDLER_TYPE",
            "RELATIONAL_TYPE", "BULK_EDIT", "AJAX_SUPPORT", "ON_MOUSE_HELP", "ATTRIB_VALUE_COUNT", "HELP_TEXT", "ACTION_ID", "MODIFY_ID" };

    public static String[] attributeNativeProp = { "ATTRIB_LDAP_NAME", "DATA_HANDLER_TYPE", "ATTRIB_VALUE_COUNT" };

    /* status */
    public static String[] statusProp = { "USER_INDEX", "FULL_NAME", "SAM_ACCOUNT_NAME", "PASSWORD", "CREATION_STATUS", "CREATION_MESSAGE" };

    /**
     * The group, contact and computer status layouts are identical. Only the user layout,
     * statusProp, differs: it carries SAM_ACCOUNT_NAME and PASSWORD in place of DESCRIPTION and
     * MANAGER.
     */
    public static String[] groupStatusProp = { "USER_INDEX", "FULL_NAME", "DESCRIPTION", "MANAGER", "CREATION_STATUS", "CREATION_MESSAGE" };

    public static String[] contactStatusProp = { "USER_INDEX", "FULL_NAME", "DESCRIPTION", "MANAGER", "CREATION_STATUS", "CREATION_MESSAGE" };

    public static String[] computerStatusProp = { "USER_INDEX", "FULL_NAME", "DESCRIPTION", "MANAGER", "CREATION_STATUS", "CREATION_MESSAGE" };

    /* Custom Attributes */
    public static String[] customAttributeProps = { "CUSTOM_ATTRIB_NAME", "CUSTOM_ATTRIB_VALUE" };

    public static String[] customScriptProps = { "SCRIPT_COMMAND", "IGNORE_WARNING", "MAX_WAIT_TIME" };

    // Password Attributes
    public static String[] passwordAttribs = { "PASSWORD_TYPE", "PASSWORD" };

    // General attributes
    public static String[] generalProp = { "COUNTRY_CODE", "COUNTRY", "COUNRTY_TWO_DIGIT_CODE" };

    /* Delete Folders Variables */
    public static String[] deleteFolderLDAPNames = { "homeDirectory", "profilePath", "tsHomeDir", "tsProfilePath" };

    /**
     * The first four entries line up by index with deleteFolderLDAPNames, e.g. homeDirectory with
     * DELETE_HOME_FOLDER and tsProfilePath with DELETE_TS_PROFILE. DELETE_USER_MAILBOX at index 4
     * has no folder attribute.
     */
    public static String[] deleteFolderRefParameters = { "DELETE_HOME_FOLDER", "DELETE_PROFILE", "DELETE_TS_HOME_FOLDER", "DELETE_TS_PROFILE", "DELETE_USER_MAILBOX" };

    /**
     * Paired by index with defaultFormatValues: LOGON_NAME_FORMAT gets 1, TARGET_ADDRESS_FORMAT 9
     * and the rest 0. The static block loops over this array, so a name added here without a
     * matching value makes class loading fail with an ExceptionInInitializerError.
     */
    public static String[] formatColumnNames = { "LOGON_NAME_FORMAT", "SAM_ACCOUNT_NAME_FORMAT", "FULL_NAME_FORMAT", "DISPLAY_NAME_FORMAT", "EMAIL_ADDRESS_FORMAT", "MAIL_ALIAS_FORMAT",
            "SIMPLE_DISPLAY_NAME_FORMAT", "ME_MAIL_ALIAS_FORMAT", "ME_SIMPLE_DISPLAY_NAME_FORMAT", "TARGET_ADDRESS_FORMAT" };

    /**
     * LDAP names copied into exchCustAttribList by the static block so that callers can use List
     * methods such as contains.
     */
    public static String[] exchCustomAttributes = { "msExchAddressBookPolicyLink", "msExchPublicFolderMailbox", "msExchExtensionCustomAttribute1", "msExchExtensionCustomAttribute2",
            "msExchExtensionCustomAttribute3", "msExchExtensionCustomAttribute4", "msExchExtensionCustomAttribute5", "mAPIRecipient", "showInAddressBook" };

    // default format values
    public static Long[] defaultFormatValues = { 1l, 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l, 9l };

    /**
     * These lists and the hash stay null until the static block below runs during class
     * initialisation. After that they are public and mutable, so an add or remove by one caller is
     * seen by every other.
     */
    public static ArrayList<String> homeDriveList = null;

    public static ArrayList<Long> sessionValuesList = null;

    public static ArrayList<String> sessionLabelList = null;

    public static Hashtable defaultFormatValueHash = null;

    public static ArrayList<String> exchCustAttribList = null;

    /**
     * The same keys getGroupList writes into each group's Properties and that
     * getPropertiesfromRID, getPropertiesfromDN and getGroupSIDfromRID read.
     */
    public static String[] groupAttributesArray = { "distinguishedName", "name", "groupType", "objectSID" };

    public static final String[] profCheckboxes = { "CREATE_PROFILE", "PROF_INHERIT_PERMISSIONS", "VISTA_PROFILE" };

    public static final String[] hfCheckboxes = { "HD_INHERIT_PERMISSIONS", "IS_HOME_DIR_SHARED" };

    public static final String[] tsProfCheckboxes = { "TS_CREATE_PROFILE", "TS_PROF_INHERIT_PERMISSIONS" };

    public static final String[] tsHfCheckboxes = { "TS_IS_HOME_DIR_SHARED", "TS_HD_INHERIT_PERMISSIONS" };

    /**
     * Checkbox groups paired by index with permTypes: profCheckboxes with profilePath,
     * hfCheckboxes with homeFolder, tsProfCheckboxes with tsProfilePath and tsHfCheckboxes with
     * tsHomeFolder.
     */
    public static final String[][] permsCheckBoxes = { profCheckboxes, hfCheckboxes, tsProfCheckboxes, tsHfCheckboxes };

    public static final String[] permTypes = { "profilePath", "homeFolder", "tsProfilePath", "tsHomeFolder" };

    static {

        // Copies the arrays into ArrayLists for List-style access. Each list is a separate
        // structure, so adding to or removing from a list does not alter its source array, and the
        // reverse also holds.
        homeDriveList = new ArrayList<String>();
        for (String string : drives) {
            homeDriveList.add(string);
        }

        sessionValuesList = new ArrayList<Long>();
        for (Long value : sessionValues) {
            sessionValuesList.add(value);
        }

        sessionLabelList = new ArrayList<String>();
        for (String string : UserMgmtUtil.sessionLabel) {
            sessionLabelList.add(string);
        }

        defaultFormatValueHash = new Hashtable();
        // Indexes both arrays with the same i, so every entry of formatColumnNames needs a value
        // at the same position in defaultFormatValues.
        for (int i = 0; i < formatColumnNames.length; i++) {
            defaultFormatValueHash.put(formatColumnNames[i], defaultFormatValues[i]);
        }

        exchCustAttribList = new ArrayList<String>();
        for (String attrib : exchCustomAttributes) {
            exchCustAttribList.add(attrib);
        }

    }

    /**
     * Returns ACTION_ID (for userCreation or template) or MODIFY_ID (for userModify) of the
     * metadata rows for this column name. Rows are limited by an ATTRIB_ID comparison against
     * 1500, and when several match, the last non-null value read wins. The result is 0 when
     * nothing matches, when mgmtType is empty, or when the query fails.
     */
    public static Long getActionId(String columnName, String mgmtType) {
        Long id = 0l;
        try {
            Criteria crit = new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_COLUMN_NAME"), columnName, 0);
            crit = crit.and(new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_ID"), 1500, 7));

            DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTE_DETAILS, crit);
            // A null mgmtType makes equalsIgnoreCase throw a NullPointerException, which the catch
            // turns into a result of 0.
            if (!dataObject.isEmpty() && !mgmtType.equalsIgnoreCase("")) {
                Iterator it = dataObject.getRows(ATTRIBUTE_DETAILS);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String column = "";
                    if (mgmtType.equalsIgnoreCase("userCreation") || mgmtType.equalsIgnoreCase("template")) {
                        column = "ACTION_ID";
                    }
                    else if (mgmtType.equalsIgnoreCase("userModify")) {
                        column = "MODIFY_ID";
                    }
                    if (r.get(column) != null) {
                        id = (Long) r.get(column);
                    }
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * To retrieve ActionId for customattributes
     * 
     * @param ldapName
     * @param mgmtType
     * @return
     */

    public static Long getCustomAttributeActionId(String ldapName, String mgmtType) {
        // Same lookup as getActionId, but keyed by LDAP name, limited to ADSMUserGeneralDetails
        // rows and restricted by ATTRIB_ID comparisons against 1500 and 2000. The value is
        // assigned without a null check, so a matching row whose chosen column is empty makes the
        // result null rather than 0.
        Long id = 0l;
        try {
            Criteria crit = new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_LDAP_NAME"), ldapName, 0);
            crit = crit.and(new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_ID"), 1500, 5));
            crit = crit.and(new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_ID"), 2000, 7));
            crit = crit.and(new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "TABLE_NAME"), "ADSMUserGeneralDetails", 0));

            DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTE_DETAILS, crit);
            if (!dataObject.isEmpty() && !mgmtType.equalsIgnoreCase("")) {
                Iterator it = dataObject.getRows(ATTRIBUTE_DETAILS);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String column = "";
                    if (mgmtType.equalsIgnoreCase("userCreation") || mgmtType.equalsIgnoreCase("template")) {
                        column = "ACTION_ID";
                    }
                    else if (mgmtType.equalsIgnoreCase("userModify")) {
                        column = "MODIFY_ID";
                    }
                    id = (Long) r.get(column);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * To retrieve the group properties based on the RID
     * 
     * @param rid
     * @param groupList
     * @return
     */
    public static Properties getPropertiesfromRID(String rid, ArrayList groupList, String defaultNamingContext) {
        // Passes isGroupTypeFilled as true, so the result also carries groupType.
        return getPropertiesfromRID(rid, groupList, defaultNamingContext, true);
    }

    /**
     * Scans groupList, the Properties list that getGroupList produces, for the first group whose
     * relative id matches rid and whose DN passes both the DirectoryObjectUtil domain check and
     * the suffix test. Returns new Properties holding Display_Name, Distinguished_Name, objectRID
     * and, if requested, groupType; returns null when no group qualifies.
     */
    public static Properties getPropertiesfromRID(String rid, ArrayList groupList, String defaultNamingContext, boolean isGroupTypeFilled) {
        for (Object object : groupList) {
            Properties properties = (Properties) object;
            String objectRID = properties.getProperty("objectSID");
            // The RID is the text after the last hyphen, e.g. S-1-5-21-1-2-3-1105 gives 1105.
            // Every element needs an objectSID, or this line throws; getGroupList only adds groups
            // that have one.
            objectRID = objectRID.substring(objectRID.lastIndexOf("-") + 1, objectRID.length());
            String distinguishedName = properties.getProperty("distinguishedName");
            // The RID comparison is textual, so "0105" does not match "105".
            if (objectRID.equalsIgnoreCase(rid) && DirectoryObjectUtil.isDomainObjectDN(defaultNamingContext, distinguishedName) && distinguishedName.endsWith(defaultNamingContext)) {
                Properties properties2 = new Properties();
                properties2.setProperty("Display_Name", properties.getProperty("name"));
                properties2.setProperty("Distinguished_Name", properties.getProperty("distinguishedName"));
                properties2.setProperty("objectRID", objectRID);
                // Properties.setProperty throws a NullPointerException on a null value, so with
                // isGroupTypeFilled true the matched group must carry a groupType. getGroupList
                // leaves groupType out when a group's scope or type is missing.
                if (isGroupTypeFilled) {
                    properties2.setProperty("groupType", properties.getProperty("groupType"));
                }
                return properties2;
            }
        }
        return null;
    }

    /**
     * To retrieve the group properties based on distinguished name
     * 
     * @param dn
     * @param groupList
     * @return
     */
    public static Properties getPropertiesfromDN(String dn, ArrayList groupList) {
        // Returns the first group whose distinguishedName or name matches dn, ignoring case. A
        // match on the DN keeps dn as Distinguished_Name; a match on the name uses dn as
        // Display_Name and stores the group's real DN. objectRID and groupType are read before the
        // test, so they belong to the matched group, and every element must have objectSID,
        // distinguishedName and name.
        for (Object object : groupList) {
            Properties properties = (Properties) object;
            String dnString = properties.getProperty("distinguishedName");
            String displayName = properties.getProperty("name");
            Properties properties2 = new Properties();
            String objectRID = properties.getProperty("objectSID");
            String groupType = properties.getProperty("groupType");
            objectRID = objectRID.substring(objectRID.lastIndexOf("-") + 1, objectRID.length());
            properties2.setProperty("objectRID", objectRID);
            if (groupType != null) {
                properties2.setProperty("groupType", groupType);
            }
            if (dnString.equalsIgnoreCase(dn)) {
                properties2.setProperty("Display_Name", displayName);
                properties2.setProperty("Distinguished_Name", dn);
                return properties2;
            }
            else if (displayName.equalsIgnoreCase(dn)) {
                properties2.setProperty("Display_Name", dn);
                properties2.setProperty("Distinguished_Name", dnString);
                return properties2;
            }
        }
        return null;
    }

    /**
     * To get groupSID based on RID
     * 
     * @param rid
     * @param groupList
     * @return
     */
    public static String getGroupSIDfromRID(String rid, ArrayList groupList) {
        // Returns the full objectSID of the first group whose SID ends with a hyphen followed by
        // rid. Because the hyphen is part of the suffix, rid 105 matches S-1-5-21-1-2-3-105 but
        // not S-1-5-21-1-2-3-1105.
        for (Object object : groupList) {
            Properties properties = (Properties) object;
            String objectSID = properties.getProperty("objectSID");
            if (objectSID.endsWith("-" + rid)) {
                return objectSID;
            }
        }
        return null;
    }

    /**
     * To get default Container name
     * 
     * @param defaultNamingContext
     * @param ouList
     * @return
     */
    public static String getDefaultContainerName(String defaultNamingContext, ArrayList ouList) {
        return getDefaultContainerName(defaultNamingContext, ouList, false);
    }

    /**
     * Among the DNs in ouList that DirectoryObjectUtil accepts for this naming context, picks the
     * one with the fewest RDNs, i.e. the shallowest. On a tie the earliest wins, because only a
     * strictly smaller size replaces it. With no usable entry the result is CN=Users under the
     * context, or the bare context when isOUMgmtContainer is true.
     */
    public static String getDefaultContainerName(String defaultNamingContext, ArrayList ouList, boolean isOUMgmtContainer) {
        String defaultContainerName = "CN=Users," + defaultNamingContext;
        if (isOUMgmtContainer) {
            defaultContainerName = defaultNamingContext;
        }
        if (ouList.size() > 0) {
            LdapName defaultLdapName = null;
            int size = 0;
            for (int i = 0; i < ouList.size(); i++) {
                String ouName = (String) ouList.get(i);
                if (DirectoryObjectUtil.isDomainObjectDN(defaultNamingContext, ouName)) {
                    try {
                        LdapName ouLdapName = new LdapName(ouName);
                        // size 0 means nothing has been chosen yet. For example, OU=A,DC=x,DC=com
                        // (3 RDNs) beats OU=B,OU=A,DC=x,DC=com (4 RDNs). A DN that LdapName cannot
                        // parse is printed and skipped.
                        if (size == 0 || ouLdapName.size() < size) {
                            size = ouLdapName.size();
                            defaultLdapName = ouLdapName;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (defaultLdapName != null) {
                defaultContainerName = defaultLdapName.toString();
            }
        }

        return defaultContainerName;
    }

    /**
     * To retrieve all the countries
     * 
     * @return
     */
    public static ArrayList getCountriesList() {
        return getCountriesList(null, null);
    }

    /**
     * To retrieve the countries from DB
     * 
     * @param columnName
     * @param value
     * @return
     */
    public static ArrayList getCountriesList(String columnName, String value) {
        // Reads ADSMCountriesList sorted by co, filtered by columnName against value when
        // columnName is given, and turns each row into Properties with countryCode, co and c.
        // Properties.put throws on a null value, so a row with any of those columns empty makes
        // the catch return the list built up to that row.
        ArrayList coList = new ArrayList();
        try {
            Criteria crit = null;
            if (columnName != null) {
                crit = new Criteria(Column.getColumn("ADSMCountriesList", columnName), value, 0);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
            query.addSelectColumn(Column.getColumn("ADSMCountriesList", "*"));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMCountriesList", "co"), true));
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator it = obj.getRows("ADSMCountriesList");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                p.put("countryCode", r.get("countryCode"));
                p.put("co", r.get("co"));
                p.put("c", r.get("c"));
                coList.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return coList;
    }

    /**
     * To get attribute id from the DB based on ldapname
     * 
     * @param ldapName
     * @return
     */
    public static Integer getAttributeId(String ldapName) {
        // The name is lower-cased to match the lower-cased cache keys, so lookups ignore case.
        // Returns null for an unknown name, for a null ldapName (the exception is caught), or when
        // loading fails.
        Integer id = null;
        try {
            ldapName = ldapName.toLowerCase();
            // The cache is filled once from the rows selected by an ATTRIB_ID comparison against
            // 2000. The map is assigned before the query runs, so a load that throws part-way
            // leaves a partly filled map that later calls keep using without reloading.
            if (idVsLdapName == null) {
                idVsLdapName = new Hashtable();
                Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), 2000, 7);
                DataObject obj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);
                Iterator it = obj.getRows("ADSMAttributeDetails");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String ldap = ((String) r.get("ATTRIB_LDAP_NAME")).toLowerCase();
                    Integer d = (Integer) r.get("ATTRIB_ID");
                    idVsLdapName.put(ldap, d);
                }
            }
            id = (Integer) idVsLdapName.get(ldapName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * To get Mail servername from exch objects table based on the objectGuid
     * 
     * @param guid
     * @return
     */
    public static String getMOBMailServer(String guid) {
        // Follows a mailbox object through its HOME_MDB store to the server row, using two joins,
        // and returns that row's LEGACY_EXCHANGE_DN. Returns an empty string when the GUID has no
        // row or the query fails.
        String mailServer = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSMMailBoxObjects", "ADSMMailBoxStores", new String[] { "HOME_MDB" }, new String[] { "STORE_DISTINGUISHED_NAME" }, 2));
            query.addJoin(new Join("ADSMMailBoxStores", "ADSMExchangeServers", new String[] { "DOMAIN_EXCHANGE_SERVER_ID" }, new String[] { "DOMAIN_EXCHANGE_SERVER_ID" }, 2));
            query.setCriteria(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"), guid, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // Reads the server row reached through the joins; when several rows are present,
                // the first one is used.
                Row r = dataObject.getFirstRow("ADSMExchangeServers");
                mailServer = (String) r.get("LEGACY_EXCHANGE_DN");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mailServer;
    }

    /**
     * To retrieve the mail server from mail recipient object details table
     * 
     * @param guid
     * @return
     */
    public static String getMailServer(String guid) {
        // Returns MAIL_SERVER for the object from ADSMMRExchangeDetails, with an extra
        // MAIL_BOX_STORE condition against "-". Returns an empty string when nothing qualifies or
        // the query fails.
        String mailServer = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMRExchangeDetails"));
            query.addSelectColumn(Column.getColumn("ADSMMRExchangeDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMMRExchangeDetails", "MAIL_SERVER"));
            Criteria crit = new Criteria(Column.getColumn("ADSMMRExchangeDetails", "OBJECT_GUID"), guid, 0);
            crit = crit.and(Column.getColumn("ADSMMRExchangeDetails", "MAIL_BOX_STORE"), "-", 1);
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMMRExchangeDetails");
                mailServer = (String) r.get("MAIL_SERVER");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mailServer;
    }

    /**
     * To retrieve the exch version number for a mailbox object
     * 
     * @param guid
     * @return
     */
    public static Long getExchVersion(String guid) {
        // Returns EXCHANGE_SERVER_VERSION from the first matching row, or 0 when no row matches or
        // the query fails. A matching row whose column is null returns null rather than 0.
        Long exchVersionNumber = 0L;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSMUserExchangeDetails", "OBJECT_GUID"), guid, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserExchangeDetails", c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMUserExchangeDetails");
                exchVersionNumber = (Long) r.get("EXCHANGE_SERVER_VERSION");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return exchVersionNumber;
    }

    /**
     * @param domainName
     * @param dn
     * @return name attribute value from Mailbox Object table based on distinguishedName
     */
    public static String getMOBDisplayNameFromDN(String domainName, String dn) {
        // Finds the mailbox object whose DISTINGUISHED_NAME matches the trimmed DN and returns its
        // NAME. Returns null when there is no row, and also when dn is null, because trim then
        // throws inside the try.
        String displayName = null;
        String tableName = "ADSMMailBoxObjects";
        try {
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);

            Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), dn.trim(), 0);

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "NAME"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(tableName);
                displayName = (String) row.get("NAME");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * @param domainName
     * @param cn
     * @return name attribute value from Mailbox Object table based on canonicalName
     */
    public static String getMOBDisplayNameFromCN(String domainName, String cn) {
        // Same as getMOBDisplayNameFromDN, but matches on the trimmed canonical name.
        String displayName = null;
        String tableName = "ADSMMailBoxObjects";

        try {
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);

            Criteria criteria = new Criteria(Column.getColumn(tableName, "CANONICAL_NAME"), cn.trim(), 0);

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "NAME"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "CANONICAL_NAME"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(tableName);
                displayName = (String) row.get("NAME");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * @param tableName
     * @param columns
     * @param dn
     * @return properties for a given dn
     */
    public static HashMap getObjPropsFromDN(String tableName, String[] columns, String dn) {
        // Selects OBJECT_GUID plus the named columns for the row with this trimmed DN and returns
        // a column-to-value map, which is empty when there is no row. Each value is cast to
        // String, so a non-text column throws a ClassCastException, and the map keeps only the
        // entries put before it.
        HashMap valuesMap = new HashMap();
        try {
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);

            Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), dn.trim(), 0);

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            for (String column : columns) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, column));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(tableName);
                for (String column : columns) {
                    valuesMap.put(column, (String) row.get(column));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return valuesMap;
    }

    /**
     * Get Object Class of Mail recipient.
     * 
     * @param dn
     * @return Object class
     */
    public static String getMailRecipientObjectClass(String dn) {
        // Returns OBJECT_CLASS of the mailbox object with this DN. Defaults to "user" when no row
        // matches or the query fails; a matching row with a null class returns null.
        String objectClass = "user";
        String tableName = "ADSMMailBoxObjects";
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), dn, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow(tableName);
                objectClass = (String) row.get("OBJECT_CLASS");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return objectClass;
    }

    /**
     * To get the DO containing all the formats
     * 
     * @return
     */
    public static DataObject getFormats() {
        // Fetches ADSMFormats rows through two conditions: FORMAT_DISPLAY_NAME against an empty
        // string and FORMAT_ID against 0. Returns null, not an empty DataObject, when the fetch
        // throws, so callers must check for null.
        DataObject obj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMFormats", "FORMAT_DISPLAY_NAME"), "", 1);
            crit = crit.and(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), 0l, 5));
            obj = CommonUtil.getPersistence().get("ADSMFormats", crit);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * To retrieve the Naming Format of the user as xml
     * 
     * @param properties
     * @return
     */
    public static ByteArrayOutputStream getFormattedNamesXML(Properties properties) {
        // Serialises properties as a data element holding one attribute element per key, with name
        // and value attributes, in the Hashtable's own unsorted key order. The output encoding
        // comes from the JVM's file.encoding property, so the same input can give different bytes
        // on differently configured servers. Returns null if the failure happens before the stream
        // exists, or a partly written stream if the transform itself fails.
        ByteArrayOutputStream outNode = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // setValidating only affects documents the builder parses. This document is built in
            // memory, so no validation takes place.
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element data = document.createElement("data");
            document.appendChild(data);
            // Keys are cast to String, so a non-String key added through Hashtable.put throws a
            // ClassCastException here.
            Enumeration enumeration = properties.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                Element element = document.createElement("attribute");
                element.setAttribute("name", key);
                element.setAttribute("value", properties.getProperty(key));
                data.appendChild(element);
            }
            javax.xml.transform.Source source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("encoding", System.getProperty("file.encoding"));
            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return outNode;
    }

    public static ArrayList getGroupList(Long loginId, String defaultNamingContext) {
        return getGroupList(loginId, defaultNamingContext, null);
    }

    /**
     * Collects every group visible to loginId in the naming context; the keys of ouAndExcludeMap,
     * when given, become the OU list. It counts first and then asks GroupHandler for rows 1 to
     * that count, so all groups arrive in one page. Each group with a SID becomes Properties with
     * distinguishedName, name ("-" when missing), objectSID, groupScope, groupType1 and groupType
     * "2" or "4"; groups without a SID are left out.
     */
    public static ArrayList getGroupList(Long loginId, String defaultNamingContext, HashMap ouAndExcludeMap) {
        Boolean domainUserGroupExists = false;
        ArrayList groupList = new ArrayList();
        Criteria isDeletedCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0);
        ArrayList ouList = ouAndExcludeMap != null ? new ArrayList(ouAndExcludeMap.keySet()) : null;
        int groupCount = GroupHandler.getGroupsCount(defaultNamingContext, null, null, null, loginId, ouList, null, null, isDeletedCrit, false, ouAndExcludeMap, false);
        DataObject groupsDO = GroupHandler.getGroups(defaultNamingContext, null, null, null, 1, groupCount, isDeletedCrit, loginId, ouList, false, null, ouAndExcludeMap, false, null, true);
        try {
            Iterator iterator = groupsDO.getRows("ADSMGroupGeneralDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String objectSID = (String) row.get("SID_STRING");
                String groupName = (String) row.get("GROUP_NAME");
                if (objectSID != null && objectSID.endsWith("-513")) {
                    domainUserGroupExists = true;
                }
                Properties properties = new Properties();
                properties.setProperty("distinguishedName", (String) row.get("DISTINGUISHED_NAME"));
                if (groupName != null) {
                    properties.setProperty("name", groupName);
                }
                else {
                    properties.setProperty("name", "-");
                }
                if (objectSID != null) {
                    properties.setProperty("objectSID", objectSID);
                    String groupType = (String) row.get("GROUP_TYPE");
                    String groupScope = (String) row.get("GROUP_SCOPE");
                    // When either scope or type is missing, groupType is not set for this group,
                    // so code that copies groupType must allow for its absence.
                    if (groupScope != null && groupType != null) {
                        properties.setProperty("groupScope", groupScope);
                        properties.setProperty("groupType1", groupType);
                        // Security groups whose scope is Global or Universal, given as plain words
                        // or as resource keys, get "2", the ADS_GROUP_TYPE_GLOBAL_GROUP value.
                        // Every other combination gets "4", the domain-local value; for example,
                        // Security with scope DomainLocal gives "4".
                        if ((groupType.equalsIgnoreCase("Security") || groupType.equalsIgnoreCase("admp.reports.group_reports.group_scopes.security"))
                                && (groupScope.equalsIgnoreCase("Global") || groupScope.equalsIgnoreCase("Universal") || groupScope.equalsIgnoreCase("admp.reports.group_reports.group_scopes.global") || groupScope.equalsIgnoreCase("admp.reports.group_reports.group_scopes.universal"))) {
                            properties.setProperty("groupType", "2");
                        }
                        else {
                            properties.setProperty("groupType", "4");
                        }
                    }
                    groupList.add(properties);
                }
            }
        }
        catch (DataAccessException e) {
            // A DataAccessException while iterating keeps the groups gathered so far. The
            // GroupHandler calls above run outside this try, so their exceptions reach the caller.
            e.printStackTrace();
        }
        // If no SID seen in the loop ends in -513, the list is passed to
        // GroupHandler.addDomainUserGroup and its return value replaces it.
        if (!domainUserGroupExists) {
            groupList = GroupHandler.addDomainUserGroup(groupList, defaultNamingContext);
        }
        return groupList;
    }

    /**
     * @param domainName
     * @param format
     * @param userBean
     * @return format value for the user
     */
    public static String getFormatValue(String domainName, String format, Hashtable userBean) {
        // Expands %ldapName% tokens from userBean, a map keyed by column name;
        // AddUserHandler.getAttributeDetails turns each LDAP name into its column. Up to two
        // digits right after the closing % keep only that many leading letters. Example:
        // "%givenName%1%sn%" with John and Smith in the columns for givenName and sn appends J,
        // steps past the digit, then appends Smith, giving JSmith. Double quotes in literal text
        // are removed.
        int prevIndex = 0, nextIndex;
        int index = format.indexOf("%");
        int length = format.length();
        StringBuffer value = new StringBuffer();
        String noOfLetters;
        String ldapName;
        String prevStr;
        String lastStr;
        boolean validLdapName = true;
        while (index != -1) {
            nextIndex = format.indexOf("%", index + 1);
            prevStr = format.substring(prevIndex, index);
            prevStr = prevStr.replaceAll("\"", "");
            value.append(prevStr);
            if (nextIndex != -1) {
                noOfLetters = "";
                // At most two digits are read. With "%sn%123" and Smith, the count is 12, so the
                // whole of Smith is kept, and the 3 stays as literal text, giving Smith3.
                if (length > (nextIndex + 1) && Character.isDigit((format.charAt(nextIndex + 1)))) {
                    noOfLetters = new Character(format.charAt(nextIndex + 1)).toString();
                    if (length > (nextIndex + 2) && Character.isDigit((format.charAt(nextIndex + 2)))) {
                        noOfLetters += new Character(format.charAt(nextIndex + 2)).toString();
                    }
                }
                ldapName = format.substring(index + 1, nextIndex);
                Hashtable properties = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);
                String str = null;
                if (!properties.isEmpty()) {
                    String columnString = (String) properties.get("ATTRIB_COLUMN_NAME");
                    str = (String) userBean.get(columnString);
                }
                if (str != null) {
                    if (!noOfLetters.equals("")) {
                        int letters = Integer.parseInt(noOfLetters);
                        if (str.length() >= letters) {
                            value.append(str.substring(0, letters));
                        }
                        else {
                            value.append(str);
                        }
                    }
                    else {
                        value.append(str);
                    }
                    // The digits are skipped only when a value was found. After an unresolved
                    // token they stay in place and are copied as literal text.
                    nextIndex += noOfLetters.length();
                }
                else if (!ldapName.equalsIgnoreCase("userName") && !ldapName.equalsIgnoreCase("LogonName")) {
                    if (ldapName.equalsIgnoreCase("domainName")) {
                        value.append(DomainHandler.getDomainDNSName(domainName));
                    }
                    else {
                        validLdapName = false;
                        value.append(format.substring(index, nextIndex + 1));
                    }
                }
                else {
                    // StringBuffer.append of a null String writes the text null, so a bean without
                    // SAM_ACCOUNT_NAME yields "null" in the value.
                    value.append((String) userBean.get("SAM_ACCOUNT_NAME"));
                }
                prevIndex = nextIndex + 1;
                index = format.indexOf("%", nextIndex + 1);
            }
            else {
                // A lone % with no closing partner ends the loop. prevIndex stays on it, so that %
                // and everything after it are appended as literal text below.
                prevIndex = index;
                index = nextIndex;
            }
        }
        lastStr = format.substring(prevIndex).replaceAll("\"", "");
        value.append(lastStr);
        String s = value.toString();
        int index1 = s.indexOf("%");
        // If the expanded text contains a new pair of % signs, for example from a value that
        // itself holds %x%, the whole result is expanded again. This happens only when every token
        // so far resolved and the first % is not at position 0.
        if (index1 > 0 && validLdapName) {
            int lastIndex1 = s.indexOf("%", index1 + 1);
            if (lastIndex1 > 0) {
                s = getFormatValue(domainName, s, userBean);
            }
        }
        return s;
    }

    /**
     * To retrieve all the format ids of the naming tab for a particular user creation
     * 
     * @param userCreationId
     * @return
     */

    public static Hashtable getNamingFormats(Long userCreationId) {
        // Reads the ADSMAUUserCreation row for userCreationId and maps each naming, mailbox naming
        // and mail-enable naming column listed in UserTemplateUtil to its Long format id.
        // Hashtable rejects null values, so a null column makes the catch return only the entries
        // put before it; with no row the table is empty.
        Hashtable hashtable = new Hashtable();
        try {
            String tableName = "ADSMAUUserCreation";
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Column column = Column.getColumn(tableName, "USER_CREATION_ID");
            Criteria criteria = new Criteria(column, userCreationId, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(column);
            // The three UserTemplateUtil lists decide both the selected columns and the keys put
            // below, so a column added to one list is selected and returned without further
            // changes here.
            for (String string : UserTemplateUtil.namingTableColumns) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, string));
            }
            for (String string : UserTemplateUtil.exchangeNamingColumns) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, string));
            }
            for (String string : UserTemplateUtil.mailEnableNamingColumns) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, string));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow(tableName);
                for (String string : UserTemplateUtil.namingTableColumns) {
                    hashtable.put(string, (Long) row.get(string));
                }
                for (String string : UserTemplateUtil.exchangeNamingColumns) {
                    hashtable.put(string, (Long) row.get(string));
                }
                for (String string : UserTemplateUtil.mailEnableNamingColumns) {
                    hashtable.put(string, (Long) row.get(string));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hashtable;
    }

    /**
     * To get naming format values
     * 
     * @param userCreationId
     * @return
     */
    public static Properties getNamingFormatValues(Long userCreationId) {
        // Turns each format id from getNamingFormats into its FORMAT_VALUE text. An id of 0 gives
        // "%logonName%" without any lookup; any other id, say 7, reads FORMAT_VALUE from the
        // ADSMFormats row whose FORMAT_ID is 7. A missing row gives an empty string.
        Properties namingFormatValues = new Properties();
        try {
            Hashtable<String, Long> formatsId = getNamingFormats(userCreationId);
            Enumeration enumeration = formatsId.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                Long value = formatsId.get(key);
                String format = "";
                if (value.equals(0l)) {
                    format = "%logonName%";
                }
                else {
                    format = FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", value, "FORMAT_VALUE");
                }
                if (format == null) {
                    format = "";
                }
                namingFormatValues.setProperty(key, format);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return namingFormatValues;
    }

    /**
     * This function updates the new DO with values from the old DO selected in iterate names
     * 
     * @param baseDO
     * @param dataObjects
     * @param customAttribDO
     * @param userCreationID
     */
    public static void updateNewDO(DataObject baseDO, DataObject[] dataObjects, DataObject customAttribDO, Long userCreationID) {
        updateNewDO(baseDO, dataObjects, customAttribDO, userCreationID, null);
    }

    /**
     * Clones each naming row of baseDO, with its multi-valued and custom-attribute child rows,
     * under userCreationID, giving each clone a fresh USER_INDEX. All new rows collect in one
     * DataObject that is added in a single persistence call at the end, so an exception part-way
     * stores nothing.
     */
    public static void updateNewDO(DataObject baseDO, DataObject[] dataObjects, DataObject customAttribDO, Long userCreationID, HashMap pwdMap) {
        try {
            DataObject newDO = CommonUtil.getPersistence().constructDataObject();
            Iterator it = baseDO.getRows(USER_ATTRIBUTE_TABLE);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Row newRow = new Row(USER_ATTRIBUTE_TABLE);
                newRow.set("USER_CREATION_ID", userCreationID);
                // The new row's USER_INDEX is read back as a UniqueValueHolder and set on every
                // child row built below, so the children refer to this row's generated key once it
                // is stored. oldUniqueValueHolder is the source row's key and is used only to find
                // that row's children.
                UniqueValueHolder uniqueValueHolder = (UniqueValueHolder) newRow.get("USER_INDEX");
                Object oldUniqueValueHolder = r.get("USER_INDEX");
                List columnNames = r.getColumns();
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = (String) columnNames.get(i);
                    // USER_INDEX and USER_CREATION_ID are set separately. CREATION_STATUS and
                    // CREATION_MESSAGE are not copied, so each clone starts without the earlier
                    // run's outcome.
                    if (!columnName.equalsIgnoreCase("USER_INDEX") && !columnName.equalsIgnoreCase("USER_CREATION_ID") && !columnName.equalsIgnoreCase("CREATION_STATUS") && !columnName.equalsIgnoreCase("CREATION_MESSAGE")) {
                        // With pwdMap given, the password comes from the map under the old
                        // USER_INDEX as a Long; an old index of 42 looks up key 42L, and an absent
                        // key gives a null password. The old index must print as a plain number
                        // for Long.valueOf to accept it.
                        if (pwdMap != null && columnName.equalsIgnoreCase("password")) {
                            newRow.set(columnName, (String) pwdMap.get(Long.valueOf(String.valueOf(oldUniqueValueHolder))));
                        }
                        else {
                            newRow.set(columnName, r.get(columnName));
                        }
                    }
                }
                newDO.addRow(newRow);
                // adding multi valued attributes
                for (int i = 0; i < multiValuAttribsTables.length; i++) {
                    // dataObjects[i] must hold rows of multiValuAttribsTables[i]. An array shorter
                    // than that list throws ArrayIndexOutOfBoundsException and a null element
                    // throws NullPointerException; either ends the copy with nothing stored.
                    if (!dataObjects[i].isEmpty()) {
                        Criteria c = new Criteria(Column.getColumn(multiValuAttribsTables[i], "USER_INDEX"), oldUniqueValueHolder, 0);
                        Iterator multiIt = dataObjects[i].getRows(multiValuAttribsTables[i], c);
                        while (multiIt.hasNext()) {
                            Row multiRow = (Row) multiIt.next();
                            if (multiRow != null) {
                                Row newMultiRow = new Row(multiValuAttribsTables[i]);
                                newMultiRow.set("USER_CREATION_ID", userCreationID);
                                newMultiRow.set("USER_INDEX", uniqueValueHolder);
                                List multiColumnNames = multiRow.getColumns();
                                for (int j = 0; j < multiColumnNames.size(); j++) {
                                    String multiColumnName = (String) multiColumnNames.get(j);
                                    if (!multiColumnName.equalsIgnoreCase("USER_INDEX") && !multiColumnName.equalsIgnoreCase("USER_CREATION_ID"))
                                        newMultiRow.set(multiColumnName, multiRow.get(multiColumnName));
                                }
                                newDO.addRow(newMultiRow);
                            }
                        }
                    }
                }
                // adding custom attributes
                Criteria crit = new Criteria(Column.getColumn(USER_CUSTOM_ATTRIB_TABLE, "USER_INDEX"), oldUniqueValueHolder, 0);
                // customAttribDO must be non-null even when no user has custom attributes. Only
                // the CUSTOM_ATTRIB_NAME and CUSTOM_ATTRIB_VALUE columns are copied into each
                // clone.
                Iterator iterator = customAttribDO.getRows(USER_CUSTOM_ATTRIB_TABLE, crit);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    if (row != null) {
                        Row newCustomRow = new Row(USER_CUSTOM_ATTRIB_TABLE);
                        newCustomRow.set("USER_CREATION_ID", userCreationID);
                        newCustomRow.set("USER_INDEX", uniqueValueHolder);
                        for (String col : customAttributeProps)
                            newCustomRow.set(col, row.get(col));
                        newDO.addRow(newCustomRow);
                    }
                }
            }
            CommonUtil.getPersistence().add(newDO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get the sid value based on the dn in ADSMUserGeneralDetails table
     * 
     * @param distinguishedName
     * @return
     */
    public static String getSIDFromDNGeneral(String distinguishedName) {
        // Returns SID_STRING of the user with this DN, or null when no user matches. A matching
        // row with a null SID throws in toString, and the catch also reports that as null.
        String sid = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), distinguishedName, 0);
            DataObject sidDO = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
            if (!sidDO.isEmpty()) {
                Row row = sidDO.getRow("ADSMUserGeneralDetails");
                sid = row.get("SID_STRING").toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sid;
    }

    /**
     * To get the objectName or distinguishedName value based on the sid
     * 
     * @param sidString
     * @return
     */
    public static Properties getObjectPropertiesFromSID(String domainName, String sidString) {
        // Uses the domain's SID table from CommonUtil and returns OBJECT_NAME (only when
        // DISPLAY_NAME is set) and DN for the SID; empty Properties means no match. A null
        // DN_STRING throws after OBJECT_NAME was set, leaving only that key.
        Properties properties = new Properties();
        try {
            String tableName = CommonUtil.getSIDTableName(domainName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SID_STRING"), sidString, 0);
            DataObject sidDO = CommonUtil.getPersistence().get(tableName, criteria);
            if (!sidDO.isEmpty()) {
                Row row = sidDO.getRow(tableName);
                Object name = row.get("DISPLAY_NAME");
                if (name != null) {
                    properties.setProperty("OBJECT_NAME", name.toString());
                }
                properties.setProperty("DN", row.get("DN_STRING").toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * To get the SID value from the base sid table
     * 
     * @param tableName
     * @param distinguishedName
     * @return
     */
    public static String getSIDFromBaseTable(String tableName, String distinguishedName) {
        // Returns SID_STRING of the first row in tableName whose DISTINGUISHED_NAME matches, or ""
        // when none does. A matching row with a null SID returns null, which getSIDFromDN checks
        // for.
        String sid = "";
        try {

            Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), distinguishedName, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            query.setCriteria(criteria);

            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if (!dataObj.isEmpty()) {
                sid = (String) dataObj.getFirstRow(tableName).get("SID_STRING");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sid;
    }

    /*
     * Returns the SID and DN of the object with the given objectGUID
     */

    public static JSONObject getSidandDNFromGuid(String guid) {
        return SidTableUtil.getSidandDNFromGuid(guid);
    }

    /**
     * To get the sid value based on the dn
     * 
     * @param domainName
     * @param distinguishedName
     * @return
     */
    public static String getSIDFromDN(String domainName, String distinguishedName) {
        // ObjectUVHCache maps the DN to an object class id. When it returns -1, the user, group
        // and computer base tables are tried in that order and the first non-empty SID is
        // returned; otherwise only the base table of that class is queried. Returns "" when
        // nothing is found.
        String resultSID = "";
        try {
            Integer objectClass = ObjectUVHCache.getInstance().getObjectIdForDN(distinguishedName);
            if (objectClass == -1) {
                String[] generalTables = { "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails", "ADSMComputerGeneralDetails" };
                for (String table : generalTables) {
                    resultSID = getSIDFromBaseTable(table, distinguishedName);
                    if (resultSID != null && !resultSID.equalsIgnoreCase("")) {
                        return resultSID;
                    }
                }
            }
            else {
                resultSID = getSIDFromBaseTable(DirectoryObjectAPI.getInstance().getObjectClass(objectClass).getBaseTable(), distinguishedName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultSID;
    }

    /**
     * To get the SID_IDENTIFIER value from the SID table
     * 
     * @param domainName
     * @param distinguishedName
     * @return
     */
    public static Integer getSIDIdentifierFromDN(String domainName, String distinguishedName) {
        return SidTableUtil.getSIDIdentifierFromDN(domainName, distinguishedName);
    }

    /**
     * To get the objectGuid values from the given sid's
     * 
     * @param sids
     * @return
     */
    public static String getObjectGuids(ArrayList sids) {
        // Queries ADSMUserGeneralDetails once per SID and overwrites guids on each hit, so the
        // result is the OBJECT_GUID of the last SID in the list that has a user row, or null when
        // none has.
        String guids = null;
        try {
            for (int i = 0; i < sids.size(); i++) {
                String sid_string = (String) sids.get(i);
                Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"), sid_string, 0);
                DataObject dob = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
                if (!dob.isEmpty()) {
                    Row r = dob.getRow("ADSMUserGeneralDetails");
                    guids = (String) r.get("OBJECT_GUID");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return guids;
    }

    /**
     * Returns four parallel arrays, indexed alike, for the ADSMCustomFields rows whose
     * MGMT_ACTIONS matches mgmtType: field ids, LDAP names, display names and data types. With no
     * match the Properties is empty, so callers must check for a key before casting its value.
     */
    public static Properties getCustomAttributes(String mgmtType) {
        Properties customAttribProp = new Properties();

        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields", "MGMT_ACTIONS"), mgmtType, 12);
            DataObject obj = CommonUtil.getPersistence().get("ADSMCustomFields", crit);
            if (!obj.isEmpty()) {
                // The arrays are sized from the row count of the fetched DataObject and filled by
                // an iterator over the same criteria, one slot per row in iteration order.
                int size = obj.size("ADSMCustomFields");
                String[] customLdapNamesArray = new String[size];
                Long[] customAttribIdsArray = new Long[size];
                String[] customAttribDisplayNamesArray = new String[size];
                String[] customAttribDataTypesArray = new String[size];
                Iterator it = obj.getRows("ADSMCustomFields", crit);
                int i = 0;
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    customAttribIdsArray[i] = (Long) r.get("FIELD_ID");
                    customLdapNamesArray[i] = (String) r.get("LDAP_NAME");
                    customAttribDisplayNamesArray[i] = (String) r.get("DISPLAY_NAME");
                    customAttribDataTypesArray[i] = (String) r.get("DATA_TYPE");
                    i++;
                }
                customAttribProp.put("customAttribId", customAttribIdsArray);
                customAttribProp.put("customAttribLDAPName", customLdapNamesArray);
                customAttribProp.put("customAttribDisplayName", customAttribDisplayNamesArray);
                customAttribProp.put("customAttribDataType", customAttribDataTypesArray);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return customAttribProp;
    }

    /**
     * Writes a JSON object to the response with the store DNs under Store, their names under name
     * at the same positions, two display flags and version. isExch2003 true sets exch2007Display
     * to block and exch2003Display to none; false sets the reverse.
     */
    public static void getMailBoxHTMLElement(HttpServletResponse response, ArrayList mailBoxStoreDNs, ArrayList mailBoxStores, boolean isExch2003, String mailVersion) {
        try {
            JSONObject mailBoxStr = new JSONObject();
            JSONArray storeDn = new JSONArray();
            JSONArray storeName = new JSONArray();
            for (Object object : mailBoxStoreDNs) {
                storeDn.put(object.toString());
                // The name is found through the first index of the DN, so duplicate DNs all get
                // the name at the first copy's position. mailBoxStores must be at least as long as
                // mailBoxStoreDNs.
                storeName.put(mailBoxStores.get(mailBoxStoreDNs.indexOf(object)).toString());
            }
            mailBoxStr.put("Store", storeDn);
            mailBoxStr.put("name", storeName);
            if (isExch2003) {
                mailBoxStr.put("exch2007Display", "block");
                mailBoxStr.put("exch2003Display", "none");

            }
            else {
                mailBoxStr.put("exch2007Display", "none");
                mailBoxStr.put("exch2003Display", "block");
            }
            mailBoxStr.put("version", mailVersion);
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();
            writer.print(mailBoxStr.toString());

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the attribute details stored in ADSMAttributeDetails for the given LDAP names
     * 
     * @param attributeList
     * @return
     */
    public static ArrayList<Hashtable> getAttributeInfo(ArrayList<String> attributeList) {
        // Fetches metadata rows for the given LDAP names in one query. A row qualifies through the
        // first branch (ATTRIB_ID compared against 1501, name in the list) or through the second
        // (ATTRIB_ID compared against the pair 1501 and 2000, table ADSMUserCustomDetails, name in
        // the list). Each row becomes a Hashtable with ATTRIB_ID, ATTRIB_COLUMN_NAME, TABLE_NAME
        // and ATTRIB_LDAP_NAME, the form getUsers needs for joins. A null or empty list returns an
        // empty list without a query.
        ArrayList<Hashtable> attributeDetList = new ArrayList<Hashtable>();
        try {

            if (attributeList != null && attributeList.size() > 0) {

                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));

                Criteria normalAttrCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), 1501, 7);
                normalAttrCrit = normalAttrCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), attributeList.toArray(), 8));

                Criteria custAttrCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), new Integer[] { 1501, 2000 }, 14);
                custAttrCrit = custAttrCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), attributeList.toArray(), 8));
                custAttrCrit = custAttrCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), "ADSMUserCustomDetails", 0));

                normalAttrCrit = normalAttrCrit.or(custAttrCrit);
                query.setCriteria(normalAttrCrit);

                DataObject attribDO = CommonUtil.getPersistence().get(query);

                if (!attribDO.isEmpty()) {
                    Iterator it = attribDO.getRows("ADSMAttributeDetails");
                    while (it.hasNext()) {
                        Hashtable attrInfo = new Hashtable();
                        Row row = (Row) it.next();
                        // Hashtable.put rejects null, so a row with a null TABLE_NAME or any other
                        // null selected column ends the loop, and the catch returns only the rows
                        // read before it.
                        attrInfo.put("ATTRIB_ID", row.get("ATTRIB_ID"));
                        attrInfo.put("ATTRIB_COLUMN_NAME", row.get("ATTRIB_COLUMN_NAME"));
                        attrInfo.put("TABLE_NAME", row.get("TABLE_NAME"));
                        attrInfo.put("ATTRIB_LDAP_NAME", row.get("ATTRIB_LDAP_NAME"));
                        attributeDetList.add(attrInfo);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return attributeDetList;
    }

    /**
     * Generates & returns the Criteria object based on the attribute,value and comparator object
     * 
     * @param column
     * @param value
     * @param comparator
     * @return
     */
    private static Criteria getCrit(Column column, String value, int comparator) {
        // Maps the screen comparator codes 1 to 8 onto Criteria comparator codes. Code 5
        // OR-combines tests against "" and null and ignores value; code 6 AND-combines the other
        // pair of tests. Any other code falls back to the same comparator as 3. getUsers rewrites
        // 5 and 6 before calling, so those two cases are not reached from there.
        switch (comparator) {
            case 1:
                return new Criteria(column, value, 0);
            case 2:
                return new Criteria(column, value, 1);
            case 3:
                return new Criteria(column, value, 12);
            case 4:
                return new Criteria(column, value, 13);
            case 5:
                Criteria eqCrit = new Criteria(column, "", 0);
                eqCrit = eqCrit.or(new Criteria(column, null, 0));
                return eqCrit;
            case 6:
                Criteria neqCrit = new Criteria(column, "", 1);
                neqCrit = neqCrit.and(new Criteria(column, null, 1));
                return neqCrit;
            case 7:
                return new Criteria(column, value, 10);
            case 8:
                return new Criteria(column, value, 11);
            default:
                return new Criteria(column, value, 12);
        }
    }

    /**
     * Crops to a centred square whose side is the shorter dimension, then re-encodes in the format
     * named by fileExtn. 300x200 gives x = 50 and a 200x200 cut; 201x200 gives x = 0, because
     * integer division drops the half pixel. Returns null if ImageIO cannot decode the file (read
     * returns null and getWidth throws), and an empty array if no writer exists for the extension.
     */
    public static byte[] getCroppedImg(File file, String fileExtn) {
        BufferedImage img = null;
        byte[] byteArrOfImg = null;
        try {
            img = ImageIO.read(file);
            int width = img.getWidth();
            int height = img.getHeight();
            if (width != height) {
                int x = 0, y = 0;
                // A tall image is cut downward by half the surplus height; a wide one is cut
                // across by half the surplus width.
                if (width < height) {
                    y = (height - width) / 2;
                    height = width;
                }
                else {
                    x = (width - height) / 2;
                    width = height;
                }
                img = img.getSubimage(x, y, width, height);
            }
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            ImageIO.write(img, fileExtn.toLowerCase(), byteOutStream);
            byteArrOfImg = byteOutStream.toByteArray();
            byteOutStream.close();
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        return byteArrOfImg;
    }

    /**
     * Returns the JSON Array containing list of users/contacts/computers/group objects from the DB.
     * 
     * @param domainName
     * @param authObject
     * @param startIndex
     * @param maxItems
     * @param attribList
     * @param photoAttribute
     * @param ouList
     * @param excludeChildOU
     * @param searchCrit
     * @return
     */
    public static JSONObject getUsers(HttpServletRequest request, String domainName, Long loginId, ADMPAuthObject authObject, int startIndex, int maxItems, ArrayList attribList, String photoAttribute,
            JSONArray ouList, boolean excludeChildOU, JSONObject searchCrit) {
        // Passes isForNamingFormat as false and no quick-search text, so userDetails comes back as
        // a JSONArray.
        return getUsers(request, domainName, loginId, authObject, startIndex, maxItems, attribList, photoAttribute, ouList, excludeChildOU, searchCrit, false, null);
    }

    /**
     * Builds one criteria chain on ADSMUserGeneralDetails: domain, IS_DELETED and three
     * SAM_ACCOUNT_NAME tests against null, "" and "-". It narrows the chain by an explicit GUID
     * list or else by OUs, adds photo, advanced, search and quick-search filters, counts the
     * matches, then fetches rows sorted by DISPLAY_NAME and SAM_ACCOUNT_NAME. userDetails is
     * present only when rows come back: a JSONArray of column values, or with isForNamingFormat an
     * ArrayList of Properties keyed by LDAP name.
     */
    public static JSONObject getUsers(HttpServletRequest request, String domainName, Long loginId, ADMPAuthObject authObject, int startIndex, int maxItems, ArrayList attribDetailsOrList,
            String photoAttribute, JSONArray ouList, boolean excludeChildOU, JSONObject searchCrit, boolean isForNamingFormat, String quickSearchTxt) {
        JSONObject result = new JSONObject();
        try {

            String tableName = "ADSMUserGeneralDetails";

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            String photoFolder = "";
            ArrayList attribList = null;
            ArrayList attribDetailsList = null;
            // The list holds either column-name Strings or the Hashtables from getAttributeInfo;
            // only the first element decides which, so a mixed list throws ClassCastException. An
            // empty list leaves attribList null, the column loop below then throws, and result
            // holds only totalUsersCount.
            if (attribDetailsOrList.size() > 0) {
                Object listObj = attribDetailsOrList.get(0);
                if (listObj instanceof String) {
                    attribList = attribDetailsOrList;
                }
                else {
                    attribDetailsList = attribDetailsOrList;
                    attribList = new ArrayList();
                    for (Hashtable attribInfo : (ArrayList<Hashtable>) attribDetailsList) {
                        attribList.add((String) attribInfo.get("ATTRIB_COLUMN_NAME"));
                    }
                }
            }
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), "", 1));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), "-", 1));

            // An OBJECT_GUID_LIST key takes precedence over the OU list and the authorised OUs.
            // Even when the GUID array is empty, those branches are skipped, and then no scope
            // limit is added at all.
            if (searchCrit != null && searchCrit.has("OBJECT_GUID_LIST")) {
                JSONArray objectGuidList = (JSONArray) searchCrit.get("OBJECT_GUID_LIST");
                if (objectGuidList.length() > 0) {
                    String[] objectGuidArray = new String[objectGuidList.length()];
                    for (int indx = 0, guidListLen = objectGuidList.length(); indx < guidListLen; indx++)
                        objectGuidArray[indx] = (String) objectGuidList.get(indx);
                    Criteria objectGuidCrit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), objectGuidArray, 8);
                    criteria = criteria.and(objectGuidCrit);
                }
            }
            else if (ouList != null && ouList.length() > 0) {
                Criteria ouCrit = null;
                for (int indx = 0; indx < ouList.length(); indx++) {
                    String ouDN = ouList.getString(indx);
                    // Each backslash in the OU DN is doubled before the DN goes into the
                    // DISTINGUISHED_NAME condition, so OU=A\,B,DC=x becomes OU=A\\,B,DC=x. The
                    // authorised-OU branch below passes DNs unchanged.
                    ouDN = ouDN.replaceAll("\\\\", "\\\\\\\\");
                    Criteria crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                    if (ouCrit == null) {
                        ouCrit = crit;
                    }
                    else {
                        ouCrit = ouCrit.or(crit);
                    }
                }
                criteria = criteria.and(ouCrit);

                // Child OUs come from querying ADSMOUDetails with the same per-OU conditions. The
                // selected OUs themselves are removed from that list by exact string equality,
                // comparing the DN text from the table with the unescaped DN from ouList. One
                // DISTINGUISHED_NAME condition per remaining OU is then ANDed onto the chain.
                if (excludeChildOU) {
                    ArrayList<String> toBeExcludedOUList = new ArrayList<String>();

                    Criteria excludeOUCrit = null;
                    for (int indx = 0; indx < ouList.length(); indx++) {
                        String ouDN = ouList.getString(indx);
                        ouDN = ouDN.replaceAll("\\\\", "\\\\\\\\");
                        Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouDN, 11);
                        if (excludeOUCrit == null) {
                            excludeOUCrit = crit;
                        }
                        else {
                            excludeOUCrit = excludeOUCrit.or(crit);
                        }
                    }
                    SelectQuery excludeOUQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
                    excludeOUQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
                    excludeOUQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
                    excludeOUQuery.setCriteria(excludeOUCrit);

                    DataObject excludeOUDO = CommonUtil.getPersistence().get(excludeOUQuery);

                    if (excludeOUDO != null && !excludeOUDO.isEmpty()) {
                        Iterator exclIt = excludeOUDO.getRows("ADSMOUDetails");
                        while (exclIt.hasNext()) {
                            Row exclRow = (Row) exclIt.next();
                            String excludeOU = (String) exclRow.get("DISTINGUISHED_NAME");
                            toBeExcludedOUList.add(excludeOU);
                        }
                    }

                    for (int indx = 0, selectedOUListSize = ouList.length(); indx < selectedOUListSize; indx++)
                        toBeExcludedOUList.remove(ouList.getString(indx));

                    for (String excludeOUDN : toBeExcludedOUList)
                        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), excludeOUDN, 13));
                }
            }
            else if (ouList == null || ouList.length() == 0) {
                // With neither GUIDs nor OUs, the OUs that authObject holds for this domain limit
                // the scope. A null authObject, or no entry for the domain, leaves the whole
                // domain in scope.
                ArrayList authOUList = null;
                if (authObject != null) {
                    authOUList = (ArrayList) authObject.getDomainOUsMap().get(domainName);
                }
                if (authOUList != null && authOUList.size() > 0) {
                    Criteria ouCrit = null;
                    for (int indx = 0; indx < authOUList.size(); indx++) {
                        String ouDN = (String) authOUList.get(indx);
                        Criteria crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                        if (ouCrit == null) {
                            ouCrit = crit;
                        }
                        else {
                            ouCrit = ouCrit.or(crit);
                        }
                    }
                    criteria = criteria.and(ouCrit);
                }
            }

            if (searchCrit != null) {
                boolean filterUserWithPhoto = true;
                boolean filterUserWithoutPhoto = true;
                if (searchCrit.has("showUsersWithPhoto"))
                    filterUserWithPhoto = searchCrit.getBoolean("showUsersWithPhoto");
                if (searchCrit.has("showUsersWithoutPhoto"))
                    filterUserWithoutPhoto = searchCrit.getBoolean("showUsersWithoutPhoto");
                // Photo filtering applies only when exactly one flag is true; both true (the
                // default) or both false add nothing. With showUsersWithPhoto true and
                // photoAttribute thumbnailPhoto, the LDAP filter is
                // (&(objectCategory=person)(thumbnailPhoto=*)), and the GUIDs it returns become a
                // condition on OBJECT_GUID.
                if ((filterUserWithPhoto || filterUserWithoutPhoto) && !(filterUserWithPhoto && filterUserWithoutPhoto)) {
                    Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                    String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                    ArrayList attributeList = new ArrayList();
                    attributeList.add("objectGuid");
                    String searchString = "";
                    if (filterUserWithPhoto) {
                        searchString = "(&(objectCategory=person)(" + photoAttribute + "=*))";
                    }
                    else {
                        searchString = "(&(objectCategory=person)(!" + photoAttribute + "=*))";
                    }
                    ArrayList userList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);
                    ArrayList userGuidList = new ArrayList();

                    if (userList != null && userList.size() > 0) {
                        for (int indx = 0; indx < userList.size(); indx++) {
                            Properties userProp = (Properties) userList.get(indx);
                            // Each LDAP result holds objectGuid as a list, and only its first
                            // value is used.
                            String objectGuid = (String) ((ArrayList) userProp.get("objectGuid")).get(0);
                            userGuidList.add(objectGuid);
                        }

                    }
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), userGuidList.toArray(), 8));

                }
                Criteria attribSearchCrit = null;
                boolean hasAdvancedFilter = false;
                if (searchCrit.has("hasAdvFilter"))
                    hasAdvancedFilter = searchCrit.getBoolean("hasAdvFilter");
                // Advanced filters are combined strictly left to right, with no operator
                // precedence, and the first filter's logicalOperator is ignored: A, or B, and C
                // gives ((A OR B) AND C). attributeName is used directly as a column of the user
                // table.
                if (hasAdvancedFilter) {
                    JSONArray advFiltersArrJson = new JSONArray(searchCrit.getString("advFiltersArrJson"));

                    for (int indx = 0; indx < advFiltersArrJson.length(); indx++) {
                        JSONObject filterObj = (JSONObject) advFiltersArrJson.get(indx);
                        String logicalOperator = filterObj.getString("logicalOperator");
                        String attributeName = filterObj.getString("attributeName");
                        String comparator = filterObj.getString("comparator");
                        String conditionValue = filterObj.getString("conditionValue");

                        // Codes 5 and 6 become codes 1 and 2 against the value "-", the same text
                        // the output below shows for an empty value, so getCrit's own
                        // empty-or-null cases are not used from here.
                        if (comparator.equalsIgnoreCase("5")) {
                            comparator = "1";
                            conditionValue = "-";
                        }
                        else if (comparator.equalsIgnoreCase("6")) {
                            comparator = "2";
                            conditionValue = "-";
                        }
                        Criteria advCrit = getCrit(Column.getColumn(tableName, attributeName), conditionValue, Integer.parseInt(comparator));

                        if (attribSearchCrit == null) {
                            attribSearchCrit = advCrit;
                        }
                        else {
                            if (logicalOperator.equalsIgnoreCase("and")) {
                                attribSearchCrit = attribSearchCrit.and(advCrit);
                            }
                            else {
                                attribSearchCrit = attribSearchCrit.or(advCrit);
                            }
                        }
                    }
                }
                else if (searchCrit.has("searchString") && searchCrit.has("searchStrAttrib")) {

                    String searchString = searchCrit.getString("searchString");
                    JSONArray searchStrAttribs = (JSONArray) searchCrit.get("searchStrAttrib");
                    // An empty searchString adds nothing. Each listed attribute gets the pattern
                    // *text*, and the patterns are OR-ed together; with no attributes listed,
                    // DISPLAY_NAME and SAM_ACCOUNT_NAME are searched. The text smi gives the
                    // pattern *smi*.
                    if (searchString.length() > 0) {
                        if (searchStrAttribs.length() > 0) {
                            for (int indx = 0; indx < searchStrAttribs.length(); indx++) {
                                if (attribSearchCrit == null) {
                                    attribSearchCrit = new Criteria(Column.getColumn(tableName, searchStrAttribs.getString(indx)), "*" + searchString + "*", 2);
                                }
                                else {
                                    attribSearchCrit = attribSearchCrit.or(new Criteria(Column.getColumn(tableName, searchStrAttribs.getString(indx)), "*" + searchString + "*", 2));
                                }
                            }
                        }
                        else {
                            attribSearchCrit = new Criteria(Column.getColumn(tableName, "DISPLAY_NAME"), "*" + searchString + "*", 2);
                            attribSearchCrit = attribSearchCrit.or(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), "*" + searchString + "*", 2));
                        }
                    }

                }
                if (attribSearchCrit != null) {
                    criteria = criteria.and(attribSearchCrit);
                }

            }
            // Quick search works independently of searchCrit and ANDs one *text* pattern OR-ed
            // over DISPLAY_NAME, SAM_ACCOUNT_NAME and LOGON_NAME.
            if (quickSearchTxt != null && quickSearchTxt.length() > 0) {
                Criteria quickSearchCrit = new Criteria(Column.getColumn(tableName, "DISPLAY_NAME"), "*" + quickSearchTxt + "*", 2);
                quickSearchCrit = quickSearchCrit.or(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), "*" + quickSearchTxt + "*", 2));
                quickSearchCrit = quickSearchCrit.or(new Criteria(Column.getColumn(tableName, "LOGON_NAME"), "*" + quickSearchTxt + "*", 2));

                criteria = criteria.and(quickSearchCrit);
            }
            String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
            long licensedCount = -1l;
            if (noOfObjects == null) {
                noOfObjects = "100";
            }
            if (!noOfObjects.equalsIgnoreCase("unlimited"))
                licensedCount = Long.parseLong(noOfObjects);

            query.setCriteria(criteria);
            // The count query is cloned before joins, extra columns and the range are added, so it
            // counts the matching users in the base table and ignores paging.
            SelectQuery queryForCount = (SelectQuery) query.clone();
            queryForCount.addSelectColumn(Column.getColumn(null, "*").count());
            long totalUsersCount = Long.valueOf(DBUtil.getCount(queryForCount).intValue());
            boolean isCountRestricted = false;
            result.put("totalUsersCount", totalUsersCount);
            if (attribDetailsList != null) {
                ArrayList tableList = new ArrayList();
                tableList.add(tableName.toLowerCase());

                // Each attribute table other than the user table is joined once on OBJECT_GUID,
                // tracked by lower-cased name in tableList. Its OBJECT_GUID is selected so that
                // its rows can later be matched back to a user.
                for (Hashtable attribInfo : (ArrayList<Hashtable>) attribDetailsList) {
                    String attribColumnName = (String) attribInfo.get("ATTRIB_COLUMN_NAME");
                    String attrTableName = (String) attribInfo.get("TABLE_NAME");

                    if (attrTableName != null && attrTableName.length() > 0) {
                        if (!tableList.contains(attrTableName.toLowerCase())) {
                            Join newTabJoin = new Join(tableName, attrTableName, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
                            query.addJoin(newTabJoin);
                            tableList.add(attrTableName.toLowerCase());
                            query.addSelectColumn(Column.getColumn(attrTableName, "OBJECT_GUID"));
                        }
                        query.addSelectColumn(Column.getColumn(attrTableName, attribColumnName));
                    }
                }

            }
            else {
                // In the String form every column is read from the user table itself.
                for (String attribColumnName : (ArrayList<String>) attribList)
                    query.addSelectColumn(Column.getColumn(tableName, attribColumnName));
            }
            // UNIQUE_ID is always added. OBJECT_GUID is selected only when the caller lists it,
            // yet the photo flags and naming mode read it from each row, so those callers must
            // include it; importPhotoForBulkMgmt adds objectguid for this reason.
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME", true));
            query.addSortColumn(new SortColumn(tableName, "SAM_ACCOUNT_NAME", true));
            // Paging applies only for a positive startIndex, e.g. 26 with maxItems 25.
            // importPhotoForBulkMgmt passes -1 to read every match.
            if (startIndex > 0) {
                Range range = new Range(startIndex, maxItems);
                query.setRange(range);
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                if (!isForNamingFormat) {
                    JSONArray userList = new JSONArray();
                    Iterator it = dataObject.getRows(tableName);
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        JSONObject userJson = new JSONObject();
                        for (String attribColumnName : (ArrayList<String>) attribList) {
                            // Values are cast to String, so every requested column must hold text;
                            // an empty or null value is shown as "-".
                            String value = (String) row.get(attribColumnName);
                            if (value == null || value.length() == 0)
                                value = "-";
                            userJson.put(attribColumnName, value);
                        }
                        // HAS_PHOTO_FILE is true for any fresh photo file, and HAS_PHOTO only when
                        // that file is non-empty.
                        if (photoAttribute != null) {
                            boolean hasPhotoFile = false;
                            boolean hasPhoto = false;
                            String photoHex = getPhotoFileAsHex(photoFolder, (String) row.get("OBJECT_GUID"));
                            if (photoHex != null) {
                                hasPhotoFile = true;
                                if (photoHex.length() > 0)
                                    hasPhoto = true;
                            }
                            userJson.put("HAS_PHOTO", hasPhoto);
                            userJson.put("HAS_PHOTO_FILE", hasPhotoFile);
                        }
                        userList.put(userJson);
                    }

                    result.putOpt("userDetails", userList);
                }
                else {
                    ArrayList userVsAttribValsList = new ArrayList();
                    Iterator it = dataObject.getRows(tableName);
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        Properties prop = new Properties();
                        String objectGuid = (String) row.get("OBJECT_GUID");
                        for (Hashtable attribInfo : (ArrayList<Hashtable>) attribDetailsList) {
                            String attribTableName = (String) attribInfo.get("TABLE_NAME");
                            String attribColumnName = (String) attribInfo.get("ATTRIB_COLUMN_NAME");
                            String attribLdapName = (String) attribInfo.get("ATTRIB_LDAP_NAME");
                            String value = null;
                            // A user-table column is read from the row itself; for a joined table,
                            // the row is found in the same DataObject by OBJECT_GUID. Empty, null
                            // or "-" values become "", and each value is stored under the
                            // attribute's LDAP name, where getFormatValue looks tokens up.
                            if (attribTableName.equalsIgnoreCase(tableName)) {
                                value = (String) row.get(attribColumnName);
                            }
                            else {
                                Criteria attrValCrit = new Criteria(Column.getColumn(attribTableName, "OBJECT_GUID"), objectGuid, 0);
                                Row attrRow = dataObject.getRow(attribTableName, attrValCrit);
                                if (attrRow != null) {
                                    value = (String) attrRow.get(attribColumnName);
                                }
                            }
                            if (value == null || value.length() == 0 || value.equalsIgnoreCase("-")) {
                                value = "";
                            }
                            prop.put(attribLdapName, value);

                        }
                        userVsAttribValsList.add(prop);
                    }
                    // importPhotoForBulkMgmt reads this entry back and casts it to ArrayList.
                    result.putOpt("userDetails", userVsAttribValsList);
                }

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the file named photoFolder + objectGuid as hex text. The path is a plain
     * concatenation, so photoFolder needs its trailing separator. The result is "" for an empty
     * file, and null when the file is missing, too old or unreadable; a file past the age limit is
     * deleted as a side effect.
     */
    public static String getPhotoFileAsHex(String photoFolder, String objectGuid) {
        FileInputStream fileInputStream = null;
        String hexValOfImage = null;
        try {

            File photoFile = new File(photoFolder + objectGuid);
            if (photoFile != null && photoFile.exists()) {
                // The limit is 7 * 24 * 1000 * 60 * 60 = 604,800,000 ms, which still fits in an
                // int. A file stamped in the future gives a negative difference and is treated as
                // fresh.
                long diffLastModified = new Date().getTime() - photoFile.lastModified();

                // files older than 7 days are treated as stale and deleted
                if (diffLastModified < 7 * 24 * 1000 * 60 * 60) {
                    fileInputStream = new FileInputStream(photoFile);

                    byte[] bFile = new byte[(int) photoFile.length()];
                    // convert file into array of bytes
                    fileInputStream.read(bFile);
                    // StrUtil turns the bytes into the hex text returned to the caller.
                    hexValOfImage = StrUtil.byteArrayToHexString(bFile);
                }
                else {
                    photoFile.delete();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception e) {
                }
            }
        }
        return hexValOfImage;
    }

    /**
     * To retrieve Formatted value
     * 
     * @param format
     * @param formatId
     * @param ldapVsValueProps
     * @param ldapList
     * @param forCustomScript
     * @param remUmlautAccent
     * @return
     */

    private static String getFormattedName(String format, Long formatId, Properties ldapVsValueProps, ArrayList<String> ldapList, boolean forCustomScript, boolean remUmlautAccent) {
        // Expands %ldapName% tokens from ldapVsValueProps. A percent sign wrapped in double quotes
        // is first swapped for :PER: so it is not read as a token, and at the end it becomes a
        // bare %. FormatUtil supplies letter counts and the locale token; a following [L] or [U]
        // changes the case, and umlauts are removed when remUmlautAccent is set. Double quotes are
        // dropped from literal text unless forCustomScript is true.
        int prevIndex = 0, nextIndex;
        Locale locale = null;
        String customTxt = "\"%\"";
        format = format.replaceAll(customTxt, ":PER:");
        int index = format.indexOf("%");
        int length = format.length();
        StringBuffer value = new StringBuffer();
        String noOfLetters, ldapName, prevStr, lastStr;
        DataObject umlautConfigObject = null;
        if (remUmlautAccent) {
            umlautConfigObject = FormatUtil.getUmlautConfigurationsDO();
        }
        while (index != -1) {
            nextIndex = format.indexOf("%", index + 1);
            prevStr = format.substring(prevIndex, index);
            if (!forCustomScript) {
                prevStr = prevStr.replaceAll("\"", "");
            }
            if (!prevStr.equals("[L]") && !prevStr.equals("[U]")) {
                value.append(prevStr);
            }
            if (nextIndex != -1) {
                noOfLetters = "";
                noOfLetters = FormatUtil.getNoOfLetters(format, nextIndex, length);
                ldapName = format.substring(index + 1, nextIndex);
                // The lookup tries the exact key first and then a case-insensitive scan, so %SN%
                // finds a value stored under sn.
                String attribValue = ldapVsValueProps.getProperty(ldapName);
                if (ldapName.equalsIgnoreCase("locale")) {
                    locale = FormatUtil.getLocale(noOfLetters, format, nextIndex);
                }
                if (attribValue == null) {
                    Enumeration e = ldapVsValueProps.propertyNames();
                    String currentKey = null;
                    while (e.hasMoreElements()) {
                        currentKey = (String) e.nextElement();
                        if (ldapName.equalsIgnoreCase(currentKey)) {
                            attribValue = ldapVsValueProps.getProperty(currentKey);
                            break;
                        }
                    }
                }
                // ldapList holds the names already expanded in this call chain. A value that
                // itself contains % is expanded recursively once and written back into
                // ldapVsValueProps, which changes the caller's object. A name already in the list
                // is treated as unresolved, which stops A-to-B-to-A loops.
                if (attribValue != null && !ldapList.contains(ldapName)) {
                    if (attribValue.indexOf("%") != -1) {
                        ldapList.add(ldapName);
                        attribValue = getFormattedName(attribValue, formatId, ldapVsValueProps, ldapList, forCustomScript, remUmlautAccent);
                        ldapVsValueProps.setProperty(ldapName, attribValue);
                    }

                    if (!noOfLetters.equals("")) {
                        nextIndex += noOfLetters.length();
                    }
                    // A case marker is checked only when three characters remain after the token
                    // and any digits, so substring(nextIndex + 1, nextIndex + 4) stays in range.
                    // In "%sn%[U]" (length 7) the closing % is at 3, and 3 + 3 = 6 < 7, so [U] is
                    // read.
                    if ((nextIndex + 3) < (length)) {
                        String str = format.substring(nextIndex + 1, (nextIndex + 4));
                        if (("[L]").equalsIgnoreCase(str) || ("[U]").equalsIgnoreCase(str)) {
                            attribValue = FormatUtil.getCaseChangedAttribValue(nextIndex, format, attribValue, locale);
                            nextIndex = nextIndex + 3;
                        }
                    }
                    if (remUmlautAccent) {
                        attribValue = FormatUtil.removeUmlautAccent(attribValue, umlautConfigObject);
                    }
                    FormatUtil.updateBufferValue(noOfLetters, value, attribValue, locale);
                }
                else {
                    // An unresolved token contributes nothing, and a [L] or [U] marker after it is
                    // skipped as well. Letter-count digits after it are not skipped, so they
                    // appear as literal text.
                    value.append("");
                    if ((nextIndex + 3) < (length)) {
                        String str = format.substring(nextIndex + 1, (nextIndex + 4));
                        if (("[L]").equalsIgnoreCase(str) || ("[U]").equalsIgnoreCase(str)) {
                            nextIndex = nextIndex + 3;
                        }
                    }
                }
                prevIndex = nextIndex + 1;
                index = format.indexOf("%", nextIndex + 1);
            }
            else {
                // A lone % ends the loop with prevIndex on it, so that % and the rest are appended
                // literally.
                prevIndex = index;
                index = nextIndex;
            }
        }
        lastStr = format.substring(prevIndex);
        if (!forCustomScript) {
            lastStr = lastStr.replaceAll("\"", "");
        }
        if (!lastStr.equals("[L]") && !lastStr.equals("[U]")) {
            value.append(lastStr);
        }

        // The group (:PER:) matches the literal text :PER:, so every placeholder becomes a bare %.
        String s = value.toString().replaceAll("(:PER:)", "%");
        return s;
    }

    /**
     * To retrieve format value for a format id
     * 
     * @param formatName
     * @param formatId
     * @param ldapVsValueProps
     * @param forCustomScript
     * @return
     */

    public static String getFormatValue(String formatName, Long formatId, Properties ldapVsValueProps, boolean forCustomScript) {
        // Returns the text unchanged when there is no formatId and no %...% pair. Otherwise it
        // expands tokens through getFormattedName when ldapVsValueProps is given, passing the
        // REMOVE_UMLAUTS restriction, and with a formatId it applies FormatUtil's restrictions
        // last. "photo" with a null id comes back as is; "%sn%.jpg" is expanded.
        String formattedName = formatName;
        // Matches any text with two % signs and at least one character between them: "%sn%"
        // matches, while "%%" and "50%" do not.
        String regexForStringContainingANamingFormat = "(.)*([%].+[%])+(.)*";
        String customTxt = "\"%\"";
        formattedName.replaceAll(customTxt, ":PER:");
        if (formatId == null) {
            if (!formattedName.matches(regexForStringContainingANamingFormat)) {
                return formattedName.replaceAll("(:PER:)", "%");
            }
        }

        if (ldapVsValueProps != null) {
            Boolean remUmlautAccent = false;
            if (formatId != null) {
                Hashtable restrictionHash = FormatUtil.getFormatRestrictions(formatId);
                remUmlautAccent = (Boolean) restrictionHash.get("REMOVE_UMLAUTS");
            }
            formattedName = getFormattedName(formatName, formatId, ldapVsValueProps, new ArrayList<String>(), forCustomScript, remUmlautAccent);
        }
        if (formatId != null) {
            formattedName = FormatUtil.applyFormatRestrictions(formatId, formattedName);

        }
        return formattedName;
    }

    /**
     * Returns the GUIDs that both appear as OBJECT_GUID in the given maps and have a temporary
     * photo row under uniqueOperationId, in table order. A map without OBJECT_GUID contributes
     * null to the list.
     */
    public static JSONArray getObjectId(String uniqueOperationId, ArrayList matchedUserObjectIdLists) {
        JSONArray matchedUserObjectId = new JSONArray();

        ArrayList availableGuid = new ArrayList();
        for (int i = 0; i < matchedUserObjectIdLists.size(); i++) {
            HashMap h1 = (HashMap) matchedUserObjectIdLists.get(i);
            availableGuid.add((String) h1.get("OBJECT_GUID"));
        }

        try {
            Column column = Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID");
            Column column1 = Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID");

            Criteria criteria1 = new Criteria(column, uniqueOperationId, 0);
            criteria1 = criteria1.and(new Criteria(column1, availableGuid.toArray(), 8));

            if (criteria1 != null) {

                DataObject datobject = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", criteria1);
                Iterator iterator = datobject.getRows("ADSMPhotoMgmtTempTable");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();

                    matchedUserObjectId.put((String) r.get("OBJECT_GUID"));

                }

            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return matchedUserObjectId;

    }

    /**
     * Reads back the unmatched entries that importPhotoForBulkMgmt stores under the OBJECT_GUID
     * marker UNMATCHEDPHOTO. In those rows PHOTO_HEX holds the file name and RESULT the error
     * text, so each becomes FILE_NAME and ERROR, with a null RESULT shown as "".
     */
    public static JSONArray getUnmatchedPhotoList(String uniqueOperationId) {

        JSONArray unMatchedPhotosListWithError = new JSONArray();
        try {
            Column column = Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID");
            Column column1 = Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID");

            Criteria criteria1 = new Criteria(column, uniqueOperationId, 0);
            criteria1 = criteria1.and(new Criteria(column1, "UNMATCHEDPHOTO", 0));

            if (criteria1 != null) {

                DataObject datobject = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", criteria1);
                Iterator iterator = datobject.getRows("ADSMPhotoMgmtTempTable");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    JSONObject unMatchedPhotoObj = new JSONObject();
                    unMatchedPhotoObj.put("FILE_NAME", (String) r.get("PHOTO_HEX"));
                    String error = "";
                    if ((String) r.get("RESULT") != null) {
                        error = (String) r.get("RESULT");
                    }

                    unMatchedPhotoObj.put("ERROR", error);
                    unMatchedPhotosListWithError.put(unMatchedPhotoObj);
                }

            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return unMatchedPhotosListWithError;

    }

    /**
     * Overload without a login, auth object or OU list, so scope comes only from searchCrit;
     * userDetails comes back as a JSONArray.
     */
    public static JSONObject getUsers(HttpServletRequest request, String domainName, int startIndex, int maxItems, ArrayList attribList, String photoAttribute, JSONObject searchCrit, String quickSearchCrit) {
        return getUsers(request, domainName, null, null, startIndex, maxItems, attribList, photoAttribute, null, false, searchCrit, false, quickSearchCrit);
    }

    public static HashMap importPhotoForBulkMgmt(Long loginId, String shareFolderPath, String photoFileNameFormat, String photoFileFormatType, String uniqueOperationId, JSONObject photoMgmtInput,
            String photoAttributeLdapName, AdventNetResourceBundle rb, Boolean isImport, String automationResultFolder) {

        // Matches photo files to users by building each user's file name from photoFileNameFormat.
        // Matches are stored in ADSMPhotoMgmtTempTable and the bytes are written under
        // automationResultFolder. The returned map holds the matched user details, the unmatched
        // files with reasons, the matched GUIDs, the error message and the success flag.
        try {

            HashMap results = new HashMap();

            photoFileFormatType = "";
            String inputType = "false";
            boolean isFilesAsInput = false;
            if (inputType != null && (inputType.equalsIgnoreCase("true")))
                isFilesAsInput = true;
            String domainName = photoMgmtInput.getString("domainName");
            JSONArray selectedOUListJsonArr = null;

            Boolean excludeChildOU = null;
            // searchCrit is required. A missing key makes JSONObject.get throw before the inner
            // try, and the method then returns null instead of a results map.
            JSONObject searchCrit = (JSONObject) photoMgmtInput.get("searchCrit");

            photoFileFormatType = null;

            ArrayList attribListToUI = new ArrayList();
            // Normalises the format before parsing. A quoted percent is hidden as :PER:, and
            // %userName% or %LogonName% in any case become %sAMAccountName%, so both aliases
            // resolve through the same attribute.
            photoFileNameFormat = photoFileNameFormat.replaceAll("\"%\"", ":PER:"); // keep literal "%" out of attribute parsing
            photoFileNameFormat = photoFileNameFormat.replaceAll("(?i)%userName%", "%sAMAccountName%");
            photoFileNameFormat = photoFileNameFormat.replaceAll("(?i)%LogonName%", "%sAMAccountName%"); // change these format for filtering properly while retrieving

            int initialIndx = photoFileNameFormat.indexOf("%");
            ArrayList<String> formatAttribList = new ArrayList<String>();
            // Collects the lower-cased names between successive % pairs until fewer than two %
            // signs remain. "%givenName%.%sn%" yields givenname and sn; objectguid is appended
            // below because each user's GUID is needed to record a match.
            while ((initialIndx != -1) && (initialIndx < photoFileNameFormat.length() - 1) && (photoFileNameFormat.indexOf("%", initialIndx + 1) != -1)) {
                int nextIndex = photoFileNameFormat.indexOf("%", initialIndx + 1);
                String attribName = photoFileNameFormat.substring(initialIndx + 1, nextIndex);
                if (!formatAttribList.contains(attribName)) {
                    formatAttribList.add(attribName.toLowerCase());
                }
                if ((nextIndex + 1) >= photoFileNameFormat.length()) {
                    break;
                }
                initialIndx = photoFileNameFormat.indexOf("%", nextIndex + 1);
            }
            // Restores the quoted percent, because getFormatValue does its own :PER: substitution
            // on the text it receives.
            photoFileNameFormat = photoFileNameFormat.replaceAll(":PER:", "\"%\"");

            if (!formatAttribList.contains("objectguid")) {
                formatAttribList.add("objectguid");
            }
            for (int indx2 = 0; indx2 < formatAttribList.size(); indx2++) {
                String ldapName = formatAttribList.get(indx2);
                attribListToUI.add(ldapName);
            }
            // The names are replaced by their metadata Hashtables, so getUsers runs in naming mode
            // and returns Properties keyed by LDAP name. Names without metadata drop out of the
            // list.
            attribListToUI = getAttributeInfo(attribListToUI);

            // startIndex -1 turns off paging, so every user in the domain that matches searchCrit
            // is loaded. If none is found, result has no userDetails key, get throws, and the
            // method returns null.
            JSONObject result = getUsers(null, domainName, loginId, null, -1, -1, attribListToUI, null, selectedOUListJsonArr, false, searchCrit, true, null);
            ArrayList userDetailsForUI = (ArrayList) result.get("userDetails");
            // maps each formatted value to the GUIDs of the users producing it
            Hashtable formatValVsObjectId = new Hashtable();
            // Each user's format value is trimmed, lower-cased and mapped to a list of GUIDs, so
            // users who share a value all get the same photo; an empty value or "-" is skipped. If
            // two users both give jsmith, jsmith maps to both GUIDs.
            for (int indx1 = 0, userCount = userDetailsForUI.size(); indx1 < userCount; indx1++) {
                Properties userDetailObj = (Properties) userDetailsForUI.get(indx1);
                String formatValue = getFormatValue(photoFileNameFormat, null, userDetailObj, false);
                // Properties keys are case-sensitive, so objectGUID must match the casing of the
                // ATTRIB_LDAP_NAME stored in the metadata.
                String objectGUID = (String) userDetailObj.get("objectGUID");
                formatValue = formatValue.trim().toLowerCase();
                if (formatValue != null && formatValue.length() > 0 && !formatValue.equals("-")) {
                    ArrayList matchingGuidList = (ArrayList) formatValVsObjectId.get(formatValue);
                    if (matchingGuidList == null) {
                        matchingGuidList = new ArrayList();
                        formatValVsObjectId.put(formatValue, matchingGuidList);
                    }
                    matchingGuidList.add(objectGUID);
                }
            }

            JSONArray matchedUserObjectIdList = new JSONArray();
            JSONArray unMatchedPhotosList = new JSONArray();
            JSONArray unMatchedPhotosListWithError = new JSONArray();
            JSONArray matchedUserDetails = new JSONArray();
            boolean isSuccess = false;
            boolean isExchangePhoto = true;
            String errorMsg = "";
            try {
                ArrayList importedFilesList = new ArrayList();
                if (isFilesAsInput) {
                    Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtImportedPhotos"));
                    query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"));
                    query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "FILE_NAME"));
                    query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "FILE_LENGTH"));
                    query.addSortColumn(new SortColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID", true));
                    query.setCriteria(crit);
                    DataObject importedFilesDO = CommonUtil.getPersistence().get(query);
                    if (!importedFilesDO.isEmpty()) {
                        for (Iterator it = importedFilesDO.getRows("ADSMPhotoMgmtImportedPhotos"); it.hasNext();) {
                            Row r = (Row) it.next();
                            Long uniqueId = (Long) r.get("UNIQUE_ID");
                            String fileName = (String) r.get("FILE_NAME");
                            Long fileLength = (Long) r.get("FILE_LENGTH");
                            JSONObject fileObj = new JSONObject();
                            fileObj.put("UNIQUE_ID", uniqueId);
                            fileObj.put("FILE_NAME", fileName);
                            fileObj.put("FILE_LENGTH", fileLength);
                            importedFilesList.add(fileObj);
                        }
                    }
                }
                else {
                    // A missing, unreadable or empty folder throws with a localised message. The
                    // inner catch turns that into errorMsg, and the results map is still returned
                    // with isSuccess false.
                    File sharedDirectory = new File(shareFolderPath);
                    if (!sharedDirectory.exists() || !sharedDirectory.canRead()) {

                        throw new Exception(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_folder_not_readable"));
                    }
                    File[] photoList = sharedDirectory.listFiles();

                    if (photoList == null || photoList.length == 0) {
                        throw new Exception(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_no_files_found"));
                    }

                    // The listing holds both files and subdirectories; directories are skipped in
                    // the loop below.
                    importedFilesList.addAll(Arrays.asList(photoList));
                }
                DataObject tempPhotoDataObj = null;
                Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
                DataObject mgmtDetailsDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtDetails", crit);
                // Creates one ADSMPhotoMgmtDetails row per operation id, on the first run for that
                // id only.
                if (mgmtDetailsDO.isEmpty()) {
                    tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
                    Row row = new Row("ADSMPhotoMgmtDetails");
                    row.set("MGMT_UNIQUE_ID", uniqueOperationId);
                    row.set("OPERATION_TIME", System.currentTimeMillis());
                    tempPhotoDataObj.addRow(row);
                    CommonUtil.getPersistence().add(tempPhotoDataObj);
                }

                // deleting any existing temp table entries for existing mgmt unique id
                Criteria tempDelCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
                // Because the temporary rows are cleared first, a rerun with the same id replaces
                // the earlier results instead of adding to them. getObjectId and
                // getUnmatchedPhotoList read these rows.
                CommonUtil.getPersistence().delete(tempDelCrit);
                // file names (without extension) already handled
                Hashtable nameCheck = new Hashtable();
                // nameCheck keys on the name without extension, so of jsmith.jpg and jsmith.png
                // only the first listed is processed; the other is skipped without any report. A
                // name without a usable dot leaves the key empty, so among such files only the
                // first is reported.
                for (int indx = 0; indx < importedFilesList.size(); indx++) {

                    String fileErrorMsg = "";
                    String fileName = "", fileNameWithoutExtn = "", fileExtn = "";
                    Long fileLength = 0l;

                    if (isFilesAsInput) {
                        JSONObject fileInfo = (JSONObject) importedFilesList.get(indx);
                        fileName = fileInfo.getString("FILE_NAME");
                        fileLength = (Long) fileInfo.get("FILE_LENGTH");
                    }
                    else {
                        File file = (File) importedFilesList.get(indx);
                        if (file.isDirectory()) {
                            continue;
                        }
                        fileName = file.getName();
                        fileLength = file.length();
                    }
                    int lastPeriodIndx = -1;
                    lastPeriodIndx = fileName.lastIndexOf(".");

                    if (lastPeriodIndx > 0) {
                        fileNameWithoutExtn = fileName.substring(0, lastPeriodIndx);
                        fileExtn = fileName.substring(lastPeriodIndx + 1);
                    }

                    if (nameCheck.get(fileNameWithoutExtn) == null) {
                        nameCheck.put(fileNameWithoutExtn, true);

                        ArrayList supportedFormats = new ArrayList();
                        String supportedFormatsErrorKey = "admp.mgmt.user_mgmt.photo_mgmt.alert_invalid_photo_format";
                        supportedFormats.add("jpg");
                        supportedFormats.add("png");
                        supportedFormats.add("jpeg");
                        supportedFormats.add("gif");
                        supportedFormats.add("bmp");

                        // ico is accepted only for attributes other than exchangePhoto.
                        // isExchangePhoto turns false on the first such file and stays false, and
                        // it later decides whether the image bytes are stored as hex.
                        if (!photoAttributeLdapName.equalsIgnoreCase("exchangePhoto")) {
                            supportedFormats.add("ico");
                            isExchangePhoto = false;
                        }
                        else {
                            supportedFormatsErrorKey = "admp.mgmt.user_mgmt.photo_mgmt.alert_invalid_exchange_photo_format";
                        }
                        // lastPeriodIndx <= 0 covers names with no dot and names that start with
                        // one, such as .jpg. A trailing dot, as in photo., also counts as having
                        // no extension.
                        if (lastPeriodIndx <= 0 || lastPeriodIndx == fileName.length() - 1) {
                            fileErrorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_no_extn_for_file");
                        }
                        else if (!supportedFormats.contains(fileExtn.toLowerCase())) {
                            fileErrorMsg = rb.getString(supportedFormatsErrorKey);
                        }

                        // A file matches users by its name without extension or by its full name,
                        // because a format value may itself end in an extension; the two GUID
                        // lists are merged.
                        ArrayList matchedObjectIDList = (ArrayList) formatValVsObjectId.get(fileNameWithoutExtn.toLowerCase());
                        ArrayList withExtnMatchingObjectIdList = (ArrayList) formatValVsObjectId.get(fileName.toLowerCase());
                        if (withExtnMatchingObjectIdList != null && withExtnMatchingObjectIdList.size() > 0) {
                            if (matchedObjectIDList == null)
                                matchedObjectIDList = new ArrayList();
                            matchedObjectIDList.addAll(withExtnMatchingObjectIdList);
                        }
                        // The result folder, with any missing parents, is created before any photo
                        // is written.
                        File automationResultFolderFile = new File(automationResultFolder);

                        if (!automationResultFolderFile.exists())
                            automationResultFolderFile.mkdirs();

                        byte[] byteArrOfImg = null;

                        // Bytes are written only when the file has no format error and at least
                        // one user matched; otherwise the file is recorded as unmatched below.
                        if (fileErrorMsg.length() == 0 && matchedObjectIDList != null && matchedObjectIDList.size() > 0) {
                            String hexValOfImage = "-";
                            String photoFilePath = "";
                            if (isFilesAsInput) {
                                JSONObject fileInfo = (JSONObject) importedFilesList.get(indx);
                                String uniqueId = fileInfo.get("UNIQUE_ID").toString();
                                // In file-input mode, the stored hex is turned back into bytes,
                                // and PHOTO_FILE_PATH stays empty.
                                Criteria photoCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"), uniqueId, 0);
                                DataObject photoDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtImportedPhotos", photoCrit);
                                if (!photoDO.isEmpty()) {
                                    Row r = photoDO.getRow("ADSMPhotoMgmtImportedPhotos");
                                    hexValOfImage = (String) r.get("PHOTO_HEX");
                                    byteArrOfImg = UserPhotoMgmtUtil.convertHexToByteArray(hexValOfImage);
                                }
                            }
                            else {
                                File file = (File) importedFilesList.get(indx);

                                fileLength = file.length();
                                // A file over UserPhotoMgmtUtil.file_MaxSize_security throws an
                                // IOException that leaves this loop. The files after it are not
                                // processed, and the message becomes errorMsg.
                                if (fileLength > UserPhotoMgmtUtil.file_MaxSize_security) {
                                    throw new IOException("Error : The uploaded image file is too large(>50mb)");
                                }
                                else if (photoAttributeLdapName.equalsIgnoreCase("thumbnailPhoto") && fileLength > 100 * 1024) {

                                    // Oversized files are resized per attribute: thumbnailPhoto
                                    // above 100 * 1024 = 102,400 bytes, thumbnailLogo above 32,767
                                    // bytes, and jpegPhoto or photo above 10,485,760 bytes (10 *
                                    // 1024 * 1024). The limit is passed on as the target size.
                                    file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 100 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());

                                }
                                else if (photoAttributeLdapName.equalsIgnoreCase("thumbnailLogo") && fileLength > 32767L) {
                                    file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 32767, UserPhotoMgmtUtil.getNewUniqueOperationId());
                                }
                                else if ((photoAttributeLdapName.equalsIgnoreCase("jpegPhoto") || photoAttributeLdapName.equalsIgnoreCase("photo")) && fileLength > 10485760L) {
                                    file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 10485760, UserPhotoMgmtUtil.getNewUniqueOperationId());
                                }
                                // A null result from the resizer is reported as an inaccessible
                                // file, and the loop moves on to the next file.
                                if (file == null) {
                                    JSONObject unMatchedPhotoObj = new JSONObject();
                                    unMatchedPhotoObj.put("FILE_NAME", fileName);
                                    unMatchedPhotoObj.put("ERROR", rb.getString("admp.mgmt.user_mgmt.photo_mgmt.file_cannot_accessed"));
                                    unMatchedPhotosListWithError.put(unMatchedPhotoObj);
                                    continue;
                                }
                                // Path and length are read again after any resize, so the buffer
                                // and the stored path refer to the resized file.
                                photoFilePath = file.getCanonicalPath();
                                fileLength = file.length();

                                byteArrOfImg = new byte[fileLength.intValue()];
                                FileInputStream fileInputStream = null;
                                fileInputStream = new FileInputStream(file);
                                fileInputStream.read(byteArrOfImg);
                                fileInputStream.close();
                                // Hex text is kept only when no exchangePhoto file has been seen;
                                // otherwise PHOTO_HEX stays "-" and the row carries
                                // PHOTO_FILE_PATH.
                                if (!isExchangePhoto) {
                                    hexValOfImage = StrUtil.byteArrayToHexString(byteArrOfImg);
                                }
                            }

                            // Each matched GUID gets its own temporary row, added in a separate
                            // persistence call. UserPhotoMgmtUtil.writePhotoToFile writes the same
                            // bytes under that GUID in automationResultFolder.
                            for (int indx1 = 0; indx1 < matchedObjectIDList.size(); indx1++) {
                                String matchedObjectID = (String) matchedObjectIDList.get(indx1);
                                Row row = new Row("ADSMPhotoMgmtTempTable");
                                row.set("MGMT_UNIQUE_ID", uniqueOperationId);
                                row.set("OBJECT_GUID", matchedObjectID);
                                row.set("PHOTO_HEX", hexValOfImage);
                                row.set("PHOTO_FILE_PATH", photoFilePath);
                                tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
                                tempPhotoDataObj.addRow(row);
                                CommonUtil.getPersistence().add(tempPhotoDataObj);
                                matchedUserObjectIdList.put(matchedObjectID);
                                UserPhotoMgmtUtil.writePhotoToFile(automationResultFolder, byteArrOfImg, matchedObjectID);
                            }
                            for (int indx1 = 0; indx1 < matchedObjectIDList.size(); indx1++) {
                                String matchedObjectID = (String) matchedObjectIDList.get(indx1);
                                matchedUserObjectIdList.put(matchedObjectID);
                            }
                        }
                        else {
                            // Unmatched files are stored with the OBJECT_GUID marker
                            // UNMATCHEDPHOTO and the file name in PHOTO_HEX, the layout
                            // getUnmatchedPhotoList reads. Those with an error go straight into
                            // the error list; the rest are appended to it after the loop.
                            JSONObject unMatchedPhotoObj = new JSONObject();
                            unMatchedPhotoObj.put("FILE_NAME", fileName);
                            unMatchedPhotoObj.put("ERROR", fileErrorMsg);
                            Row row = new Row("ADSMPhotoMgmtTempTable");
                            row.set("MGMT_UNIQUE_ID", uniqueOperationId);
                            row.set("OBJECT_GUID", "UNMATCHEDPHOTO");
                            row.set("PHOTO_HEX", fileName);
                            row.set("RESULT", fileErrorMsg);
                            if (fileErrorMsg.length() > 0) {
                                unMatchedPhotosListWithError.put(unMatchedPhotoObj);// unmatched photo with error
                            }
                            else {
                                unMatchedPhotosList.put(unMatchedPhotoObj);
                            }
                            tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
                            tempPhotoDataObj.addRow(row);
                            CommonUtil.getPersistence().add(tempPhotoDataObj);
                        }
                    }
                }

                // adding unMatchedPhotosList to unMatchedPhotosListWithError
                for (int mIndx = 0, unMatLen = unMatchedPhotosList.length(); mIndx < unMatLen; mIndx++)
                    unMatchedPhotosListWithError.put(unMatchedPhotosList.get(mIndx));

                // Both strings are "-1", so startIndex and range become -1 and getUsers returns
                // every matched user without paging; the defaults 1 and 25 are overwritten.
                String startIndexStr = "-1";
                String rangeStr = "-1";
                int startIndex = 1;
                int range = 25;
                if (startIndexStr != null && startIndexStr.length() > 0) {
                    startIndex = Integer.parseInt(startIndexStr);
                    range = Integer.parseInt(rangeStr);
                }
                attribListToUI.clear();
                attribListToUI.add("OBJECT_GUID");
                attribListToUI.add("SID_STRING");
                attribListToUI.add("DISPLAY_NAME");
                attribListToUI.add("SAM_ACCOUNT_NAME");
                JSONObject matchedSearchCrit = new JSONObject();
                matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
                // The matched GUIDs go back in as OBJECT_GUID_LIST to fetch OBJECT_GUID,
                // SID_STRING, DISPLAY_NAME and SAM_ACCOUNT_NAME for each matched user.
                result = getUsers(null, domainName, startIndex, range, attribListToUI, null, matchedSearchCrit, null);
                matchedUserDetails = (JSONArray) result.get("userDetails");

                // No match gives a warning worded for folder or file input and isSuccess false.
                // Any match marks success and deletes the imported-photo rows for this operation.
                if (matchedUserObjectIdList.length() == 0) {
                    if (!isFilesAsInput) {
                        errorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.no_user_matched_warning");
                    }
                    else {
                        errorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.no_user_matched_warning_files");
                    }
                    isSuccess = false;
                }
                else {
                    isSuccess = true;
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "MGMT_UNIQUE_ID"), uniqueOperationId, 0));
                }

            }

            catch (Exception ex) {
                ex.printStackTrace();
                errorMsg = ex.getMessage();
            }
            finally {

                // Returning from finally means the map is returned even after an exception in the
                // inner try, and that exception is discarded. Only failures before the inner try
                // reach the outer catch and return null.
                results.put("matchedUserDetails", matchedUserDetails);
                results.put("unMatchedPhotosListWithError", unMatchedPhotosListWithError);
                results.put("matchedObjectId", matchedUserObjectIdList);
                results.put("errorMsg", errorMsg);
                results.put("isSuccess", isSuccess);
                return results;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads format, uniqueOperationId, folderpath and attributeName options from every action's
     * MultipleInputs or, when multipleActions is null, from inputlist; a later option with the
     * same label overwrites an earlier one. It then runs importPhotoForBulkMgmt on
     * guidListFromReports with both photo flags true and an empty search string, so neither an
     * LDAP photo filter nor a text filter applies. It returns null in every case and swallows
     * exceptions.
     */
    public static ArrayList getMatchedGuidwithFolder(ArrayList guidListFromReports, ArrayList<HashMap> multipleActions, ArrayList<FcOption> inputlist, String domainName, long loginId,
            AdventNetResourceBundle rb, String automationResultFolder) {

        try {
            String shareFolderPath = "";
            String photoFileNameFormat = "";
            String uniqueOperationId = "";
            String attribName = "";
            if (multipleActions != null) {
                for (HashMap singleAction : multipleActions) {
                    ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>) singleAction.get("MultipleInputs");

                    for (AdmpInput admpInput : multipleInputs) {

                        ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                        for (FcOption fcOption : inputList) {
                            String label = fcOption.getLabel();
                            if (label.equalsIgnoreCase("format")) {
                                photoFileNameFormat = fcOption.getValue();
                            }
                            else if (label.equalsIgnoreCase("uniqueOperationId")) {
                                uniqueOperationId = fcOption.getValue();
                            }
                            else if (label.equalsIgnoreCase("folderpath")) {
                                shareFolderPath = fcOption.getValue();
                            }
                            else if (label.equalsIgnoreCase("attributeName")) {
                                attribName = fcOption.getValue();
                            }
                        }
                    }
                }
            }
            else {
                if (inputlist != null) {
                    for (FcOption fcOption : inputlist) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("format")) {
                            photoFileNameFormat = fcOption.getValue();
                        }
                        else if (label.equalsIgnoreCase("uniqueOperationId")) {
                            uniqueOperationId = fcOption.getValue();
                        }
                        else if (label.equalsIgnoreCase("folderpath")) {
                            shareFolderPath = fcOption.getValue();
                        }
                        else if (label.equalsIgnoreCase("attributeName")) {
                            attribName = fcOption.getValue();
                        }
                    }
                }
            }

            // An empty report list sends an empty OBJECT_GUID_LIST, and getUsers then adds no
            // scope limit for the domain.
            JSONArray matchedUserObjectIdList = new JSONArray(guidListFromReports);
            JSONArray searchStrAttrib = new JSONArray();
            searchStrAttrib.put("DISPLAY_NAME");
            searchStrAttrib.put("SAM_ACCOUNT_NAME");

            JSONObject userdetails = new JSONObject();
            JSONObject userdet = new JSONObject();
            userdetails.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
            userdetails.put("showUsersWithPhoto", true);
            userdetails.put("showUsersWithoutPhoto", true);
            userdetails.put("hasAdvFilter", false);
            userdetails.put("searchString", "");

            userdetails.put("searchStrAttrib", searchStrAttrib);
            userdet.put("searchCrit", userdetails);
            userdet.put("excludeChildOU", false);
            userdet.put("domainName", domainName);
            importPhotoForBulkMgmt(loginId, shareFolderPath, photoFileNameFormat, "", uniqueOperationId, userdet, attribName, rb, true, automationResultFolder);
        }
        catch (Exception e) {

        }

        return null;

    }

    /**
     * Walks every task of every task set and, for each input whose name matches name ignoring
     * case, runs the photo match with that input's own options. A name that occurs in several
     * inputs triggers one import per occurrence.
     */
    public static void checkTaskList(ArrayList<AdmpTaskSet> admpTaskset, String name, ArrayList guidListFromReports, String domainName, long loginId, AdventNetResourceBundle rb, String automationResultFolder) {
        for (AdmpTaskSet admpTaskSet : admpTaskset) {
            admpTaskSet.getTaskSetId();
            admpTaskSet.getTaskSetName();
            for (AdmpTask admpTask : admpTaskSet.getAdmpTaskList()) {

                for (AdmpInput admpInput : admpTask.getInputList()) {

                    if (admpInput.getName().equalsIgnoreCase(name)) {
                        getMatchedGuidwithFolder(guidListFromReports, null, admpInput.getMultipleInput(), domainName, loginId, rb, automationResultFolder);
                    }
                }

            }
        }
    }

    /*
     * function to extract object name and distinguished name for a list of sid strings
     */
    public static Hashtable<String, Properties> getObjectPropsFromSIDList(ADMPAuthObject authObject, ArrayList<String> sids) {
        // The first two overloads pass includeSecurityPrincipals false, no action id and true as
        // the last flag; the third passes the caller's values and false.
        return SidTableUtil.getObjectPropsFromSIDList(authObject, sids, null, false, null, true);
    }

    public static Hashtable<String, Properties> getObjectPropsFromSIDList(ADMPAuthObject authObject, ArrayList<String> sids, Hashtable<String, ArrayList<String>> authOuHash) {
        return SidTableUtil.getObjectPropsFromSIDList(authObject, sids, authOuHash, false, null, true);
    }

    public static Hashtable<String, Properties> getObjectPropsFromSIDList(ADMPAuthObject authObject, ArrayList<String> sids, Hashtable<String, ArrayList<String>> authOuHash, Boolean includeSecurityPrincipals,
            Long actionId) {
        return SidTableUtil.getObjectPropsFromSIDList(authObject, sids, authOuHash, includeSecurityPrincipals, actionId, false);
    }

    /*
     * This function constructs Ace's filled with the Extended Rights Properties... with the 32 bit access mask.. with the GUID Type of the Extended Rights.. with the Ace Type of the ExtentedRights .. with the
     * Inherit Type of the ExtendedRights...
     */
    public static ArrayList GetExtendedRightsAcesList(long accessMask, String aceType, String inheritType, String operation, ArrayList extendedRightsGuidList) {
        // Builds one ACE hashtable per GUID, in list order, all with the same mask, type, scope
        // label and operation.
        ArrayList aceList = new ArrayList();

        for (int index = 0; index < extendedRightsGuidList.size(); index++) {
            aceList.add(GetACE(accessMask, (String) extendedRightsGuidList.get(index), aceType, inheritType, operation));

        }
        return aceList;
    }

    /*
     * This function constructs the Ace Data Structure
     */
    public static Hashtable GetACE(long accessMask, String permGUID, String aceType, String inheritType, String operation) {
        // Builds the ACE description that setUserCannotChangePass passes to
        // ADHandler.delegateTemplate. With a permission GUID, ACE_TYPE is 5 for allow and 6
        // otherwise; without one it is 0 or 1, and PERMISSION_GUID is left out. Any aceType text
        // other than allow gets the deny value. INHERIT_TYPE_FLAG is 0 for the this-object-only
        // label and 2 for any other. GetACE(256, guid, "deny", thisObjectOnly, "add") gives mask
        // 256, type 6, flag 0, ACE_ID 1.
        Hashtable aceHash = new Hashtable();

        aceHash.put("ACCESS_MASK", accessMask);
        if (permGUID.length() > 0) {
            aceHash.put("PERMISSION_GUID", permGUID);
        }

        if (inheritType.equalsIgnoreCase("admp.common.native.permissions.appliesTo_this_object_only")) {
            aceHash.put("INHERIT_TYPE_FLAG", 0l);
        }
        else {
            aceHash.put("INHERIT_TYPE_FLAG", 2l);
        }

        aceHash.put("ACE_ID", 1l);

        if (permGUID.length() > 0) {
            aceHash.put("ACE_TYPE", aceType.equalsIgnoreCase("allow") ? 5l : 6l);
        }
        else {
            aceHash.put("ACE_TYPE", aceType.equalsIgnoreCase("allow") ? 0l : 1l);
        }
        aceHash.put("operation", operation);

        return aceHash;
    }

    /*
     * Sets or removes the "user cannot change password" property on a user by updating the change password ACEs of Everyone and Self.
     * If userCannotChangePasswordValue is true the property is set, otherwise it is unset.
     */

    public static void setUserCannotChangePass(boolean userCannotChangePasswordValue, String domainName, Long loginId, String distinguishedName, String samAccountName) {
        // Passes setValue as true, so the change is applied.
        setUserCannotChangePass(userCannotChangePasswordValue, true, domainName, loginId, distinguishedName, samAccountName);
    }

    public static void setUserCannotChangePass(boolean userCannotChangePasswordValue, boolean setValue, String domainName, Long loginId, String distinguishedName, String samAccountName) {
        setUserCannotChangePass(userCannotChangePasswordValue, setValue, domainName, loginId, distinguishedName, samAccountName, null);
    }

    /**
     * Sets or lifts the deny on the change-password right for the trustees everyoneSid and selfSid
     * by building delete and add ACE lists and passing them to ADHandler.delegateTemplate.
     * setValue false returns at once. Lifting also rewrites deny ACEs of those trustees that
     * include bit 256, so the other denials they carried stay in place.
     */
    public static void setUserCannotChangePass(boolean userCannotChangePasswordValue, boolean setValue, String domainName, Long loginId, String distinguishedName, String samAccountName, ArrayList extendedRightProps) {
        if (!setValue) {
            return;
        }

        String everyoneSid = "S-1-1-0";

        String selfSid = "S-1-5-10";

        String changePwdGuid = "{AB721A53-1E2F-11D0-9819-00AA0040529B}";

        long extendedRightMask = 256L;
        String extendedRightPermString = "admp.common.native.permissions.accessperm_all_extended_rights";
        String fullCntrlRightPermString = "admp.common.native.permissions.accessperm_full_control";
        ArrayList everyoneAddAceList = new ArrayList();
        ArrayList everyoneDeleteAceList = new ArrayList();
        ArrayList selfAddAceList = new ArrayList();
        ArrayList selfDeleteAceList = new ArrayList();
        ArrayList extendedRightsGuidList = new ArrayList();
        ArrayList everyOneTrusteeList = new ArrayList();
        everyOneTrusteeList.add(everyoneSid);
        ArrayList selfTrusteeList = new ArrayList();
        selfTrusteeList.add(selfSid);
        try {
            // To retrieve the Configuration Naming Context

            Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
            String configurationNamingContext = (String) domainDetails.get("CONFIGURATION_NAMING_CONTEXT");
            String extendedRightsPath = "CN=Extended-Rights," + configurationNamingContext;

            // collect the GUIDs of the extended rights into extendedRightsGuidList
            ArrayList attributeList = new ArrayList();
            attributeList.add("rightsGuid");

            // When extendedRightProps is not supplied, it is fetched from ADHandler for a fixed
            // GUID. Passing the list in skips that lookup, which helps when the method runs for
            // many users.
            if (extendedRightProps == null) {
                extendedRightProps = ADHandler.getExtendedRights(domainName, loginId, "{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
            }

            for (int index = 0; index < extendedRightProps.size(); index++) {

                Properties extendedRight = (Properties) extendedRightProps.get(index);

                // Only rights whose validAccesses contains the string "256" are kept. Their
                // upper-cased GUIDs are collected and the change-password GUID is removed, so the
                // list holds every other such right. The removal matches case-sensitively against
                // the upper-case constant.
                if (((ArrayList) extendedRight.get("validAccesses")).contains("256")) {

                    extendedRightsGuidList.add(((String) ((ArrayList) extendedRight.get("rightsGUID")).get(0)).toUpperCase());
                }
            }
            extendedRightsGuidList.remove(changePwdGuid);

            // Setting adds a deny for the change-password GUID with mask 256 for both trustees,
            // scoped to this object only.
            if (userCannotChangePasswordValue) {

                selfAddAceList.add(GetACE(extendedRightMask, changePwdGuid, "deny", "admp.common.native.permissions.appliesTo_this_object_only", "add"));
                everyoneAddAceList.add(GetACE(extendedRightMask, changePwdGuid, "deny", "admp.common.native.permissions.appliesTo_this_object_only", "add"));

            }
            else {

                // Lifting adds allow ACEs for the same right and queues the deletion of deny ACEs
                // for it at both scopes: this object only, and this object and all child objects.
                selfAddAceList.add(GetACE(extendedRightMask, changePwdGuid, "allow", "admp.common.native.permissions.appliesTo_this_object_only", "add"));
                everyoneAddAceList.add(GetACE(extendedRightMask, changePwdGuid, "allow", "admp.common.native.permissions.appliesTo_this_object_only", "add"));

                // remove the existing deny ACEs for change password

                selfDeleteAceList.add(GetACE(256L, changePwdGuid, "deny", "admp.common.native.permissions.appliesTo_this_object_only", "delete"));

                everyoneDeleteAceList.add(GetACE(256L, changePwdGuid, "deny", "admp.common.native.permissions.appliesTo_this_object_only", "delete"));

                selfDeleteAceList.add(GetACE(256L, changePwdGuid, "deny", "admp.common.native.permissions.appliesTo_this_object_and_all_child_objects", "delete"));

                everyoneDeleteAceList.add(GetACE(256L, changePwdGuid, "deny", "admp.common.native.permissions.appliesTo_this_object_and_all_child_objects", "delete"));

                // The current ACL is read to find deny ACEs of the two trustees that cover mask
                // bit 256 at either scope.
                Properties aclProp = ADHandler.getACLsFromDNWithoutLookup(domainName, loginId, distinguishedName);

                ArrayList aceList = (ArrayList) aclProp.get("acls");
                String[] trusteeToFilter = { everyoneSid, selfSid };
                String[] appliesToFilter = { "admp.common.native.permissions.appliesTo_this_object_only", "admp.common.native.permissions.appliesTo_this_object_and_all_child_objects" };
                if (aceList != null && !aceList.isEmpty()) {
                    for (int index = 0; index < aceList.size(); index++) {
                        Properties aceProps = (Properties) aceList.get(index);
                        ArrayList permissionList = new ArrayList();
                        Object permissionObject = aceProps.get("permission");
                        if (permissionObject instanceof List) {
                            permissionList = (ArrayList) permissionObject;
                        }
                        else if (permissionObject instanceof String) {
                            permissionList.add((String) permissionObject);
                        }
                        String trusteeSid = (String) aceProps.get("sid");
                        // For each such ACE, when its permissions include all extended rights or
                        // full control, the ACE is deleted and replaced by one deny per other
                        // extended right, so only the change-password right is freed. Separately,
                        // a mask above 256 is re-added as a deny with bits 0x100 and 0x80 cleared;
                        // 432 (0x1B0) becomes 48 (0x30).
                        if (trusteeSid != null && Arrays.asList(trusteeToFilter).contains(trusteeSid)) {
                            String appliesToStr = (String) aceProps.get("appliesTo");
                            String aceType = (String) aceProps.get("aceType");
                            long accessMask = 0;
                            // accessMask must be present and numeric. A missing or malformed value
                            // throws a NumberFormatException that abandons the whole change,
                            // including the ACE lists already built.
                            accessMask = Long.valueOf((String) aceProps.get("accessMask"));
                            if (((Long.valueOf((accessMask) & 256)).compareTo(256l) == 0) && aceType.equalsIgnoreCase("admp.common.native.permissions.accesstype_deny") && Arrays.asList(appliesToFilter).contains(appliesToStr)) {

                                if (permissionList.contains(extendedRightPermString) || permissionList.contains(fullCntrlRightPermString)) {
                                    if (trusteeSid.equalsIgnoreCase(everyoneSid)) {
                                        everyoneDeleteAceList.add(GetACE(accessMask, "", "deny", appliesToStr, "delete"));
                                        everyoneAddAceList.addAll(GetExtendedRightsAcesList(256L, "deny", appliesToStr, "add", extendedRightsGuidList));
                                    }
                                    else {
                                        selfDeleteAceList.add(GetACE(accessMask, "", "deny", appliesToStr, "delete"));
                                        selfAddAceList.addAll(GetExtendedRightsAcesList(256L, "deny", appliesToStr, "add", extendedRightsGuidList));
                                    }

                                }
                                if (accessMask > 256) {
                                    long newAccessMask = (accessMask) & (~0x100L);
                                    newAccessMask = (newAccessMask) & (~0x80L);
                                    if (trusteeSid.equalsIgnoreCase(everyoneSid)) {
                                        everyoneAddAceList.add(GetACE(newAccessMask, "", "deny", appliesToStr, "add"));
                                    }
                                    else {
                                        selfAddAceList.add(GetACE(newAccessMask, "", "deny", appliesToStr, "add"));
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // Deletes are applied before adds, the everyone list before the self list, each in a
            // separate delegateTemplate call. An exception in one call stops the calls after it.
            if (everyoneDeleteAceList.size() > 0) {
                ADHandler.delegateTemplate(domainName, loginId, everyoneDeleteAceList, everyOneTrusteeList, distinguishedName);
            }
            if (selfDeleteAceList.size() > 0) {
                ADHandler.delegateTemplate(domainName, loginId, selfDeleteAceList, selfTrusteeList, distinguishedName);
            }

            if (everyoneAddAceList.size() > 0) {
                ADHandler.delegateTemplate(domainName, loginId, everyoneAddAceList, everyOneTrusteeList, distinguishedName);

            }

            if (selfAddAceList.size() > 0) {
                ADHandler.delegateTemplate(domainName, loginId, selfAddAceList, selfTrusteeList, distinguishedName);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Looks up SID_IDENTIFIER for each DN in the domain's SID table in batches of 500; 1,200 DNs
     * take three queries of 500, 500 and 200. Keys are lower-cased DNs, and DNs without a row are
     * absent. A batch that fails is printed and skipped while the other batches still fill the
     * map.
     */
    public static Hashtable<String, Integer> getSIDIdentifierMapFromDN(String domainName, ArrayList<String> objectList) {
        Hashtable<String, Integer> sidIdentifierMap = new Hashtable();
        try {
            String tableName = CommonUtil.getSIDTableName(domainName);
            int partitionSize = 500;
            int listSize = objectList.size();
            if (listSize > partitionSize) {
                for (int i = 0; i < listSize; i += partitionSize) {
                    // The sublist view is copied into a new ArrayList, so each batch is
                    // independent of later changes to objectList.
                    ArrayList<String> objectIdsSubList = new ArrayList(objectList.subList(i, Math.min(i + partitionSize, listSize)));
                    addSIDIdentifierInSIDMap(tableName, objectIdsSubList, sidIdentifierMap);
                }
            }
            else {
                addSIDIdentifierInSIDMap(tableName, objectList, sidIdentifierMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sidIdentifierMap;
    }

    public static void addSIDIdentifierInSIDMap(String tableName, ArrayList<String> objectList, Hashtable<String, Integer> sidIdentifierMap) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DN_STRING"), objectList.toArray(), 8);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            sq.addSelectColumn(Column.getColumn(tableName, "DN_STRING"));
            sq.addSelectColumn(Column.getColumn(tableName, "SID_IDENTIFIER"));

            DataObject sidDO = CommonUtil.getPersistence().get(sq);

            if (!sidDO.isEmpty()) {
                Iterator itr = sidDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Integer sidIdentifier = (Integer) r.get("SID_IDENTIFIER");
                    String dn = (String) r.get("DN_STRING");
                    // Hashtable rejects null, so a row with a null SID_IDENTIFIER or DN ends that
                    // batch early. Callers must lower-case a DN before looking it up.
                    sidIdentifierMap.put(dn.toLowerCase(), sidIdentifier);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * To get DN of Mailbox object using attrib name and attrib value
     */

    public static String getMailboxObjectDN(String columnName, String value, String domainName) {
        // Returns DISTINGUISHED_NAME of the first mailbox object in domainName whose columnName
        // matches value, or "" when none does or the query fails. columnName must be a real column
        // of ADSMMailBoxObjects.
        String dn = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
            query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "LEGACY_EXCHANGE_DN"));
            query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "CANONICAL_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"));
            Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", columnName), value, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME"), domainName, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSMMailBoxObjects");
                dn = (String) r.get("DISTINGUISHED_NAME");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dn;
    }
}
