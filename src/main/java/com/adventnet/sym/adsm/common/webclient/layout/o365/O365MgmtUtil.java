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
    /**
     * The mailbox task type is passed when the shared mailbox delegates are scheduled.
     */
    public static final Long modifyExchOnlineRoomMailboxTaskTypeId = 2L;

    /**
     * Identity and UserPrincipalName from these columns are read after a shared mailbox is
     * created.
     */
    private static final String[] MAILBOX_COLUMNS = {"Identity", "UserPrincipalName", "PrimarySmtpAddress", "DisplayName"};

    /**
     * Runs the cmdlet; the output columns asked for are copied to statusProps. Returns false, with
     * the error text in errorProps' "message", when the cmdlet failed.
     */
    private static boolean execute(String cmdlet, String o365TenantId, String[] columns, Properties statusProps, Properties errorProps, AdventNetResourceBundle rb) {
        mgmtLog.log(Level.FINE, "Exchange Online cmdlet: " + cmdlet);
        String returnMsg = O365ExchOnlineCMDExecutor.executeExchOnlineCmdlet(cmdlet, o365TenantId, columns, rb);
        // No output at all counts as success: there is nothing to parse and nothing is copied to
        // statusProps.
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
            // Output that is not JSON is taken as the cmdlet's error text. It is appended after
            // any message already present, separated by a space, so errors from several calls can
            // pile up in one property.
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
        // statusProps and errorProps are the same object here. On success execute never sets
        // "message", so this clears any earlier text before the delegate note is added.
        nativeStatusProperties.put("message", "");
        if (delegAttribToNative != null && !delegAttribToNative.isEmpty()) {
            String identity = nativeStatusProperties.getProperty("Identity", "");
            // When the cmdlet returned no UserPrincipalName, the identity stands in for it.
            String upn = nativeStatusProperties.getProperty("UserPrincipalName", identity);
            // The attribute list is empty; the delayed task carries only the delegate settings for
            // the new mailbox.
            String delayedTaskMsg = DelayedSchedulerUtil.createNewDelayedTaskSchedule(o365TenantId, identity, upn, new ArrayList<Properties>(), delegAttribToNative, rb, loginId, sourceAction, modifyExchOnlineMailboxTaskTypeId);
            if (delayedTaskMsg != null && delayedTaskMsg.length() > 0) {
                // The leading space lets the caller append this text after its own message.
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

    /**
     * Sets resource mailbox attributes. On failure the message replaces any earlier text and the
     * error flag is set.
     */
    public static boolean modifyResourceMailbox(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-Mailbox %params% -Confirm:$false", attribListToNative);
        Properties errorProps = new Properties();
        // No columns are requested and the output is dropped. Only the error text is kept.
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {}, new Properties(), errorProps, rb);
        if (!isSuccess) {
            nativeStatusProperties.put("message", rb.getString("admp.mgmt.office365.error.error_in_modifing_resource_mailbox") + " " + errorProps.getProperty("message"));
            // modifyCalenderProcessing reads this Boolean flag and appends its error after this
            // one instead of replacing it. It only works when this method runs first with the same
            // properties.
            nativeStatusProperties.put("modifyResourceMailboxErrorIncluded", true);
        }
        return isSuccess;
    }

    /**
     * Sets calendar processing for a resource mailbox. On failure the error is appended after a
     * resource mailbox error, if one was recorded, and replaces the message otherwise.
     */
    public static boolean modifyCalenderProcessing(Properties nativeStatusProperties, String o365TenantId, String o365TenantPass, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-CalendarProcessing %params% -Confirm:$false", attribListToNative);
        Properties errorProps = new Properties();
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {}, new Properties(), errorProps, rb);
        if (!isSuccess) {
            Object mailboxError = nativeStatusProperties.get("modifyResourceMailboxErrorIncluded");
            // The flag is stored as a Boolean object, so the cast holds. Any other type put under
            // this key would throw here.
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
            // The error is appended after a space, so an empty earlier message leaves a leading
            // space.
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
        // Errors go to additionalNativeStatusProperties; only the new Identity is written to
        // nativeStatusProperties.
        boolean isSuccess = execute(cmdlet, o365TenantId, new String[] {"Identity"}, output, additionalNativeStatusProperties, rb);
        if (isSuccess && output.getProperty("Identity") != null) {
            nativeStatusProperties.put("contactIdentity", output.getProperty("Identity"));
        }
        return isSuccess;
    }

    /**
     * Output is dropped; errors go to additionalNativeStatusProperties.
     */
    public static boolean modifyContact(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb, Properties additionalNativeStatusProperties) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-Contact %params% -Confirm:$false", attribListToNative);
        return execute(cmdlet, o365TenantId, new String[] {}, new Properties(), additionalNativeStatusProperties, rb);
    }

    public static boolean modifyMailContact(Properties nativeStatusProperties, String o365TenantId, ArrayList<Properties> attribListToNative, AdventNetResourceBundle rb, Properties additionalNativeStatusProperties) {
        String cmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-MailContact %params% -Confirm:$false", attribListToNative);
        return execute(cmdlet, o365TenantId, new String[] {}, new Properties(), additionalNativeStatusProperties, rb);
    }

    /**
     * Creates a Microsoft 365 user through Graph from PARAMETER / VALUE attributes (UserPrincipalName,
     * DisplayName, FirstName, Password, ImmutableId, ...), then assigns the licenses. usageLocation,
     * when given, is set on the user so that licenses can be assigned. Returns JSON: "statusMsg"
     * empty on success with "ObjectId", "UserPrincipalName" and "DisplayName" (and "licenseMsg" when
     * the licenses failed), else the error in "statusMsg".
     */
    public static String createNewO365User(String o365TenantId, ArrayList<Properties> attribListToNative, String usageLocation, ArrayList<Properties> licenseList, AdventNetResourceBundle rb) {
        JSONObject result = new JSONObject();
        try {
            JSONObject userData = new JSONObject();
            JSONObject passwordProfile = new JSONObject();
            userData.put("accountEnabled", true);
            for (Properties attribProp : attribListToNative) {
                String parameter = attribProp.getProperty("PARAMETER");
                Object rawValue = attribProp.get("VALUE");
                // A value needs at least its two-character type prefix. Entries with no PARAMETER
                // or a non-String VALUE are dropped silently.
                if (parameter == null || !(rawValue instanceof String) || ((String) rawValue).length() < 2) {
                    continue;
                }
                // Strips the type prefix; for example "S:Sales" gives "Sales" and "S:" gives "".
                String value = ((String) rawValue).substring(2);
                // Values with the "I:" prefix go through encodedValue before they are sent.
                if (((String) rawValue).startsWith("I:")) {
                    value = com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor.encodedValue(value);
                }
                String graphName = GRAPH_USER_PROPERTIES.get(parameter);
                if (parameter.equals("Password")) {
                    passwordProfile.put("password", value);
                } else if (parameter.equals("Phone") || parameter.equals("PhoneNumber")) {
                    // A phone becomes a one-element businessPhones array. If both Phone and
                    // PhoneNumber are given, the later one in the list wins.
                    userData.put("businessPhones", new org.json.JSONArray().put(value));
                } else if (graphName != null) {
                    userData.put(graphName, value);
                } else {
                    mgmtLog.log(Level.FINE, "Attribute not sent with the user creation: " + parameter);
                }
            }
            // This is put after the loop, so the usageLocation argument overrides a UsageLocation
            // attribute.
            if (usageLocation != null) {
                userData.put("usageLocation", usageLocation);
            }
            String upn = userData.optString("userPrincipalName", "");
            String upnPrefix = upn.contains("@") ? upn.substring(0, upn.indexOf("@")) : upn;
            // An Alias attribute already maps to mailNickname and is kept.
            if (!userData.has("mailNickname")) {
                userData.put("mailNickname", upnPrefix);
            }
            if (!userData.has("displayName")) {
                // With givenName "Ann" and no surname this gives "Ann". With neither name it falls
                // back to the UPN prefix.
                String name = (userData.optString("givenName", "") + " " + userData.optString("surname", "")).trim();
                userData.put("displayName", name.isEmpty() ? upnPrefix : name);
            }
            // passwordProfile is sent only when a Password attribute was given.
            if (passwordProfile.length() > 0) {
                userData.put("passwordProfile", passwordProfile);
            }
            JSONObject response = com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor.createNewM365User(o365TenantId, userData);
            if (response == null) {
                // statusMsg holds either a resource key, as here, or the raw Graph error message.
                result.put("statusMsg", "admp.mgmt.o365.error.rest_api__error");
                return result.toString();
            }
            if (response.has("error")) {
                result.put("statusMsg", response.getJSONObject("error").optString("message", "admp.mgmt.o365.error.rest_api__error"));
                return result.toString();
            }
            // getString throws when "id" is missing; the catch below then reports the generic
            // error.
            String objectId = response.getString("id");
            result.put("statusMsg", "");
            result.put("ObjectId", objectId);
            result.put("UserPrincipalName", response.optString("userPrincipalName", upn));
            result.put("DisplayName", response.optString("displayName", userData.getString("displayName")));
            // A license failure does not undo the creation. statusMsg stays empty and the failure
            // text goes to licenseMsg.
            if (licenseList != null && !licenseList.isEmpty()) {
                String licenseMsg = com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor.addM365License(objectId, o365TenantId, licenseList);
                if (!"o365.mgmt.common.success".equals(licenseMsg)) {
                    result.put("licenseMsg", licenseMsg);
                }
            }
        } catch (Exception ex) {
            mgmtLog.log(Level.SEVERE, "Exception while creating the Microsoft 365 user", ex);
            // JSONObject.put declares JSONException, so it needs its own handler inside the catch.
            try {
                result.put("statusMsg", "admp.mgmt.gpo_mgmt_some_err_occ");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * The value of the source anchor attribute (for example objectGUID) of the AD user with the
     * given DN, read from AD; null when it cannot be read.
     */
    public static String getADUserObjectSourceAnchorValue(String domainName, Long loginId, String distinguishedName, String searchString, String sourceAnchor) {
        try {
            ArrayList attributes = new ArrayList();
            attributes.add(sourceAnchor);
            ArrayList objects = com.adventnet.sym.adsm.common.server.ADHandler.getObjectsWOListener(com.adventnet.sym.adsm.common.server.ADHandler.getDomainDetails(domainName, loginId), distinguishedName, attributes, searchString);
            if (objects != null && !objects.isEmpty()) {
                Object value = ((Properties) objects.get(0)).get(sourceAnchor);
                // For a multi-valued attribute only the first value is returned, and an empty list
                // gives null.
                if (value instanceof ArrayList) {
                    value = ((ArrayList) value).isEmpty() ? null : ((ArrayList) value).get(0);
                }
                return value != null ? value.toString() : null;
            }
        } catch (Exception ex) {
            mgmtLog.log(Level.SEVERE, "Unable to read " + sourceAnchor + " of " + distinguishedName, ex);
        }
        return null;
    }

    /**
     * Modifies an Exchange Online distribution group: single values through Set-DistributionGroup,
     * multi-valued attributes from their ADD / REMOVE lists (members with
     * Add/Remove-DistributionGroupMember, send-as with Add/Remove-RecipientPermission, the others
     * with the Add/Remove form of Set-DistributionGroup), and full lists as given. On failure the
     * error is written to the status properties as a severe creation message.
     */
    public static boolean modifyO365DistGroup(Properties nativeStatusProperties, String o365TenantId, String identity, ArrayList attribListToNative, AdventNetResourceBundle rb) {
        // The identity is escaped and quoted once, then reused in every cmdlet of the script.
        String id = quote(identity);
        ArrayList<Properties> singleValues = new ArrayList<Properties>();
        StringBuilder setParams = new StringBuilder();
        StringBuilder script = new StringBuilder();
        for (Object attrib : attribListToNative) {
            Properties prop = (Properties) attrib;
            String parameter = prop.getProperty("PARAMETER");
            Object value = prop.get("VALUE");
            // When ADD or REMOVE is present, VALUE is ignored for that attribute.
            if (prop.containsKey("ADD") || prop.containsKey("REMOVE")) {
                ArrayList<String> addList = prop.get("ADD") == null ? new ArrayList<String>() : (ArrayList<String>) prop.get("ADD");
                ArrayList<String> removeList = prop.get("REMOVE") == null ? new ArrayList<String>() : (ArrayList<String>) prop.get("REMOVE");
                if ("Members".equalsIgnoreCase(parameter)) {
                    for (String member : addList) {
                        script.append("Add-DistributionGroupMember -Identity ").append(id).append(" -Member ").append(quote(member)).append(" -BypassSecurityGroupManagerCheck -Confirm:$false;");
                    }
                    for (String member : removeList) {
                        script.append("Remove-DistributionGroupMember -Identity ").append(id).append(" -Member ").append(quote(member)).append(" -BypassSecurityGroupManagerCheck -Confirm:$false;");
                    }
                } else if ("o365SendAs".equalsIgnoreCase(parameter)) {
                    for (String trustee : addList) {
                        script.append("Add-RecipientPermission -Identity ").append(id).append(" -Trustee ").append(quote(trustee)).append(" -AccessRights SendAs -Confirm:$false;");
                    }
                    for (String trustee : removeList) {
                        script.append("Remove-RecipientPermission -Identity ").append(id).append(" -Trustee ").append(quote(trustee)).append(" -AccessRights SendAs -Confirm:$false;");
                    }
                } else if (!addList.isEmpty() || !removeList.isEmpty()) {
                    // For example ADD [a,b] and REMOVE [c] give: -ManagedBy @{Add="a","b";
                    // Remove="c"}.
                    setParams.append(" -").append(parameter).append(" @{");
                    if (!addList.isEmpty()) {
                        setParams.append("Add=").append(quoteList(addList));
                    }
                    if (!removeList.isEmpty()) {
                        setParams.append(addList.isEmpty() ? "" : "; ").append("Remove=").append(quoteList(removeList));
                    }
                    setParams.append("}");
                }
            } else if (value instanceof ArrayList) {
                ArrayList<String> values = (ArrayList<String>) value;
                // An empty list is sent as $null, which clears the attribute.
                setParams.append(" -").append(parameter).append(" ").append(values.isEmpty() ? "$null" : quoteList(values));
            } else if (value != null) {
                singleValues.add(prop);
            }
        }
        if (setParams.length() > 0 || !singleValues.isEmpty()) {
            String setCmdlet = O365ExchOnlineCMDExecutor.constructCmdlet("Set-DistributionGroup -Identity " + id + " %params%", singleValues);
            // The Set-DistributionGroup call is put at the front of the script, so single and list
            // values are set before any member or send-as cmdlet. constructCmdlet expands %params%
            // from the single values only; the list parameters are appended after it.
            script.insert(0, setCmdlet + setParams + " -BypassSecurityGroupManagerCheck -Confirm:$false;");
        }
        // When there is nothing to change, no cmdlet runs and the call counts as success.
        if (script.length() == 0) {
            return true;
        }
        Properties errorProps = new Properties();
        // The whole script runs in one call, so a single error status covers every cmdlet in it.
        boolean isSuccess = execute(script.toString(), o365TenantId, new String[] {}, new Properties(), errorProps, rb);
        if (!isSuccess) {
            ArrayList<java.util.Hashtable> messageList = new ArrayList<java.util.Hashtable>();
            java.util.Hashtable errorHash = new java.util.Hashtable();
            errorHash.put("ERROR_MESSAGE", errorProps.getProperty("message", ""));
            messageList.add(errorHash);
            // CREATION_MESSAGE is a list of Hashtables, each with an ERROR_MESSAGE entry.
            nativeStatusProperties.put("CREATION_MESSAGE", messageList);
            nativeStatusProperties.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            nativeStatusProperties.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            nativeStatusProperties.put("CREATION_STATUS", "SEVERE");
        }
        return isSuccess;
    }

    /**
     * The value is PowerShell-escaped first and then wrapped in double quotes.
     */
    private static String quote(String value) {
        return "\"" + com.adventnet.sym.adsm.common.server.util.CommonUtil.getPowerShellEscapedValue(value) + "\"";
    }

    private static String quoteList(ArrayList<String> values) {
        StringBuilder list = new StringBuilder();
        for (String value : values) {
            // Items are joined with commas and no spaces, for example "a","b".
            list.append(list.length() > 0 ? "," : "").append(quote(value));
        }
        return list.toString();
    }

    /** Creation parameters and the Graph user property they set. */
    private static final java.util.HashMap<String, String> GRAPH_USER_PROPERTIES = new java.util.HashMap<String, String>();
    static {
        GRAPH_USER_PROPERTIES.put("UserPrincipalName", "userPrincipalName");
        GRAPH_USER_PROPERTIES.put("DisplayName", "displayName");
        GRAPH_USER_PROPERTIES.put("FirstName", "givenName");
        GRAPH_USER_PROPERTIES.put("LastName", "surname");
        GRAPH_USER_PROPERTIES.put("City", "city");
        GRAPH_USER_PROPERTIES.put("Country", "country");
        // CountryOrRegion and Country both set country; the one later in the attribute list wins.
        GRAPH_USER_PROPERTIES.put("CountryOrRegion", "country");
        GRAPH_USER_PROPERTIES.put("Department", "department");
        GRAPH_USER_PROPERTIES.put("Company", "companyName");
        GRAPH_USER_PROPERTIES.put("Fax", "faxNumber");
        GRAPH_USER_PROPERTIES.put("MobilePhone", "mobilePhone");
        GRAPH_USER_PROPERTIES.put("PostalCode", "postalCode");
        GRAPH_USER_PROPERTIES.put("Office", "officeLocation");
        GRAPH_USER_PROPERTIES.put("State", "state");
        // StateOrProvince and State both set state; the one later in the attribute list wins.
        GRAPH_USER_PROPERTIES.put("StateOrProvince", "state");
        GRAPH_USER_PROPERTIES.put("StreetAddress", "streetAddress");
        GRAPH_USER_PROPERTIES.put("Title", "jobTitle");
        GRAPH_USER_PROPERTIES.put("EmployeeId", "employeeId");
        GRAPH_USER_PROPERTIES.put("Alias", "mailNickname");
        GRAPH_USER_PROPERTIES.put("UsageLocation", "usageLocation");
        GRAPH_USER_PROPERTIES.put("ImmutableId", "onPremisesImmutableId");
    }
}
