package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangePoliciesHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.UserAccountControl;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the methods share no instance state; they work only through their
 * arguments, the request and session, the caches they call and the persistence layer.
 */
public class ListenerUtil {
  /**
   * Shared named logger for FINE messages when a PSO property cannot be read, and for INFO
   * messages when the report-days value is recomputed on regeneration.
   */
  static Logger reportLogger = Logger.getLogger("ReportLogger");
  static Logger outLogger = Logger.getLogger(ListenerUtil.class.getName());
  /**
   * Column names that fillUIValueCases and getDisplayColumnKey treat as file-time date columns.
   * ArrayList.contains uses equals, so the match is case-sensitive and callers must pass the names
   * in this exact upper case, while most other checks in this class ignore case.
   */
  private static final ArrayList<String> DATETIMECOLS = new ArrayList<>(Arrays.asList(new
          String[]{"WHEN_CREATED", "WHEN_CHANGED", "LAST_LOGON_TIME", "LAST_LOGON_TIMESTAMP", "LAST_LOGOFF_TIME", "BAD_PASSWORD_TIME", "ACCOUNT_LOCK_ON_TIME", "PASSWORD_LAST_SET", "CREATION_TIME", "LAST_ACCESS_TIME", "LAST_WRITE_TIME", "MODIFIED_TIME", "CREATED_ON", "CHANGED_ON", "LOCK_OUT_TIME", "LAPS_EXPIRE_AT", "MS_EXCH_LITIGATION_HOLD_DATE", "MS_EXCH_LITIGATION_HOLD_DATE"}));

