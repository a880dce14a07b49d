/*
 * Serves a paged table of non-deleted AD users from one domain for administrators to pick from,
 * built on the ClientTableDBModel query pipeline. execute turns away non-admins before any query
 * runs. The overridden hooks then supply the base table, domain criteria, search and OU filters,
 * sort column and column list. In that list OBJECT_ID and NAME are swapped for OBJECT_GUID and
 * SAM_ACCOUNT_NAME, and postProcessResult renames them back in the JSON. finalizeSelectQuery may
 * start an AD synchronization of the domain's users, and customizeSearchResults flags users who
 * already have an AaaLogin row in the domain, using the domain name that getDefaultCriteria stores
 * in a field.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ADUserSelectionTableModel table will fetch and display the available domain
 * user details
 */
public class ADUserSelectionTableModel extends ClientTableDBModel {

    private static Logger logger = Logger.getLogger(ADUserSelectionTableModel.class.getName());

    /**
     * Set by getDefaultCriteria from the request's DOMAIN_NAME and read by customizeSearchResults,
     * so the login lookup there sees null unless the criteria hook has already run on this
     * instance.
     */
    private String domainName;

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        try {
            // A denied check and a failed check both reset the response and return status 7426, so
            // the base execute and its query run only when isAdmin returns true.
            if (!TechnicianUtil.isAdmin(requestHandler.getUserID()) ) {
                responseBuilder.reset();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                return;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in ADSUserSelectionTableModel table request", e);
            responseBuilder.reset();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            return;
        }
        super.execute(requestHandler, requestJSON, responseBuilder);
    }
    
