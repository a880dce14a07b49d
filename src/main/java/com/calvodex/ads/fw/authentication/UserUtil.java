/*
 * Decides whether an Active Directory account may log in, and finds which configured domain a
 * login name belongs to. Each status check comes in two forms: one takes a login name and domain,
 * fetches only the attributes it needs through getUserProperties, and passes the result to a
 * second form that reads the Properties. The two isValidUserAccount overloads run these checks in
 * a fixed order and turn the first failing one into an Exception whose message is a message key.
 * Attribute values arrive as Properties whose entries are ArrayLists of strings, and each check
 * reads element 0. Most checks catch their own errors, log them and answer false.
 */
package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class UserUtil used for Fetching User Attributes  
 * Checking User password Validate
 */
public class UserUtil {

  /**
   * Shared by every method; all diagnostics, including swallowed exceptions, go to the "ADSLogger"
   * logger.
   */
  private static Logger out = Logger.getLogger("ADSLogger");

  /**
   *  Method Used to Check whether the User Login is Valid or Not
   * @param loginName
   * @param domainName
   * @throws Exception 
   */
  public static boolean isValidUserAccount(String loginName ,String domainName) throws Exception {

    // Order matters: the first true condition decides the message, so an account that is both
    // disabled and locked reports only disabled. Each call below does its own directory search, so
    // the success path costs at least six searches.
    if (isUserDisabled(loginName,domainName)) {
      throw new Exception("ads.login.common.error.acc_has_disabled");
    }
    else if (isUserLockedOut(loginName,domainName)) {
      throw new Exception("ads.login.common.error.acc_has_locked");
    }
    else if (isUserAccountExpired(loginName,domainName)) {
      throw new Exception("ads.login.common.error.acc_has_expired");
    }
    else if (!isUserLogonPermitted(loginName,domainName)) {
      // Also reached when the user cannot be fetched: the earlier checks get null Properties and
      // answer false, and isUserLogonPermitted(null) also answers false, so an unknown user ends
      // here with the restricted message.
      throw new Exception("ads.login.common.error.acc_has_restricted");
    }
    else if (isUserPasswordExpired(loginName,domainName)) {
      throw new Exception("ads.login.common.error.pwd_expired");
    }
    else if (isUserMustChangePassword(loginName,domainName)) {
      throw new Exception("ads.login.common.error.user_must_change_pwd");
    }
    return true;
  }

  /**
   * Method to get whether the User is Disabled or Not
   * @param loginName
   * @param domainName
   * @return
   */
  public static boolean isUserDisabled(String loginName ,String domainName) {
    Properties userProperties = null;
    try {
      // Only userAccountControl is requested, because the Properties overload reads nothing else.
      ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("userAccountControl"));
      userProperties = UserUtil.getUserProperties(loginName,domainName,attributeList);
      if (userProperties == null) {
        // Thrown only to reach the catch below; userProperties stays null, and the overload is
        // then called with null.
        throw new Exception("ads.login.common.error.unable_to_fetch_user_details");
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Error in getting User Status");
    }
    // With null Properties the overload's own catch absorbs the NullPointerException and returns
    // false, so an unfetched user counts as not disabled.
    return isUserDisabled(userProperties);
  }

  /**
   * Method to get whether the User is Locked Or Not
   * @param loginName
   * @param domainName
   * @return
   */
  public static boolean isUserLockedOut(String loginName,String domainName) {
    Properties userProperties = null;
    try {
      ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("lockoutTime","lockoutDuration"));
      userProperties = UserUtil.getUserProperties(loginName,domainName,attributeList);
      if (userProperties == null) {
        throw new Exception("ads.login.common.error.unable_to_fetch_user_details");
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Error in getting User Status");
    }
    // Null Properties make the overload throw inside its try, so the answer is false.
    return isUserLockedOut(userProperties);
  }

