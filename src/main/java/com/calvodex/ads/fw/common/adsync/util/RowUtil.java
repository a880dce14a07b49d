/*
 * Turns raw attribute values read during directory sync into the values stored in database
 * columns, and resolves domain and OU names for distinguished names. getDBCustomizedValues picks
 * one conversion by column name or LDAP attribute name, checked in a fixed order. When no branch
 * claims a column, it falls back to an optional handler loaded once in the static initializer, and
 * then to the raw values. Converting DOMAIN_NAME, OU_NAME and MEMBEROF_LOCATION reaches
 * getDomainName, getOUName and getLocation, which read a per-domain list built by loadDomainList
 * from getDomainsList and getDomainDataAsProps. Those lists and per-domain properties are kept in
 * CacheHandler under fixed keys with a lifetime of 1800, so database queries run only when an
 * entry is absent or empty.
 */
package com.calvodex.ads.fw.common.adsync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONObject;

/**
 * Every member is static; the only state is the handler field and the CacheHandler entries it
 * reads and writes.
 */
public class RowUtil {
   /**
    * Separator placed between the parts of the protocol flag constants below. It is not final, but
    * those constants are built from it once during class initialization, so reassigning it later
    * does not change them.
    */
   public static String special = "§";						
   /**
    * IMAP4, POP3 and MAPI disabling is detected by a prefix match with startsWith, while the two
    * HTTP constants are compared by exact list membership.
    */
   public static final String IMAP4_DISABLE_PREFIX = "IMAP4"+special+"0";
   public static final String HTTP_DISABLE_X07 = "OWA"+special+"0";
   /**
    * Built from "HTTP", "0" and "1" followed by a run of separators with empty fields between
    * them; HTTP_PROTOCOL counts as disabled only when a value equals this whole string.
    */
   public static final String HTTP_DISABLE = "HTTP"	+	special	+	"0"	+	special	+	"1"	+	special	+	special	+	special	+	special	+	special	+	special	;
   public static final String POP3_DISABLE_PREFIX = "POP3"+special+"0";
   public static final String MAPI_DISABLE_PREFIX = "MAPI"+special+"0";
   /**
    * Bit tested on the numeric value for PWD_NEV_EXP_FLAG with (val & mask) == mask: 66048
    * (0x10200) has it set and maps to "True", while 512 maps to "False".
    */
   public static final int ADS_UF_DONT_EXPIRE_PASSWD=0x10000;
   /**
    * Bit tested for the Role column: 4096 gives "Workstation or Server", while 532480 (0x82000),
    * which lacks it, gives "Domain Controller".
    */
   public static final int ADS_UF_WORKSTATION_TRUST_ACCOUNT=0x1000;
   /**
    * Optional extension handler, set only by getCustomRowUtil during class initialization; it
    * stays null when no implementation class is configured, and the last branch of
    * getDBCustomizedValues then returns the raw values.
    */
   private static AttributesValueHandler attributesValueHandler = null;
   private static final Logger LOGGER = Logger.getLogger(RowUtil.class.getName());
	
