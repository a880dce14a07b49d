/*
 * Tracks which technician logins may skip two-factor authentication, using rows in
 * ADSTechnicianSkipTFAStatus that hold an AaaLogin LOGIN_ID and an IS_ENABLED flag.
 * getTechniciansConfig builds a paged, searchable and filterable technician list from AaaUser and
 * AaaLogin, left-joined to that table, and adds the IDs currently skipped. saveSkipTFAConfig
 * either replaces every enabled row with the submitted selection or deletes them all.
 * getSkippedTFATechniciansDetails and the static isSkipTwoFactorAuthEnabled read the same enabled
 * rows, the first as a display string of names and the second as a yes/no check for one login.
 * Query failures are logged at INFO and swallowed, so callers get empty, partial or false results
 * instead of exceptions.
 */
package com.calvodex.ads.server.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state; the only shared values are the static logger and PRODUCT_AUTH, so
 * instances are interchangeable.
 */
public class ADSSkipTwoFactorConfigImpl implements ADSSkipTwoFactorConfigInterface {

    /**
     * Domain name stored in AaaLogin.DOMAINNAME for logins that authenticate against the product
     * rather than AD; it is read once at class load from the product details, falling back to
     * "AD360 Authentication".
     */
    public static final String PRODUCT_AUTH = CommonUtil.getProductDetails().getProperty("product.auth.domain.name", "AD360 Authentication");

    private static Logger out = Logger.getLogger(ADSSkipTwoFactorConfigImpl.class.getName());

