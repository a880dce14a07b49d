/*
 * Lists technicians for a two-factor settings screen, saves the switches and the list of
 * technicians who skip two-factor, and reads those settings back. getTechniciansConfig builds one
 * filtered, sorted and paged query over the user, login, status, credential and role tables, then
 * turns each row into a JSON technician entry next to filter and navigation blocks.
 * saveSkipTFAConfig writes the product parameters IS_M365_TFA_ENABLED, IS_SKIP_TFA_ENABLED and
 * SKIP_TFA_TECHNICIANS_IDS, adding an audit record for each change.
 * getSkippedTFATechniciansDetails and the listing read those same parameters back, so they share
 * state only through that product parameter store.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365TwoFactorFilterImpl implements ADSSkipTwoFactorConfigInterface {

    /**
     * Column names are turned into select columns through DBUtil.getSelectColumnList, so each
     * entry must exist on the table it is paired with.
     */
    public static final String[] AAAUSER_COLUMNS = {"DESCRIPTION", "FIRST_NAME"};
    public static final String[] AAAUSERSTATUS_COLUMNS = {"STATUS"};
    public static final String[] ADSCRED_COLUMNS = {"IMPERSONATE_ADMIN"};
    private static final String USER_ID = "USER_ID";
    /**
     * Shared by every instance; failures in the listing are logged here at INFO level.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public JSONObject getTechniciansConfig(JSONObject paramJSON) {
        JSONObject dataModel = new JSONObject();
        JSONArray technicians = new JSONArray();
        List<String> filter_options = new ArrayList<String>();
        filter_options.add("All");
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try{
            // Join types: 2 = inner join, 1 = left join
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            // Inner joins keep only users that have both a login and a status row. The left joins
            // keep users with no credentials, account or role, and their role columns come back
            // empty.
            selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
            selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
            selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianCredentials", new String[] { USER_ID }, new String[] { USER_ID }, 1));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1));
            selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUser", AAAUSER_COLUMNS));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AaaUserStatus", AAAUSERSTATUS_COLUMNS));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ADSTechnicianCredentials", ADSCRED_COLUMNS));
            // The wildcard brings in the login NAME, DOMAINNAME and LOGIN_ID that the row loop
            // reads by bare column name.
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME", "AAA_ROLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID", "AAA_ROLE_ID"));
            // Ascending by login name unless the caller sends SORT_TYPE false. The value is echoed
            // back in the navigation block.
            Boolean sortType = paramJSON.optBoolean("SORT_TYPE", true);
            SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), sortType);
            selectQuery.addSortColumn(sortCol);
            // Criteria comparators: 0 = equal, 1 = not equal, 8 = in, 12 = contains
            Criteria criteria = null;
            if(paramJSON.has("SEARCH_LOGIN_NAME")) {
                Criteria searchCriteria = null;
                String domainName = "";
                String loginName = (String) paramJSON.get("SEARCH_LOGIN_NAME");
                // A search of exactly "@" is treated as asking for non-product users, so only the
                // role test is applied.
                if(loginName.equalsIgnoreCase("@")){
                    criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1, false);
                }else if(loginName.contains("@")){
                    // The search text is split into login and domain parts. Each non-empty part
                    // adds a contains test, and each also excludes logins whose domain equals
                    // O365_AUTHENTICATION.
                    JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
                    if (!((String) loginDetails.get("loginName")).equalsIgnoreCase("")) {
                        criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginDetails.get("loginName"), 12, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 1, false));
                    }
                    if (!((String) loginDetails.get("domainName")).equalsIgnoreCase("")) {
                        searchCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), loginDetails.get("domainName"), 12, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 1, false));
                        if (criteria != null) {
                            criteria = criteria.and(searchCriteria);
                        } else {
                            criteria = searchCriteria;
                        }
                    }
                }else{
                    // Plain text without "@" matches either the login name or the domain name. The
                    // domain branch again excludes O365_AUTHENTICATION logins.
                    criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), paramJSON.optString("SEARCH_LOGIN_NAME", null), 12, false);
                    searchCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), paramJSON.optString("SEARCH_LOGIN_NAME", null), 12, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 1, false));
                    criteria = criteria.or(searchCriteria);
                }
            }
            // Product users are kept only when their login domain is O365_AUTHENTICATION, and
            // every other role passes. When the caller's IS_M365_TFA_ENABLED is false or absent,
            // the O365_USER role is dropped as well.
            Criteria productCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 0).
                    and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, 0);
            productCriteria = productCriteria.or(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", 1);
            if(!paramJSON.optBoolean("IS_M365_TFA_ENABLED")){
                productCriteria = productCriteria.and(Column.getColumn("AaaRole", "NAME"), "O365_USER", 1);
            }
            // The search criteria is still null when no SEARCH_LOGIN_NAME was sent, so they are
            // combined through DBUtil.andCriteria instead of calling and on the search criteria.
            criteria = DBUtil.andCriteria(criteria, productCriteria);
            if(paramJSON.has("FILTER") && paramJSON.getString("FILTER") != null && !paramJSON.getString("FILTER").equals("All")){
                // The filter arrives as a localized label and is mapped back to a role name. Any
                // value other than the product or AD label, including the Office 365 label,
                // selects O365_USER.
                String user =  paramJSON.getString("FILTER").equals(rb.getString("o365.delegation.hdt_config.product_auth")) ? "PRODUCT_USER": (paramJSON.getString("FILTER").equals(rb.getString("o365.delegation.hdt_config.ad_auth")) ? "AD_USER" : "O365_USER");
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), user, 0));
            }
            if(paramJSON.has("SELECTED_USER_IDS")){
                // SELECTED_USER_IDS is a JSON array sent as a string. Its values are matched
                // against AaaLogin.LOGIN_ID, not USER_ID.
                JSONArray selectedIDs = new JSONArray(paramJSON.optString("SELECTED_USER_IDS"));
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), selectedIDs.toList().toArray(), 8, false));
            }
            selectQuery.setCriteria(criteria);
            // The defaults are 10 rows per page and page 1. A RECORDS_PER_PAGE of 0 throws in the
            // division below, so the catch returns the model still empty.
            int startCount = 0, endCount = 0, recPerPage = paramJSON.has("RECORDS_PER_PAGE") ? Integer.parseInt(paramJSON.optString("RECORDS_PER_PAGE", null)) : 10, pageNav = paramJSON.has("PAGE") ? Integer.parseInt(paramJSON.optString("PAGE", null)): 1;
            // The total is counted before the range is set, so it covers every matching row and
            // not just one page.
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int maxPageNav = totalCount / recPerPage;
            // Page -1 means the last page. For example, 23 rows at 10 per page gives maxPageNav 2
            // with remainder 3, so page 3, while 20 rows gives exactly page 2.
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // The range start is 1-based. Page 3 at 10 per page starts at 1 + (30 - 10) = 21.
            startCount = 1 + (recPerPage * pageNav - recPerPage);
            selectQuery.setRange(new Range(startCount, recPerPage));
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                // Counts the rows actually returned on this page, used for END_COUNT. Three rows
                // on page 3 give 20 + 3 = 23.
                endCount++;
                JSONObject technicianDetails = new JSONObject();
                Long userId = dataSet.getAsLong("USER_ID");
                // The login name is passed through the resource bundle, so a login whose name is a
                // bundle key is shown as that key's localized text.
                String loginName = rb.getString(dataSet.getAsString("NAME"));
                String domainName = dataSet.getAsString("DOMAINNAME");
                String aaaRoleName = dataSet.getAsString("AAA_ROLE_NAME");
                technicianDetails.put("NAME", loginName);
                technicianDetails.put("USER_ID", userId);
                technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
                technicianDetails.put("IS_SELECTED", false);
                // A description appears only for logins in the O365_AUTHENTICATION domain that
                // have a matching bundle key; all others show "-".
                if(rb.containsKey("o365.hdt_user.text."+loginName+"_desc") && domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)){
                    technicianDetails.put("DESCRIPTION", rb.getString("o365.hdt_user.text."+loginName+"_desc"));
                }else{
                    technicianDetails.put("DESCRIPTION", "-");
                }
                // Logins in the O365_AUTHENTICATION domain are product technicians and shown by
                // bare name. Other logins are shown as name@domain and labelled AD or Office 365
                // by their role name.
                if(domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)){
                    technicianDetails.put("USER_NAME", loginName);
                    technicianDetails.put("AUTHENTICATION", rb.getString("o365.delegation.hdt_config.product_auth"));
                    technicianDetails.put("USER_AUTH_TYPE", "PRODUCT_USER");
                    technicianDetails.put("IS_PRODUCT_TECHNICIAN", true);
                    // Only a product login named admin, in any case, is flagged as the default
                    // admin.
                    if(loginName.equalsIgnoreCase("admin")){
                        technicianDetails.put("IS_DEFAULT_ADMIN", true);
                    }
                }else{
                    technicianDetails.put("USER_NAME", loginName+"@"+domainName);
                    technicianDetails.put("AUTHENTICATION", "AD_USER".equalsIgnoreCase(aaaRoleName) ? rb.getString("o365.delegation.hdt_config.ad_auth") : rb.getString("o365.delegation.hdt_config.office365_auth"));
                    technicianDetails.put("USER_AUTH_TYPE","AD_USER".equalsIgnoreCase(aaaRoleName) ? "AD_USER" : "O365_USER");
                    technicianDetails.put("IS_PRODUCT_TECHNICIAN", false);
                }
                technicians.put(technicianDetails);
            }
            // The order of the filter options is All, then Office 365 (only when enabled), then
            // product, then AD. The Office 365 label is what FILTER mapping treats as O365_USER.
            if(paramJSON.optBoolean("IS_M365_TFA_ENABLED")){
                filter_options.add(rb.getString("o365.delegation.hdt_config.office365_auth"));
            }
            filter_options.add(rb.getString("o365.delegation.hdt_config.product_auth"));
            filter_options.add(rb.getString("o365.delegation.hdt_config.ad_auth"));
            JSONObject filter = new JSONObject();
            filter.put("FILTER_OPTIONS", filter_options);
            filter.put("FILTER", paramJSON.has("FILTER") && paramJSON.getString("FILTER") != null ? paramJSON.getString("FILTER") : "All");
            JSONObject navigation = new JSONObject();
            // When no rows match, both counts are reported as 0, whatever the computed start was.
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalCount < 1 ? 0 : (recPerPage*pageNav-recPerPage)+endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("RECORDS_PER_PAGE_OPTIONS", new int[]{5, 10, 25, 50, 100});
            navigation.put("PAGE", pageNav);
            navigation.put("SORT_TYPE", sortType);
            dataModel.put("FILTERS", filter);
            dataModel.put("NAVIGATION", navigation);
            // The skip list is returned as the stored string, not parsed, so the client receives
            // it in the same JSON text form saveSkipTFAConfig wrote.
            dataModel.put("SKIP_TFA_TECHNICIANS_IDS", CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
            dataModel.put("TECHNICIAN_DETAILS", technicians);
        } catch(Exception e){
            // The exception is logged and the model is returned. Its keys are put only after the
            // loop, so it is empty unless the failure came after they began to be filled.
            logger.log(Level.INFO, e.getMessage(), e);
            return dataModel;
        } finally {
            // Runs on the normal return and the early return alike, releasing the connection and
            // data set opened for the query.
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

    @Override
    public void saveSkipTFAConfig(JSONObject paramJSON) {
        // Audit labels are taken from the bundle for the logged-in user, so the audit text follows
        // that user's language.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        if(paramJSON.has("IS_M365_TFA_ENABLED")){
            // The stored value is compared case-insensitively with "true" or "false", so the
            // parameter is rewritten and audited only when it really changes.
            String value = CommonUtil.getProductParamValue("IS_M365_TFA_ENABLED");
            if(!value.equalsIgnoreCase(String.valueOf(paramJSON.getBoolean("IS_M365_TFA_ENABLED")))){
                CommonUtil.setProductParamValue("IS_M365_TFA_ENABLED", String.valueOf(paramJSON.getBoolean("IS_M365_TFA_ENABLED")));
                JSONObject activity = new JSONObject();
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TFA);
                activity.put("ACTIVITY_TYPE_ID", paramJSON.getBoolean("IS_M365_TFA_ENABLED") ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
                activity.put("TARGET", rb.getString("o365.login.logon_settings.tfa_settings.m365_technicians_tfa"));
                activity.put("STATUS", rb.getString("o365.common.text.success"));
                HDTAuditHandler.updateHDDAudit(activity,false);
            }
        }
        if(paramJSON.has("IS_SKIP_TFA_ENABLED")){
            String value = CommonUtil.getProductParamValue("IS_SKIP_TFA_ENABLED");
            if(!value.equalsIgnoreCase(String.valueOf(paramJSON.getBoolean("IS_SKIP_TFA_ENABLED")))){
                CommonUtil.setProductParamValue("IS_SKIP_TFA_ENABLED", String.valueOf(paramJSON.getBoolean("IS_SKIP_TFA_ENABLED")));
                JSONObject activity = new JSONObject();
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TFA);
                activity.put("ACTIVITY_TYPE_ID", paramJSON.getBoolean("IS_SKIP_TFA_ENABLED") ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
                activity.put("TARGET", rb.getString("o365.login.logon_settings.tfa_settings.skip_tfa"));
                activity.put("STATUS", rb.getString("o365.common.text.success"));
                HDTAuditHandler.updateHDDAudit(activity,false);
            }
            // SELECTED_IDS is handled only when IS_SKIP_TFA_ENABLED is also sent. Each entry is an
            // object with ID and NAME.
            if(paramJSON.has("SELECTED_IDS")){
                // The previous list is read before it is overwritten, so it can be compared with
                // the new one after the new list is stored.
                JSONArray prevIDs = new JSONArray(CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
                JSONArray IDs = new JSONArray(paramJSON.optString("SELECTED_IDS"));
                // The new list replaces the stored one as a whole. The PREVIOUSLY_PRESENT marks
                // set below stay on the in-memory copy and are never stored.
                CommonUtil.setProductParamValue("SKIP_TFA_TECHNICIANS_IDS", IDs.toString());
                for(int i=0;i<IDs.length();i++){
                    int flag = 0;
                    JSONObject obj1 = IDs.getJSONObject(i);
                    for(int j=0;j<prevIDs.length(); j++){
                        JSONObject obj2 = prevIDs.getJSONObject(j);
                        // IDs are compared with equals, so an ID held as a number does not match
                        // the same ID held as a string.
                        if(obj1.get("ID").equals(obj2.get("ID"))){
                            flag = 1;
                            prevIDs.getJSONObject(j).put("PREVIOUSLY_PRESENT", true);
                        }
                    }
                    // An ID absent from the previous list is audited as added. With previous [A,
                    // B] and new [B, C], C is added here.
                    if(flag == 0){
                        JSONObject activity = new JSONObject();
                        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TFA);
                        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                        activity.put("ACTIVITY_OBJECT", obj1.get("NAME"));
                        activity.put("TARGET", rb.getString("o365.login.logon_settings.tfa_settings.skip_tfa"));
                        activity.put("STATUS", rb.getString("o365.common.text.success"));
                        HDTAuditHandler.updateHDDAudit(activity,false);
                    }
                }
                for(int i=0;i<prevIDs.length(); i++){
                    JSONObject obj1 = prevIDs.getJSONObject(i);
                    // Previous entries left unmarked were dropped from the list and are audited as
                    // deleted. In the example above, A is deleted here.
                    if(!obj1.has("PREVIOUSLY_PRESENT")){
                        JSONObject activity = new JSONObject();
                        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TFA);
                        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                        activity.put("ACTIVITY_OBJECT", obj1.get("NAME"));
                        activity.put("TARGET", rb.getString("o365.login.logon_settings.tfa_settings.skip_tfa"));
                        activity.put("STATUS", rb.getString("o365.common.text.success"));
                        HDTAuditHandler.updateHDDAudit(activity,false);
                    }
                }
            }
        }
    }
    @Override
    public JSONObject getSkippedTFATechniciansDetails() {
        JSONObject skipTfa = new JSONObject();
        JSONObject tfa = new JSONObject();
        // Both flags are returned as stored strings, nested under IS_SKIP_TFA_ENABLED, and the
        // skip list is returned as its stored JSON text.
        skipTfa.put("SKIP_TFA_ENABLED", CommonUtil.getProductParamValue("IS_SKIP_TFA_ENABLED"));
        skipTfa.put("M365_TFA_ENABLED", CommonUtil.getProductParamValue("IS_M365_TFA_ENABLED"));
        tfa.put("IS_SKIP_TFA_ENABLED", skipTfa);
        tfa.put("SKIPPED_NAMES", CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
        return tfa;
    }
}
