package com.adventnet.sym.adsm.common.webclient.admin;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {
  private static Logger logg = Logger.getLogger(AddOnIntegration.class.getName());
  private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
  private static final String SERVICE_DESK_PLUS = "CalvoDex ServiceDesk Plus";
  private static final String SERVICE_DESK_PLUS_CLOUD = "CalvoDex ServiceDesk Plus Cloud";
  private static final String JIRA = "Jira Service Desk";
  private static final String PAM_360 = "CalvoDex PAM360";
  private static final String SERVICENOW = "ServiceNow";
  private static final String ZENDESK = "Zendesk";
  private static final String FRESHSERVICE = "Freshservice";
  private static final String SELF_SERVICE_PLUS = "CalvoDex ADSelfService Plus";
  private static final String SPLUNK = "splunkForward";
  private static final String SYSLOG = "syslogForward";
  private static final String POWERBI = "powerbiForward";
  private static final String RAPID7 = "rapid7Forward";
  private static final String ELAFORWARD = "ELAForward";
  private static final String ELA = "CalvoDex EventLog Analyzer";
  private static final String ADMP_USERS_PERSONAL_TABLE = "ADMPUsersPersonal";
  private static final String SHOW_ALERT_COLUMN = "SHOW_HRMS_TILES_MOVED_ALERT";
  /**
   * Input config table names for the default HRMS and database apps.
   */
  public static final String[] DEFAULT_APPS_INPUT_CONFIG_TABLE = {"MsSqlInputConfig", "OracleInputConfig",
      "BambooHRInputConfig", "UltiproInputConfig", "WorkdayInputConfig", "ZPeopleInputConfig"};
  private static volatile AddOnIntegration instance = null;

  /**
   * Double-checked locking; the volatile field makes the fully built instance visible to other
   * threads.
   */
  public static AddOnIntegration getInstance() {
    if (instance == null) {
      synchronized (AddOnIntegration.class) {
        if (instance == null) {
          instance = new AddOnIntegration();
        }
      }
    }
    return instance;
  }


  /**
   * Collects the distinct values of columnKeyName across the entries, in no set order. Entries
   * lacking the key are skipped; a parse error stops the scan and returns what was gathered so
   * far.
   */
  private ArrayList getColumnsMapped(JSONArray configList, String columnKeyName) {
    Set columnNames = new HashSet();
    try {
      for (int i = 0; i < configList.length(); i++) {
        JSONObject configObj = configList.getJSONObject(i);
        if (configObj.has(columnKeyName)) {
          String columnName = (String) configObj.get(columnKeyName);
          columnNames.add(columnName);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new ArrayList(columnNames);
  }

  /**
   * Returns true and fills responseObj with an error status and HTML-encoded message when
   * AutomationUtil reports a mapped column still used by an automation. Any exception is printed
   * and yields false, so a failed check does not block the update.
   */
  private Boolean checkIsColumnInUse(AdventNetResourceBundle rb, Long configId, JSONArray configList, String columnKeyName, String configType, String checkScope, JSONObject responseObj) {
    Boolean isInUse = false;
    try {
      ArrayList columnMapping = getColumnsMapped(configList, columnKeyName);
      JSONObject columnInUse = AutomationUtil.checkColumnInUse(configId, columnMapping, checkScope, configType);

      if (columnInUse.has("message")) {
        String statusMsg = (String) columnInUse.get("message");
          if (statusMsg.equalsIgnoreCase("failed")) {
            isInUse = true;
            responseObj.put("status", "error");
            String columnName = (String) columnInUse.get("columnInUse");
            String statMessage = "";
            // Only the two known scopes get a message; any other scope leaves statusMessage empty
            // while status is still "error".
            if (checkScope.equals("advancedFilter")) {
              String automationName = (String) columnInUse.get("automationName");
              statMessage = MessageFormat.format(rb.getString("admp.admin.integration.config.cant_update_message"), columnName, automationName);
            }
            else if (checkScope.equals("modifyUserAttributes")) {
              statMessage = MessageFormat.format(rb.getString("admp.admin.integration.config.cant_update_message_for_modify_user_attributes_automation"), columnName);
            }
            responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statMessage));
          }
        }
      }
    catch (Exception e) {
      e.printStackTrace();
    }
    return isInUse;
  }

  /**
   * Returns true when two entries map to the same ldapName. A malformed list also returns true, so
   * callers treat unreadable input as a duplicate and reject it.
   */
  private boolean containsDuplicateLDAPAtrributes(JSONArray configList) {
    HashMap<String, Integer> dupMap = new HashMap<String, Integer>();
    // Only the key's presence is checked; the stored value is never read.
    int UNIQUE_FLAG = 7;
    try {
      for (int i = 0; i < configList.length(); i++) {
        JSONObject configObj = configList.getJSONObject(i);
        if (configObj.has("ldapName")) {
          String ldapAttribute = (String) configObj.get("ldapName");
          // Stops at the first repeat; later entries are not examined.
          if (dupMap.containsKey(ldapAttribute)) {
            return true;
          }
          dupMap.put(ldapAttribute, UNIQUE_FLAG);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
    return false;
  }

  /**
   * Stores one admin-tab preference for this login through the shared cache handler.
   */
  private static void updateUserPreferences(Long loginId, String columnName, String value){
    HashMap<String, Object> filterPref = new HashMap<String, Object>();
    filterPref.put(columnName, value);
    ADMPUserPreferencesCacheHandler.getInstance().setLoginIdVsPreferencesMap(loginId, "admin", filterPref);
  }

  private static boolean getShowAlertValue(HttpServletRequest request, Long loginId){
    boolean showAlert = false;
    boolean hrmsIntegrationAuthorised =  ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID) 
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WORKDAY_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ZPEOPLE_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ULTIPRO_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.BAMBOOHR_ACTION_ID);

    // The alert only matters to admins who can reach at least one HRMS integration, so the
    // preference lookup is skipped for everyone else.
    if(!hrmsIntegrationAuthorised){
      return false;
    }

    // Reads the flag from the cached "admin" preferences for this login; absent means no alert.
    // The cast expects a Boolean, so a stored String would throw ClassCastException here.
    showAlert = (Boolean) ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(loginId, "admin").getOrDefault(AddOnIntegration.SHOW_ALERT_COLUMN, false);
    return showAlert;
  }

  
}