    @Override
    public JSONObject getTechniciansConfig(JSONObject queryParams) {
        JSONObject hdtConfig = new JSONObject();
        JSONArray technicians = new JSONArray();
        // A missing FILTER gives an empty string, which then goes through the filter branches
        // below like any other value.
        String filterValue = queryParams.optString("FILTER");



        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            // Left joins keep AaaUser rows even without a login or skip row; results are ordered
            // by the skip flag, then by login name.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaLogin","ADSTechnicianSkipTFAStatus",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
            // AaaUser.USER_ID is selected under an alias while AaaLogin.USER_ID is also selected;
            // the description lookup further down matches AaaUser rows by this USER_ID.
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "Aaauser.user_id"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSortColumn(new SortColumn("ADSTechnicianSkipTFAStatus", "IS_ENABLED", true));
            query.addSortColumn(new SortColumn("AaaLogin", "NAME",  true));


            Criteria crit = null;

            if(queryParams.has("SEARCH_LOGIN_NAME")){
                // Substring match on the login name; it becomes the base criteria that the domain
                // search is ANDed onto.
                crit = new Criteria(Column.getColumn("AaaLogin", "NAME"),queryParams.optString("SEARCH_LOGIN_NAME"), QueryConstants.CONTAINS, false);
            }

            if(queryParams.has("SEARCH_DOMAIN_NAME")){
                Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),queryParams.optString("SEARCH_DOMAIN_NAME"), QueryConstants.CONTAINS, false);
                // Product-authenticated logins display the localized label instead of their raw
                // domain, so when the search text occurs in that label, logins whose domain equals
                // PRODUCT_AUTH are also matched.
                if(StringUtils.containsIgnoreCase(rb.getString("ads.admin.logon_settings.tfa.skip_tfa.product_auth"), queryParams.optString("SEARCH_DOMAIN_NAME"))) {
                    domainCrit = domainCrit.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), PRODUCT_AUTH, QueryConstants.EQUAL));
                }
                // When both searches are present, a row must satisfy both.
                crit = ( crit == null ? domainCrit : crit.and(domainCrit) );
            }


            // Tracing the branches: "Product Authentication (AD360)" keeps only PRODUCT_AUTH
            // domains; "All" leaves this null; any other value that is not PRODUCT_AUTH, including
            // "AD Authentication" and an empty FILTER, keeps only logins whose domain differs from
            // PRODUCT_AUTH.
            Criteria filterCrit = null;
            // "All", "Product Authentication (AD360)", "AD Authentication" - allowed values

            if ( ! filterValue.equals("All") && filterValue.equals("Product Authentication (AD360)") ) {
                // filter by domain name (product authentication)
                filterCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), PRODUCT_AUTH, QueryConstants.EQUAL);

            } else if ( ! filterValue.equals("All") && ! filterValue.equals(PRODUCT_AUTH) ) {
                // filter by domain name (AD authentication)
                filterCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), PRODUCT_AUTH, QueryConstants.NOT_EQUAL);
            }


            // If neither a search nor a filter applied, crit stays null and every joined row is
            // queried.
            crit = ( crit == null ? filterCrit : crit.and(filterCrit) );
            query.setCriteria(crit);

            int startCount = 0;
            int endCount = 0;
            // getInt throws for a non-integer value, which lands in the catch and yields an empty
            // result.
            int recPerPage = queryParams.has("RECORDS_PER_PAGE") ? queryParams.getInt("RECORDS_PER_PAGE") : 10;
            int pageNav = queryParams.has("PAGE") ? queryParams.getInt("PAGE") : 1;

            // The count runs before the range is set, so it covers all matching rows, not just one
            // page.
            int totalCount = DBUtil.getQueryResultCount(query);
            // With fewer matches than one page there is only page one, so a stale page number from
            // the client is reset instead of producing an empty page.
            if (totalCount < recPerPage)	{
                pageNav = 1;
            }

            // Equals recPerPage*(pageNav-1)+1: with 10 per page on page 3 this gives 21; page 0
            // would give -9, which the next line raises to 0.
            startCount = ( (((recPerPage * pageNav) + 1) - recPerPage) );
            startCount = ( startCount < 0 ? 0 : startCount );
            query.setRange(new Range(startCount, recPerPage));

            DataObject dO = CommonUtil.getPersistence().get(query);
            if (!dO.isEmpty()) {
                // Only AaaLogin rows are iterated, so users without a login are not listed; their
                // AaaUser rows in the same DataObject are used only for descriptions.
                Iterator iterator = dO.getRows("AaaLogin");

                while (iterator.hasNext()) {
                    // Counts rows actually returned for this page, which may be fewer than
                    // recPerPage on the last page.
                    ++endCount;


                    JSONObject hdtDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    hdtDetails.put("NAME", row.get("NAME"));
                    hdtDetails.put("ID", row.get("LOGIN_ID"));
                    String domainName = (String) row.get("DOMAINNAME");
                    hdtDetails.put("DOMAINNAME", domainName.equals(PRODUCT_AUTH) ? rb.getString("ads.admin.logon_settings.tfa.skip_tfa.product_auth") : domainName);

                    // getting technician description
                    Criteria descCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), row.get("USER_ID"), QueryConstants.EQUAL);
                    // The description comes from the AaaUser row in the fetched DataObject that
                    // has the login's USER_ID, so no extra query is made.
                    Row descRow = dO.getRow("AaaUser", descCrit);
                    String desc = (String) descRow.get("DESCRIPTION");
                    // A null description and one stored as the raw resource key are both shown as
                    // the localized "no description" text.
                    if (desc == null || (desc != null && desc.equals("ads.centralized_technician.user.no_description"))) {
                        hdtDetails.put("DESCRIPTION", rb.getString("ads.centralized_technician.user.no_description"));
                    } else {
                        hdtDetails.put("DESCRIPTION", desc);
                    }
                    technicians.put(hdtDetails);
                }
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            // Equals recPerPage*(pageNav-1)+endCount: 10 per page, page 3, 4 rows returned gives
            // 24; both counts are 0 when nothing matched.
            navigation.put("END_COUNT", totalCount < 1 ? 0 : recPerPage * pageNav - recPerPage + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("RECORDS_PER_PAGE_OPTIONS", new int[]{10, 20, 50, 100});
            navigation.put("PAGE", pageNav);

            JSONObject filter = new JSONObject();
            filter.put("FILTER", filterValue);

            // The keys match the literals tested by the filter branches above; only the display
            // names are localized.
            JSONArray filterOptions = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("name", rb.getString("ads.common.text.all"));
            obj.put("key", "All");
            filterOptions.put(obj);
            obj = new JSONObject();
            obj.put("name", rb.getString("ads.admin.logon_settings.tfa.skip_tfa.product_auth"));
            obj.put("key", "Product Authentication (AD360)");
            filterOptions.put(obj);
            obj = new JSONObject();
            obj.put("name", rb.getString("ads.tech_mgmt.auth_type.ad_authentication"));
            obj.put("key", "AD Authentication");
            filterOptions.put(obj);
            filter.put("FILTER_OPTIONS", filterOptions);


            hdtConfig.put("TECHNICIANS_DETAILS", technicians);
            hdtConfig.put("SKIP_TFA_ENROLLMENT_NAVIGATION", navigation);
            // All enabled skip IDs are included regardless of the current page, so selections on
            // other pages are still known.
            hdtConfig.put("SKIP_TFA_TECHNICIANS_IDS", getTFASkippedIDs());
            hdtConfig.put("FILTERS", filter);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while getting Technician details"+e.getMessage());
        }
        return hdtConfig;
    }

    @Override
    public void saveSkipTFAConfig(JSONObject jsonObject) {

        try{
            Boolean isSkipTFAEnabled =jsonObject.getBoolean("IS_SKIP_TFA_ENABLED");

            if(isSkipTFAEnabled){

                ArrayList techLoginIDs = new ArrayList();
                // SELECTED_IDS is expected as a JSON array text; an absent value gives an empty
                // string, which JSONArray cannot parse, so nothing is saved.
                JSONArray jsonArray =new JSONArray(jsonObject.optString("SELECTED_IDS"));

                for (int i = 0; i< jsonArray.length(); i++){
                    techLoginIDs.add(jsonArray.get(i).toString());
                }

                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                // Enabling with an empty selection changes nothing: previously enabled rows are
                // kept rather than cleared.
                if(!techLoginIDs.isEmpty())
                {
                    for (Object techLoginID : techLoginIDs) {
                        String loginID = String.valueOf(techLoginID);
                        Row row = new Row("ADSTechnicianSkipTFAStatus");
                        row.set("LOGIN_ID", loginID);
                        row.set("IS_ENABLED", true);
                        dataObject.addRow(row);
                    }
                    // The delete of all enabled rows and the insert of the new ones share one
                    // transaction, so the selection fully replaces the old set or, on failure, the
                    // old set survives; the rethrow passes the error to the outer catch for
                    // logging.
                    DataAccess.getTransactionManager().begin();
                    try {
                        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianSkipTFAStatus", "IS_ENABLED"), true, QueryConstants.EQUAL));
                        CommonUtil.getPersistence().add(dataObject);
                        DataAccess.getTransactionManager().commit();
                    } catch (Exception ex) {
                        DataAccess.getTransactionManager().rollback();
                        throw ex;
                    }
                }
            }else{
                // Disabling removes every enabled row, outside any explicit transaction.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianSkipTFAStatus", "IS_ENABLED"), true, QueryConstants.EQUAL));
            }


        }catch (Exception e){
            out.log(Level.INFO, "Exception occurred while saving the skip tfa status of Technicians" +e.getStackTrace());
        }


    }

    @Override
    public JSONObject getSkippedTFATechniciansDetails() {

        JSONArray tfaSkippedId = getTFASkippedIDs();
        String skippedIdsLoginNames=tfaSkippedId.isEmpty()? "" : getLoginNames(tfaSkippedId);
        JSONObject skippedTFAHDTDetails = new JSONObject();
        skippedTFAHDTDetails.put("IS_SKIP_TFA_ENABLED", !tfaSkippedId.isEmpty() && !skippedIdsLoginNames.isEmpty());
        skippedTFAHDTDetails.put("SKIPPED_NAMES", skippedIdsLoginNames);

        return skippedTFAHDTDetails;
    }

    /**
     * Returns the LOGIN_ID of every enabled skip row as a string; on a query failure the array is
     * empty, which callers read as "nobody skips".
     */
    private JSONArray getTFASkippedIDs() {
        JSONArray loginIDs = new JSONArray();

        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianSkipTFAStatus"));
            Criteria criteria=new Criteria(Column.getColumn("ADSTechnicianSkipTFAStatus","IS_ENABLED"),true,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSTechnicianSkipTFAStatus", "LOGIN_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator rows=dataObject.getRows("ADSTechnicianSkipTFAStatus");
                while(rows.hasNext()){
                    Row row=(Row) rows.next();
                    loginIDs.put(String.valueOf(row.get("LOGIN_ID")));
                }
            }

        }catch (Exception e){
            out.log(Level.INFO, "Exception occurred while getting tfa login ids" +e.getStackTrace());
        }
        return loginIDs;
    }

    /**
     * Joins the names of the given logins with "; " separators, for example "alpha; beta"; IDs
     * without a matching login are simply absent.
     */
    private String getLoginNames(JSONArray loginIDs ) {
        String loginNames="";
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

            ArrayList techLoginIDs = new ArrayList();
            for (int i = 0; i< loginIDs.length(); i++){
                techLoginIDs.add(loginIDs.get(i).toString());
            }
            // The IDs are passed as strings in an IN list against LOGIN_ID.
            Criteria criteria=new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),techLoginIDs.toArray(),QueryConstants.IN);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if(!dataObject.isEmpty()){
                Iterator rows=dataObject.getRows("AaaLogin");
                while(rows.hasNext()){
                    Row row=(Row) rows.next();
                    loginNames+=row.get("NAME")+"; " ;
                }
            }

        }catch (Exception e){
            out.log(Level.INFO, "Exception occurred while getting tfa login name" +e.getStackTrace());
        }
        // no matching logins leaves nothing to trim
        if (loginNames.isEmpty()) {
            return loginNames;
        }
        // Removes the trailing "; " left by the loop: "alpha; beta; " becomes "alpha; beta".
        return loginNames.substring(0,loginNames.length()-2);
    }

    /**
     * Static so it can be called without an instance. It resolves the login by domain and name,
     * then reports true only when an enabled skip row exists for that LOGIN_ID.
     */
    public static boolean isSkipTwoFactorAuthEnabled(String loginName,String domainName) {


        Long id = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            Criteria cri = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
            cri = cri.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL,false));
            query.setCriteria(cri);
            DataObject dObj =  CommonUtil.getPersistence().get(query);
            if(!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // If several logins match, the last row iterated decides the ID; with no
                    // match, id stays null and is still used in the next query.
                    id = (Long)row.get("LOGIN_ID");
                }
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSTechnicianSkipTFAStatus"));
            Criteria criteria=new Criteria(Column.getColumn("ADSTechnicianSkipTFAStatus","LOGIN_ID"),id,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTechnicianSkipTFAStatus","IS_ENABLED"),true,QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("ADSTechnicianSkipTFAStatus", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("ADSTechnicianSkipTFAStatus", "IS_ENABLED"));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if(dataObject.isEmpty()){
                return false;
            }
            else{

                Iterator iter=dataObject.getRows("ADSTechnicianSkipTFAStatus");
                if(!iter.hasNext())
                {
                    return false;
                }
                return true;
            }

        }catch(Exception e) {
            out.log(Level.INFO, "Exception occurred while checking the skip tfa status of Technicians" + e.getStackTrace());
            // Any failure reports false, so the login is treated as not skipping two-factor
            // authentication.
            return false;
        }
    }


}