  /**
   * Picks a conversion by testing ldapName and columnName against a long if/else chain in order,
   * and the first match wins. A column that an earlier branch catches by LDAP name never reaches a
   * later branch keyed on its column name. Values are usually Strings, but member, memberOf and
   * the managedBy-style attributes hold one Properties per linked object. The result may be a new
   * list, the caller's own list from prop (several branches use ret = values), or null when an
   * empty attribute has no default. The mDBuseDefaults branch also writes quota entries back into
   * prop.
   */
  public static java.util.ArrayList getDBCustomizedValues(String domainName, String columnName, String ldapName, Properties prop, AdventNetResourceBundle rb) {
    // prop is a Hashtable, so the lookup uses the exact case of ldapName. A key that is missing
    // and a key mapped to an empty list both take the default path below.
    ArrayList values = (ArrayList) prop.get(ldapName);
    // Most branches add to this fresh list. Branches that replace it with values hand back the
    // list held in prop, so a caller that changes the result also changes prop.
    ArrayList ret = new ArrayList();
    // With no LDAP value, a per-column default is supplied; columns with no default return null
    // instead of an empty list.
    if (values == null || values.size() == 0) {
      // This default list is not the same as the later date branch. LAST_ACCESS_TIME and
      // LAST_WRITE_TIME, for example, appear only in the later branch, so with no value they reach
      // the final else here and return null.
      if (columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME") || columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("CHANGED_ON") || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") || columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION") || columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")) {
        // Date, count and numeric columns default to 0, which the UI formatters treat as a
        // sentinel such as never or not applicable.
        ret.add(new Long(0));
      }
      else if (columnName.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || columnName.equalsIgnoreCase("DELIVER_AND_REDIRECT") || columnName.equalsIgnoreCase("REQUIRE_AUTH") || columnName.equalsIgnoreCase("PERMANENT_DELETION") || columnName.equalsIgnoreCase("ALLOW_DIALIN")) {
        // Flag-style columns with no attribute read as the localized "no". The ALLOW_DIALIN
        // default, for example, is the same text the msNPAllowDialin branch gives for any value
        // other than "1".
        ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
      }
      else if (columnName.equalsIgnoreCase("HTTP_PROTOCOL") || columnName.equalsIgnoreCase("IMAP4_PROTOCOL") || columnName.equalsIgnoreCase("POP3_PROTOCOL") || columnName.equalsIgnoreCase("OMA") || columnName.equalsIgnoreCase("ACTIVESYNC") || columnName.equalsIgnoreCase("MAPI_PROTOCOL")) {
        // A missing protocol attribute has no disable marker, so these columns default to the same
        // localized Enabled text that the protocol branches below give when no marker is found.
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
      else if (columnName.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES")) {
        // With no value the column reads false, which matches the non-GUID case of the
        // MS_EXCH_EXCLUDE_POLICIES branch further down.
        ret.add(rb.getString("admp.reports.user_reports.customized_column_values.false"));
      }
      else if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
        // DOMAIN_NAME falls back to the domain passed in by the caller when there is no DN to
        // derive it from.
        ret.add(domainName);
      }
      else if (ldapName.equals("objectSID")) {
        // For objectSID the value is looked up under the differently-cased key objectSid; this may
        // return null.
        ret = (ArrayList) prop.get("objectSid");
      }
      else if (columnName.equalsIgnoreCase("LOGON_TO")) {
        // No logon-workstation restriction is stored as the localized "all workstations" text.
        ret.add(rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations"));
      }
      else if (columnName.equalsIgnoreCase("LCS_ENABLED")) {
        // A plain "-" is stored here, not a bundle key. The non-empty LCS_ENABLED branch stores
        // Enabled or Disabled keys instead.
        ret.add("-");
      }
      else if (columnName.equalsIgnoreCase("IS_DELETED")) {
        // With no isDeleted attribute the object is stored as 1; when the attribute reads "1" the
        // stored flag is 0, so the stored meaning is inverted from the LDAP value.
        ret.add(1);
      }
      else {
        // Returning null, not an empty list, lets callers tell "no value and no default" apart
        // from a converted empty result. Callers must check for null.
        return null;
      }
    }
    else if (columnName.equalsIgnoreCase("UNIQUE_ID")) {
      // UNIQUE_ID and the USN arrive as strings and are parsed; a non-numeric value throws
      // NumberFormatException to the caller.
      Integer uniqueId = Integer.parseInt((String) values.get(0));
      // The parsed Integer is stored, so the column keeps a number type, not the text read from
      // LDAP.
      ret.add(uniqueId);
    }
    else if (columnName.equalsIgnoreCase("LAST_OBJ_CHANGE_SYNCED_USN")) {
      // USNs are parsed as long so that values above the int range still fit.
      Long usn = Long.parseLong((String) values.get(0));
      ret.add(usn);
    }
    else if (columnName.equalsIgnoreCase("EXCH_SHARING_POLICY") || columnName.equalsIgnoreCase("EXCH_ROLE_ASSIGNMENT_POLICY") || columnName.equalsIgnoreCase("EXCH_RETENTION_POLICY") || columnName.equalsIgnoreCase("EXCH_UM_POLICY") || columnName.equalsIgnoreCase("EXCH_ACTIVESYNC_POLICY")) {
      // Only the first DN is used, even if the attribute holds more than one.
      String dnValue = (String) values.get(0);
      String policyName = "-";
      // The policy DN is resolved to a display name; the initial "-" is always overwritten.
      policyName = ExchangePoliciesHandler.getInstance().getPolicyName(dnValue);
      // The resolved name is stored as returned, with no localization.
      ret.add(policyName);
    }
    else if (ldapName.equalsIgnoreCase("objectclass") || ldapName.equalsIgnoreCase("linkedObjClass")) {
      // Multi-valued objectClass lists end with the most specific class, so only the last entry is
      // kept.
      ret.add(values.get(values.size() - 1));

    }
    else if (ldapName.equalsIgnoreCase("directReports")) {
      // Linked report DNs are copied one by one, but only for the DIRECT_REPORTS column. Any other
      // column mapped to directReports gets an empty list, not null.
      for (int j = 0; j < values.size(); j++) {
        String cn = (String) values.get(j);
        if (columnName.equalsIgnoreCase("DIRECT_REPORTS")) {
          ret.add(cn);
        }
      }
    }
    else if (columnName.equalsIgnoreCase("PASSWORD_STATUS")) {
      // This branch needs userAccountControl in prop; a missing value throws here.
      ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
      // new Integer(String) throws NumberFormatException for text that is not a number. This is
      // not caught here and goes to the caller.
      Integer obj = new Integer((String) controlValues.get(0));
      int val = obj.intValue();
      // This is the raw pwdLastSet value. Zero gets special handling below; any other value is
      // passed to DateTimeUtil.getNoOfDays to count the days since it was set.
      Long longObj = new Long((String) values.get(0));
      // The status starts as active and is only changed by the zero, never-expires, unreadable-PSO
      // or negative-remainder checks below.
      String str = "report.user.password_status.active";
      // A zero pwdLastSet means the user must change the password at next logon, unless the
      // never-expires bit 0x10000 of userAccountControl is set.
      if (longObj.longValue() == 0) {
        if ((val & 0x10000) == 0x10000) {
          str = "report.user.password_status.never_expires";
        }
        else {
          str = "admp.reports.common.reportresulttxt.must_change_at_next_logon";
        }
      }
      else {
        // Domain policy values for the domain. maxPwdAge is read as text holding whole days: it is
        // compared with "0" and parsed as a day count further down.
        Properties policy = PolicyHandler.getPolicies(domainName, 1L);
        String days = policy.getProperty("maxPwdAge");
        long maxPwdAgeTime = 0;
        // Starts true so that users with no resultant PSO are judged by the domain policy alone.
        Boolean isPSOPropAvail = true;
        // A resultant PSO overrides the domain maxPwdAge; if its property cannot be read the
        // status is reported as "-" rather than guessed from the domain policy.
        if (prop.get("msDS-ResultantPSO") != null) {
          // Only the first resultant PSO DN is used.
          ArrayList psoList = (ArrayList) prop.get("msDS-ResultantPSO");
          String resultantPSO = (String) psoList.get(0);
          // A null result is taken to mean the PSO property could not be read, and leads to the
          // "-" status below.
          String psoProp = PolicyHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
          if (psoProp != null) {
            // Long.parseLong throws on text that is not a number, and nothing in this method
            // catches it.
            maxPwdAgeTime = Long.parseLong(psoProp);
            // PSO maximum ages are stored as negative intervals, so the sign is flipped before
            // conversion.
            maxPwdAgeTime = -1 * maxPwdAgeTime;
            long maxPwdAgeDays;
            // Negating Long.MIN_VALUE overflows back to itself; that value is treated as a zero
            // age so the never-expires branch applies.
            if (maxPwdAgeTime == Long.MIN_VALUE) {
              maxPwdAgeDays = 0;
              maxPwdAgeTime = 0;
            }
            else {
              // PSO ages are negative 100-nanosecond intervals, so after negation they are scaled
              // to seconds and then to whole days, e.g. 42 days is 36288000000000 units, giving
              // 3628800 seconds and 42 days.
              maxPwdAgeDays = (long) (maxPwdAgeTime * 0.0000001 / (24 * 60 * 60));
            }
            // The PSO day count replaces the domain value, so the later checks and the subtraction
            // use the PSO age. A PSO of 0 days gives "0", which together with maxPwdAgeTime 0
            // reads as never expires.
            days = String.valueOf(maxPwdAgeDays);
          }
          else {
            isPSOPropAvail = false;
          }
        }
        // The never-expires bit is checked before PSO availability, so a user with that bit reads
        // as never expires even when the PSO could not be read.
        if ((val & 0x10000) == 0x10000) { // Password Never Expires is set
          str = "report.user.password_status.never_expires";
        }
        else if (!isPSOPropAvail) {
          str = "-";
          // Logged at FINE only, so the unreadable PSO shows to the user just as the "-" value.
          reportLogger.log(Level.FINE, "Only members of the Domain Admins group have Read Property permissions on default security descriptor of the PSO object in the schema. So cannot fetch the " + columnName);
        }
        else if (((days == null) || (days.equals("0"))) && (maxPwdAgeTime == 0)) {
          str = "report.user.password_status.never_expires";
        }
        else {
          // Days since the password was set are subtracted from the maximum age; a negative
          // remainder marks the password expired, otherwise it stays active.
          long nDays = DateTimeUtil.getNoOfDays(longObj);
          // calculate the days to expire the pwd
          long daysToExpire = Long.parseLong(days) - nDays;
          // A remainder of exactly 0 still counts as active. With maxPwdAge 42 days, a password
          // set 42 days ago gives 0 and is active, while one set 50 days ago gives -8 and is
          // expired.
          if (daysToExpire < 0) {
            str = "report.user.password_status.expired";
          }
        }
      }
      // The chosen key, including "-", is passed through the bundle, so the stored value is the
      // looked-up text, not the key.
      ret.add(rb.getString(str));
    }
    else if (columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS")) {
      // userAccountControl is parsed and turned into a status by
      // UserAccountControl.getAccountStatus. Its result is stored as returned, without a bundle
      // lookup here.
      Integer obj = new Integer((String) values.get(0));
      int val = obj.intValue();
      ret.add(UserAccountControl.getAccountStatus(val));
    }
    else if (columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION")) {
      // delegationTrust returns a bundle key, which is localized here before it is stored.
      Integer obj = new Integer((String) values.get(0));
      int val = obj.intValue();
      ret.add(rb.getString(UserAccountControl.delegationTrust(val)));
    }
    else if (columnName.equalsIgnoreCase("PWD_NEV_EXP_FLAG")) {
      Integer obj = new Integer((String) values.get(0));
      int val = obj.intValue();
      // Only the never-expires bit 0x10000 of userAccountControl is tested. For example, 66048
      // (0x10200) gives true and 512 gives false.
      if ((val & 0x10000) == 0x10000) {
        ret.add(rb.getString("admp.reports.user_reports.customized_column_values.true"));
      }
      else {
        ret.add(rb.getString("admp.reports.user_reports.customized_column_values.false"));
      }
    }
    else if (columnName.equalsIgnoreCase("Role")) {
      // Role is derived from the same userAccountControl integer. The bit tests below decide
      // between three localized role texts.
      Integer obj = new Integer((String) values.get(0));
      int val = obj.intValue();
      // Bit 0x04000000 of userAccountControl is checked before 0x1000 so read-only domain
      // controllers are not reported as workstations or servers; anything else is shown as a
      // domain controller.
      if ((val & 0x04000000) == 0x04000000) {
        ret.add(rb.getString("admp.reports.computer.customized_column_values.comp_role.readonly_domaincontroller"));
      }
      else if ((val & 0x1000) == 0x1000) {
        ret.add(rb.getString("admp.reports.computer.customized_column_values.comp_role.workstation_or_server"));
      }
      else {
        ret.add(rb.getString("admp.reports.computer.customized_column_values.comp_role.domaincontroller"));
      }
    }
    else if (columnName.equalsIgnoreCase("GROUP_TYPE")) {
      // groupType is parsed with parseInt, which accepts a leading minus sign. This matters
      // because a set sign bit makes the text negative: 0x80000002 arrives as -2147483646 and is
      // read as a security group.
      String bitwtype = (String) values.get(0);
      int bitopt = Integer.parseInt(bitwtype);
      // The sign bit 0x80000000 of groupType marks a security group; without it the group is a
      // distribution group.
      if ((bitopt & 0x80000000) == 0x80000000) {
        // These group type and scope results are stored as raw bundle keys, not localized text,
        // unlike most branches above.
        ret.add("admp.reports.group_reports.group_scopes.security");
      }
      else {
        ret.add("admp.reports.group_reports.group_scopes.distribution");
      }
    }
    else if (columnName.equalsIgnoreCase("GROUP_SCOPE")) {
      String bitws = (String) values.get(0);
      // Scope uses the same groupType integer as GROUP_TYPE. Only the low scope bits are tested,
      // so -2147483646 (0x80000002) gives global.
      int bitops = Integer.parseInt(bitws);
      // Group scope bits are tested in the order global, domain local, universal; a value with
      // none of them adds nothing.
      if ((bitops & 0x02) == 0x02) {
        ret.add("admp.reports.group_reports.group_scopes.global");
      }
      else if ((bitops & 0x04) == 0x04) {
        ret.add("admp.reports.group_reports.group_scopes.domain_local");
      }
      else if ((bitops & 0x08) == 0x08) {
        ret.add("admp.reports.group_reports.group_scopes.universal");
      }
    }
    else if (columnName.equalsIgnoreCase("TYPE")) {
      // Only the text "Folder", in any case, gives the folder label. Every other value, including
      // an empty string, is shown as a file.
      String fileType = (String) values.get(0);
      if (fileType.equalsIgnoreCase("Folder")) {
        ret.add(rb.getString("admp.reports.common.column_value.type_folder"));
      }
      else {
        ret.add(rb.getString("admp.reports.common.column_value.type_file"));
      }
    }
    else if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
      // The domain is taken from the object's DN. An empty result falls back to the domain passed
      // in, while a null result is stored as null.
      String domain = DomainUtil.getDomainNamefromDN((String) values.get(0));
      if (domain != null && domain.equalsIgnoreCase("")) {
        domain = domainName;
      }
      ret.add(domain);
    }
    else if (columnName.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES")) {
      // The comparison ignores case. Any other text, including an empty string, gives the false
      // label.
      String valueString = (String) values.get(0);
      // Only this exact GUID string counts as excluded from policies; any other value reads as
      // false.
      if (valueString.equalsIgnoreCase("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")) {
        // value will be {26491CFC-9E50-4857-861B-0CB8DF22B5D7} if set
        ret.add(rb.getString("admp.reports.user_reports.customized_column_values.true"));
      }
      else {
        ret.add(rb.getString("admp.reports.user_reports.customized_column_values.false"));
      }
    }
    else if (ldapName.equals("canonicalName")) {
      // canonicalName values are returned unchanged as the list held in prop.
      ret = values;
    }
    else if (columnName.equalsIgnoreCase("OU_NAME")) {
      // The OU name comes from ReportAttributeHandler for this domain and DN. A null or empty name
      // becomes "-".
      String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, (String) values.get(0));
      if (ouName != null && !ouName.equals("")) {
        ret.add(ouName);
      }
      else {
        ret.add("-");
      }
    }
    else if (columnName.equalsIgnoreCase("OU_DN_NAME")) {
      // The container DN is the DN with its first component removed. If nothing is left, the value
      // is "-".
      String ouName = StrUtil.getContainerDNFromDN((String) values.get(0));
      if (ouName != null && !ouName.equals("")) {
        ret.add(ouName);
      }
      else {
        ret.add("-");
      }
    }
    else if (ldapName.equalsIgnoreCase("msExchHideFromAddressLists") || ldapName.equalsIgnoreCase("deliverAndReDirect") || ldapName.equalsIgnoreCase("msExchRequireAuthToSendTo") || ldapName.equalsIgnoreCase("printDuplexSupported") || ldapName.equalsIgnoreCase("printKeepPrintedJobs") || ldapName.equalsIgnoreCase("printColor") || ldapName.equalsIgnoreCase("printCollate") || ldapName.equalsIgnoreCase("printStaplingSupported") || ldapName.equalsIgnoreCase("msNPAllowDialin") || ldapName.equalsIgnoreCase("reportToOwner") || ldapName.equalsIgnoreCase("reportToOriginator") || ldapName.equalsIgnoreCase("oOFReplyToOriginator")) {
      // Only the exact text "1" counts as yes. Any other value, including "TRUE" or an empty
      // string, gives no.
      if (values.get(0).equals("1")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.yes"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
      }
    }
    else if (ldapName.equalsIgnoreCase("mDBuseDefaults")) {

      // The yes/no display follows the same "1" rule as the flag branch above. The block after it
      // has the extra side effect of changing prop.
      if (values.get(0).equals("1")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.yes"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
      }
      // When the mailbox store defaults are used, fill the quota values from the store
      if (values.get(0).equals("1") && prop.get("homeMDB") != null) {
        // Only the first homeMDB DN is used to look up the store's default quotas.
        ArrayList mailboxStore = (ArrayList) prop.get("homeMDB");
        String mailboxStoreDN = (String) mailboxStore.get(0);
        Hashtable storeQuotaHash = DomainInfoCache.getInstance().getExchangeStoreDefaultQuotaCache(mailboxStoreDN);
        if (!storeQuotaHash.isEmpty()) {
          // The attribute names and the cache values are matched by array index: mDBStorageQuota
          // gets WarningQuota, mDBOverQuotaLimit gets SendQuota, and mDBOverHardQuotaLimit gets
          // SendReceiveQuota. Both arrays must keep the same order.
          String[] quotaAttributes = new String[]

            { "mDBStorageQuota", "mDBOverQuotaLimit", "mDBOverHardQuotaLimit" };
          String[] dbDefaultQuotaValues = new String[]

            { (String) storeQuotaHash.get("WarningQuota"), (String) storeQuotaHash.get("SendQuota"), (String) storeQuotaHash.get("SendReceiveQuota") };

          for (int i = 0; i < quotaAttributes.length; i++) {
            ArrayList dbQuotaValue = new ArrayList();
            // An empty store quota is stored as "-" so later columns show a dash.
            if (dbDefaultQuotaValues[i].equals("")) {
              dbQuotaValue.add("-");
            }
            else {
              dbQuotaValue.add(dbDefaultQuotaValues[i]);
            }
            // Writing into prop replaces any per-user quota lists for these attributes. This only
            // affects quota columns that are converted from the same prop after this column.
            prop.put(quotaAttributes[i], dbQuotaValue);
          }
        }
      }
    }
    else if (ldapName.equalsIgnoreCase("deletedItemFlags")) {
      // Only the exact text "3" gives no. Every other value, including an empty string, gives yes.
      if (values.get(0).equals("3")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.yes"));
      }
    }
    else if (ldapName.equalsIgnoreCase("garbageCollPeriod")) {
      // parseLong throws on text that is not a number. Integer division drops part days, so
      // 1300000 seconds gives 15, not 15.04.
      long l = Long.parseLong((String) values.get(0));
      // garbageCollPeriod is in seconds and is shown in whole days, e.g. 1209600 becomes 14.
      l = l / (24 * 60 * 60);
      // The day count is stored as text, not as a Long like the date columns.
      ret.add(new Long(l).toString());
    }
    else if (columnName.equalsIgnoreCase("OMA")) {
      // OMA values 0, 1, 4 and 5 count as enabled and ActiveSync 0 to 3 count as enabled; any
      // other number reads as disabled.
      if (values.get(0).equals("0") || values.get(0).equals("1") || values.get(0).equals("4") || values.get(0).equals("5")) {
        // Values outside the listed set, such as "2" or "7", fall to the Disabled text.
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
    }
    else if (columnName.equalsIgnoreCase("ACTIVESYNC")) {
      // ActiveSync checks only the first value against "0" to "3". For example, "3" is enabled and
      // "4" is disabled.
      if (values.get(0).equals("0") || values.get(0).equals("1") || values.get(0).equals("2") || values.get(0).equals("3")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
    }
    else if (columnName.equalsIgnoreCase("LCS_ENABLED")) {
      // Only "1" and "0" are mapped. Any other text adds nothing, so an empty list is returned.
      // These keys are stored without localization.
      if (values.get(0).equals("1")) {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
      else if (values.get(0).equals("0")) {
        ret.add("admp.reports.user.customized_column_values.Disabled");
      }
    }
    else if (columnName.equalsIgnoreCase("HTTP_PROTOCOL")) {
      // HTTP access is disabled if either disable marker appears among the values.
      if (values.contains(UserMgmtUtil.HTTP_DISABLE)) {
        // values.contains uses equals, so a marker is found only when a whole value matches it
        // exactly, not when a value merely contains it.
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
      else if (values.contains(UserMgmtUtil.HTTP_DISABLE_X07)) {
        // The second marker leads to the same Disabled text. It is only checked when the first
        // marker is absent.
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
    }
    else if (columnName.equalsIgnoreCase("IMAP4_PROTOCOL")) {
      // The status starts as Enabled and the loop scans every value until one starts with the
      // IMAP4 disable prefix.
      String status = rb.getString("admp.reports.user.customized_column_values.Enabled");
      for (int i = 0; i < values.size(); i++) {
        String value = (String) values.get(i);
        // One value with the disable prefix is enough to mark the protocol disabled.
        if (value.startsWith(UserMgmtUtil.IMAP4_DISABLE_Prefix)) {
          status = rb.getString("admp.reports.user.customized_column_values.Disabled");
          break;
        }
      }
      ret.add(status);
    }
    else if (columnName.equalsIgnoreCase("POP3_PROTOCOL")) {
      // Uses the same prefix scan as IMAP4, with the POP3 disable prefix.
      String status = rb.getString("admp.reports.user.customized_column_values.Enabled");
      for (int i = 0; i < values.size(); i++) {
        String value = (String) values.get(i);
        if (value.startsWith(UserMgmtUtil.POP3_DISABLE_Prefix)) {
          status = rb.getString("admp.reports.user.customized_column_values.Disabled");
          break;
        }
      }
      ret.add(status);
    }
    else if (columnName.equalsIgnoreCase("MAPI_PROTOCOL")) {
      // Uses the same prefix scan again, with the MAPI disable prefix.
      String status = rb.getString("admp.reports.user.customized_column_values.Enabled");
      for (int i = 0; i < values.size(); i++) {
        String value = (String) values.get(i);
        if (value.startsWith(UserMgmtUtil.MAPI_DISABLE_Prefix)) {
          status = rb.getString("admp.reports.user.customized_column_values.Disabled");
          break;
        }
      }
      ret.add(status);
    }
    else if (columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME") || columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("CHANGED_ON") || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("LAST_ACCESS_TIME") || columnName.equalsIgnoreCase("LAST_WRITE_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) {

      // A value that fails to parse falls back to the current time rather than failing the row.
      long l = System.currentTimeMillis();
      try {
        // The first value is parsed as a long. For most date columns it is stored as it is, in
        // whatever units the directory returned.
        l = Long.parseLong((String) values.get(0));
        // A zero PASSWORD_LAST_SET with the never-expires bit set becomes -1 so the UI can tell it
        // apart from "must change at next logon".
        if (columnName.equalsIgnoreCase("PASSWORD_LAST_SET") && l == 0) {
          // This only runs for a zero PASSWORD_LAST_SET and expects userAccountControl in prop. A
          // missing list throws inside the try and is handled by the catch below.
          ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
          Integer obj = new Integer((String) controlValues.get(0));
          int val = obj.intValue();
          if ((val & 0x10000) == 0x10000) {
            l = -1;
          }
        }
        // Values at or above this bound are treated as "never" and stored as 0, which the
        // account-expiry formatter shows as never expires.
        if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") && l >= 5223372036854775807L) {
          l = 0; // to display never for value 0x7fffffffffffffffL
        }
      }
      catch (Exception e) {
        // Any parse or lookup failure in this try is printed, and the current time is stored in
        // place of the value.
        e.printStackTrace();
        l = System.currentTimeMillis();
      }
      ret.add(new Long(l));
    }
    else if (columnName.equalsIgnoreCase("SIZE")) {
      // SIZE is parsed and stored as a Long. A value that is not a number throws to the caller,
      // because this branch has no try.
      long l = Long.parseLong((String) values.get(0));
      ret.add(new Long(l));
    }
    else if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") || columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")) {
      // These two columns expect userAccountControl in prop, as the PASSWORD_STATUS branch does.
      ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
      Integer obj = new Integer((String) controlValues.get(0));
      int val = obj.intValue();
      // This is the raw pwdLastSet value read from the directory before any conversion.
      Long longObj = new Long((String) values.get(0));
      // 0 is the must-change-at-next-logon sentinel and is kept when pwdLastSet is zero and the
      // never-expires bit is clear.
      long l = 0;
      // With pwdLastSet at zero, l stays 0 (must change at next logon) unless the never-expires
      // bit is set, which gives -1.
      if (longObj.longValue() == 0) {
        if ((val & 0x10000) == 0x10000) {
          l = -1;
        }
      }
      else {
        // pwdLastSet is converted to milliseconds so the maximum age, also in milliseconds, can be
        // added to it.
        longObj = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(longObj);
        // Domain policy for the domain, read in the same way as in PASSWORD_STATUS. Its maxPwdAge
        // is a day count.
        Properties policy = PolicyHandler.getPolicies(domainName, 1L);
        String days = policy.getProperty("maxPwdAge");
        long maxPwdAge = 0;
        Boolean isPSOPropAvail = true;
        // A domain with no maxPwdAge keeps 0, which later reads as never expires unless a PSO
        // gives a non-zero age.
        if (days != null) {
          // Domain maxPwdAge is in days; e.g. 42 days becomes 42*24*60*60*1000 = 3628800000 ms.
          maxPwdAge = Long.parseLong(days) * 24 * 60 * 60 * 1000;
        }
        if (prop.get("msDS-ResultantPSO") != null) {
          ArrayList psoList = (ArrayList) prop.get("msDS-ResultantPSO");
          String resultantPSO = (String) psoList.get(0);
          String psoProp = PolicyHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
          if (psoProp != null) {
            // PSO ages are negative 100-nanosecond units; negating and dividing by 10000 gives
            // milliseconds, e.g. -36288000000000 becomes 3628800000 ms for 42 days.
            maxPwdAge = -1 * Long.parseLong(psoProp);
            // Negating Long.MIN_VALUE overflows back to itself; it is mapped to zero so the
            // password is reported as never expiring.
            if (maxPwdAge == Long.MIN_VALUE) {
              maxPwdAge = 0;
            }
            else {
              maxPwdAge /= 10000;
            }
          }
          else {
            isPSOPropAvail = false;
          }
        }
        // Results use sentinels read by the UI formatters: -2 means the PSO could not be read, -1
        // means never expires, 0 means must change at next logon.
        l = longObj.longValue();
        // Sentinels are checked in this order: an unreadable PSO wins over the never-expires bit.
        // This is the opposite of the PASSWORD_STATUS branch.
        if (!isPSOPropAvail) {
          l = -2;
          reportLogger.log(Level.FINE, "Only members of the Domain Admins group have Read Property permissions on default security descriptor of the PSO object in the schema. So cannot fetch the " + columnName);
        }
        else if (maxPwdAge != 0 && (val & 0x10000) != 0x10000) {
          // The stored value is a millisecond timestamp. With a pwdLastSet converted to T ms and a
          // 42-day age, the result is T + 3628800000.
          l += maxPwdAge;
        }
        else {
          // A zero maximum age, or a set never-expires bit, is stored as -1.
          l = -1;
        }
      }
      // The same Long serves both columns. The UI turns it into a date or a days-to-expire text,
      // depending on the column.
      ret.add(new Long(l));
    }
    else if (columnName.equalsIgnoreCase("LOCK_OUT_DURATION") || columnName.equalsIgnoreCase("LOCK_OUT_OBS_WINDOW")) {
      // The parse throws to the caller on text that is not a number. Negative intervals stay
      // negative after the division, so -18000000000 gives -30.
      long l = Long.parseLong((String) values.get(0));
      // Lockout durations are negative or positive 100-nanosecond counts; dividing by 600000000
      // gives whole minutes, e.g. 18000000000 becomes 30.
      l = l / 600000000;
      // Minutes are stored as text.
      ret.add(new Long(l).toString());
    }
    else if (columnName.equalsIgnoreCase("PWD_PROPS")) {
      // Any non-zero number gives Enabled; only exactly 0 gives Disabled. Text that is not a
      // number throws to the caller.
      Integer integer = Integer.parseInt((String) values.get(0));
      if (integer.equals(new Integer(0))) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
    }
    else if (columnName.equalsIgnoreCase("COMP_CONFIG")) {
      // In effect only 2 and 3 give Disabled; 0, 1 and any other number give Enabled. The results
      // are raw bundle keys.
      Integer integer = Integer.parseInt((String) values.get(0));
      if (integer.equals(new Integer(0))) {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
      else if (integer.equals(new Integer(1))) {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
      else if (integer.equals(new Integer(2))) {
        ret.add("admp.reports.user.customized_column_values.Disabled");
      }
      else if (integer.equals(new Integer(3))) {
        ret.add("admp.reports.user.customized_column_values.Disabled");
      }
      else {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
    }
    else if (columnName.equalsIgnoreCase("USER_CONFIG")) {
      // Here 1 and 3 give Disabled, while 0, 2 and any other number give Enabled. The results are
      // raw bundle keys.
      Integer integer = Integer.parseInt((String) values.get(0));
      if (integer.equals(new Integer(0))) {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
      else if (integer.equals(new Integer(1))) {
        ret.add("admp.reports.user.customized_column_values.Disabled");
      }
      else if (integer.equals(new Integer(2))) {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
      else if (integer.equals(new Integer(3))) {
        ret.add("admp.reports.user.customized_column_values.Disabled");
      }
      else {
        ret.add("admp.reports.user.customized_column_values.Enabled");
      }
    }
    else if (columnName.equalsIgnoreCase("USER_VERSION")) {
      // The value is parsed as a 32-bit int, so the high part can only be up to 32767 before the
      // sign bit is reached.
      Integer integer = Integer.parseInt((String) values.get(0));
      int ver = integer.intValue();
      // The high 16 bits of the version value are the user version; e.g. 131075 gives 2 here and 3
      // for COMPUTER_VERSION.
      ret.add(new Integer(ver / 65536));
    }
    else if (columnName.equalsIgnoreCase("COMPUTER_VERSION")) {
      // Java's remainder keeps the sign of the dividend, so a negative version value gives a
      // negative computer version.
      Integer integer = Integer.parseInt((String) values.get(0));
      int ver = integer.intValue();
      // The low 16 bits are the computer version.
      ret.add(new Integer(ver % 65536));
    }
    else if (ldapName.equalsIgnoreCase("source_dsa_guid") || ldapName.equalsIgnoreCase("source_dsa_guid")) {
      // The GUID text is lower-cased and wrapped in braces. For example, ABCD-12 becomes
      // {abcd-12}.
      String sourceDsaGuid = (String) values.get(0);
      ret.add("{" + sourceDsaGuid.toLowerCase() + "}");
    }
    else if (ldapName.equalsIgnoreCase("member")) {
      // Each member value is a Properties describing one linked object, with cn, distinguishedName
      // and objectGUID entries, not a plain string.
      for (int j = 0; j < values.size(); j++) {
        Properties p = (Properties) values.get(j);
        String cn = p.getProperty("cn");
        // MEMBERS stores only each member's cn. Members with no cn add a null entry.
        if (columnName.equalsIgnoreCase("MEMBERS")) {
          ret.add(cn);
        }
        else if (columnName.equalsIgnoreCase("DISPLAY_MEMBERS")) {
          // DISPLAY_MEMBERS joins cn and location, as in cn[location]. Members with no location
          // get the localized users-container suffix.
          String dn = p.getProperty("distinguishedName");
          String ouName = ReportAttributeHandler.getInstance().getLocation(domainName, dn);
          if (ouName != null && !ouName.equals("")) {
            if (cn != null) {
              ret.add(cn + "[" + ouName + "]");
            }
            else {
              ret.add("-");
            }
          }
          else {
            ret.add(cn + rb.getString("admp.reports.user.customized_column_values.users_container"));
          }
        }
        else if (columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") || columnName.equalsIgnoreCase("MR_MEMBER_OBJECTGUID")) {
          // Member GUID columns store one objectGUID per member, in the order the members are
          // listed.
          String guid = p.getProperty("objectGUID");
          ret.add(guid);
        }
      }
    }
    else if (ldapName.equalsIgnoreCase("memberOf")) {
      // The memberOf values are Properties per group, like member. The first two checks below are
      // separate ifs, not else-ifs.
      for (int j = 0; j < values.size(); j++) {
        Properties p = (Properties) values.get(j);
        String guid = p.getProperty("objectGUID");
        String cn = p.getProperty("cn");
        String dn = p.getProperty("distinguishedName");
        if (columnName.equalsIgnoreCase("MEMBER_OF")) {
          // MEMBER_OF stores each group's cn.
          ret.add(cn);
        }
        if (columnName.equalsIgnoreCase("MEMBEROF_DN")) {
          // MEMBEROF_DN stores each group's distinguished name.
          ret.add(dn);
        }
        if (columnName.equalsIgnoreCase("MEMBEROF_LOCATION")) {
          // Uses the same cn[location] format as DISPLAY_MEMBERS, built from each group's DN.
          String ouName = ReportAttributeHandler.getInstance().getLocation(domainName, dn);
          if (ouName != null && !ouName.equals("")) {
            if (cn != null) {
              ret.add(cn + "[" + ouName + "]");
            }
            else {
              ret.add("-");
            }
          }
          else {
            ret.add(cn + rb.getString("admp.reports.user.customized_column_values.users_container"));
          }
        }
        else if (columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("MAILRECIPIENTS_GROUP_GUID") || columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID")) {
          // The listed GUID columns collect each group's objectGUID.
          ret.add(guid);
        }
      }
    }
    else if (ldapName.equalsIgnoreCase("managedBy") || ldapName.equalsIgnoreCase("authOrig") || ldapName.equalsIgnoreCase("unauthOrig") || ldapName.equalsIgnoreCase("dLMemSubmitPerms") || ldapName.equalsIgnoreCase("dLMemRejectPerms")) {
      // Each referenced object's cn is stored, one entry per value.
      for (int j = 0; j < values.size(); j++) {
        Properties p = (Properties) values.get(j);
        String cn = p.getProperty("cn");
        ret.add(cn);
      }
    }
    else if (ldapName.equalsIgnoreCase("msRADIUSFramedIPAddress")) {
      Integer objValue = Integer.parseInt((String) values.get(0));
      int intVal = objValue.intValue();
      String binaryVal;
      String result = "";
      String[] res = new String[4];
      // toBinaryString prints negative ints with all 32 bits, so only non-negative values need the
      // zero padding below.
      binaryVal = Integer.toBinaryString(intVal);
      // Pad the value to 32 bits and convert each octet to dotted decimal
      StringBuffer tempStr = new StringBuffer("00000000000000000000000000000000");
      // The binary digits are right-aligned into the 32-character zero string, so 257 becomes 24
      // zeros followed by 100000001, which gives 0.0.1.1.
      tempStr.replace(tempStr.length() - binaryVal.length(), tempStr.length(), binaryVal);
      int j = 0;
      // Four 8-bit slices are parsed in base 2 and joined with dots. No dot is added after the
      // last octet.
      for (int i = 0; i <= 3; i++) {
        res[i] = tempStr.substring(j, j + 8);
        result += String.valueOf(Integer.parseInt(res[i], 2));
        if (i < 3) {
          result += ".";
        }
        j += 8;
      }
      ret.add(result);
    }
    else if (columnName.equalsIgnoreCase("TS_INHERIT_INITIAL_PROGRAM")) {
      // The sense is inverted here: "0" is shown as Enabled and any other value as Disabled.
      if (values.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
    }
    else if (columnName.equalsIgnoreCase("TS_DC_DRIVES") || columnName.equalsIgnoreCase("TS_DC_PRINTERS") || columnName.equalsIgnoreCase("TS_DC_DEFAULT_PRINTER") || columnName.equalsIgnoreCase("TS_REMOTE_HOME_DIRECTORY") || columnName.equalsIgnoreCase("TS_ALLOW_LOGON")) {
      // For these device and logon settings, "0" is Disabled and any other text is Enabled.
      if (values.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
      else {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
      }
    }
    else if (columnName.equalsIgnoreCase("TS_END_DISCONNECTION") || columnName.equalsIgnoreCase("TS_ACTIVE_SESSION") || columnName.equalsIgnoreCase("TS_IDLE_SESSION")) {
      // "0" reads as never. Other values are milliseconds, so a value that is not a number throws
      // to the caller from parseInt.
      if (values.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.ts_reports.customized_column_values.never"));
      }
      else {
        int duration = Integer.parseInt((String) values.get(0));
        // Durations are in milliseconds and shown in the largest whole unit: e.g. 5400000 is 90
        // minutes, shown as 1 hour.
        duration = duration / 60000;
        String durationStr = new Integer(duration).toString();
        // Under an hour the count is in minutes; for example, 60000 ms is 1 minute, which picks
        // the singular key.
        if (duration < 60) {
          if (duration == 1) {
            ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_minute"), durationStr));
          }
          else {
            ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_minutes"), durationStr));
          }
        }
        else if (duration >= 60 && duration < 1440) {
          // Between one hour and one day, whole hours are shown; the remaining minutes are
          // dropped.
          duration = duration / 60;
          durationStr = new Integer(duration).toString();
          if (duration == 1) {
            ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_hour"), durationStr));
          }
          else {
            ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_hours"), durationStr));
          }
        }
        else if (duration >= 1440) {
          // From one day up, whole days are shown; for example, 172800000 ms is 2880 minutes,
          // which gives 2 days.
          duration = duration / 1440;
          durationStr = new Integer(duration).toString();
          if (duration == 1) {
            ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_day"), durationStr));
          }
          else {
            ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_days"), durationStr));
          }
        }
      }
    }
    else if (columnName.equalsIgnoreCase("TS_BROKEN_TIMEOUT")) {
      // "0" means the session is disconnected and any other value means it is terminated.
      if (values.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.ts_reports.broken_time_out.session_disconnected"));
      }
      else {
        ret.add(rb.getString("admp.reports.ts_reports.broken_time_out.session_terminated"));
      }
    }
    else if (columnName.equalsIgnoreCase("TS_RECONNECT")) {
      // "0" means any client may reconnect; any other value means only the originating client may.
      if (values.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.ts_reports.reconnection_settings.any_client"));
      }
      else {
        ret.add(rb.getString("admp.reports.ts_reports.reconnection_settings.originating_client"));
      }
    }
    else if (columnName.equalsIgnoreCase("TS_SHADOWING")) {
      // Values outside 0 to 4 add nothing, so an empty list is returned.
      if (values.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
      else if (values.get(0).equals("1")) {
        ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_interact_sesn"));
      }
      else if (values.get(0).equals("2")) {
        ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_interact_sesn"));
      }
      else if (values.get(0).equals("3")) {
        ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_view_sesn"));
      }
      else if (values.get(0).equals("4")) {
        ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_view_sesn"));
      }
    }
    else if (columnName.equalsIgnoreCase("TS_HOME_DRIVE")) {
      // This column reads a different attribute from prop, tsServerRemoteHomeDir. A missing list
      // throws here.
      ArrayList tsHomeDir = (ArrayList) prop.get("tsServerRemoteHomeDir");
      // TS_HOME_DRIVE needs tsServerRemoteHomeDir in prop; "0" there means no remote home
      // directory.
      if (tsHomeDir.get(0).equals("0")) {
        ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
      }
      else {
        // A remote home directory is set, so the column's own values are returned unchanged.
        ret = values;
      }
    }
    else if (columnName.equalsIgnoreCase("TS_HOME_DIRECTORY") || columnName.equalsIgnoreCase("TS_PROFILE_PATH")) {
      // An empty path is stored as "-"; any other path is returned unchanged as the prop list.
      if (values.get(0).equals("")) {
        ret.add("-");
      }
      else {
        ret = values;
      }
    }
    else if (columnName.equalsIgnoreCase("TS_INITIAL_PROGRAM") || columnName.equalsIgnoreCase("TS_WORKING_DIRECTORY")) {
      // A missing tsInheritInitialProgram list leads to "-".
      ArrayList tsInheritInitial = (ArrayList) prop.get("tsInheritInitialProgram");
      // The initial program and working directory are only shown when the user does not inherit
      // them from the client.
      if (tsInheritInitial != null && !tsInheritInitial.get(0).equals("1") && !values.get(0).equals("")) {
        ret = values;
      }
      else {
        ret.add("-");
      }
    }
    else if (ldapName.equalsIgnoreCase("distinguishedName") && columnName.equalsIgnoreCase("COMPUTER_NAME")) {
      // Only reached when the LDAP name is distinguishedName. The name for the column comes from
      // StrUtil.getOUNameFromDN applied to the DN.
      String dn = (String) values.get(0);
      ret.add(StrUtil.getOUNameFromDN(dn));
    }
    else if (ldapName.equalsIgnoreCase("distinguishedName") && columnName.equalsIgnoreCase("COMPUTER_UNIQUE_ID")) {
      String dn = (String) values.get(0);
      // The object's parent container DN is looked up as a computer DN in the unique-id cache.
      String computerDN = StrUtil.getContainerDNFromDN(dn);
      // The DN of the container is looked up as a computer; an unknown DN gives 0.
      Long uniqueId = ObjectUVHCache.getInstance().getUniqueIdForDN(computerDN, ADSyncConstants.COMPUTER_CLASS_ID);
      if (uniqueId != null) {
        ret.add(uniqueId);
      }
      else {
        ret.add(0L);
      }
    }
    else if (columnName.equalsIgnoreCase("IS_DELETED")) {
      // The isDeleted text is compared exactly with "1". Any other value, including "TRUE", is
      // stored as 1.
      String isDeleted = (String) values.get(0);
      if(isDeleted.equals("1")){
        ret.add(0);
      }
      else{
        ret.add(1);
      }
    }
    else if (columnName.equalsIgnoreCase("MAPI_RECIPIENT")) {
      String isMapiRecipient = (String) values.get(0);
      // "1" is stored as the literal TRUE and anything else as "-". Neither is a bundle key.
      ret.add((isMapiRecipient.equals("1"))?"TRUE":"-");
    }
    else if(prop.get("isCMA")!=null && (((Boolean) prop.get("isCMA")))){
      if (!columnName.equalsIgnoreCase("OBJECT_GUID") && !columnName.equalsIgnoreCase("INDEX")) {
        return values;
      }
    } 
    else if (columnName.equalsIgnoreCase("PHOTO_FILE") || columnName.equalsIgnoreCase("THUMBNAIL_LOGO") || columnName.equalsIgnoreCase("JPEG_PHOTO") || columnName.equalsIgnoreCase("PHOTO_ATTR")) {
      // Photo columns keep only the first value, whatever its type.
      ret.add(values.get(0));
    }
    else if (columnName.equals("SOURCE_DC_DN")) {
      // Matched with case-sensitive equals, unlike most columns here. The name is taken from the
      // source DC's DN.
      ret.add(StrUtil.getNameFromDN((String) values.get(0)));
    }
    else if (columnName.equals("NAMING_CONTEXT")) {
      ret.add((String) values.get(0));
    }
    else if (columnName.equals("CONSEC_FAILURES")) {
      // A null or empty failure count is stored as "0", so the column never stores an empty value.
      String val = (String) values.get(0);
      if(val==null || val.isEmpty()){
        val="0";
      }
      ret.add(val);
    }
    else if (ldapName.equalsIgnoreCase("isInherited")) {
      // Booleans are stored only for exact "0" or "1". Any other text adds nothing.
      if (values.get(0).equals("0")) {
        ret.add(false);
      }
      else if (values.get(0).equals("1")) {
        ret.add(true);
      }
    }
    else if (ldapName.equalsIgnoreCase("gpoLinkStatus")) {
      // The numbers behave as two bits: 2 marks enforced and 1 marks disabled. So 3 is enforced
      // and disabled, and 0 is neither. Values outside 0 to 3 add nothing.
      if (columnName.equalsIgnoreCase("ENFORCE_STATUS")) {
        if (values.get(0).equals("2") || values.get(0).equals("3")) {
          ret.add("admp.mgmt.gpo_mgmt_enforced");
        }
        else if (values.get(0).equals("0") || values.get(0).equals("1")) {
          ret.add("admp.mgmt.gpo_mgmt_not_enforced");
        }
      }
      else if (columnName.equalsIgnoreCase("LINK_STATUS")) {
        if (values.get(0).equals("0") || values.get(0).equals("2")) {
          ret.add("admp.reports.user.customized_column_values.Enabled");
        }
        else if (values.get(0).equals("1") || values.get(0).equals("3")) {
          ret.add("admp.reports.user.customized_column_values.Disabled");
        }
      }
    }
    else if (ldapName.equalsIgnoreCase("flags") && columnName.equalsIgnoreCase("GPO_STATUS")) {
      // Values 0 to 3 and -1 map to the five GPO status keys. Any other value adds nothing.
      if (values.get(0).equals("0")) {
        ret.add("admp.mgmt.gpo_mgmt.fully_enabled");
      }
      else if (values.get(0).equals("1")) {
        ret.add("admp.mgmt.gpo_mgmt.computer_settings_only_enabled");
      }
      else if (values.get(0).equals("2")) {
        ret.add("admp.mgmt.gpo_mgmt.user_settings_only_enabled");
      }
      else if (values.get(0).equals("3")) {
        ret.add("admp.mgmt.gpo_mgmt.fully_disabled");
      }
      else if (values.get(0).equals("-1")) {
        ret.add("admp.mgmt.gpo_mgmt_not_available");
      }
    }
    else if (ldapName.equalsIgnoreCase("gPOptions") && columnName.equalsIgnoreCase("GPO_INHERITANCE_STATUS")) {
      // This is a substring test checked for "1" first, so any value containing the digit 1, such
      // as "10", reads yes.
      String val = values.get(0).toString();
      if (val.contains("1")) {
        ret.add("ads.common.text.translation.yes");
      }
      else if (val.contains("0")) {
        ret.add("ads.common.text.translation.no");
      }
    }
    else if (ldapName.equalsIgnoreCase("linkPriority")) {
      // The link priority is stored as an Integer so it sorts as a number.
      Integer priority = Integer.parseInt((String) values.get(0));
      ret.add(priority);
    }
    else if (ldapName.equalsIgnoreCase("gpoDomName")) {
      // A placeholder bundle key may arrive as the value. Only that exact key is localized; real
      // domain names pass through as text.
      if (values.get(0).toString().equalsIgnoreCase("admp.reports.gpo_reports.common.not_available")) {
        ret.add(rb.getString("admp.reports.gpo_reports.common.not_available"));
      }
      else {
        ret.add(values.get(0).toString());
      }
    }
    else if (columnName.equalsIgnoreCase("GPO_NAME")) {
      // The same placeholder handling is applied to GPO_NAME with its own key.
      if (values.get(0).toString().equalsIgnoreCase("admp.reports.gpo_reports.common.gpo_located_in_nonconfigured_domain")) {
        ret.add(rb.getString("admp.reports.gpo_reports.common.gpo_located_in_nonconfigured_domain"));
      }
      else {
        ret.add(values.get(0).toString());
      }
    }
    else if (columnName.equalsIgnoreCase("LINKED_OBJECT_NAME")) {
      // This column expects linkedObjClass in prop; a missing list throws here.
      ArrayList linkedObjClassList = (ArrayList) prop.get("linkedObjClass");
      // The last class in the list is the most specific; a domain object is shown by the domain
      // name instead of its DN.
      String linkedObjClass = (String) linkedObjClassList.get(linkedObjClassList.size() - 1);
      if ("domainDNS".equalsIgnoreCase(linkedObjClass)) {
        ret.add(domainName);
      }
      else {
        ret = values;
      }
    }
    else {
      // Any attribute not caught above is returned unchanged, as the list held in prop.
      ret = values;
    }
    return ret;
  }

  /**
   * The value is rendered as text first and then replaced with "-" for the listed attribute ids.
   * obj must be non-null because toString is called on it.
   */
  public static String getDynamicUpdateValues(Integer attributeId, Object obj) {
    String ret = getUICustomizedValues(attributeId, obj);
    // These attribute ids are always shown as "-" for dynamic updates, whatever the value.
    if ((attributeId.intValue() == 1021) || (attributeId.intValue() == 2012) || (attributeId.intValue() == 3014) || (attributeId.intValue() == 2011) || (attributeId.intValue() == 1037) || (attributeId.intValue() == 1068)) {
      ret = "-";
    }
    return ret;
  }

  /**
   * The result depends only on obj's toString; obj must not be null.
   */
  public static String getUICustomizedValues(Integer attributeId, Object obj) {
    String ret = null;
    ret = obj.toString();
    return ret;
  }

  /**
   * Passes a new Hashtable, so the per-domain "searched by OU" flags are built and then discarded.
   */
  public static ArrayList getContainerList(HttpServletRequest request, DynaValidatorForm bean) {
    Hashtable hash = new Hashtable();
    return getContainerList(request, bean, hash);
  }

  /**
   * Builds one flat list of search bases from the form bean: the selected OUs of each domain, the
   * user's authorized OUs, or the domain entry itself. hash receives a flag per domain name, false
   * only when the whole domain is searched. The order of domains in the bean is kept.
   */
  public static ArrayList getContainerList(HttpServletRequest request, DynaValidatorForm bean, java.util.Hashtable hash) {
    java.util.ArrayList list = new java.util.ArrayList();
    // domainOUList is read with the raw bean entry, while the exclude flags and excluded OUs are
    // read with the name returned by DomainUtil.getDomainName for that entry.
    String[] domains = (String[]) bean.get("domains");
    Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
    Hashtable excludeChildOUHash = (Hashtable) bean.get("domainVsExcludeChildOU");
    Hashtable excludedOUHash = (Hashtable) bean.get("excludedOUList");
    String beanName = (String) bean.getMap().get("beanName");
    HttpSession session = request.getSession();
    // The auth object is only needed on the OU-based delegation path.
    ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

    if (domains != null) {
      for (int i = 0; i < domains.length; i++) {
        boolean flag = true;
        ArrayList ouList = (ArrayList) domainOUList.get(domains[i]);
        String domainName = DomainUtil.getDomainName(domains[i]);
        Boolean excludeChildOU = (Boolean) excludeChildOUHash.get(domainName);
        ArrayList excludedOUList = (ArrayList) excludedOUHash.get(domainName);
        ArrayList ous = null;
        // With no OUs chosen for a domain, the user's authorized OUs are used; if there are none,
        // the domain itself is the search base and its flag becomes false.
        if (ouList == null || ouList.size() == 0) {
          // OU-based delegation is applied only for ModifyUserBean forms. Other beans use the
          // request's authorized OU list.
          if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && beanName != null && beanName.equalsIgnoreCase("ModifyUserBean")) {
            // The bean's reportId becomes an action id, so the delegated OUs depend on the action
            // behind the report.
            ous = HelpdeskUtil.getDelegatedOUListForAction(domainName, ClientUtil.getActionId((Integer) bean.get("reportId")), authObject);
          }
          else {
            ous = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
          }
          if (ous != null && ous.size() > 0) {
            list.addAll(ous);
          }
          else {
            flag = false;
            // With no OUs at all, the raw bean entry for the domain is added as the search base.
            list.add(domains[i]);
          }
        }
        else {
          // When child OUs are excluded each chosen OU is searched on its own; otherwise nested
          // OUs are collapsed into their topmost parents.
          if (excludeChildOU != null && excludeChildOU) {
            // With child OUs excluded, each selected OU is kept, even one nested inside another
            // selected OU.
            list.addAll(ouList);
          }
          else {
            if (excludedOUList != null && !excludedOUList.isEmpty()) {
              // Parent OUs are collapsed while respecting the excluded OUs, so an excluded OU
              // stays out.
              list.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(ouList, excludedOUList));
            }
            else {
              list.addAll(DirectoryObjectUtil.getParentOUs(ouList));
            }
          }
        }
        // The flag is keyed by domain name and is false only when the whole domain is searched.
        hash.put(DomainUtil.getDomainName(domains[i]), flag);
      }
    }
    return list;
  }

  /**
   * Calls the full version with authorization checking off, so selected OUs are kept even if they
   * lie outside the delegated OUs.
   */
  public static ArrayList getContainerList(HttpServletRequest request, ArrayList domainList, Hashtable domainOUList, Hashtable excludeChildOUHash, Hashtable excludedOUHash, Hashtable hash) {
    return getContainerList(request, domainList, domainOUList, excludeChildOUHash, excludedOUHash, hash, false);
  }

  /**
   * Builds the search-base list for a list of domain names. When checkAuthorization is true,
   * selected OUs that are not at or below one of the user's delegated OUs are dropped. hash gets a
   * flag per domain name, false only when the whole domain DN becomes the base.
   */
  public static ArrayList getContainerList(HttpServletRequest request, ArrayList domainList, Hashtable domainOUList, Hashtable excludeChildOUHash, Hashtable excludedOUHash, Hashtable hash, boolean checkAuthorization) {
    ArrayList list = new ArrayList();
    HttpSession session = request.getSession();
    ADMPAuthObject authObject = null;
    // The auth object comes from the session when present, otherwise from a request attribute.
    if (session.getAttribute("ADMP_AUTH_OBJECT") != null) {
      authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
    }
    else {
      authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
    }
    for (int i = 0; i < domainList.size(); i++) {
      boolean flag = true;
      String domainName = (String) domainList.get(i);
      // The naming context serves both as a second key for the OU lookup and as the search base
      // when no OUs apply.
      String domainDNName = DomainUtil.getDefaultNamingContext(domainName);
      ArrayList ouList = (ArrayList) domainOUList.get(domainName);
      // The OU list may be keyed by domain name or by its naming context, so both are tried.
      if (ouList == null) {
        ouList = (ArrayList) domainOUList.get(domainDNName);
      }
      Boolean excludeChildOU = (Boolean) excludeChildOUHash.get(domainName);
      ArrayList excludedOUList = (ArrayList) excludedOUHash.get(domainName);
      Long actionId = null;
      // The actionId request attribute takes precedence over the reportId parameter. A reportId
      // that is not a number throws from parseInt, and this method does not catch it.
      if (request.getAttribute("actionId") != null) {
        actionId = (Long) request.getAttribute("actionId");
      }
      else if (request.getParameter("reportId") != null) {
        actionId = ClientUtil.getActionId(Integer.parseInt(request.getParameter("reportId")));
      }
      ArrayList ous;
      // Delegated OUs are fetched for each domain before the selection is looked at, because they
      // serve as both the fallback bases and the authorization filter.
      if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null) {
        ous = HelpdeskUtil.getDelegatedOUListForAction(domainName, actionId, authObject);
      }
      else {
        ous = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
      }
      if (ouList == null || ouList.size() == 0) {
        // Authorized OUs are reduced to their topmost parents so nested containers are not
        // searched twice.
        ous = DirectoryObjectUtil.getParentOUs(ous);
        if (ous != null && ous.size() > 0) {
          list.addAll(ous);
        }
        else {
          flag = false;
          // With no usable OUs the domain's naming context is added, not its name, unlike the
          // bean-based version.
          list.add(domainDNName);
        }
      }
      else {
        // Collects the selected OUs after child exclusion or parent collapsing, before they are
        // checked against the delegated OUs.
        ArrayList selectedOUs = new ArrayList();
        if (excludeChildOU != null && excludeChildOU) {
          selectedOUs.addAll(ouList);
        }
        else {
          if (excludedOUList != null && !excludedOUList.isEmpty()) {
            selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(ouList, excludedOUList));
          }
          else {
            selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(ouList));
          }
        }
        // Without authorization checking, or with no delegated OUs, chosen OUs are used as given.
        if (ous == null || ous.size() == 0 || !checkAuthorization) {
          list.addAll(selectedOUs);
        }
        else {
          // An OU is kept if it equals or lies below any delegated OU; the inner loop does not
          // stop at the first match.
          for (int j = 0; j < selectedOUs.size(); j++) {
            String ou = (String) selectedOUs.get(j);
            boolean isAuthorizedOU = false;
            for (int k = 0; k < ous.size(); k++) {
              String delegatedOU = (String) ous.get(k);
              if (isUnderContainer(ou, delegatedOU)) {
                isAuthorizedOU = true;
              }
            }
            if (isAuthorizedOU) {
              list.add(ou);
            }
          }
        }
      }
      // The flag stays true when OU-based bases were used, even if authorization filtering dropped
      // every selected OU.
      hash.put(domainName, flag);
    }
    return list;
  }

  /**
   * Behaves like the request version with authorization checking on, except that the delegated OUs
   * come from domainVsOUList by domain name. With no selection, those delegated OUs are added as
   * they are, without collapsing them to parents.
   */
  public static ArrayList getContainerList(Hashtable domainVsOUList, ArrayList domainList, Hashtable domainOUList, Hashtable excludeChildOUHash, Hashtable excludedOUHash, Hashtable hash) {
    java.util.ArrayList list = new java.util.ArrayList();
    for (int i = 0; i < domainList.size(); i++) {
      boolean flag = true;
      String domainName = (String) domainList.get(i);
      String domainDNName = DomainUtil.getDefaultNamingContext(domainName);
      ArrayList ouList = (ArrayList) domainOUList.get(domainName);
      Boolean excludeChildOU = (Boolean) excludeChildOUHash.get(domainName);
      ArrayList excludedOUList = (ArrayList) excludedOUHash.get(domainName);
      // Delegated OUs come from the caller's map here instead of from the request.
      ArrayList ous = (ArrayList) domainVsOUList.get(domainName);
      if (ouList == null || ouList.size() == 0) {
        if (ous != null && ous.size() > 0) {
          list.addAll(ous);
        }
        else {
          flag = false;
          // No selection and no delegated OUs means the whole domain, given by its naming context.
          list.add(domainDNName);
        }
      }
      else {
        ArrayList selectedOUs = new ArrayList();
        if (excludeChildOU != null && excludeChildOU) {
          selectedOUs.addAll(ouList);
        }
        else {
          if (excludedOUList != null && !excludedOUList.isEmpty()) {
            selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(ouList, excludedOUList));
          }
          else {
            selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(ouList));
          }
        }
        if (ous == null || ous.size() == 0) {
          list.addAll(selectedOUs);
        }
        else {
          // Each selected OU is kept only if it is equal to, or a comma-separated descendant of, a
          // delegated OU.
          for (int j = 0; j < selectedOUs.size(); j++) {
            String ou = (String) selectedOUs.get(j);
            boolean isAuthorizedOU = false;
            for (int k = 0; k < ous.size(); k++) {
              String delegatedOU = (String) ous.get(k);
              if (isUnderContainer(ou, delegatedOU)) {
                isAuthorizedOU = true;
              }
            }
            if (isAuthorizedOU) {
              list.add(ou);
            }
          }
        }
      }
      hash.put(domainName, flag);
    }
    return list;
  }

  /**
   * Rebuilds search bases from a flat container list: getDomains groups the containers by domain
   * using dnDomainNameMap, and each group is then collapsed or kept like the other versions.
   * Containers with no mapped domain are dropped.
   */
  public static ArrayList getContainerList(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUHash, Hashtable excludeChildOUHash) {
    java.util.ArrayList list = new java.util.ArrayList();
    Hashtable domainOUList = new Hashtable();
    // getDomains fills domainOUList as it groups the containers by domain.
    String[] domains = getDomains(containerList, dnDomainNameMap, domainOUList);

    if (domains != null) {
      for (int i = 0; i < domains.length; i++) {
        ArrayList ouList = (ArrayList) domainOUList.get(domains[i]);
        String domainName = domains[i];
        // Both exclude hashes are optional; a null hash means no child exclusion and no excluded
        // OUs.
        Boolean excludeChildOU = excludeChildOUHash != null ? (Boolean) excludeChildOUHash.get(domainName) : null;
        ArrayList excludedOUList = excludedOUHash != null ? (ArrayList) excludedOUHash.get(domainName) : null;
        if (ouList == null || ouList.size() == 0) {
          // A domain with no grouped OUs is added by its domain name value.
          list.add(domains[i]);
        }
        else {
          if (excludeChildOU != null && excludeChildOU) {
            list.addAll(ouList);
          }
          else {
            if (excludedOUList != null && !excludedOUList.isEmpty()) {
              list.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(ouList, excludedOUList));
            }
            else {
              list.addAll(DirectoryObjectUtil.getParentOUs(ouList));
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Groups containerList by the domain name that dnDomainNameMap gives for each container. It
   * writes the groups into the caller's domainOUList and returns the distinct domain names.
   */
  public static String[] getDomains(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable domainOUList) {
    String[] schedulerDomains = null;
    ArrayList schedulerDomainsList = new ArrayList();
    // A null list returns null, while an empty list returns an empty array.
    if (containerList == null) {
      return schedulerDomains;
    }
    for (int i = 0; i < containerList.size(); i++) {
      // Containers not in the DN map are skipped; duplicates are dropped both per domain and in
      // the domain list.
      String val = (String) dnDomainNameMap.get(containerList.get(i));
      if (val != null) {
        ArrayList ouList = (ArrayList) domainOUList.get(val);
        if (ouList == null) {
          ouList = new ArrayList();
          // The caller's map gains a new list for each domain the first time one of its containers
          // appears.
          domainOUList.put(val, ouList);
        }
        if (!ouList.contains(containerList.get(i))) {
          ouList.add(containerList.get(i));
        }
        if (!schedulerDomainsList.contains(val)) {
          schedulerDomainsList.add(val);
        }
      }
    }
    // The returned array keeps the order in which domains first appear.
    schedulerDomains = new String[schedulerDomainsList.size()];
    schedulerDomains = (String[]) schedulerDomainsList.toArray(schedulerDomains);
    return schedulerDomains;
  }

  /**
   * Maps each container DN to a Boolean that the search uses for exclusion. With child OUs
   * excluded it is that flag. Otherwise it records whether the container is an ancestor of an
   * excluded OU, or marked as such in the delegated map. Delegated child OUs can be added as extra
   * keys, and containerList is rewritten to match the keys.
   */
  public static java.util.Hashtable constructExcludeContainerHash(ArrayList containerList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUHash, HashMap domainVsOuAndExcludeMap) {
    java.util.Hashtable excludeContainerHash = new java.util.Hashtable();
    String domainName;
    for (int i = 0; i < containerList.size(); i++) {
      String dn = (String) containerList.get(i);
      // A DN whose domain cannot be found gives null, which skips every per-domain lookup below,
      // so the container is treated as not excluding child OUs and having no excluded OUs.
      domainName = DomainUtil.getDomainNamefromDN(dn);
      Boolean isExcludeChildOU = Boolean.FALSE;
      // A domain missing from the map keeps FALSE.
      if (domainVsExcludeChildOU != null && domainName != null && domainVsExcludeChildOU.containsKey(domainName)) {
        isExcludeChildOU = (Boolean) domainVsExcludeChildOU.get(domainName);
      }
      // With child OUs excluded each container maps straight to that flag; otherwise it records
      // whether the container is a parent of an excluded OU.
      if (!isExcludeChildOU) {
        Boolean isParentOfExcludedOU = Boolean.FALSE;
        ArrayList excludedOUList = new ArrayList();
        // Without an entry the excluded list stays empty, so the loop below finds no excluded OU
        // below the container.
        if (excludedOUHash != null && domainName != null && excludedOUHash.containsKey(domainName)) {
          excludedOUList = (ArrayList) excludedOUHash.get(domainName);
        }
        for (int counter = 0; counter < excludedOUList.size(); counter++) {
          String excludedOUDN = (String) excludedOUList.get(counter);
          // A suffix match on the DN marks the container as a parent of an excluded OU.
          if (excludedOUDN.endsWith(dn)) {
            isParentOfExcludedOU = Boolean.TRUE;
            break;
          }
        }
        if (domainVsOuAndExcludeMap != null && !domainVsOuAndExcludeMap.isEmpty()) {
          HashMap delegatedOUAndExcludedMap = (HashMap) domainVsOuAndExcludeMap.get(domainName);
          // The delegated map holds, for each delegated OU DN, whether it is an ancestor of an
          // excluded OU. It is only consulted when the suffix test has not already marked the
          // container.
          if (!isParentOfExcludedOU && delegatedOUAndExcludedMap != null && delegatedOUAndExcludedMap.get(dn) != null) {
            isParentOfExcludedOU = (Boolean) delegatedOUAndExcludedMap.get(dn);
            //If isParentOfExcludedOu is true then we should retrieve all the delegated OUs which are under DN as base DN to get accurate results
            if (isParentOfExcludedOU) {
              // The delegated OU DNs; the query result is narrowed to these.
              ArrayList delegatedOUList = new ArrayList(delegatedOUAndExcludedMap.keySet());
              if (delegatedOUAndExcludedMap.get(dn) != null && (Boolean) delegatedOUAndExcludedMap.get(dn)) {
                // OUs under the DN, excluding the DN itself
                Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 11);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 1));
                // OUUtil.getOUList returns the domain's OU DNs that match the criteria.
                ArrayList ouList = OUUtil.getOUList(domainName, criteria);
                // Only OUs that are also delegated are added, each with its own exclusion flag.
                ouList.retainAll(delegatedOUList);
                for (Object ouDN : ouList) {
                  // Each delegated child OU is added with its own flag. If the same OU is also in
                  // containerList, a later put for it replaces this value.
                  excludeContainerHash.put(ouDN, delegatedOUAndExcludedMap.get(ouDN));
                }
              }
            }
          }
        }
        // Without child exclusion, the container maps to whether it is an ancestor of an excluded
        // OU.
        excludeContainerHash.put(dn, isParentOfExcludedOU);
      }
      else {
        // With child exclusion, the container maps straight to that flag.
        excludeContainerHash.put(dn, isExcludeChildOU);
      }
    }
    // containerList is replaced in place with the hash keys, which can add delegated child OUs and
    // loses the original order.
    ArrayList newContainerList = new ArrayList(excludeContainerHash.keySet());
    containerList.clear();
    containerList.addAll(newContainerList);
    return excludeContainerHash;
  }

  //This method will return the corresponding Attribute Id's properties present in the list.
  public static java.util.Properties getAttributeProp(Integer attributeId, java.util.ArrayList list) {
    // Stays null when no entry matches.
    java.util.Properties p = null;
    for (int i = 0; i < list.size(); i++) {
      // If several entries share the id, the last one wins; null is returned when none match.
      if (((Properties) list.get(i)).get("ATTRIB_ID").equals(attributeId)) {
        p = (Properties) list.get(i);
      }
    }
    return p;
  }

  //This method will return the corresponding Attribute Id's JSONObject present in the list.
  public static org.json.JSONObject getAttributeProp(Integer attributeId, org.json.JSONArray list) {
    // Stays null when nothing matches or when the scan fails before a match.
    JSONObject p = null;
    try {
    for (int i = 0; i < list.length(); i++) {
      // JSONObject.get throws when ATTRIB_ID is missing; the catch then returns whatever match was
      // found before the failure.
      if (((JSONObject)list.get(i)).get("ATTRIB_ID").equals(attributeId)) {
        p = (JSONObject) list.get(i);
      }
    }
    }catch(Exception e){
      e.printStackTrace();
    }
    return p;
  }

  //This method is used to add the properties to be added to queue onto hashtable
  public static Hashtable getQueueProps(AbstractListener listener) {
    // Builds the property table passed along to the result queue from the listener's base and
    // result table names and its generation id.
    Hashtable tableProps = new Hashtable();
    Hashtable prop = listener.getProperties();
    // The table names are copied from the listener's properties. A missing name leads to a
    // NullPointerException, because Hashtable rejects null values.
    tableProps.put("baseTableName", prop.get("baseTableName"));
    tableProps.put("resultTableName", prop.get("resultTableName"));
    // The generation id ties the queued results to the input rows stored for this run.
    tableProps.put("generationId", listener.getGenerationId());
    // Report 520 needs domain controller values added to its results.
    if (listener.reportId == 520) {
      tableProps.put("resultHandling", "addDomaincontrollervalues");
    }
    else {
      tableProps.put("resultHandling", "add");
    }
    return tableProps;
  }

  /**
   * Stores one ADSMReportDomainDetails row per domain, plus one OU row per selected OU and one
   * excluded-OU row per excluded OU. All rows are tagged with the generation id and saved in one
   * add.
   */
  public static void fillDomainDetails(Long generationId, ArrayList domainList, Hashtable domainOUList, Hashtable excludeChildOUHash, Hashtable excludedOUHash) {
    try {
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
      for (int i = 0; i < domainList.size(); i++) {
        String domainName = (String) domainList.get(i);
        ArrayList ouList = (ArrayList) domainOUList.get(domainName);
        ArrayList excludedOUList = (ArrayList) excludedOUHash.get(domainName);
        Boolean excludeChildOU = (Boolean) excludeChildOUHash.get(domainName);
        // A missing exclude flag is stored as false.
        if (excludeChildOU == null) {
          excludeChildOU = Boolean.FALSE;
        }
        Row r = new Row("ADSMReportDomainDetails");
        // The naming context comes from the domain cache by domain name.
        r.set("DOMAIN_DN_NAME", DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName));
        r.set("DOMAIN_NAME", domainName);
        r.set("REPORT_GENERATION_ID", generationId);
        r.set("EXCLUDE_CHILD_OU", excludeChildOU);
        dataObj.addRow(r);
        // The null check sits in the loop condition, so a domain with no OU list adds no OU rows.
        for (int j = 0; ouList != null && j < ouList.size(); j++) {
          Row r1 = new Row("ADSMReportOUMappingDetails");
          r1.set("OU_NAME", ouList.get(j));
          r1.set("DOMAIN_NAME", domainName);
          r1.set("REPORT_GENERATION_ID", generationId);
          dataObj.addRow(r1);
        }
        for (int j = 0; excludedOUList != null && j < excludedOUList.size(); j++) {
          Row r1 = new Row("ADSMReportExcludedOUMapping");
          r1.set("OU_NAME", excludedOUList.get(j));
          r1.set("DOMAIN_NAME", domainName);
          r1.set("REPORT_GENERATION_ID", generationId);
          dataObj.addRow(r1);
        }
      }
      // All domain, OU and excluded-OU rows go in one add; any failure is only printed and nothing
      // is stored.
      CommonUtil.getPersistence(new boolean[0]).add(dataObj);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds one row of inputTable from hash, keyed by column name, and saves it. Callers pass the
   * property name, value and generation id. The reportId and generationId parameters are not read
   * here; the generation id comes from hash.
   */
  public static void fillValues(String inputTable, Integer reportId, Hashtable hash, Long generationId) {
    try {
      TableDefinition ta = MetaDataUtil.getTableDefinitionByName(inputTable);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
      // Every column of the table definition is considered, so hash keys must use the exact column
      // names.
      java.util.ArrayList columns = (java.util.ArrayList) ta.getColumnNames();

      Row r = new Row(inputTable);
      for (int j = 0; j < columns.size(); j++) {
        String columnName = (String) columns.get(j);
        ColumnDefinition coldefn = ta.getColumnDefinitionByName(columnName);
        // Columns with generated values are left for the database to fill; INPUT_ID is read back
        // after the add.
        if (coldefn.getUniqueValueGeneration() == null) {
          Object columnValue = hash.get(columnName);
          // A column with no entry in hash is set to null.
          r.set(columnName, columnValue);
        }
      }
      dataObj.addRow(r);
      // The add must finish before INPUT_ID is read, since that value is generated during the add.
      CommonUtil.getPersistence(new boolean[0]).add(dataObj);
      // The hash gains INPUT_ID so callers can link later rows to this input.
      hash.put("INPUT_ID", (Long) r.get("INPUT_ID"));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns one map per stored dashboard input row, each holding its VALUE under
   * INPUT_PROPERTY_VALUE, the same shape the other input readers give.
   */
  public static ArrayList getInputValues(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean) {
    ArrayList list = new ArrayList();
    try {
      Criteria crit = new Criteria(new Column("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("DashboardReportInputVals", crit);
      Iterator it = dataObj.getRows("DashboardReportInputVals");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        Hashtable inputValues = new Hashtable();
        inputValues.put("INPUT_PROPERTY_VALUE", r.get("VALUE"));
        list.add(inputValues);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Returns the multi-values of a dashboard mapping as maps of INPUT_PROPERTY_VALUE and INPUT_ID.
   * No stored input gives an empty list.
   */
  public static ArrayList getMultiInputValues(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean) {
    ArrayList list = new ArrayList();
    try {
      Criteria crit = new Criteria(new Column("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("DashboardReportInputVals", crit);
      if (!dataObj.isEmpty()) {
        // Only the first input row's multi-values are returned.
        Long inputId = (Long) dataObj.getFirstRow("DashboardReportInputVals").get("INPUT_ID");
        crit = new Criteria(new Column("DashboardReportInputMultiVals", "INPUT_ID"), inputId, 0);
        dataObj = CommonUtil.getPersistence(new boolean[0]).get("DashboardReportInputMultiVals", crit);
        Iterator it = dataObj.getRows("DashboardReportInputMultiVals");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Hashtable inputValues = new Hashtable();
          inputValues.put("INPUT_PROPERTY_VALUE", r.get("SERVER_VALUE"));
          // The map's INPUT_ID entry holds the multi-value row id, MULTI_VAL_ID, not the parent
          // input id.
          inputValues.put("INPUT_ID", r.get("MULTI_VAL_ID"));
          list.add(inputValues);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Wraps one value in the list-of-maps shape used in reportInputParams, so readers can treat it
   * like a stored input.
   */
  public static ArrayList getInputValueAsList(Object value) {
    ArrayList list = new ArrayList();
    java.util.Hashtable inputValues = new java.util.Hashtable();
    inputValues.put("INPUT_PROPERTY_VALUE", value);
    list.add(inputValues);
    return list;
  }

  /**
   * Reloads every input of a report run into the bean's reportInputParams, one entry per key found
   * in ADSMInputMappingDetails for the report.
   */
  public static void getInputValues(Long generationId, Integer reportId, HttpServletRequest request, ReportBean bean) {
    // Domains are loaded into the bean first so inputParams already holds the domain details.
    getDomainDetails(generationId, reportId, request, bean);
    // The bean must already hold a HashMap under reportInputParams; getDomainDetails above reads
    // the same map.
    Map inputParams = (HashMap) bean.get("reportInputParams");
    try {
      Criteria crit = new Criteria(new Column("ADSMInputMappingDetails", "REPORT_ID"), reportId, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMInputMappingDetails", crit);
      Iterator it = dataObj.getRows("ADSMInputMappingDetails");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        String tableName = (String) r.get("INPUT_TABLE_NAME");
        String key = (String) r.get("KEY_VALUE");
        // Each key is replaced with the stored rows for this generation.
        java.util.ArrayList list = getInputDetails(tableName, generationId, inputParams, key);
        inputParams.put(key, list);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the rows of inputTable for one generation as a list of column-name maps. The shared
   * other-input table is narrowed to one key, and operatingSystem and trusteesList are sorted.
   * Failures are printed and give the rows read so far. inputParams is not read here.
   */
  public static java.util.ArrayList getInputDetails(String inputTable, Long generationId, Map inputParams, String key) {
    java.util.ArrayList list = new java.util.ArrayList();
    try {
      // Every input table is expected to carry a REPORT_GENERATION_ID column.
      Criteria crit = new Criteria(new Column(inputTable, "REPORT_GENERATION_ID"), generationId, 0);
      if (inputTable.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
        // The shared other-input table holds many keys per generation, so it is also filtered by
        // property name.
        crit = crit.and(new Criteria(new Column(inputTable, "INPUT_PROPERTY_NAME"), key, 0));
      }
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(inputTable, crit);
      // Operating systems are sorted in ascending order of their value text.
      if (key.equalsIgnoreCase("operatingSystem")) {
        SortColumn sortCol = new SortColumn(inputTable, "INPUT_PROPERTY_VALUE", true);
        dataObj.sortRows(inputTable, new SortColumn[]{sortCol});
      }
      else if (key.equalsIgnoreCase("trusteesList")) {
        // Trustees sort by INPUT_ID in the shared table and by INPUT_NAME elsewhere.
        String columnName = inputTable.equals("ADSMReportOtherInputDetails") ? "INPUT_ID" : "INPUT_NAME";
        SortColumn sortCol = new SortColumn(inputTable, columnName, true);
        dataObj.sortRows(inputTable, new SortColumn[]{sortCol});
      }
      Iterator it = dataObj.getRows(inputTable);
      while (it.hasNext()) {
        Hashtable inputValues = new Hashtable();
        Row r = (Row) it.next();
        // The table definition is looked up again for each row, although it is the same for all
        // rows.
        TableDefinition ta = MetaDataUtil.getTableDefinitionByName(inputTable);
        java.util.ArrayList columns = (java.util.ArrayList) ta.getColumnNames();

        for (int j = 0; j < columns.size(); j++) {
          String columnName = (String) columns.get(j);
          Object columnValue = r.get(columnName);
          // Null columns are left out of the map because Hashtable does not accept null values.
          if (columnValue != null) {
            inputValues.put(columnName, columnValue);
          }
        }
        // Rows appear in stored order unless one of the two sorts above was applied.
        list.add(inputValues);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  //ADSMReportOtherInputDetails details
  public static Hashtable getOtherInputDetails(Long generationId) {
    // Maps each input property name to its value for one generation.
    Hashtable hash = new java.util.Hashtable();
    try {
      Criteria crit = new Criteria(Column.getColumn("ADSMReportOtherInputDetails", "REPORT_GENERATION_ID"), generationId, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReportOtherInputDetails", crit);
      Iterator it = dataObj.getRows("ADSMReportOtherInputDetails");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        Object columnName = r.get("INPUT_PROPERTY_NAME");
        Object columnValue = r.get("INPUT_PROPERTY_VALUE");
        // A later row with the same property name replaces an earlier one, so a multi-valued key
        // keeps only one of its values.
        hash.put(columnName, columnValue);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return hash;
  }

  /**
   * Finds the table that holds the report's trusteesList input and returns those rows for the
   * generation.
   */
  public static java.util.ArrayList getTrusteeDetails(Long generationId, Integer reportId) {
    java.util.ArrayList trustees = new java.util.ArrayList();
    try {
      Criteria crit = new Criteria(new Column("ADSMInputMappingDetails", "REPORT_ID"), reportId, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMInputMappingDetails", crit);
      Iterator it = dataObj.getRows("ADSMInputMappingDetails");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        String tableName = (String) r.get("INPUT_TABLE_NAME");

        String key = (String) r.get("KEY_VALUE");
        if (key.equalsIgnoreCase("trusteesList")) {
          // Only the first trusteesList mapping is read; without one an empty list is returned.
          return getInputDetails(tableName, generationId, null, key);

        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return trustees;
  }

  //Gets the input details list for the specified input table , generation id and columns
  public static java.util.ArrayList getInputDetails(String inputTable, Long generationId, String[] columns) {
    // One flat list of values, not one map per row.
    java.util.ArrayList list = new java.util.ArrayList();
    try {
      SelectQuery sq = new SelectQueryImpl(Table.getTable(inputTable));
      Criteria crit = new Criteria(new Column(inputTable, "REPORT_GENERATION_ID"), generationId, 0);
      sq.setCriteria(crit);
      sq.addSelectColumn(Column.getColumn(inputTable, "INPUT_ID"));
      // INPUT_ID is selected too, but only the asked columns are added, one flat list of values
      // per row in row order.
      for (String column : columns) {
        sq.addSelectColumn(Column.getColumn(inputTable, column));
      }
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(sq);
      Iterator it = dataObj.getRows(inputTable);
      while (it.hasNext()) {
        Row r = (Row) it.next();
        for (int j = 0; j < columns.length; j++) {
          String columnName = columns[j];
          Object columnValue = r.get(columnName);
          // For columns {A, B} and two rows, the list is A1, B1, A2, B2, so callers must step
          // through it by the column count.
          list.add(columnValue);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  //Gets the domain details from the DB.
  //Domain details are stored in ADSMReportDomainDetails table.
  public static void getDomainDetails(Long generationId, Integer reportId, HttpServletRequest request, ReportBean bean) {
    // Rebuilds the bean's domain and OU selection from the stored rows of a run, keeping only
    // domains in the bean's domain list and OUs the logged-in user may see.
    try { // get the selected domains and their properties

      HttpSession session = request.getSession();
      // The session must hold the login id and the auth object; without the auth object the next
      // line throws and is only printed.
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
      Hashtable domainOUsMap = authObject.getDomainOUsMap();
      Map inputParams = (HashMap) bean.get("reportInputParams");
      ArrayList domainList = new ArrayList();
      // The stored domain rows; each row carries DOMAIN_NAME and EXCLUDE_CHILD_OU.
      ArrayList list = getInputDetails("ADSMReportDomainDetails", generationId, inputParams, "domains");
      Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
      Hashtable excludeChildOUHash = (Hashtable) bean.get("domainVsExcludeChildOU");
      Hashtable excludedOUHash = (Hashtable) bean.get("excludedOUList");
      for (int i = 0; i < list.size(); i++) { // list contains the selected domains and their properties

        Hashtable values = (Hashtable) list.get(i);
        String givenDomainDN = (String) values.get("DOMAIN_NAME");
        Boolean isRootLevelAuthorized = true;
        // The auth object's map is keyed by the stored domain name, and a non-empty entry means
        // OU-limited rights.
        ArrayList authorizedOUsList = (ArrayList) domainOUsMap.get(givenDomainDN);
        // Users with OU-level rights in a domain are not root-level authorized, so the domain root
        // is only kept for them if it is itself an authorized OU.
        if (authorizedOUsList != null && !authorizedOUsList.isEmpty()) {
          isRootLevelAuthorized = false;
        }
        Boolean isExcludeChildOU = (Boolean) values.get("EXCLUDE_CHILD_OU");
        // Domain properties come from the bean's own domainList, matched by name ignoring case.
        Properties domainProp = getDomainProps(bean, givenDomainDN);
        // Domains absent from the bean's domain list are skipped.
        if (domainProp == null) {
          continue;
        }
        String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
        // The naming context, not the domain name, becomes the bean's domain entry.
        domainList.add(defaultNamingContext); // ArrayList containing the selected domains

        // Selected OUs and excluded OUs are read with the same authorization rule, from their two
        // mapping tables.
        ArrayList ouList = getOUdetails(generationId, (String) values.get("DOMAIN_NAME"), isRootLevelAuthorized, defaultNamingContext, "ADSMReportOUMappingDetails", loginId);
        ArrayList excludedOUList = getOUdetails(generationId, (String) values.get("DOMAIN_NAME"), isRootLevelAuthorized, defaultNamingContext, "ADSMReportExcludedOUMapping", loginId);
        java.util.ArrayList selectedOUList = (java.util.ArrayList) domainOUList.get(defaultNamingContext);
        if (selectedOUList == null) {
          // OU lists are keyed by naming context, while the exclude flag and the excluded OUs are
          // keyed by the stored domain name.
          domainOUList.put(defaultNamingContext, ouList); // Ouput is <domain DN, domain OU details list>
          excludeChildOUHash.put(givenDomainDN, isExcludeChildOU);
          excludedOUHash.put(givenDomainDN, excludedOUList);
        }
        else {
          for (int j = 0; j < ouList.size(); j++) {
            // This size test is never true, so OUs are never merged into an existing list.
            if (!selectedOUList.contains(ouList.get(j)) && selectedOUList.size() < 0) {
              selectedOUList.add(ouList.get(j));
            }
          }
        }
      }
      // The bean's domains become the naming contexts of the domains kept.
      bean.set("domains", (String[]) domainList.toArray(new String[domainList.size()]));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //Gets the selected OU details of the given domain
  public static java.util.ArrayList getOUdetails(Long generationId, String domainName, Boolean isRootLevelAuthorized, String rootDefaultNamingContext, String tableName, Long loginId) {
    // OU DNs the user may see for this generation and domain, in stored order.
    java.util.ArrayList ouList = new java.util.ArrayList();
    try {
      Criteria crit = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
      crit = crit.and(new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName, 0));
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(tableName, crit);
      Iterator it = dataObj.getRows(tableName);
      while (it.hasNext()) {
        Row r = (Row) it.next();
        String ouName = (String) r.get("OU_NAME");
        // The domain root is kept for root-level users; any other OU needs the user's OU
        // authorization.
        if (isRootLevelAuthorized && ouName.equals(rootDefaultNamingContext)) {
          // The root is kept only on an exact match with the naming context.
          ouList.add((String) r.get("OU_NAME"));
        }
        else if (HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)) {
          // Any other OU is kept only when HelpdeskUtil says this login is authorized for it in
          // the domain.
          ouList.add((String) r.get("OU_NAME"));
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ouList;
  }

  /**
   * Returns the domain names stored for a generation, in stored order; an empty list when there
   * are none or the read fails.
   */
  public static ArrayList getDomainList(Long generationId) {
    ArrayList domainList = new ArrayList();
    try {
      Criteria c = new Criteria(Column.getColumn("ADSMReportDomainDetails", "REPORT_GENERATION_ID"), generationId, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReportDomainDetails", c);
      if (!dataObj.isEmpty()) {
        Iterator it = dataObj.getRows("ADSMReportDomainDetails");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          domainList.add((String) r.get("DOMAIN_NAME"));
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return domainList;
  }

  /**
   * Rebuilds a run's domain selection into a new map of selected domains and per-domain OU data,
   * without touching a bean. A null request returns an empty map.
   */
  public static HashMap getDomainDetails(Long generationId, Integer reportId, HttpServletRequest request) {
    HashMap domainData = new HashMap();
    try { // get the selected domains and their properties

      if (request != null) {
        // The report's action id decides which domains are delegated to the user.
        Row reportRow = ReportHandler.getReportDetailsRow(reportId);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = null;
        // Without a session login id the report runs as login 1 with a fresh authorization object.
        if (loginId == null) {
          loginId = 1L;
          authObject = new ADMPAuthObject(loginId);
        }
        else {
          authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        }
        Hashtable domainOUsMap = authObject.getDomainOUsMap();
        // Stored domains missing from this delegated list are skipped below.
        ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, (Long) reportRow.get("ACTION_ID"), authObject);
        Map inputParams = new HashMap();
        ArrayList domainList = new ArrayList();
        Hashtable domainOUList = new Hashtable();
        Hashtable excludeChildOUHash = new Hashtable();
        Hashtable excludedOUHash = new Hashtable();
        // inputParams is a throwaway map here; only the returned rows are used.
        ArrayList list = getInputDetails("ADSMReportDomainDetails", generationId, inputParams, "domains");
        for (int i = 0; i < list.size(); i++) { // list contains the selected domains and their properties

          Hashtable values = (Hashtable) list.get(i);
          String domainName = (String) values.get("DOMAIN_NAME");
          Boolean isExcludeChildOU = (Boolean) values.get("EXCLUDE_CHILD_OU");
          Boolean isRootLevelAuthorized = true;
          ArrayList authorizedOUsList = (ArrayList) domainOUsMap.get(domainName);
          if (authorizedOUsList != null && !authorizedOUsList.isEmpty()) {
            isRootLevelAuthorized = false;
          }
          Properties domainProp = getDomainProps(delegatedDomainList, domainName);
          if (domainProp == null) {
            continue;
          }
          String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
          // OU entries are maps with ouDN, ouPath and ouName, built by getOUPropList with the
          // authorization filter.
          ArrayList ouList = getOUPropList(generationId, (String) values.get("DOMAIN_NAME"), isRootLevelAuthorized, defaultNamingContext, "ADSMReportOUMappingDetails", loginId);
          ArrayList excludedOUList = getOUPropList(generationId, (String) values.get("DOMAIN_NAME"), isRootLevelAuthorized, defaultNamingContext, "ADSMReportExcludedOUMapping", loginId);
          domainList.add(domainName);
          // In this version every per-domain map, including the exclude flag and excluded OUs, is
          // keyed by naming context.
          domainOUList.put(defaultNamingContext, ouList); // Ouput is <domain DN, domain OU details list>

          excludeChildOUHash.put(defaultNamingContext, isExcludeChildOU);
          excludedOUHash.put(defaultNamingContext, excludedOUList);
        }
        // The keys match those that fillDomainDetails reads from the request params.
        domainData.put("selectedDomains", domainList);
        domainData.put("domainVsExcludeChildOU", excludeChildOUHash);
        domainData.put("domainVsOUList", domainOUList);
        domainData.put("domainVsExcludeOUList", excludedOUHash);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return domainData;
  }

  /**
   * Returns display maps for the stored OUs of a generation and domain, keeping the root for
   * root-level users and other OUs only if they still exist in the domain and the login may see
   * them.
   */
  public static ArrayList getOUPropList(Long generationId, String domainName, Boolean isRootLevelAuthorized, String rootDefaultNamingContext, String tableName, Long loginId) {
    ArrayList ouList = new ArrayList();
    try {
      // Current OU DNs of the domain; a stored OU no longer in this list is dropped.
      ArrayList validOUs = OUUtil.getOUList(domainName, null);
      Criteria crit = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
      crit = crit.and(new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName, 0));
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(tableName, crit);
      Iterator it = dataObj.getRows(tableName);
      while (it.hasNext()) {
        Row r = (Row) it.next();
        String ouDN = (String) r.get("OU_NAME");
        Properties prop;
        Hashtable ouProp = new Hashtable();
        // The root is shown with the domain name as both its path and its name.
        if(isRootLevelAuthorized && ouDN.equals(rootDefaultNamingContext)) {
          ouProp.put("ouDN", rootDefaultNamingContext);
          ouProp.put("ouPath", domainName);
          ouProp.put("ouName", domainName);
          ouList.add(ouProp);
        }
        else if (validOUs.contains(ouDN) && HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouDN)) {
          // Other OUs take their path and name from the OU location lookup relative to the root.
          prop = OUUtil.getOULocationProp(domainName, ouDN, rootDefaultNamingContext);
          ouProp.put("ouDN", ouDN);
          ouProp.put("ouPath", prop.getProperty("OU_PATH"));
          ouProp.put("ouName", prop.getProperty("OU_NAME"));
          ouList.add(ouProp);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ouList;
  }

  /**
   * Returns the first entry whose DOMAIN_NAME matches, ignoring case, or null.
   */
  private static Properties getDomainProps(ArrayList domainList, String domainName) {
    for (int i = 0; i < domainList.size(); i++) {
      Properties domainProp = (Properties) domainList.get(i);
      String domainStr = domainProp.getProperty("DOMAIN_NAME");
      if (domainName.equalsIgnoreCase(domainStr)) {
        return domainProp;
      }
    }
    return null;
  }

  /**
   * Same match as above, over the bean's domainList, which must be present.
   */
  private static Properties getDomainProps(ReportBean bean, String domainName) {
    ArrayList domainList = (ArrayList) bean.get("domainList");
    for (int i = 0; i < domainList.size(); i++) {
      Properties domainProp = (Properties) domainList.get(i);
      String domainStr = domainProp.getProperty("DOMAIN_NAME");
      if (domainName.equalsIgnoreCase(domainStr)) {
        return domainProp;
      }
    }
    return null;
  }

  //Stores only the selected domains for the given generation id
  public static void fillDomainDetails(Long generationId, ArrayList domains) {
    // Stores one row per domain name with only the generation id; no naming context and no OU
    // rows.
    try {
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
      for (int i = 0; i < domains.size(); i++) {
        Row r = new Row("ADSMReportDomainDetails");
        r.set("DOMAIN_NAME", (String) domains.get(i));
        r.set("REPORT_GENERATION_ID", generationId);
        dataObj.addRow(r);
      }
      CommonUtil.getPersistence(new boolean[0]).add(dataObj);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //Returns the selected domains stored for the given generation id
  public static JSONArray getDomainDetails(Long generationId, Integer reportId) {
    // Returns the stored domain names of a generation as a JSON array; reportId is not used in the
    // query.
    JSONArray domains = new JSONArray();
    try {
      Criteria crit = new Criteria(new Column("ADSMReportDomainDetails", "REPORT_GENERATION_ID"), generationId, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReportDomainDetails", crit);
      if (!dataObj.isEmpty()) {
        Iterator it = dataObj.getRows("ADSMReportDomainDetails");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          domains.put((String) r.get("DOMAIN_NAME"));
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return domains;
  }

  /**
   * Compares the name with each entry's DISTINGUISHED_NAME, ignoring case.
   */
  private static boolean isAuthorizedOU(ArrayList authorizedOUList, String ouName) {
    for (int j = 0; j < authorizedOUList.size(); j++) {
      Properties ouProp = (Properties) authorizedOUList.get(j);
      String ouDN = ouProp.getProperty("DISTINGUISHED_NAME");
      if (ouName.equalsIgnoreCase(ouDN)) {
        return true;
      }
    }
    return false;
  }

  // Returns true if the given DN is the container itself or lies beneath it
  private static boolean isUnderContainer(String dn, String containerDN) {
    // A null on either side counts as not under the container.
    if (dn == null || containerDN == null) {
      return false;
    }
    // The comma prefix stops a name that only ends with the same text, such as OU=XSales under
    // OU=Sales, from matching.
    return dn.equals(containerDN) || dn.endsWith("," + containerDN);
  }

//This method is used to generate the domains string based on the selected containers in Scheduler
  public static String getSchedulerDomains(ArrayList containerList, Hashtable dnDomainNameMap) {
    // For containers in domains d1, d1, d2, d1 the text is "d1, d2, d1", since only changes
    // between neighbours are added.
    String schedulerDomains = "";
    String previousDomain = "";
    if (containerList == null) {
      return schedulerDomains;
    }
    for (int i = 0; i < containerList.size(); i++) {
      String val = (String) dnDomainNameMap.get(containerList.get(i));
      // Only a change of domain between neighbours is added, so repeats of one domain are skipped
      // only when adjacent.
      if ((val != null) && (!val.equals(previousDomain))) {
        if (i != 0) {
          schedulerDomains += ", ";
        }
        schedulerDomains += val;
        previousDomain = val;
      }
    }
    return schedulerDomains;
  }

  //This method is used to set the selected objects of TrusteeList page to the bean.
  public static void setObjects(HttpServletRequest request) {
    try {
      // The form bean is read from the session under the name given in the beanName parameter.
      String beanName = request.getParameter("beanName");
      HttpSession session = request.getSession();
      DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
      ArrayList trusteesList = (ArrayList) bean.get("trusteesList");
      String[] selectedObjects = request.getParameterValues("checkObjects");
      // The naming-context parameter is stored on the bean as the selected domain.
      String domainName = request.getParameter("defaultNamingContext");
      if (trusteesList == null) {
        trusteesList = new java.util.ArrayList();
      }
      // Duplicate and null selections are skipped.
      for (int i = 0; (selectedObjects != null) && i < selectedObjects.length; i++) {
        if (!trusteesList.contains(selectedObjects[i]) && selectedObjects[i] != null) {
          trusteesList.add(selectedObjects[i]);
        }
      }
      // Success is flagged before the bean is updated; a failure on the next lines still leaves
      // this attribute set.
      request.setAttribute("setObject", "Success");
      // The list is set back so a newly created list is stored on the bean.
      bean.set("trusteesList", trusteesList);
      bean.set("selectedDomain", domainName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void removeObjects(HttpServletRequest request) {
    try {
      // Works on the same session bean as setObjects, named by the beanName parameter.
      String beanName = request.getParameter("beanName");
      HttpSession session = request.getSession();
      DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
      ArrayList trusteesList = (ArrayList) bean.get("trusteesList");
      if (trusteesList != null && trusteesList.size() >= 0) {
        String indexValue = request.getParameter("index");
        // "all", in any case, clears every trustee. A missing index parameter throws here, and the
        // exception is only printed.
        if (indexValue.equalsIgnoreCase("all")) {
          trusteesList.clear();
        }
        else {
          int index = Integer.parseInt(indexValue);
          // The index parameter is 1-based.
          index--;
          // An index past the end clears the list; the following remove then throws and is only
          // printed.
          if (index >= trusteesList.size()) {
            trusteesList.clear();
          }
          // An index of "2" removes the second trustee, at position 1.
          trusteesList.remove(index);
        }
        bean.set("trusteesList", trusteesList);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //Gets the input table for the given report Id by reading the ADSMInputMappingDetails table
  public static DataObject getInputTablesDO(Integer reportId) {
    // Stays null when the read fails, so callers must check for null before iterating.
    DataObject dataObj = null;
    try {
      Criteria crit = new Criteria(new Column("ADSMInputMappingDetails", "REPORT_ID"), reportId, 0);
      dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMInputMappingDetails", crit);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return dataObj;
  }

  //Fills the input values into the table
  public static void fillInputs(String inputTable, HttpServletRequest request, ReportBean bean, String key) {
    // Stores one request parameter as an input row for the listener's generation and records it in
    // the bean's reportInputParams.
    HashMap inputParams = (HashMap) bean.get("reportInputParams");
    AbstractListener listener = bean.getListener();
    Integer reportId = (Integer) bean.get("reportId");
    try {
      ArrayList list = new ArrayList();
      java.util.Hashtable hash = new java.util.Hashtable();
      // An absent parameter stores nothing and leaves reportInputParams unchanged.
      String value = request.getParameter(key);
      if (value != null) {
        hash.put("INPUT_PROPERTY_NAME", key);
        hash.put("INPUT_PROPERTY_VALUE", value);
        hash.put("REPORT_GENERATION_ID", listener.getGenerationId());
        //Filling the values into DB
        fillValues(inputTable, reportId, hash, listener.getGenerationId());
        // The hash also holds INPUT_ID once fillValues has saved the row.
        list.add(hash);
        inputParams.put(key, list);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps each input key of a report to the table that stores it, optionally limited to the given
   * keys.
   */
  public static Hashtable getInputTable(Integer reportId, String[] key) {
    Hashtable inputTable = new Hashtable();
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMInputMappingDetails"));
      Criteria criteria = new Criteria(Column.getColumn("ADSMInputMappingDetails", "REPORT_ID"), reportId, 0);
      if (key != null) {
        // Operator 8 matches any key in the given array.
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMInputMappingDetails", "KEY_VALUE"), key, 8));
      }
      query.addSelectColumn(Column.getColumn("ADSMInputMappingDetails", "REPORT_ID"));
      query.addSelectColumn(Column.getColumn("ADSMInputMappingDetails", "KEY_VALUE"));
      query.addSelectColumn(Column.getColumn("ADSMInputMappingDetails", "INPUT_TABLE_NAME"));
      query.setCriteria(criteria);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(query);
      Iterator it = dataObj.getRows("ADSMInputMappingDetails");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        String tableName = (String) r.get("INPUT_TABLE_NAME");
        String keyValue = (String) r.get("KEY_VALUE");
        // If two mapping rows share a key, the later one wins.
        inputTable.put(keyValue, tableName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return inputTable;
  }

  /**
   * Finds the table for this key through getInputTable and returns the INPUT_ID of the
   * generation's first row there.
   */
  public static Long getInputId(Integer reportId, Long generationId, String key) {
    Long inputId = null;
    String[] keys = new String[]

      { key };
    Hashtable inputHashTable = getInputTable(reportId, keys);
    String inputTable = (String) inputHashTable.get(key);
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable(inputTable));
      Criteria criteria = new Criteria(Column.getColumn(inputTable, "REPORT_GENERATION_ID"), generationId, 0);
      query.addSelectColumn(Column.getColumn(inputTable, "INPUT_ID"));
      query.setCriteria(criteria);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(query);
      // Only the first row's INPUT_ID is returned; with no rows this throws and null is returned.
      Row row = dataObj.getFirstRow(inputTable);
      inputId = (Long) row.get("INPUT_ID");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return inputId;
  }

  /**
   * Joins the schedule-to-report mapping with the inputs table on SCHEDULER_VALUES_MAPPING =
   * REPORT_VALUE_ID. It returns every column of both tables for one schedule and report, or null
   * if the query fails.
   */
  public static DataObject getInputIdForSchedulerReportResult(Integer reportId, Long scheduleId, String inputsTable) {
    DataObject dataObject = null;
    try {
      Table baseTable = Table.getTable("ADSMScheduleReportsMapping");
      Table joinTable = Table.getTable(inputsTable);
      SelectQuery selectQuery = new SelectQueryImpl(baseTable);
      // Create inner join on table1 and table2.
      Join innerJoin = new Join(baseTable, joinTable, new String[]

        { "SCHEDULER_VALUES_MAPPING" }, new String[]

        { "REPORT_VALUE_ID" }, 2);
      // Add join to SelectQuery
      selectQuery.addJoin(innerJoin);
      // Add selected columns
      selectQuery.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
      selectQuery.addSelectColumn(Column.getColumn(inputsTable, "*"));
      Criteria crit = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, 0);
      crit = crit.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, 0));
      // add criteria to select Query
      selectQuery.setCriteria(crit);
      dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return dataObject;
  }

  /**
   * Moves the report-days window by the days passed since the automation's initial time, so
   * regenerated reports cover the same span.
   */
  public static void updateReportDaysForRegenerateReport(ReportFilterConfig reportFilterConfig, AdmpInput admpInput, Boolean isSoonToExpireReport) {
    Long initialTime = reportFilterConfig.getInitialTimeForRegenerateReport();
    // -1 means no initial time, so the days value is kept as entered.
    if (!initialTime.equals(-1L)) {
      String valueStr = admpInput.getValue(); // reportDays
      reportLogger.log(Level.INFO, "Initial Reportday value for reportId " + reportFilterConfig.getReportId() + " is::" + valueStr);
      Date initialDate = new Date(initialTime);
      Date currentDate = new Date();
      // Whole days between the two dates, as computed by DateTimeUtil.daysBetween.
      Integer daysPassed = DateTimeUtil.daysBetween(initialDate, currentDate);
      // Under a full day apart but on different weekdays counts as one day passed.
      if (daysPassed == 0 && initialDate.getDay() != currentDate.getDay()) {
        daysPassed = 1;
      }
      // Valid for whole-number text only; anything else throws to the caller. From 30 with 5 days
      // passed, soon-to-expire reports get 25 and others 35.
      Integer intVal = Integer.valueOf(valueStr);
      // Soon-to-expire windows shrink as days pass and stop at 0; other windows grow by the days
      // passed.
      if (isSoonToExpireReport) {
        intVal -= daysPassed;
        if (intVal < 0) {
          intVal = 0;
        }
      }
      else {
        intVal += daysPassed;
      }
      valueStr = intVal.toString();
      // The updated value is written back into the same input object.
      admpInput.setValue(valueStr);
      reportLogger.log(Level.INFO, "DaysPassed since automation started ::" + daysPassed + ". Updated Reportday value::" + valueStr);
    }
  }

  //This method formats the single values returned by the query.
  public static void getCustomizedSingleValues(ArrayList attributeList, ArrayList resultList, Long loginId, AdventNetResourceBundle rb) {
    // Uses the Hashtable and Properties form of the rows and attributes.
    getCustomizedSingleValues(attributeList, resultList, loginId, rb, false);
  }

  /**
   * Renders every non-relational attribute of each result row through its transformer class and
   * writes the text back into the row map. For the listed attribute ids it also turns sentinels
   * and file or millisecond times into dates. isCustomReportDataModal selects HashMap rows and
   * attributes instead of Hashtable and Properties ones.
   */
  public static void getCustomizedSingleValues(ArrayList attributeList, ArrayList resultList, Long loginId, AdventNetResourceBundle rb, boolean isCustomReportDataModal) {
    try {
      String value, attrVal;
      // Attribute ids that get the date and sentinel handling below. The membership test relies on
      // Integer equals.
      Integer[] attribIds =
      {
        1039,
        1040,
        1029,
        1035,
        1030,
        1044,
        2008,
        2009,
        3011,
        3012,
        3019,
        5039,
        5040,
        6023,
        6024,
        8005,
        8006,
        1022,
        9054,
        9056,
        9057,
        10013,
        10014,
        11013,
        11014,
        1192,
        3033,
        1033,
        3025,
        1150,
        11146,
        7036,
        7037
      };
      for (int j = 0; j < resultList.size(); j++) {
        Map resultTable;
        if (isCustomReportDataModal) {
          resultTable = (HashMap) resultList.get(j);
        }
        else {
          resultTable = (Hashtable) resultList.get(j);
        }
        for (int i = 0; i < attributeList.size(); i++) {
          Map attributeProperties = null;
          if (isCustomReportDataModal) {
            attributeProperties = (HashMap) attributeList.get(i);
          }
          else {
            attributeProperties = (Properties) attributeList.get(i);
          }
          // RELATIONAL_TYPE must be present as an Integer; type 1 attributes are left unchanged in
          // the row.
          Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
          if (!relationalType.equals(new Integer(1))) {
            String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
            Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
            String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
            // The cell is looked up by Integer key first, then by its string form. The result is
            // written back under the Integer key, so a string-keyed cell stays alongside the new
            // one.
            Object resultTableValue = resultTable.get(attributeId);
            if (resultTableValue == null) {
              resultTableValue = resultTable.get(Integer.toString(attributeId));
            }
            if (resultTableValue != null) {
              // A new transformer is created by reflection for each cell, so the class needs a
              // public no-argument constructor.
              Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
              HashMap colDetails = new HashMap();
              colDetails.put("TRIM_SIZE", attributeProperties.get("TRIM_SIZE"));
              // TRIM_SIZE is the only column detail passed to the transformer.
              Object val = uiTransformer.renderCell(rb, columnName, resultTableValue, colDetails, new HashMap(), true);
              // This cast only fails for non-string cells; the value is overwritten on the next
              // line with the transformer output.
              value = (String) resultTableValue;
              value = String.valueOf(val);
              // Only attribute ids in attribIds get date or sentinel handling; all others are
              // stored back as rendered.
              if (Arrays.asList(attribIds).contains(attributeId)) {
                // attrVal stays null unless a sentinel or date conversion below sets it.
                attrVal = null;
                // The raw value is read from the transformer output, not from the stored cell, so
                // the sentinel checks below see what renderCell produced.
                if (attributeId.equals(new Integer(1033))) { // PasswordLastSet
                  if (value.equals("0")) { // User Must Change Next Logon
                    attrVal = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
                  }
                }
                else if (attributeId.equals(new Integer(1150))) { // PasswordExpiryDate
                  if (value.equals("0")) { // User Must Change Next Logon
                    attrVal = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
                  }
                  else if (value.equals("-1")) { // Password never expires
                    attrVal = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
                  }
                }
                if (attrVal == null) {
                  // Zero and "-" are kept as rendered instead of being turned into a date.
                  if (value.equals("0") || value.equals("-")) {
                    attrVal = val.toString();
                  }
                  else if (attributeId.equals(new Integer(1031)) || attributeId.equals(new Integer(1150))) {
                    // These ids hold millisecond times, formatted with the login's date and time
                    // patterns joined by a space.
                    Hashtable props = DateTimeUtil.getDateTimeFormats(loginId);
                    String format = props.get("dateFormat") + " " + props.get("timeFormat");
                    Date dateToformat = DateTimeUtil.getDateFromLong(format, Long.parseLong(value), loginId);
                    attrVal = String.valueOf(new SimpleDateFormat(format).format(dateToformat));
                  }
                  else {
                    // All other listed ids are treated as file times and formatted for the login.
                    attrVal = String.valueOf(DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(value)), loginId));
                  }
                }
                val = attrVal;
              }
              // Non-listed ids store the transformer output; listed ids store the converted text.
              resultTable.put(attributeId, val);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //This method is used to fill input detils and domain details of the report from the request input details.
  public static void fillInputValues(AbstractListener listener, Integer reportId, HttpServletRequest request) {
    // Domain details are stored before the other inputs of the same generation.
    fillDomainDetails(listener.generationId, request);
    // Stores every input of a report run: multi-value keys are saved by the listener, and single
    // values become rows in their table and are also set as request attributes.
    try {
      DataObject dataObj = getInputTablesDO(reportId);
      Iterator it;
      if (dataObj != null) {
        it = dataObj.getRows("ADSMInputMappingDetails");
        JSONObject params = null;
        // params may come as a JSONObject request attribute or as JSON text in the params
        // parameter.
        if (request.getAttribute("params") != null) {
          params = (JSONObject) request.getAttribute("params");
        }
        else {
          params = new JSONObject(request.getParameter("params"));
        }
        while (it.hasNext()) {
          Row r = (Row) it.next();
          String tableName = (String) r.get("INPUT_TABLE_NAME");
          String key = (String) r.get("KEY_VALUE");
          // IS_MULTI_INPUT is a Long; unboxing throws if it is null.
          Long isMultiInput = (Long) r.get("IS_MULTI_INPUT");
          // Multi-value inputs are stored by the listener; single values go to the input table
          // here.
          if (isMultiInput == 1) {
            listener.fillInputDetails(tableName, params, key, request);
          }
          else {
            ArrayList valueList = new ArrayList();
            java.util.Hashtable hash = new java.util.Hashtable();
            // A key missing from params gives null, so no row is stored.
            String value = params.has(key) ? params.get(key).toString() : null;
            if (value != null) {
              hash.put("INPUT_PROPERTY_NAME", key);
              hash.put("INPUT_PROPERTY_VALUE", value);
              hash.put("REPORT_GENERATION_ID", listener.getGenerationId());
              //Filling the values into DB
              fillValues(tableName, reportId, hash, listener.getGenerationId());
            }
            // The request attribute is set even when the key is missing, holding one empty map.
            valueList.add(hash);
            request.setAttribute(key, valueList);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the domain and OU selection from the params JSON, builds authorized search bases and
   * exclusion flags, saves the selection rows when a generation id is given, and puts everything
   * in the containerDetails request attribute.
   */
  public static void fillDomainDetails(Long generationId, HttpServletRequest request) {
    ArrayList domains = new ArrayList();
    HashMap containerDetails = new HashMap();
    HashMap domainVsOuAndExcludeMap = new HashMap();
    try {
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      // The login's domains and OUs give the DN-to-domain-name map passed on to callers.
      Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
      Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");
      containerDetails.put("dnDomainNameMap", dnDomainNameMap);
      Hashtable domainOUList = new Hashtable(); // Stores<domain, List of OUs selected>

      Hashtable excludeChildOUHash = new Hashtable(); // Stores<domain, true/false>

      Hashtable excludedOUHash = new Hashtable(); // Stores<domain, all the excluded OUs>

      JSONObject domainData = null;
      if (request.getAttribute("params") != null) {
        domainData = (JSONObject) request.getAttribute("params");
      }
      else {
        domainData = new JSONObject(request.getParameter("params"));
      }
      JSONArray selectedDomains = new JSONArray();
      // selectedDomains is parsed from its string form, so it may arrive as either a JSON array or
      // its text.
      if (domainData.has("selectedDomain")) {
        // A single selectedDomain takes precedence over selectedDomains.
        selectedDomains = new JSONArray().put(domainData.get("selectedDomain").toString());
      }
      else if (domainData.has("selectedDomains")) {
        selectedDomains = new JSONArray(domainData.optString("selectedDomains"));
      }
      JSONObject domainVsExcludeChildOU = domainData.optJSONObject("domainVsExcludeChildOU");
      JSONObject domainVsOUList = domainData.optJSONObject("domainVsOUList");
      JSONObject domainVsExcludeOUList = domainData.optJSONObject("domainVsExcludeOUList");
      Hashtable ouSelectedDomains = new Hashtable();
      for (int i = 0; (selectedDomains != null) && i < selectedDomains.length(); i++) {
        String domainName = (String) selectedDomains.get(i);
        String domainDN = DomainUtil.getDefaultNamingContext(domainName);
        domains.add(domainName);
        HashMap ouAndExcludeMap = null;
        Long actionId = null;
        // The action id is resolved again for each domain, with the same precedence as in
        // getContainerList.
        if (request.getAttribute("actionId") != null) {
          actionId = (Long) request.getAttribute("actionId");
        }
        else if (request.getParameter("reportId") != null) {
          actionId = ClientUtil.getActionId(Integer.parseInt(request.getParameter("reportId")));
        }
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null) {
          ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
          // The delegated OU to exclusion map is kept per domain name for
          // constructExcludeContainerHash.
          ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
          domainVsOuAndExcludeMap.put(domainName, ouAndExcludeMap);
        }

        if (domainVsExcludeChildOU != null) {
          // Flags and OU lists in the params are keyed by domain DN but stored here by domain
          // name.
          excludeChildOUHash.put(domainName, domainVsExcludeChildOU.optBoolean(domainDN));
        }
        else {
          excludeChildOUHash.put(domainName, false);
        }
        ArrayList ouList = new ArrayList();
        if (domainVsOUList != null) {
          // Each OU entry is a JSON object, and only its ouDN is kept.
          JSONArray ous = domainVsOUList.optJSONArray(domainDN);
          for (int j = 0; ous != null && j < ous.length(); j++) {
            JSONObject ouProp = (JSONObject) ous.get(j);
            ouList.add((String) ouProp.get("ouDN"));
          }
        }
        // OU lists are keyed by domain name here, matching the getContainerList version called
        // below.
        domainOUList.put(domainName, ouList);
        ArrayList excludeOuList = new ArrayList();
        if (domainVsExcludeOUList != null) {
          JSONArray ous = domainVsExcludeOUList.optJSONArray(domainDN);
          for (int j = 0; ous != null && j < ous.length(); j++) {
            JSONObject ouProp = (JSONObject) ous.get(j);
            excludeOuList.add((String) ouProp.get("ouDN"));
          }
        }
        excludedOUHash.put(domainName, excludeOuList);
      }
      // Authorization checking is on, so chosen OUs outside the delegated ones are dropped.
      ArrayList containerList = getContainerList(request, domains, domainOUList, excludeChildOUHash, excludedOUHash, ouSelectedDomains, true);
      // Also rewrites containerList in place to the keys of the exclusion hash.
      Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, excludeChildOUHash, excludedOUHash, domainVsOuAndExcludeMap);
      // With no generation id nothing is stored; container details still go to the request.
      if (generationId != null) {
        // Rows are stored by domain name with the selected and excluded OUs as chosen, before
        // authorization filtering.
        fillDomainDetails(generationId, domains, domainOUList, excludeChildOUHash, excludedOUHash);
      }
      containerDetails.put("domains", domains);
      containerDetails.put("domainVsExcludeChildOU", excludeChildOUHash);
      containerDetails.put("excludeContainerHash", excludeContainerHash);
      containerDetails.put("excludedOUList", excludedOUHash);
      containerDetails.put("containerList", containerList);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // containerDetails is set even after a failure, possibly partly filled.
    request.setAttribute("containerDetails", containerDetails);
  }

  /**
   * Parses the domain and OU selection from params JSON into plain maps, without any authorization
   * filtering or database writes.
   */
  public static HashMap getContainerDetailsFromJSON(JSONObject domainData) {
    HashMap containerDetails = new HashMap();
    ArrayList domains = new ArrayList();
    ArrayList domainDNs = new ArrayList();
    try {
      Hashtable domainOUList = new Hashtable(); // Stores<domain DN, List of OUs selected>
      Hashtable excludeChildOUHash = new Hashtable(); // Stores<domain, true/false>
      Hashtable excludedOUHash = new Hashtable(); // Stores<domain, all the excluded OUs>
      JSONArray selectedDomains = new JSONArray();
      if (domainData.has("selectedDomain")) {
        selectedDomains = new JSONArray().put(domainData.get("selectedDomain").toString());
      }
      else if (domainData.has("selectedDomains")) {
        selectedDomains = new JSONArray(domainData.optString("selectedDomains"));
      }
      JSONObject domainVsExcludeChildOU = domainData.optJSONObject("domainVsExcludeChildOU");
      JSONObject domainVsOUList = domainData.optJSONObject("domainVsOUList");
      JSONObject domainVsExcludeOUList = domainData.optJSONObject("domainVsExcludeOUList");
      for (int i = 0; (selectedDomains != null) && i < selectedDomains.length(); i++) {
        String domainName = (String) selectedDomains.get(i);
        String domainDN = DomainUtil.getDefaultNamingContext(domainName);
        domains.add(domainName);
        // domainDNs follows the same order as domains.
        domainDNs.add(domainDN);
        if (domainVsExcludeChildOU != null) {
          excludeChildOUHash.put(domainName, domainVsExcludeChildOU.optBoolean(domainDN));
        }
        else {
          excludeChildOUHash.put(domainName, false);
        }
        ArrayList ouList = new ArrayList();
        if (domainVsOUList != null) {
          JSONArray ous = domainVsOUList.optJSONArray(domainDN);
          for (int j = 0; ous != null && j < ous.length(); j++) {
            JSONObject ouProp = (JSONObject) ous.get(j);
            ouList.add((String) ouProp.get("ouDN"));
          }
        }
        // Here the OU lists are keyed by domain DN, while flags and excluded OUs stay keyed by
        // domain name.
        domainOUList.put(domainDN, ouList);
        ArrayList excludeOuList = new ArrayList();
        if (domainVsExcludeOUList != null) {
          JSONArray ous = domainVsExcludeOUList.optJSONArray(domainDN);
          for (int j = 0; ous != null && j < ous.length(); j++) {
            JSONObject ouProp = (JSONObject) ous.get(j);
            excludeOuList.add((String) ouProp.get("ouDN"));
          }
        }
        excludedOUHash.put(domainName, excludeOuList);
      }

      containerDetails.put("domains", domains);
      containerDetails.put("domainDNs", domainDNs);
      containerDetails.put("domainVsExcludeChildOU", excludeChildOUHash);
      containerDetails.put("excludedOUList", excludedOUHash);
      containerDetails.put("domainOUList", domainOUList);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return containerDetails;
  }

  public static ArrayList getContainerList(HttpServletRequest request, HashMap hash) {
    ArrayList list = new ArrayList();
    try {
      // hash must hold a JSONArray under "domains"; without it an empty list is returned.
      JSONArray domains = (JSONArray) hash.get("domains");
      Hashtable domainOUList = new Hashtable();
      Hashtable excludeChildOUHash = new Hashtable();
      Hashtable excludedOUHash = new Hashtable();
      if (domains != null) {
        for (int i = 0; i < domains.length(); i++) {
          String domainName = domains.getString(i);
          String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
          // The three hashes are new and empty, so every domain takes the authorized-OU path
          // below.
          ArrayList ouList = (ArrayList) domainOUList.get(defaultNamingContext);
          Boolean excludeChildOU = (Boolean) excludeChildOUHash.get(domainName);
          ArrayList excludedOUList = (ArrayList) excludedOUHash.get(domainName);
          if (ouList == null || ouList.size() == 0) {
            // Authorized OUs are added as given, without collapsing them to parents; with none,
            // the naming context is the base.
            ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
            if (ous != null && ous.size() > 0) {
              list.addAll(ous);
            }
            else {
              list.add(defaultNamingContext);
            }
          }
          else {
            if (excludeChildOU != null && excludeChildOU) {
              list.addAll(ouList);
            }
            else {

              if (excludedOUList != null && !excludedOUList.isEmpty()) {
                list.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(ouList, excludedOUList));
              }
              else {
                list.addAll(DirectoryObjectUtil.getParentOUs(ouList));
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  //Gets the input values for the given generation id and report id
  public static HashMap getInputValues(Long generationId, Integer reportId, HttpServletRequest request) {
    // The domain and OU data are placed under containerDetails; the other inputs go under their
    // own keys.
    HashMap containerDetails = getDomainDetails(generationId, reportId, request);
    HashMap inputParams = new HashMap();
    inputParams.put("containerDetails", containerDetails);
    try {
      Criteria crit = new Criteria(Column.getColumn("ADSMInputMappingDetails", "REPORT_ID"), reportId, 0);
      DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMInputMappingDetails", crit);
      Iterator it = dataObj.getRows("ADSMInputMappingDetails");
      while (it.hasNext()) {
        Row r = (Row) it.next();
        String tableName = (String) r.get("INPUT_TABLE_NAME");
        String key = (String) r.get("KEY_VALUE");
        // inputParams is passed but not read by getInputDetails.
        java.util.ArrayList list = getInputDetails(tableName, generationId, inputParams, key);
        inputParams.put(key, list);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return inputParams;
  }

  /**
   * Queries the report's action and the user's domain list on each call, then matches by name
   * ignoring case.
   */
  private static Properties getDomainProps(Integer reportId, String domainName, HttpServletRequest request) {
    ArrayList domainList = getDomainList(reportId, request);
    for (int i = 0; i < domainList.size(); i++) {
      Properties domainProp = (Properties) domainList.get(i);
      String domainStr = domainProp.getProperty("DOMAIN_NAME");
      if (domainName.equalsIgnoreCase(domainStr)) {
        return domainProp;
      }
    }
    return null;
  }

  private static ArrayList getDomainList(Integer reportId, HttpServletRequest request) {
    ArrayList domainList = new ArrayList();
    try {
      HttpSession session = request.getSession();
      // A report with no ADSMReports row keeps action id 0 for the domain lookup.
      Long actionId = 0L;
      Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
      DataObject dataobj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReports", criteria);
      if (!dataobj.isEmpty()) {
        Row r = dataobj.getFirstRow("ADSMReports");
        actionId = (Long) r.get("ACTION_ID");
      }
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
      domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return domainList;
  }

  /*
   Fills the case list based on the column type:
   -1 - relational attributes, 1 - default, 3 - date time values from the file time,
   4 - ACCOUNT_EXPIRY_DATE, 5 - PASSWORD_EXPIRY_DATE, 6 - DAYS_TO_EXPIRE_PASSWORD,
   7 - DAYS_SINCE_LAST_LOGON, 8 - DAYS_SINCE_PASSWORD_SET, 9 - PASSWORD_LAST_SET,
   10 - MAX_USER_COUNT, 11 - custom field attributes
   */
  public static void fillUIValueCases(JSONArray attributeList, Integer reportId, ArrayList<Integer> uIValueCases) {
    try {
      // One case is added per attribute in list order, so uIValueCases lines up with attributeList
      // by index. A failure stops the loop and leaves a shorter list.
      for (int i = 0; i < attributeList.length(); i++) {
        JSONObject attributeProperties = attributeList.getJSONObject(i);
        Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
        // Case -1 is for relational attributes; see the list above for the others.
        if (relationalType == 1) {
          uIValueCases.add(-1);

        }
        else {
          String column = attributeProperties.getString("ATTRIB_COLUMN_NAME");
          Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
          if (column.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
            uIValueCases.add(4); // 4 is Account_Expiry_date
          }
          else if (column.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")) {
            uIValueCases.add(5); // 5 is PASSWORD_EXPIRY_DATE
          }
          else if (column.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")) {
            uIValueCases.add(6); // 6 is DAYS_TO_EXPIRE_PASSWORD
          }
          else if (column.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
            uIValueCases.add(7);
          }
          else if (column.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) {
            uIValueCases.add(8);
          }
          else if (DATETIMECOLS.contains(column)) {
            // PASSWORD_LAST_SET gets its own case outside report ids 200 to 300; inside that range
            // it is a plain date.
            if (column.equalsIgnoreCase("PASSWORD_LAST_SET") && (reportId > 300 || reportId < 200)) {
              uIValueCases.add(9); // 9 is PASSWORD_LAST_SET
            }
            else {
              uIValueCases.add(3);
            }
          }
          else if (column.equalsIgnoreCase("MAX_USER_COUNT")) {
            uIValueCases.add(10);
          }
          else if (attributeProperties.has("TRANSFORMER_CLASS") && (attributeProperties.getString("TRANSFORMER_CLASS")).equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers")) {
            uIValueCases.add(11); // 11 for custom field attributes
          }
          else {
            uIValueCases.add(1); // Default Case
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns one case number per column, in column order, for getUICustomizedValue. These numbers
   * differ from the fillUIValueCases numbering, so the two must not be mixed.
   */
  public static ArrayList getDisplayColumnKey(JSONArray columns, Integer reportId, Boolean isReportRunning, String viewOf) {
    ArrayList uIValueCases = new ArrayList();
    try {
      for (int i = 0; i < columns.length(); i++) {
        JSONObject attributeProperties = columns.getJSONObject(i);
        Integer relationalType = (Integer) attributeProperties.getInt("RELATIONAL_TYPE");
        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
        // While the report runs, relational columns take case 0, id 1047 takes case 24 and all
        // others take case 1.
        if (isReportRunning) {
          // While the report runs only relational columns, id 1047 and the default are told apart.
          if (relationalType.intValue() == 1) {
            uIValueCases.add(0);
          }
          else if (attributeId.intValue() == 1047) {
            uIValueCases.add(24); // 24 for unix pwd
          }
          else {
            uIValueCases.add(1); // Default Case
          }
        }
        else {
          // Checked before every other rule, so these ids always get these cases.
          if (attributeId.equals(17418) || attributeId.equals(17412)) { // PARENT_NAME_LCS,  PARENT_ID_LCS

            uIValueCases.add(0);
          }
          else if (attributeId.equals(17414)) { // PERMITTED_STORE
            uIValueCases.add(1);
          }
          else if (Arrays.asList(O365RiskReportUtil.O365_RISK_DATE_TIME_COLS_ATTRIBUTE_IDS).contains(attributeId)) {
            uIValueCases.add(25);
          }
          else {
            // optString gives an empty string for a missing LDAP name, so viewOf only matches a
            // real name.
            String ldapName = attributeProperties.optString("ATTRIB_LDAP_NAME");
            String columnName = attributeProperties.getString("ATTRIB_COLUMN_NAME");
            if (ldapName != null && viewOf.equalsIgnoreCase(ldapName)) { // viewOf directReports has the same ldapName

              uIValueCases.add(1);
            }
            else if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
              uIValueCases.add(2); // 2 is Account_Expiry_date
            }
            else if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")) {
              uIValueCases.add(3); // 3 is PASSWORD_EXPIRY_DATE
            }
            else if (columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")) {
              uIValueCases.add(4); // 4 is DAYS_TO_EXPIRE_PASSWORD
            }
            else if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
              uIValueCases.add(5);
            }
            else if (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")) {
              uIValueCases.add(6);
            }
            else if (DATETIMECOLS.contains(columnName)) {
              if (columnName.equalsIgnoreCase("PASSWORD_LAST_SET") && (reportId > 300 || reportId < 200)) {
                uIValueCases.add(7); // 7 is PASSWORD_LAST_SET
              }
              else {
                uIValueCases.add(8);
              }
            }
            else if (columnName.equalsIgnoreCase("MAX_USER_COUNT")) {
              uIValueCases.add(9);
            }
            else if (attributeProperties.has("TRANSFORMER_CLASS") && (attributeProperties.getString("TRANSFORMER_CLASS")).equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers")) {
              uIValueCases.add(10); // 10 for custom field attributes
            }
            else if (attributeId == 1203 || attributeId == 1221 || attributeId == 1222 || attributeId == 1223) {
              uIValueCases.add(11);
            }
            else if (attributeId == 1037) {
              uIValueCases.add(12); // For logonhours
            }
            else if (columnName.equalsIgnoreCase("PERMISSION")) {
              uIValueCases.add(13);
            }
            else if (columnName.equalsIgnoreCase("SECURITY_PRINCIPAL")) {
              uIValueCases.add(14);
            }
            else if (attributeId > 2071 && attributeId < 2075) {
              uIValueCases.add(22);
            }
             else if(relationalType==1){
                uIValueCases.add(15);
             }
            else if (columnName.equalsIgnoreCase("KEY_PACKAGE")) {
              uIValueCases.add(17);
            }
            else if (attributeId == 702) { // LOG_RESULT

              uIValueCases.add(18);
            }
            else if (attributeId == 74214) { // APPLIES TO

              uIValueCases.add(19);
            }
            else if (attributeId == 74221 || columnName.equalsIgnoreCase("IS_INHERITED_LINK")) {
              uIValueCases.add(20); // 20 is Convert the TRUE to Yes and FALSE to NO

            }
            else if (attributeId == 5165) { // KeyRecommendatons

              uIValueCases.add(21);
            }
            else if (columnName.equalsIgnoreCase("LOCAL_ADMIN_PASSWORD") || columnName.equalsIgnoreCase("PASSWORD")) {
              uIValueCases.add(24);
            }
            else {
              uIValueCases.add(1); // Default Case
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return uIValueCases;
  }

  // Formats the value based on the case passed
  public static String getUICustomizedValues(Object obj, Integer valueCase, Long loginId, AdventNetResourceBundle rb) {
    // obj must not be null; valueCase is unboxed by the switch, so a null case throws.
    String val = obj.toString();
    String dash = "-";
    switch (valueCase) {
      case 1:
        return val;
      case 2:
        // Case 2 hides the value behind a dash.
        return dash;

      case 3:
        // "0" is kept as is; other values are file times.
        return (val.equals("0")) ? val : DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(val)), loginId);
      case 4:
        // 0 is the never-expires sentinel; any other value is formatted as an account-expiry file
        // time.
        return (val.equals("0")) ? rb.getString("admp.reports.user.account_exp_date.never_expires") : DateTimeUtil.getAccountExpiresDateFromFileTime(Long.valueOf(Long.parseLong(val)), rb, loginId);
      case 5:
        // Values 0, -1 and -2 are sentinels; anything else is a millisecond date.
        switch (val) {
          case "0":
            return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
          case "-1":
            return rb.getString("admp.reports.user.pwd_exp_date.never_expires");
          case "-2":
            return dash;
        }
        // Any other value is a millisecond timestamp, as stored by the PASSWORD_EXPIRY_DATE
        // conversion.
        return DateTimeUtil.formatDate(Long.parseLong(val), loginId);
      case 6:
        // The days-to-expire key or text is localized before it is returned.
        return ClientUtil.getLocalizedString(rb, DateTimeUtil.getDaysToExpire(val, rb));
      case 7:
        // 0 means no logon, shown as not applicable.
        return (val.equals("0")) ? rb.getString("admp.common.text.not_applicable") : String.valueOf(DateTimeUtil.getNoOfDays(Long.valueOf(Long.parseLong(val))));
      case 8:
        return rb.getString(DateTimeUtil.getDaysSincePasswordSet(val));
      case 9:
        // Zero reads as must change at next logon; anything else is a file time.
        return (val.equals("0")) ? rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon") : DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(val)), loginId);
      case 10:
        // -1 shows the "max allowed" text; other counts pass through.
        return (val.equals("-1")) ? rb.getString("admp.reports.ntfs_reports.shares_in_servers.reportresulttxt.max_allowed") : val;
      case 11:
        // Zero shows a dash here instead of a date.
        return (val.equals("0")) ? dash : DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(val)), loginId);
      default:
        return val;
    }
  }

  public static String getUICustomizedValues(Integer attributeId, String columnName, Object obj, Integer reportId, Long loginId, String transformerClassName) {
    // Only obj's text is used; the other parameters do not affect the result.
    String ret = obj.toString();
    return ret;
  }

  //This function will be used while rerunning the report based on the existing dashboardreportmapping uniqueID;
  // Creates the report input params for date lable , start date and Enddate based on the previously run values;
  public static void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean, int caseId) {
    // Case ids other than 1 and 2 leave the bean unchanged.
    try {
      switch (caseId) {
        case 1:
        case 2: {
          Criteria crit = new Criteria(new Column("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, 0);
          DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("DashboardReportInputVals", crit);
          // The first stored value of the mapping is the day count, as text.
          Long reportDays = Long.parseLong((String) dataObj.getFirstRow("DashboardReportInputVals").get("VALUE"));
          // Days become milliseconds, e.g. 30 days gives 2592000000.
          Long value = reportDays * 24 * 60 * 60 * 1000;
          // Locale.US keeps the month abbreviations the same whatever the server locale.
          SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
          String startDateVal = null;
          String endDateVal = null;
          String dateCritText = null;
          // Case 1 looks back N days from now and case 2 looks forward N days.
          if (caseId == 1) {
            dateCritText = "admp.common.matching_criteria.last_N_days";
            startDateVal = formatter1.format(new Date(System.currentTimeMillis() - value));
            endDateVal = formatter1.format(new Date(System.currentTimeMillis()));
          }
          else { // caseid is 2

            dateCritText = "admp.common.matching_criteria.next_N_days";
            startDateVal = formatter1.format(new Date(System.currentTimeMillis()));
            endDateVal = formatter1.format(new Date(System.currentTimeMillis() + value));
          }
          // The three entries use the list-of-maps shape from getInputValueAsList.
          Map inputParams = (HashMap) bean.get("reportInputParams");
          inputParams.put("dateLable", getInputValueAsList(dateCritText));
          inputParams.put("startDate", getInputValueAsList(startDateVal));
          inputParams.put("endDate", getInputValueAsList(endDateVal));
          break;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds one display cell as JSON: ATTRIB_ID plus VALUE and the display flags chosen by
   * columnKey. The value is read from dataSet under the attribute id as text. Number parse
   * failures are logged at FINE and other failures printed; in both cases the cell keeps whatever
   * was put before the failure.
   */
  public static JSONObject getUICustomizedValue(JSONObject dataSet, JSONObject attributeProperties, Integer columnKey, JSONObject multipleValuesSids, Object guid, Long loginId, Integer reportId) throws Exception {
    JSONObject data = new JSONObject();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
    String columnName = attributeProperties.getString("ATTRIB_COLUMN_NAME");
    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
    // optString returns an empty string for a missing attribute, so cases below may see "".
    String value = dataSet.optString(attributeId.toString());
    // Set before the switch, so even a failed format returns the attribute id.
    data.put("ATTRIB_ID", attributeId);
    try {
      String customValue = "-";
      if (value != null) {
        switch (columnKey) {
          case 0: //Pass as is
            data.put("IS_DEFAULT", -1);
            data.put("VALUE", value);
            break;
          case 1:
            data.put("IS_DEFAULT", true);
            // Case 1 treats the value as a bundle key; a missing key throws and is printed.
            data.put("VALUE", rb.getString(value));
            break;
          case 2: // For Account Expiry date
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            // Zero is the never-expires sentinel; any other value is an account-expiry file time.
            customValue = value.equals("0") ? rb.getString("admp.reports.user.account_exp_date.never_expires") : DateTimeUtil.getAccountExpiresDateFromFileTime(Long.valueOf(Long.parseLong(value)), rb, loginId);
            data.put("VALUE", customValue);
            break;
          case 3: //For PWD Expiry date
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            // "" and -2 both show a dash; other values are millisecond dates.
            switch (value) {
              case "0":
                data.put("VALUE", rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon"));
                break;
              case "-1":
                data.put("VALUE", rb.getString("admp.reports.user.pwd_exp_date.never_expires"));
                break;
              case "-2":
              case "":
                data.put("VALUE", "-");
                break;
              default:
                data.put("VALUE", DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(value)), loginId));
                break;
            }
            break;
          case 4:// Days to expire
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            customValue = DateTimeUtil.getDaysToExpire(value, rb);
            data.put("VALUE", customValue);
            break;
          case 5: // Days since last Logon
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            // Zero shows not applicable; any other value is a logon time turned into days since.
            customValue = (value.equals("0")) ? rb.getString("admp.common.text.not_applicable") : String.valueOf(DateTimeUtil.getNoOfDays(Long.valueOf(Long.parseLong(value))));
            data.put("VALUE", customValue);
            break;
          case 6: // For Days since PWD Set
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            customValue = rb.getString(DateTimeUtil.getDaysSincePasswordSet(value));
            data.put("VALUE", customValue);
            break;
          case 7: // For PWD Last set value
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            // -1 is the never-expires marker written by the PASSWORD_LAST_SET conversion and shows
            // as not applicable.
            if (value.equals("0")) {
              customValue = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
            }
            else if (value.equals("-1")) {
              customValue = rb.getString("admp.common.text.not_applicable");
            }
            else {
              customValue = DateTimeUtil.getDateFromFileTime(Long.parseLong(value), loginId);
            }
            data.put("VALUE", customValue);
            break;
          case 8: //For AD date time values
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            // Zero is shown as "0" here, not as a date.
            customValue = (value.equals("0")) ? value : DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(value)), loginId);
            data.put("VALUE", customValue);
            break;
          case 9:
            data.put("IS_DEFAULT", true);
            // -1 is the unlimited-users marker; no raw value is set first for this case.
            customValue = (value.equals("-1")) ? rb.getString("admp.reports.ntfs_reports.shares_in_servers.reportresulttxt.max_allowed") : value;
            data.put("VALUE", customValue);
            break;
          case 10:
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            // Values holding '-' or ':' are already formatted and are left as they are.
            if (!value.contains("-") && !value.contains(":")) {
              // Zero shows a dash; other unformatted numbers are file times.
              customValue = (value.equals("0")) ? "-" : DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(value)), loginId);
              data.put("VALUE", customValue);
            }
            break;
          case 11:
            data.put("VALUE", value);
            data.put("IS_PHOTO", true);
            break;
          case 12: //  For Logon Hour
            data.put("VALUE", value);
            data.put("IS_LOGON_HOUR", true);
            // A fixed column width and the LDAP name are passed for the logon-hours grid.
            data.put("COL_WIDTH", "admp-w-450");
            data.put("ATTRIB_LDAP_NAME", attributeProperties.getString("ATTRIB_LDAP_NAME"));
            break;
          case 13: //For Advanced ACLS
            data.put("VALUE", rb.getString("admp.reports.compl_reports.common.reportresult.advanced"));
            data.put("IS_LINK", true);
            data.put("ACTION_NAME", "showListPermissions");
            // The click parameters are the object GUID, the attribute's table name and the dataSet
            // value stored under 11101.
            JSONArray onclickParams = new JSONArray();
            onclickParams.put(guid);
            onclickParams.put(attributeProperties.getString("TABLE_NAME"));
            onclickParams.put(dataSet.optString("11101"));
            data.put("ONCLICK_PARAMS", onclickParams);
            break;
          case 14: //For Security Principal Icon size;
            data.put("VALUE", rb.getString(value));
            // objectType must be in dataSet; getString throws otherwise and the cell keeps only
            // its text.
            String classNme = dataSet.getString("objectType");
            if (classNme.equalsIgnoreCase("USER")) {
              data.put("ICON", "icn-user");
              data.put("HAS_ICON", true);
            } else if (classNme.equalsIgnoreCase("computer")) {
              data.put("ICON", "icn-computer");
              data.put("HAS_ICON", Boolean.TRUE);
            }
            else if (classNme.equalsIgnoreCase("GROUP")) {
              data.put("ICON", "icn-users");
              data.put("HAS_ICON", true);
            }
            else if (classNme.equalsIgnoreCase("Unknown object")) {
              data.put("ICON", "icn-unknown-object");
              data.put("HAS_ICON", true);
            }
            else {
              data.put("IS_DEFAULT", true);
            }
            break;
          case 15: //For multiple values ; like dl members and member of;
            // A missing entry for the object leaves the cell with only ATTRIB_ID.
            if(multipleValuesSids.optJSONObject(guid.toString()) ==null){ // No single or multi valued atributes are resolved for this object guid ;
               break;
             }
             JSONObject multipleValues = multipleValuesSids.getJSONObject(guid.toString());
             // The multi-value data is looked up by object GUID and then by attribute id.
             if (multipleValues.has(attributeId.toString())){
                JSONObject multiValue = multipleValues.getJSONObject(attributeId.toString());
              data.put("VALUE", multiValue.get("valuesStr"));
              // With more values than shown, the cell carries the count and the column details
              // needed to load the rest.
              if (multiValue.optBoolean("isMoreLinkExists", false)) {
                data.put("VALUES_COUNT",multiValue.get("valuesCount"));
                data.put("HAS_MORE_ACTION", true);
                data.put("ATTRIB_COLUMN_NAME", columnName);
                data.put("ATTRIB_DISP_NAME", attributeProperties.getString("ATTRIB_DISP_NAME"));
                data.put("TABLE_NAME", attributeProperties.getString("TABLE_NAME"));
              }else{
                data.put("IS_DEFAULT",true);
              }
            }else{ //If the sid is not available in the DB ; Dash can be given in the GUI
             data.put("VALUE", "-");
             data.put("IS_DEFAULT",true);
            }
            break;
          case 16: // For object class icons
            data.put("HAS_ICON", true);
            data.put("VALUE", rb.getString(value));
              // OBJECT_CLASS must be in dataSet. Unknown classes fall back to the default style
              // while keeping HAS_ICON set.
              String objClass = dataSet.getString("OBJECT_CLASS");
              if (objClass.equalsIgnoreCase("USER")) {
                data.put("ICON", "icn-user");
                data.put("HAS_ICON", true);
              } else if (objClass.equalsIgnoreCase("GROUP")) {
                data.put("ICON", "icn-users");
                data.put("HAS_ICON", true);
              }
              else if(objClass.equalsIgnoreCase("COMPUTER")){
              data.put("ICON" ,"icn-computer");
              data.put("HAS_ICON", true);
              }
              else if (objClass.equalsIgnoreCase("CONTACT")) {
                data.put("ICON", "icn-contact");
                data.put("HAS_ICON", true);
              }
              else {
              data.put("IS_DEFAULT", true);
              }
            break;
          case 17: //For Key package
            if(value==null){
              data.put("IS_DEFAULT", true);
              data.put("VALUE",rb.getString("admp.reports.common.reportresult.no_key_package"));
              break;
            }
            data.put("IS_LINK", true);
            data.put("VALUE", rb.getString("admp.reports.common.reportresult.download_file"));
            data.put("ACTION_NAME", "exportKeyPackage");
            JSONObject onclickParamsObj = new JSONObject();
            onclickParamsObj.put("VALUE", value);
            // The recovery GUID comes from dataSet key 3103, or an empty string.
            String recoveryGuid = dataSet.optString("3103", "");
            onclickParamsObj.put("recoveryGUID",recoveryGuid );
            data.put("ONCLICK_PARAMS",onclickParamsObj);
            break;
          case 18: // for Office 365 log result make it as link in case of error
              data.put("VALUE", rb.getString(value));
              // Any result key without successfully_modified, in any case, is treated as an error
              // and gets the troubleshooting link.
              if(value.toLowerCase().indexOf("successfully_modified")==-1){
                data.put("TROUBLESHOOT_LINK","/help/misc/troubleshooting_tips.html#Office_365_Management" );
                data.put("IS_TROUBLESHOOT_LINK" ,true);
                data.put("KEY", rb.getString("admp.common.text.learn_more"));
              }else{
                data.put("IS_DEFAULT",true);
              }
              break;
          case 19:
              data.put("IS_DEFAULT",true);
              data.put("IS_GREY_BG",true);
              data.put("VALUE", rb.getString(value));
              break;
          case 20: //Converts true/false to Yes/No
            // Only the exact lower-case "true" gives yes.
            if(value.equals("true")){
              customValue=rb.getString("admp.mgmt.user_mgmt.common.input.yes");
            }
            else{
              customValue=rb.getString("admp.mgmt.user_mgmt.common.input.no");
            }
              data.put("IS_DEFAULT",true);
              data.put("VALUE",customValue);
              break;
          case 21: //for key recommendations
              data.put("VALUE",value);
              data.put("HAS_MORE_ACTION", true);
              data.put("ATTRIB_COLUMN_NAME", columnName);
              data.put("IS_MORE",true);
            break;
          case 22:
            data.put("VALUE", value);
            data.put("IS_LINK", true);
            break;
          case 23:// For User DN to exclude Tag escape Handling;
            data.put("VALUE", value);
            data.put("IS_DEFAULT",false);
            data.put("EXCLUDE_ESCAPE_HANDLE", true);
            break;
          case 24: //For Unix Password and local Admin password;
            // Stored passwords are decrypted for display; "-" is passed as is.
            data.put("VALUE", ((!value.equals("-")) ? CommonUtil.decrypt(value) : value));
            data.put("HAS_PASSWORD",true);
            break;
          case 25: //For Office 365 risk detection reports;
            if (!value.equalsIgnoreCase("-")) {
              // Risk dates arrive as text in this pattern and are formatted with login 1's
              // settings.
              SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
              // A date in another format throws ParseException, which the general catch prints,
              // leaving VALUE unset.
              Date parsedDate = dateFormat.parse(value);
              value = DateTimeUtil.formatDate(parsedDate.getTime(), 1L);
            }
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
            break;
          default:
            data.put("IS_DEFAULT", true);
            data.put("VALUE", value);
        }
      }
    }
    catch (NumberFormatException e) {
      // Cases that put the raw value before parsing still show that raw value after this catch.
      reportLogger.log(Level.FINE, "Exception caught for " + columnKey + ":" + columnName + " value::" + value);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }

  //Will return the selected input details for the given dashboardReportMapping.
  public static HashMap getInputValuesForDashBoard(Long dashboardReportMapping, Integer reportId, HttpServletRequest request) {

    // Holds containerDetails and, for reports with inputs, whatever the listener adds.
    HashMap selectedInputs = new HashMap();
    try {
      HashMap containerDetails = getDomainDetailsForDashBoard(dashboardReportMapping, reportId, request);
      selectedInputs.put("containerDetails", containerDetails);
      HashMap inputVals = DashboardReportUtil.getReportInputValueMap(dashboardReportMapping);
      if (!inputVals.isEmpty()) {// For reports with input ;
        // The listener for the report fills the selected inputs from the stored value map.
        AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
        listener.fillSelectedInputsForDashboard(selectedInputs, inputVals);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return selectedInputs;
  }

  /**
   * Builds the dashboard's domain selection with every map keyed by naming context. There is no
   * catch here, so failures go to the caller.
   */
  public static HashMap getDomainDetailsForDashBoard(Long dashboardReportMapping, Integer reportId, HttpServletRequest request) {
    HashMap domainData = new HashMap();
    ArrayList domains = DashboardReportUtil.getSelectedReportDomains(dashboardReportMapping);
    Hashtable dashDomainOUList = new Hashtable();
    Hashtable dashExcludedOUList = new Hashtable();
    Hashtable dashDomainVsExcludeChildOU = new Hashtable();
    for (int k = 0; k < domains.size(); k++) {
      String domainName = (String) domains.get(k);
      String givenDomainDN = DomainUtil.getDefaultNamingContext(domainName);
      // Selected and excluded OUs come from their two dashboard mapping tables as display maps.
      dashDomainOUList.put(givenDomainDN, getDashboardReportContainers(dashboardReportMapping, domainName, givenDomainDN, "DashboardReportOUMapping"));
      dashExcludedOUList.put(givenDomainDN, getDashboardReportContainers(dashboardReportMapping, domainName, givenDomainDN, "DashboardReportExcludeOUMapping"));
      dashDomainVsExcludeChildOU.put(givenDomainDN, DashboardReportUtil.getReportExcludeChildContainers(dashboardReportMapping, domainName));
    }
    domainData.put("selectedDomains", domains);
    domainData.put("domainVsExcludeChildOU", dashDomainVsExcludeChildOU);
    domainData.put("domainVsOUList", dashDomainOUList);
    domainData.put("domainVsExcludeOUList", dashExcludedOUList);
    return domainData;
  }

  public static ArrayList getDashboardReportContainers(Long uniqueId, String domainName, String rootDN, String tableName) {
    java.util.ArrayList ouList = new java.util.ArrayList();
    try {
      Column column = Column.getColumn(tableName, "DASHBOARD_REPORT_MAPPING");
      Criteria criteria = new Criteria(column, uniqueId, 0);
      criteria = criteria.and(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(tableName, criteria);
      Iterator iterator = dataObject.getRows(tableName);
      while (iterator.hasNext()) {
        Row r = (Row) iterator.next();
        String ouDN = (String) r.get("OU_NAME");
        Properties prop;
        Hashtable ouProp = new Hashtable();
        // The domain root is shown by domain name; other OUs get their path and name.
        if (ouDN.equals(rootDN)) {
          ouProp.put("ouDN", rootDN);
          ouProp.put("ouPath", domainName);
          ouProp.put("ouName", domainName);
          ouList.add(ouProp);
        }
        else {
          // Other OUs take their path and name from the location lookup relative to the root.
          prop = OUUtil.getOULocationProp(domainName, ouDN, rootDN);
          ouProp.put("ouDN", ouDN);
          ouProp.put("ouPath", prop.getProperty("OU_PATH"));
          ouProp.put("ouName", prop.getProperty("OU_NAME"));
          ouList.add(ouProp);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ouList;
  }

  public static Boolean getDashboardReportExcludeChildContainers(Long uniqueId, String domainName) {
    Boolean isExcludeChildOU = false;
    try {
      String tableName = "DashboardReportExclChildMapping";
      Column column = Column.getColumn(tableName, "DASHBOARD_REPORT_MAPPING");
      Criteria criteria = new Criteria(column, uniqueId, 0);
      criteria = criteria.and(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
      DataObject datobject = CommonUtil.getPersistence(new boolean[0]).get(tableName, criteria);
      Iterator iterator = datobject.getRows(tableName);
      // Only the first matching row is read; with none the flag is false.
      if (iterator.hasNext()) {
        Row r = (Row) iterator.next();
        // The stored Boolean is returned as it is; a null column gives null.
        isExcludeChildOU = (Boolean) r.get("IS_EXCLUDE_CHILD_OU");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return isExcludeChildOU;
  }

  //This will be in scheduler report inputs will be domainName vs selectedInputValue in hash
  public static void fillInputValues(Hashtable details, Long generationId, Integer reportId) {
    // Stores a scheduler run's domain and other inputs for one domain, read from details by key,
    // in a single add.
    try {
      String domainName = (String) details.get("domainName");
      // The naming context comes from the domain cache by name.
      String domainDN = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
      DataObject inputDO = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
      Row r = new Row("ADSMReportDomainDetails");
      r.set("DOMAIN_NAME", domainName);
      r.set("DOMAIN_DN_NAME", domainDN);
      r.set("REPORT_GENERATION_ID", generationId);
      inputDO.addRow(r);
      DataObject dataObj = getInputTablesDO(reportId);
      Iterator itr;
      if (dataObj != null) {
        itr = dataObj.getRows("ADSMInputMappingDetails");
        while (itr.hasNext()) {
          r = (Row) itr.next();
          String inputTable = (String) r.get("INPUT_TABLE_NAME");
          // Only inputs mapped to the shared other-input table are stored; other tables are
          // skipped.
          if (inputTable.equalsIgnoreCase("ADSMReportOtherInputDetails")) {
            String key = (String) r.get("KEY_VALUE");
            Object value = details.get(key);
            Long isMultiInput = (Long) r.get("IS_MULTI_INPUT");
            // Multi-value inputs are expected as a list and get one row each.
            if (isMultiInput == 1) {
              // A multi-value input must be a list of Strings; each entry becomes its own row.
              ArrayList valueList = (ArrayList) value;
              for (int i = 0; i < valueList.size(); i++) {
                Row inputRow = new Row(inputTable);
                inputRow.set("INPUT_PROPERTY_NAME", key);
                inputRow.set("INPUT_PROPERTY_VALUE", (String) valueList.get(i));
                inputRow.set("REPORT_GENERATION_ID", generationId);
                inputDO.addRow(inputRow);
              }
            }
            else {
              Row inputRow = new Row(inputTable);
              inputRow.set("INPUT_PROPERTY_NAME", key);
              // A key missing from details stores a null value.
              inputRow.set("INPUT_PROPERTY_VALUE", (String) value);
              inputRow.set("REPORT_GENERATION_ID", generationId);
              inputDO.addRow(inputRow);
            }
          }
        }
        // Nothing is stored when the report has no input mapping.
        CommonUtil.getPersistence(new boolean[0]).add(inputDO);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //This function will be used to check if the reportId is related to office 365 risk report or not
  public static boolean isNotRiskReport(Integer reportId) {
    // Starts true, so a report with no mapping row, or a failed query, counts as not a risk
    // report.
    boolean result = true;// not a risk report by default
    try {
      SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRiskReportMapping"));
      query.addSelectColumn(Column.getColumn("ADSMRiskReportMapping", "UNIQUE_ID"));
      query.setCriteria(new Criteria(Column.getColumn("ADSMRiskReportMapping", "REPORT_ID"), reportId, 0));
      DataObject dataobject = CommonUtil.getPersistence(new boolean[0]).get(query);
      // Any mapping row marks the report as a risk report; a failed query leaves it as not a risk
      // report.
      if (dataobject != null && !dataobject.isEmpty()) {
        result = false;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }
}