    @Override
    public SelectQuery getDefaultSelectQuery() {
        return new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
        ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
        Map<String, ArrayList<Column>> allColumns = tableHandler.getAllSQLColumns();

        // OBJECT_ID and NAME are fetched from OBJECT_GUID and SAM_ACCOUNT_NAME instead, and
        // postProcessResult later copies those values back under the keys the client asked for;
        // every other requested column is selected as is.
        for (Column column : allColumns.get("original_columns")) {
            if (column.getColumnName().equals("OBJECT_ID")) {
                tableAdapter.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "OBJECT_GUID"));
            } else if (column.getColumnName().equals("NAME")) {
                tableAdapter.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"));
            } else {
                tableAdapter.addSelectColumn(column);
            }
        }
        tableAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        domainName = tableRequestHandler.getString("DOMAIN_NAME");
        // A user matches on DOMAIN_ID resolved from the name or on DOMAIN_NAME itself, so rows
        // keyed either way are found; the IS_DELETED condition is then ANDed over that OR, giving
        // (ID or name) and not deleted.
        Criteria criteria = new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0);
        criteria =  criteria.or(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "IS_DELETED"), 0, 0));
        return criteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode{
        // Default order is by SAM account name, the column that stands in for NAME.
        return new SortColumn(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), true);
    }



    @Override
    protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
        String searchValue = tableRequestHandler.getSQLSearchActionValue();
        // A user matches when the search value matches DISPLAY_NAME, or SAM_ACCOUNT_NAME when
        // DISPLAY_NAME is null, so users without a display name can still be found by account
        // name; customizeSearchResults shows the account name for those same users.
        Criteria criteria = DBUtil.orCriteria(
                            new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISPLAY_NAME"), searchValue, 12, false),
                            DBUtil.andCriteria(
                                    new Criteria(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), searchValue, 12, false),
                                    new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISPLAY_NAME"),null,0,false)
                            )
                        );
        tableDataAdapter.addCriteria(criteria);
    }

    @Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
        try {
            // && binds tighter than ||, so this reads: refresh requested, or (not a search, zero
            // total rows and neither OU filter present). Example: a first unfiltered load of a
            // domain with no stored users starts a sync, but the same empty result during a search
            // does not.
            if (tableRequestHandler.getOptBoolean("IS_REFRESH") || !(tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST")) && (tableDataAdapter.getTotalCount() == 0) && !tableRequestHandler.containsParameter("OU_CHILD_FILTER") && !tableRequestHandler.containsParameter("OU_PARENT_FILTER") ) {
                String domainName = tableRequestHandler.getString("DOMAIN_NAME");
                Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
                Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
                // Credential values are merged over the domain details, so on a shared key the
                // credential value wins.
                domainDetails.putAll(domainProperties);
                // DOMAIN_ID is stored back as a string; if neither source holds a DOMAIN_ID this
                // throws, and the catch below skips the sync.
                domainDetails.put("DOMAIN_ID", domainDetails.get("DOMAIN_ID").toString());
                ADSyncHandler.synchronizeData(domainDetails, new String[]{"user_report"}, false, true, false, null, 0, null);
            }
        } catch (Exception e) {
            // A failure is only logged, so the table request still completes with whatever the
            // query returned.
            logger.log(Level.INFO, "Exception occured while fetching users from AD", e);
        }
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,JSONArray resultJsonArray) throws BaseStatusCode {
        try {
            HashMap<String, Integer> userMap = new HashMap<>();
            int position = 0;
            String userNames[] = new String[resultJsonArray.length()];
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject jsonObject = resultJsonArray.getJSONObject(i);
                // Reads the NAME key, which postProcessResult fills from SAM_ACCOUNT_NAME.
                String userName = (String) jsonObject.opt("ADSADUserGeneralDetails_NAME");
                // A missing or empty display name falls back to the user name, matching how
                // addSearchCriteria searches account names when there is no display name.
                if (!jsonObject.has("ADSADUserGeneralDetails_DISPLAY_NAME") || jsonObject.getString("ADSADUserGeneralDetails_DISPLAY_NAME").equals("")) {
                    jsonObject.put("ADSADUserGeneralDetails_DISPLAY_NAME", userName);
               }
               userNames[position++] = userName;
               // Keys are lower-cased so login names that differ only in case still map back to
               // their row; if two rows share a lower-cased name, e.g. JDoe at index 1 and jdoe at
               // index 4, the map keeps 4 and only that row can be flagged.
               userMap.put(userName.toLowerCase(), i);
           }
           // One query fetches every AaaLogin row whose NAME is among the collected names and
           // whose DOMAINNAME matches the domain saved by getDefaultCriteria.
           Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames, 8);
           userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
           DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", userCriteria);
           Iterator iterator = dataObject.getRows("AaaLogin");
           while (iterator.hasNext()) {
                String userName = (String) ((Row) iterator.next()).get("NAME");
                // Users who already have a login in this domain get isCheckedDisabled set on their
                // row.
                resultJsonArray.getJSONObject(userMap.get(userName.toLowerCase())).put("isCheckedDisabled", true);
           }
        } catch (Exception e) {
            // On failure the array is returned as far as it was changed, so some rows may carry
            // the fallback display name or the flag while others do not.
            logger.log(Level.INFO, "Execption occured in processing ad user table respone", e);
        }
        return resultJsonArray;
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        try {
            // A null result passes through unchanged.
            if (resultJSONArray == null) {
                return null;
            }
            JSONObject jsonObject;
            for (int index = 0; index < resultJSONArray.length(); index++) {
                jsonObject = resultJSONArray.getJSONObject(index);
                // Puts the substituted columns back under the keys the client requested and drops
                // the substitute keys, undoing the swap made in selectColumnsForTable.
                jsonObject.put("ADSADUserGeneralDetails_OBJECT_ID", jsonObject.get("ADSADUserGeneralDetails_OBJECT_GUID"));
                jsonObject.put("ADSADUserGeneralDetails_NAME", jsonObject.get("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME"));
                jsonObject.remove("ADSADUserGeneralDetails_OBJECT_GUID");
                jsonObject.remove("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME");
            }
            return resultJSONArray;
        } catch (Exception exception) {
            // If a row lacks either key, get throws, the error is logged and that row and later
            // rows keep their substitute keys.
            logger.log(Level.SEVERE, "Exception while post processing AD Group selection table data : ", exception);
        }
        return resultJSONArray;
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode{
        // Either array may be absent; with neither present the method returns null.
        JSONArray childOUNamesToFilter = requestHandler.optJSONArray("OU_CHILD_FILTER");
        JSONArray parentOUNamesToFilter = requestHandler.optJSONArray("OU_PARENT_FILTER");
        Criteria criteria = null;

        try {
            if (parentOUNamesToFilter != null && !parentOUNamesToFilter.isEmpty()) {
                for (int index = 0; index < parentOUNamesToFilter.length(); index++) {
                    // Each parent OU name adds one alternative on the user's DISTINGUISHED_NAME,
                    // and all of them are joined by OR.
                    criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISTINGUISHED_NAME"), (String) parentOUNamesToFilter.get(index), 11));
                }
            }

            if (childOUNamesToFilter != null && !childOUNamesToFilter.isEmpty()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"));
                Criteria ouCriteria = null;
                for (int index = 0; index < childOUNamesToFilter.length(); index++) {
                    ouCriteria = DBUtil.orCriteria(ouCriteria, new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"), childOUNamesToFilter.get(index), 11));
                }
                // The whole ADSADOUGeneralDetails table is read once with UNIQUE_ID and
                // DISTINGUISHED_NAME, and each child OU is then matched against those rows in
                // memory.
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                for (int index = 0; index < childOUNamesToFilter.length(); index++) {
                    Criteria filterCriteria = null;
                    if (dataObject != null) {
                        // Exclude users that belong to nested OUs under the selected OU
                        Iterator iterator = dataObject.getRows("ADSADOUGeneralDetails", new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"), (String) childOUNamesToFilter.get(index), 11));
                        while (iterator.hasNext()) {
                            String childOUName = (String) ((Row) iterator.next()).get("DISTINGUISHED_NAME");
                            // The selected OU matches its own name and is skipped here; every
                            // other matching OU adds an exclusion on the user's
                            // DISTINGUISHED_NAME.
                            if (!childOUName.equals(childOUNamesToFilter.get(index))) {
                                filterCriteria = DBUtil.andCriteria(filterCriteria, new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISTINGUISHED_NAME"), childOUName, 13));
                            }
                        }
                    }
                    // Each child OU becomes one OR branch made of its own name condition ANDed
                    // with its exclusions; when dataObject is null only the name condition
                    // remains.
                    filterCriteria = DBUtil.andCriteria(filterCriteria, new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISTINGUISHED_NAME"), (String) childOUNamesToFilter.get(index), 11));
                    criteria = DBUtil.orCriteria(criteria, filterCriteria);
                }
            }
        } catch (Exception e) {
            // Errors are logged and the criteria built so far are returned.
            logger.log(Level.SEVERE, "Exception while getting OU filtered user data: ", e);
        }
        return criteria;
    }
}
