package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADDomainHandler
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Domain name to DC list cache shared across threads; entries are filled on first lookup and
     * replaced after a successful native check, never removed here.
     */
    private static ConcurrentHashMap<String, List> domainVsDCs = null;

    static {
        domainVsDCs = new ConcurrentHashMap<String, List>();
    }

    /**
     * [retrieve dc's list for the input domain]
     * @param domainName [domain name]
     * @return  [list of dc's]
     */
    public static List getDCsForDomain(String domainName) {
        List DCsList = null;
        // The check and the put are separate steps, so two threads missing the same domain may
        // both call getDCList; the later put wins.
        if (!domainVsDCs.containsKey(domainName)) {
            DCsList = ADSDomainHandler.getDCList(domainName);
            // A null list from getDCList would make ConcurrentHashMap.put throw
            // NullPointerException.
            domainVsDCs.put(domainName, DCsList);
        }
        DCsList = domainVsDCs.get(domainName);
        return DCsList;
    }

    /**
     * [add/update configuration for domain]
     * @param domainDetails [json object that has domain and dc's details]
     * @param isUpdate [true for update, false for add]
     * @param rb [ads bundle]
     * @return  [status object]
     * @throws Exception [Exception]
     */
    public static JSONObject updateADDomainConfiguration(JSONObject domainDetails, final Boolean isUpdate, final ADSResourceBundle rb) throws Exception {
        Boolean domainUpdated = false;
        JSONObject status = new JSONObject();
        Properties domainProps = new Properties();
        //mandatory properties
        domainProps.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
        final List<String> dcList = new ArrayList<String>();
        // getJSONArray throws when DC_LIST is absent, so callers must send at least an empty
        // array; list order becomes PRIORITY_ID order later.
        final JSONArray dcsArray = domainDetails.getJSONArray("DC_LIST");
        for (int itr =0; itr < dcsArray.length(); itr++) {
            dcList.add(dcsArray.optString(itr, null));
        }
        domainProps.put("USER_DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
        domainProps.put("DOMAIN_CONTROLLER_LIST", dcList);
        //optional properties
        if (domainDetails.getBoolean("IS_AUTHENTICATION_REQUIRED")) {
            final String userDNName = domainDetails.optString("USER_NAME", null);
            String userName = "";
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                domainProps.put("USER_NAME", userName);
            }
            else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userName = userDNName.substring(pos + 1, userDNName.length());
                domainProps.put("USER_NAME", userName);
            }
            else {
                domainProps.put("USER_NAME", userDNName);
            }
            domainProps.put("IS_AUTHENTICATION_REQUIRED", "true");
            // The full name as entered is kept separately as the distinguished name, while
            // USER_NAME holds only the bare account.
            domainProps.put("USER_DISTINGUISHED_NAME", domainDetails.optString("USER_NAME", null));
            domainProps.put("PASSWORD", domainDetails.optString("PASSWORD", null));
        }
        else {
            domainProps.put("IS_AUTHENTICATION_REQUIRED", "false");
            // Empty strings rather than absent keys, so the stored row clears any earlier
            // credentials on update.
            domainProps.put("USER_DISTINGUISHED_NAME", "");
            domainProps.put("USER_NAME", "");
            domainProps.put("PASSWORD", "");
        }
        //get the native computed values
        final Properties props = ADSNativeHandler.getDomainDetails(domainProps);
        //if the input domain name and domain name returned from native server is different, native server DNS will be considered.
        if (props != null && props.containsKey("DOMAIN_DNS_NAME")) {
            // The DNS name from the native lookup replaces the entered name, so the cache and
            // stored record use that name even when a NetBIOS name was typed.
            domainProps.put("DOMAIN_NAME", props.get("DOMAIN_DNS_NAME"));
        }
        String errorMessage = null;
        ADSADErrorHandler errorHandler = null;
        // Only SEVERE native errors block saving; lesser errors still let the domain be stored,
        // with per-DC messages attached below.
        if (props.containsKey("ERROR")) {
            errorHandler = (ADSADErrorHandler) props.get("ERROR");
            errorMessage = getNativeErrorBySeverity(errorHandler, "SEVERE");
        }
        if (errorMessage == null) {
            // The first domain saved becomes the default, since no default exists yet at that
            // point.
            props.put("IS_DEFAULT_DOMAIN", ADSDomainHandler.getDefaultDomainName() == null);
            // domainProps is applied last, so its input values override any same-named keys from
            // the native result, except DOMAIN_NAME, which now already holds the DNS name.
            props.putAll(domainProps);
            final ArrayList<String> dcsList = (ArrayList) props.get("DOMAIN_CONTROLLER_LIST");
            final ArrayList<Properties> newdcsList = new ArrayList<>();
            // Priorities start at 1 and follow DC_LIST order: three DCs give 1, 2, 3.
            long priority = 1;
            for (final String dc : dcsList) {
                final ArrayList errlist = (errorHandler != null) ? errorHandler.getErrorMessage(dc) : null;
                final Properties dcProperty = new Properties();
                // Only the first error message for a DC is kept; a DC with no error gets the
                // success key.
                dcProperty.put("MESSAGE", (errlist != null && errlist.size() >= 1) ? errlist.get(0) : "o365.common.text.success");
                dcProperty.put("DOMAIN_CONTROLLER_NAME", dc);
                dcProperty.put("PRIORITY_ID", Long.valueOf(priority));
                newdcsList.add(dcProperty);
                priority++;
            }
            props.put("DOMAIN_CONTROLLER_LIST", newdcsList);
            // The cache keeps the plain DC name strings, not the per-DC Properties, and is
            // refreshed even if the later add or update fails.
            domainVsDCs.put(props.getProperty("DOMAIN_NAME"), dcsList);
            if (isUpdate) {
                domainUpdated = ADSDomainHandler.updateDomainDetails(props, new boolean[0]);
            }
            else if (isDomainExists(domainDetails.optString("DOMAIN_NAME", null))) {
                errorMessage = "o365.admin.logon_settings.ad_auth.domain_already_exists";
            }
            else {
                //domain addition operation.
                domainUpdated = ADSDomainHandler.addDomainDetails(props, new boolean[0]);
            }
        }
        
        if (domainUpdated) {
            status.put("sSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.domain_config_updated_successfully"));
        }
        else {
            // errorMessage is a resource key, either from the native layer or from this method, so
            // it is resolved through rb like the fallback key.
            status.put("eSTATUS", rb.getString((errorMessage != null) ? errorMessage : "o365.admin.logon_settings.ad_auth.failed_to_update_domain_config"));
        }
        return status;
    }

    /**
     * [retrieve domain configuration]
     * @param  rb [ads bundle]
     * @return    [domain configuration]
     */
    public static JSONObject getDomainConfigurations(final ADSResourceBundle rb) {
        JSONObject domainConfiguration = null;
        try {
            final JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
            final HashMap<Long, JSONArray> dcMap = getDomainControllersStatus(rb);
            for (int index = 0; index < domainDetails.length(); index++) {
                JSONObject domainDetail = domainDetails.getJSONObject(index);
                // The stored password is dropped before the details are returned to the caller.
                domainDetail.remove("PASSWORD");
                // A domain with no rows in ADSDCConfiguration gets a null DC_LIST, which
                // JSONObject.put treats as removing the key.
                domainDetail.put("DC_LIST", dcMap.get(domainDetail.getLong("DOMAIN_ID")));
            }
            domainConfiguration = new JSONObject();
            domainConfiguration.put("DOMAIN_DETAILS", domainDetails);
            domainConfiguration.put("DISABLE_AD_AUTHENTICATION", isADAuthenticationDisabled());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return domainConfiguration;
    }

    /**
     * [recieve native error by severity]
     * @param errorHandler [errorHander for retrieving error message by severity]
     * @param severity [required severity]
     * @return  [required native error message by severity]
     */
    public static String getNativeErrorBySeverity(final ADSADErrorHandler errorHandler, final String severity) {
        String error = null;
        // Errors are keyed by name, and each key holds a list of detail tables carrying
        // ERROR_SEVERITY and ERROR_MESSAGE.
        final Hashtable errors = errorHandler.getErrors();
        if (errors == null) {
            return error;
        }
        final Enumeration enumeration = errors.keys();
        while (enumeration.hasMoreElements()) {
            final String key = (String) enumeration.nextElement();
            final ArrayList<Hashtable> listOfErrors = (ArrayList) errors.get(key);
            for (int itr =0; itr < listOfErrors.size(); itr++) {
                final Hashtable errorDetail = listOfErrors.get(itr);
                final String errorSeverity = (String) errorDetail.get("ERROR_SEVERITY");
                if (errorSeverity.equalsIgnoreCase(severity)) {
                    error = (String) errorDetail.get("ERROR_MESSAGE");
                    // The break ends only the inner loop, so a match under a later key overwrites
                    // an earlier one; which message wins depends on Hashtable enumeration order.
                    break;
                }
            }
        }
        return error;
    }

    /**
     * [retrieve active domain details]
     * @return [active domain details]
     * @throws Exception [Exception]
     */
    public static List<String> getADDomainsList() throws Exception {
        final JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
        final List<String> domainList = new ArrayList<String>();
        for (int itr =0; itr < domainDetails.length(); itr++) {
            final JSONObject domaindetail = domainDetails.getJSONObject(itr);
            domainList.add(domaindetail.optString("DOMAIN_NAME", null));
        }
        return domainList;
    }

    /**
     * [verify whether ad authentication is disabled or not]
     * @return [true or false based upon ad authentication]
     * @throws Exception [Exception]
     */
    public static Boolean isADAuthenticationDisabled() throws Exception {
        final String paramValue = ProductHandler.getParam("DISABLE_AD_AUTHENTICATION", null, null);
        // Only the exact lowercase string "true" disables AD authentication; missing or other
        // values leave it enabled.
        return paramValue != null && paramValue.equals("true");
    }

    /**
     * [refresh domains and dc's for given domain]
     * @param domainName [refresh the given domain]
     * @param rb [ads bundle for error message]
     * @return  [true]
     * @throws Exception [Exception during domain updation considered as refresh failed].
     */
    public static Boolean refreshDomain(final String domainName, final ADSResourceBundle rb) throws Exception {
        final JSONObject domainDetail = ADSDomainHandler.getDomainDetails(domainName);
        // The stored DC_LIST is turned into a JSONArray because updateADDomainConfiguration reads
        // it with getJSONArray.
        domainDetail.put("DC_LIST",  new JSONArray((ArrayList) domainDetail.get("DC_LIST")));
        JSONObject status = updateADDomainConfiguration(domainDetail, true, rb);
        // A failed refresh is reported as an exception carrying the already localized message.
        if (status.has("eSTATUS")) {
            throw new Exception(status.optString("eSTATUS", null));
        }
        return true;
    }

    /**
     * [verify ad user present or not]
     * @param upn [user principal name or employee id based upon adMapEmail property]
     * @param domainName [domain name]
     * @param adAttributes [list of ad attribute to retrieve]
     * @throws Exception [Exception]
     * @return  [arraylist of user details based upon given details]
     */
    public static ArrayList isADUserPresent(final String upn, final String domainName, final ArrayList adAttributes) throws Exception {
        ArrayList userDetails = null;
        try {
            // The lookup always searches on userPrincipalName; a null result means the domain has
            // no naming context, not an error.
            userDetails = getADUserAttribute("userPrincipalName", upn, domainName, adAttributes);
        }
        catch (Exception e) {
            logger.log(Level.FINE, e.getMessage(), e);
            // Native error keys are mapped to product message keys; any other message, including a
            // null one (which throws here), ends in the generic support message.
            if (e.getMessage().equalsIgnoreCase("ads.error.native.servers_not_operational") || e.getMessage().equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
                throw new Exception("o365.admin.logon_settings.ad_auth.server_not_operational_to_verify_users");
            }
            if (e.getMessage().equalsIgnoreCase("ads.error.native.domainutil.invalid_user_pwd")) {
                throw new Exception("o365.logon_settings.admin.ad_auth.domain_invalid_user_password_to_verify_ad_user");
            }
            if (e.getMessage().equalsIgnoreCase("ads.error.native.domainutil.no_read_permission")) {
                throw new Exception("o365.logon_settings.admin.ad_auth.user_no_read_permission_to_verify_ad_user");
            }
            if (e.getMessage().equalsIgnoreCase("ads.error.native.object.authentication_problem")) {
                throw new Exception("o365.admin.logon_settings.ad_auth.authentication_problem");
            }
            throw new Exception("o365.admin.logon_settings.ad_auth.unable_to_add_tech_contact_support");
        }
        return userDetails;
    }

    /**
     * [retrieve domain controller and its status as map]
     * @return [domain controller details as map for every domain]
     * @throws Exception [Exception]
     */
    public static HashMap getDomainControllersStatus(final ADSResourceBundle rb) throws Exception {
        final HashMap<Long, JSONArray> dcMap = new HashMap<Long, JSONArray>();
        final DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSDCConfiguration", (Criteria) null);
        // Ascending PRIORITY_ID sort, so each domain's DC array lists DCs in priority order.
        dataObject.sortRows("ADSDCConfiguration", new SortColumn[] { new SortColumn(Column.getColumn("ADSDCConfiguration", "PRIORITY_ID"), true) });
        final Iterator iterator = dataObject.getRows("ADSDCConfiguration");
        while (iterator.hasNext()) {
            final Row row = (Row) iterator.next();
            final Long domainId = (Long) row.get("DOMAIN_ID");
            final JSONObject dc = new JSONObject();
            dc.put("DC_NAME", row.get("DOMAIN_CONTROLLER_NAME"));
            // The stored MESSAGE is a resource key and is localized here; rows without one show
            // "-".
            dc.put("MESSAGE", (row.get("MESSAGE") != null) ? rb.getString(row.get("MESSAGE").toString()) : "-");
            if (dcMap.containsKey(domainId)) {
                dcMap.get(domainId).put(dc);
            }
            else {
                final JSONArray dcArray = new JSONArray();
                dcArray.put(dc);
                dcMap.put(domainId, dcArray);
            }
        }
        return dcMap;
    }

    /**
     * [retrieve administrator selected dns name for given netbios name]
     * @param domainName [domain name or netbios name to retrieve dns name]
     * @return [administrator selected dns name]
     */
    public static String getDomainDNSName(final String domainName) throws Exception {
        // Matches the given value against either DOMAIN_NAME or DOMAIN_FLAT_NAME, so a NetBIOS
        // name resolves to the stored DNS name.
        final DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), (Object) domainName, 0, false).or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), (Object) domainName, 0, false)));
        if (!dataObject.isEmpty()) {
            return dataObject.getFirstRow("ADSDomainConfiguration").get("DOMAIN_DNS_NAME").toString();
        }
        return null;
    }

    /**
     * [retrieve user details from input search key value and input domain name]
     * @param searchKey [active directory based search key, can be employee id or user primary name for which the adattribute has to be searched.]
     * @param searchValue [value of the search key]
     * @param domainName [domain name in which value for search key has to be searched]
     * @param adAttributeList [active directory attributes to be retrieved]
     * @return [list of ad attributes of the user filtered based on input domain name and search value of the search key]
     */
    public static ArrayList getADUserAttribute(String searchKey, String searchValue, String domainName, ArrayList<String> adAttributeList) throws Exception { 
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        ArrayList userDetails = null;
        // Without a default naming context there is no search base, so no query runs and null is
        // returned.
        if (domainProperties.containsKey("DEFAULT_NAMING_CONTEXT")){
            String ldapQuery=ADSNativeHandler.createUserSearchQuery(searchValue, new ArrayList<String>(Arrays.asList(searchKey)));
            userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributeList,ldapQuery);
            
        }    
        return userDetails;
    }

    /**
     * [check whether a domain is configured under the given dns, flat or domain name]
     * @param domainName [domain name to look up]
     * @return [true if the domain is already configured]
     * @throws Exception [Exception]
     */
    public static boolean isDomainExists(final String domainName) throws Exception {
        JSONObject domainDetails = new JSONObject();
        // Matches on DNS, flat or plain name, so a domain entered by either form counts as already
        // configured.
        Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), (Object) domainName, 0, false);
        criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), (Object) domainName, 0, false);
        criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), (Object) domainName, 0, false);
        final DataObject dataObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", criteria);
        if (!dataObj.isEmpty()) {
            JSONUtil.getTableFirstRowInJSON(dataObj, "ADSDomainConfiguration", domainDetails);
        }
        return domainDetails.has("DOMAIN_NAME");
    }

    /** Forgets the domain controllers looked up so far, so the next lookup asks again. */
    public static void clearDCCache() {
        domainVsDCs.clear();
    }

    /**
     * [retrieve the objects of the given class (user, group) whose sAMAccountName, user principal
     * name or common name is the given name]
     * @return [arraylist of the objects' attributes; null when the domain has no naming context]
     */
    public static ArrayList isObjectPresent(String objectName, String domainName, ArrayList<String> adAttributes, String objectClass) throws Exception {
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        if (!domainProperties.containsKey("DEFAULT_NAMING_CONTEXT")) {
            return null;
        }
        String value = StrUtil.ldapEscape(objectName);
        String classFilter = "user".equalsIgnoreCase(objectClass) ? "(objectClass=user)(objectCategory=person)" : "(objectClass=" + StrUtil.ldapEscape(objectClass) + ")";
        String ldapQuery = "(&" + classFilter + "(|(sAMAccountName=" + value + ")(userPrincipalName=" + value + ")(cn=" + value + ")))";
        return ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributes, ldapQuery);
    }

    /**
     * [retrieve, of the groups with the given GUIDs, those the user is a member of, directly or
     * through nested groups]
     * @return [arraylist of the groups' objectGUID; null when the domain has no naming context]
     */
    public static ArrayList getGroupsAttributeADUserMemberOf(String domainName, String userDN, ArrayList<String> groupGuids) throws Exception {
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        if (!domainProperties.containsKey("DEFAULT_NAMING_CONTEXT") || groupGuids == null || groupGuids.isEmpty()) {
            return null;
        }
        ArrayList<String> adAttributes = new ArrayList<String>();
        adAttributes.add("objectGUID");
        String groupQuery = createGroupSearchQueryUsingGuids(groupGuids);
        String ldapQuery = "(&" + groupQuery + "(member:1.2.840.113556.1.4.1941:=" + StrUtil.ldapEscape(userDN) + "))";
        return ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributes, ldapQuery);
    }

    /** [true when the user is a member of the group, directly or through nested groups] */
    public static boolean isUserMemberOfGroup(String userDN, String groupDN, String domainName, ArrayList<String> adAttributes) throws Exception {
        if (userDN == null || groupDN == null) {
            return false;
        }
        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
        if (!domainProperties.containsKey("DEFAULT_NAMING_CONTEXT")) {
            return false;
        }
        String ldapQuery = "(&(distinguishedName=" + StrUtil.ldapEscape(userDN) + ")(memberOf:1.2.840.113556.1.4.1941:=" + StrUtil.ldapEscape(groupDN) + "))";
        ArrayList members = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), adAttributes, ldapQuery);
        return members != null && !members.isEmpty();
    }

    /**
     * [ldap filter for the groups with these GUIDs (with or without braces), e.g.
     * (&(objectClass=group)(|(objectGUID=\xx...)(objectGUID=\xx...)))]
     */
    public static String createGroupSearchQueryUsingGuids(ArrayList<String> groupGuids) {
        StringBuilder query = new StringBuilder("(&(objectClass=group)(|");
        for (String guid : groupGuids) {
            query.append("(objectGUID=").append(toGuidFilterValue(guid)).append(")");
        }
        return query.append("))").toString();
    }

    /** The GUID as the escaped bytes objectGUID is stored with (first three fields little endian). */
    private static String toGuidFilterValue(String guid) {
        UUID uuid = UUID.fromString(guid.replace("{", "").replace("}", "").trim());
        byte[] bytes = new byte[16];
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (msb >>> (8 * (7 - i)));
            bytes[8 + i] = (byte) (lsb >>> (8 * (7 - i)));
        }
        int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
        StringBuilder value = new StringBuilder();
        for (int index : order) {
            value.append(String.format("\\%02x", bytes[index] & 0xff));
        }
        return value.toString();
    }
}
