package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchange Online operations of the Microsoft 365 management forms. Each operation runs one
 * cmdlet in the tenant's Exchange session; the attributes are PARAMETER / VALUE pairs whose value
 * carries a type prefix (S: string, B: boolean, P: list), as O365ExchOnlineCMDExecutor.constructCmdlet
 * reads them. A failure leaves the native error text in the "message" of the status properties.
 */
public class O365MgmtUtil {

    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    /**
     * Delayed task types: Exchange Online mailbox attributes and room mailbox (calendar
     * processing) attributes.
     */
    public static final Long modifyExchOnlineMailboxTaskTypeId = 1L;
    public static final Long modifyExchOnlineRoomMailboxTaskTypeId = 2L;

    private static final String[] MAILBOX_COLUMNS = {"Identity", "UserPrincipalName", "PrimarySmtpAddress", "DisplayName"};

    /**
     * Runs the cmdlet; the output columns asked for are copied to statusProps. Returns false, with
     * the error text in errorProps' "message", when the cmdlet failed.
     */
    private static boolean execute(String cmdlet, String o365TenantId, String[] columns, Properties statusProps, Properties errorProps, AdventNetResourceBundle rb) {
        mgmtLog.log(Level.FINE, "Exchange Online cmdlet: " + cmdlet);
        String returnMsg = O365ExchOnlineCMDExecutor.executeExchOnlineCmdlet(cmdlet, o365TenantId, columns, rb);
        if (returnMsg == null || returnMsg.length() == 0) {
            return true;
        }
        try {
            JSONObject result = new JSONObject(returnMsg);
            for (Iterator it = result.keys(); it.hasNext();) {
                String key = (String) it.next();
                Object value = result.get(key);
                if (value != null) {
                    statusProps.put(key, value.toString());
                }
            }
            return true;
        } catch (JSONException ex) {
            String message = errorProps.getProperty("message", "");
            errorProps.put("message", message.isEmpty() ? returnMsg.trim() : message + " " + returnMsg.trim());
            return false;
        }
    }

    /**
     * Creates a shared mailbox. The delegates (full access, send as, send on behalf) are set by a
     * delayed task once the mailbox is available.
     */
    public static boolean addNewSharedMailbox(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> exchangeAttribToNative, AdventNetResourceBundle rb, ArrayList<Properties> delegAttribToNative, String sourceAction, Long loginId) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("New-Mailbox -Shared %params%", exchangeAttribToNative);
        boolean isSuccess = execute(cmdlet, o365TenantId, MAILBOX_COLUMNS, nativeStatusProperties, nativeStatusProperties, rb);
        if (!isSuccess) {
            return false;
        }
        nativeStatusProperties.put("message", "");
        if (delegAttribToNative != null && !delegAttribToNative.isEmpty()) {
            String identity = nativeStatusProperties.getProperty("Identity", "");
            String upn = nativeStatusProperties.getProperty("UserPrincipalName", identity);
            String delayedTaskMsg = DelayedSchedulerUtil.createNewDelayedTaskSchedule(o365TenantId, identity, upn, new ArrayList<Properties>(), delegAttribToNative, rb, loginId, sourceAction, modifyExchOnlineMailboxTaskTypeId);
            if (delayedTaskMsg != null && delayedTaskMsg.length() > 0) {
                nativeStatusProperties.put("message", " " + delayedTaskMsg);
            } else {
                nativeStatusProperties.put("message", " " + rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"));
            }
        }
        return true;
    }

    /**
     * Creates a room or an equipment mailbox (resourceType "Room" or "Equipment").
     */
    public static boolean addNewResourceMailbox(Properties nativeStatusProperties, String o365TenantId, String resourceType, ArrayList<Properties> exchangeAttribToNative, AdventNetResourceBundle rb) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("New-Mailbox -" + resourceType + " %params%", exchangeAttribToNative);
        return execute(cmdlet, o365TenantId, MAILBOX_COLUMNS, nativeStatusProperties, nativeStatusProperties, rb);
    }

    public static boolean modifyResourceMailbox(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-Mailbox %params% -Confirm:$false", attribListToNative);
        Properties errorProps = new Properties();
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {}, new Properties(), errorProps, rb);
        if (!isSuccess) {
            nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.error.error_in_modifing_resource_mailbox") + " " + errorProps.getProperty("message"));
            nativeStatusProperties.put("modifyResourceMailboxErrorIncluded", true);
        }
        return isSuccess;
    }

    public static boolean modifyCalenderProcessing(Properties nativeStatusProperties, String o365TenantId, String o365TenantPass, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-CalendarProcessing %params% -Confirm:$false", attribListToNative);
        Properties errorProps = new Properties();
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {}, new Properties(), errorProps, rb);
        if (!isSuccess) {
            Object mailboxError = nativeStatusProperties.get("modifyResourceMailboxErrorIncluded");
            if (mailboxError != null && ((Boolean) mailboxError).booleanValue()) {
                nativeStatusProperties.put("message", nativeStatusProperties.getProperty("message") + " " + errorProps.getProperty("message"));
            } else {
                nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.error.error_in_modifing_resource_mailbox") + " " + errorProps.getProperty("message"));
            }
        }
        return isSuccess;
    }

    /**
     * Sets the user attributes of a mailbox user (the list carries its Identity).
     */
    public static boolean modifyUser(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-User %params% -Confirm:$false", attribListToNative);
        Properties errorProps = new Properties();
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {}, new Properties(), errorProps, rb);
        if (!isSuccess) {
            nativeStatusProperties.put("message", nativeStatusProperties.getProperty("message", "") + " " + errorProps.getProperty("message"));
        }
        return isSuccess;
    }

    /**
     * Creates a mail contact; its identity is kept as "contactIdentity".
     */
    public static boolean addNewContact(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb, Properties additionalNativeStatusProperties) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("New-MailContact %params%", attribListToNative);
        Properties output = new Properties();
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {"Identity"}, output, additionalNativeStatusProperties, rb);
        if (isSuccess && output.getProperty("Identity") != null) {
            nativeStatusProperties.put("contactIdentity", output.getProperty("Identity"));
        }
        return isSuccess;
    }

    public static boolean modifyContact(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb, Properties additionalNativeStatusProperties) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-Contact %params% -Confirm:$false", attribListToNative);
        return execute(cmdlet, o365TenantId, new String[] {}, new Properties(), additionalNativeStatusProperties, rb);
    }

    public static boolean modifyMailContact(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb, Properties additionalNativeStatusProperties) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-MailContact %params% -Confirm:$false", attribListToNative);
        return execute(cmdlet, o365TenantId, new String[] {}, new Properties(), additionalNativeStatusProperties, rb);
    }
}
