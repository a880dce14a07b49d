/*
 * Decides, for each login, whether the security-hardening alert banner and popup appear, keeping
 * the state in the ADMPLoginIdvsSecurityHardening table: SHOW_SECURITY_ALERT and REMIND_LATER_TIME
 * for each LOGIN_ID. getSecurityAlertSettings creates the row on first sight and shows the popup
 * again after the day of the last remind-later has passed. updateSecurityAlertOption writes the
 * user's choice, inserting the row if it does not exist. showAlertBanner reads the same row to
 * hide the banner once a login has turned the alert off.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPSecurityHardeningUtil {
    private static Logger logger = Logger.getLogger(ADMPSecurityHardeningUtil.class.getName());
    public static final String ADMP_LOGINID_VS_SECURITY_HARDENING = "ADMPLoginIdvsSecurityHardening";
    public static final String LOGIN_ID = "LOGIN_ID";

    /**
     * Returns FALSE only when mandatory settings are not configured and either alerts are disabled
     * or this login has a row with SHOW_SECURITY_ALERT "false"; in every other case, including a
     * failure, it returns TRUE.
     */
    public static Boolean showAlertBanner(JSONObject securitySettings, Long loginId) {

        try {
            Boolean isConfigured = securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED");
            Boolean isAlertEnabled = securitySettings.optBoolean("SHOW_SECURITY_HARDENING_ALERTS");
            if (!isConfigured) {
                if (!isAlertEnabled) {
                    return Boolean.FALSE;
                }
                Criteria crit = new Criteria(Column.getColumn(ADMP_LOGINID_VS_SECURITY_HARDENING, LOGIN_ID), loginId,0);
                crit = crit.and(new Criteria(Column.getColumn(ADMP_LOGINID_VS_SECURITY_HARDENING, "SHOW_SECURITY_ALERT"), "false",0));
                DataObject dataObj = CommonUtil.getPersistence().get(ADMP_LOGINID_VS_SECURITY_HARDENING,crit);
                if (!dataObj.isEmpty()) {
                    return Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.TRUE;
    }

    /**
     * The popup shows only when alerts are enabled and the mandatory settings are not configured;
     * otherwise both flags keep their defaults, no popup and the don't-show option offered.
     */
    public static JSONObject getSecurityAlertSettings(JSONObject securitySettings, Long loginId) {
        JSONObject securityAlertSettings = new JSONObject();
        try {
            Boolean isConfigured = securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED");
            Boolean isAlertEnabled = securitySettings.optBoolean("SHOW_SECURITY_HARDENING_ALERTS");
            Boolean dontShowOption = Boolean.TRUE;
            Boolean showAlert = Boolean.FALSE;
            if (isAlertEnabled && !isConfigured) {
                Criteria crit = new Criteria(Column.getColumn(ADMP_LOGINID_VS_SECURITY_HARDENING, LOGIN_ID), loginId,0);
                DataObject dataObj = CommonUtil.getPersistence().get(ADMP_LOGINID_VS_SECURITY_HARDENING,crit);
                // The first check for a login shows the popup without the don't-show option and
                // records the login with SHOW_SECURITY_ALERT true, so later checks take the else
                // branch.
                if (dataObj.isEmpty()) {
                    dontShowOption = Boolean.FALSE;
                    showAlert = Boolean.TRUE;
                    DataObject Obj = CommonUtil.getPersistence().constructDataObject();
                    Row row = new Row(ADMP_LOGINID_VS_SECURITY_HARDENING);
                    row.set(LOGIN_ID, loginId);
                    row.set("SHOW_SECURITY_ALERT", Boolean.TRUE);
                    Obj.addRow(row);
                    CommonUtil.getPersistence().add(Obj);
                } else {
                    Row row = dataObj.getFirstRow(ADMP_LOGINID_VS_SECURITY_HARDENING);
                    Boolean isShowAlert = (Boolean) row.get("SHOW_SECURITY_ALERT");
                    if (isShowAlert) {
                        Long prevSkipTime = (Long) row.get("REMIND_LATER_TIME");
                        Long currentTime = System.currentTimeMillis();
                        Boolean isSameDay = Boolean.FALSE;
                        try {
                            // A REMIND_LATER_TIME of 0 means the user never chose remind later, so
                            // isSameDay stays false and the alert shows.
                            if (!prevSkipTime.equals(0L)) {
								Date currentDate = new Date(currentTime);
                                Date previousAlertDate = new Date(prevSkipTime);
                                Hashtable props = DateTimeUtil.getDateTimeFormats(loginId);
                                // Compares calendar days in the user's time zone: a remind-later
                                // at 23:00 followed by a check at 01:00 the next local day gives
                                // different yyyyMMdd strings, so the alert shows.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
                                if (simpleDateFormat.format(currentDate).equals(simpleDateFormat.format(previousAlertDate))) {
                                    isSameDay = Boolean.TRUE;
                                }
                            }
                        } catch (Exception e) {
                            // If this check fails, for example on a null REMIND_LATER_TIME,
                            // isSameDay stays false and the alert is shown.
                            e.printStackTrace();
                        }
                        if (!isSameDay) {
                            showAlert = Boolean.TRUE;
                        }
                    }
                }
            }

            securityAlertSettings.put("SHOW_SECURITY_ALERT", showAlert);
            securityAlertSettings.put("DONT_SHOW_OPTION", dontShowOption);
        } catch (Exception e) {
            e.printStackTrace();
            // If anything fails, the popup is shown and the don't-show option is offered.
            securityAlertSettings.put("SHOW_SECURITY_ALERT", Boolean.TRUE);
            securityAlertSettings.put("DONT_SHOW_OPTION", Boolean.TRUE);
        }
        return securityAlertSettings;
    }

    public static void updateSecurityAlertOption(Long loginId, Boolean isShowAlert, Boolean updateRemindLater) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(ADMP_LOGINID_VS_SECURITY_HARDENING, new Criteria(Column.getColumn(ADMP_LOGINID_VS_SECURITY_HARDENING, LOGIN_ID), loginId, 0));
            // Reuses the existing row for this login or starts a new one; LOGIN_ID is set only on
            // the new one, further down.
            Row row = !dataObject.isEmpty() ? dataObject.getFirstRow(ADMP_LOGINID_VS_SECURITY_HARDENING) : new Row(ADMP_LOGINID_VS_SECURITY_HARDENING);

            row.set("SHOW_SECURITY_ALERT", isShowAlert);
            // REMIND_LATER_TIME changes only when asked, which starts the same-day suppression in
            // getSecurityAlertSettings.
            if (updateRemindLater) {
                row.set("REMIND_LATER_TIME", System.currentTimeMillis());
            }

            if (!dataObject.isEmpty()) {
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                row.set(LOGIN_ID, loginId);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