  /**
   * Method to get whether the User Account is Expired or Not
   * @param loginName
   * @param domainName
   * @return
   */
  public static boolean isUserAccountExpired(String loginName,String domainName) {
    Properties userProperties = null;
    try {
      ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("accountExpires"));
      userProperties = UserUtil.getUserProperties(loginName,domainName,attributeList);
      if (userProperties == null) {
        throw new Exception("ads.login.common.error.unable_to_fetch_user_details");
      } 
    }
    catch (Exception e) {
      out.log(Level.INFO, "Error in getting User Status");
    }
    // Null Properties likewise give false, so the account is treated as not expired.
    return isUserAccountExpired(userProperties);

  }

  /**
   * Method to get whether the Login is Permitted or Not
   * @param loginName
   * @param domainName
   * @return
   */
  public static boolean isUserLogonPermitted(String loginName,String domainName) {
    Properties userProperties = null;
    try {
      ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("logonHours"));
      userProperties = UserUtil.getUserProperties(loginName,domainName,attributeList);
      if (userProperties == null) {
        throw new Exception("ads.login.common.error.unable_to_fetch_user_details");
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Error in getting User Status");
    }
    // Unlike the other checks, null Properties here give false, which callers read as logon not
    // permitted.
    return isUserLogonPermitted(userProperties);

  }

  /**
   *  Method to get whether the User Password is Expired or Not
   * @param loginName
   * @param domainName
   * @return
   */
  public static boolean isUserPasswordExpired(String loginName,String domainName) {
    Properties userProperties = null;
    try {
      // userAccountControl carries the never-expire flag, and msDS-ResultantPSO decides which
      // password policy is consulted.
      ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("userAccountControl","msDS-ResultantPSO","pwdLastSet"));
      userProperties = UserUtil.getUserProperties(loginName,domainName,attributeList);
      if (userProperties == null) {
        throw new Exception("ads.login.common.error.unable_to_fetch_user_details");
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Error in getting User Status");
    }
    return isUserPasswordExpired(userProperties, domainName);
  }

  /**
   *  Method to get whether the User Must Change Password or Not
   * @param loginName
   * @param domainName
   * @return
   */
  public static boolean isUserMustChangePassword(String loginName,String domainName) {
    Properties userProperties = null;
    try {
      ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("userAccountControl","pwdLastSet"));
      userProperties = UserUtil.getUserProperties(loginName,domainName,attributeList);
      if (userProperties == null) {
        throw new Exception("ads.login.common.error.unable_to_fetch_user_details");
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Error in getting User Status");
    }

    // The Properties overload has no try block, so null Properties throw a NullPointerException
    // out of this method.
    return isUserMustChangePassword(userProperties);
  }
  
  /**
   * Method to get the User Attributes after connecting with Active Directory 
   * @param loginName
   * @param domainName
   * @param attributeList
   * @return
   */
  @SuppressWarnings("rawtypes")
  public static Properties getUserProperties(String loginName,String domainName,ArrayList attributeList) {
    Properties userProperties = null;
    try {

      Properties domainProperties;
      domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
      // The filter is built from the configured login attributes; attributeList only controls
      // which values come back.
      String ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, CommonUtil.getLoginAttributes());
      ArrayList userDetails;
      // The search starts at the domain's DEFAULT_NAMING_CONTEXT.
      userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties,domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"),attributeList,ldapQuery);
      // Only the first match is kept; extra matches are ignored here, whereas getUserDetailsFromAD
      // rejects them.
      if (userDetails.size() > 0) {
        userProperties = (Properties) userDetails.get(0);
      }
    }
    catch (Exception e) {
      // Any exception from the credential lookup or the search leaves the result null.
      out.log(Level.INFO, "Error in getting User Attributes From AD"+e.getMessage());
    }
    return userProperties;
  }

  /**
   *  Method Used to Validate the User Attributes to get User Status  
   * @param userProperties
   * @param domainName
   * @return
   * @throws Exception
   */
  public static boolean isValidUserAccount(Properties userProperties,String domainName) throws Exception {
    // Works on attributes already fetched, so the Properties should hold every attribute the
    // checks read. A missing logonHours permits logon, most other missing attributes make their
    // check answer false, and a missing userAccountControl or pwdLastSet makes
    // isUserMustChangePassword throw.
    boolean ret = true;

    if (isUserDisabled(userProperties)) {
      throw new Exception("ads.login.common.error.acc_has_disabled");
    }
    else if (isUserLockedOut(userProperties)) {
      throw new Exception("ads.login.common.error.acc_has_locked");
    }
    else if (isUserAccountExpired(userProperties)) {
      throw new Exception("ads.login.common.error.acc_has_expired");
    }
    else if (!isUserLogonPermitted(userProperties)) {
      throw new Exception("ads.login.common.error.acc_has_restricted");
    }
    else if (isUserPasswordExpired(userProperties,domainName)) {
      throw new Exception("ads.login.common.error.pwd_expired");
    }
    else if (isUserMustChangePassword(userProperties)) {
      throw new Exception("ads.login.common.error.user_must_change_pwd");
    }
    return ret;
  }

  /**
   *  Method to Validate the User whether it is Disabled or Not
   * @param userProperties
   * @return Boolean
   */
  public static boolean isUserDisabled(Properties userProperties) {
    Long uAC;
    boolean result = false;
    try {
      // 2 = ADS_UF_ACCOUNTDISABLE
      uAC = Long.parseLong((String) ((ArrayList)userProperties.get("userAccountControl")).get(0)) & 2L;
      if (uAC == 2L) {
        result = true;
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Exception Occurs on isUserDisabled Method  : " +e.getMessage());
    }

    return result;
  }
  
  /**
   *  Method to Validate the User whether it is Locked Or Not
   * @param userProperties
   * @return Boolean
   */
  public static boolean isUserLockedOut(Properties userProperties) {
    boolean lockedOut = false;
    try {
      ArrayList list = (ArrayList) userProperties.get("lockoutTime");
      ArrayList durationList = (ArrayList) userProperties.get("lockoutDuration");
      long currTime = System.currentTimeMillis();
      // The current time is converted through TimeUtil.getFileTimeFromSystemTime so it can be
      // compared with the stored lockoutTime.
      long currentTime = TimeUtil.getFileTimeFromSystemTime(new Long(currTime));
      if (list != null && list.size() != 0) {
        long lockOutTime = Long.parseLong((String) list.get(0));
        long duration = 0l;
        out.log(Level.INFO, "Account Lock Test - lockOutTime : " + lockOutTime);
        // A lockoutTime of 0, like a missing or empty one, leaves the account unlocked.
        if (lockOutTime != 0L) {
          // A missing lockoutDuration leaves duration at 0.
          if (durationList != null && durationList.size() != 0) {
            duration = Long.parseLong((String) durationList.get(0));
          }
          out.log(Level.INFO, "Account Lock Test - Lock Duration : " + duration + " : current time : " + currentTime);
          // && binds tighter than ||, so a zero duration locks regardless of time; otherwise the
          // lock holds only from lockOutTime up to, but not including, lockOutTime + duration.
          // Example: lockOutTime 1000 and duration 500 lock at 1200 but not at 1500.
          if (duration == 0l || currentTime >= lockOutTime && currentTime < lockOutTime + duration) {
            lockedOut = true;
          }
        }
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Exception Occured on isUserLockedOut method : " +e.getMessage());
    }
    return lockedOut;
  }

  /**
   *  Method to Validate whether the User Account is Exired or Not
   * @param userProperties
   * @return Boolean
   */
  public static Boolean isUserAccountExpired(Properties userProperties) {
    Boolean ret = false;
    try {
      Long accExpTime = Long.parseLong((String) ((ArrayList)userProperties.get("accountExpires")).get(0));
      Long curTime = TimeUtil.getFileTimeFromSystemTime(System.currentTimeMillis());
      // Both 0 and Long.MAX_VALUE are treated as no expiry. Any other value at or before now
      // expires the account, so an expiry of 100 with a current time of 100 counts as expired.
      if (accExpTime != 0 && accExpTime != Long.MAX_VALUE && accExpTime <= curTime) {
        ret = true;
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Exception Occurs on isUserAccountExpired method : " +e.getMessage());
    }
    return ret;
  }

  /**
   *  Method to Validate whether the Login is Permitted or Not
   * @param userProperties
   * @return Boolean
   */
  @SuppressWarnings("static-access")
  public static Boolean isUserLogonPermitted(Properties userProperties) {
    Boolean isPermitted = false;
    try {
      // Day and hour come from the JVM's default time zone, which SimpleDateFormat uses unless
      // given another.
      Long curTime=System.currentTimeMillis();
      // Locale.ENGLISH makes "E" yield Sun to Sat, matching the days array below.
      String dateOfWeek=new SimpleDateFormat("E", Locale.ENGLISH).format(new Date(curTime));
      // "k" formats the hour as 1 to 24, with midnight as 24, which is why the hours array runs
      // from 1 to 24.
      int hourInDay=Integer.parseInt(new SimpleDateFormat("k").format(new Date(curTime)));
      String logonHours="-";
      // Without a logonHours attribute the value is "-", which permits logon at any time.
      logonHours=userProperties.get("logonHours")!=null?(String)((ArrayList)userProperties.get("logonHours")).get(0):"-";
      if(logonHours.equalsIgnoreCase("-")||logonHours.equalsIgnoreCase("ffffffffffffffffffffffffffffffffffffffffff")){isPermitted=true;}
      else{
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        int[] hours = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
        int[] dayByte = {41, 40, 1, 0, 3, 2, 5, 4, 7, 6, 9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20,23, 22, 25, 24, 27, 26, 29, 28, 31, 30, 33,32, 35, 34, 37, 36, 39, 38, 41};
        // bytes indexes dayByte and k is the bit within the current hex digit. Starting k at 3
        // makes the first slot use bit 3 of the first digit.
        int bytes=0;
        int k=3;
        for(int daysCount=0;daysCount<days.length;daysCount++){
          for(int hoursCount=0;hoursCount<hours.length;hoursCount++){
            // After four bits the walk moves to the next dayByte entry. Trace: slot 0 uses
            // dayByte[0] with weight 8; slot 1 resets k and uses dayByte[1] with weight 1; slots 1
            // to 4 share dayByte[1] with weights 1, 2, 4 and 8.
            if(k==4){bytes++; k=0;}
            // dayByte chooses which character of logonHours holds the current group of slots. A
            // string too short for an index throws, is caught below, and logon is refused.
            char c=logonHours.charAt(dayByte[bytes]);
            int t = Character.digit(c, 16);
            BigDecimal d = new BigDecimal(2);
            BigDecimal d1 = d.pow(k++);
            String day=days[daysCount];
            int hour=hours[hoursCount];
            if(day.equals(dateOfWeek)&&hour==hourInDay){
              // The slot is permitted when its bit is set in the digit. Example: digit "a" is 10,
              // so weight 2 passes and weight 1 fails.
              isPermitted=(t&(d1.byteValue()))==(d1.byteValue());
              out.log(Level.INFO, days[daysCount] + " - " + hours[hoursCount] + " : " + isPermitted );
              // Returns at the first slot that matches the current day and hour, so only one bit
              // is consulted.
              return isPermitted;
            }
          } 	
        }
      } 
    }
    catch (Exception e) {
      // Any failure, including null Properties, leaves isPermitted false.
      e.printStackTrace();
    }

    return isPermitted;
  }

  /**
   *  Method to Validate whether the AD User Password is Expired or Not
   * @param userProperties
   * @param domainName
   * @return Boolean
   */
  public static Boolean isUserPasswordExpired(Properties userProperties,String domainName) {
    Boolean ret = false;
    try {
      Long pwdExpireTime = 0l;
      Long pwdNeverExpire = 65536L;
      Long uACFlag = Long.parseLong((String) ((ArrayList)userProperties.get("userAccountControl")).get(0));
      // Example: userAccountControl 66048 includes 65536, so the password never expires and
      // nothing else is read.
      if ((uACFlag & pwdNeverExpire) == pwdNeverExpire) {
        return false;
      }
      // A missing msDS-ResultantPSO attribute throws here and ends as not expired; a present value
      // selects the password-settings path.
      String resPSO = (String) ((ArrayList) userProperties.get("msDS-ResultantPSO")).get(0);
      Properties passwordPolicy = null;
      ArrayList passwordPolicies = new ArrayList();
      if (resPSO != null) {
        // All password settings objects are fetched; getMaximumPasswordAge picks the one whose
        // distinguishedName equals resPSO.
        passwordPolicies = ADSNativeHandler.getPasswordSettingObjects(ADSDomainHandler.getDomainCredentialValues(domainName));
      }
      else {
        // The domain policy is wrapped in a one-element list so getMaximumPasswordAge can read
        // index 0.
        passwordPolicy = ADSNativeHandler.getPasswordPolicy(ADSDomainHandler.getDomainCredentialValues(domainName));
        passwordPolicies.add(passwordPolicy);
      }
      String pwdLSStr = (String) ((ArrayList)userProperties.get("pwdLastSet")).get(0);
      // A pwdLastSet of "0" maps to 0, which skips the expiry test below; isUserMustChangePassword
      // reports that state instead.
      Long pwdLastSet = !pwdLSStr.equals("0") ? TimeUtil.getTimeForPwdProp(Long.parseLong(pwdLSStr)) : 0;
      long maxPwdDays =  getMaximumPasswordAge(passwordPolicies, resPSO);
      // A zero maximum age (no matching settings object, or a stored Long.MIN_VALUE) or a zero
      // pwdLastSet means no expiry.
      if (maxPwdDays != 0 && pwdLastSet != 0) {
        // Adds the value from getMaximumPasswordAge, for example 3628800000 for a 42-day domain
        // policy.
        pwdExpireTime = pwdLastSet + maxPwdDays;
        Long systemtime = System.currentTimeMillis();
        out.log(Level.INFO, "pwdExpireDate " + new Date(pwdExpireTime) + " : systemDate " + new Date(systemtime));
        // Expired when TimeUtil.dateCompare returns a negative value for the expiry time against
        // now.
        if (TimeUtil.dateCompare(pwdExpireTime, systemtime) < 0) {
          ret = true;
        }
      }
    }
    catch (Exception e) {
        out.log(Level.INFO, "Error Occured ON getting Password Status : " + e.getMessage());
    }
    return ret;
  }

  /**
   * Method to Validate whether the User Must Change Password or Not
   * @param userProperties
   * @return Boolean
   */
  public static boolean isUserMustChangePassword(Properties userProperties) {
    boolean ret = false;
    // There is no try block here, so null Properties or a missing attribute throw to the caller.
    Long uACFlag = Long.parseLong((String) ((ArrayList)userProperties.get("userAccountControl")).get(0));
    String pwdLSStr = (String) ((ArrayList)userProperties.get("pwdLastSet")).get(0);
    Long pwdLastSet = !pwdLSStr.equals("0") ? TimeUtil.getTimeForPwdProp(Long.parseLong(pwdLSStr)) : 0;
    int ADS_UF_DONT_EXPIRE_PASSWD = 65536;
    // Example: userAccountControl 512 with pwdLastSet "0" gives true; 66048 with pwdLastSet "0"
    // gives false because the never-expire flag is set.
    if (((uACFlag & ADS_UF_DONT_EXPIRE_PASSWD) != ADS_UF_DONT_EXPIRE_PASSWD) && (pwdLastSet == 0)) {
      ret = true;
    }
    return ret;
  }
  /**
   * Method to Get the Maximum Password Age of Domain Password Policy
   * @param passwordPolicies
   * @param resPSO
   * @return Long
   */
  private static long getMaximumPasswordAge(ArrayList passwordPolicies, String resPSO) {
    Long maxPwdAge = 0l;
    if (resPSO != null) {
      for (int i = 0; i < passwordPolicies.size(); i++) {
        Properties p = (Properties) passwordPolicies.get(i);
        // If no object matches resPSO, 0 is returned, which isUserPasswordExpired reads as no
        // expiry.
        if (((String) ((ArrayList)p.get("distinguishedName")).get(0)).equals(resPSO)) {
          maxPwdAge = Long.parseLong((String) ((ArrayList)p.get("msDS-MaximumPasswordAge")).get(0));
          // Negation turns a negative stored age positive. Long.MIN_VALUE stays Long.MIN_VALUE
          // after negation because of overflow, and the next lines map it to 0.
          maxPwdAge = -1 * maxPwdAge;
          // Example: -864000000000 becomes 864000000000, then 86400000 after dividing by 10000.
          if(maxPwdAge!=Long.MIN_VALUE){maxPwdAge=maxPwdAge/10000l;}
          else if(maxPwdAge==Long.MIN_VALUE){ maxPwdAge=0l;}
          break;
        }
      }
    }
    else {
      // The domain policy's maxPwdAge is parsed as a whole number of days and converted to
      // milliseconds, so 42 becomes 3628800000.
      maxPwdAge = Long.parseLong(((Properties) passwordPolicies.get(0)).getProperty("maxPwdAge"));
              maxPwdAge = TimeUnit.DAYS.toMillis(maxPwdAge);
    }
    return maxPwdAge;
  }

  /**
   * method for getting user details from AD
   * @param loginName
   * @param domainList
   * @return
   * @throws Exception
   */
  public static JSONObject getUserDetailsFromAD(String loginName, JSONArray domainList) throws Exception {

    // The search filter uses the configured login attributes.
    ArrayList loginAttributes = CommonUtil.getLoginAttributes();
    return getUserDetailsFromAD(loginName, loginAttributes, domainList);
  }

  /**
   * Requests only sAMAccountName, so the returned userDetails carry just that attribute.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static JSONObject getUserDetailsFromAD(String loginName, ArrayList loginAttributes, JSONArray domainList) throws Exception {

    ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("sAMAccountName"));
    return getUserDetailsFromAD(loginName, loginAttributes, domainList, attributeList);
  }

  /**
   * method for getting user details from AD
   * @param loginName
   * @param loginAttributes
   * @param domainList
   * @param attributeList
   * @return JSONObject
   */
  // Here Separate Methods are Written To Handle for Multiple Login Attributes 
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static JSONObject getUserDetailsFromAD(String loginName, ArrayList loginAttributes, JSONArray domainList, ArrayList attributeList) throws Exception {

    List userDetails = new ArrayList();

    // Stays empty when no domain yields a match, so callers must check for the domainName key.
    JSONObject userProps = new JSONObject();
    String domainName = null;
    try {
        // The filter is built once and reused for every domain.
        String searchString = ADSNativeHandler.createUserSearchQuery(loginName, loginAttributes);
        for (int i = 0; i < domainList.length(); i++) {

          // Domains are tried in array order.
          String domain = domainList.getJSONObject(i).optString("DOMAIN_NAME", null);
          Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domain);

          // Reset for each domain so that a failed search reads as no match instead of reusing the
          // previous domain's result.
          userDetails = null;
          try {
            userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
          }
          catch (Exception e) {
            // A failed search in one domain does not stop the loop.
            out.log(Level.INFO, "Error in fetching domain details" + e.getMessage());
          }
          if (userDetails == null || userDetails.size() == 0) {
            continue;
          }
          else if (userDetails.size() > 1) {
            // An ambiguous login name is rejected. The outer catch rethrows this as a new
            // LoginException with the same message.
            throw new LoginException("ads_admin_multiple_account_matched");
          }
          else {
            // The first domain with exactly one match wins, and later domains are not searched, so
            // a duplicate in a later domain is never seen.
            userProps.put("domainName", domain);
            userProps.putOpt("userDetails", userDetails);
            break;
          }
        }
    }
    catch (Exception e) {
        out.log(Level.INFO, "Error in fetching user details from AD " + e.getMessage());
        // Every failure, including one while reading domainList, surfaces as a LoginException that
        // carries only the original message.
        throw new LoginException(e.getMessage());
    }
    return userProps;
  }
}