   static {
      try {
         getCustomRowUtil();
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }
    
   /**
    * Converts the attribute JSON to Properties with JSONUtil and delegates, so both overloads
    * share the same rules; the values are then read as ArrayLists keyed by LDAP attribute name.
    */
   public static ArrayList getDBCustomizedValues(String domainName, String columnName, String ldapName, JSONObject attrInJson) throws Exception{
   
      Properties prop = JSONUtil.getPropFromJson(attrInJson);
      return getDBCustomizedValues(domainName, columnName, ldapName, prop);
   }

    /**
     * Returns the list to store for one column by taking the first matching branch in source
     * order. Column-name and LDAP-name checks are interleaved, so an earlier branch wins over a
     * later one that would also match. Null comes back only for an absent attribute (other than
     * IS_DELETED and canonicalName) or an empty one without a default. Some branches add nothing
     * and return an empty list, and several return the list held in prop itself, not a copy.
     */
    public static ArrayList getDBCustomizedValues(String domainName , String columnName,String ldapName,Properties prop) throws Exception{
        
        // Each prop entry is cast to ArrayList; a value of another type throws ClassCastException
        // to the caller.
        ArrayList values = (ArrayList)prop.get(ldapName);
        ArrayList ret = new ArrayList();
        if(values==null){
            
            // A missing IS_DELETED value still yields 1, the same as an empty list further down.
            if(columnName.equalsIgnoreCase("IS_DELETED")){
                
                ret.add(1);
            }
            else{
                // canonicalName is rebuilt from the first distinguishedName value through
                // AttributeChangesUtil.getContainerFlowFromDN; with no distinguishedName, or an
                // empty one, the result is an empty list rather than null.
                if(ldapName.equalsIgnoreCase("canonicalName")){
                    
                    if(prop.get("distinguishedName")!=null){
                                               
                        values = (ArrayList)prop.get("distinguishedName");
                        if(values.size()>0) {
                            String dn = (String)values.get(0);
                            ret.add(AttributeChangesUtil.getContainerFlowFromDN(dn));
                        }
                    }
                }
                else{
                    // Any other missing attribute gives null.
                    return null;
                }
            }
        }
        else if(values.size()==0){
            
            // Attribute present but with no values: counters and times default to 0L, yes/no flags
            // to "No", protocol columns to "Enabled" and DOMAIN_NAME to the caller's domain.
            // ACCOUNT_EXPIRY_DATE is absent from the first group and gets -2L. Columns not listed
            // here, such as LAST_ACCESS_TIME, give null.
            if(columnName.equalsIgnoreCase("WHEN_CREATED")||
               columnName.equalsIgnoreCase("WHEN_CHANGED")||
               columnName.equalsIgnoreCase("LAST_LOGON_TIME")||
               columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP")||
               columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")||
               columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")||
               columnName.equalsIgnoreCase("BAD_PASSWORD_TIME")||
               columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")||
               columnName.equalsIgnoreCase("CHANGED_ON")||
               columnName.equalsIgnoreCase("CREATED_ON")||
               columnName.equalsIgnoreCase("MESSAGE_SIZE")||
               columnName.equalsIgnoreCase("CREATION_TIME")||
               columnName.equalsIgnoreCase("MODIFIED_TIME")||
               columnName.equalsIgnoreCase("LOCK_OUT_TIME")||
               columnName.equalsIgnoreCase("LOGON_COUNT")||
               columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")||
               columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")||
               columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")||
               columnName.equalsIgnoreCase("PASSWORD_LAST_SET")||
               columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")||
               columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG"))
            ret.add((long)0);
            else if(columnName.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS")||
                columnName.equalsIgnoreCase("DELIVER_AND_REDIRECT")||
                columnName.equalsIgnoreCase("REQUIRE_AUTH")||
                columnName.equalsIgnoreCase("PERMANENT_DELETION")||
                columnName.equalsIgnoreCase("ALLOW_DIALIN"))
                ret.add("No");
            else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL")||
                    columnName.equalsIgnoreCase("IMAP4_PROTOCOL")||
                    columnName.equalsIgnoreCase("POP3_PROTOCOL")||
                    columnName.equalsIgnoreCase("OMA")||
                    columnName.equalsIgnoreCase("MAPI_PROTOCOL")||
                    columnName.equalsIgnoreCase("ACTIVESYNC"))
                ret.add("Enabled");
            else if(columnName.equalsIgnoreCase("DOMAIN_NAME"))
                ret.add(domainName);
            else if(columnName.equalsIgnoreCase("LOGON_TO"))
                ret.add("All Workstations");
            else if(columnName.equalsIgnoreCase("IS_DELETED"))
                ret.add(1);
            else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE"))
                ret.add(-2L);
            else
                return null;
        }
        else if(columnName.equalsIgnoreCase("WARN_AT")||
                columnName.equalsIgnoreCase("PROHIBIT_SEND_MESSAGES_AT")||
                columnName.equalsIgnoreCase("PROHIBIT_SEND_REC_MESSAGES_AT")){
            // Keeps the characters up to the first space of the first value, so "49.5 GB" becomes
            // "49.5"; a value with no space is kept whole.
            String val = (String)values.get(0);
            StringBuilder ans = new StringBuilder();
            for(int i=0;i<val.length() && val.charAt(i)!=' ';i++){
                ans.append(val.charAt(i));
            }
            ret.add(ans.toString());
        }
        else if(ldapName.equalsIgnoreCase("LitigationHoldDuration")){
            // Cuts at the first dot unless the value is "unlimited": "30.00:00:00" gives "30", and
            // a value without a dot passes unchanged.
            String val = (String)values.get(0);
            if(!val.equalsIgnoreCase("unlimited") && val.indexOf('.')!=-1)
                val = val.substring(0, val.indexOf('.'));
            ret.add(val);
        }
        else if(ldapName.equalsIgnoreCase("objectclass") ||
                ldapName.equalsIgnoreCase("directReports")){
            // Only the last value of the multi-valued attribute is kept.
            ret.add(values.get(values.size()-1));
        }
        else if(columnName.equalsIgnoreCase("ACCOUNT_STATUS") ||
                columnName.equalsIgnoreCase("COMPUTER_STATUS")){
            // Non-numeric text throws NumberFormatException out of this method; the mapping from
            // the number to a status is done by AttributeChangesUtil.
            int val = Integer.parseInt((String)values.get(0));
            ret.add(AttributeChangesUtil.getAccountStatus(val));
        }
        else if(columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION")){
            // Parsed the same way; the label comes from AttributeChangesUtil.delegationTrust.
            int val = Integer.parseInt((String)values.get(0));
            ret.add(AttributeChangesUtil.delegationTrust(val));
        }
        else if(columnName.equalsIgnoreCase("PWD_NEV_EXP_FLAG")){
            int val = Integer.parseInt((String)values.get(0));
            // 65536 represents 65536 - User account - Password doesn't expires
           if((val & ADS_UF_DONT_EXPIRE_PASSWD) == ADS_UF_DONT_EXPIRE_PASSWD) 
              ret.add("True");
           else 
              ret.add("False");
        }
        else if(columnName.equalsIgnoreCase("Role")){
            int val = Integer.valueOf((String)values.get(0));
            //4096 represents 0x1000    - Computer account      - Workstation or Server
           if((val & ADS_UF_WORKSTATION_TRUST_ACCOUNT) == ADS_UF_WORKSTATION_TRUST_ACCOUNT) 
              ret.add("Workstation or Server");
           else 
              ret.add("Domain Controller");
        }
        else if(columnName.equalsIgnoreCase("GROUP_TYPE")){
           // The security mask is the sign bit (0x80000000, which is Integer.MIN_VALUE), so any
           // negative groupType reads as "Security": -2147483646 gives "Security", and 2 gives
           // "Distribution".
           String bitwtype = (String)values.get(0);
           int bitopt = Integer.parseInt(bitwtype);
           if((bitopt & ADS_GROUP_TYPE_SECURITY_ENABLED)==ADS_GROUP_TYPE_SECURITY_ENABLED){
              ret.add("Security");
           }
           else {
              ret.add("Distribution");
           }
        }
        else if(columnName.equalsIgnoreCase("GROUP_SCOPE")){
           // Scope bits are tested global first, then domain local, then universal. For
           // -2147483646 bit 2 is set, giving "Global". A value with none of the three bits adds
           // nothing, and an empty list is returned.
           String bitws = (String)values.get(0); //group scope
           int bitops = Integer.parseInt(bitws); 
           if((bitops & ADS_GROUP_TYPE_GLOBAL_GROUP) == ADS_GROUP_TYPE_GLOBAL_GROUP) {
              ret.add("Global");
           }
           else if((bitops & ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP) == ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP) {
              ret.add("Domain Local");
           }
           else if((bitops & ADS_GROUP_TYPE_UNIVERSAL_GROUP) == ADS_GROUP_TYPE_UNIVERSAL_GROUP) {
              ret.add("Universal");
           }
        }
        else if(columnName.equalsIgnoreCase("TYPE")){
            // Anything other than "Folder", ignoring case, is reported as "File".
            String fileType = (String)values.get(0);
            if(fileType.equalsIgnoreCase("Folder")){
                ret.add("Folder");
            }
            else {
                ret.add("File");
            }
        }
        else if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
            // Maps the naming context inside the DN to a configured domain name, falling back to
            // the caller's domain; see getDomainName.
            String domain = getDomainName((String) values.get(0), domainName);
            ret.add(domain);
        }
        else if(ldapName.equals("canonicalName")){
            // canonicalName passes through unchanged. This equals is case sensitive, unlike the
            // missing-value check above, so other spellings fall to later branches.
            ret = values;
        }
        else if(columnName.equalsIgnoreCase("MAPI_RECIPIENT")){
            // A null first element gives "-"; otherwise only the string "1" gives "True".
            if(values.get(0)!=null){
                ret.add((values.get(0).equals("1")?"True":"False"));
            }
            else{
                ret.add("-");
            }
        }
        else if(columnName.equalsIgnoreCase("OU_NAME")){
            // Resolves the domain from the DN first, then strips that domain's naming context and
            // the leftmost RDN. An empty result, such as for an object directly under the domain
            // root, is stored as "-".
            String domain = getDomainName((String)values.get(0), domainName);
            String ouName = getOUName(domain, (String) values.get(0));
            if(!ouName.equals(""))
                ret.add(ouName);
            else{
                ret.add("-");
            }
        }
        else if(columnName.equalsIgnoreCase("OU_DN_NAME")){
            // Uses the same "-" fallback when AttributeChangesUtil returns an empty container DN.
            String ouName = AttributeChangesUtil.getContainerDNFromDN((String) values.get(0));
            if(!ouName.equals("")) {
               ret.add(ouName);
            }
            else{
               ret.add("-");
            }
        }
        else if(ldapName.equalsIgnoreCase("msExchHideFromAddressLists")||
                ldapName.equalsIgnoreCase("deliverAndReDirect")||
                ldapName.equalsIgnoreCase("msExchRequireAuthToSendTo")||
                ldapName.equalsIgnoreCase("printDuplexSupported")||
                ldapName.equalsIgnoreCase("printKeepPrintedJobs")||
                ldapName.equalsIgnoreCase("printColor")||
                ldapName.equalsIgnoreCase("printCollate")||
                ldapName.equalsIgnoreCase("printStaplingSupported")||
                ldapName.equalsIgnoreCase("msNPAllowDialin")||
                ldapName.equalsIgnoreCase("mDBuseDefaults")){
            // Only the string "1" maps to "Yes"; any other value, including "TRUE", maps to "No".
            if(values.get(0).equals("1"))
                ret.add("Yes");
            else
                ret.add("No");
        }
        else if(ldapName.equalsIgnoreCase("deletedItemFlags")){
            // Inverted mapping: "3" means "No", and every other value "Yes".
            if(values.get(0).equals("3"))
                ret.add("No");
            else
                ret.add("Yes");
        }
        else if(ldapName.equalsIgnoreCase("garbageCollPeriod")){
            // Integer division by 86400: "1209600" gives "14", and any remainder is dropped. The
            // result is stored as a string, unlike the Long values of the time columns.
            long l = Long.parseLong((String)values.get(0));
            l = l/(24*60*60);
            ret.add(Long.valueOf(l).toString());
        }
        else if(columnName.equalsIgnoreCase("OMA")){
            // Only "0", "1", "4" and "5" count as enabled; any other value, including non-numeric
            // text, is "Disabled".
            if(values.get(0).equals("0") || values.get(0).equals("1") || values.get(0).equals("4") || values.get(0).equals("5"))
                ret.add("Enabled");
            else
                ret.add("Disabled");
        }
        else if(columnName.equalsIgnoreCase("LCS_ENABLED")){
            // Values other than "1" and "0" add nothing, leaving an empty list.
            if(values.get(0).equals("1"))
                ret.add("Enabled");
            else if(values.get(0).equals("0"))
                ret.add("Disabled");
        }
        else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL")){
            // Both checks use list membership, so a value must equal a constant exactly; a longer
            // string that merely starts with it does not match.
            if(values.contains(HTTP_DISABLE)){
                ret.add("Disabled");
            }
            else if(values.contains(HTTP_DISABLE_X07)){
                ret.add("Disabled");
            }
            else{
                ret.add("Enabled");
            }
        }
        else if(columnName.equalsIgnoreCase("IMAP4_PROTOCOL")){
            // Scans every value and stops at the first one that begins with the IMAP4 prefix; each
            // element must be a String or the cast throws.
            String status = "Enabled";
           for (Object o : values) {
              String value = (String) o;
              if(value.startsWith(IMAP4_DISABLE_PREFIX)){
                 status = "Disabled";
                 break;
              }
           }                    
           ret.add(status);
        }
        else if(columnName.equalsIgnoreCase("POP3_PROTOCOL")){
            // Same scan as IMAP4, using the POP3 prefix.
            String status = "Enabled";
           for (Object o : values) {
              String value = (String) o;
              if (value.startsWith(POP3_DISABLE_PREFIX)) {
                 status = "Disabled";
                 break;
              }
           }
           ret.add(status);
        }
        else if(columnName.equalsIgnoreCase("MAPI_PROTOCOL")){
            // Same scan again, using the MAPI prefix.
            String status = "Enabled";
           for (Object o : values) {
              String value = (String) o;
              if (value.startsWith(MAPI_DISABLE_PREFIX)) {
                 status = "Disabled";
                 break;
              }
           }
           ret.add(status);
        }
        else if(columnName.equalsIgnoreCase("ACTIVESYNC")){
            // Enabled for "0" to "3" only; everything else is "Disabled".
            if(values.get(0).equals("0") || values.get(0).equals("1") || values.get(0).equals("2") || values.get(0).equals("3"))
                ret.add("Enabled");
            else
                ret.add("Disabled");
        }
        else if(columnName.equalsIgnoreCase("WHEN_CREATED")||
                columnName.equalsIgnoreCase("WHEN_CHANGED")||
                columnName.equalsIgnoreCase("LAST_LOGON_TIME")||
                columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP")||
                columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")||
                columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")||
                columnName.equalsIgnoreCase("BAD_PASSWORD_TIME")||
                columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")||
                columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")||
                columnName.equalsIgnoreCase("PASSWORD_LAST_SET")||
                columnName.equalsIgnoreCase("CHANGED_ON")||
                columnName.equalsIgnoreCase("CREATED_ON")||
                columnName.equalsIgnoreCase("MESSAGE_SIZE")||
                columnName.equalsIgnoreCase("CREATION_TIME")||
                columnName.equalsIgnoreCase("LAST_ACCESS_TIME")||
                columnName.equalsIgnoreCase("LAST_WRITE_TIME")||
                columnName.equalsIgnoreCase("MODIFIED_TIME")||
                columnName.equalsIgnoreCase("LOCK_OUT_TIME")){
            // Starts from the current time, so a value that fails to parse or cast is logged and
            // stored as the current time rather than rejected.
            long l = System.currentTimeMillis();
            try {
               l = Long.parseLong((String)values.get(0));
               if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
                  // For ACCOUNT_EXPIRY_DATE only, values at or above this threshold are stored as
                  // 0; smaller values pass through.
                  if(l>=5223372036854775807L){
                     l = 0;
                  }
               }
            }
            catch (Exception e) {
               LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
            }
            ret.add(Long.valueOf(l));
        }
        else if(columnName.equalsIgnoreCase("SIZE")){
            // SIZE is parsed without a catch, so bad text throws to the caller, unlike the time
            // columns above.
            long l = Long.parseLong((String)values.get(0));
            ret.add(Long.valueOf(l));
        }
        else if(columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")){
            long longObj = Long.parseLong((String)values.get(0));
            // A stored 0 gives -1 instead of a day count; nonzero values are converted by
            // AttributeChangesUtil.getNoOfDays.
            long noDays = -1l;
            if(longObj != 0){
                noDays = AttributeChangesUtil.getNoOfDays(longObj);
            }
            ret.add(Long.valueOf(noDays));
        }
        else if(columnName.equalsIgnoreCase("LOCK_OUT_DURATION")||
                columnName.equalsIgnoreCase("LOCK_OUT_OBS_WINDOW")){
            long l = Long.parseLong((String)values.get(0));
            // The divisor 10*60*1000*1000 is 600,000,000 and fits in an int before widening. For
            // example, "-18000000000" gives "-30", and the result is stored as a string.
            l = l/(10*60*1000*1000);
            ret.add(Long.valueOf(l).toString());
        }
        else if(columnName.equalsIgnoreCase("PWD_PROPS")){
            // Zero is "Disabled", and every other number "Enabled".
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0))
                ret.add("Disabled");
            else
                ret.add("Enabled");
        }
        else if(columnName.equalsIgnoreCase("COMP_CONFIG")){
            // 0 and 1 are "Enabled", 2 and 3 are "Disabled", and any other number is "Enabled".
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0))
                ret.add("Enabled");
            else if(integer.equals(1))
                ret.add("Enabled");
            else if(integer.equals(2))
                ret.add("Disabled");
            else if(integer.equals(3))
                ret.add("Disabled");
            else
                ret.add("Enabled");
        }
        else if(columnName.equalsIgnoreCase("USER_CONFIG")){
            // Unlike COMP_CONFIG, the values 1 and 3 are "Disabled", while 0, 2 and any other
            // number are "Enabled".
            Integer integer = Integer.parseInt((String)values.get(0));
            if(integer.equals(0))
                ret.add("Enabled");
            else if(integer.equals(1))
                ret.add("Disabled");
            else if(integer.equals(2))
                ret.add("Enabled");
            else if(integer.equals(3))
                ret.add("Disabled");
            else
                ret.add("Enabled");
        }
        else if(columnName.equalsIgnoreCase("USER_VERSION")){
            // Keeps the upper 16 bits: 131075 (0x20003) gives 2, while COMPUTER_VERSION below
            // keeps the lower 16 bits of the same value, giving 3.
            int ver = Integer.parseInt((String)values.get(0));
            ret.add(ver/65536);
        }
        else if(columnName.equalsIgnoreCase("COMPUTER_VERSION")){
            int ver = Integer.parseInt((String)values.get(0));
            ret.add(ver%65536);
        }
        else if(ldapName.equalsIgnoreCase("member")){
            // Each value is a Properties describing one member, not a string. The column decides
            // which property is collected, and IS_DELETED adds "1" once per member. Any other
            // column leaves the list empty.
            for(Object value : values){
                Properties p = (Properties)value;
                String cn = p.getProperty("cn");
                if(columnName.equalsIgnoreCase("MEMBERS"))
                    ret.add(cn);
                else if(columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                    String dn = p.getProperty("distinguishedName");
                    ret.add(dn);
                }
                else if(columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") || 
                   columnName.equalsIgnoreCase("MR_MEMBER_OBJECTGUID")){
                    String guid = p.getProperty("objectGUID");
                    ret.add(guid);
                }
                else if(columnName.equalsIgnoreCase("IS_DELETED")){
                    ret.add("1");
                }
            }
        }
        else if(ldapName.equalsIgnoreCase("memberOf")){
            // Each group entry is a Properties; the three checks below test distinct column names,
            // so at most one of them adds a value per entry.
            for(Object value : values){
                Properties p = (Properties)value;
                String guid = p.getProperty("objectGUID");
                String cn = p.getProperty("cn");
                
                if(columnName.equalsIgnoreCase("MEMBER_OF")){
                    ret.add(cn);
                }
                
                if(columnName.equalsIgnoreCase("MEMBEROF_LOCATION")){
                    String dn = p.getProperty("distinguishedName");
                    // The group's own domain is resolved from its DN, which can differ from the
                    // synced object's domain.
                    String objectDomain = getDomainNamefromDN(dn);
                    // getLocation gives the domain DNS name plus any OU path, which is appended in
                    // brackets after the cn, as in "Sales[corp.example/East]"; a null cn gives "-"
                    // instead.
                    String ouName = getLocation(objectDomain, dn);
                    if(!ouName.equals("")){
                        if(cn!=null)
                            ret.add(cn + "[" + ouName + "]");
                        else
                            ret.add("-");
                    }
                    else{
                        // When the location comes back empty, the cn is paired with " Users " in
                        // brackets.
                        ret.add(cn + "[" + " Users " + "]" );
                    }
                }
                
                if(columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || 
                    columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || 
                    columnName.equalsIgnoreCase("MAILRECIPIENTS_GROUP_GUID") || 
                    columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || 
                    columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID")){
                    ret.add(guid);
                }
            }
        }
        else if(!columnName.equalsIgnoreCase("MANAGED_BY_DN") && ldapName.equalsIgnoreCase("managedBy") ||
                ldapName.equalsIgnoreCase("authOrig")||
                ldapName.equalsIgnoreCase("unauthOrig")){
            for(Object obj : values){
                // Entries may be Properties, giving their cn, or plain strings. Only managedBy
                // strings are reduced to a name by getNameFromDN, and entries of other types are
                // skipped.
                if(obj instanceof Properties){
                    Properties p = (Properties)obj;
                    String cn = p.getProperty("cn");
                    ret.add(cn);
                }
                else if(obj instanceof String){
                    String cn=(String)obj;
                    if(ldapName.equalsIgnoreCase("managedBy")){
                        cn = AttributeChangesUtil.getNameFromDN(cn);
                    }
                    ret.add(cn);
                }
            }
        }
        else if(ldapName.equalsIgnoreCase("msRADIUSFramedIPAddress")){
            int objValue = Integer.parseInt((String)values.get(0));
            String[] res = new String[4];
            String binaryVal = Integer.toBinaryString(objValue);
            StringBuilder tempStr = new StringBuilder("00000000000000000000000000000000");
            tempStr.replace(tempStr.length()-binaryVal.length(), tempStr.length(), binaryVal);
            int j = 0;
            StringBuilder result = new StringBuilder("");
            for(int i=0;i<=3;i++,j+=8){
                res[i] = tempStr.substring(j, j+8);
                result.append(Integer.parseInt(res[i],2));
                if(i<3)
                    result.append(".");
            }
            ret.add( result.toString());
            
        }
        else if(ldapName.equalsIgnoreCase("channelDetails")){
           // Each value is a Properties for one channel. The column picks one field per channel,
           // and IS_DELETED adds "1" per channel.
           for(Object value : values){
                Properties p = (Properties)value;
                String displayName = p.getProperty("channelDisplayName");
                String membershipType = p.getProperty("MembershipType");
                String description = p.getProperty("channelDescription");
                String channelId = p.getProperty("channelId");
                // This cast runs for every column, so a waadDomainId that is not a Long fails any
                // channelDetails conversion; WAAD_DOMAIN_ID also needs it non-null, because
                // Long.toString unboxes it.
                Long waadDomainId = (Long)p.get("waadDomainId");
                
                if(columnName.equalsIgnoreCase("DISPLAY_NAME")){
                    ret.add(displayName);
                }
                
                if(columnName.equalsIgnoreCase("CHANNEL_ID")){
                    ret.add(channelId);
                }
                if(columnName.equalsIgnoreCase("DESCRIPTION")){
                    ret.add(description);
                }
                if(columnName.equalsIgnoreCase("MEMBERSHIP_TYPE")){
                    ret.add(membershipType);
                }
                if(columnName.equalsIgnoreCase("IS_DELETED")){
                    ret.add("1");
                }
                if(columnName.equalsIgnoreCase("WAAD_DOMAIN_ID")){
                    ret.add(Long.toString(waadDomainId));
                }
           }
        }
        else if(columnName.equalsIgnoreCase("TS_INHERIT_INITIAL_PROGRAM")){
            // Inverted mapping: "0" is "Enabled", and any other value "Disabled".
            if(values.get(0).equals("0"))
                ret.add("Enabled");
            else
                ret.add("Disabled");
        }
        else if(columnName.equalsIgnoreCase("TS_DC_DRIVES")||
                columnName.equalsIgnoreCase("TS_DC_PRINTERS")||
                columnName.equalsIgnoreCase("TS_DC_DEFAULT_PRINTER")||
                columnName.equalsIgnoreCase("TS_REMOTE_HOME_DIRECTORY")||
                columnName.equalsIgnoreCase("TS_ALLOW_LOGON")){
            // "0" is "Disabled", and any other value "Enabled".
            if(values.get(0).equals("0"))
                ret.add("Disabled");
            else
                ret.add("Enabled");
        }
        else if(columnName.equalsIgnoreCase("TS_END_DISCONNECTION")||
                columnName.equalsIgnoreCase("TS_ACTIVE_SESSION")||
                columnName.equalsIgnoreCase("TS_IDLE_SESSION")){
            // Nonzero values are milliseconds, converted to whole minutes and shown in the largest
            // unit reached, truncated. "7200000" is 120 minutes, shown as "2 hours", and
            // "90000000" is 1500 minutes, shown as "1 day". Values under 60000 give "0 minutes".
            if(values.get(0).equals("0"))
                ret.add("Never");
            else{
                int duration = Integer.parseInt((String)values.get(0));
                duration = duration/(1000*60);
                String durationStr = Integer.valueOf(duration).toString();
                if(duration<60){
                    if(duration==1)
                        ret.add(MessageFormat.format("{0} minute", durationStr));
                    else
                        ret.add(MessageFormat.format("{0} minutes", durationStr));
                }
                else if(duration<(24*60)){
                    duration = duration/60;
                    durationStr = Integer.valueOf(duration).toString();
                    if(duration==1){
                        ret.add(MessageFormat.format("{0} hour", durationStr));
                    }
                    else{
                        ret.add(MessageFormat.format("{0} hours", durationStr));
                    }
                }
                else{
                    duration = duration/(24*60);
                    durationStr = Integer.valueOf(duration).toString();
                    if(duration == 1){
                        ret.add(MessageFormat.format("{0} day", durationStr));
                    }
                    else{
                        ret.add(MessageFormat.format("{0} days", durationStr));
                    }
                }
            }
        }
        else if(columnName.equalsIgnoreCase("TS_BROKEN_TIMEOUT")){
            // "0" gives "Session Disconnected", and any other value "Session Terminated".
            if(values.get(0).equals("0"))
                ret.add("Session Disconnected");
            else
                ret.add("Session Terminated");
        }
        else if(columnName.equalsIgnoreCase("TS_RECONNECT")){
            if(values.get(0).equals("0"))
                ret.add("Any Client");
            else
                ret.add("Originating Client");
        }
        else if(columnName.equalsIgnoreCase("TS_SHADOWING")){
            // Values other than "0" to "4" add nothing, leaving an empty list.
            if(values.get(0).equals("0"))
                ret.add("Disabled");
            else if(values.get(0).equals("1"))
                ret.add("Enabled");
            else if(values.get(0).equals("2"))
                ret.add("Enabled");
            else if(values.get(0).equals("3"))
                ret.add("Enabled");
            else if(values.get(0).equals("4"))
                ret.add("Enabled");
        }
        else if(columnName.equalsIgnoreCase("TS_HOME_DRIVE")){
            // Depends on a separate tsServerRemoteHomeDir attribute being present in prop with at
            // least one value. When its first value is "0" the drive is "Disabled"; otherwise the
            // drive values pass through.
            ArrayList tsHomeDir=(ArrayList)prop.get("tsServerRemoteHomeDir");
            if(tsHomeDir.get(0).equals("0"))
                ret.add("Disabled");
            else
                ret = values;
        }
        else if(columnName.equalsIgnoreCase("TS_HOME_DIRECTORY")||
                columnName.equalsIgnoreCase("TS_PROFILE_PATH")){
            // An empty first string becomes "-"; otherwise the raw list is returned.
            if(values.get(0).equals(""))
                ret.add("-");
            else
                ret = values;
        }
        else if(columnName.equalsIgnoreCase("TS_INITIAL_PROGRAM")||
                columnName.equalsIgnoreCase("TS_WORKING_DIRECTORY")){
            // Also reads tsInheritInitialProgram from prop, which must be present. When it is "1",
            // or the first value is empty, "-" is stored.
            ArrayList tsInheritInitial = (ArrayList)prop.get("tsInheritInitialProgram");
            if(tsInheritInitial.get(0).equals("1") || values.get(0).equals("")){
                ret.add("-");
            }
            else{
                ret = values;
            }
        }
        else if(columnName.equalsIgnoreCase("IS_DELETED")){
            // Inverted here: "1" becomes 0 and anything else 1, stored as an Integer, while the
            // member and channel branches above add the string "1".
            String isDeleted = (String)values.get(0);
            if(isDeleted.equals("1"))
                ret.add(0);
            else
                ret.add(1);
        }
      else if(prop.get("isCMA")!=null &&  (boolean)prop.get("isCMA")) {
         if(columnName.equalsIgnoreCase("OBJECT_GUID") || columnName.equalsIgnoreCase("INDEX")) {
            //these columns get an empty result here
         }
         else {
            return values;
         }
      }
      else {
         // The custom handler is consulted only for columns no branch above claimed; a null or
         // empty answer falls back to the raw values.
         if(attributesValueHandler != null){
            ArrayList returnVals = attributesValueHandler.getDBCustomizedValues(domainName, columnName, ldapName, prop);
            if(returnVals == null || returnVals.size() == 0){
               ret = values;
            }
            else {
               ret = returnVals;
            }
         }
         else{
            ret = values;
         }
      }
        return ret;
      }

    
    /**
     * Normalises a list to one flag at its end. An absent or empty list becomes a new list holding
     * "0". Otherwise the first element is removed and "1" or "0" is appended to the same list, so
     * the caller's list changes in place. For example, ["Yes"] becomes ["1"], and ["true", "x"]
     * becomes ["x", "1"].
     */
    public static ArrayList getBooleanFieldValues(ArrayList values)
    {
        try{
        	if(values == null || values.size() == 0)
        	{
        		values = new ArrayList();
        		values.add("0");
        	}
        	else
        	{
        		String val = values.remove(0).toString();
        		if(val.equals("1")||val.equalsIgnoreCase("true")||val.equalsIgnoreCase("Yes"))
        			values.add("1");
        		else
        			values.add("0");
        	}
        }
        catch(Exception e){
           // On an exception the list is returned as it stands at that point.
           LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
        }
        return values;
    }
       
   /**
    * Builds a slash-separated OU path: finds the domain entry by name, removes its naming context
    * and the preceding comma, and joins the remaining RDN values from the root side, leaving out
    * the leftmost RDN. For "CN=Ann,OU=Sales,OU=East,DC=corp,DC=example" with context
    * "DC=corp,DC=example", the path is "East/Sales". Returns "" when the DN lacks the context,
    * equals it, or no domain name matches.
    */
   public static String getOUName(String domainName, String distinguishedName) throws DataAccessException {
      String dn = distinguishedName.toLowerCase();
      StringBuilder sb = new StringBuilder();
      ArrayList domainList = loadDomainList();
      Iterator i = domainList.iterator();
      Properties domainProp;
      String defaultNamingContext;
      while(i.hasNext()){
         domainProp = (Properties)i.next();
         if(((String)domainProp.get("DOMAIN_NAME")).equalsIgnoreCase(domainName)){
            defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
            if(dn.contains(defaultNamingContext.toLowerCase())){
               try{
                  if(!defaultNamingContext.equalsIgnoreCase(distinguishedName)){
                     // Takes the context to be the DN's suffix with exactly one comma before it.
                     String ouDNString = distinguishedName.substring(0,distinguishedName.length()-defaultNamingContext.length()-1);
                     LdapName name = new LdapName(ouDNString);
                     List rdns = name.getRdns();
                     // getRdns lists RDNs right to left, so index 0 is nearest the domain root and
                     // the last index is the leftmost RDN, which the loop stops short of.
                     for(int i1=0;i1<rdns.size()-1;i1++){
                        Rdn rdn = (Rdn)rdns.get(i1);
                        if(sb.length()!=0){
                           sb.append("/");
                        }
                        sb.append(rdn.getValue());
                     }
                  }
               }
               catch(Exception e){
                  // A parse error is logged, and whatever path was built so far is returned.
                  LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
               }
            }
            else{
               return "";
            }
         }
      }
      return sb.toString();
   }
    
   /**
    * Returns the cached per-domain list, rebuilding it when the "domainInfo" entry is missing or
    * empty. Each configured domain gets its name, naming context, default flag and flat name, with
    * "" or "false" when the domain data lacks them, plus a list of OU name and DN pairs. The
    * rebuilt list is cached for 1800; on failure it is logged and rethrown, and nothing is cached.
    */
   private static ArrayList loadDomainList() throws DataAccessException{
      ArrayList domainList = (ArrayList)CacheHandler.get("domainInfo",false,true);
      if(domainList==null || domainList.isEmpty()){
         domainList=new ArrayList();
         try{
            ArrayList hdtConfiguredDomainList=getDomainsList();
            Iterator iterator=hdtConfiguredDomainList.iterator();
            while(iterator.hasNext()){
               Properties domainProp = new Properties();
               String domainName = (String)iterator.next();
               Properties p = getDomainDataAsProps(domainName);
               domainProp.put("DOMAIN_NAME",domainName);
               domainProp.put("DEFAULT_NAMING_CONTEXT",p.getOrDefault("DEFAULT_NAMING_CONTEXT",""));
               domainProp.put("IS_DEFAULT_DOMAIN",p.getOrDefault("IS_DEFAULT_DOMAIN","false"));
               domainProp.put("DOMAIN_FLAT_NAME",p.getOrDefault("DOMAIN_FLAT_NAME",""));
               
               ArrayList ouList = new ArrayList();
               // OU rows are filtered by this domain's DOMAIN_ID and by IS_DELETED against 1, then
               // sorted by NAME.
               Criteria c = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DOMAIN_ID"), p.get("DOMAIN_ID"), 0);
               c = c.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "IS_DELETED"), 1, 0));
               SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
               query.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "UNIQUE_ID"));
               query.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"));
               query.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "NAME"));
               query.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "OBJECT_GUID"));
               query.setCriteria(c);
               query.addSortColumn(new SortColumn(Column.getColumn("ADSADOUGeneralDetails", "NAME"),true));
               DataObject ouObj = CommonUtil.getPersistence().get(query);
               Iterator ouIterations = ouObj.getRows("ADSADOUGeneralDetails");
               while(ouIterations.hasNext()){
                  Properties ouProp = new Properties();
                  Row ou = (Row)ouIterations.next();
                  String dn = (String)ou.get("DISTINGUISHED_NAME");
                  String name = (String)ou.get("NAME");
                  // A null DN or name is stored as "", because Properties, being a Hashtable,
                  // rejects null values.
                  if(dn==null){
                     dn = "";
                  } 
                  if(name==null){
                     name = "";
                  }
                  ouProp.put("DISTINGUISHED_NAME", dn);
                  ouProp.put("OU_NAME",name);
                  ouList.add(ouProp);
               }                     
               domainProp.put("ouList",ouList);
               domainList.add(domainProp);
            }
            CacheHandler.put("domainInfo",domainList,Long.valueOf(1800L),false,true);
         }
         catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
            throw e;
         }
      }
      return domainList;
   }
    
   /**
    * Loads one domain's row by matching the name against DOMAIN_NAME, DOMAIN_FLAT_NAME or
    * DOMAIN_DNS_NAME, copies its non-null columns, and adds DC_DETAILS and DOMAIN_CONTROLLER_LIST
    * from the controller table. The result is cached under "<name>_properties" only when a row is
    * found. An unknown domain returns an empty Properties without caching, and an exception
    * returns whatever was filled so far.
    */
   private static Properties getDomainDataAsProps( String domainName) {
      String cacheName = domainName + "_properties";
      String domainId = "";
      String forestId = "";
      Properties domainProps = (Properties) CacheHandler.get(cacheName);
      if(domainProps == null){
         try{
            domainProps = new Properties();
            Criteria domainCriteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"),domainName,0,false);
            domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME"),domainName,0,false));
            domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_DNS_NAME"),domainName,0,false));
            DataObject dataObj = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, domainCriteria);
            Row domainRow = dataObj.getRow(ADSDomainHandler.tableName);
            if (domainRow != null) {
               List columnNames = domainRow.getColumns();
               for (Object name : columnNames) {
                  String columnName = (String) name;
                  if (columnName.equals("DOMAIN_NAME")) {
                     domainName = (String) domainRow.get(columnName);
                  }
                  if (columnName.equals("DOMAIN_ID")) {
                     // DOMAIN_ID and FOREST_ID are turned into strings only for local use; the
                     // copy put into domainProps below keeps the row's own type.
                     domainId = Long.toString((Long)domainRow.get(columnName));
                  }
                  if (columnName.equals("FOREST_ID")) {
                     forestId = Long.toString((Long)domainRow.get(columnName));
                  }
                  // Null columns are skipped because Properties cannot hold null values.
                  if (domainRow.get(columnName) != null) {
                     domainProps.put(columnName, domainRow.get(columnName));
                  }
               }
               // Controller rows are selected by the string form of DOMAIN_ID taken from the
               // domain row.
               Criteria dcCriteria = new Criteria(Column.getColumn(ADSDomainHandler.tableDCName,"DOMAIN_ID"),domainId,0);
               dataObj = CommonUtil.getPersistence().get(ADSDomainHandler.tableDCName, dcCriteria);
               Iterator iter = dataObj.getRows(ADSDomainHandler.tableDCName, dcCriteria);
               ArrayList dcNames = new ArrayList();
               ArrayList dcDetails = new ArrayList();
               while (iter.hasNext()) {
                  Row row = (Row) iter.next();
                  String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                  String msg = (String) row.get("MESSAGE");
                  Properties dcProps = new Properties();
                  dcProps.put("DOMAIN_CONTROLLER_NAME", dcName);
                  // MESSAGE is optional and is left out when null.
                  if (msg != null) {
                     dcProps.put("MESSAGE", msg);
                  }
                  dcProps.put("PRIORITY_ID", row.get("PRIORITY_ID"));
                  dcDetails.add(dcProps);
                  dcNames.add(dcName);
               }
               domainProps.put("DC_DETAILS", dcDetails);
               domainProps.put("DOMAIN_CONTROLLER_LIST", dcNames);
               CacheHandler.put(cacheName, domainProps, 1800L);
               return domainProps;
            }
            else {
               return domainProps;
            }
         }
         catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
            return domainProps;
         }
      }
      else {
         return domainProps;
      }
   }
   
   /**
    * Asks ObjectFactory for the class name configured under "ADSYNC_ROW_HANDLER" and instantiates
    * the handler only when a name is given; a null or empty name leaves the field null.
    */
   private static void getCustomRowUtil() throws Exception{
      String className = ObjectFactory.getInstance().getImplClass("ADSYNC_ROW_HANDLER");
      if(className != null && !className.equals("")){
         attributesValueHandler = (AttributesValueHandler) ObjectFactory.getInstance().getImpl("ADSYNC_ROW_HANDLER", true);
      }
   }
    
   /**
    * Gets list of domains from AD domains table.
    * @return ArrayList
    * @throws DataAccessException 
    */
   private static ArrayList getDomainsList() throws DataAccessException{
      // Collects the distinct DOMAIN_NAME values of every domain row and caches them under
      // "domainList" for 1800; an empty cached list counts as missing and triggers a reload.
      ArrayList domainList = (ArrayList)CacheHandler.get("domainList",false,true);
      if(domainList==null || domainList.isEmpty()){
         domainList=new ArrayList();
         DataObject dataObject=CommonUtil.getPersistence().get(ADSDomainHandler.tableName,(Criteria)null);
         Iterator iterator=dataObject.getRows(ADSDomainHandler.tableName);
         while(iterator.hasNext()){
            Row row=(Row)iterator.next();
            String domainName=(String)row.get("DOMAIN_NAME");
            // contains keeps the first occurrence of each name and drops repeats.
            if(!domainList.contains(domainName)){
               domainList.add(domainName);
            }
         }
         CacheHandler.put("domainList",domainList,Long.valueOf(1800L),false,true);
         return domainList;
      }
      return domainList;
   }
   
   /**
    * Finds the domain for a DN from its naming context. Scanning RDNs from the leftmost, it stops
    * at the first DC component, and getPrefix(ind+1) keeps that component and everything to its
    * right. For "CN=G,OU=X,DC=corp,DC=example", ind is 1 and the prefix is "DC=corp,DC=example".
    * With no DC component, ind ends at -1 and the prefix is empty.
    */
   private static String getDomainNamefromDN(String distinguishedName){
      String domainName = "";
      try{
         LdapName ldapDn = new LdapName(distinguishedName);
         List rdnslist = ldapDn.getRdns();
         int ind;
         for(ind = rdnslist.size()-1; ind >= 0; ind--){
            Rdn rdn = (Rdn) rdnslist.get(ind);
            if(rdn.getType().equalsIgnoreCase("dc")){
               break;
            }
         }
         String defaultNC = ldapDn.getPrefix(ind+1).toString();
         // The prefix is matched case-insensitively against the keys of the DomainCache map; no
         // match, or a parse error, gives "".
         Hashtable domainList = DomainCache.getDefaultNamingContextVsDomainName();
         Iterator iterator = domainList.keySet().iterator();
         String defNC;
         while(iterator.hasNext()){
            defNC = (String)iterator.next();
            if(defNC.equalsIgnoreCase(defaultNC)){
               return (String)domainList.get(defNC);
            } 
         }
      }
      catch(Exception e){
         LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
      }
      return domainName;
   }
   
    
   /**
    * Puts the domain's DNS name from AttributeChangesUtil in front of the OU path: DNS name
    * "corp.example" and path "East/Sales" give "corp.example/East/Sales", and an empty path leaves
    * just the DNS name.
    */
   public static String getLocation(String domainName,String distinguishedName) throws DataAccessException{
      String domainDNSName = AttributeChangesUtil.getDomainDNSName(domainName);
      StringBuilder location = new StringBuilder(domainDNSName);
      String ouname = getOUName(domainName,distinguishedName);
      if(!ouname.equals("")){
         location.append("/");
         location.append(ouname);
      }
      return location.toString();
   }
   
   /**
    * Takes the DN from its first upper-case "DC=" onward and returns the configured domain whose
    * naming context equals it, ignoring case; with no match the caller's domainName is returned.
    * The value must contain "DC=" in exactly that case, since indexOf returning -1 makes substring
    * throw.
    */
   private static String getDomainName(String valueFromSync, String domainName) throws DataAccessException {
      String dn = valueFromSync.substring(valueFromSync.indexOf("DC=")).toLowerCase();
      ArrayList domainList = loadDomainList();
      for (Object object : domainList) {
         Properties prop = (Properties) object;
         String defaultName = prop.getProperty("DEFAULT_NAMING_CONTEXT");
         if (defaultName.equalsIgnoreCase(dn)) {
            return prop.getProperty("DOMAIN_NAME");
         }
      }
      return domainName;
   }
  
   /**
    * Scope bits tested by the GROUP_SCOPE branch in the order 2, then 4, then 8. Although these
    * are declared after their use, they are compile-time constants and are inlined, so their
    * position has no effect.
    */
   public static final int ADS_GROUP_TYPE_GLOBAL_GROUP = 2;
   public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 4;
   public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 8;
   public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;

}
